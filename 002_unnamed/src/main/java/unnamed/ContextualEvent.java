/*
 * An event tied to a ProjectInfo2 context that is never null, because the constructor rejects null
 * through Objects.requireNonNull. getKey derives the event's key from that context through
 * FilterMatcher.keyOf.
 */
package unnamed;

import rv3D.NotNull;

import java.util.Objects;

public class ContextualEvent extends BaseEvent {

    @NotNull
    private final ProjectInfo2 context;

    /**
     * Built once in the static initializer and used only as the exception message when the
     * constructor receives a null context.
     */
    private static final String nullMessage;

    // XOR-decodes the obfuscated message literal
    static {
        char[] chars = "".toCharArray();

        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 104;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 38;
                    break;
                case 4:
                    mask = 100;
                    break;
                case 5:
                    mask = 9;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (118 ^ mask));
        }

        nullMessage = new String(chars).intern();
    }

    /**
     * A null context throws NullPointerException here, so getContext can rely on a non-null value.
     */
    public ContextualEvent(@NotNull ProjectInfo2 context) {
        this.context = Objects.requireNonNull(context, nullMessage);
    }

    @NotNull
    public ProjectInfo2 getContext() {
        return context;
    }

    /** The key of the event's project (see FilterMatcher.keyOf). */
    public Object getKey() {
        return FilterMatcher.keyOf(context);
    }
}
