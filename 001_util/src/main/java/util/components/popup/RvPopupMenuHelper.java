package util.components.popup;

import event.RvContextMenuEvent;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.RvPopupContent;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Helper pour créer des menus popup.
 */
public class RvPopupMenuHelper {

	private RvPopupMenuHelper() {
		// ignore
	}
	
	/** lock icons */
	public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
	/** unlock icons */
	public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
	/** MultiSheet icons */
	public static final String ICON_MS_PNG = "icons/contextmenu/poc.png";
	/** POC icons */
	public static final String ICON_POC_PNG = "icons/toolbar/POC.png";
	/** vue2D icons */
	public static final String ICON_POV = "icons/contextmenu/view_on.png";
	/** vue3D icons */
	public static final String ICON_3D = "icons/contextmenu/vue3D_on.png";
	/** link icons */
	public static final String ICON_LINK = "icons/properties/link_green.png";
	
	/**
	 * Crée un <code>RvPopupContent</code> pour le {@link RvContextMenuEvent}.
	 * 
	 * @param e 
	 * 		l'évènement de menu contextuel
	 * @return un <code>RvPopupContent</code>
	 */
	public static RvPopupContent createMenuPopup(@NotNull RvContextMenuEvent e) {
		RvPopupContent popup = new RvPopupContent();
		popup.setTooltip(false);
		popup.setAdvanced(e.isAdvanced());
		Collection<IRvMenuItem> contextualMenuItems = e.getItems();

		// Null entries are removed from the event's own collection, not a copy, so callers of
		// e.getItems() see the filtered list afterwards.
		RvUtil.filter(contextualMenuItems, item -> item != null);
		popup.addContent(contextualMenuItems);
		return popup;
	}

	/**
	 * Retrouve l'item par défaut et l'exécute.
	 * 
	 * @param e
	 *            evènement de menu contextuel
	 */
	public static void executeDefaultItem(@NotNull RvContextMenuEvent e) {
		Collection<IRvMenuItem> contextualMenuItems = e.getItems();
		
		if (RvUtil.isNullOrEmpty(contextualMenuItems)) {
			// pas défaut pas d'action
			return;
		}

		IRvMenuItem toRun = null;
		
		// The first enabled default item wins; later defaults are ignored and only reported, and
		// only in the development environment.
		for (IRvMenuItem poc : contextualMenuItems) {
			if (poc == null) {
				continue;
			}
			if (poc.isDefault() && poc.isEnabled()) {
				if (toRun == null) {
					toRun = poc;
				}
				else if (RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.warn(MessageFormat.format("[Context Menus] {0} a plusieurs items par défaut. on garde le premier.", e.prov())); //$NON-NLS-1$
				}
			}
		}
		
		// With no enabled default item, the thread still starts but runs RvUtil.DO_NOTHING, so
		// this method never skips the thread once the list is non-empty.
		Runnable runnable = Optional.ofNullable(toRun)
				.map(IRvMenuItem::getActionWhenClicked)
				.orElse(RvUtil.DO_NOTHING);
		
		// on lance l'action par défaut dans un thread
		Thread t = new Thread(runnable);
		// The default action runs on a new thread, not the Swing event thread, so an action that
		// touches Swing components must hand that work back to the event thread itself.
		t.start();
	}
	
	/** 
	 * Intégration de la section optionnelle.<br>
	 * 
	 * Pratique pour clarifier les {@link Separator}.
	 * Notamment pour ne conserver qu'un des 2 séparateurs, lorsqu'une des
	 * 2 section est vide.
	 * 
	 * @param list
	 * 		la liste où insérer la section
	 * @param optionalEntries
	 * 		la section optionnelle
	 */
	public static void addSection(List<IRvMenuItem> list, IRvMenuItem... optionalEntries) {

		// A trailing separator is added only when at least one non-null entry was added, so an
		// all-null or empty section leaves the list unchanged.
		boolean anyItemNonNull = false;
		boolean isAdvanced = false;

		// on sait qu'il y a de vrais éléments qu'une fois la liste totalement lue.
		for (IRvMenuItem item :  optionalEntries) {
			// l'item peut être null. c'est comme ça.
			if (item != null ) {
				list.add(item);
				anyItemNonNull = true;
				if(item.isAdvanced()) {
					// One advanced entry is enough to make the closing separator advanced, so the
					// separator shows or hides with the advanced part of the section.
					isAdvanced = true;
				}
			}
		}

		if (anyItemNonNull ) {
			// pas de séparateur au bout si la liste est vide.
			list.add(new Separator(isAdvanced));
		}			
	}
	

	/** 
	 * Intégration de la section optionnelle.<br>
	 * 
	 * Pratique pour clarifier les {@link Separator}.
	 * Notamment pour ne conserver qu'un des 2 séparateurs, lorsqu'une des
	 * 2 section est vide.
	 * 
	 * @param list
	 * 		la liste où insérer la section
	 * @param optionalEntries
	 * 		la section optionnelle
	 */
	public static  void addSection(List<IRvMenuItem> list, Iterable<IRvMenuItem> optionalEntries) {

		boolean anyItemNonNull = false;

		// A null iterable is treated as an empty section: nothing is added and no separator
		// follows.
		if (optionalEntries != null) {
			for (IRvMenuItem item : optionalEntries) {
				if(item != null) {
					list.add(item);
					anyItemNonNull = true;
				}
			}
		}

		if(anyItemNonNull ) {
			// Unlike the varargs overload, this separator is never marked advanced, whatever the
			// entries are.
			list.add(new Separator());
		}			
	}
	
	/** 
	 * <p>Création d'une {@link RvMenuItemGroup}.</p>
	 * 
	 * @param tTitle
	 *        {@link RvTranslation} du menu groupe.
	 * @param icon
	 *        icone du sous-menu.
	 * 
	 * @param items
	 *        items ajoutés dans le menu groupe
	 * 
	 * @return sous menu
	 */
	public static RvMenuItemGroup createGroup(RvTranslation tTitle, Icon icon, IRvMenuItem... items) {
		// The icon is passed as an Icon object; the overload below takes a String for the icon
		// instead.
		return new RvMenuItemGroup(tTitle, icon).add(items);
	}
	
	/** 
	 * <p>Création d'une {@link RvMenuItemGroup}.</p>
	 * 
	 * @param tTitle
	 *        {@link RvTranslation} du menu groupe.
	 * @param icon
	 *        icone du sous-menu.
	 * 
	 * @param items
	 *        items ajoutés dans le menu groupe
	 * 
	 * @return sous menu
	 */
	public static RvMenuItemGroup createGroup(RvTranslation tTitle, String icon, IRvMenuItem... items) {
		return new RvMenuItemGroup(tTitle, icon).add(items);
	}
	
	/**
	 * Création pratique pour séparations dans RvContextMenuEvent.
	 * @return une nouvelle instance de Separator
	 */
	public static Separator createSeparator() {
		return new Separator();
	}
}
