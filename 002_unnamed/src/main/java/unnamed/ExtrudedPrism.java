package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import unnamed.Exported;
import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * A prism extruded from a base polygon along the normal of its plane.
 */

public class ExtrudedPrism extends ItemGroup3
{
	public static final int TYPE_CODE = 3419;

	public static final int MODE_CLOSED = 1;
	public static final int MODE_OPEN = 2;

	private static final String[] strings;

	static
	{
		// the strings are stored XOR-encoded in length-prefixed chunks
		int[] masks = { 5, 30, 81, 66, 36, 48, 35 };
		String[] decoded = new String[150];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = 23;
		int position = -1;
		int key = 113;
		boolean lastPart = false;
		while (true)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int j = 0;
			do
			{
				chars[j] = (char)(chars[j] ^ (key ^ masks[j % 7]));
				j++;
			}
			while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = 2;
			position = -1;
			key = 39;
			lastPart = true;
		}
		strings = decoded;
	}

	@Override
	public boolean tracksArea()
	{
		return false;
	}

	@Override
	public boolean tracksLength()
	{
		return false;
	}

	@Override
	public boolean tracksAngles()
	{
		return false;
	}

	@Override
	public boolean tracksComponents()
	{
		return false;
	}

	/** The base polygon vertices. */
	private List<Point3f> bottomVertices;
	/** The top vertices, the base vertices shifted by the height. */
	private List<Point3f> topVertices;
	/** The bottom vertices in display coordinates. */
	private List<Point3d> bottomEdges;
	/** The top vertices in display coordinates. */
	private List<Point3d> topEdges;
	/** The vertices of each side face. */
	private List<List<Point3f>> sideVertexLists;
	/** The vertices of each side face in display coordinates. */
	private List<List<Point3d>> sideEdgeLists;
	/** The planes of side faces. */
	private List<AxisFrame> sidePlanes;

	private float height = 0f;

	@Override
	public boolean hasHeight()
	{
		return true;
	}

	/**
	 * Gets the extrusion height.
	 *
	 * @param local
	 *            <code>true</code> for local units, otherwise scaled to world
	 *            units
	 */
	public float getHeight(boolean local)
	{
		return height * (local ? 1.0F : getScale());
	}

	@Override
	public void reload()
	{
		refresh();
		rebuildGeometry();
		markDirty(true);
	}

	public ExtrudedPrism()
	{
		initDefaults();
	}

	public ExtrudedPrism(Settings3 s0, Project2 p0)
	{
		super(s0, p0);
		initDefaults();
	}

	private void initDefaults()
	{
		closed = true;
		solid = true;
		drawEdges = true;
		drawFaces = true;
		planarOnly = false;
	}

	/**
	 * Sets the base polygon and the extrusion height.
	 * <p>
	 * If the extrusion direction opposes the normal of the polygon's plane,
	 * the outline and its partitions are reversed.
	 *
	 * @param generator
	 *            the vertices of the base polygon
	 * @param threading
	 *            the partitions of the base polygon, may be <code>null</code>
	 * @param upAxis
	 *            the extrusion direction, or <code>null</code> for the plane
	 *            normal
	 * @param height
	 *            the extrusion height, a negative value extrudes against the
	 *            direction
	 * @param altNorm
	 *            if <code>true</code>, a rectangular outline marks the prism as
	 *            rectangular
	 */
	public void offsetOutline(List<Point3f> generator, List<BaseItem> threading, Vector3f upAxis, double height, boolean altNorm)
	{

		if (CollectionUtil.isEmpty(generator))
			return;

		Contour contour = new Contour(generator, false);

		List<Integer> nodes = contour.getHullIndices();

		AxisFrame plane = contour.getPlane();

		if (CollectionUtil.isEmpty(nodes) || plane == null)
			return;

		List<Point3f> vl1 = new ArrayList<>();

		for (Integer node : nodes)
		{
			Point3f v1 = generator.get(node);
			vl1.add(v1);
		}

		Vector3f rightNorm = plane.getNormal();
		Vector3f upNorm = upAxis != null ? new Vector3f(upAxis) : new Vector3f(rightNorm);
		if (height < 0d)
			upNorm.negate();

		if (Geometry2.dot((tuples.Vector3)rightNorm, (tuples.Vector3)upNorm) < 0d)
		{
			vl1 = Lists.reverse(vl1, 0);
			if (!CollectionUtil.isEmpty(threading))
			{
				List<BaseItem> ol1 = new ArrayList<>();

				for (BaseItem element : threading)
				{
					List<Integer> il1 = Lists.reverse(element.getIndices(), 0);
					ol1.add(new BaseItem(il1));
				}

				threading = ol1;
			}
		}

		super.setOutline(vl1, threading, false);

		if (PolygonChecks.isRectangle(vl1, FeatureFlags.MIN_LENGTH) && altNorm)
			this.rectangular = true;

		this.height = (float)Math.max(Math.abs(height), FeatureFlags.MIN_LENGTH) / getScale();
	}

	/**
	 * Reads the two extents and the height from a key/value definition.
	 *
	 * @param definition
	 *            the definition
	 * @return <code>false</code> if the definition holds an unknown key
	 */
	@Override
	@Deprecated
	public boolean parseDefinition(String definition)
	{
		if (definition == null || "".equals(definition))
			return true;

		PropertyMap properties = Drawing.parse(definition);

		boolean result = true;
		if (properties != null)
		{
			Set<?> entries = properties.entries();
			float heightVal = Float.NEGATIVE_INFINITY;
			float zU = Float.NEGATIVE_INFINITY;
			float zV = Float.NEGATIVE_INFINITY;

			for (Object element : entries)
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)element;
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
				String lowerKey = key.toLowerCase();
				if (lowerKey.equals(strings[37]))
					zU = Float.parseFloat(value);
				else if (lowerKey.equals(strings[54]))
					zV = Float.parseFloat(value);
				else if (lowerKey.equals(strings[149]))
					heightVal = Float.parseFloat(value);
				else
					result = false;
			}

			if (zU != Float.NEGATIVE_INFINITY //
					&& zV != Float.NEGATIVE_INFINITY //
					&& heightVal != Float.NEGATIVE_INFINITY)
			{
				super.setExtents(Math.max(Math.abs(zU), FeatureFlags.MIN_LENGTH) / getScale(),
						Math.max(Math.abs(zV), FeatureFlags.MIN_LENGTH) / getScale());
				this.height = (float)Math.max(Math.abs(heightVal), FeatureFlags.MIN_LENGTH)
						/ getScale();
			}
		}

		return result;
	}

	/**
	 * Computes the vertices of a side face of the extruded prism.
	 * 
	 * @param index
	 *            the selected side face index
	 * @param local
	 *            <code>true</code> if local coordinates otherwise
	 *            world coordinates
	 */
	private List<Point3f> getSideVertices(int index, boolean local)
	{
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;

		if (vl1 == null || index >= vl1.size())
			return null;
		if (vl2 == null || index >= vl2.size())
			return null;

		int nVerts = vl1.size();
		List<Integer> il1 = indexRange(nVerts);

		List<Point3f> ul1 = new ArrayList<>();

		ul1.add(vl2.get(il1.get(index)));
		ul1.add(vl1.get(il1.get(index)));
		ul1.add(vl1.get(il1.get((index + 1) % nVerts)));
		ul1.add(vl2.get(il1.get((index + 1) % nVerts)));

		if (!local)
		{
			Mat4f mat = getLocalToWorld();
			for (int j = 0; j < ul1.size(); j++)
			{
				Point3f p1 = new Point3f(ul1.get(j));
				mat.transform(p1);
				ul1.set(j, p1);
			}
		}

		return ul1;
	}

	/**
	 * Gets the base outline's measure of the edge below the side face at
	 * {@code index}.
	 * 
	 * @param index
	 *            the selected side face index
	 * @param local
	 *            <code>true</code> if local units otherwise
	 *            world units
	 */
	private double getSideArea(int index, boolean local)
	{
		if (baseOutline == null)
			return 0d;

		int nVerts = bottomVertices.size();

		List<Integer> il1 = indexRange(nVerts);

		double area = baseOutline.getEdgeExtent(il1.get(index));

		return area * (local ? 1.0F : getScale());
	}

	/**
	 * Gets the side plane at {@code index}.
	 * 
	 * @param index
	 *            the ordinal of selected side face index
	 * @return the side plane
	 */
	private AxisFrame getSidePlane(int index)
	{
		if (sidePlanes == null)
			return null;

		int nVerts = bottomVertices.size();

		List<Integer> il1 = indexRange(nVerts);

		AxisFrame plane = this.sidePlanes.get(il1.get(index));

		return plane;
	}

	/**
	 * Constructs a reverse order index permutation list.
	 * 
	 * @param n
	 *            the index list size
	 * @return the index list in reverse end-to-end order
	 */
	private static List<Integer> indexRange(int n)
	{
		List<Integer> il1 = new ArrayList<>();

		for (int j = 0; j < n; j++)
			il1.add(n - 1 - j);

		return il1;
	}

	/**
	 * Marks the computed values read-only.
	 **/
	@Override
	public EnabledState getEnabledState(Setting s0, Object value)
	{
		ExtraProperty s1 = (ExtraProperty)s0.unwrap(ExtraProperty.class);
		if (s1 != null)
			switch (s1)
			{
			case AREA:
			case AREAUV:
			case VOLUME:
				return EnabledState.READ_ONLY;
			default:
				boolean readOnly = isReadOnly();
				if (readOnly)
					return EnabledState.READ_ONLY;
				return EnabledState.ENABLED;
			}
		return super.getEnabledState(s0, value);
	}

	@Override
	public Stream<Setting> getSettings()
	{
		@SuppressWarnings("unchecked")
		Stream<Setting> stream = Stream.concat(super.getSettings(), Stream.of((
				ExtraProperty.values())));
		return stream;
	}

	@Override
	public Object getValue(Setting s0)
	{
		ExtraProperty s1 = (ExtraProperty)s0.unwrap(ExtraProperty.class);
		if (s1 != null)
		{
			Object e1 = null;
			switch (s1)
			{
			case HEIGHT:
				e1 = new BoundedValue<>(LengthUnit.METRE, height);
				break;
			case AREA:
				double topArea = getTopArea();
				e1 = new BoundedValue<>(AreaUnit.METRE2, topArea);
				break;
			case AREAUV:
				double baseArea = getBaseArea();
				e1 = new BoundedValue<>(AreaUnit.METRE2, baseArea);
				break;
			case VOLUME:
				double volume = getVolume();
				e1 = new BoundedValue<>(VolumeUnit.METRE3, volume);
				break;
			case TOP_VERTEX_TABLE:
				Mat4f matG = this.getLocalToWorld();
				List<Point3f> copyVl = new ArrayList<>();
				for (Point3f p1 : this.topVertices)
				{
					Point3f p2 = p1 != null ? new Point3f(p1) : null;
					if (p2 != null && matG != null)
						matG.transform(p2);
					copyVl.add(p2);
				}
				PointSequence mw = new PointSequence<>(copyVl, //
						this.getTopVertexIndex());
				e1 = new EditCommand(EditOp.FULL_LIST, mw);
				break;
			default:
				Log.Logger2.error(strings[48] + getClass().getSimpleName()
						+ strings[11] + s0 + "");
				return null;
			}
			return e1;
		}

		else
			return super.getValue(s0);
	}

	@Override
	public boolean setValue(Setting s0, Object value, boolean repaint)
	{
		ExtraProperty s1 = (ExtraProperty)s0.unwrap(ExtraProperty.class);
		if (s1 != null)
		{
			boolean changed = false;
			Object oldValue = getValue(s0);
			switch (s1)
			{
			case HEIGHT:
				if (value instanceof BoundedValue)
				{
					BoundedValue<?> e1 = (BoundedValue<?>)value;
					if (e1.isKind(QuantityKind.LENGTH))
					{
						double doubleValue = ((Number)e1.getValue(LengthUnit.METRE))
								.doubleValue();
						setHeightAndUpdate(doubleValue, repaint);
					}
					else
						return false;
				}
				else
					return false;
				break;
			case AREA:
			case AREAUV:
			case VOLUME:
				return false;
			case TOP_VERTEX_TABLE:
				changed = applyEdit(value);
				if (!changed)
					return false;
				break;
			default:
				Log.Logger2.error(strings[20] + getClass().getSimpleName() + strings[132]
						+ s0 + "");
				return false;
			}
			fireChanged(s0, oldValue, true, repaint, repaint);
			return true;
		}
		else
			return super.setValue(s0, value, repaint);
	}

	/**
	 * Applies an edit of the top vertex table.
	 *
	 * @param value
	 *            the new top vertices or an edit command
	 * @return <code>true</code> if the value was handled
	 */
	private boolean applyEdit(Object value)
	{
		if (value instanceof PointSequence)
		{
			PointSequence<Point3f> mw = (PointSequence<Point3f>)value;
			List<Point3f> topVl = new ArrayList<>();

			for (Point3f p1 : mw)
			{
				Point3f p2 = null;
				if (referencePlane != null)
				{
					Vector3f up = referencePlane.getNormal();
					p2 = Geometry2.offset(p1, up, -height);
				}
				else
					p2 = new Point3f(p1);
				topVl.add(p2);
			}
			offsetOutline(topVl, null, null, height, true);
		}
		else if (value instanceof EditCommand)
		{
			EditCommand edt = (EditCommand)value;
			switch (edt.getOp())
			{
			case SELECT_INDEX:
				int index = this.mapIndexA(edt.getIndex());
				int select = this.bottomVertices.size() + index;
				select(select, true);
				break;
			default:
				Log.Logger2.error(strings[94] + edt.getOp());
				break;
			}
		}
		else
			return false;
		if (this.tracksComponents())
			notifyChanged((Setting)ShapeProperty.COMPONENTS, (Object)null);
		if (this.tracksArea())
			notifyChanged((Setting)ShapeProperty.AREA, (Object)null);
		return true;
	}

	@Override
	public boolean insertVertex(@NotNull PointerEvent jk0, @Nullable Point3d basePoint)
	{
		if (bottomVertices == null || bottomVertices.size() < 2)
			return false;

		if (topVertices == null || topVertices.size() < 2)
			return false;

		if (referencePlane == null)
			return false;

		EmbeddedPanel vk = jk0.source != null ? jk0.source.getPanel() : null;
		if (vk == null)
			return false;

		Project2 project = getProject();

		Mat4f matG = getLocalToWorld();

		Mat4f matL = getWorldToLocal();

		Mat4d matG2 = project.getViewTransform(false);

		Point2d screenPos = new Point2d(jk0.x, jk0.y);

		PickContext ld = new PickContext(vk, null, screenPos, project);

		List<Point3f> baseVl = new ArrayList<>();

		for (Point3f p1 : bottomVertices)
		{
			Point3f p2 = new Point3f(p1);
			if (matG != null)
				matG.transform(p2);
			baseVl.add(p2);
		}

		List<Point3f> topVl = new ArrayList<>();
		for (Point3f p1 : topVertices)
		{
			Point3f p2 = new Point3f(p1);
			if (matG != null)
				matG.transform(p2);
			topVl.add(p2);
		}

		Point3f p1 = baseVl.get(0);

		Point3d basePoint32 = Geometry2.intersect(topVl.get(0), referencePlane.getNormal(), ld.origin, ld.direction);

		Point3d point2 = Geometry2.intersect(p1, referencePlane.getNormal(), ld.origin, ld.direction);

		Point3d snapPoint = null;

		Contour baseContour = new Contour(baseVl, false);

		Contour topContour = new Contour(topVl, false);

		RecordFormat baseCell = baseContour.pick(ld.origin, ld.direction, false, Double.POSITIVE_INFINITY);

		RecordFormat topCell = topContour.pick(ld.origin, ld.direction, false, Double.POSITIVE_INFINITY);

		PlaneFitResult topPlane = PlaneFit.nearestEdge(basePoint32, topVl, true);

		PlaneFitResult basePlane = PlaneFit.nearestEdge(point2, baseVl, true);

		if (topPlane == null || basePlane == null)
			return false;

		int candidateIndex = -1;

		if (topCell != null && baseCell != null)
		{
			double d1 = Geometry2.distance((tuples.Point3)ld.origin, (tuples.Point3)baseCell.getHitPoint());

			double d2 = Geometry2.distance((tuples.Point3)ld.origin, (tuples.Point3)topCell.getHitPoint());

			snapPoint = d1 < d2 ? point2 : Geometry2.offset(new Point3d(basePoint32), referencePlane.getNormal(), -height);

			candidateIndex = d1 < d2 ? basePlane.getIndex() : topPlane.getIndex();
		}
		else
		{
			double ddmin = Double.POSITIVE_INFINITY;
			double d2 = ScreenDistance.distance(screenPos, basePlane.getPoint(), matG2, vk);
			if (d2 < ddmin)
			{
				ddmin = d2;
				candidateIndex = basePlane.getIndex();
				snapPoint = new Point3d(point2);
			}
			d2 = ScreenDistance.distance(screenPos, topPlane.getPoint(), matG2, vk);
			if (d2 < ddmin)
			{
				ddmin = d2;
				candidateIndex = topPlane.getIndex();
				snapPoint = Geometry2.offset(new Point3d(basePoint32), referencePlane.getNormal(), -height);
			}
		}
		if (snapPoint == null || candidateIndex == -1)
			return false;

		int insIndex = (candidateIndex + 1) % baseVl.size();

		AppearanceGroup ag = vk.getStyle() != null ? vk.getStyle().getAppearanceGroup() : null;
		String apId = ag != null ? ag.getId() : null;
		vertexTable.insertRow(insIndex);
		vertexTable.setVertex(insIndex, matL, snapPoint, false, apId);
		rebuildGeometry();
		refresh();
		fireChange(ChangeType.VERTEX_INSERTED, false);
		return true;
	}

	@Override
	public void rebuildGeometry()
	{
		super.prepareRebuild(false);

		if (height <= 0f)
		{
			height = (float)Math.max(Math.abs(height), FeatureFlags.MIN_LENGTH / getScale());
		}

		bottomVertices = vertexTable.getPoints(strings[44], (Mat4f)null);
		if (bottomVertices == null || bottomVertices.size() < 3)
			return;

		Mat4f matG = getLocalToWorld();

		topVertices = new ArrayList<>();

		Point3f auxP = new Point3f();

		for (Point3f p1 : bottomVertices)
		{
			localBounds.extend(p1);
			auxP.set(p1);
			if (matG != null)
				matG.transform(auxP);
			worldBounds.extend(auxP);

			Point3f p2 = referencePlane != null ? Geometry2.offset(p1, referencePlane.getNormal(), height) : new Point3f(p1);

			topVertices.add(p2);
			localBounds.extend(p2);
			auxP.set(p2);
			if (matG != null)
				matG.transform(auxP);
			worldBounds.extend(auxP);
		}
		
		Mat4f[] mamitra = computeFrames(matG, localBounds);
		if (mamitra != null)
		{
			shapeFrame = mamitra[0];
			placement = mamitra[1];
			inversePlacement = mamitra[2];
		}

		Mat4d auxT = getDisplayTransform();

		bottomEdges = toDisplayPoints(bottomVertices, auxT);

		topEdges = toDisplayPoints(topVertices, auxT);

		int nSides = bottomVertices.size();

		sideVertexLists = new ArrayList<>(nSides);

		sideEdgeLists = new ArrayList<>(nSides);

		sidePlanes = new ArrayList<>(nSides);

		for (int j = 0; j < nSides; j++)
		{
			List<Point3f> vList2 = getSideVertices(j, true);

			sideVertexLists.add(vList2);

			List<Point3d> pointList = new ArrayList<>();

			for (Point3f p1 : vList2)
			{
				Point3d p2 = new Point3d(p1);
				if (auxT != null)
					auxT.transform(p2);

				pointList.add(p2);
			}
			sideEdgeLists.add(pointList);

			// plane of the side face
			Vector3f upNorm = Geometry2.direction(vList2.get(2), vList2.get(1));
			if (upNorm == null)
			{
				sidePlanes.add(null);
				continue;
			}
			Vector3f referenceAxis = referencePlane.getNormal();
			AxisFrame plane = new AxisFrame();
			plane.setOrigin((Tuple3f)Geometry2.midpoint(vList2.get(0), vList2.get(2)));
			plane.setAxes(upNorm, referenceAxis, false, false);

			sidePlanes.add(plane);
		}
		afterRebuild();
	}

	@Override
	public BranchGroup createScene(EmbeddedPanel vk)
	{
		if (vk == null)
			return null;

		prepareScene(false);

		TransformController xx = TransformController.getInstance();

		Registry3 selectionState = xx.mode;

		boolean visible = isVisible();
		boolean sensitive = isSensitive();

		boolean wireEnabled = visible && isWireframe();

		PickInfo pi = null;
		if (visible && (xx == null

				|| xx.isInteractive()

						|| selectionState == Registry3.DEFAULT))

			pi = getPickInfo();

		BranchGroup finalGroup = new BranchGroup();

		ExtrudedPrism owner = this;

		List<Point3f> vl1 = bottomVertices;

		List<Point3f> vl2 = topVertices;

		int m = vl1.size();

		String textureId = getTexture(vk.getViewKey());
		
		// render hull

		for (int j = 0; j < m; j++)
		{
			Point3f p1 = vl1.get(j);

			Point3f p2 = vl2.get(j);

			String params = pi != null//
					&& pi.kind == PickKind.EDGE //
					&& pi.index != -1
					&& j == pi.index ? strings[66] : "";

			Shape3D vertLine = Drawing.createEdge(p1, p2, //
					getColor(), params, isPickable(), 0f, true, //
					vk, visible, sensitive, wireEnabled, textureId);

			if (vertLine != null)
				finalGroup.addChild(vertLine);

			Point3f q1 = vl1.get(j);

			Point3f q2 = vl1.get((j + 1) % m);

			params = pi != null
					&& pi.kind == PickKind.EDGE//
					&& pi.index != -1//
					&& j + m == pi.index ? strings[82] : "";

			Shape3D line1 = Drawing.createEdge(q1, q2, //
					getColor(), params, isPickable(), 0f, true, //
					vk, visible, sensitive, wireEnabled, textureId);

			if (line1 != null)
				finalGroup.addChild(line1);

			Point3f r1 = vl2.get(j);

			Point3f r2 = vl2.get((j + 1) % m);

			params = pi != null //
					&& pi.kind == PickKind.EDGE //
					&& pi.index != -1 //
					&& j + 2 * m == pi.index ? strings[82] : "";

			Shape3D line2 = Drawing.createEdge(r1, r2, // 
					getColor(), params, isPickable(), 0f, true, //
					vk, visible, sensitive, wireEnabled, textureId);

			if (line2 != null)
				finalGroup.addChild(line2);

		}

		String params = strings[61];

		List<Integer> isolatedList = new ArrayList<>();

		List<Integer> singledList = new ArrayList<>();

		int polyMax = bottomVertices.size();

		int selectedFaceIndex = pi != null && pi.kind == PickKind.FACE
				? pi.index
				: -1;

		// a selected bottom or top face is drawn apart from the other faces
		boolean capSelected = selectedFaceIndex != -1 && (selectedFaceIndex == 0 || selectedFaceIndex == polyMax + 1);
		if (capSelected)
			for (int j = 0; j < polyMax + 2; j++)
			{
				if (j != selectedFaceIndex)
					isolatedList.add(j);
				else
					singledList.add(j);
			}
		else
		{
			isolatedList = null;
			singledList = null;
		}

		Appearance appearence = new AppearanceBuilder(params, true, vk)
				.visible(visible).sensitive(sensitive).wireframe(wireEnabled)
				.texture(textureId).material(getMaterial())
				.color(this.getColor())
				.build();

		Shape3D solidShape = new Shape3D();

		List<Geometry> rawGeom = buildGeometry(isolatedList);

		ShapeFactory.setGeometry(solidShape, rawGeom);

		solidShape.setCapability(12);
		solidShape.setCapability(15);

		solidShape.setUserData(owner);
		solidShape.setPickable(this.isPickable());
		solidShape.setAppearance(appearence);

		finalGroup.addChild(solidShape);

		// render selected faces

		if (!CollectionUtil.isEmpty(singledList))
		{
			params = strings[102];

			appearence = new AppearanceBuilder(params, true, vk)
					.visible(visible).sensitive(sensitive).wireframe(wireEnabled)
					.texture(getTexture(vk != null ? vk.getViewKey() : null)).material(getMaterial())
					.color(this.getColor())
					.build();

			solidShape = new Shape3D();

			rawGeom = buildGeometry(singledList);

			ShapeFactory.setGeometry(solidShape, rawGeom);

			solidShape.setCapability(12);
			solidShape.setCapability(15);

			solidShape.setUserData(owner);
			solidShape.setPickable(this.isPickable());
			solidShape.setAppearance(appearence);

			finalGroup.addChild(solidShape);
		}

		Mat4f ctmInv = this.getCurrentTransform();
		Mat4f mv = new Mat4f(ctmInv);
		mv.invert();

		TransformController.drawAllNodes(finalGroup, vk,  visible ,
				sensitive, textureId, this.getColor(), mv, this.getProject());

		return finalGroup;
	}

	@Override
	public Object getGeometry()
	{
		return buildGeometry(null);
	}

	/**
	 * Creates the solid geometry of this extruded prism.
	 * 
	 * @param sl
	 *            the indices of the faces to build, or <code>null</code> for
	 *            all faces
	 */
	private List<Geometry> buildGeometry(List<Integer> sl)
	{
		return ShapeFactory.createPrism(
				getFaceVertices(0, true),
				getPartitions(true),
				this.getHeight(true), sl);
	}

	@Override
	public List<String> toLines()
	{
		List<String> ls = super.toLines();
		ls.add(strings[50] + height);
		return ls;
	}

	@Override
	public void fromLines(List<String> body, ConflictChecker builder)
	{
		super.fromLines(body, builder);
		for (String line : body)
		{
			String[] fields = line.split(strings[148]);
			String prop = fields[0];
			String propValue = fields.length == 2 ? fields[1] : "";
			if (prop.equals(strings[75]))
				height = Float.parseFloat(propValue.trim());
		}
		afterLoad();
		rebuildGeometry();
	}

	@Override
	public String getTypeName()
	{
		return strings[127];
	}

	@Override
	public String getDisplayTypeName()
	{
		return getTypeName();
	}

	@Override
	@Exported
	public String getTypeLabel()
	{
		return typeLabel(this.getTypeId());
	}

	/**
	 * Gets the distance of a point to the extruded prism.
	 * 
	 * @param xd
	 *            the x-value
	 * @param yd
	 *            the y-value
	 * @param zd
	 *            the z-value
	 * @return the distance in world units, or infinity if the prism has no
	 *         base
	 */
	@Override
	public double distanceTo(double xd, double yd, double zd)
	{
		if (height == 0d)
			return super.distanceTo(xd, yd, zd);

		if (referencePlane == null)
			return Double.POSITIVE_INFINITY;
		if (baseOutline == null)
			return Double.POSITIVE_INFINITY;

		Mat4f mat = getWorldToLocal();

		double x = MatUtil.transformX(xd, yd, zd, 1, mat);
		double y = MatUtil.transformY(xd, yd, zd, 1, mat);
		double z = MatUtil.transformZ(xd, yd, zd, 1, mat);

		double h = Math.abs(height);

		double zDist = referencePlane.distance(x, y, z);

		double inPlaneDist = baseOutline.distanceInPlane(x, y, z);

		double outPlaneDist = 0d;

		List<Point3f> vl;

		if (zDist < 0d || zDist > h)
		{
			vl = zDist > h
					? topVertices
							: bottomVertices;
			Point3f p1 = vl.get(0);
			Vector3f up = referencePlane.getNormal();
			outPlaneDist = Geometry2.planeDistance(x, y, z, p1.x, p1.y, p1.z, up.x, up.y, up.z);
		}

		double d1 = Math.sqrt(inPlaneDist * inPlaneDist + outPlaneDist * outPlaneDist);

		d1 *= getScale();

		return d1;
	}

	@Override
	public RecordFormat pick(Point3d basePoint32, Vector3d u)
	{
		List<Pair<Integer, RecordFormat>> records = this.collectCandidates(basePoint32, u, true);
		if (CollectionUtil.isEmpty(records))
			return null;

		RecordFormat candidate = null;
		double dmin = Double.POSITIVE_INFINITY;
		for (Pair<Integer, RecordFormat> record : records)
		{
			RecordFormat cr = record.getValue();
			if (cr == null)
			{
				continue;
			}
			double dist = Geometry2.distance((tuples.Point3)cr.getPoint(), (tuples.Point3)basePoint32);
			if (dist < dmin)
			{
				dmin = dist;
				candidate = cr;
			}
		}

		if (candidate == null)
			return null;

		candidate.setColor(getColor() != null ? getColor().getRGB() : 0);

		return candidate;
	}

	private List<Pair<Integer, RecordFormat>> collectCandidates(Point3d origWp, Vector3d scaledDir, boolean below)
	{
		if (!isPickEnabled())
			return null;

		if (!solid || bottomVertices == null || topVertices == null)
			return null;

		int nVerts = bottomVertices.size();

		Mat4f mat = getWorldToLocal();
		double x0 = MatUtil.transformX(origWp.x, origWp.y, origWp.z, 1, mat);
		double y0 = MatUtil.transformY(origWp.x, origWp.y, origWp.z, 1, mat);
		double z0 = MatUtil.transformZ(origWp.x, origWp.y, origWp.z, 1, mat);
		double direction0 = MatUtil.transformX(scaledDir.x, scaledDir.y, scaledDir.z, 0, mat);
		double direction1 = MatUtil.transformY(scaledDir.x, scaledDir.y, scaledDir.z, 0, mat);
		double direction2 = MatUtil.transformZ(scaledDir.x, scaledDir.y, scaledDir.z, 0, mat);
		Point3d basePoint32 = new Point3d(x0, y0, z0);
		Vector3d u0 = new Vector3d(direction0, direction1, direction2);

		List<Pair<Integer, RecordFormat>> fragments = new ArrayList<>();

		RecordFormat cr = baseOutline.pick(basePoint32, u0, false, Double.POSITIVE_INFINITY);
		if (cr != null)
		{
			Vector3f norm = cr.getNormal();
			if (norm != null && Geometry2.dot(scaledDir, norm) > 0d)
			{
				norm.negate();
				cr.setNormal(Axis2.rounded(norm.x, norm.y, norm.z, 10));
				cr.setTransform(getLocalToWorld());
				fragments.add(new Pair<>(0, cr));
			}
		}

		for (int j = 0; j < nVerts; j++)
		{
			double cj = this.getSideArea(j, true);
			AxisFrame plane = this.getSidePlane(j);
			if (plane == null)
				continue;
			cr = plane.pickSide(basePoint32, u0, below, cj, height);
			if (cr == null)
				continue;
			cr.setTransform(getLocalToWorld());
			fragments.add(new Pair<>(1 + j, cr));
		}

		basePoint32 = Geometry2.offset(basePoint32, referencePlane.getNormal(), -height);

		cr = baseOutline.pick(basePoint32, u0, below, Double.POSITIVE_INFINITY);

		if (cr != null)
		{
			basePoint32 = Geometry2.offset(cr.getPoint(), referencePlane.getNormal(), height);
			cr.setPoint(basePoint32);
			cr.setTransform(getLocalToWorld());
			fragments.add(new Pair<>(nVerts + 1, cr));
		}

		return fragments;
	}

	@Override
	public boolean intersectsBox(BoundingBox wal)
	{
		if (height == 0d)
			return super.intersectsBox(wal);

		if (referencePlane == null)
			return false;
		if (baseOutline == null)
			return false;

		if (worldBounds != null && worldBounds.isValid())
			return worldBounds.intersects(wal);

		return false;
	}

	/**
	 * Tests whether a point lies inside the extruded prism.
	 */
	@Override
	public boolean contains(double x, double y, double z)
	{
		if (height == 0d)
			return super.contains(x, y, z);

		if (referencePlane == null)
			return false;
		if (baseOutline == null)
			return false;

		double h = Math.abs(height);

		Mat4f mat = getWorldToLocal();
		double x0 = MatUtil.transformX(x, y, z, 1, mat);
		double y0 = MatUtil.transformY(x, y, z, 1, mat);
		double z0 = MatUtil.transformZ(x, y, z, 1, mat);

		double d = referencePlane.distance(x0, y0, z0);

		if (d < 0d || d > h)
			return false;

		boolean inPolygon = baseOutline.contains(x0, y0, z0);

		return inPolygon;
	}

	/**
	 * Sets the height and notifies the dependent values.
	 *
	 * @param height
	 *            the prism's new height
	 */
	public void setHeightAndUpdate(double height, boolean repaint)
	{
		boolean tooSmall = this.getVertexCount() < 3;
		if (tooSmall)
			return;
		BoundedValue<?> hIval = new BoundedValue<>(LengthUnit.METRE, this.height);
		BoundedValue<?> aIval = new BoundedValue<>(LengthUnit.METRE, this.getTopArea());
		BoundedValue<?> bIval = new BoundedValue<>(LengthUnit.METRE, this.getBaseArea());
		BoundedValue<?> vIval = new BoundedValue<>(LengthUnit.METRE, this.getVolume());
		this.height = (float)Math.max(Math.abs(height), FeatureFlags.MIN_LENGTH) / getScale();
		notifyChanged(ExtraProperty.AREA, aIval);
		notifyChanged(ExtraProperty.AREAUV, bIval);
		notifyChanged(ExtraProperty.VOLUME, vIval);
		this.fireChanged(ExtraProperty.HEIGHT, hIval, true, repaint, repaint);
	}

	/**
	 * Gets the volume of the prism.
	 *
	 * @return the volume in world units
	 */
	public double getVolume()
	{
		return getVolumeValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getVolumeValue()
	{
		double volume =
				getScale() * Math.abs(height)
				* getBaseArea();

		return volume;
	}

	/**
	 * Gets the surface area of the prism.
	 *
	 * @see unnamed.ItemGroup3#getTopArea()
	 */
	@Override
	public double getTopArea()
	{
		return computeArea();
	}

	/**
	 * Computes the total surface area of the prism: twice the base area plus
	 * the side faces.
	 *
	 * @see unnamed.ItemGroup3#computeArea()
	 */
	@Override
	public double computeArea()
	{
		if (height == 0d || bottomVertices == null)
			return super.computeArea();

		double area = 2 * getBaseArea();

		double ha = getScale() * Math.abs(height);

		int nVerts = bottomVertices.size();

		for (int j = 0; j < nVerts; j++)
		{
			Point3f p1 = bottomVertices.get(j);
			Point3f p2 = bottomVertices.get((j + 1) % nVerts);
			double sa = getScale() * Geometry2.distance((tuples.Point3)p1, (tuples.Point3)p2);
			area += ha * sa;
		}

		return area;
	}

	/**
	 * Gets the area of the base polygon, as computed by
	 * {@link ItemGroup3#computeArea()}.
	 * 
	 * @return the area enclosed
	 */
	public double getBaseArea()
	{
		return super.computeArea();
	}

	/**
	 * Tests the bottom and top outlines and the vertical edges of the prism.
	 *
	 * @param e
	 *            the intersection test
	 * @return <code>true</code> if the test hits the prism
	 */
	@Override
	public boolean intersects(IntersectionTest e)
	{
		if (height == 0d)
			return super.intersects(e);

		if (e.intersectsPolygon(bottomEdges, true))
			return true;

		if (e.intersectsPolygon(topEdges, true))
			return true;

		for (int j = 0; j < bottomEdges.size(); j++)
			if (e.intersectsSegment(bottomEdges.get(j), topEdges.get(j)))
				return true;

		return false;
	}

	@Override
	public Map<Setting, String> getTooltips()
	{
		Map<Setting, String> tips = super.getTooltips();
		tips.put(ShapeProperty.NUM_POINTS, LocalizedMessage.format(strings[118]));
		tips.put(ExtraProperty.HEIGHT, LocalizedMessage
				.format(strings[137]));
		tips.put(ExtraProperty.AREAUV, LocalizedMessage
				.format(strings[125]));
		tips.put(ExtraProperty.VOLUME, LocalizedMessage
				.format(strings[36]));
		return tips;
	}

	@Override
	public Map<Setting, String> getReportValues()
	{
		Map<Setting, String> rcl = super.getReportValues();
		ReportWriter.putFormattedValue(ShapeProperty.NUM_POINTS, getVertexCount(), rcl);
		ReportWriter.putFormattedValue(ExtraProperty.HEIGHT, getHeight(false), rcl);
		ReportWriter.putFormattedValue(ExtraProperty.AREAUV, getTopArea(), rcl);
		ReportWriter.putFormattedValue(ExtraProperty.VOLUME, getVolume(), rcl);
		return rcl;
	}

	@Override
	public int getVertexCountA()
	{
		return 2 * getVertexCount();
	}

	@Override
	public int getVertexCountB()
	{
		return 2 * (this.getVertexCount() - 2) + 2 * getVertexCount();
	}

	@Override
	public int getEdgeCountA()
	{
		return 2 * getVertexCount();
	}

	@Override
	public int getEdgeCountB()
	{
		return 2 * (this.getVertexCount() - 2) + 2 * getVertexCount();
	}

	@Override
	public int getTypeId()
	{
		return TYPE_CODE;
	}

	@Override
	public int mapIndexA(int index)
	{
		return index;
	}

	@Override
	public int mapIndexB(int index)
	{
		return index;
	}

	@Override
	public int getSelectedIndex()
	{
		return this.getSelectedVertex();
	}

	/**
	 * Gets the selected top face vertex index.
	 * 
	 * @return the top vertex index, otherwise -1.
	 */
	public int getTopVertexIndex()
	{
		int nVerts = this.bottomVertices.size();
		int selectedIndex = this.getSelectedVertex();
		if (selectedIndex < nVerts)
			return -1;

		return selectedIndex - nVerts;
	}

	@Override
	public int findVertexIndex(int xc, int yc, EmbeddedPanel vk,
			Point3d positionWp, double range)
	{
		Mat4d matG = getDisplayTransform();

		List<Point3d> baseEdges = toDisplayPoints(bottomVertices, matG);
		List<Point3d> topEdges = toDisplayPoints(topVertices, matG);
		if (baseEdges == null || topEdges == null)
			return -1;

		int nVerts = baseEdges.size();
		if (nVerts == 0)
			return -1;

		double bestDist = Double.POSITIVE_INFINITY;
		int bestIndex = -1;
		Pair<Integer, Double> kvb0 = ScreenDistance.nearest(xc, yc, baseEdges, null, vk, range);
		if (kvb0 != null && kvb0.getValue() < bestDist)
		{
			bestDist = kvb0.getValue();
			bestIndex = kvb0.getKey();
		}
		Pair<Integer, Double> kvb1 = ScreenDistance.nearest(xc, yc, topEdges, null, vk, range);
		if (kvb1 != null && kvb1.getValue() < bestDist)
		{
			bestDist = kvb1.getValue();
			bestIndex = nVerts + kvb1.getKey();
		}
		return bestIndex;
	}

	@Override
	public Point3f getVertex(int index, boolean local)
	{
		List<Point3f> vertices = bottomVertices;
		List<Point3f> vertices2 = topVertices;
		if (vertices == null)
			return null;
		int nVerts = vertices.size();
		if (nVerts == 0)
			return null;

		Point3f point32 = new Point3f();
		if (index < nVerts)
			point32.set(vertices.get(index));
		else
			point32.set(vertices2.get(index - nVerts));
		if (!local)
			getTransform().transform(point32);
		return point32;
	}

	/**
	 * Edges of the prism are not picked by screen position.
	 *
	 * @return always -1
	 */
	@Override
	public int findEdgeIndex(int xc, int yc, EmbeddedPanel vk,
			Point3d s,
			double range)
	{
		return -1;
	}

	@Override
	public int findNearestIndex(int xc, int yc, EmbeddedPanel vk,
			Point3d s,
			double range)
	{
		PickContext jk = new PickContext(vk, null, new Point2d(xc, yc),
				getProject());

		Point3d basePoint32 = jk.origin;
		Vector3d u = jk.direction;

		List<Pair<Integer, RecordFormat>> fragments = collectCandidates(basePoint32, u, true);

		if (CollectionUtil.isEmpty(fragments))
			return -1;

		double distMin = Double.POSITIVE_INFINITY;

		int closestIndex = -1;

		for (Pair<Integer, RecordFormat> pair : fragments)
		{
			int fi = pair.getKey();

			if (fi != 0 && fi != getVertexCount() + 1)
				continue;
			RecordFormat od = pair.getValue();

			if (od == null)
				continue;

			double dist = Geometry2.distance((tuples.Point3)basePoint32, (tuples.Point3)od.getHitPoint());

			if (dist >= distMin)
				continue;

			distMin = dist;

			closestIndex = fi;
		}
		return closestIndex;
	}

	/**
	 * Drags the picked vertex along the pointer ray.
	 *
	 * @return <code>true</code> if the structure changed
	 */
	@Override
	public boolean dragVertex(TransformController n, EmbeddedPanel vk,
			PointerEvent s, int xCoord, int yCoord, Point3d snapPoint,
			boolean suppressSnap,
			AppearanceGroup ag0)
	{
		PointSequence mw = copyVertexTable(false);

		PickInfo dispInfo = this.getPickInfo();
		if (dispInfo == null)
			return false;
		if (dispInfo.kind != PickKind.VERTEX
				|| dispInfo.scope != PickScope.SCENE)
			return false;

		int vertexIndex = dispInfo.index;
		if (vertexIndex == -1)
			return false;
		Registry3 selectState = n.mode;

		HandleState.getInstance().begin(selectState, null, this, n.getSession());
		ParamMap props = HandleState.getInstance().getVertexState();

		PickContext jk = new PickContext(vk, new Point2d(xCoord, yCoord),
				new Point2d(s.x, s.y),
				getProject());
		boolean success = resolvePick(vertexIndex, props, jk.origin, jk.direction, jk.dragDirection);
		if (success)
			afterVertexEdit(mw);
		return success;
	}

	@Override
	protected void afterVertexEdit(PointSequence<Point3f> mw)
	{
		super.afterVertexEdit(mw);
		for (ExtraProperty s1 : new ExtraProperty[] { ExtraProperty.AREA,
				ExtraProperty.AREAUV, ExtraProperty.VOLUME })
			notifyChanged((Setting)s1, (Object)null);
	}

	/**
	 * Drags the picked bottom or top face along the pointer ray.
	 *
	 * @return <code>true</code> if the structure changed
	 */
	@Override
	public boolean dragFace(TransformController n,
			EmbeddedPanel vk, PointerEvent s, int xCoord, int yCoord,
			Point3d snapPoint, boolean suppressSnap,
			AppearanceGroup ag0)
	{
		PointSequence mw = copyVertexTable(false);

		PickInfo dispInfo = getPickInfo();
		if (dispInfo == null)
			return false;
		if (dispInfo.kind != PickKind.FACE || dispInfo.scope != PickScope.SCENE)
			return false;

		int vertexIndex = dispInfo.index;
		if (vertexIndex == -1)
			return false;

		/* Only the bottom and the top face can be dragged. */
		boolean capFace = (vertexIndex == 0
				|| vertexIndex == getVertexCount() + 1);
		if (!capFace)
			return false;

		Registry3 selectState = n.mode;

		HandleState.getInstance().begin(selectState, null, this, n.getSession());
		PropertyMap props = HandleState.getInstance().getFaceState();

		PickContext jk = new PickContext(vk, new Point2d(xCoord, yCoord),
				new Point2d(s.x, s.y),
				getProject());
		boolean success = moveFace(vertexIndex, props, jk.origin, jk.direction, jk.dragDirection);

		if (success)
			afterVertexEdit(mw);
		return success;
	}

	private boolean resolvePick(int index, ParamMap values,
			Point3d or,
			Vector3d dirCamEye,
			Vector3d de)
	{
		if (index == -1 || values == null || this.bottomVertices == null)
			return false;

		return insertVertexOnEdge(index % this.bottomVertices.size(), values, or, dirCamEye, de);
	}

	@Override
	public void deleteVertex(TransformController n, int index, boolean repaint)
	{
		if (!rectangular && !locked && bottomVertices != null)
		{
			int nVerts = bottomVertices.size();
			if (nVerts <= 3)
				return;
			PointSequence mw = copyVertexTable(false);
			int removed = index % nVerts;
			List<Point3f> vl1 = new ArrayList<>();
			vl1.addAll(bottomVertices);
			vl1.remove(removed);
			offsetOutline(vl1, getPartitions(true), null, height, true);
			fireChanged(ShapeProperty.VERTEX_TABLE, mw, true, false, false);
		}
	}

	@Override
	public void deleteBaseVertex(TransformController n, int index, boolean repaint)
	{
		if (!rectangular && !locked && bottomVertices != null)
		{
			int nVerts = bottomVertices.size();
			if (nVerts <= 3)
				return;
			if (index < nVerts)
				deleteVertex(n, index, repaint);
		}
	}

	/**
	 * Moves a base vertex to where the pointer ray points, or, for an index
	 * past the base vertices, shifts a base edge.
	 *
	 * @param index
	 *            the vertex index
	 * @param sgSurfaces
	 *            the edit state
	 * @param or
	 *            the ray origin
	 * @param dir
	 *            the ray direction
	 * @param de
	 *            the drag direction
	 * @return <code>true</code> if the structure changed
	 */
	private boolean insertVertexOnEdge(int index,
			ParamMap sgSurfaces,
			Point3d or,
			Vector3d dir,
			Vector3d de)
	{
		if (index == -1 || sgSurfaces == null || de == null || dir == null || or == null)
			return false;

		@SuppressWarnings("unchecked")
		List<Point3f> track = (List<Point3f>)sgSurfaces.get(strings[142]);

		if (track == null)
			return false;

		int nVerts = track.size();

		if (!solid || track.size() < 3)
			return false;

		Vector3d norm0 = (Vector3d)sgSurfaces.get(strings[83]);

		if (norm0 == null)
			return false;

		Vector3f up = new Vector3f(norm0);

		Mat4f matGParticular = (Mat4f)sgSurfaces.get(strings[141]);

		if (matGParticular == null)
			return false;

		Mat4f mat = (Mat4f)sgSurfaces.get(strings[38]);
		if (mat == null)
			return false;

		Point3f orEye = new Point3f(or);
		mat.transform(orEye);

		Vector3f dir0 = new Vector3f(dir);
		mat.transform(dir0);

		Vector3f de0 = new Vector3f(de);
		mat.transform(de0);

		if (index < nVerts)
		{
			/* Moving a base vertex. */

			Point3f rBase = track.get(index);

			Vector3f phiAxis = new Vector3f(up);

			double cosine = Math.abs(Geometry2.dot((tuples.Vector3)de0, (tuples.Vector3)phiAxis));

			Point3d intersection1;
			if (cosine > 0.99)
				intersection1 = Geometry2.intersect(rBase, phiAxis, orEye, de0);
			else
				intersection1 = Geometry2.closestPoint(orEye, de0, rBase, phiAxis, false);

			Point3d intersection2 = Geometry2.intersect(intersection1, phiAxis, orEye, dir0);

			if (intersection1 == null || intersection2 == null)
				return false;

			PropertyMap moved = Document6.previewMove(track, index, new Point3d(intersection2), rectangular, solid, phiAxis, null);
			if (moved == null)
				return false;

			List<Point3f> movedTrack = new ArrayList<>();
			movedTrack.addAll(track);
			for (Object element : moved.entries())
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)element;
				int movedIndex = (Integer)entry.getKey();
				Point3f movedPoint = (Point3f)entry.getValue();
				if (movedPoint != null && movedIndex != -1)
					movedTrack.set(movedIndex, movedPoint);
			}

			Vector3d normNow = Lists.normal(track);
			Vector3d normNew = Lists.normal(movedTrack);
			if (normNow != null && normNew != null && Geometry2.dot((tuples.Vector3)normNow, (tuples.Vector3)normNew) > 0d)
			{
				Point3f target = new Point3f(intersection2);
				matGParticular.transform(target);
				this.vertexTable.moveVertex(index, new Point3d(target), getTransform(), getInverseTransform(), locked, rectangular, solid, referencePlane);
				return true;
			}
			return false;
		}

		/* Shifting a base edge. */

		int i0 = index % nVerts;
		int i1 = (i0 + 1) % nVerts;

		Point3f ptp0 = track.get(i0);
		Point3f ptp1 = track.get(i1);

		Vector3f phiAxis = Geometry2.cross(up, Geometry2.direction(ptp0, ptp1));

		Point3d tracing1 = Geometry2.intersect(ptp0, phiAxis, orEye, de0);
		double od = Geometry2.dot(Geometry2.subtract((tuples.Point3)tracing1, (tuples.Point3)Geometry2.closestPoint(orEye, dir0, tracing1, phiAxis, false)), phiAxis);

		Document6 table = this.vertexTable;
		table.setValue(i0, strings[91],
				(Point3f)null, (Mat4f)null, (String)null);
		Point3f ptp2 = Geometry2.offset(ptp0, phiAxis, od);
		this.vertexTable.setValue(i0, strings[24], ptp2,
				null, null);
		this.vertexTable.setValue(i1, strings[35],
				(Point3f)null, (Mat4f)null, (String)null);
		Point3f ptp3 = Geometry2.offset(ptp1, phiAxis, od);
		this.vertexTable.setValue(i1, strings[24], ptp3, null, null);
		refresh();
		return true;
	}

	/**
	 * Moves the picked face along its normal to where the pointer ray points.
	 * <p>
	 * Moving the bottom face shifts the base and keeps the top in place,
	 * moving the top face changes the height and moving a side face shifts
	 * its two base vertices.
	 *
	 * @param index
	 *            the face index: 0 for the bottom, the vertex count + 1 for
	 *            the top, side faces in between
	 * @param props
	 *            the edit state
	 * @param or
	 *            the ray origin
	 * @param dir
	 *            the ray direction
	 * @param de
	 *            the drag direction
	 * @return <code>true</code> if the structure changed
	 **/
	private boolean moveFace(int index,
			PropertyMap props, Point3d or,
			Vector3d dir,
			Vector3d de)
	{
		if (index == -1 || props == null)
			return false;

		@SuppressWarnings("unchecked")
		List<Point3f> track = (List<Point3f>)props.get(strings[73]);

		if (track == null || !solid || track.size() < 3)
			return false;

		Vector3d conformNorm0 = (Vector3d)props.get(strings[103]);

		if (conformNorm0 == null)
			return false;

		Vector3f conformNorm = new Vector3f(conformNorm0);

		double t = props.getDouble(strings[55], 0.0);

		Mat4f mat = (Mat4f)props.get(strings[7]);
		if (mat == null)
			return false;

		mat = (Mat4f)props.get(strings[31]);
		if (mat == null)
			return false;

		Point3f orEye = new Point3f(or);
		mat.transform(orEye);

		Vector3f dirCamEye = new Vector3f(dir);
		mat.transform(dirCamEye);

		Vector3f de0 = new Vector3f(de);
		mat.transform(de0);

		Point3f basePoint32 = null;

		Vector3f pbxN = null;

		if ((index == 0))
		{
			pbxN = conformNorm;

			basePoint32 = track.get(0);
		}
		else if (index == track.size() + 1)
		{
			pbxN = conformNorm;

			basePoint32 = Geometry2.offset(track.get(0), conformNorm, t);
		}
		else
		{
			List<Point3f> baseSide = getFaceVertices(index, true);

			Vector3d sn = Lists.normal(baseSide);
			if (sn == null)
				return false;

			pbxN = new Vector3f(sn);

			pbxN.normalize();

			basePoint32 = baseSide.get(0);
		}

		Point3d intersection1 = Geometry2.intersect(basePoint32, pbxN, orEye, de0);

		Point3d intersection2 = Geometry2.closestPoint(orEye, dirCamEye, intersection1, pbxN, false);
		if (intersection1 == null || intersection2 == null)
			return false;

		double cpNew = Geometry2.dot(Geometry2.subtract((tuples.Point3)intersection1, (tuples.Point3)intersection2), pbxN);

		if (index == 0)
		{
			double coffset = t - cpNew;

			if (coffset < FeatureFlags.MIN_LENGTH)
			{
				coffset = FeatureFlags.MIN_LENGTH;

				cpNew = t - coffset;
			}

			List<Point3f> baseRing = new ArrayList<>();

			for (int j = 0; j < track.size(); j++)
			{
				Point3f point32 = track.get(j);

				point32 = Geometry2.offset(point32, conformNorm, cpNew);

				baseRing.add(point32);
			}

			offsetOutline(baseRing, getPartitions(true), null, coffset, true);

			return true;
		}

		if (index == track.size() + 1)
		{
			double toffset = t + cpNew;
			if (toffset < FeatureFlags.MIN_LENGTH)
				toffset = FeatureFlags.MIN_LENGTH;

			offsetOutline(track, getPartitions(true), null, toffset, true);

			return true;
		}

		int i0 = index - 1;

		int nVerts = track.size();

		List<Integer> il1 = indexRange(nVerts);

		int j0 = il1.get(i0);
		int j1 = il1.get((i0 + 1) % nVerts);

		Point3f ptp0 = track.get(j0);
		Point3f ptp1 = track.get(j1);

		Point3f ptp2 = Geometry2.offset(ptp0, pbxN, cpNew);
		Point3f ptp3 = Geometry2.offset(ptp1, pbxN, cpNew);

		List<Point3f> vl1 = new ArrayList<>();

		vl1.addAll(track);

		vl1.set(j0, ptp2);
		vl1.set(j1, ptp3);

		Vector3d normNow = Lists.normal(track);
		Vector3d normNew = Lists.normal(vl1);

		if (normNow == null || normNew == null)
			return false;

		double orientation0 = Geometry2.dot((tuples.Vector3)normNow, (tuples.Vector3)normNew);

		if (orientation0 <= 0d)
			return false;

		Document6 table = this.vertexTable;
		table.setValue(j0, strings[35], (Point3f)null, (Mat4f)null, (String)null);
		this.vertexTable.setValue(j0, strings[24], ptp2, null, null);

		this.vertexTable.setValue(j1, strings[35], (Point3f)null, (Mat4f)null, (String)null);
		this.vertexTable.setValue(j1, strings[24], ptp3, null, null);
		refresh();
		return true;
	}

	@Override
	public PropertyMap getEditState()
	{
		PropertyMap props = super.getEditState();
		List<Point3f> vCots1 = bottomVertices;
		List<Point3f> vCots2 = topVertices;
		if (CollectionUtil.isEmpty(vCots1)
				|| CollectionUtil.isEmpty(vCots2))
			return props;
		
		Vector3d up = new Vector3d(referencePlane.getNormal());

		int nVerts = vCots1.size();

		List<Point3f> topVl = new ArrayList<>();
		
		List<Point3f> baseVl = new ArrayList<>();

		for (int j = 0; j < nVerts; j++)
		{
			baseVl.add(new Point3f(vCots1.get(j)));
			topVl.add(new Point3f(vCots2.get(j)));
		}
		
		
		props.put(strings[73], baseVl);
		props.put(strings[108], topVl);
		props.put(strings[103], up);
		props.put(strings[120], Math.abs(height));
		props = addEditState(props);
		return props;
	}

	@Override
	public Point3f[] getEdge(int elementIndex, boolean local)
	{
		if (elementIndex == -1)
			return null;
		List<Point3f> vCots1 = bottomVertices;
		List<Point3f> vCots2 = topVertices;
		if (vCots1 == null || vCots2 == null)
			return null;

		int nVerts = vCots1.size();
		if (nVerts == 0)
			return null;

		Point3f[] e = new Point3f[2];
		e[0] = new Point3f();
		e[1] = new Point3f();
		if (elementIndex < nVerts)
		{
			e[0].set(vCots1.get(elementIndex));
			e[1].set(vCots2.get(elementIndex));
		}
		else if (elementIndex < 2 * nVerts)
		{
			e[0].set(vCots1.get(elementIndex - nVerts));
			e[1].set(vCots1.get((elementIndex - nVerts + 1) % nVerts));
		}
		else
		{
			e[0].set(vCots2.get(elementIndex - 2 * nVerts));
			e[1].set(vCots2.get((elementIndex - 2 * nVerts + 1) % nVerts));
		}
		if (!local)
		{
			Mat4f mat = getTransform();
			mat.transform(e[0]);
			mat.transform(e[1]);
		}
		return e;
	}

	@Override
	public List<Point3f> getFaceVertices(int index, boolean local)
	{
		if (!solid)
			return null;
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;
		if (vl1 == null || vl1.size() < 3)
			return null;
		if (vl2 == null || vl2.size() < 3)
			return null;

		int nVerts = vl1.size();

		if (index < 0 || index > nVerts + 1)
			return null;

		Mat4f mat = getLocalToWorld();

		if (index == 0 || index == nVerts + 1)
		{
			List<Point3f> vCots = index == 0 ? vl1 : vl2;
			List<Point3f> vl0 = new ArrayList<>();

			for (Point3f p1 : vCots)
			{
				Point3f p3 = new Point3f(p1);
				if (!local)
					mat.transform(p3);
				vl0.add(p3);
			}

			return vl0;
		}

		return getSideVertices(index - 1, local);
	}

	/**
	 * Paints the vertex handles and the outline of the prism.
	 */
	@Override
	public void paintOverlay(EmbeddedPanel vk, Graphics2D g2)
	{
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;

		if (CollectionUtil.isEmpty(vl1) || CollectionUtil.isEmpty(vl2))
		{
			super.paintOverlay(vk, g2);
			return;
		}
		AppContext3 context = AppContext3.getInstance();
		boolean selected = isSelectedIn(vk.getViewKey(), false, true);
		Color selColor = EmbeddedPanel.resolveColor(ColorRole.SELECTED_VERTEX, "", this.getColor(),
				null,
				vk);
		Color recordBackColor = Color.DARK_GRAY;
		Color textColor = Color.WHITE;
		if (selected)
		{
			textColor = this.getColor();
			recordBackColor = selColor;
		}
		int selIndex = this.getSelectedVertex();

		int nVerts = bottomVertices.size();

		Point3d sp1 = new Point3d();

		Point3d sp2 = new Point3d();

		TransformController n = TransformController.getInstance();

		if (this.isEditing() && this.getVertexCount() > 1)
		{
			if (!n.hideHandles)
			{
				for (int j = 0; j < nVerts; j++)
				{
					Point3d p1 = bottomEdges.get(j);

					if (j != selIndex)
						TextFormatter.drawHandle(
								p1, 6, vk, g2, textColor,
								recordBackColor, true, true, AppearanceDefaults.SMALL_HANDLE);
					else
						TextFormatter.drawHandle(
								p1, 12, vk, g2, textColor,
								recordBackColor, true, true,
								AppearanceDefaults.LARGE_HANDLE);
				}
				for (int j = 0; j < nVerts; j++)
				{
					Point3d p1 = topEdges.get(j);

					if (j + nVerts != selIndex)
						TextFormatter.drawHandle(
								p1, 6, vk, g2, textColor, recordBackColor,
								true, true, AppearanceDefaults.SMALL_HANDLE);
					else
						TextFormatter.drawHandle(
								p1, 12, vk, g2, textColor, recordBackColor,
								true, true, AppearanceDefaults.LARGE_HANDLE);
				}
			}

			if (rectangular)
			{
				if (nVerts == 4)
				{
					sp1 = vk.getCursorPoint(null);

					int tableIndex = -1;

					double distMin = Double.POSITIVE_INFINITY;

					for (int j = 0; j < nVerts; j++)
					{
						double dist = Geometry2.distance(sp1, (tuples.Point3)bottomEdges.get(j));
						if (dist < distMin)
						{
							distMin = dist;
							tableIndex = j;
						}
					}

					sp2 = bottomEdges.get(tableIndex);

					TextFormatter.drawLine(sp2, bottomEdges.get((tableIndex + 1)
							% nVerts), 0.01, Color.WHITE, vk, g2);
					TextFormatter.drawLine(sp2, bottomEdges.get((tableIndex + 3)
							% nVerts), 0.01, Color.WHITE, vk, g2);

					int minIndex = -1;
					distMin = Double.POSITIVE_INFINITY;
					for (int j = 0; j < nVerts; j++)
					{
						double dist = Geometry2.distance(sp1, (tuples.Point3)topEdges.get(j));
						if (dist < distMin)
						{
							distMin = dist;
							minIndex = j;
						}
					}

					if (minIndex != -1)
					{
						sp2 = bottomEdges.get(minIndex);

						sp1 = topEdges.get(minIndex);

						TextFormatter.drawLine(sp2, sp1, 0.01, Color.CYAN, vk, g2);

					}
				}
			}
			else
			{
				for (int j = 0; j < nVerts - 1; j++)
				{
					sp2 = bottomEdges.get(j);
					sp1 = bottomEdges.get((j + 1) % nVerts);
					TextFormatter.drawLine(
							sp2, sp1, 0.01, Color.WHITE,
							vk, g2);
				}

				if (closed)
				{
					sp2 = bottomEdges.get(nVerts - 1);
					sp1 = bottomEdges.get(0);
					TextFormatter.drawLine(
							sp2, sp1,
							0.01, Color.WHITE, vk, g2);
				}
			}

			if (this.getSelectedVertex() != -1)
				TextFormatter.drawMarker(
						getVertexPosition(getSelectedVertex()), null, context.getHandleSize(),
						getRoleColor(ColorRole.SELECTED), vk,
						g2);
		}

		super.paintLabels(vk, g2);
	}

	@Override
	public int getSnapMode()
	{
		if (!solid)
			return -1;
		if (!rectangular)
			return 11;
		return 2;
	}

	@Override
	public Mat4f getSnapFrame()
	{
		if (!solid)
			return null;
		if (!rectangular)
			return getTransform();
		AxisFrame plane = new AxisFrame();
		Point3d center = getExtent().getCenter();
		if (center == null)
			return null;
		plane.set(referencePlane);
		plane.setOrigin((Tuple3d)center);
		return plane.toMatrix();
	}

	@Override
	public List<String> getDimensionLines()
	{
		if (!solid)
			return null;

		List<String> buffer = new ArrayList<>();

		if (rectangular)
		{
			double d1 = getWidth(false) * 1000f;
			double d2 = getDepth(false) * 1000f;
			double d3 = getHeight(false) * 1000f;
			String s1 = String.format(Locale.US, strings[34]
					, d1);
			String s2 = String.format(Locale.US, strings[138]
					, d2);
			String s3 = String.format(Locale.US, strings[138]
					, d3);
			buffer.add(strings[87] + s1 + strings[139] + s2
					+ strings[12] + s3);
			return buffer;
		}
		TickConfig g = getTicks(false);

		if (g != null)
			buffer = g.getLines();
		return buffer;
	}

	@Override
	public void write(@NotNull DataWriter out)
	{
		super.write(out);
		try
		{
			out.getStream().writeBoolean(true);
			out.getStream().writeFloat(this.height);
		}
		catch (Exception e)
		{
			Log.Logger2.error(Log.stackTrace(e));
		}
	}

	@Override
	public boolean read(DataInputStream in, String projectHome,
			String projectModificationCode)
	{
		super.read(in, projectHome, projectModificationCode);

		try
		{
			height = 0f;
			boolean valuesPresent = in.readBoolean();
			try
			{
				if (valuesPresent)
					height = in.readFloat();
			}
			catch (Exception e1)
			{
				throw e1;
			}
			afterLoad();
			rebuildGeometry();
			return true;
		}
		catch (Exception e)
		{
			Log.Logger2.debug(Log.stackTrace(e));
			return false;
		}
	}

	@Override
	public Mesh toMesh(boolean allocateTexCoords, boolean computeUVs, double t1, int tableSize,
			double minAngle, boolean wireframe, boolean derivedFromSubclass)
	{
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;

		if (vl1 == null || vl1.size() < 3)
			return null;

		if (vl2 == null || vl2.size() < 3)
			return null;

		if (referencePlane == null)
			return null;

		String label = getLayer() != null ? getLayer().getName() : "";

		AbstractStore store = getProject() != null
				&& getProject().getStorage() != null
						? getProject().getStorage().getStore()
						: null;

		int nVerts = vl1.size();

		Mesh mesh = new Mesh(null);

		mesh.vertices = new Point3d[2 * nVerts];

		int ti = 0;

		if (allocateTexCoords)
			mesh.texCoords = new TexCoord2f[2 * nVerts + 4 * nVerts];

		Mat4f mat = getLocalToWorld();

		mesh.setTransform(new Mat4d(mat));

		for (int j = 0; j < nVerts; j++)
		{
			Point3f basePos = vl1.get(j);

			mesh.vertices[j] = new Point3d((Tuple3f)basePos);

			Point3f topPos = vl2.get(j);

			mesh.vertices[nVerts + j] = new Point3d((Tuple3f)topPos);
		}

		for (int j = 0; j < nVerts; j++)
		{
			List<Point3f> vl0 = new ArrayList<>();

			vl0.add(vl1.get(j));
			vl0.add(vl1.get((j + 1) % nVerts));
			vl0.add(vl2.get((j + 1) % nVerts));
			vl0.add(vl2.get(j));

		}

		/*
		 * One path holding the side quadrilaterals, the top face and the
		 * bottom face.
		 */
		mesh.paths = new ArrayList<>();

		Path2 faceRing = new Path2("");

		mesh.paths.add(faceRing);

		for (int j = nVerts - 1; j >= 0; j--)
		{
			IndexLists trackij = new IndexLists();

			faceRing.add(trackij);

			trackij.add(j);
			trackij.add((j + 1) % nVerts);
			trackij.add(nVerts + ((j + 1) % nVerts));
			trackij.add(nVerts + j);
		}

		/* The top face. */

		IndexLists gridIndexList = new IndexLists();

		faceRing.add(gridIndexList);

		for (int j = 0; j < nVerts; j++)
			gridIndexList.add(nVerts + j);

		/* The bottom face in reverse order. */

		gridIndexList = new IndexLists();

		faceRing.add(gridIndexList);

		for (int j = 0; j < nVerts; j++)
			gridIndexList.add(nVerts - 1 - j);

		if (computeUVs)
		{
			for (IndexLists gil : faceRing.faces)
				ti = mesh.computeTexCoords(gil, getProject(), label, strings[129] + String.valueOf(Log.nextId()),
						ti, store, computeUVs, t1, minAngle, tableSize, false, null);
		}

		mesh.finish();

		return mesh;
	}

	@Override
	public boolean isSolid()
	{
		return true;
	}

	@Override
	public boolean canExport()
	{
		return true;
	}

	@Override
	public boolean canMesh()
	{
		return true;
	}

	@Override
	public int getBinarySize()
	{
		List<Point3f> vCots = bottomVertices;
		if (CollectionUtil.isEmpty(vCots))
			return 0;
		int nVerts = vCots.size();

		int bVal = 1 + 2 * (17 + 7 * nVerts) + nVerts * 45;

		return bVal;
	}

	@Override
	public boolean writeBinary(ByteBuffer buffer)
	{
		List<Point3f> vCots = bottomVertices;
		int nVerts = vCots.size();
		Contour hull = new Contour(vCots, false);

		if (!hull.isValid())
			return false;

		buffer.putFloat(Math.abs(height));

		Contour.write(buffer, vCots);
		Contour.write(buffer, topVertices);

		for (int j = 0; j < nVerts; j++)
		{
			List<Point3f> vl = getSideVertices(j, true);
			Contour.write(buffer, vl);
		}

		return true;
	}

	public static String buildText()
	{
		List<String> ls = new ArrayList<>();
		ls.addAll(baseTextLines());
		ls.add(strings[145]);
		ls.add("");
		ls.add(strings[92]);
		ls.add(strings[89]);
		ls.add(strings[17]);
		ls.add(strings[4]);
		ls.add(strings[143]);
		ls.add(strings[33]);
		ls.add(strings[81]);
		ls.add(strings[79]);
		ls.add("");
		ls.add("");
		ls.add("");
		String s = String.join("\n", ls);
		return s;
	}

	public static List<String> baseTextLines()
	{
		List<String> ls = new ArrayList<>();
		ls.add(strings[133]);
		ls.add("");

		ls.add(strings[62]);
		ls.add(strings[119]);
		ls.add(strings[146]);
		ls.add(strings[14]);
		ls.add(strings[25]);
		ls.add(strings[15]);
		ls.add(strings[57]);
		ls.add(strings[126]);
		ls.add(strings[78]);
		ls.add(strings[123]);

		ls.add(strings[110]);
		ls.add(strings[106]);
		ls.add(strings[53]);
		ls.add(strings[77]);

		ls.add(strings[111]);
		ls.add(strings[51]);
		ls.add(strings[84]);
		ls.add(strings[93]);
		ls.add(strings[10]);
		ls.add(strings[76]);
		ls.add(strings[98]);
		ls.add(strings[130]);
		ls.add(strings[23]);
		ls.add(strings[27]);

		ls.add(strings[65]);
		ls.add(strings[5]);
		ls.add(strings[76]);
		ls.add(strings[131]);
		ls.add(strings[49]);
		ls.add(strings[70]);
		ls.add(strings[104]);
		ls.add(strings[8]);
		ls.add(strings[67]);
		ls.add(strings[16]);

		ls.add(strings[6]);
		ls.add(strings[18]);
		ls.add(strings[71]);
		ls.add(strings[69]);
		ls.add(strings[30]);
		ls.add(strings[22]);
		ls.add(strings[41]);
		ls.add(strings[88]);
		ls.add(strings[95]);
		ls.add(strings[9]);
		ls.add(strings[100]);
		ls.add(strings[63]);
		ls.add(strings[97]);
		ls.add(strings[90]);
		ls.add(strings[85]);
		ls.add(strings[52]);
		ls.add(strings[32]);
		ls.add(strings[40]);
		ls.add(strings[26]);
		ls.add(strings[1]);
		ls.add(strings[144]);
		ls.add(strings[96]);
		ls.add(strings[115]);
		ls.add(strings[42]);
		ls.add(strings[2]);
		ls.add(strings[112]);
		ls.add(strings[74]);
		ls.add(strings[86]);
		ls.add(strings[58]);
		ls.add(strings[60]);
		ls.add(strings[121]);
		ls.add(strings[28]);
		ls.add(strings[58]);
		ls.add(strings[122]);
		ls.add("");
		return ls;
	}

	public static List<String> extraTextLines()
	{
		List<String> ls = new ArrayList<>();
		ls.add(strings[134]);
		ls.add("");
		ls.add(strings[21]);
		ls.add(strings[56]);
		ls.add(strings[140]);
		ls.add(strings[68]);
		ls.add(strings[64]);
		ls.add(strings[101]);
		ls.add(strings[116]);
		ls.add(strings[147]);
		ls.add(strings[0]);
		ls.add(strings[105]);
		ls.add(strings[136]);
		ls.add(strings[135]);
		ls.add(strings[29]);
		ls.add(strings[107]);
		ls.add(strings[59]);
		ls.add(strings[39]);
		ls.add(strings[117]);
		ls.add(strings[121]);
		ls.add(strings[19]);
		ls.add(strings[13]);
		ls.add(strings[43]);
		ls.add(strings[86]);
		ls.add(strings[58]);
		ls.add(strings[114]);
		ls.add(strings[3]);
		ls.add(strings[80]);
		ls.add(strings[121]);
		ls.add(strings[72]);
		ls.add(strings[128]);
		ls.add(strings[13]);
		ls.add(strings[45]);
		ls.add(strings[47]);
		ls.add(strings[109]);
		ls.add(strings[113]);
		ls.add(strings[86]);
		ls.add(strings[46]);
		ls.add(strings[99]);
		ls.add(strings[58]);
		ls.add(strings[124]);
		ls.add("");
		return ls;
	}

	@Override
	public Mat4f getPlacement()
	{
		return placement;
	}

	@Override
	public void setPlacement(Mat4f matG)
	{
		this.placement.set(matG);
		this.inversePlacement.set(this.placement);
		this.inversePlacement.invert();
		Mat4f mw = new Mat4f(this.placement);
		mw.mul(shapeFrame);
		this.applyTransform(mw);
	}

	@Override
	public boolean isCompound()
	{
		return false;
	}
}
