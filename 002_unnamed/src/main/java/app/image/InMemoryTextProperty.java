/*
 * Holds text that was given inline in its source rather than read from a resource. The constructor
 * copies the source's value in once, and nothing reads it again: readValue always throws, enabling
 * only logs a warning, and onChange does nothing. Size, equality and the string form are all
 * worked out from that stored string, the storage is always RAM, and the property is never
 * editable.
 */
package app.image;

import java.io.IOException;
import java.util.Objects;

import rv3D.NotNull;
import unnamed.Log;

class InMemoryTextProperty extends TextProperty {
    private static final String[] messages;

    static {
        // Builds the messages table once, at class load; the entries are used below as the
        // null-check text, the warning, the exception text and the toString parts.
        String[] strings = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\f';
        int position = -1;
        int seed = 11;
        boolean second = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 121;
                        break;
                    case 4:
                        key = 117;
                        break;
                    case 5:
                        key = 67;
                        break;
                    default:
                        key = 17;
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
            chunkLength = '\u0017';
            position = -1;
            seed = 67;
            second = true;
        }
        messages = strings;
    }

    @NotNull
    final TextSource source;

    public InMemoryTextProperty(TextSource uri, ImageCache cache) {
        super(cache);
        // A null source fails here with a NullPointerException carrying messages[2]; the cast
        // below then needs source.value to be a String.
        this.source = Objects.requireNonNull(uri, messages[2]);
        // The value is set once here, so readValue is never needed to fill it.
        super.setValue((String) this.source.value);
    }

    @Override
    void onChange() {
        // no need to do anything
    }

    @Override
    protected String readValue() throws IOException {
        // Inline text has nothing to reload from, so any attempt to read the value again ends in
        // this exception.
        throw new UnsupportedOperationException(messages[3]);
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        // Neither branch calls super.setEnabled, so the enabled state stays as it is; passing true
        // only logs a warning.
        if (enabled) {
            Log.logger.warn(messages[1]);
        }
    }

    @Override
    public Kind getStorage() {
        return Kind.RAM;
    }

    @Override
    protected <R> boolean sameValue(CacheEvent<R> other) {
        // Two instances match only when their strings are equal, and two null values also count as
        // equal.
        return (other instanceof InMemoryTextProperty)
                && Objects.equals(getValue(), ((InMemoryTextProperty) other).getValue());
    }

    @Override
    public long byteLength(boolean approx) {
        // Counts bytes in the platform default charset, so this can differ from charLength; for
        // example, "abc" gives 3, and a null value gives 0.
        return getValue() != null ? getValue().getBytes().length : 0;
    }

    @Override
    public boolean isEditable(boolean approx) {
        return false;
    }

    @Override
    public String toString() {
        String me = super.toString();
        // Appends messages[0] followed by the text when there is a value, and otherwise appends
        // messages[5].
        String src = getValue() != null ? messages[0] +
                getValue() : messages[5];
        return messages[4] + me + src;
    }

    @Override
    public int charLength() {
        return getValue().length();
    }

    @Override
    public TextSource getSource() {
        return source;
    }

}
