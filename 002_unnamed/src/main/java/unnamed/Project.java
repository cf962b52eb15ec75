package unnamed;

/** A survey project as a render task sees it: its current level and whether it is open. */
public class Project {
	private Level2 level;
	private boolean open;

	public Level2 getLevel() { return level; }
	public void setLevel(Level2 level) { this.level = level; }
	public boolean isOpen() { return open; }
}
