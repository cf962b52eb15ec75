/*
 * A plain message notification showing a title and wrapping text, with a close button wired
 * through the notifications manager. Although the class extends JPanel, the constructor builds all
 * components inside a separate inner panel, m_message, and render returns that inner panel, so the
 * inner panel is what gets displayed. setText and setTitle update the widgets, then call
 * notifyUpdate, which only asks the manager to refresh. The tag list starts with a single
 * "Message" entry.
 */
package components.notification;

import java.awt.Component;
import java.util.ArrayList;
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

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import util.components.RvIconHelper;
import util.orga.RvMessageManager;

public class NotifMessage extends JPanel implements IRvNotification
{
	private static final long	serialVersionUID	= 2703316629242484504L;

	//Propriétés
	private List<String>		m_tags				= new ArrayList<>();
	private int					m_id				= -1;
	private static final StandardNotificationType m_type				= StandardNotificationType.MESSAGE;

	private JPanel				m_message;
	private JTextArea			m_textArea;
	/**
	 * Created with the field so the constructor can add it to the title box; setTitle replaces its
	 * default text.
	 */
	private JLabel              m_title = new JLabel("Message");
	private RvNotificationsManager 	m_manager;
	private JButton				m_buttonExit;
	private JPanel 				m_panel;

	public NotifMessage(RvNotificationsManager manager)
	{
		// Local alias of this notification, handed to the manager to bind the close action.
		IRvNotification thisNotif = this;

		m_manager = manager;
		m_tags.add("Message");

		//
		//Layout
		//
		m_message = new JPanel();
		m_message.setLayout(new MigLayout("", "[grow]", "[][grow]"));
		
		m_panel = new JPanel();
		m_message.add(m_panel, "cell 0 0,grow");
		m_panel.setLayout(new MigLayout("", "[grow][]", "[]"));
		// Glue after the title pushes the label to the left edge of the etched box.
		Component glue = Box.createHorizontalGlue();

		Box buttonPanelExit = Box.createHorizontalBox();
		m_panel.add(buttonPanelExit, "cell 0 0,grow");
		buttonPanelExit.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		buttonPanelExit.add(m_title);
		buttonPanelExit.add(glue);

		m_buttonExit = new JButton("X");
		m_panel.add(m_buttonExit, "cell 1 0");
		// Closing is delegated to the manager through the action it returns for this notification.
		m_buttonExit.addActionListener(manager.getExitAction(thisNotif));

		m_textArea = new JTextArea();
		m_textArea.setWrapStyleWord(true);
		// The text area fills the second row, which is the row that grows when the panel gets
		// taller.
		m_message.add(m_textArea, "flowx,cell 0 1,grow");
		m_textArea.setLineWrap(true);
		m_textArea.setText("Texte par défaut");
		m_textArea.setOpaque(false);
		// Lays out the inner panel once so it has sizes before it is first rendered.
		m_message.validate();
	}

	@Override
	public void setId(int id)
	{
		m_id = id;
	}

	@Override
	public int getId()
	{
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
		// Caps the text area at the manager's fixed message size before setting the text.
		m_textArea.setMaximumSize(MySurveyNotificationsManager.DIMENSION_OF_MESSAGE_NOTIFICATION);
		m_textArea.setText(myText);
		notifyUpdate();
	}

	@Override
	public void setTitle(String myTitle)
	{
		// Titles over 40 characters are cut to their first 40 and given " ...", so a 45-character
		// title becomes 44 characters.
		if (myTitle.length()> 40) {
			myTitle = myTitle.substring(0, 40)+" ...";
		}
		m_title.setText(myTitle);

		notifyUpdate();
	}

	@Override
	public String getTitle()
	{
		return m_title.getText();
	}

	@Override
	public JPanel render(NotificationsUtil.RenderContext context)
	{
		switch (context)
		{
			// In a hover popup the close button shows a plain "X"; in the list it shows a 16-pixel
			// icon instead.
			case HOVER:
				getExitButton().setText("X");
				getExitButton().setIcon(null);
				
				break;

			case LIST:
				getExitButton().setText("");
				getExitButton().setIcon(RvIconHelper.setImageIcon("icons/components/subscriptionPanel/", "pouby_16.png", 16));
		}
		
		// The border is set again on every render: a raised bevel outside, with 1 pixel of padding
		// on top and 5 pixels on the left and right.
		m_message.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(1, 5, 0, 5)));
		m_message.setAlignmentX(LEFT_ALIGNMENT);
		getPreferredSize();

		return m_message;
	}

	@Override
	public void notifyUpdate()
	{
		// Unlike MessageWithAction, nothing is revalidated here; refreshing is left entirely to
		// the manager.
		m_manager.updateGUI();
	}

	@Override
	public AbstractButton getExitButton()
	{
		return m_buttonExit;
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
		for (String s : tags)
			m_tags.add(s);
	}

	@Override
	public void removeTag(String tag)
	{
		// Removes only the first occurrence, through List.remove(Object).
		m_tags.remove(tag);
	}

	@Override
	public void removeTags(String[] tags)
	{
		for (String s : tags)
			m_tags.remove(s);
	}

	@Override
	public void hover()
	{
		m_manager.makeNotificationHover(this);
	}

	/**
	 * No message manager is kept, so this always returns null.
	 */
	@Override
	public RvMessageManager getMessages()
	{
		return null;
	}

	@Override
	public void addMessage(String string, String sText)
	{
		// Pas de gestion de message ici
	}
}
