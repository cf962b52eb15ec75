package unnamed;

import java.util.EventListener;

public interface TreeModelListener2 extends EventListener {
	void onAdded(ChangeEvent2 event);
	void onRemoved(ChangeEvent2 event);
	void onChanged(ChangeEvent2 event);
	void onCleared(ChangeEvent2 event);
	void onUpdated(ChangeEvent2 event);
	void onRefresh(ChangeEvent2 event);
}
