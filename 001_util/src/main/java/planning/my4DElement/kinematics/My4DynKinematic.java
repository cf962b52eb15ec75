/*
 * Holds an ordered list of rigid-body kinematic elements and turns a playback date into a 4x4
 * animation matrix for a component. Adding, removing or reading elements rebuilds m_timeList, the
 * cumulative element start times. getCurrentKinematicElementRatio searches that list to find the
 * active element and its progress ratio. getAnimationMatrix then combines the full moves of
 * earlier elements with the partial move of the active one. The binary export writes a version
 * header and then the body from writeBinary; importBinary reads that header before readBinary,
 * which appends the elements and rebuilds the time list.
 */
package planning.my4DElement.kinematics;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import planning.helper.RvMy4DHelper;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.RvDebug;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * Kinematics data for rigid components
 */
public class My4DynKinematic implements IRvMenuProvider {
	//
	private int m_id = -1;
	public int getId() {
		return m_id;
	}
	public void setId(int id) {
		m_id = id;
	}
	//
	private int m_counter = 0;
	public int getCounter() {
		return m_counter;
	}
	public void setCounter(int id) {
		m_counter = id;
	}
	//
	private String m_name = "";
	@Reflect
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	//
	private long m_duration = 0L;
	public long getDuration() {
		return m_duration;
	}
	public String getDurationString() {
		return "" + m_duration;
	}
	@Reflect
	public String getDurationSmartString() {
		return RvMy4DHelper.getDurationSmartString(m_duration);
	}
	//
	@Reflect
	public String getXtranslation() {
		return "";
	}
	@Reflect
	public String getYtranslation() {
		return "";
	}
	@Reflect
	public String getZtranslation() {
		return "";
	}
	@Reflect
	public String getComment() {
		return "";
	}
	@Reflect
	public String getRotationAxisType() {
		return "";
	}
	@Reflect
	public String getAngleValueString() {
		return "";
	}
	@Reflect
	public String type() {
		return "ICON_KINEMATIC";
	}
	//
	public final List<My4DynKinematicElement> m_kinematicElementList = new ArrayList<>();
	public List<My4DynKinematicElement> getKinematicElementList() {
		return m_kinematicElementList;
	}
	//
	private float m_currentKinematicEltRatio = 0f;
	/**
	 * Returns the ratio stored by the last call of the date-based getAnimationMatrix, or 0 before
	 * any such call.
	 */
	public float getCurrentKinematicEltRatio() {
		return m_currentKinematicEltRatio;
	}
	//

	private List<Long> m_timeList = new ArrayList<>();

	//

	public My4DynKinematic() {
		//
	}
	//
	public My4DynKinematic(int id, String name){
		this();
		//
		m_id = id;
		m_name = name;
	}

	// Element & Linkage management

	public My4DynKinematicElement addKinematicElement(
			int id,
			@NotNull Vector3 translation,
			double rotAngle,
			@NotNull Vector3 rotationAxis,
			@NotNull Point3 rotationCenter , 
			long duration, 
			String comment){
		// The new element goes at the end and the time list is rebuilt; m_duration is not changed
		// here, since only compileKinematicDuration and readBinary set it.
		My4DynKinematicElement kinematicElt = new My4DynKinematicElement(
				id, translation, rotAngle, rotationAxis, rotationCenter, duration, comment);
		m_kinematicElementList.add(kinematicElt);
		//
		compilekinematicSetting();
		//
		return kinematicElt;
	}
	
	public My4DynKinematicElement addKinematicElementKeepPivotUnchanged(
			int id,
			@NotNull Vector3 translation,
			double rotAngle,
			@NotNull String axeXYZ, 
			long duration,
			String comment){
		//
		Vectors.Vector3f rotAxis = My4DynKinematicElement.getRotationAxis(axeXYZ);
		List<My4DynKinematicElement> kineElems = getKinematicElementList();
		Points.Point3d rotationCenter;
		// The last element's pivot is reused so that successive moves turn about the same center;
		// an empty list falls back to a default-constructed point.
		if(kineElems != null && kineElems.size()>0) {
			rotationCenter = kineElems.get(kineElems.size()-1).getRotationCenter();
		}
		else {
			rotationCenter=new Points.Point3d();
		}
		//
		return addKinematicElement(id, translation, rotAngle, rotAxis, rotationCenter, duration, comment);
	}

	public void removeKinematicElement(My4DynKinematicElement kinematicElement){
		// Removing an element that is not in the list leaves the list as it is, but the time list
		// is still rebuilt.
		m_kinematicElementList.remove(kinematicElement);
		//
		compilekinematicSetting();
	}

	public void successorAndPredecessorLinkage(){
		// Links each element to its neighbours: the first gets only a successor, the last only a
		// predecessor and the middle ones both; with fewer than two elements nothing is linked.
		if(m_kinematicElementList.size() < 2)
			return;
		for(int i=0; i<m_kinematicElementList.size(); i++){
			My4DynKinematicElement kinematicElt = m_kinematicElementList.get(i);
			if(i == 0) {
				// Only successor
				My4DynKinematicElement successor = m_kinematicElementList.get(i+1);
				kinematicElt.setSuccessor(successor);
			}
			else if(i == (m_kinematicElementList.size()-1)) {
				// Only predecessor
				My4DynKinematicElement predecessor = m_kinematicElementList.get(i-1);
				kinematicElt.setPredecessor(predecessor);
			}
			else {
				// Predecessor and successor
				My4DynKinematicElement predecessor = m_kinematicElementList.get(i-1);
				My4DynKinematicElement successor = m_kinematicElementList.get(i+1);
				kinematicElt.setPredecessor(predecessor);
				kinematicElt.setSuccessor(successor);
			}
		}
	}
	
	public Matrices.Mat4d getAnimationMatrix (long startScenarioElt , long currentGamePlayDate, boolean[] currentlyInsideKineFlag) {
		// Returns null when the date falls outside the active window; otherwise it stores the
		// ratio and passes to the index-based overload. A negative ratio is only logged and then
		// used as it is.
		Pair<Integer, Float> indexAndRatio = getCurrentKinematicElementRatio (startScenarioElt , currentGamePlayDate, currentlyInsideKineFlag);
		//
		if (indexAndRatio == null ) {
			return null;
		}
		int indexCurrentKinematicElt = indexAndRatio.getKey();
		float ratio = indexAndRatio.getValue();
		if(ratio <0) {
			Rvlog.logger.error("Ratio = " + ratio);
		}
		//
		m_currentKinematicEltRatio = ratio;
		//
		return getAnimationMatrix (indexCurrentKinematicElt, ratio) ;
	}
	
	public Pair<Integer, Float> getCurrentKinematicElementRatio (long startScenarioElt , long currentGamePlayDate, boolean[] currentlyInsideKineFlag) {
		int indexCurrentKinematicElt = 0;
		//
		long currentGamePlayDateToConsider = currentGamePlayDate;
		// currentlyInsideKineFlag is a one-element in/out array. A date inside [start, start +
		// m_duration] sets it. The first date past the end is clamped to the end and clears the
		// flag, so the final pose is given once, and later dates past the end give null. Example:
		// start 1000, m_duration 500, date 1600 with the flag true gives date 1500 and the flag
		// false.
		if (currentGamePlayDateToConsider <startScenarioElt) {
			return null;
		}
		else if (currentGamePlayDateToConsider > startScenarioElt + m_duration){
			if(!currentlyInsideKineFlag[0]) {
				return null;
			}
			else {
				currentGamePlayDateToConsider = startScenarioElt + m_duration ;
				currentlyInsideKineFlag[0] = false;
			}
		}
		else {
			currentlyInsideKineFlag[0] = true;
		}
		//
		for(int i= 0 ; i < m_timeList.size() - 1 ; i++) {
			//
			if(currentGamePlayDateToConsider <= startScenarioElt + m_timeList.get(i+1)) {
				// The first element whose end time is at or after the date is the active one.
				// Example: m_timeList [0, 200, 500], start 1000, date 1300: 1300 > 1200, then 1300
				// <= 1500, so index 1; below, timeBefore 1200 and timeAfter 1500 give ratio
				// 100/300, about 0.33.
				indexCurrentKinematicElt = i;
				break;
			}
		}
		//
		long timeBefore = startScenarioElt + m_timeList.get(indexCurrentKinematicElt);
		long timeAfter = startScenarioElt + m_timeList.get(indexCurrentKinematicElt+1);
		long deltaTime = timeAfter - timeBefore;	
		long ratioTime = currentGamePlayDateToConsider - timeBefore;
		// A zero-duration element gives deltaTime 0 and is taken as complete (ratio 1).
		// An empty or uncompiled m_timeList makes the get calls below throw.
		float ratio = deltaTime > 0 ? ratioTime / (float)deltaTime : 1f;
		//
		return new Pair<Integer, Float>(indexCurrentKinematicElt, ratio);
		
	}

	/**
	 * Builds the pose after elements 0 to indexCurrentKinematicElt. Each earlier element adds its
	 * full move (ratio 1) and the active one adds its move scaled by ratio. Each element matrix is
	 * placed before the accumulated one in the product, so the result depends on element order.
	 */
	public Matrices.Mat4d getAnimationMatrix (int indexCurrentKinematicElt, float ratio) {
		//
		if(ratio>0) {
			RvDebug.doNothing();
		}
		if(ratio>0.5) {
			RvDebug.doNothing();
		}
		//
		Matrices.Mat4d matCumul = RvMatrixTransformation.createIdentityMatrix();
		//
		for(int k = 0 ; k <= indexCurrentKinematicElt ; k++) {
			//
			My4DynKinematicElement el = m_kinematicElementList.get(k);
			//
			float ratio_k = (k<indexCurrentKinematicElt) ? 1.f : ratio;
			//
			Matrices.Mat3d Rk = el.getRotationMatrix(ratio_k);
			//
			Points.Point3d Ckinner = el.getRotationCenter();
			// Copies are taken because Rk.transform changes RkCk in place, and the element's
			// stored center must stay the same for later calls.
			Points.Point3d Ck = new Points.Point3d(Ckinner);
			Points.Point3d RkCk = new Points.Point3d(Ck);
			Rk.transform(RkCk);
			//
			Points.Point3f Tkinner = el.getComponentTranslation(ratio_k);
			Vectors.Vector3d Tk = new Vectors.Vector3d (Tkinner);
			//
			// Rotation about Ck: compensating translation Ck - Rk*Ck, plus the element translation
			//
			Vectors.Vector3d compTranslation = new Vectors.Vector3d (Ck.x - RkCk.x + Tk.x , Ck.y - RkCk.y + Tk.y , Ck.z - RkCk.z + Tk.z) ;
			Matrices.Mat4d Mk = RvMatrixTransformation.createIdentityMatrix();
			
			Mk.setRotation(Rk);
			Mk.setTranslation(compTranslation);
			//
			matCumul = RvMatrixTransformation.prod(new Matrices.Mat4d[] {Mk,matCumul});
			//
		}
		//
		return matCumul;
	}
	
	public Matrices.Mat4d getAnimationEndMatrix () {
		// Uses the last index at full ratio. With an empty list the index is -1, the loop does not
		// run and the identity matrix is returned.
		return getAnimationMatrix (getKinematicElementList().size() - 1 , 1) ;
	}

	/**
	 * Sums the element durations into m_duration, the window length that
	 * getCurrentKinematicElementRatio checks; durations 200 and 300 give 500.
	 */
	public long compileKinematicDuration (){
		long duration = 0L;
		for(int i=0; i<m_kinematicElementList.size(); i++){
			My4DynKinematicElement kinematicElt = m_kinematicElementList.get(i);
			duration += kinematicElt.getDuration();
		}
		m_duration = duration;
		return m_duration;
	}


	public String getStartDateString(String format) {
		return "";
	}
	public String getEndDateString(String format) {
		return "";
	}


	@Override
	public List <IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		//
		RvContextualMenuManager contextualMenuManager = (RvAppState.getCurrent() != null ? RvAppState.getCurrent().contextualMenuManager() : null);
		//
		if(contextualMenuManager != null){
			// Menu entries come from a method named getContextualMenuItems_My4DynKinematic, looked
			// up on the application's menu manager and called with the event. Null is returned
			// when there is no current app state, no manager or no such method.
			RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_My4DynKinematic", contextualMenuManager);
			if(mh.getMethod(contextualMenuManager, e) != null){
				return (List <IRvMenuItem>)mh.invokeMethodWithParameter(e);
			}
			// else contextual menu stays null.
		}
		//
		return null;
	}

	public void exportBinary(CountingDataOutputStream data_out, String mySurveyVersionId, String my4DVersionId, String format, boolean bCopyAttachedData, Path outputDirectory) {
		//
		String mySurveyFormatVersion 	= (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();
		String my4DFormatVersion 		= (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();
		//
		try {
			//
			// The my4D version header is only written for v1.2 and later
			if(my4DFormatVersion.equals("v1.2")
					|| my4DFormatVersion.equals("v1.3")
					|| my4DFormatVersion.equals("v1.4")) {
				//
				data_out.writeUTF(my4DFormatVersion);
			}
			//
			data_out.writeUTF(mySurveyFormatVersion);
			//
			// Attributs "généraux"
			data_out.writeUTF(""); // String information about the format version
			//
			writeBinary (data_out, my4DFormatVersion, bCopyAttachedData, outputDirectory) ;
			//
		}
		catch (Exception e) {
			// A write failure is only logged at debug level, so the stream may already hold part
			// of the record.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public void importBinary(CountingDataInputStream dis, String format) {
		//
		RvConfigurationManager header = new RvConfigurationManager();
		try {
			// The first string is kept as the my4D version whatever it holds. Only v1.2 to v1.4
			// are followed by a survey version string; other values set the survey version to
			// v1.1. The test uses the string as read, with no trimming or lowercasing.
			String my4DFormatVersion = dis.readUTF();
			header.setConfigurationItem("MY4D_VERSIONID", my4DFormatVersion);
			//
			String mySurveyFormatVersion = "";
			if(my4DFormatVersion.equals("v1.2")
					|| my4DFormatVersion.equals("v1.3")
					|| my4DFormatVersion.equals("v1.4")) {
				// Si v1.2 alors en-tête normal.
				mySurveyFormatVersion = dis.readUTF(); // Version string
			}
			else {
				// Si V1.1 alors header="".
				mySurveyFormatVersion = "v1.1";
			}
			header.setConfigurationItem("MYSURVEY_VERSIONID", mySurveyFormatVersion);
			//
			header.setConfigurationItem("ADDITIONAL INFO", dis.readUTF()); // String information about the format version
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		//
		String my4DVersionId = (String)header.getConfigurationItem("MY4D_VERSIONID");
		String mySurveyVersionId = (String)header.getConfigurationItem("MYSURVEY_VERSIONID");
		//
		String my4DFormatVersion 		= (my4DVersionId != null ? my4DVersionId : "V1.0").trim().toLowerCase();
		String mySurveyFormatVersion 	= (mySurveyVersionId != null ? mySurveyVersionId : "V1.0").trim().toLowerCase();
		//
		try {
			readBinary(dis, my4DFormatVersion);
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		//
	}


	/**
	 * Writes id, counter, name, duration, element count and then each element; readBinary reads
	 * the same fields in the same order.
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		//
		String my4DFormatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {
			data_out.writeInt(m_id);
			data_out.writeInt(m_counter);
			data_out.writeUTF(m_name);
			data_out.writeLong(m_duration);

			data_out.writeInt(m_kinematicElementList != null ? m_kinematicElementList.size() : 0);
			if(m_kinematicElementList != null) {
				for(My4DynKinematicElement kinematicElt : m_kinematicElementList) {
					kinematicElt.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
				}
			}
			
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}


	public void readBinary(DataInputStream dis, String versionId) {
		//
		if(dis == null)
			return;
		//
		//
		String my4DFormatVersion 		= (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {

			// Elements are appended to the existing list without clearing it, so reading into a
			// kinematic that already has elements adds to them.
			m_id = dis.readInt();
			m_counter = dis.readInt();

			m_name = dis.readUTF();
			m_duration = dis.readLong();

			int nbKinematicElements = dis.readInt();
			for(int i=0; i<nbKinematicElements; i++) {
				My4DynKinematicElement kinematicElt = new My4DynKinematicElement();
				kinematicElt.readBinary(dis, versionId);
				m_kinematicElementList.add(kinematicElt);
			}
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// Runs even after a read failure, so the time list matches the elements added before the
		// failure.
		compilekinematicSetting();

	}

	/**
	 * Rebuilds the cumulative start times: one entry more than the element list, beginning with 0.
	 * It must run after any list change, or getCurrentKinematicElementRatio reads stale bounds.
	 * readBinary calls it after reading the elements.
	 */
	public void compilekinematicSetting() {
		m_timeList.clear();
		m_timeList.add(0L);

		My4DynKinematicElement elt;
		long time, deltaTime;
		time = 0;
		// Durations 200 and 300 give [0, 200, 500]; an empty list gives [0].
		for (int i = 1; i <= getKinematicElementList().size(); i++) {
			elt = getKinematicElementList().get(i - 1);
			deltaTime = elt.getDuration();
			time += deltaTime;
			m_timeList.add(time);
		}
	}

	/**
	 * Reads a full record through importBinary and then replaces the id with kineLastId + 1,
	 * dropping the id read from the stream; a null stream gives null.
	 */
	public static My4DynKinematic importKinematic(CountingDataInputStream dis, String format, int kineLastId) {
		if(dis == null) 
			return null;
		//
		My4DynKinematic kinematic = new My4DynKinematic();
		//
		kinematic.importBinary(dis, format);
		//
		kinematic.setId(kineLastId + 1);
		//
		return kinematic;
	}
}
