/*
 * A Swing panel shows one pending subscription notification, built by the factory's
 * SUBSCRIPTIONNOTIFICATION constant and tied to a RvNotificationsManager. The constructor lays out
 * a header row (title, date, origin user, subscribe, exit and details toggle) above a details
 * panel (group, validate and ignore buttons, read-only comment), which the toggle shows or hides.
 * Setters fill the labels and attach listeners after construction, and only setTitle asks the
 * manager to refresh the GUI. render records whether the panel appears as a hover popup or in a
 * list and restyles the exit button. That recorded context decides whether toggling the details
 * re-hovers the panel.
 */
package components.notification;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtilDate;
import util.orga.RvMessageManager;
import util.text.RvUtilText;

public class SubscriptionNotification extends JPanel implements IRvNotification {
	private static final long serialVersionUID = 7318150672720215839L;

	private static final String ICONS_COMPONENTS_SUBSCRIPTION_PANEL = "icons/components/subscriptionPanel/";
	private static final String INS_0 = "ins 0";
	/**
	 * Starts with the two tags added in the constructor; being a list, it can hold the same tag
	 * more than once.
	 */
	private List<String> m_tags = new ArrayList<>();
	private @NotNull RvNotificationsManager m_manager;
	/**
	 * Stays -1 until an id is assigned through setId.
	 */
	private int m_id = -1;
	private static final StandardNotificationType m_type = StandardNotificationType.SUBSCRIPTIONNOTIFICATION;

	private JLabel m_title;
	private JLabel m_groupeNomDu;
	private JButton m_btnActionValidate;
	private JButton m_btnActionHide;
	private JButton m_btnPoubelle;

	private JTextArea m_commentArea;
	private JLabel m_lbOriginUser;
	private JButton m_btnSubscribe;
	/**
	 * Stays HOVER until render is called; the details toggle reads it on each click.
	 */
	private NotificationsUtil.RenderContext m_context = NotificationsUtil.RenderContext.HOVER;

	/**
	 * Builds the subscription panel: a header with title, date, origin user and
	 * exit button, and a collapsible details panel with group, validate/ignore
	 * buttons and the comment.
	 * @param manager
	 */
	public SubscriptionNotification(@NotNull RvNotificationsManager manager) {
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));

		this.m_manager = manager;
		m_tags.add("Abonnements");
		m_tags.add("En attente");
		// The details toggle swaps these two borders: the thick rounded line marks an expanded
		// panel and the etched one a collapsed panel. The etched border replaces the bevel set
		// just above.
		Border selectedBorder = new LineBorder(new Color(0, 0, 0), 2, true);
		final Border defaultBorder = new EtchedBorder(EtchedBorder.LOWERED, null, null);
		this.setBorder(defaultBorder);
		setLayout(new MigLayout(INS_0, "[grow]", "[][grow]"));
		JPanel panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		add(panel, "cell 0 0,grow");
		// Five columns: icon and subscribe, title and date, origin user, a growing filler, and the
		// narrow column holding exit and details; the title spans columns 1 and 2.
		panel.setLayout(new MigLayout(INS_0, "[48.00][124.00][90.00][grow][:44.00:40px]", "[grow][grow]"));

		JLabel lb_titleIcon = new JLabel();
		lb_titleIcon.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "share_orange", 14));
		panel.add(lb_titleIcon, "cell 0 0,alignx center,growy");

		m_title = new JLabel("Nom de la Publication");
		m_title.setFont(new Font("Tahoma", Font.BOLD, 11));
		panel.add(m_title, "cell 1 0 2 1");

		m_btnPoubelle = new JButton();
		m_btnPoubelle.addActionListener(e -> {
			manager.getExitAction(SubscriptionNotification.this);
		});
		m_btnPoubelle.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "pouby_16.png", 16));
		m_btnPoubelle.setMaximumSize(new Dimension(40, 40));
		// The exit listener is fetched from the manager once here and stays attached; render later
		// changes only this button's text and icon.
		if (m_manager != null) {
			m_btnPoubelle.addActionListener(m_manager.getExitAction(SubscriptionNotification.this));
		}
		panel.add(m_btnPoubelle, "cell 4 0,alignx center,growy");

		JLabel lb_date = new JLabel();

		// The date is read once at construction, so it shows when the panel was built, not when it
		// is viewed.
		String dateStr = RvUtilDate.getDateLongFR();

		m_btnSubscribe = new JButton("");
		m_btnSubscribe.addActionListener(e -> {
			// TODO suscribe action
		});

		m_btnSubscribe.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "import-file.png", 16));
		m_btnSubscribe.setMaximumSize(new Dimension(40, 40));
		m_btnSubscribe.setMargin(new Insets(0, 0, 0, 0));
		panel.add(m_btnSubscribe, "cell 0 1,alignx center");

		lb_date.setText(dateStr);
		panel.setBackground(null);
		panel.add(lb_date, "cell 1 1");

		m_lbOriginUser = new JLabel("Claire Martin");
		panel.add(m_lbOriginUser, "cell 2 1");

		JPanel PanelDetails = new JPanel();

		JToggleButton btn_details = new JToggleButton();
		btn_details.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "infos_16.png", 16));
		btn_details.setMaximumSize(new Dimension(40, 30));
		btn_details.setToolTipText(RvTranslation.getString("SubscriptionsManager.ttc.showOptions"));
		// Shows the details only while the toggle is selected and swaps the border to match. In
		// HOVER context the panel is then passed again to the current application's notification
		// manager as a hover notification; in LIST context nothing more happens.
		btn_details.addActionListener(e -> {
			PanelDetails.setVisible(btn_details.isSelected());
			if (btn_details.isSelected()) {
				setBorder(selectedBorder);
			} else {
				setBorder(defaultBorder);
			}
			if (m_context == NotificationsUtil.RenderContext.HOVER)
				MySurveyAppState.getCurrent().getNotificationManager().makeNotificationHover(SubscriptionNotification.this);
		});
		panel.add(btn_details, "cell 4 1,alignx center");
		// hidemode 1 gives the hidden details panel zero size, so the panel shrinks to the header
		// row when collapsed.
		add(PanelDetails, "hidemode 1,cell 0 1,grow");
		PanelDetails.setLayout(new MigLayout(INS_0, "[grow,fill]", "[][grow,fill]"));

		JPanel panel2 = new JPanel();
		PanelDetails.add(panel2, "cell 0 0,grow");
		panel2.setLayout(new MigLayout(INS_0, "[227.00][grow][::40px][::52.00px,grow]", "[]"));

		m_groupeNomDu = new JLabel("Groupe: /");
		panel2.add(m_groupeNomDu, "cell 0 0");

		m_btnActionHide = new JButton();
		m_btnActionHide.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "deleted.png", 16));

		// TODO add Tooltip invite resume

		m_btnActionValidate = new JButton();
		m_btnActionValidate.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "check.png", 16));
		panel2.add(m_btnActionValidate, "cell 2 0,alignx center");
		panel2.add(m_btnActionHide, "cell 3 0,alignx center");
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		PanelDetails.add(scrollPane, "flowx,cell 0 1,grow");

		m_commentArea = new JTextArea();
		m_commentArea.setWrapStyleWord(true);
		m_commentArea.setLineWrap(true);
		m_commentArea.setText("Comment");
		m_commentArea.setEditable(false);
		m_commentArea.setToolTipText("Comment");
		scrollPane.setViewportView(m_commentArea);
		// A freshly built JButton is not selected, so the details start hidden, matching the
		// unselected toggle.
		PanelDetails.setVisible(m_btnPoubelle.isSelected());
	}

	/**
	 * Sets the title, shortened to 24 characters.
	 */
	@Override
	public void setTitle(String myTitle) {
		// Shortened before display; notifyUpdate then asks the manager to redraw the GUI.
		myTitle = RvUtilText.shorten(myTitle, 24);
		m_title.setText(myTitle);
		notifyUpdate();
	}

	@Override
	public String getTitle() {
		return m_title.getText();
	}

	/**
	 * Sets the displayed group name.
	 * @param name
	 */
	public void setGroupName(String name) {
		// The prefix is added here, so callers pass only the bare name; unlike setTitle, this
		// triggers no GUI refresh.
		m_groupeNomDu.setText("Groupe : " + name);
	}

	public void setOriginUser(String userName) {
		m_lbOriginUser.setText(userName);
	}

	/**
	 * Sets the text of the comment area.
	 * @param content
	 */
	public void setComment(String content) {
		m_commentArea.setText(content);
	}

	/**
	 * Adds the action associated with the validate button.
	 * @param action
	 */
	public void setActionValidate(ActionListener action) {
		// Listeners accumulate: each call adds one more, so setting this twice runs both actions
		// on a click.
		m_btnActionValidate.addActionListener(action);
	}

	/**
	 * A short sentence explaining what the validate button does.
	 * @param text - the resume to set for validate
	 */
	public void setValidateTooltip(String text) {
		m_btnActionValidate.setToolTipText(text);
	}

	public Component getValidateButton() {
		return m_btnActionValidate;
	}

	/**
	 * Adds the action associated with the ignore button.
	 * @param action
	 */
	public void setActionIgnore(ActionListener action) {
		// Accumulates listeners in the same way as setActionValidate.
		m_btnActionHide.addActionListener(action);
	}

	/**
	 * A short sentence explaining what the ignore button does.
	 * @param text - the resume to set for ignore
	 */
	public void setIgnoreTooltip(String text) {
		m_btnActionHide.setToolTipText(text);
	}

	public Component getIgnoreButton() {
		return m_btnActionHide;
	}

	/**
	 * Adds the action associated with the subscribe button.
	 * @param action
	 */
	public void setActionSubscribe(ActionListener action) {
		m_btnSubscribe.addActionListener(action);
	}

	/**
	 * A short sentence explaining what the subscribe button does.
	 * @param text - the resume to set for subscribe
	 */
	public void setSubscribeTooltip(String text) {
		m_btnSubscribe.setToolTipText(text);
	}

	public Component getSubscribeButton() {
		return m_btnSubscribe;
	}

	@Override
	public void setId(int id) {
		m_id = id;
	}

	@Override
	public int getId() {
		return m_id;
	}

	@Override
	public INotificationFactory getType() {
		return m_type;
	}

	/**
	 * Adapts the exit button to the context: a text "X" when hovering, the trash
	 * icon in a list.
	 */
	@Override
	public Component render(NotificationsUtil.RenderContext context) {
		// The context is stored before restyling because the details toggle reads it later.
		m_context = context;
		switch (m_context) {
			case HOVER:
				getExitButton().setText("X");
				getExitButton().setIcon(null);
				break;
			case LIST:
				getExitButton().setText("");
				getExitButton()
						.setIcon(RvIconHelper.setImageIcon(ICONS_COMPONENTS_SUBSCRIPTION_PANEL, "pouby_16.png", 16));

				break;

			default:
				break;
		}
		this.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		this.getPreferredSize();
		// Turning opacity off lets the parent's background show around the panel.
		this.setOpaque(false);

		return this;
	}

	@Override
	public void notifyUpdate() {
		// Uses the manager given at construction.
		m_manager.updateGUI();
	}

	@Override
	public AbstractButton getExitButton() {
		return m_btnPoubelle;
	}

	@Override
	public List<String> getTags() {
		return m_tags;
	}

	@Override
	public void addTag(String tag) {
		m_tags.add(tag);
	}

	@Override
	public void addTags(String[] tags) {
		// Tags are appended in order with no duplicate check.
		for (String tag : tags) {
			m_tags.add(tag);
		}
	}

	@Override
	public void removeTags(String[] tags) {
		for (String tag : tags) {
			// List.remove drops only the first match of each tag, so a tag added twice remains
			// once after one removal; absent tags are ignored.
			m_tags.remove(tag);
		}
	}

	@Override
	public void removeTag(String tag) {
		m_tags.remove(tag);
	}

	@Override
	public void hover() {
		m_manager.makeNotificationHover(this);
	}

	/**
	 * This notification keeps no message manager, so callers get null and must check for it;
	 * addMessage below also ignores its input.
	 */
	@Nullable
	@Override
	public RvMessageManager getMessages() {
		return null;
	}

	@Override
	public void addMessage(String key, String sText) {
	}

	@Override
	public void setText(String sText) {
		// Routes generic text to addInfo instead of setting the title or comment.
		addInfo(sText);

	}
}
