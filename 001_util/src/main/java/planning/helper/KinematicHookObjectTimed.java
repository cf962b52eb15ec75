package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;
import tuples.Points;

import util.logging.Rvlog;

/**
 * définit un objet 3D temporisé et le rattache à une cinématique
 *
 */
public class KinematicHookObjectTimed extends ObjectTimed {

	/**
	 * writeBinary and writeBinaryVR write parentId instead of parentHook.getId() when this is null.
	 */
	public My4DynScenarioElement parentHook = null;

	public My4DynScenarioElement getParentHook() {
		return this.parentHook;
	}

	private AnimationCapacity animationCapaticities = new AnimationCapacity();

	public AnimationCapacity getAnimationCapaticities() {
		return animationCapaticities;
	}

	public void setAnimationCapaticities(AnimationCapacity animationCapaticities) {
		this.animationCapaticities = animationCapaticities;
	}

	/**
	 * Set only by readBinary, where it holds the parent id. searchAndLinkToParentHook resolves it
	 * back into parentHook.
	 */
	private String parentId = "";

	public String getParentId() {
		return parentId;
	}

	boolean isHoockedPivot = false;

	public boolean getHoockedPivotStatus() {
		return isHoockedPivot;
	}

	private Matrices.Mat4f catchyPivot = null;

	public Matrices.Mat4f getCatchyPivot() {
		return catchyPivot;
	}

	private Matrices.Mat4f hookedPivot = null;

	public Matrices.Mat4f getHookedPivot() {
		return hookedPivot;
	}

	boolean bSpecialBehaviour = false;

	public boolean getSpecialBehaviourStatus() {
		return bSpecialBehaviour;
	}

	public void setSpecialBehaviourStatus(boolean bSpecialBehaviour) {
		this.bSpecialBehaviour = bSpecialBehaviour;
	}

	/**
	 * readBinary overwrites the coordinates of the current point instance. After a setter call,
	 * that instance is the caller's point, which a later read will modify.
	 */
	private Points.Point3f behaviourPt1 = new Points.Point3f();

	public Points.Point3f getBehaviourPt1() {
		return behaviourPt1;
	}

	public void setBehaviourPt1(Points.Point3f behaviourPt) {
		this.behaviourPt1 = behaviourPt;
	}

	private Points.Point3f behaviourPt2 = new Points.Point3f();

	public Points.Point3f getBehaviourPt2() {
		return behaviourPt2;
	}

	public void setBehaviourPt2(Points.Point3f behaviourPt) {
		this.behaviourPt2 = behaviourPt;
	}

	private float evelation = 0.0f;

	public float getEvelation() {
		return evelation;
	}

	public void setEvelation(float evelation) {
		this.evelation = evelation;
	}

	private boolean bReverse = false;

	public boolean getReverseFlag() {
		return bReverse;
	}

	public void setReverseFlag(boolean bReverse) {
		this.bReverse = bReverse;
	}

	public KinematicHookObjectTimed() {
	}

	/**
	 * contructeur de base :
	 * 
	 * @param id
	 *            id de l'objet dans le scénario
	 * @param name
	 *            nom de l'objet dans le scénario
	 * @param parentHook
	 *            élément parent dans le scénario
	 * @param isHoockedPivot :
	 *            objet hookant ou hooké
	 * @param catchyPivot :
	 *            position du pivot d'armure du bras du robot (relatif)
	 * @param hookedPivot :
	 *            position du pivot sur l'objet hooké (relatif)
	 * @param scenarioStartDate :
	 *            date du scénario de départ où l'objet doit apparaitre par défaut
	 * @param bAlwaysUsed
	 * @param startDate
	 *            date de départ
	 * @param endDate
	 *            date de fin
	 */
	public KinematicHookObjectTimed(String id, String name, My4DynScenarioElement parentHook, boolean isHoockedPivot,
			Matrices.Mat4f catchyPivot, Matrices.Mat4f hookedPivot, long scenarioStartDate, boolean bAlwaysUsed,
			long startDate, long endDate) {
		super(id, name, scenarioStartDate, bAlwaysUsed, startDate, endDate);
		this.parentHook = parentHook;
		this.isHoockedPivot = isHoockedPivot;
		this.hookedPivot = hookedPivot;
		this.catchyPivot = catchyPivot;
	}

	/**
	 * est-ce que l'objet va être affiché ?
	 * 
	 * @param currentGameTime
	 *            : temps défini par le planning
	 * @return vrai si on affiche l'objet
	 */
	@Override
	public boolean isInside(long currentGameTime) {
		// Same result as the superclass for the same time.
		return super.isInside(currentGameTime);
	}

	/**
	 * Référencement du parent depuis le scénario, à partir de parentId
	 * 
	 * @param scenario
	 *            : scénario où chercher le parent
	 * @return vrai si le parent a été trouvé
	 */
	public boolean searchAndLinkToParentHook(My4DynScenario scenario) {
		// When no element matches, parentHook keeps its previous value and the method returns
		// false.
		My4DynScenarioElement parent = scenario.getScenarioElementById(parentId);
		if (parent != null) {
			this.parentHook = parent;
			return true;
		}
		return false;
	}

	/**
	 * ecriture dans fichier binaire
	 */
	@Override
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {

		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			// After the superclass data, the layout is: parent id, hooked flag, special-behaviour
			// flag, point 1 xyz, point 2 xyz, elevation, reverse flag. That is 3 booleans and 7
			// floats, 31 bytes plus the UTF id. readBinary reads the same order.
			super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
			data_out.writeUTF(parentHook != null ? parentHook.getId() : parentId);
			// catchyPivot, hookedPivot and the animation capacities are not part of this record,
			// so reading leaves them unchanged.
			data_out.writeBoolean(isHoockedPivot);
			data_out.writeBoolean(bSpecialBehaviour);
			data_out.writeFloat(behaviourPt1.x);
			data_out.writeFloat(behaviourPt1.y);
			data_out.writeFloat(behaviourPt1.z);
			data_out.writeFloat(behaviourPt2.x);
			data_out.writeFloat(behaviourPt2.y);
			data_out.writeFloat(behaviourPt2.z);
			data_out.writeFloat(evelation);
			data_out.writeBoolean(bReverse);
		} catch (Exception e) {
			// Logged at error level and not rethrown. Data written before the failure stays in the
			// stream.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * ecriture binaire pour la version VR
	 */
	@Override
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,
			Path outputDirectory) {
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {
			super.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);
			// The VR record ends after the parent id. readBinary expects the longer layout, so VR
			// output is a separate format.
			data_out.writeUTF(parentHook != null ? parentHook.getId() : parentId);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * lecture depuis flux binaire
	 */
	@Override
	public void readBinary(DataInputStream dis, String versionId) {
		// A null stream leaves every field unchanged.
		if (dis == null)
			return;

		// Nom et version du fichier:
		String version = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		try {
			super.readBinary(dis, versionId);
			// Only the id is read here. parentHook stays unresolved until
			// searchAndLinkToParentHook is called with the scenario.
			parentId = dis.readUTF();
			isHoockedPivot = dis.readBoolean();
			bSpecialBehaviour = dis.readBoolean();
			behaviourPt1.x = dis.readFloat();
			behaviourPt1.y = dis.readFloat();
			behaviourPt1.z = dis.readFloat();
			behaviourPt2.x = dis.readFloat();
			behaviourPt2.y = dis.readFloat();
			behaviourPt2.z = dis.readFloat();
			evelation = dis.readFloat();
			bReverse = dis.readBoolean();
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
}
