/*
 * Saves and restores the application's working state as a single zip archive. save and load ask
 * the user for a file through a chooser dialog and pass the path to saveTo or loadFrom. Those
 * methods mount the archive through MountableZip and write or read one entry per part: the
 * controller's state and session, the directory configuration, the settings and a quality settings
 * dump. After the fixed entries, writeEntries stores task items under a subdirectory. After
 * loading, extractArchive copies matching item files from the archive into the data directory.
 */
package unnamed;

import io.MountableZip;
import io.MountableZip.MountOptions;
import io.MountableZip.WriteOptions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

public class SaveManager {
	/**
	 * Table of entry names and log messages, indexed directly by the methods below and filled only
	 * by the static initializer.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[18];
		int string_index = 0;
		String compressed = "";
		int limit = "".length();
		int base = 28;
		int key = 24;
		boolean lastBlock = false;
		int position = -1;

		// Each entry is a length-prefixed slice of the table, XOR-encoded with a rolling mask.
		while (true) {
			// position starts at -1, so the first increment lands on 0; on later passes the
			// increment steps past the length char read at the end of the previous pass.
			position++;
			char[] chars = compressed.substring(position, position + base).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 76;
						break;
					case 1:
						mask = 17;
						break;
					case 2:
						mask = 10;
						break;
					case 3:
						mask = 46;
						break;
					case 4:
						mask = 113;
						break;
					case 5:
						mask = 75;
						break;
					default:
						mask = 30;
						break;
				}
				// Each char is XORed with key combined with a mask chosen by its index modulo
				// seven, so equal chars at different offsets in a slice decode differently.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);

			decoded[string_index++] = new String(chars).intern();
			// While the current table has data left, the char after the slice gives the length of
			// the next slice.
			if ((position += base) < limit) {
				base = compressed.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}

			// When the first table runs out, the loop switches once to a second table with its own
			// key and first slice length; lastBlock makes the next exhaustion end the loop.
			compressed = "";
			limit = "".length();
			base = 7;
			position = -1;
			key = 10;
			lastBlock = true;
		}

		strings = decoded;
	}

	public static void save(WindowController context) {
		FileChooserResult result = FileDialogs.showDialog(ChooserMode.SAVE_ONE, null,
				strings[6], List.of(ReportWriter.groupLabelS.getFilter()), null,
				new LocalizedMessage(strings[0]));
		if (result != null && result.isApproved()) {
			Path path = result.getSelectedFile().toPath();
			// The parent folder must exist or be created; otherwise the chosen path is dropped
			// without saving or any message.
			if (path != null && FileUtil.ensureDirectory(path.getParent())) {
				saveTo(context, ReportWriter.groupLabelS.withExtension(path, false));
			}
		}
	}

	public static void saveTo(WindowController context, Path pathName) {
		File file = pathName.toFile();
		// The old archive is deleted first, so the CREATE mount builds the zip from scratch.
		if (file.exists()) {
			FileUtil.delete(pathName);
		}

		try (MountableZip zip = new MountableZip(pathName, MountOptions.AUTO_MOUNT, MountOptions.CREATE)) {
			Path root = zip.buildPath();

			// Each part is written in its own try, so a failure in one part is logged as a warning
			// and the other parts are still written.
			try (DataOutputStream stream = new DataOutputStream(zip.write(WriteOptions.CREATE_OR_TRUNCATE, root.resolve(strings[16])))) {
				context.writeState(stream);
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (DataOutputStream stream = new DataOutputStream(zip.write(WriteOptions.CREATE_OR_TRUNCATE, root.resolve(strings[3])))) {
				context.writeSession((OutputStream) stream);
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (DataOutputStream stream = new DataOutputStream(zip.write(WriteOptions.CREATE_OR_TRUNCATE, root.resolve(strings[4])))) {
				AppDirectories.getInstance().writeConfiguration(stream);
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (DataOutputStream stream = new DataOutputStream(zip.write(WriteOptions.CREATE_OR_TRUNCATE, root.resolve(strings[17])))) {
				SettingsManager.writeSettings(ApplicationState.getCurrent(), stream);
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (DataOutputStream stream = new DataOutputStream(zip.write(WriteOptions.CREATE_OR_TRUNCATE, root.resolve(strings[5])))) {
				// Closing the PrintWriter flushes the dump and also closes the entry stream,
				// before the outer try closes it again.
				try (PrintWriter writer = new PrintWriter(stream)) {
					QualitySettings.fromSystem().dumpTo(writer);
				}
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			// Task items are written last. writeEntries logs its own IO failures, so these do not
			// reach the outer catch.
			writeEntries(zip);
		} catch (Exception e) {
			Log.error(e, strings[8]);
		}
	}

	private static void writeEntries(MountableZip zip) {
		try {
			Path directory = zip.buildPath(strings[12]);
			Files.createDirectories(directory);

			Iterator iterator = AppDirectories.getInstance().getTasks().iterator();
			while (iterator.hasNext()) {
				ComboItem entry = (ComboItem) iterator.next();
				// ProfileSaveEntry items are left out. Every other task is stored under the name
				// of its own file.
				if (entry instanceof ProfileSaveEntry) {
					continue;
				}

				try (DataOutputStream stream = new DataOutputStream(zip.write(WriteOptions.CREATE_OR_TRUNCATE, directory.resolve(entry.getFile().getName())))) {
					entry.save(stream);
				} catch (Exception e) {
					Log.warnFormat(strings[9], entry.toString(), e.getMessage());
				}
			}
		} catch (IOException e) {
			Log.infoFormat(strings[13], e.getMessage());
		}
	}

	public static void load(WindowController context) {
		FileChooserResult result = FileDialogs.showDialog(ChooserMode.OPEN_ONE, null, null,
				List.of(ReportWriter.groupLabelS.getFilter()), null,
				new LocalizedMessage(strings[10]));
		if (result != null && result.isApproved()) {
			Path path = result.getSelectedFile().toPath();
			if (path != null && path.toFile().exists()) {
				loadFrom(context, path);
			}
		}
	}

	private static void loadFrom(WindowController context, Path path) {
		if (!path.toFile().exists()) {
			return;
		}

		// The archive is opened read-only. As when saving, each part is read in its own try, so a
		// missing or broken entry only logs a warning.
		try (MountableZip zip = new MountableZip(path, MountOptions.READONLY, MountOptions.AUTO_MOUNT)) {
			Path root = zip.buildPath();

			try (InputStream stream = zip.read(root.resolve(strings[15]))) {
				context.readState(stream, null);
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (InputStream stream = zip.read(root.resolve(strings[2]))) {
				context.readSession(stream, null, 0);
				// finishLoading runs only if readSession returned without throwing.
				context.finishLoading();
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (InputStream stream = zip.read(root.resolve(strings[1]))) {
				context.getDocument().load(stream, path.toString());
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (InputStream stream = zip.read(root.resolve(strings[7]))) {
				SettingsManager settings = new SettingsManager(context.getApplication());
				settings.loadSettings(context.getApplication(), stream);
				context.getApplication().fireEvent(EventType.LOAD_GRAPHICAL_SETTINGS, settings);
				// The loaded settings are sent to listeners as an event before they are saved to
				// file.
				SettingsManager.saveToFile(context.getApplication());
			} catch (Exception e) {
				Log.warn(e.toString());
			}

			try (InputStream stream = zip.read(root.resolve(strings[14]))) {
				QualitySettings.loadStream(stream, false);
				RenderSettingsPanel.saveConfig(context, QualitySettings.fromSystem());
			} catch (Exception e) {
				Log.warn(e.toString());
			}
		} catch (Exception e) {
			Log.error(e, strings[11]);
		}

		// This runs even when mounting failed, because the outer catch only logs. extractArchive
		// opens the file again with ZipFile and logs its own errors.
		extractArchive(path);
	}

	private static void extractArchive(Path path) {
		try (ZipFile file = new ZipFile(path.toFile())) {
			// Only file entries with the item extension are copied. Each goes to the same relative
			// path under the data directory and replaces any existing file.
			file.stream().filter(entry -> !entry.isDirectory() && entry.getName().endsWith(ComboItem.FILE_TYPE.getExtension()))
					.forEach(entry -> {
						try {
							Path directory = AppDirectories.getInstance().getDataDirectory();
							Path target = directory.resolve(entry.getName()).normalize();
							// Entries must not escape the data directory.
							if (!target.startsWith(directory.normalize())) {
								return;
							}
							// Entries in nested folders need their parent folders created before
							// Files.copy can write the target.
							if (!target.getParent().toFile().exists()) {
								Files.createDirectories(target.getParent());
							}
							try (InputStream inputStream = file.getInputStream(entry)) {
								Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
							}
						} catch (IOException e) {
							Log.warn(e.toString());
						}
					});
		} catch (IOException e) {
			Log.info(e.toString());
		}
	}
}
