package view.gen;

import app.appstate.RvAppState;

import java.awt.Cursor;
import java.awt.Point;

import util.cursor.RvCursor;
import util.orga.RvConfigurationManager;

/**
 * Class to generate the algorithmic painting cursors usd for pointing in<br>
 * the view.
 * <p>
 * No singleton: one object is located in each Window.
 * <p>
 * It loads the various cursors which identify the various operations, then<br>
 * it provides a method for finding a cursor instance based on its name.
 *
 * @see RvCursor
 * @see RvConfigurationManager
 * @see IRvConfigurationItem
 * 
 */
public class RvCursorManager
{
	/**
	 * Table to hold the values to initialise the various cursors
	 */
	protected static final String[] cursorTable = {
			"key: CROSS, \t\thotSpot: 16 16",
			"key: MOVING, \t\thotSpot: 16 16",
			"key: NO MATCH, \thotSpot: 16 16",
			"key: POINT AT, \thotSpot: 16 0",
			"key: HSCROLL,\t \thotSpot: 16 16",
			"key: HSCROLL_L, \thotSpot: 16 16",
			"key: HSCROLL_R, \thotSpot: 16 16",
			"key: NONE, \t\thotSpot: 16 16",
			"key: EDIT, \t\thotSpot: 16 16"
	};

	/**
	 * Default cursor
	 */
	public static String defaultCursorKey = "CROSS";

	/**
	 * Hold all cursors.
	 */
	private RvConfigurationManager m_cursorManager;

	private RvAppState m_appState;

	private RvCursor m_currCursor;

	/**
	 * Constructor
	 */
	public RvCursorManager(final RvAppState appState)
	{
		// Each window gets its own manager; the cursors are built from cursorTable once, here in
		// the constructor.
		m_cursorManager = new RvConfigurationManager();
		m_appState = null;
		m_currCursor = null;
		//
		m_appState = appState;

		// Set the cursor array values from the table
		initializeWindowCursors();
	}

	/**
	 * Initialize all the window cursors
	 * Create the cursor manager
	 */
	private void initializeWindowCursors()
	{
		// Without an app state no icons can be loaded, so the manager stays empty and every lookup
		// falls back to RvCursor.NULL_CURSOR.
		if (m_appState == null)
		{
			return;
		}
		// this is a temporary cursor. The results are added to the manager
		RvCursor cursor = null;
		String[] tmpSplit = null;
		String[] tmpSplit2 = null;

		// Defaults
		Point hotSpot_default = new Point(16, 16);
		String key_default;
		String hotSpot_str;
		Point hotSpot = null;

		// Go through the table
		// First split the instructions
		// on the comma
		for (String cursorDesc : cursorTable)
		{
			// Each table entry is split on commas into "name: value" pairs, so a key must not
			// contain a comma or a colon. Spaces are fine, as in "NO MATCH".
			tmpSplit = cursorDesc.split(",");

			key_default = null;
			hotSpot_str = null;

			// now read through the string list and find the values
			for (String instruction : tmpSplit)
			{
				// Tabs are stripped before splitting on ':', so a pair with no ':' would make
				// tmpSplit2[1] throw an ArrayIndexOutOfBoundsException.
				tmpSplit2 = (instruction.replace("\t", "").trim()).split(":");

				switch (tmpSplit2[0].replace("\t", "").trim())
				{

					case "key":
						key_default = (tmpSplit2[1].replace("\t", "").trim());
						break;

					case "hotSpot":
						hotSpot_str = (tmpSplit2[1].replace("\t", "").trim());
						break;

					// Unknown names are ignored, so extra fields in a table entry do no harm.
					default:
						break;
				}

			} // End instruction list

			// create a cursor from these data
			if (key_default != null)
			{
				// An entry with no hotSpot falls back to (16, 16).
				hotSpot = hotSpot_default;
				if (hotSpot_str != null)
				{
					// The hot spot is "x y" split on single spaces, e.g. "16 0" gives Point(16,
					// 0). A doubled space would leave an empty token and make parseInt throw.
					tmpSplit2 = hotSpot_str.split(" ");
					hotSpot = new Point(Integer.parseInt(tmpSplit2[0]), Integer.parseInt(tmpSplit2[1]));
				}
				cursor = new RvCursor(m_appState.cursorIcon(key_default), hotSpot, key_default);

				// Put the cursor in the manager
				m_cursorManager.setConfigurationItem(cursor.id(), cursor);
			} // End create cursor

		} // end read through the cursor descriptions

		// The default key must be one of the table keys. Otherwise m_currCursor is still null here
		// and the lookup returns NULL_CURSOR.
		m_currCursor = getRvCursorById(defaultCursorKey);

	} // end initialize cursors

	/**
	 * <b>Retrieve the RvCursor ID from a java.awt.Cursor.</b>
	 * equality method
	 * 
	 * @param Cursor
	 *= cursor
	 *
	 * @return String
	 *
	 */
	public String getRvCursorId(Cursor cursor)
	{
		// "-1" is the sentinel returned when no registered cursor wraps the given AWT cursor.
		String id = "-1";

		// go through all cursors and return the
		// first id that matches
		for (int i = 0; i < m_cursorManager.nbConfigurationItems(); i++)
		{
			String key = (String) m_cursorManager.configurationItemKey(i);
			RvCursor rvCurs = (RvCursor) m_cursorManager.getConfigurationItem(key);

			// This is a reference comparison, so only the Cursor instance held by an RvCursor
			// matches, not an equal copy.
			if (rvCurs.cursor() == cursor)
			{
				// bingo
				return rvCurs.id();
			}
		} // End read through cursors

		return id;
	} // end getRvCursorId

	/**
	 * <b>Retrieve the RvCursor from its ID.</b>
	 * equality method
	 *
	 * @param String
	 *= id
	 *
	 * @return Cursor<br>
	 *         <=> cursor.
	 *
	 */
	public RvCursor getRvCursorById(String id)
	{
		RvCursor returnValue = null;

		// An unknown id falls back to the current cursor rather than null.
		if (!m_cursorManager.containsConfigurationItem(id))
		{
			// on the basis that no cursor ID match exists return the current cursor
			returnValue = m_currCursor;

		}
		else
		{
			returnValue = (RvCursor) m_cursorManager.getConfigurationItem(id);
		}

		// This is reached when the current cursor is null too, e.g. during initialisation or when
		// no app state was given. NULL_CURSOR keeps callers free of null checks.
		if (returnValue == null)
		{

			return RvCursor.NULL_CURSOR;

		}

		return returnValue;
	} // getRvCursorById

} // End class cursor manager
