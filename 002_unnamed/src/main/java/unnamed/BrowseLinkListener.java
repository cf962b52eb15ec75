/*
 * On a click, builds a URL from the two entries of a string table and opens it in the desktop's
 * default browser. The table is filled once by the static initializer. I/O and URI syntax failures
 * are logged with their stack trace instead of being thrown.
 */
package unnamed;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class BrowseLinkListener extends MouseAdapter {

    private static final String[] strings;

    @Override
    public void mouseClicked(MouseEvent arg) {
        try {
            // strings[1] is UrlBuilder.build's first argument, strings[0] run through
            // LocalizedMessage.format with an empty argument array is its second, and the third is
            // null.
            String url = UrlBuilder.build(strings[1], LocalizedMessage.format(strings[0], new Object[0]), null);
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            Log.logger.error(Log.traceOf(e));
        }
    }

    static {
        // decodes the packed string table
        String[] table = new String[2];
        // The packed text is a series of chunks, each preceded by one char that holds its length.
        // chunkLength starts with the first chunk's length and offset starts at -1, so the
        // increment at the top of each pass lands on a chunk's first char.
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '1';
        int offset = -1;

        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 34;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 73;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    case 4:
                        mask = 71;
                        break;
                    case 5:
                        mask = 32;
                        break;
                    default:
                        mask = 81;
                        break;
                }
                // Each char is XORed with one of seven values chosen by its position in the chunk,
                // combined with a fixed constant.
                chars[k] = (char) (chars[k] ^ (118 ^ mask));
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            // After a chunk, offset points at the next length char; when none is left, the loop
            // ends with two entries stored.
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
