/*
 * Deprecated factory: accept checks arguments, create builds a notification for a manager.
 */
package notifications;

@Deprecated
public interface INotificationFactory {
    
    @Deprecated
    IRvNotification create(RvNotificationsManager manager, Object... args);
    @Deprecated
    boolean accept(Object... args);
}
