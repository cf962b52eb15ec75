/*
 * Wraps an existing progress notification so that progress and text updates also go to a callback
 * supplied by the caller, while every other call goes straight to the wrapped notification.
 * Because getMessages and the message adders forward, the interface defaults that query or report
 * messages work on the wrapped notification's history. A report written through setText, such as
 * the one finish produces, also reaches the callback. Subclasses can override single members and
 * reach the wrapped object through the protected field.
 */
package notifications;

import java.awt.Component;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.swing.AbstractButton;

import notifications.NotificationsUtil.RenderContext;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvProgressBar;
import util.orga.RvMessageManager;

/**
 * This is a notification that delegates everything to an original notification and additionally
 * reports progress and text changes to a callback. Based on this, subclasses can override specific
 * functions as necessary.
 * 
 */
public class SubProgNotif implements IRvNotifProgress
{

    /**
     * Receives every forwarded call; it is set once in the constructor and never null there.
     */
    @NotNull protected IRvNotifProgress m_notifOrig;
    /**
     * Called with (percent, null) from setPercent and with (null, text) from setText, so the null
     * argument shows which kind of update arrived; a null percent given to setPercent arrives as
     * (null, null).
     */
    @NotNull protected BiConsumer<Float, String> m_cbSub;

    public SubProgNotif(@NotNull IRvNotifProgress notif, @NotNull BiConsumer<Float, String> cbSub)
    {
        // requireNonNull throws a NullPointerException at construction, not on the first update.
        m_notifOrig = Objects.requireNonNull(notif);
        m_cbSub = Objects.requireNonNull(cbSub);
    }

    @Override
    public boolean setPercent(@Nullable Float percent)
    {
        // The callback runs before the wrapped notification is updated, so an exception it throws
        // stops the update from reaching it; the returned flag comes from the wrapped
        // notification.
        m_cbSub.accept(percent, null);
        return m_notifOrig.setPercent(percent);
    }

    @Override
    public void setText(String sText)
    {
        m_cbSub.accept(null, sText);
        // The text reaches the wrapped notification through accept(null, text), the same
        // two-argument form the callback gets, not through setText.
        m_notifOrig.accept(null, sText);
    }

    @Override
    public void setId(int id)
    {
        m_notifOrig.setId(id);
    }

    @Override
    public int getId()
    {
        return m_notifOrig.getId();
    }

    @Override
    public INotificationFactory getType()
    {
        return m_notifOrig.getType();
    }

    @Override
    public String getTitle()
    {
        return m_notifOrig.getTitle();
    }

    @Override
    public void setTitle(String sTitle)
    {
        m_notifOrig.setTitle(sTitle);
    }

    @Override
    public List<String> getTags()
    {
        return m_notifOrig.getTags();
    }

    @Override
    public void addTag(String tag)
    {
        m_notifOrig.addTag(tag);
    }

    @Override
    public void addTags(String[] tags)
    {
        m_notifOrig.addTags(tags);
    }

    @Override
    public void removeTag(String tag)
    {
        m_notifOrig.removeTag(tag);
    }

    @Override
    public void removeTags(String[] tags)
    {
        m_notifOrig.removeTags(tags);
    }

    @Override
    public Component render(RenderContext context)
    {
        return m_notifOrig.render(context);
    }

    @Override
    public void notifyUpdate()
    {
        m_notifOrig.notifyUpdate();
    }

    @Override
    public AbstractButton getExitButton()
    {
        return m_notifOrig.getExitButton();
    }

    @Override
    public void hover()
    {
        m_notifOrig.hover();
    }

    @Override
    @Nullable
    public RvMessageManager getMessages()
    {
        // Forwarding the message manager makes the hasErrors, getErrors and clear defaults act on
        // the wrapped history.
        return m_notifOrig.getMessages();
    }

    @Override
    public void addMessage(String sKey, String sText)
    {
        m_notifOrig.addMessage(sKey, sText);
    }

    @Override
    public void addInfo(String sText)
    {
        m_notifOrig.addInfo(sText);
    }

    @Override
    public void addError(String sText)
    {
        // Forwarded directly, so the wrapped notification alone decides how messages are logged
        // and stored; the callback is not told about messages.
        m_notifOrig.addError(sText);
    }

    @Override
    public void addWarning(String sText)
    {
        m_notifOrig.addWarning(sText);
    }

    @Override
    public void addDebug(String sText)
    {
        m_notifOrig.addDebug(sText);
    }

    @Override
    public float getPercent()
    {
        return m_notifOrig.getPercent();
    }

    @Override
    public void clear()
    {
        m_notifOrig.clear();
    }

    @Override
    public void setStartTime()
    {
        // The wrapper keeps no timing of its own, so elapsed time counts from the wrapped
        // notification's start, not from when this wrapper was created.
        m_notifOrig.setStartTime();
    }

    @Override
    public long getStartTime()
    {
        return m_notifOrig.getStartTime();
    }

    @Override
    public long getTimeElapsed()
    {
        return m_notifOrig.getTimeElapsed();
    }

    @Override
    public RvProgressBar getProgressBar()
    {
        return m_notifOrig.getProgressBar();
    }

}
