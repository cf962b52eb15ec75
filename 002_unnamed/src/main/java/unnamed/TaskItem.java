package unnamed;

/**
 * A job of a task group that takes a given time: it reports its progress as the time passes and
 * can be stopped. It carries a priority, a description, its group and the group above that.
 */
public class TaskItem extends Task {

	private final int priority;
	private final int timeout;
	private final int retries;
	private final Object source;
	private final Object target;
	private String description;
	private String group;
	private String parent;

	/**
	 * @param source what the job works on (may be null)
	 * @param priority its priority
	 * @param timeout the time it takes, in milliseconds
	 * @param target what the job makes (may be null)
	 * @param retries how often it was tried before
	 */
	public TaskItem(Object source, int priority, int timeout, Object target, int retries) {
		this.source = source;
		this.priority = priority;
		this.timeout = timeout;
		this.target = target;
		this.retries = retries;
	}

	public Object getSource() {
		return source;
	}

	public Object getTarget() {
		return target;
	}

	public int getPriority() {
		return priority;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setName(description);
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	/** Waits out the job's time in steps of a percent, stopping early when aborted. */
	@Override
	public Integer doInBackground() {
		super.doInBackground();
		long step = Math.max(1, timeout / 100);
		for (int percent = 1; percent <= 100 && !isAborted(); percent++) {
			try {
				Thread.sleep(step);
			} catch (InterruptedException e) {
				setAborted(true);
				break;
			}
			setProgress(percent);
		}
		return isAborted() ? 1 : 0;
	}
}
