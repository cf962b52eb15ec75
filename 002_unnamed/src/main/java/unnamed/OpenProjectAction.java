/*
 * Swing action that lets the user pick one project file and loads it into the frame's controller.
 * It shows a files-only chooser limited to MainFrame2.fifthFileFilter over the browser window. On
 * approval it reads the file through a CountingDataInputStream, loads it with the session's
 * conflict checker, and resets the view to the bounds held in Layout. Loading runs only while the
 * frame has a page view, any exception is logged instead of thrown, and the frame is made visible
 * either way.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class OpenProjectAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 browser;

    OpenProjectAction(MainFrame2 frame, String name, MainFrame2 browser) {
        super(name);
        this.frame = frame;
        this.browser = browser;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Fetched before the dialog opens so the same checker is handed to load later.
        ConflictChecker conflictChecker = SessionContext.getConflictChecker();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setDialogTitle((LocalizedMessage.format(strings[0], new Object[0])));
        boolean autoSave = Controller.isDirty();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Dropping the accept-all filter means only files passing the project filter can be
        // selected.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(MainFrame2.fifthFileFilter);
        fileChooser.setFileFilter(MainFrame2.fifthFileFilter);
        int action = fileChooser.showDialog(this.browser, LocalizedMessage.format(strings[3], new Object[0]));
        // On cancel or a dialog error nothing is loaded and the frame's visibility is left as it
        // was.
        if (action == JFileChooser.APPROVE_OPTION) {
            String file = fileChooser.getSelectedFile().getAbsolutePath();
            try {
                // The try-with-resources closes the file stream, which the wrapping data stream
                // reads from, even when load throws.
                try (
                        FileInputStream fis = new FileInputStream(file);
                ) {
                    CountingDataInputStream in = new CountingDataInputStream(fis);
                    if (this.frame.pageView != null) {

                        HoverPopupHost hoverPopupHost = HoverPopupHost.getInstance();
                        hoverPopupHost.showHoverPreview(hoverPopupHost.addFromArgs(new Object[]{strings[2]}));

                        // The controller's return value is stored as the frame's changed flag
                        // before the view is reset.
                        this.frame.changed = this.frame.controller.load(in, null, conflictChecker);
                        this.frame.controller.resetView(Layout.left, Layout.top, Layout.right, Layout.bottom, Layout.width, Layout.height);
                    }
                }
            } catch (Exception exp) {
                Log.Logger2.error(strings[1] + Log.describe(exp));
            }
            // Runs after both a successful load and a logged failure, but only when a file was
            // approved.
            this.frame.setVisible(true);
        }
    }

    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        // Holds four entries, filled in the order their segments are read.
        String[] result = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Each segment's length is a char code; this seeds the first segment, and later lengths
        // are read from the data just after each segment.
        char segmentLength = '"';
        int pos = -1;
        outer:
        while (true) {
            int key = 66;
            pos++;
            String segment = data.substring(pos, pos + segmentLength);
            int mode = -1;
            while (true) {
                char[] chars = segment.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 89;
                            break;
                        case 1:
                            mask = 53;
                            break;
                        case 2:
                            mask = 116;
                            break;
                        case 3:
                            mask = 124;
                            break;
                        case 4:
                            mask = 14;
                            break;
                        case 5:
                            mask = 30;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    // Each char is XORed with the pass key combined with one of seven masks chosen
                    // by index % 7, so equal characters at different positions map differently.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                String value = new String(chars).intern();
                // Mode -1 is the first pass; when its data ends the loop switches to new data with
                // key 11 and mode 0, and the end of that pass publishes the table.
                switch (mode) {
                    case 0:
                        result[count++] = value;
                        if ((pos += segmentLength) < dataLength) {
                            segmentLength = data.charAt(pos);
                            break;
                        }
                        strings = result;
                        break outer;
                    default:
                        result[count++] = value;
                        if ((pos += segmentLength) < dataLength) {
                            segmentLength = data.charAt(pos);
                            continue outer;
                        }
                        data = "";
                        dataLength = data.length();
                        segmentLength = 'F';
                        pos = -1;
                        break;
                }
                key = 11;
                pos++;
                segment = data.substring(pos, pos + segmentLength);
                mode = 0;
            }
        }
    }

}
