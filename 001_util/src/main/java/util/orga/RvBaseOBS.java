/*
 * Models a tree of nodes, each holding an id, text attributes, a configuration manager, primitives
 * and items, with parent and child links kept in step by setParent, addChild and removeChild.
 * Lookup, flattening and walking methods recurse over the children list, and paths are built from
 * ids from the root down. fixatePath pushes each node's path and an inherited RF value into its
 * configuration manager and into the metadata of its items and primitives, so it reflects the tree
 * only as it stands when called.
 */
package util.orga;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimitive;

public class RvBaseOBS {

	/********************************************************************/
	/***************************** ATTRIBUTES ***************************/
	/********************************************************************/
	
	private String m_id = "";
	@Deprecated
	private RvConfigurationManager m_dataManager = new RvConfigurationManager();
	private RvStringMap m_mTextAttributes = new RvStringMap();
	protected RvBaseOBS m_parent = null;
	@NotNull private final List<RvBaseOBS> m_vChildren = new ArrayList<>();
	private String m_originalPath = "";
	@Nullable private String m_sRawName = null;
	protected List<RvDEItem> m_vItems;
	
	/********************************************************************/
	/******************************** GETSET ****************************/ 
	/********************************************************************/
	public void 					setId(String id) 								{m_id=id;}
	public String 					id() 											{return m_id;}
	public void 					setRawName(String sRawName) 					{m_sRawName=sRawName;}
	public String 					getRawName()									{return m_sRawName;}
	public void 					setDataManager(RvConfigurationManager mgr) 		{m_dataManager=mgr;}
	public RvConfigurationManager 	dataManager() 									{return m_dataManager;}
	public RvStringMap 				getTextAttributes() 							{return m_mTextAttributes;}
	public void 					addTextAttribute(String sKey, String sValue) 	{m_mTextAttributes.put(sKey, sValue);}
	public void 					addTextAttributes(RvStringMap textAttributes) { 
		if (textAttributes==null) return;
		if (m_mTextAttributes==null) m_mTextAttributes=new RvStringMap();
		m_mTextAttributes.putAll(textAttributes);
	}
	@NotNull
	public List<RvBaseOBS> 			children() 										{return m_vChildren;}
	public boolean 					hasChildren() 									{return !RvUtil.isNullOrEmpty(children());}
	public boolean 					hasUniqueChild() 								{if (this.children() != null && this.children().size() == 1) return true; else return false;}
	public RvBaseOBS 				parent() 										{return m_parent;}
	public boolean 					hasParent() 									{if (this.m_parent == null) return false; else return true;}
	public RvBaseOBS 				root() 											{return (m_parent != null) ? m_parent.root() : this;}
	private void 					setParent_DUM(@Nullable RvBaseOBS parent) 		{m_parent = parent;}
	/**
	 * Detaches from the current parent first, so the node does not remain in the old children
	 * list; passing null only detaches. addChild on its own skips this step.
	 */
	public void 					setParent(@Nullable RvBaseOBS parent) {
		// Si le noeud actuel a déjà un parent, le retirer d'abord
		if (parent() != null) {
			parent() .removeChild(this);
		}
		if (parent != null) parent.addChild(this);
	}
	public List<RvDEItem> getItems() 		{return m_vItems;}
	public void setItems(List<RvDEItem> vItems) {m_vItems=vItems;} 
	private List<RvPrimitive> m_vPrimitives=null;
	public List<RvPrimitive> getPrimitives() {return m_vPrimitives;}
	public void setPrimitives(List<RvPrimitive> vPrimitives) {m_vPrimitives=vPrimitives;} 
	
	/**
	 * Appends without removing obs from an earlier parent's list; setParent is the call that moves
	 * a node.
	 */
	public void addChild(RvBaseOBS obs) { 
		m_vChildren.add(obs); 
		obs.setParent_DUM(this);
	} 

	public void removeChild(int i) 					{removeChild(m_vChildren.get(i));}
	/**
	 * Iterates over a copy because removeChild shrinks m_vChildren, which would otherwise throw
	 * ConcurrentModificationException inside the loop.
	 */
	public void removeAllChildren() 				{for (RvBaseOBS child : new ArrayList<>(m_vChildren)) removeChild(child);}
	public void removeChild(@NotNull RvBaseOBS child) 	{child.setParent_DUM(null); m_vChildren.remove(child);}

	public RvBaseOBS getChild(int i) 				{return (m_vChildren==null) ?null :m_vChildren.get(i);}
	
	/**
	 * Depth-first pre-order: each child is tested before its own subtree and the first match wins;
	 * null is returned when nothing matches.
	 */
	public RvBaseOBS getChildById(String id, boolean bRecusrively) { 
		for (RvBaseOBS child : m_vChildren) {
			if (child.id().equals(id)) return child;
			if (bRecusrively) {
				@Nullable RvBaseOBS obs = child.getChildById(id, true);
				if (obs != null) return obs;
			}
		}
		return null;
	}
	
	/**
	 * Same search as getChildById, but compared against the NAME text attribute.
	 */
	public RvBaseOBS getChildByName(String sName, boolean bRecusrively) { 
		for (RvBaseOBS child : m_vChildren) {
			if (child.getName().equals(sName)) return child;
			if (bRecusrively) {
				@Nullable RvBaseOBS obs = child.getChildByName(sName, true);
				if (obs != null) return obs;
			}
		}
		return null;
	}
	
	/***********************************************************************
	 *************************** WALK & FLAT *******************************/
	public List<RvBaseOBS> childrenFlat() {
		// Lists direct children first, then each child's descendants: for A with children B and C,
		// and D under B, the result is [B, C, D]. allChildrenFlatList orders the same nodes
		// differently.
		List<RvBaseOBS> ret = new ArrayList<RvBaseOBS>();
		ret.addAll(m_vChildren);
		for (RvBaseOBS child : m_vChildren) {
			ret.addAll(child.childrenFlat());
		}
		return ret;
	}
	
	/** applique le walker à tous les descendants, puis au noeud courant */
	public void walk(Consumer<RvBaseOBS> walker) {
		// Post-order, so the walker reaches a node only after its whole subtree.
		m_vChildren.forEach(child -> child.walk(walker));
		walker.accept(this);
	}
	
	/***********************************************************************
	 ******************************* PATH **********************************/
	
	public String getPath(String sDelim) {
		// The root contributes its own id: root R, child A, grandchild B give "R/A/B".
		if (m_parent == null) return id();
		return m_parent.getPath(sDelim) + sDelim + this.id();
	}
	
	public String getPath() {
		return getPath("/");
	}
	
	public String printPath() {
		return getPath("|");
	}
	
	/**
	 * Stops before the root, so its id is left out: for R/A/B the list is [A, B], unlike getPath.
	 */
	public List<String> getPathList() {
		List<String> vPath = new ArrayList<String>();
		RvBaseOBS node = this;
		while (node.parent() != null) {
			vPath.add(node.id());
			node = node.parent();
		}
		Collections.reverse(vPath);
		return vPath;
	}
	
	public void fixatePath(boolean recurseIntoChildren) {
		fixatePath(recurseIntoChildren, null, null);
	}
	
	/** expression régulière permettant d'identifier un RF */
	public static Pattern RF_REGEX = Pattern.compile("(?<TRANCHE>[0-9]+)?(?<SE>[A-Za-z]{3})(?<CHRONO>[0-9]{3,4})(?<BIGRAMME>[A-ZA-Za-z]{2})(?<AUTRES>[A-ZA-Za-z]{1})?(-)?$");
	
	/** initialise les PATH ainsi que les RF de parent en enfants des composants et items */
	private void fixatePath (boolean recurseIntoChildren, String parentPath, String currentRF) {
		// Recreated when set to null, since PATH and RF are written into it below.
		if (m_dataManager == null) setDataManager(new RvConfigurationManager());
		// The first call builds the full root path with '/' swapped for '|'; recursive calls
		// append only this id to the parent path, which already ends in '|'. Root R, child A,
		// grandchild B give "R|A|B" at B.
		String path = (parentPath == null) ? getPath().replaceAll("/","|") : parentPath + id().replace("/","|");
		
		m_dataManager.setConfigurationItem("PATH", path);
		List<RvPrimitive> primitives = getPrimitives();
		// Items are read from the data manager's ITEMS entry, not from m_vItems.
		List<RvDEItem> items = m_dataManager.getAsList("ITEMS",RvDEItem.class);
		// A matching id such as "ABC123XY" (three letters, three or four digits, two letters, with
		// optional leading digits, trailing letter and dash) becomes the RF here and, through the
		// recursive call, for each descendant until another matching id replaces it.
		if(RF_REGEX.matcher(m_id).matches()) currentRF = m_id;
		// Written even when null, that is when no matching id was met on the way down from the
		// first call.
		m_dataManager.setConfigurationItem("RF", currentRF);
		if (items != null) {
			for (RvDEItem item : items) {
				item.addMetadata("PATH", path, false);
				// An item whose own name matches keeps that name as RF; otherwise the inherited RF
				// is used, and nothing is written when it is null.
				if (RF_REGEX.matcher(item.getName()).matches()) item.addMetadata("RF", item.getName(),false);
				else if (currentRF != null) item.addMetadata("RF",currentRF ,false);
			}
		}
		if (primitives != null) {
			for (RvPrimitive prim : primitives) {
				prim.metadataset.addMetadata("PATH", path);
				if (RF_REGEX.matcher(prim.getName()).matches()) prim.metadataset.addMetadata("RF", prim.getName());
				else if (currentRF != null) prim.metadataset.addMetadata("RF",currentRF);
			}
		}
		
		if (recurseIntoChildren) {
			// The separator is added once here so each child only appends its own id.
			path = path+"|";
			for (RvBaseOBS child : m_vChildren) {
				child.fixatePath(recurseIntoChildren, path, currentRF);
			}
		}
	}

	/**
	 * Pre-order: this node's primitives, then each child's subtree in turn; a null list adds
	 * nothing.
	 */
	public List<RvPrimitive> primFlat() {
		List<RvPrimitive> ret = new ArrayList<RvPrimitive>();
		List<RvPrimitive> l1 = getPrimitives();
		if(l1!=null) ret.addAll(l1);
		for (RvBaseOBS child : m_vChildren) {
			ret.addAll(child.primFlat());
		}
		return ret;
	}
	
	public boolean containsAtLeastOnePrimitive() {
		List<RvPrimitive> l = getPrimitives();
		if (l == null || l.isEmpty()) return false;
		return true;
	}
	
	/**
	 * Pre-order with this node first when bIncludingMe is true; children always pass true, so
	 * every descendant is included.
	 */
	public List<RvBaseOBS> allChildrenFlatList(boolean bIncludingMe) {
		List<RvBaseOBS> list = new ArrayList<>(); 
		if (bIncludingMe) list.add(this); 
		for (RvBaseOBS child : m_vChildren) {
			list.addAll(child.allChildrenFlatList(true));
		}
		return list;
	}

	/** fait une concaténation des primitives de toutes les sous-composantes et supprime les composantes enfant, en ne gardant que la racine*/
	public void deleteSubHierarchies() {
		// Flattens before clearing; the list is cleared directly rather than through removeChild,
		// so the former children still report this node as parent().
		setPrimitives(primFlat());
		m_vChildren.clear();
	}
	
	/********************************************************************/
	/***************************** METHODES *****************************/
	/********************************************************************/
	public void print() {
		System.out.println("\nNode [" + m_mTextAttributes.getSafe("TYPE") + "] '" + ((id() == null) ? "" : id()) + "'\n\t" +
					((children() == null) ?0 :children().size()) + " child(ren)\n\t" +
					m_mTextAttributes.getKeys().size() + " attribute(s): " + printHash());
		
		if ( children() == null )	return;
		// Recurses into each child after printing this node; null entries are logged instead of
		// printed.
		for ( RvBaseOBS nodeChild: this.children())
		{
			if ( nodeChild != null)	nodeChild.print();
			else		Rvlog.logger.error("Null node!");
		}
	}

	public String printHash() {
		StringBuilder s = new StringBuilder();
		for ( Map.Entry<String, String> pair : m_mTextAttributes.entrySet() )
			s.append("\n\t\t" + pair.getKey() + " = " + ((pair.getValue() == null) ? "null" : pair.getValue()));
		return s.toString();
	}
	
	public String toString()
	{
		return "Node ID: " + id() + " children: " + m_vChildren.size();
	}
	
	/********************************************************************/
	/***************************** SPECIAL ACCESSORS ********************/
	/********************************************************************/
	@NotNull
	public String getTextAttribute(String sKey) {
		return (m_mTextAttributes != null) ? m_mTextAttributes.getSafe(sKey) : "";
	}

	//---------
	// Shortcut for "OWNER" and "NAME" text attributes.
	//---------
	public String getName()
	{
		return getTextAttribute("NAME");
	}
	public String getOwner()
	{
		return getTextAttribute("OWNER");
	}
	
	
}
