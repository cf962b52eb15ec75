package unnamed;

import com.jtattoo.plaf.aero.AeroLookAndFeel;
import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;
import com.jtattoo.plaf.fast.FastLookAndFeel;
import com.jtattoo.plaf.graphite.GraphiteLookAndFeel;
import com.jtattoo.plaf.hifi.HiFiLookAndFeel;
import com.jtattoo.plaf.mcwin.McWinLookAndFeel;
import com.jtattoo.plaf.noire.NoireLookAndFeel;
import com.jtattoo.plaf.texture.TextureLookAndFeel;

import javax.swing.LookAndFeel;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * The look and feels the application offers, in the order of the preferences list.
 */
public enum Theme {
	AERO(AeroLookAndFeel.class),
	FAST(FastLookAndFeel.class),
	MCWIN(McWinLookAndFeel.class),
	ALUMINIUM(AluminiumLookAndFeel.class),
	GRAPHITE(GraphiteLookAndFeel.class),
	HIFI(HiFiLookAndFeel.class),
	NOIRE(NoireLookAndFeel.class),
	TEXTURE(TextureLookAndFeel.class),
	NIMBUS(NimbusLookAndFeel.class);

	private final Class<? extends LookAndFeel> lookAndFeel;

	Theme(Class<? extends LookAndFeel> lookAndFeel) {
		this.lookAndFeel = lookAndFeel;
	}

	/** The name shown in the list: the theme's name, capitalised. */
	public String getDisplayName() {
		return name().charAt(0) + name().substring(1).toLowerCase();
	}

	/** The class name of the look and feel. */
	public String getClassName() {
		return lookAndFeel.getName();
	}

	/** The position in the list. */
	public int getIndex() {
		return ordinal();
	}

	/** The theme at this position of the list, null when there is none. */
	public static Theme fromIndex(int index) {
		return index >= 0 && index < values().length ? values()[index] : null;
	}
}
