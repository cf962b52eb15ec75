package main.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import main.launch.licenceagreement.Dialog_UsageAgreement;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import util.config.RvConfiguration;
import util.orga.RvFunctionManager;

/** The start's load checks the usage agreement against the shipped file of the user's language; a session without display keeps the answer. */
class MySurveyTaskLoadApplicationTest {

	@Test
	void loadPassesTheAgreementOnceAcceptedWithTheShippedFile() throws Exception {
		RvFunctionManager.set_versiontype(util.orga.LicenceVersion.EXPERT);
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
		for (String language : new String[] { "en", "fr", "de", "it" }) {
			MySurveyConfiguration.set_USERLANGUAGE(language);
			Path file = Dialog_UsageAgreement.getAppropriateLicLanguage(conf);
			assertTrue(file.getFileName().toString().contains(language));
			// accepted once: the dialog stored the shipped file's date
			conf.set_LICENSEAGREEMENT(RvConfiguration.getLicenseDateFormat().format(RvConfiguration.parseLicAgreementDate(file)));
			MySurveyTaskLoadApplication load = new MySurveyTaskLoadApplication(conf, null, null, "", null, new MySurveyProject("1_Site_Owner_ABCD2301157"));
			Method control = MySurveyTaskLoadApplication.class.getDeclaredMethod("controlUserAgreement");
			control.setAccessible(true);
			control.invoke(load); // headless: a dialog shown here would throw
		}
	}

	@Test
	void headlessStartWithoutDisplayAsksTheAgreementOnTheConsole(@TempDir Path home) throws Exception {
		ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), HeadlessStart.class.getName());
		child.environment().remove("DISPLAY");
		child.environment().put("HOME", home.toString());
		Path log = home.resolve("out.txt");
		Process p = child.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		p.getOutputStream().write("y\n".getBytes());
		p.getOutputStream().close();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = Files.readString(log);
		assertTrue(ended, out);
		assertTrue(out.matches("(?s).*agreed on \\d.*"), out); // the answer stored the agreement's date
	}

	/** The start with -headless on a machine without display, up to its agreement check. */
	static class HeadlessStart {
		public static void main(String[] args) throws Exception {
			new MySurvey_Application().createAppState(new String[] { "-headless" });
			RvFunctionManager.set_versiontype(util.orga.LicenceVersion.EXPERT);
			MySurveyConfiguration.set_USERLANGUAGE("en");
			MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
			MySurveyTaskLoadApplication load = new MySurveyTaskLoadApplication(conf, null, null, "", null, new MySurveyProject("1_Site_Owner_ABCD2301157"));
			Method control = MySurveyTaskLoadApplication.class.getDeclaredMethod("controlUserAgreement");
			control.setAccessible(true);
			control.invoke(load);
			System.out.println("agreed on " + conf.get_LICENSEAGREEMENT());
			System.exit(0);
		}
	}

	@Test
	void headlessSessionWithoutDisplayKeepsTheAgreementWhenItExits(@TempDir Path dir) throws Exception {
		Path home = dir.resolve("home");
		ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), HeadlessSession.class.getName(), dir.toString());
		child.environment().remove("DISPLAY");
		child.environment().put("HOME", home.toString());
		Path log = dir.resolve("out.txt");
		Process p = child.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		p.getOutputStream().write("y\nexit\n".getBytes()); // accepts the agreement, then the session's exit command
		p.getOutputStream().close();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = Files.readString(log);
		assertTrue(ended, out);
		assertTrue(out.contains("** MySurvey closing **"), out);
		// the accepted agreement is stored, so the next start does not ask again
		assertTrue(Files.readString(home.resolve("MySurvey/MySurvey.conf")).matches("(?s).*LICENSE_AGREEMENT::\\d.*"), out);
	}

	/** A -headless session without display on a new project, launched as setupRun does after the licence step. */
	static class HeadlessSession {
		public static void main(String[] args) throws Exception {
			MySurveyAppState appState = new MySurvey_Application().createAppState(new String[] { "-headless" });
			appState.initGUIEnvironment();
			preferences.Translation.init();
			RvFunctionManager.set_versiontype(util.orga.LicenceVersion.EXPERT);
			MySurveyConfiguration.set_USERLANGUAGE("en");
			MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();
			conf.initialize_ApplicationPaths(MySurvey_Application.class);
			MySurveyUser user = new MySurveyUser(conf.get_HOSTUSER_NAME(), conf.get_USER_NAME());
			conf.setUser(user);
			MySurveyProject project = RvProject.createBarebones("Site", Path.of(args[0], "site"), MySurveyProject.class);
			RvProjectManager.initMainProject(project, conf, user);
			appState.launch(conf, project, new HashMap<>()); // the session then reads the answers
		}
	}
}
