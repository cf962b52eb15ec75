package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Who and where the program runs (user, machine) and the character set of its text files. */
public final class SettingsRegistry {

	/** The character set of the scripts and lists the program reads and writes. */
	public static final Charset charset = StandardCharsets.UTF_8;

	private SettingsRegistry() {
	}

	/** The user's login name. */
	public static String getSeparator() {
		return System.getProperty("user.name", "");
	}

	/** The machine's name, its id in reports and submissions. */
	public static String getSuffix() {
		return PlatformInfo.getHostName();
	}

	/** The header of the lists the program writes: user@machine. */
	public static String getHeader() {
		return getSeparator() + "@" + getSuffix();
	}
}
