package unnamed;

/** An item shown as a row of a clip's tree table, that can be attached to and detached from clips. */
public interface RootItem extends Attributed {

	void attach(Clip clip);

	void detach(Clip clip);
}
