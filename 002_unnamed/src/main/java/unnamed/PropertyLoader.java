package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyLoader {
    private static final String[] messages;

    static {
        // Decodes the XOR-encrypted message table, segment by segment, from two encoded parts
        String[] decoded = new String[6];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = '\u0002';
        int offset = -1;
        int key = 74;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 82;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 78;
                        break;
                    case 4:
                        mask = 5;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            if (offset < encodedLength) {
                segmentLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = '\u0002';
            offset = -1;
            key = 57;
            secondPart = true;
        }
        messages = decoded;
    }

    private void parseFile(String string) {
        String marker = StreamArchiveLoader.getMarker();
        File file = new File(string);
        try (InputStream fileInputStream = new FileInputStream(file)) {
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            int lineCount = 0;
            boolean addedToTracker = false;
            List entries = null;
            Map configuration = new HashMap<>();
            Map properties = new HashMap<>();
            String eventName = "";
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                ++lineCount;
                if (nextLine.trim().startsWith(messages[3])) {
                    String[] words = nextLine.trim().split(" ");
                    eventName = words[1];
                    int index = 2;
                    // the section name takes the following words up to the terminating keyword
                    boolean checkBound = marker != null;
                    while (true) {
                        if (!checkBound) {
                            if (messages[4].equals(words[index].trim().toLowerCase()) && marker != null) {
                                break;
                            }
                            eventName = eventName + " " + words[index];
                            ++index;
                            checkBound = true;
                            continue;
                        }
                        if (index >= words.length) {
                            break;
                        }
                        checkBound = false;
                    }
                    addedToTracker = true;
                    entries = new ArrayList<>();
                    configuration.put(eventName, entries);
                    if (marker != null) continue;
                }
                if (nextLine.trim().startsWith(messages[1])) {
                    addedToTracker = false;
                    if (marker != null) continue;
                }
                if (!addedToTracker) continue;
                entries.add(nextLine.trim());
                if (!nextLine.trim().startsWith(messages[2])) continue;
                String[] parts = nextLine.trim().split(messages[0]);
                String value = parts[1].trim();
                if (value.startsWith("")) {
                    value = value.substring(1);
                }
                properties.put(eventName, value);
            }
            bufferedReader.close();
        } catch (Exception ex) {
            Log.logger.error(messages[5] + string);
            Log.logger.error(Log.formatException(ex));
        }
    }
}
