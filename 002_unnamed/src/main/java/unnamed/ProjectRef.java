package unnamed;

/** The project an application context works on, with the handler that shares its files. */
public class ProjectRef {

	private Project2 root;
	private final ShareHandler shareHandler;

	public ProjectRef(Project2 root, ShareHandler shareHandler) {
		this.root = root;
		this.shareHandler = shareHandler;
	}

	/** The project referred to, or null when none is open. */
	public Project2 getRoot() {
		return root;
	}

	public void setRoot(Project2 root) {
		this.root = root;
	}

	public ShareHandler getShareHandler() {
		return shareHandler;
	}

	/** The share policy of the project: whether shared files go through validation first. */
	private subscriptions.SubscriptionMode validationMode = subscriptions.SubscriptionMode.DEFAULT;

	public subscriptions.SubscriptionMode getValidationMode() {
		return validationMode;
	}

}
