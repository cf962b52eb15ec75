/*
 * Mutable event payload passed to RvSiteStructureListener callbacks: the constructor fixes the DE
 * node and the affected item, while the old value, new value and free user data start null and are
 * filled in through setters when the sender supplies them.
 */
package app.site;

import app.de.RvDENode;

public class RvSiteStructureEvent {

	private RvDENode node = null;
	private Object item = null;
	private Object oldValue = null;
	private Object newValue = null;
	private Object userData = null;

	public RvSiteStructureEvent(RvDENode node, Object item) {
		this.node = node;
		this.item = item;
	}

	public RvDENode node() {
		return node;
	}

	public Object item() {
		return item;
	}

	public Object oldValue() {
		return oldValue;
	}

	public Object newValue() {
		return newValue;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}

	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}

	public Object userData() {
		return userData;
	}

	public void setUserData(Object data) {
		userData = data;
	}
}
