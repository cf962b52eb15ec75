package preferences;

import java.util.Properties;

import javax.swing.UIManager;

import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * The JTattoo look and feels the application offers, applied by index (the order of the
 * preferences list) or by name; the name of the one applied is kept in RvConfiguration.
 */
public class LookAndFeel {

	public enum LAF {
		AERO("com.jtattoo.plaf.aero.AeroLookAndFeel"),
		FAST("com.jtattoo.plaf.fast.FastLookAndFeel"),
		MCWIN("com.jtattoo.plaf.mcwin.McWinLookAndFeel"),
		ALUMINIUM("com.jtattoo.plaf.aluminium.AluminiumLookAndFeel"),
		GRAPHITE("com.jtattoo.plaf.graphite.GraphiteLookAndFeel"),
		HIFI("com.jtattoo.plaf.hifi.HiFiLookAndFeel"),
		NOIRE("com.jtattoo.plaf.noire.NoireLookAndFeel"),
		TEXTURE("com.jtattoo.plaf.texture.TextureLookAndFeel"),
		NIMBUS("javax.swing.plaf.nimbus.NimbusLookAndFeel");

		private final String m_className;

		LAF(String className) {
			m_className = className;
		}

		/** the name shown in the preferences list: the theme's name, capitalised */
		public String displayName() {
			return name().charAt(0) + name().substring(1).toLowerCase();
		}
	}

	public static final String APPDISP_LAF_DEFAULT = LAF.ALUMINIUM.name();

	/** the names stored in the configuration, in list order */
	public static final String[] LAF_NAMES = new String[LAF.values().length];
	/** the names shown in the preferences list, same order */
	public static final String[] LAF_LOCALIZEDNAMES = new String[LAF.values().length];

	static {
		for (LAF laf : LAF.values()) {
			LAF_NAMES[laf.ordinal()] = laf.name();
			LAF_LOCALIZEDNAMES[laf.ordinal()] = laf.displayName();
		}
	}

	private static LAF s_current = LAF.valueOf(APPDISP_LAF_DEFAULT);

	/** @return the configuration name of the look and feel applied last (the default before any) */
	public static String getLookAndFeelName() {
		return s_current.name();
	}

	/** Applies the look and feel at this index of LAF_NAMES; an index out of range is ignored. */
	public static void setLookAndFeel_byId(int id) {
		if (id >= 0 && id < LAF_NAMES.length)
			setLookAndFeel(LAF.values()[id]);
	}

	/**
	 * Applies the look and feel of this configuration or list name (case ignored); an unknown name
	 * applies the default.
	 */
	public static void setLookAndFeel_byName(String name) {
		for (LAF laf : LAF.values())
			if (laf.name().equalsIgnoreCase(name) || laf.displayName().equalsIgnoreCase(name)) {
				setLookAndFeel(laf);
				return;
			}
		setLookAndFeel(LAF.valueOf(APPDISP_LAF_DEFAULT));
	}

	public static void setLookAndFeel(LAF laf) {
		try {
			if (laf != LAF.NIMBUS) {
				Properties props = new Properties();
				props.put("logoString", "");
				props.put("textAntiAliasing", "on");
				props.put("windowDecoration", "off");
				// every JTattoo look and feel has its own static setTheme(Properties)
				Class.forName(laf.m_className).getMethod("setTheme", Properties.class).invoke(null, props);
			}
			UIManager.setLookAndFeel(laf.m_className);
			s_current = laf;
			RvConfiguration.setCurrentLookAndFeel(laf.name());
		} catch (Exception e) {
			Rvlog.logger.error("can't set look and feel " + laf + ": " + e.getMessage());
		}
	}
}
