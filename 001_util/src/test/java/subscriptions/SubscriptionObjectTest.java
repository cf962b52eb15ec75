package subscriptions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.de.RvTransientData;
import util.RvSystemDef;

/** Sharing between users: a shared group file read back through the tags of its zip comment. */
class SubscriptionObjectTest {

	@Test
	void sharedFileTellsWhoSharedWhat(@TempDir Path dir) throws Exception {
		Path shared = dir.resolve("pipes.msz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(shared.toFile()))) {
			zip.putNextEntry(new ZipEntry("group.xml"));
			zip.write("<g/>".getBytes());
			zip.setComment("MSLIC::LIC-7\nSHAREUSER::bob\nUSERNAME::Bob B\nGROUPNAME::Pipes\nPROJECTID::1_SITE_X\n"
					+ "GROUPID::42\nSHAREDDATE::1500000000000\nSHARED2ALL::true\nCOMMENTS::null\nUNKNOWN::x");
		}
		SubscriptionObject sub = new SubscriptionObject(new RvTransientData(shared, RvSystemDef.SystemGroup.Subscriptions));
		assertEquals("LIC-7", sub.getOriginMSLic());
		assertEquals("bob", sub.getSharedAsUser());
		assertEquals("Bob B", sub.getOriginUser());
		assertEquals("Pipes", sub.getGroupname());
		assertEquals("1_SITE_X", sub.getProjectid());
		assertEquals(42, sub.getOriginGroupId());
		assertEquals(new Date(1500000000000L), sub.getDateModifiedGroup(false));
		assertTrue(sub.isShared2All());
		// the text "null" stands for an empty value
		assertEquals("", sub.getComment());
	}

	@Test
	void sharedFileOfANewerFormatIsNotSubscribable(@TempDir Path dir) throws Exception {
		Path shared = dir.resolve("pipes.msz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(shared.toFile()))) {
			zip.putNextEntry(new ZipEntry("group.xml"));
			zip.write("<g/>".getBytes());
			// as written by a share: date::version::database version::MSZ file version
			zip.setComment("MSVERSION:: 12/07/2028::9.0.0.1::9.0::9.0\nSHAREUSER::bob\nSHARED2ALL::true");
		}
		SubscriptionObject sub = new SubscriptionObject(new RvTransientData(shared, RvSystemDef.SystemGroup.Subscriptions));
		assertEquals(9.0, sub.getOriginMSVersionMSZFile());
		assertFalse(sub.isAllowedToSubscription());
	}

	@Test
	void missingSharedFileIsIgnoredAsDeleted(@TempDir Path dir) {
		SubscriptionObject gone = new SubscriptionObject(new RvTransientData(dir.resolve("gone.msz"), RvSystemDef.SystemGroup.Subscriptions));
		assertTrue(gone.isIgnored());
		assertEquals(ShareState.DELETED, gone.getStatePull());
		assertEquals(ShareValidationState.ERROR, gone.getValidationState());
		assertEquals(-1, gone.getOriginGroupId());
	}
}
