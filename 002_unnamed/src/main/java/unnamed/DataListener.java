package unnamed;

import java.util.EventListener;

/**
 * Listener for document data changes; a suspended listener ignores events.
 */
public interface DataListener extends EventListener {

	void setSuspended(boolean suspended);

	boolean isSuspended();

	void onLoad(DataEvent event);

	void onDelete(DataEvent event);

	void onClose(DataEvent event);

	void onSave(DataEvent event);

	void onOpen(DataEvent event);

	void onChange(DataEvent event);
}
