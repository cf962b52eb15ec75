package util.picking;

import app.appstate.ISelectable;
import app.de.RvDEElement;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvSpatialIndexingRecord;

import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**	Picking information - can contain simple coordinates, the coordinates of an Indexed Record Point,
 *	of a pickRay ; can also contain an arbitrary Object that is accessible to by-pass the complexity of objects handling.
*/
public class RvPickPointInfo implements ISelectable{
	/** Types of pick to identify a simple real click, or an hover picking. In the later case, it can happen that the same
	 * hover is identified and processed several time */
	public enum PickTypes{ DEFAULT, MOUSE_HOVER, MOUSE_CLICK, MOUSE_ANY }
	public enum UserDataType{ OCTREE_CONTEXT, ITEM, SITE_NODE, PANORAMIC, PIXEL_SELECT, MESH_FACE, MESH_VERTEX }

	/** Either a Point3D, or a point on a Pick Ray */
	@Nullable
	private final IRvSpatialIndexingRecord m_record;
	/** Optional pickray that can be associated with an hovered (eventually an hovered record) */
	@Nullable
	private RvPickRayParam m_pickRay;
	/** Type of pickBox that produced this info (MOUSE_HOVER, MOUSE_CLICK, MOUSE_ANY) */
	public PickTypes type;
	/** time at wich this pickInfo was created */
	public final long timeStamp;
	/** the panel in wich this hover occured*/
	public RvPanel source;
	/** Type of the data included in that pickPointInfo */
	private UserDataType userDataType;
	/** A reference to an object that will be made accessible to facilitate object handling */
	private Object userData;
	/** A object probably finer than userData that may provide detailed information, eg a mesh garphical context */
	public Object userDataDetail;

	// ------------------------
	// BASIC ACCESSORS
	// ------------------------

	/** if not null and not empty, pickRay contains info about this hover*/
	public RvPickRayParam getPickRay() { return m_pickRay;} 

	/** The indexedRecord referenced by this picking info record, or null if only a pick Ray has been defined*/
	@Nullable
	public IRvSpatialIndexingRecord getRecord() { return m_record;}

	/**
	 * Both fields are set together so the data and its type never disagree; a later call replaces
	 * both.
	 */
	public void setUserData(Object userData, UserDataType type) { this.userDataType = type; this.userData = userData;}
	public Object getUserData(){ return this.userData;}
	public UserDataType getUserDataType(){ return this.userDataType;}

	/**
	 * Null when only a pick ray was given, as with the pick-ray constructor.
	 */
	@Nullable
	public Points.Point3d getPoint() { return m_record == null ? null : m_record.getCoordsD();}

	// ------------------------
	// CONSTRUCTORS
	// ------------------------

	/** Copies properties of a source pickPointInfo and define a different type to it.
	*/
	public RvPickPointInfo(RvPickPointInfo model, PickTypes replacementType){
		// The time stamp is taken fresh rather than copied, so a copy counts as a new pick event.
		this.type = replacementType;
		// The record reference is shared with the model, not duplicated.
		this.m_record = model.getRecord(); 
		this.userData = model.userData;
		this.source = model.source;
		this.userDataType = model.userDataType;
		this.userDataDetail = model.userDataDetail;
		this.m_pickRay = model.m_pickRay;
		this.timeStamp = System.currentTimeMillis();

	}
	/** Copies properties of a source pickPointInfo and define a different indexedPoint to it.
	*/
	public RvPickPointInfo(RvPickPointInfo model, IRvSpatialIndexingRecord replacementRecord){
		this.type = model.type;
		this.m_record = replacementRecord; 
		this.userData = model.userData;
		this.source = model.source;
		this.userDataType = model.userDataType;
		this.userDataDetail = model.userDataDetail;
		this.m_pickRay = model.m_pickRay;
		this.timeStamp = System.currentTimeMillis();
	}
	/** Copies properties of a source pickPointInfo
	 */
	public RvPickPointInfo( RvPickPointInfo source ) {
		// Delegates to the record-replacing copy constructor with the same record, so type, user
		// data, detail, source and pick ray are all carried over and only the time stamp is new.
		this( source, source.m_record );
	}
	/** Constuct a pickInfo from a record, of the DEFAULT type (for example INDEXATION RECORD output)
	*/
	public RvPickPointInfo( IRvSpatialIndexingRecord rec ) {
		this( rec, PickTypes.DEFAULT );
	}
	/** Constuct a pickInfo from a Point3D, of a given type (for example RAY PICK )
	*/
	public RvPickPointInfo( Tuple3 ptData, PickTypes ePick ) {
		// The point is wrapped in a simple record so getPoint and toString treat it like any
		// indexed record.
		this( new IRvSpatialIndexingRecord.SimpleCoord3D( ptData ), ePick );
	}

	/** Base constuctor: a record and a pick type */
	public RvPickPointInfo( IRvSpatialIndexingRecord rec, PickTypes ePick ) {
		m_record = rec;
		timeStamp = System.currentTimeMillis();
		this.type = ePick;
	}

	/** Constuct a pickInfo from a pickRay */
	public RvPickPointInfo( RvPickRayParam pickRay, PickTypes ePick ) {
		// The cast picks the record-based base constructor over the Tuple3 one; without it the
		// call with null would be ambiguous.
		this((IRvSpatialIndexingRecord) null, ePick);
		this.m_pickRay = pickRay;
	}




	// ------------------------
	// WRITE / DISPLAY
	// ------------------------

	/**	Return a simple text description of this pick info.*/
	@Override
	public String toString(){	
		String description = "RvPickPointInfo : ";
		if( this.m_record != null && this.m_record.getCoordsD() != null ){
		String strCoordinates = RvUtilJava2D.getStringCoordinatesInfo( this.m_record.getCoordsD(), null, null );
		description += strCoordinates+ " ; id: "+this.m_record.getId(); 
		}
		// user Data Detail is an RvDEElement ?
		if( userDataDetail instanceof RvDEElement)
			description += "; userDataDetail: "+((RvDEElement)userDataDetail).name()+", of class "+userDataDetail.getClass().getSimpleName();
		if( userData != null ){	
			// userDataType is read only when userData is set; setting the data with a null type
			// would fail here.
			description += "; userData: of type "+userDataType.toString()+", of class "+userData.getClass().getSimpleName();
			if( userData instanceof RvDEElement)
				description += ", name "+((RvDEElement)userData).name()+", id "+((RvDEElement)userData).id();
		}
		if( source != null )
			description += "; panel: "+source.customName()+", of class "+source.getClass().getSimpleName();
		return description;
	}

	// ------------------------
	// PICK INFO SORTING TOOL
	// ------------------------

	/** Sort a list of pickPointInfo in place by increasing distance to the given point; false if nothing was sorted */
	public static boolean sortByDistance( @Nullable List<RvPickPointInfo> pickInfosOfTypeItem
										, Points.Point3d fromThisPoint ) {
		if( RvUtil.isNullOrEmpty(pickInfosOfTypeItem) || fromThisPoint == null )return false; 

		// Kept parallel to sortedLst: entry i is the squared distance of sortedLst entry i, so
		// both lists must be inserted at the same index.
		List<Double> distancesCarrees = new ArrayList<Double>();
		List<RvPickPointInfo> sortedLst =  new ArrayList<RvPickPointInfo>() ;

		for( RvPickPointInfo pi : pickInfosOfTypeItem ){
			// Squared distance keeps the same order as true distance and avoids a square root.
			double d2ThisPick = RvUtilGeom.distanceCarree( pi.getPoint(), fromThisPoint) ;
			// find the insertion index
			int ind = -1;
			// The linear scan makes the whole sort quadratic in the list size.
			for( int i=0; i< distancesCarrees.size(); i++ ){
				// Strict less-than puts an item after any earlier item with an equal distance, so
				// ties keep their input order; e.g. distances 4, 1, 4 give 1, 4 (first), 4
				// (second).
				if( d2ThisPick < distancesCarrees.get(i) ) {ind = i; break;}
			}
			// no farther entry found: append at the end
			if( ind == -1 ) {
				sortedLst.add(pi);
				distancesCarrees.add(d2ThisPick);
			}
			else {
				sortedLst.add(ind,pi);
				distancesCarrees.add(ind,d2ThisPick);
			}
		}
		// replace the un-sorted set with the brand new sorted set
		pickInfosOfTypeItem.clear();
		pickInfosOfTypeItem.addAll(sortedLst);
		return true;
	}




}
