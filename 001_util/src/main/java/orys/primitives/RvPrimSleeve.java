/*
 * Builds a sleeve item from this primitive's name, transform and lengths. The columns of the
 * transform give the U and V axes and the centre, and these go into the item's theoretic
 * configuration with the four lengths as strings. Metadata is attached, the theoretic data are
 * processed, and the shared helper in RvPrimElementAncrage applies an as-built position when the
 * metadata carries one. Completion happens only if requested.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvSleeveItem;

import util.orga.RvConfigurationManager;

public class RvPrimSleeve extends util.model.primitives.RvPrimitive{

	public double	lengthU;
	public double	lengthV;
	public double	lengthVInt;
	public double	lengthN;

	public RvPrimSleeve() {
		super("SLEEVE");
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, 
			boolean bCompleteCreation,boolean bTryToOptimize) {
		RvSleeveItem ei = new RvSleeveItem(appState, project);
		ei.name(this.name,false);
		RvConfigurationManager configManager = ei.theoricDataManager();
		configManager.setConfigurationItem("U", transformMatrix.m00 + " " + transformMatrix.m10 + " " + transformMatrix.m20);
		configManager.setConfigurationItem("V", transformMatrix.m01 + " " + transformMatrix.m11 + " " + transformMatrix.m21);
		configManager.setConfigurationItem("CENTER", transformMatrix.m03 + " " + transformMatrix.m13 + " " + transformMatrix.m23);
		configManager.setConfigurationItem("LENGTH U", String.valueOf(lengthU));
		configManager.setConfigurationItem("LENGTH V", String.valueOf(lengthV));
		configManager.setConfigurationItem("LENGTH VINT", String.valueOf(lengthVInt));
		configManager.setConfigurationItem("LENGTH N", String.valueOf(lengthN));
		ei.addMetadata(metadataset, false);
		// Processing comes after every configuration item and the metadata are set, so it sees the
		// full theoretic description.
		ei.processTheoricData_DUM(messageMgr);
		//now computing the calculation datas if they exist
		RvPrimElementAncrage.computeAsBuiltInfoWhenExists(ei,metadataset);
		// When complete creation is not requested, the caller receives the item with creation
		// still open.
		if(bCompleteCreation)
			ei.doneCreating_DUM();
		return ei;
	}
}
