/*
 * Works out which design element an action should apply to, starting from a given node. The
 * constructor stops with no target when the node is null or its related project is not loaded.
 * Otherwise it runs resolveFromCurrent and then resolveOwnerTarget, and either may set target, so
 * the second can overwrite the first. hasTarget and isSelectable report the outcome, and label
 * holds localized text that resolveFromCurrent may replace.
 */
package unnamed;

import java.util.Iterator;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import object.misc.RvPovItem;
import object.misc.RvTrihedronItem;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;

public class SelectionResolver {

    private RvDEElement node;

    /**
     * Stays null unless a resolve step picks the node itself or its assembly root.
     */
    private RvDEElement target;

    public RvDEElement getSelected() {
        return target;
    }

    /**
     * Starts as the text of the second decoded string; resolveFromCurrent switches it to the first
     * when isInSameGroup returns true.
     */
    protected String label = LocalizedMessage.format(strings[1], new Object[0]);

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char segmentLength = '%';
        int offset = -1;

        // the packed literal holds several segments, each one prefixed by its length
        while (true) {
            offset++;
            decoded[count++] = decode(packed.substring(offset, offset + segmentLength));
            offset += segmentLength;

            // Loop ends once the offset reaches the end of the literal. Otherwise the character at
            // the offset gives the next length and is skipped by the pre-increment: with a first
            // length of 3, the segment is characters 0 to 2, character 3 holds the next length,
            // and the next segment starts at 4.
            if (offset >= packedLength)
                break;

            segmentLength = packed.charAt(offset);
        }

        strings = decoded;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();

        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 103;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 64;
                    break;
                case 3:
                    mask = 67;
                    break;
                case 4:
                    mask = 74;
                    break;
                case 5:
                    mask = 2;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (59 ^ mask));
        }

        return new String(chars).intern();
    }

    public boolean hasTarget() {
        return target != null;
    }

    /**
     * Any target set by resolveOwnerTarget is an RvDEItem, so it is never selectable.
     */
    public boolean isSelectable() {
        if (target == null)
            return false;

        if (target instanceof RvDEItem)
            return false;

        return !target.isOrBelongsToAssembly();
    }

    public SelectionResolver(RvDEElement node) {

        this.node = node;

        this.target = null;

        if (this.node == null)
            return;

        RvProject project = this.node.getRelatedProject();

        // A project that exists but is not loaded leaves target null; a node with no related
        // project still goes on to resolution.
        if (project != null && !project.isLoaded())
            return;

        // Order matters: resolveOwnerTarget runs second, so an RvDEItem node that allows operation
        // code 4 replaces whatever resolveFromCurrent chose.
        resolveFromCurrent();

        resolveOwnerTarget();
    }

    /**
     * Only RvDEItem nodes can be targeted here. An RvPovItem returns false at once unless the
     * open-child setting is true, even if an earlier step already set target, which the field
     * keeps. The item also needs a writable application and permission for operation code 4.
     */
    private boolean resolveOwnerTarget() {
        if (this.node instanceof RvDEItem) {
            RvDEItem item = (RvDEItem) this.node;

            if (this.node instanceof RvPovItem) {
                boolean allowOpenChild = (boolean) ApplicationState.getSetting(ApplicationState::isOpenChildAllowed, false);

                if (!allowOpenChild)
                    return false;
            }

            if (!ApplicationState.getInstance().isReadOnly()) {
                if (item.allowsOperation((byte) 4)) {
                    this.target = node;
                }
            }
        }

        return this.hasTarget();
    }

    /**
     * Tries the assembly root first and skips the group checks if that succeeds. When the node
     * group holds the current coordinate system, label is switched; with a token the method then
     * returns false before the deletion check, leaving target null.
     */
    private boolean resolveFromCurrent() {
        String token = ApplicationState.getToken();

        if (resolveFromParent())
            return true;

        if (this.node instanceof RvDEItemGroup) {
            RvDEItemGroup document = (RvDEItemGroup) this.node;

            if (isInSameGroup(document)) {
                label = LocalizedMessage.format(strings[0], new Object[0]);

                if (token != null) {
                    return this.hasTarget();
                }
            }

            if (document.enableDelete())
                this.target = node;
        }

        return this.hasTarget();
    }

    private boolean resolveFromParent() {
        // The assembly root is cast to RvDEItemGroup, so a root of any other type throws
        // ClassCastException.
        if (this.node.isOrBelongsToAssembly()) {
            RvDEItemGroup document = (RvDEItemGroup) this.node.getAssemblyRoot();

            if (document.enableDelete())
                this.target = document;
        }

        return this.hasTarget();
    }

    /**
     * Searches the open elements for RvTrihedronItems whose system name is the same String
     * instance as the current coordinate system's, then climbs each one's group and parents
     * looking for item. Returns false when there is no current coordinate system, or when a token
     * exists and the elements run out.
     */
    private boolean isInSameGroup(RvDEItemGroup item) {
        String token = ApplicationState.getToken();

        RvCoordinateSystem currentItem = RvSelectionManager.getCurrent() != null ? RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem() : null;

        if (currentItem == null)
            return false;

        OpenProjects.getInstance().getOpenElements(true);

        Iterator iterator = OpenProjects.getInstance().getOpenElements(true).iterator();

        // without a token the first element and the first document are taken unchecked
        boolean checkNext = token != null;

        while (true) {
            if (checkNext && !iterator.hasNext())
                return false;

            checkNext = true;

            IRvCoordinateSystem activeBase = (IRvCoordinateSystem) iterator.next();

            if (activeBase.getSystemName() != currentItem.getSystemName())
                continue;

            if (!(activeBase instanceof RvTrihedronItem))
                continue;

            RvTrihedronItem activeItem = (RvTrihedronItem) activeBase;

            RvDEItemGroup document = activeItem.getGroup();

            boolean checkDocument = token != null;

            while (!checkDocument || document != null) {
                checkDocument = true;

                if (document == item) {
                    // The first match ends the whole search: the result is true only when that
                    // trihedron does not allow operation code 4.
                    if (!activeItem.allowsOperation((byte) 4))
                        return true;
                    else
                        return false;
                }

                document = document.getParent();
            }
        }
    }

}
