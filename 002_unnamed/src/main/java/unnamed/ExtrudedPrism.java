/*
 * Models a prism made by sweeping a closed base polygon along the normal of its plane by a stored
 * height, built on the line item's vertex manager and inner plane system. The geometry setters,
 * setHeight and the binary and text readers store the base and the height; calculateInnerFields
 * then derives the top ring, display-space copies, bounding boxes and one side plane per base
 * edge. Rendering, picking, distance, containment, area, volume, mesh export and GPU serialisation
 * all read those derived lists, so each change to base or height has to be followed by
 * calculateInnerFields. Faces are numbered 0 for the bottom, 1 to n for the sides and n+1 for the
 * top; vertices 0 to n-1 are the base and n to 2n-1 the top; edges 0 to n-1 are vertical, n to
 * 2n-1 bottom and 2n to 3n-1 top. Interactive edits come through property setters and manipulator
 * drags, which rebuild the geometry and announce area, base area and volume changes.
 */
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

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvRectangleCalculator;
import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import io.util.RvUtilFormat;
import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;
import pov.RvLocator;
import properties.IProperty;
import properties.IProperty.EditableState;
import properties.PM_Helper;
import properties.PM_Helper.ListAction;
import properties.PM_Helper.PropertyList;
import properties.TypeField;
import rv3D.Reflect;
import settings.RvAlgoSettings;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;
import util.RvTranslation;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem.ExtPolygonProperty;
import object.obj3d.volumes.RvMeshItem;

/**
 * A prism extruded from a base polygon along the normal of its plane.
 */

public class ExtrudedPrism extends RvLineItem
{
	/**
	 * Returned by classId, which getTranslatedName uses to look up the display name of the item.
	 */
	public static final int TYPE_CODE = 3419;

	public static final int MODE_CLOSED = 1;
	public static final int MODE_OPEN = 2;

	/**
	 * Text table read by fixed index throughout the class for definition keys, property keys, log
	 * messages, export formats and GPU source lines; its order must not change, since every lookup
	 * depends on the position of each entry.
	 */
	private static final String[] strings;

	/**
	 * Walks the data chunk by chunk: the char just past each chunk gives the next chunk's length,
	 * each char is XORed with the current key combined with a mask chosen by its position modulo
	 * seven, and the result is interned. When the first data run is used up, a second run with its
	 * own key and first length is read once, and the loop stops after it.
	 */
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

	/**
	 * The method and the m_bisSurface field are separate: this returns false, so the isSurface
	 * branch in applyEdit dispatches nothing, while getFace, collectCandidates and the export
	 * methods test the field that initDefaults sets to true.
	 */
	@Override
	public boolean isSurface()
	{
		return false;
	}

	/**
	 * Likewise separate from the m_bisRectangle field, which setGeometry_DUM sets and which
	 * removeVertex, drawOverlay and the export methods read.
	 */
	@Override
	public boolean isRectangle()
	{
		return false;
	}

	/**
	 * Separate from m_bCloseLine, which initDefaults sets and drawOverlay reads to label the
	 * closing base edge.
	 */
	@Override
	public boolean isCloseLine()
	{
		return false;
	}

	/**
	 * Returning false here means the components dispatch in applyEdit does not run for this class.
	 */
	@Override
	public boolean isSegment()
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
	private List<RvCartesianSystem> sidePlanes;

	/**
	 * Kept in local units: setters divide the requested world height by getTransformationScale()
	 * and getHeight multiplies it back. The height == 0 branches elsewhere cover an item whose
	 * height has not yet been raised by calculateInnerFields.
	 */
	private float height = 0f;

	@Override
	public boolean isVolume()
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
		// Example: a stored height of 2 with a transformation scale of 0.5 gives 2 when local and
		// 1 in world units.
		return height * (local ? 1.0F : getTransformationScale());
	}

	/**
	 * Marks the shape stale before recomputing the derived lists, then flags creation as finished,
	 * so code that checks for a fully created item sees the top ring and side planes already
	 * built.
	 */
	@Override
	public void doneCreating_DUM()
	{
		makeShapeObsolete();
		calculateInnerFields();
		setFullyCreated(true);
	}

	/**
	 * Each constructor runs initDefaults, because the flags it sets are read by getFace,
	 * collectCandidates, drawOverlay and the export methods.
	 */
	public ExtrudedPrism()
	{
		initDefaults();
	}

	public ExtrudedPrism(RvAppState s0, RvProject p0)
	{
		super(s0, p0);
		initDefaults();
	}

	/**
	 * Closed outline, surface flag on, the line-level shapes and overlay vertices of the parent
	 * switched off in favour of this class's own drawing, and Java-side picking disabled.
	 */
	private void initDefaults()
	{
		m_bCloseLine = true;
		m_bisSurface = true;
		m_bIgnoreLineLevelShapes = true;
		m_bIgnoreLineLevelOverlayVertices = true;
		m_bIsPickableByJava = false;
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
	public void setGeometry_DUM(List<Point3f> generator, List<RvArrayPoint3f> threading, Vector3f upAxis, double height, boolean altNorm)
	{

		// An empty input leaves the base and the height unchanged.
		if (CollectionUtil.isEmpty(generator))
			return;

		// The polygon analysis gives both the plane system and the indices of the input points
		// that form the outline; only those points are kept, in that order.
		RvAlgoPolygonParameters contour = new RvAlgoPolygonParameters(generator, false);

		List<Integer> nodes = contour.getSourceVertexIndices();

		RvCartesianSystem plane = contour.getCartesian();

		if (CollectionUtil.isEmpty(nodes) || plane == null)
			return;

		List<Point3f> vl1 = new ArrayList<>();

		for (Integer node : nodes)
		{
			Point3f v1 = generator.get(node);
			vl1.add(v1);
		}

		// The extrusion direction is the given upAxis or else the plane normal, flipped when the
		// height is negative.
		Vector3f rightNorm = plane.axisZ();
		Vector3f upNorm = upAxis != null ? new Vector3f(upAxis) : new Vector3f(rightNorm);
		if (height < 0d)
			upNorm.negate();

		// Example: plane normal (0,0,1), height -3 and no upAxis give the direction (0,0,-1) and a
		// dot product of -1, so the outline and every partition ring are reversed; reversing the
		// winding flips the polygon normal so the base faces the extrusion direction.
		if (GeometryUtil.dot((tuples.Vector3)rightNorm, (tuples.Vector3)upNorm) < 0d)
		{
			vl1 = Lists.reverse(vl1, 0);
			if (!CollectionUtil.isEmpty(threading))
			{
				List<RvArrayPoint3f> ol1 = new ArrayList<>();

				for (RvArrayPoint3f element : threading)
				{
					List<Point3f> il1 = Lists.reverse(element.get(), 0);
					ol1.add(new RvArrayPoint3f(il1));
				}

				threading = ol1;
			}
		}

		// The possibly reversed outline and partitions are handed to the line item, which stores
		// them in its vertex manager.
		super.setGeometry_DUM(vl1, threading, false);

		// Both conditions are needed: the outline must be rectangular within geometryEpsilon, and
		// the caller must ask for the rectangle flag.
		if (PolygonChecks.isRectangle(vl1, RvAlgoSettings.geometryEpsilon) && altNorm)
			this.m_bisRectangle = true;

		// Example: height -3 at scale 2 stores 1.5; a height of 0 is first raised to
		// geometryEpsilon, so the stored height stays positive.
		this.height = (float)Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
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
	public boolean setParameters_DUM(String definition)
	{
		// A null or empty definition counts as success and changes nothing.
		if (definition == null || "".equals(definition))
			return true;

		RvConfigurationManager properties = RvDEItemHelper.parseItemParameters(definition);

		boolean result = true;
		if (properties != null)
		{
			Set<?> entries = properties.getiterableSet();
			// Negative infinity marks a key that has not been seen, so any finite parsed value,
			// including 0 or a negative one, counts as present.
			float heightVal = Float.NEGATIVE_INFINITY;
			float zU = Float.NEGATIVE_INFINITY;
			float zV = Float.NEGATIVE_INFINITY;

			for (Object element : entries)
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)element;
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
				String lowerKey = key.toLowerCase();
				// Keys are compared in lower case; an unknown key makes the result false but does
				// not stop the loop, and a value that does not parse as a float throws out of the
				// method.
				if (lowerKey.equals(strings[37]))
					zU = Float.parseFloat(value);
				else if (lowerKey.equals(strings[54]))
					zV = Float.parseFloat(value);
				else if (lowerKey.equals(strings[149]))
					heightVal = Float.parseFloat(value);
				else
					result = false;
			}

			// Geometry changes only when all three values are present; a definition with just some
			// of the keys leaves the item untouched and may still return true.
			if (zU != Float.NEGATIVE_INFINITY //
					&& zV != Float.NEGATIVE_INFINITY //
					&& heightVal != Float.NEGATIVE_INFINITY)
			{
				// Each extent goes through abs and the geometryEpsilon floor and is divided by the
				// scale like the height; e.g. U=-4, V=2 and height 0 at scale 1 give 4, 2 and
				// geometryEpsilon.
				super.setGeometry_DUM(Math.max(Math.abs(zU), RvAlgoSettings.geometryEpsilon) / getTransformationScale(),
						Math.max(Math.abs(zV), RvAlgoSettings.geometryEpsilon) / getTransformationScale());
				this.height = (float)Math.max(Math.abs(heightVal), RvAlgoSettings.geometryEpsilon)
						/ getTransformationScale();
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

		// An index past either ring returns null rather than throwing; callers such as
		// calculateInnerFields pass indices below the base size.
		if (vl1 == null || index >= vl1.size())
			return null;
		if (vl2 == null || index >= vl2.size())
			return null;

		int nVerts = vl1.size();
		// Side faces walk the base in reverse order: with 4 vertices the reversed list is
		// [3,2,1,0], so side 0 uses base vertices 3 and 2, and side 3 uses 0 and then 3 again by
		// wrapping.
		List<Integer> il1 = indexRange(nVerts);

		List<Point3f> ul1 = new ArrayList<>();

		// Corners go top, bottom, next bottom, next top; calculateInnerFields relies on corners 1
		// and 2 forming the bottom edge and on corners 0 and 2 being opposite.
		ul1.add(vl2.get(il1.get(index)));
		ul1.add(vl1.get(il1.get(index)));
		ul1.add(vl1.get(il1.get((index + 1) % nVerts)));
		ul1.add(vl2.get(il1.get((index + 1) % nVerts)));

		// Each point is copied before it is transformed, so the shared rings stay in local
		// coordinates.
		if (!local)
		{
			Mat4f mat = getTransformationMatrixByRef();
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
		// Reads the edge length that the polygon parameters report at the reversed index, using
		// the same mapping as getSideVertices so the value belongs to the side face with this
		// index; collectCandidates uses it as the width of that face's rectangle.
		if (m_polygonParamInner == null)
			return 0d;

		int nVerts = bottomVertices.size();

		List<Integer> il1 = indexRange(nVerts);

		double area = m_polygonParamInner.getLength(il1.get(index));

		return area * (local ? 1.0F : getTransformationScale());
	}

	/**
	 * Gets the side plane at {@code index}.
	 * 
	 * @param index
	 *            the ordinal of selected side face index
	 * @return the side plane
	 */
	private RvCartesianSystem getSidePlane(int index)
	{
		// Null until calculateInnerFields has run; an entry can also be null for a degenerate
		// edge, and callers skip those.
		if (sidePlanes == null)
			return null;

		RvCartesianSystem plane = this.sidePlanes.get(index);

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
		// Example: n=3 gives [2,1,0]; n=0 gives an empty list.
		List<Integer> il1 = new ArrayList<>();

		for (int j = 0; j < n; j++)
			il1.add(n - 1 - j);

		return il1;
	}

	/**
	 * Marks the computed values read-only.
	 **/
	@Override
	public EditableState isPropertyEditable(IProperty s0, Object value)
	{
		// The derived values are read-only whatever the lock state; other prism properties follow
		// isLocked, and properties of other kinds go to the superclass.
		ExtPolygonProperty s1 = s0.as(ExtPolygonProperty.class);
		if (s1 != null)
			switch (s1)
			{
			case AREA:
			case AREAUV:
			case VOLUME:
				return EditableState.READ_ONLY;
			default:
				boolean readOnly = isLocked();
				if (readOnly)
					return EditableState.READ_ONLY;
				return EditableState.ENABLED;
			}
		return super.isPropertyEditable(s0, value);
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Every ExtPolygonProperty constant is appended after the inherited properties, so the
		// property panels list height, areas, volume and the top vertex table.
		@SuppressWarnings("unchecked")
		Stream<IProperty> stream = Stream.concat(super.getAllPropertiesStream(), Stream.of((
				ExtPolygonProperty.values())));
		return stream;
	}

	@Override
	public Object getValue(IProperty s0)
	{
		ExtPolygonProperty s1 = s0.as(ExtPolygonProperty.class);
		if (s1 != null)
		{
			Object e1 = null;
			switch (s1)
			{
			case HEIGHT:
				// The stored local height is reported as is, without the transformation scale that
				// getHeight(false) applies.
				e1 = new RvMeasurement<>(UnitOfLength.METRE, height);
				break;
			case AREA:
				// area() is the whole surface: both caps plus the sides.
				double topArea = area();
				e1 = new RvMeasurement<>(UnitOfSurface.METRE2, topArea);
				break;
			case AREAUV:
				double baseArea = areaUV();
				e1 = new RvMeasurement<>(UnitOfSurface.METRE2, baseArea);
				break;
			case VOLUME:
				double volume = volume();
				e1 = new RvMeasurement<>(UnitOfVolume.METRE3, volume);
				break;
			case TOP_VERTEX_TABLE:
				// Top vertices are copied into world coordinates; a null point stays a null entry
				// so list positions match vertex numbers, and a null matrix leaves the copies
				// local.
				Mat4f matG = this.getTransformationMatrixByRef();
				List<Point3f> copyVl = new ArrayList<>();
				for (Point3f p1 : this.topVertices)
				{
					Point3f p2 = p1 != null ? new Point3f(p1) : null;
					if (p2 != null && matG != null)
						matG.transform(p2);
					copyVl.add(p2);
				}
				// The list carries the selected top row, so the table can highlight the top vertex
				// that is currently selected.
				PropertyList mw = new PropertyList<>(copyVl, //
						this.selectedTopCalculatedVertexIndex());
				e1 = new ListAction(ListAction.TYPE.FULL_LIST, mw);
				break;
			default:
				// Reached for constants this switch does not handle; the error is logged and null
				// is returned.
				Rvlog.logger.error(strings[48] + getClass().getSimpleName()
						+ strings[11] + s0 + "");
				return null;
			}
			return e1;
		}

		else
			return super.getValue(s0);
	}

	@Override
	public boolean setValueDirect(IProperty s0, Object value, boolean repaint)
	{
		ExtPolygonProperty s1 = s0.as(ExtPolygonProperty.class);
		if (s1 != null)
		{
			boolean changed = false;
			// The old value is read before the change so compileAndInformWorld can report it.
			Object oldValue = getValue(s0);
			switch (s1)
			{
			case HEIGHT:
				// Only length measurements are accepted, converted to metres and passed to
				// setHeight; any other value is refused without notification. setHeight informs
				// the world itself, and the call below informs again with the value read before
				// the edit.
				if (value instanceof RvMeasurement)
				{
					RvMeasurement<?> e1 = (RvMeasurement<?>)value;
					if (e1.is(DimensionUniverse.LENGTH))
					{
						double doubleValue = ((Number)e1.convertTo(UnitOfLength.METRE))
								.doubleValue();
						setHeight(doubleValue, repaint);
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
				// Derived values cannot be set.
				return false;
			case TOP_VERTEX_TABLE:
				// applyEdit returns false for value types it does not recognise, and then nothing
				// is announced.
				changed = applyEdit(value);
				if (!changed)
					return false;
				break;
			default:
				Rvlog.logger.error(strings[20] + getClass().getSimpleName() + strings[132]
						+ s0 + "");
				return false;
			}
			compileAndInformWorld(s0, oldValue, true, repaint, repaint);
			return true;
		}
		else
			return super.setValueDirect(s0, value, repaint);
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
		// A full list is taken as new top vertices: each is shifted by minus the height along the
		// inner normal to recover a base point, and the geometry is rebuilt with the current
		// height and the rectangle request on.
		if (value instanceof PropertyList)
		{
			PropertyList<Point3f> mw = (PropertyList<Point3f>)value;
			List<Point3f> topVl = new ArrayList<>();

			for (Point3f p1 : mw)
			{
				Point3f p2 = null;
				if (m_cartesianInner != null)
				{
					Vector3f up = m_cartesianInner.axisZ();
					p2 = GeometryUtil.offset(p1, up, -height);
				}
				else
					p2 = new Point3f(p1);
				topVl.add(p2);
			}
			setGeometry_DUM(topVl, null, null, height, true);
		}
		else if (value instanceof ListAction)
		{
			ListAction edt = (ListAction)value;
			switch (edt.type())
			{
			// A row of the top table is turned into a vertex number by the identity mapping and
			// then offset by the base count, since top vertices follow the base; e.g. row 1 of a
			// 4-vertex prism selects vertex 5.
			case SELECT_INDEX:
				int index = this.calculatedVertexIndexToGlobalVertexIndex(edt.getIndex());
				int select = this.bottomVertices.size() + index;
				setSelectedVertexIndex(select, true);
				break;
			default:
				Rvlog.logger.error(strings[94] + edt.type());
				break;
			}
		}
		else
			return false;
		// Both checks depend on isSegment and isSurface, which return false here, so neither
		// dispatch takes place.
		if (this.isSegment())
			dispatchPropertyChange((IProperty)LineProperty.COMPONENTS, (Object)null);
		if (this.isSurface())
			dispatchPropertyChange((IProperty)LineProperty.AREA, (Object)null);
		return true;
	}

	@Override
	public boolean tryInsertVertex(@NotNull RvPanelActionHelper.RvPanelMouseEvent jk0, @Nullable Point3d basePoint)
	{
		// Insertion needs at least two points in each ring, the inner plane system and a canvas
		// under the mouse event.
		if (bottomVertices == null || bottomVertices.size() < 2)
			return false;

		if (topVertices == null || topVertices.size() < 2)
			return false;

		if (m_cartesianInner == null)
			return false;

		RvCanvas3D vk = jk0.sourcePanel != null ? jk0.sourcePanel.canvas() : null;
		if (vk == null)
			return false;

		RvProject project = getRelatedProject();

		Mat4f matG = getTransformationMatrixByRef();

		Mat4f matL = getTransformationMatrixInverseByRef();

		// The data-to-common matrix is used only for the screen-space distances in the fallback
		// branch below.
		Mat4d matG2 = project.getMatDataToCommon(false);

		Point2d screenPos = new Point2d(jk0.mouseX, jk0.mouseY);

		RvPickRayParam ld = new RvPickRayParam(vk, null, screenPos, project);

		// World copies of both rings, so the pick ray and the outlines share one coordinate
		// system.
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

		// The pick ray is intersected with the plane through the first top vertex and with the
		// plane through the first base vertex, both taken normal to the inner z axis, giving one
		// candidate point on each cap plane.
		Point3d basePoint32 = RvUtilGeom.intersectionDroitePlan(topVl.get(0), m_cartesianInner.axisZ(), ld.eye, ld.clickedDirection);

		Point3d point2 = RvUtilGeom.intersectionDroitePlan(p1, m_cartesianInner.axisZ(), ld.eye, ld.clickedDirection);

		Point3d snapPoint = null;

		RvAlgoPolygonParameters baseContour = new RvAlgoPolygonParameters(baseVl, false);

		RvAlgoPolygonParameters topContour = new RvAlgoPolygonParameters(topVl, false);

		IRvMutableSpatialIndexingRecord baseCell = baseContour.getRayCastedSurfaceElement_raw(ld.eye, ld.clickedDirection, false, Double.POSITIVE_INFINITY);

		IRvMutableSpatialIndexingRecord topCell = topContour.getRayCastedSurfaceElement_raw(ld.eye, ld.clickedDirection, false, Double.POSITIVE_INFINITY);

		// Finds the closest segment of each outline to its plane hit; without both results nothing
		// is inserted.
		RvAlgoPolyline.ClosestSegmentInfo topPlane = RvAlgoPolyline.getDistanceInfo(basePoint32, topVl, true);

		RvAlgoPolyline.ClosestSegmentInfo basePlane = RvAlgoPolyline.getDistanceInfo(point2, baseVl, true);

		if (topPlane == null || basePlane == null)
			return false;

		int candidateIndex = -1;

		// When the ray hits both cap polygons the nearer hit decides: a base hit snaps to the
		// base-plane point, and a top hit snaps to the top-plane point moved down by the height so
		// the new vertex still lies on the base.
		if (topCell != null && baseCell != null)
		{
			double d1 = RvUtilGeom.distance(ld.eye, baseCell.getCoordsD());

			double d2 = RvUtilGeom.distance(ld.eye, topCell.getCoordsD());

			snapPoint = d1 < d2 ? point2 : GeometryUtil.offset(new Point3d(basePoint32), m_cartesianInner.axisZ(), -height);

			candidateIndex = d1 < d2 ? basePlane.closestSegmentInd() : topPlane.closestSegmentInd();
		}
		else
		{
			// Otherwise the squared image-plate distances from the cursor to each outline's
			// closest point are compared; the top outline wins only when strictly closer.
			double ddmin = Double.POSITIVE_INFINITY;
			double d2 = RvCanvas3DHelper.distanceCarreeAuPointInImagePlate(screenPos, basePlane.getClosestPoint(), matG2, vk);
			if (d2 < ddmin)
			{
				ddmin = d2;
				candidateIndex = basePlane.closestSegmentInd();
				snapPoint = new Point3d(point2);
			}
			d2 = RvCanvas3DHelper.distanceCarreeAuPointInImagePlate(screenPos, topPlane.getClosestPoint(), matG2, vk);
			if (d2 < ddmin)
			{
				ddmin = d2;
				candidateIndex = topPlane.closestSegmentInd();
				snapPoint = GeometryUtil.offset(new Point3d(basePoint32), m_cartesianInner.axisZ(), -height);
			}
		}
		if (snapPoint == null || candidateIndex == -1)
			return false;

		// The new vertex goes after the start of the chosen segment: with 5 vertices and segment
		// 4, the index wraps to 0.
		int insIndex = (candidateIndex + 1) % baseVl.size();

		RvLocator ag = vk.getPointOfView() != null ? vk.getPointOfView().usedLocator() : null;
		String apId = ag != null ? ag.name() : null;
		// Coordinates go through the inverse transform so the vertex manager stores local
		// positions; the derived lists are rebuilt before the shape is marked stale and listeners
		// hear of the insertion.
		m_vertexManagers.addVertex(insIndex);
		m_vertexManagers.setVertexCoordinates(insIndex, matL, snapPoint, false, apId);
		calculateInnerFields();
		makeShapeObsolete();
		fireEvent(RvDEItemEvent.Type.VERTEX_INSERTED, false);
		return true;
	}

	@Override
	public void calculateInnerFields()
	{
		// The parent computation runs first because the inner plane system and polygon parameters
		// used below come from it.
		super.calculateInnerFields(false);

		// A non-positive height, including the 0 that readBinarySpecificData starts from, becomes
		// its absolute value floored at geometryEpsilon divided by the scale; e.g. -2 becomes 2.
		if (height <= 0f)
		{
			height = (float)Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon / getTransformationScale());
		}

		// Base vertices are copied without a matrix, so they stay local.
		bottomVertices = m_vertexManagers.getCopyVertices(strings[44], (Mat4f)null);
		// With fewer than three base vertices the method returns before the top ring is built, and
		// the top, edge and side lists keep whatever they held.
		if (bottomVertices == null || bottomVertices.size() < 3)
			return;

		Mat4f matG = getTransformationMatrixByRef();

		topVertices = new ArrayList<>();

		Point3f auxP = new Point3f();

		for (Point3f p1 : bottomVertices)
		{
			// Both boxes grow with each base and top vertex: m_innerBB in local coordinates and
			// m_BB in world coordinates through the reused auxP.
			m_innerBB.add(p1);
			auxP.set(p1);
			if (matG != null)
				matG.transform(auxP);
			m_BB.add(auxP);

			// Without a plane system the top coincides with the base.
			Point3f p2 = m_cartesianInner != null ? GeometryUtil.offset(p1, m_cartesianInner.axisZ(), height) : new Point3f(p1);

			topVertices.add(p2);
			m_innerBB.add(p2);
			auxP.set(p2);
			if (matG != null)
				matG.transform(auxP);
			m_BB.add(auxP);
		}
		
		// The inner box, now covering both rings, yields the centring matrix and the
		// local-to-world pair that setLocalToWorldTransformMatrix_DUM and
		// getLocalToWorldTransformationMatrix later use.
		Mat4f[] mamitra = calculateItemInnerSystemToWorldMatrices(matG, m_innerBB);
		if (mamitra != null)
		{
			m_centricAdaptor = mamitra[0];
			m_localToWorldTransformationMatrix = mamitra[1];
			m_calculatedLocalToWorldTransformationMatrixInverse = mamitra[2];
		}

		// Display-space copies feed drawOverlay and magnetizePickedPoint, which work in the common
		// system.
		Mat4d auxT = getInnerToCommonMatrix();

		bottomEdges = getCopyVertices(bottomVertices, auxT);

		topEdges = getCopyVertices(topVertices, auxT);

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
			Vector3f upNorm = GeometryUtil.direction(vList2.get(2), vList2.get(1));
			if (upNorm == null)
			{
				sidePlanes.add(null);
				continue;
			}
			Vector3f referenceAxis = m_cartesianInner.axisZ();
			RvCartesianSystem plane = new RvCartesianSystem();
			// The origin is the midpoint of a top corner and the opposite bottom corner, the
			// centre of the side rectangle.
			plane.setOrigin((Tuple3f)GeometryUtil.midpoint(vList2.get(0), vList2.get(2)));
			plane.setAxis(upNorm, referenceAxis, false, false);

			sidePlanes.add(plane);
		}
		// The octree link is updated last so it sees the final bounds.
		updateModelOctreeLink();
	}

	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D vk)
	{
		if (vk == null)
			return null;

		// Parameters are synchronised with the application state before the selection and hover
		// flags are read.
		synchronizeParametersWithAppState(false);

		RvEditContextManager xx = RvEditContextManager.getCurrent();

		ActionType selectionState = xx.actionType;

		boolean visible = belongsToCurrentSelection();
		boolean sensitive = isHoveredOrBelongsToHoveredAssembly();

		boolean wireEnabled = visible && isOrBelongsToAssembly();

		RvPickElem pi = null;
		// Selected elements are highlighted only when the item is selected and either creation
		// mode is on or the default action is active.
		if (visible && (xx == null

				|| xx.createModeIsOn()

						|| selectionState == ActionType.DEFAULT))

			pi = getSelectedBestElement();

		BranchGroup finalGroup = new BranchGroup();

		ExtrudedPrism owner = this;

		List<Point3f> vl1 = bottomVertices;

		List<Point3f> vl2 = topVertices;

		// The rings are read directly, so calculateInnerFields must have produced them before this
		// is called.
		int m = vl1.size();

		String textureId = getBehaviorType(vk.panel());
		
		// render hull

		for (int j = 0; j < m; j++)
		{
			Point3f p1 = vl1.get(j);

			Point3f p2 = vl2.get(j);

			// Highlight indices follow getEdge: the vertical edge j, the bottom edge j+m and the
			// top edge j+2m.
			String params = pi != null//
					&& pi.type == RvPickElem.ElemType.EDGE //
					&& pi.index != -1
					&& j == pi.index ? strings[66] : "";

			Shape3D vertLine = RvDEItemHelper.getShapeLineAsLineArray(p1, p2, //
					getBasisColor(), params, isPickable(), 0f, true, //
					vk, visible, sensitive, wireEnabled, textureId);

			if (vertLine != null)
				finalGroup.addChild(vertLine);

			Point3f q1 = vl1.get(j);

			Point3f q2 = vl1.get((j + 1) % m);

			params = pi != null
					&& pi.type == RvPickElem.ElemType.EDGE//
					&& pi.index != -1//
					&& j + m == pi.index ? strings[82] : "";

			Shape3D line1 = RvDEItemHelper.getShapeLineAsLineArray(q1, q2, //
					getBasisColor(), params, isPickable(), 0f, true, //
					vk, visible, sensitive, wireEnabled, textureId);

			if (line1 != null)
				finalGroup.addChild(line1);

			Point3f r1 = vl2.get(j);

			Point3f r2 = vl2.get((j + 1) % m);

			params = pi != null //
					&& pi.type == RvPickElem.ElemType.EDGE //
					&& pi.index != -1 //
					&& j + 2 * m == pi.index ? strings[82] : "";

			Shape3D line2 = RvDEItemHelper.getShapeLineAsLineArray(r1, r2, // 
					getBasisColor(), params, isPickable(), 0f, true, //
					vk, visible, sensitive, wireEnabled, textureId);

			if (line2 != null)
				finalGroup.addChild(line2);

		}

		String params = strings[61];

		List<Integer> isolatedList = new ArrayList<>();

		List<Integer> singledList = new ArrayList<>();

		int polyMax = bottomVertices.size();

		int selectedFaceIndex = pi != null && pi.type == RvPickElem.ElemType.FACE
				? pi.index
				: -1;

		// a selected bottom or top face is drawn apart from the other faces
		boolean capSelected = selectedFaceIndex != -1 && (selectedFaceIndex == 0 || selectedFaceIndex == polyMax + 1);
		// Only a selected cap is split off: with 4 base vertices the faces are 0 to 5, and
		// selecting face 5 puts 0 to 4 in the main shape and 5 in a separately styled one. A
		// selected side face leaves both lists null, so one shape holds every face.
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

		Appearance appearence = new RvDisplay3DManager.AppearanceParam(params, true, vk)
				.setSelected(visible).setHovered(sensitive).setAssemblyPart(wireEnabled)
				.setBehaviorType(textureId).setOverridenTransparency(overridenTransparency())
				.setBasisColor(this.getBasisColor())
				.getAppearanceInstance();

		Shape3D solidShape = new Shape3D();

		// A null list makes buildGeometry produce every face.
		List<Geometry> rawGeom = buildGeometry(isolatedList);

		ShapeFactory.setGeometry(solidShape, rawGeom);

		// These capabilities let later code read the geometry and swap the appearance after the
		// shape is live.
		solidShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		solidShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		// User data points back to this item so a pick on the shape can be mapped to it.
		solidShape.setUserData(owner);
		solidShape.setPickable(this.isPickable());
		solidShape.setAppearance(appearence);

		finalGroup.addChild(solidShape);

		// render selected faces

		if (!CollectionUtil.isEmpty(singledList))
		{
			params = strings[102];

			appearence = new RvDisplay3DManager.AppearanceParam(params, true, vk)
					.setSelected(visible).setHovered(sensitive).setAssemblyPart(wireEnabled)
					.setBehaviorType(getBehaviorType(vk != null ? vk.panel() : null)).setOverridenTransparency(overridenTransparency())
					.setBasisColor(this.getBasisColor())
					.getAppearanceInstance();

			solidShape = new Shape3D();

			rawGeom = buildGeometry(singledList);

			ShapeFactory.setGeometry(solidShape, rawGeom);

			solidShape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
			solidShape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

			solidShape.setUserData(owner);
			solidShape.setPickable(this.isPickable());
			solidShape.setAppearance(appearence);

			finalGroup.addChild(solidShape);
		}

		// The shape-to-data copy is inverted to get the data-to-shape matrix for the magnet
		// support shapes.
		Mat4f ctmInv = this.getCopyMatrixFromShapeToData();
		Mat4f mv = new Mat4f(ctmInv);
		mv.invert();

		RvEditContextManager.addMagnetSupportShapes(finalGroup, vk,  visible ,
				sensitive, textureId, this.getBasisColor(), mv, this.getRelatedProject());

		return finalGroup;
	}

	@Override
	public Object createGeometryInstance()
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
		// Geometry is built from the bottom face and holes in local coordinates with the local
		// height; sl picks the face indices to emit.
		return RvGeometryManager.createExtrudedPolygonGeometry(
				getFace(0, true),
				getHolesCopy(true),
				this.getHeight(true), sl);
	}

	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> ls = super.getMyInnerDescription();
		// The height is written in local units.
		ls.add(strings[50] + height);
		return ls;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> body, RvSiteStructure builder)
	{
		super.instantiateInnerFieldsWithThisDescription(body, builder);
		for (String line : body)
		{
			// Each line is split on the separator; a line with a single field gets an empty value.
			String[] fields = line.split(strings[148]);
			String prop = fields[0];
			String propValue = fields.length == 2 ? fields[1] : "";
			if (prop.equals(strings[75]))
				height = Float.parseFloat(propValue.trim());
		}
		// The item is centred before the derived lists are rebuilt, so they reflect the restored
		// height and position.
		centralize();
		calculateInnerFields();
	}

	@Override
	public String type()
	{
		return strings[127];
	}

	@Override
	public String contextDependentType()
	{
		return type();
	}

	@Override
	@Reflect
	public String getTranslatedName()
	{
		return getTranslatedNameForID(this.classId());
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
	public double distanceToSigned_raw(double xd, double yd, double zd)
	{
		// A zero height falls back to the distance of the flat outline.
		if (height == 0d)
			return super.distanceToSigned_raw(xd, yd, zd);

		if (m_cartesianInner == null)
			return Double.POSITIVE_INFINITY;
		if (m_polygonParamInner == null)
			return Double.POSITIVE_INFINITY;

		// The world point is brought into local coordinates with the inverse transform, w=1 so
		// translation applies.
		Mat4f mat = getTransformationMatrixInverseByRef();

		double x = RvMatrixTransformation.getTransformedX(xd, yd, zd, 1, mat);
		double y = RvMatrixTransformation.getTransformedY(xd, yd, zd, 1, mat);
		double z = RvMatrixTransformation.getTransformedZ(xd, yd, zd, 1, mat);

		double h = Math.abs(height);

		// zDist is the height above the base plane along the inner normal; within 0 to h only the
		// in-plane distance counts.
		double zDist = m_cartesianInner.getLocalZ(x, y, z);

		double inPlaneDist = m_polygonParamInner.distancePlanarTo(x, y, z);

		double outPlaneDist = 0d;

		List<Point3f> vl;

		// Above the top the top ring's plane is used and below the base the base plane; the two
		// parts combine by Pythagoras, e.g. 3 in the plane and 4 above the top give 5, then scaled
		// to world units.
		if (zDist < 0d || zDist > h)
		{
			vl = zDist > h
					? topVertices
							: bottomVertices;
			Point3f p1 = vl.get(0);
			Vector3f up = m_cartesianInner.axisZ();
			outPlaneDist = GeometryUtil.planeDistance(x, y, z, p1.x, p1.y, p1.z, up.x, up.y, up.z);
		}

		double d1 = Math.sqrt(inPlaneDist * inPlaneDist + outPlaneDist * outPlaneDist);

		d1 *= getTransformationScale();

		return d1;
	}

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d basePoint32, Vector3d u)
	{
		// Candidates come from both caps and the sides, and the one nearest the ray origin is
		// returned.
		List<Pair<Integer, IRvMutableSpatialIndexingRecord>> records = this.collectCandidates(basePoint32, u, true);
		if (RvUtil.isNullOrEmpty(records))
			return null;

		IRvMutableSpatialIndexingRecord candidate = null;
		double dmin = Double.POSITIVE_INFINITY;
		for (Pair<Integer, IRvMutableSpatialIndexingRecord> record : records)
		{
			IRvMutableSpatialIndexingRecord cr = record.getValue();
			if (cr == null)
			{
				continue;
			}
			double dist = GeometryUtil.distance((tuples.Point3)cr.getCoordsD(), (tuples.Point3)basePoint32);
			if (dist < dmin)
			{
				dmin = dist;
				candidate = cr;
			}
		}

		if (candidate == null)
			return null;

		// The record takes the item's basis colour, or 0 when it has none.
		candidate.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);

		return candidate;
	}

	private List<Pair<Integer, IRvMutableSpatialIndexingRecord>> collectCandidates(Point3d origWp, Vector3d scaledDir, boolean below)
	{
		// Returns null for an invalid item, a non-surface item or missing rings.
		if (!isValid())
			return null;

		if (!m_bisSurface || bottomVertices == null || topVertices == null)
			return null;

		int nVerts = bottomVertices.size();

		Mat4f mat = getTransformationMatrixInverseByRef();
		// The origin is transformed with w=1 and the direction with w=0, so the direction is
		// rotated and scaled but not translated.
		double x0 = RvMatrixTransformation.getTransformedX(origWp.x, origWp.y, origWp.z, 1, mat);
		double y0 = RvMatrixTransformation.getTransformedY(origWp.x, origWp.y, origWp.z, 1, mat);
		double z0 = RvMatrixTransformation.getTransformedZ(origWp.x, origWp.y, origWp.z, 1, mat);
		double direction0 = RvMatrixTransformation.getTransformedX(scaledDir.x, scaledDir.y, scaledDir.z, 0, mat);
		double direction1 = RvMatrixTransformation.getTransformedY(scaledDir.x, scaledDir.y, scaledDir.z, 0, mat);
		double direction2 = RvMatrixTransformation.getTransformedZ(scaledDir.x, scaledDir.y, scaledDir.z, 0, mat);
		Point3d basePoint32 = new Point3d(x0, y0, z0);
		Vector3d u0 = new Vector3d(direction0, direction1, direction2);

		List<Pair<Integer, IRvMutableSpatialIndexingRecord>> fragments = new ArrayList<>();

		// The base normal points into the prism, so a base hit is kept only when the ray travels
		// along it, that is from below; the normal is then flipped to face outward and the record
		// moved to world coordinates under key 0.
		IRvMutableSpatialIndexingRecord cr = m_polygonParamInner.getRayCastedSurfaceElement_raw(basePoint32, u0, false, Double.POSITIVE_INFINITY);
		if (cr != null)
		{
			Vector3f norm = cr.getNormal();
			if (norm != null && GeometryUtil.dot(scaledDir, norm) > 0d)
			{
				norm.negate();
				cr.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(norm.x, norm.y, norm.z, 10));
				cr.applyTransform(getTransformationMatrixByRef());
				fragments.add(new Pair<>(0, cr));
			}
		}

		// Each side is ray cast as a rectangle of edge width and local height on its side plane,
		// under key 1+j; degenerate sides with no plane are skipped.
		for (int j = 0; j < nVerts; j++)
		{
			double cj = this.getSideArea(j, true);
			RvCartesianSystem plane = this.getSidePlane(j);
			if (plane == null)
				continue;
			cr = plane.getRayCastedSurfaceElementOnRectangle_raw(basePoint32, u0, below, cj, height);
			if (cr == null)
				continue;
			cr.applyTransform(getTransformationMatrixByRef());
			fragments.add(new Pair<>(1 + j, cr));
		}

		// For the top cap the ray origin is shifted down by the height so the base polygon stands
		// in for the top; a hit is shifted back up before the transform and stored under key n+1.
		basePoint32 = GeometryUtil.offset(basePoint32, m_cartesianInner.axisZ(), -height);

		cr = m_polygonParamInner.getRayCastedSurfaceElement_raw(basePoint32, u0, below, Double.POSITIVE_INFINITY);

		if (cr != null)
		{
			basePoint32 = GeometryUtil.offset(cr.getCoordsD(), m_cartesianInner.axisZ(), height);
			cr.setCoord(basePoint32);
			cr.applyTransform(getTransformationMatrixByRef());
			fragments.add(new Pair<>(nVerts + 1, cr));
		}

		return fragments;
	}

	@Override
	public boolean intersects_raw(RvBoundingBox wal)
	{
		// A zero height defers to the flat outline test.
		if (height == 0d)
			return super.intersects_raw(wal);

		if (m_cartesianInner == null)
			return false;
		if (m_polygonParamInner == null)
			return false;

		// Only the world bounding box is tested, so a box that overlaps the bounds but not the
		// prism still counts as intersecting.
		if (m_BB != null && m_BB.isValid())
			return m_BB.intersects_raw(wal);

		return false;
	}

	/**
	 * Tests whether a point lies inside the extruded prism.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		if (height == 0d)
			return super.contains_raw(x, y, z);

		if (m_cartesianInner == null)
			return false;
		if (m_polygonParamInner == null)
			return false;

		double h = Math.abs(height);

		Mat4f mat = getTransformationMatrixInverseByRef();
		double x0 = RvMatrixTransformation.getTransformedX(x, y, z, 1, mat);
		double y0 = RvMatrixTransformation.getTransformedY(x, y, z, 1, mat);
		double z0 = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mat);

		// Example: with h=2, a local z of 2.5 is outside; a z of 1 goes on to the polygon test on
		// the projection.
		double d = m_cartesianInner.getLocalZ(x0, y0, z0);

		if (d < 0d || d > h)
			return false;

		boolean inPolygon = m_polygonParamInner.containsOrtho(x0, y0, z0);

		return inPolygon;
	}

	/**
	 * Sets the height and notifies the dependent values.
	 *
	 * @param height
	 *            the prism's new height
	 */
	public void setHeight(double height, boolean repaint)
	{
		// With fewer than three vertices the call is ignored.
		boolean tooSmall = this.nbCalculatedVertices() < 3;
		if (tooSmall)
			return;
		// The old values are captured before the change so each event can report what was
		// replaced.
		RvMeasurement<?> hIval = new RvMeasurement<>(UnitOfLength.METRE, this.height);
		RvMeasurement<?> aIval = new RvMeasurement<>(UnitOfLength.METRE, this.area());
		RvMeasurement<?> bIval = new RvMeasurement<>(UnitOfLength.METRE, this.areaUV());
		RvMeasurement<?> vIval = new RvMeasurement<>(UnitOfLength.METRE, this.volume());
		// Same normalisation as setGeometry_DUM: absolute value, geometryEpsilon floor, then
		// division by the scale.
		this.height = (float)Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
		dispatchPropertyChange(ExtPolygonProperty.AREA, aIval);
		dispatchPropertyChange(ExtPolygonProperty.AREAUV, bIval);
		dispatchPropertyChange(ExtPolygonProperty.VOLUME, vIval);
		this.compileAndInformWorld(ExtPolygonProperty.HEIGHT, hIval, true, repaint, repaint);
	}

	/**
	 * Gets the volume of the prism.
	 *
	 * @return the volume in world units
	 */
	public double volume()
	{
		return volume_raw();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double volume_raw()
	{
		// Example: base area 6 and local height 2 at scale 1 give 12.
		double volume =
				getTransformationScale() * Math.abs(height)
				* areaUV();

		return volume;
	}

	/**
	 * Gets the surface area of the prism.
	 *
	 * @see object.obj3d.lines.RvLineItem#area()
	 */
	@Override
	public double area()
	{
		return areaUV_raw();
	}

	/**
	 * Computes the total surface area of the prism: twice the base area plus
	 * the side faces.
	 *
	 * @see object.obj3d.lines.RvLineItem#areaUV_raw()
	 */
	@Override
	public double areaUV_raw()
	{
		// With zero height or no base, the inherited area of the flat outline is returned.
		if (height == 0d || bottomVertices == null)
			return super.areaUV_raw();

		// Example: a 2 by 3 rectangle base with height 4 at scale 1 gives 2*6 + 4*(2+3+2+3) = 52.
		double area = 2 * areaUV();

		double ha = getTransformationScale() * Math.abs(height);

		int nVerts = bottomVertices.size();

		for (int j = 0; j < nVerts; j++)
		{
			Point3f p1 = bottomVertices.get(j);
			Point3f p2 = bottomVertices.get((j + 1) % nVerts);
			double sa = getTransformationScale() * GeometryUtil.distance((tuples.Point3)p1, (tuples.Point3)p2);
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
	public double areaUV()
	{
		// Calls the parent's areaUV_raw directly, since the override here calls areaUV and going
		// through it would recurse.
		return super.areaUV_raw();
	}

	/**
	 * Tests the bottom and top outlines and the vertical edges of the prism.
	 *
	 * @param e
	 *            the intersection test
	 * @return <code>true</code> if the test hits the prism
	 */
	@Override
	public boolean magnetizePickedPoint(RvPickingManager e)
	{
		if (height == 0d)
			return super.magnetizePickedPoint(e);

		// The base outline is tried first, then the top, then each vertical edge; the first
		// success wins. All of them use the display-space lists from calculateInnerFields.
		if (e.magnetizeOnLine(bottomEdges, true))
			return true;

		if (e.magnetizeOnLine(topEdges, true))
			return true;

		for (int j = 0; j < bottomEdges.size(); j++)
			if (e.magnetizeOnSegment(bottomEdges.get(j), topEdges.get(j)))
				return true;

		return false;
	}

	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> tips = super.getHeadersCSV();
		tips.put(LineProperty.NUM_POINTS, RvTranslation.getString(strings[118]));
		tips.put(ExtPolygonProperty.HEIGHT, RvTranslation
				.getString(strings[137]));
		tips.put(ExtPolygonProperty.AREAUV, RvTranslation
				.getString(strings[125]));
		tips.put(ExtPolygonProperty.VOLUME, RvTranslation
				.getString(strings[36]));
		return tips;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> rcl = super.getValuesAsMapStrings();
		RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, nbCalculatedVertices(), rcl);
		// Height is exported in world units.
		RvUtilFormat.addStringMapExport(ExtPolygonProperty.HEIGHT, getHeight(false), rcl);
		RvUtilFormat.addStringMapExport(ExtPolygonProperty.AREAUV, area(), rcl);
		RvUtilFormat.addStringMapExport(ExtPolygonProperty.VOLUME, volume(), rcl);
		return rcl;
	}

	@Override
	public int nbPoints3DHR()
	{
		// One point per vertex on each ring.
		return 2 * nbCalculatedVertices();
	}

	@Override
	public int nbTriangles3DHR()
	{
		// Each cap splits into n-2 triangles and each side quad into two: n=4 gives 2*2 + 2*4 =
		// 12.
		return 2 * (this.nbCalculatedVertices() - 2) + 2 * nbCalculatedVertices();
	}

	@Override
	public int nbPoints3DInShape()
	{
		return 2 * nbCalculatedVertices();
	}

	@Override
	public int nbTriangles3DInShape()
	{
		return 2 * (this.nbCalculatedVertices() - 2) + 2 * nbCalculatedVertices();
	}

	@Override
	public int classId()
	{
		return TYPE_CODE;
	}

	@Override
	public int calculatedVertexIndexToGlobalVertexIndex(int index)
	{
		// Calculated and global vertex numbers are the same for this class, so both conversions
		// are the identity.
		return index;
	}

	@Override
	public int globalVertexIndexToCalculatedVertexIndex(int index)
	{
		return index;
	}

	@Override
	public int selectedCalculatedVertexIndex()
	{
		return this.selectedVertexIndex();
	}

	/**
	 * Gets the selected top face vertex index.
	 * 
	 * @return the top vertex index, otherwise -1.
	 */
	public int selectedTopCalculatedVertexIndex()
	{
		// Example: with 4 base vertices, selected vertex 6 is top row 2, and selected vertex 2 or
		// no selection (-1) gives -1.
		int nVerts = this.bottomVertices.size();
		int selectedIndex = this.selectedVertexIndex();
		if (selectedIndex < nVerts)
			return -1;

		return selectedIndex - nVerts;
	}

	@Override
	public int getHoveredVertexIndex(int xc, int yc, RvCanvas3D vk,
			Point3d positionWp, double range)
	{
		// Both rings are copied into the common system before the screen search.
		Mat4d matG = getInnerToCommonMatrix();

		List<Point3d> baseEdges = getCopyVertices(bottomVertices, matG);
		List<Point3d> topEdges = getCopyVertices(topVertices, matG);
		if (baseEdges == null || topEdges == null)
			return -1;

		int nVerts = baseEdges.size();
		if (nVerts == 0)
			return -1;

		double bestDist = Double.POSITIVE_INFINITY;
		int bestIndex = -1;
		// Each result pairs a ring index with its screen distance; the top wins only if strictly
		// closer and is offset by n.
		Pair<Integer, Double> kvb0 = RvCanvas3DHelper.getHoveredVertexInfo(xc, yc, baseEdges, null, vk, range);
		if (kvb0 != null && kvb0.getValue() < bestDist)
		{
			bestDist = kvb0.getValue();
			bestIndex = kvb0.getKey();
		}
		Pair<Integer, Double> kvb1 = RvCanvas3DHelper.getHoveredVertexInfo(xc, yc, topEdges, null, vk, range);
		if (kvb1 != null && kvb1.getValue() < bestDist)
		{
			bestDist = kvb1.getValue();
			bestIndex = nVerts + kvb1.getKey();
		}
		return bestIndex;
	}

	@Override
	public Point3f getCopyVertex(int index, boolean local)
	{
		List<Point3f> vertices = bottomVertices;
		List<Point3f> vertices2 = topVertices;
		if (vertices == null)
			return null;
		int nVerts = vertices.size();
		if (nVerts == 0)
			return null;

		Point3f point32 = new Point3f();
		// Indices below n read the base and the rest the top; non-local results use a fresh
		// transformation matrix.
		if (index < nVerts)
			point32.set(vertices.get(index));
		else
			point32.set(vertices2.get(index - nVerts));
		if (!local)
			getTransformationMatrix().transform(point32);
		return point32;
	}

	/**
	 * Edges of the prism are not picked by screen position.
	 *
	 * @return always -1
	 */
	@Override
	public int getHoveredEdgeIndex(int xc, int yc, RvCanvas3D vk,
			Point3d s,
			double range)
	{
		return -1;
	}

	@Override
	public int getHoveredFaceIndex(int xc, int yc, RvCanvas3D vk,
			Point3d s,
			double range)
	{
		RvPickRayParam jk = new RvPickRayParam(vk, null, new Point2d(xc, yc),
				getRelatedProject());

		Point3d basePoint32 = jk.eye;
		Vector3d u = jk.clickedDirection;

		// Only cap records, keys 0 and n+1, are considered, and the one nearest the eye wins, so
		// hover reports the bottom, the top or -1.
		List<Pair<Integer, IRvMutableSpatialIndexingRecord>> fragments = collectCandidates(basePoint32, u, true);

		if (CollectionUtil.isEmpty(fragments))
			return -1;

		double distMin = Double.POSITIVE_INFINITY;

		int closestIndex = -1;

		for (Pair<Integer, IRvMutableSpatialIndexingRecord> pair : fragments)
		{
			int fi = pair.getKey();

			if (fi != 0 && fi != nbCalculatedVertices() + 1)
				continue;
			IRvMutableSpatialIndexingRecord od = pair.getValue();

			if (od == null)
				continue;

			double dist = GeometryUtil.distance((tuples.Point3)basePoint32, (tuples.Point3)od.getCoordsD());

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
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager n, RvCanvas3D vk,
			RvPanelActionHelper.RvPanelMouseEvent s, int xCoord, int yCoord, Point3d snapPoint,
			boolean suppressSnap,
			RvLocator ag0)
	{
		// The vertex list is taken before the edit so onVertexChanged can report the old state.
		PropertyList mw = getSelectedList(false);

		RvPickElem dispInfo = this.getSelectedBestElement();
		if (dispInfo == null)
			return false;
		// Only vertices picked in the scene can be dragged.
		if (dispInfo.type != RvPickElem.ElemType.VERTEX
				|| dispInfo.containerType != RvPickElem.ContainerType.SCENE)
			return false;

		int vertexIndex = dispInfo.index;
		if (vertexIndex == -1)
			return false;
		ActionType selectState = n.actionType;

		// The manipulator is loaded once per action; its parameters hold the reference fields
		// insertVertexOnEdge reads.
		RvManipulatorManager.getInstance().loadIfNotDoneYet(selectState, null, this, n.getMouseEvent());
		RvManipulatorParams props = RvManipulatorManager.getInstance().getManipulatorParams();

		// The ray is built from the press point and the current mouse position.
		RvPickRayParam jk = new RvPickRayParam(vk, new Point2d(xCoord, yCoord),
				new Point2d(s.mouseX, s.mouseY),
				getRelatedProject());
		boolean success = resolvePick(vertexIndex, props, jk.eye, jk.clickedDirection, jk.clickedDirectionPivot);
		if (success)
			onVertexChanged(mw);
		return success;
	}

	@Override
	protected void onVertexChanged(PropertyList<Point3f> mw)
	{
		// After the inherited notification, the derived values are announced with null old values.
		super.onVertexChanged(mw);
		for (ExtPolygonProperty s1 : new ExtPolygonProperty[] { ExtPolygonProperty.AREA,
				ExtPolygonProperty.AREAUV, ExtPolygonProperty.VOLUME })
			dispatchPropertyChange((IProperty)s1, (Object)null);
	}

	/**
	 * Drags the picked bottom or top face along the pointer ray.
	 *
	 * @return <code>true</code> if the structure changed
	 */
	@Override
	public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager n,
			RvCanvas3D vk, RvPanelActionHelper.RvPanelMouseEvent s, int xCoord, int yCoord,
			Point3d snapPoint, boolean suppressSnap,
			RvLocator ag0)
	{
		PropertyList mw = getSelectedList(false);

		RvPickElem dispInfo = getSelectedBestElement();
		if (dispInfo == null)
			return false;
		if (dispInfo.type != RvPickElem.ElemType.FACE || dispInfo.containerType != RvPickElem.ContainerType.SCENE)
			return false;

		int vertexIndex = dispInfo.index;
		if (vertexIndex == -1)
			return false;

		/* Only the bottom and the top face can be dragged. */
		boolean capFace = (vertexIndex == 0
				|| vertexIndex == nbCalculatedVertices() + 1);
		if (!capFace)
			return false;

		ActionType selectState = n.actionType;

		RvManipulatorManager.getInstance().loadIfNotDoneYet(selectState, null, this, n.getMouseEvent());
		// The configuration form is used here; moveFace reads the base ring and normal under the
		// same keys getCurrentProperties writes.
		RvConfigurationManager props = RvManipulatorManager.getInstance().getProps();

		RvPickRayParam jk = new RvPickRayParam(vk, new Point2d(xCoord, yCoord),
				new Point2d(s.mouseX, s.mouseY),
				getRelatedProject());
		boolean success = moveFace(vertexIndex, props, jk.eye, jk.clickedDirection, jk.clickedDirectionPivot);

		if (success)
			onVertexChanged(mw);
		return success;
	}

	private boolean resolvePick(int index, RvManipulatorParams values,
			Point3d or,
			Vector3d dirCamEye,
			Vector3d de)
	{
		if (index == -1 || values == null || this.bottomVertices == null)
			return false;

		// The index is folded modulo the base count, so dragging a top vertex moves its base
		// counterpart: with 4 vertices, index 5 moves base vertex 1.
		return insertVertexOnEdge(index % this.bottomVertices.size(), values, or, dirCamEye, de);
	}

	@Override
	public void removeVertex(RvEditContextManager n, int index, boolean repaint)
	{
		// Rectangles and segments refuse removal, and a triangle keeps all three vertices.
		if (!m_bisRectangle && !m_bisSegment && bottomVertices != null)
		{
			int nVerts = bottomVertices.size();
			if (nVerts <= 3)
				return;
			PropertyList mw = getSelectedList(false);
			// A top vertex index maps to the base vertex below it.
			int removed = index % nVerts;
			List<Point3f> vl1 = new ArrayList<>();
			vl1.addAll(bottomVertices);
			vl1.remove(removed);
			// The rebuild keeps holes and height; the list taken before the edit goes out with the
			// vertex table event.
			setGeometry_DUM(vl1, getHolesCopy(true), null, height, true);
			compileAndInformWorld(LineProperty.VERTEX_TABLE, mw, true, false, false);
		}
	}

	@Override
	public void removeEdge(RvEditContextManager n, int index, boolean repaint)
	{
		if (!m_bisRectangle && !m_bisSegment && bottomVertices != null)
		{
			int nVerts = bottomVertices.size();
			if (nVerts <= 3)
				return;
			// Only vertical edges, indices below n, are removed, by dropping their base vertex;
			// bottom and top edges are ignored.
			if (index < nVerts)
				removeVertex(n, index, repaint);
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
			RvManipulatorParams sgSurfaces,
			Point3d or,
			Vector3d dir,
			Vector3d de)
	{
		if (index == -1 || sgSurfaces == null || de == null || dir == null || or == null)
			return false;

		@SuppressWarnings("unchecked")
		List<Point3f> track = (List<Point3f>)sgSurfaces.getReferencePropertyField(strings[142]);

		if (track == null)
			return false;

		int nVerts = track.size();

		if (!m_bisSurface || track.size() < 3)
			return false;

		Vector3d norm0 = (Vector3d)sgSurfaces.getReferencePropertyField(strings[83]);

		if (norm0 == null)
			return false;

		Vector3f up = new Vector3f(norm0);

		Mat4f matGParticular = (Mat4f)sgSurfaces.getReferencePropertyField(strings[141]);

		if (matGParticular == null)
			return false;

		Mat4f mat = (Mat4f)sgSurfaces.getReferencePropertyField(strings[38]);
		if (mat == null)
			return false;

		// Ray origin, ray direction and drag direction are moved into the frame of the reference
		// track.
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

			// A cosine above 0.99, about 8 degrees between drag direction and normal, switches
			// between the two constructions of the first point.
			double cosine = Math.abs(GeometryUtil.dot((tuples.Vector3)de0, (tuples.Vector3)phiAxis));

			Point3d intersection1;
			if (cosine > 0.99)
				intersection1 = GeometryUtil.intersect(rBase, phiAxis, orEye, de0);
			else
				intersection1 = GeometryUtil.closestPoint(orEye, de0, rBase, phiAxis, false);

			Point3d intersection2 = GeometryUtil.intersect(intersection1, phiAxis, orEye, dir0);

			if (intersection1 == null || intersection2 == null)
				return false;

			// The returned entries replace points in a copy of the track, so the move can be
			// checked before it is committed.
			RvConfigurationManager moved = RvLineEigenVertexManager.applyMoveVertex(track, index, new Point3d(intersection2), m_bisRectangle, m_bisSurface, phiAxis, null);
			if (moved == null)
				return false;

			List<Point3f> movedTrack = new ArrayList<>();
			movedTrack.addAll(track);
			for (Object element : moved.getiterableSet())
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)element;
				int movedIndex = (Integer)entry.getKey();
				Point3f movedPoint = (Point3f)entry.getValue();
				if (movedPoint != null && movedIndex != -1)
					movedTrack.set(movedIndex, movedPoint);
			}

			Vector3d normNow = Lists.normal(track);
			Vector3d normNew = Lists.normal(movedTrack);
			// A move that flips the base winding, a non-positive dot product of old and new
			// normals, is refused.
			if (normNow != null && normNew != null && GeometryUtil.dot((tuples.Vector3)normNow, (tuples.Vector3)normNew) > 0d)
			{
				// The target passes through the particular matrix before the vertex manager moves
				// the calculated vertex.
				Point3f target = new Point3f(intersection2);
				matGParticular.transform(target);
				this.m_vertexManagers.moveCalculatedVertex(index, new Point3d(target), getTransformationMatrix(), getTransformationMatrixInverse(), m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner);
				return true;
			}
			return false;
		}

		/* Shifting a base edge. */

		int i0 = index % nVerts;
		int i1 = (i0 + 1) % nVerts;

		Point3f ptp0 = track.get(i0);
		Point3f ptp1 = track.get(i1);

		// The shift axis lies in the base plane, perpendicular to the edge (normal cross edge
		// direction); both ends move by the same signed distance od along it.
		Vector3f phiAxis = GeometryUtil.cross(up, GeometryUtil.direction(ptp0, ptp1));

		Point3d tracing1 = GeometryUtil.intersect(ptp0, phiAxis, orEye, de0);
		double od = GeometryUtil.dot(GeometryUtil.subtract((tuples.Point3)GeometryUtil.closestPoint(orEye, dir0, tracing1, phiAxis, false), (tuples.Point3)tracing1), phiAxis);

		RvLineEigenVertexManager table = this.m_vertexManagers;
		// Each end is first reset with a null point and then given its shifted position, the same
		// two-step setVertex sequence moveFace uses.
		table.setVertex(i0, strings[91],
				(Point3f)null, (Mat4f)null, (String)null);
		Point3f ptp2 = GeometryUtil.offset(ptp0, phiAxis, od);
		this.m_vertexManagers.setVertex(i0, strings[24], ptp2,
				null, null);
		this.m_vertexManagers.setVertex(i1, strings[35],
				(Point3f)null, (Mat4f)null, (String)null);
		Point3f ptp3 = GeometryUtil.offset(ptp1, phiAxis, od);
		this.m_vertexManagers.setVertex(i1, strings[24], ptp3, null, null);
		makeShapeObsolete();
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
			RvConfigurationManager props, Point3d or,
			Vector3d dir,
			Vector3d de)
	{
		if (index == -1 || props == null)
			return false;

		@SuppressWarnings("unchecked")
		List<Point3f> track = (List<Point3f>)props.getConfigurationItem(strings[73]);

		if (track == null || !m_bisSurface || track.size() < 3)
			return false;

		Vector3d conformNorm0 = (Vector3d)props.getConfigurationItem(strings[103]);

		if (conformNorm0 == null)
			return false;

		Vector3f conformNorm = new Vector3f(conformNorm0);

		// t is the reference height, 0 when absent.
		double t = props.getDouble(strings[55], 0.0);

		// Both matrices must be present, but only the second transforms the ray.
		Mat4f mat = (Mat4f)props.getConfigurationItem(strings[7]);
		if (mat == null)
			return false;

		mat = (Mat4f)props.getConfigurationItem(strings[31]);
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

		// The bottom plane passes through the first base point, the top plane through that point
		// offset by t, and a side plane through its first corner with the face normal.
		if ((index == 0))
		{
			pbxN = conformNorm;

			basePoint32 = track.get(0);
		}
		else if (index == track.size() + 1)
		{
			pbxN = conformNorm;

			basePoint32 = GeometryUtil.offset(track.get(0), conformNorm, t);
		}
		else
		{
			List<Point3f> baseSide = getFace(index, true);

			Vector3d sn = Lists.normal(baseSide);
			if (sn == null)
				return false;

			pbxN = new Vector3f(sn);

			pbxN.normalize();

			basePoint32 = baseSide.get(0);
		}

		Point3d intersection1 = GeometryUtil.intersect(basePoint32, pbxN, orEye, de0);

		Point3d intersection2 = GeometryUtil.closestPoint(orEye, dirCamEye, intersection1, pbxN, false);
		if (intersection1 == null || intersection2 == null)
			return false;

		// cpNew is the signed drag distance along the face normal.
		double cpNew = GeometryUtil.dot(GeometryUtil.subtract((tuples.Point3)intersection2, (tuples.Point3)intersection1), pbxN);

		// Dragging the bottom keeps the top in place: t=3 and a drag of 1 move the base up 1 and
		// leave height 2; a drag of 4 clamps the height at geometryEpsilon and moves the base by t
		// minus that.
		if (index == 0)
		{
			double coffset = t - cpNew;

			if (coffset < RvAlgoSettings.geometryEpsilon)
			{
				coffset = RvAlgoSettings.geometryEpsilon;

				cpNew = t - coffset;
			}

			List<Point3f> baseRing = new ArrayList<>();

			for (int j = 0; j < track.size(); j++)
			{
				Point3f point32 = track.get(j);

				point32 = GeometryUtil.offset(point32, conformNorm, cpNew);

				baseRing.add(point32);
			}

			setGeometry_DUM(baseRing, getHolesCopy(true), null, coffset, true);

			return true;
		}

		// Dragging the top changes only the height: t=3 and a drag of -1 give 2, floored at
		// geometryEpsilon.
		if (index == track.size() + 1)
		{
			double toffset = t + cpNew;
			if (toffset < RvAlgoSettings.geometryEpsilon)
				toffset = RvAlgoSettings.geometryEpsilon;

			setGeometry_DUM(track, getHolesCopy(true), null, toffset, true);

			return true;
		}

		// Side faces map through the reversed order of getSideVertices: with 4 vertices, face 1
		// moves base vertices 3 and 2.
		int i0 = index - 1;

		int nVerts = track.size();

		List<Integer> il1 = indexRange(nVerts);

		int j0 = il1.get(i0);
		int j1 = il1.get((i0 + 1) % nVerts);

		Point3f ptp0 = track.get(j0);
		Point3f ptp1 = track.get(j1);

		Point3f ptp2 = GeometryUtil.offset(ptp0, pbxN, cpNew);
		Point3f ptp3 = GeometryUtil.offset(ptp1, pbxN, cpNew);

		List<Point3f> vl1 = new ArrayList<>();

		vl1.addAll(track);

		vl1.set(j0, ptp2);
		vl1.set(j1, ptp3);

		Vector3d normNow = Lists.normal(track);
		Vector3d normNew = Lists.normal(vl1);

		if (normNow == null || normNew == null)
			return false;

		// As for vertex moves, a side shift that flips the base winding is refused.
		double orientation0 = GeometryUtil.dot((tuples.Vector3)normNow, (tuples.Vector3)normNew);

		if (orientation0 <= 0d)
			return false;

		RvLineEigenVertexManager table = this.m_vertexManagers;
		table.setVertex(j0, strings[35], (Point3f)null, (Mat4f)null, (String)null);
		this.m_vertexManagers.setVertex(j0, strings[24], ptp2, null, null);

		this.m_vertexManagers.setVertex(j1, strings[35], (Point3f)null, (Mat4f)null, (String)null);
		this.m_vertexManagers.setVertex(j1, strings[24], ptp3, null, null);
		makeShapeObsolete();
		return true;
	}

	@Override
	public RvConfigurationManager getCurrentProperties()
	{
		RvConfigurationManager props = super.getCurrentProperties();
		List<Point3f> vCots1 = bottomVertices;
		List<Point3f> vCots2 = topVertices;
		if (CollectionUtil.isEmpty(vCots1)
				|| CollectionUtil.isEmpty(vCots2))
			return props;
		
		// Independent copies of both rings, the inner normal and the absolute local height are
		// stored, giving the drag code a reference state unaffected by later edits.
		Vector3d up = new Vector3d(m_cartesianInner.axisZ());

		int nVerts = vCots1.size();

		List<Point3f> topVl = new ArrayList<>();
		
		List<Point3f> baseVl = new ArrayList<>();

		for (int j = 0; j < nVerts; j++)
		{
			baseVl.add(new Point3f(vCots1.get(j)));
			topVl.add(new Point3f(vCots2.get(j)));
		}
		
		
		props.setConfigurationItem(strings[73], baseVl);
		props.setConfigurationItem(strings[108], topVl);
		props.setConfigurationItem(strings[103], up);
		props.setConfigurationItem(strings[120], Math.abs(height));
		props = withBoundingBox(props);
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
		// Indices below n give vertical edges, up to 2n-1 bottom edges and the rest top edges;
		// e.g. with 4 vertices, edge 7 joins base 3 to base 0.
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
			Mat4f mat = getTransformationMatrix();
			mat.transform(e[0]);
			mat.transform(e[1]);
		}
		return e;
	}

	@Override
	public List<Point3f> getFace(int index, boolean local)
	{
		if (!m_bisSurface)
			return null;
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;
		if (vl1 == null || vl1.size() < 3)
			return null;
		if (vl2 == null || vl2.size() < 3)
			return null;

		int nVerts = vl1.size();

		// With 4 base vertices, 0 is the bottom, 1 to 4 the sides and 5 the top; any other index
		// gives null.
		if (index < 0 || index > nVerts + 1)
			return null;

		Mat4f mat = getTransformationMatrixByRef();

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
	public void drawOverlay(RvCanvas3D vk, Graphics2D g2)
	{
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;

		if (CollectionUtil.isEmpty(vl1) || CollectionUtil.isEmpty(vl2))
		{
			super.drawOverlay(vk, g2);
			return;
		}
		RvSelectionManager context = RvSelectionManager.getCurrent();
		// Editable items draw handles in the basis colour on the selected-vertex colour, others
		// white on dark grey.
		boolean selected = isCurrentlyEditable(vk.panel(), false, true);
		Color selColor = RvCanvas3D.getPointColor2D(ElementStatus.SELECTED_VERTEX, "", this.getBasisColor(),
				null,
				vk);
		Color recordBackColor = Color.DARK_GRAY;
		Color textColor = Color.WHITE;
		if (selected)
		{
			textColor = this.getBasisColor();
			recordBackColor = selColor;
		}
		int selIndex = this.selectedVertexIndex();

		int nVerts = bottomVertices.size();

		Point3d sp1 = new Point3d();

		Point3d sp2 = new Point3d();

		RvEditContextManager n = RvEditContextManager.getCurrent();

		// Handles appear only for a selected item with more than one vertex and are hidden while
		// the mouse is dragged.
		if (this.isSelected() && this.nbCalculatedVertices() > 1)
		{
			if (!n.mouseIsDragged)
			{
				for (int j = 0; j < nVerts; j++)
				{
					Point3d p1 = bottomEdges.get(j);

					// The selected handle doubles to 12 pixels; top handles compare against j+n
					// since top vertices follow the base.
					if (j != selIndex)
						RvUtilJava2D.drawCircleVertex(
								p1, 6, vk, g2, textColor,
								recordBackColor, true, true, RvDisplay3DManager.fillComposite);
					else
						RvUtilJava2D.drawCircleVertex(
								p1, 12, vk, g2, textColor,
								recordBackColor, true, true,
								RvDisplay3DManager.fillCompositeSelected);
				}
				for (int j = 0; j < nVerts; j++)
				{
					Point3d p1 = topEdges.get(j);

					if (j + nVerts != selIndex)
						RvUtilJava2D.drawCircleVertex(
								p1, 6, vk, g2, textColor, recordBackColor,
								true, true, RvDisplay3DManager.fillComposite);
					else
						RvUtilJava2D.drawCircleVertex(
								p1, 12, vk, g2, textColor, recordBackColor,
								true, true, RvDisplay3DManager.fillCompositeSelected);
				}
			}

			// For a rectangle, only the two base edges meeting at the base corner nearest the
			// camera are labelled, (tableIndex+3)%4 being the previous corner, plus the vertical
			// edge at the top corner nearest the camera.
			if (m_bisRectangle)
			{
				if (nVerts == 4)
				{
					sp1 = vk.getCameraCoordinates(null);

					int tableIndex = -1;

					double distMin = Double.POSITIVE_INFINITY;

					for (int j = 0; j < nVerts; j++)
					{
						double dist = GeometryUtil.distance(sp1, (tuples.Point3)bottomEdges.get(j));
						if (dist < distMin)
						{
							distMin = dist;
							tableIndex = j;
						}
					}

					sp2 = bottomEdges.get(tableIndex);

					RvUtilJava2D.drawDistanceInfo(sp2, bottomEdges.get((tableIndex + 1)
							% nVerts), 0.01, Color.WHITE, vk, g2);
					RvUtilJava2D.drawDistanceInfo(sp2, bottomEdges.get((tableIndex + 3)
							% nVerts), 0.01, Color.WHITE, vk, g2);

					int minIndex = -1;
					distMin = Double.POSITIVE_INFINITY;
					for (int j = 0; j < nVerts; j++)
					{
						double dist = GeometryUtil.distance(sp1, (tuples.Point3)topEdges.get(j));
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

						RvUtilJava2D.drawDistanceInfo(sp2, sp1, 0.01, Color.cyan, vk, g2);

					}
				}
			}
			else
			{
				// Otherwise every open base edge is labelled, and the closing edge only when
				// m_bCloseLine is set.
				for (int j = 0; j < nVerts - 1; j++)
				{
					sp2 = bottomEdges.get(j);
					sp1 = bottomEdges.get((j + 1) % nVerts);
					RvUtilJava2D.drawDistanceInfo(
							sp2, sp1, 0.01, Color.WHITE,
							vk, g2);
				}

				if (m_bCloseLine)
				{
					sp2 = bottomEdges.get(nVerts - 1);
					sp1 = bottomEdges.get(0);
					RvUtilJava2D.drawDistanceInfo(
							sp2, sp1,
							0.01, Color.WHITE, vk, g2);
				}
			}

			if (this.selectedVertexIndex() != -1)
				RvUtilJava2D.drawCoordinatesInfo(
						getCopyVertexInCommonSystem(selectedVertexIndex()), null, context.getCopyCurrentCoordinateSystem(),
						paramDraw2D(ElementStatus.SELECTED), vk,
						g2);
		}

		super.superDrawOverlay(vk, g2);
	}

	@Override
	public int getPrimitiveTypeRVM()
	{
		// The rectangle path pairs with the dimension line built in stringForExportRVM_Specific
		// and the centred matrix from getCartesianForExportRVM; other prisms go through the full
		// transformation and a mesh.
		if (!m_bisSurface)
			return -1;
		if (!m_bisRectangle)
			return 11;
		return 2;
	}

	@Override
	public Mat4f getCartesianForExportRVM()
	{
		if (!m_bisSurface)
			return null;
		if (!m_bisRectangle)
			return getTransformationMatrix();
		// A copy of the inner plane is moved to the bounding box centre, so the box is placed by
		// its centre rather than by a corner.
		RvCartesianSystem plane = new RvCartesianSystem();
		Point3d center = getBoundingBox().center();
		if (center == null)
			return null;
		plane.set(m_cartesianInner);
		plane.setOrigin((Tuple3d)center);
		return plane.getTransformationMatrix();
	}

	@Override
	public List<String> stringForExportRVM_Specific()
	{
		if (!m_bisSurface)
			return null;

		List<String> buffer = new ArrayList<>();

		if (m_bisRectangle)
		{
			// Dimensions are multiplied by 1000, e.g. a world height of 2.5 becomes 2500, and
			// formatted with the US locale so the decimal separator is a dot.
			double d1 = getDimensionU(false) * 1000f;
			double d2 = getDimensionV(false) * 1000f;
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
		// Non-rectangular prisms export through a mesh clone; without one the list stays empty.
		RvMeshItem g = cloneAsMesh(false);

		if (g != null)
			buffer = g.stringForExportRVM_Specific();
		return buffer;
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters out)
	{
		super.writeBinarySpecificData(out);
		try
		{
			// A presence flag precedes the height; readBinarySpecificData reads them in this
			// order, so both must change together.
			out.getDataOut().writeBoolean(true);
			out.getDataOut().writeFloat(this.height);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream in, String projectHome,
			String projectModificationCode)
	{
		super.readBinarySpecificData(in, projectHome, projectModificationCode);

		try
		{
			// The height starts at 0, so a missing value leaves 0, which calculateInnerFields then
			// raises to geometryEpsilon over the scale.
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
			centralize();
			calculateInnerFields();
			return true;
		}
		catch (Exception e)
		{
			// A read failure is logged at debug level and reported as false.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean allocateTexCoords, boolean computeUVs, double t1, int tableSize,
			double minAngle, boolean wireframe, boolean derivedFromSubclass)
	{
		List<Point3f> vl1 = bottomVertices;
		List<Point3f> vl2 = topVertices;

		if (vl1 == null || vl1.size() < 3)
			return null;

		if (vl2 == null || vl2.size() < 3)
			return null;

		if (m_cartesianInner == null)
			return null;

		String label = getRelatedDE() != null ? getRelatedDE().DEDirectory() : "";

		RvSpatialIndexingHelper store = getRelatedProject() != null
				&& getRelatedProject().getMainAcquisitionCampaign() != null
						? getRelatedProject().getMainAcquisitionCampaign().spatialIndexingHelper()
						: null;

		int nVerts = vl1.size();

		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);

		// Vertices 0 to n-1 are the base and n to 2n-1 the top, kept local with the transformation
		// attached to the mesh.
		mesh.tabVerticesLocal = new Point3d[2 * nVerts];

		int ti = 0;

		if (allocateTexCoords)
			mesh.tabTextureCoordinates = new TexCoord2f[2 * nVerts + 4 * nVerts];

		Mat4f mat = getTransformationMatrixByRef();

		mesh.setTransformationMatrix(new Mat4d(mat));

		for (int j = 0; j < nVerts; j++)
		{
			Point3f basePos = vl1.get(j);

			mesh.tabVerticesLocal[j] = new Point3d((Tuple3f)basePos);

			Point3f topPos = vl2.get(j);

			mesh.tabVerticesLocal[nVerts + j] = new Point3d((Tuple3f)topPos);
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
		mesh.indexedGroups = new ArrayList<>();

		RvIndexedGroup faceRing = new RvIndexedGroup("");

		mesh.indexedGroups.add(faceRing);

		// Side quads run from j=n-1 down; each lists base j, base j+1, top j+1, top j, e.g. n=4
		// and j=3 give 3, 0, 4, 7.
		for (int j = nVerts - 1; j >= 0; j--)
		{
			RvIndexedFace trackij = new RvIndexedFace();

			faceRing.addFace(trackij);

			trackij.addVertexIndex(j);
			trackij.addVertexIndex((j + 1) % nVerts);
			trackij.addVertexIndex(nVerts + ((j + 1) % nVerts));
			trackij.addVertexIndex(nVerts + j);
		}

		/* The top face. */

		RvIndexedFace gridIndexList = new RvIndexedFace();

		faceRing.addFace(gridIndexList);

		for (int j = 0; j < nVerts; j++)
			gridIndexList.addVertexIndex(nVerts + j);

		/* The bottom face in reverse order. */

		gridIndexList = new RvIndexedFace();

		faceRing.addFace(gridIndexList);

		// The bottom is listed in reverse of the top so the two caps wind in opposite directions.
		for (int j = 0; j < nVerts; j++)
			gridIndexList.addVertexIndex(nVerts - 1 - j);

		if (computeUVs)
		{
			// Each face is textured in turn, with ti carrying the running texture index from one
			// face to the next.
			for (RvIndexedFace gil : faceRing.faces)
				ti = mesh.createAndApplyTextureToFace(gil, getRelatedProject(), label, strings[129] + String.valueOf(Rvlog.setStartTimeStamp()),
						ti, store, computeUVs, t1, minAngle, tableSize, false, null);
		}

		mesh.compile();

		return mesh;
	}

	@Override
	public boolean isCapableOCL()
	{
		return true;
	}

	@Override
	public boolean canDemolish()
	{
		return true;
	}

	@Override
	public boolean canClip()
	{
		return true;
	}

	@Override
	public int getItemSizeInnerOCL()
	{
		List<Point3f> vCots = bottomVertices;
		if (CollectionUtil.isEmpty(vCots))
			return 0;
		int nVerts = vCots.size();

		// Must match serializeInnerOCL: one slot for the height, two cap polygons of 17 + 7k, and
		// n side quads at 45 each, the same pattern with k=4; e.g. n=4 gives 1 + 90 + 180 = 271.
		int bVal = 1 + 2 * (17 + 7 * nVerts) + nVerts * 45;

		return bVal;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer)
	{
		List<Point3f> vCots = bottomVertices;
		int nVerts = vCots.size();
		RvAlgoPolygonParameters hull = new RvAlgoPolygonParameters(vCots, false);

		// An invalid base writes nothing and returns false.
		if (!hull.isValid())
			return false;

		// The absolute height goes first, then base, top and each side quad in getSideVertices
		// order.
		buffer.putFloat(Math.abs(height));

		RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buffer, vCots);
		RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buffer, topVertices);

		for (int j = 0; j < nVerts; j++)
		{
			List<Point3f> vl = getSideVertices(j, true);
			RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buffer, vl);
		}

		return true;
	}

	public static String getGPUCode_Contains_kernel()
	{
		// The containment routine's lines come first, then the kernel lines, joined with newlines;
		// the empty entries become blank lines.
		List<String> ls = new ArrayList<>();
		ls.addAll(getGPUCode_ContainsMethod());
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
		return String.join("\n", ls);
	}

	public static List<String> getGPUCode_ContainsMethod()
	{
		// Source lines are taken from the text table in a fixed order, with empty strings as blank
		// lines.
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

	public static List<String> getGPUCode_IntersectsHalfLineMethod()
	{
		// Builds another routine's source lines the same way and returns them as a list for the
		// caller to combine.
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
	public Mat4f getLocalToWorldTransformationMatrix()
	{
		// Set by calculateInnerFields from the matrices derived from the inner box.
		return m_localToWorldTransformationMatrix;
	}

	@Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f matG)
	{
		// The inverse is recomputed from the new matrix, and the item is then transformed by
		// local-to-world times the centring matrix from calculateInnerFields.
		this.m_localToWorldTransformationMatrix.set(matG);
		this.m_calculatedLocalToWorldTransformationMatrixInverse.set(this.m_localToWorldTransformationMatrix);
		this.m_calculatedLocalToWorldTransformationMatrixInverse.invert();
		Mat4f mw = new Mat4f(this.m_localToWorldTransformationMatrix);
		mw.mul(m_centricAdaptor);
		this.applyTransform(mw);
	}

	@Override
	public boolean canBeExtruded()
	{
		// This item is already a volume, so it does not offer extrusion.
		return false;
	}
}
