/*
 * Carries the node and item of a model-structure notification, plus old and new values that can be
 * set after construction; all are untyped and start as null.
 */
package app.model;

public class RvModelStructureEvent {
	private Object node = null;
	private Object item = null;
	private Object oldValue = null;
	private Object newValue = null;

	public RvModelStructureEvent(Object node, Object item) {
		this.node = node;
		this.item = item;
	}

	public Object node() {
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
}
