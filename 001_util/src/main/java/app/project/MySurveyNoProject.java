/*
 * Serves as a project when none is open, named No-Project and kept in a new temporary directory.
 * Unloading it clears the user root directory, except the listed entries, and then deletes the
 * temporary project folder.
 */
package app.project;

import java.nio.file.Path;
import java.util.List;

import rv3D.NotNull;

import tasks.RvTask;

import util.RvUtilFile;

public class MySurveyNoProject extends MySurveyProject
{
	// ============================================================= FIELDS

	private static final String                    DEFAULT_PROJECT_NAME = "No-Project";
	/**
	 * Static, so every instance shares one list, and it stays null until setPathList is called.
	 */
	private static List<Path>                      s_pathList;

	public static List<Path> getPathList(){return s_pathList;}

	public static void setPathList(List<Path> pathList)
	{
		MySurveyNoProject.s_pathList = pathList;
	}

	// ============================================================= CTOR

	public MySurveyNoProject()
	{
		super(DEFAULT_PROJECT_NAME, RvUtilFile.createTempDir(null, DEFAULT_PROJECT_NAME));
	}

	// ============================================================= METHODS

	@Override
	public boolean unload(@NotNull RvTask alertProgress)
	{
		super.unload(alertProgress);
		// These documents, exports, configuration and log entries survive the clean-up of the user
		// root directory.
		List<String> filesToKeep = List.of("DOCUMENTS", "EXPORTS", "MySurvey.conf", "app.xml", "frontend.xml", "log");
		RvUtilFile.cleaDirectory(userRootDirectory(), filesToKeep);

		// finally delete the project folder
		RvUtilFile.deleteFileOrDirectory(super.m_path.toFile());

		return true;
	}

}
