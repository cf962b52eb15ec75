package subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import app.de.RvTransientData;
import main.MySurveyAppState;
import system.MySurveyConfiguration;
import util.RvSystemDef;

/** The subscriptions table: a share published again replaces its own row, and the table shows as many rows as are listed. */
@ExtendWith(app.appstate.AppStateReset.class)
class SubscriptionsManagerTest {

	private static SubscriptionObject share(Path file, String mszVersion) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
			zip.putNextEntry(new ZipEntry("group.xml"));
			zip.write("<g/>".getBytes());
			zip.setComment("MSVERSION:: 12/07/2018::1.4.4.X::2.0::" + mszVersion + "\nSHAREUSER::bob\nSHARED2ALL::true");
		}
		return new SubscriptionObject(new RvTransientData(file, RvSystemDef.SystemGroup.Subscriptions));
	}

	private static SubscriptionsManager listing(Path dir) throws Exception {
		SubscriptionsManager man = new SubscriptionsManager(new MySurveyAppState(), MySurveyConfiguration.getcurrent());
		for (String name : new String[] { "a.msz", "b.msz", "c.msz" }) {
			SubscriptionObject so = share(dir.resolve(name), "2.0");
			SwingUtilities.invokeAndWait(() -> man.addObject(so));
		}
		return man;
	}

	@Test
	void aSharePublishedAgainKeepsItsRow(@TempDir Path dir) throws Exception {
		SubscriptionsManager man = listing(dir);
		SubscriptionObject again = share(dir.resolve("a.msz"), "2.0");
		SwingUtilities.invokeAndWait(() -> man.addObject(again));
		assertEquals(3, man.Count());
		assertEquals(again, man.getRecord(0));
	}

	@Test
	void aShareReplacedByOneOfANewerFormatLeavesTheTable(@TempDir Path dir) throws Exception {
		SubscriptionsManager man = listing(dir);
		SubscriptionObject newer = share(dir.resolve("b.msz"), "9.0");
		int[] rows = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			man.addObject(newer);
			rows[0] = man.subscriptions_Table.getRowCount();
		});
		assertEquals(2, man.Count());
		assertEquals(2, rows[0]);
	}
}
