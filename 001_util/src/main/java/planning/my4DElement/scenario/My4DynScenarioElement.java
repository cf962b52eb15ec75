/*
 * Models one timed animation step in a 4D planning scenario: an object moved by a kinematic,
 * starting at an offset after its parent's time anchor or after its predecessors end.
 * updateScenarioElement turns that offset and the kinematic duration into start and end dates. The
 * chart drawing, the out-of-date check and the playback all read those dates, and the same call
 * drops the compiled matrix cache that depends on them. During playback updateAndRecord either
 * replays that cache, or shows or hides the object, gets a pose from getMatrixToApply and applies
 * it through moveTo, optionally recording the result. The hooked branch of getMatrixToApply
 * composes the parent element's motion from the hook fields that updateKinematicHooks keeps
 * current. writeBinary and readBinary share a version-gated field order that must stay in step.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvAppState.DrawingStyle;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;

import event.RvContextMenuEvent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import planning.RvMy4D;
import planning.RvMy4DPlanning.My4DPlanningSetting;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.RvPanelTaskPlanning.RvPlanningDisplayGranularity;
import planning.helper.AnimationCapacity;
import planning.helper.IRvTopChrono;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.ObjectTimed;
import planning.helper.PivotObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import ui.edition.RvManipulator;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.gen.RvPanel;

public class My4DynScenarioElement extends My4DynElement implements Comparable<My4DynScenarioElement>
{

	/**
	 * Sampling step of the compiled matrix cache: entry i of m_compiledMatrices stands for
	 * scenario start plus i×10 ms, so one second of playback takes 100 entries, and
	 * updateWithCompiledMatrices divides elapsed time by this value to pick the entry.
	 */
	public static final long deltaTimeMilli = 10; // millisecond step for animation moving

	/**
	 * Set only through setCompiled and cleared by resetCompiledMatrices; while false,
	 * updateAndRecord keeps computing live matrices and appending them to the cache instead of
	 * replaying it.
	 */
	private boolean m_isCompiled = false;
	/**
	 * Recorded absolute matrices, one per sampling step; null until the first addCompiledMatrix
	 * call, and dropped again whenever the element's timing is recomputed.
	 */
	private  List<Matrices.Mat4f> m_compiledMatrices = null;
	
	
	/**
	 * Scene object animated by this element; when null, updateAndRecord returns false and the
	 * placement methods return early.
	 */
	private IRvElement4D m_transformableItem;
	public IRvElement4D getTransformableItem() { return m_transformableItem;	}
	public void setTransformableItem(IRvElement4D transformItem) { m_transformableItem=transformItem;	}

	/**
	 * Reflect-exposed name of the animated object, or an empty string when no object is attached.
	 */
	@Reflect
	public String getTransformableItemName()
	{
		return m_transformableItem!=null?m_transformableItem.name():"";
	}
	
	/**
	 * Object id read back by readBinary; stays -1 until a file is loaded, and reads as 0 for data
	 * written while no object was attached, because writeBinary stores 0 in that case.
	 */
	private long m_transformableItemId=-1;
	public long getTransformableItemId() { return m_transformableItemId;};
	
	/**
	 * Kind code read from v1.3 and v1.4 files, matching writeBinary: 0 for an RvDEItem, 1 for an
	 * RvDEItemGroup, 2 for an RvPanel, -1 otherwise; older formats leave it at -1.
	 */
	private long m_transformableItemType=-1;
	public long getTransformableItemType() { return m_transformableItemType;}
	
	/**
	 * Icon key for the co-activity column, chosen only by the move-conflict flag set through
	 * setMoveConflictFlag.
	 */
	@Reflect
	public String type()
	{
		if (m_bMoveConflictFlag)
		{
			return "ICON_HAS_COACTIVITY";
		}
		return "ICON_HAS_NO_COACTIVITY";
	}
	
	/**
	 * Motion source: its compiled duration sets the end date and its matrices drive moveTo, so
	 * most playback paths need it non-null.
	 */
	private My4DynKinematic m_kinematic=null;
	public My4DynKinematic getKinematic() { return m_kinematic; }
	public void setKinematic(My4DynKinematic kinematic) { m_kinematic=kinematic;	}

	@Reflect
	public String getKinematicName() { return (m_kinematic!=null)?m_kinematic.getName():"";	}
	
	/**
	 * Kinematic id read by readBinary; -1 also comes back from files written without a kinematic,
	 * since writeBinary stores -1 then.
	 */
	private int m_kinematicId=-1;
	public int getKinematicId(){ return m_kinematicId;  }

	// *****************************************************************************************
	// ************************************  Hook management ***********************************
	// *****************************************************************************************
	private ArrayList<My4DynScenarioElement> m_childrenKinematicHook = new ArrayList<My4DynScenarioElement>();
	/**
	 * Elements currently hooked onto this one; updateKinematicHooks on each child adds and removes
	 * entries, so the list reflects the hook state at the last evaluated time.
	 */
	public ArrayList<My4DynScenarioElement> getChildrenKinematicHook() { return m_childrenKinematicHook; }

	private My4DynScenarioElement m_parentKinematicHook = null;
	/**
	 * Removes this element from the previous parent's children list before switching, but does not
	 * add it to the new parent's list; callers such as updateKinematicHooks do that themselves.
	 */
	public void setParentKinematicHook(My4DynScenarioElement parentKinematicHook) 
	{ 
		if(m_parentKinematicHook != null && m_parentKinematicHook.getChildrenKinematicHook() != null)
		{
			m_parentKinematicHook.getChildrenKinematicHook().remove(this); 
		}
		m_parentKinematicHook=parentKinematicHook; 
	}

	/**
	 * Parent motion captured at the moment of hooking, already multiplied by the inverse of the
	 * parent's initial absolute matrix; its inverse is applied while hooked without a pivot, so
	 * the child starts from its contact pose.
	 */
	private Mat4d m_saveParentMatrixBeforeHooking = null;
	public void setSaveParentMatrixBeforeHooking(Mat4d mtx){m_saveParentMatrixBeforeHooking=mtx; }; 
	/**
	 * Child move matrix sampled when the hook started; in the special-behaviour case it is placed
	 * before the elevation motion unless the hook is reversed.
	 */
	private Mat4d m_saveChildMatrixBeforeHooking = null;
	public void setSaveChildMatrixBeforeHooking(Mat4d mtx){m_saveChildMatrixBeforeHooking=mtx; }; 
	/**
	 * Child move matrix sampled when the last hook ended; its inverse is appended to the child
	 * motion afterwards, so the object continues from the pose where it was released.
	 */
	private Mat4d m_saveChildMatrixAfterHooking = null;
	public void setSaveChildMatrixAfterHooking(Mat4d mtx) { m_saveChildMatrixAfterHooking=mtx;   };

	/**
	 * Hook active at the last evaluated time, or null; together with m_parentKinematicHook it
	 * decides whether getMatrixToApply takes the hooked path.
	 */
	private KinematicHookObjectTimed m_currentParentHook = null;
	public void setCurrentParentHook(KinematicHookObjectTimed hook){ this.m_currentParentHook=hook;	};

	/**
	 * Time windows during which this element follows a parent; updateKinematicHooks takes the
	 * first window in list order that contains the current time.
	 */
	private ArrayList <KinematicHookObjectTimed> m_hookTemporalList = new ArrayList <KinematicHookObjectTimed>();
	public ArrayList <KinematicHookObjectTimed> getHookTemporalList() { return m_hookTemporalList; }
	/**
	 * Linear search returning the first hook whose id equals the given one, or null when none
	 * matches.
	 */
	public KinematicHookObjectTimed getHookElementById(String id)
	{
		for (KinematicHookObjectTimed hook : m_hookTemporalList)
		{
			if (hook.getId().equals(id))
			{
				return hook;
			}
		}
		return null;
	}
	// *****************************************************************************************
	// ************************************  Object visualisation management ********************
	// *****************************************************************************************
	private ArrayList <ObjectTimed> m_objectVisualizationTimeList = new ArrayList <ObjectTimed>();
	/**
	 * Time windows during which the object is hidden: checkObjectVisible reports invisible while
	 * the current time lies inside any of them, and visible when the list is empty.
	 */
	public ArrayList <ObjectTimed> getObjectVisualizationTimeList() { return m_objectVisualizationTimeList; }
	
	private ArrayList <PivotObjectTimed> m_pivotObjectTimedList = new ArrayList <PivotObjectTimed>();
	public ArrayList <PivotObjectTimed> getPivotObjectTimedList()
	{
		return m_pivotObjectTimedList;
	}

 

	/**
	 * Last visibility pushed to the node; it starts true, so the first frame that falls inside a
	 * hide window triggers the hide.
	 */
	private boolean m_isObjectVisible=true;

	@Reflect
	public String getTopChronoAnchorName()
	{
		return "";
	}
	/**
	 * Recomputes the end as start plus compiled kinematic duration and writes it into the
	 * inherited Calendar, so every caller holding that Calendar sees the change. Example: start
	 * 10:00:00.000 and a 45000 ms kinematic give 10:00:45.000; a missing start counts as 0 ms and
	 * a missing kinematic as zero duration.
	 */
	@Override
	public Calendar getEndDate()
	{
		long kinematicDuration= (m_kinematic!=null)? m_kinematic.compileKinematicDuration() : 0;
		long startTimeInMillis= (m_startDate!=null)? m_startDate.getTimeInMillis() : 0;
		m_endDate.setTimeInMillis(startTimeInMillis+kinematicDuration);
 		return m_endDate;
	}

	/**
	 * Offset of the start date from the parent anchor's start, or from the predecessors' end when
	 * there are predecessors; both setters recompute the dates right away.
	 */
	private long m_startDeltaTime=0;
	public long getStartDeltaTime() { return m_startDeltaTime; }
	public void setStartDeltaTime(long topChrono)
	{
		m_startDeltaTime=topChrono;
		updateScenarioElement();
	}
	/**
	 * Shifts the offset instead of replacing it: an offset of 90000 followed by a call with 5000
	 * gives 95000 ms, a start 1 min 35 s after the reference date.
	 */
	public void addValueToStartDeltaTime(long topChrono)
	{
		m_startDeltaTime+=topChrono;
		updateScenarioElement();
	}
	public String getTopChrono()
	{
		return RvMy4DHelper.getDurationSmartString(m_startDeltaTime);
	}

	/**
	 * Intrinsic placement on stage; the absolute initial position is rebuilt from the parent
	 * immediately.
	 */
	public void setInitialPositionIntrinsec(Mat4f initialPosition)
	{
		m_initialPositionIntrinsecOnStage=initialPosition;
		computeInitialPosition();
	}

	public void computeInitialPosition()
	{
		// Starts from a new matrix built from the parent's initial position, or from identity
		// without a parent, so the in-place multiplication below leaves the parent's matrix object
		// untouched.
		m_initialPosition=(m_parent!=null)?new Matrices.Mat4f(m_parent.getInitialPosition()):RvMatrixTransformation.createIdentityMatrix_4f();
		if (m_initialPositionIntrinsecOnStage!=null)
		{
			m_initialPosition.mul(m_initialPositionIntrinsecOnStage);		
		}
	}
	
	/**
	 * Timing reference of the enclosing element; when it is null, date updates, drawing and the
	 * out-of-date check are all skipped.
	 */
	public IRvTopChrono getParentTopChronoAnchor()	{	return (m_parent!=null)?m_parent.getTopChronoAnchor():null;	}

	/**
	 * Drives the co-activity icon in type() and in drawSelectNameSection.
	 */
	private boolean m_bMoveConflictFlag=false;
	public void setMoveConflictFlag(boolean bMoveConflictFlag) { m_bMoveConflictFlag=bMoveConflictFlag; }

	// *****************************************************************************************
	// ***********************  Initial and current locationmanagement ** *********************
	// *****************************************************************************************
	private RvConfigurationManager m_initialReference; // used by moveto method of objects
	public void setInitialReference_DUM(RvConfigurationManager initialReference){ this.m_initialReference=initialReference; }
	public RvConfigurationManager getInitialReference() { return m_initialReference; }

	
	/**
	 * Absolute matrix of the object's reference pose; readBinary fills it from v1.3/v1.4 data with
	 * the last row forced to 0,0,0,1, and setInitialReference turns it into m_initialReference.
	 */
	private Mat4f m_initialReferenceMtx = new Matrices.Mat4f();
	private Mat4f m_matFromRefToStart = RvMatrixTransformation.createIdentityMatrix_4f();
	private RvConfigurationManager m_currentReference; // used by updateAndRecord method

	/*
	 * refToStart: matFromRefToStart such as matFromRefToStart * m_initialReference.absMtx = currentAbsMtx
	 */
	 
	public void setMatFromRefToStartPos(@NotNull Mat4f matFromRefToStartPos) {this.m_matFromRefToStart= matFromRefToStartPos;}
	public Mat4f getMatFromRefToStartPos() {return this.m_matFromRefToStart;}
	/**
	 * Returns a double-precision matrix built from the stored one, or null when the stored matrix
	 * is unset.
	 */
	public Mat4d getMatFromRefToStartPos_4d() {return (m_matFromRefToStart==null)? null:new Mat4d(m_matFromRefToStart);}
	
	/* INSTANTANEOUS currentRef should be update only after computing movie state + record !
	 * */
	public void setCurrentReference(RvConfigurationManager ref) { this.m_currentReference=ref;}

	/**
	 * Builds m_initialReference from m_initialReferenceMtx. For an RvDEElement, the element's
	 * current properties are moved to the image of the origin under the matrix. Any other object
	 * gets a fresh configuration holding the matrix under "MATRIX", which is the key
	 * getAbsoluteMtx_NOT_WORKING_ON_GROUP reads back.
	 */
	public void setInitialReference()
	{
		if (m_initialReferenceMtx==null) return;

		Rvlog.logger.debug("setInitialReference");
		IRvElement4D transformableItem = getTransformableItem();
		if (transformableItem instanceof RvDEElement) 
		{
			RvDEElement elem= (RvDEElement)transformableItem;
			Point3f absoluteStartPosition = new Point3f();
			// The origin is transformed in place, so the point ends up holding the matrix's
			// translation and ignores its rotation.
			m_initialReferenceMtx.transform(absoluteStartPosition);
			
			m_initialReference = elem.moveReferencePropertiesTo(elem.getCurrentProperties(),absoluteStartPosition);
		}
		else // ou RvDEItem
		{
			m_initialReference = new RvConfigurationManager();
			m_initialReference.setConfigurationItem("MATRIX", m_initialReferenceMtx);
		}

	}

	
	/**
	 * Reads the absolute matrix from a property set. Items and panels keep it directly under
	 * "MATRIX"; any other object is expected to hold nested configurations, of which only the
	 * first entry is read, with an error logged when there are more. Returns null for null
	 * properties or an empty set, and otherwise a new matrix built from the stored one.
	 */
	@Deprecated
	public static Mat4f getAbsoluteMtx_NOT_WORKING_ON_GROUP(RvConfigurationManager currentProperties, IRvElement4D transformableItem)
	{
		if (currentProperties==null) return null;

		Mat4f childAbsoluteMtx = null;
		if (transformableItem instanceof RvDEItem || transformableItem instanceof RvPanel)
		{
			childAbsoluteMtx = new Matrices.Mat4f((Matrices.Mat4f)currentProperties.getConfigurationItem("MATRIX"));
		}
		else
		{
			Set<Map.Entry<Object, Object>> set = currentProperties.getiterableSet();
			if (set.size()>1)
			{
				Rvlog.logger.error("getMatrixToApply: More than 1 element in the group");
			}
			
			for (Map.Entry<Object, Object> entry : set)
			{
				Object value = entry.getValue();
				RvConfigurationManager ref = (RvConfigurationManager)value;
				childAbsoluteMtx= new Matrices.Mat4f((Matrices.Mat4f)ref.getConfigurationItem("MATRIX"));
				break;
			}
		}
		return childAbsoluteMtx;
	}

	// *****************************************************************************************
	// ***********************  End of location management **** *********************
	// *****************************************************************************************


	private boolean[] m_insideKineFlag = new boolean[1];
	/**
	 * Pivot whose inner position is the rotation centre; readBinary replaces it with a structure
	 * pivot at the stored coordinates. hasPivot is true whenever it is non-null.
	 */
	private RvPivot m_pivotInner = new RvPivot();
	public void setPivotInner(@NotNull RvPivot rvPivot) { this.m_pivotInner=rvPivot; }
	
	public boolean hasPivot() { if (m_pivotInner!=null)  return true; else return false; }

	@Reflect
	public String getRvPivotString()
	{
		return (m_pivotInner!=null)?m_pivotInner.getName():"";
	}
	
	/**
	 * Returns the pivot position relative to the animated object, or the origin when no pivot is
	 * set; each call builds a new point, so callers may modify the result.
	 */
	public Point3d getRotationCenterInner() 
	{ 
		if(m_pivotInner==null) return new Point3d();
		else 
			return new Point3d(m_pivotInner.getPositionInner(m_transformableItem)); 
	} 
	
	/**
	 * Capacities written and read only in the v1.2 and later formats.
	 */
	private AnimationCapacity m_drivingCapaticities = new AnimationCapacity();

	public AnimationCapacity getDrivingCapacities() { return m_drivingCapaticities; }

	/**
	 * Requires a non-null parent, whose planning setting is shared with this element; the
	 * inside-kinematic flag starts false.
	 */
	public My4DynScenarioElement(My4DynElement parent)
	{
		super(parent,parent.getPlanningSetting());
		m_insideKineFlag[0]=false;
	}


	/**
	 * Recomputes the dates from the current timing inputs and drops the compiled cache, because
	 * cached matrices were sampled against the old start. Returns without changes when there is no
	 * anchor. Example without predecessors: anchor start 08:00:00 and offset 90000 ms give start
	 * 08:01:30; with predecessors the offset is added to their common end date instead. The
	 * resulting dates are also stored as the original ones.
	 */
	public void updateScenarioElement()
	{
		if (getParentTopChronoAnchor() == null) return;
		// The kinematic is compiled before the dates are set, since compileKinematicDuration feeds
		// the end date.
		compilekinematicSetting();
		resetCompiledMatrices();

		Calendar startDate=getStartDate();
		if(m_predecessor.size()==0)
		{
			startDate.setTimeInMillis(getParentTopChronoAnchor().getStartDate().getTimeInMillis()+getStartDeltaTime());	
		}
		else
		{
			startDate.setTimeInMillis(getAllPredecessorEndDate().getTimeInMillis()+getStartDeltaTime());	
		}		
		My4DynKinematic kin = getKinematic();
		if(kin != null)
		{
			// The end is written as predecessors' end plus offset plus kinematic duration into the
			// Calendar returned by getEndDate(), which itself recomputes from the start on every
			// call.
			getEndDate().setTimeInMillis(	getAllPredecessorEndDate().getTimeInMillis()+getStartDeltaTime()+ kin.compileKinematicDuration());	
		}
		
		getDurationMillisecond();
		setOriginalStartDate(getStartDate());
		setOriginalEndDate(getEndDate());
		setOriginalDuration(getDurationMillisecond());
	}

	/**
	 * Only stores the row position used by the drawing methods, so it always reports success.
	 */
	@Override
	public boolean compile(int posY)
	{
		m_posY=posY;
		return true;

	}
	/**
	 * Checks the element against its parent's task dates, only when the parent has an anchor of
	 * type 0. Messages are cleared first so the result reflects this call only, and both bounds
	 * can log in the same call. Equal dates pass: a start exactly at the task start or an end
	 * exactly at the task end is not an error.
	 */
	public boolean isScenarioElementOutOfTaskDate()
	{
		boolean error = false ;
		m_messageManager.clear();
		if(getParentTopChronoAnchor() != null && m_parent.getTopChronoAnchorType()==0)
		{
			boolean bElementLeftOutOfTaskDate =false;
			if (m_startDate!=null && getParentTopChronoAnchor()!=null)
				bElementLeftOutOfTaskDate= m_startDate.compareTo(getParentTopChronoAnchor().getStartDate())<0;


			boolean bElementRightOutOfTaskDate=false;
			if (getEndDate()!=null && getParentTopChronoAnchor()!=null)
				bElementRightOutOfTaskDate= getEndDate().compareTo(getParentTopChronoAnchor().getEndDate())>0;

			if(bElementLeftOutOfTaskDate)
			{
				String msgStr = "Le scénario élément commence avant la date de début de la tâche qui lui est assignée: date de début du scénario Element = "
						+ RvUtilDate.getDateTimeString(m_startDate.getTime(),"dd.MM.yyyy HH:mm:ss")  +", date de début de la tâche = "+RvUtilDate.getDateTimeString(getParentTopChronoAnchor().getStartDate().getTime(),"dd.MM.yyyy HH:mm:ss") ;
				m_messageManager.logMessage("SCENARIO ELEMENT LEFT OUT OF TASK DATE",msgStr);
				error = true ;
			}
			if(bElementRightOutOfTaskDate)
			{
				String msgStr = "Le scénario élément fini après la date de fin de la tâche qui lui est assignée: date de fin du scénario Element = "
						+ RvUtilDate.getDateTimeString(getEndDate().getTime(),"dd.MM.yyyy HH:mm:ss") +", date de fin de la tâche = "+RvUtilDate.getDateTimeString(getParentTopChronoAnchor().getEndDate().getTime(),"dd.MM.yyyy HH:mm:ss") ;
				m_messageManager.logMessage("SCENARIO ELEMENT RIGHT OUT OF TASK DATE",msgStr);
				error = true ;
			}

		}
		return error ;
	}
	/**
	 * Draws and hit-tests the row in the name column. The row rectangle spans from x=30 to the
	 * vertical header and is lineHeight tall; hovering marks this element as hovered, and a left
	 * click selects it. The name is orange when dirty, otherwise red when there are errors,
	 * otherwise black, so the dirty state wins over errors.
	 */
	@Override
	public boolean drawSelectNameSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity,RvMy4DynScenarioPlanningSelectionContext selectionContext,int width)
	{
		if (this.getPlanningSetting() == null) return false;

		boolean bSomethingIsHovered=false;

		Color c = new Color(0, 0, 200);


		Paint hedgePaint = new Color(0, 0, 200);

		Stroke fillStroke = null;
		Stroke hedgeStroke =new BasicStroke(2);

		Composite fillComposite = null;
		Composite hedgeComposite = null;

		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		My4DPlanningSetting settings=this.getPlanningSetting();

		int lineHeight = settings.m_activityLineSize;	
		int verticalHeader = settings.m_verticalHeader;
		Paint activityFillPaint = new Color(255, 255, 255);

		Color namePaint = new Color(0, 0, 0);
		if(m_bDirty)
		{
			namePaint = new Color(200, 100, 0);
		}
		else if(hasErrors())
		{
			namePaint = new Color(255, 0, 0);
		}
		else 
		{
			namePaint = new Color(0, 0, 0);
		}
		int activityDisplayOffset = 30;

		// Selected rows are filled grey instead of white.
		if (selectionContext.m_selectedMy4DynElt == this)
		{
			activityFillPaint = (m_bIsMy4Data)?new Color(200, 200, 200):new Color(200, 200, 200);
		}

		if (RvUtilJava2D.drawSelectRectangle(bDraw,mousePosition,g2D, new Point2d(activityDisplayOffset,m_posY),verticalHeader - activityDisplayOffset,lineHeight,DrawingStyle.FILLED,activityFillPaint,hedgePaint,fillStroke,hedgeStroke,fillComposite,hedgeComposite))
		{
			bSomethingIsHovered=true;
			selectionContext.m_hoveredScenarioElementNode=this;
			if ((selectionContext.m_mouseActionType==MouseEvent.MOUSE_CLICKED)&&(selectionContext.m_mouseButton==MouseEvent.BUTTON1))
			{
				selectionContext.m_selectedMy4DynElt=this;
			}
		}
		// nom des scenario element
		int scenarioDisplayOffset=0;
		// The icon is a square of m_iconeSize centred on the row: with lineHeight 40, icon size 20
		// and m_posY 100 it is drawn at y=110. Without an anchor the key is empty; when the parent
		// scenario is active, the icon and the name shift right by 30 px.
		if (bDraw) 
		{
			// draw icon
			int widthIcone=settings.m_iconeSize;	int heightIcone=widthIcone;
			String key = "IMG_HAS_NO_COACTIVITY";
			int displayOffset = 0;

			if( getParentTopChronoAnchor() == null) key = "";
			else
			{

				if (m_bMoveConflictFlag)
				{
					key = "IMG_HAS_COACTIVITY";
				}
				else
				{
					key = "IMG_HAS_NO_COACTIVITY";
				}
				displayOffset=0;
				// The parent is cast to My4DynScenario here, so an anchored element under any
				// other parent type throws.
				My4DynScenario scenarioParent=(My4DynScenario) m_parent;
				if(scenarioParent.getActifStatut()){
					scenarioDisplayOffset +=30;
				}
			}
			BufferedImage bufVignette = (key!=null)?RvMy4D.getBufferedImage(key):null;

			if (bufVignette != null)
			{
				g2D.drawImage(
						bufVignette,
						scenarioDisplayOffset+displayOffset,
						(int)(m_posY+0.5*lineHeight-0.5*widthIcone),
						widthIcone,
						heightIcone,
						null);
			}

			// program name
			String activityText = ""+m_name;
			Font font = new Font("Arial", Font.PLAIN, 14);
			float height= RvUtilJava2D.getHeightTextLayout(g2D, activityText,font);
			// The text starts 30 px after the icon offset, and its baseline is at the row centre
			// plus half the text height, which centres the text vertically.
			RvUtilJava2D.drawTextLayout(g2D, activityText, new Point2d(scenarioDisplayOffset+displayOffset+activityDisplayOffset,(m_posY+0.5*lineHeight+0.5*height)),font, false/*transparent*/, namePaint, namePaint, 2, 0.5f, identity);

		}

		return bSomethingIsHovered;
	}

	/**
	 * Returns false without an anchor or settings; the planning area starts after the vertical
	 * header, so the width minus the header is passed on.
	 */
	@Override
	public boolean drawSelectGraphicSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity,RvMy4DynScenarioPlanningSelectionContext selectionContext,int width)
	{
		if(getParentTopChronoAnchor() == null) return false;

		boolean bSomethingIsHovered=false;
		My4DPlanningSetting settings=this.getPlanningSetting();
		if (settings==null) return false;

		int verticalHeader = settings.m_verticalHeader;

		if (drawSelectActivity(bDraw,mousePosition,g2D,selectionContext, dateStart, planningDisplayGranularity,width-verticalHeader))
		{
			bSomethingIsHovered=true;
			selectionContext.m_hoveredScenarioElementNode=this;
			if ((selectionContext.m_mouseActionType==MouseEvent.MOUSE_CLICKED)&&(selectionContext.m_mouseButton==MouseEvent.BUTTON1))
			{
				selectionContext.m_selectedMy4DynElt=this;
			}
		}
		return bSomethingIsHovered;
	}

	/**
	 * Draws and hit-tests the duration bar. Hover and selection are read from the context before
	 * the caller updates it, so the highlight reflects the previous pass. Hovered or selected bars
	 * are 1.5 times taller and more transparent (alpha 0.3 instead of 0.5), and errors force a red
	 * fill and edge.
	 */
	private boolean drawSelectActivity(boolean bDraw, Point2f mousePosition, Graphics2D g2D, RvMy4DynScenarioPlanningSelectionContext selectionContext, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity, int width)
	{
		boolean bIsCurrentlyHovered = selectionContext.m_hoveredScenarioElementNode == this;
		boolean bIsCurrentlySelected = selectionContext.m_selectedMy4DynElt == this;
		My4DPlanningSetting settings=this.getPlanningSetting();
		if (settings==null) return false;

		int lineHeight = settings.m_activityLineSize;
		int verticalHeader = settings.m_verticalHeader;

		Paint hedgePaint = new Color(0, 0, 200);
		Color errorPaint = new Color(200, 0, 0);

		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(1);
		Stroke marginHedgeStroke = new BasicStroke(1);
		if (bIsCurrentlyHovered)
		{
			hedgeStroke = new BasicStroke(4);
			marginHedgeStroke = new BasicStroke(8);
		}
		else if (bIsCurrentlySelected)
		{
			hedgeStroke = new BasicStroke(2);
			marginHedgeStroke = new BasicStroke(4);
		}
		else
		{
			hedgeStroke = new BasicStroke(1);
			marginHedgeStroke = new BasicStroke(2);
		}

		Composite fillComposite = (!bIsCurrentlyHovered && !bIsCurrentlySelected)?AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f):AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		Composite hedgeComposite = null;

		Paint activityFillPaint = new Color(0, 0, 255);
		Paint marginActivityFillPaint = new Color(0, 0, 100);
		if (m_bIsMy4Data)
		{
			activityFillPaint = (bIsCurrentlyHovered)?new Color(0, 0, 255):new Color(0, 0, 200);
			marginActivityFillPaint = (bIsCurrentlyHovered)?new Color(0, 0, 100):new Color(0, 0, 100);
		}
		else
		{
			activityFillPaint = (bIsCurrentlyHovered)?new Color(120, 120, 120):new Color(100, 100, 100);
			marginActivityFillPaint = (bIsCurrentlyHovered)?new Color(60, 60, 60):new Color(50, 50, 50);
		}
		if (hasErrors())
		{
			activityFillPaint = (bIsCurrentlyHovered)?new Color(255, 0, 0):new Color(255, 0, 0);
			hedgePaint = new Color(255, 0, 0);
		}

		int activityDisplayMarge = 10;
		// Example with lineHeight 40: the idle bar is 40-20=20 px and the highlighted bar
		// (int)(1.5*20)=30 px; both are centred at m_posY+20, so the highlighted bar's top is at
		// m_posY+5.
		int rectangleHeight = (!bIsCurrentlyHovered && !bIsCurrentlySelected)?lineHeight-2*activityDisplayMarge:(int)(1.5*(lineHeight-2*activityDisplayMarge));
		float centerY = m_posY+0.5f*lineHeight;
		int anchorY = (int)(centerY-0.5*rectangleHeight);

		double windowStart = 0;
		double windowEnd = width;
		double xStart = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, planningDisplayGranularity.m_displayGranularity, width);
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);

		// Cropping serves only the visibility test. With width 800, xStart 900 and xEnd 950 the
		// cropped span runs from 900 to 800, which is negative, so nothing is drawn. A bar from
		// -50 to 120 is still drawn uncropped, 170 px wide, starting at header-50.
		double xStartCropped = Math.max(xStart, windowStart);
		double xEndCropped = Math.min(xEnd, windowEnd);
		boolean bIsHovered = false;
		// nothing to draw when the element is outside the visible window
		if (xEndCropped-xStartCropped<0) return bIsHovered;

		// Bar coordinates are shifted past the vertical header, and the width is cast to int,
		// which truncates fractions.
		double xStartPlanning = verticalHeader+xStart-windowStart;
		double xEndPlanning = verticalHeader+xEnd-windowStart;
		double duree = xEndPlanning-xStartPlanning;

		if (RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Point2d(xStartPlanning, anchorY), (int)duree, rectangleHeight, DrawingStyle.FILLED_AND_HEDGE, activityFillPaint, hedgePaint, fillStroke, marginHedgeStroke, fillComposite, hedgeComposite))
		{
			bIsHovered = true;
		}
		return bIsHovered;
	}

	/**
	 * Draws a co-activity bar in orange on this element's row for one move conflict over the given
	 * interval. The bar is taller and has a thicker edge when the context's hovered set contains
	 * that conflict. Unlike the activity bar it does not update the selection context; callers act
	 * on the returned hover flag. Dates are mapped over the width minus the vertical header.
	 */
	public boolean drawSelectCoActivity(boolean bDraw, Point2f mousePosition, Graphics2D g2D, RvMy4DMoveConflictElement moveConflict, RvMy4DynScenarioPlanningSelectionContext selectionContext, Calendar dateStart, RvPlanningDisplayGranularity planningDisplayGranularity, int width, Calendar dateStartMoveConfict, Calendar dateEndMoveConfict)
	{
		if(getParentTopChronoAnchor() == null) return false;

		boolean bIsCurrentlyHovered = (selectionContext.m_hoveredMoveConflict!=null)?selectionContext.m_hoveredMoveConflict.contains(moveConflict):false;

		Paint hedgePaint = new Color(0, 0, 0);
		Stroke fillStroke = null;
		Stroke hedgeStroke = (bIsCurrentlyHovered)?new BasicStroke(3):new BasicStroke(1);
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		Paint activityFillPaint = (bIsCurrentlyHovered)?new Color(250, 150, 0):new Color(200, 100, 0);
		int activityDisplayMarge = 10;

		My4DPlanningSetting settings=this.getPlanningSetting();
		if (settings==null) return false;

		int lineHeight = settings.m_activityLineSize;
		int rectangleHeight = (bIsCurrentlyHovered)?(int)(1.5*(lineHeight-2*activityDisplayMarge)):lineHeight-2*activityDisplayMarge;
		float centerY = m_posY+0.5f*lineHeight;
		int anchorY = (int)(centerY-0.5*rectangleHeight);

		double windowStart = 0;
		double windowEnd = width-getPlanningSetting().m_verticalHeader;
		double xStart = RvPanelTaskPlanning.getXCoordForDate(dateStartMoveConfict, dateStart, planningDisplayGranularity.m_displayGranularity, width-getPlanningSetting().m_verticalHeader);
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(dateEndMoveConfict, dateStart, planningDisplayGranularity.m_displayGranularity, width-getPlanningSetting().m_verticalHeader);

		double xStartCropped = Math.max(xStart, windowStart);
		xStartCropped -= windowStart;
		double xEndCropped = Math.min(xEnd, windowEnd);
		xEndCropped -= windowStart;
		boolean bIsHovered = false;
		// Same visibility test as drawSelectActivity: an interval lying entirely left or right of
		// the visible window draws nothing.
		if (xEndCropped-xStartCropped<0) return bIsHovered;

		if (RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Point2d(getPlanningSetting().m_verticalHeader+xStart-windowStart, anchorY), (int)(xEnd-xStart), rectangleHeight, DrawingStyle.FILLED_AND_HEDGE, activityFillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite))
		{
			bIsHovered = true;
		}
		return bIsHovered;
	}

	/**
	 * Returns false without writing when the element is not dirty; otherwise it writes an empty
	 * string and returns true, including when the write throws, which is only logged at debug
	 * level.
	 */
	@Override
	public boolean csvFileWriter(DataOutputStream data_out)
	{
		if(this.m_bDirty==false) return false;
		try {
			String data ="";
			data_out.writeBytes(data);
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(e.toString());
		}
		return true;
	}

	/**
	 * Delegates to the kinematic when present; the date and file methods run it first so the
	 * kinematic's derived values are current before they are read.
	 */
	public void compilekinematicSetting()
	{
		if (m_kinematic != null)
		{
			m_kinematic.compilekinematicSetting();
		}
	}

	//*************************************************************************
	//********************************************************* Writing management
	//*************************************************************************

	@Deprecated
	public void writeBinaryVR_NOT_WORKING_ON_GROUP(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, List<IRvElement4D> animatedObjectExportVR, Path outputDirectory)
	{
		// Field order of the VR stream: base element, object name (empty when none), kinematic
		// presence flag and kinematic data, offset, 16 floats of the initial position row by row,
		// hook count and hooks, capacities, and then an absolute-matrix flag followed by 12 floats
		// covering only the first three rows. Any exception ends writing silently and leaves the
		// stream partly written.
		compilekinematicSetting();

		try
		{	
			super.writeBinaryVR(data_out, versionId,bCopyAttachedData, outputDirectory);
			data_out.writeUTF((m_transformableItem != null)?m_transformableItem.name():"");
			
			data_out.writeBoolean(m_kinematic != null);

			if(m_kinematic != null)
			{
				m_kinematic.writeBinary(data_out, versionId,bCopyAttachedData, outputDirectory);
			}


			data_out.writeLong(m_startDeltaTime);
			data_out.writeFloat(m_initialPosition.m00);
			data_out.writeFloat(m_initialPosition.m01);
			data_out.writeFloat(m_initialPosition.m02);
			data_out.writeFloat(m_initialPosition.m03);

			data_out.writeFloat(m_initialPosition.m10);
			data_out.writeFloat(m_initialPosition.m11);
			data_out.writeFloat(m_initialPosition.m12);
			data_out.writeFloat(m_initialPosition.m13);

			data_out.writeFloat(m_initialPosition.m20);
			data_out.writeFloat(m_initialPosition.m21);
			data_out.writeFloat(m_initialPosition.m22);
			data_out.writeFloat(m_initialPosition.m23);

			data_out.writeFloat(m_initialPosition.m30);
			data_out.writeFloat(m_initialPosition.m31);
			data_out.writeFloat(m_initialPosition.m32);
			data_out.writeFloat(m_initialPosition.m33);


			data_out.writeInt((m_hookTemporalList!=null)?m_hookTemporalList.size():0);
			if(m_hookTemporalList != null && m_hookTemporalList.size() > 0) 
			{
				for(KinematicHookObjectTimed hook:m_hookTemporalList)
				{
					hook.writeBinaryVR(data_out, versionId,bCopyAttachedData, outputDirectory);
				}
			}

		
			m_drivingCapaticities.writeBinaryVR(data_out, versionId,bCopyAttachedData, outputDirectory);
			
			Matrices.Mat4f absoluteMtx=getAbsoluteMtx_NOT_WORKING_ON_GROUP(getInitialReference(), m_transformableItem);
			data_out.writeBoolean(absoluteMtx != null);
			if(absoluteMtx != null)
			{
				data_out.writeFloat(absoluteMtx.m00);
				data_out.writeFloat(absoluteMtx.m01);
				data_out.writeFloat(absoluteMtx.m02);
				data_out.writeFloat(absoluteMtx.m03);

				data_out.writeFloat(absoluteMtx.m10);
				data_out.writeFloat(absoluteMtx.m11);
				data_out.writeFloat(absoluteMtx.m12);
				data_out.writeFloat(absoluteMtx.m13);

				data_out.writeFloat(absoluteMtx.m20);
				data_out.writeFloat(absoluteMtx.m21);
				data_out.writeFloat(absoluteMtx.m22);
				data_out.writeFloat(absoluteMtx.m23);
			}

		} catch (Exception e)		{		}
	}
	
	@Override
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,Path outputDirectory)
	{
		compilekinematicSetting();

		super.writeBinary(data_out,  versionId,bCopyAttachedData, outputDirectory);
		// The version gating below uses the trimmed lowercase form, but the type block uses the
		// raw versionId, and a null versionId skips it. Writer and reader must agree on exact
		// case.
		String formatVersion = ((versionId!=null)?versionId:"V1.0").trim().toLowerCase();


		try
		{		
			// The field order must match readBinary exactly: kinematic id (-1 when none), object
			// kind for v1.3/v1.4, object id (0 when none), offset, 16 position floats row by row,
			// three pivot doubles, and then the version-gated hooks, capacities and absolute
			// matrix.
			data_out.writeInt(((m_kinematic!=null)?m_kinematic.getId():-1));
			if ("v1.3".equals(versionId) || "v1.4".equals(versionId))
			{
				int transformableItemType = 0;
				if (m_transformableItem instanceof RvDEItem) 
				{
					transformableItemType = 0;
					data_out.writeInt(transformableItemType);
				}
				else if (m_transformableItem instanceof RvDEItemGroup) 
				{
					transformableItemType = 1;
					data_out.writeInt(transformableItemType);
				}
				else if (m_transformableItem instanceof RvPanel)
				{
					transformableItemType = 2;
					data_out.writeInt(transformableItemType);
				}
				else
				{
					transformableItemType = -1;
					data_out.writeInt(transformableItemType);
				}
			}
			long id = (m_transformableItem!=null)?m_transformableItem.id():0;
			data_out.writeLong(id);

			data_out.writeLong(m_startDeltaTime);


			data_out.writeFloat(m_initialPosition.m00);
			data_out.writeFloat(m_initialPosition.m01);
			data_out.writeFloat(m_initialPosition.m02);
			data_out.writeFloat(m_initialPosition.m03);

			data_out.writeFloat(m_initialPosition.m10);
			data_out.writeFloat(m_initialPosition.m11);
			data_out.writeFloat(m_initialPosition.m12);
			data_out.writeFloat(m_initialPosition.m13);

			data_out.writeFloat(m_initialPosition.m20);
			data_out.writeFloat(m_initialPosition.m21);
			data_out.writeFloat(m_initialPosition.m22);
			data_out.writeFloat(m_initialPosition.m23);

			data_out.writeFloat(m_initialPosition.m30);
			data_out.writeFloat(m_initialPosition.m31);
			data_out.writeFloat(m_initialPosition.m32);
			data_out.writeFloat(m_initialPosition.m33);

			// getRotationCenterInner builds a new point on each call; all three calls read the
			// same pivot, so x, y and z stay consistent.
			data_out.writeDouble(getRotationCenterInner().x);
			data_out.writeDouble(getRotationCenterInner().y);
			data_out.writeDouble(getRotationCenterInner().z);

			if (formatVersion.equals("v1.1") || formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				data_out.writeInt((m_hookTemporalList!=null)?m_hookTemporalList.size():0);
				if(m_hookTemporalList != null && m_hookTemporalList.size() > 0) 
				{
					for(KinematicHookObjectTimed hook:m_hookTemporalList)
					{
						hook.writeBinary(data_out, versionId,bCopyAttachedData, outputDirectory);
					}
				}
			}
			
			if (formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				m_drivingCapaticities.writeBinary(data_out, versionId,bCopyAttachedData, outputDirectory);
			}

			if (formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				// Only the first three rows of the absolute matrix are written; readBinary
				// restores the fourth row as 0,0,0,1.
				Mat4f absoluteMtx=getAbsoluteMtx_NOT_WORKING_ON_GROUP(getInitialReference(), m_transformableItem);
				
				data_out.writeBoolean(absoluteMtx != null);
				if(absoluteMtx != null)
				{
					data_out.writeFloat(absoluteMtx.m00);
					data_out.writeFloat(absoluteMtx.m01);
					data_out.writeFloat(absoluteMtx.m02);
					data_out.writeFloat(absoluteMtx.m03);

					data_out.writeFloat(absoluteMtx.m10);
					data_out.writeFloat(absoluteMtx.m11);
					data_out.writeFloat(absoluteMtx.m12);
					data_out.writeFloat(absoluteMtx.m13);

					data_out.writeFloat(absoluteMtx.m20);
					data_out.writeFloat(absoluteMtx.m21);
					data_out.writeFloat(absoluteMtx.m22);
					data_out.writeFloat(absoluteMtx.m23);
				}
			}
			
		} catch (Exception e)
		{
			Rvlog.logger.error("writeBinary: " + e.toString());
		}
	}
	/**
	 * Reads fields in the same order writeBinary writes them. A stream that lacks a field for the
	 * declared version throws, which is logged and leaves the fields read so far in place. An
	 * absent version defaults to v1.0, which reads no hooks, capacities or absolute matrix.
	 */
	@Override
	public void readBinary(DataInputStream dis, String versionId)
	{
		super.readBinary(dis, versionId);
		if(dis==null) return;
		String formatVersion = ((versionId!=null)?versionId:"V1.0").trim().toLowerCase();
		try
		{


			m_kinematicId=dis.readInt();
			if ("v1.3".equals(versionId) || "v1.4".equals(versionId))
			{
				m_transformableItemType=dis.readInt();
			}
			
			m_transformableItemId=dis.readLong();
			
			
			m_startDeltaTime=dis.readLong();

			m_initialPosition.m00=dis.readFloat();
			m_initialPosition.m01=dis.readFloat();
			m_initialPosition.m02=dis.readFloat();
			m_initialPosition.m03=dis.readFloat();

			m_initialPosition.m10=dis.readFloat();
			m_initialPosition.m11=dis.readFloat();
			m_initialPosition.m12=dis.readFloat();
			m_initialPosition.m13=dis.readFloat();

			m_initialPosition.m20=dis.readFloat();
			m_initialPosition.m21=dis.readFloat();
			m_initialPosition.m22=dis.readFloat();
			m_initialPosition.m23=dis.readFloat();

			m_initialPosition.m30=dis.readFloat();
			m_initialPosition.m31=dis.readFloat();
			m_initialPosition.m32=dis.readFloat();
			m_initialPosition.m33=dis.readFloat();

			double rotCenterInnerX=dis.readDouble();
			double rotCenterInnerY=dis.readDouble();
			double rotCenterInnerZ=dis.readDouble();

			// The stored rotation centre becomes a structure pivot that replaces the current one,
			// since the file keeps only its coordinates.
			RvPivot pivotStructToConsider = new RvPivot(RvPivot.TypePivot.STRUCTURE, "", 0l, rotCenterInnerX, rotCenterInnerY, rotCenterInnerZ, false, "", true);
			this.setPivotInner(pivotStructToConsider);

			if (formatVersion.equals("v1.1")||formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				// Hooks are appended to m_hookTemporalList as they are read; the count comes from
				// the stream, and each hook reads its own fields.
				int nbHooks = dis.readInt();
				for(int i=0;i<nbHooks;i++)
				{
					KinematicHookObjectTimed hook = new KinematicHookObjectTimed();
					hook.readBinary(dis,versionId);
					m_hookTemporalList.add(hook);
				}
			}
			
			if (formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				
				m_drivingCapaticities.readBinary(dis,versionId);
			}

			if (formatVersion.equals("v1.3") || formatVersion.equals("v1.4"))
			{
				// True means the twelve floats of the absolute matrix follow, matching the
				// non-null flag written by writeBinary.
				boolean isNull=dis.readBoolean();
				if(isNull==true)
				{
					m_initialReferenceMtx.m00=dis.readFloat();
					m_initialReferenceMtx.m01=dis.readFloat();
					m_initialReferenceMtx.m02=dis.readFloat();
					m_initialReferenceMtx.m03=dis.readFloat();

					m_initialReferenceMtx.m10=dis.readFloat();
					m_initialReferenceMtx.m11=dis.readFloat();
					m_initialReferenceMtx.m12=dis.readFloat();
					m_initialReferenceMtx.m13=dis.readFloat();

					m_initialReferenceMtx.m20=dis.readFloat();
					m_initialReferenceMtx.m21=dis.readFloat();
					m_initialReferenceMtx.m22=dis.readFloat();
					m_initialReferenceMtx.m23=dis.readFloat();


					m_initialReferenceMtx.m30=0f;
					m_initialReferenceMtx.m31=0f;
					m_initialReferenceMtx.m32=0f;
					m_initialReferenceMtx.m33=1f;
				}
			}

		} catch (Exception e)
		{
			Rvlog.logger.error("readBinary: " + e.toString());
		}
	}



	/**
	 * Builds the HTML tooltip from the name, the date range when both dates exist, the duration,
	 * the successor and predecessor names, the animated object, the kinematic, the offset and the
	 * relative pivot, plus all messages when there are errors.
	 */
	@Override
	public String getPopupDescription()
	{
		String str = "<H3><font color=\"black\">"+m_name+"</H3></font>";
		str+= "<p>    Plage temporelle :</p>";
		if(getEndDate()!= null && m_startDate!=null)
			str+="<p>      - du "+RvUtilDate.getDateTimeString(m_startDate.getTime(),"dd.MM.yyyy HH:mm") +" au "+RvUtilDate.getDateTimeString(getEndDate().getTime(),"dd.MM.yyyy HH:mm")+"</p>";
		str+="<p>- "+getDurationSmartString()+"</p>";
		if(m_successors != null && m_successors.size() > 0)
		{
			str+="<p>    Successeurs :</p>";
			List<My4DynElement> lst=getSucessors();
			for(My4DynElement successor :lst)
			{
				str+="<p>      - "+successor.m_name+"</p>";
			}
		}
		if(m_predecessor != null && m_predecessor.size() > 0)
		{
			str+="<p>    Predecesseurs :</p>";
			List<My4DynElement> lst=getPredecessor();
			for(My4DynElement predecesseur :lst)
			{
				str+="<p>      - "+predecesseur.m_name+"</p>";

			}
		}
		if (m_transformableItem != null)
		{
			str+="<p>    Objet Animé :</p>";
			str+="<p>- "+m_transformableItem.name()+"</p>";
		}
		if (m_kinematic != null)
		{
			str+="<p>    Cinématique :</p>";
			str+="<p>- "+m_kinematic.getName()+"</p>"; 		
		}
		str+="<p>    Top Chrono :</p>";
		str+="<p>- "+RvMy4DHelper.getDurationSmartString(m_startDeltaTime)+"</p>"; 

		str+="<p>    Pivot Relatif :</p>";
		str+="<p>- "+getRotationCenterInner().toString()+"</p>"; 

		if(hasErrors())
		{
			str+="<p>    Erreur :</p>";
			str +=getMessageManager().getAllMessagesAsString("      - ", true);
		}
		return str;
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{ 
		// Looks up a method named "getContextualMenuItems_My4DynScenarioElement" on the
		// application's menu manager by reflection and returns its list; the result is null when
		// there is no current app state, no manager or no matching method.
		RvContextualMenuManager contextualMenuManager = (RvAppState.getCurrent()!=null)?RvAppState.getCurrent().contextualMenuManager():null;
		if (contextualMenuManager != null)
		{
			RvMethodHandler mh= new RvMethodHandler("getContextualMenuItems_My4DynScenarioElement",contextualMenuManager);
			if (mh.getMethod(contextualMenuManager,e)!=null)
			{
				@SuppressWarnings("unchecked")
				List<IRvMenuItem> res = (List<IRvMenuItem>) mh.invokeMethodWithParameter(e);
				return res;
			}
		}
		return null;
	}


	/**
	 * Orders by start date, earliest first; when either start is null, the two elements compare as
	 * equal.
	 */
	@Override
	public int compareTo(My4DynScenarioElement elt){
		if(m_startDate!=null && elt.getStartDate()!=null)
		{
			return m_startDate.compareTo(elt.getStartDate()); // sorting in increasing order
		}
		return 0;

	}

	/**
	 * Snapshots the object's current properties as the reference pose used by moveTo and by
	 * placement; null when there is no object.
	 */
	public void keepTransformableReference()
	{
		m_initialReference=(m_transformableItem!=null)?m_transformableItem.getCurrentProperties():null;
	}


	@Override
	public String getOriginSourceType()
	{
		return "ScenarioElement";
	}

	
	/**
	 * Child motion at a given time, in three cases. After this element's end but no later than the
	 * parent's end, it holds the last kinematic element at ratio 1. Otherwise, during a
	 * special-behaviour hook, an elevation motion between the hook's two points follows the parent
	 * hook's kinematic progress. In all other cases the kinematic is sampled from this element's
	 * start. m_kinematic must be non-null, and in the second case m_parentKinematicHook as well.
	 */
	@Deprecated
	private Mat4d getChildMoveMatrix(long currentgamePlayDateMilliSec, boolean[] insideKineFlag)
	{
		Mat4d mtx;
		if(currentgamePlayDateMilliSec>=m_endDate.getTimeInMillis() && currentgamePlayDateMilliSec <= m_parent.getEndDate().getTimeInMillis())
		{
			int nbKinematicElt=m_kinematic.getKinematicElementList().size();
			mtx = m_kinematic.getAnimationMatrix(nbKinematicElt-1,1f);
		}
		else if ( m_currentParentHook != null && m_currentParentHook.getSpecialBehaviourStatus() == true)
		{
			Mat4f matrix_ELEVATION_1_PROTO = RvMy4DHelper.getMatrix_ELEVATION_1_PROTOTYPE_POC4D(m_currentParentHook.getBehaviourPt1(), m_currentParentHook.getBehaviourPt2(), new Vector3f(0, 0, 1), new Vector3f(0, 1, 0), m_currentParentHook.getEvelation(), m_parentKinematicHook.getKinematic().getCurrentKinematicEltRatio(),  m_currentParentHook.getReverseFlag());
			
			mtx = new Mat4d(matrix_ELEVATION_1_PROTO);
		}
		else
		{
			mtx = m_kinematic.getAnimationMatrix(this.getStartDate().getTimeInMillis(),currentgamePlayDateMilliSec,insideKineFlag);
		}			
		return mtx;
		
	}
	
	/**
	 * Identity multiplied by the parent element's own matrix at the same time; null when there is
	 * no parent element. The parent's call receives this element's flag array.
	 */
	@Deprecated
	private Mat4d getParentHookMoveMatrix_NOT_WORKING_ON_GROUP(long currentgamePlayDateMilliSec, boolean[] insideKineFlag)
	{
		if(m_parentKinematicHook == null)return null;
		Mat4d parentKinematicHookMatrix = new Mat4d();
		parentKinematicHookMatrix.setIdentity();
		Mat4d matrixToApply = m_parentKinematicHook.getMatrixToApply(currentgamePlayDateMilliSec, insideKineFlag);
		if(matrixToApply != null)
		{
			parentKinematicHookMatrix.mul(new Mat4d(matrixToApply));
		}
		return parentKinematicHookMatrix;
	}
		
	/**
	 * The unhooked path is taken only when both the parent element and the current hook are null;
	 * if either one is set, the hooked composition is used.
	 */
	private Mat4d getMatrixToApply(long currentgamePlayDateMilliSec, boolean[] insideKineFlag)
	{
		if ((m_parentKinematicHook == null)&&(m_currentParentHook==null))
		{
			return getMatrixToApply_NO_HOOK(currentgamePlayDateMilliSec, insideKineFlag);
		}
		else
		{
			return getMatrixToApplyWhenHooked_NOT_WORKING_ON_GROUP_IF_HOOK(currentgamePlayDateMilliSec, insideKineFlag);
		}
	}

	/**
	 * Between this element's end and the parent's end the final pose is held, so the object stays
	 * put after its motion; otherwise the kinematic is sampled relative to this element's start.
	 * Example: an element ending 10:00:45 in a scenario ending 10:05:00 gets the end matrix at
	 * 10:02:00. Uses the stored m_endDate, so the dates must be current; a null matrix becomes
	 * identity.
	 */
	private Mat4d getMatrixToApply_NO_HOOK(long currentgamePlayDateMilliSec, boolean[] insideKineFlag)
	{
		Mat4d animationMat;
		if(currentgamePlayDateMilliSec>=m_endDate.getTimeInMillis() && currentgamePlayDateMilliSec <= m_parent.getEndDate().getTimeInMillis())
		{
			animationMat = m_kinematic.getAnimationEndMatrix();
		}
		else
		{
			long startDate = this.getStartDate().getTimeInMillis();
			animationMat = m_kinematic.getAnimationMatrix(startDate,currentgamePlayDateMilliSec,insideKineFlag);
		}
		return (animationMat!=null)?animationMat:RvMatrixTransformation.createIdentityMatrix();
	}
	
	
	
	/**
	 * Composes the hooked pose in two stages, with each part multiplied onto the running product
	 * in the order below; changing that order changes the pose. Logs at error level on every call.
	 */
	@Deprecated
	private Mat4d getMatrixToApplyWhenHooked_NOT_WORKING_ON_GROUP_IF_HOOK(long currentgamePlayDateMilliSec, boolean[] insideKineFlag)
	{
		Rvlog.logger.error("passage par getMatrixToApply_NOT_WORKING_ON_GROUP_IF_HOOK");
		Mat4d parentHookMoveAndAbsoluteMtx = null;
		Mat4f parentInitialAbsoluteMtx = null;
		Mat4f childInitialAbsoluteMtx = null;

		if(m_parentKinematicHook != null)
		{
			parentHookMoveAndAbsoluteMtx = getParentHookMoveMatrix_NOT_WORKING_ON_GROUP(currentgamePlayDateMilliSec, insideKineFlag);
			parentInitialAbsoluteMtx= getAbsoluteMtx_NOT_WORKING_ON_GROUP(m_parentKinematicHook.getInitialReference(), m_parentKinematicHook.getTransformableItem());
		}

		Mat4d childMoveMatrix = getChildMoveMatrix(currentgamePlayDateMilliSec, insideKineFlag);

		Mat4f catchyPivot = null;
		Mat4f hookedPivot = null;
		if ((m_currentParentHook != null)&& (m_currentParentHook.getHoockedPivotStatus() == true))
		{
				catchyPivot = m_currentParentHook.getCatchyPivot();
				hookedPivot = m_currentParentHook.getHookedPivot();
		}

		//*************************************************************************************************************
		//
		// 1- mise en place des informations pour récupérer les matrices nécessaires pour animer l'objet
		// 2- faire la multiplication
		//
		//*************************************************************************************************************

		// la matrice finale est une composition des deux precedentes mais matrice properties position du transformable n'existe que si pas de crochets
		Mat4d resultMatrix = new Mat4d();
		// Parent stage: the parent's current motion, then the inverse of the parent's initial
		// absolute matrix, then that absolute matrix again.
		resultMatrix.setIdentity();

		if(parentHookMoveAndAbsoluteMtx != null)
		{
			Mat4d parentHookMoveMtx = new Mat4d(parentHookMoveAndAbsoluteMtx);
			Mat4d parentInitialAbsoluteMtx_inv = null;
			if (parentInitialAbsoluteMtx != null)
			{
				parentInitialAbsoluteMtx_inv = new Mat4d(parentInitialAbsoluteMtx);
				parentInitialAbsoluteMtx_inv.invert();
				if (parentInitialAbsoluteMtx_inv != null) parentHookMoveMtx.mul(parentInitialAbsoluteMtx_inv);
			}
			if ((m_currentParentHook != null)&& (m_currentParentHook.getSpecialBehaviourStatus() == true))
			{
				Mat4d identity = new Mat4d();
				identity.setIdentity();
				resultMatrix.mul(new Mat4d(parentHookMoveMtx));
			}
			else
			{
				resultMatrix.mul(new Mat4d(parentHookMoveMtx));
			}

			if (parentInitialAbsoluteMtx != null) resultMatrix.mul(new Mat4d(parentInitialAbsoluteMtx));
		}

		// With pivot hooking the catching pivot is appended; without it, the parent's initial
		// absolute matrix and the pose saved at hooking are cancelled through their inverses.
		if ((m_currentParentHook != null)&& (m_currentParentHook.getHoockedPivotStatus() == true)&&(catchyPivot!= null))
		{
				resultMatrix.mul(new Mat4d(catchyPivot));
		}
		
		//si non accrochée au pivot, le flu:
		//		-		ignorer la matrice absolu initiale (en faisant la matrice inverse de son enfant par rapport au parent)

		if ((m_currentParentHook != null)&& (m_currentParentHook.getHoockedPivotStatus() == false))
		{
			Mat4d inv = null;
			if (parentInitialAbsoluteMtx != null)
			{
				inv = new Mat4d(parentInitialAbsoluteMtx);
				inv.invert();
				resultMatrix.mul(inv);
			}
			// pour gerer le contact !!
			if (m_saveParentMatrixBeforeHooking != null)
			{
				inv = new Mat4d(m_saveParentMatrixBeforeHooking);
				inv.invert();
				resultMatrix.mul(inv);
			}
		}

		//		-		ajuster la position de la matrice absolu (donc m_initialReference) à la position après crochetage. sinon comme elle va se positionner sur une autre piece, la premiere position doit etre en référentiel du panneau et non de la piece parente
		if ((m_currentParentHook == null)||(m_currentParentHook.getHoockedPivotStatus() == false))
		{
			childInitialAbsoluteMtx= getAbsoluteMtx_NOT_WORKING_ON_GROUP(m_currentReference, m_transformableItem);
			//appliquer la proprété ou matrice initiale de la piece enfant si enfant non accrochée
			if (childInitialAbsoluteMtx != null) resultMatrix.mul(new Mat4d(childInitialAbsoluteMtx));
		}

		// recuperer la matrice de movie de l'enfant
		// si enfant accroché multiplier
		// 		-		avant par la matrice de l'enfant au moment du crochetage si présent
		// 		-		après par la matrice inverse de l'enfant au moment du dé-crochetage si accroché ou si contact
		// si enfant non accroché 
		//		-		multiplier avant par la matrice de l'enfant au moment de l'acrochetage


		//*************************************************************************************************************
		//
		// 2- appliquer matrices pour faire bouger l'objet, chaque matrice est mis entre () afin de la gerer independemment: allege la lecture et debuggage
		//
		//*************************************************************************************************************

		if (childMoveMatrix != null)
		{
			// Child stage: either the saved pre-hook child matrix (skipped for reversed hooks)
			// followed by the elevation motion, or the plain child motion. Then comes the inverse
			// of the child matrix saved at the last release, unless the hook is reversed, and
			// finally the hooked pivot when pivot-hooked.
			Mat4d mtx = new Mat4d();
			mtx.setIdentity();

			if ((m_currentParentHook != null)&& (m_currentParentHook.getSpecialBehaviourStatus() == true))
			{
				Mat4f matrix_ELEVATION_1_PROTO = RvMy4DHelper.getMatrix_ELEVATION_1_PROTOTYPE_POC4D(m_currentParentHook.getBehaviourPt1(), m_currentParentHook.getBehaviourPt2(), new Vector3f(0, 0, 1), new Vector3f(0, 1, 0), m_currentParentHook.getEvelation(), m_parentKinematicHook.getKinematic().getCurrentKinematicEltRatio(), m_currentParentHook.getReverseFlag());
				if ( m_saveChildMatrixBeforeHooking != null && !m_currentParentHook.getReverseFlag())
				{
					mtx.mul(m_saveChildMatrixBeforeHooking);
				}

				mtx.mul(new Mat4d(matrix_ELEVATION_1_PROTO));
			}
			else 
			{
				mtx.mul(childMoveMatrix);
			}

			if(
					((m_currentParentHook == null) || ((m_currentParentHook != null) && (m_currentParentHook.getReverseFlag() == false)))
					&& (m_saveChildMatrixAfterHooking != null))
			{
				Mat4d inv = null;
				inv = new Mat4d(m_saveChildMatrixAfterHooking);
				inv.invert();
				mtx.mul(inv);
			}

			if ((m_currentParentHook != null)&& (m_currentParentHook.getHoockedPivotStatus() == true)&& (hookedPivot!= null))
			{
				mtx.mul(new Mat4d(hookedPivot));
			}

			resultMatrix.mul(new Mat4d(mtx));
		}

		return resultMatrix;
	}
	
	/**
	 * Replays the cache instead of evaluating kinematics. The index is the time elapsed since the
	 * scenario start divided by deltaTimeMilli, truncated and clamped. Example: 1234 ms after the
	 * start gives 123.4, so entry 123; with only 100 entries it is clamped to 99, and times before
	 * the start use entry 0. Returns false when the cache is missing or not marked compiled, or
	 * when there is no scenario start. The parent must be a My4DynScenario.
	 */
	private boolean updateWithCompiledMatrices(long dateMilliSec)
	{
		if(m_compiledMatrices != null && m_isCompiled)
		{
			int nbRecords=m_compiledMatrices.size();

			My4DynScenario myScenario;
			My4DynElement parent =  this.getParent();
			if(parent == null)
			{
				return false;
			}
			myScenario =  (My4DynScenario) parent;
			if(myScenario == null || myScenario.getStartDate()==null)
			{
				return false;
			}
			long chronoMilli=	dateMilliSec-myScenario.getStartDate().getTimeInMillis();
			double iDbl=chronoMilli/(double)deltaTimeMilli;
			int index1=(int)iDbl;
			double lambda=iDbl-index1;
			int index2=index1+1;
			if(index1<0){
				index1=0;index2=0;lambda=0;
			}
			if(index1>=nbRecords){
				index1=nbRecords-1;index2=nbRecords-1;lambda=0;
			}
			if(index2>=nbRecords){
				index2=nbRecords-1;
			}

			Mat4f M1=m_compiledMatrices.get(index1);
			Mat4f M2=m_compiledMatrices.get(index2);
			// only the recorded matrix M1 is used, no interpolation
			Mat4f mtxInNormalSystem=M1;
			Mat4d mtxToApply=new Mat4d(mtxInNormalSystem);

			// The matrix is applied as an absolute transform relative to m_currentReference, the
			// same reference the pivot-hooked path of moveTo uses.
			m_transformableItem.applyAbsoluteTransform(mtxToApply,m_currentReference,true,true);


			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Per-frame step. Returns false without a kinematic or an object, and replays the cache when
	 * compiling after the cache has been marked compiled. Otherwise it updates visibility, moves
	 * the object and, when writing or compiling, captures the resulting matrix. Replay only lines
	 * up if this is called at every deltaTimeMilli step from the scenario start before
	 * setCompiled.
	 */
	@Deprecated
	public boolean updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec,DataOutputStream data_out, boolean bCompileMatrices)
	{
		if (m_kinematic==null ||m_transformableItem==null) return false;

		if(bCompileMatrices && m_isCompiled)
		{
			return updateWithCompiledMatrices(currentgamePlayDateMilliSec);
		}


		// efface l'objet lorsqu'il n'a pas besoin d'etre affiché
		displayOrNotObject(currentgamePlayDateMilliSec);

		Mat4f newLocalToWorldMtx = moveTo(currentgamePlayDateMilliSec);

		if (data_out != null || bCompileMatrices)
		{
			Rvlog.logger.error("FIXME: pour l'instant on ne sait pas gérer un groupe qui comporte plusieurs items");

			// moveTo returns null for RvDEElement objects, so the object's own local-to-world
			// matrix is read back instead.
			Mat4f currentMtx = (newLocalToWorldMtx!=null)?newLocalToWorldMtx:m_transformableItem.getLocalToWorldTransformationMatrix();

			if (data_out != null)
			{
				// The stream always uses the v1.2 matrix format, whatever the project's version.
				RvMatrixTransformation.writeBinary(currentMtx, data_out, "v1.2","");
			}

			if (bCompileMatrices)
			{
				this.addCompiledMatrix(currentMtx);
			}
		}

		return true;
	}
	
	/**
	 * Applies the pose for the given time and returns the new local-to-world matrix when the
	 * transform call gives one. Pivot-hooked objects get the matrix as an absolute transform on
	 * m_currentReference. RvDEElement objects are moved through the manipulator, and the method
	 * then returns null. All other objects get reference-to-start times start-to-current applied
	 * relative to m_initialReference.
	 */
	public Mat4f moveTo(long currentgamePlayDateMilliSec)
	{

		Mat4d matFromStartToCurrent = getMatrixToApply(currentgamePlayDateMilliSec, m_insideKineFlag);

		IRvElement4D item= this.m_transformableItem;

		Mat4f newLocalToWorldMtx = null;

		if(m_currentParentHook != null && m_currentParentHook.getHoockedPivotStatus())
		{
			newLocalToWorldMtx = m_transformableItem.applyAbsoluteTransform(matFromStartToCurrent, m_currentReference, true, true);
		}
		else if(item instanceof RvDEElement)
		{
			RvDEElement elem = (RvDEElement)item;
			RvManipulator.applyMatrix(elem, matFromStartToCurrent, false);
		}
		else
		{	
			newLocalToWorldMtx = m_transformableItem.applyRelativeTransform(RvMatrixTransformation.prod(m_matFromRefToStart,matFromStartToCurrent), m_initialReference, false, true, true);
		}
		return newLocalToWorldMtx;
	}
	
	/**
	 * Visible unless the time falls inside at least one hide window; the loop stops at the first
	 * window that contains it.
	 */
	private boolean checkObjectVisible(long currentgamePlayDateMilliSec)
	{
		boolean bInside=false;

		for (ObjectTimed timeObj: m_objectVisualizationTimeList)
		{
			bInside = timeObj.isInside(currentgamePlayDateMilliSec);
			if(bInside)
			{
				break;
			}
		}
		boolean bVisible = !bInside;
		return bVisible;
	}
	/**
	 * Changes node visibility only when it differs from the last applied state, so frames in an
	 * unchanged state make no call; objects that are not nodes are never hidden.
	 */
	private void displayOrNotObject(long currentgamePlayDateMilliSec)
	{
		// si ce n'est pas un RvDENode alors on ne fait rien
		if (!(m_transformableItem instanceof RvDENode)) return;

		boolean isVisible = checkObjectVisible(currentgamePlayDateMilliSec);
		if (m_isObjectVisible==!isVisible)
		{
			((RvDENode) m_transformableItem).setDrawnAll(isVisible, true);
			m_isObjectVisible=isVisible;
		}
	}

	
	
	/**
	 * Advances the hook state to the given time and returns whether this element is hooked. With
	 * no hooks it detaches and returns false. If the current hook still covers the time,
	 * everything is kept. Otherwise the release matrix and current properties are saved and the
	 * first covering hook is searched. The element then either detaches, or attaches to that
	 * hook's parent and saves the parent's motion relative to its initial absolute pose and the
	 * child's motion at hooking.
	 */
	@Deprecated
	public boolean updateKinematicHooks_NOT_WORKING_ON_GROUP(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec)
	{
		boolean bInside=false;
		if(m_hookTemporalList.size() == 0)
		{
			if(m_parentKinematicHook != null)
			{
				this.m_parentKinematicHook.getChildrenKinematicHook().remove(this);
				this.m_parentKinematicHook = null;
				setCurrentParentHook(null);
			}
			return false;
		}

		if(m_currentParentHook != null && m_currentParentHook.isInside(currentgamePlayDateMilliSec))
		{
			return true; // on a trouvé un hook actif et on reste dedans
		}
		else if(m_currentParentHook != null)
		{ // hook fini
			// Saved at release so the child's later motion is expressed from the released pose;
			// m_currentReference is refreshed to the object's current properties for the next
			// move.
			m_saveChildMatrixAfterHooking = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);
			//sauv le currenrefence lors du decrochage
			m_currentReference= getTransformableItem().getCurrentProperties();
		}


		KinematicHookObjectTimed hook = null;
		for( KinematicHookObjectTimed timedHook : m_hookTemporalList)
		{
			bInside = timedHook.isInside(currentgamePlayDateMilliSec);
			if(bInside)
			{
				hook = timedHook;
				break;
			}
		}
		// No hook covers the time: the pre-hook saves are cleared and the element detaches.
		if(!bInside)
		{		 
			if(m_parentKinematicHook != null)
			{
				m_saveParentMatrixBeforeHooking = null;
				m_saveChildMatrixBeforeHooking = null;
				m_saveChildMatrixAfterHooking= getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);


				//sauv m_currentReference lors du decrochage  used at next move						    				  
				m_currentReference =getTransformableItem().getCurrentProperties();
			}
					
			m_parentKinematicHook=null; //ecraser si recrochage
			setCurrentParentHook(null);
			return false;
		}

		if (m_name.equals("Echangeur"))
		{
			System.out.println("c");
		}

		// Removes this element from the previous parent's children before attaching it to the new
		// parent, so after re-hooking a child sits in only one children list.
		if (m_parentKinematicHook != null)
		{
			m_parentKinematicHook.getChildrenKinematicHook().remove(this);
		}

		m_parentKinematicHook = hook.parentHook;	//ecraser si recrochage
		setCurrentParentHook(hook);	//ecraser si recrochage

		// The new parent's initial absolute matrix is inverted so that the saved parent motion is
		// relative to that pose.
		Mat4f absoluteMtx = getAbsoluteMtx_NOT_WORKING_ON_GROUP(m_parentKinematicHook.getInitialReference(), m_parentKinematicHook.getTransformableItem());
		
		Matrices.Mat4f inv = new Mat4f(absoluteMtx);
		inv.invert();
		m_saveParentMatrixBeforeHooking = m_parentKinematicHook.getMatrixToApply(currentgamePlayDateMilliSec,m_insideKineFlag);
		m_saveParentMatrixBeforeHooking.mul(new Mat4d(inv));

		Mat4d childAbsoluteMatrix = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);
		m_saveChildMatrixBeforeHooking = childAbsoluteMatrix;
		m_parentKinematicHook.getChildrenKinematicHook().add(this);
		
		return true;
	}
	
	/**
	 * Called from updateScenarioElement whenever the dates change, since cached entries were
	 * sampled for the old timing.
	 */
	public void resetCompiledMatrices() {
		m_compiledMatrices = null;
		m_isCompiled = false;
	}
	/**
	 * Creates the list lazily and appends entries in call order, which updateWithCompiledMatrices
	 * maps to 10 ms steps.
	 */
	private void addCompiledMatrix(Matrices.Mat4f mtxThisChrono) {
		if(m_compiledMatrices == null)
		{
			m_compiledMatrices = new ArrayList<Mat4f>();
		}
		m_compiledMatrices.add(mtxThisChrono);
	}
	/**
	 * Switches updateAndRecord from recording to replay; it belongs after the cache covers the
	 * whole span to be replayed.
	 */
	public void setCompiled() {this.m_isCompiled = true;}

	// NEW initialisation de My4DynScenarioElement
	public void applySetting_NEW(long topChrono,  String name, My4DynKinematic kinematic, IRvElement4D animatedObject, @NotNull RvConfigurationManager refProps_whenIdle, Mat4d matFromIdleToStart, List<My4DynScenarioElement> predecessorList)
	{
		// Configures the element in one call. setStartDeltaTime already recomputes the dates here,
		// before the predecessors change, so the dates are recomputed again at the end. A null
		// predecessor list leaves predecessor links untouched and skips that second update; a null
		// start matrix means identity.
		setName(name);
		setTransformableItem(animatedObject);
		setKinematic(kinematic);
		setStartDeltaTime(topChrono);
		this.m_initialReference = refProps_whenIdle;
		
		this.m_matFromRefToStart = (matFromIdleToStart!=null)?new Mat4f(matFromIdleToStart):RvMatrixTransformation.createIdentityMatrix_4f();
		//***************************************************** PREDECESSOR SETTINGS ************************************************************
	
		if(predecessorList == null) return ;

		// Iterates over a copy because removePredecessor changes the list being traversed; each
		// link is removed on both sides.
		for(My4DynElement elt : new ArrayList<My4DynElement>(getPredecessor()))
		{
			if(!predecessorList.contains(elt))
			{
				elt.removeSuccessor(this);
				removePredecessor(elt);
			}
		}
		// Only predecessors not yet linked are added, so duplicates in the list create no second
		// link; each link is set in both directions.
		for(My4DynScenarioElement item : predecessorList)
		{
			if(!getPredecessor().contains(item))
			{
				addPredecessor(item);
				item.addSuccessor(this);
			}
		}
		updateScenarioElement();

	}
 
	/**
	 * The placement key is matched case-insensitively: "reference" puts the object at its
	 * reference pose and "start" at its start pose, while any other key does nothing.
	 */
	public void placeObjectAtDesiredPosition(@NotNull String placementKey)
	{
		if (m_transformableItem == null) return;
		Mat4d matFromRefToPlacement = null;
		switch(placementKey.toLowerCase())
		{
			case "reference":
				matFromRefToPlacement = RvMatrixTransformation.createIdentityMatrix();
				break;
			case "start":
				matFromRefToPlacement = this.getMatFromRefToStartPos_4d();
				break;
			default:
				return;
		}
		moveObjectFromReference(m_transformableItem,matFromRefToPlacement,m_initialReference);
	}
	/**
	 * Groups move from their current pose: an ongoing live move is aborted first, and the step
	 * from current to placement is the product of reference-to-placement and the inverse of
	 * reference-to-current. Example: a group sitting at its reference has identity
	 * reference-to-current, so the placement matrix itself is applied. Other objects get the
	 * placement applied relative to the given reference properties.
	 */
	public static void moveObjectFromReference(IRvElement4D transformableItem, Mat4d matFromRefToPlacement, RvConfigurationManager refProp)
	{
		if (transformableItem == null) return;
		
		if (transformableItem instanceof RvDEItemGroup)
		{
			RvDEItemGroup elem = (RvDEItemGroup)transformableItem;
			if(elem.isMovingLive())
			{
				elem.abortMoveLive();
			}
			
			Mat4d matFromRefToCurrent = elem.getMatDeltaFromReference();
			Mat4d matFromCurrentToRef = RvMatrixTransformation.invert(matFromRefToCurrent);
			Mat4d matFromCurrentToPlacement = RvMatrixTransformation.prod(matFromRefToPlacement,matFromCurrentToRef);
			RvManipulator.applyMatrixFromCurrentPosition(elem, matFromCurrentToPlacement, true);
		}
		else
		{
			transformableItem.applyRelativeTransform(matFromRefToPlacement, refProp, false, true, true);
		}
		
	}
}
