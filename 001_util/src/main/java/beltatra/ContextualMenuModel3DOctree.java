/*
 * Adds a submenu of model diagnostics for the active project's 3D panel to a context menu that is
 * being built. Each entry wraps a Runnable that queries the panel's scene graph manager when
 * clicked and shows the result in a message dialog, which is skipped when topFrame is null.
 */
package beltatra;

import app.deitem.RvDEItem;
import app.project.RvProject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import rv3D.NotNull;

import util.RvMutable;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.gen.RvUtil;

import view.gen.RvPanel;
import view.gen.RvScenegraphLight;

public class ContextualMenuModel3DOctree {

    public static void createMenuPrintModelInfluenceStatus(@NotNull RvProject activeProject, RvPanel panel, Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems, JFrame topFrame) {
        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        // The project's influence status is fetched as text at click time, not when the menu is
        // built.
        Runnable r = () -> {
            String desc = panel.canvas().getSceneGraphManager().getInfluenceStatus(activeProject);
            if(topFrame != null) {
                JOptionPane.showMessageDialog(topFrame, desc, "Influence status", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        subMenuItems.add(new RvMenuItem(new RvTranslation("Influence status"), "icons/toolbar/POC.png", r));

        Runnable r1 = () -> {
            RvScenegraphLight scenegraph = panel.canvas().getSceneGraphManager().getScenegraph(activeProject);
            // A mutable counter is used because the lambda below cannot reassign a local; it sums
            // nbTriangles3DInShape over the items the scene graph currently displays.
            RvMutable.Int nbTri = new RvMutable.Int();
            Consumer<RvDEItem.RvDEItemBranchGroup> action = bgitem -> {
                nbTri.add(bgitem.getItem().nbTriangles3DInShape());
            };
            scenegraph.forAllCurrentlyDisplayedItems(action, false);

            String desc = String.valueOf(nbTri.get());
            if(topFrame != null) {
                JOptionPane.showMessageDialog(topFrame, desc, "Nb triangles affichées", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        subMenuItems.add(new RvMenuItem(new RvTranslation("Nb triangles affichées"), "icons/toolbar/POC.png", r1));
        
        subMenuItems.add(new Separator());

        if(RvUtil.isNullOrEmpty(subMenuItems)) {
            return;
        }

        // The group and both its entries share the POC icon; the group is appended after whatever
        // entries the caller already placed in contextualMenuItems, followed by a separator.
        RvMenuItemGroup pocMenuGroup = RvPopupMenuHelper.createGroup(new RvTranslation("Gestion des modèles"), "icons/toolbar/POC.png");
        pocMenuGroup.add(subMenuItems);
        contextualMenuItems.add(pocMenuGroup);

        contextualMenuItems.add(new Separator());
    }
}
