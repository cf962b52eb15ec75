/*
 * Loads icon images from classpath resources once, during class initialization, after the string
 * table is filled. loadIcons reads whitespace-separated names from a list resource and loads each
 * image under a path prefix, giving an ordered list. loadNamedIcons reads a properties resource
 * that maps keys to image file names under another prefix. Both results are wrapped as
 * unmodifiable, and openResource turns a missing resource into a FileNotFoundException.
 */
package unnamed;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconResources {
    /**
     * Icons in the order their names appear in the list resource. If an IOException stops loading,
     * the list holds only the icons read before it.
     */
    public static final List<Icon> ICONS;
    /**
     * Icons keyed by property name from the properties resource.
     */
    public static final Map<String, Icon> NAMED_ICONS;
    /**
     * Resource names and path prefixes, read by position. They must be assigned before either
     * loader runs, because both loaders and openResource index into this table.
     */
    private static final String[] STRINGS;

    static {
        // decodes the packed string table: first section with key 49, second with key 120
        String[] table = new String[5];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0014';
        int position = -1;

        outer:
        while (true) {
            int key = 49;
            String chunk = data.substring(++position, position + chunkLength);
            int section = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int index = 0;
                boolean checkEnd = chars.length > 1;
                // Each character is XORed with the key combined with one of seven masks chosen by
                // index % 7. With key 49, index 0 and index 7 use the same value, 49 ^ 3.
                while (!checkEnd || index < chars.length) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 3;
                            break;
                        case 1:
                            mask = 115;
                            break;
                        case 2:
                            mask = 7;
                            break;
                        case 3:
                            mask = 93;
                            break;
                        case 4:
                            mask = 47;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 8;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                    checkEnd = true;
                }

                String decoded = new String(chars).intern();
                switch (section) {
                    case 0:
                        table[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        // STRINGS is assigned before the loaders are called because the loaders
                        // read resource paths from it.
                        STRINGS = table;
                        ICONS = loadIcons();
                        NAMED_ICONS = loadNamedIcons();
                        break outer;
                    default:
                        table[count++] = decoded;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        // The first section is used up. The reset sets up the second section,
                        // which is converted with key 120 and ends in the case 0 branch.
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u001c';
                        position = -1;
                        break;
                }

                key = 120;
                chunk = data.substring(++position, position + chunkLength);
                section = 0;
            }
        }
    }

    /**
     * An IOException, for example from a missing list or image resource, is logged and ends the
     * loop. Icons loaded before it stay in the returned list.
     */
    private static List<Icon> loadIcons() {
        ArrayList<Icon> list = new ArrayList<>();
        try {
            Scanner scanner = new Scanner(openResource(STRINGS[3]));
            while (scanner.hasNext()) {
                String name = scanner.next();
                InputStream iconStream = openResource(STRINGS[0] + name);
                // Each image stream is closed right after its image is decoded.
                list.add(new ImageIcon(ImageIO.read(iconStream)));
                iconStream.close();
            }
            scanner.close();
        } catch (IOException iOException) {
            Logger2.log.error(iOException);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Each property value is appended to a prefix to form the image path. A failure on one entry
     * stops loading, and entries already added stay in the returned map.
     */
    private static Map<String, Icon> loadNamedIcons() {
        HashMap<String, Icon> map = new HashMap<>();
        try {
            Properties properties = new Properties();
            InputStream inputStream = openResource(STRINGS[2]);
            properties.load(inputStream);
            inputStream.close();
            for (Map.Entry entry : properties.entrySet()) {
                String value = String.valueOf(entry.getValue());
                InputStream iconStream = openResource(STRINGS[4] + value);
                map.put(entry.getKey().toString(), new ImageIcon(ImageIO.read(iconStream)));
                iconStream.close();
            }
        } catch (IOException iOException) {
            Logger2.log.error(iOException);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Class.getResourceAsStream resolves the name relative to this class's package unless the name
     * starts with '/'. A null stream becomes a FileNotFoundException whose message is a fixed
     * prefix plus the name. The catch passes that exception through asIOException.
     */
    public static InputStream openResource(String string) throws IOException {
        InputStream inputStream = IconResources.class.getResourceAsStream(string);
        try {
            if (inputStream == null) {
                throw new FileNotFoundException(STRINGS[1] + string);
            }
            return inputStream;
        } catch (IOException iOException) {
            throw asIOException(iOException);
        }
    }

    /**
     * Returns null for any Icon that is not an ImageIcon.
     */
    public static Image toImage(Icon icon) {
        return icon instanceof ImageIcon ? ((ImageIcon) icon).getImage() : null;
    }

    /**
     * Returns the exception it receives unchanged.
     */
    private static IOException asIOException(IOException exception) {
        return exception;
    }
}
