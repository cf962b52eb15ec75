/*
 * Keeps a tree of calibration job nodes built from a flat job list, together with a metadata set,
 * an opaque application state object and a set of structure listeners. Calling set replaces the
 * job list and rebuilds the tree from scratch. Lookups by id then search either the tree or the
 * list.
 */
package calibration;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvMetadataSet;

public class RvCalibrationJobStructure {
	private RvMetadataSet								m_metadataSet=new RvMetadataSet();
	public RvMetadataSet								getMetadataSet() {return m_metadataSet;}

	
	private String 										structureFileName;
	private RvCalibrationJobStructureNode 				root;
	/**
	 * Stays null until set is called, so getJobById and getNById must not be called before then.
	 */
	private ArrayList<RvCalibrationJob> 				jobList=null;

		
	private Object										applicationState;	
	private final EventListenerList						m_listeners = new EventListenerList();
	
	public String structureFileName() {return structureFileName;}
	public RvCalibrationJobStructureNode root() {return this.root;}
	public Object state() {return applicationState;}

	/**
	 * Listeners are compared by identity, so adding the same instance twice leaves a single
	 * registration.
	 */
	public void addListener(RvCalibrationJobStructureListener listener) {
		RvCalibrationJobStructureListener[] listeners = m_listeners.getListeners(RvCalibrationJobStructureListener.class);
		for (int i=0; i<listeners.length; i++) {
			if (listeners[i] == listener)
				return;
		}
		m_listeners.add(RvCalibrationJobStructureListener.class, listener);
	}
	public void removeListener(RvCalibrationJobStructureListener listener) {
		m_listeners.remove(RvCalibrationJobStructureListener.class, listener);
	}
	public RvCalibrationJobStructureListener[] getListeners() {
		return m_listeners.getListeners(RvCalibrationJobStructureListener.class);
	}
	
	
	public RvCalibrationJobStructure(Object state) {
		this.applicationState=state;
		this.root=new RvCalibrationJobStructureNode(this);		
	}

	/**
	 * Checks the root first, then hands the search of its descendants to the root node.
	 */
	public RvCalibrationJobStructureNode getNodeById(String idnode) {
		if (root.isSameId(idnode)) return root;
		else return root.getChildById(idnode);		
	}
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {
		RvTreeTableUserObjectStructure myDataTree=root.toTreeTableUserObjectStructure(true);
		return myDataTree;
	}
	
	public RvCalibrationJob getJobById(String id) {
		for (RvCalibrationJob job : jobList) if (job.id.equals(id)) return job;
		return null;
	}
	/**
	 * Same linear search as getJobById: returns the first job whose id equals the argument, or
	 * null.
	 */
	public RvCalibrationJob getNById(String id) {
		for (RvCalibrationJob job : jobList) if (job.id.equals(id)) return job;
		return null;
	}

	
	/**
	 * Discards the previous tree: a fresh root is made, then one node per job carrying its id and
	 * name, and a second pass links the nodes. A node with a null parent id goes under the root.
	 * Otherwise it is added to every node whose id equals its parent id, so a parent id that
	 * matches no job leaves the node out of the tree.
	 */
	public void set(ArrayList<RvCalibrationJob> jobList) {
		this.jobList=jobList;
		
		root=new RvCalibrationJobStructureNode(this);
		List<RvCalibrationJobStructureNode> jobNodes=new ArrayList<RvCalibrationJobStructureNode>();
		for (RvCalibrationJob job : this.jobList) {
			RvCalibrationJobStructureNode jobNode=new RvCalibrationJobStructureNode(this);
			jobNode.setId(job.id);
			jobNode.setName(job.name);
			jobNodes.add(jobNode);
		}
		
		for (RvCalibrationJobStructureNode jobNode : jobNodes) {
			if (jobNode.parentid() == null) {
				root.addChild(jobNode);
			} else {
				for (RvCalibrationJobStructureNode jobNode2 : jobNodes) {
					if (jobNode.parentid().equals(jobNode2.id())) jobNode2.addChild(jobNode);
				}			
			}
		}
	}
}
