/*
 * Mirrors a NodeModel's progress onto a ProgressPanel. It sets the bar value and indeterminate
 * mode, puts an elapsed-time prefix on the bar string, and sets the status label and a colour
 * chosen from the status. update casts the observable to NodeModel and passes it to
 * updateProgress. Whether FolderSetupDialog has a cache decides if the time block and the colour
 * switch stop at the first match or fall through.
 */
package unnamed;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

final class ProgressObserver implements Observer {
	final ProgressPanel panel;
	private static final String[] messages;
	static {
		// The string table is stored as length-prefixed chunks, each XOR-masked with a per-part key.
		String[] tempStrArr = new String[5];
		int tempInt = 0;
		String[] parts = {"", ""};
		char[] firstLengths = {'-', '\u0018'};
		int[] keys = {102, 92};
		int[] mask = {126, 64, 68, 112, 16, 16, 45};
		for (int part = 0; part < parts.length; part++) {
			String source = parts[part];
			int chunkLength = firstLengths[part];
			int offset = -1;
			do {
				offset++;
				char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
				int index = 0;
				do {
					chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
					index++;
				} while (index < chars.length);
				tempStrArr[tempInt++] = new String(chars).intern();
				offset += chunkLength;
				if (offset < source.length()) {
					chunkLength = source.charAt(offset);
				}
			} while (offset < source.length());
		}
		messages = tempStrArr;
	}

	ProgressObserver(ProgressPanel parent) {
		panel = parent;
	}

	@Override
	public void update(Observable obs, Object data) {
		// A null observable reaches updateProgress as null, which only turns string painting off.
		updateProgress((NodeModel) obs);
	}

	private void updateProgress(NodeModel node) {
		boolean flag = FolderSetupDialog.getCache() != null;
		if (node != null) {
			panel.progressBar.setIndeterminate(node.getStatus().isIndeterminate());
			double progress = node.getProgress();
			// Progress is read as a fraction: 0.37 becomes a bar value of 37.
			panel.progressBar.setValue((int) (progress * 100));
			panel.progressBar.setStringPainted(true);
			ProgressStatus status = node.getStatus();
			String msg = node.getMessage();
			// Time text is added only once progress passes 0.1. Duration is in whole seconds, and
			// minutes is that value divided by 60.
			if (progress > 0.1) {
				int duration = (int) node.getElapsedMillis() / 1000;
				int minutes = duration / 60;
				timeText: {
					// Without the flag, the first matching branch wins. At 45 s the seconds format
					// is used; at 125 s and progress 0.3 the minutes format gets 2; at 125 s and
					// 0.7 the minutes-and-seconds format gets 2 and 5.
					if (duration < 60) {
						msg = String.format(messages[1], duration) + msg;
						if (!flag) break timeText;
					}
					if (progress < 0.5) {
						msg = String.format(messages[4], minutes) + msg;
						if (!flag) break timeText;
					}
					int seconds = duration - minutes * 60;
					String zeroes = (seconds < 10) ? "" : "";
					msg = String.format(messages[3], minutes, zeroes + seconds) + msg;
				}
			}
			panel.progressBar.setString(msg);
			panel.statusLabel.setText(status.toString());
			// Unless the flag is set, each colour ends the switch; with it set, later colours follow.
			switch (node.getStatus()) {
			case NEW:
				panel.progressBar.setBackground(Color.ORANGE);
				if (!flag) break;
			case PATH_EMPTY:
				panel.progressBar.setBackground(Color.WHITE);
				if (!flag) break;
			case PATH_DONE:
			case PATH_READY:
				panel.progressBar.setBackground(Color.GREEN);
				if (!flag) break;
			case PATH_DONE_WITHERRORS:
			case PATH_ERROR:
			case PATH_NOTPROJECT:
				panel.progressBar.setBackground(Color.RED);
				if (!flag) break;
			default:
				panel.progressBar.setBackground(Color.LIGHT_GRAY);
			}
			// Only PATH_DONE goes on to log and relabel; every other status returns here with the
			// bar string still painted.
			if (!node.getStatus().equals(ProgressStatus.PATH_DONE)) {
				return;
			}
			System.err.println(messages[2] + node.getStatus().toString());
			panel.statusLabel.setText(messages[0]);
			if (!flag) return;
		}
		// Reached with a null node, or with PATH_DONE when the flag is set.
		panel.progressBar.setStringPainted(false);
	}
}
