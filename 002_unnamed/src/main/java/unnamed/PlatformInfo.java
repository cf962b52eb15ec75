package unnamed;

import java.net.InetAddress;

import util.RvDebug;

/** What the running platform and installation allow, and a few debug hooks. */
public final class PlatformInfo {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();
	public static boolean enabled = RvDebug.isDevelopmentEnvironment();

	private PlatformInfo() {}

	public static boolean isDebug() { return RvDebug.isDebugOrDev(); }
	public static boolean isDevelopment() { return RvDebug.isDevelopmentEnvironment(); }
	public static boolean isMac() { return OS.contains("mac"); }
	public static boolean isSupported() { return OS.contains("win"); }
	public static boolean isEnabled() { return true; }
	/** Run from a development tree (not from a jar): data sits beside the application folder. */
	public static boolean isBundled() { return isDevelopment(); }
	public static boolean hasBundledTools() { return isBundled() && isSupported(); }
	public static boolean isPortable() { return false; }
	public static boolean isHosted() { return false; }
	public static boolean isReadOnly() { return false; }

	public static String getHostName() {
		try { return InetAddress.getLocalHost().getHostName(); } catch (Exception e) { return ""; }
	}

	public static void breakpoint() { RvDebug.doNothing(); }
	public static void debugTrace() { if (isDebug()) RvDebug.logStackToDebug("", 10); }
	public static void reportMissingFile() { debugTrace(); }
	public static void requestRepaint() {}
	public static void ensureLoaded() {}
	public static void refresh() {}
}
