/*
 * A progress notification made of a title, a wrapping text, an RvProgressBar and a close button.
 * Unlike the other notifications it does not extend JPanel: it builds the panel m_notif and
 * returns it from render. A "Details..." button is created the first time addMessage logs a
 * message; clicking it opens a dialog with every logged message. setPercent shows the bar only for
 * values from 0 up to, but not including, 100. finish hides the bar and shows the Details button
 * only when messages exist. The start time is recorded at construction, and getTimeElapsed is
 * measured from it.
 */
package components.notification;

import inout.DialogResultOfProcess;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.INotificationFactory;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.orga.RvMessageManager;

public class ProgressBarNotification implements IRvNotifProgress
{
	/**
	 * setTitle keeps at most MAX_CHAR_TITLE - 1 characters, that is 64.
	 */
	public static final int MAX_CHAR_TITLE = 65;
    private List<String>                m_tags                    = new ArrayList<>();
    /**
     * Milliseconds from System.currentTimeMillis, set by setStartTime.
     */
    protected long                      m_iStartTime;
    private @NotNull RvNotificationsManager m_manager;
    /**
     * Null until the first addMessage, and null again after clear.
     */
    private @Nullable RvMessageManager    m_messages;

    private JPanel                      m_notif                   = new JPanel();
    private final @NotNull RvProgressBar    m_progressBar;
    private JTextArea                   m_textArea;
    private static final StandardNotificationType m_type                    = StandardNotificationType.PROGRESSBAR;

    private int                         m_id                      = -1;
    private JButton                     m_btnExit;
	/**
	 * Created lazily by addButtonMessages on the first message; null until then.
	 */
	private @Nullable JButton					m_btnMessages;
    /**
     * The underscore placeholder gives the title label some width until setTitle is called.
     */
    private JLabel                      m_title                   = new JLabel("______________________________________");

    public RvNotificationsManager getManager()
    {
    	return m_manager;
    }
    
    @Override
	public @Nullable RvMessageManager getMessages()
    {
    	return m_messages;
    }
    
	public ProgressBarNotification(RvNotificationsManager manager)
    {
        m_manager = manager;
        m_tags.add("Infos");
        Box buttonPanelExit = Box.createHorizontalBox();
        buttonPanelExit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        buttonPanelExit.add(m_title);

        m_notif.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        m_textArea = new JTextArea();
        m_textArea.setLineWrap(true);
        m_textArea.setMinimumSize(new Dimension(300, 0));
        m_textArea.setWrapStyleWord(true);
        m_textArea.setText("Texte par défault");
        m_textArea.setOpaque(false);

        m_progressBar = new RvProgressBar();
        // Column 0 is at least 300 pixels wide and grows; column 1 is a narrow 24-pixel column for
        // the close button and, later, the Details button. The rows are the title, the growing
        // text and the progress bar.
        m_notif.setLayout(new MigLayout("", "[300px:n,grow,fill][24.00]", "[14px][grow][21px]"));

        m_notif.add(buttonPanelExit, "cell 0 0,growx,aligny top");

        m_btnExit = new JButton();
        m_notif.add(m_btnExit, "cell 1 0");
        m_btnExit.addActionListener(manager.getExitAction(this));

        m_notif.add(m_textArea, "cell 0 1,growx");

        m_notif.add(m_progressBar, "cell 0 2,growx,aligny top");
        
        // setStartTime is final, so a subclass cannot override it while this constructor runs.
        setStartTime();
    }

	@Override
	public void setId(int id)
	{
		m_id = id;
	}
	
	@Override
	public int getId()
	{
        return m_id < 0 ? -1 : m_id;
	}

    @Override
    public String getTitle()
    {
        return m_title.getText();
    }
    
	@Override
	public INotificationFactory getType()
	{
		return m_type;
	}

	@Override
	public void setText(@Nullable String myText)
	{
		// A null text is shown as an empty string. Unlike the other notifications, setText and
		// setTitle do not call notifyUpdate.
		if (myText == null)
			myText = "";//$NON-NLS-1$
		
        m_textArea.setText(myText);
    }

    @Override
    public void setTitle(String myTitle)
    {
        if (myTitle.length() > MAX_CHAR_TITLE)
                myTitle = myTitle.substring(0, MAX_CHAR_TITLE - 1);
        m_title.setText(myTitle);
    }

    /**
     * 
     * @param fPercent null or percent (from 0.0 to 100.0)
     */
    @Override
    public boolean setPercent(@Nullable Float fPercent)
    {
    	// A null value changes nothing and returns false; every non-null value returns true.
    	if (fPercent == null)
    		return false;
    	
    	boolean bShow;
    	// A negative value hides the bar but is still passed to setProgress. For example, -1 gives
    	// a hidden bar holding -1, 150 is clamped to 100 and hidden, and 42.5 is shown as 42.5.
    	if (fPercent < 0.0f)
    		bShow = false; // Rien a faire
    	else
    		if (fPercent >= 100.0f)
    		{
    			fPercent = 100.0f;
    			bShow = false;
    		}
    		else
    			bShow = true;
    	
    	m_progressBar.setVisible(bShow);
    	m_progressBar.setProgress(fPercent);
    	
    	return true;
    }
    
    @Override
	public float getPercent()
    {
    	return m_progressBar.getProgress();
    }

    
    @Override
	public void finish()
    {
    	// The interface's default finish runs before this panel-specific cleanup.
    	IRvNotifProgress.super.finish();
    	
    	m_progressBar.setVisible(false);
    	
    	// Details stays hidden when the message list is empty or no messages were ever logged.
    	if (m_btnMessages != null && getMessages() != null)
    	{
    		m_btnMessages.setVisible(!getMessages().isEmpty());
    	}
    }
    
    @Override
	public JPanel render(NotificationsUtil.RenderContext context)
    {
        switch (context)
        {
            case HOVER:
                getExitButton().setText("X");
                getExitButton().setIcon(null);
                
                break;

            case LIST:
                getExitButton().setText("");
                getExitButton()
                    .setIcon(RvIconHelper.setImageIcon("icons/components/subscriptionPanel/", "pouby_16.png", 16));
        }
        
        m_notif.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
                                             BorderFactory.createEmptyBorder(1, 5, 0, 5)));

        m_notif.getPreferredSize();

        // The width is capped 2 pixels under the context width; the height is capped at the
        // panel's current preferred height, so it cannot stretch taller than its content.
        m_notif.setMaximumSize(new Dimension(context.getWidth() - 2, (int)m_notif.getPreferredSize().getHeight()));
        m_notif.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        
        return m_notif;
    }

    @Override
    public void notifyUpdate()
    {
        m_manager.updateGUI();
    }

    @Override
    public AbstractButton getExitButton()
    {
        return m_btnExit;
    }

    @Override
    public List<String> getTags()
    {
        return m_tags;
    }

    @Override
    public void addTag(String tag)
    {
        m_tags.add(tag);
    }

    @Override
    public void addTags(String[] tags)
    {
        // Duplicates are kept; removeTag and removeTags drop only the first match for each string.
        Collections.addAll(m_tags, tags);
    }

    @Override
    public void removeTag(String tag)
    {
        m_tags.remove(tag);
    }

    @Override
    public void removeTags(String[] tags)
    {
        for (String s : tags)
            m_tags.remove(s);
    }

    @Override
    public RvProgressBar getProgressBar()
    {
        return m_progressBar;
    }

    @Override
    public void hover()
    {
        m_manager.makeNotificationHover(this);
    }
    
    @Override
    public void addMessage(String sKey, String sText)
    {
        // The first message creates the manager and the Details button. The later
        // addButtonMessages call then returns false, because the button already exists.
        if (m_messages == null)
        {
            m_messages = new RvMessageManager();
            addButtonMessages();
        }

        m_messages.logMessage(sKey, sText);
    	
        addButtonMessages(); // Ajoute le bouton si besoin
    }
    
    protected boolean addButtonMessages()
    {
    	// Returns true only when it creates the button, so repeated calls add just one button.
    	if (m_btnMessages != null)
    		return false;
    	
		m_btnMessages = new JButton("Details...");
		// The button goes in column 1 of the last row, beside the progress bar.
		m_notif.add(m_btnMessages, "cell 1 2");
		// Ajout de l'evenement
		m_btnMessages.addActionListener(e -> {
			// m_messages is read when the button is clicked, so the dialog lists every message
			// logged up to that moment.
			DialogResultOfProcess dlg = new DialogResultOfProcess(MySurveyAppState.getCurrent().getApplicationFrame(), "Detailed Results", m_title.getText(), m_messages.getAllMessagesAsString()); //NON-NLS
			dlg.setVisible(true);
		});
		
		return true;
    }

    @Override
    public void clear()
    {
        // Drops the messages and hides the Details button; the button object itself is kept.
        m_messages = null;
        
        if (m_btnMessages != null)
        	m_btnMessages.setVisible(false);
    }
    
	@Override
	public final void setStartTime()
	{
		m_iStartTime = System.currentTimeMillis();
	}
	
	@Override
	public long getStartTime()
	{
		return m_iStartTime;
	}
	
	@Override
	public long getTimeElapsed()
	{
		// Milliseconds since construction or the last setStartTime call.
		return System.currentTimeMillis() - m_iStartTime;
	}
}
