package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A row of a schedule: the object groups assigned to it and the clips it plays, shown while active. */
public class Item4 extends TaskRow {

	private final List<ObjectGroup> objects = new ArrayList<>();
	private final List<Clip> clips = new ArrayList<>();
	private boolean active = true;

	public void addObject(ObjectGroup object) {
		if (!this.objects.contains(object)) {
			this.objects.add(object);
		}
	}

	public void removeObject(ObjectGroup object) {
		this.objects.remove(object);
	}

	public List<Clip> getClips() {
		return this.clips;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** True when one of the row's object groups shows the item. */
	public boolean isSelected(Item3 item) {
		for (ObjectGroup g : this.objects) {
			if (g.getShape() == item) {
				return true;
			}
		}
		return false;
	}

	/** Visits the row in a search for the item: false (stop) when the row holds it. */
	public boolean visit(Item3 item) {
		return !isSelected(item);
	}
}
