/*
 * Each constant builds one kind of notification from an untyped argument list. A caller passes a
 * manager and varargs, and create first runs the constant's own accept check on the argument count
 * and types. Only on a match does it build the notification, cast each argument by its fixed
 * position into the matching setter, and return it. On a mismatch it logs an error and returns
 * null, so callers must handle a null result.
 */
package components.notification;

import java.awt.event.ActionListener;

import notifications.INotificationFactory;
import notifications.RvNotificationsManager;

import util.logging.Rvlog;

public enum StandardNotificationType implements INotificationFactory {
	/**
	 * Expects a String text and then a Number percent; the Number is narrowed with floatValue, so
	 * an Integer 75 becomes 75.0f.
	 */
	PROGRESSBAR {
		@Override
		public ProgressBarNotification create(RvNotificationsManager manager, Object... rest) {
			// accept runs before any cast, so a wrong argument type is logged here instead of
			// raising a ClassCastException.
			if (accept(rest)) {
				ProgressBarNotification myNewNotif = new ProgressBarNotification(manager);
				myNewNotif.setText((String) rest[0]);
				myNewNotif.setPercent(((Number) rest[1]).floatValue());
				return myNewNotif;
			} else {
				Rvlog.logger.error("Bad parameters set in the notification create function");
			}
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			// Both the count and the types must match; a null element fails instanceof, so it is
			// rejected like a wrong type.
			if (rest.length == 2 && (rest[0] instanceof String) && (rest[1] instanceof Number)) {
				return true;
			}
			return false;
		}
	},
	/**
	 * Takes exactly one String, which becomes the message text.
	 */
	MESSAGE() {
		@Override
		public NotifMessage create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				NotifMessage myNewNotif = new NotifMessage(manager);
				myNewNotif.setText((String) rest[0]);
				return myNewNotif;
			} else {
				Rvlog.logger.error("Bad parameters set in the notification create function");
			}
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			if (rest.length == 1 && (rest[0] instanceof String)) {
				return true;
			}
			return false;
		}
	},
	/**
	 * Takes the text and an ActionListener in that order; passing them swapped fails accept.
	 */
	MESSAGEWITHACTION() {
		@Override
		public MessageWithAction create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				MessageWithAction myNewNotif = new MessageWithAction(manager);
				myNewNotif.setText((String) rest[0]);
				myNewNotif.setAction((ActionListener) rest[1]);
				return myNewNotif;
			} else {
				Rvlog.logger.error("Bad parameters set in the notification create function");
			}
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			if (rest.length == 2 && (rest[0] instanceof String) && (rest[1] instanceof ActionListener)) {
				return true;
			}
			return false;
		}
	},
	SUBSCRIPTIONNOTIFICATION() {
		@Override
		public SubscriptionNotification create(RvNotificationsManager manager, Object... rest) {
			if (accept(rest)) {
				SubscriptionNotification myNewNotif = new SubscriptionNotification(manager);
				// Arguments map by position: title, group name, origin user, validate listener,
				// ignore listener, comment.
				myNewNotif.setTitle((String) rest[0]);
				myNewNotif.setGroupName((String) rest[1]);
				myNewNotif.setOriginUser((String) rest[2]);
				myNewNotif.setActionValidate((ActionListener) rest[3]);
				myNewNotif.setActionIgnore((ActionListener) rest[4]);
				myNewNotif.setComment((String) rest[5]);
				return myNewNotif;
			} else {
				Rvlog.logger.error("Bad parameters set in the notification create function");
			}
			return null;
		}

		@Override
		public boolean accept(Object... rest) {
			// Only an array of exactly seven values passes, with Strings at positions 0, 1, 2 and
			// 5 and ActionListeners at 3, 4 and 6; a call with six values is logged and yields
			// null.
			if (rest.length == 7 && (rest[0] instanceof String) && (rest[1] instanceof String)
					&& (rest[2] instanceof String) && (rest[3] instanceof ActionListener)
					&& (rest[4] instanceof ActionListener) && (rest[5] instanceof String)
					&& (rest[6] instanceof ActionListener)) {
				return true;
			}
			return false;
		}
	};
	private static final String BAD_PARAMETERS_SET_IN_THE_NOTIFICATION_CREATE_FUNCTION = "Bad parameters set in the notification create function";
}
