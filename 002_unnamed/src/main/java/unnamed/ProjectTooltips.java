package unnamed;

import java.io.File;

/** Tool tips naming where an application or project lies. */
public final class ProjectTooltips {

	private ProjectTooltips() {
	}

	/** The folder of the application, or null without one. */
	public static String forApp(InstallableApp app) {
		return app != null && app.getPath() != null ? app.getPath().toString() : null;
	}

	/** The main file of the project, else its folder; null without a project. */
	public static String forProject(InstallableApp project) {
		if (project == null) return null;
		File file = project.getPrimaryFile();
		return file != null ? file.getPath() : forApp(project);
	}
}
