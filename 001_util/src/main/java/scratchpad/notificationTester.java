/*
 * Runs a small Swing window that acts as a notification manager, with a bell button and an ADD
 * button that creates a sample text notification. Notifications are stored in a map keyed by id
 * and iterated from the highest id down. Adding, deleting and updating all change that map, record
 * unseen ids and set the alert flag that drives the bell icon's blinking, then call updateGUI.
 * updateGUI rebuilds the list popup only while it is open. The list popup is rebuilt from scratch
 * on every update. A single hover popup may show one notification, but only while the list popup
 * is closed.
 */
package scratchpad;

import components.notification.MySurveyNotificationsManager;
import components.notification.StandardNotificationType;
import components.panelStatus.MainStatusPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import subscriptions.SubscribeNotifs;
import subscriptions.SubscriptionObject;

import util.logging.Rvlog;

import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;

@Deprecated
public class notificationTester extends RvNotificationsManager {

	private JPanel contentPane;

	/**
	 * Background given to unseen notification panels on the "lit" half of each blink cycle in
	 * makeNotifBlink.
	 */
	private static final Color BLINKING_COLOR = new Color(159, 204, 255);
	/**
	 * The delay between two blinks of the notification button
	 */
	private static final double TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON = 5 * 10e7;

	/**
	 * Evaluates to 200,000,000 and is used as the delay between notification background toggles.
	 */
	private static final double TIME_BETWEEN_NOTIFICATIONS_BLINKING = 2  * 10e7;

	private static volatile MySurveyNotificationsManager instance = null;

	/**
	 * makeNotifBlink reschedules itself while its counter is at most this value, so counts 0
	 * through 5 give six reschedules before blinking stops.
	 */
	private static final int COUNTDOWN_FOR_NOTIF_BLINK = 5;

	private static final int SPACE_BETWEEN_NOTIFICATIONS = 2;

	/**
	 * When showing the "lit up" icon
	 */
	private static final ImageIcon NOTIFICATION_ALLUME = new ImageIcon( MySurveyNotificationsManager.class
			.getResource( "/PROGRAMDATA/RESOURCES/icons/notifications/notif_allume_32.png" ) );

	/**
	 * When showing the "switched off" icon
	 */
	private static final ImageIcon NOTIFICATION_ETEINT = new ImageIcon( MySurveyNotificationsManager.class
			.getResource( "/PROGRAMDATA/RESOURCES/icons/notifications/notif_eteint_32.png" ) );

	/**
	 * Used as the bell button's maximum size: 40 pixels wide with unbounded height.
	 */
	public static final Dimension DIMENSION_OF_BTN_NORMAL = new Dimension( 40, Integer.MAX_VALUE );

	public static Dimension DIMENSION_OF_MESSAGE_NOTIFICATION = new Dimension( Integer.MAX_VALUE, 250 );

	public static final int MARGIN_FOR_EXIT_BUTTON_FOR_MULILINE_TEXT = 35;


	/**
	 * Static, so ids are unique across every manager instance in the JVM; generated ids start at 0
	 * and only increase.
	 */
	static final AtomicInteger	s_nextId			= new AtomicInteger( 0 );


	/**
	 * Reverse key order puts higher ids first, so generated notifications are listed newest on
	 * top; replacing an existing key keeps its position.
	 */
	private final Map<Integer, IRvNotification> allNotificationsList = new TreeMap<>( Collections.reverseOrder() );
	private final AtomicBoolean m_isThereNewNotification = new AtomicBoolean( false );
	
	private final JButton btnAdd;

	private final int SCREEN_RATIO_HEIGHT = 3;
	private final int SCREEN_RATIO_WIDTH = 8;

	private final Runnable m_isButtonBlinkingRunnable = this::makeButtonBlink;

	private final Runnable m_isNotifBlinkingRunnable = this::makeNotifBlink;

	private Dimension m_screenSize = new Dimension();

	/**
	 * Static and rewritten by every NotificationPopup constructor and by extractedWindowSize, so
	 * all instances share the latest computed size.
	 */
	private static Dimension m_notifWindowSize;

	/**
	 * Null whenever the list popup is closed; togglePopup and finishPopup rely on this to decide
	 * whether to open or close.
	 */
	private NotificationPopup m_notifList = null;

	/**
	 * At most one hover popup is kept; any earlier one is hidden before a new one is stored here.
	 */
	private Popup m_hoveringNotification = null;

	private Object m_mainStatusPanel;

	/**
	 * Ids added but not yet blinked; kept free of duplicates by addNotification and emptied when
	 * blinking ends.
	 */
	private ArrayList<Integer> unseenNotificationList = new ArrayList<>();

	/**
	 * "-" means no filter; any other value shows only notifications that carry a tag equal to it.
	 */
	private String m_currentFilter = "-";

	private boolean m_isNotifLightedUp = false;

	private int m_countdownForBlink = 0;

	private RvNotificationsManager that;

	public JFrame myWindow;


	private JButton btnAdd_1;



	/**
	 * Shared by every popup's panel: updatePopup sets it, and the panel's next doLayout consumes
	 * it to close and reopen the popup.
	 */
	private boolean m_needUpdate = false;
	/**
	 * Create the frame.
	 */
	public notificationTester() {
		
			// Kept so the anonymous listeners below can call the manager methods on this instance.
			that = this;
	
		myWindow = new JFrame();
		myWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		myWindow.setBounds(100, 100, 450, 300);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		myWindow.setContentPane(contentPane);
		contentPane.setLayout(new MigLayout("", "[grow,fill]", "[grow][fill]"));
		
		btnAdd = new JButton();
		btnAdd.setMaximumSize(DIMENSION_OF_BTN_NORMAL);

		// The alert flag is still false here, so this only sets the "switched off" icon before any
		// notification exists.
		updateNotificationButton();

		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(isThereANewNotification()) {
					// setNotificationAlert(false) on the next line refreshes the icon again, so
					// the button ends in the "switched off" state after a click.
					updateNotificationButton();
				}
				setNotificationAlert(false);
				togglePopup();
			}
		});
        

		contentPane.add(btnAdd, "flowx,cell 0 1");
		

		btnAdd_1 = new JButton("ADD");
		btnAdd_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The first StandardNotificationType that accepts this text and listener builds
				// the notification; addNotification then stores it and lights the bell.
				that.createAndAddNotification(
						"Hello! I m realy bored because thoses bugs are so much annoying. I mean, iwas just trying to solve the problem quickly, but this shit makes resistance. FFS I want to find a solution so badly. Please help.",
						new ActionListener(){
					
							@Override
							public void actionPerformed(ActionEvent e) {
								
							}
						});
			}
		});
		contentPane.add(btnAdd_1, "cell 0 1");

		m_screenSize.setSize( Toolkit.getDefaultToolkit().getScreenSize() );
		// The button has not been laid out yet, so its width is 0 and the screen ratio decides the
		// width. For example, a 1920x1080 screen gives 240x360.
		extractedWindowSize();

	}

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					notificationTester frame = new notificationTester();
					frame.myWindow.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Width is the larger of the bell width and one eighth of the screen width; height is one
	 * third of the screen height.
	 */
	private void extractedWindowSize() {
		m_notifWindowSize = new Dimension(
				Math.max( (int) btnAdd.getSize().getWidth(),
						(int) m_screenSize.getWidth() / SCREEN_RATIO_WIDTH ),
				(int) m_screenSize.getHeight() / SCREEN_RATIO_HEIGHT );
	}

	/**
	 * Each call builds a fresh popup, which computes its size, builds its components and shows
	 * itself through updatePopup.
	 */
	private synchronized NotificationPopup popupFactory() {
		return new NotificationPopup();
	}

	public JButton getNotifButton(){return btnAdd;}


	/**
	 * Holds the widgets of one opening of the notification list: a scrollable vertical box of
	 * rendered notifications above a toolbar with a tag filter and a "Clear all" button.
	 */
	public class NotificationPopup {

		private Box m_notifPanel; // Notifications are added to this box
		private Popup m_notificationsListPopup;
		public JScrollPane m_notifScrollPane;

		/* used for the filter */

		private Box m_notificationUI;
		private Box m_notificationsToolBar;
		private JComboBox<String> m_filters;
		private final Set<String> m_filterSet = new TreeSet<>();
		
		NotificationPopup() {
			

			m_screenSize.setSize( Toolkit.getDefaultToolkit().getScreenSize() ); // screen size is used
			m_notifWindowSize = new Dimension(
					Math.max( (int) btnAdd.getSize().getWidth(),                                                              // to render
							(int) m_screenSize.getWidth() / SCREEN_RATIO_WIDTH ),                                               // all the
							(int) m_screenSize.getHeight() / SCREEN_RATIO_HEIGHT );                                             // notifications


			m_notifPanel = Box.createVerticalBox(); // Each notification will be a child
			// Replaces the box created above. When m_needUpdate is set, doLayout closes this
			// popup, lays out, and opens a new NotificationPopup through togglePopup. It then
			// reruns updatePopup on this enclosing popup, whose hidden Popup is not shown again.
			// The final layout pass clears the flag.
			m_notifPanel = new Box( BoxLayout.Y_AXIS ) {

				@Override
				public void doLayout() {

					System.out.println( "======================" );
					System.out.println( "Start layout" );



					// NB : getMinimumSize(), getPreferredSize() and getMaximumSize() allow to set the size that the component should have, either during the layout of this element
					// or during the setting up of the layout of another item (this item, for example).

					if (m_needUpdate) {
						m_needUpdate = false;

						finishPopup();

						super.doLayout();

						togglePopup();

						NotificationPopup.this.updatePopup( m_currentFilter );
					}

					super.doLayout();

					m_needUpdate = false;
					System.out.println( "End layout" );
				}
			};
			m_notifPanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
			m_notifScrollPane = new JScrollPane( m_notifPanel );
			m_notifScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
			m_notifScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

			m_notifScrollPane.setPreferredSize( getNotifWindowSize() );

			// The glue absorbs spare height so that a short list stays packed at the top.
			m_notifPanel.add( Box.createVerticalGlue() ); // If there is no notification, it ll be drown up

			m_notificationUI = Box.createVerticalBox();

			m_notificationsToolBar = Box.createHorizontalBox();
			m_notificationsToolBar.setBorder( BorderFactory.createLineBorder( Color.BLACK ) );

			JButton btn_clear = new JButton( "Clear all" );
			btn_clear.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed( ActionEvent e ) {
					// Only the stored notifications and the filter choices are dropped here.
					// updateGUI then rebuilds the popup, which re-adds the "-" and "New" choices.
					allNotificationsList.clear();
					m_filterSet.clear();
					m_filters.setModel( new DefaultComboBoxModel<>() );
					m_notifPanel.removeAll();

					updateGUI();
				}
			});

			m_filterSet.add( "-" );
			m_filterSet.add( "New" );

			String[] arrTmp = new String[m_filterSet.size()];
			m_filterSet.toArray( arrTmp );

			m_filters = new JComboBox<>( arrTmp );
			// The editor is editable, so a typed value becomes the current filter as well as a
			// selected one.
			m_filters.setEditable( true );
			m_filters.setEditor( new BasicComboBoxEditor() );
			m_filters.addActionListener( new ActionListener() {

				@Override
				public void actionPerformed( ActionEvent e ) {

					// Every action event, whether a selection or an edit, stores the new filter
					// and rebuilds the list with it.
					m_currentFilter = m_filters.getSelectedItem().toString();

					if ("comboBoxChanged".equals( e.getActionCommand() )) {

						System.out.println( m_currentFilter );
					}
					updateGUI();
				}
			});

			m_notificationsToolBar.add( m_filters );
			m_notificationsToolBar.add( Box.createHorizontalGlue() );
			m_notificationsToolBar.add( btn_clear );

			m_notificationUI.add( m_notifScrollPane );
			m_notificationUI.add( m_notificationsToolBar );

			// Builds the contents and shows the popup for the first time. It needs the bell to be
			// on screen, because it reads the bell's screen location.
			updatePopup( m_currentFilter );
		}

		/**
		 * Rebuilds the whole list on every call: it clears the panel and the tag set, re-renders
		 * each notification that passes the filter, sizes the renderers to the viewport width, and
		 * refreshes the filter choices.
		 */
		void updatePopup(String filterToApply) {

			// (1) Create the notification to display

			m_notifPanel.removeAll();

			m_filterSet.clear();

			// Aligns the popup's right edge with the bell's right edge. For example, a bell at
			// screen x 1000 with width 40 and a 240-wide scroll pane gives x = 800.
			int x = (int) btnAdd.getLocationOnScreen().getX() + btnAdd.getWidth()
					- (int) m_notifScrollPane.getPreferredSize().getWidth();

			// Places the scroll area and the toolbar above the bell. For example, bell y 900,
			// window height 360 and toolbar height 25 give y = 515.
			int y = (int) ((int) btnAdd.getLocationOnScreen().getY() - (int) getNotifWindowSize().getHeight()
					- m_notificationsToolBar.getPreferredSize().getHeight());

			// The Popup is created and shown only once per NotificationPopup; later calls only
			// refill its components.
			if (m_notificationsListPopup == null) {
				PopupFactory factory = PopupFactory.getSharedInstance();
				m_notificationsListPopup = factory.getPopup( btnAdd, m_notificationUI, x, y );
				m_notificationsListPopup.show();
			}

			ArrayList<Component> allRenderers = new ArrayList<>( allNotificationsList.size() );

			// Main way to display notifications
			for (Map.Entry<Integer, IRvNotification> entry : allNotificationsList.entrySet()) {

				IRvNotification notification = entry.getValue();

				// Tags are collected before filtering, so the combo offers every tag, including
				// those of hidden notifications.
				extractTags( notification );

				if (!("-".equals( filterToApply ))) {

					// "New" gets no special handling: it matches only notifications that carry a
					// "New" tag. The test compares against m_currentFilter, not the parameter.
					if (!isShowedByCurrentFilterTag( notification )) continue;
				}

				// After removeAll the count is 0, so no strut goes above the first notification.
				if (m_notifPanel.getComponentCount() > 0) m_notifPanel.add( Box.createVerticalStrut( SPACE_BETWEEN_NOTIFICATIONS ) );

				Component render = entry.getValue().render( NotificationsUtil.RenderContext.LIST );
				m_notifPanel.add( render );

				allRenderers.add( render );
			}

			m_notifPanel.add( Box.createVerticalGlue() );

			final int popupWidth = (int) m_notifScrollPane.getViewport().getExtentSize().getWidth();

			System.out.println( "Width " + popupWidth );

			// Sets the shared LIST render width, so that notifications rendered in list form size
			// themselves to the visible viewport.
			NotificationsUtil.RenderContext.LIST.setWidth( popupWidth );

			m_notifPanel.setPreferredSize( new Dimension( popupWidth, 100 ) );

			int preferredHeight = 0;
			for (Component entry : allRenderers) {

				entry.getPreferredSize();

				// Capping the height at the preferred height stops the vertical BoxLayout from
				// stretching the renderers into spare space.
				entry.setMaximumSize( new Dimension( popupWidth, (int) entry.getPreferredSize()
						.getHeight() ) );

				preferredHeight += entry.getPreferredSize().getHeight();

				System.out.println( popupWidth + " // " + m_notifPanel.getWidth() );

				System.out.println( preferredHeight );
			}

			// The summed height counts only the renderers, not the struts or the glue, and sets
			// the scrollable height of the panel.
			m_notifPanel.setPreferredSize( new Dimension( popupWidth, preferredHeight ) );

			m_filterSet.add( "-" );
			m_filterSet.add( "New" );

			String[] arrTmp = new String[m_filterSet.size()];
			m_filterSet.toArray( arrTmp );

			m_filters.setModel( new DefaultComboBoxModel<>( arrTmp ) );
			m_filters.setEditable( true );

			// Keeps the combo showing the active filter after its model has been replaced.
			m_filters.setSelectedItem( m_currentFilter );

			// Consumed by the panel's doLayout override, which reopens the popup with the rebuilt
			// contents.
			m_needUpdate = true;
		}

		private void extractTags( IRvNotification notification ) {

			List<String> notificationTags = notification.getTags();

			for (String s : notificationTags) {

				m_filterSet.add( s );
			}
		}

		private boolean isShowedByCurrentFilterTag( IRvNotification notification ) {

			for (String s : notification.getTags()) {

				if (s.equals( m_currentFilter )) return true;
			}

			return false;
		}

		/**
		 * Do a sub-list auto-completion with the @param term
		 * 
		 * @param term
		 */
		private void doAutoCompletion( String term ) {}
	}



	/**
	 * Returns a listener that deletes the given notification. See deleteNotification for the case
	 * where a hover popup is open.
	 */
	@Override
	public ActionListener getExitAction(IRvNotification thisNotif) {
		ActionListener m_exitAction = new ActionListener() {

			@Override
			public void actionPerformed( ActionEvent e ) {

				deleteNotification( thisNotif );
			}
		};
		return m_exitAction;
	}

	@Override
	public void makeNotificationHover( IRvNotification newNotification ) {

		// No hover popup is shown while the list popup is open.
		if (m_notifList != null) return;

		if (m_hoveringNotification != null) {
			// others hovering popup may exist, so only one must displayed,
			// the older hide process should be aborted

			m_hoveringNotification.hide();
			m_hoveringNotification = null;
		}

		JFrame applicationFrame = MySurveyAppState.getCurrent().getApplicationFrame();

		// The hover render uses the notification window width, so the popup and its contents
		// match.
		NotificationsUtil.RenderContext.HOVER.setWidth( (int) getNotifWindowSize().getWidth() );

		Component renderedNotif = newNotification
				.render( NotificationsUtil.RenderContext.HOVER );

		PopupFactory factory = PopupFactory.getSharedInstance();

		final int width = (int) m_notifWindowSize.getWidth();

		renderedNotif.getPreferredSize();
		btnAdd.getPreferredSize();

		// The popup's right edge lines up with the bell's right edge, relative to the application
		// frame's screen position.
		int x = (int) (applicationFrame.getLocationOnScreen().getX() + btnAdd.getLocation().getX()
				+ btnAdd.getWidth() - width);

		// Raises the popup above the bottom of the frame by the notification's height plus twice
		// the bell's preferred height.
		int y = (int) (applicationFrame.getLocationOnScreen().getY() + applicationFrame.getHeight()
				- (int) renderedNotif.getPreferredSize().getHeight() - 2.0 * btnAdd.getPreferredSize()
				.getHeight()); // the popup appear at the good position on the screen

		Box disposableContainer = Box.createVerticalBox();
		disposableContainer.add( renderedNotif );
		// Fixes the width and keeps the height between 15 and 200 pixels, while the preferred
		// height follows the rendered notification.
		disposableContainer.setMinimumSize( new Dimension( width, 15 ) );
		disposableContainer.setMaximumSize( new Dimension( width, 200 ) );

		Dimension dim = disposableContainer.getPreferredSize();
		disposableContainer.setPreferredSize(new Dimension(width,dim.height));

		m_hoveringNotification = factory.getPopup( null, disposableContainer, x, y );
		m_hoveringNotification.show();
	}





	/**
	 * Hides and drops the list popup, so the next toggle builds a new NotificationPopup instead of
	 * reusing this one.
	 */
	private synchronized void finishPopup() {

		if (m_notifList != null) {
			m_notifList.m_notificationsListPopup.hide();
			m_notifList = null;
		}
	}
	private synchronized void togglePopup() {

		// An open list is closed. Otherwise any hover popup is hidden first, so that only one
		// popup shows at a time.
		if (m_notifList != null) finishPopup();
		else { // Create a popup and add it to the panel

			if (m_hoveringNotification != null) {
				// others hovering popup may exist, so only one must displayed,
				// the older hide process should be aborted

				m_hoveringNotification.hide();
				m_hoveringNotification = null;
			}

			m_notifList = popupFactory();

		}
	}

	/**
	 * Give the next notification id
	 *
	 * @return the next notification id
	 */
	private static int generateId() {
		return s_nextId.getAndIncrement();
	}

	public void getNotificationById( int id ) {
		allNotificationsList.get( id );
	}

	public void initialize( MainStatusPanel mainStatusPanel ) {

		// Checked only when assertions are enabled; a null panel would otherwise fail at
		// addMouseListener.
		assert mainStatusPanel != null;

		m_mainStatusPanel = mainStatusPanel;

		// A press anywhere on the status panel closes an open notification list.
		mainStatusPanel.addMouseListener( new MouseAdapter() {

			@Override
			public void mousePressed( MouseEvent e ) {
				if (m_notifList != null) finishPopup();
			}
		});

	}

	public void initPanels( ArrayList<RvPanel> panels ) {

		// One listener is shared by all the given panels; a mouse press on any of them closes the
		// list popup.
		RvPanelListener listener = ( e ) -> {

			final RvPanelEvent.EventType type = e.getType();
			if (type == RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED) {

				finishPopup();
			}
		};

		for (RvPanel panel : panels) {

			panel.addListener( listener );

		}

	}

	/**
	 * Updates the gui and variables after a modification/addition of notification
	 *
	 */
	@Override
	public IRvNotification addNotification(IRvNotification notif) {
		// A null argument skips storing and the alert, but still refreshes the GUI and returns
		// null.
		if (notif!=null) {
			
			// A negative id means "not yet assigned" and gets the next generated id. Any other id
			// is kept, so an existing entry can be replaced.
			if(notif.getId()<0) {
				final int id = generateId();				
				notif.setId(id);
			}
			
			// Replacing under the same key keeps the notification's position in the
			// reverse-ordered list.
			if(allNotificationsList.containsKey(notif.getId())) {
				allNotificationsList.replace(notif.getId(), notif);
			} else {
				notif.render(NotificationsUtil.RenderContext.LIST)
						.setMinimumSize(notif.render(NotificationsUtil.RenderContext.LIST).getMinimumSize());
					
				allNotificationsList.put(notif.getId(), notif);
			}
			// Checked first so an id is never listed twice. Raising the alert then lights the bell
			// and starts the blink chain if none is pending.
			if(!unseenNotificationList.contains(notif.getId())) unseenNotificationList.add(notif.getId());
			setNotificationAlert(true);
		}
		
		
		
		updateGUI();
		return notif;
	}

	@Override
	public void deleteNotification(IRvNotification notification) {
		// While a hover popup is open, this call only hides it and returns; the notification stays
		// stored.
		if (m_hoveringNotification != null) {
			// others hovering popup may exist, so only one must displayed,
			// the older hide process should be aborted
			m_hoveringNotification.hide();
			m_hoveringNotification = null;
			return;
		}
		allNotificationsList.remove(notification.getId());
		if (unseenNotificationList.contains(notification.getId())) {
			// Looks up the position first, because remove with an int argument removes by index,
			// not by value.
			int index = unseenNotificationList.indexOf(notification.getId());
			unseenNotificationList.remove(index);
		}
		// Both branches turn the alert off, and they run only once the map is empty. The second
		// branch also empties the unseen list. While notifications remain, the alert is left as it
		// was.
		if (allNotificationsList.isEmpty() && !unseenNotificationList.isEmpty()) {
			setNotificationAlert(false);
		} else if (allNotificationsList.isEmpty()) {
			unseenNotificationList.clear();
			setNotificationAlert(false);
		}
		updateGUI();
	}

	@Override
	public IRvNotification updateNotification( IRvNotification notification, Object... sFullText )
	{

		// The replacement reuses the old id, so addNotification stores it under the existing key
		// and position.
		final IRvNotification myUpdatedNotif = createNotification( sFullText );

		myUpdatedNotif.setId( notification.getId() ); // updated notification will be displayed where the old one is was

		addNotification( myUpdatedNotif );

		return myUpdatedNotif;
	}

	/**
	 * updates all the gui
	 *
	 */
	@Override
	public void updateGUI() {
		if (m_notifList != null) m_notifList.updatePopup( m_currentFilter );
	}

	private void updateNotificationButton() {

		// With no new notification the icon goes dark. Otherwise it lights, and a blink is
		// scheduled only if none is pending, so blink chains never stack.
		if (!(isThereANewNotification())) btnAdd.setIcon( NOTIFICATION_ETEINT );
		else {
			btnAdd.setIcon( NOTIFICATION_ALLUME );

			if (RvPanelActionHelper.getDelayed( m_isButtonBlinkingRunnable ) == null) {
				RvPanelActionHelper.callLater(
						m_isButtonBlinkingRunnable, (long) TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON, 0l );
			}
		}

		btnAdd.repaint();
		btnAdd.revalidate();
	}

	private void makeButtonBlink() {

		// Each run flips the icon while the alert flag stays set. Once the flag clears, the icon
		// is set dark and no further run is scheduled.
		if (isThereANewNotification() && (btnAdd.getIcon() == NOTIFICATION_ETEINT)) btnAdd.setIcon( NOTIFICATION_ALLUME );
		else btnAdd.setIcon( NOTIFICATION_ETEINT );

		// If the procedure is still needed
		if (isThereANewNotification()) RvPanelActionHelper.callLater(m_isButtonBlinkingRunnable, (long) TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON, 0l );
	}

	@SuppressWarnings("unused")
	private void makeNotifBlink() {

		// Iterates a copy, so the live list can be cleared below without disturbing the loop.
		List<Integer> list = new CopyOnWriteArrayList<>( unseenNotificationList );

		for (int i : list) {
			// (1) Access to the bg element .

			if (allNotificationsList.get( i ) == null) return;

			Component renderedNotif = allNotificationsList.get( i ).render( NotificationsUtil.RenderContext.LIST );

			if (!(list.isEmpty()) && !m_isNotifLightedUp) {

				if (renderedNotif instanceof JPanel) {
					((JPanel) renderedNotif).setBackground( BLINKING_COLOR );
					renderedNotif.revalidate();
					renderedNotif.repaint();
				}
			}
			else {
				if (renderedNotif instanceof JPanel) {
					((JPanel) renderedNotif).setBackground( null );
					renderedNotif.revalidate();
					renderedNotif.repaint();
				}
			}
		}

		// Flips once per run, so all unseen panels alternate together between the blink colour and
		// the default background.
		m_isNotifLightedUp = !m_isNotifLightedUp;


		// Reschedules while unseen ids remain and the counter is at most 5. After that, the
		// backgrounds are reset, the unseen ids are cleared and the counter restarts at 0.
		if (!(unseenNotificationList.isEmpty()) && !(m_countdownForBlink > COUNTDOWN_FOR_NOTIF_BLINK)) {
			RvPanelActionHelper.callLater( m_isNotifBlinkingRunnable, (long) TIME_BETWEEN_NOTIFICATIONS_BLINKING, 0l );
			m_countdownForBlink++;
		}
		else { // End of blinking
			for (int i : list) {

				Component renderedNotif = allNotificationsList.get( i ).render( NotificationsUtil.RenderContext.LIST );
				if (renderedNotif instanceof JPanel) {
					((JPanel) renderedNotif).setBackground( null );
				}
			}

			unseenNotificationList.clear();
			m_countdownForBlink = 0;
		}
	}

	public boolean isThereANewNotification() {
		return m_isThereNewNotification.get();
	}

	/**
	 * Stores the flag and immediately refreshes the bell icon and its blink scheduling.
	 */
	public void setNotificationAlert( final boolean alert ) {

		m_isThereNewNotification.set( alert );
		updateNotificationButton();
	}

	@Override
	public Dimension getNotifWindowSize() {
		return m_notifWindowSize;
	}


	@Override
	public IRvNotification replaceNotification(IRvNotification notification, IRvNotification newNotification) {
		return null;
	}

	@Override
	public void deleteNotification(IRvNotification notification, boolean isValidatedThusNeedToDisappear) {
		return;
	}


	@Override
	public IRvNotification addNotification(INotificationFactory type, Object... notifSpecificParam) {
		// Builds the notification with MySurveyNotificationsManager.get() as its manager, not this
		// instance, then stores it here.
		IRvNotification notif = type.create(MySurveyNotificationsManager.get(), notifSpecificParam); 
		addNotification(notif);
		return notif;
	}

	@Override
	public IRvNotification createNotification(Object... notifSpecificParam) {
		// Tries each StandardNotificationType in declaration order and uses the first that accepts
		// the parameters, with this instance as manager. An empty list, or one that no type
		// accepts, is logged and gives null.
		if (notifSpecificParam.length != 0) {
			for (StandardNotificationType sparam : StandardNotificationType.values())
				if (sparam.accept(notifSpecificParam)) return sparam.create(that, notifSpecificParam);
		}
		Rvlog.logger.error("Bad parameters set in the notification create function");
		return null;
	}

	@Override
	public IRvNotification createAndAddNotification(Object... notifSpecificParam) {
		// A null result from createNotification reaches addNotification, which then only refreshes
		// the GUI.
		return addNotification(createNotification(notifSpecificParam));
	}

	@Override
	public IRvNotification createNotif(SubscribeNotifs type, SubscriptionObject subObj) {
		return null;
	}

	@Override
	public IRvNotification createNotif(String sText, String sTitle, String sButton, ActionListener action) {
		return null;
	}
}
