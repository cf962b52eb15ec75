package unnamed;

import java.util.EventListener;

public interface ModelEventListener extends EventListener {
	void onEvent(Event3 evt);
}
