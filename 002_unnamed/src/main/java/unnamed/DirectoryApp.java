package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.project.IRvSiteProject;
import app.project.RvMultiCampaign;
import app.project.RvProjectManager;

/**
 * A site: a folder whose site launch file lists the projects and multi-campaigns of the site
 * (as the site projects of app.project.MySurveyProject). The lists are read once, at creation.
 */
class DirectoryApp extends InstallableApp implements IRvSiteProject {
	private final List<RvProjectManager.ProjectInfo> projects = new ArrayList<>();
	private final List<RvMultiCampaign> multiCampaigns = new ArrayList<>();

	DirectoryApp(Path folder) {
		super(folder);
		ProjectLaunchFile launchFile = ensureManifest();
		if (launchFile != null) {
			projects.addAll(launchFile.getSiteProjects());
			multiCampaigns.addAll(launchFile.getMultiCampaigns());
		}
	}

	/** Whether the folder holds a site launch file. */
	static boolean matches(Path folder) {
		return ProjectLaunchFile.findProjectFile(folder.toFile(), true) != null;
	}

	@Override
	public List<RvProjectManager.ProjectInfo> getProjects() {
		return new ArrayList<>(projects);
	}

	@Override
	public List<RvMultiCampaign> getMultiCampaigns() {
		return new ArrayList<>(multiCampaigns);
	}

	@Override
	public void init() {
		getAccessConfig().load(false);
	}

	/** A site equals only another site of the same identifier and folder. */
	@Override
	public boolean equals(Object other) {
		return other instanceof DirectoryApp && super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
