package main.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.MySurveyProject;
import main.launch.licenceagreement.Dialog_UsageAgreement;
import system.MySurveyConfiguration;
import util.config.RvConfiguration;
import util.orga.RvFunctionManager;

/** The start's load checks the usage agreement against the shipped file of the user's language. */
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
}
