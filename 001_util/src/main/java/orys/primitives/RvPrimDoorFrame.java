/*
 * Builds a door-frame item from this primitive's placement and sizes. The new item takes the
 * primitive's name. Its theoretic configuration then gets the transform's axes and origin, plus
 * four lengths, all as strings. The metadata is attached next, and only then are the theoretic
 * data processed. If the metadata holds an as-built matrix, that position is applied afterwards
 * through the shared helper in RvPrimElementAncrage.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvDoorFrameItem;

import util.orga.RvConfigurationManager;

public class RvPrimDoorFrame extends util.model.primitives.RvPrimitive{
	
	public double	lengthU;
	public double	lengthV;
	public double	lengthVInt;
	public double	lengthN;

	public RvPrimDoorFrame() {
		super("DOOR_FRAME");
	}
	@Override
	protected RvDEItem createDEItem_( boolean bKeepPrimitivePersistant,RvAppState appState, RvProject project,
			boolean bCompleteCreation, boolean bTryToOptimize) {
		RvDoorFrameItem dfi = new RvDoorFrameItem(appState,project);
		dfi.name(this.name,false);
		RvConfigurationManager configManager = dfi.theoricDataManager();
		// U comes from column 0 of the transform, V from column 1 and CENTER from column 3, each
		// as three space-separated values.
		configManager.setConfigurationItem("U", transformMatrix.m00 + " " + transformMatrix.m10 + " " + transformMatrix.m20);
		configManager.setConfigurationItem("V", transformMatrix.m01 + " " + transformMatrix.m11 + " " + transformMatrix.m21);
		configManager.setConfigurationItem("CENTER", transformMatrix.m03 + " " + transformMatrix.m13 + " " + transformMatrix.m23);
		configManager.setConfigurationItem("LENGTH U", String.valueOf(lengthU));
		configManager.setConfigurationItem("LENGTH V", String.valueOf(lengthV));
		configManager.setConfigurationItem("LENGTH VINT", String.valueOf(lengthVInt));
		configManager.setConfigurationItem("LENGTH N", String.valueOf(lengthN));
		dfi.addMetadata(metadataset, false);
		dfi.processTheoricData_DUM(messageMgr);
		//now computing the calculation datas if they exist
		RvPrimElementAncrage.computeAsBuiltInfoWhenExists(dfi, metadataset);
		// Creation is finalised only when the caller asks for complete creation; otherwise the
		// item is returned still open.
		if(bCompleteCreation)
			dfi.doneCreating_DUM();
		return dfi;
	}

}
