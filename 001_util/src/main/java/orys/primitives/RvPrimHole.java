/*
 * Builds a hole item from this primitive. Like the other primitives in this package, it writes the
 * transform's axes and origin and the four lengths into the item's theoretic configuration, then
 * also the hole type. After that it attaches metadata, processes the theoretic data, applies any
 * as-built matrix from the metadata, and finalises the item only on request.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvHoleItem;

import util.orga.RvConfigurationManager;

public class RvPrimHole extends util.model.primitives.RvPrimitive{
	public double	lengthU;
	public double	lengthV;
	public double	lengthVInt;
	public double	lengthN;
	/**
	 * Stays null unless the caller sets it before the item is created.
	 */
	public String	holeType		= null;

	public RvPrimHole() {
		super("TREMIE");
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant,RvAppState appState, RvProject project, boolean bCompleteCreation,
			boolean bTryToOptimize) {
		RvHoleItem hi = new RvHoleItem(appState, project);
		hi.name(this.name,false);
		RvConfigurationManager configManager = hi.theoricDataManager();
		configManager.setConfigurationItem("U", transformMatrix.m00 + " " + transformMatrix.m10 + " " + transformMatrix.m20);
		configManager.setConfigurationItem("V", transformMatrix.m01 + " " + transformMatrix.m11 + " " + transformMatrix.m21);
		configManager.setConfigurationItem("CENTER", transformMatrix.m03 + " " + transformMatrix.m13 + " " + transformMatrix.m23);
		configManager.setConfigurationItem("LENGTH U", String.valueOf(lengthU));
		configManager.setConfigurationItem("LENGTH V", String.valueOf(lengthV));
		configManager.setConfigurationItem("LENGTH VINT", String.valueOf(lengthVInt));
		configManager.setConfigurationItem("LENGTH N", String.valueOf(lengthN));
		// String.valueOf on a null holeType stores the four-character text "null", not an empty
		// value.
		configManager.setConfigurationItem("HOLE TYPE", String.valueOf(holeType));
		hi.addMetadata(metadataset, false);
		hi.processTheoricData_DUM(messageMgr);
		//now computing the calculation datas if they exist
		RvPrimElementAncrage.computeAsBuiltInfoWhenExists(hi,metadataset);
		if(bCompleteCreation)
			hi.doneCreating_DUM();
		return hi;
	}

}
