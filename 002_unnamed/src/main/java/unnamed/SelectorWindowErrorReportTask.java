/*
 * Runnable that hides the owner's history window and shows a localized message. It then stores a
 * timestamped entry in the owner's preferences, logs the same timestamp, and opens an error report
 * dialog built from the preferences summary, which writes a log file before it becomes visible.
 */
package unnamed;

class SelectorWindowErrorReportTask implements Runnable {
	final FlagUtils owner;

	SelectorWindowErrorReportTask(FlagUtils owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.history.setVisible(false);
		LocalizedMessage msg = new LocalizedMessage(strings[5]);
		owner.context.showMessage(msg, 3, null, null, null);
		// The timestamp is rounded to milliseconds before formatting, so the preference value and
		// the log line carry the same text.
		String timestampStr = DateTimeUtils.formatDate(DateTimeUtils.roundMillis(owner.timestamp));
		owner.preferences.set(strings[1], strings[3] + timestampStr);
		Log.Logger2.info(strings[4] + timestampStr);
		String report = owner.preferences.getSummary();
		ErrorReportDialog dlg = new ErrorReportDialog(LocalizedMessage.format(strings[0], new Object[0]), msg.toString(), report, owner);
		dlg.writeLogFile(strings[2]);
		dlg.setVisible(true);
	}

	private static final String[] strings;

	// XOR-decodes the packed string constants
	static {
		String[] decoded = new String[6];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u001f';
		int key = 99;
		boolean secondPart = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 81;
						break;
					case 1:
						mask = 31;
						break;
					case 2:
						mask = 71;
						break;
					case 3:
						mask = 13;
						break;
					case 4:
						mask = 13;
						break;
					case 5:
						mask = 41;
						break;
					default:
						mask = 15;
						break;
				}
				// Each char is XORed with key ^ mask, and mask cycles through seven values by
				// position within the chunk.
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			// The char after each chunk gives the next chunk's length. When the first data runs
			// out, the loop restarts once on the second data with a new key and length.
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\u001a';
			pos = -1;
			key = 107;
		}
		strings = decoded;
	}
}
