package unnamed;

/** A row of a schedule: a stay whose object groups are assigned to it and whose clips it plays, shown while active. */
public class ScheduleRow extends Page {

	private boolean active = true;

	public void addObject(ObjectGroup object) {
		if (!getGroups().contains(object)) {
			getGroups().add(object);
		}
	}

	public void removeObject(ObjectGroup object) {
		getGroups().remove(object);
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True when one of the row's object groups shows the item. */
	public boolean isSelected(ProjectItem item) {
		for (ObjectGroup g : getGroups()) {
			if (g.getShape() == item) {
				return true;
			}
		}
		return false;
	}

	/** Visits the row in a search for the item: false (stop) when the row holds it. */
	public boolean visit(ProjectItem item) {
		return !isSelected(item);
	}
}
