/*
 * Holds a count and an ordered list of Route items and converts them to and from a JSON object,
 * writing and reading each route through its own writeJson and readJson. Field names come from a
 * four-slot keys table built in the static block; countKey and itemsKey alias two of its entries,
 * which readJson uses.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class SequenceData implements JsonConvertible {
    private static final String[] keys;
    private static final String countKey;
    private static final String itemsKey;

    static {
        // Decodes the packed key strings.
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int chunkLength = 7;
        int offset = 0;
        int key = 46;
        boolean secondPart = false;
        while(true) {
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int i = 0;
            do {
                chars[i] ^= key ^ (i % 7 == 0 ? 25 : (i % 7 == 1 ? 39 : (i % 7 == 2 ? 122 : (i % 7 == 3 ? 109 : (i % 7 == 4 ? 57 : (i % 7 == 5 ? 15 : 23))))));
            } while(++i < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if(offset < packedLength) {
                chunkLength = packed.charAt(offset++);
            } else if(secondPart) {
                break;
            } else {
                packed = "";
                packedLength = "".length();
                chunkLength = 7;
                offset = 0;
                key = 48;
                secondPart = true;
            }
        }
        keys = decoded;
        // readJson reads through these aliases, while writeJson indexes keys[0] and keys[1]
        // directly.
        itemsKey = keys[3];
        countKey = keys[2];
    }

    @NotNull
    private int count;
    @NotNull
    private List<Route> items;

    public int getCount() {
        return this.count;
    }

    /**
     * Returns the live list, so adding to it changes what writeJson emits.
     */
    public List<Route> getItems() {
        return this.items;
    }

    public SequenceData() {
        // -1 marks a count not yet set; readJson overwrites it.
        this.count = -1;
        this.items = new ArrayList();
    }

    /**
     * Keeps the given list itself, so later changes by the caller show up here and in writeJson
     * output.
     */
    public SequenceData(int count, List<Route> items) {
        this.count = count;
        this.items = items;
    }

    @Override
    public boolean writeJson(JsonObjectBuilder builder) {
        int[] guard = Route.getGuard();
        builder.add(keys[0], this.count);
        JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
        Iterator iterator = this.items.iterator();

        boolean skipCheck = guard == null;
        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            Route route = (Route)iterator.next();
            // Each route gets a fresh object builder, which it fills before the builder is
            // appended, so the array keeps the list's order.
            JsonObjectBuilder routeBuilder = Json.createObjectBuilder();
            route.writeJson(routeBuilder);
            itemsBuilder.add(routeBuilder);
        }

        JsonArray items = itemsBuilder.build();
        builder.add(keys[1], items);
        // Always returns true.
        return true;
    }

    @Override
    public boolean readJson(JsonObject obj) {
        // getInt throws on a missing count key, and the items array is needed too, since its size
        // is read right after.
        this.count = obj.getInt(countKey);
        JsonArray items = obj.getJsonArray(itemsKey);
        int[] guard = Route.getGuard();
        // Replaces the list rather than appending to it, so a second readJson leaves only the
        // second document's routes; the capacity is preset to the array size.
        this.items = new ArrayList(items.size());
        // getValuesAs(JsonObject.class) casts each element, so an element that is not an object
        // fails here.
        Iterator iterator = items.getValuesAs(JsonObject.class).iterator();

        boolean skipCheck = guard == null;
        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            JsonObject jsonRoute = (JsonObject)iterator.next();
            Route route = new Route();
            // Each route fills itself from its own JSON object before it is added, keeping the
            // array's order.
            route.readJson(jsonRoute);
            this.items.add(route);
        }

        return false;
    }
}
