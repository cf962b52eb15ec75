package unnamed;

import java.util.EventListener;

/**
 * Told of the actions and events of a workspace; answers a request with a value (null: no answer).
 */
public interface WorkspaceListener extends EventListener {

	Object handle(Object action, Object data);
}
