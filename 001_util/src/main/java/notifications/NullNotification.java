/*
 * Implements the progress notification contract by writing text to Rvlog instead of showing
 * anything: text, titles and messages are logged, while progress, tags, ids and rendering do
 * nothing or return 0 or null. Every category passed to addMessage is logged at info level, while
 * addError, addWarning and addDebug use their matching levels. Since getMessages returns null,
 * nothing is kept, and interface defaults that read messages find no history.
 */
package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import notifications.NotificationsUtil.RenderContext;

import rv3D.Nullable;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * This is a NULL notification. It only writes to the log and has no pop up. It is a null instance
 * in order to avoid any null pointer exceptions
 * 
 */
public class NullNotification implements IRvNotifProgress
{

    /**
     * Shared instance; NotificationsUtil creates new instances instead, which behave the same
     * because the class holds no state.
     */
    public static final NullNotification NULL = new NullNotification();

    @Override
    public void setText(@Nullable String sText)
    {
        Rvlog.logger.info(sText);
    }

    @Override
    public void addMessage(String sCategory, String sText)
    {
        // The category is dropped, so addMessage with the ERROR key still logs at info level.
        Rvlog.logger.info(sText);
    }

    @Override
    public void addError(String sText)
    {
        Rvlog.logger.error(sText);
    }

    @Override
    public void addWarning(String sText)
    {
        Rvlog.logger.warn(sText);
    }

    @Override
    public void addInfo(String sText)
    {
        Rvlog.logger.info(sText);
    }

    @Override
    public void addDebug(String sText)
    {
        Rvlog.logger.debug(sText);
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
        // Titles are only logged at info, so an error text given to the default fail lands here
        // and is logged at info, not at error level.
        Rvlog.logger.info(sTitle);
    }

    @Override
    public List<String> getTags()
    {
        // Returns null, not an empty list, so callers must check before iterating.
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
        // Returning null makes defaults such as hasErrors return false and getErrors return a new
        // empty list, even right after addError was called.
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

    @Override
    public String createReportHeader()
    {
        // finish passes this text to setText, which logs it at info, so each finished
        // NullNotification writes this line to the log.
        return "createMessageReport: NULL notification does NOT keep a history for report!";
    }

    @Override
    public RvProgressBar getProgressBar()
    {
        return null;
    }

}
