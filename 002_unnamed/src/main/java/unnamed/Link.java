package unnamed;

import rv3D.NotNull;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class Link implements JsonConvertible {

    public Link(JsonObject jsonObject) {
        fromJson(jsonObject);
    }

    private Setting source;

    public Link() {}

    public void setSource(Setting source) {
        this.source = source;
    }

    private String name = "";

    private LinkType type = LinkType.NONE;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(LinkType type) {
        this.type = type;
    }

    public Link(@NotNull Setting setting) {
        this.source = setting;
    }

    public Link(LinkType type, @NotNull Setting setting, String str) {
        this(setting);

        this.name = str;
        this.type = type;
    }

    public Setting getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public LinkType getType() {
        return type;
    }

    @Override
    public String toString() {
        return source + " " + type + " " + name;
    }


    @Override
    public boolean fromJson(JsonObject json) {
        type = LinkType.valueOf(json.getString(keys[6]));

        String valSrc = json.getString(keys[11]);
        String sourceKind = json.getString(keys[13]);
        if (sourceKind.equals(keys[4])) {
            source = new ContextProperty(this, valSrc);
        } else if (sourceKind.equals(keys[8])) {
            source = CoreKey.valueOf(valSrc);
        } else {
            Log.Logger2.error(keys[7]);
            return false;
        }
        name = json.getString(keys[5]);
        return true;
    }


    @Override
    public boolean toJson(JsonObjectBuilder builder) {
        try {
            builder.add(
                    keys[0],
                    getSource() instanceof Property ? keys[2] : keys[10]
            ).add(keys[1], getSource().toString()
            ).add(keys[12], getName()
            ).add(keys[3], getType().name());
            return true;
        } catch (Exception ex) {
            Log.Logger2.error(keys[9]);
        }
        return false;
    }

    private static final String[] keys;
    static {
        // decodes the packed key strings: each part is prefixed by its length and xor-masked
        String[] decoded = new String[14];
        int stored = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\f';
        int position = -1;
        int key = 67;
        boolean lastPass = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 3;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[stored++] = new String(chars).intern();
            position += partLength;
            if (position < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            if (lastPass) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\u000b';
            position = -1;
            key = 24;
            lastPass = true;
        }
        keys = decoded;
    }
}
