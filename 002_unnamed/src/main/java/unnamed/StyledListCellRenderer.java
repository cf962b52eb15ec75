package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class StyledListCellRenderer extends DefaultListCellRenderer {

    private static final long serialVersionUID = 1L;
    final CellStyles styles;
    private static final String[] fontNames;

    StyledListCellRenderer(CellStyles cellStyles) {
        styles = cellStyles;
    }

    @Override
    public Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        label.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 2));
        label.setFont(new Font(fontNames[1], 1, 11));
        if (value instanceof LicenseSource source && !source.isLicensed()) {
            label.setFont(new Font(fontNames[0], 2, 11));
            label.setForeground(Color.LIGHT_GRAY);
        }
        return label;
    }

    static {
        // Decodes consecutive chunks; each chunk's length follows the previous chunk
        String[] names = new String[2];
        String packed = "";
        int packedLength = packed.length();

        int nameIndex = 0;
        char chunkLength = '\u0006';
        int offset = -1;

        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int i = 0;
            do {
                int key = 74;
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 42;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 18;
                        break;
                    default:
                        mask = 26;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            names[nameIndex++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }

            fontNames = names;
            break;
        }
    }
}
