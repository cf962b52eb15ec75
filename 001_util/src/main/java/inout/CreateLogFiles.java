/*
 * Sets up file logging under the user's per-project folder, then writes a startup banner to the
 * log covering version, memory, environment, Java properties, user and project. createlogs looks
 * up the host configuration for this host and project and, when one is found, calls
 * Rvlog.initialize with its user path plus the log folder. It then calls logAllInfos, so the
 * banner goes into the newly initialised log. logAllInfos writes its sections in a fixed order
 * through the shared Rvlog.logger, and each section copes with a null configuration, user or
 * project. getGraphicCardInfo can also be called directly to run dxdiag and extract the
 * display-device sections of its report.
 */
package inout;

import app.project.MySurveyProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import license.MySurvey_versionInfo;

import main.launch.MySurvey_ProjectLaunchFile;

import org.apache.logging.log4j.Level;

import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import util.RvMemoryUtil;
import util.RvUtilFile;
import util.logging.Rvlog;

public class CreateLogFiles {

	public final static String LOG_FOLDER_NAME = "log";

	private CreateLogFiles() {
		// no instance
	}

	/**
	 * Returns the path produced by Rvlog.initialize. Any exception is caught and logged here, so a
	 * null user or configuration fails inside the try block before any banner line is written.
	 */
	public static Path createlogs(MySurveyUser mySurveyUser, MySurveyConfiguration mySurveyConfig,
			MySurveyProject project, Level startLevelForFile) {

		// Stays PATH_EMPTY when no host configuration exists for this host and project, or when a
		// failure occurs before initialize returns.
		Path errlogName = RvUtilFile.PATH_EMPTY;
		try {

			UserHostconfig hostUserConf = mySurveyUser
					.getHostConfigForProject(mySurveyConfig.get_HOSTCOMPUTER_NAME(), project);
			if (hostUserConf != null) {
				Path userPath = hostUserConf.getUserPath();
				Path logpathInUserFolder = userPath.resolve(LOG_FOLDER_NAME);
				errlogName = Rvlog.initialize(logpathInUserFolder, startLevelForFile);
			}
			
			// Runs even when hostUserConf is null, so the banner is still logged wherever
			// Rvlog.logger is writing at that point.
			logAllInfos(mySurveyUser, mySurveyConfig, project);

		} catch (Exception ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		return errlogName;

	}

	private static final String LOG_LINE_SEPARATOR = "--------------------------------------------------";

	/**
	 * Sections are written in this order: system, then user and configuration, then project, then
	 * the loading marker.
	 */
	public static void logAllInfos(MySurveyUser mySurveyUser, MySurveyConfiguration mySurveyConfig,
			MySurveyProject project) {

		logSystemInfos(mySurveyConfig);

		logDetails(mySurveyUser, mySurveyConfig, project);

		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		logProjectDetails(project);

		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("** MySurvey  loading **");
	}

	public static void logSystemInfos(MySurveyConfiguration mySurveyConfig) {
		String mySurveyVersion = MySurvey_versionInfo.getMySurveyVersion();
		String mySurveyDate = MySurvey_versionInfo.getMySurveyVersionDate();
		String mySurveyPlatform = MySurvey_versionInfo.getMySurveyPlatform();

		Date dt = new Date();
		// The separators are swapped just below: a time such as 14:05:09 formats as "14_05.09" and
		// becomes "14h05m09"; the dashes in the date part are left unchanged.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss");
		String fdt = sdf.format(dt);
		fdt = fdt.replace("_", "h");
		fdt = fdt.replace(".", "m");

		
		// Global-application-Info
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("Starting MySurvey : " + fdt);
		Rvlog.logger.info("MySurvey version  : " + mySurveyVersion + "   Date: " + mySurveyDate);
		Rvlog.logger.info("MySurvey platform : " + mySurveyPlatform);


		// System infos
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("**   System informations   **");
		long lval = RvMemoryUtil.Get_OSTotalMemory_bytes();
		Rvlog.logger.info("amount of total physical memory : " + RvMemoryUtil.bytesToStringMO(lval) + " Mb");
		lval = RvMemoryUtil.Get_OSFreeMemory_bytes();
		Rvlog.logger.info("amount of free physical memory  : " + RvMemoryUtil.bytesToStringMO(lval) + " Mb");

		String msg = "JVM Memory (Mbytes): ";
		// Integer division truncates to whole megabytes: 1,572,864 free bytes is logged as 1.
		long freemem_MB = Runtime.getRuntime().freeMemory() / (1024 * 1024);
		msg += "Free= " + freemem_MB;
		long maxMemory_MB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		msg += "  Max= " + (maxMemory_MB == Long.MAX_VALUE ? "no limit" : maxMemory_MB);
		// totalMemory is the heap currently reserved by the JVM, including the part counted as
		// free above.
		long maxmem_MB = Runtime.getRuntime().totalMemory() / (1024 * 1024);
		msg += "  In use= " + maxmem_MB;
		Rvlog.logger.info(msg);

		
		
		// Environment infos
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("**  Environment Properties   **");
		Rvlog.logger.info("os.name: " + System.getProperty("os.name"));
		Rvlog.logger.info("os.version: " + System.getProperty("os.version"));
		Rvlog.logger.info("os.arch: " + System.getProperty("os.arch"));
		Rvlog.logger.info("file.encoding: " + System.getProperty("file.encoding"));
		Rvlog.logger.info("user.name: " + System.getProperty("user.name"));
		Rvlog.logger.info("user.home: " + System.getProperty("user.home"));
		Rvlog.logger.info("user.dir: " + System.getProperty("user.dir"));
		Rvlog.logger.info("user.timezone: " + System.getProperty("user.timezone"));
		Rvlog.logger.info("user.country: " + System.getProperty("user.country"));
		Rvlog.logger.info("user.language: " + System.getProperty("user.language"));
		Rvlog.logger.info("USERDOMAIN: " + System.getenv("USERDOMAIN"));
		// The configuration may still be null here because logAllInfos is public and accepts a
		// null configuration.
		if (mySurveyConfig == null) {
			Rvlog.logger.info("COMPUTER : Unknown - config undefined");
		} else {
			Rvlog.logger.info("COMPUTER : " + mySurveyConfig.get_HOSTCOMPUTER_NAME());
		}
		
		
		
		// Java system properties infos
		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("**  Java System Properties  **");
		Rvlog.logger.info("sun.boot.library.path: " + System.getProperty("sun.boot.library.path"));
		Rvlog.logger.info("java.home: " + System.getProperty("java.home"));
		Rvlog.logger.info("java.vm.name: " + System.getProperty("java.vm.name"));
		Rvlog.logger.info("java.vm.specification.version: " + System.getProperty("java.vm.specification.version"));
		Rvlog.logger.info("java.vm.version: " + System.getProperty("java.vm.version"));
		Rvlog.logger.info("java.version: " + System.getProperty("java.version"));
		Rvlog.logger.info("java.runtime.version: " + System.getProperty("java.runtime.version"));
		Rvlog.logger.info("java.library.path: " + System.getProperty("java.library.path"));
		Rvlog.logger.info("java.class.version: " + System.getProperty("java.class.version"));
		Rvlog.logger.info("java.awt.graphicsenv: " + System.getProperty("java.awt.graphicsenv"));
		boolean bLogGraphicsCard = false;

		if (bLogGraphicsCard) {
			String gpuInfo = getGraphicCardInfo();

			Rvlog.logger.info(LOG_LINE_SEPARATOR);
			Rvlog.logger.info("**  Graphic card information **");
			Rvlog.logger.info("**");
			Rvlog.logger.info(gpuInfo);
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
		}

		
		
	}

	private static void logDetails(MySurveyUser mySurveyUser, MySurveyConfiguration mySurveyConfig,
			MySurveyProject project) {

		// With no configuration or user, the launch-file path and user line cannot be built, so
		// only a placeholder is written.
		if (mySurveyConfig == null || mySurveyUser == null) {
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
			Rvlog.logger.info("-- No defined config, user or project yet --");
			return;
		}

		// The reset flag only adds explanatory lines here; nothing in this method is skipped
		// because of it.
		if (mySurveyConfig.isResetUserConfiguration()) {
			Rvlog.logger.info(LOG_LINE_SEPARATOR);
			Rvlog.logger.info(
					"-> RESETING the user's configuration files (requested by the 'resetUserConfig' feature)");
			Rvlog.logger.info(
					"   The User's conf file in his %appdata% path and related to the project is not loaded.");
			Rvlog.logger.info("   The User's 'mySurvey.conf' file in his project's UserPath is not loaded");
		}

		// The launch file is located from the OS application-data path and the user's launch-file
		// name for this project.
		File userXmlFile = MySurvey_ProjectLaunchFile
				.get_XML_File(mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH(), mySurveyUser.get_User_ProjectLaunchFileName(project));

		Rvlog.logger.info(LOG_LINE_SEPARATOR);
		Rvlog.logger.info("** Project informations **");
		Rvlog.logger.info("User's project saved launch file : " + userXmlFile.getAbsolutePath());

		// The wording depends on whether the user's main project was newly created.
		String msg = mySurveyUser.wasMainProjectNew() ? "New user created: " : "Existing user : ";
		Rvlog.logger.info(msg + mySurveyUser.getMSUserName() + " (" + mySurveyUser.getOSLogin() + ")");

	}

	private static void logProjectDetails(MySurveyProject project) {
		if (project != null) {
			Rvlog.logger.info("Project path: " + project.getPath());
			Rvlog.logger.info("Project creator version: " + project.getGENERATOR_VERSION());
			Rvlog.logger.info("Project creation date: " + project.getProductionDate());
			Rvlog.logger.info("MySurvey targeted version: " + project.getGENERATOR_MYSURVEYVersion());

			Rvlog.logger.info("Project name: " + project.getName());
			Rvlog.logger.info("Project site owner: " + project.getProjectOwner());
			Rvlog.logger.info("Project customer: " + project.getCustomer());
			Rvlog.logger.info("Producer: " + project.getProducer());
			Rvlog.logger.info("Project survey date: " + project.getSurveyDate());
			
			Rvlog.logger.info("Project stations : " + project.getStations());
		} else {
			Rvlog.logger.info("-- No defined Project --");
		}
	}

	/**
	 * Runs dxdiag through cmd.exe to write a text report to ./foo.txt in the working directory,
	 * waits for it, then reads that file. Returns null when interrupted or when starting the
	 * process or reading the report fails, and returns an empty string when no "Display Devices"
	 * header is found.
	 */
	public static String getGraphicCardInfo() {
		String strInfo = "";

		// display the graphic card information using the windows dxdiag command

		String line = "";

		// Création du .txt par DxDiag
		String filePath = "./foo.txt";
		try {
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "dxdiag", "/t /whql:off", filePath);
			System.out.println("-- Executing dxdiag command --");
			Process p = pb.start();
			p.waitFor();
		} catch (InterruptedException e1) {
			// Restores the interrupt flag that InterruptedException cleared, so callers can still
			// see the interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (IOException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
			return null;
		}

		try (BufferedReader buf = new BufferedReader(new FileReader(filePath))) {

			System.out.println(String.format("-- Printing %1$1s info --", filePath));

			// For each "Display Devices" header, the header and the following line are kept, one
			// more line is read and dropped, and the remaining lines are collected until a "-----"
			// line. Lines starting with DXVA2 or Deinterlace are left out.
			while ((line = buf.readLine()) != null) {
				if (line.trim().startsWith("Display Devices")) {
					strInfo += line + "\n"; // in that case, we actually need
											// to print 2 lines as dxdiag.txt
											// is like that.

					line = buf.readLine();
					strInfo += line + "\n";

					line = buf.readLine();
					while ((line = buf.readLine()) != null) {

						if (line.trim().startsWith("-----")) {
							break;
						} else if (line.trim().startsWith("DXVA2") || line.trim().startsWith("Deinterlace")) {
							continue;
						} else strInfo += line + "\n";

					}
					System.out.println("-- End of useful graphic card info --");
				}
			}

		} catch (IOException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
			return null;
		}
		return strInfo;

	}

}
