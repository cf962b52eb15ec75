/*
 * Builds the context menu for a selection of several DE elements: view entries when no element is
 * in the recycle bin or is the recycle bin group, plus a delete entry when at least one element
 * may be deleted. A provider that is not an RvDEMultiElements yields an empty list.
 */
package beltatra;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import object.misc.RvDEMultiElements;

import properties.PM_Helper;

import rv3D.NotNull;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;

import view.pov.IRvMenuProvider;

public class ContextualMenuMultiDEElements {

    public static List<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e) {
        //region ----- MULTI ELEMENT -----
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        IRvMenuProvider provider;
        if((provider = e.prov()) instanceof RvDEMultiElements prov) {
            List<RvDEElement> elements = prov.getElements();

            // An empty selection passes this allMatch, so view entries are still requested with an
            // empty element list.
            boolean hasNoRecycleBinElement = elements.stream().allMatch(element -> !element.isInRecycleBin() && !(element instanceof RvDEItemGroup group && RvSystemDef.SystemGroup.RecycleBin.is(group)));
            if(hasNoRecycleBinElement) {
                RvElemViewEvent.addEntriesViews(contextualMenuItems, elements, e, null);
            }

            if(showDeleteMenu(elements)) {
                // The action deletes the provider's orphan groups and orphan items rather than the
                // raw element list.
                IRvMenuItem deleteMenu = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.delete"), false, "icons/contextmenu/pouby.png",
                        () -> PM_Helper.deleteLockedElements(prov.getOrphanGroups(), prov.getOrphanItems()));

                contextualMenuItems.add(deleteMenu);
            }
        }
        return contextualMenuItems;
    }

    private static boolean showDeleteMenu(List<RvDEElement> elements) {
        return elements.stream().anyMatch(e -> {
            if (e == null) {
                return false;
            }
            boolean isSystemGroup = false;
            boolean isRecycleBin = false;
            boolean isImportGroup = false;
            if(e instanceof RvDEItemGroup group) {
                isSystemGroup = group.isSystemGroup();
                isImportGroup = RvSystemDef.SystemGroup.ImportedFiles.is(group);
                isRecycleBin = RvSystemDef.SystemGroup.RecycleBin.is(group);
            }

            // Elements whose ImportedFiles system-group depth is 1, and the imported-files group
            // itself, always count as deletable. Otherwise a locked element outside the recycle
            // bin gives false, a locked one inside it gives true, an unlocked system group gives
            // false, and the recycle bin group itself gives true.
            if(e.systemGroupDepth(RvSystemDef.SystemGroup.ImportedFiles) == 1 || isImportGroup) {
                return true;
            } else if((e.isLocked() || isSystemGroup) && (!e.isLocked() || !e.isInRecycleBin()) && !isRecycleBin) {
                return false;
            }
            return true;
        });
    }
}
