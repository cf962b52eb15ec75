/*
 * Redraws a set of project items and then isolates the owner frame's selected item inside a
 * clipping tool built from that item's bounding shape, but only when the load mode is MANUAL.
 * displayObjects resets the isolation for the given space, lets the base class draw, then shapes a
 * new PointCache with ISOLATE and adds it to that space's layers before repainting. A static block
 * fills a two-entry string table that supplies the tool's label and the logged error text.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;

import java.util.List;
import java.util.Set;

import view.gen.NavigationToolbar;

class ManualSelectionView extends Selection {
    /**
     * Holds the clipping tool from the latest displayObjects call that reached the isolation step;
     * when there is no usable selection it keeps whatever it held before.
     */
    PointCache isolationTool;
    final MainFrame owner;
    private static final String[] strings;

    ManualSelectionView(MainFrame owner, ApplicationState config, LoadMode mode, boolean enabled, String label) {
        super(config, mode, enabled, label);
        this.owner = owner;
    }

    @Override
    public void displayObjects(Set<ProjectItem> drawObjectSet, ProjectInfo2 pi, boolean ignoreNulls) {
        // Any other load mode returns at once, so nothing is cleared, drawn or repainted.
        if (this.loadMode != LoadMode.MANUAL) {
            return;
        }
        // The isolation for this space is reset before the base draw, so the steps below start
        // from that reset state on every call.
        this.getLayers().forSpace(pi).clearIsolation();
        super.displayObjects(drawObjectSet, pi, ignoreNulls);
        SelectableObject selectedObject = this.owner.getSelectedItem();
        if (selectedObject != null) {
            BoxShape selectionShell = selectedObject.getBoundingShape();
            if (selectionShell != null && selectionShell.isValid()) {
                MapFile sourceFile = pi.getMapFile();
                // No tool can be built without a map file, so the method logs and returns here,
                // and repaintView below is skipped on this path only.
                if (sourceFile == null) {
                    Log.logger.error(strings[1]);
                    return;
                }
                this.isolationTool = new PointCache(sourceFile, null, true, strings[0]);
                // The tool is given the selection's shape before it enters the layers, so it is
                // added already in ISOLATE state.
                this.isolationTool.applyShape(selectionShell, ClippingState.ISOLATE);
                this.getLayers().forSpace(pi).add(this.isolationTool, true);
            }
        }
        // Reached with no selected item, with a null or invalid shape, or after the tool was
        // added.
        this.repaintView();
    }

    @Override
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
        return this.viewTools;
    }

    static {
        // Fills the two-entry table: each chunk of the encoded text is read, every character is
        // xored with 45 ^ a mask chosen by index % 7, and the result is interned and stored in
        // order.
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 15;
        int position = -1;
        while (true) {
            position++;
            // position was just advanced past the length character, so the chunk starts at its
            // first real character.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // each character is xored with a fixed key and a rotating mask
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 73;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 110;
                        break;
                    case 5:
                        mask = 32;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                // For example, index 8 gives 8 % 7 == 1, so mask 73 applies and that character is
                // xored with 45 ^ 73.
                chars[index] = (char) (chars[index] ^ (45 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // The character right after a chunk holds the next chunk's length; the increment
                // at the top of the loop then steps past it.
                chunkLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
