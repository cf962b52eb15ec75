/*
 * Collects two mouse-click picks and hands them, converted to the host's model-local coordinates,
 * to the host as its two endpoints. Activation resets the pick history, registers the inherited
 * observer for mouse events because tracksMouse returns true, and attaches the animator. Each
 * click is routed through onClick into selectItem, which appends an accepted pick to the history.
 * Once the history reaches the item count of two, the base run starts compute asynchronously.
 * Cleanup removes the observer and stops the animator.
 */
package unnamed;

import rv3D.NotNull;

import java.util.List;
import java.util.function.Function;

public class PairCompareAction extends AsyncToolAction {
    /**
     * Field initializers run after the class's static block, so strings is already filled when the
     * animator is built here.
     */
    private Animator animator = new Animator(this, strings[1]);

    private final PatternDetector host;

    private static final String[] strings;

    static {
        // decodes the string table: packed chunks, each after the first prefixed by its length
        String[] decoded = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\f';
        int key = 1;
        boolean secondPart = false;
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 79;
                        break;
                    case 2:
                        mask = 71;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 111;
                        break;
                    default:
                        mask = 45;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (secondPart) {
                break;
            } else {
                packed = "";
                packedLength = packed.length();
                chunkLength = '+';
                key = 86;
                secondPart = true;
                offset = -1;
            }
        }
        strings = decoded;
    }

    public PairCompareAction(@NotNull PatternDetector host) {
        this.host = host;
        // With hints off, the base showWithColors drops any message whose head is non-blank, so
        // only messages with a blank head are still shown.
        setShowHints(false);
    }

    @Override
    public List<ClassListConfig> createItems() {
        // Both steps accept only PickResult selections, so the base isAcceptable rejects any other
        // type when trySelect is asked to check acceptance.
        return CollectionUtil.listOf(
                new ClassListConfig(PickResult.class, new LocalizedMessage(strings[2]), null),
                new ClassListConfig(PickResult.class, new LocalizedMessage(strings[0]), null)
        );
    }

    @Override
    public LocalizedMessage getTitle() {
        return new LocalizedMessage(strings[4]);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public boolean isAcceptable(Object object) {
        if (!super.isAcceptable(object)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean addToHistory(Tagged selection) {
        if (!super.addToHistory(selection)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean tracksMouse() {
        return true;
    }

    @Override
    public void activate(Object firstArg, Function<Object, ToolStatus> selector) {
        super.activate(firstArg, selector);
        // The super call runs first because it clears the history, may already execute a step, and
        // registers the mouse observer before the animator is attached.
        animator.attach();
    }

    @Override
    protected void cleanup() {
        super.cleanup();
        animator.stop();
    }

    @Override
    protected boolean onClick(PickResult je) {
        try {
            // A rejected pick beeps and shows a message instead of throwing; any exception is
            // logged, and the click is still reported as handled.
            selectItem(je);
        } catch (Exception e) {
            Log.logger.error(Log.stackTrace(e));
        }
        return true;
    }

    @Override
    protected boolean onHover(PickResult je) {
        return false;
    }

    @Override
    public Object compute() {
        // getCount is the history size, so exactly two picks are required; cancelPending empties
        // the history on each activation.
        if (getCount() != 2) {
            Log.showError(strings[3]);
            return null;
        }
        host.setEndpoints(
                ProjectInfo2.pointToLocal(getEntry(0).getPoint(), host.getModel()),
                ProjectInfo2.pointToLocal(getEntry(1).getPoint(), host.getModel())
        );
        return null;
    }

    public PickResult getEntry(int i) {
        // Throws IndexOutOfBoundsException when i is not below getCount; entries that are not
        // PickResult yield null.
        var o = history.get(i);
        return (o instanceof PickResult) ? ((PickResult) o) : null;
    }

    public int getCount() {
        return history.size();
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }
}
