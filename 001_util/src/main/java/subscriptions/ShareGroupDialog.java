package subscriptions;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.util.RvUtilFormat;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import properties.RvConstraints;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.dialogs.RvStringFieldDialog;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * ShareGroupDialog is a &#8220;modal&#8221; dialog used to share a group.
 * One creates it by giving the group to share. One can call doModal()
 * which blocks until the user dismisses the dialog and returns the
 * ExportResult of the share.
 */

public class ShareGroupDialog extends JDialog implements IEventConsumer.KeyboardOnly {

    ActionListener escapeKeyActionListener = e -> discardAndCloseDialog();
    private static final long serialVersionUID = 1L;
    private final RvConfiguration m_cfgMySurvey;
    private boolean someOptionshaveChanged = false;
    private JButton btnValidate;
    private JTextField textFieldShareFolder;
    private JTextField tfShareName;
    private final RvDEItemGroup m_groupToShare;
    private JTextField tfPublisherName;
    private JTextField tfGroupName;
    private ExportResult m_result = new ExportResult();
    private JTextArea textAreaComments;
    // The file name of the share file if already exists
    private String m_fileNameExistingShare = "";
    private JButton m_btnDelete;
    private JButton btnRefuse;
    private final ButtonGroup submitToValidationbuttonGroup = new ButtonGroup();
    private SubscriptionMode mSubscriptionsMode = SubscriptionMode.DEFAULT;
    private CollaborativeSystemManager collaborativeManager;
    private ValidationWorkflowManager m_manValidationWorkflow;
    // Définit si le groupe partagé sera soumis à validation
    private boolean mMustbeSubmittedToValidated;
    // Différence importante avec mSubscriptionsMode qui prend en compte ou non l'état actuel du partage.
    private boolean m_bHasItAlreadyBeenSubmittedToValidation = false;
    @Nullable
    private SubscriptionObject m_subObj;
    JComboBox<File> affairesSelection;
    JTextField m_txtName = new JTextField();

    /**
     * Creates a ShareGroupDialog for the given group.
     *
     * @param parent      dialog parent can be null
     * @param cfgSystem   the user configuration
     * @param groupToShare  the group to export and send to a share
     */
    public ShareGroupDialog(@Nullable Window parent, @NotNull MySurveyConfiguration cfgSystem,
            @NotNull RvDEItemGroup groupToShare) {

        // The delegated constructor has already stored m_groupToShare, so the lookup below can
        // read it; the layout is built only after m_subObj is set because updateFields uses it to
        // choose between the create and update titles and names.
        this(parent, cfgSystem, false, groupToShare);
        m_subObj = getSharedSubscriptionObject(m_groupToShare);
        initLayout(parent);
    }

    /**
     * Creates a ShareGroupDialog for an existing subscription.
     *
     * @param parent              dialog parent can be null
     * @param cfgSystem           the user configuration
     * @param existingSubscription the subscription to partially update
     * @param isValidation	true if the share has already been submitted to validation
     */
    public ShareGroupDialog(@Nullable Window parent, @NotNull RvConfiguration cfgSystem,
            @NotNull SubscriptionObject existingSubscription, boolean isValidation)  {

        // As in the other public constructor, the layout is built once m_subObj is set.
        this(parent, cfgSystem, isValidation, existingSubscription.getGroup(true));
        m_subObj = existingSubscription;
        initLayout(parent);
    }

    /**
     * private constructor
     *
     * @param parent       dialog parent can be null
     * @param cfgSystem    the user configuration
     * @param isAValidation true if the share has already been submitted to validation
     * @param groupToShare the group to send to a share
     */
    private ShareGroupDialog(@Nullable Window parent, @NotNull RvConfiguration cfgSystem, boolean isAValidation,
                @NotNull RvDEItemGroup groupToShare) {

        // APPLICATION_MODAL makes setVisible(true) block, which is what lets doModal return
        // m_result only after the dialog is closed.
        super(parent, ModalityType.APPLICATION_MODAL);

        this.m_groupToShare = Objects.requireNonNull(groupToShare);
        this.m_cfgMySurvey = Objects.requireNonNull(cfgSystem);
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(
                ShareGroupDialog.class.getResource("/PROGRAMDATA/RESOURCES/icons/dialogues/share_orange.png")));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The share policy and validation workflow manager are read once, here, so a policy change
        // while the dialog is open does not affect it.
        collaborativeManager = MySurveyAppState.getCurrent().getCollaborativeSystemManager();

        mSubscriptionsMode = collaborativeManager.getSharePolicy();
        m_manValidationWorkflow = collaborativeManager.getValidationWorflowManager();
        m_bHasItAlreadyBeenSubmittedToValidation = isAValidation;

        /*
         * Fermeture de la fenêtre par la touche Échap.
         */
        final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW lets Escape reach discardAndCloseDialog whichever child component
        // has focus.
        rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // The default close operation is DISPOSE_ON_CLOSE, but discardAndCloseDialog sets
                // the CANCELED state first, so doModal reports a cancellation when the window is
                // closed by its frame.
                discardAndCloseDialog();
            }
        });
    }

    /**
     * Return the SubscriptionObject corresponding (by path) to the groupToConsider
     * Return null if the path does not match any SubscriptionObject
     * @param groupToConsider RvDEItemGroup to consider as the shared object.
     * @return Returns the SubscriptionObject that corresponds to the shared group path
     */
    protected static SubscriptionObject getSharedSubscriptionObject(RvDEItemGroup groupToConsider) {

         if (groupToConsider == null) {
            return null;
        }
        // A group that has never been shared has no SHAREDFILE metadata, and then null is returned
        // without consulting the subscription manager.
        Object metadata = groupToConsider.getMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
        Path path = null;
        SubscriptionObject subObj = null;
        if (metadata != null) {
            path = Paths.get(metadata.toString());
            subObj = MySurveyAppState.getCurrent().getSubscriptionMan().getRecordFromAbsolutePath(path);
        }
        return subObj;
    }

    /**
     * Initialise la fenêtre du panneau de partage.
     */
    public final void initLayout(Window parent) {

        try {
            // Set bounds
            setBounds(100, 100, 550, 400);

            // Row order in this layout matters: rows 0 to 6 are filled by the validation, share
            // folder, case, names, comments, options and buttons panels in that order.
            RvConstraints.Mig mig = new RvConstraints.Mig("gapy 0", "[400px,grow]",
                    "[][][][][][100px,grow][][]");

            getContentPane().setLayout(mig.construct());

            { // Panel Validation
                JPanel pnlValidation = new JPanel();
                pnlValidation.setFocusTraversalKeysEnabled(false);
                pnlValidation.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
                getContentPane().add(pnlValidation, "cell 0 0,grow");
                pnlValidation.setLayout(new MigLayout("", "[240.00px][grow][]", "[grow,top]"));
                JLabel lblCePartageDoitil = new JLabel(RvTranslation.getString("Dialog_NewShare.lblCePartageDoitil.text")); //$NON-NLS-1$

                pnlValidation.add(lblCePartageDoitil, "cell 0 0");

                JRadioButton yesValidate = new JRadioButton(RvTranslation.getString("Dialog_NewShare.yes")); //$NON-NLS-1$
                JRadioButton noValidate = new JRadioButton(RvTranslation.getString("Dialog_NewShare.no")); //$NON-NLS-1$
                textFieldShareFolder = new JTextField();
                textFieldShareFolder.setEnabled(false);
                textFieldShareFolder.setEditable(false);

                // Actions
                ActionListener yesNoAction = e1 -> {
                    if (yesValidate.isSelected()) {
                        mMustbeSubmittedToValidated = true;
                        textFieldShareFolder.setEnabled(false);
                    }
                    if (noValidate.isSelected()) {
                        mMustbeSubmittedToValidated = false;
                        textFieldShareFolder.setEnabled(false);
                    }
                };
                submitToValidationbuttonGroup.add(yesValidate);

                pnlValidation.add(yesValidate, "flowx,cell 1 0,alignx right");
                yesValidate.addActionListener(yesNoAction);
                // "No" is selected before the policy switch so that the DEFAULT and VALIDATION
                // cases start from a known state.
                noValidate.setSelected(true);
                submitToValidationbuttonGroup.add(noValidate);
                pnlValidation.add(noValidate, "cell 2 0,alignx left");
                noValidate.addActionListener(yesNoAction);

                // Choix de validation selon la politique de partage
                switch (mSubscriptionsMode) {
                    case DEFAULT :
                        if (!noValidate.isSelected()) {
                            noValidate.setSelected(true);
                        }
                        noValidate.setEnabled(true);
                        yesValidate.setEnabled(false);
                        mMustbeSubmittedToValidated = false;
                        break;
                    case VALIDATION:
                        noValidate.setEnabled(true);
                        yesValidate.setEnabled(true);
                        mMustbeSubmittedToValidated = false;
                        // A group already in a pending, refused or validated state is forced onto
                        // "yes": doClick fires yesNoAction and sets mMustbeSubmittedToValidated to
                        // true.
                        if (isAValidationStatus(m_groupToShare)) {
                            noValidate.setEnabled(false);
                            // Both radio buttons belong to submitToValidationbuttonGroup, so this
                            // deselection only clears "no" before the click selects "yes".
                            noValidate.setSelected(false); // Sinon, j'active les deux boutons
                            yesValidate.doClick();
                        }
                        break;
                    case MANDATORYVALIDATION:
                        if (!yesValidate.isSelected()) {
                            yesValidate.setSelected(true);
                        }
                        noValidate.setEnabled(false);
                        mMustbeSubmittedToValidated = true;
                        break;
                    default:
                        if (Rvlog.logger != null){Rvlog.logger.error("[PARTAGE] : No subscription mode defined. Shouldn't be possible.");} //$NON-NLS-1$
                        break;
                }

                // When the share is being checked by a validator, the yes/no choice is hidden and
                // forced to "yes", so the share is always published as a validation.
                if (m_bHasItAlreadyBeenSubmittedToValidation) {
                    yesValidate.doClick();
                    yesValidate.setVisible(false);
                    noValidate.setVisible(false);
                    lblCePartageDoitil.setText("Contrôle en cours..."); //$NON-NLS-1$
                }
            } // Fin du panel Validation
            { // Field SharedFolder
                JPanel panelSharedFolder = new JPanel();
                getContentPane().add(panelSharedFolder, "cell 0 1,grow");
                panelSharedFolder.setLayout(new MigLayout("", "[grow]", "[][]"));
                JLabel labelIconSubscriptionFolder = new JLabel(""); //$NON-NLS-1$
                labelIconSubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 18)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                panelSharedFolder.add(labelIconSubscriptionFolder, "flowx,cell 0 0"); //$NON-NLS-1$

                panelSharedFolder.add(textFieldShareFolder, "cell 0 0,grow"); //$NON-NLS-1$

                // On récupère le chemin de partage de publication
                Path path = getSharedPath();
                if (!RvUtil.isNullOrEmpty(path)) {
                    textFieldShareFolder.setText(path.toString());
                }
            } // Fin du panel SharedFolder
            // J'affiche le bouton créer une nouvelle affaire
            createCase();

            { // Panel Names
                JPanel pnlNames = new JPanel();
                getContentPane().add(pnlNames, "cell 0 3,grow"); //$NON-NLS-1$
                pnlNames.setLayout(new MigLayout("", "[400.00,grow][150px:n,grow]", "[]")); //$NON-NLS-1$ //$NON-NLS-2$

                JLabel labelShareName = new JLabel(RvTranslation.getString("Dialog_NewShare.ttc.lblShareName")); //$NON-NLS-1$
                pnlNames.add(labelShareName, "cell 0 0"); //$NON-NLS-1$

                tfShareName = new JTextField();

                pnlNames.add(tfShareName, "cell 0 1 2 1,grow"); //$NON-NLS-1$
                JLabel labelGroupName = new JLabel(RvTranslation.getString("Dialog_NewShare.ttc.lblGroupName")); //$NON-NLS-1$
                pnlNames.add(labelGroupName, "cell 0 2"); //$NON-NLS-1$
                JLabel labelPublisherName = new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.lblPartagerEnTant")); //$NON-NLS-1$
                pnlNames.add(labelPublisherName, "cell 1 2"); //$NON-NLS-1$
                tfGroupName = new JTextField();

                tfGroupName.setEditable(false);

                pnlNames.add(tfGroupName, "cell 0 3,grow"); //$NON-NLS-1$

                tfPublisherName = new JTextField();

                pnlNames.add(tfPublisherName, "cell 1 3,grow"); //$NON-NLS-1$
            } // Fin de Panel Names

            { // Panel Comments
                JPanel pnlComment = new JPanel();
                pnlComment.setBorder(
                        new TitledBorder(null, RvTranslation.getString("Dialog_NewShare.ttc.lblComments"), TitledBorder.LEADING, TitledBorder.TOP, null, null)); //$NON-NLS-1$

                getContentPane().add(pnlComment, "cell 0 4,grow");
                pnlComment.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));

                textAreaComments = new JTextArea();
                // Each edit of the comment re-evaluates the Refuse button, because a refusal
                // requires a comment.
                RvUtilComponent.addChangeListener(textAreaComments, e1 -> updateRefuseButton());
                pnlComment.add(textAreaComments, "cell 0 0,grow");
            } // Fin de Panel Comments

            { // Panel Options
                JPanel panel3 = new JPanel();
                getContentPane().add(panel3, "cell 0 5,grow"); //$NON-NLS-1$
                panel3.setLayout(new MigLayout("", "[]", "[][]")); //$NON-NLS-1$ //$NON-NLS-2$

                JCheckBox cbAllowAppropriation = new JCheckBox(
                        RvTranslation.getString("Dialog_NewShare.ttc.cbAllowApproriation")); //$NON-NLS-1$
                cbAllowAppropriation.setEnabled(false);
                panel3.add(cbAllowAppropriation, "cell 0 0"); //$NON-NLS-1$
            } // Fin de Panel Options

            { // Panel FolderButtons
                JPanel panelFolderchooserButtons = new JPanel();
                getContentPane().add(panelFolderchooserButtons, "cell 0 6,grow");
                panelFolderchooserButtons.setLayout(new MigLayout("ins 0", "[129.00][123.00][grow]", "[grow]"));

                if (!m_bHasItAlreadyBeenSubmittedToValidation) {
                    btnValidate = new JButton(RvTranslation.getString("Dialog_NewShare.ttc.btnValidate")); //$NON-NLS-1$
                    btnValidate.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                } else {
                    btnValidate = new JButton(RvTranslation.getString("Dialog_NewShare.ttc.btnValidate2")); //$NON-NLS-1$
                    btnValidate.setIcon(
                            RvIconHelper.setImageIcon("icons/sharing/", "iconGreenSmall.png", 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                btnValidate.setToolTipText(
                        "Push the group to the shared folder."); //$NON-NLS-1$
                btnValidate.setActionCommand("OK"); //$NON-NLS-1$
                btnValidate.setEnabled(true);
                btnValidate.addActionListener(e1 -> {
                    // Only an empty name is rejected here; a name made only of characters that
                    // sanitizeForFile removes is not checked.
                    if (!tfShareName.getText().isEmpty()) {
                        validateShareAndCloseDialog();
                    } else {
                        String dialogmsg = "Le nom de la publication ne peut pas être vide."; //$NON-NLS-1$
                        String dialogtitle = "Erreur"; //$NON-NLS-1$ //
                        JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
                    }
                });
                panelFolderchooserButtons.add(btnValidate, "cell 2 0,grow");

                JButton btnCancel = new JButton(RvTranslation.getString("Dialog_NewShare.ttc.btnCancel")); //$NON-NLS-1$
                btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel_small.png", 16)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                btnCancel.setActionCommand("Cancel"); //$NON-NLS-1$
                btnCancel.addActionListener(e1 -> discardAndCloseDialog());
                btnCancel.setToolTipText("Ignore any changes to this shared group."); //$NON-NLS-1$
                panelFolderchooserButtons.add(btnCancel, "cell 0 0,grow");

                if (!m_bHasItAlreadyBeenSubmittedToValidation) {
                    m_btnDelete = new JButton(RvTranslation.getString("Dialog_NewShare.ttc.btnRemove")); //$NON-NLS-1$
                    m_btnDelete.setIcon(
                            RvIconHelper.setImageIcon("icons/dialogues/", "pouby_24.png", 24)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$,
                    m_btnDelete.setRolloverIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_bleu_24.png", 24));
                    m_btnDelete.setActionCommand("Delete"); //$NON-NLS-1$
                    m_btnDelete.addActionListener(e1 -> removePublicationAction());
                    panelFolderchooserButtons.add(m_btnDelete, "cell 1 0,grow");
                } else {
                    btnRefuse = new JButton(RvTranslation.getString("Dialog_NewShare.ttc.btnRefuse"));
                    // btnRefuse exists only in validation mode, and starts enabled only when a
                    // comment is already present.
                    btnRefuse.setEnabled(!textAreaComments.getText().isEmpty());
                    btnRefuse.setIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconRedSmall.png", 24)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    btnRefuse.setRolloverIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconRedSmall.png", 24));
                    btnRefuse.setActionCommand("Refuse");
                    btnRefuse.addActionListener(e -> {
                        if (m_subObj != null) {
                            m_subObj.setComment(textAreaComments.getText());
                            // The comment is set on the subscription before refuseShare so that
                            // the refusal carries the validator's comment.
                            m_manValidationWorkflow.refuseShare(m_subObj);
                            MySurveyAppState.getCurrent().getSubscriptionMan().removeAllRelatedNotifications(m_subObj);
                            closeWindow();
                        } else {
                            if (Rvlog.logger != null) {
                                Rvlog.logger.error("On ne devrait pas arriver dans ce cas-là");
                            }
                        }
                    });
                    panelFolderchooserButtons.add(btnRefuse, "cell 1 0,grow");

                }

                // mMustbeSubmittedToValidated is final here only after the policy switch and the
                // doClick calls above, so this check must stay after them.
                if (m_btnDelete != null && mMustbeSubmittedToValidated) {
                    m_btnDelete.setEnabled(false);
                }
            } // Fin de Folderbuttons

            // Positionnement de la fenêtre par rapport à la boîte mère
            setLocationRelativeTo(parent);
            // updateFields must run last because it reads every field and button created above and
            // may hide or show m_btnDelete.
            updateFields();
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Builds row 2: a combo box of case folders plus a button that creates a new case folder under
     * the share root.
     */
    private void createCase() {

        // Liste des affaires existantes
        File[] affaires = getAffaires(new File[]{});

        // Panel Affaire
        // Insertion du panel
        JPanel panelAffaire = new JPanel();
        getContentPane().add(panelAffaire, "cell 0 2,grow");
        panelAffaire.setLayout(new MigLayout("", "[60.00px][grow][40.00px]", "[]"));
        panelAffaire.add(new JLabel(RvTranslation.getString("Dialog_NewShare.ttc.Affaire")), "cell 0 0,alignx left");

        // combobox
        affairesSelection = new JComboBox<>(affaires);


        affairesSelection.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
            JLabel label = new JLabel();
            if (value != null) {
                // Index 0 is the share root itself, so it is shown as a blank entry both in the
                // list and, when it is selected, in the closed combo box (index -1).
                if ((index == -1 && affairesSelection.getSelectedIndex() == 0) || index == 0) {
                    label.setText(" ");
                } else {
                    label.setText(value.getName());
                }
            }
            return label;
        });

        affairesSelection.addActionListener(e -> {
            if (affairesSelection.getSelectedItem() != null)
                textFieldShareFolder.setText(affairesSelection.getSelectedItem().toString());
        });
        // On récupère le chemin de l'affaire
        affairesSelection.setSelectedItem(getSharedPath().toFile());

        panelAffaire.add(affairesSelection, "cell 1 0,grow");

        // Bouton nouvelle affaire
        JButton btnnewAffaire = new JButton("  +  ");
        btnnewAffaire.addActionListener(e -> {
            Path path = createNewCase();
            if (path != null) {
                DefaultComboBoxModel<File> model = (DefaultComboBoxModel<File>) affairesSelection.getModel();
                model.removeAllElements();
                // The old array is only a fallback: if the share root cannot be listed, the combo
                // box is refilled with the entries it had before.
                for (File f : getAffaires(affaires)) {
                    model.addElement(f);
                }
                model.setSelectedItem(path.toFile());
            }
        });
        panelAffaire.add(btnnewAffaire, "cell 2 0,alignx right");

        // Combobox and button are disabled if the group is already shared.
        affairesSelection.setEnabled(!m_groupToShare.isShared());
        btnnewAffaire.setEnabled(!m_groupToShare.isShared());

    }

    /**
     * Returns the folder of the existing share file, or the configured share root when the group
     * has no shared file or that path has no parent.
     */
    private Path getSharedPath() {

        // On récupère le chemin de partage de la publication
        Path sharedTransientFile = Paths
                .get(m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE));
        Path sharedFolder = null;

        if (sharedTransientFile != null) {
            sharedFolder = sharedTransientFile.getParent();
        }

        if (sharedFolder == null) {
            // Chemin de partage par défaut
            sharedFolder = m_cfgMySurvey.get_SHAREFOLDER_PATH();
        }
        return sharedFolder;
    }

    public Path createNewCase() {

        Consumer<RvStringFieldDialog> saveClicked = dialog -> {
            String sName = dialog.getEnteredName();

            // On refuse les caractères spéciaux qui ne sont pas acceptés par les systèmes de fichiers
            Matcher matcher = Pattern.compile("[\\\\/:*?\"<>=+;,.|]").matcher(sName);

            if (matcher.find()) {
                dialog.setErrorSMS(RvTranslation.getString("Dialog_NewShare.ttc.ErrorSpecialCharacters"));
                SwingUtilities.invokeLater(dialog::pack);
                return;
            }

            Path newDir = m_cfgMySurvey.get_SHAREFOLDER_PATH().resolve(sName);
            if (RvUtil.isNullOrEmpty(sName)) {
                dialog.setErrorSMS(RvTranslation.getString("Dialog_NewShare.ttc.ErrorEmptyName"));
                return;
            }
            if (RvUtilFile.isExistingDirectory(newDir)) {
                dialog.setErrorSMS(RvTranslation.getString("Dialog_NewShare.ttc.ErrorFolderAlreadyExists"));
                SwingUtilities.invokeLater(dialog::pack);
                return;
            }
            // The dialog closes only when the name passes every check; each rejected name keeps it
            // open with an error message.
            dialog.dispose();
        };

        RvStringFieldDialog dialog = new RvStringFieldDialog(
                RvTranslation.getString("Dialog_NewShare.ttc.NewAffaireNo"),
                RvTranslation.getString("Dialog_NewShare.ttc.Name"),
                saveClicked);

        // On crée un slug pour être compatible avec tout type d'OS
        String newCaseNumber = RvUtilFile.sanitizeForFile(dialog.showDialog(this)).toString();

        Path newCase = null;

        try {
            if (!RvUtil.isNullOrEmpty(newCaseNumber)) {
                if (RvUtilFile.isExistingDirectory(newCase)) {
                    Rvlog.logger.error(RvTranslation.getString("Dialog_NewShare.ttc.ErrorFolderAlreadyExists"));
                } else {
                    // createDirectories also creates a missing share root; on any exception null
                    // is returned and the combo box is left unchanged.
                    newCase = Files.createDirectories(m_cfgMySurvey.get_SHAREFOLDER_PATH().resolve(newCaseNumber));

                }
            }
        } catch (Exception ex) {
            Rvlog.logger.error(RvTranslation.getString("Dialog_NewShare.ttc.ErrorCreateFolderException"));
        }
        return newCase;
    }

    /**
     * Returns the share root followed by its direct subfolders, so the share root is always at
     * index 0; for a root with 3 subfolders the result has 4 entries. If the root is missing or
     * cannot be listed, the given array is returned unchanged.
     */
    private File[] getAffaires(@NotNull File[] affaires) {

        // On prend le chemin du dossier de partage
        Path path = m_cfgMySurvey.get_SHAREFOLDER_PATH();

        if (path != null) {
            File file = path.toFile();

            if (file != null && (file.exists() && file.isDirectory())) {
                File[] subDirectories = file.listFiles(File::isDirectory);

                if (subDirectories != null) {
                    // On crée un tableau qui contient déjà le dossier de dépôt des partages
                    affaires = new File[subDirectories.length + 1];
                    affaires[0] = m_cfgMySurvey.get_SHAREFOLDER_PATH().toFile();

                    // On copie les autres enregistrements dans le tableau
                    for (int i = 1; i <= subDirectories.length; i++) {
                        affaires[i] = subDirectories[i - 1];
                    }
                    return affaires;
                }
            }
        }
        return affaires;
    }

    private void updateRefuseButton() {
        if (btnRefuse != null) {
            btnRefuse.setEnabled(!textAreaComments.getText().isEmpty());
        }
    }

    /**
     * Update the <code>contents</code> of the text fields, and sets the tooltips.
     * <p>
     * Le nom de partage par défaut est le nom du groupe suivi du suffixe
     * " par &lt;nom utilisateur&gt;". Les caractères non autorisés dans un nom
     * de fichier sont ensuite enlevés.
     */
    private void updateFields() {
        // someOptionshaveChanged is reset here and set nowhere else in this class, so
        // discardAndCloseDialog asks no confirmation while it stays false.
        try {
            someOptionshaveChanged = false;
            String sShareasUser;
            String sShareFileName;

            if (m_btnDelete != null) {
                m_btnDelete.setVisible(false);
            }

            String sName = m_groupToShare.name();
            if (m_subObj != null) {
                // Si le partage existe, il sera mis à jour
                setTitle(RvTranslation.getString("Dialog_NewShare.ttc.titleUpdate"));
                // For an existing subscription, its recorded publisher and file name (without
                // extension) take precedence over the defaults.
                sShareasUser = m_subObj.getSharedAsUser();
                sShareFileName = RvUtilFile.getBaseName(m_subObj.getPath().getFileName().toString());

                if (m_btnDelete != null) {
                    if (m_groupToShare.isShared()) {
                        m_btnDelete.setVisible(true);
                    }
                }
            } else {

                setTitle(RvTranslation.getString("Dialog_NewShare.ttc.title"));

                // Nom de l’utilisateur pour le partage (peut être au nom d’un autre utilisateur)
                sShareasUser = getShareAsUser();
                String sCurrentUserName = m_cfgMySurvey.get_USER_NAME();
                // Example: group "Relevé", publisher "alice", current user "bob" gives "Relevé par
                // alice (bob)" before sanitizing.
                String suffix = " par " + sShareasUser; //$NON-NLS-1$
                if (!sShareasUser.equals(sCurrentUserName)) {
                    suffix += " (" + sCurrentUserName + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Nom du fichier share par défaut
                sShareFileName = m_groupToShare.name() + suffix;

                String existingShareFileString = m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);

                // A group that already has a shared file keeps that file's base name, so
                // publishing again targets the same file rather than a new one.
                if (!RvUtil.isNullOrEmpty(existingShareFileString)) {
                    m_fileNameExistingShare = FilenameUtils.getBaseName(existingShareFileString);
                    sShareFileName = m_fileNameExistingShare;
                    // During validation the publisher stays the configured share-as user instead
                    // of the original SHAREDBY value.
                    if (!m_bHasItAlreadyBeenSubmittedToValidation) {
                        sShareasUser = m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY);
                    }
                    if (m_btnDelete != null) {
                        m_btnDelete.setVisible(true);
                    }
                    btnValidate.setText(RvTranslation.getString("Dialog_NewShare.ttc.btnValidateUpdate"));

                }
            }

            tfGroupName.setText(sName); // Nom original du groupe non modifiable
            tfGroupName.setToolTipText("The name of the source group."); //$NON-NLS-1$

            tfPublisherName.setText(sShareasUser);
            tfPublisherName.setToolTipText("The username to attach to the pushed group."); //$NON-NLS-1$
            // Suppression des caractères non autorisés dans un nom de fichier
            sShareFileName = RvUtilFile.sanitizeForFile(sShareFileName).toString();

            tfShareName.setText(sShareFileName);
            tfShareName.setToolTipText("The name of the pushed group."); //$NON-NLS-1$

            textAreaComments.setText(m_subObj != null ? m_subObj.getComment() : ""); //$NON-NLS-1$
            textAreaComments.setToolTipText("Comments to attach to the pushed group."); //$NON-NLS-1$

            // On récupère le chemin de partage de publication
            Path pathShareFolder = getSharedPath();

            if (!RvUtil.isNullOrEmpty(pathShareFolder)) {
                textFieldShareFolder.setText(pathShareFolder.toString());
            }
            textFieldShareFolder.setToolTipText("The output path to push shared groups to."); //$NON-NLS-1$
        } catch (Exception e) {
            Rvlog.logger.error("Publishing share error : " + Rvlog.toString(e));
        }
    }

    /**
     * Renvoie le nom d'utilisateur sous lequel le groupe est partagé.
     *
     * @return un nom d'utilisateur.
     */
    private String getShareAsUser() {
        String shareAs = m_cfgMySurvey.get_SHAREASUSER();

        if (RvUtil.isNullOrEmpty(shareAs)) {
            shareAs = m_cfgMySurvey.get_USER_NAME();
        }
        return shareAs;
    }

    /**
     * Action déclenchée par le clic sur le bouton Valider.
     * <ul>
     * <li>Lit les valeurs des textfields
     * <li>Ajoute l'extension .msz au nom du fichier si nécessaire
     * <li>Crée ou met à jour l'objet de souscription
     * <li>Partage le groupe puis ferme la fenêtre
     * </ul>
     */
    public void validateShareAndCloseDialog() {


        // Nothing is published without a selected case folder; the dialog stays open and no
        // message is shown.
        if(affairesSelection.getSelectedItem()==null)
            return;
        Path folderShare = ((File)affairesSelection.getSelectedItem()).toPath();

        String filenameShare = RvUtilFile.sanitizeForFile(tfShareName.getText()).toString();
        // The name is sanitized the same way as in updateFields, and the .msz extension is added
        // only if it is missing, so the lookup path matches the file ShareUtil writes.
        Path sharedPath = folderShare.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(filenameShare, false));
        m_subObj = MySurveyAppState.getCurrent().getSubscriptionMan().getRecordFromAbsolutePath(sharedPath);

        // An existing record at the same path is reused, so publishing under a name that is
        // already used updates that subscription instead of creating another.
        if (m_subObj == null) {

            createShare(folderShare, filenameShare);
        }
        // updateShare and createShare run before checkValid, so a share refused by checkValid
        // still has a new modification date and an updated subscription object.
        updateShare();

        if (!checkValid()) {
            return;
        }

        // Rajout de métadata dans le fichier de partage
        String additionalZipMetaDatas = appendToZIP();

        String sUserName = tfPublisherName.getText();
        String appropriationList = "";
        // The share is sent as a validation when the user asked for one or when a validator is
        // approving it.
        boolean isValidation = mMustbeSubmittedToValidated || m_bHasItAlreadyBeenSubmittedToValidation;
        ExportResult shareSuccess = ShareUtil.shareGroup(this, m_groupToShare, m_cfgMySurvey, filenameShare, folderShare, sUserName,
                appropriationList, textAreaComments.getText(), m_subObj, isValidation, additionalZipMetaDatas);

        // After an ERROR state, the state is reset only if the shared file actually exists, and
        // the record is then reloaded from that compressed file.
        if (m_subObj.getValidationState() != null) {
            if (m_subObj.getValidationState().equals(ShareValidationState.ERROR)) {
                if (RvUtilFile.isExistingFile(sharedPath)) {
                    m_subObj.setValidationState(null, true);
                }
                m_subObj.readCompressedSharedFileInfos();
            }
        }
        // The window closes after handleResult even when sharing failed; the error dialog is shown
        // first.
        handleResult(shareSuccess);
        closeWindow();
    }

    public void closeWindow() {
        setVisible(false);
        dispose();
    }

    public void createShare(Path folderShare, String filenameShare) {

        RvProject proj = m_groupToShare.getRelatedProject();
        final String shareFolderName = folderShare != null && folderShare.getFileName() != null ?
                folderShare.getFileName().toString() : "";
        // The .msz extension is added here without checking, so the caller must pass the name
        // without it.
        m_subObj = SubscriptionObject.create(folderShare.resolve(filenameShare + ".msz"), RvSystemDef.SystemGroup.Subscriptions, proj);

        // A share created while being approved starts as PENDING.
        if (m_bHasItAlreadyBeenSubmittedToValidation) {
            m_subObj.setValidationState(ShareValidationState.PENDING, true);
        }
        m_subObj.setGroupName(filenameShare);
        m_subObj.setOriginGroupId(m_groupToShare.id());
        m_subObj.setOriginUser(RvConfiguration.getcurrent().get_USER_NAME());
        m_subObj.setSharedAsUser(RvConfiguration.getcurrent().get_USER_NAME());
        m_subObj.setOriginMSLic(m_cfgMySurvey.getLicenseVersionName());
        m_subObj.setOriginMSVersionString(RvSystemDef.get_Version_File_MSZ());
        // The case number is the name of the case folder; a path without a file name gives an
        // empty case number.
        m_subObj.setCaseNumber(shareFolderName);
    }

    /**
     * Called for both new and existing subscriptions; it marks the push state UP_TO_DATE before
     * the share is actually written.
     */
    private void updateShare() {
        // Mise à jour de la date de modification du groupe.
        m_groupToShare.setDateModified(new Date(), false);

        // Lier le SubscriptionObject au groupToShare
        m_subObj.setOriginGroupId(m_groupToShare.id());

        // Set le commentaire
        m_subObj.setComment(textAreaComments.getText());

        // Marquer le groupe comme n'ayant plus besoin d'être transféré lors d'un
        // ajout/modification.
        m_subObj.setStatePush(ShareState.UP_TO_DATE);
    }

    /**
     * Unshare the group.
     */
    public boolean unshare() {
        if (m_subObj != null) {
            return m_subObj.unshare();
        }
        return false;
    }

    /**
     * Returns false only when a share submitted for validation sits in the validation process
     * group; the caller then stops before anything is written.
     */
    private boolean checkValid() {
        // Si le groupe n'existe pas déjà, c'est ok
        if (m_fileNameExistingShare.isEmpty()) {
            return true;
        }

        // Par sécurité
        if(m_manValidationWorkflow == null) {
            // With no workflow manager, an existing share is unshared and publishing goes on as if
            // it were a new share.
            unshare();
        } else {
            // Une publication soumise à validation ne peut plus être modifiée
            if (mMustbeSubmittedToValidated && m_groupToShare.getParent().getSystemGroupId() == RvSystemDef.SystemGroup.ValidationProcess.id()) {
                btnValidate.setEnabled(false);
                String dialogmsg = "La publication a été soumise à validation. Elle ne peut plus être modifiée."; //$NON-NLS-1$
                String dialogtitle = "Erreur !"; //$NON-NLS-1$ //
                JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns metadata lines in "KEY::value" form. The approval case replaces the pending line
     * instead of adding to it, and it also clears the share's notifications as a side effect.
     */
    private String appendToZIP() {
        String additionalZipMetaDatas = "";
        // Statut de validation à ajouter dans le fichier de partage
        if (mMustbeSubmittedToValidated) {
            additionalZipMetaDatas = "VALIDATIONSTATUS::" + ValidationWorkflowManager.ValidationStatus.Pending;
        }

        // Partage validé : on ajoute aussi l'identifiant du groupe d'origine
        if (m_bHasItAlreadyBeenSubmittedToValidation) {
            additionalZipMetaDatas = "VALIDATIONSTATUS::" + ValidationWorkflowManager.ValidationStatus.Validated + "\r\nGROUPID:: " + m_subObj.getOriginGroupId();
            // Je supprime les notifications liées à ce partage
            MySurveyAppState.getCurrent().getSubscriptionMan().removeAllRelatedNotifications(m_subObj);
        }
        return additionalZipMetaDatas;
    }

    private void handleResult(@NotNull ExportResult shareSuccess) {
        if (shareSuccess.getState() == RvDEItemGroup.SharedStatus.FILEOK) {

            m_result = shareSuccess;
            // The subscription is registered only on FILEOK, and approval is recorded only after
            // the file has been written.
            MySurveyAppState.getCurrent().getSubscriptionMan().addObject(m_subObj);

            if (m_bHasItAlreadyBeenSubmittedToValidation) {
                m_manValidationWorkflow.validateShare(m_subObj);
            }
        } else {
            shareSuccess.getNotif().addError(RvTranslation.getString("Erreur lors du partage du groupe.")); //$NON-NLS-1$

            String dialogmsg = RvTranslation.getString("Erreur lors du partage du groupe."); //$NON-NLS-1$
            String dialogtitle = RvTranslation.getString("Erreur"); //$NON-NLS-1$
            JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Ask for confirmation and close the ShareGroupDialog.
     * Files are not updated
     */
    private void discardAndCloseDialog() {

        // Starting at 0 (OK_OPTION) means the dialog closes without asking when nothing has
        // changed.
        int result = 0;

        if (someOptionshaveChanged) {
            String confirmDialog = RvTranslation.getString("Dialog_NewShare.ttc.CancelPublication");
            // A "Cancel" answer or a closed confirmation leaves the dialog open and m_result
            // untouched.
            result = JOptionPane.showConfirmDialog(this, confirmDialog, RvTranslation.getString(""), JOptionPane.OK_CANCEL_OPTION);
        }

        if (result == JOptionPane.OK_OPTION) {
            m_result.setState(RvDEItemGroup.SharedStatus.CANCELED);
            closeWindow();
        }
    }

    /**
     * Returns SKIP when the user does not confirm, FAIL when unshare reports false, and SUCCESS
     * after closing with the REMOVED state.
     */
    private RvUtil.Result removePublicationAction() {
        String sMain = RvTranslation.getString("Dialog_NewShare.ttc.RemovePublication");
        String sTitle = RvTranslation.getString("Dialog_NewShare.ttc.RemovePublicationTitle");
        int result = JOptionPane.showConfirmDialog(this, sMain, sTitle, JOptionPane.OK_CANCEL_OPTION);

        switch (result) {
            case JOptionPane.OK_OPTION:
                boolean success = unshare();
                if (success) {
                    m_result.setState(RvDEItemGroup.SharedStatus.REMOVED);
                    closeWindow();
                    return RvUtil.Result.SUCCESS;
                }
                JOptionPane.showMessageDialog(this, "Failed to unshare the group, it was perhaps NOT being shared.",
                        "Unshare Failure", JOptionPane.WARNING_MESSAGE);
                return RvUtil.Result.FAIL;
            default:
        }
        return RvUtil.Result.SKIP;
    }

    /**
     * @return true if groupe status is related to validation
     */
    private static boolean isAValidationStatus(RvDEItemGroup grp) {

        if (grp.getSharedStatus() == null) {
            return false;
        }

        // Exclusion de l'enum SharedStatus des statuts qui font référence à une validation
        if (!grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.INPENDING.name())
                && !grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.INREFUSED.name())
                && !grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.INVALIDATED.name())
                && !grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.OUTPENDING.name())
                && !grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.OUTREFUSED.name())
                && !grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.OUTVALIDATED.name())) {
            return false;
        }
        return true;
    }

    /**
     * Show the ShareGroupDialog as a modal dialog.
     *
     * @return the result of the dialog, with state CANCELED if the user cancels
     */
    public ExportResult doModal() {
        setVisible(true);
        return m_result;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // The dialog is pushed as a keyboard consumer while visible and removed when hidden;
            // closeWindow goes through setVisible(false), so the consumer is removed before
            // dispose.
            RvAppState.getCurrent().pushConsumer(this);
        } else {
            RvAppState.getCurrent().removeConsumer(this);
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // Closing from the window frame disposes without calling setVisible, so release keyboard routing here.
        RvAppState.ifCurrent(as -> as.removeConsumer(this));
        super.dispose();
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        // Returning true claims every key event while the dialog is the current consumer.
        return true;
    }

}
