package components.notification;

import components.panelStatus.MainStatusPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Path;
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

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import main.MySurveyAppState;

import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.CollaborativeSystemManager;
import subscriptions.PredefinedSubscriptionsNotifications;
import subscriptions.SubscribeNotifs;
import subscriptions.SubscriptionObject;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;

/**
 * Class for the management of the notifications
 */
public class MySurveyNotificationsManager extends RvNotificationsManager {

    private final static String FOLDER_PNG = "folder.png";
    private final static String CREER_LE_DOSSIER = "Créer le dossier";
    private final static String IMPOSSIBLE_DE_CREER_LE_DOSSIER = "Impossible de créer le dossier : ";
    private final static String VOULEZ_VOUS_LE_CREER = " \nVoulez-vous le créer ?";

    private static final Color BLINKING_COLOR = new Color(159, 204, 255);
    /**
     * Delay in nanoseconds handed to RvPanelActionHelper.callLater: 5E08 is half a second between
     * two icon toggles of the button.
     */
    private static final double TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON = 5E08;
    /**
     * Delay in nanoseconds between two highlight toggles of unseen notifications: 2E08 is 0.2 s.
     */
    private static final double TIME_BETWEEN_NOTIFICATIONS_BLINKING = 2E08;

    /**
     * makeNotifBlink stops once the counter exceeds this value, so unseen notifications get about
     * seven highlight toggles before being cleared.
     */
    private static final int COUNTDOWN_FOR_NOTIF_BLINK = 5;
    private static final int SPACE_BETWEEN_NOTIFICATIONS = 2;

    private final static String PATH = "icons/notifications/";
    //Icons of the notification button
    private static final ImageIcon NOTIFICATION_ALLUME = RvIconHelper.setImageIcon(PATH, "notif_allume_32.png", 32);
    private static final ImageIcon NOTIFICATION_ETEINT = RvIconHelper.setImageIcon(PATH, "notif_eteint_32.png", 32);

    /**
     * Fixed size of the notification button (which is translated in terms of Dimension)
     */
    public static final Dimension DIMENSION_OF_BTN_NORMAL = new Dimension(40, Integer.MAX_VALUE);


    /**
     * Fixed size of the notification with large text (which is translated in terms of Dimension)
     */
    public static final Dimension DIMENSION_OF_MESSAGE_NOTIFICATION = new Dimension(Integer.MAX_VALUE, 250);

    /**
     * Fixed margin to avoid exit button disappearing when text is too long
     */
    public static final int MARGIN_FOR_EXIT_BUTTON_FOR_MULILINE_TEXT = 35;

    /**
     * The notification window takes a third of the screen height; on a 1080 pixel screen that is
     * 360 pixels.
     */
    private static final int s_screenRatioHeight = 3;
    /**
     * The window is at least a sixth of the screen width; on a 1920 pixel screen that is 320
     * pixels, unless twelve button widths are larger.
     */
    private static final int s_screenRatioWidth = 6;

    /**
     * AtomicInteger for the generation of new IDs, using as base 0
     */
    static final AtomicInteger s_nextId = new AtomicInteger(0);
    /**
     * Map of all notifications stored
     */
    private final Map<Integer, IRvNotification> m_allNotificationsList = new TreeMap<>(Collections.reverseOrder());
    /**
     * Variable to indicate if a new notification has been added
     */
    private final AtomicBoolean m_isThereNewNotification = new AtomicBoolean(false);


    /**
     * Button with the notification's (flash) icon
     */
    private final JButton m_notifBtn;
    /**
     * Runnable to call the blinking of the notification icon
     */
    private final Runnable m_isButtonBlinkingRunnable = this::makeButtonBlink;
    /**
     * Runnable to call the notification's blinking
     */
    private final Runnable m_isNotifBlinkingRunnable = this::makeNotifBlink;

    private Dimension m_screenSize;

    /**
     * Size of the window frame where the notifications are displayed
     */

    private static Dimension s_notifWindowSize;

    /**
     * Popup showing a single notification above the notification button
     */
    private JPopupMenu m_hoveringNotification = null;
    /**
     * NotificationPopup containing the notificationExpanded list + filter box
     * Can be null
     */
    private NotificationPopup m_notifList = null;

    /**
     * Notifications not yet seen, which still have to blink
     */
    private List<Integer> m_unseenNotificationList = new ArrayList<>();

    /**
     * Current filter tag
     */
    private String m_currentFilter;


    /**
     * To remember if notifications are lighted up
     */
    private boolean m_isNotifLightedUp = false;
    /**
     * count down to remember how many times the notification blinked
     */
    private int m_countdownForBlink = 0;


    /**
     * Neither flag below is read in this class.
     */
    private boolean closingFromButton = false;


    private boolean ignoreNextToggleSelection = false;
    private boolean updatingButtonState;

    /**
     * Private: the only instance is built by get(). The button icon is set before the listener is
     * attached, so it starts in the state matching the alert flag.
     */
    private MySurveyNotificationsManager() {
        m_screenSize = new Dimension();
        m_currentFilter = "-";

        m_notifBtn = new JButton();
        m_notifBtn.setMaximumSize(DIMENSION_OF_BTN_NORMAL);
        // At this point the alert flag is false, so this only sets the unlit icon and schedules no
        // blinking.
        updateNotificationButton();
        m_notifBtn.addActionListener(event -> {
            if (isThereANewNotification()) {
                updateNotificationButton();
            }
            // Clicking the button acknowledges the alert, which also turns the icon off through
            // updateNotificationButton, before the list opens or closes.
            setNotificationAlert(false);
            togglePopup();
        });


        // The screen size must be known before extractedWindowSize runs, otherwise the window
        // would be sized only from the button width.
        m_screenSize.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        s_notifWindowSize = extractedWindowSize();
    }

    /**
     * This method checks if the share folder, the load folder for the
     * subscriptions and the validation folder are missing or not and creates the associated notifications.
     * @param appState the application state
     */
    public void checkForWarnings(MySurveyAppState appState) {
        // Up to three notifications can be raised here, one per missing folder; each one removes
        // itself once its action has run, whether or not mkdirs succeeded.
        RvConfiguration config = RvConfiguration.getcurrent();
        CollaborativeSystemManager collaborativeSystemManager = MySurveyAppState.getCurrent().getCollaborativeSystemManager();
        Path shareFolder = config.get_SHAREFOLDER_PATH();
        File fShareFolder = shareFolder.toFile();
        if (!fShareFolder.exists()) {
            IRvNotification shareFolderNotif = createNotification(
                    "Le dossier de partage ci-dessous n'existe pas :\n" + shareFolder + VOULEZ_VOUS_LE_CREER,
                    (ActionListener) e -> {
                            if (!fShareFolder.mkdirs()) {
                                Rvlog.logger.error(IMPOSSIBLE_DE_CREER_LE_DOSSIER + shareFolder);
                                String msg =
                                        RvTranslation.getString(IMPOSSIBLE_DE_CREER_LE_DOSSIER) +
                                                "\n" + shareFolder;
                                JOptionPane.showMessageDialog(appState.getApplicationFrame(), msg,
                                        IMPOSSIBLE_DE_CREER_LE_DOSSIER, JOptionPane.WARNING_MESSAGE);
                            }
                            // The notification is deleted even when creation failed; the user has
                            // already seen the warning dialog by then.
                            deleteNotification((IRvNotification) e.getSource());
                    });
            // createNotification may return null or another type for these arguments; only a
            // MessageWithAction gets the folder icon and is added, otherwise nothing is shown.
            if (shareFolderNotif instanceof MessageWithAction) {
                MessageWithAction message = (MessageWithAction) shareFolderNotif;
                message.getActionButton()
                        .setIcon(RvIconHelper.setImageIcon(PATH, FOLDER_PNG, 16));
                message.getActionButton().setText(CREER_LE_DOSSIER);
                addNotification(message);
            }
        }

        File subscriptionFolder = config.get_SHAREFOLDERLOAD_PATH().toFile();
        // When the load folder is the share folder, it is already covered by the notification
        // above, so no second notification is raised for it.
        if (!shareFolder.equals(subscriptionFolder) && !subscriptionFolder.exists()) {
            createMissignSubscriptionFolderNotif(appState, subscriptionFolder);
        }

        // Without a validation workflow manager there is no validation folder to check.
        if(collaborativeSystemManager.getValidationWorflowManager() != null) {
            if (!collaborativeSystemManager.getValidationWorflowManager().getFolder().toFile().exists()) {
                createMissingValidationFolderNotif(appState, collaborativeSystemManager);
            }
        }
    }

    /**
     * This method creates the notification when the validation shared folder is missing.
     *
     * @param appState the application state
     * @param collaborativeSystemManager the collaborative systems manager
     */
    private void createMissingValidationFolderNotif(MySurveyAppState appState, CollaborativeSystemManager collaborativeSystemManager) {
        File validationFolder = collaborativeSystemManager.getValidationWorflowManager().getFolder().toFile();
        IRvNotification validationNotif = createNotification(
                "Le dossier de validation ci-dessous n'existe pas :\n" + validationFolder.getPath() + VOULEZ_VOUS_LE_CREER,
                (ActionListener) e -> {
                    if (!validationFolder.mkdirs()) {
                        Rvlog.logger.error(IMPOSSIBLE_DE_CREER_LE_DOSSIER + validationFolder.toPath());
                        String msg = RvTranslation.getString(IMPOSSIBLE_DE_CREER_LE_DOSSIER) +
                                "\n" + validationFolder.toPath();
                        JOptionPane.showMessageDialog(appState.getApplicationFrame(), msg,
                                "Impossible de créer le dossier", JOptionPane.WARNING_MESSAGE);
                    }
                    deleteNotification((IRvNotification) e.getSource());
                });
        if (validationNotif instanceof MessageWithAction) {
            MessageWithAction message = (MessageWithAction) validationNotif;
            message.getActionButton()
                    .setIcon(RvIconHelper.setImageIcon(PATH, FOLDER_PNG, 16));
            message.getActionButton().setText(CREER_LE_DOSSIER);
            addNotification(message);
        }
    }

    /**
     * This method creates the notification when the Subscription load folder is missing.
     *
     * @param appState the application state
     * @param subscriptionFolder the subscription load folder
     */
    private void createMissignSubscriptionFolderNotif(MySurveyAppState appState, File subscriptionFolder) {
        IRvNotification subscriptionNotif = createNotification(
                "Le dossier d'abonnement ci-dessous n'existe pas :\n" + subscriptionFolder.getPath() + VOULEZ_VOUS_LE_CREER,
                (ActionListener) e -> {
                    if (!subscriptionFolder.mkdirs()) {
                        Rvlog.logger.error(IMPOSSIBLE_DE_CREER_LE_DOSSIER + subscriptionFolder.toPath());
                        String msg = RvTranslation.getString(IMPOSSIBLE_DE_CREER_LE_DOSSIER) +
                                "\n" + subscriptionFolder.toPath();
                        JOptionPane.showMessageDialog(appState.getApplicationFrame(), msg,
                                "Impossible de créer le dossier", JOptionPane.WARNING_MESSAGE);
                    }
                    deleteNotification((IRvNotification) e.getSource());
                });
        if (subscriptionNotif instanceof MessageWithAction) {
            MessageWithAction message = (MessageWithAction) subscriptionNotif;
            message.getActionButton()
                    .setIcon(RvIconHelper.setImageIcon(PATH, FOLDER_PNG, 16));
            message.getActionButton().setText(CREER_LE_DOSSIER);
            addNotification(message);
        }
    }

    /**
     * Heuristic size of the notification window, derived from the button width and the screen size.
     *
     * @return extracted window size
     */
    private Dimension extractedWindowSize() {
        // Width is the larger of twelve button widths and a sixth of the screen width, height a
        // third of the screen height. With a 40 pixel button on a 1920x1080 screen: max(480, 320)
        // x 360 = 480 x 360.
        return new Dimension(
                Math.max((int) m_notifBtn.getPreferredSize().getWidth() * 12, (int) m_screenSize.getWidth() / s_screenRatioWidth),
                (int) m_screenSize.getHeight() / s_screenRatioHeight);
    }

    /**
     * Each call builds a new popup, and the NotificationPopup constructor already shows it through
     * updatePopup.
     */
    private synchronized NotificationPopup popupFactory() {
        return new NotificationPopup();
    }

    /**
     * volatile is needed for the double-checked locking in get(), so no thread sees a partly built
     * instance.
     */
    private volatile static MySurveyNotificationsManager s_instance = null;

    /**
     * Lazily creates the single instance; the lock is only taken while it is still null.
     */
    public static MySurveyNotificationsManager get() {
        if (s_instance == null) {
            synchronized (MySurveyNotificationsManager.class) {
                if (s_instance == null) {
                    s_instance = new MySurveyNotificationsManager();
                }
            }
        }
        return s_instance;
    }

    public JButton getNotifButton() {
        return m_notifBtn;
    }

    @Override
    public IRvNotification addNotification(INotificationFactory type, Object... rest) {
        IRvNotification notif = type.create(this, rest);
        return addNotification(notif);
    }

    /**
     * A negative id means the notification was never registered and gets a fresh one. An existing
     * id replaces the stored entry in place, which is how update and replace keep the position in
     * the list. A null notification only refreshes the GUI and is returned as is.
     */
    @Override
    public IRvNotification addNotification(IRvNotification notif) {
        if (notif != null) {
            if (notif.getId() < 0) {
                int id = generateId();
                notif.setId(id);
            }
            if (m_allNotificationsList.containsKey(notif.getId())) {
                m_allNotificationsList.replace(notif.getId(), notif);
            } else {
                m_allNotificationsList.put(notif.getId(), notif);
            }


            // Each id is kept only once in the unseen list, even when the notification is
            // re-added.
            if (!m_unseenNotificationList.contains(notif.getId())) {
                m_unseenNotificationList.add(notif.getId());
            }
            // Adding a notification always lights up the button, including on replacement.
            setNotificationAlert(true);
            updateNotificationButton();
        }
        updateGUI();
        return notif;
    }

    /**
     * This method was created specifically to validate the notifications acting from the user actions
     *
     * @param notification             notification to delete
     * @param isValidatedThusNeedToDisappear true if the notification was validated and has to disappear
     */
    @Override
    public void deleteNotification(IRvNotification notification, boolean isValidatedThusNeedToDisappear) {
        // When only the hover popup is showing and the notification was not validated, closing the
        // hover is all that happens; the notification stays in the list.
        if (m_hoveringNotification != null && !isValidatedThusNeedToDisappear) {
            m_hoveringNotification.hide();
            m_hoveringNotification = null;
            return;
        }

        if (isValidatedThusNeedToDisappear) {
            if (m_hoveringNotification != null) {
                m_hoveringNotification.hide();
            }
        }
        // Removing an absent id leaves the map unchanged.
        m_allNotificationsList.remove(notification.getId());

        if (m_unseenNotificationList.contains(notification.getId())) {
            // remove(int) is given the index on purpose: passing the Integer id straight to remove
            // would select the index overload and drop the wrong entry.
            m_unseenNotificationList.remove(m_unseenNotificationList.indexOf(notification.getId()));
        }


        // When the last notification is gone the alert is turned off; the unseen list is cleared
        // only when it was already empty, so leftover ids are kept in the first branch.
        if (m_allNotificationsList.isEmpty() && !m_unseenNotificationList.isEmpty()) {
            setNotificationAlert(false);
        } else if (m_allNotificationsList.isEmpty()) {
            m_unseenNotificationList.clear();
            setNotificationAlert(false);
        }
        updateGUI();
    }

    @Override
    public void deleteNotification(IRvNotification notification) {

        // While a hover popup is open, this call only closes it and deletes nothing; the
        // notification stays in the list until a later call.
        if (m_hoveringNotification != null) {
            m_hoveringNotification.hide();
            m_hoveringNotification = null;
            return;
        }

        m_allNotificationsList.remove(notification.getId());

        if (m_unseenNotificationList.contains(notification.getId())) {
            m_unseenNotificationList.remove(m_unseenNotificationList.indexOf(notification.getId()));
        }


        if (m_allNotificationsList.isEmpty() && !m_unseenNotificationList.isEmpty()) {
            setNotificationAlert(false);
        } else if (m_allNotificationsList.isEmpty()) {
            m_unseenNotificationList.clear();
            setNotificationAlert(false);
        }
        updateGUI();
    }


    @Override
    public void updateGUI() {
        // Without an open list popup there is nothing to redraw; the next popup rebuilds from the
        // map.
        if (m_notifList != null) {
            m_notifList.updatePopup(m_currentFilter);
        }
    }

    /**
     * Looks up a notification by its identifier; the result is not returned.
     *
     * @param id IRvNotification identifier in the list
     */
    public void getNotificationById(int id) {
        m_allNotificationsList.get(id);
    }

    public void initialize(MainStatusPanel mainStatusPanel) {
        if (mainStatusPanel != null) {
            // A click on the status panel closes the notification list.
            mainStatusPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (m_notifList != null) {
                        finishPopup();
                    }
                }
            });
        }
    }

    public void initPanels(final Iterable<RvPanel> panels) {
        RvPanelListener listener = e -> {
            if (e.getType() == RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED) {
                finishPopup();
            }
        };

        // The same listener is shared by all panels; any mouse press in one of them closes the
        // notification list.
        for (RvPanel panel : panels) {
            panel.addListener(listener);
        }
    }

    /**
     * Effectively destroys the list of notifications
     */
    public synchronized void finishPopup() {

        // The popup reference is dropped even when it was already hidden, so the next toggle or
        // open builds a new one.
        if (m_notifList != null && m_notifList.m_notificationsListPopup.isVisible()) {
            m_notifList.m_notificationsListPopup.setVisible(false);
        }
        m_notifList = null;
    }

    /**
     * creates the popup object and makes it visible
     */
    public synchronized void open() {
        // Reuses the current popup when there is one, so its state is kept between two calls.
        if (m_notifList == null) {
            m_notifList = popupFactory();
        }
        if (!m_notifList.m_notificationsListPopup.isVisible()) {
            m_notifList.m_notificationsListPopup.setVisible(true);
        }
    }

    /**
     * Toggle the popup window of notifications
     */
    private synchronized void togglePopup() {
        // The list and the hover popup are never shown together: opening the list closes the hover
        // popup first.
        if (m_notifList != null) {
            finishPopup();
        } else {
            if (m_hoveringNotification != null) {
                m_hoveringNotification.hide();
                m_hoveringNotification = null;
            }

            m_notifList = popupFactory();
        }
    }

    private static int generateId() {
        // Ids start at 0 and increase; getAndIncrement keeps them unique across threads.
        return s_nextId.getAndIncrement();
    }

    @Override
    public ActionListener getExitAction(final IRvNotification thisNotif) {
        return e -> deleteNotification(thisNotif);
    }



    /**
     * Popup listing the notifications with a tag filter combo box and a clear-all button. It is
     * built and shown on creation, and every updatePopup call rebuilds its whole content.
     */
    public class NotificationPopup {
        private JPopupMenu m_notificationsListPopup;

        // to keep unique names
        private final Set<String> m_filterSet = new TreeSet<>();

        //variable where to display all really ( really ) shown notifications at a time
        private JPanel m_displayArea;
        //Filters ComboBox
        private JComboBox<String> m_comboFilters;

        private NotificationPopupWindow m_notificationPopupWindow = new NotificationPopupWindow();

        NotificationPopup() {


            // The screen size is read again here, so the window size follows a change of
            // resolution since the manager was created.
            MySurveyNotificationsManager.this.m_screenSize.setSize(Toolkit.getDefaultToolkit().getScreenSize());
            MySurveyNotificationsManager.s_notifWindowSize = extractedWindowSize();
            m_comboFilters = m_notificationPopupWindow.getFiltersCombo();
            m_displayArea = m_notificationPopupWindow.getDisplayArea();
            m_notificationPopupWindow.getClearAllButton().addActionListener(e -> {
                // Clears all notifications from the manager, not only the ones matching the
                // current filter; the unseen list and the alert are left unchanged.
                MySurveyNotificationsManager.this.m_allNotificationsList.clear();
                m_filterSet.clear();

                m_comboFilters.removeAll();
                m_displayArea.removeAll();

                updateGUI();
            });

            // "-" means no filter and "New" is always offered; both are added again after every
            // rebuild of the set.
            m_filterSet.add("-");
            m_filterSet.add("New");

            String[] tmpArray = new String[m_filterSet.size()];
            m_filterSet.toArray(tmpArray);

            m_comboFilters.removeAllItems();
            for (String s : tmpArray) {
                m_comboFilters.addItem(s);
            }
            m_comboFilters.setEditable(true);
            m_comboFilters.setEditor(new BasicComboBoxEditor());
            m_comboFilters.addActionListener(e ->
            {
                // The combo box is editable, so the filter can be any typed text; an unknown tag
                // simply shows no notification.
                MySurveyNotificationsManager.this.m_currentFilter = m_comboFilters.getSelectedItem().toString();
                updateGUI();
            });

            // Shows the popup at once, which is why toggling only needs to create the object.
            updatePopup(MySurveyNotificationsManager.this.m_currentFilter);
        }

        /**
         * Rebuild the displayed notifications and the filter array for the Filters String Combo Box of the Popup
         */

        void updatePopup(String filterToApply) {
            // The display area and tag set are emptied first because each call rebuilds them from
            // the whole map.
            m_displayArea.removeAll();
            m_filterSet.clear();

            // Right-aligns the popup with the button and moves it one full window height up, so it
            // opens above the button.
            final int x = MySurveyNotificationsManager.this.m_notifBtn.getWidth() - (int) MySurveyNotificationsManager.s_notifWindowSize.getWidth();

            final int y = (int) -MySurveyNotificationsManager.s_notifWindowSize.getHeight();

            if (m_notificationsListPopup == null) {
                m_notificationsListPopup = new JPopupMenu();
            }

            // The rendered window is added on each call and sized to the current notification
            // window size.
            m_notificationsListPopup.add(m_notificationPopupWindow.render(MySurveyNotificationsManager.s_notifWindowSize));

            m_notificationsListPopup.setPopupSize(MySurveyNotificationsManager.s_notifWindowSize);

            // button is besides the main toolbox. the center is at the border but not outside
            m_notificationsListPopup.show(MySurveyNotificationsManager.this.m_notifBtn, x, y);


            // The viewport width is read after show(), since before the popup is shown it may not
            // be laid out yet.
            int popupWidth = m_notificationPopupWindow.getDisplayScrollPane().getViewport().getWidth();

            // A single glue instance is created, so adding it again moves it to the bottom of the
            // area instead of adding a new one.
            Component verticalGlue = Box.createVerticalGlue();

            for (Map.Entry<Integer, IRvNotification> entry : MySurveyNotificationsManager.this.m_allNotificationsList.entrySet()) {
                final IRvNotification notification = entry.getValue();

                // Tags of every notification are collected, including filtered out ones, so all
                // tags stay selectable.
                extractTags(notification);

                // display only the notification with the tag
                if (!"-".equals(filterToApply)) {
                    // The check uses m_currentFilter, not filterToApply; the two are the same in
                    // the calls shown here.
                    if (isShowedByCurrentFilterTag(notification)) {
                        //display area size is set in the NotificationPopupWindow
                        //So we add the notifications to the popup already built
                        if (m_displayArea.getComponentCount() > 0) {
                            // The strut only goes between two items, never before the first one.
                            m_displayArea.add(Box.createVerticalStrut(SPACE_BETWEEN_NOTIFICATIONS));
                        }

                        final Component render = entry.getValue().render(NotificationsUtil.RenderContext.LIST);
                        // to fit with the scrollpane.Viewport width
                        render.setMaximumSize(new Dimension(popupWidth, (int) render.getPreferredSize().getHeight()));
                        m_displayArea.add(render);
                        m_notificationPopupWindow.validate();
                        m_displayArea.add(verticalGlue);
                        render.repaint();

                    }
                } else {
                    if (m_displayArea.getComponentCount() > 0) {
                        m_displayArea.add(Box.createVerticalStrut(SPACE_BETWEEN_NOTIFICATIONS));
                    }

                    final Component render = entry.getValue().render(NotificationsUtil.RenderContext.LIST);
                    // to fit with the scrollpane.Viewport width
                    render.setMaximumSize(new Dimension(popupWidth, (int) render.getPreferredSize().getHeight()));
                    m_displayArea.add(render);
                    m_notificationPopupWindow.validate();
                    m_displayArea.add(verticalGlue);
                    render.repaint();
                }
            }

            m_filterSet.add("-");
            m_filterSet.add("New");

            String[] tmpArray = new String[m_filterSet.size()];
            m_filterSet.toArray(tmpArray);
            m_comboFilters.setModel(new DefaultComboBoxModel<>(tmpArray));
            m_comboFilters.setEditable(true);
            // Restores the current filter after the model is replaced, so the selection survives
            // the rebuild.
            m_comboFilters.setSelectedItem(MySurveyNotificationsManager.this.m_currentFilter);

            m_notificationPopupWindow.revalidate();
            m_notificationPopupWindow.repaint();
        }

        private void extractTags(IRvNotification notification) {
            final List<String> notificationTags = notification.getTags();
            for (String s : notificationTags) {
                m_filterSet.add(s);
            }
        }

        /**
         * To check if the the notification has to be displayed or not
         *
         * @param notification Notification to check
         * @return true if show, false if not
         */
        private boolean isShowedByCurrentFilterTag(IRvNotification notification) {
            // Exact, case-sensitive match against the current filter.
            for (String s : notification.getTags()) {
                if (s.equals(MySurveyNotificationsManager.this.m_currentFilter)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Shows the given notification in a popup above the notification button
     *
     * @param newNotification IRvNotification to show
     */
    @Override
    public void makeNotificationHover(final IRvNotification newNotification) {
        // don't show a hover notification while the list popup is showing or will show
        if (m_notifList != null) {
            // Returning here keeps the hover popup from covering the open list.
            return;
        }

        if (m_hoveringNotification != null) {
            // The old popup is cleared from the field before being hidden later, so its setVisible
            // override does not null out the new popup.
            final JPopupMenu tmpNotif = m_hoveringNotification;
            m_hoveringNotification = null;
            SwingUtilities.invokeLater(() -> tmpNotif.setVisible(false)); // hide a previous if any
        }

        MySurveyAppState appState = MySurveyAppState.getCurrent();
        // Without an application state there is no frame to anchor the popup to, so nothing is
        // shown.
        if (appState == null) {
            return;
        }

        // only show the hover notification when the main frame is visible

        JFrame applicationFrame = appState.getApplicationFrame();
        if (applicationFrame != null && applicationFrame.isVisible()) {
            // HOVER is a shared render context, so its width is set before every render.
            NotificationsUtil.RenderContext.HOVER.setWidth((int) getNotifWindowSize().getWidth());

            final Component renderedNotif = newNotification.render(NotificationsUtil.RenderContext.HOVER);

            // to avoid notification list  to be larger than the screen
            final int width = (int) s_notifWindowSize.getWidth();

            // to allow the calculation of the rendered IRvNotification width
            renderedNotif.getPreferredSize();
            // The return values are unused; the calls only make the components compute their
            // preferred sizes before layout.
            m_notifBtn.getPreferredSize();

            final Box disposableContainer = Box.createVerticalBox();

            disposableContainer.add(renderedNotif);
            // Height stays between 15 and 200 pixels while the width is fixed to the window width.
            disposableContainer.setMinimumSize(new Dimension(width, 15)); // minimal height so it appears even if the area is tiny
            disposableContainer.setMaximumSize(new Dimension(width, 200));

            // Recompute height to reduce the empty area under the Popup if not needed.
            final Dimension dim = disposableContainer.getPreferredSize();
            // Keeps the fixed width but only the height the content needs, so no empty space is
            // left below it.
            disposableContainer.setPreferredSize(new Dimension(width, dim.height));

            // button  is besides the main toolbox, the center is at the border
            final int x = m_notifBtn.getWidth() - width;
            // Negative y places the popup just above the button, with its right edge on the
            // button's right edge.
            final int y = -dim.height;

            // When hidden, the popup clears the manager's field only if it is still the current
            // one, so a newer hover popup is not lost. Exceptions from setVisible are logged, not
            // thrown.
            m_hoveringNotification = new JPopupMenu() {
                @Override
                public void setVisible(boolean b) {
                    try {
                        super.setVisible(b);
                    } catch (Exception e) {
                        Rvlog.logger.error("error in setVisible");
                        Rvlog.logger.error(Rvlog.toString(e));
                    }
                    if (b == false) {
                        if (MySurveyNotificationsManager.this.m_hoveringNotification == this) {
                            MySurveyNotificationsManager.this.m_hoveringNotification = null;
                        }
                    }
                }
            };
            m_hoveringNotification.add(disposableContainer);
            SwingUtilities.invokeLater(() -> {
                // Reads the field when the task runs, so a newer popup set in the meantime is the
                // one shown.
                m_hoveringNotification.show(m_notifBtn, x, y);
            });
        }
    }

    ////////////////////////////// <notification status and decoration>/////////////////////////////////////////////
    private void updateNotificationButton() {
        if (!isThereANewNotification()) {
            m_notifBtn.setIcon(NOTIFICATION_ETEINT);// no flash
        } else {
            m_notifBtn.setIcon(NOTIFICATION_ALLUME);// flash
            // Only one blinking task is scheduled at a time; the runnable reschedules itself while
            // the alert holds.
            if (RvPanelActionHelper.getDelayed(m_isButtonBlinkingRunnable) == null) {
                RvPanelActionHelper.callLater(m_isButtonBlinkingRunnable, (long) MySurveyNotificationsManager.TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON, 0);
            }
        }
        m_notifBtn.repaint();
        m_notifBtn.revalidate();
    }

    private void makeButtonBlink() {
        // Toggles lit and unlit while the alert holds; once it is cleared, the next tick leaves
        // the icon unlit and stops.
        if (isThereANewNotification() && m_notifBtn.getIcon() == NOTIFICATION_ETEINT) {
            m_notifBtn.setIcon(NOTIFICATION_ALLUME);
        } else {
            m_notifBtn.setIcon(NOTIFICATION_ETEINT);
        }

        if (isThereANewNotification()) {
            RvPanelActionHelper.callLater(m_isButtonBlinkingRunnable, (long) MySurveyNotificationsManager.TIME_BETWEEN_NOTIFICATIONS_FOR_BUTTON, 0);
        }
    }

    /**
     * Makes notifications blink when new notifications are added
     */
    private void makeNotifBlink() {


        // Iterates over a copy, so changes to the unseen list during rendering do not disturb the
        // loop.
        final List<Integer> list = new CopyOnWriteArrayList<>(m_unseenNotificationList);
        for (int i : list) {
            // A removed notification ends the whole tick without rescheduling, so the blinking
            // stops.
            if (MySurveyNotificationsManager.this.m_allNotificationsList.get(i) == null) {
                return;
            }
            final Component renderedNotif = MySurveyNotificationsManager.this.m_allNotificationsList.get(i).render(NotificationsUtil.RenderContext.LIST);
            if (!list.isEmpty()) {
                blink(renderedNotif);
            }
        }

        // The state is inverted after all notifications have been painted, so every notification
        // shows the same phase.
        m_isNotifLightedUp = !m_isNotifLightedUp; // invert the state so we have our blinks
        // Stops after the countdown or when nothing is left unseen: the highlight is cleared and
        // all notifications count as seen.
        if (m_unseenNotificationList.isEmpty() || m_countdownForBlink > COUNTDOWN_FOR_NOTIF_BLINK) {
            //Make sure notifications stopped blinking
            for (int i : list) {
                final Component renderedNotif = MySurveyNotificationsManager.this.m_allNotificationsList.get(i).render(NotificationsUtil.RenderContext.LIST);
                if (renderedNotif instanceof JPanel) {
                    ((JPanel) renderedNotif).setBackground(null);
                }
            }

            m_unseenNotificationList.clear();
            m_countdownForBlink = 0;
        } else {
            // Called with no blinking task running yet, this runnable keeps itself alive this way
            // until the stop condition is met.
            RvPanelActionHelper.callLater(m_isNotifBlinkingRunnable, (long) MySurveyNotificationsManager.TIME_BETWEEN_NOTIFICATIONS_BLINKING, 0);
            m_countdownForBlink++;
        }
    }

    private void blink(Component renderedNotif) {
        // Only JPanel renders can be highlighted; other components are left unchanged.
        if (!m_isNotifLightedUp) {
            if (renderedNotif instanceof JPanel) {
                ((JPanel) renderedNotif).setBackground(BLINKING_COLOR);
                renderedNotif.revalidate();
                renderedNotif.repaint();
            }
        } else {
            if (renderedNotif instanceof JPanel) {
                ((JPanel) renderedNotif).setBackground(null);
                renderedNotif.revalidate();
                renderedNotif.repaint();
            }
        }
    }

    //////////////////////////////</notification status and decoration>////////////////////////////////////////////

    /**
     * Checks if there is a new notification.
     *
     * @return true if there is a new notification.
     */
    private boolean isThereANewNotification() {
        return m_isThereNewNotification.get();
    }


    /**
     * @param isAlert false if no new notification
     */
    private void setNotificationAlert(boolean isAlert) {
        m_isThereNewNotification.set(isAlert);
        updateNotificationButton();
    }


    /**
     * May return null when no argument is given or no standard type accepts the arguments.
     */
    @Nullable
    @Override
    public IRvNotification createNotification(Object... rest) {
        if (rest.length == 0) {
            Rvlog.logger.error("Bad parameters set in the notification create function");
            return null;
        }
        StandardNotificationType[] types = StandardNotificationType.values();
        int length = types.length;

        // The first type in declaration order that accepts the arguments wins, so that order
        // decides ambiguous cases.
        for (int i = 0; i < length; ++i) {
            StandardNotificationType type = types[i];
            if (type.accept(rest)) {
                return type.create(this, rest);
            }
        }

        Rvlog.logger.error("Bad parameters set in the notification create function");
        return null;
    }

    @Override
    public IRvNotification createNotif(SubscribeNotifs eType, SubscriptionObject subObj) {
        return PredefinedSubscriptionsNotifications.createNotification(MySurveyAppState.getCurrent(), eType, subObj);
    }

    @NotNull
    @Override
    public IRvNotification createNotif(String sText, String sTitle, String sButton, ActionListener action) {
        MessageWithAction notifAction = new MessageWithAction(this);
        notifAction.setTitle(sTitle);
        notifAction.setText(sText);
        notifAction.setButtonText(sButton);
        notifAction.setAction(action);
        return notifAction;
    }

    @Override
    public IRvNotification createAndAddNotification(Object... rest) {
        // A null from createNotification only refreshes the GUI and null is returned.
        return addNotification(createNotification(rest));
    }


    /**
     * Update a notification, giving by parameter the base/old notification and all the parameters needed for the new IRvNotification creation
     *
     * @param notification IRvNotification base to update
     * @param rest         parameters necessary for updating the notification
     * @return IRvNotification (to know if the IRvNotification has been updated successfully)
     */
    @Override
    public IRvNotification updateNotification(IRvNotification notification, Object... rest) {
        // Throws a NullPointerException if no type accepts the arguments, since the result is used
        // without a check.
        IRvNotification myUpdatedNotif = createNotification(rest);
        // Reusing the old id makes addNotification replace the entry in place.
        myUpdatedNotif.setId(notification.getId());
        return addNotification(myUpdatedNotif);
    }

    /**
     * Replace an old notification by a new notification object (useful if some components change between notifications)
     *
     * @param oldNotification old notification (object or message) to be replaced
     * @param newNotification new notification to take place
     * @return the new notification after replacement
     */
    @Override
    public IRvNotification replaceNotification(IRvNotification oldNotification, IRvNotification newNotification) {
        // The new object takes over the old id, so it replaces the old one at the same place in
        // the map.
        newNotification.setId(oldNotification.getId());
        return addNotification(newNotification);
    }

    @Override
    public Dimension getNotifWindowSize() {
        return s_notifWindowSize;
    }

    /**
     * Creates and adds a text notification, optionally showing it right away
     *
     * @param trText       text message to be shown
     * @param bPopupNow    indicate if the Notification is immediately shown
     */
    public static void showNotif(@NotNull RvTranslation trText, boolean bPopupNow) {
        final MySurveyNotificationsManager mySurveyNotificationsManager = get();
        // The translation is passed as its string, so the single String argument chooses the plain
        // text type.
        final IRvNotification maNotif = mySurveyNotificationsManager.createAndAddNotification(trText.toString());
        if (bPopupNow) {
            mySurveyNotificationsManager.makeNotificationHover(maNotif);
        }
    }
}
