package unnamed;

/** Told when the selection of items changes. */
public interface SelectionModelListener {

	void onEvent(SelectionModel data);
}
