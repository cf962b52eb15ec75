/*
 * Implements the progress notification contract with members that do nothing: setters and message
 * adders discard their input, getters return 0 or null, and nothing is rendered. Because
 * getMessages returns null, the interface defaults that read messages see no history: hasMessages
 * is false, getErrors and the other list getters return new empty lists, and createMessageReport
 * gives its no-tracking text. Callers can pass this object wherever a notification is expected and
 * call it without null checks.
 */
package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import notifications.NotificationsUtil.RenderContext;

import rv3D.Nullable;

import util.components.RvProgressBar;
import util.orga.RvMessageManager;

/**
 * This is a NULL notification. It is for no logging or pop up. It is a null instance in order to
 * avoid any null pointer exceptions
 * 
 */
public class NoNotificationAtAll implements IRvNotifProgress
{

    /**
     * Holds no state, so this one shared instance can serve every caller.
     */
    public static final NoNotificationAtAll NO_NOTIF = new NoNotificationAtAll();

    @Override
    public void setText(@Nullable String sText)
    {
    }

    @Override
    public void addMessage(String sCategory, String sText)
    {
    }

    /**
     * Overridden so the interface default, which writes to Rvlog before storing the message, is
     * not used; errors, warnings, infos and debug text are all dropped.
     */
    @Override
    public void addError(String sText)
    {
    }

    @Override
    public void addWarning(String sText)
    {
    }

    @Override
    public void addInfo(String sText)
    {
    }

    @Override
    public void addDebug(String sText)
    {
    }

    @Override
    public void setId(int id)
    {
    }

    @Override
    public int getId()
    {
        return 0;
    }

    @Override
    public INotificationFactory getType()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public void setTitle(String sTitle)
    {
    }

    /**
     * Returns null, not an empty list, so callers must check before iterating the tags.
     */
    @Override
    public List<String> getTags()
    {
        return null;
    }

    @Override
    public void addTag(String tag)
    {
    }

    @Override
    public void addTags(String[] tags)
    {
    }

    @Override
    public void removeTag(String tag)
    {
    }

    @Override
    public void removeTags(String[] tags)
    {
    }

    @Override
    public Component render(RenderContext context)
    {
        return null;
    }

    @Override
    public void notifyUpdate()
    {
    }

    @Override
    public AbstractButton getExitButton()
    {
        return null;
    }

    @Override
    public void hover()
    {
    }

    @Override
    public boolean setPercent(@Nullable Float percent)
    {
        return false;
    }

    @Override
    public float getPercent()
    {
        return 0;
    }

    @Override
    @Nullable
    public RvMessageManager getMessages()
    {
        return null;
    }

    @Override
    public void clear()
    {
    }

    @Override
    public void setStartTime()
    {
    }

    @Override
    public long getStartTime()
    {
        return 0;
    }

    @Override
    public long getTimeElapsed()
    {
        return 0;
    }

    /**
     * finish and showMessageReport hand this fixed text to setText, which discards it, so
     * finishing this notification has no visible effect.
     */
    @Override
    public String createReportHeader()
    {
        return "createMessageReport: NoNotificationAtAll does NOT keep a history for report!";
    }

    @Override
    public RvProgressBar getProgressBar()
    {
        return null;
    }

}
