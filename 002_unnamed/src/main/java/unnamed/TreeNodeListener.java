package unnamed;

import java.util.EventListener;

/** Listener to changes of the application's selection, told so that it can show the selected objects. */
public interface TreeNodeListener extends EventListener {

	void handleTableEvent(SelectionModel event);
}
