package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import main.launch.MySurvey_ProjectLaunchFile;

/**
 * The launch file of a project (its .myp file) and the helpers that find launch files and resolve
 * files against a base folder.
 */
public class ProjectLaunchFile extends MySurvey_ProjectLaunchFile {
	/** The probe switches of the remote viewer; null when none is set. */
	private static volatile int[] probe;

	/** The launch file at the path (or in the folder); read now when asked. */
	public ProjectLaunchFile(File file, boolean read, boolean siteMode) {
		super(file, read, siteMode);
	}

	public File getFile() {
		return getMySurveyLaunchFile();
	}

	public static int[] readProbe() {
		return probe;
	}

	/** The paths of the launch files in the folder and below it. */
	public static List<String> findFiles(String folder) {
		return get_mypFilesInDirRecursive(folder);
	}

	/** The launch file of the project folder (or the file itself when it is one); null when none. */
	public static File findProjectFile(File path, boolean siteMode) {
		return getLaunchFileFromPath(path, siteMode);
	}

	/** The file as given when absolute, else resolved against the base folder. */
	public static File resolveFile(Object base, Object file) {
		File f = file instanceof Path ? ((Path) file).toFile() : new File(String.valueOf(file));
		if (f.isAbsolute() || base == null) {
			return f;
		}
		File b = base instanceof Path ? ((Path) base).toFile() : new File(String.valueOf(base));
		return new File(b, f.getPath());
	}

	/**
	 * Writes the launch file of the project to the file (see {@link #writeMySurveyProjectLaunchFile}): the writer
	 * is handed a MySurveyProject holding a copy of the project's fields; false when the file could not be written.
	 */
	public boolean verify(InstallableApp project, File file, PathMode mode) {
		app.project.MySurveyProject copy = new app.project.MySurveyProject(project.name(), project.getPath(), false);
		project.copyTo(copy, true, true);
		copy.setDateModified(project.getDateModified());
		copy.setModifiedOrigin(project.getModifiedOrigin());
		copy.setObfuscated(project.isObfuscated());
		copy.setGENERATOR_MYSURVEYVersion(project.getChannel());
		copy.setGENERATOR_VERSION(project.getCategory());
		copy.setSecureWithLicence(project.installed);
		return writeMySurveyProjectLaunchFile(copy, file, mode == PathMode.SITE_MYP ? OutputFormat.SITE_MYP : OutputFormat.MYP);
	}
}
