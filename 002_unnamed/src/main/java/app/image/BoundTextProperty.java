package app.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

import rv3D.NotNull;
import unnamed.Log;

public class BoundTextProperty extends TextProperty
        implements
            TextureCache<Reader2> {
    @NotNull
    private final Resource property;
    private static final String[] messages;

    static {
        String[] strings = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0006';
        int position = -1;
        int seed = 46;
        boolean second = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 15;
                        break;
                    case 3:
                        key = 122;
                        break;
                    case 4:
                        key = 22;
                        break;
                    case 5:
                        key = 117;
                        break;
                    default:
                        key = 94;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (second) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0007';
            position = -1;
            seed = 13;
            second = true;
        }
        messages = strings;
    }

    protected BoundTextProperty(TextSource uri, Config diagnostics) {
        super(diagnostics);
        /* Used for initialization. */
        TextureCache<Object> temp = TextureCache.of(new Integer(1));
        property = Config.cache.resolve(uri).withFilter(temp);
        Objects.requireNonNull(property,
                messages[3] + uri.toString());

        property.withFilter(this);
        property.unbind(temp);
    }

    @Override
    public Kind getStorage() {
        return property.getStorage();
    }

    @Override
    protected String readValue() throws IOException {
        return readAll(property.getReader());
    }

    @Override
    String readAll(Reader2 reader) {
        String val = null;
        try (BufferedReader in =
                new BufferedReader(new InputStreamReader(reader.open()))) {
            val = in.lines().collect(Collectors.joining(Strings.LINE_SEPARATOR));
        } catch (IOException e) {
            Log.logger.error(Log.describe(e));
        }
        return val;
    }

    @Override
    protected <R> boolean sameValue(CacheEvent<R> other) {
        return (other instanceof BoundTextProperty)
                && property.sameValue(((BoundTextProperty) other).property);
    }

    @Override
    public long byteLength(boolean approx) {
        return property.byteLength(approx);
    }

    @Override
    public long getRawSize() {
        return property.getRawSize();
    }

    @Override
    public String toString() {
        String me = super.toString();
        String desc = property == null ? messages[1] : property.toString();
        return messages[2] + me + messages[0] + desc;
    }

    @Override
    public boolean isEditable(boolean approx) {
        return property.isEditable(approx);
    }

    @Override
    public boolean hasChanged(CacheEvent<? extends Reader2> from) {
        return isReady();
    }

    @Override
    public TextSource getSource() {
        return TextSource.of(property.getLocator().text());
    }

    @Override
    public int charLength() {
        return getValue() == null ? 0 : getValue().length();
    }
}
