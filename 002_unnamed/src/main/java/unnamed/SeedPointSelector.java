package unnamed;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.util.List;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.sequential.RvSelectionStage;
import util.sequential.RvSequentialSelector;

/**
 * One-stage selector (as 001 RvElementGCSeedPointSelector): the user picks a single point-cloud point that
 * becomes the detection seed point of the given object, kept in its metadata.
 */
public class SeedPointSelector extends RvSequentialSelector {

	/** The metadata key of the seed point (that of 001 RvElementGCItem). */
	public static final String SEED_POINT = "detectionSeedPoint";

	private final SelectableObject item;

	public SeedPointSelector(SelectableObject item) {
		this.item = item;
		this.setNotifyUser(false);
	}

	@Override
	public List<RvSelectionStage> createStages() {
		return RvUtil.listOf(
				new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("RvElementGCStructureNode.ttc.defineSeedPoint"), null));
	}

	@Override
	public RvTranslation getMenuCaption() {
		return new RvTranslation("RvElementGCStructureNode.ttc.defineSeedPoint");
	}

	@Override
	public String getMenuIcon() {
		return "";
	}

	@Override
	protected boolean listenToPicking() {
		return true;
	}

	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo ptInfo) {
		try {
			addSelectedItem(ptInfo);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return true;
	}

	/** Stores the picked point, in the object's project, as its seed point; the result itself is null. */
	@Override
	public Object compileResult() {
		if (getSelectedItems().size() != 1 || !(getSelectedItems().get(0) instanceof RvPickPointInfo pi)) {
			Rvlog.errors("Couldn't get any 3D point! (abort action)");
			return null;
		}
		Points.Point3d seedPoint = IRvProject.common2Data(pi.getPoint(), item.getProject());
		item.getMetadata().addMetadata(SEED_POINT, RvIoBinaryRV3D.writeCoordinatesMotorToReal(seedPoint, 6));
		item.notifyChange(ChangeType.SPECIFIC_DATA_MODIFIED, true);
		return null;
	}

	@Override
	public boolean allowsItemSelectionChangeWhenActive() {
		return false;
	}
}
