package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import algo.gen.RvAlgo;
import algo.gen.RvEigenStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jogamp.vecmath.Tuple3d;

public class StrokeGrouper {
	private static final double SPACING_RATIO = 0.1D;
	private static final double MIN_GAP = 0.1D;
	private PropertyMap groups;
	private static final String[] keys;

	public StrokeGrouper() {
		this.groups = new PropertyMap();
	}

	public StrokeGrouper(List<LineSegment> segments) {
		this.groups = new PropertyMap();
		if (Lists.isEmpty(segments))
			return;
		for (LineSegment segment : segments)
			addSegment(segment);
	}

	public void addSegment(LineSegment segment) {
		if (segment == null) {
			return;
		}
		Point3f center = segment.getCenter(false);
		Point3f startPoint = segment.getPoint32(0, false);
		Point3f endPoint = segment.getPoint32(1, false);
		Vector3f axis = segment.getAxis(false);
		double radius = segment.getWidth(false) / 2.0F;
		if (center == null || startPoint == null || endPoint == null || axis == null)
			return;

		AxisFrame frame = new AxisFrame(segment.getFrame());
		boolean foundGroup = false;

		for (Map.Entry<Object, Object> entry : this.groups.entries()) {
			AxisFrame groupFrame = (AxisFrame) entry.getKey();
			PropertyMap groupProps = (PropertyMap) entry.getValue();

			List<LineSegment> groupSegments = (List<LineSegment>) groupProps.get(keys[10]);
			double groupRadius = groupProps.getDouble(keys[4], 0.0D);
			AxisFrame axisFrame = groupProps.get(keys[2], AxisFrame.class);
			axisFrame.origin();

			Vector3f groupAxis = axisFrame.getAxisZ();

			if (!RatioTolerance.isClose(groupRadius, radius) || Math.abs(GeometryUtil.dotProduct(groupAxis, axis)) < 0.8D) {
				continue;
			}

			List<Point3f> points = new ArrayList<>();
			points.add(startPoint);
			points.add(endPoint);
			for (LineSegment groupSegment : groupSegments) {
				points.add(groupSegment.getPoint32(0, false));
				points.add(groupSegment.getPoint32(1, false));
			}

			RvEigenStructure fitResult = RvAlgo.calculateEigenStructure(points, (short[]) null);
			if (fitResult == null || fitResult.eigenVectors == null || fitResult.indHighestValue < 0 || fitResult.indHighestValue >= 3)
				continue;
			Vector3d newAxis = fitResult.eigenVectors[fitResult.indHighestValue];
			if (newAxis == null)
				continue;

			Point3d fitPoint = fitResult.barycenter;
			if (fitPoint == null)
				continue;
			boolean allClose = true;
			for (Point3f p : points) {
				double distance = GeometryUtil.distanceToSegment(p, fitPoint, newAxis);
				if (distance > 0.1D * groupRadius) {
					allClose = false;
					break;
				}
			}

			if (allClose) {
				groupSegments.add(segment);
				double newRadius = 0.0D;
				for (LineSegment s : groupSegments)
					newRadius += 0.5D * s.getWidth(false);
				newRadius /= groupSegments.size();

				groupProps.put(keys[4], Double.valueOf(newRadius));
				AxisFrame newFrame = new AxisFrame();
				newFrame.setOrigin((Tuple3d) fitPoint);
				newFrame.setAxes(newAxis, false);
				groupProps.put(keys[2], newFrame);
				foundGroup = true;
				break;
			}
		}

		if (!foundGroup) {
			PropertyMap newGroup = new PropertyMap();
			List<LineSegment> newSegments = new ArrayList<>();
			newSegments.add(segment);
			newGroup.put(keys[10], newSegments);
			newGroup.put(keys[4], radius);
			newGroup.put(keys[2], frame);
			this.groups.put(frame, newGroup);
		}
	}

	public List<PropertyMap> groupSegments() {
		List<PropertyMap> result = new ArrayList<>();

		for (Map.Entry<Object, Object> entry : this.groups.entries()) {
			AxisFrame groupFrame = (AxisFrame) entry.getKey();
			PropertyMap groupProps = (PropertyMap) entry.getValue();
			List<LineSegment> segments = (List<LineSegment>) groupProps.get(keys[8]);

			double groupRadius = groupProps.getDouble(keys[0], 0.0D);
			AxisFrame frame = groupProps.get(keys[7], AxisFrame.class);
			frame.origin();

			Vector3f groupAxis = frame.getAxisZ();

			List<LineSegment> orderedSegments = new ArrayList<>();
			List<Double> distances = new ArrayList<>();
			for (LineSegment segment : segments) {
				Point3d start = segment.getPoint3(0, false);
				Point3d end = segment.getPoint3(1, false);

				Vector3d vector = segment.getVector(false);
				boolean shouldSwap = (frame.getLocalZ_Vector(vector.x, vector.y, vector.z) < 0.0D);

				if (shouldSwap) {
					segment.setEndpoints(end, start, 0.5D * segment.getWidth(false));
					segment.update();
					start = segment.getPoint3(0, false);
					end = segment.getPoint3(1, false);
					vector = segment.getVector(false);
				}

				double distanceStart = frame.getLocalZ(start.x, start.y, start.z);
				double distanceEnd = frame.getLocalZ(end.x, end.y, end.z);
				double minDistance = Math.min(distanceStart, distanceEnd);

				int insertIndex = -1;
				for (int i = 0; i < orderedSegments.size(); i++) {
					if (minDistance < distances.get(i).doubleValue()) {
						insertIndex = i;
						break;
					}
				}

				if (insertIndex == -1) {
					orderedSegments.add(segment);
					distances.add(Double.valueOf(minDistance));
				} else {
					orderedSegments.add(insertIndex, segment);
					distances.add(insertIndex, Double.valueOf(minDistance));
				}
			}

			int index = 1;

			LineSegment previousSegment = orderedSegments.get(0);
			List<LineSegment> segmentGroup = new ArrayList<>();
			segmentGroup.add(previousSegment);
			PropertyMap ordered = new PropertyMap();
			ordered.put(Integer.valueOf(index++), segmentGroup);
			for (int i = 1; i < orderedSegments.size(); i++) {
				LineSegment currentSegment = orderedSegments.get(i);
				Point3d previousEnd = previousSegment.getPoint3(1, false);
				Point3d currentStart = currentSegment.getPoint3(0, false);
				double gap = frame.getLocalZ(currentStart.x, currentStart.y, currentStart.z) -
						frame.getLocalZ(previousEnd.x, previousEnd.y, previousEnd.z);
				if (gap < 0.1D) {
					segmentGroup.add(currentSegment);
				} else {
					segmentGroup = new ArrayList<>();
					segmentGroup.add(currentSegment);
					ordered.put(Integer.valueOf(index++), segmentGroup);
				}
				previousSegment = currentSegment;
			}

			List<PropertyMap> multiGroups = new ArrayList<>();
			groupProps.put(keys[1], multiGroups);
			for (Map.Entry<Object, Object> orderEntry : ordered.entries()) {
				List<LineSegment> subGroup = (List<LineSegment>) orderEntry.getValue();
				Point3d startPoint = subGroup.get(0).getPoint3(0, false);
				Point3d endPoint = subGroup.get(subGroup.size() - 1).getPoint3(1, false);

				double subRadius = 0.0D;
				for (LineSegment segment : subGroup)
					subRadius += 0.5D * segment.getWidth(false);
				subRadius /= subGroup.size();

				PropertyMap group = new PropertyMap();
				group.put(keys[3], Double.valueOf(subRadius));
				group.put(keys[6], startPoint);
				group.put(keys[5], endPoint);
				group.put(keys[9], subGroup);
				multiGroups.add(group);
				result.add(group);
			}
		}
		return result;
	}

	static {
		// Decrypts the key table from two length-prefixed blobs, each with its own XOR key.
		String[] decoded = new String[11];
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		char partLength = '\u000b';
		int pos = -1;
		int xorKey = 55;
		boolean lastBlob = false;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + partLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 120;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 51;
						break;
					case 4:
						mask = 84;
						break;
					case 5:
						mask = 96;
						break;
					default:
						mask = 95;
						break;
				}
				chars[j] = (char) (chars[j] ^ (xorKey ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < blobLength) {
				partLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob)
				break;
			blob = "";
			blobLength = blob.length();
			partLength = '\u0011';
			pos = -1;
			xorKey = 24;
			lastBlob = true;
		}
		keys = decoded;
	}
}
