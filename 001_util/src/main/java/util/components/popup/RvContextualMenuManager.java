package util.components.popup;

import java.util.List;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

/**
 * Fabrique des menus contextuels de l'application.
 * <p>
 * Les menus d'autres types sont cherchés par réflexion
 * (méthodes <code>getContextualMenuItems_NomDeClasse</code> des sous-classes).
 * </p>
 */
public abstract class RvContextualMenuManager {

	@NotNull private final RvAppState m_appState;

	protected RvContextualMenuManager(@NotNull RvAppState appState) {
		m_appState = appState;
	}

	@NotNull
	public RvAppState getAppState() {
		return m_appState;
	}

	/** Menu d'un item */
	@Nullable
	public abstract List<IRvMenuItem> getContextualMenuItemsRvDEItem(@NotNull RvContextMenuEvent e);

	/** Menu de plusieurs éléments sélectionnés */
	@Nullable
	public abstract List<IRvMenuItem> getContextualMenuItems_multiDEElements(@NotNull RvContextMenuEvent e);

	/** Menu de la vue 360 */
	@Nullable
	public abstract List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(@NotNull RvContextMenuEvent e);

	/** Menu de la vue 3D */
	@Nullable
	public abstract List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e);

	/**
	 * Crée un item de menu.
	 *
	 * @param text
	 * 		titre de l'item
	 * @param iconPath
	 * 		chemin de l'icone, vide pour aucune
	 * @param enabled
	 * 		vrai si l'item est activable
	 * @param isDefault
	 * 		vrai si l'item est l'item par défaut du menu
	 * @param r
	 * 		action au clic
	 * @return l'item
	 */
	public static RvMenuItem createPopuMenuItem(@Nullable RvTranslation text, @Nullable String iconPath, boolean enabled, boolean isDefault, @Nullable Runnable r) {
		RvMenuItem item = new RvMenuItem(text, isDefault, iconPath, r);
		item.setEnabled(enabled);
		return item;
	}

	/**
	 * Crée un item de menu.
	 *
	 * @param text
	 * 		clé de traduction, ou texte affiché tel quel s'il n'est pas une clé
	 * @see #createPopuMenuItem(RvTranslation, String, boolean, boolean, Runnable)
	 */
	public static RvMenuItem createPopuMenuItem(String text, @Nullable String iconPath, boolean enabled, boolean isDefault, @Nullable Runnable r) {
		return createPopuMenuItem(RvMenuItem.toTranslation(text), iconPath, enabled, isDefault, r);
	}
}
