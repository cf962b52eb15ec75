/*
 * Installs a Swing look and feel picked by display name, class name, list index or Theme value,
 * and records which one is current. Display names and class names come from Theme constants in two
 * parallel arrays, so position i in each refers to the same theme. selectThemeByName turns a name
 * into that position, applyThemeByIndex maps the position through Theme.fromIndex, and applyTheme
 * does the work: it configures the JTattoo theme class, installs the look and feel, saves the
 * choice, refreshes every open window and adjusts tooltip defaults. Every key and class name
 * string is read from a table built once when the class initialises.
 */
package unnamed;

import com.jtattoo.plaf.aero.AeroLookAndFeel;
import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;
import com.jtattoo.plaf.fast.FastLookAndFeel;
import com.jtattoo.plaf.graphite.GraphiteLookAndFeel;
import com.jtattoo.plaf.hifi.HiFiLookAndFeel;
import com.jtattoo.plaf.mcwin.McWinLookAndFeel;
import com.jtattoo.plaf.noire.NoireLookAndFeel;
import com.jtattoo.plaf.texture.TextureLookAndFeel;

import util.config.RvConfiguration;

import java.awt.Color;
import java.awt.Window;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;

public class ThemeManager {

	/**
	 * Filled by the static block below with 36 entries; every lookup in this class indexes into
	 * it, so indices must stay between 0 and 35.
	 */
	private static final String[] _string_table;

	// The string table is stored encoded in two blocks and decoded chunk by chunk at class initialisation.
	static {
		// Each chunk is XORed character by character with key ^ mask, where the mask cycles
		// through seven values by position; after a chunk, the next character gives the length of
		// the following chunk, and the second block repeats this with its own key and starting
		// length.
		String[] table = new String[36];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\'';
		int key = 55;
		int offset = -1;
		boolean secondBlock = false;
		while (true) {
			// Steps past the length character, so the chunk starts on the character after it.
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 33;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 71;
						break;
					case 3:
						mask = 16;
						break;
					case 4:
						mask = 49;
						break;
					case 5:
						mask = 56;
						break;
					default:
						mask = 64;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Interned so that later equality checks and map lookups with the same literal share
			// one instance.
			table[count++] = new String(chars).intern();

			offset += chunkLength;
			if (offset < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			// The loop stops only after the second block is used up; finishing the first block
			// swaps in the second block's data instead.
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '%';
			key = 71;
			offset = -1;
		}
		_string_table = table;
	}

	private static final String defaultTheme = _string_table[3];

	/**
	 * Order matters: applyTheme indexes this array with theme.getIndex(), and selectThemeByName
	 * passes positions here to Theme.fromIndex, so both must follow this order.
	 */
	public static final String[] themeNames = {
			Theme.AERO.getDisplayName(),
			Theme.FAST.getDisplayName(),
			Theme.MCWIN.getDisplayName(),
			Theme.ALUMINIUM.getDisplayName(),
			Theme.GRAPHITE.getDisplayName(),
			Theme.HIFI.getDisplayName(),
			Theme.NOIRE.getDisplayName(),
			Theme.TEXTURE.getDisplayName(),
			Theme.NIMBUS.getDisplayName()
	};

	public static final String[] themeClassNames = {
			Theme.AERO.getClassName(),
			Theme.FAST.getClassName(),
			Theme.MCWIN.getClassName(),
			Theme.ALUMINIUM.getClassName(),
			Theme.GRAPHITE.getClassName(),
			Theme.HIFI.getClassName(),
			Theme.NOIRE.getClassName(),
			Theme.TEXTURE.getClassName(),
			Theme.NIMBUS.getClassName()
	};

	/**
	 * Overwritten by applyTheme with the display name of whichever theme it was given.
	 */
	public static String themeName = Theme.ALUMINIUM.getDisplayName();
	// When not empty, getTheme() returns this instead of themeName
	private static String themeOverride = "";

	/**
	 * Builds a new set each call; every JTattoo branch of applyTheme passes it to setTheme, while
	 * the Nimbus branch does not use it.
	 */
	private static Properties createProperties() {
		Properties props = new Properties();
		props.put(_string_table[23], _string_table[1]);
		props.put(_string_table[5], "");
		props.put(_string_table[12], _string_table[20]);
		props.put(_string_table[18], _string_table[32]);
		props.put(_string_table[22], _string_table[32]);
		props.put(_string_table[24], _string_table[13]);
		props.put(_string_table[31], _string_table[19]);
		props.put(_string_table[30], _string_table[32]);
		props.put(_string_table[2], _string_table[33]);
		props.put(_string_table[25], _string_table[16]);
		props.put(_string_table[15], _string_table[33]);
		return props;
	}

	public static String getTheme() {
		// if "themeOverride" is not empty, use it instead of "themeName"
		return "".equals(themeOverride) ? getThemeName() : themeOverride;
	}

	private static String getThemeName() {
		return themeName;
	}

	/**
	 * Matching is exact and case sensitive, display names first, then class names; only the first
	 * match is applied. A null or unknown name matches nothing and returns silently, with nothing
	 * logged.
	 */
	public static void selectThemeByName(final String themeName) {
		int index = 0;
		for (String name : themeNames) {
			if (name.equals(themeName)) {
				if (applyThemeByIndex(index)) {
					if (Log2.Logger2 != null) {
						Log2.Logger2.info(SwingMessages.lookupOrDefault(_string_table[7]) + themeName);
					}
				} else {
					if (Log2.Logger2 != null) {
						Log2.Logger2.error(SwingMessages.lookupOrDefault(_string_table[10]) + themeName);
					}
				}
				return;
			}
			index++;
		}
		index = 0;
		for (String className : themeClassNames) {
			if (className.equals(themeName)) {
				if (applyThemeByIndex(index)) {
					if (Log2.Logger2 != null) {
						Log2.Logger2.info(SwingMessages.lookupOrDefault(_string_table[8]) + themeName);
					}
				} else {
					if (Log2.Logger2 != null) {
						Log2.Logger2.error(SwingMessages.lookupOrDefault(_string_table[26]) + themeName);
					}
				}
				return;
			}
			index++;
		}
	}

	/** Installs the theme the application starts with. */
	public static void initializeTheme(Theme theme) {
		applyTheme(theme);
	}

	/** Installs the theme at the index of the list. */
	public static void selectThemeByIndex(int themeIndex) {
		applyThemeByIndex(themeIndex);
	}

	/**
	 * Returns false when no case in applyTheme matched or installation threw.
	 */
	public static boolean applyThemeByIndex(int themeIndex) {
		return applyTheme(Theme.fromIndex(themeIndex));
	}

	/**
	 * Each JTattoo class receives its properties before UIManager installs it by class name.
	 */
	public static boolean applyTheme(Theme theme) {
		boolean success = true;
		try {
			Properties p = createProperties();

			{
				switch (theme) {
					case FAST: {
						FastLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[28]);
						break;
					}
					case HIFI: {
						HiFiLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[29]);
						break;
					}
					case NOIRE: {
						NoireLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[21]);
						break;
					}
					case AERO: {
						AeroLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[34]);
						break;
					}
					case MCWIN: {
						McWinLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[0]);
						break;
					}
					case ALUMINIUM: {
						AluminiumLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[4]);
						break;
					}
					case GRAPHITE: {
						GraphiteLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[11]);
						break;
					}
					case TEXTURE: {
						TextureLookAndFeel.setTheme(p);
						UIManager.setLookAndFeel(_string_table[9]);
						break;
					}
					case NIMBUS: {
						UIManager.setLookAndFeel(_string_table[6]);
						break;
					}
					default:
						success = false;
						break;
				}
			}
			// Reached only if installation threw nothing; an exception skips saving, so themeName
			// keeps its earlier value.
			RvConfiguration.setCurrentLookAndFeel(theme.toString());
			ThemeManager.themeName = themeNames[theme.getIndex()];

			// The new look and feel is installed, but existing components still need to be updated
			for (Window window : Window.getWindows()) {
				SwingUtilities.updateComponentTreeUI(window);
			}

			// These entries go into the defaults of the look and feel just installed, so they must
			// come after setLookAndFeel, which replaces those defaults.
			UIDefaults defaults = UIManager.getDefaults();
			defaults.put(_string_table[35], _string_table[27]);
			// Tooltip background in RGB, a pale yellow; the border below uses a dark grey of 76,
			// 79, 83.
			UIManager.put(_string_table[14], new ColorUIResource(255, 247, 200));
			Border border = BorderFactory.createLineBorder(new Color(76, 79, 83));
			UIManager.put(_string_table[17], border);
			// ToolTip dismiss delay in milliseconds
			ToolTipManager.sharedInstance().setDismissDelay(15000);
		} catch (Exception e) {
			// Any exception, such as a look-and-feel class that cannot be loaded, is logged with
			// its message and a debug stack trace, and the method reports failure.
			Log2.Logger2.error(e.getMessage());
			Log2.Logger2.debug(Log2.stackTrace(e));
			success = false;
		}
		return success;
	}
}
