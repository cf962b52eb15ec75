package unnamed;

/** An option of a module: its name, whether it is on, its origin (user-defined or not), and whether the user may remove it. */
public class ModuleOption {

	private String name = "";
	private boolean state;
	private ItemOrigin type;
	private boolean removable = true;

	public ModuleOption() {
	}

	public ModuleOption(String name, boolean state, ItemOrigin type, boolean removable) {
		this.name = name;
		this.state = state;
		this.type = type;
		this.removable = removable;
	}

	public ModuleOption copy() {
		return new ModuleOption(this.name, this.state, this.type, this.removable);
	}

	/** Takes the name, state and kind of the other option. */
	public void copyFrom(ModuleOption other) {
		this.name = other.name;
		this.state = other.state;
		this.type = other.type;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getState() {
		return this.state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public ItemOrigin getType() {
		return this.type;
	}

	public boolean isRemovable() {
		return this.removable;
	}
}
