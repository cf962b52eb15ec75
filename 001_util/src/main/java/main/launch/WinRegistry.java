package main.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes string values of the Windows registry through the system's reg command.
 */
public final class WinRegistry {

	private WinRegistry() {}

	/**
	 * @param key the full key, e.g. "HKEY_CURRENT_USER\\Software\\..."
	 * @param valueName the name of the value in the key
	 * @return the data of the value, null if the key or the value does not exist
	 */
	public static String getValue(String key, String valueName) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("reg", "query", key, "/v", valueName).redirectErrorStream(true).start();
		String found = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			// a value line reads: <name> <type> <data>, the type being REG_SZ, REG_DWORD...
			for (String line; (line = reader.readLine()) != null;) {
				String trimmed = line.trim();
				int iType = trimmed.indexOf("REG_");
				if (iType > 0 && trimmed.substring(0, iType).trim().equalsIgnoreCase(valueName)) {
					int iData = trimmed.indexOf(' ', iType);
					found = iData < 0 ? "" : trimmed.substring(iData).trim();
				}
			}
		}
		return process.waitFor() == 0 ? found : null;
	}

	/** Writes the string value in the key, creating the key and replacing a former value. */
	public static void overwriteValue(String key, String valueName, String data) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("reg", "add", key, "/v", valueName, "/t", "REG_SZ", "/d", data, "/f").redirectErrorStream(true).start();
		process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
		if (process.waitFor() != 0)
			throw new IOException("Unable to write the registry value " + valueName + " in " + key);
	}
}
