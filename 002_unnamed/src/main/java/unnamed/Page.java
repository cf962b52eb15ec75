package unnamed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A stay shown on a time chart: a named span of time (start to end) holding object groups, that
 * bookings pair with other stays; it can be selected and attached to clips.
 */
public class Page implements Attributed, RootItem {

	private String name = "";
	private Calendar start;
	private Calendar end;
	private boolean selected;
	private boolean matched;
	private final List<ObjectGroup> groups = new ArrayList<>();
	private final Set<Clip> clips = new LinkedHashSet<>();

	public Page() {
	}

	public Page(String name, Calendar start, Calendar end) {
		this.name = name;
		this.start = start;
		this.end = end;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Calendar getStart() {
		return start;
	}

	public void setStart(Calendar start) {
		this.start = start;
	}

	public Calendar getEnd() {
		return end;
	}

	public void setEnd(Calendar end) {
		this.end = end;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/** True once a booking paired the stay with another. */
	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public List<ObjectGroup> getGroups() {
		return groups;
	}

	@Override
	public void attach(Clip clip) {
		clips.add(clip);
	}

	@Override
	public void detach(Clip clip) {
		clips.remove(clip);
	}

	public boolean isAttached(Clip clip) {
		return clips.contains(clip);
	}

	/** A stay offers no menu entries of its own. */
	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		return new ArrayList<>();
	}

	@Override
	public String toString() {
		return name;
	}
}
