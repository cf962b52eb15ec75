package unnamed;

import java.util.EventListener;

public interface Listener2 extends EventListener {
	void onEvent(Event3 evt);
}
