package unnamed;

import rv3D.Nullable;

public class ResolvedItem {
    public static final String NAME;
    @Nullable
    public Setting item;
    @Nullable
    public String text;
    public boolean collapsed = false;
    private static final String[] strings;

    static {
        // decodes the XOR-obfuscated string table
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0002';
        int key = 28;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 72;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 44;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 28;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            break;
        }
        strings = decoded;
        NAME = strings[0];
    }

    @Nullable
    public String getLabel() {
        if (item == null) {
            return null;
        }
        return item.getKey() + strings[1] + text;
    }
}
