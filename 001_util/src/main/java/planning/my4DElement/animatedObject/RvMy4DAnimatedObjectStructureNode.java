package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import java.util.ArrayList;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

/**
 * Node der Baumstruktur, die die 4D-Objekte aufnimmt. In einem Knoten kann dabei ein Objekt ( IRvElement4D ) oder
 * auch kein Objekt vorhanden sein.
 */
public class RvMy4DAnimatedObjectStructureNode implements IRvTreeTableComponent {
	/**
	 * 4D Objekt, das mit diesem Knoten verknüpft ist.
	 */
	private IRvElement4D animatedObject = null;
	/**
	 * Referenz auf den Container für diesen Knoten.
	 */
	private RvMy4DAnimatedObjectStructure structure;
	/**
	 * Referenz auf den übergeordneten Knoten. Bei einem Wurzelknoten ist diese Referenz null.
	 */
	private RvMy4DAnimatedObjectStructureNode parent;
	/**
	 * Liste aller untergeordneten Knoten.
	 */
	private ArrayList<RvMy4DAnimatedObjectStructureNode> children;

	public RvMy4DAnimatedObjectStructure structure() {
		return structure;
	}

	/**
	 * Get the value of an attribute. Fuehrt die Operation "getAttribute" auf dem Objekt dieses Knotens aus, wenn
	 * dessen Klasse IRvTableDisplayable implementiert, sonst wird die Methode per Reflection aufgerufen.
	 *
	 * @param methodNameWithPossibleStringArgument
	 *            Name des Attributs, dessen Wert zurueckgegeben werden soll. Bei Bedarf kann weiter Information an den
	 *            abgefragten Knoten uebergeben werden.
	 */
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// A node may carry no object at all, so every attribute query answers null rather than
		// failing.
		if (animatedObject == null) {
			return null;
		}
		// Objects that know their own table columns answer through invoke; everything else is
		// reached by reflection on the given name.
		if (animatedObject instanceof IRvTableDisplayable) {
			IRvTableDisplayable d = (IRvTableDisplayable) animatedObject;
			// The argument is split at "#" so a name like "attr#extra" reaches the object as
			// separate strings, the first being the attribute name.
			return d.invoke("getAttribute", methodNameWithPossibleStringArgument.split("#"));
		} else {
			// Here the whole string, including any "#" part, is passed unsplit as the method name.
			return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, animatedObject);
		}
	}

	/**
	 * Get the value of an attribute as string. Liefert einen leeren String, wenn kein Wert vorhanden ist.
	 *
	 * @param methodNameWithPossibleStringArgument
	 *            Name des Attributs, dessen Wert zurueckgegeben werden soll. Bei Bedarf kann weiter Information an den
	 *            abgefragten Knoten uebergeben werden.
	 */
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object o = getAttribute(methodNameWithPossibleStringArgument);
		if (o == null) {
			// A missing value is shown as an empty cell instead of the text "null".
			return new String("");
		} else {
			return o.toString();
		}
	}

	/**
	 * Liefert Datum/Datum der letzten Änderung als String zurück.
	 * 
	 * @return String mit formatierter Zeitangabe oder null, wenn diesem Knoten kein Objekt zugeordnet ist.
	 */
	@Reflect
	public Object dateLastModifiedString(String methodNameWithPossibleStringArgument) {
		// Same null rule as getAttribute: a node without an object yields null, not an empty
		// string.
		if (animatedObject == null) {
			return null;
		}
		if (animatedObject instanceof IRvTableDisplayable) {
			IRvTableDisplayable d = (IRvTableDisplayable) animatedObject;
			return d.invoke("dateLastModifiedString", methodNameWithPossibleStringArgument.split("#"));
		} else if (animatedObject instanceof RvDEItemGroup) {
			RvDEItemGroup itemGroup = (RvDEItemGroup) animatedObject;
			RvGroupStructureNode root = itemGroup.getGroupStructureNode();
			return root.invoke("dateLastModifiedString", methodNameWithPossibleStringArgument.split("#"));

		} else {
			return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, animatedObject);
		}
	}

	/**
	 * Liefert Datum/Datum der Eintragung als String zurück.
	 * 
	 * @return String mit formatierter Zeitangabe oder null, wenn diesem Knoten kein Objekt zugeordnet ist.
	 */
	@Reflect
	public Object dateCreationString(String methodNameWithPossibleStringArgument) {
		if (animatedObject == null) {
			return null;
		}
		if (animatedObject instanceof IRvTableDisplayable) {
			IRvTableDisplayable d = (IRvTableDisplayable) animatedObject;
			return d.invoke("dateCreationString", methodNameWithPossibleStringArgument.split("#"));
		} else if (animatedObject instanceof RvDEItemGroup) {
			RvDEItemGroup itemGroup = (RvDEItemGroup) animatedObject;
			RvGroupStructureNode root = itemGroup.getGroupStructureNode();
			return root.invoke("dateCreationString", methodNameWithPossibleStringArgument.split("#"));
		} else {
			return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, animatedObject);
		}
	}

	/**
	 * Frage ab, ob dieser Knoten ein Blattknoten ist. Ein Blattknoten hat keine untergeordneten Knoten.
	 * 
	 * @return True, wenn dieser Knoten ein Blattknoten ist.
	 */
	public boolean isLeafNode() {
		// A node whose children list was never created and one whose list is empty both count as
		// leaves.
		if (children != null && children.size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Frage den Vaterknoten ab.
	 * 
	 * @return get parent node.
	 */
	public RvMy4DAnimatedObjectStructureNode parent() {
		return parent;
	}

	/**
	 * Frage alle Kinder ab.
	 * 
	 * @return get all children node.
	 */
	public ArrayList<RvMy4DAnimatedObjectStructureNode> children() {
		return children;
	}

	/**
	 * Setze das Element fuer diesen Knoten.
	 * 
	 * @param newAnimatedObject
	 *            set animated Object.
	 */
	public void setAnimatedObject(IRvElement4D newAnimatedObject) {
		animatedObject = newAnimatedObject;
	}

	/**
	 * Setze den Vaterknoten.
	 * 
	 * @param node
	 *            set parent node.
	 */
	public void setParent(RvMy4DAnimatedObjectStructureNode node) {
		parent = node;
	}

	/**
	 * Frage das assoziierte 4D-Objekt ab.
	 * 
	 * @return get linked animated Object.
	 */
	public IRvElement4D getAnimatedObject() {
		return animatedObject;
	}

	/**
	 * Constructor.
	 */
	public RvMy4DAnimatedObjectStructureNode(RvMy4DAnimatedObjectStructure structure) {
		animatedObject = null;
		children = null;
		parent = null;
		this.structure = structure;
	}

	/**
	 * Fuege neuen Knoten fuer \code{obj} hinzu.
	 * 
	 * @param obj
	 *            IRvElement4D
	 */
	public void addChild(IRvElement4D obj) {
		// The new node shares this node's container, so the whole tree stays tied to one
		// structure.
		RvMy4DAnimatedObjectStructureNode vNode = new RvMy4DAnimatedObjectStructureNode(structure);
		vNode.setAnimatedObject(obj);
		addChild(vNode);
	}

	/**
	 * Fuege Knoten als Kind hinzu.
	 * 
	 * @param obj
	 *            RvMy4DAnimatedObjectStructureNode
	 */
	public void addChild(RvMy4DAnimatedObjectStructureNode obj) {
		// The children list is created lazily on the first add, so null means "never had a child".
		if (children == null) {
			children = new ArrayList<RvMy4DAnimatedObjectStructureNode>();
		}
		children.add(obj);
		// The back link is set here, so callers must not add the same node under two parents.
		obj.setParent(this);
	}

	/**
	 * Frage den Kindknoten der das uebergebene Element assoziiert ab. Suche in allen Kindknoten nach dem Element.
	 * 
	 * @param obj
	 *            IRvElement4D
	 * @return RvMy4DAnimatedObjectStructureNode gefundener Knoten
	 */
	public RvMy4DAnimatedObjectStructureNode getChild(IRvElement4D obj) {
		if (children == null) {
			return null;
		}

		// Matching is by identity, not equals, so only the very same object instance is found.
		for (RvMy4DAnimatedObjectStructureNode child : children) {
			if (child.getAnimatedObject() == obj) {
				return child;
			}
		}
		// On a deeper match the matching node itself is returned.
		for (RvMy4DAnimatedObjectStructureNode child : children) {
			RvMy4DAnimatedObjectStructureNode found = child.getChild(obj);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Removes the node from the tree.
	 * 
	 * @param obj
	 *            IRvElement4D
	 */
	public void removeChild(IRvElement4D obj) {
		if (children == null) {
			return;
		}
		RvMy4DAnimatedObjectStructureNode nodeToRemove = getChild(obj);
		if (nodeToRemove != null) {
			RvMy4DAnimatedObjectStructureNode parentNode = nodeToRemove.parent();
			if (parentNode != null && parentNode.children() != null) {
				parentNode.children().remove(nodeToRemove);
			}
		}
	}

	/**
	 * Convert this part of the tree into a tree having RvTreeTableUserObject as nodes.
	 * 
	 * @param bCalculateSize
	 *            True if the size of the resulting structure has to be calculated.
	 * @return RvTreeTableUserObjectStructure intern nodes in representation tree.
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		// traverse children
		if (children != null) {
			for (IRvTreeTableComponent child : children) {
				try {
					// Size is calculated only once at the top of the conversion, so subtrees are
					// built without it.
					RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					// A failing child is logged and left out; its siblings are still added.
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));
				}

			}
		}
		// final processing
		if (bCalculateSize) {

			// Runs after all subtrees are attached, so the size covers the complete tree.
			treeTableNode.calculateSize();
		}
		return treeTableNode;
	}

}
