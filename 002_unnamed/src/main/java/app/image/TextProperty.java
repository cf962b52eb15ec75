/*
 * Base for cache entries whose value is a String. create chooses how the text is held: inline
 * locators get an in-memory property with a listener built from the locator, and all others get a
 * BoundTextProperty. readAll is the shared reading step, and subclasses supply charLength and
 * getSource.
 */
package app.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;
import unnamed.Log;

public abstract class TextProperty extends CacheEvent<String> {

    private final static String nullMessage;

    static {
        // Builds nullMessage once, at class load, for the null check in create.
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 6;
                    break;
                case 4:
                    key = 52;
                    break;
                case 5:
                    key = 114;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (92 ^ key));
            index++;
        } while (index < chars.length);
        nullMessage = new String(chars).intern();
    }

    /**
     * Returns a new TextProperty for the specified text locator.
     */
    static TextProperty create(ImageCache cache, @NotNull TextSource textUri) {
        Objects.requireNonNull(textUri, nullMessage);
        if (textUri.isInline()) {
            TextProperty property = new InMemoryTextProperty(textUri, cache);
            // Only the inline branch registers a listener built from the locator itself.
            property.withListener(TextureCache.of(textUri));
            return property;
        } else {
            return new BoundTextProperty(textUri, cache);
        }
    }

    /**
     * Creates a new Text Property.
     */
    protected TextProperty(Config diagnostics) {
        // Passes String.class as the value type of the cache event.
        super(String.class, diagnostics);
    }

    /**
     * Reads all lines of the reader's stream; returns null on an I/O error.
     */
    String readAll(Reader2 reader) {
        String val = null;
        // InputStreamReader is given no charset, so the platform default is used; lines are
        // re-joined with the platform separator, so "a\r\nb\n" becomes "a", the separator, then
        // "b", with the trailing break dropped.
        try (BufferedReader in =
                new BufferedReader(new InputStreamReader(reader.open()))) {
            val = in.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));
        } catch (IOException e) {
            // Any IOException from opening or reading is logged rather than thrown, which leaves
            // val null; try-with-resources closes the stream in both cases.
            Log.logger.error(Log.describe(e));
        }
        return val;
    }

    public abstract int charLength();

    @Override
    public abstract TextSource getSource();
}
