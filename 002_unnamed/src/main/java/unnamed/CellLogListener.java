package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Logs the selected cell position of the {@link SourceTable} at DEBUG
 * level on a left-button press while no items are cached, or on a
 * right-button press.
 */
class CellLogListener extends MouseAdapter {

    final SourceTable owner;
    private static final String[] strings;

    CellLogListener(SourceTable owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        Logger2[] items = SourceTable.getCachedItems();
        int row = owner.table.getSelectedRow();
        int col = owner.table.getSelectedColumn();

        switch (src.getButton()) {
            case MouseEvent.BUTTON1:
                if (items != null) {
                    break;
                }
            case MouseEvent.BUTTON3:
                Log.logger.debug(strings[1] + row + strings[0] + col);
                break;
        }
    }

    static {
        // decodes the packed string table
        String[] table = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u000b';
        int offset = -1;

        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 19;
                        break;
                    case 4:
                        mask = 32;
                        break;
                    case 5:
                        mask = 95;
                        break;
                    default:
                        mask = 116;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (23 ^ mask));
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        strings = table;
    }
}
