package unnamed;

import java.util.function.Predicate;

/**
 * A filtering rule bound to a region of a project: it keeps the items the region holds.
 */
public abstract class Constraint {

	protected Region region;
	protected ProjectInfo2 config;
	private boolean enabled = true;

	protected Constraint(Region region, ProjectInfo2 config) {
		this.region = region;
		this.config = config;
	}

	public Region getRegion() {
		return region;
	}

	public ProjectInfo2 getConfig() {
		return config;
	}

	/** The object the rule was made from, its region. */
	public Object getTarget() {
		return region;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isIsolated() {
		return true;
	}

	public boolean isValid() {
		return region != null;
	}

	public abstract Constraint withRegion(Region r);

	public Predicate<CloudPoint> buildPredicate() {
		return region;
	}

	protected abstract String describe(boolean setValues);

	public abstract String getName();

	public abstract String fromString(String valueString);

	protected boolean copyFrom(Constraint other) {
		if (other == null) {
			return false;
		}
		this.region = other.region;
		this.config = other.config;
		this.enabled = other.enabled;
		return true;
	}

	@Override
	public String toString() {
		return describe(false);
	}

	/** Brings what the constraint derives from its region and project up to date; nothing to do by default. */
	public void update(boolean forceUpdate, boolean preferWholeImage) {
	}

	/** The project whose data system the rule's region is given in. */
	public ProjectInfo2 getFrame() {
		return config;
	}

	/** The item the rule was made from, when its region is one; null otherwise. */
	public ProjectItem getItem() {
		return region instanceof ProjectItem ? (ProjectItem) region : null;
	}
}
