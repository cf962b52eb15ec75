/*
 * Implements progress notification for a console. Text, titles and messages go to the logger, and
 * percentages are drawn as a text progress bar on standard output. When built with history,
 * messages are kept in an RvMessageManager instead of being logged, and hover can print them as a
 * report; without history, m_messages stays null. Tags, ids, rendering and the exit button are not
 * supported, so those methods do nothing or return null, zero or an empty title.
 */
package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import rv3D.Nullable;

import util.RvDebug;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class ConsoleNotification implements IRvNotifProgress {
    
    @Nullable
    protected final RvMessageManager m_messages;
    
    protected long m_iStartTime;
    
    float m_fPercent;

    protected StringBuilder m_progressBar = new StringBuilder();
    
    public ConsoleNotification() { this(false); }

    public ConsoleNotification(boolean bHistory) { this(bHistory, null); }

    public ConsoleNotification(boolean bHistory, @Nullable String sTitle) { this(bHistory, sTitle, null); }

    public ConsoleNotification(boolean bHistory, @Nullable String sTitle, @Nullable String sText) {
        
        // A null manager is what trackHistory later reads as no history.
        m_messages = bHistory ? new RvMessageManager() : null;
        
        if (sTitle != null) Rvlog.logger.info("New console notif: {}", sTitle);
        if (! RvUtil.isNullOrEmpty(sText))Rvlog.logger.info(sText);
        setStartTime();
    }

    @Override
    public void setText(@Nullable String sText) {
               
        // Text is logged only while the command-line runner is not active.
        if(!RvDebug.isCLIRunning()) {
            Rvlog.logger.info(sText);
        }
    }
    
    @Override
    public void addMessage(String sKey, String sText) {
        
        if(trackHistory()) {
            m_messages.logMessage(sKey, sText);
        }
        else {
            Rvlog.logger.info("{} : {}", sKey, sText);
        }
    }
    
    
    @Override
    public void setId(int id) {
        // Do nothing
    }
    
    @Override
    public int getId() {
        return 0;
    }

    @Override
    public INotificationFactory getType() {
        return null;
    }
    
    @Override
    public String getTitle() {
        return "";
    }
    
    @Override
    public void setTitle(String sTitle) {      
            Rvlog.logger.info(sTitle);
    }
    
    @Override
    public List<String> getTags() {
        return null;
    }
    
    @Override
    public void addTag(String tag) {
        // NOOP
    }

    @Override
    public void addTags(String[] tags) {
        // Do nothing
    }

    @Override
    public void removeTag(String tag) {
        // NOOP
    }

    @Override
    public void removeTags(String[] tags) {
        // Do nothing.
    }

    @Override
    public Component render(NotificationsUtil.RenderContext context) {
        return null;
    }

    @Override
    public void notifyUpdate() {
        // NOOP
    }

    @Override
    public AbstractButton getExitButton() {
        return null;
    }

    @Override
    public void hover() {
        
        if (hasMessages()) {
            System.out.print("Detailed Report:\n" + getMessages().getAllMessagesAsString());
        }
    }

    @Override
    public void clear() {
        if(trackHistory()) {
            m_messages.clear();
        }
    }

    private boolean trackHistory() {
        if(m_messages != null) return true;
        else return false;
    }

    @Override
    public boolean setPercent(Float percent) {
        // Negative values are rejected, which is how finish's -1 ends progress without printing a
        // bar. Values above 100 are clamped, so 130 is stored and drawn as 100. The Float is
        // unboxed here, so it must not be null.
        if(percent >= 0f) {
            m_fPercent = Math.min(100f, percent);
            ConsoleNotification.printProgressBar(m_fPercent, 100);
            return true;
        }
        return false;          
    }
    
    public static void printProgressBar(float current, int total) {
        
        int progressBarWidth = 50;       
        // The bar is 50 characters wide; for current 37.5 of 100, progress is (int) 18.75 = 18
        // filled cells and the printed percent is 37.
        int progress = (int)((current / (double)total) * progressBarWidth);
        
        StringBuilder progressBar = new StringBuilder();
        // The leading carriage return moves the cursor to the start of the line, so each call
        // redraws the bar over the previous one.
        progressBar.append("\r Progress [");
        
        for (int i = 0; i < progressBarWidth; i++) {
            
            if (i < progress) {
                progressBar.append("#");
                
            } else {
                progressBar.append(" ");
            }
        }
        
        progressBar.append("] ");
        int percent = (int)((current / (double)total) * 100);
        progressBar.append(percent).append("%");     
        System.out.print(progressBar.toString());
        
        // A newline is printed only once the bar reaches total, which leaves the finished bar on
        // its own line.
        if (current == total) {
            System.out.println(); 
        }
    }

    @Override
    public float getPercent() {
        return m_fPercent; 
    }

    @Override
    /** @return may be null if there are no messages! */
    @Nullable
    public RvMessageManager getMessages() {
        return m_messages;
    }

    @Override
    public final void setStartTime() {
        m_iStartTime = System.currentTimeMillis();
    }
    
    @Override
    public long getStartTime() {
        return m_iStartTime;
    }
    
    @Override
    public long getTimeElapsed() {
        return System.currentTimeMillis() - m_iStartTime;
    }

    @Override
    public RvProgressBar getProgressBar() {
        return null;
    }    
}
