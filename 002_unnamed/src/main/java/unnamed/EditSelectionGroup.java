/*
 * Builds the context-menu entries for a multi-element selection: view entries, delete entries, and
 * submenus that copy or move the selection into a new group or into the active group.
 * getContextualMenuItems chooses which entries appear from the recycle-bin state, the edit and
 * delete permissions (canEditAll) and the state of the active group from RvSelectionManager.
 * buildEditActions makes the copy or move entries, and the menu actions run through applyCurrent,
 * applyToItems, applyContextSelection or propagateToGroup. The element lists used throughout come
 * from RvDEMultiElements, and the menu labels come from the static labels table.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import beltatra.RvElemViewEvent;
import event.RvContextMenuEvent;
import object.misc.RvDEMultiElements;
import properties.PM_Helper;
import util.RvSystemDef;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.gen.RvUtil;
import view.pov.IRvMenuProvider;

/**
 * A selection group offering edit menu entries for the selected items.
 */
class EditSelectionGroup extends RvDEMultiElements implements IRvMenuProvider {
    /**
     * Passes the list to RvDEMultiElements, which owns m_selectedElements, m_orphanItems and
     * m_orphanGroups; none of these are assigned in this class.
     */
    public EditSelectionGroup(List<RvDEElement> items) {
        super(items);
    }

    private boolean isSingleRoot() {
        // false if a leaf's parent has an item factory, or the current document lies inside a selected group
        for (RvDEItem item : m_orphanItems) {
            // The cast assumes every orphan item's parent is an RvDEItemGroup; a single parent
            // with non-null transient data is enough to return false.
            if (((RvDEItemGroup) item.getParent()).relatedTransientData() != null) {
                return false;
            }
        }
        for (RvDEItemGroup group : m_orphanGroups) {
            RvDEItemGroup n = RvSelectionManager.getActiveGroup();

            // Walks up from the active group through getParent until null, so the result is false
            // when the active group is an orphan group or lies anywhere beneath one.
            while (true) {
                if (n == null) {
                    break;
                }
                if (n == group) {
                    return false;
                }
                n = n.getParent();
            }
        }

        return true;
    }

    private List<IRvMenuItem> buildEditActions(boolean allTree) {
        List<IRvMenuItem> ret = new ArrayList<>();
        // With allTree the first entry copies the selection at once; otherwise the move into a new
        // group is deferred to a later event-dispatch turn with SwingUtilities.invokeLater.
        Runnable applyAction = allTree ? this::applyCurrent : () -> SwingUtilities.invokeLater(() -> applyContextSelection());
        IRvMenuItem applier = new RvMenuItem(
                new LocalizedMessage(labels[0]),
                true,
                labels[2],
                applyAction
        );

        RvDEItemGroup currentGroup = RvSelectionManager.getActiveGroup();

        ret.add(applier);

        // no separate entry when the current document is itself selected
        boolean containsCurrent = false;
        for (RvDEElement n : m_selectedElements) {
            if (n instanceof RvDEItemGroup) {
                if ((RvDEItemGroup) n == currentGroup) {
                    containsCurrent = true;
                    break;
                }
            }
        }

        if (containsCurrent) {
            return ret;
        }

        // The second entry targets the active group: with allTree it copies into that group,
        // otherwise it moves the selection under that group's structure node.
        Runnable arunnable = allTree ? () -> this.applyToItems(currentGroup) : () -> propagateToGroup(currentGroup);

        // The label is built with the active group's name as its argument.
        RvMenuItem a = new RvMenuItem(new LocalizedMessage(labels[7], currentGroup.name()),
                false,
                labels[6],
                arunnable
        );
        ret.add(a);
        return ret;
    }

    private void applyCurrent() {
        // Copies into a group that RvUtilApp.createNewParentGroup makes; if that returns null,
        // applyToItems does nothing.
        applyToItems(RvUtilApp.createNewParentGroup(Constants.entryField, null));
    }

    /**
     * Does nothing when there is no selection or no target; otherwise it copies the orphan groups
     * first and then the orphan items into the target.
     */
    private void applyToItems(RvDEItemGroup n) {
        if (m_selectedElements == null || m_selectedElements.size() == 0) {
            return;
        }
        if (n == null) {
            return;
        }
        m_orphanGroups.forEach((g) -> {
            g.copyTo(n);
        });
        m_orphanItems.forEach((l) -> {
            l.copyTo(n);
        });
    }

    /**
     * Creates the new parent group right away and moves the selection into it, stopping if the
     * group could not be created.
     */
    private void applyContextSelection() {
        RvDEItemGroup n = RvUtilApp.createNewParentGroup(Constants.entryField, null);

        if (n == null) {
            return;
        }
        propagateToGroup(n);
    }

    private boolean propagateToGroup(@NotNull RvDEItemGroup n) {
        if (n == null) {
            return false;
        }
        // The move goes through the target's group structure, and its result is returned as the
        // boolean.
        RvGroupStructure po = n.getRelatedGroupStructure();
        return po.moveToGroup(m_orphanItems, m_orphanGroups, n.getGroupStructureNode(), true);
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent ly) {
        List<IRvMenuItem> res = new ArrayList<>();
        // View entries are added only when no orphan group is the recycle bin system group and no
        // selected element is in the recycle bin.
        if (m_orphanGroups.stream().allMatch((d) -> {
            return d.getSystemGroupId() != RvSystemDef.SystemGroup.RecycleBin.id();
        }) && m_selectedElements.stream().allMatch((e) -> !e.isInRecycleBin())) {
            RvElemViewEvent.addEntriesViews(res, m_selectedElements, ly, null);
        }
        // Both delete entries and their trailing separator depend on canEditAll, so a selection
        // that cannot be edited gets none of them.
        if (canEditAll()) {
            IRvMenuItem delete = new RvMenuItem(new LocalizedMessage(labels[3]),
                    false,
                    labels[1],
                    () -> {
                        PM_Helper.deleteLockedElements(m_orphanGroups, m_orphanItems);
                    });
            res.add(delete);

            // only offered when every selected item is a group
            if (m_selectedElements.stream().allMatch(RvDEItemGroup.class::isInstance)) {
                IRvMenuItem deleteCtxs = new RvMenuItem(new LocalizedMessage(labels[8]),
                        false,
                        labels[4],
                        () -> {
                            ArrayList<RvDEItemGroup> n = new ArrayList<>();
                            List<RvDEItem> k = new ArrayList<>();

                            // Gathers whatever forAllChildren visits and whatever safeItemList
                            // returns for each orphan group, then deletes those elements with
                            // PM_Helper.deleteLockedElements.
                            for (RvDEItemGroup doc : m_orphanGroups) {
                                doc.forAllChildren((i) -> {
                                    n.add(i);
                                });
                                k.addAll(doc.safeItemList());
                            }
                            PM_Helper.deleteLockedElements(n, k);
                        });
                res.add(deleteCtxs);
            }
            res.add(new util.components.popup.Separator());
        }
        RvDEItemGroup n = RvSelectionManager.getActiveGroup();
        // The edit submenus need all of the following: no orphan group is parentless or the
        // recycle bin; the active group is not a system group, an assembly or transient; the
        // active group allows operation 4; and no selected element is in the recycle bin.
        if ((!m_orphanGroups.stream().anyMatch((x) -> {
            return x.getParent() == null || x.getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id();
        })) && (!n.isSystemGroup()) && !n.isAssembly() && !RvDE.isTransient(n) && n.allowsOperation(4) &&
                !m_selectedElements.stream().anyMatch(RvDEElement::isInRecycleBin)) {

            RvMenuItemGroup edits = RvPopupMenuHelper.createGroup(new LocalizedMessage(labels[9]), labels[6]);
            List children = buildEditActions(true);
            edits.add(children);
            res.add(edits);
            // The second submenu, built with allTree false, is the move variant; it also needs
            // isSingleRoot, so it is never offered for moving a group into itself or into one of
            // its own descendants.
            if (isSingleRoot() && canEditAll()) {
                RvMenuItemGroup apply = RvPopupMenuHelper.createGroup(new LocalizedMessage(labels[5]), labels[6]);
                apply.add(buildEditActions(false));
                res.add(apply);
            }
        }
        return res;
    }

    /**
     * Returns false for a null or empty selection; otherwise items must allow operation 4 and
     * groups must allow deletion, and the first element that fails either test ends the check.
     */
    private boolean canEditAll() {
        if (RvUtil.isNullOrEmpty(m_selectedElements)) {
            return false;
        }

        for (RvDEElement n : m_selectedElements) {
            if (n instanceof RvDEItem) {
                RvDEItem i = (RvDEItem) n;
                if (!i.allowsOperation((byte) 4)) {
                    return false;
                }
            }
            if (n instanceof RvDEItemGroup) {
                RvDEItemGroup d = (RvDEItemGroup) n;
                if (!d.enableDelete()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final String[] labels;

    static {
        // string table in two parts: length-prefixed segments, each masked by XOR
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = '\u0016';
        int position = -1;
        int key = 40;
        boolean secondPart = false;
        String[] decoded = new String[10];
        int stored = 0;

        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                // Each character is XORed with the current part's key combined with one of seven
                // masks chosen by its position modulo 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[stored++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // When the first part's segments are used up, the loop starts over on the second part
            // with its own key and first segment length; running out of the second part ends the
            // loop.
            secondPart = true;
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = ',';
            position = -1;
            key = 9;
        }

        labels = decoded;
    }
}
