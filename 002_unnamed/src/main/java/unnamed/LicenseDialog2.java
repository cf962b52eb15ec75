/*
 * Shows a modal dialog that displays the current license state held by a LicenseManager2 and lets
 * the user activate, deactivate, register or load a license file. The constructor builds the
 * panels through initComponents and binds Escape to closeDialog. refresh then copies status,
 * expiry, ids and user details from the manager into read-only fields and chooses which buttons to
 * show. Each action button stores its current purpose as a LicenseAction name in its action
 * command, and the click handlers read that command back. A static flag records a successful
 * activation, and dispose ends the process when no valid license remains.
 */
package unnamed;

import com.license4j.HardwareID;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Application-modal Swing dialog. Its labels, layout constraints, icon names and font names are
 * all looked up by index in the static string table.
 */
public class LicenseDialog2 extends JDialog {

  private static final long       serialVersionUID = 1L; // component serialization
  /**
   * The three accepted license file types. Both the file chooser filter and the drag-and-drop
   * check use this list, so adding a type here affects both.
   */
  private static List<NameFilter> fileTypes;

  private Icon headerIcon;
  /**
   * Supplies the host id for registration and the LicenseManager2 that every status query and
   * action in this dialog goes through.
   */
  AppDirectories host;
  LicenseManager2  licenseManager;
  /**
   * Bound to the Escape key in the constructor. It calls closeDialog, which only hides the dialog
   * and so does not run the license check in dispose.
   */
  ActionListener escapeListener;

  private JButton         actionButton;
  JButton                 importButton;
  private JTextField      companyField;
  private JTextField      mailField;
  private JPanel          topPanel;
  private JPanel          userPanel;
  private JTextField      expiryField;
  private JTextField      statusField;
  private JTextField      userNameField;
  JLabel                  errorLabel;
  private JPanel          buttonPanel;
  private JLabel          titleLabel;
  private JPanel          detailsPanel;
  private JButton         licenseButton;
  private JTextField      keyField;
  private JTextField      codeField;
  JButton         registerButton;
  private JTextField      idField;
  private JButton loadLicenseButton;
  /**
   * Static, so it is shared by every instance. It becomes true only after handleActivate reports
   * success, and isLicenseChanged exposes it to other code.
   */
  static boolean licenseChanged;
  /**
   * Filled once by the static initializer. Every lookup below indexes into it, so its order must
   * not change.
   */
  private static final String[] strings;

  // Decodes the packed string table, then sets up the static state.
  static {
    // Holds room for 118 entries. Both decoding loops append to it through the shared count.
    final String[] decoded = new String[118];
    int count = 0;

    String packed = "";
    int packedLength = packed.length();
    // The first chunk length is fixed. After each chunk, the character that follows gives the
    // length of the next chunk.
    int chunkLength = ' ';
    int position = -1;
    while (true) {
      position++;
      // Position is advanced past the length character before slicing, so each slice holds only
      // chunk data.
      final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        // The per-character key repeats every 7 positions. It is combined with a different
        // constant in each of the two loops.
        switch (pos % 7) {
          case 0:
            mask = 51;
            break;
          case 1:
            mask = 79;
            break;
          case 2:
            mask = 72;
            break;
          case 3:
            mask = 49;
            break;
          case 4:
            mask = 100;
            break;
          case 5:
            mask = 99;
            break;
          default:
            mask = 127;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (125 ^ mask));
        pos++;
      } while (pos < chars.length);
      // Interning lets equal entries share a single String instance.
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      // The loop stops once the position runs past the end of the packed data. Otherwise it reads
      // the next chunk's length at that position.
      if (position >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(position);
    }

    packed = "";
    packedLength = packed.length();
    chunkLength = 5;
    position = -1;
    while (true) {
      position++;
      final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int pos = 0;
      do {
        int mask;
        switch (pos % 7) {
          case 0:
            mask = 51;
            break;
          case 1:
            mask = 79;
            break;
          case 2:
            mask = 72;
            break;
          case 3:
            mask = 49;
            break;
          case 4:
            mask = 100;
            break;
          case 5:
            mask = 99;
            break;
          default:
            mask = 127;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ (79 ^ mask));
        pos++;
      } while (pos < chars.length);
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position >= packedLength) {
        break;
      }
      chunkLength = packed.charAt(position);
    }

    strings = decoded;
    // Needs the table already decoded, which is why it comes after both loops.
    fileTypes = List.of(new NameFilter(strings[58]), new NameFilter(strings[63]), new NameFilter(strings[57]));
    licenseChanged = false;
  }

  public static boolean isLicenseChanged() {
    return licenseChanged;
  }

  public LicenseDialog2(Window owner, AppDirectories host) {
    // APPLICATION_MODAL blocks input to the application's other windows while the dialog is shown.
    super(owner, Dialog.ModalityType.APPLICATION_MODAL);

    this.headerIcon = IconLoader.load(strings[9], strings[115], 24);
    this.escapeListener = e -> closeDialog();
    this.host = host;
    // Taken from the host here, so every later call in the dialog uses this same manager.
    this.licenseManager = this.host.getAccount();

    BufferedImage icon = IconLoader.load(strings[106]);
    if (null != icon) {
      setIconImage(icon);
    }

    setResizable(false);
    addComponentListener(new ResizeHandler(this));
    addWindowListener(new WindowHandler(this));

    // Must run before anything that touches the buttons or fields, because they are created here.
    initComponents();

    KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    getRootPane().registerKeyboardAction(escapeListener, escapeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // When offline use is not allowed, the dialog closes right away and returns before pack, so it
    // is never sized or positioned.
    if (!licenseManager.isOfflineAllowed()) {
      closeDialog();
      return;
    }

    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * Falls back to MYSURVEYAPPLICATION when there is no config or the config has no product.
   */
  private ProductType getProductType() {
    final LicenseManager config = licenseManager.getConfig();
    return (null == config || null == config.getProduct()) ? ProductType.MYSURVEYAPPLICATION : config.getProduct();
  }

  public void showCentered(JFrame owner) {
    setLocationRelativeTo(owner);
    setVisible(true);
  }

  /**
   * The window close button also ends up here because of DISPOSE_ON_CLOSE. Closing without a valid
   * license exits the JVM with status -1 instead of disposing.
   */
  @Override
  public void dispose() {
    if (!licenseManager.isLicenseValid()) {
      System.exit(-1);
    }
    super.dispose();
  }

  /**
   * Rebuilds the whole display from the manager. It needs initComponents to have run, and callers
   * use it after every action that may change the license.
   */
  final void refresh() {

    detailsPanel.setVisible(true);
    userPanel.setVisible(true);
    idField.setText(licenseManager.getLicenseeInfo());

    // Whether a license exists decides both the enabled state of the three action buttons and the
    // look of the license button.
    final boolean flag = licenseManager.hasLicense();
    setControlsEnabled(flag);
    updateLicenseButton(flag);

    if (flag) {
      titleLabel.setText(licenseManager.getPlanName());
      keyField.setText(licenseManager.getRegisteredTo());
      keyField.setToolTipText(licenseManager.getRegisteredTo());
      updateFields();
      this.setSize(this.getWidth(), computeHeight());
      pack();
      return;
    }
    // With no license, the title and status show the not-licensed text in red. The user fields are
    // cleared, but updateFields then reloads status and user details from the manager.
    titleLabel.setText(strings[30]);
    statusField.setText(I18n.translate(strings[20]));
    statusField.setForeground(Color.red);
    userNameField.setText("");
    mailField.setText("");
    companyField.setText("");
    updateFields();
    this.setSize(this.getWidth(), computeHeight());
    pack();
  }

  /**
   * Estimates the dialog height from the lowest visible panel. For example, with the top panel
   * ending at y=200, a visible user panel ending at y=350 and a button panel 40 high, it returns
   * 50+350+40=440.
   */
  private int computeHeight() {
    int result = 50;
    int i = (int) topPanel.getBounds().getMaxY();
    if (userPanel.isVisible()) {
      i = (int) userPanel.getBounds().getMaxY();
    }
    result += i;
    result += buttonPanel.getHeight();
    return result;
  }

  /**
   * First sets the manager's status message. A valid license then goes through updateStatus, while
   * an invalid one shows and logs the validation text and hides the action buttons.
   */
  private void updateFields() {
    statusField.setText(licenseManager.getStatusMessage());

    if (licenseManager.isLicenseValid()) {
      updateStatus();
    } else {
      final String status2 = licenseManager.getValidationStatusText();
      statusField.setText(status2);
      Log.Logger2.error(strings[7] + status2);
      statusField.setForeground(Color.red);
      setButtonState(LicenseAction.NONE);
      updateLicenseButton(false);
    }

    // Appends a translated suffix to whatever status text the branches above left.
    if (licenseManager.isReady()) {
      statusField.setText(statusField.getText() + " " + I18n.translate(strings[42]));
    }

    // Runs after updateStatus, so its expiry text and colour are the last ones applied to the
    // expiry field.
    updateExpiry();

    codeField.setText(licenseManager.getLicenseId());

    userNameField.setText(licenseManager.getProperty(PropertyKey2.USER_NAME));
    mailField.setText(licenseManager.getProperty(PropertyKey2.USER_MAIL));
    companyField.setText(licenseManager.getProperty(PropertyKey2.USER_COMPANY));
  }

  /**
   * An expired license shows the date in red and switches the license button to its non-deactivate
   * look. Otherwise the date is shown in blue.
   */
  private void updateExpiry() {

    expiryField.setText(licenseManager.getExpiryDateString());

    if (licenseManager.isExpired()) {
      expiryField.setForeground(Color.RED);
      updateLicenseButton(false);
    } else {
      expiryField.setForeground(Color.BLUE);
    }

  }

  /**
   * Handles three cases in order: activated, activation not required, and waiting for activation.
   * For Cryptlex licenses the status text is left as set earlier, and only colours and buttons
   * change.
   */
  private void updateStatus() {
    if (licenseManager.isActivated()) {
      if (licenseManager.getLicenseProvider() != KeyType.CRYPTLEX) statusField.setText(I18n.translate(strings[82]));
      statusField.setForeground(new Color(0, 130, 0));
      updateLicenseButton(true);
      // An activated license offers deactivation on the action button.
      setButtonState(LicenseAction.DEACTIVATE_LICENSE);
      licenseButton.setEnabled(true);
      return;
    }

    if (licenseManager.isActivationNotRequired()) {
      if (licenseManager.getLicenseProvider() != KeyType.CRYPTLEX) statusField.setText(I18n.translate(strings[74]));
      statusField.setForeground(new Color(0, 130, 0));
      expiryField.setText(I18n.translate(strings[112]));
      statusField.setForeground(Color.blue);
      expiryField.setForeground(Color.blue);
      setButtonState(LicenseAction.NONE);
      updateLicenseButton(true);
      licenseButton.setEnabled(true);
      return;
    }

    if (licenseManager.getLicenseProvider() != KeyType.CRYPTLEX) statusField.setText(I18n.translate(strings[65]));
    // Appends the remaining activation days, computed by the manager from a null date, to the
    // translated prefix.
    expiryField.setText(I18n.translate(strings[81]) + licenseManager.getActivationDaysRemaining((Date) null));
    statusField.setForeground(Color.blue);
    expiryField.setForeground(Color.blue);
    setButtonState(LicenseAction.ACTIVATE_LICENSE);
    updateLicenseButton(false);

  }

  /**
   * Sets the text, action command, enabled state and visibility of the action, register and load
   * buttons. The click handlers later read the command back to decide what to do. Any action other
   * than the two named cases hides and disables all three buttons.
   */
  private void setButtonState(LicenseAction action) {
    switch (action) {
      case DEACTIVATE_LICENSE:
        actionButton.setActionCommand(action.name());
        actionButton.setText(I18n.translate(strings[5]));
        actionButton.setText(licenseManager.isOnPremiseMode() ? strings[95] : I18n.translate(strings[28]));
        // During an active on-premise session the action button is shown but cannot be clicked.
        actionButton.setEnabled(!licenseManager.isOnPremiseActive());
        actionButton.setVisible(true);

        registerButton.setActionCommand(action.name());
        registerButton.setText(I18n.translate(strings[29]));
        registerButton.setEnabled(licenseManager.isUsable());
        registerButton.setVisible(true);

        loadLicenseButton.setActionCommand(action.name());
        loadLicenseButton.setText(I18n.translate(strings[71]));
        // Loading a license file is offered only for License4J licenses.
        loadLicenseButton.setEnabled(licenseManager.isLicense4j());
        loadLicenseButton.setVisible(true);
        break;
      case ACTIVATE_LICENSE:
        actionButton.setText(licenseManager.isOnPremiseMode() ? strings[37] : I18n.translate(strings[70]));
        actionButton.setActionCommand(action.name());
        actionButton.setVisible(true);
        actionButton.setEnabled(true);

        registerButton.setEnabled(licenseManager.isLicenseUsable());
        registerButton.setVisible(true);
        registerButton.setActionCommand(action.name());
        registerButton.setText(I18n.translate(strings[96]));

        loadLicenseButton.setText(I18n.translate(strings[89]));
        loadLicenseButton.setEnabled(licenseManager.isLicenseUsable());
        loadLicenseButton.setVisible(true);
        break;
      default:
        actionButton.setActionCommand(LicenseAction.NONE.name());
        actionButton.setVisible(false);
        actionButton.setEnabled(false);

        registerButton.setActionCommand(LicenseAction.NONE.name());
        registerButton.setVisible(false);
        registerButton.setEnabled(false);

        loadLicenseButton.setActionCommand(LicenseAction.NONE.name());
        loadLicenseButton.setVisible(false);
        loadLicenseButton.setEnabled(false);
    }
  }

  /**
   * Paid plans go through mode selection, and other plans go through the server key dialog. The
   * flag is set and the display refreshed only when that path returns true.
   */
  private void handleActivate(ActionEvent event) {
    final boolean b = licenseManager.isPaidPlan() ? activateOnline() : activateOffline();

    if (b) {
      licenseChanged = true;
      refresh();
    }
  }

  /**
   * A dialog result other than 0 counts as cancel and leaves the plan unchanged. Otherwise the
   * chosen mode is stored as the new plan.
   */
  private boolean activateOnline() {
    final Edition plan = licenseManager.getPlan();
    final ModeSelectionDialog dlg = new ModeSelectionDialog(this, plan);
    dlg.setVisible(true);
    final boolean cancelled = dlg.getResult() != 0;
    if (cancelled) {
      return false;
    }
    final Edition mode = dlg.getMode();
    licenseManager.setPlan(mode);
    return true;
  }

  /**
   * Returns false only when the key dialog is cancelled. A failed activation shows an error
   * message but still returns true, so the caller refreshes and shows the resulting status.
   */
  private boolean activateOffline() {
    final ServerKeyDialog  serverKeyDialog = new ServerKeyDialog(this);
    serverKeyDialog.setVisible(true);
    boolean cancelled = serverKeyDialog.getResult() != 0;
    if (cancelled) {
      return false;
    }
    final String key = serverKeyDialog.getKey();
    if(null!=key) {
    boolean b = licenseManager.activateLicense(key);
    if (!b) {
      String statusText = licenseManager.getValidationStatusText();
      JOptionPane.showMessageDialog(this, strings[39] + statusText, strings[59], JOptionPane.ERROR_MESSAGE);
    }
    }

    return true;
  }

  /**
   * The license button is reset to its non-deactivate look before the command is read. A NONE
   * command matches neither case and does nothing else.
   */
  private void onActionClicked(ActionEvent event) {

    updateLicenseButton(false);

    LicenseAction action = LicenseAction.fromCommand(actionButton.getActionCommand());
    switch (action) {
      case ACTIVATE_LICENSE:
        startActivationTask(event);
        break;
      case DEACTIVATE_LICENSE:
        startDeactivationTask(event);
        break;
    }

  }

  /**
   * Controls are disabled before the task starts and again after the progress message is set, so
   * the buttons stay off while the task runs.
   */
  private void startActivationTask(ActionEvent event) {

    setControlsEnabled(false);
    importButton.setEnabled(false);
    ActivationTask task = new ActivationTask(this);
    task.execute();
    errorLabel.setText(I18n.translate(strings[60]));
    setControlsEnabled(false);
    importButton.setEnabled(false);
  }

  /**
   * The register and load buttons also need their license conditions to hold, so enabling does not
   * turn them on unconditionally.
   */
  private void setControlsEnabled(boolean enabled) {
    actionButton.setEnabled(enabled);
    registerButton.setEnabled(enabled && licenseManager.isLicenseUsable());
    loadLicenseButton.setEnabled(enabled && licenseManager.isLicense4j());
  }

  private void startDeactivationTask(ActionEvent event) {
    DeactivationTask task = new DeactivationTask(this);
    task.execute();
    errorLabel.setText(I18n.translate(strings[66]));
    setControlsEnabled(false);
    importButton.setEnabled(false);
  }

  /**
   * True gives the deactivate text and icon. Both variants load from the same icon base at size 24
   * and differ only in the variant name.
   */
  private void updateLicenseButton(boolean deactivate) {
    String oldIconFileName = strings[102];
    if (deactivate) {
      licenseButton.setText(I18n.translate(strings[90]));
      licenseButton.setIcon(IconLoader.load(oldIconFileName, strings[24], 24));
    } else {
      licenseButton.setText(I18n.translate(strings[113]));
      licenseButton.setIcon(IconLoader.load(oldIconFileName, strings[87], 24));
    }
  }

  /**
   * Saves the current application state if one exists. It offers the link dialog when no plan is
   * set, then hides the dialog without disposing it.
   */
  final void closeDialog() {

    if (ApplicationState.getCurrent() != null) {
      ApplicationState.getCurrent().save();
    }

    if (licenseManager.getPlan() == Edition.UNDEFINED) {
      SurveyLauncher.showLinkDialog(this);
    }

    setVisible(false);
  }

  /**
   * Returns at once unless a license change was recorded. Otherwise it shows an information
   * message and shuts down the project context if one exists.
   */
  private void confirmShutdown() {

    if (!isLicenseChanged()) {
      return;
    }

    if (true) {
      JOptionPane.showMessageDialog(this, I18n.translate(strings[48]), I18n.translate(strings[13]), JOptionPane.INFORMATION_MESSAGE);
    } else if (JOptionPane.showOptionDialog(this, I18n.translate(strings[8]), I18n.translate(strings[22]), 0, JOptionPane.INFORMATION_MESSAGE, null, null,
        null) != 1) {
      return;
    }

    final AppContext s = AppContext.getInstance();
    WindowController ctx = s == null ? null : s.getProjectContext();
    if (ctx != null) {
      ctx.shutdown();
    }
  }

  /**
   * Builds the panels in order: header, user and action. The header step also creates the details
   * panel and its buttons, which later steps and refresh rely on.
   */
  private void initComponents() {
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle(I18n.translate(strings[91]));
    getContentPane().setLayout(new MigLayout("", strings[54], strings[0]));

    final JPanel imagePanel = new JPanel();
    imagePanel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
    imagePanel.setLayout(new MigLayout(strings[62], strings[85], strings[117]));
    final JLabel imageLabel = new JLabel("");
    BufferedImage image = IconLoader.load(strings[79]);
    if (null != image) {
      imageLabel.setIcon(new ImageIcon(image));
    }
    imagePanel.add(imageLabel, strings[104]);
    getContentPane().add(imagePanel, strings[97]);

    final JCheckBox reportCheck = new JCheckBox(I18n.translate(strings[107]));
    getContentPane().add(reportCheck, strings[109]);
    // Added to the layout but kept hidden.
    reportCheck.setVisible(false);

    initHeaderPanel();
    initUserPanel();
    initActionPanel();
  }

  private void initHeaderPanel() {
    topPanel = new JPanel();
    topPanel.setBorder(new TitledBorder(UIManager.getBorder(strings[69]), I18n.translate(strings[46]), TitledBorder.LEADING,
        TitledBorder.TOP, null));
    // The header panel is created before initDetailsPanel runs, because that method adds the
    // details panel into it.
    topPanel.setLayout(new MigLayout("", strings[10], strings[86]));
    final JLabel licenseIdLabel = new JLabel(I18n.translate(strings[3]));
    topPanel.add(licenseIdLabel, strings[50]);
    titleLabel = new JLabel();
    titleLabel.setFont(new Font(strings[92], Font.BOLD, 14));
    topPanel.add(titleLabel, strings[93]);
    final JLabel licenseLabel = new JLabel(I18n.translate(strings[105]));
    topPanel.add(licenseLabel, strings[108]);
    idField = new JTextField();
    // Disabled as well as read-only, so it only displays the licensee info that refresh sets.
    idField.setEnabled(false);
    idField.setEditable(false);
    idField.setColumns(10);
    topPanel.add(idField, strings[31]);
    initDetailsPanel();
    getContentPane().add(topPanel, strings[21]);
  }

  private void initDetailsPanel() {
    detailsPanel = new JPanel();
    detailsPanel.setLayout(new MigLayout(strings[116], strings[35], strings[56]));
    final JLabel statusLabel = new JLabel();
    statusLabel.setText(I18n.translate(strings[11]));
    detailsPanel.add(statusLabel, strings[17]);
    statusField = new JTextField();
    statusField.setEditable(false);
    detailsPanel.add(statusField, strings[77]);
    final JLabel expiryLabel = new JLabel();
    expiryLabel.setText(I18n.translate(strings[36]));
    detailsPanel.add(expiryLabel, strings[75]);

    expiryField = new JTextField();
    expiryField.setEditable(false);
    detailsPanel.add(expiryField, strings[78]);
    final JLabel codeLabel = new JLabel();
    codeLabel.setText(I18n.translate(strings[110]));
    detailsPanel.add(codeLabel, strings[32]);
    codeField = new JTextField();
    codeField.setFont(new Font(strings[92], Font.PLAIN, 11));
    codeField.setEditable(false);
    detailsPanel.add(codeField, strings[47]);
    final JLabel keyLabel = new JLabel();
    keyLabel.setText(I18n.translate(strings[68]));
    detailsPanel.add(keyLabel, strings[26]);
    keyField = new JTextField();
    keyField.setFont(new Font(strings[92], Font.ITALIC, 10));
    keyField.setEditable(false);
    detailsPanel.add(keyField, strings[101]);

    // Must come after the details panel is created, because initButtons adds the three buttons to
    // it.
    initButtons();

    final JPanel panel = new JPanel();
    panel.setLayout(new MigLayout(strings[62], strings[83], strings[84]));
    errorLabel = new JLabel();
    errorLabel.setForeground(Color.red);
    errorLabel.setText(" ");
    panel.add(errorLabel, strings[12]);
    // The error label sits in its own panel inside the details panel. The activation and
    // deactivation tasks write their progress messages to it.
    detailsPanel.add(panel, strings[55]);
    topPanel.add(detailsPanel, strings[6]);
  }

  private void initButtons() {
    actionButton = new JButton(I18n.translate(strings[19]));
    actionButton.setFont(new Font(strings[111], Font.BOLD, 11));
    detailsPanel.add(actionButton, strings[67]);
    // All three buttons start with the ACTIVATE_LICENSE command until setButtonState changes it.
    actionButton.addActionListener(event -> onActionClicked(event));
    actionButton.setActionCommand(LicenseAction.ACTIVATE_LICENSE.name());

    registerButton = new JButton(I18n.translate(strings[18]));
    registerButton.addActionListener(e -> showActivationDialog());
    registerButton.setFont(new Font(strings[92], Font.BOLD, 11));
    registerButton.setActionCommand(LicenseAction.ACTIVATE_LICENSE.name());
    detailsPanel.add(registerButton, strings[14]);

    loadLicenseButton = new JButton(I18n.translate(strings[27]));
    loadLicenseButton.addActionListener(e -> chooseLicenseFile());
    loadLicenseButton.setFont(new Font(strings[92], Font.BOLD, 11));
    loadLicenseButton.setActionCommand(LicenseAction.ACTIVATE_LICENSE.name());
    // Registers onFilesDropped as the callback that receives File arrays for the load button.
    new ComboBinding(loadLicenseButton, files -> onFilesDropped(files));

    detailsPanel.add(loadLicenseButton, strings[1]);

  }

  /**
   * The register button's command decides the mode. For any command other than ACTIVATE_LICENSE,
   * the stored license file is deleted before the dialog opens.
   */
  private void showActivationDialog() {
    boolean activationRequested = registerButton.getActionCommand().equals(LicenseAction.ACTIVATE_LICENSE.name());
    final String hostId = host.getHostId();
    final String hostName = HardwareID.getHardwareIDFromHostName();
    if (!activationRequested) {
      FileUtil.delete(licenseManager.getLicenseFile(false));
    }

    FeedbackDialog dialog = null;
    // Cryptlex licenses get their own dialog subclass. Both kinds receive the same host id,
    // hardware id and manager.
    if (licenseManager.getLicenseProvider() == KeyType.CRYPTLEX) {
      dialog = new CryptlexFeedbackDialog(this, activationRequested, hostId, hostName, licenseManager);

    } else {
      dialog = new FeedbackDialog(this, activationRequested, hostId, hostName, licenseManager);
    }
    dialog.setVisible(true);
    // Runs once setVisible returns, so the display reflects whatever the dialog changed.
    refresh();
  }

  private void chooseLicenseFile() {
    final FileChooser dialog = new FileChooser();
    dialog.setMultiSelectionEnabled(false);
    dialog.setDialogTitle(I18n.translate(strings[41]));
    dialog.setFileSelectionMode(FileChooser.FILES_ONLY);
    dialog.setAcceptAllFileFilterUsed(false);
    dialog.setDialogType(FileChooser.OPEN_DIALOG);

    // Allows only the extensions of the accepted file types. The all-files filter is turned off
    // above.
    FileNameExtensionFilter fileFilter = new FileNameExtensionFilter(I18n.translate(strings[100]), NameFilter.extensionsOf(fileTypes));
    dialog.addChoosableFileFilter(fileFilter);

    boolean cancel = false;
    File result = null;
    // Keeps reopening the chooser until the user cancels or a file is selected.
    while (!cancel && result == null) {
      cancel = dialog.showOpenDialog(this) != FileChooser.APPROVE_OPTION;
      if (!cancel) {
        result = dialog.getSelectedFile();
      }
    }

    if (!cancel) {
      File licenseFile = dialog.getSelectedFile();
      licenseManager.loadLicenseFile(licenseFile);
      refresh();
      // Loading alone can leave the license not activated. In that case the activation status text
      // is shown in an error box between two table entries.
      if (!licenseManager.isActivated()) {
        String msg = I18n.translate(strings[98]) //
            + licenseManager.getActivationStatusText() //
            + strings[40];
        JOptionPane.showMessageDialog(this, msg, I18n.translate(strings[44]), JOptionPane.ERROR_MESSAGE);
      }
    }

  }

  private void initActionPanel() {
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new MigLayout(strings[62], strings[33], strings[61]));

    importButton = new JButton();
    importButton.setIcon(IconLoader.load(strings[102], strings[49], 24));
    importButton.setText(I18n.translate(strings[64]));
    // Disabled while on-premise use is active, the same rule used for the action button.
    importButton.setEnabled(!licenseManager.isOnPremiseActive());
    importButton.addActionListener(this::handleActivate);
    buttonPanel.add(importButton, strings[80]);

    licenseButton = new JButton(I18n.translate(strings[15]));
    // Closes through closeDialog, which hides the dialog instead of disposing it.
    licenseButton.addActionListener(e -> closeDialog());
    licenseButton.setIcon(IconLoader.load(strings[102], strings[53], 24));
    buttonPanel.add(licenseButton, strings[51]);

    getContentPane().add(buttonPanel, strings[45]);
  }

  private void initUserPanel() {
    userPanel = new JPanel();
    userPanel.setBorder(new TitledBorder(UIManager.getBorder(strings[88]), I18n.translate(strings[4]), TitledBorder.LEADING,
        TitledBorder.TOP, null));
    // The three user fields are read-only. Their values come from the manager's user properties in
    // updateFields.
    userPanel.setLayout(new MigLayout("", strings[99], strings[103]));
    final JLabel nameLabel = new JLabel();
    nameLabel.setText(I18n.translate(strings[2]));
    userNameField = new JTextField();
    userNameField.setEditable(false);
    userPanel.add(nameLabel, strings[34]);
    userPanel.add(userNameField, strings[43]);
    final JLabel l2 = new JLabel();
    l2.setText(I18n.translate(strings[72]));
    mailField = new JTextField();
    mailField.setEditable(false);
    userPanel.add(l2, strings[73]);
    userPanel.add(mailField, strings[38]);
    final JLabel companyLabel = new JLabel();
    companyLabel.setText(I18n.translate(strings[94]));
    companyField = new JTextField();
    companyField.setEditable(false);
    userPanel.add(companyLabel, strings[16]);
    userPanel.add(companyField, strings[76]);
    getContentPane().add(userPanel, strings[52]);
  }

  /**
   * Ignores an empty drop and uses only the first file. Nothing is loaded unless that file's type
   * is one of the accepted types.
   */
  private void onFilesDropped(File[] files) {
    if (CollectionUtil.isEmpty(files)) {
      return;
    }

    File licenseFile = files[0];
    NameFilter type = NameFilter.typeOf(licenseFile);

    if (!fileTypes.contains(type)) {
      return;
    }

    // Follows the same load, refresh and warn sequence as chooseLicenseFile, but uses its own
    // message and title entries.
    licenseManager.loadLicenseFile(licenseFile);
    refresh();
    if (!licenseManager.isActivated()) {
      String msg = I18n.translate(strings[25])
          + licenseManager.getActivationStatusText()
          + strings[23];
      JOptionPane.showMessageDialog(this, msg, I18n.translate(strings[114]), JOptionPane.ERROR_MESSAGE);
    }

  }

}
