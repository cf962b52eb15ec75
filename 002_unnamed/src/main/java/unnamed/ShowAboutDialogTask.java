/*
 * When run, hides the progress dialog and posts a localized message on the workspace message bus
 * with level 3. It formats the time elapsed since the frame's start time, stores it and one more
 * entry in the frame's settings, and logs it. It then opens an error report dialog with the same
 * message and the settings path, writes a log file through it and shows it. Last, it resets the
 * model view's state when one exists. All keys and text come from a string table built once when
 * the class loads.
 */
package unnamed;

/**
 * Hides the progress dialog, posts a message, records the duration in the
 * settings and shows an error report dialog.
 */
class ShowAboutDialogTask implements Runnable {

    /**
     * Built by the static block below: each chunk is XORed with the key and a mask that cycles
     * over seven values, each later chunk length is read from the data, and a second block runs
     * with key 5 and first length 4.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the obfuscated string table
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 31;
        int position = -1;
        int key = 98;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int length = chars.length;
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 62;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    case 4:
                        mask = 114;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 121;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = 4;
            position = -1;
            key = 5;
            lastBlock = true;
        }
        STRINGS = decoded;
    }
    final Context frame;

    ShowAboutDialogTask(Context frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        frame.progressDialog.setVisible(false);
        // One message object serves both the bus post and the dialog's text.
        LocalizedMessage m = new LocalizedMessage(STRINGS[1]);
        Workspace.getInstance().getMessageBus().post(m, 3, null);
        // The same elapsed string goes into the stored settings value and the log line.
        final String elapsedTimeString = DateTimeUtils.formatDuration(DateTimeUtils.roundMillis(frame.startTime));
        frame.settings.put(STRINGS[6], STRINGS[7] + elapsedTimeString);
        Log.logger.info(STRINGS[2] + elapsedTimeString);
        frame.settings.put(STRINGS[5], STRINGS[4]);
        final String home = frame.settings.getPath();
        // The owner is taken from the progress dialog, which was just hidden, so the report opens
        // over that dialog's parent window.
        final ErrorReportDialog d = new ErrorReportDialog(LocalizedMessage.format(STRINGS[0], new Object[0]), m.toString(), home, frame.progressDialog.getOwner());
        d.writeLogFile(STRINGS[3]);
        d.setVisible(true);
        // Skipped when the frame has no model view.
        if (frame.modelView != null) {
            frame.modelView.setViewState(true, false);
        }
    }
}
