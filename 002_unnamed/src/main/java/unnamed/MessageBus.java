package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the messages posted in a workspace (with their level, and a detail such as the cause) on to its
 * subscribers, the panels that show them.
 */
public class MessageBus {

	/** Hears the messages posted. */
	public interface Subscriber {
		void onMessage(Object message, int level, Object detail);
	}

	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	public void subscribe(Subscriber subscriber) {
		this.subscribers.add(subscriber);
	}

	public void unsubscribe(Subscriber subscriber) {
		this.subscribers.remove(subscriber);
	}

	/** Hands the message to every subscriber. */
	public void post(Object message, int level, Object detail) {
		for (Subscriber s : this.subscribers) {
			s.onMessage(message, level, detail);
		}
	}
}
