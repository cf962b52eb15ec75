/*
 * Swing panel that shows and manages the license attached to a SurveyFile. It loads an offline
 * license from a file into a ReportBuilder and an online license4j License into a LicenseManager,
 * shows their fields in a details grid, and copies check box states into the holder. init must run
 * before the buttons and check boxes are used, because their listeners read parentComponent,
 * context and licenseHolder, which only init sets. init loads the holder's secondary file as the
 * offline license and its primary file as the online one, then calls applySettings to bring the
 * check boxes in line. Captions, layout constraints, resource paths and dialog texts all come by
 * index from messageTable, which the static initializer fills; Environment.getSharedText() is read
 * at the start of most methods, and a non-null value changes several branches.
 */
package unnamed;

import com.license4j.ActivationStatus;
import com.license4j.License;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

public class LicensePanel extends JPanel {
    /**
     * Holds 112 entries, filled once by the static initializer; entries are addressed only by
     * fixed index, so changing the table's order or size shifts every caption, constraint and
     * dialog text in this class.
     */
    private static final String[] messageTable;

    /**
     * Builds four strip panels and the details grid in the order they are added to the MigLayout.
     * No data is loaded here; the listeners wired below depend on fields that stay null until init
     * is called.
     */
    public LicensePanel() {
        String[] messages = messageTable;
        setLayout(new MigLayout("",
                messages[95],
                messages[53]));

        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
        add(controlPanel, messages[75]);
        controlPanel.setLayout(new MigLayout("", messages[37],
                messages[40]));

        enableCheckBox = new JCheckBox(Messages.format(messages[44]));
        enableCheckBox.setFont(new Font(messages[54], Font.PLAIN, 12));
        enableCheckBox.setToolTipText(Messages.format(messages[109]));
        // Passes true as the second argument, so toggling the box always re-enables the offline
        // and auto boxes before applySettings applies its own rules.
        enableCheckBox.addActionListener(
                e -> applySettings(licenseHolder, true));

        JLabel controlPanelIconLabel = new JLabel("");
        controlPanel.add(controlPanelIconLabel, messages[45]);
        controlPanelIconLabel.setIcon(new ImageIcon(Resources.getResourceUrl(messages[23])));
        controlPanelIconLabel.setBorder(BorderFactory.createCompoundBorder(controlPanelIconLabel.getBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 10)));
        controlPanel.add(enableCheckBox, messages[24]);

        browseButton = new JButton(messages[25]);
        // The dialog receives the same parent, context and holder that init stored. When it
        // reports a selection, that license becomes selectedLicense, is shown in the grid and is
        // stored as the holder's report; the holder's brand is not recomputed here, unlike in
        // init.
        browseButton.addActionListener(e -> {
            LicenseDialog dialog = new LicenseDialog();
            dialog.init(LicensePanel.this.parentComponent, LicensePanel.this.context, LicensePanel.this.licenseHolder);
            dialog.setVisible(true);
            if (dialog.getSelectedLicense() != null) {
                selectedLicense = dialog.getSelectedLicense();
                showOfflineLicense(selectedLicense);
                licenseHolder.setReport(selectedLicense);
            }
        });
        controlPanel.add(browseButton, messages[28]);
        clearButton = new JButton(messages[101]);
        clearButton.addActionListener(new ComputeAndStoreAction(this));
        controlPanel.add(clearButton, messages[26]);
        viewButton = new JButton(messages[61]);
        viewButton.addActionListener(new ComputeAndAddAction(this));

        controlPanel.add(viewButton, messages[20]);
        // Caption labels are fixed; the value labels added next to them are rewritten by
        // showOfflineLicense and showOnlineLicense, which fill the same labels, so whichever runs
        // last decides what is shown.
        detailsPanel = new JPanel();
        detailsPanel.setBorder(
                new TitledBorder(null, messages[66], TitledBorder.LEADING, TitledBorder.TOP, null, null));
        add(detailsPanel, messages[33]);
        detailsPanel.setLayout(new MigLayout("", messages[13],
                messages[50]));

        JLabel resultLabelCaption = new JLabel(messages[62]);
        detailsPanel.add(resultLabelCaption, messages[17]);
        JLabel stateLabelCaption = new JLabel(messages[7]);
        detailsPanel.add(stateLabelCaption,
                messages[106]);

        resultLabel = new JLabel("");
        detailsPanel.add(resultLabel, messages[14]);
        JLabel licenseLabelCaption = new JLabel(messages[77]);
        detailsPanel.add(licenseLabelCaption, messages[64]);

        expiryLabel = new JLabel("");
        detailsPanel.add(expiryLabel, messages[38]);
        // Starts with a table caption and is later overwritten with one of two fixed entries,
        // which shows whether the grid holds an offline or an online license.
        productLabel = new JLabel(messages[79]);
        detailsPanel.add(productLabel, messages[81]);

        dateLabel = new JLabel("");
        detailsPanel.add(dateLabel, messages[55]);
        JLabel editionCaption = new JLabel(messages[58]);
        detailsPanel.add(editionCaption, messages[68]);

        versionLabel = new JLabel("");
        detailsPanel.add(versionLabel, messages[86]);
        JLabel holderCaption = new JLabel(messages[48]);
        detailsPanel.add(holderCaption, messages[67]);
        holderLabel = new JLabel("");
        detailsPanel.add(holderLabel, messages[103]);
        JLabel editionIdCaption = new JLabel(messages[84]);
        detailsPanel.add(editionIdCaption, messages[93]);
        // Despite its name, this label receives getLicDNS() from an offline license or
        // getUserEmail() from an online one.
        projectIdLabel = new JLabel("");
        detailsPanel.add(projectIdLabel, messages[100]);
        JLabel productCaption = new JLabel(messages[60]);
        detailsPanel.add(productCaption, messages[87]);

        dnsLabel = new JLabel("");
        detailsPanel.add(dnsLabel, messages[42]);
        JLabel statusCaption = new JLabel(messages[15]);
        detailsPanel.add(statusCaption, messages[2]);
        statusLabel = new JLabel("");
        detailsPanel.add(statusLabel, messages[32]);

        licenseIdLabel = new JLabel("");
        detailsPanel.add(licenseIdLabel, messages[91]);

        firstPanel = new JPanel();
        firstPanel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
        add(firstPanel, messages[99]);
        firstPanel.setLayout(new MigLayout("", messages[35],
                messages[90]));

        firstIconLabel = new JLabel("");
        firstPanel.add(firstIconLabel, messages[88]);
        firstIconLabel.setIcon(new ImageIcon(Resources.getResourceUrl(messages[19])));
        firstIconLabel.setBorder(
                BorderFactory.createCompoundBorder(firstIconLabel.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 10)));

        offlineCheckBox = new JCheckBox(Messages.format(messages[1]));
        offlineCheckBox.setToolTipText(Messages.format(messages[57]));
        offlineCheckBox.addActionListener(new ToggleOptionAction2(this));

        firstPanel.add(offlineCheckBox, messages[6]);

        secondPanel = new JPanel();
        secondPanel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
        add(secondPanel, messages[85]);
        secondPanel.setLayout(new MigLayout("", messages[92],
                messages[110]));


        secondIconLabel = new JLabel("");
        secondPanel.add(secondIconLabel, messages[27]);
        secondIconLabel.setIcon(new ImageIcon(Resources.getResourceUrl(messages[43])));
        secondIconLabel.setBorder(
                BorderFactory.createCompoundBorder(secondIconLabel.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 10)));

        autoCheckBox = new JCheckBox(Messages.format(messages[97]));
        autoCheckBox.setToolTipText(Messages.format(messages[18]));
        // Writes the box state straight into the holder, so this needs init to have set
        // licenseHolder before the user clicks.
        autoCheckBox.addActionListener(e -> LicensePanel.this.licenseHolder.setMSL(autoCheckBox.isSelected()));

        secondPanel.add(autoCheckBox, messages[5]);

        thirdPanel = new JPanel();
        thirdPanel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
        add(thirdPanel, messages[56]);
        thirdPanel.setLayout(new MigLayout("",
                messages[34],
                messages[29]));
        // Hidden from the start; this class never makes it visible.
        thirdPanel.setVisible(false);

        thirdIconLabel = new JLabel("");
        thirdIconLabel.setIcon(new ImageIcon(Resources.getResourceUrl(messages[111])));
        thirdIconLabel.setBorder(
                BorderFactory.createCompoundBorder(thirdIconLabel.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 10)));

        thirdPanel.add(thirdIconLabel, messages[98]);

        legacyCheckBox = new JCheckBox(messages[70]);
        thirdPanel.add(legacyCheckBox, messages[36]);
    }

    /**
     * Passed to LicenseReader when an online license file is parsed.
     */
    private ProductType productType = ProductType.MYSURVEYPROJECT;
    /**
     * Set only by the browse button listener.
     */
    ReportBuilder selectedLicense = null;

    private JLabel statusLabel;
    private JLabel dateLabel;
    private JLabel projectIdLabel;
    private JLabel dnsLabel;
    private JLabel versionLabel;
    private JLabel holderLabel;
    private JLabel expiryLabel;
    private JLabel licenseIdLabel;
    private JLabel resultLabel;
    /**
     * The next three fields are set by init and read by the listeners and the two load methods.
     */
    Component parentComponent;
    UserDocumentsDirectories context;
    SurveyFile licenseHolder;
    private JCheckBox enableCheckBox;
    private JPanel detailsPanel;
    private JButton viewButton;
    private JButton browseButton;
    JCheckBox autoCheckBox;
    JCheckBox offlineCheckBox;
    private JLabel secondIconLabel;
    private JPanel secondPanel;
    private JPanel firstPanel;
    private JPanel thirdPanel;
    private JLabel thirdIconLabel;
    private JLabel firstIconLabel;
    private static final long serialVersionUID = 1L;
    private JCheckBox legacyCheckBox;
    private JButton clearButton;
    private JLabel productLabel;

    /**
     * Shows or hides the details grid and the view, browse and clear buttons together, following
     * enableCheckBox. b sets whether the offline and auto boxes can be changed, before the rules
     * below may lock them again. Example: enable box checked and shared text null gives offline
     * checked and locked, task values skipped, then auto checked and locked by the final rule.
     */
    public void applySettings(InstallableApp task, boolean b) {
        String s = Environment.getSharedText();
        detailsPanel.setVisible(enableCheckBox.isSelected());
        viewButton.setVisible(enableCheckBox.isSelected());
        browseButton.setVisible(enableCheckBox.isSelected());
        clearButton.setVisible(enableCheckBox.isSelected());

        offlineCheckBox.setEnabled(b);
        autoCheckBox.setEnabled(b);
        // The labeled block lets a checked enable box leave early with break, so the task's stored
        // flags cannot undo the forced offline selection.
        taskSettings: {
            if (enableCheckBox.isSelected()) {
                offlineCheckBox.setSelected(true);
                offlineCheckBox.setEnabled(false);
                if (s == null) {
                    break taskSettings;
                }
            }

            if (task != null) {
                offlineCheckBox.setSelected(task.isObfuscated());
                autoCheckBox.setSelected(task.isMSL());
                // Runs on every call that reaches this branch with a non-null task, even when
                // neither flag changed.
                task.setInstalled(false);
                // With shared text present both boxes are cleared again, which overrides the task
                // values just copied.
                if (s != null) {
                    offlineCheckBox.setSelected(false);
                    autoCheckBox.setSelected(false);
                }
            } else {
                offlineCheckBox.setSelected(false);
                autoCheckBox.setSelected(false);
            }
        }

        // Rule kept on every call: a checked offline box forces the auto box to be checked and
        // locked.
        if (offlineCheckBox.isSelected()) {
            autoCheckBox.setSelected(true);
            autoCheckBox.setEnabled(false);
        }
    }

    /**
     * Stores the three context values first, because the loaders and listeners read them. With a
     * null holder and no shared text, the display is cleared and applySettings(null, val) unchecks
     * both option boxes.
     */
    public void init(Component component, UserDocumentsDirectories survey, SurveyFile srv, boolean val) {
        String s = Environment.getSharedText();
        parentComponent = component;
        context = survey;
        licenseHolder = srv;
        if (srv == null) {
            showOfflineLicense((ReportBuilder) null);
            if (s == null) {
                applySettings(srv, val);
                return;
            }
        }

        // The offline file is shown first and the online file second. Both fill the same labels,
        // so when both load the grid shows online values, except holderLabel and dnsLabel, which
        // only the offline display writes.
        if (srv.isAvailable()) {
            if (srv.getSecondaryFile() != null) {
                // Passing the stored file skips the chooser in loadOfflineLicense.
                ReportBuilder data = loadOfflineLicense(component, survey, srv, srv.getSecondaryFile());
                if (data != null) {
                    showOfflineLicense(data);
                    srv.setReport(data);
                    // The brand is built from the same three values that loadOfflineLicense uses
                    // for the license's secure string: request date, origin licence ID and project
                    // ID.
                    String brand = admin.CryptHelper.createCryptokey(data.getRequestDateStr(), data.getOriginlicenceID(), data.getProjectID());
                    licenseHolder.setBrand(brand);
                }
            }

            if (srv.getPrimaryFile() != null) {
                LicenseManager data = loadOnlineLicense(component, survey, srv, srv.getPrimaryFile());
                if (data != null) {
                    showOnlineLicense(data);
                    srv.setSettings(data);
                    if (s != null && data != null) {
                        showOfflineLicense((ReportBuilder) null);
                    }
                }
            }
        } else {
            showOfflineLicense((ReportBuilder) null);
        }

        applySettings(srv, val);
    }

    /**
     * Returns true when no offline license is given and the online one is non-null. Otherwise it
     * compares five pairs that follow how loadOnlineLicense fills the manager: project ID against
     * license key (PROJECTID field), hasCode flag against forced (LICCODE), HD serial against user
     * company (LICHWID), DNS against user email (LICDNS), and secure string against full name
     * (padded KEYSTRING). With an offline license present, onlineLicense must be non-null.
     */
    public boolean matchesLicense(ReportBuilder offlineLicense, LicenseManager onlineLicense) {
        if (offlineLicense != null) {
            boolean matchesKey = offlineLicense.getProjectID().equals(onlineLicense.getLicenseKey());
            boolean matchesForced = offlineLicense.isLichasCode() == onlineLicense.isForced();
            boolean matchesHolder = offlineLicense.getLicHDSerial().equals(onlineLicense.getUserCompany());
            boolean matchesProject = offlineLicense.getLicDNS().equals(onlineLicense.getUserEmail());
            boolean matchesFullName = offlineLicense.getSecureString().equals(onlineLicense.getUserFullName());
            if (matchesKey && matchesForced && matchesHolder && matchesProject && matchesFullName) {
                return true;
            }
            // On any mismatch the message starts from one fixed entry and adds one segment per
            // failed pair, each with the online value first and the offline value second; a
            // full-name mismatch adds only fixed text, without the values.
            String[] table = messageTable;
            String message = table[73];

            if (!matchesKey) {
                message += table[21] + onlineLicense.getLicenseKey() + table[69] + offlineLicense.getProjectID() +
                        table[74];
            }

            if (!matchesForced) {
                message += table[3] + onlineLicense.isForced() + table[47] + offlineLicense.isLichasCode() + table[74];

            }

            if (!matchesHolder) {
                message += table[9] + onlineLicense.getUserCompany() + table[65] + offlineLicense.getLicHDSerial() + table[74];
            }

            if (!matchesProject) {
                message += table[59] + onlineLicense.getUserEmail() + table[107] + offlineLicense.getLicDNS() + table[74];
            }

            if (!matchesFullName) message += table[83];
            JOptionPane.showMessageDialog(parentComponent, message, table[10], JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return onlineLicense != null;
    }

    /**
     * Returns a LicenseManager only when the file's activation status is accepted and its
     * PROJECTID field equals task.tempPath(); any other outcome returns null, usually after an
     * error dialog. A null file opens a single-file chooser rooted at the directory ConfigFiles
     * resolves for the task.
     */
    public LicenseManager loadOnlineLicense(Component component, UserDocumentsDirectories project, InstallableApp task, File file) {
        String s = Environment.getSharedText();
        if (file == null) {
            FileChooser chooser = new FileChooser();
            chooser.setCurrentDirectory(ConfigFiles.resolveOutputFile(component, project, task));
            chooser.setMultiSelectionEnabled(false);
            String[] table = messageTable;
            chooser.setDialogTitle(table[22]);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.addChoosableFileFilter(
                    new FileNameExtensionFilter(
                            table[71], table[63], table[16]));

            // Loops until a file is picked; cancelling returns null, and with shared text present
            // it also returns null after the first dialog, whatever was picked.
            while (file == null) {
                if (chooser.showOpenDialog(component) != JFileChooser.APPROVE_OPTION || s != null) return null;
                file = chooser.getSelectedFile();
            }
        }

        License data = null;
        // Despite its name, this flag becomes true only when the activation status is completed or
        // not required, and the field reading below runs only then.
        boolean ignoredFlag = false;
        if (file != null) {
            try {
                // Commons IO's single-argument readFileToString decodes with the platform default
                // charset. An IOException leaves the flag false, so the method ends with null
                // after the dialog.
                String input = FileUtils.readFileToString(file);
                LicenseReader reader = new LicenseReader(input, productType);
                data = reader.read();
                String status = data.getActivationStatus().toString();
                if (status.equals(ActivationStatus.ACTIVATION_COMPLETED.toString()) || status.equals(ActivationStatus.ACTIVATION_NOT_REQUIRED.toString()))
                    ignoredFlag = true;
                // An error dialog shows the status when it is not accepted, and also when shared
                // text is present, even for an accepted status.
                if (!ignoredFlag || s != null) {
                    String[] table = messageTable;
                    JOptionPane.showMessageDialog(component, table[78] + status + table[94], table[0], JOptionPane.ERROR_MESSAGE);
                }
            } catch (IOException ignored) {
                String[] table = messageTable;
                JOptionPane.showMessageDialog(component, table[105],
                        table[72],
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        if (ignoredFlag) {
            String projectId = LicenseReader.readField(data, LicenseField.PROJECTID.name());
            String forcedRaw = LicenseReader.readField(data, LicenseField.LICCODE.name());
            String holder = LicenseReader.readField(data, LicenseField.LICDNS.name());
            String status = LicenseReader.readField(data, LicenseField.LICHWID.name());
            String keyString = LicenseReader.readField(data, LicenseField.KEYSTRING.name());
            if (projectId != null && projectId.equals(task.tempPath())) {
                // The result label is updated here as a side effect, before it is known whether a
                // manager will be returned.
                resultLabel.setText(data.getValidationStatus().toString());
                if (data.getLicenseText() != null) {
                    if (data.getLicenseText().getLicenseExpireDate() != null) {
                        data.getLicenseText().getLicenseExpireDate();
                    }

                    LicenseManager manager = new LicenseManager(ProductType.MYSURVEYPROJECT, data, file);
                    manager.setLicenseKey(projectId);
                    // forced is true only when the LICCODE field equals one fixed table entry
                    // exactly.
                    manager.setForced(forcedRaw.equals(messageTable[52]));

                    if (status != null) manager.setUserCompany(status);
                    if (holder != null) manager.setUserEmail(holder);

                    // The padded key string becomes the user full name, which matchesLicense
                    // compares with the offline license's secure string.
                    manager.setUserFullName(PathUtil.padKey(keyString));
                    return manager;
                }
                return null;
            } else {
                String[] table = messageTable;
                String message = table[4] + table[8];

                // The dialog text names the project ID read from the file.
                JOptionPane.showMessageDialog(component, message + projectId + table[74], table[49], JOptionPane.ERROR_MESSAGE);
            }
            return null;
        } else return null;
    }

    /**
     * Reads a ReportBuilder from the file and accepts it only when its project ID equals
     * task.tempPath(). Its secure string is then set from the crypt key of request date, origin
     * licence ID and project ID. The chooser's directory is resolved from the licenseHolder field,
     * not from the task argument.
     */
    public ReportBuilder loadOfflineLicense(Component component, UserDocumentsDirectories project, InstallableApp task, File file) {
        String s = Environment.getSharedText();

        if (file == null) {
            FileChooser chooser = new FileChooser();
            chooser.setCurrentDirectory(ConfigFiles.resolveOutputFile(component, project, licenseHolder));
            chooser.setMultiSelectionEnabled(false);

            String[] table = messageTable;
            chooser.setDialogTitle(table[11]);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.addChoosableFileFilter(new FileNameExtensionFilter(
                    table[104], table[12]));

            // Same chooser loop as in loadOnlineLicense: cancelling, or any pick while shared text
            // is present, returns null.
            while (file == null) {
                if (chooser.showOpenDialog(component) != JFileChooser.APPROVE_OPTION || s != null) return null;
                file = chooser.getSelectedFile();
            }
        }

        ReportBuilder builder = new ReportBuilder(file);
        if (builder.getProjectID().equals(task.tempPath())) {
            String fileName = admin.CryptHelper.createCryptokey(builder.getRequestDateStr(), builder.getOriginlicenceID(), builder.getProjectID());
            builder.setSecureString(fileName);
        } else {
            String[] table = messageTable;
            String message = table[31] + table[80];
            // A rejected file gives null after an error dialog that shows the project ID found in
            // the file.
            JOptionPane.showMessageDialog(component, message + builder.getProjectID() + table[74], table[10], JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return builder;
    }

    /**
     * A null license unchecks the enable box and clears the value labels; productLabel keeps its
     * text. setSelected does not fire the box's action listener, so the panel's visibility is only
     * updated when applySettings is called, as init does after loading.
     */
    protected void showOfflineLicense(ReportBuilder data) {
        String s = Environment.getSharedText();
        if (data == null) {
            enableCheckBox.setSelected(false);
            String[] table = messageTable;
            resultLabel.setText(table[39]);
            licenseIdLabel.setText(table[102]);
            projectIdLabel.setText("");
            expiryLabel.setText("");
            versionLabel.setText("");
            statusLabel.setText("");
            dateLabel.setText("");
            holderLabel.setText("");
            dnsLabel.setText("");
            if (s == null) return;
        }
        enableCheckBox.setSelected(true);
        String[] table = messageTable;
        resultLabel.setText(table[89]);
        licenseIdLabel.setText(table[41]);
        String message = "";
        // The expiry text is filled only for a positive day count: the formatted limit date, a
        // fixed separator entry, then the count. For example, 30 days gives the formatted date
        // followed by the separator and "30"; zero or fewer days leaves the label empty.
        if (data.getLicDays() > 0) {
            message = ReportBuilder.licDateFormat.format(data.getLicLimitDate()) + table[76] + data.getLicDays() + "";
        }
        expiryLabel.setText(message);
        projectIdLabel.setText(data.getLicDNS());
        versionLabel.setText(String.valueOf(data.isLichasCode()));
        statusLabel.setText(data.getLicHDSerial());
        dateLabel.setText(data.getRequestDateStr());
        productLabel.setText(table[30]);
        holderLabel.setText(data.getHostUserName());
        // Domain and computer name are joined with nothing between them.
        dnsLabel.setText(data.getHostDomain() + "" + data.getHostComputerName());
    }

    /**
     * The null checks cover the manager, its License and the license text, since every field shown
     * below comes from that text. An empty result resets the same labels as the offline version,
     * with different fixed texts for the result and ID labels.
     */
    protected void showOnlineLicense(LicenseManager onlineLicense) {
        String s = Environment.getSharedText();
        if (onlineLicense == null || onlineLicense.getLicense() == null || onlineLicense.getLicense().getLicenseText() == null) {
            enableCheckBox.setSelected(false);

            String[] table = messageTable;
            resultLabel.setText(table[108]);
            licenseIdLabel.setText(table[41]);
            projectIdLabel.setText("");
            expiryLabel.setText("");
            versionLabel.setText("");
            statusLabel.setText("");
            dateLabel.setText("");
            holderLabel.setText("");
            dnsLabel.setText("");
            if (s == null) return;
        }
        enableCheckBox.setSelected(true);
        License data = onlineLicense.getLicense();
        resultLabel.setText(data.getValidationStatus().toString());
        long id = data.getLicenseText().getLicenseID();
        licenseIdLabel.setText(Long.toString(id));
        String[] table = messageTable;
        // The default text stays when the license has no expire date; in that case the foreground
        // is not set, so the label keeps its earlier color.
        String message = table[51];

        if (data.getLicenseText().getLicenseExpireDate() != null) {
            Date date = data.getLicenseText().getLicenseExpireDate();
            message = new SimpleDateFormat(table[96]).format(date);
            // A past expire date turns the label red and a future one blue; with shared text
            // present it is always blue.
            if (data.getLicenseText().getLicenseExpireDate().before(new Date())) {
                expiryLabel.setForeground(Color.red);
                if (s != null) {
                    expiryLabel.setForeground(Color.BLUE);
                }
            } else expiryLabel.setForeground(Color.BLUE);
        }

        expiryLabel.setText(message);
        projectIdLabel.setText(onlineLicense.getUserEmail());
        versionLabel.setText(String.valueOf(onlineLicense.isForced()));
        statusLabel.setText(onlineLicense.getUserCompany());

        table = messageTable;
        // The activation date is formatted with a pattern from the table; no null check is done on
        // the activation time before formatting.
        String date = new SimpleDateFormat(table[46]).format(data.getLicenseText().getActivationCompletedDateTime());

        dateLabel.setText(date);
        productLabel.setText(table[82]);
    }

    // Decodes the packed message table: each entry is prefixed by its length
    // and XOR-masked; the second block uses a different key.
    static {
        // Each block is walked from the start. i begins at -1 so that the i++ at the top of the
        // loop lands on index 0, and the first entry has no length character: its length is the
        // initial ch of 30.
        String f1 = ("");
        int l = (f1).length();
        char ch = 30;
        int i = -1;
        int key = 92;
        boolean lastBlock = false;
        String[] table = new String[112];
        int n = 0;

        while (true) {
            i++;
            String s = f1.substring(i, i + ch);

            char[] c = s.toCharArray();
            for (int k = 0; k < c.length; k++) {
                // The mask for each character is the block key combined with one of seven
                // constants, chosen by the character's position in its entry modulo 7, so the mask
                // repeats every seven characters.
                c[k] = (char) (c[k] ^ (key ^ (k % 7 == 0 ? 9 : k % 7 == 1 ? 69 : k % 7 == 2 ? 6 : k % 7 == 3 ? 61 : k % 7 == 4 ? 99 : k % 7 == 5 ? 126 : 49)));
            }
            s = new String(c);

            s = s.intern();
            // Entries are stored in order across both blocks, so an index in messageTable counts
            // every entry of the first block before those of the second.
            table[n++] = s;
            // After the entry, i points at the next entry's length character; reading it into ch
            // and continuing lets the next i++ step past that character.
            i += ch;
            if (i < l) {
                ch = f1.charAt(i);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // When the first block runs out, the loop restarts on the second block with its own
            // first length of 6 and key of 12, and lastBlock makes it stop when that block also
            // runs out.
            i = -1;
            f1 = ("");
            l = (f1).length();
            ch = 6;
            key = 12;
            lastBlock = true;
        }
        messageTable = table;

    }

}
