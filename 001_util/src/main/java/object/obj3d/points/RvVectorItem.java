/*
 * Represents a 3D vector as a transformation matrix plus a magnitude. The matrix origin is the
 * start point (the center) and the Z axis of the inner Cartesian system is the direction, so the
 * displacement is that axis scaled by the magnitude. State is loaded and saved as tagged text
 * lines ("TAG:: value") or as a binary stream. The binary stream has a "light" layout (matrix,
 * then magnitude) and a full layout that puts the locator name first. Both readers finish in
 * setPositionAndOrientation, which places the center at the matrix origin and installs the matrix.
 * Edits through VectorProperty go to the setters and then to compileAndInformWorld.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

/**
 * A vector defined by its 'displacement'
 *        ^
 *        |
 * pt1 ------- pt2
 */
public class RvVectorItem extends RvPointBaseItem {
	
	/**
	 * Class identifier returned by classId().
	 */
	public static final int classId = 3205;
	/**
	 * Segment counts passed to the arrow geometry for the rod and for the head.
	 */
	private static final int nbSubdivRod = 6;
	private static final int nbSubdivHead = 12;
	
	/** how many clicks needed to create this item **/
	protected final static int nbClicksNeededForCreation = 1;
	
	/**
	 * Incremented once per incrementNbClicks call.
	 */
	protected int m_nbClicks = 0;

	/** The magnitude of this vector */
	protected float m_fMagnitude = 1.0f;

	
	/**
	 * Stays 0 until calculateInnerFields copies the magnitude into it; getManipulatorSize returns
	 * it.
	 */
	protected float m_manipulatorSize;

	@Deprecated
	public RvVectorItem() {
		super();
	}
	public RvVectorItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}


	@Override
	public Object createGeometryInstance() {
		// The arrow length is the magnitude at the moment the geometry is built.
		Object geometry = RvGeometryManager.createArrowGeometry(getMagnitude(), nbSubdivRod, nbSubdivHead);
		return geometry;
	}

	@Override
	public void calculateInnerFields() {
		// An invalid item keeps its previous bounding boxes and manipulator size.
		if (!m_isValid)
			return;
			
		super.setTransformationMatrix_DUM(getTransformationMatrix());
		
		// Each box holds one point: the local origin in inner coordinates and the center in outer
		// coordinates.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		m_innerBB.add(0.0, 0.0, 0.0);
		m_BB.add(getCenter());
		
		m_manipulatorSize = m_fMagnitude;

		updateModelOctreeLink();
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {

		// Starts as identity, so any axis or translation tag that is absent keeps its identity
		// value.
		Matrices.Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		boolean bInProjectNativeSystem = false; // not used yet
		for (String line : lines) {
			// "MAGNITUDE:: 2.5" splits into "MAGNITUDE" and " 2.5", which is then trimmed and
			// parsed to 2.5. A line without "::", or with more than one, gets empty data, and an
			// empty MAGNITUDE throws NumberFormatException out of this method.
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = (tmpSplit.length == 2) ? tmpSplit[1] : "";
			// Tags not listed below match no case and are ignored.
			switch (tag)
			{
				case "MAGNITUDE":
					m_fMagnitude = Float.parseFloat(dataStr.trim());
					break;
				case "COORD NATIVE":
					bInProjectNativeSystem = ("1".equals(dataStr.trim()));
					break;
				case "VERTEX ATTACHED LOCATOR":
				case "VERTEX LOCATOR NAME":
					m_srcLocatorName = dataStr.trim();
					break;
				case "AXIS X":
				case "AXIS Y":
				case "AXIS Z":
				case "TRANSLATION":
					// Each axis or translation line passes its split tokens to feedMatrix, which
					// fills the matching part of the same matrix.
					RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					break;
			}
		}

		// Center and matrix must be set before calculateInnerFields, because that method reads
		// both.
		setPositionAndOrientation(mtx);

		calculateInnerFields();

		setFullyCreated(true);

	}
	
	private void setPositionAndOrientation(Matrices.Mat4f mtx) {
		Points.Point3f position = new Points.Point3f();
		// Transforming the origin (0,0,0) by the matrix yields its translation part, which becomes
		// the center.
		mtx.transform(position);
		setCenter_raw(position, false);
		setTransformationMatrix(mtx);
	}

	/**
	 *
	 * @return null if the object is not valid, else described data as a list of lines
	 */
	@Override
	public List<String> getMyInnerDescription() {

		List<String> lines = new ArrayList<>();
		if (!m_isValid)
			return null;

		// These tags match the ones parsed in instantiateInnerFieldsWithThisDescription, so the
		// output can be read back; for example, magnitude 2.5 is written as "MAGNITUDE:: 2.5".
		lines.add("COORD NATIVE:: 1");
		lines.add("VERTEX ATTACHED LOCATOR:: " + m_srcLocatorName);
		lines.add(RvMatrixTransformation.getMatrixDescription(getTransformationMatrix()));
		lines.add("MAGNITUDE:: " + getMagnitude());
		
		return lines;
	}

	@Override
	public int classId() {
		return classId;
	}
	
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		
		// The center columns use the Pt1 keys and the displacement columns use the Pt2 keys,
		// matching the tip values written by getValuesAsMapStrings.
		vHeaders.put(RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.Pt1X"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.Pt1Y"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.Pt1Z"));
		vHeaders.put(VectorProperty.DISPLACEMENT_X, RvTranslation.getString("Items.ttc.Pt2X"));
		vHeaders.put(VectorProperty.DISPLACEMENT_Y, RvTranslation.getString("Items.ttc.Pt2Y"));
		vHeaders.put(VectorProperty.DISPLACEMENT_Z, RvTranslation.getString("Items.ttc.Pt2Z"));
		
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		
		if (!m_isValid)
			return vValues;
		
		addCenterToLineCSV(vValues);
		// For center (1,2,3), direction (0,0,1) and magnitude 2, the tip is (1,2,5) before
		// conversion.
		Points.Point3f pMotor = getCenter();
		pMotor.add(getDisplacement());
		
		// The displacement columns hold the second point, the tip (center plus displacement),
		// converted to real coordinates in the current coordinate system.
		Points.Point3d towardsReal = IRvProject.fromProjectDataToDestReal(pMotor.toPoint3d(), this.getRelatedProject(), RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());
		
		RvUtilFormat.addStringMapExport(VectorProperty.DISPLACEMENT_X, towardsReal.x, vValues);
		RvUtilFormat.addStringMapExport(VectorProperty.DISPLACEMENT_Y, towardsReal.y, vValues);
		RvUtilFormat.addStringMapExport(VectorProperty.DISPLACEMENT_Z, towardsReal.z, vValues);
		
		return vValues;
	}
	
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {

		String formatVersion = params.getVersionIdSanitized();
		DataOutputStream dataOut = params.getDataOut();

		// Light layout: matrix, then float magnitude. Full layout: UTF locator name, matrix,
		// float. readBinarySpecificData expects this same order.
		if (params.getFormat().equals("light")) {
			try {
				RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
				dataOut.writeFloat(m_fMagnitude);
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}

		} else {
			RvLocator locator = null;

			try {
				// writeUTF throws NullPointerException on null, so a missing name is written as an
				// empty string.
				dataOut.writeUTF((m_srcLocatorName != null) ? m_srcLocatorName : "");
				switch (formatVersion) {
					case "v1.0":
					case "v1.1":
					case "v1.2":
						RvSiteStructure siteStructure = getRelatedSiteStructure();
						locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;
						break;
					case "v1.3":
					default:
						locator = null;
						break;
				}

				RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
				dataOut.writeFloat(m_fMagnitude);
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}

		}
	}
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// A null version defaults to "V1.0"; trimming and lowering turn " V1.2 " into "v1.2" so it
		// matches the cases below.
		String formatVersion = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();
		float fMagnitude = 0;

		RvLocator locator = null;
		boolean bOk = false;
		Matrices.Mat4f mtx = null;

		// A null format takes the full layout.
		if (format != null && format.equals("light")) {
			try {
				mtx = RvMatrixTransformation.readBinary(dis, false);
				fMagnitude = dis.readFloat();
				bOk = true;
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		} else {
			String locname = null;

			try {
				locname = dis.readUTF();
				locator = null;
				switch (formatVersion) {
					case "v1.0":
					case "v1.1":
					case "v1.2":
						// Only v1.0 to v1.2 keep the stored locator name; v1.3 and other versions
						// read it to advance the stream, then drop it.
						m_srcLocatorName = locname;
						break;
					case "v1.3":
					default:
						locator = null;
						break;
				}
				mtx = RvMatrixTransformation.readBinary(dis, false);
				fMagnitude = dis.readFloat();
				bOk = true;
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		// On a failed read no field is assigned, so the item keeps its earlier state even though
		// the stream may be partly consumed.
		if (bOk) {
			m_fMagnitude = fMagnitude;
			setPositionAndOrientation(mtx);
			setFullyCreated(true);
		}
		return bOk;
	}
	
	
	
	/**  Some specific operations **/

	public Vectors.Vector3f getDirection() {
		// Direction is the Z axis of the system returned by getUnitScaledInnerCartesianSystem,
		// independent of the magnitude.
		RvCartesianSystem cs = getUnitScaledInnerCartesianSystem();
		return new Vectors.Vector3f(cs.axisZ());
	}
	public void setDirection(Vector3 newValue) {
		RvCartesianSystem cs = getUnitScaledInnerCartesianSystem();
		cs.setVerticalAxis(newValue, true);
		// The edited system's whole matrix replaces the item's matrix.
		setTransformationMatrix(cs.getTransformationMatrix());
	}
	
	
	/* @return The magnitude */
	public float getMagnitude() { return m_fMagnitude; }
	/** 
	 * @param fMagnitude The magnitude 
	 * @param bFireEvents not used, the direction and displacement changes are always dispatched
	 */
	public void setMagnitude(double fMagnitude, boolean bFireEvents) {
		
		// Old values are captured before the change so the events carry them; for example, with
		// direction (0,0,1) and magnitude 1 raised to 3, the displacement event carries (0,0,1).
		Vectors.Vector3f oldDisp =getDisplacement();
		Vectors.Vector3f oldDir = getDirection();
		m_fMagnitude = (float) fMagnitude;
		
		dispatchPropertyChange(VectorProperty.DIRECTION_UNIT, oldDir);
		dispatchPropertyChange(VectorProperty.DISPLACEMENT, oldDisp);
		
	}
	
	
	public Vectors.Vector3f getDisplacement() {
			Vectors.Vector3f dir = getDirection();
			dir.scale(m_fMagnitude);
			return dir;
	}
	public void setDisplacement(Vectors.Vector3f vDisp) {
			// The magnitude is taken before normalize, because normalize changes vDisp in place.
			// For (3,0,4) the magnitude is 5 and the direction is (0.6,0,0.8), and the caller's
			// vector ends up as (0.6,0,0.8).
			setMagnitude(vDisp.length(), false);
			vDisp.normalize();
			setDirection(vDisp);
	}

	
	
	
	
	

	/**
	 * The three per-axis constants appear in CSV export; getValue and setValueDirect send them to
	 * their default branch, which logs an error.
	 */
	public static enum VectorProperty implements IProperty {
		MAGNITUDE(TypeField.SCALE),
		DIRECTION_UNIT(TypeField.DIRECTION3),
		DISPLACEMENT(TypeField.DISPLACEMENT3),
		
		DISPLACEMENT_X(TypeField.LENGTH),
		DISPLACEMENT_Y(TypeField.LENGTH),
		DISPLACEMENT_Z(TypeField.LENGTH),
		;
		
		private TypeField m_typeField;
		
		private VectorProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	};
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Vector properties follow the parent's properties in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(VectorProperty.values()));	
	}
	@Override
	public Object getValue(IProperty prop) {
		// as() yields null for properties that are not VectorProperty, and those go to the parent.
		VectorProperty vectorProp = prop.as(VectorProperty.class);
		if(vectorProp == null) {
			return super.getValue(prop); 
		}
		switch (vectorProp) {
		case MAGNITUDE: return getMagnitude();
		case DIRECTION_UNIT: return getDirection();
		case DISPLACEMENT: return getDisplacement();
		default: Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")"); return null;
		}
		
	}
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		VectorProperty vectorProp = prop.as(VectorProperty.class);
		if(vectorProp == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		// Captured before the change so compileAndInformWorld receives the previous value.
		Object oldValue = getValue(prop);
		switch (vectorProp) {
		case MAGNITUDE: 
			// A value of the wrong type returns false with no change and no notification.
			// DISPLACEMENT needs a Vectors.Vector3f, while DIRECTION_UNIT accepts any Vector3.
			if(newValue instanceof Number) {
				setMagnitude(((Number)newValue).doubleValue (), bFireEvents); 
				break;
			}
			return false;
		case DIRECTION_UNIT: 
			if(newValue instanceof Vector3) { 
				setDirection((Vector3)newValue);
				break;
			}
			return false;
		case DISPLACEMENT: 
			if(newValue instanceof Vectors.Vector3f) { 
				setDisplacement((Vectors.Vector3f)newValue);
				break;
		}
			return false;
		default: 
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")"); 
			return false;
		}
		// bFireEvents is passed for both notification flags.
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
		
	}


	@Override
	public void resumeGhostMode() {
		
	}

	@Override
	public void incrementNbClicks() {
		m_nbClicks++;
	}

	/** Tells whether the current state needs a point of the cloud
	*
	* @param editContextManager
	* @param srcCanvas
	* @return false if some manipulator is active
	*/
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// With no manager, a point of the cloud is always required.
		if (editContextManager != null && editContextManager.isSomeManipulatorActive())
			return false;
		else return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Needs a selected vertex and a valid item. The clicked point, converted from common to
		// project data coordinates, becomes the new center, which moves the whole vector.
		int selInd = selectedVertexIndex();
		if (selInd == -1)
			return false;

		if (!m_isValid)
			return false;

		Points.Point3d pt = IRvProject.common2Data(clickedPoint, getRelatedProject());
		setValueDirect(RvDEItem.ItemProperty.CENTER, pt, false);
		return true;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		// Not Implemented
	}

	@Override
	public String type() {
		return "Vector";
	}
	
	/**
	 * A vector item reports zero points and triangles for both the HR and shape counts.
	 */
	@Override
	public int nbPoints3DHR() { return 0; }
	@Override
	public int nbTriangles3DHR() { return 0; }
	@Override
	public int nbPoints3DInShape() { return 0; }
	@Override
	public int nbTriangles3DInShape() { return 0; }
	@Override
	public float getManipulatorSize() { return m_manipulatorSize; }
	
	
	
	@Override
	public Vectors.Vector3f getMainAxis(boolean bCommon) {

		// The axis is in data coordinates; when bCommon is set, it is transformed by the project's
		// data-to-common matrix if both the project and the matrix are present.
		Vectors.Vector3f axis = getDirection();

		RvProject project = getRelatedProject();

		if (bCommon && project != null) {
			Matrices.Mat4d mat = project.getMatDataToCommon(false);
			if (mat != null) {
				mat.transform(axis);
			}
		}

		return axis;
	}
	

}
