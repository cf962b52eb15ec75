/*
 * Forms one node of the calibration-job tree, with an id, a name, a parent id, a parent link, a
 * lazily created child list and a metadata set. A node reaches its job through the owning
 * structure's job list, searched by this node's id. addChild links parent and child both ways. The
 * recursive search, flattening and tree-table conversion walk the subtree depth-first.
 */
package calibration;

import java.util.ArrayList;
import java.util.List;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

public class RvCalibrationJobStructureNode implements IRvTreeTableComponent {
	private RvMetadataSet				m_metadataSet=new RvMetadataSet();
	public RvMetadataSet				getMetadataSet() {return m_metadataSet;}
	
	public Object 						getMetadata(String key) {return m_metadataSet.getMetadata(key);}
	public String 						getStringMetadata(String key) {return m_metadataSet.getStringMetadata(key);}
	public void							addMetadata(String key, Object val) {m_metadataSet.addMetadata(key, val);}
	
	
	private String	 					id;
	private String  					name;
	private String						parentid;
	private RvCalibrationJobStructure 	structure;

	private RvCalibrationJobStructureNode parent;
	private List<RvCalibrationJobStructureNode> children=null;

	
	public RvCalibrationJobStructure structure() {
		return structure;
	}
	
	public RvCalibrationJob getJob() {
		return structure.getJobById(id);
	}
	
	/**
	 * Returns null without invoking anything when no job in the structure has this node's id.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		RvCalibrationJob job=this.getJob();
		if (job == null) return null;
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, job);		
	}
	
	public String type() { return "CALIBRATIONJOBNODE"; }
	
	// getter
	public String id() {return id;}
	public String name() {return name;}
	public String parentid() {return parentid;}
	public RvCalibrationJobStructureNode parent() {return parent;}
	public List<RvCalibrationJobStructureNode> children() {return children;}

	// setter
	public void setId(String val) {id=val;}
	public void setName(String val) {name=val;}
	public void setParentId(String val) {parentid=val;}
	/**
	 * Keeps parentid in step with the parent link; a null parent leaves an empty string, not null.
	 */
	public void setParent(RvCalibrationJobStructureNode node) {this.parent=node; if (parent != null) this.parentid=this.parent.id; else this.parentid=""; }
	
	/**
	 * A node whose child list was never created and one whose list is empty both count as leaves.
	 */
	public boolean isLeafNode() {
		if (this.children!=null && this.children.size()>0) return false;
		return true;
	}

	public RvCalibrationJobStructureNode(RvCalibrationJobStructure structure) {
		this.parent=null;
		this.structure=structure;
	}
		
	/**
	 * The list is created on first use, so children() returns null for a node that never had a
	 * child.
	 */
	public void addChild(RvCalibrationJobStructureNode node) {
		if (this.children==null) {
			this.children=new ArrayList<RvCalibrationJobStructureNode>();
		}
		this.children.add(node);
		node.setParent(this);
	}

	/**
	 * Pre-order: each child comes before its descendants, so A with children B (which has child C)
	 * and D gives [B, C, D]. The node itself is left out.
	 */
	public ArrayList<RvCalibrationJobStructureNode> getChildrenFlatList() {
		ArrayList<RvCalibrationJobStructureNode> list=new ArrayList<RvCalibrationJobStructureNode>();

		if (children != null) {
			for (RvCalibrationJobStructureNode child: children) {
				list.add(child);
				ArrayList<RvCalibrationJobStructureNode> list2=child.getChildrenFlatList();
				if (list2.size()>0) 
					for (RvCalibrationJobStructureNode el: list2)
						list.add(el);
			}	
			return list;
		} else {
			return list;
		}
	}

	
	
	/**
	 * A node with a null id matches nothing, and a null argument matches only an empty id. The
	 * root, whose id is never set, is therefore never matched.
	 */
	public boolean isSameId(String id) {
		if (this.id==null) return false;
		if (id==null) {
			if (this.id.equals("")) return true;
			else return false;
		} else {
			if (this.id.equals(id)) return true;
			else return false;
		}	
	}
	
	/**
	 * Depth-first in child order, so with duplicate ids the earliest match in pre-order wins;
	 * returns null when nothing matches.
	 */
	public RvCalibrationJobStructureNode getChildById(String id) {
		if (children==null) return null;
		else if (children.size()==0) return null;
		for (RvCalibrationJobStructureNode child: children) {
			if (child.isSameId(id)) return child;
			else {
				RvCalibrationJobStructureNode node=child.getChildById(id);
				if (node != null) return node;
			}
		}
		return null;
	}	
	

	
	
	/**
	 * Children are built with bCalculateSize false, so sizes are computed once, by the top-level
	 * call. A child that throws is logged and left out while its siblings are still added.
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {

		RvTreeTableUserObjectStructure treeTableNode=new RvTreeTableUserObjectStructure();
	
		RvTreeTableUserObject obj=new RvTreeTableUserObject(this);
		treeTableNode.setMe(obj);
		
		if (children != null) {
			for (IRvTreeTableComponent child : children) {
				try {
					RvTreeTableUserObjectStructure subTree=child.toTreeTableUserObjectStructure(false);
					treeTableNode.addSubTree(subTree);
				} catch (Exception e) {
					Rvlog.logger.error("error in toTreeTableUserObjectStructure");
					Rvlog.logger.error(Rvlog.toString(e));			
				}
			}		
		}

		
		if (bCalculateSize) treeTableNode.calculateSize();
		return treeTableNode;
	}	

	public boolean allowsAsChild(IRvTreeTableComponent comp) {
		if (comp instanceof RvCalibrationJobStructureNode) return true;
		return false;
	}
	
}
