/*
 * Defines what a notification manager must provide: creating, adding, updating, replacing and
 * deleting notifications, making them pop up, exit actions and GUI refresh, with creation
 * parameters passed as untyped varargs whose meaning each implementation decides. One static
 * helper builds a titled notification through the current app state's manager and makes it pop up.
 * When there is no app state, it returns a console notification instead.
 */
package notifications;

import app.appstate.RvAppState;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscribeNotifs;
import subscriptions.SubscriptionObject;

public abstract class RvNotificationsManager
{

    public abstract ActionListener getExitAction(IRvNotification notif);

    public abstract void updateGUI();

    public abstract IRvNotification addNotification(INotificationFactory notif, Object... params);

    public abstract IRvNotification addNotification(IRvNotification notif);

    public abstract IRvNotification createNotification(Object... params);

    /**
     * Parameters are positional: createNotif below passes (text) or (text, progress), while
     * NotificationsUtil passes (label, progress), so both shapes reach this method.
     */
    public abstract IRvNotification createAndAddNotification(@NotNull Object... params);

    public abstract IRvNotification updateNotification(IRvNotification notif, Object... params);

    public abstract IRvNotification replaceNotification(IRvNotification oldNotif, IRvNotification newNotif);

    public abstract void deleteNotification(IRvNotification notif);

    public abstract void makeNotificationHover(IRvNotification notif);

    public abstract Dimension getNotifWindowSize();

    public abstract void deleteNotification(IRvNotification notif, boolean bAnimate);

    /**
     * Create a global notification with the given text, title and optional progress and let it pop
     * up. Without an app state a console notification is returned.
     */
    @NotNull
    public static IRvNotification createNotif(@Nullable String sText, @Nullable String sTitle, @Nullable Float fProgress)
    {
        RvAppState as = RvAppState.getCurrent();

        // Nulls become empty strings, so neither branch passes a null text or title onward.
        if (sText == null)
            sText = "";
        if (sTitle == null)
            sTitle = "";

        if (as == null)
        {
            // Without an app state nothing is added to a manager, and progress is applied only
            // when one was given.
            ConsoleNotification notif = new ConsoleNotification(false, sTitle, sText);
            if (fProgress != null)
                notif.setPercent(fProgress);
            return notif;
        }

        RvNotificationsManager notifMan = as.getNotificationManager();
        IRvNotification notif;
        // A null progress is not forwarded; the call then carries only the text.
        if (fProgress == null)
            notif = notifMan.createAndAddNotification(sText);
        else
            notif = notifMan.createAndAddNotification(sText, fProgress);
        // The title is set after creation, then hover makes the notification pop up; the console
        // branch above skips hover.
        notif.setTitle(sTitle);
        notif.hover();
        return notif;
    }

    public abstract IRvNotification createNotif(@NotNull SubscribeNotifs not, @NotNull SubscriptionObject done);

    public abstract IRvNotification createNotif(@Nullable String sText, @Nullable String sTitle, @NotNull String sLabel, @NotNull ActionListener listener);

}
