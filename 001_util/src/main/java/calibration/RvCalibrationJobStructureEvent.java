/*
 * Carries one change report to structure listeners: the affected tree-table node and item are
 * fixed at construction, while the old and new values start null and are filled in later through
 * their setters.
 */
package calibration;

import util.components.treeTable.IRvTreeTableComponent;

public class RvCalibrationJobStructureEvent {
	private IRvTreeTableComponent 	node=null;
	private Object					item=null;
	private Object					oldValue=null;
	private Object					newValue=null;

	public IRvTreeTableComponent 	node() {return node;} 
	public Object 					item() {return item;} 

	public Object 					oldValue() {return oldValue;}
	public Object 					newValue() {return newValue;}
	public void						setOldValue(Object oldValue) {this.oldValue=oldValue;}
	public void						setNewValue(Object newValue) {this.newValue=newValue;}

	
	public RvCalibrationJobStructureEvent(IRvTreeTableComponent node, Object item) {
		this.node=node;
		this.item=item;
	}

}
