package database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The embedded Derby database of a project, opened the way RvProject opens it. */
class RvDatabaseManagerTest {

	private static final String DB = "MSDB";

	@BeforeAll
	static void keepDerbyLogOutOfWorkingDir() {
		System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "derby-test.log").getPath());
	}

	@Test
	void newDatabaseGetsDefaultRowsAndKeepsThemOnReopen(@TempDir Path dir) throws Exception {
		RvDatabaseManager m = new RvDatabaseManager(null, DB, dir.toString());
		assertNotNull(m.establishDBConnection());
		assertTrue(m.isDBConnectionAlive(DB));
		// a new base holds the first user and the first (empty) DE with its default group
		assertEquals("SUPER USER", m.getUserName(DB, 1));
		assertEquals(1, m.getUserId(DB, "SUPER USER"));
		assertEquals(1, m.getMaxId(DB, "IDDE", 0));
		try (ResultSet rs = m.getConnection(DB).createStatement().executeQuery("SELECT NAME FROM EXPLOITATION.DE WHERE ID=1")) {
			assertTrue(rs.next());
			assertEquals("Dossier d'exploitation", rs.getString(1));
		}
		assertFalse(m.tableIsEmpty(DB, "EXPLOITATION.DEGROUP"));

		// users: created once, ids count up, unknown names give -1
		m.createUserIfNeeded(DB, "alice");
		m.createUserIfNeeded(DB, "alice");
		assertEquals(2, m.getUserId(DB, "alice"));
		assertEquals("alice", m.getUserName(DB, 2));
		assertEquals(2, m.getMaxId(DB, "IDUSER", 0));
		assertEquals(-1, m.getUserId(DB, "bob"));
		assertEquals("", m.getUserName(DB, 99));

		// a second DE takes the next id, and gets its own default group
		int groupsBefore = m.getMaxId(DB, "IDGROUP", 0);
		assertEquals(2, m.createEmptyDE(DB, "second"));
		assertEquals(groupsBefore + 1, m.getMaxId(DB, "IDGROUP", 0));
		assertTrue(m.shutdownDatabase(DB));

		// reopening finds the rows and adds no second super user nor empty DE
		RvDatabaseManager again = new RvDatabaseManager(null, DB, dir.toString());
		assertNotNull(again.establishDBConnection());
		assertEquals(2, again.getUserId(DB, "alice"));
		assertEquals(2, again.getMaxId(DB, "IDUSER", 0));
		assertEquals(2, again.getMaxId(DB, "IDDE", 0));
		assertTrue(again.shutdownDatabase(DB));
	}

	@Test
	void copiedDEHoldsTheCopiesOfTheItems(@TempDir Path dir) throws Exception {
		RvDatabaseManager m = new RvDatabaseManager(null, DB, dir.toString());
		assertNotNull(m.establishDBConnection());
		// one item in the default group of the first DE
		int groupId;
		try (ResultSet rs = m.getConnection(DB).createStatement().executeQuery("SELECT ID FROM EXPLOITATION.DEGROUP WHERE IDDE=1")) {
			assertTrue(rs.next());
			groupId = rs.getInt(1);
		}
		m.getConnection(DB).createStatement().executeUpdate("INSERT INTO EXPLOITATION.DEITEM (ID, CLASSNAME, IDDE, CONSTITUANTID, GROUPID, DATECREATION, DATELASTMODIFIED, NAME)"
				+ " VALUES (1, 'RvGenericBoxItem', 1, 0, " + groupId + ", CURRENT_DATE, CURRENT_DATE, 'box')");
		m.setMaxIdDEItem(1);

		int copy = m.createCopyDE(DB, 1, "copy", dir.toString());
		assertEquals(2, copy);
		assertEquals(1, countItems(m, 1));
		assertEquals(1, countItems(m, copy));
		assertTrue(m.shutdownDatabase(DB));
	}

	private static int countItems(RvDatabaseManager m, int idde) throws Exception {
		try (ResultSet rs = m.getConnection(DB).createStatement().executeQuery("SELECT COUNT(*) FROM EXPLOITATION.DEITEM WHERE IDDE=" + idde)) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	@Test
	void spatialIndexKeyAlwaysHoldsTheSeparator() {
		assertEquals("A1#MSDB", RvDatabaseManager.getSpatialIndexDBKey("A1", "MSDB"));
		assertEquals("#MSDB", RvDatabaseManager.getSpatialIndexDBKey(null, "MSDB"));
		assertEquals("#MSDB", RvDatabaseManager.getSpatialIndexDBKey("", "MSDB"));
	}
}
