package unnamed;

/** A popup that can be closed, e.g. by the escape key. */
public interface PopupPanel {
	void close();
}
