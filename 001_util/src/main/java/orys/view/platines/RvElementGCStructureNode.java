package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.List;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;

import pov.BestVisibleLocatorHelper;

import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvTask;
import tasks.RvTaskEvent;
import tasks.RvTaskListener;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.Separator;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import util.sequential.RvElementGCSeedPointSelector;

import view.pov.IRvMenuProvider;
import view.threed.RvPanel3D;

/**
 * Noeud de l'arborescence associé à un élément géométrique de regroupement d'une structure.
 * @see RvElementGCStructure
 */
@Reflect public class RvElementGCStructureNode implements RvTaskListener, IRvMenuProvider, IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent {
	private static final String NULLMETA = "";

	private RvElementGCStructure m_structure;
	private RvElementGCItem m_item;
	
	/**
	 * Retourne la structure liée à ce noeud.
	 * 
	 * @return la structure liée.
	 */
	public RvElementGCStructure structure() {
		return m_structure;
	}
	
	/**
	 * Retourne le Gc liée à ce noeud.
	 * 
	 * @return le GC liée.
	 */
	public RvElementGCItem item() {
		return m_item;
	}
	
	/**
	 * Indique si ce noeud est une feuille ou un conteneur.
	 * 
	 * Un noeud est toujours une feuille.
	 * 
	 * @return <code>true</code> si le noeud est une feuille, <code>false</code> si c'est un conteneur.
	 */
	public boolean isLeafNode() {		
		// Structure nodes never have children.
		return true;
	}

 
	/**
	 * Version <i>via</i> Réflexion, permettant de réutiliser les fonctions existantes dans RvElementGCItem.
	 * @param methodNameWithPossibleStringArgument (String) nom de la méthode à appeler, sous la forme suivante :<br/>
	 * {@code nomMethode paramètre-de-type-String} (pas de guillemets autour du paramètre String, espace entre le nom de la méthode et le paramètre)
	 * @return le résultat de la méthode
	 */
	@Reflect public Object getAttribute(final String methodNameWithPossibleStringArgument) {
		// With no item the reflective call is skipped and null is returned. getAttributeString
		// turns that null into "".
		if(m_item == null) {
			return null;
		}
		
		// The string is a method name, optionally followed by a space and one unquoted String
		// argument, e.g. "getMetadata width".
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_item);
	}
	
	/**
	 * Convenient {@code  getAttribute()} to avoid returning {@code null}.
	 *  should be better typed (Optional ?)
	 * @param methodNameWithPossibleStringArgument method name
	 * @return a non null object (but still an object ...)
	 */
	public Object getAttributeString(final String methodNameWithPossibleStringArgument) {
		final Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if(obj == null) {
			// Never returns null. A non-null result is converted with toString, so the caller
			// always gets a String.
			return new String("");
		}
		return  obj.toString();
	}

	/**
	 * Retourne la metadonnée de l'élément géométrique dont la clé est passé en paramètre.
	 * 
	 * @param key la clé.
	 * @return la donnée d'export.
	 */
	public Object getMetadata(final String key) {
		if(m_item == null) {
			return null;
		}

		if(m_item.getMetadataSet() == null) {
			return null;
		}

		return m_item.getMetadataSet().getMetadata(key);
	}

	/**
	 * Retourne les métadonnées de l'élément géométrique dont la clé est passée en paramètre.
	 * 
	 * @param key la clé.
	 * @return la donnée d'export.
	 */
	public String getStringMetadata(final String key) {
		// Unlike getMetadata, which returns null, this returns NULLMETA when the item or its
		// metadata set is missing.
		if(m_item == null) {
			return NULLMETA;
		}

		if(m_item.getMetadataSet() == null) {
			return NULLMETA;
		}

		return m_item.getMetadataSet().getStringMetadata(key);
	}

	/**
	 * Crée un nouveau noeud de structure.
	 * 
	 * @param structure (RvElementGCStructure) la structure liée.
	 * @param anItem (RvElementGCItem) l'élément lié.
	 * @see RvElementGCStructure
	 */
	public RvElementGCStructureNode(final RvElementGCStructure structure, final RvElementGCItem anItem) {
		
		m_structure = structure;
		m_item = anItem;
	}

	/**
	 * Permet le calcul d'un menu contextuel pour un item donné par l'arborescence.
	 * 
	 * @param e évènement de menu contextuel.
	 * @return la liste des items.
	 */
	@Override public List<IRvMenuItem> getContextualMenuItems(final RvContextMenuEvent e) {
		Object contextualMenuManager = null;

		// The application state may expose a contextualMenuManager through reflection. When it
		// does and that manager has getContextualMenuItems_RvElementGCStructureNode, its list
		// replaces the whole menu built below, and this node is passed along through e.with(this).
		final RvMethodHandler mh1 = new RvMethodHandler("contextualMenuManager", m_structure.appState());
		if(mh1.getMethod(m_structure.appState()) != null) {
			contextualMenuManager = mh1.invokeMethod();
			if(contextualMenuManager != null) {
				final RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvElementGCStructureNode", contextualMenuManager);
				if(mh.getMethod(contextualMenuManager, e) != null) {
					// Unchecked cast: whatever the reflected method returns is handed back as a
					// menu item list without verification.
					return (List<IRvMenuItem>)mh.invokeMethodWithParameter(e.with(this));
				}
			}
		}

		final List<IRvMenuItem> lMenuItems = new ArrayList<IRvMenuItem>();
		// With no item, an empty menu is returned. The item is dereferenced below, so this guard
		// must stay before those uses.
		if(m_item == null) {
			return lMenuItems;
		}

		// The coupled element is optional. When it is null, the select and locate entries for it
		// are left out.
		final RvElementGCItem coupledElem = RvDUS.getCoupledElement(m_item);		

		final RvAppState appState = m_item.appState();
		final RvPanel3D mainPanel3D = appState.getMainPanel3D();

		/** Localiser (Point de vue) */
		{
			final String itemText = "ContextualMenuManager.ttc.localize";
			final String iconPath = "icons/contextmenu/localize.png";			
			final RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("ITEM", m_item);
			final Runnable r = () -> { appState.showElementInPov(m_item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR); }; 
			final RvTranslation translation = new RvTranslation(itemText);
			final IRvMenuItem menuItem = new RvMenuItem(translation, iconPath, r);
			lMenuItems.add(menuItem);

			// Adds the layout locate entries right after the point-of-view entry so the two kinds
			// of localisation stay grouped.
			BestVisibleLocatorHelper.addLocateOnLayout(m_item, false, lMenuItems);
		}

		/** Localiser (3D principale) */
		if(appState.canDisplay3DPanel() && (mainPanel3D != null)) {
			final String itemText = "ContextualMenuManager.ttc.localizeIn3D";
			final String iconPath = "icons/contextmenu/locate_3D.png";
			final Runnable r = () -> { appState.locateItemOn3DView(m_item, mainPanel3D, null); }; 
			final RvTranslation translation = new RvTranslation(itemText);
			final RvMenuItem menuItem = new RvMenuItem(translation, iconPath, r);
			lMenuItems.add(menuItem);

			lMenuItems.add(new Separator());
		}

		// The trailing separator is added whether or not the 3D entry above was shown.
		if( coupledElem != null ) { // Eventuel élément couplé [OPTIONNEL]
			/** Passer en mode selection avec param */
			{
				final String itemText = "ContextualMenuManager.ttc.selectWithParam";
				final String iconPath = "";			
				final Runnable r = () -> { RvSelectionManager.getCurrent().selectElement(coupledElem); }; 
				final RvTranslation translation = new RvTranslation(itemText, coupledElem.name());
				final IRvMenuItem menuItem = new RvMenuItem(translation, iconPath, r);
				lMenuItems.add(menuItem);
			}				

			/** Localiser avec param (Point de vue) */
			{
				final String itemText = "ContextualMenuManager.ttc.localizeWithParam";
				final String iconPath = "icons/contextmenu/localize.png";			
				final RvConfigurationManager params = new RvConfigurationManager();
				params.setConfigurationItem("ITEM", coupledElem);
				final Runnable r = () -> { appState.showElementInPov(coupledElem, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR); }; 
				final RvTranslation translation = new RvTranslation(itemText, coupledElem.name());
				final IRvMenuItem menuItem = new RvMenuItem(translation, iconPath, r);
				lMenuItems.add(menuItem);

				BestVisibleLocatorHelper.addLocateOnLayout(coupledElem, false, lMenuItems);
			}

			/** Localiser avec param (3D principale) */
			if(appState.canDisplay3DPanel() && (mainPanel3D != null)) {
				final String itemText = "ContextualMenuManager.ttc.localizeIn3DWithParam";
				final String iconPath = "icons/contextmenu/locate_3D.png";
				final Runnable r = () -> { appState.locateItemOn3DView(coupledElem, mainPanel3D, null); }; 
				final RvTranslation translation = new RvTranslation(itemText, coupledElem.name());
				final IRvMenuItem menuItem = new RvMenuItem(translation, iconPath, r);
				lMenuItems.add(menuItem);
			}

			lMenuItems.add(new Separator());
		}

		/** Ouvrir le dossier technique de l'élément */
		if(m_item.isLocalized()) {
			final RvMenuItem menuItem = new RvMenuItem(
					new RvTranslation("RvElementGCStructureNode.ttc.workFile"),
					"DAC/contextmenu/folder_explore.png", () -> m_item.openTechnicalFolder());
			lMenuItems.add(menuItem);
			lMenuItems.add(new Separator());
		}
		
		/** Commandes supplémentaires à propos de l'autodétection */
		if(Feature.PLATINE_DETECTION.isAllowed()) {
			final RvTranslation translation = new RvTranslation("RvElementGCStructureNode.ttc.defineSeedPoint");
			final Runnable runnable = () -> { 				
				final RvElementGCSeedPointSelector pointSel = new RvElementGCSeedPointSelector(m_item);
				pointSel.restart();
				RvSelectionManager.getCurrent().startSequence(pointSel, null);
			};
			final IRvMenuItem menuItem = new RvMenuItem(translation, null, runnable);
			lMenuItems.add(menuItem);
			// A one-element list is built because processAutoDetectionForced takes a collection of
			// items.
			final List<RvElementGCItem> items = new ArrayList<RvElementGCItem>();
			items.add(m_item);
			RvMenuItem menuItem2 = new RvMenuItem( 
					new RvTranslation("RvElementGCStructureNode.ttc.redetect"),
					"DAC/contextmenu/refresh.png", () -> m_structure.masterFrame().processAutoDetectionForced(items));
			// Redetection, manual entry and status changes are all gated on allowsOperation with
			// the same code 2. Change all of these together.
			menuItem2.setEnabled(m_item.allowsOperation((byte) 2));
			lMenuItems.add(menuItem2);

			if(m_item.isLocalized()) {
				menuItem2 = new RvMenuItem(new RvTranslation("RvElementGCStructureNode.ttc.enterManually"),
						"DAC/contextmenu/manual.png", () -> m_structure.masterFrame().initializeRealStructureFromTheoric(m_item));
				menuItem2.setEnabled(m_item.allowsOperation((byte) 2));
				lMenuItems.add(menuItem2);
			}

			lMenuItems.add(new Separator());

			/** Statut de l'objet */
			addItemStatusSelector(lMenuItems);

			lMenuItems.add(new Separator());

			// Read once when the menu is built. The action sets the opposite mode, and the label
			// names the mode that clicking will switch to.
			final boolean currentDetectionModeIsUsingImage = m_item.isDetectionUsingImage();
			RvTranslation itemTr;
			if(currentDetectionModeIsUsingImage) {
				itemTr = new RvTranslation("RvElementGCStructureNode.ttc.detectUsingPointCloud");
			} else {
				itemTr = new RvTranslation("RvElementGCStructureNode.ttc.detectUsingImage");
			}

			// Captures the mode as it was when the menu opened, so a click always flips from that
			// state even if the mode changed in the meantime.
			final Runnable runnable1 = () -> { m_item.setDetectionIsUsingImage(!currentDetectionModeIsUsingImage, true); };
			menuItem2 = new RvMenuItem(itemTr, null, runnable1);
			lMenuItems.add(menuItem2);

		} else {
			addItemStatus(lMenuItems);

		}

		return lMenuItems;
	}

	/**
	 * Ajoute au menu contextuel le statut actuellement attribué à l'objet (uniquement informatif, non cliquable).
	 * 
	 * @param lMenuItems la liste à laquelle ajouter l'item de menu.
	 */
	private void addItemStatus(final List<IRvMenuItem> lMenuItems) {
		if(m_item == null) {
			return;
		}

		if(RvUtil.isNullOrEmpty(m_item.workflowStatus())) {
			return;
		}

		// The status is trimmed before building the translation key, e.g. " OK " gives
		// "RvElementGCFrame.ttc.statut-OK".
		final RvTranslation tr = new RvTranslation("RvElementGCFrame.ttc.statut-" + m_item.workflowStatus().trim());
		// Shown with the selected icon and no action, so it is purely informative.
		final RvMenuItem menuItem = new RvMenuItem(tr, true, "DAC/contextmenu/pastilleselect.png", null);
		lMenuItems.add(menuItem);
	}

	/**
	 * Ajoute au menu contextuel une section de sélection du statut lié à l'objet.
	 * 
	 * @param lMenuItems la liste à laquelle ajouter l'item de menu.
	 */
	private void addItemStatusSelector(final List<IRvMenuItem> lMenuItems) {
		final String[] statusTable = RvElementGCItem.statusTable;
		if(statusTable != null) {
			for(final String s : statusTable) {
				// Empty entries in the status table are skipped. An entry that is only whitespace
				// still passes this check and becomes "statut-" after trim.
				if(s.equals("")) {
					continue;
				}

				final String status = s.trim();
				final String itemText = "RvElementGCFrame.ttc.statut-" + status;
				final RvTranslation tr = new RvTranslation(itemText);
				String icontext = "DAC/contextmenu/pastille.png";

				boolean isdefault = false;
				// The current status is compared with the translated label, not with the raw
				// status key, so the item's workflowStatus is expected to hold translated text.
				// The action below also stores tr.toString().
				if(tr.toString().equals(m_item.workflowStatus())) {
					Rvlog.logger.debug("**** {} ****", m_item.workflowStatus());
					// Always true here, since empty entries were skipped above.
					if(!status.equals("")) {
						isdefault = true;
						icontext = "DAC/contextmenu/pastilleselect.png";
					}
				}

				final Runnable r = () -> { m_item.setWorkflowStatusAndFireEvent(tr.toString()); }; 
				final RvMenuItem menuItem = new RvMenuItem(tr, isdefault, icontext, r);
				menuItem.setEnabled(m_item.allowsOperation((byte) 2));
				lMenuItems.add(menuItem);
			}
		}
	}

	
	/**
	 * Gère la modification de la progression d'une tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de progression.
	 * @see RvTaskListener
	 */
	@Override public void progressModified(final RvTaskEvent e) {
		// The event data must hold the task under "TASK". A missing task or missing user data ends
		// processing quietly.
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if(task == null) {
			return;
		}

		final RvConfigurationManager userDataMgr = task.userDataManager();
		if(userDataMgr == null) {
			return;
		}

		final RvElementGCItem elem = (RvElementGCItem)userDataMgr.getConfigurationItem("OBJECT");
		// Filters on identity. Only tasks whose user data "OBJECT" is this very item trigger a
		// refresh, so events from other items' tasks are ignored. This check is repeated in
		// statusModified and innerDataModified.
		if(elem != m_item) {
			return;
		}

		m_structure.acknowledgeElementGCModified(m_item);
	}

	/**
	 * Gère le changement de statut d'une tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de statut.
	 * @see RvTaskListener
	 */
	@Override public void statusModified(final RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if(task == null) {
			return;
		}

		final RvConfigurationManager userDataMgr = task.userDataManager();
		if(userDataMgr == null) {
			return;
		}

		final RvElementGCItem elem = (RvElementGCItem)userDataMgr.getConfigurationItem("OBJECT");
		if(elem != m_item) {
			return;
		}

		m_structure.acknowledgeElementGCModified(m_item);
	}

	/**
	 * Gère la modification des données internes d'une tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de données internes.
	 * @see RvTaskListener
	 */
	@Override public void innerDataModified(final RvTaskEvent e) {
		final RvTask task = (RvTask)e.dataManager().getConfigurationItem("TASK");
		if(task == null) {
			return;
		}

		final RvConfigurationManager userDataMgr = task.userDataManager();
		if(userDataMgr == null) {
			return;
		}

		final RvElementGCItem elem = (RvElementGCItem)userDataMgr.getConfigurationItem("OBJECT");
		if(elem != m_item) {
			return;
		}

		m_structure.acknowledgeElementGCModified(m_item);
	}
	
	/**
	 * Aucun traitement à la fin de la tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de tâche.
	 * @see RvTaskListener
	 */
	@Override public void taskCompleted(final RvTaskEvent e) {
	}
	
	/**
	 * Aucun traitement à l'interruption de la tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de tâche.
	 * @see RvTaskListener
	 */
	@Override public void taskCancelled(final RvTaskEvent e) {
	}

	/**
	 * Aucun traitement à la pause de la tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de tâche.
	 * @see RvTaskListener
	 */
	@Override public void taskPaused(final RvTaskEvent e) {
	}
	
	/**
	 * Aucun traitement à la reprise de la tâche liée à l'élément courant de l'arborescence.
	 * 
	 * @param e évènement de tâche.
	 * @see RvTaskListener
	 */
	@Override public void taskResumed(final RvTaskEvent e) {
	}

	@Override public Object invoke(final String name, final String ... params) {
		// With no item, an empty string is returned instead of delegating the call.
		if(m_item == null) {
			return "";
		}

		return m_item.invoke(name, params);
	}

	/**
	 * Matches an RvElementGCItem by identity, so a node equals the exact item it wraps. Any other
	 * argument falls back to Object identity. This is not symmetric: the item does not see itself
	 * as equal to the node, and hashCode is not overridden to agree.
	 */
	@Override public boolean equals(final Object obj) {
		if(obj instanceof RvElementGCItem) {
			if(m_item == (RvElementGCItem)obj) {
				return true;
			}

			return false;
		}

		return super.equals(obj);
	}
}
