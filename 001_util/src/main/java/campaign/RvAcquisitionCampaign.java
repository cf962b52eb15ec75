package campaign;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import octree.RvPointCloudOctree;

import rv3D.Nullable;

import tuples.Col3f;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * An acquisition campaign of a project: the point cloud of one acquisition, indexed as an octree in the spatial index
 * folder of the project. Its octree is loaded in the background from creation on; whenReady runs what needs it once
 * it is loaded.
 */
public class RvAcquisitionCampaign implements IRvTreeTableComponent, IRvTableDisplayable {

	/** Extension of the cell files of the octree. */
	private static final String CELL_FORMAT = ".oc";

	private final RvProject m_project;
	@Nullable
	private final String m_acquisitionKey;
	private final RvOctreeSpatialIndexingHelper m_helper;
	private final CompletableFuture<Boolean> m_loading;
	private volatile float m_progress;
	private final Renderer m_renderer = new Renderer();

	/**
	 * How the point cloud of the campaign is coloured: by elevation, a colour of the palette per threshold, and with
	 * a contrast made from the height differences.
	 */
	public class Renderer {
		@Nullable
		private Col3f[] m_palette;
		@Nullable
		private float[] m_elevationThresholds;
		private float m_deltaZMin, m_deltaZMax, m_attenuationMin, m_attenuationMax;

		/** Colours the points by elevation: palette[i] from elevationThresholds[i] on. */
		public void setColorGrid(Col3f[] palette, float[] elevationThresholds, boolean bInformWorld) {
			m_palette = palette;
			m_elevationThresholds = elevationThresholds;
			if (bInformWorld)
				informDisplayModified();
		}

		/** Attenuates the colours from attenuationMin to attenuationMax as the height difference goes from deltaZMin to deltaZMax. */
		public void setContrastParameters(float deltaZMin, float deltaZMax, float attenuationMin, float attenuationMax, boolean bInformWorld) {
			m_deltaZMin = deltaZMin;
			m_deltaZMax = deltaZMax;
			m_attenuationMin = attenuationMin;
			m_attenuationMax = attenuationMax;
			if (bInformWorld)
				informDisplayModified();
		}
	}

	private void informDisplayModified() {
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return;
		RvConfigurationManager concernedData = new RvConfigurationManager();
		concernedData.setConfigurationItem("campaign", this);
		appState.processChangeInApplication(RvAppState.OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, concernedData);
	}

	/**
	 * @param project the project of the campaign
	 * @param infoFile the info file of the acquisition, in the folder named after its key; null for the main
	 * campaign, whose octree lies directly in the spatial index folder
	 * @param spatialIndexRootFolder the spatial index folder of the project
	 */
	public RvAcquisitionCampaign(RvProject project, @Nullable Path infoFile, Path spatialIndexRootFolder) {
		m_project = project;
		Path folderAcquisition = infoFile != null ? infoFile.getParent() : null;
		m_acquisitionKey = folderAcquisition != null ? folderAcquisition.getFileName().toString() : null;
		m_helper = new RvOctreeSpatialIndexingHelper(project, folderAcquisition != null ? folderAcquisition : spatialIndexRootFolder,
				m_acquisitionKey, CELL_FORMAT, false);
		m_loading = CompletableFuture.supplyAsync(() -> {
			boolean bLoaded = m_helper.loadHeavy(progress -> m_progress = progress);
			if (!bLoaded)
				Rvlog.logger.error("[SIOC] Unable to load the octree of " + m_helper.getRootDir());
			return bLoaded;
		});
	}

	public Renderer renderer() {
		return m_renderer;
	}

	public RvProject getRelatedProject() {
		return m_project;
	}

	/** @return the key of the acquisition, null for the main campaign */
	@Nullable
	public String acquisitionKey() {
		return m_acquisitionKey;
	}

	public RvSpatialIndexingHelper spatialIndexingHelper() {
		return m_helper;
	}

	public RvPointCloudOctree getOctree() {
		return m_helper.getOctree();
	}

	public boolean hasOctree() {
		return getOctree() != null;
	}

	public RvOctreeSerializer<RvPointCloudOctree> getSerializer() {
		return m_helper.getSerializer();
	}

	public boolean isVisitingModeAvailable() {
		return m_helper.isVisitingModeAvailable();
	}

	// Loading

	/** @return true once the octree is loaded */
	public boolean isReady() {
		return m_loading.isDone() && Boolean.TRUE.equals(m_loading.getNow(false));
	}

	public boolean isLoading() {
		return !m_loading.isDone();
	}

	/** @return the progress of the loading of the octree, from 0 to 1 */
	public float initProgress() {
		return m_progress;
	}

	/**
	 * Runs the action once the octree is loaded (at once if it already is); it is not run if the loading failed.
	 * @return the result of the action, false if it was not run
	 */
	public CompletableFuture<Boolean> whenReady(Function<RvAcquisitionCampaign, Boolean> action) {
		return m_loading.thenApply(bLoaded -> bLoaded && Boolean.TRUE.equals(action.apply(this)));
	}

	/**
	 * Runs the action once the octree is loaded (at once if it already is); it is not run if the loading failed.
	 * @return true once the action ran, false if it was not run
	 */
	public CompletableFuture<Boolean> whenReady(Consumer<RvAcquisitionCampaign> action) {
		return whenReady(campaign -> {
			action.accept(campaign);
			return true;
		});
	}

	/** Releases the points of the octree kept in memory. */
	public void clear() {
		m_helper.cleanBufferedData();
	}

	// Display

	@Override
	public Object invoke(String methodName, String... args) {
		switch (methodName) {
			case "name":	return m_acquisitionKey != null ? m_acquisitionKey : m_project.name();
			case "type":	return "CAMPAIGN";
			default:		return null;
		}
	}
}
