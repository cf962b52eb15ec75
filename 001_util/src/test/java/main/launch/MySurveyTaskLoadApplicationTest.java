package main.launch;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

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
}
