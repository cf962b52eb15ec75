/*
 * Describes a pivot point attached to a transformable item: an id, a type, a name and comment,
 * some flags, and a float position stored either in the item's inner coordinates or in data
 * coordinates. The getPositionInDataSystem and getPositionInner methods return a copy of that
 * position, multiplied by the item's forward or inverse matrix only when the stored system differs
 * from the one asked for. Pivots round-trip through a semicolon-separated text form with
 * toStringSerialize and fromString. The drawOverlay overloads chain from item-based to
 * position-based to camera-based forms; the last one picks the colour and radius and draws a
 * circle when the point passes a visibility test.
 */
package app.deitem;

import algo.IRvTransformable;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;

public class RvPivot {
	/**
	 * Only USER_DEFINED makes isEditable return true and only DEFAULT makes isDefault return true;
	 * USER_DEFINED also gets the dark grey fill when drawn unselected.
	 */
	public enum TypePivot {
		DEFAULT,
		STRUCTURE,
		VERTEX,
		USER_DEFINED,
	}
	/**
	 * Ids of the three standard pivots, which getStandardPivotName maps to translated names; any
	 * other id, including PIVOT_ID_USER_DEFINED, yields null there.
	 */
	public static final long PIVOT_ID_ORIGIN = 1;
	public static final long PIVOT_ID_CENTER = 2;
	public static final long PIVOT_ID_BOTTOM = 3;
	public static final long PIVOT_ID_USER_DEFINED = 100;
	
	public static final RvTranslation PIVOT_NAME_ORIGIN = new RvTranslation("PM_RvDEItem.ttc.pivotOrigin");
	public static final RvTranslation PIVOT_COMMENT_ORIGIN = new RvTranslation("PM_RvDEItem.ttc.pivotOrigin.tooltip");
	public static final RvTranslation PIVOT_NAME_CENTER = new RvTranslation("PM_RvDEItem.ttc.pivotCenter");
	public static final RvTranslation PIVOT_COMMENT_CENTER = new RvTranslation("PM_RvDEItem.ttc.pivotCenter.tooltip");
	public static final RvTranslation PIVOT_NAME_BOTTOM = new RvTranslation("PM_RvDEItem.ttc.pivotBottom");
	public static final RvTranslation PIVOT_COMMENT_BOTTOM = new RvTranslation("PM_RvDEItem.ttc.pivotBottom.tooltip");
	
	public static final boolean SETTING_WITH_AXIS = false;
	
	public static final Color colUserDefined = Color.DARK_GRAY;
	
	/**
	 * Drawing style for unselected pivots; drawOverlay switches to the _selected set below when
	 * bIsSelected is true, and an unselected user-defined pivot replaces colFill_default with
	 * colUserDefined.
	 */
	public static final int radius_default = 6;
	public static final Color colContour_default = Color.WHITE;
	public static final Color colFill_default = Color.CYAN;
	public static final Composite fillComposite_default = RvDisplay3DManager.fillComposite;
	
	public static final int radius_selected = 12;
	public static final Color colContour_selected = Color.WHITE;
	public static final Color colFill_selected = Color.RED;
	public static final Composite fillComposite_selected = RvDisplay3DManager.fillCompositeSelected;
	
	//--------------------
	
	private boolean m_isEnabled = false;
	private long m_id;
	private String m_comment;
	private TypePivot m_eType;
	@NotNull
	private String m_sID = "";
	@NotNull
	private String m_name = "";
	private boolean m_isPublic;
	/** Whether the stored position is in data coordinates rather than in the item's inner coordinates. */
	private boolean m_isInDataSystem;
	
	/**
	 * define if this pivot is currently being edited by an item
	 */
	@Nullable
	private Boolean m_isInEditMode;
	
	
	public boolean isPublic() {
		return m_isPublic;
	}

	public void setPublic(boolean val) {
		m_isPublic = val;
	}
	
	public boolean isInDataSystem() {
		return m_isInDataSystem;
	}

	public void setInDataSystem(boolean val) {
		m_isInDataSystem = val;
	}
	
	public boolean isEnabled() {
		return m_isEnabled;
	}

	public void setEnabled(boolean val) {
		m_isEnabled = val;
	}
	
	public boolean isEditable() {
		if(m_eType == TypePivot.USER_DEFINED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Owned by this pivot and changed in place by every position setter; getPosition returns this
	 * same instance, so a caller that modifies it changes the pivot.
	 */
	private Points.Point3f m_position = new Points.Point3f();
	
	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public Points.Point3f getPosition() {
		return m_position;
	}
	
	/**
	 * Sets the position.
	 */
	public void setPosition(float x, float y, float z) {
		m_position.set(x, y, z);
	}	
	
	/**
	 * Sets the position.
	 */
	public void setPosition(double x, double y, double z) {
		// Each component is narrowed to float, so values that need more precision than a float
		// holds are rounded.
		m_position.set((float)x, (float)y, (float)z);
	}	
	
	/**
	 * Sets the position.*/
	public void setPosition(Tuple3 pos) {
		// A null tuple leaves the position unchanged instead of throwing.
		if(pos != null) {
			m_position.set(pos.xf(), pos.yf(), pos.zf());
		}
	}
	
	
	/** 
	 * Transforms the pivot position into Data coordinate system.
	 * 
	 * @param srcItem the item to which this pivot belongs.
	 * @return the position in data system
	 */
	public Points.Point3f getPositionInDataSystem(@Nullable IRvTransformable srcItem) {
		return getPositionInDataSystem(srcItem != null ? srcItem.getTransformationMatrixByRef() : null);
	}
	
	/** 
	 * Transforms the pivot position into Data coordinate system.
	 * 
	 * @param matInnerToData the transformation matrix from inner to data coordinate system.
	 * @return the position in data system
	 */
	public Points.Point3f getPositionInDataSystem(@Nullable Matrices.Mat4f matInnerToData) {
		// Works on a copy, so the stored position never changes here. The matrix is applied only
		// to an inner-space pivot; a pivot stored in data coordinates at (2,3,4), or any pivot
		// when no matrix is given, comes back as (2,3,4).
		Points.Point3f pivotPosInData = new Points.Point3f(getPosition());
		if(!m_isInDataSystem && matInnerToData != null) {
			matInnerToData.transform(pivotPosInData);
		}
		return pivotPosInData;
	}
	
	
	/** 
	 * Transforms the pivot position into item's inner coordinate system.
	 * 
	 * @param srcItem the item to which this pivot belongs.
	 * @return the position in the inner system
	 */
	public Points.Point3f getPositionInner(@Nullable IRvTransformable srcItem) {
		// The inverse matrix is used because the item's forward matrix maps inner to data
		// coordinates, as the data-system overload relies on.
		return getPositionInner(srcItem != null ? srcItem.getTransformationMatrixInverseByRef() : null);
	}
	
	/** 
	 * Transforms the pivot position into item's inner coordinate system.
	 * 
	 * @param matDataToInner the transformation matrix from data to inner coordinate system.
	 * 
	 * @return the position in the inner system
	 */
	public Points.Point3f getPositionInner(@Nullable Matrices.Mat4f matDataToInner) {
		Points.Point3f pivotPosInner = new Points.Point3f(getPosition());
		// Mirror of getPositionInDataSystem: only a pivot stored in data coordinates is converted,
		// and an inner-space pivot's copy is returned as it is.
		if(m_isInDataSystem && matDataToInner != null) {
			matDataToInner.transform(pivotPosInner);
		}
		return pivotPosInner;
	}
	
	/**
	 * Gets the standard pivot name
	 *
	 * @param pivotId the id of the pivot
	 * @return the standard pivot name, or null if the id is not a standard one
	 */
	public static String getStandardPivotName(long pivotId) {
		if ( pivotId == PIVOT_ID_ORIGIN)
			return PIVOT_NAME_ORIGIN.toString();
		if (pivotId == PIVOT_ID_CENTER)
			return PIVOT_NAME_CENTER.toString();
		if (pivotId == PIVOT_ID_BOTTOM)
			return PIVOT_NAME_BOTTOM.toString();

		return null;
	}
	/**
	 * Instantiates a new rv pivot.
	 */
	public RvPivot() {
		// A disabled user-defined pivot at the origin, with empty name and comment and the
		// user-defined id; fromString starts from this and overwrites the fields it parses.
		this(TypePivot.USER_DEFINED, "", PIVOT_ID_USER_DEFINED, 0, 0, 0, false, "", false);
	}
	

	/**
	 * The doubles are narrowed to float when stored; m_isPublic is not set here, so it stays
	 * false.
	 */
	public RvPivot(TypePivot eType, String name, long id, double x, double y, double z, boolean inDataSys, String comment, boolean isEnabled) {
		super();
		m_name = name;
		m_id = id;
		m_isInEditMode = false;
		m_comment = comment;
		m_isEnabled = isEnabled;
		m_eType = eType;
		m_isInDataSystem = inDataSys;
		setPosition((float)x, (float)y, (float)z);
		
	}
	
	/**
	 * Enabled origin pivot at (0,0,0) in inner coordinates, typed DEFAULT so isDefault returns
	 * true.
	 */
	public static RvPivot getDefaultPivot() {
		return new RvPivot(TypePivot.DEFAULT, PIVOT_NAME_ORIGIN.toString(), PIVOT_ID_ORIGIN, 0.0, 0, 0, false, PIVOT_COMMENT_ORIGIN.toString(), true);
	}
	

	/**
	 * Create a center pivot
	 * @param c  center of the bounding box
	 * @return a pivot
	 */
	public static RvPivot createCenterPivot(Points.Point3d c) {
		// Center and bottom pivots are typed STRUCTURE with inDataSys false, so the position
		// getters treat the given point as inner-space.
		return new RvPivot(TypePivot.STRUCTURE, PIVOT_NAME_CENTER.toString(), PIVOT_ID_CENTER, c.x, c.y, c.z, false, PIVOT_COMMENT_CENTER.toString(), true);
	}
	
	/**
	 *  Create a bottom pivot
	 * @param p  bottom of the bounding box
	 * @return a pivot
	 */
	public static RvPivot createBottomPivot(Points.Point3f p) {
		return new RvPivot(TypePivot.STRUCTURE, PIVOT_NAME_BOTTOM.toString(), PIVOT_ID_BOTTOM, p.x, p.y, p.z, false, PIVOT_COMMENT_BOTTOM.toString(), true);
	}
	
	
	/**
	 * Instantiates a new rv pivot.
	 *
	 * @param aPivot
	 *            the pivot to copy
	 */
	public RvPivot(@NotNull RvPivot aPivot) {
		set(aPivot);
	}
	
	
	/**
	 * Returns a copy with each coordinate multiplied by its factor and leaves this pivot
	 * untouched; position (1,2,3) scaled by (2,1,0.5) gives (2,2,1.5).
	 */
	public RvPivot scaledBy(double sx, double sy, double sz){
		RvPivot scaledPivot = new RvPivot(this);
		scaledPivot.setPosition(m_position.x*sx, m_position.y*sy, m_position.z*sz);
		scaledPivot.setPosition((float)sx*m_position.x, (float)sy*m_position.y, (float)sz*m_position.z);
		
		return scaledPivot;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public String toStringSerialize() {
		// Layout is name;id;x;y;z;comment, then optional ;public and ;dataCS tokens, with a null
		// name or comment written as empty. Name P, id 100, position (1,2,3), an empty comment and
		// public give P;100;1.0;2.0;3.0;;public. Type, enabled and edit-mode state are not
		// written, so fromString cannot restore them.
		String desc = (m_name != null ? m_name : "") + ";" 
				+ m_id + ";"
				+ m_position.x + ";"
				+ m_position.y + ";"
				+ m_position.z + ";"
				+ (m_comment != null ? m_comment : "");
		
		if(m_isPublic) {
			desc = desc + ";" + "public";
		}
		if(m_isInDataSystem) {
			desc = desc + ";" + "dataCS";
		}
		
		return desc;
	}
	
 
	
	/**
	 * Starts from the default-constructed pivot, so anything missing from the text keeps the
	 * USER_DEFINED, disabled, inner-space defaults.
	 */
	public static RvPivot fromString(String description) {
		RvPivot pivot = new RvPivot();
		pivot.instantiateFromString(description);
		return pivot;
	}
	
	private void instantiateFromString(String description) {
		
		// 1=name; 2=identifier; 3=x-position; 4=y-position 5=z-pos
		String[] splitTmp = description.split(";");
		
		// String.split drops trailing empty fields, so text ending in an empty comment gives five
		// tokens and the early return keeps the default comment. Fewer than five tokens throws
		// ArrayIndexOutOfBoundsException, and a non-numeric id or coordinate throws
		// NumberFormatException.
		int ctr = 0;
		m_name = splitTmp[ctr++];
		m_id = Long.parseLong(splitTmp[ctr++]);
		m_position.x = Float.parseFloat(splitTmp[ctr++]);
		m_position.y = Float.parseFloat(splitTmp[ctr++]);
		m_position.z = Float.parseFloat(splitTmp[ctr++]);
		if(ctr >= splitTmp.length) {
			return;
		}
		m_comment = splitTmp[ctr++];
		
		// The remaining tokens are flags in any order; unknown tokens are ignored, and flags can
		// only be switched on here.
		while(ctr < splitTmp.length) {
			String info = splitTmp[ctr++];
			if("public".equals(info)) {
				m_isPublic = true;
			} else if("dataCS".equals(info)) {
				m_isInDataSystem = true;
			}
		}

		
	}


	public long getId() {
		return m_id;
	}
	public void setId(long m_id) {
		this.m_id = m_id;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	

	public TypePivot getType() {
		return m_eType;
	}
	public void setType(TypePivot type) {
		this.m_eType = type;
	}
	public double getX() {
		return m_position.x;
	}
	public void setX(double x) {
		this.m_position.x = (float)x;
	}
	public double getY() {
		return m_position.y;
	}
	public void setY(double y) {
		this.m_position.y = (float)y;
	}
	public double getZ() {
		return m_position.z;
	}
	public void setZ(double z) {
		this.m_position.z = (float)z;
	}

	public String getComment() {
		return m_comment;
	}
	public void setComment(String comment) {
		this.m_comment = comment;
	}
	/**
	 * Gets whether this pivot is in edit mode.
	 *
	 * @return the edit mode flag
	 */
	public Boolean isInEditMode() {
		return m_isInEditMode;
	}
	
	/**
	 * Sets whether this pivot is in edit mode.
	 *
	 * @param b
	 *            the new edit mode flag
	 */
	public void setInEditMode(Boolean b) {
		m_isInEditMode = b;
	}
	

	
	public boolean isDefault() {
		if(m_eType == TypePivot.DEFAULT) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("null")
	public void set(RvPivot aPivot) {
		this.m_name = aPivot.m_name;
		this.m_id = aPivot.m_id;
		this.m_eType = aPivot.m_eType;
		this.m_isInEditMode = aPivot.m_isInEditMode;
		this.m_comment = aPivot.m_comment;
		this.m_isEnabled = aPivot.m_isEnabled;
		this.m_isPublic = aPivot.m_isPublic;
		this.m_isInDataSystem = aPivot.m_isInDataSystem;
		this.setPosition(aPivot.m_position);
	}
	
	public RvPivot getCopy() {
		return new RvPivot(this);
	}
	/**
	 * Compares id, type, edit-mode flag, name and comment through RvUtil.stringEqual, then the
	 * enabled, public and data-system flags, and last the position through epsilonEquals rather
	 * than exact float equality.
	 */
	public boolean isSameAs(@NotNull RvPivot aPivot) {
		if(this.m_id != aPivot.m_id) {
			return false;
		}
		if(this.m_eType != aPivot.m_eType) {
			return false;
		}
		if(this.m_isInEditMode != aPivot.m_isInEditMode) {
			return false;
		}
		if(!RvUtil.stringEqual(m_name, aPivot.m_name, false)) {
			return false;
		}		
		if(!RvUtil.stringEqual(m_comment, aPivot.m_comment, false)) {
			return false;
		}
		if(this.m_isEnabled != aPivot.m_isEnabled) {
			return false;
		}
		if(this.m_isPublic != aPivot.m_isPublic) {
			return false;
		}
		if(this.m_isInDataSystem != aPivot.m_isInDataSystem) {
			return false;
		}
		if(this.m_isInDataSystem != aPivot.m_isInDataSystem) {
			return false;
		}
		if(!m_position.epsilonEquals(aPivot.m_position)) {
			return false;
		}		
		
		return true;
	}
	
	
	public void drawOverlay(@NotNull Graphics2D graphics, @NotNull RvCanvas3D canvas,
			@Nullable IRvTransformable srcItem, IRvProject project,
			boolean bIsSelected) {
				
		// Converts the stored position to data coordinates with the item's matrix, then delegates
		// with this pivot's own type so the colour rule applies.
		Points.Point3f posInData = getPositionInDataSystem(srcItem);
		if (posInData == null) {
			return;
		}
		drawOverlay(graphics, canvas, posInData, project, bIsSelected, getType());
	}

	public void drawOverlay(@NotNull Graphics2D graphics, @NotNull RvCanvas3D canvas,
			@NotNull Points.Point3d eye, @NotNull Vectors.Vector3d direction,
			@Nullable IRvTransformable srcItem, IRvProject project,
			boolean bIsSelected) {
				
		Points.Point3f posInData = getPositionInDataSystem(srcItem);
		if (posInData == null) {
			return;
		}
		drawOverlay(graphics, canvas, eye, direction, posInData, project, bIsSelected, getType());
	}

	public static void drawOverlay(@NotNull Graphics2D graphics, @NotNull RvCanvas3D canvas, @NotNull Points.Point3f posInData, IRvProject project,
			boolean bIsSelected, TypePivot type) {
				
		// Returns quietly when there is no Graphics2D; otherwise the eye and view direction are
		// filled from the canvas look-at parameters, so callers without camera data can still
		// draw.
		if(graphics == null) {
			return;
		}
		Vectors.Vector3d direction = new Vectors.Vector3d();
		Points.Point3d eye = new Points.Point3d();
		
		Vectors.Vector3d up = new Vectors.Vector3d();
		canvas.getLookAtParameters(direction, eye, up, null);
		
		drawOverlay(graphics, canvas, eye, direction, posInData, project, bIsSelected, type);
	}

	
	public static void drawOverlay(@NotNull Graphics2D graphics, @NotNull RvCanvas3D canvas,
			@NotNull Points.Point3d eye, @NotNull Vectors.Vector3d direction,
			@NotNull Points.Point3f posInData, IRvProject project, boolean bIsSelected, TypePivot type) {
				
		Color colFill;
		
		// Selection takes priority over type: a selected pivot of any type is red, an unselected
		// user-defined one dark grey, and every other unselected pivot cyan.
		if(bIsSelected) {

			colFill = colFill_selected;
		} else {
			if(type == TypePivot.USER_DEFINED) {
				colFill = colUserDefined;
			} else {

				colFill = colFill_default;
			}
		}
		
		// The data position is converted with IRvProject.data2Common before the visibility test
		// against the eye and direction, and the circle is drawn only when that test passes;
		// selected pivots use radius 12 instead of 6.
		Points.Point3d posInCommon = IRvProject.data2Common(posInData, project);
		boolean isVisible = RvUtilJava2D.checkIfVisible(posInCommon, eye, direction);
		if(isVisible) {
			RvUtilJava2D.drawCircleVertex(posInCommon, bIsSelected ? radius_selected : radius_default,
					canvas, graphics, 
					bIsSelected ? colContour_selected : colContour_default,
					colFill, true, true, bIsSelected ? fillComposite_selected : fillComposite_default);
		}
		
	}
	
	

}
