package unnamed;

/** Tells the user, while a tool runs, what the tool expects: the message is shown from start to stop. */
public class Notifier {

	private final Object owner;
	private final String message;
	private boolean running;

	public Notifier(Object owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	public void start() {
		if (!this.running) {
			this.running = true;
			Log.logger.info(this.message);
		}
	}

	public void stop() {
		this.running = false;
	}

	public boolean isRunning() {
		return this.running;
	}

	public Object getOwner() {
		return this.owner;
	}
}
