/*
 * Scans a folder for locators on a background thread and shows the outcome in the owning locator
 * list. doInBackground publishes once so that process can switch the progress bar to indeterminate
 * on the event thread, and findLocators then reports progress through onProgress. done fills the
 * list, sets a green or red status label and rebuilds the owner's configuration manager from the
 * results. Only after that does it clear the work-in-progress flag.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingWorker;

import pov.LocatorHelper;
import pov.LocatorInfo;
import util.orga.RvConfigurationManager;

/**
 * Finds the locators of a folder in the background and shows them in the
 * owning list.
 */
public class FileLoadWorker extends SwingWorker<Object, String> {

    private File file;
    /**
     * Set by doInBackground and read by done; it is null before the background work runs.
     */
    private List<LocatorInfo> results = null;
    final LocatorHelper.LocatorInfoList owner;

	/**
	 * Looked up by index: entries 1 and 3 serve as font names, and the others as label text or
	 * console output.
	 */
	private final static String[] strings;
	// decodes the string table
	static
	{
		String[] ss = new String[7];
		int i_ss = 0;
		String data = "";
		int len_data = data.length();
		char mutator = 24;
		int i = -1;
		outer:
		while (true) {
			int keyvar = 30;
			i++;
			String disparity = data.substring(i, i + mutator);
			int _switch = -1;
			while (true) {
				char[] chars = disparity.toCharArray();
				int j = 0;
				do {
					int mask;
					switch (j % 7) {
					case 0:
						mask = 48;
						break;
					case 1:
						mask = 23;
						break;
					case 2:
						mask = 105;
						break;
					case 3:
						mask = 25;
						break;
					case 4:
						mask = 80;
						break;
					case 5:
						mask = 80;
						break;
					default:
						mask = 22;
						break;
					}
					// Each character is XORed with the current pass key combined with a mask
					// chosen by its position modulo 7.
					chars[j] = (char) (chars[j] ^ (keyvar ^ mask));
					j++;
				} while (j < chars.length);
				String _decrypted = new String(chars).intern();
				switch (_switch) {
				case 0:
					ss[i_ss++] = _decrypted;
					// The character after each segment gives the length of the next segment.
					// Decoding stops once the offset passes the end of the data.
					if ((i += mutator) < len_data) {
						mutator = data.charAt(i);
						break;
					}
					break outer;
				default:
					ss[i_ss++] = _decrypted;
					if ((i += mutator) < len_data) {
						mutator = data.charAt(i);
						continue outer;
					}
					data = "";
					len_data = data.length();
					mutator = 19;
					i = -1;
					break;
				}
				keyvar = 7;
				i++;
				disparity = data.substring(i, i + mutator);
				_switch = 0;
			}
		}
		strings = ss;
}

  	public FileLoadWorker(LocatorHelper.LocatorInfoList owner, List list, File file) {
		this.owner = owner;
		this.file = file;
	}

	@Override
	protected Object doInBackground() throws Exception {
            publish(new String[]{strings[4]});
            owner.setWorkInProgress(true);
            results = owner.findLocators(file, this::onProgress); // progress is reported through onProgress
        return results;
	}

	@Override
	protected void process(List<String> chunks) {
            System.out.println(strings[0]);
            owner.getProgressbar().setVisible(true);
            owner.getProgressbar().setIndeterminate(true);
	}

	private void onProgress(Float progress, Integer count) {
            // Progress arrives as a fraction and is scaled to a percentage, so 0.25 becomes 25.
            owner.getProgressbar().setProgress(progress * 100f);
            owner.getLabelInfo().setText(count + strings[6]);
	}

	/**
	 * Runs on the event thread after the scan. The red branch is applied after the green one, so a
	 * non-null flags array replaces the success label even when locators were found.
	 */
	@Override
	protected void done() {
            owner.getProgressbar().setVisible(false);
            String[] flags = PanoramaSettings.getFlags();
            owner.setlocatorList(results);
            if (!results.isEmpty()) {
                owner.getLabelInfo().setText(results.size() + strings[5]);
                owner.getLabelInfo().setFont(new Font(strings[3], Font.BOLD, 12));
                owner.getLabelInfo().setForeground(new Color(0, 120, 0));
            }
            if (results.isEmpty() || flags != null) {
                owner.getLabelInfo().setText(strings[2]);
                owner.getLabelInfo().setFont(new Font(strings[1], Font.BOLD, 12));
                owner.getLabelInfo().setForeground(Color.RED);
            }
            if (owner.getLocatorListManager() != null) {
                owner.setLocatorListManager(null);
            }
            owner.setLocatorListManager(new RvConfigurationManager());
            Iterator<LocatorInfo> iterator = results.iterator();
            // with flags set, the first entry is taken without checking for it
            boolean checkNext = flags == null;
            while (true) {
                if (checkNext && !iterator.hasNext()) {
                    owner.setWorkInProgress(false);
                    return;
                }
                // Each locator is registered under its name. The loop returns only through the
                // hasNext check, which is also the only place the work-in-progress flag is
                // cleared.
                LocatorInfo entry = iterator.next();
                owner.getLocatorListManager().setConfigurationItem(entry.getName(), entry);
                checkNext = true;
            }
        }
}
