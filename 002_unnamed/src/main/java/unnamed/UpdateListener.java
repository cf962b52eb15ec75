package unnamed;

import java.util.EventListener;

/**
 * Receives the updates dispatched by an {@link EventNode}.
 */
@FunctionalInterface
public interface UpdateListener extends EventListener {

	void handle(UpdateContext event);
}
