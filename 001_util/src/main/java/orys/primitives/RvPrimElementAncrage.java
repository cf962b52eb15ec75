/*
 * Turns an anchoring-plate primitive into a domain item: createDEItem_ picks the item class from
 * the metadata family and copies the U axis, V axis, origin and four lengths into the item's
 * configuration as strings. It then attaches the metadata, processes the theoretical data and
 * applies any as-built position. It finishes creation only when asked.
 * computeAsBuiltInfoWhenExists is static and depends only on its two arguments.
 */
package orys.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import orys.object.RvEarthingTerminalItem;
import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;

import rv3D.NotNull;

import tuples.Matrices;

import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

public class RvPrimElementAncrage extends util.model.primitives.RvPrimitive {

	/**
	 * Dimensions copied verbatim into the "LENGTH U", "LENGTH V", "LENGTH VINT" and "LENGTH N"
	 * configuration entries of the created item.
	 */
	public double lengthU;
	public double lengthV;
	public double lengthVInt;
	public double lengthN;

	public RvPrimElementAncrage() {
		super("PLATINE");
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation,
			boolean bTryToOptimize) {
		RvElementGCItem ei;
		// With no metadata set the family is the empty string, which falls to the default case; a
		// set whose "famille" is null is treated the same way.
		String famille = metadataset != null ? metadataset.getStringMetadata("famille") : "";
		switch (famille != null ? famille : "") {
		// Only this exact family builds an earthing terminal; every other value, including the
		// empty string, builds an anchoring plate.
		case "EARTHING TERMINAL":
			ei = new RvEarthingTerminalItem(appState,project);
			break;
			default:
				ei = new RvPlatineAncrageItem(appState, project);
				break;
		}
		ei.name(this.name,false);
		RvConfigurationManager configManager = ei.theoricDataManager();
		// Axes are read as matrix columns, written space-separated; an identity matrix gives U =
		// "1.0 0.0 0.0" and V = "0.0 1.0 0.0".
		configManager.setConfigurationItem("U", transformMatrix.m00 + " " + transformMatrix.m10 + " " + transformMatrix.m20);
		configManager.setConfigurationItem("V", transformMatrix.m01 + " " + transformMatrix.m11 + " " + transformMatrix.m21);
		// The translation column (m03, m13, m23) becomes the item's centre.
		configManager.setConfigurationItem("CENTER", transformMatrix.m03 + " " + transformMatrix.m13 + " " + transformMatrix.m23);
		configManager.setConfigurationItem("LENGTH U", String.valueOf(lengthU));
		configManager.setConfigurationItem("LENGTH V", String.valueOf(lengthV));
		configManager.setConfigurationItem("LENGTH VINT", String.valueOf(lengthVInt));
		configManager.setConfigurationItem("LENGTH N", String.valueOf(lengthN));
		ei.addMetadata(metadataset, false);
		// Runs after every configuration entry and the metadata are set, so processing sees the
		// complete theoretical data.
		ei.processTheoricData_DUM(messageMgr);
		//now computing the calculation datas if they exist
		computeAsBuiltInfoWhenExists(ei, metadataset);
		// When false, the item is returned without doneCreating_DUM being called.
		if(bCompleteCreation)
			ei.doneCreating_DUM();
		return ei;
	}
	/**
	 * elem must not be null; a null set or a set without "transformMatrix_AB" leaves the item
	 * unchanged.
	 */
	public static void computeAsBuiltInfoWhenExists(@NotNull RvElementGCItem elem, RvMetadataSet set) {
		//applies the as-built position when the metadata holds a transformMatrix_AB
		Matrices.Mat4d mat_AB = set != null ? (Matrices.Mat4d) set.getMetadata("transformMatrix_AB") : null;
		if (mat_AB != null) {
			String strU = mat_AB.m00 + " " + mat_AB.m10 + " " + mat_AB.m20;
			String strV = mat_AB.m01 + " " + mat_AB.m11 + " " + mat_AB.m21;
					String strCenter = mat_AB.m03 + " " + mat_AB.m13 + " " + mat_AB.m23;
			RvCartesianSystem cartesian = elem.getCartesianSystemFromRealAsString(strU, strV, strCenter);
			// A null cartesian system leaves the item untouched; otherwise only the position
			// changes, while the theoretical U and V lengths are kept.
			if (cartesian != null)
				elem.setCalculatedData_DUM(cartesian, elem.theoricLengthU(), elem.theoricLengthV());
		}
	}
}
