/*
 * Reads E57 point-cloud files: initReader checks the path, extractHeader loads the binary header
 * (its page size is needed by every later stream) and extractAndInterpretXML turns the embedded
 * XML into one Prototype per scan, a bounding box and image descriptors. Point data are decoded
 * lazily: an E57CompressedVector walks the data packets of one section, each Channel turns its
 * field's byte stream into numbers through SingleValueReader.convertChannel, and
 * Prototype.readPack copies those numbers column by column into an InstancePack.
 * PointsPrototype.PointIterator then turns packs into PointInfo objects. main is a command-line
 * tool that prints records, times several read modes, extracts images or writes a PTX file with
 * two PNG images.
 */
package io.files;

import app.site.RvEditableLocator;
import app.site.RvTransformations;

import converter.pano.PanoConverter;

import io.xml.RvXmlHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.RvLogger;
import util.logging.Rvlog;

/**
 * Holds one file's header, the prototypes found in its XML and the image descriptors; instances
 * come only from initReader because the constructor is private, and the inner classes read
 * inputFile and myHeader from the enclosing instance.
 */
public class E57Reader {

	/**
	 * Record layout of one scan's "points" vector, extended with the column of each known field,
	 * the intensity limits, the grid size and the scan pose read from the enclosing vectorChild
	 * element.
	 */
	public class PointsPrototype extends Prototype {

		/**
		 * Column positions into InstancePack.valuePacks; each is meaningful only when the matching
		 * bHas flag is true (rowIndex and columnIndex go with isGridded), otherwise it keeps the
		 * constructor's placeholder number.
		 */
		public final int indexCartesianX;
		public final int indexCartesianY;
		public final int indexCartesianZ;
		public final int indexSphericalRange;
		public final int indexSphericalAzimuth;
		public final int indexSphericalElevation;
		public final int indexNormalX;
		public final int indexNormalY;
		public final int indexNormalZ;
		/**
		 * Each flag is set by the first field of its group alone, e.g. bHasColor by colorRed, so
		 * the other indices of a group are taken to exist with it.
		 */
		public final boolean bHasCartesian;
		public final boolean bHasSpherical;
		public final boolean bHasNormals;
		public final boolean bHasColor;
		public final boolean bHasIntensity;
		public final int indexIntensity;
		public final int indexColorRed;
		public final int indexColorGreen;
		public final int indexColorBlue;
		public final int indexRow;
		public final int indexColumn;
		private final String m_scanname;
		private final String m_scanguid;

		/**
		 * Intensity bounds already multiplied by the field scale; 255 and 0 when the scan has no
		 * intensityLimits.
		 */
		public float intensityMaximum;
		public float intensityMinimum;
		private float intensityScale;

		/**
		 * Largest row and column index from indexBounds, or -1 for both when absent, which makes
		 * isGridded false and getNbRow and getNbCol return 0.
		 */
		private int rowMax;
		private int colMax;

		/**
		 * Scan pose; identity rotation and zero translation when the XML gives none, so the
		 * getters never return null.
		 */
		private Matrices.Mat3d rotationMtx;
		private Vectors.Vector3d translationVec;

		private Node attributes;
		private SingleValueReader singleValueReader;

		/**
		 * Walks the scan's points one by one over packs of stride records; next() fills and
		 * returns the same PointInfo every time, so a caller keeping points must copy each one
		 * (the PointInfo copy constructor does) before the next call.
		 */
		public final class PointIterator implements Iterator<PointInfo> {

			private final int yIdx;
			private final int zIdx;
			private final int rIdx;
			private final int gIdx;
			private final int iIdx;
			private final int xIdx;
			private final int bIdx;
			private final int rowIdx;
			private final int colIdx;
			private final boolean hasCartesian;
			private final boolean hasColor;
			private final boolean hasIntensity;
			private final Iterator<Prototype.InstancePack> packIterator;

			/**
			 * Current pack and read position inside it; totalRead sums the points consumed from
			 * earlier packs and only feeds the progress ratio.
			 */
			Prototype.InstancePack pack = null;
			PointInfo thePoint = new PointInfo();
			int currentIndex = 0;
			long totalRead = 0;
			private long recordCount;

			private Consumer<Double> progressReport;

			/**
			 * xi, yi and zi are either cartesian columns or range, azimuth and elevation columns
			 * depending on bHasCartesian; creating the pack iterator opens the file and reads the
			 * section header straight away.
			 */
			private PointIterator(int xi, int yi, int zi,
					int ri, int gi, int bi, int ii,
					int rowIdx, int colIdx,
					Consumer<Double> progress, int stride, boolean bHasCartesian, boolean bHasColor, boolean bHasIntensity) {
				recordCount = PointsPrototype.this.recordCount();
				xIdx = xi;
				yIdx = yi;
				zIdx = zi;
				rIdx = ri;
				gIdx = gi;
				bIdx = bi;
				iIdx = ii;
				this.rowIdx = rowIdx;
				this.colIdx = colIdx;
				hasCartesian = bHasCartesian;
				hasColor = bHasColor;
				hasIntensity = bHasIntensity;

				progressReport = progress;
				packIterator = PointsPrototype.this.iterator(stride);
			}

			/**
			 * Moves the cursor nb points forward without decoding them, crossing packs as needed,
			 * and returns false when the data end first. Example with packs of 1000: at index 990,
			 * skip(25) does not fit (1015), so the 10 left in this pack are counted, the next pack
			 * is loaded and the cursor lands on index 15.
			 */
			public boolean skip(int nb) {
				int toSkip = nb;
				if (pack == null) {
					if (!nextPack()) {
						return false;
					}
				}
				do {
					if (pack != null && (currentIndex + toSkip) < pack.fullness) {
						currentIndex += toSkip;
						return true;
					}
					// Counts what is left of this pack before loading the next; a skip landing
					// exactly on the pack end also moves on, with nothing left to skip.
					toSkip -= (pack.fullness - currentIndex);
				} while (nextPack());
				return false;
			}

			/**
			 * Loads the following pack and reports progress as points consumed over recordCount;
			 * with 5000 records in packs of 1000, loading the third pack reports 2000 / 5000 =
			 * 0.4. Any exception from the pack iterator is logged and ends the iteration, and
			 * running out of packs reports 1.0.
			 */
			public boolean nextPack() {
				// Must run before currentIndex is reset, otherwise the points of the finished pack
				// would be lost from the progress count.
				totalRead += currentIndex;
				currentIndex = 0;
				if (packIterator.hasNext()) {
					try {
						pack = packIterator.next();
					} catch (ArrayIndexOutOfBoundsException e) {
						Rvlog.logger.error(Rvlog.toString(e));
						return false;
					} catch (Exception e) {
						Rvlog.logger.error(Rvlog.toString(e));
						return false;
					}
					progressReport.accept((double) totalRead / recordCount);
					if (pack != null) {
						return true;
					}
					return false;
				} else {
					progressReport.accept(1.0);
					return false;
				}
			}

			/**
			 * Decodes the point under the cursor after hasNext() has loaded a pack if needed, then
			 * advances the cursor; returns null instead of throwing once the data are exhausted.
			 * Fields the scan lacks are not touched, so the shared PointInfo keeps its earlier
			 * color (black at first) or intensity.
			 */
			@Override
			public PointInfo next() {
				if (hasNext()) {
					double x;
					double y;
					double z;
					if (hasCartesian) {
						x = pack.getValueAt(currentIndex, xIdx).doubleValue();
						y = pack.getValueAt(currentIndex, yIdx).doubleValue();
						z = pack.getValueAt(currentIndex, zIdx).doubleValue();
						thePoint.setPosition(x, y, z);
					} else {
						// Spherical records: the unit direction from azimuth and elevation is
						// written straight into the point's own position and then scaled by the
						// range, so a range of 2 puts the point two units from the origin.
						double range = pack.getValueAt(currentIndex, xIdx).doubleValue();
						double thetaX_0_2PI = pack.getValueAt(currentIndex, yIdx).doubleValue();
						double thetaY_minusHalfPi_halfPI = pack.getValueAt(currentIndex, zIdx).doubleValue();
						RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaX_0_2PI, thetaY_minusHalfPi_halfPI, thePoint.getPositionPointer());
						thePoint.getPositionPointer().scale(range);
					}
					if (hasColor) {
						int r = pack.getValueAt(currentIndex, rIdx).intValue();
						int g = pack.getValueAt(currentIndex, gIdx).intValue();
						int b = pack.getValueAt(currentIndex, bIdx).intValue();
						// java.awt.Color rejects components outside 0 to 255 with
						// IllegalArgumentException, so color columns must hold values in that
						// range.
						thePoint.setColor(new Color(r, g, b));
					}
					if (hasIntensity) {
						Number num = pack.getValueAt(currentIndex, iIdx);
						Double intensity = num.doubleValue();
						thePoint.setIntensity(intensity);
					}
					// Non-gridded scans get -1 for both so callers can tell that no grid position
					// exists.
					if (isGridded()) {
						thePoint.row = pack.getValueAt(currentIndex, rowIdx).intValue();
						thePoint.col = pack.getValueAt(currentIndex, colIdx).intValue();
					} else {
						thePoint.row = -1;
						thePoint.col = -1;
					}
					currentIndex++;
					return thePoint;
				}
				return null;
			}

			/**
			 * Calls nextPack only when no pack is loaded or the current one is used up, so
			 * repeated hasNext() calls never skip points.
			 */
			@Override
			public boolean hasNext() {
				if (pack == null || currentIndex >= pack.fullness) {
					return nextPack();
				} else {
					return true;
				}
			}
		}

		/**
		 * The super constructor reads fileOffset, recordCount and the field list; this loop then
		 * maps each known field name to its column position, and names not listed are ignored.
		 */
		public PointsPrototype(Element elementPoint, Element vectorChild, String name, String guid) throws IOException {
			super(elementPoint);
			m_scanname = name;
			m_scanguid = guid;
			// Placeholder columns kept when a field is missing; they are not checked against the
			// real field count.
			int iCartesianX = 0;
			int iCartesianY = 1;
			int iCartesianZ = 2;
			int iIntensity = 3;
			int iColorRed = 4;
			int iColorGreen = 5;
			int iColorBlue = 6;
			int iRow = 7;
			int iColumn = 8;
			int iSphericalRange = 9;
			int iSphericalAzimuth = 10;
			int iSphericalElevation = 11;
			int iNormalX = 12;
			int iNormalY = 13;
			int iNormalZ = 14;
			boolean hasCartesian = false;
			boolean hasSpherical = false;
			boolean hasNormals = false;
			boolean hasColor = false;
			boolean hasIntensity = false;

			for (int childIndex = 0; childIndex < m_names.size(); childIndex++) {
				String childName = m_names.get(childIndex);
				String key = childName;
				switch (key) {
					case "cartesianX":
						hasCartesian = true;
						iCartesianX = childIndex;
						break;
					case "cartesianY":
						iCartesianY = childIndex;
						break;
					case "cartesianZ":
						iCartesianZ = childIndex;
						break;
					case "sphericalRange":
						hasSpherical = true;
						iSphericalRange = childIndex;
						break;
					case "sphericalAzimuth":
						iSphericalAzimuth = childIndex;
						break;
					case "sphericalElevation":
						iSphericalElevation = childIndex;
						break;
					case "intensity":
						iIntensity = childIndex;
						hasIntensity = true;
						break;
					case "colorRed":
						hasColor = true;
						iColorRed = childIndex;
						break;
					case "colorGreen":
						iColorGreen = childIndex;
						break;
					case "colorBlue":
						iColorBlue = childIndex;
						break;
					case "rowIndex":
						iRow = childIndex;
						break;
					case "columnIndex":
						iColumn = childIndex;
						break;
					case "nor:normalX":
						hasNormals = true;
						iNormalX = childIndex;
						break;
					case "nor:normalY":
						iNormalY = childIndex;
						break;
					case "nor:normalZ":
						iNormalZ = childIndex;
						break;
					default:
						break;
				}
			}

			indexCartesianX = iCartesianX;
			indexCartesianY = iCartesianY;
			indexCartesianZ = iCartesianZ;
			indexSphericalAzimuth = iSphericalAzimuth;
			indexSphericalElevation = iSphericalElevation;
			indexSphericalRange = iSphericalRange;
			indexIntensity = iIntensity;
			indexColorRed = iColorRed;
			indexColorGreen = iColorGreen;
			indexColorBlue = iColorBlue;
			indexRow = iRow;
			indexColumn = iColumn;
			indexNormalX = iNormalX;
			indexNormalY = iNormalY;
			indexNormalZ = iNormalZ;

			bHasCartesian = hasCartesian;
			bHasSpherical = hasSpherical;
			bHasNormals = hasNormals;
			bHasColor = hasColor;
			bHasIntensity = hasIntensity;

			// The intensityMaximum element is parsed as a field description, so its minimum and
			// maximum attributes give the raw range, multiplied by its scale (ScaledInteger with
			// maximum 2047 and scale 0.001 gives 2.047). A Float element leaves both at 0, so the
			// text of intensityMaximum and intensityMinimum is parsed instead, with 0 on bad text.
			Element elementIntensityLimits = (Element) vectorChild.getElementsByTagName("intensityLimits").item(0);
			if (elementIntensityLimits != null) {
				singleValueReader = new SingleValueReader((Element) elementIntensityLimits.getElementsByTagName(
					"intensityMaximum").item(0));

				intensityMaximum = singleValueReader.m_max;
				intensityMinimum = singleValueReader.m_min;
				intensityScale = (float) singleValueReader.m_scale;
				intensityMinimum *= intensityScale;
				intensityMaximum *= intensityScale;
				if (intensityMaximum == 0) {
					intensityMaximum = stringToFloat(
						elementIntensityLimits.getElementsByTagName("intensityMaximum").item(0).getTextContent(),
						name + ".intensityLimits.intensityMaximum", false);
					intensityMinimum = stringToFloat(
						elementIntensityLimits.getElementsByTagName("intensityMinimum").item(0).getTextContent(),
						name + ".intensityLimits.intensityMinimum", false);
				}
			} else {
				intensityMaximum = 255;
				intensityMinimum = 0;
			}

			// rowMaximum and columnMaximum must both be present with integer text, otherwise the
			// lookup or Integer.parseInt throws out of this constructor.
			Element elementIndexBounds = (Element) vectorChild.getElementsByTagName("indexBounds").item(0);
			if (elementIndexBounds != null) {
				rowMax = Integer.parseInt(elementIndexBounds.getElementsByTagName("rowMaximum").item(0).getTextContent());
				colMax = Integer.parseInt(elementIndexBounds.getElementsByTagName("columnMaximum").item(0).getTextContent());
			} else {
				colMax = rowMax = -1;
			}

			Element elRotation = null;
			Element elTranslation = null;
			// getElementsByTagName searches all descendants of the vectorChild in document order
			// and the first "pose" found is used; quaternion components are read in w, x, y, z
			// order for quaternionTOmatrix, while translation stays in double precision.
			Element elPose = (Element) vectorChild.getElementsByTagName("pose").item(0);
			if (elPose != null) {
				elRotation = (Element) elPose.getElementsByTagName("rotation").item(0);
				if (elRotation != null) {
					float quaternionW = stringToFloat(
						elRotation.getElementsByTagName("w").item(0).getTextContent(),
						name + ".pose.rotation.w", false);
					float quaternionX = stringToFloat(
						elRotation.getElementsByTagName("x").item(0).getTextContent(),
						name + ".pose.rotation.x", false);
					float quaternionY = stringToFloat(
						elRotation.getElementsByTagName("y").item(0).getTextContent(),
						name + ".pose.rotation.y", false);
					float quaternionZ = stringToFloat(
						elRotation.getElementsByTagName("z").item(0).getTextContent(),
						name + ".pose.rotation.z", false);
					rotationMtx = quaternionTOmatrix(quaternionW, quaternionX, quaternionY, quaternionZ);
				}
				elTranslation = (Element) elPose.getElementsByTagName("translation").item(0);
				if (elTranslation != null) {
					double transX = stringToDouble(
						elTranslation.getElementsByTagName("x").item(0).getTextContent(),
						name + ".pose.translation.x", false);
					double transY = stringToDouble(
						elTranslation.getElementsByTagName("y").item(0).getTextContent(),
						name + ".pose.translation.y", false);
					double transZ = stringToDouble(
						elTranslation.getElementsByTagName("z").item(0).getTextContent(),
						name + ".pose.translation.z", false);
					translationVec = new Vectors.Vector3d(transX, transY, transZ);
				}
			}
			// Defaults are applied after parsing so that a pose with only rotation or only
			// translation still leaves both fields set.
			if (elRotation == null) {
				rotationMtx = new Matrices.Mat3d();
				rotationMtx.setIdentity();
			}
			if (elTranslation == null) {
				translationVec = new Vectors.Vector3d(0, 0, 0);
			}
		}

		/**
		 * Fills the first three cells of the caller's array with the columns
		 * InstancePack.getCoordinates expects and returns the flag to pass along with them.
		 */
		public boolean getCoordInfoIndices(int[] coordInfoIndices) {
			boolean hasCartesian = bHasCartesian;
			if (hasCartesian) {
				coordInfoIndices[0] = indexCartesianX;
				coordInfoIndices[1] = indexCartesianY;
				coordInfoIndices[2] = indexCartesianZ;
			} else {
				coordInfoIndices[0] = indexSphericalRange;
				coordInfoIndices[1] = indexSphericalAzimuth;
				coordInfoIndices[2] = indexSphericalElevation;
			}
			return hasCartesian;
		}

		public boolean isGridded() {
			if (rowMax >= 0 && colMax >= 0) {
				return true;
			}
			return false;
		}

		/**
		 * Grid size from the largest index, e.g. rowMaximum 999 gives 1000 rows.
		 */
		public int getNbRow() {
			return rowMax + 1;
		}

		public int getNbCol() {
			return colMax + 1;
		}

		public Matrices.Mat3d getRotation() {
			return rotationMtx;
		}

		public Vectors.Vector3d getTranslation() {
			return translationVec;
		}

		/**
		 * Builds the 4x4 scan-to-data transform from the pose, rotation applied first and
		 * translation then set; extractAndInterpretXML uses it to place the scan's bounding
		 * corners.
		 */
		public Matrices.Mat4d matToData() {
			Matrices.Mat4d mat = RvMatrixTransformation.createIdentityMatrix();
			RvMatrixTransformation.applyRotation(mat, (getRotation()));
			RvMatrixTransformation.setTranslation(mat, getTranslation());
			return mat;
		}

		public PointIterator getPointIterator(Consumer<Double> progressReport) {
			return getPointIterator(progressReport, DEFAULT_STRIDE);
		}

		/**
		 * A null progress callback is swapped for a no-op so the iterator can call accept()
		 * unconditionally; stride is the number of records per pack.
		 */
		public PointIterator getPointIterator(Consumer<Double> progressReport, int stride) {

			if (progressReport == null) {
				return getPointIterator((d) -> {}, stride);
			}
			int xIdx = bHasCartesian ? indexCartesianX : indexSphericalRange;
			int yIdx = bHasCartesian ? indexCartesianY : indexSphericalAzimuth;
			int zIdx = bHasCartesian ? indexCartesianZ : indexSphericalElevation;
			int rIdx = indexColorRed;
			int gIdx = indexColorGreen;
			int bIdx = indexColorBlue;
			int iIdx = indexIntensity;
			return new PointIterator(xIdx, yIdx, zIdx,
				rIdx, gIdx, bIdx, iIdx, indexRow, indexColumn,
				progressReport, stride,
				bHasCartesian,
				bHasColor,
				bHasIntensity
			);
		}

		public String getScanName() {
			return m_scanname;
		}

		public String getScanGuid() {
			return m_scanguid;
		}

		/**
		 * Base name of the enclosing reader's file, without directory or extension.
		 */
		public String fileName() {
			return FilenameUtils.getBaseName(inputFile.getName());
		}
	}

	/**
	 * Hands out the numbers decoded from one packet's byte stream; cap is how many values that
	 * stream holds, which Channel compares with its read position to know when to load the next
	 * packet. The dangling fields are only filled by the bit-packed subclass.
	 */
	public static class NumberSupplierWithCapacity implements Supplier<Number> {

		private final Supplier<Number> sup;

		protected int cap;
		long danglingData = 0;
		int danglingBits = 0;

		NumberSupplierWithCapacity(Supplier<Number> supplier, int capacity) {
			sup = supplier;
			cap = capacity;
		}

		@Override
		public Number get() {
			return sup.get();
		}

	}
	/**
	 * Records per pack when no stride is given.
	 */
	private static int DEFAULT_STRIDE = 1000;
	/**
	 * When true and the file holds several scans, each scan name gets "_" and its guid appended
	 * before duplicates are numbered.
	 */
	public static boolean USE_GUID_INNAME = false;

	/**
	 * Sums recordCount over all scans, or -1 when the XML declared no point vectors.
	 */
	public long getTotalNumberOfPoints() {
		if (pointsProto == null || pointsProto.size() <= 0) {
			return -1;
		}
		long val = 0;
		for (Prototype p : pointsProto.values()) {
			val += p.recordCount;
		}
		return val;
	}

	/**
	 * Returns 0 instead of failing when the text is not a number, logging only when verbose;
	 * Float.parseFloat reports a null string as NullPointerException, which this catch does not
	 * handle, so null reaches the caller as that exception.
	 */
	public static float stringToFloat(String s, String from, boolean verbose) {
		float f = 0.0f;
		try {
			f = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			if (verbose) {
				String msg = "";
				if (s != null) {
					msg = " (value= " + s + ")";
				}
				if (from != null && !from.equals("")) {
					Rvlog.logger.warn("Error getting 'float' for : " + from + msg);
				} else {
					Rvlog.logger.warn("Error getting 'float' " + msg);
				}
			}
		}
		return f;
	}

	/**
	 * Same contract as stringToFloat in double precision, including the NullPointerException on
	 * null.
	 */
	public static double stringToDouble(String s, String from, boolean verbose) {
		double f = 0.0;
		try {
			f = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			if (verbose) {
				String msg = "";
				if (s != null) {
					msg = " (value= " + s + ")";
				}
				if (from != null && !from.equals("")) {
					Rvlog.logger.warn("Error getting 'double' for : " + from + msg);
				} else {
					Rvlog.logger.warn("Error getting 'double' " + msg);
				}
			}
		}
		return f;
	}

	/**
	 * Returns 0 on unparsable text; Integer.parseInt reports null as NumberFormatException, so
	 * null also yields 0.
	 */
	public static int stringToInteger(String s, String from, boolean verbose) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			if (verbose) {
				String msg = "";
				if (s != null) {
					msg = " (value= " + s + ")";
				}
				if (from != null && !from.equals("")) {
					Rvlog.logger.warn("Error getting integer for : " + from + msg);
				} else {
					Rvlog.logger.warn("Error getting integer " + msg);
				}
			}
		}
		return i;
	}

	/**
	 * Same for long: unparsable or null text yields 0, with a warning only when verbose.
	 */
	public static long stringToLong(String s, String from, boolean verbose) {
		long i = 0;
		try {
			i = Long.parseLong(s);
		} catch (NumberFormatException e) {
			if (verbose) {
				String msg = "";
				if (s != null) {
					msg = " (value= " + s + ")";
				}
				if (from != null && !from.equals("")) {
					Rvlog.logger.warn("Error getting 'long' for : " + from + msg);
				} else {
					Rvlog.logger.warn("Error getting 'long' " + msg);
				}
			}
		}
		return i;
	}

	/**
	 * Decodes every value of a bit-packed stream when constructed and then serves them from
	 * theValues. Values are taken from the low bits of each word upward, and bits left over at the
	 * end of one packet are carried into the next through the previous supplier's dangling fields.
	 */
	static class BitNumberSupplierWithCapacity extends NumberSupplierWithCapacity {

		/**
		 * mask has nbBitToRead low bits set; bitBufferSize is the width of each fetched word and
		 * bitValueSize the width of one value.
		 */
		private long mask;
		int bitBufferSize;
		int bitValueSize;
		final double[] theValues;
		int position = 0;

		public BitNumberSupplierWithCapacity(int nbBitToRead, Supplier<Number> buffReader, int capacity, int bitBufferSize, BitNumberSupplierWithCapacity previous, double min, double scale) {
			super(null, capacity);
			mask = maskOf(nbBitToRead);
			bitValueSize = nbBitToRead;
			this.bitBufferSize = bitBufferSize;

			if (previous != null) {
				danglingBits = previous.danglingBits;
				danglingData = previous.danglingData;
			}
			// Example with 12-bit values in 16-bit words: the first value fetches word W1 and
			// takes its low 12 bits, leaving 4; the second keeps those 4 bits as its low part,
			// fetches W2 and places W2's low 8 bits above them, leaving 8 bits of W2 for the
			// third.
			theValues = new double[capacity];
			for (int i = 0; i < capacity; i++) {

				long theMask = mask;
				int toRead = bitValueSize;
				long value = 0;
				if (danglingBits < bitValueSize) {
					// not enough bits left: keep the low part and fetch the next word for the rest
					value = danglingData & mask;
					toRead = bitValueSize - danglingBits;
					theMask = maskOf(toRead);
					Number number = buffReader.get();
					danglingData = number.longValue();
					danglingBits += bitBufferSize;
				}
				// Fresh bits go above those kept from the previous word; when no word was fetched
				// toRead equals bitValueSize and the shift is 0.
				value |= (danglingData & theMask) << (bitValueSize - toRead);
				danglingData >>>= toRead;
				danglingBits -= bitValueSize;
				// min already holds offset plus minimum times scale, so a raw 0 maps to the field
				// minimum.
				theValues[i] = min + value * scale;
			}
		}

		/**
		 * position here is this supplier's own index; Channel keeps a separate count and must not
		 * ask for more than cap values.
		 */
		@Override
		public Number get() {
			return theValues[position++];
		}

	}

	static final ByteOrder littleEndian = ByteOrder.LITTLE_ENDIAN;

	/**
	 * Layout of one compressed vector: one SingleValueReader per element child of the "prototype"
	 * element, in document order; reader i, name i, column i of a pack and channel i all describe
	 * the same field. Iterating yields packs of decoded records.
	 */
	public class Prototype implements Iterable<Prototype.InstancePack> {

		private final SingleValueReader[] m_readers;
		protected final List<String> m_names;

		/**
		 * Reusable record buffer for callers that read into an existing Instance.
		 */
		public final Instance privateInst;
		/**
		 * Initial StringBuffer size for Instance.toString: for fields "x" and "y", 2 + 4 + 7 * 2 =
		 * 20.
		 */
		private int m_stringSizeEstimate;

		private long recordCount;
		/**
		 * Physical file position where the section header of this compressed vector begins.
		 */
		private long fileOffset;

		public long recordCount() {
			return recordCount;
		}

		/**
		 * Reads the fileOffset and recordCount attributes (Long.parseLong throws on missing or bad
		 * text), then the first descendant named "prototype"; text and comment nodes between field
		 * elements are filtered out so indices count fields only.
		 */
		public Prototype(Element element) throws IOException {

			fileOffset = Long.parseLong(element.getAttribute("fileOffset"));
			recordCount = Long.parseLong(element.getAttribute("recordCount"));

			Element elGroupPrototype = (Element) element.getElementsByTagName("prototype").item(0);
			NodeList groupPrototypeNodeList = elGroupPrototype.getChildNodes();

			if (groupPrototypeNodeList != null) {

				ArrayList<Node> arrayNodes = new ArrayList<>(groupPrototypeNodeList.getLength());

				for (int childIndex = 0; childIndex < groupPrototypeNodeList.getLength(); childIndex++) {
					Node child = groupPrototypeNodeList.item(childIndex);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						arrayNodes.add(child);
					}
				}
				int size = arrayNodes.size();
				m_names = new ArrayList<>(size);
				m_readers = new SingleValueReader[size];

				for (int childIndex = 0; childIndex < size; childIndex++) {
					Node child = arrayNodes.get(childIndex);
					m_readers[childIndex] = new SingleValueReader((Element) child);
					String name = m_readers[childIndex].m_propertyName;
					m_names.add(name);

				}

				privateInst = new Instance();
				m_stringSizeEstimate = 2 + String.join(", ", m_names).length() + 7 * numReaders();

			} else {
				throw new IOException("Can't create a prototype without a 'prototype' childe element");
			}
		}

		/**
		 * Column-major block of decoded records, valuePacks[field][record]; capacity is the
		 * allocated number of records and fullness how many of them the last read filled.
		 */
		public class InstancePack {

			final double[][] valuePacks;
			public final int capacity;
			public int fullness;

			public InstancePack(int capacity) {
				this.capacity = capacity;
				valuePacks = new double[m_names.size()][capacity];
			}

			/**
			 * Searches m_names on every call; loops over many records should resolve the column
			 * once and use getValueAt.
			 */
			public Number getValue(int index, String name) {
				return valuePacks[m_names.indexOf(name)][index];
			}

			public Number getValueAt(int pointIndex, int valueIndex) {
				return valuePacks[valueIndex][pointIndex];
			}

			/**
			 * Fills result with cartesian values or with the spherical-to-cartesian conversion, as
			 * chosen by the flag from getCoordInfoIndices.
			 */
			public void getCoordinates(int pointIndex, int[] coordInfoIndices, boolean hasCartesian, Points.Point3d result) {

				if (hasCartesian) {
					double x = getValueAt(pointIndex, coordInfoIndices[0]).doubleValue();
					double y = getValueAt(pointIndex, coordInfoIndices[1]).doubleValue();
					double z = getValueAt(pointIndex, coordInfoIndices[2]).doubleValue();
					result.set(x, y, z);
				} else {
					double range = getValueAt(pointIndex, coordInfoIndices[0]).doubleValue();
					double thetaX_0_2PI = getValueAt(pointIndex, coordInfoIndices[1]).doubleValue();
					double thetaY_minusHalfPi_halfPI = getValueAt(pointIndex, coordInfoIndices[2]).doubleValue();
					RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaX_0_2PI, thetaY_minusHalfPi_halfPI, result);
					result.scale(range);
				}
			}

			/**
			 * Field names PointE57 does not know are ignored.
			 */
			public void fillPoint(int index, PointE57 pt57) {
				for (int i = 0; i < m_names.size(); i++) {
					String name = m_names.get(i);
					pt57.setByName(name, getValueAt(index, i));
				}
			}

		}

		/**
		 * One record as boxed numbers, in reader order.
		 */
		public class Instance {

			final Number[] values;

			public Instance() {
				values = new Number[m_names.size()];
			}

			public Number getValue(String name) {
				return values[m_names.indexOf(name)];
			}

			public Number getValueAt(int index) {
				return values[index];
			}

			/**
			 * Prints for example "{ cartesianX : 1.5, cartesianY : 2.0} ".
			 */
			@Override
			public String toString() {
				StringBuffer b = new StringBuffer(m_stringSizeEstimate);
				b.append("{ ");
				for (int i = 0; i < numReaders(); i++) {
					if (i > 0) {
						b.append(", ");
					}
					b.append(m_names.get(i));
					b.append(" : ");
					b.append(values[i]);
				}
				b.append("} ");
				return b.toString();
			}

		}

		public Instance readGeneric(E57CompressedVector.Channel[] channels) throws IOException {
			return readGeneric(new Instance(), channels);
		}

		/**
		 * Pulls one value from each channel into inst; the assertions on channel count and
		 * availability run only when enabled, otherwise Channel.get throws IOException on an
		 * exhausted channel.
		 */
		public Instance readGeneric(Instance inst, E57CompressedVector.Channel[] channels) throws IOException {

			assert channels.length == m_readers.length : "tentative de lecture dans des channels non adaptés";
			for (int i = 0; i < channels.length; i++) {
				E57CompressedVector.Channel channel = channels[i];
				assert channel.hasNext() : "le channel pour " + m_names.get(i) + "semble épuisé après "
					+ channel.totalReads() + "lectures";
				Number val = channel.get();
				inst.values[i] = val;
			}
			return inst;
		}

		public InstancePack readPack(int cap, E57CompressedVector.Channel[] channels) throws IOException {
			InstancePack instancePack = new InstancePack(cap);
			readPack(instancePack, channels);
			return instancePack;
		}

		/**
		 * Channel 0 decides how many records are left: if it delivers fewer than capacity, that
		 * count becomes the limit for all later channels, and a later channel falling short of it
		 * means the streams disagree. Example: capacity 1000 and channel 0 returns 640, so every
		 * other channel is asked for 640 and fullness becomes 640.
		 */
		private int readPack(InstancePack pack, E57CompressedVector.Channel[] channels) throws IOException {
			assert channels.length == m_readers.length : "tentative de lecture dans des channels non adaptés";

			int limit = pack.capacity;
			for (int i = 0; i < m_readers.length; i++) {
				E57CompressedVector.Channel channel = channels[i];
				int read = channel.read(pack.valuePacks[i], 0, limit);
				if (read < limit) {
					if (i == 0) {
						limit = read;
					} else {
						throw new IOException("channels have fallen out of sync");
					}
				}
			}
			pack.fullness = limit;
			return limit;
		}

		public int numReaders() {
			return m_readers.length;
		}

		public boolean hasValuesForName(String string) {

			if (m_names.indexOf(string) != -1) {
				return true;
			}
			return false;
		}

		@Override
		public Iterator<InstancePack> iterator() {
			return iterator(DEFAULT_STRIDE);
		}

		/**
		 * Each call opens a new compressed-vector reader, so every iterator starts at the first
		 * record independently; an IOException is logged and turned into an empty iterator.
		 */
		public Iterator<InstancePack> iterator(int stride) {
			try {
				E57CompressedVector CV = new E57CompressedVector(getInputFile(), this, myHeader.pageSize);
				return CV.iterator(stride);
			} catch (IOException e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return new Iterator<InstancePack>() {

					@Override
					public InstancePack next() {
						return null;
					}

					@Override
					public boolean hasNext() {
						return false;
					}
				};
			}

		}
	}

	/**
	 * Parsed description of one field element: tag name, type, bit width, scale, minimum, maximum,
	 * offset and the text content as default value. Elements without a type attribute keep only
	 * the name and a default of 0.
	 */
	static class SingleValueReader {

		private String m_propertyName;
		private String m_type;
		private int nbBitToRead = 0;
		private double m_scale = 1.0;
		private long m_min = 0;
		private long m_max = 0;
		private double m_offset = 0;

		private Number m_defaultValue;

		public SingleValueReader(Element e) {

			m_propertyName = e.getNodeName();
			m_defaultValue = 0;
			if (!e.hasAttribute("type")) {
				return;
			}
			m_type = e.getAttribute("type");
			String def = e.getTextContent();
			if (e.hasAttribute("offset")) {
				m_offset = Double.valueOf(e.getAttribute("offset"));
			}
			// Float width: precision "single" means 32 bits, anything else or no precision means
			// 64 bits.
			switch (m_type) {
				case "Float":
					if (e.hasAttribute("precision")) {
						String precision = e.getAttribute("precision");
						if (precision.equals("single")) {
							nbBitToRead = 32;
						} else if (precision.equals("double")) {
							nbBitToRead = 64;
						} else {
							nbBitToRead = 64;
							Rvlog.logger.warn("Précision de float inconnue : " + precision);
						}
					} else {
						nbBitToRead = 64;
					}
					m_defaultValue = E57Reader.stringToFloat(def, m_propertyName + ".Float", false);
					break;
				// ScaledInteger: width from the raw range and a scaled default; minimum 0, maximum
				// 1023, scale 0.01 and text "500" give 10 bits and a default of offset + 5.0.
				// Missing attributes leave width 0 and log a warning.
				case "ScaledInteger":
					if (e.hasAttribute("minimum") && e.hasAttribute("maximum") && e.hasAttribute("scale")) {
						m_min = Long.parseLong(e.getAttribute("minimum"));
						m_max = Long.parseLong(e.getAttribute("maximum"));
						m_scale = Double.parseDouble(e.getAttribute("scale"));
						nbBitToRead = bitsNeeded(m_min, m_max);
						if (def != null && def.length() > 0) {
							m_defaultValue = m_offset + Long.parseLong(def) * m_scale;
						}
					} else {
						Rvlog.logger.warn("Attribut de ScaledInteger inconnu ? : " + e.toString());
					}
					break;
				// Integer: width from the range when given; the default is the raw parsed text.
				case "Integer":
					if (e.hasAttribute("minimum") && e.hasAttribute("maximum")) {
						m_min = Long.parseLong(e.getAttribute("minimum"));
						m_max = Long.parseLong(e.getAttribute("maximum"));
						nbBitToRead = bitsNeeded(m_min, m_max);
					}
					if (def != null && def.length() > 0) {
						m_defaultValue = Long.parseLong(def);
					}
					break;
				default:
					Rvlog.logger.warn("Type non détecté : " + m_type);
			}
		}

		/**
		 * Wraps one packet's byte stream for this field in a supplier together with its value
		 * count. Floats are read as 32- or 64-bit values in the buffer's byte order; integers of
		 * 8, 16 and 32 bits are widened as unsigned, 64 bits are read as a long, and any other
		 * width goes through bit unpacking. previous is the channel's former supplier, used only
		 * to carry leftover bits.
		 */
		public NumberSupplierWithCapacity convertChannel(ByteBuffer buff, NumberSupplierWithCapacity previous) throws IOException {

			switch (m_type) {
				case "Integer":
				case "ScaledInteger":
					break;
				case "Float":
					if (nbBitToRead == 32) {
						FloatBuffer newBuff = buff.asFloatBuffer();
						// scale() computes (m_min + v) * m_scale; Float fields keep m_min 0 and
						// m_scale 1, so float values pass through unchanged.
						return new NumberSupplierWithCapacity(() -> {
							float num = newBuff.get();
							return scale(num);
						}, newBuff.capacity());
					}
					if (nbBitToRead == 64) {
						DoubleBuffer newBuff = buff.asDoubleBuffer();
						return new NumberSupplierWithCapacity(() -> {
							double num = newBuff.get();
							return scale(num);
						}, newBuff.capacity());
					}
					assert false : "on ne sait lire un float que sur 32 ou 64 bits!";
					return null;
				default:
					return null;
			}
			Supplier<Number> delegate;
			int capacity;
			switch (nbBitToRead) {
				case 8:
					delegate = () -> 0xff & buff.get();
					capacity = buff.limit();
					break;
				case 16: {
					ShortBuffer newBuff = buff.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
					delegate = () -> 0xffff & newBuff.get();
					capacity = newBuff.limit();
				}
				break;
				case 32: {
					IntBuffer newBuff = buff.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
					delegate = () -> Integer.toUnsignedLong(newBuff.get());
					capacity = newBuff.limit();
				}
				break;
				case 64: {
					LongBuffer newBuff = buff.asLongBuffer();
					delegate = () -> newBuff.get();
					capacity = newBuff.limit();
				}
				break;
				default: {
					// values not aligned on a whole word: unpack them bit by bit
					Supplier<Number> buffReader;
					int bitsPerRead;
					// Word size is the smallest of 8, 16, 32 or 64 bits wider than one value, e.g.
					// 16-bit words for 12-bit values.
					if (nbBitToRead < 8) {
						buffReader = () -> 0xff & buff.get();
						bitsPerRead = 8;
					} else if (nbBitToRead < 16) {
						ShortBuffer newBuff = buff.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
						buffReader = () -> (0xffff) & newBuff.get();
						bitsPerRead = 16;
					} else if (nbBitToRead < 32) {
						IntBuffer newBuff = buff.asIntBuffer();
						buffReader = () -> Integer.toUnsignedLong(newBuff.get());
						bitsPerRead = 32;
					} else {
						LongBuffer newBuff = buff.asLongBuffer();
						// The BigInteger holds the unsigned word; its longValue in the bit
						// supplier gives back the same 64 bits.
						buffReader = () -> new BigInteger(Long.toUnsignedString(newBuff.get()));
						bitsPerRead = 64;
					}

					BitNumberSupplierWithCapacity bitPrevious = null;
					if (previous instanceof BitNumberSupplierWithCapacity) {
						bitPrevious = (BitNumberSupplierWithCapacity) previous;
						// Leftover bits from the previous packet count toward this packet's
						// capacity: 10 bytes of 12-bit values with 4 carried bits give (80 + 4) /
						// 12 = 7 values.
						capacity = (8 * buff.limit() + bitPrevious.danglingBits) / nbBitToRead;
					} else {
						capacity = 8 * buff.limit() / nbBitToRead;
					}
					// Passes offset + minimum * scale as the base so bit-packed values end up as
					// offset + (minimum + raw) * scale, the same as the aligned ScaledInteger
					// path.
					return new BitNumberSupplierWithCapacity(nbBitToRead, buffReader, capacity, bitsPerRead, bitPrevious, m_offset + m_min * m_scale, m_scale);
				}
			}
			NumberSupplierWithCapacity ret;

			// ScaledInteger adds the offset after scaling: minimum 0, scale 0.001, offset 10 and
			// raw 1234 give 11.234; Integer values are only scaled, so with scale 1 and minimum 0
			// they stay raw.
			if ("ScaledInteger".equals(m_type)) {
				ret = new NumberSupplierWithCapacity(() -> translate(scale(delegate.get())), capacity);
			} else {
				ret = new NumberSupplierWithCapacity(() -> scale(delegate.get()), capacity);
			}
			return ret;
		}

		/**
		 * Maps a raw unsigned value back into the field range: minimum -100, scale 0.5 and raw 300
		 * give 100.0.
		 */
		public Number scale(Number num) {
			return (m_min + num.doubleValue()) * m_scale;
		}

		public Number translate(Number num) {
			return num.doubleValue() + m_offset;
		}

		public Number defaultValue() {
			return m_defaultValue;
		}
	}

	/**
	 * Flat record of the common point fields, filled by name from an Instance or a pack.
	 */
	static class PointE57 {

		double cartesianX;
		double cartesianY;
		double cartesianZ;

		double intensity;

		double colorRed;
		double colorGreen;
		double colorBlue;

		int rowIndex;
		int columnIndex;

		public void setByName(String name, Number value) {
			String key = name;
			switch (key) {
				case "cartesianX":
					cartesianX = value.doubleValue();
					break;
				case "cartesianY":
					cartesianY = value.doubleValue();
					break;
				case "cartesianZ":
					cartesianZ = value.doubleValue();
					break;
				case "intensity":
					intensity = value.doubleValue();
					break;
				case "colorRed":
					colorRed = value.doubleValue();
					break;
				case "colorGreen":
					colorGreen = value.doubleValue();
					break;
				case "colorBlue":
					colorBlue = value.doubleValue();
					break;
				case "rowIndex":
					rowIndex = value.intValue();
					break;
				case "columnIndex":
					columnIndex = value.intValue();
					break;
				default:
					break;
			}
		}

		@Override
		public String toString() {
			// Column is printed as x and row as y.
			return String.format("x:%d, y: %d, i: %f", columnIndex, rowIndex, intensity);
		}

		/**
		 * %f follows the default locale, so decimal commas are turned into dots; colors are
		 * truncated to int.
		 */
		public String toPTXSting() {
			return String.format("%f %f %f %f %d %d %d", cartesianX, cartesianY, cartesianZ, intensity,
				(int) colorRed, (int) colorGreen, (int) colorBlue).replace(",", ".");
		}
	}

	/**
	 * Reads one compressed-vector section: the constructor reads its header, data packets are
	 * loaded lazily into packets in file order as channels need them, and each field has a Channel
	 * walking those packets. recordsRead counts records handed out by the read methods.
	 */
	static class E57CompressedVector {

		private Prototype m_proto;
		private File m_file;
		private long m_physicalPosition;
		private int m_pageSize;
		private long m_sectionLogicalLength;
		private long m_dataPhysicalOffset;
		private long m_indexPhysicalOffset;
		private LinkedList<DataPacket> packets = new LinkedList<>();
		private Channel[] channels;
		long recordsRead;

		private long m_sectionPhysicalEnd;

		E57CompressedVector(File file, Prototype proto, int pageSize) throws IOException {

			m_proto = proto;
			m_file = file;
			m_physicalPosition = proto.fileOffset;
			m_pageSize = pageSize;

			// The section header is 32 bytes: a section id byte that should be 1 (anything else
			// only logs a warning), seven skipped bytes, then three little-endian longs for the
			// logical length, the physical offset of the first data packet and the physical offset
			// of the index.
			try (FileInputStream fi = new FileInputStream(m_file);
					E57IO.E57InputStream in = new E57IO.E57InputStream(fi, m_pageSize)) {
				in.skipPhysical(m_physicalPosition);
				byte[] headerBytes = new byte[32];
				in.read(headerBytes);
				ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
				buffer.order(littleEndian);

				int sectionId = buffer.get();
				if (sectionId != 1) {
					Rvlog.logger.warn("ERROR. ID section should be equal to 1 and it's " + sectionId);
				}
				buffer.get(new byte[7]);
				LongBuffer lb = buffer.asLongBuffer();
				m_sectionLogicalLength = lb.get();
				m_dataPhysicalOffset = lb.get();
				m_indexPhysicalOffset = lb.get();
				// Physical end of the section, which readDataPacket uses to stop.
				m_sectionPhysicalEnd = E57IO.computePhysicalPosition(m_physicalPosition, m_sectionLogicalLength, m_pageSize);
			}

			channels = new Channel[proto.numReaders()];

			for (int i = 0; i < channels.length; i++) {
				SingleValueReader reader = m_proto.m_readers[i];
				channels[i] = new Channel(i, reader);
			}

		}

		/**
		 * Creates one InstancePack of stride records and hands it to the pack iterator.
		 */
		public Iterator<Prototype.InstancePack> iterator(int stride) {

			Prototype.InstancePack instancePack = m_proto.new InstancePack(stride);
			return new E57CompressedVectorPackIterator(this, instancePack);
		}

		/**
		 * The next packet starts where the last loaded one ends, or at the data offset for the
		 * first; nothing is loaded once that position passes the section end.
		 */
		boolean readDataPacket() throws IOException {

			long position = m_dataPhysicalOffset;
			for (DataPacket p : packets) {
				position = p.physicalEndPosition;
			}
			if (position > m_sectionPhysicalEnd) {
				return false;
			}
			DataPacket p = new DataPacket(position);
			packets.add(p);
			return true;
		}

		/**
		 * One data packet read fully into memory and split into one byte stream per field.
		 */
		class DataPacket {

			private long physicalEndPosition;
			final long physicalStartPosition;
			final long physicalLength;
			final int logicalLength;
			final int[] m_sizes;
			final ByteBuffer[] m_buffers;

			/**
			 * Header layout: type byte (must be 1), one skipped byte, unsigned 16-bit logical
			 * length minus one, 16-bit stream count (must equal the field count), then one
			 * unsigned 16-bit size per stream and the payload. Example: logical length 1000 with 3
			 * streams leaves 1000 - 6 - 6 = 988 payload bytes, and sizes 400, 300 and 288 give
			 * slices at 0, 400 and 700.
			 */
			public DataPacket(long physicalOffset) throws IOException {

				this.physicalStartPosition = physicalOffset;
				try (E57IO.E57InputStream in = new E57IO.E57InputStream(new FileInputStream(m_file), m_pageSize)) {
					byte[] packetHeader = new byte[6];
					in.skipPhysical(physicalOffset);
					in.read(packetHeader);
					ByteBuffer buffer = ByteBuffer.wrap(packetHeader).order(littleEndian);
					int type = buffer.get();
					buffer.get();
					ShortBuffer sb = buffer.asShortBuffer();
					int packetLogicalLengthMinus1 = Short.toUnsignedInt(sb.get());
					logicalLength = packetLogicalLengthMinus1 + 1;
					// Physical end derived from the logical length and page size; readDataPacket
					// uses it as the next packet's start.
					physicalEndPosition = E57IO.computePhysicalPosition(physicalOffset, logicalLength, m_pageSize);
					physicalLength = physicalEndPosition - physicalOffset;
					int bytestreamCount = sb.get();
					if (type != 1) {
						throw new IOException("le datapacket semble corrompu");
					}
					if (bytestreamCount != m_proto.numReaders()) {
						throw new IOException("le datapacket semble corrompu");
					}
					m_sizes = new int[bytestreamCount];
					m_buffers = new ByteBuffer[bytestreamCount];

					byte[] sizesBuffer = new byte[2 * bytestreamCount];
					int payloadSize = logicalLength - 6 - 2 * bytestreamCount;
					if (payloadSize < 0) {
						throw new IOException();
					}
					byte[] payload = new byte[payloadSize];
					int pos = 0;
					in.read(sizesBuffer);
					in.read(payload);
					sb = ByteBuffer.wrap(sizesBuffer).order(littleEndian).asShortBuffer();
					for (int i = 0; i < bytestreamCount; i++) {
						int size = Short.toUnsignedInt(sb.get());
						m_sizes[i] = size;
						try {
							// Each slice is little-endian; a size that overruns the payload leaves
							// that slot null and is only logged.
							m_buffers[i] = ByteBuffer.wrap(payload, pos, size).slice().order(littleEndian);
						} catch (IndexOutOfBoundsException ex) {
							Rvlog.logger.debug(Rvlog.toString(ex));
						}
						pos += size;
					}
				}

			}

			/**
			 * Hands each stream out once and clears the slot, so the packet stops holding that
			 * buffer and a second call returns null.
			 */
			public ByteBuffer getBuffer(int channelIndex) throws FileNotFoundException, IOException {

				ByteBuffer val = m_buffers[channelIndex];
				m_buffers[channelIndex] = null;
				return val;
			}

		}

		/**
		 * Reads one field's values across successive packets: packetIndex starts at -1 so the
		 * first load takes packet 0, position counts values used from the current supplier and
		 * pastReads those of earlier packets. Channels share the vector's packet list, so a packet
		 * loaded by one is reused by the others.
		 */
		class Channel {

			public String totalPosition;
			private SingleValueReader m_reader;
			NumberSupplierWithCapacity m_delegate;
			E57CompressedVector inVector = E57CompressedVector.this;
			final int channelIndex;
			int packetIndex = -1;
			int position = 0;
			private int pastReads = 0;

			Channel(int index, SingleValueReader proto) {
				channelIndex = index;
				m_reader = proto;
			}

			/**
			 * Copies limit values into ds from offset, moving to the next packet whenever the
			 * current one runs out, and returns how many were copied. Example: 300 left and 1000
			 * wanted: 300 are copied, then 500 from a packet of 500, then 200 from the third.
			 * Fewer come back when the packets end.
			 */
			public int read(double[] ds, int offset, int limit) {

				int remaining = remaining();
				int read = 0;
				while (limit > remaining) {
					// This nested call asks for exactly the remaining count, so it skips the loop
					// and only copies.
					int partialRead = read(ds, offset, remaining);
					read += partialRead;
					offset += partialRead;
					limit -= partialRead;
					try {
						if (!getNextBuffer()) {
							return read;
						}
					} catch (IOException e) {
						return read;
					}
					remaining = remaining();
				}
				for (int i = 0; i < limit; i++) {
					ds[offset + i] = m_delegate.get().doubleValue();
				}
				read += limit;
				position += limit;
				return read;
			}

			/**
			 * Single-value read; throws when the stream has no more packets.
			 */
			public Number get() throws IOException {
				if (hasNext()) {
					position++;
					return m_delegate.get();
				} else {
					throw new IOException("tentative de lecture dans un channel épuisé !");
				}
			}

			public int totalReads() {

				return pastReads + position;
			}

			/**
			 * hasNext may load the next packet as a side effect; 0 means the stream has ended.
			 */
			int remaining() {

				if (!hasNext()) {
					return 0;
				}
				return m_delegate.cap - position;
			}

			boolean hasNext() {
				if (m_delegate == null || position >= m_delegate.cap) {
					try {
						if (!getNextBuffer()) {
							return false;
						}
					} catch (IOException e) {
						return false;
					}
				}
				if (position < m_delegate.cap) {
					return true;
				}
				return false;
			}

			/**
			 * Passes the old supplier to convertChannel so bit-packed leftovers carry over;
			 * returns false when no packet is left or loading it failed.
			 */
			protected boolean getNextBuffer() throws IOException {

				packetIndex++;
				pastReads += position;
				position = 0;
				DataPacket p = getDataPacket(packetIndex);
				if (p != null) {
					m_delegate = m_reader.convertChannel(p.getBuffer(channelIndex), m_delegate);
					return true;
				}
				return false;
			}

		}

		/**
		 * Loads packets in order until the requested index exists; returns null at the end of the
		 * section or on a read error.
		 */
		public DataPacket getDataPacket(int packetIndex) {

			while (packets.size() <= packetIndex) {
				try {
					if (!readDataPacket()) {
						return null;
					}
				} catch (IOException e) {
					return null;
				}
			}
			return packets.get(packetIndex);
		}

		public long remainder() {
			return m_proto.recordCount - recordsRead;
		}

		public boolean hasNext() {
			if (recordsRead < m_proto.recordCount) {
				return true;
			}
			return false;
		}

		public PointE57 readInPoint(Prototype p, PointE57 pt, Prototype.Instance inst) throws IOException {
			read(p.privateInst);
			for (int i = 0; i < p.m_names.size(); i++) {
				String name = p.m_names.get(i);
				pt.setByName(name, inst.getValueAt(i));
			}
			return pt;
		}

		/**
		 * Reads one record and copies its fields into pt by name.
		 */
		public PointE57 readInPoint(PointE57 pt) throws IOException {
			Prototype.Instance inst = read();
			for (int i = 0; i < m_proto.m_names.size(); i++) {
				String name = m_proto.m_names.get(i);
				pt.setByName(name, inst.getValueAt(i));
			}
			return pt;
		}

		public PointE57 readOnePoint() throws IOException {
			return readInPoint(new PointE57());
		}

		/**
		 * Counts the record before reading it, so a read that throws is still counted.
		 */
		public Prototype.Instance read(Prototype.Instance nums) throws IOException {
			recordsRead++;
			return m_proto.readGeneric(nums, channels);
		}

		public Prototype.Instance read() throws IOException {
			recordsRead++;
			return m_proto.readGeneric(channels);
		}

		/**
		 * Reads at most stride records but no more than recordCount allows: with 2500 records,
		 * 2000 read and stride 1000 the pack holds 500; recordsRead grows by that cap before
		 * decoding.
		 */
		public Prototype.InstancePack read(int stride) throws IOException {
			int cap = Math.min(stride, (int) remainder());
			recordsRead += cap;
			return m_proto.readPack(cap, channels);
		}

		/**
		 * Refills an existing pack; recordsRead grows by the fullness actually reached.
		 */
		public Prototype.InstancePack read(Prototype.InstancePack p) throws IOException {
			recordsRead += m_proto.readPack(p, channels);
			return p;
		}

	}

	public String versionId = "V1.1";

	private File inputFile = null;
	/**
	 * Binary header loaded by extractHeader; its pageSize is used by every stream opened on the
	 * file, so it must be set before any point or image is read.
	 */
	private E57IO.Header myHeader;

	public File getInputFile() {
		return inputFile;
	}

	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	/**
	 * Scans are kept in TreeMaps keyed by name, so getAllPointsProto iterates in name order;
	 * m_defaultPointProto is instead the first scan in file order.
	 */
	private Map<String, Prototype> groupsProto = new TreeMap<>();
	private Map<String, PointsPrototype> pointsProto = new TreeMap<>();

	private PointsPrototype m_defaultPointProto;

	private List<ImageInfo> m_imageInfos;

	private RvBoundingBox m_BB;

	public Collection<PointsPrototype> getAllPointsProto() {
		return pointsProto.values();
	}

	/**
	 * Unknown names fall back to the default scan, which is null when the file has none.
	 */
	public PointsPrototype getPointsProto(String name) {
		if (pointsProto.containsKey(name)) {
			return pointsProto.get(name);
		}
		return m_defaultPointProto;
	}

	private E57Reader(File iFile) {
		setInputFile(iFile);
	}

	/**
	 * Sets the low bits: maskOf(12) is 0xFFF, maskOf(64) all ones, maskOf(0) zero.
	 */
	private static long maskOf(int bits) {
		long mask = 0;
		for (int i = 0; i < bits; i++) {
			mask |= 1L << i;
		}
		return mask;
	}

	private void extractHeader() throws FileNotFoundException, IOException {
		myHeader = E57IO.readHeader(getInputFile());
	}

	/**
	 * Builds the object model from the XML section: the groupingByLine prototype, one
	 * PointsPrototype per data3D vectorChild with a points element, the bounding box and the image
	 * descriptors. Returns the XML text, or null when it cannot be parsed, in which case nothing
	 * is built.
	 */
	private String extractAndInterpretXML(boolean SaveHeaderasXMLFile) throws FileNotFoundException, IOException {
		byte[] xmlFiltered = E57IO.extractXMLBytes(getInputFile(), myHeader);
		// Debug copy: the XML is written as the input's base name plus ".xml" next to the input,
		// replacing any existing content; write failures are only logged.
		if (SaveHeaderasXMLFile) {
			String test = new String(xmlFiltered);
			String fileNameOnly = FilenameUtils.getBaseName(inputFile.getName());
			String xmlFileName = fileNameOnly + ".xml";
			File xmlFile = inputFile.toPath().getParent().resolve(xmlFileName).toFile();

			try {
				if (!xmlFile.exists()) {
					xmlFile.createNewFile();
				}
			} catch (IOException ex) {
				Rvlog.logger.debug(Rvlog.toString(ex));
			}

			try (PrintWriter pw = new PrintWriter(xmlFile);) {
				pw.println(test);
			} catch (FileNotFoundException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		Document dom = E57IO.readXML(xmlFiltered);
		if (dom == null) {
			return null;
		}
		dom.getDocumentElement().normalize();
		Element docEle = dom.getDocumentElement();
		Element elData3D = (Element) docEle.getElementsByTagName("data3D").item(0);

		// An IOException while building any scan ends this loop; scans built before it are kept
		// and the images are still read.
		try {
			Element elPtGroupingSchemes = (Element) elData3D.getElementsByTagName("pointGroupingSchemes").item(0);
			if (elPtGroupingSchemes != null) {
				Element elGroupingByLine = (Element) elPtGroupingSchemes.getElementsByTagName("groupingByLine").item(0);
				Element elGroups = (Element) elGroupingByLine.getElementsByTagName("groups").item(0);
				Prototype proto = new Prototype(elGroups);
				groupsProto.put("groupingByLine", proto);
			}

			m_BB = new RvBoundingBox();

			NodeList vectors = elData3D.getElementsByTagName("vectorChild");
			for (int i = 0; i < vectors.getLength(); i++) {
				Node child = vectors.item(i);
				if (child instanceof Element) {
					Element vectorElement = (Element) child;

					String guid = "";
					NodeList guidElts = vectorElement.getElementsByTagName("guid");
					if (guidElts != null && guidElts.getLength() > 0) {
						guid = guidElts.item(0).getTextContent();
						// Leading zeros are removed, then the guid is left-padded with zeros to at
						// least three characters, so "0007" becomes "007" and "000123" becomes
						// "123".
						while (guid.startsWith("0")) {
							guid = guid.substring(1);
						}
						while (guid.length() < 3) {
							guid = "0" + guid;
						}
					}

					// The file's base name is used when the vectorChild has no name element.
					String name = FilenameUtils.getBaseName(inputFile.getName());
					NodeList nameElts = vectorElement.getElementsByTagName("name");
					if (nameElts != null && nameElts.getLength() > 0) {
						name = nameElts.item(0).getTextContent();

						// Only with several scans: the optional guid suffix, then "_#1", "_#2" and
						// so on until the name is unused, so two scans named "Scan" become "Scan"
						// and "Scan_#1".
						if (vectors.getLength() > 1) {
							if (USE_GUID_INNAME && !guid.equals("")) {
								name = name + "_" + guid;
							}
							String newName = name;
							int addedindex = 0;
							while (pointsProto.containsKey(newName)) {
								addedindex++;
								newName = name + "_#" + (addedindex);
							}
							name = newName;
						}

					}
					NodeList elPoints = vectorElement.getElementsByTagName("points");
					if (elPoints != null && elPoints.getLength() > 0) {
						PointsPrototype proto = new PointsPrototype((Element) elPoints.item(0), vectorElement, name, guid);
						pointsProto.put(name, proto);
						if (m_defaultPointProto == null) {
							m_defaultPointProto = proto;
						}
					}

					// Each bound is read as a field description whose text is the value; missing
					// bounds stay 0. Both corners are moved into data coordinates by the scan pose
					// and converted by RvTransformations.realToMotor before being added to the
					// box.
					Element elCartesianBounds = (Element) vectorElement.getElementsByTagName("cartesianBounds").item(0);
					if (elCartesianBounds != null) {
						double minX = 0, minY = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
						NodeList childNodes = elCartesianBounds.getChildNodes();
						for (int j = 0; j < childNodes.getLength(); j++) {
							Node childBounds = childNodes.item(j);
							if (childBounds instanceof Element) {
								SingleValueReader r = new SingleValueReader((Element) childBounds);
								String nodeName = childBounds.getNodeName();
								switch (nodeName) {
									case "xMinimum":
										minX = r.defaultValue().doubleValue();
										break;
									case "yMinimum":
										minY = r.defaultValue().doubleValue();
										break;
									case "zMinimum":
										minZ = r.defaultValue().doubleValue();
										break;
									case "xMaximum":
										maxX = r.defaultValue().doubleValue();
										break;
									case "yMaximum":
										maxY = r.defaultValue().doubleValue();
										break;
									case "zMaximum":
										maxZ = r.defaultValue().doubleValue();
										break;
								}
							}
						}
						Matrices.Mat4d matForBB = pointsProto.get(name).matToData();
						Points.Point3d bb1 = RvMatrixTransformation.getTransformed(minX, minY, minZ, matForBB);
						Points.Point3d bb2 = RvMatrixTransformation.getTransformed(maxX, maxY, maxZ, matForBB);
						m_BB.add(RvTransformations.realToMotor(bb1));
						m_BB.add(RvTransformations.realToMotor(bb2));
					}
				}
			}
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		// Descriptors come from each images2D vectorChild; m_imageInfos stays null when the file
		// has no images2D element.
		Element imagesEle = (Element) docEle.getElementsByTagName("images2D").item(0);
		if (imagesEle != null) {
			NodeList images = imagesEle.getElementsByTagName("vectorChild");
			Rvlog.logger.info("Number of images: " + images.getLength());
			m_imageInfos = new ArrayList<>(images.getLength());

			for (int i = 0; i < images.getLength(); i++) {
				Node imgNode = images.item(i);
				m_imageInfos.add(
					new ImageInfo(imgNode)
				);
			}
		}

		return new String(xmlFiltered);
	}

	/**
	 * Descriptor of one 2D image: name, guid, offset and length of the JPEG and of an optional
	 * mask, pixel size and pose. Only direct children of the vectorChild and of its representation
	 * element are inspected.
	 */
	class ImageInfo {

		private final String m_name;
		private final String m_guid;

		private int m_imageWidth;
		private int m_imageHeight;
		private long m_imagePos;
		private int m_imageLength;
		private long m_maskPos;
		private int m_maskLength;
		private ImageFileExt m_imageType;
		private Quat4d m_imageRot;
		private Points.Point3d m_imageTranslation;
		private boolean isSpherical = false;

		ImageInfo(Node from) {
			NodeList children = from.getChildNodes();
			String guid = "";
			String name = "";
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				switch (child.getNodeName()) {
					case "guid":
						guid = child.getTextContent();
						break;
					case "associatedData3DGuid":
						break;
					case "name":
						name = child.getTextContent();
						break;
					case "acquisitionDateTime":
						break;
					case "pose":
						setImagePos(child);
						break;
					case "sphericalRepresentation":
						// Marks a spherical representation, one of the conditions of
						// isConvertible.
						isSpherical = true;
						setRepresentation(child);
						break;
					case "pinholeRepresentation":
						setRepresentation(child);
						break;
				}
			}
			m_guid = guid;
			m_name = name;
		}

		/**
		 * Opens a new stream on each call, positions it 16 bytes past the stored offset and bounds
		 * it to m_imageLength bytes; ImageIO.read returns null when no installed reader recognizes
		 * the data.
		 */
		public BufferedImage readImage() throws FileNotFoundException, IOException {
			try (E57IO.E57InputStream in = new E57IO.E57InputStream(getInputFile(), myHeader.pageSize);) {
				in.skipPhysical(m_imagePos + 16);
				BoundedInputStream bi = new BoundedInputStream(in, m_imageLength);
				BufferedImage image = ImageIO.read(bi);
				return image;
			}
		}

		/**
		 * Same as readImage for the mask blob.
		 */
		public BufferedImage readMask() throws FileNotFoundException, IOException {
			try (E57IO.E57InputStream in = new E57IO.E57InputStream(getInputFile(), myHeader.pageSize);) {
				in.skipPhysical(m_maskPos + 16);
				BoundedInputStream bi = new BoundedInputStream(in, m_maskLength);
				BufferedImage image = ImageIO.read(bi);
				return image;
			}
		}

		/**
		 * Reads rotation as a quaternion and translation as a point through RvXmlHelper; other
		 * pose children are ignored.
		 */
		private void setImagePos(Node from) {
			NodeList children = from.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node childNode = children.item(i);
				if (childNode instanceof Element) {
					Element child = (Element) childNode;
					switch (child.getNodeName()) {
						case "rotation":
							m_imageRot = RvXmlHelper.getQuatFromXML(child);
							break;
						case "translation":
							m_imageTranslation = RvXmlHelper.getPointFromXML(child);
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * True only for spherical images whose pose has both translation and rotation, as
		 * RvUtil.isNullOrEmpty judges them.
		 */
		public boolean isConvertible() {
			if (isSpherical && !RvUtil.isNullOrEmpty(m_imageTranslation) && !RvUtil.isNullOrEmpty(m_imageRot)) {
				return true;
			}
			return false;
		}

		/**
		 * Records the JPEG and optional mask locations and the image size, the size parsed like a
		 * field default; the other pinhole and pixel parameters are ignored.
		 */
		private void setRepresentation(Node from) {
			NodeList children = from.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node childNode = children.item(i);
				if (childNode instanceof Element) {
					Element child = (Element) childNode;
					switch (child.getNodeName()) {
						// A bad fileOffset gives 0 with a warning, while a bad length throws
						// NumberFormatException.
						case "jpegImage":
							m_imagePos = stringToLong(child.getAttribute("fileOffset"), from.getNodeName() + ".jpegImage",
								true);
							m_imageLength = Integer.parseInt(child.getAttribute("length"));
							m_imageType = ImageFileExt.JPG;
							break;
						case "imageWidth":
							m_imageWidth = (new SingleValueReader(child)).defaultValue().intValue();
							break;
						case "pixelWidth":
							break;
						case "imageHeight":
							m_imageHeight = (new SingleValueReader(child)).defaultValue().intValue();
							break;
						case "pixelHeight":
							break;
						case "focalLength":
							break;
						case "principalPointX":
							break;
						case "principalPointY":
							break;
						case "imageMask":
							m_maskPos = stringToLong(child.getAttribute("fileOffset"), from.getNodeName() + ".imageMask",
								true);
							m_maskLength = Integer.parseInt(child.getAttribute("length"));
							break;
					}
				}
			}
		}
	}

	/**
	 * Mutable point filled by PointIterator: position, color (black until set), intensity (null
	 * until set) and grid row and column.
	 */
	public static class PointInfo {

		final Points.Point3d globalCoordinates = new Points.Point3d();
		private Color color = Color.BLACK;
		private Double intensity;

		private int col;
		private int row;

		PointInfo(double x, double y, double z) {

		}

		/**
		 * Copies position and intensity and builds a new Color, so the copy no longer changes with
		 * the reused iterator point.
		 */
		PointInfo(PointInfo toCopy) {
			globalCoordinates.set(toCopy.globalCoordinates);
			setIntensity(toCopy.getIntensity());
			setColor(toCopy.hasColor() ? new Color(toCopy.getColor().getRGB()) : null);
		}

		public PointInfo() {

		}

		public double getGlobalX() {
			return globalCoordinates.x;
		}

		public double getGlobalY() {
			return globalCoordinates.y;
		}

		public double getGlobalZ() {
			return globalCoordinates.z;
		}

		public int getColumn() {
			return col;
		}

		public int getRow() {
			return row;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public Double getIntensity() {
			return intensity;
		}

		public void setIntensity(Double intensity) {
			this.intensity = intensity;
		}

		public void setPosition(double x, double y, double z) {
			globalCoordinates.set(x, y, z);
		}

		void setPosition(PointInfo p) {
			globalCoordinates.set(p.globalCoordinates);
		}

		void setPosition(Tuple3d t) {
			globalCoordinates.set(t);
		}

		void setPosition(Tuple3f t) {
			globalCoordinates.set(t);
		}

		boolean hasColor() {
			if (getColor() != null) {
				return true;
			}
			return false;
		}

		boolean hasIntensity() {
			if (getIntensity() != null) {
				return true;
			}
			return false;
		}

		/**
		 * True only for the exact origin.
		 */
		public boolean isVoid() {
			return globalCoordinates.equals(new Points.Point3d(0, 0, 0));
		}

		/**
		 * Returns the live position object; PointIterator writes spherical conversions into it
		 * directly.
		 */
		public Points.Point3d getPositionPointer() {
			return globalCoordinates;
		}

	}


	/**
	 * Reads the first limit records one at a time into a new array; a negative limit or one above
	 * recordCount means all records, so 50 of 10000 returns 50 Instances.
	 */
	public Prototype.Instance[] readCompressedVectorToArray(Prototype prototype, int limit) throws IOException {

		if (limit < 0 || limit > prototype.recordCount) {
			limit = (int) prototype.recordCount;
		}
		Prototype.Instance[] ret = new Prototype.Instance[limit];

		E57CompressedVector CV = new E57CompressedVector(getInputFile(), prototype, myHeader.pageSize);
		int i = 0;
		while (i < limit) {
			ret[i++] = CV.read();
		}
		return ret;
	}

	/**
	 * Feeds records one at a time to consumer until limit or the end of the vector and returns the
	 * count from recordsRead.
	 */
	public long iterateOverPoints(Prototype prototype, Consumer<Prototype.Instance> consumer, long limit) throws IOException, Exception {

		if (limit < 0 || limit > prototype.recordCount) {
			limit = (int) prototype.recordCount;
		}

		E57CompressedVector CV = new E57CompressedVector(getInputFile(), prototype, myHeader.pageSize);

		int i = 0;
		while (i < limit && CV.hasNext()) {
			consumer.accept(CV.read());
			i++;
		}
		return CV.recordsRead;
	}

	/**
	 * Feeds packs of stride records; at least one pack is read and limit shrinks by stride per
	 * pack, so records go by whole packs: limit 125376 with stride 1000 reads 126 packs, up to
	 * 126000 records. Returns the count from recordsRead.
	 */
	public long iterateOverPointsByBacket(Prototype prototype, Consumer<Prototype.InstancePack> consumer, int stride, long limit) throws IOException, Exception {

		if (limit < 0 || limit > prototype.recordCount) {
			limit = (int) prototype.recordCount;
		}

		E57CompressedVector CV = new E57CompressedVector(getInputFile(), prototype, myHeader.pageSize);

		do {
			consumer.accept(CV.read(stride));
			limit -= stride;
		} while (limit > 0 && CV.hasNext());
		return CV.recordsRead;
	}

	/**
	 * PTX header: column count, row count, scanner position, the three rotation rows, then a 4x4
	 * matrix made of the same rows padded with 0 and the translation row ending in 1; locale
	 * commas become dots.
	 */
	private void writePTXHeader(PrintWriter pw, PointsPrototype pointProto) {
		pw.println(String.format("%d", pointProto.getNbCol()).replace(",", "."));
		pw.println(String.format("%d", pointProto.getNbRow()).replace(",", "."));
		pw.println(String.format("%f %f %f", pointProto.translationVec.x, pointProto.translationVec.y, pointProto.translationVec.z).replace(",", "."));

		pw.println(String.format("%f %f %f", pointProto.rotationMtx.m00, pointProto.rotationMtx.m01, pointProto.rotationMtx.m02).replace(",", "."));
		pw.println(String.format("%f %f %f", pointProto.rotationMtx.m10, pointProto.rotationMtx.m11, pointProto.rotationMtx.m12).replace(",", "."));
		pw.println(String.format("%f %f %f", pointProto.rotationMtx.m20, pointProto.rotationMtx.m21, pointProto.rotationMtx.m22).replace(",", "."));

		pw.println(String.format("%f %f %f 0", pointProto.rotationMtx.m00, pointProto.rotationMtx.m01, pointProto.rotationMtx.m02).replace(",", "."));
		pw.println(String.format("%f %f %f 0", pointProto.rotationMtx.m10, pointProto.rotationMtx.m11, pointProto.rotationMtx.m12).replace(",", "."));
		pw.println(String.format("%f %f %f 0", pointProto.rotationMtx.m20, pointProto.rotationMtx.m21, pointProto.rotationMtx.m22).replace(",", "."));
		pw.println(String.format("%f %f %f 1", pointProto.translationVec.x, pointProto.translationVec.y, pointProto.translationVec.z).replace(",", "."));

	}

	public static E57Reader initReader(Path input, boolean saveHeaderAsXmlFile) {

		return initReader(input.toFile(), saveHeaderAsXmlFile);
	}

	/**
	 * Requires an existing file whose name ends in .e57 in any case, throwing
	 * IllegalArgumentException otherwise. The header is read before the XML because XML extraction
	 * uses it; an IOException in either is logged and null returned.
	 */
	public static E57Reader initReader(File input, boolean saveHeaderAsXmlFile) {
		if (input == null) {
			throw new IllegalArgumentException("pas de fichier à convertir.");
		}
		if (!input.exists()) {
			throw new IllegalArgumentException("fichier inexistant.");
		}
		if (!input.toString().toLowerCase().endsWith(".e57")) {
			throw new IllegalArgumentException("Extension invalide.");
		}

		Rvlog.logger.info("Initializing file: " + input.getAbsolutePath());
		try {
			E57Reader myReader = new E57Reader(input);
			myReader.extractHeader();
			myReader.extractAndInterpretXML(saveHeaderAsXmlFile);

			return myReader;
		} catch (IOException e) {
			Rvlog.logger.error("error in initReader :");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}

	/**
	 * First argument is the input file, the optional second the output folder, else
	 * "E57Reader_Output" beside the input. Prints the first 50 records of the default scan, times
	 * several read modes when an intensity field exists, then extracts images from non-gridded
	 * files or writes PTX and PNG output for gridded ones.
	 */
	public static void main(String[] args) {
		if (RvUtil.isNullOrEmpty(args)) {
			// exitWithPause ends the JVM, so control never continues past it.
			exitWithPause("Aucun chemin fourni, appuyez sur une touche pour quitter le programme");
		}

		Path input = null;
		Path outputFolder = null;
		E57Reader myReader = null;
		try {
			input = Paths.get(args[0]);
			if (args.length > 1) {
				outputFolder = Paths.get(args[1]);
			} else {
				outputFolder = input.getParent().resolve("E57Reader_Output");
			}
			myReader = initReader(input, true);


			System.out.println("outputting 50 first points :");

			Prototype.Instance[] arr = myReader.readCompressedVectorToArray(myReader.getDefaultPointsProto(), 50);
			for (Prototype.Instance gp : arr) {
				System.out.println(gp);
			}

		} catch (IOException e) {
			Rvlog.logger.error("Error reading groups :");
			Rvlog.logger.error(Rvlog.toString(e));
			exitWithPause("Le programme va quitter.");
		} catch (NullPointerException e) {
			// A NullPointerException here, such as from a null reader or no default scan, only
			// prints a message and the program goes on.
			System.out.println("pas de groupes.");
		} catch (InvalidPathException e) {
			exitWithPause("Chemin invalide, appuyez sur une touche pour quitter le programme");
		}

		// Each mode reads the same 125376 records ten times and counts zero intensities: record by
		// record, then in packs of 10, 100 and 1000.
		try {
			long time = 0;
			int reps = 10;
			int reads = 125376;
			long[] clocks = new long[reps];
			AtomicLong numNullPoints = new AtomicLong();
			PointsPrototype proto = myReader.getDefaultPointsProto();
			if (proto.hasValuesForName("intensity")) {

				Consumer<Prototype.Instance> pointConsumer = p -> {
					if (p.getValue("intensity").doubleValue() == 0) {
						numNullPoints.incrementAndGet();
					}
				};
				Consumer<Prototype.InstancePack> packConsumer = p -> {
					for (int i = 0; i < p.fullness; i++) {
						if (p.getValue(i, "intensity").doubleValue() == 0) {
							numNullPoints.incrementAndGet();
						}
					}
				};

				for (int idx = 0; idx < clocks.length; idx++) {
					time = System.currentTimeMillis();
					myReader.iterateOverPoints(
						proto,
						pointConsumer,
						reads);
					clocks[idx] = System.currentTimeMillis() - time;
				}
				printPerf("lecture unitaire", reps, reads, clocks);
				System.out.println("trouvé des points nulls : " + numNullPoints.getAndSet(0));

				for (int idx = 0; idx < clocks.length; idx++) {
					time = System.currentTimeMillis();
					myReader.iterateOverPointsByBacket(
						proto,
						packConsumer,
						10,
						reads);
					clocks[idx] = System.currentTimeMillis() - time;
				}
				printPerf("lecture  par 10", reps, reads, clocks);
				System.out.println("trouvé des points nulls : " + numNullPoints.getAndSet(0));

				for (int idx = 0; idx < clocks.length; idx++) {
					time = System.currentTimeMillis();
					myReader.iterateOverPointsByBacket(
						proto,
						packConsumer,
						100,
						reads);
					clocks[idx] = System.currentTimeMillis() - time;
				}
				printPerf("lecture  par 100", reps, reads, clocks);
				System.out.println("trouvé des points nulls : " + numNullPoints.getAndSet(0));

				for (int idx = 0; idx < clocks.length; idx++) {
					time = System.currentTimeMillis();
					myReader.iterateOverPointsByBacket(
						proto,
						packConsumer,
						1000,
						reads);
					clocks[idx] = System.currentTimeMillis() - time;
				}
				printPerf("lecture  par 1000", reps, reads, clocks);
				System.out.println("trouvé des points nulls : " + numNullPoints.getAndSet(0));

				time = System.currentTimeMillis();
			}

			RvUtilFile.ensureFolderExists(outputFolder);
			PointsPrototype defProto = myReader.getDefaultPointsProto();
			// Non-gridded files: a posed spherical image is converted through PanoConverter, any
			// other image is saved as it is.
			if (!defProto.isGridded()) {
				for (ImageInfo info : myReader.m_imageInfos) {
					if (info.isConvertible()) {
						RvEditableLocator loc = RvEditableLocator.createLocatorIncomplete(IRvFileExt.removeExt(info.m_name));
						// Locator pose: translation set first, then rotation applied, then
						// converted by RvTransformations.realInOutToMotorInOut.
						Matrices.Mat4d locToData = RvMatrixTransformation.getIdentity4d();
						Matrices.Mat3d matRot = RvMatrixTransformation.getRotationMatrix(info.m_imageRot);
						RvMatrixTransformation.setTranslation(locToData, info.m_imageTranslation);
						RvMatrixTransformation.applyRotation(locToData, matRot);

						loc.setTransformationMatrices(RvTransformations.realInOutToMotorInOut(locToData));

						try {
							// Called only to reject image names that would land outside the output
							// folder; the resolved path is not kept.
							resolveInFolder(outputFolder, info.m_name);
						} catch (IOException | InvalidPathException e) {
							RvLogger.SIMPLE.printErr("Invalid output name for the image '{0}'", info.m_name);
							continue;
						}
						BufferedImage srcImg = info.readImage();
						if (srcImg != null) {
							PanoConverter.convertLocToUHDRaw(loc, srcImg, outputFolder, info.m_name);
						} else {
							RvLogger.SIMPLE.printErr("The image '{0}' is unreadable", info.m_name);
						}
					} else {
						try {
							// Saved under the image name with its type's extension appended.
							File out = resolveInFolder(outputFolder, info.m_imageType.ensureAppend(info.m_name, true)).toFile();

							time = System.currentTimeMillis();
							BufferedImage readImage = info.readImage();
							time = System.currentTimeMillis() - time;
							RvUtilImage.saveImage(readImage, out, info.m_imageType);
							System.out.format("lu une image de %d x %d pixels en %d ms.", readImage.getWidth(), readImage.getHeight(), time);
							System.out.println();
						} catch (Exception e) {
							RvLogger.SIMPLE.printErr("Error extracting the image {0}", info.m_imageType.ensureAppend(info.m_name, true));
							Rvlog.logger.error(Rvlog.toString(e));
						}
					}
				}
			} else {
				// Gridded files: one PTX line per record plus an intensity image and a color image
				// of columns by rows pixels.
				String baseName = FilenameUtils.getBaseName(input.toString());
				File output = outputFolder.resolve(baseName + ".ptx").toFile();

				long pts;
				// 4 MB output buffer.
				try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(output), 4 * 1024 * 1024));) {

					int width = defProto.getNbCol();
					int height = defProto.getNbRow();
					int heightMinus1 = defProto.getNbRow() - 1;
					BufferedImage imgIntensity = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
					BufferedImage imgColor = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

					int stride = 1000;
					String sep = " ";
					Consumer<Prototype.InstancePack> c = p -> {
						StringBuilder sb = new StringBuilder(50);

						for (int i = 0; i < p.fullness; i++) {
							sb.setLength(0);
							fastDoubleInStringBuilder(p.getValueAt(i, proto.indexCartesianX).doubleValue(), 5, sb);
							sb.append(sep);
							fastDoubleInStringBuilder(p.getValueAt(i, proto.indexCartesianY).doubleValue(), 5, sb);
							sb.append(sep);
							fastDoubleInStringBuilder(p.getValueAt(i, proto.indexCartesianZ).doubleValue(), 5, sb);
							sb.append(sep);
							double intensity = p.getValueAt(i, proto.indexIntensity).doubleValue();
							fastDoubleInStringBuilder(intensity, 5, sb);
							sb.append(sep);
							int red = p.getValueAt(i, proto.indexColorRed).intValue();
							sb.append(String.valueOf(red));
							sb.append(sep);
							int green = p.getValueAt(i, proto.indexColorGreen).intValue();
							sb.append(String.valueOf(green));
							sb.append(sep);
							int blue = p.getValueAt(i, proto.indexColorBlue).intValue();
							sb.append(String.valueOf(blue));
							sb.append(sep);
							int row = p.getValueAt(i, proto.indexRow).intValue();
							int col = p.getValueAt(i, proto.indexColumn).intValue();
							int rgb =
								(0xff << 24)
								| ((red & 0xff) << 16)
								| ((green & 0xff) << 8)
								| ((blue & 0xff) << 0);
							// Image rows are flipped so grid row 0 lands on the bottom pixel row:
							// with 1000 rows, row 0 goes to y = 999.
							imgColor.setRGB(col, heightMinus1 - row, rgb);
							// Gray level from intensity on a 0 to 1 scale: 0.5 gives (int) 127.5 =
							// 127.
							int gray = ((int) (intensity * 255)) & 0xff;
							rgb = (0xff << 24)
								| (gray << 16)
								| (gray << 8)
								| (gray << 0);
							imgIntensity.setRGB(col, heightMinus1 - row, rgb);
							pw.println(sb.toString());
						}
					};
					// The header must be written before the points; a limit of -1 means all
					// records, in packs of 1000.
					myReader.writePTXHeader(pw, defProto);
					pts = myReader.iterateOverPointsByBacket(proto, c, stride, -1);
					File f = output.toPath().getParent().resolve(baseName + "_int.png").toFile();
					RvUtilImage.saveImage(imgIntensity, f, ImageFileExt.PNG);
					f = output.toPath().getParent().resolve(baseName + "_col.png").toFile();
					RvUtilImage.saveImage(imgColor, f, ImageFileExt.PNG);
				}

				long[] clocks2 = {System.currentTimeMillis() - time};
				printPerf("conversion en IMG + PTX", 1, pts, clocks2);
			}
		} catch (Exception ex) {
			Rvlog.logger.error("Error converting points to PTX :");
			Rvlog.logger.error(Rvlog.toString(ex));
			exitWithPause("Le programme va quitter.");
		}
		System.exit(0);
	}

	public PointsPrototype getDefaultPointsProto() {
		return m_defaultPointProto;
	}

	/**
	 * Normalizes both paths, then rejects names that climb out of the folder ("../a.jpg") or
	 * resolve to the folder itself (an empty name).
	 */
	private static Path resolveInFolder(Path folder, String name) throws IOException {
		Path base = folder.toAbsolutePath().normalize();
		Path resolved = base.resolve(name).normalize();
		if (!resolved.startsWith(base) || resolved.equals(base)) {
			throw new IOException("Invalid output name: " + name);
		}
		return resolved;
	}

	/**
	 * Example: 10 reps of 1000 records taking 2000 ms in total print 200 microseconds per point
	 * and 5000 points per second.
	 */
	private static void printPerf(String title, int reps, long pts, long[] clocks) {
		System.out.format("%s de %d records (%d x %d)%n", title, pts * reps, pts, reps);
		long total = Arrays.stream(clocks).sum();

		System.out.format(" > durée totale : %.3fs%n", (double) (total) / 1000);
		double moyenne = Arrays.stream(clocks).average().getAsDouble();

		System.out.format(" > durée moyenne : %.3fs%n", moyenne / 1000);
		double tempsParPoint = ((double) total) * 1000_000d / (pts * reps);
		System.out.format(" > soit : %.3f microsecondes par point%n", tempsParPoint);
		long pointsParSeconde = (int) ((double) (pts * reps) / ((double) (total) / 1000));
		System.out.format(" > soit : %d points par seconde%n", pointsParSeconde);
	}

	/**
	 * Waits for one byte on standard input, then exits with status 1.
	 */
	private static void exitWithPause(String msg) {
		System.out.println(msg);
		try {
			System.in.read();
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		System.exit(1);
	}

	/**
	 * Builds the rotation matrix of the normalized quaternion with a as the scalar part and b, c,
	 * d as the vector part; (1, 0, 0, 0) gives the identity, and because of the normalization (2,
	 * 0, 0, 0) does too.
	 */
	static Matrices.Mat3d quaternionTOmatrix(float quatA, float quatB, float quatC, float quatD) {
		Matrices.Mat3d rotation = new Matrices.Mat3d();
		Vectors.Vector4f qUnit = new Vectors.Vector4f(quatA, quatB, quatC, quatD);
		qUnit.normalize();
		float a = qUnit.x;
		float b = qUnit.y;
		float c = qUnit.z;
		float d = qUnit.w;
		rotation.m00 = a * a + b * b - c * c - d * d;
		rotation.m01 = 2 * b * c - 2 * a * d;
		rotation.m02 = 2 * a * c + 2 * b * d;
		rotation.m10 = 2 * a * d + 2 * b * c;
		rotation.m11 = a * a - b * b + c * c - d * d;
		rotation.m12 = 2 * c * d - 2 * a * b;
		rotation.m20 = 2 * b * d - 2 * a * c;
		rotation.m21 = 2 * a * b + 2 * c * d;
		rotation.m22 = a * a - b * b - c * c + d * d;
		return rotation;
	}

	/**
	 * Entry i is 10 to the power i + 1, so POW10[precision] scales by one digit more than
	 * precision.
	 */
	private static final int[] POW10 = {10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

	public static String fastDoubleToString(double val, int precision) {
		StringBuilder sb = new StringBuilder(21);
		fastDoubleInStringBuilder(val, precision, sb);
		return sb.toString();
	}

	/**
	 * Appends val rounded half-up with precision + 1 fraction digits, zero-padded: precision 5
	 * turns 1.2345678 into lval 1234568 and "1.234568", and 0.000012 into "0.000012". precision
	 * must be 0 to 8 to index POW10.
	 */
	public static void fastDoubleInStringBuilder(double val, int precision, StringBuilder sb) {
		if (val < 0) {
			sb.append('-');
			val = -val;
		}
		int exp = POW10[precision];
		long lval = (long) (val * exp + 0.5);
		sb.append(lval / exp).append('.');
		long fval = lval % exp;
		for (int p = precision - 1; p > 0 && fval < POW10[p]; p--) {
			sb.append('0');
		}
		sb.append(fval);
	}

	/**
	 * Returns the bit width needed for maximum - minimum by finding its highest set bit with
	 * halving masks: (0, 255) gives 8, (0, 1023) gives 10 and equal bounds give 0.
	 */
	static int bitsNeeded(long minimum, long maximum) {

		long stateCountMinus1 = maximum - minimum;
		int log2 = 0;
		if ((stateCountMinus1 & 0xffffffff00000000L) != 0) {
			stateCountMinus1 >>= 32;
			log2 += 32;
		}
		if ((stateCountMinus1 & 0x00000000ffff0000L) != 0) {
			stateCountMinus1 >>= 16;
			log2 += 16;
		}
		if ((stateCountMinus1 & 0x000000000000ff00L) != 0) {
			stateCountMinus1 >>= 8;
			log2 += 8;
		}
		if ((stateCountMinus1 & 0x00000000000000f0L) != 0) {
			stateCountMinus1 >>= 4;
			log2 += 4;
		}
		if ((stateCountMinus1 & 0x000000000000000cL) != 0) {
			stateCountMinus1 >>= 2;
			log2 += 2;
		}
		if ((stateCountMinus1 & 0x0000000000000002L) != 0) {
			stateCountMinus1 >>= 1;
			log2++;
		}
		if ((stateCountMinus1 & 0x0000000000000001L) != 0) {
			log2++;
		}
		return log2;
	}

	/**
	 * An empty box when no bounds were read.
	 */
	public RvBoundingBox getBB() {
		if (m_BB != null) {
			return m_BB;
		}
		return new RvBoundingBox();
	}

}
