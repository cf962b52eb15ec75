/*
 * Holds a tree of FerraillageStructureNode under a root built with no element, plus metadata, an
 * associated project and a map from elements to their nodes. The map is changed only through
 * registerNode and unregisterNode, and clear empties both the tree and the map.
 * acknowledgeElementModified sends the changed element to every registered listener.
 */
package gallerix.epr2;

import app.RvGenericEvent;

import io.project.IRvProject;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import rv3D.NotNull;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * L'arborescence d'éléments de ferraillage.
 */
public class FerraillageStructure implements IRvTreeTableComponent {

	/**
	 * métadonnées associées à la structure
	 */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet() {
		return m_metadataSet;
	}

	/**
	 * projet associé à la structure
	 */
	private IRvProject m_project;

	/// associe la structure à un projet
	public void setProject(IRvProject project) {
		m_project = project;
	}

	public IRvProject getRelatedProject() {
		return m_project;
	}

	/**
	 * The root's element is null, so registerNode never puts the root in the element map.
	 */
	private final FerraillageStructureNode m_root;

	public FerraillageStructureNode root() {
		return m_root;
	}

	private final EventListenerList m_listeners = new EventListenerList();

	/**
	 * EventListenerList does not reject duplicates, so a listener added twice is notified twice.
	 */
	public void addListener(FerraillageStructureListener listener) {
		m_listeners.add(FerraillageStructureListener.class, listener);
	}

	public void removeListener(FerraillageStructureListener listener) {
		m_listeners.remove(FerraillageStructureListener.class, listener);
	}

	public FerraillageStructureListener[] getListeners() {
		return m_listeners.getListeners(FerraillageStructureListener.class);
	}

	/**
	 * Keyed by element equality: registering a second node for an equal element replaces the first
	 * mapping.
	 */
	private final Map<FerraillageElement, FerraillageStructureNode> m_mapElements = new HashMap<>();

	/// désenregistre le noeud (associé à l'élément de ferraillage)
	public void unregisterNode(@NotNull FerraillageStructureNode node) {
		if (node.getFerraillageElement() != null) {
			// Removes whatever node is mapped to this element, even if it is a different node
			// registered later for an equal element.
			m_mapElements.remove(node.getFerraillageElement());
		}
	}

	/// cf unregisterNode
	public void registerNode(@NotNull FerraillageStructureNode node) {
		if (node.getFerraillageElement() != null) {
			m_mapElements.put(node.getFerraillageElement(), node);
		}
	}

	/// récupère le noeud associé à l'élément de ferraillage passé en argument
	public FerraillageStructureNode getNode(@NotNull FerraillageElement elem) {
		// Returns null for an element that was never registered or has been unregistered.
		return m_mapElements.get(elem);
	}

	public FerraillageStructure() {
		m_root = new FerraillageStructureNode(this);
		m_root.setElement(null);
	}

	public void clear() {
		m_root.removeAll();
		m_mapElements.clear();
	}

	@Override // util.components.treeTable.IRvTreeTableComponent#toTreeTableUserObjectStructure(boolean)
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		return m_root.toTreeTableUserObjectStructure(bCalculateSize);
	}

	/**
	 * indique qu'un élément a été modifié
	 */
	public void acknowledgeElementModified(FerraillageElement el) {
		// The element travels under the "ITEM" key of a configuration manager used as the event
		// payload; listeners must read it back with that key.
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", el);
		RvGenericEvent event = new RvGenericEvent(mgr);

		// getListeners returns a fresh array, so listeners added or removed during this loop do
		// not change the current notification pass.
		for (FerraillageStructureListener listener : getListeners()) {
			listener.elementModified(event);
		}
	}


}
