package subscriptions;

import components.notification.SubscriptionNotification;

import main.MySurveyAppState;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import preferences.Translation;

/**
 * Builds the notification shown for an event of the shares (a share created, modified, deleted, to validate,
 * validated or refused), with the actions the user may take on it: take the share or ignore it, validate or refuse
 * it.
 */
public final class PredefinedSubscriptionsNotifications {

	private PredefinedSubscriptionsNotifications() {}

	public static IRvNotification createNotification(MySurveyAppState appState, SubscribeNotifs eType, SubscriptionObject subObj) {
		RvNotificationsManager manager = appState.getNotificationManager();
		SubscriptionNotification notif = new SubscriptionNotification(manager);
		notif.setTitle(Translation.getString("PredefinedSubscriptionsNotifications." + eType.name()));
		notif.setGroupName(subObj.getGroupname());
		notif.setOriginUser(subObj.getOriginUser());
		notif.setComment(subObj.getComment());

		SubscriptionsManager subscriptions = appState.getSubscriptionMan();
		CollaborativeSystemManager collab = appState.getCollaborativeSystemManager();
		ValidationWorkflowManager validation = collab != null ? collab.getValidationWorflowManager() : null;
		switch (eType) {
			case CREATION:
			case SHARE:
			case SHARE_WITH_VALIDATION:
				notif.setActionValidate(e -> done(manager, notif, subscriptions.processAction(subObj, SubscribeAction.SUBSCRIBE)));
				notif.setActionIgnore(e -> done(manager, notif, subscriptions.processAction(subObj, SubscribeAction.IGNORE)));
				break;
			case MODIFICATION:
				notif.setActionValidate(e -> done(manager, notif, subscriptions.processAction(subObj, SubscribeAction.UPDATE)));
				notif.setActionIgnore(e -> done(manager, notif, subscriptions.processAction(subObj, SubscribeAction.IGNORE)));
				break;
			case ASK_FOR_VALIDATION:
				if (validation != null) {
					notif.setActionValidate(e -> {
						validation.validateShare(subObj);
						done(manager, notif, true);
					});
					notif.setActionIgnore(e -> {
						validation.refuseShare(subObj);
						done(manager, notif, true);
					});
				}
				break;
			case VALIDATION:
			case FINALIZE_VALIDATION:
				notif.setActionValidate(e -> {
					subscriptions.acknowledgeValidatedShare(subObj);
					done(manager, notif, true);
				});
				break;
			case REFUSAL:
			case FINALIZE_REFUSAL:
				notif.setActionValidate(e -> {
					subscriptions.handleRefusedShare(subObj);
					done(manager, notif, true);
				});
				break;
			default:
				// deletion and refusal sent: information only
				break;
		}
		return notif;
	}

	/** Removes the notification once its action was done. */
	private static void done(RvNotificationsManager manager, IRvNotification notif, boolean bDone) {
		if (bDone)
			manager.deleteNotification(notif);
	}
}
