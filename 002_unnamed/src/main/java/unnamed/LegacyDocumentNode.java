/*
 * Deprecated octree node whose bounds query can return a locally held root box instead of the
 * inherited bounds. A static initializer fills a two-entry string table, which builds a status
 * line logged at error level. factory() exposes the constructor as a function so that callers can
 * create this node type from a SceneBox.
 */
package unnamed;

import java.util.function.Function;

import org.apache.logging.log4j.Logger;

@Deprecated
public class LegacyDocumentNode extends CloudOctreeNode {

    /**
     * When localRoot is set, rootNode wins only if SceneBox.isValid accepts it. Otherwise, and
     * whenever localRoot is false, the no-argument super.getBounds() is returned.
     */
    @Override
    public SceneBox getBounds(boolean localRoot) {
        if (localRoot) {
            if (SceneBox.isValid(rootNode)) {
                return rootNode;
            }
        }
        return super.getBounds();
    }

    protected SceneBox rootNode;

    @Override
    public void onItemAdded(ItemEvent event) {
        super.onItemAdded(event);
        items.size();
    }

    /**
     * The message is the display name, then table entry 0, the item count, table entry 1 and the
     * current bounds.
     */
    private void logStatus() {
        final Logger l = Log.logger;
        final String msg = getDisplayName() + strings[0] + items.size() + strings[1] + getBounds();
        l.error(msg);
    }

    public LegacyDocumentNode(SceneBox bounds) {
        super(bounds);
    }

    private OctreeScene getCastedState() {
        return (OctreeScene) getState();
    }

    private static final String[] strings;
    // Decodes the packed string table.
    static {
        // The table is sized for two decoded entries, and count indexes it as each chunk is
        // decoded.
        final String[] table = new String[2];
        int count = 0;
        final String data = "";
        final int dataLength = ""
                .length();
        // This char constant gives the length of the first chunk; each later chunk length is read
        // from the data itself.
        int chunkLength = '7';
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                // Each char is XORed with 20 ^ mask, and the mask cycles through seven values by
                // position within the chunk, so position 7 reuses the mask of position 0.
                switch (j % 7) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 30;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 29;
                        break;
                    case 5:
                        mask = 119;
                        break;
                    default:
                        mask = 77;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (20 ^ mask));
                j++;
            } while (j < chars.length);
            table[count++] = new String(chars).intern();
            // After a chunk, pos points at the char holding the next chunk's length, and the pos++
            // at the top of the loop steps past it. Decoding stops once pos reaches the data
            // length.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            break;
        }
        strings = table;
    }

    /**
     * Constructor reference that matches Function<SceneBox, CloudOctreeNode>, for code that builds
     * nodes through a factory.
     */
    public static Function<SceneBox, CloudOctreeNode> factory() {
        return LegacyDocumentNode::new
                ;
    }
}
