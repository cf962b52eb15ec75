package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class BuildInfo {

	public static final boolean enabled = true;

	public static final String userAgent;

	public static final String productName;

	public static final java.nio.file.Path dataPath;

	private static final String reservedLabel;

	private static final String emptySuffix = "";

	private static String versionDate;

	private static String versionText;

	private static String manifestText;

	private static final String[] strings;

	static {
		// The string table is stored as two encoded blobs of length-prefixed chunks.
		String[] decoded = new String[36];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		int chunkLength = 12;
		int pos = -1;
		int key = 112;
		boolean secondBlob = false;

		while (true) {
			pos++;
			decoded[count++] = decode(blob.substring(pos, pos + chunkLength), key);

			pos += chunkLength;
			if (pos < blobLength) {
				chunkLength = blob.charAt(pos);
				continue;
			}

			if (secondBlob) {
				break;
			}

			blob = "";
			blobLength = "".length();
			chunkLength = 12;
			pos = -1;
			key = 109;
			secondBlob = true;
		}

		strings = decoded;
		productName = strings[24];
		reservedLabel = strings[31];
		String suffix = ReportWriter.activeUnitSet.getSuffix();
		userAgent = strings[2] + suffix;
		dataPath = Paths.get(strings[7], userAgent);
		versionDate = strings[9];
		versionText = strings[8];
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int n = 0;
		do {
			int mask;
			switch (n % 7) {
				case 0:
					mask = 121;
					break;
				case 1:
					mask = 117;
					break;
				case 2:
					mask = 55;
					break;
				case 3:
					mask = 107;
					break;
				case 4:
					mask = 75;
					break;
				case 5:
					mask = 96;
					break;
				default:
					mask = 59;
					break;
			}
			chars[n] = (char) (chars[n] ^ (key ^ mask));
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	public static String getManifestText() {
	 	return manifestText;
	}

	public static String getProductName() {
		return strings[16];
	}

	public static String getEmptySuffix() {
		return "";
	}

	public static String getBuildTime() {
		return versionDate;
	}

	public static String getVersionText() {
		return versionText;
	}

	private BuildInfo() {
	}

	public static void readManifest(Manifest manifest) {
		System.out.println(strings[17]);

		final String licensedTo = LicenseManager2.getKey();
		final Attributes av = manifest.getEntries().get(strings[26]);

		String version = strings[5];
		String minorVersion = "";
		String maintenanceVersionStr = null;

		if (av != null) {
			List<String> sv = new ArrayList<>(av.size());

			for (Map.Entry<Object,Object> e : av.entrySet()) {
				final String k = e.getKey().toString();
				final String v = e.getValue().toString();

				sv.add(k + strings[28] + v);

				// Without a licence key a matched value also fills the following fields.
				if (k.equals(strings[1])) {
					versionDate = v;
					if (licensedTo == null) {
						minorVersion = v;
						version = v;
						maintenanceVersionStr = v;
					}
				} else if (k.equals(strings[30])) {
					minorVersion = v;
					if (licensedTo == null) {
						version = v;
						maintenanceVersionStr = v;
					}
				} else if (k.equals(strings[10])) {
					version = v;
					if (licensedTo == null)
						maintenanceVersionStr = v;
				} else if (k.equals(strings[6])) {
					maintenanceVersionStr = v;
				}
			}
			
			sv.sort((String s1, String s2) -> s1.compareTo(s2));
			
			manifestText = String.join("\n", sv);

			versionText = String.format(strings[19], version, minorVersion);
		}

		if (maintenanceVersionStr != null && !maintenanceVersionStr.equals("")) {
			versionText = String.format(strings[15],
							versionText,
							maintenanceVersionStr);
		}
	}

	public static void loadBuildProperties(
		Properties devProps,
		Properties versionProps,
		Properties overrideProps) {
		parseBuildProperties(versionProps, overrideProps);
	}

	public static void parseBuildProperties(
		Properties versionProps,
		Properties overrideProps) {
		int majorVersion =
			Integer.parseInt(versionProps.getProperty(strings[35], ""));

		int minorVersion =
			Integer.parseInt(versionProps.getProperty(strings[4], ""));

		int maintenanceVersion =
			Integer.parseInt(versionProps.getProperty(strings[0], ""));

		int buildNum =
			Integer.parseInt(overrideProps.getProperty(strings[18], ""));

		String maintenanceVersionStr =
			versionProps.getProperty(strings[22], "");

		versionText = String.format(
				strings[20],
				majorVersion,
				minorVersion,
				maintenanceVersion,
				buildNum);

		if (maintenanceVersionStr != null
			&& !maintenanceVersionStr.equals("")) {
			versionText = String.format(
				strings[32],
				versionText,
				maintenanceVersionStr);
		}

		versionDate = new SimpleDateFormat(strings[13]).format(new Date());

		versionText += strings[21];
	}

	public static void loadFromJar() throws URISyntaxException, IOException {
		final String licensedTo = LicenseManager2.getKey();

		if (PlatformInfo.isDebug()) {
			Properties versionProps = new Properties();

			versionProps.load(BuildInfo.class.getClassLoader()
					.getResourceAsStream(strings[11]));

			Properties overrideProps = new Properties();

			overrideProps.load(BuildInfo.class.getClassLoader()
					.getResourceAsStream(strings[33]));

			parseBuildProperties(versionProps, overrideProps);

			if (licensedTo != null) {
				return;
			}
		}

		URI uri = BuildInfo.class.getProtectionDomain()
						.getCodeSource()
						.getLocation()
						.toURI();

		Path file = Path.of(uri);

		try (JarFile jarFile = new JarFile(file.toFile())) {
			readManifest(jarFile.getManifest());
		} catch (Exception ex) {
			throw new IOException(CollectionUtil.format(strings[25], new Object[]{uri}), ex);
		}
	}
}
