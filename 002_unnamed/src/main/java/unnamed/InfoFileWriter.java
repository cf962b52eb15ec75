/*
 * Writes host, documents path, user name and base path as KEY::value lines to the default-named
 * file in the configuration folder, creating the folder first.
 */
package unnamed;

import java.awt.Component;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import util.config.RvConfiguration.Key;

/** Saves the user's settings as KEY::value lines in the configuration folder, where startup reads them
  * back (as 001 admin.DataHelper.save_UserConfigurationFile). */
final class InfoFileWriter {
	private static final String SEP = "::";

	private InfoFileWriter() {
	}

	static void writeInfoFile(Component owner, UserDocumentsDirectories settings) {
		Path folder = settings.getConfigPath();
		// If the folder is missing and cannot be created, its path is shown as a warning and
		// nothing is written.
		if (!folder.toFile().exists() && !folder.toFile().mkdirs()) {
			JOptionPane.showMessageDialog(owner, folder, null, JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The file is replaced on each call; an error opening it is only printed, with no message
		// to the user.
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(folder.resolve(PathNames.defaultName)))) {
			out.println(Key.HOSTCOMPUTER_NAME.name() + SEP + settings.getHostId());
			out.println(Key.USER_DOCUMENTSPATH.name() + SEP + settings.getDocumentsPathString());
			out.println(Key.USER_NAME.name() + SEP + settings.getUserName());
			out.println(Key.USER_BASEPATH.name() + SEP + settings.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
