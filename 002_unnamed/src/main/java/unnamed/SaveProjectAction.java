package unnamed;

import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class SaveProjectAction extends AbstractAction {

    final MainFrame2 frame;
    private final MainFrame2 window;

    SaveProjectAction(MainFrame2 frame, String name, MainFrame2 window) {
        super(name);
        this.frame = frame;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        boolean action = Controller.hasPendingChanges();
        fileChooser.setDialogTitle(LocalizedMessage.format(strings[5], new Object[0]));
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(MainFrame2.fifthFileFilter);
        fileChooser.addChoosableFileFilter(MainFrame2.sixthFileFilter);
        fileChooser.setFileFilter(MainFrame2.fifthFileFilter);
        int option = fileChooser.showDialog(this.window, LocalizedMessage.format(strings[1], new Object[0]));

        if (option == JFileChooser.APPROVE_OPTION) {
            String selectedFile = fileChooser.getSelectedFile().getAbsolutePath();
            String txt;
            if (fileChooser.getFileFilter().getDescription()
                    .equals(strings[0])) {
                txt = strings[6];
            } else {
                txt = strings[2];
            }

            selectedFile = selectedFile + "" + txt;

            try {
                try (
                        FileOutputStream fos = new FileOutputStream(selectedFile);
                ) {
                    DataOutputStream dos = new DataOutputStream(fos);
                    Dates.writeMap(dos, this.frame.controller.getProperties());
                    Iterator<Map.Entry<String, ItemData>> mapEntryIterator = this.frame.controller.getTaskMap().entrySet().iterator();

                    // Without pending changes the first entry is taken before hasNext() is checked
                    boolean skipCheck = !action;
                    while (skipCheck || mapEntryIterator.hasNext()) {
                        skipCheck = false;
                        Map.Entry<String, ItemData> entry = (Map.Entry) mapEntryIterator.next();
                        String key = entry.getKey();
                        ItemData itemData = entry.getValue();
                        itemData.write(dos);

                        HoverPopupHost hoverPopupHost = HoverPopupHost.getInstance();
                        hoverPopupHost.showHoverPreview(hoverPopupHost.addFromArgs(new Object[]{strings[3]}));
                    }

                    dos.flush();
                    dos.close();
                }
            } catch (Exception exp) {
                Log.Logger2.error(strings[4] + Log.describe(exp));
            }

            this.frame.setVisible(true);
        }
    }

    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        String[] result = new String[7];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = '\u0003';
        int pos = -1;
        outer:
        while (true) {
            int key = 53;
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
                            mask = 100;
                            break;
                        case 1:
                            mask = 39;
                            break;
                        case 2:
                            mask = 47;
                            break;
                        case 3:
                            mask = 111;
                            break;
                        case 4:
                            mask = 13;
                            break;
                        case 5:
                            mask = 81;
                            break;
                        default:
                            mask = 19;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                String value = new String(chars).intern();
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
                        segmentLength = '"';
                        pos = -1;
                        break;
                }
                key = 18;
                pos++;
                segment = data.substring(pos, pos + segmentLength);
                mode = 0;
            }
        }
    }

}
