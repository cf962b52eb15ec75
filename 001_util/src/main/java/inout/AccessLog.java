package inout;

import app.project.MySurveyProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvUtilFile;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

/**
 * Static helpers that append one record per application session to a per-user, per-host,
 * per-project access log file.
 */
public class AccessLog {

	private AccessLog() {
		// no instance
	}

	/**
	 * Used when the project is not loaded (undefined) write a stamp when the
	 * application is started
	 * 
	 * @param config
	 * @param projectID
	 * @param diff
	 *            : {}
	 */
	public static boolean writeStartStampFile(MySurveyConfiguration config, String projectID, long[] diff) {
		// A null last-opened date marks a stamp written without a loaded project.
		return writeStartStampFile(config, diff, null, projectID);
	}

	/**
	 * Used when the application is started with an opened project : write a stamp
	 * when the application is stopped and add to it a line when an opening of a
	 * project occurs
	 * 
	 * @param config
	 * @param project
	 * @param diff
	 *            : {RvUtilDate.diffDays, RvUtilDate.diffHours,
	 *            RvUtilDate.diffMinutes, RvUtilDate.diffSeconds}
	 * @return
	 */
	public static boolean writeStartStampFile(MySurveyConfiguration config, MySurveyProject project, long[] diff) {
		// A null project or one with an empty name writes nothing and returns false.
		if (project == null || project.getName().equals("")) {
			return false;
		}
		Date lastOpenedDate = project.getLastOpenedDate();
		String projectID = project.getProjectID();
		// An "undefined" project ID is replaced by the sanitized project name, so each unnamed
		// project still gets its own log file.
		if ("undefined".equals(projectID)) {
			projectID = RvUtilFile.sanitizeForName(project.getName()).toString();
		}
		return writeStartStampFile(config, diff, lastOpenedDate, projectID);

	}

	/**
	 * Write a stamp when the application is started
	 * 
	 * @param config
	 * @param diff
	 * @param lastOpenedDate
	 * @param projectID
	 * @return
	 */
	private static boolean writeStartStampFile(MySurveyConfiguration config, long[] diff, Date lastOpenedDate,
			String projectID) {
		MySurveyUser user = config.getUser();
		String pathStr = config.get_APPLICATION_ACCESSLOG_PATH();
		File path = new File(pathStr);
		String sepKey = "_";
		// The file name is "<OS login>_<host>#<projectID>.log", so each login, host and project
		// combination keeps its own file.
		String fname = user.getOSLogin() + sepKey + config.get_HOSTCOMPUTER_NAME() + "#" + projectID;
		File logFile = new File(pathStr, fname + ".log");
		Rvlog.logger.debug(String.format("Writing access log into: %s", logFile.getAbsolutePath()));

		// If the directory cannot be created, or the write fails, the error is logged and false is
		// returned.
		if (existsOrCreate(path)) {
			if (writeStartingData(config, lastOpenedDate, projectID, diff, logFile, user,
					config.get_HOSTCOMPUTER_NAME()))
				return true;
		}
		Rvlog.logger.error(String.format("cant write accessLogFile: %s", logFile.getAbsolutePath()));
		return false;
	}

	private static boolean existsOrCreate(File path) {
		boolean success = true;
		if (!path.exists()) {
			success = path.mkdirs();
		}
		return success;
	}

	/**
	 * 
	 * @param config
	 * @param lastOpenedDate
	 * @param projectID
	 * @param diff:
	 *            not null if application closing
	 * @param logFile
	 * @param user
	 * @param hostComputer
	 * @return
	 */
	private static boolean writeStartingData(MySurveyConfiguration config, Date lastOpenedDate, String projectID,
			long[] diff, File logFile, MySurveyUser user, String hostComputer) {
		String fdt = RvUtilDate.getDateSorting();
		String content = "";
		String sep = ";";
		// A non-null diff means the application is closing. That call completes the current line
		// instead of starting a new one.
		boolean isApplicationClosing = diff != null;
		if (!isApplicationClosing) {
			String licname = (config.getLicenseManager() != null ? config.getLicenseManager().getLicenseVersionName()
					: LicenceVersion.UNDEFINED.getName());
			content = fdt + sep + user.getMSUserName() + sep + hostComputer + sep + licname + sep + projectID;
		} else {
			// Days, hours, minutes and seconds; for example {1, 2, 30, 5} gives "1:2:30:5".
			String timeSpanstr = String.format("%d:%d:%d:%d", diff[0], diff[1], diff[2], diff[3]);
			content = sep + fdt + sep + timeSpanstr;
		}
		// Opened in append mode, so earlier sessions are kept.
		try (PrintWriter fw = new PrintWriter(new BufferedWriter(new FileWriter(logFile.getAbsolutePath(), true)))) {
			// Only a start entry begins a new line. A later closing entry is appended to it,
			// giving "start;...;projectID;closeDate;d:h:m:s" on one line.
			if (!isApplicationClosing) {
				fw.println("");
			}
			fw.print(content);
		} catch (IOException ex) {
			return false;
		}
		return true;
	}

}
