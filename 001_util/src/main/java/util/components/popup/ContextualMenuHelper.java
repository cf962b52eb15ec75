package util.components.popup;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.util.List;

import javax.swing.ImageIcon;

import rv3D.Nullable;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;

/**
 * Entrées de menu contextuel communes aux éléments et aux groupes.
 */
public class ContextualMenuHelper {

	private ContextualMenuHelper() {
		// ignore
	}

	/**
	 * @return l'icone du type de l'item, celle des browsers (icons/treetable/ par défaut)
	 */
	@Nullable
	public static ImageIcon getItemIcon(RvDEItem item) {
		String type = item.type();
		if (type == null || type.isEmpty()) {
			return null;
		}
		RvAppState appState = RvAppState.getCurrent();
		String path = appState != null ? appState.configurationManager().getString(type, "icons/treetable/" + type) : "icons/treetable/" + type;
		return RvIconHelper.setImageIcon("", path, RvMenuItem.ICON_SIZE);
	}

	/** Ajoute le nom de l'élément en titre, suivi d'un séparateur */
	public static void addTitleEntry(RvDEElement element, List<IRvMenuItem> items) {
		ImageIcon icon = element instanceof RvDEItem item ? getItemIcon(item) : null;
		items.add(new RvMenuTitleItem(new RvNonTranslation(element.name()), icon));
		items.add(new Separator());
	}

	/** Ajoute l'entrée qui montre ou cache le groupe dans les vues 360 */
	public static void addEntriesGroupView360(List<IRvMenuItem> items, RvDEItemGroup group) {
		boolean bDisplayed = group.isDrawnOnPovView();
		items.add(new RvMenuItem(new RvTranslation(bDisplayed ? "ContextualMenuManager.ttc.hideinPanos" : "ContextualMenuManager.ttc.showinPanos"),
				false, bDisplayed ? "icons/contextmenu/view_off.png" : "icons/contextmenu/view_on.png",
				() -> group.setDrawnOnPovView(!bDisplayed, true)));
	}

	/** Ajoute l'entrée qui montre ou cache le groupe sur le plan */
	public static void addEntriesGroupView2D(List<IRvMenuItem> items, RvDEItemGroup group) {
		boolean bDisplayed = group.isDrawnOnTopView();
		items.add(new RvMenuItem(new RvTranslation(bDisplayed ? "ContextualMenuManager.ttc.hideOnLayout" : "ContextualMenuManager.ttc.showOnLayout"),
				false, bDisplayed ? "icons/contextmenu/keyplan_off.png" : "icons/contextmenu/keyplan_on.png",
				() -> group.setDrawnOnTopView(!bDisplayed, true)));
	}

	/** Ajoute l'entrée qui montre ou cache le groupe dans la vue 3D, si elle existe */
	public static void addEntriesGroupView3D(List<IRvMenuItem> items, RvDEItemGroup group) {
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null || !appState.canDisplay3DPanel()) {
			return;
		}
		boolean bDisplayed = group.isDrawnOn3DView();
		items.add(new RvMenuItem(new RvTranslation(bDisplayed ? "ContextualMenuManager.ttc.hideIn3D" : "ContextualMenuManager.ttc.showIn3D"),
				false, bDisplayed ? "icons/contextmenu/vue3D_off.png" : "icons/contextmenu/vue3D_on.png",
				() -> group.setDrawnOn3DView(!bDisplayed, true)));
	}

	/**
	 * Ajoute le sous-menu avancé qui change le comportement au survol de tous les items du
	 * groupe : survol seul, non survolable, standard.
	 */
	public static void addEntriesGroupChangeBehaviorType(List<IRvMenuItem> items, RvDEItemGroup group) {
		RvMenuItemGroup behaviors = new RvMenuItemGroup(new RvNonTranslation("BEHAVIOR"));
		behaviors.add(behaviorEntry(group, "BEHAVIOR HOVERED ONLY", "BEHAVIOR_HOVERED_ONLY"),
				behaviorEntry(group, "BEHAVIOR NOT HOVERABLE", "BEHAVIOR_NOT_HOVERABLE"),
				behaviorEntry(group, "BEHAVIOR STANDARD", ""));
		items.add(behaviors.advanced());
	}

	private static IRvMenuItem behaviorEntry(RvDEItemGroup group, String title, String behaviorType) {
		return new RvMenuItem(new RvNonTranslation(title), (String) null,
				() -> group.forAllItemsRecursive(item -> item.setGlobalBehaviorType_DUM(behaviorType)));
	}
}
