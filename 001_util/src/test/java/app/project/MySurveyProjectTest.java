package app.project;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.site.RvSiteStructure;
import io.files.RvCrypt;
import org.apache.commons.io.FileUtils;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;

/** Projects: created bare, saved to a launch file, opened again; secured site structure. */
class MySurveyProjectTest {

	@Test
	void createSaveAndOpenAgain(@TempDir Path dir) {
		MySurveyProject created = RvProject.createBarebones("Site a.b", dir, MySurveyProject.class);
		assertNotNull(created);
		// id = type "1" _ name cleaned (no blank, no dot, upper case) _ owner _ producer(4) + ddMMyy + stations
		String id = created.getProjectID(false);
		String today = new SimpleDateFormat("ddMMyy").format(new Date());
		// no owner, no producer, production date today, 0 stations
		assertEquals("1_SITEAB__" + today + "0", id);
		assertTrue(created.hasID());

		assertTrue(created.saveLaunchFile(dir, OutputFormat.MYP));
		assertTrue(dir.resolve(OutputFormat.MYP.getDefaultFileName()).toFile().isFile());

		MySurveyProject opened = MySurveyProject.readProjectAt(dir, true);
		assertEquals(id, opened.getProjectID(false));
		assertEquals("Site a.b", opened.getName());
		// the path is set back from the launch file to the folder it was saved in, the production date (a day) to today
		assertEquals(dir, opened.getPath());
		assertEquals(today, new SimpleDateFormat("ddMMyy").format(opened.getProductionDate()));
		// without an application state in editor mode a project is locked
		assertTrue(opened.isLocked());
	}

	@Test
	void projectFromItsKeyHasNoFolder() {
		// key "1_Site_Owner_ABCD2301157": version 1, name, owner, then producer(4) ddMMyy stations
		MySurveyProject fromKey = new MySurveyProject("1_Site_Owner_ABCD2301157");
		assertEquals("Site", fromKey.getName());
		assertEquals("Owner", fromKey.getProjectOwner());
		assertEquals(7, fromKey.getStations());
		assertEquals("", fromKey.getPath().toString());
		// a key of another layout is kept whole as the name
		assertEquals("2_x", new MySurveyProject("2_x").getName());
		assertEquals("Owner", new RvProject("1_Site_Owner_ABCD2301157").getProjectOwner());
	}

	@Test
	void securedProjectReadsItsSiteStructureWithSecureStringAndCode(@TempDir Path dir) throws Exception {
		MySurveyProject secured = new MySurveyProject("secured", dir);
		File crypted = RvSiteStructure.getSiteStructureCryptedFile(secured);
		crypted.getParentFile().mkdirs();
		// the key is the secure string followed by the secure code
		RvCrypt.encryptFile("STRINGCODE", "<site/>", crypted);
		secured.setSecureString("STRING");
		secured.setSecureCode("CODE");
		assertEquals("STRINGCODE", secured.getFullSecureString());
		assertTrue(secured.isCrypted());
		try (InputStream in = secured.translateStream(new FileInputStream(crypted))) {
			assertEquals("<site/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// without a code the key is the secure string alone
		secured.setSecureCode(null);
		assertEquals("STRING", secured.getFullSecureString());

		// a plain project passes its stream through untouched
		MySurveyProject plain = new MySurveyProject("plain", dir.resolve("plain"));
		assertFalse(plain.isCrypted());
		InputStream raw = new ByteArrayInputStream(new byte[] { 1, 2 });
		assertSame(raw, plain.translateStream(raw));
	}

	@Test
	void newProjectFromTheShippedTemplateOpens(@TempDir Path dir) {
		Path folder = dir.resolve("NEWP");
		assertNotNull(RvProject.createNewProject(folder, MySurveyProject.class, MySurveyProject.MS_TEMPLATE_PATH));
		assertTrue(folder.resolve("DATA/STRUCTURE/index.html").toFile().isFile());
		MySurveyProject opened = MySurveyProject.readProjectAt(folder, true);
		assertEquals("NEWP", opened.getName());
		assertTrue(opened.isValidSiteStructurePath());
	}

	@Test
	void copiedProjectOpensTheCopy(@TempDir Path dir) throws Exception {
		Path original = dir.resolve("a"), copy = dir.resolve("b");
		Files.createDirectories(original);
		RvProject.createBarebones("Site", original, MySurveyProject.class).saveLaunchFile(original, OutputFormat.MYP);
		FileUtils.copyDirectory(original.toFile(), copy.toFile());
		assertEquals(copy, MySurveyProject.readProjectAt(copy, true).getPath());
	}
}
