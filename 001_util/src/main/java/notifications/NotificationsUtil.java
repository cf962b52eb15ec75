/*
 * Holds the shared enums for rendering contexts and message categories, plus a factory that gets a
 * progress notification from the current app state's manager and sets its title, or returns a
 * log-only NullNotification when there is no app state.
 */
package notifications;

import app.appstate.RvAppState;

import java.util.Objects;

import rv3D.NotNull;

import util.RvTranslation;

public class NotificationsUtil
{
    /**
     * Implements different rendering contexts of the notification panel
     */
    public static enum RenderContext
    {
        HOVER, LIST;
        /**
         * Enum constants are single shared objects, so a width set on HOVER or LIST applies to
         * every user of that context until it is set again; it starts at 300.
         */
        private int m_width = 300;

        public void setWidth(int popupWidth)
        {
            this.m_width = popupWidth;
        }

        public int getWidth()
        {
            return m_width;
        }
    }

    /**
     * Types of messages or logging values.
     */
    public static enum MessType
    {
        ERROR(new RvTranslation("RvMessageManager.ttc.keyerror")),
        WARN(new RvTranslation("RvMessageManager.ttc.keyWarn")),
        INFO(new RvTranslation("RvMessageManager.ttc.keyinfos")),
        DEBUG(new RvTranslation("RvMessageManager.ttc.keyDebug")),
        LOG(new RvTranslation("RvMessageManager.ttc.keyLog"));
        @NotNull private RvTranslation m_trKey;

        MessType(@NotNull RvTranslation trKey)
        {
            m_trKey = Objects.requireNonNull(trKey);
        }

        /**
         * The key is the translated text, so categories in the message manager and counts in the
         * report header, formatted as "2 <key>, ", use the localized word.
         */
        public String getKey()
        {
            return m_trKey.toString();
        }

    }

    @NotNull
    public static IRvNotifProgress createAndAddNotification(@NotNull String sTitle)
    {
        // Delegates with an empty label and zero progress.
        return createAndAddNotification(sTitle, "", 0f);
    }

    /**
     * Create a notification through the notification manager of the current app state and set its
     * title. Without an app state a {@link NullNotification} is returned.
     */
    @NotNull
    public static IRvNotifProgress createAndAddNotification(@NotNull String sTitle, String sLabel, float fProgress)
    {
        RvAppState as = RvAppState.getCurrent();
        if (as == null)
            return new NullNotification();
        RvNotificationsManager notifMan = RvAppState.getCurrent().getNotificationManager();
        // Here null is returned when the app state has no notification manager, unlike the
        // no-app-state case above.
        if (notifMan == null)
            return null;
        // The manager gets label and progress as positional parameters; the cast needs a
        // progress-capable result, otherwise a ClassCastException is thrown.
        IRvNotifProgress notif = (IRvNotifProgress) notifMan.createAndAddNotification(sLabel, fProgress);
        if (sTitle != null)
            notif.setTitle(sTitle);
        return notif;
    }

}
