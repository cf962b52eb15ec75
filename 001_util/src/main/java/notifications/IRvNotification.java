package notifications;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import notifications.NotificationsUtil.MessType;
import notifications.NotificationsUtil.RenderContext;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public interface IRvNotification
{

    void setId(int id);

    int getId();

    INotificationFactory getType();

    String getTitle();

    void setTitle(String sTitle);

    void setText(String sText);

    List<String> getTags();

    void addTag(String tag);

    void addTags(String[] tags);

    void removeTag(String tag);

    void removeTags(String[] tags);

    Component render(RenderContext context);

    /**
     * Will trigger an update of the internal GUI. ATTENTION: Needs to be fast, and must not do any
     * work. Only use to refresh or update internal display! Otherwise when adding many
     * notifications are added in a short amtime, the GUI is not accesible anymore!
     */
    void notifyUpdate();

    AbstractButton getExitButton();

    void hover();

    // -------------------------------------------------------------
    // INTERFACES for successful ending notifications
    // -------------------------------------------------------------
    /**
     * Make the notification pop up.
     */
    default void popup()
    {
        hover();
    }

    /**
     * Declare this notification as failed: use the error as title and finish it.
     */
    default void fail(@Nullable String sErrorFinal)
    {
        setTitle(sErrorFinal);
        finish();
    }

    /**
     * Call this when there was ANY calculation, and the result is soem log messages. Will parse the
     * messages to transform the notification accordingly and, if requested, pop it up.
     */
    default void finish(boolean bHover)
    {
        showMessageReport();
        if (bHover)
            hover();
    }

    default void finish()
    {
        // Outside a CLI run a finished notification pops up; in a CLI run it only gets its report
        // text.
        finish(!RvDebug.isCLIRunning());
    }

    /**
     * Shows a log report of all mesages that belong to this notification
     * 
     */
    default void showMessageReport()
    {
        // An empty header (no message manager entries counted) falls back to a fixed completion
        // text, so the text is never left blank.
        String s = createReportHeader();
        if (RvUtil.isNullOrEmpty(s))
            s = "Task Completed";
        setText(s);
    }

    @Nullable
    RvMessageManager getMessages();

    /**
     * Create a short report header from the messages of this notification.
     */
    @Nullable
    default String createReportHeader()
    {
        // Without a message manager there is nothing to count, so null is returned and
        // showMessageReport uses its fallback text.
        if (getMessages() == null)
            return null;
        StringBuilder s = new StringBuilder();

        // A lone message is shown in full instead of a count, e.g. "WARN: disk low" rather than "1
        // warn, ".
        String sSingle = getSingleMessage();
        if (sSingle != null)
            return sSingle;

        // Counts are appended in severity order, each as "<n> <key>, ", e.g. 2 errors and 1 info
        // give "2 error, 1 info, " with the trailing separator kept.
        addMessageCount(s, MessType.ERROR.getKey());
        addMessageCount(s, MessType.WARN.getKey());
        addMessageCount(s, MessType.INFO.getKey());
        return s.toString();

    }

    default String createMessageReport()
    {
        if (getMessages() == null)
            return "No History tracking";
        else
            return getMessages().getAllMessagesAsString();

    }

    /**
     * Returns the message if exactly one error, warning or info message exists, otherwise null.
     */
    @Nullable
    default String getSingleMessage()
    {
        String sMess = null;
        // DEBUG and LOG messages are not considered, so they never block or form the single
        // message.
        MessType[] vTypes = { MessType.ERROR, MessType.WARN, MessType.INFO };
        boolean bFound = false;
        if (getMessages() == null)
            return sMess;
        for (MessType type : vTypes)
        {
            List<String> vMess = getMessages().getMessages(type.getKey());
            if (!vMess.isEmpty())
            {
                // Returns null as soon as a second message turns up, either within one type or
                // across types.
                if (vMess.size() > 1 || bFound)
                    return null;
                else
                {
                    sMess = type.name() + ": " + vMess.get(0);
                    bFound = true;
                }
            }
        }
        return sMess;
    }

    /**
     * Callers must ensure getMessages() is non-null; createReportHeader checks it first.
     */
    default @NotNull void addMessageCount(@NotNull StringBuilder s, String sKey)
    {
        int num = getMessages().numMessages(sKey);
        if (num == 0)
            return;
        s.append(String.format("%d %s, ", num, sKey));
    }

    // -------------------------------------------------------------
    // INTERFACES Messages of notification
    // -------------------------------------------------------------
    /**
     * Add a message to the internal message system.
     */
    void addMessage(@NotNull String sCategory, @NotNull String sText);

    default void addMessage(@NotNull String sKey, @NotNull RvTranslation trText)
    {
        addMessage(sKey, trText.toString());
    }

    default void addError(@NotNull RvTranslation trText)
    {
        addError(trText.toString());
    }

    default void addInfo(@NotNull RvTranslation trText)
    {
        addInfo(trText.toString());
    }

    default void addWarning(@NotNull RvTranslation trText)
    {
        addWarning(trText.toString());
    }

    default void addError(String sText)
    {
        // Text goes to the log as well as into the message list, so it is kept even when the list
        // is absent.
        Rvlog.logger.error(sText);
        addMessage(MessType.ERROR.getKey(), sText);
    }

    default void addWarning(String sText)
    {
        Rvlog.logger.warn(sText);
        addMessage(MessType.WARN.getKey(), sText);
    }

    default void addInfo(String sText)
    {
        Rvlog.logger.info(sText);
        addMessage(MessType.INFO.getKey(), sText);
    }

    default void addDebug(String sText)
    {
        // Debug text is only logged, never stored as a message.
        addLog(MessType.DEBUG, sText);
    }

    default void addLog(MessType eKey, String sText)
    {
        switch (eKey)
        {
            case ERROR:
                Rvlog.logger.error(sText);
                break;
            case WARN:
                Rvlog.logger.warn(sText);
                break;
            case DEBUG:
                Rvlog.logger.debug(sText);
                break;
            // LOG and INFO both go to the info level.
            default:
                Rvlog.logger.info(sText);
                break;
        }
    }

    default void addException(@NotNull Throwable e)
    {
        addException(e.getMessage(), e);
    }

    default void addException(String sError, Throwable e)
    {
        // A null exception message is replaced by a fixed summary so the error text is never
        // "null".
        addError((sError == null ? "No summary:" : sError) + "\n" + "See the error logs for details and stack trace.");
        Rvlog.logger.error(Rvlog.toString(e));
    }

    default List<String> getMessages(@Nullable String sKey)
    {
        // Without a message manager a fresh empty list is returned, so callers can iterate without
        // a null check.
        return getMessages() == null ? new ArrayList<>() : getMessages().getMessages(sKey);
    }

    default List<String> getErrors()
    {
        return getMessages(MessType.ERROR.getKey());
    }

    default List<String> getWarnings()
    {
        return getMessages(MessType.WARN.getKey());
    }

    default List<String> getInfos()
    {
        return getMessages(MessType.INFO.getKey());
    }

    default List<String> getDebugs()
    {
        return getMessages(MessType.DEBUG.getKey());
    }

    default boolean hasMessages()
    {
        // True whenever a message manager exists, even if it holds no messages.
        if (getMessages() != null)
            return true;
        return false;
    }

    default boolean hasMessages(String sKey)
    {
        return getMessages() == null ? false : getMessages().hasMessages(sKey);
    }

    default boolean hasErrors()
    {
        return hasMessages(MessType.ERROR.getKey());
    }

    default boolean hasWarnings()
    {
        return hasMessages(MessType.WARN.getKey());
    }

    default boolean hasInfos()
    {
        return hasMessages(MessType.INFO.getKey());
    }

    default boolean hasDebugs()
    {
        return hasMessages(MessType.DEBUG.getKey());
    }

    /**
     * Clear the internal message list.
     */
    default void clear()
    {
        if (hasMessages())
            getMessages().clear();
    }

}
