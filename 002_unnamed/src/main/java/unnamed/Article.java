package unnamed;

import rv3D.NotNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class Article implements JsonConvertible {

    public Article() {
        this.items = new ArrayList<>();
    }

    private final List<Link> items;

    public Article(@NotNull String aTitle, Date date, List<Link> items) {
        this();
        this.title = aTitle;
        this.date = date;
        setItems(items);
    }

    private String title;
    private Date date;

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public void setTitle(@NotNull String aTitle) {
        this.title = aTitle;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public List<Link> getItems() {
        return items;
    }

    public void setItems(List<Link> pItems) {
        this.items.clear();

        if (!CollectionUtil.isNullOrEmpty(pItems)) {
            this.items.addAll(pItems);
        }
    }

    @Override
    public String toString() {
        return title;
    }


    private final SimpleDateFormat dateFormat = new SimpleDateFormat(keys[3]);

    @Override
    public boolean toJson(JsonObjectBuilder builder) {
        JsonArrayBuilder links = Json.createArrayBuilder();

        for (Link link : getItems()) {
            JsonObjectBuilder linksBuilder = Json.createObjectBuilder();
            if (link.toJson(linksBuilder)) links.add(linksBuilder);

        }

        builder.add(
                keys[0], getTitle()
        ).add(keys[5], dateFormat.format(getDate())
        ).add(keys[6], links.build());

        return true;
    }

    @Override
    public boolean fromJson(JsonObject json) {
        title = json.getString(keys[1]);

        try {
            date = dateFormat.parse(json.getString(keys[4]));
        } catch (ParseException e) {
            Log.Logger2.error(e.getMessage());
        }

        for (JsonObject object : json.getJsonArray(keys[2]).getValuesAs(JsonObject.class)) {
            items.add(new Link(object));
        }

        return true;
    }

    private static final String[] keys;
    static {
        // decodes the packed key strings: each part is prefixed by its length and xor-masked
        String[] decoded = new String[7];
        int stored = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0004';
        int position = -1;
        int key = 89;
        boolean lastPass = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    case 4:
                        mask = 36;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 68;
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
            partLength = '\b';
            position = -1;
            key = 36;
            lastPass = true;
        }
        keys = decoded;
    }
}
