package unnamed;

import java.util.EventListener;

public interface ModelEventListener extends EventListener {
	void onEvent(BaseEvent evt);
}
