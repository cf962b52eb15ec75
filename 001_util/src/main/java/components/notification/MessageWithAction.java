/*
 * Builds a Swing notification card from a title strip, a close button, a wrapping text area and
 * one action button, arranged in a MigLayout grid and tied to the RvNotificationsManager passed
 * in. That manager must be non-null, because the constructor asks it for the close action. The
 * text and title setters go through notifyUpdate, which clears the fixed preferred size and asks
 * the manager to refresh its GUI. After each layout pass, doLayout pins the preferred size again.
 * render switches the close button between the letter X and a 16-pixel icon, depending on where
 * the card is shown.
 */
package components.notification;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.Nullable;

import util.components.RvIconHelper;
import util.orga.RvMessageManager;
import util.text.RvUtilText;

public class MessageWithAction extends JPanel implements IRvNotification
{
	private static final long	serialVersionUID	= -6785104035489165107L;

	private RvNotificationsManager m_manager;

	/**
	 * A value of -1 means no id has been assigned yet.
	 */
	private int					m_id	= -1;

	private JLabel				m_title;
	private JTextArea			m_textPane;

	private static final StandardNotificationType	m_type	= StandardNotificationType.MESSAGEWITHACTION;
	
	private JButton m_btnAction;
	/**
	 * Always refers to this panel. render returns it, and the constructor reads its size.
	 */
	private MessageWithAction	m_message;
	private JButton m_btnExit;
	
	private List<String>		m_tags = new ArrayList<>();
	private JPanel m_panel;

	/**
	 * Create the panel.
	 */
	public MessageWithAction(RvNotificationsManager manager)
	{
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		m_manager = manager;
		m_message = this;

		// Every new card starts with these two tags, before any tags are added by callers.
		m_tags.add("Message");
		m_tags.add("En attente");

		//
		// Layout Informations
		//
		setLayout(new MigLayout("", "[grow][]", "[25px:n][grow][25px:n]"));
		
		m_panel = new JPanel();
		m_panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		m_panel.setOpaque(false);
		add(m_panel, "cell 0 0,growy");
		
		m_panel.setLayout(new MigLayout("ins 1", "[997.00,grow,fill]", "[grow]"));
		
		m_title = new JLabel("NOTIFICATION");
		m_title.setFont(new Font("Tahoma", Font.BOLD, 11));
		m_panel.add(m_title, "cell 0 0,growy");
		
		m_btnExit = new JButton("X");
		add(m_btnExit, "cell 1 0,grow");
		m_btnExit.addActionListener(manager.getExitAction(this));
		
		m_textPane = new JTextArea();
		// A freshly built panel has not been laid out, so its height here is 0 and only the 150px
		// minimum width has effect.
		m_textPane.setMinimumSize(new Dimension(150, (int)m_message.getSize().getHeight()));
		m_textPane.setWrapStyleWord(true);
		m_textPane.setLineWrap(true);
		m_textPane.setText("Default text");
		m_textPane.setOpaque(false);
		add(m_textPane, "cell 0 1 2 1,growx,aligny top");
		
		m_btnAction = new JButton("");
		// setAction adds listeners rather than replacing them, so each call stacks another handler
		// next to this empty one.
		m_btnAction.addActionListener(e -> {});
		m_btnAction.setIcon(new ImageIcon(MessageWithAction.class.getResource("/PROGRAMDATA/RESOURCES/icons/components/subscriptionPanel/localize.png")));
		m_btnAction.setSelectedIcon(new ImageIcon(MessageWithAction.class.getResource("/PROGRAMDATA/RESOURCES/icons/components/subscriptionPanel/localize.png")));
		
		add(m_btnAction, "cell 1 2,growx");
	}

	@Override
	public void setId(int id)
	{
		m_id = id;
	}

	@Override
	public int getId()
	{
		// Any negative stored id, for example setId(-7), is reported as -1.
		if (m_id < 0) { return -1; }
		return m_id;
	}

	@Override
	public StandardNotificationType getType()
	{
		return m_type;
	}

	@Override
	public void setText(String myText)
	{
		m_textPane.setText(myText);
		notifyUpdate();
	}

	@Override
	public void setTitle(String myTitle)
	{
		// The title is cut to 25 characters and then upper-cased, so getTitle returns this altered
		// form rather than the original string.
		myTitle = RvUtilText.shorten(myTitle, 25);
		m_title.setText(myTitle.toUpperCase());
		
		notifyUpdate();
	}
	
	@Override
	public String getTitle()
	{
		return m_title.getText();
	}
	
	/**
	 * Adds an action to the action button; the event source is replaced by this notification.
	 * @param theAction
	 */
	public void setAction(ActionListener theAction)
	{
		// The listener receives this notification as the event source instead of the button.
		ActionListener theNewAction = e -> {
			e.setSource(this);
			theAction.actionPerformed(e);
		};
		
		m_btnAction.addActionListener(theNewAction);
	}

	@Override
	public JPanel render(NotificationsUtil.RenderContext context)
	{
		// There is no default branch, so any other context leaves the close button as it is.
		switch (context)
		{
			case HOVER:
				getExitButton().setText("X");
				getExitButton().setIcon(null);
				
				break;

			case LIST:
				getExitButton().setText("");
				getExitButton().setIcon(RvIconHelper.setImageIcon("icons/components/subscriptionPanel/", "pouby_16.png", 16));
		}

		getPreferredSize();

		return m_message;
		
	}

	@Override
	public void notifyUpdate()
	{
		// Clearing the preferred size lets the next getPreferredSize recompute it from the new
		// text. This happens before updateGUI, so the manager sees the new size.
		setPreferredSize(null);
		m_textPane.revalidate();
		m_textPane.repaint();
		m_manager.updateGUI();
		repaint();
	}

	@Override
	public AbstractButton getExitButton()
	{
		return m_btnExit;
	}
	
	public AbstractButton getActionButton()
	{
		return m_btnAction;
	}
	
	public void setSubscribeTooltip(String text)
	{
		m_btnAction.setToolTipText(text);
	}
	
	public void setButtonText(String text)
	{
		m_btnAction.setText(text);
	}
	
	public void setButtonTextAndIcon(String text, Icon icon)
	{
		m_btnAction.setText(text);
		m_btnAction.setIcon(icon);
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
		// Duplicates are kept. A null array throws NullPointerException.
		for (String s : tags)
			m_tags.add(s);
	}

	@Override
	public void removeTag(String tag)
	{
		m_tags.remove(tag);
	}

	@Override
	public void removeTags(String[] tags)
	{
		// List.remove(Object) drops only the first match, so a tag added twice survives one
		// removal.
		for (String s : tags)
			m_tags.remove(s);
	}
	
	@Override
	public void doLayout()
	{
		super.doLayout();
		// Fixes the size just computed by the layout until notifyUpdate clears it again.
		setPreferredSize(getPreferredSize());
	}

	@Override
	public void hover()
	{
		m_manager.makeNotificationHover(this);
	}

	@Override
	public @Nullable RvMessageManager getMessages()
	{
		return null;
	}

	@Override
	public void addMessage(String string, String sText)
	{
		
	}
}
