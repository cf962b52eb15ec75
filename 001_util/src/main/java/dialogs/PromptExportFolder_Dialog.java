/*
 * Shows a modal dialog that summarises the security and structure options of a sub-project export,
 * lets the user pick a destination folder and then runs the export through a
 * ProjectCryptingWorkOrder. The constructor builds the layout and calls initializeDialog, which
 * fills the labels and derives the project's secure string from its licence or licence request.
 * Pressing the OK button first asks for a numeric protection code when the project needs one; the
 * next press resolves the final path, remembers it in the static latest destination and calls
 * launchTheCopy. launchTheCopy starts the asynchronous work. A nested observer drives the progress
 * bar while the work runs, and a completion stage writes the log, copies the admin configuration
 * files and saves the launch file. Closing the window cancels running work and waits for its
 * result before hiding the dialog.
 */
package dialogs;

import admin.CryptHelper;
import admin.DataHelper;
import admin.MySurveyAdminConfiguration;

import com.license4j.License;

import components.pathPanel.SystemFolderPanel;

import inout.conversion.ProjectCryptingWorkOrder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import license.LicenceInformation;
import license.LicenceRequest;
import license.ProtectionCodeDialog;

import main.launch.MySurvey_ProjectLaunchFile;

import net.miginfocom.swing.MigLayout;

import panels.Panel_ProjectSecurity;

import projectlist.MySurveyAdminProject;

import rv3D.NotNull;

import util.RvTranslation;
import util.RvUtilFile;
import util.Rv_DefaultColors;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

/**
 * Holds the state of one export run: the project, the work order, the protection code typed by the
 * user and the future of the asynchronous copy.
 */
public class PromptExportFolder_Dialog extends JDialog
{

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private SystemFolderPanel exportFolder; 
	private MySurveyAdminConfiguration config; 
	private MySurveyAdminProject currentProject;
	
	// necessary to link to a parentWindow for dialogs
	private Window parentWindow = null;
	
	/**
	 * Work order being shown or run. discardAndCloseDialog sets it to null on close, so
	 * initializeDialog must supply a new one before the dialog is reused.
	 */
	private ProjectCryptingWorkOrder m_currentWO;
	/**
	 * Only set by launchTheCopy, after the destination folders exist.
	 * copyRemainingFilesFromAdminFolder resolves the sub-project data folder against it.
	 */
	public File selectedFolder = new File("");
	
	String autoAddedPath="";
	private JProgressBar progressBar;
	private JButton btn_ok;	
	/**
	 * A single observer instance, so the same object that launchTheCopy adds to the work order can
	 * later be removed by deleteObserver.
	 */
	private final ProjectObserver m_projectObserver = new ProjectObserver();
	private JLabel lb_status;
	

	private JLabel lblCryptage; 			// === labels et livres pour les options de sécurité
	private JPanel panel;
	private JLabel lblObfuscating;
	private JLabel lblCompacting;
	private JLabel lb_crypting;
	private JLabel lb_obfuscated;
	private JLabel lb_compacted;

	private JLabel lblStructure; 			// === labels et livres pour les options de structure
	
	private JButton btn_cancel;  
	
	private JLabel lb_LicStatus;				// === [licence status] === 		"Statut :"
	private JLabel lb_licLimitDate;				// === [licence status] === 		"date de validité: "
	private JLabel lb_protectioncode;			// === [licence status] === 		"code de protection ?"
	private JLabel lb_LicDNS;					// === [licence status] === 		"domain"
	private JLabel lb_LicHardwareSerial;		// === [licence status] === 		"numéro de série"
	/**
	 * Becomes true only when the work order reports DONE and the follow-up file copies and
	 * launch-file save have run.
	 */
	private boolean isCopyDone = false;
	
	/**
	 * Stays null until promptForCode returns a numeric string. When present, it is appended to the
	 * secure string to build the full encryption key.
	 */
	private String protectionCodeString = null; // contient le code de protection saisi par l'utilisateur
	/**
	 * Derived in initializeDialog from either the licence file or the licence request, and also
	 * pushed into the project with setSecureString.
	 */
	private String secureString = null;
	
	/**
	 * Lets the caller check, after the modal dialog returns, whether the export finished
	 * successfully.
	 */
	public boolean isCopyIsDone() {
		return isCopyDone;
	}
	
	public MySurveyAdminProject getCurrentProject() {
		return currentProject;
	}

	
	private JPanel panel_LicenceInfo;
	private JPanel panel_1;
	private JPanel panel_2;
	private JLabel lblPhotosPanoramiques;
	private JLabel lb_StructLevels;
	private JLabel lblTailleTotale;
	private JLabel lb_StructSize;
	private JLabel lblCouleur;
	private JLabel lblIndexSpatial;
	private JLabel lb_StructScans;
	private JLabel label_4;
	private JLabel lb_StructColor;
	private JLabel lb_StructDepthResolution;
	private JLabel lb_StructSpatialIndex;
	private JLabel label;
	private JLabel lb_StructUHD;
	private JLabel lb_title;
	private JLabel lblLicence;
	private JLabel lb_attachedLicence;
	
	/**
	 * Create the dialog.
	 */
	public PromptExportFolder_Dialog(Window parent, MySurveyAdminConfiguration config, MySurveyAdminProject project, 
										ProjectCryptingWorkOrder currentWO, Panel_ProjectSecurity panelSecurity) {
		// APPLICATION_MODAL blocks input to every other window of the application while the export
		// dialog is open.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		this.currentProject = project;
		this.config = config;
		this.m_currentWO = currentWO;
		parentWindow = parent;
		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath()));
		setTitle("MySurveyAdmin - Export du sous-projet");
		// The title-bar close box goes through the same path as the Fermer button, so running work
		// is cancelled rather than left orphaned.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				discardAndCloseDialog();
			}
		});

		setBounds(100, 100, 762, 627);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// One growing column with six rows: title, folder chooser, options summary, unused row,
		// status label and progress bar.
		contentPanel.setLayout(new MigLayout("", "[425px,grow]", "[30px:n][58px][][][][25.00]"));
		{
			lb_title = new JLabel("Export du sous-projet ");

			lb_title.setFont(new Font("Tahoma", Font.BOLD, 14));
			lb_title.setVerticalAlignment(SwingConstants.TOP);
			contentPanel.add(lb_title, "cell 0 0,aligny center");
		}
		{
			// initialisation du 'dossier d'export' avec la dernière destination choisie ou la destination par défaut du projet
				
			Path destination = currentProject.getDefaultDestination(s_latestDestination);
			// The initial folder is the project default, adjusted by the destination remembered
			// from a previous export in this session through the static field.
			exportFolder = new SystemFolderPanel(this,
					null, null, "Dossier d'export (Tout le contenu sera remplac\u00e9): ",
					destination.toString(),
					"Dossier d'export du sous-projet",
					false, false, true);
			// Each time the user changes the path, confirmExportPath is called with the new value,
			// so a non-empty folder gets the project folder name appended.
			exportFolder.set_selectedPath(destination);
			exportFolder.addPathChangeListener(this::confirmExportPath);
			contentPanel.add(exportFolder, "cell 0 1,growx,aligny top");
		}

		{ // panel des informations concernant les choix de l'utilisateur par rapport aux options de sécurité
			panel = new JPanel();

			panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
					"r\u00E9sum\u00E9 des options de s\u00E9curit\u00E9 s\u00E9lectionn\u00E9es", TitledBorder.LEADING,
					TitledBorder.TOP, null, new Color(0, 0, 0)));
			contentPanel.add(panel, "cell 0 2,grow");
			panel.setLayout(new MigLayout("", "[grow][grow]", "[][][]"));

			{
				{ // panel des infos concernant la sécurité : licence, code de protection
					panel_1 = new JPanel();
					panel_1.setBorder(new TitledBorder(null, "Protection des donn\u00E9es", TitledBorder.LEADING, TitledBorder.TOP, null, null));
					panel.add(panel_1, "cell 0 1,grow");

					panel_1.setLayout(new MigLayout("", "[][grow]", "[][][]"));

					lblLicence = new JLabel("Licence :");
					panel_1.add(lblLicence, "cell 0 0");
					lb_attachedLicence = new JLabel("Aucune licence attach\u00E9e");

					lb_attachedLicence.setForeground(Color.BLUE);
					lb_attachedLicence.setFont(new Font("Calibri", Font.BOLD, 14));
					panel_1.add(lb_attachedLicence, "cell 1 0");
				}

				lblCryptage = new JLabel("Chiffrement :");
				panel_1.add(lblCryptage, "cell 0 1");

				lb_crypting = new JLabel("non");
				lb_crypting.setForeground(Color.BLUE);
				lb_crypting.setFont(new Font("Calibri", Font.BOLD, 14));
				panel_1.add(lb_crypting, "cell 1 1");

				lblObfuscating = new JLabel("Obfuscation :");
				panel_1.add(lblObfuscating, "cell 0 2");

				lb_obfuscated = new JLabel("non");
				lb_obfuscated.setForeground(Color.BLUE);
				lb_obfuscated.setFont(new Font("Calibri", Font.BOLD, 14));
				panel_1.add(lb_obfuscated, "cell 1 2");

				lblCompacting = new JLabel("Compactage stations :");
				panel_1.add(lblCompacting, "cell 0 3");

				lb_compacted = new JLabel("non");
				lb_compacted.setForeground(Color.BLUE);
				lb_compacted.setFont(new Font("Calibri", Font.BOLD, 14));
				panel_1.add(lb_compacted, "cell 1 3");
			}

			
			{
				panel_LicenceInfo = new JPanel();
				panel_LicenceInfo.setForeground(Color.BLUE);
				panel_LicenceInfo.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
						"Propri\u00E9t\u00E9s de la licence", TitledBorder.LEADING, TitledBorder.TOP, null,
						new Color(0, 0, 0)));
				panel_LicenceInfo.setLayout(new MigLayout("", "[130px:n][220px:n]", "[][][][][]"));
				{
					JLabel lblStatut = new JLabel("Statut");
					panel_LicenceInfo.add(lblStatut, "cell 0 0");
				}
				{
					lb_LicStatus = new JLabel("0");
					lb_LicStatus.setForeground(Color.BLUE);
					lb_LicStatus.setFont(new Font("Calibri", Font.BOLD, 14));
					panel_LicenceInfo.add(lb_LicStatus, "cell 1 0");
				}
				{
					JLabel lblDateDeValidit = new JLabel("Date de validit\u00E9");
					panel_LicenceInfo.add(lblDateDeValidit, "cell 0 1");
				}
				{
					lb_licLimitDate = new JLabel("0");
					lb_licLimitDate.setForeground(Color.BLUE);
					lb_licLimitDate.setFont(new Font("Calibri", Font.BOLD, 14));
					panel_LicenceInfo.add(lb_licLimitDate, "cell 1 1");
				}
				{
					JLabel lblNewLabel_1 = new JLabel("Code de protection :");
					panel_LicenceInfo.add(lblNewLabel_1, "cell 0 2");
				}
				{
					lb_protectioncode = new JLabel("0");
					lb_protectioncode.setForeground(Color.BLUE);
					lb_protectioncode.setFont(new Font("Calibri", Font.BOLD, 14));
					panel_LicenceInfo.add(lb_protectioncode, "cell 1 2");
				}
				{
					JLabel lblRestrictionDns = new JLabel("Restriction DNS:");
					panel_LicenceInfo.add(lblRestrictionDns, "cell 0 3");
				}
				{
					lb_LicDNS = new JLabel("0");
					lb_LicDNS.setForeground(Color.BLUE);
					lb_LicDNS.setFont(new Font("Calibri", Font.BOLD, 14));
					panel_LicenceInfo.add(lb_LicDNS, "cell 1 3");
				}
				{
					JLabel label_1 = new JLabel("Restriction mat\u00E9rielle:");
					panel_LicenceInfo.add(label_1, "cell 0 4");
				}
				{
					lb_LicHardwareSerial = new JLabel("0");
					lb_LicHardwareSerial.setForeground(Color.BLUE);
					lb_LicHardwareSerial.setFont(new Font("Calibri", Font.BOLD, 14));
					panel_LicenceInfo.add(lb_LicHardwareSerial, "cell 1 4");
				}
				// hidemode 3 makes the licence panel take no space when it is hidden.
				panel.add(panel_LicenceInfo, "hidemode 3,cell 1 1,grow");
			}

			{ // panel des options de structure
				panel_2 = new JPanel();
				panel_2.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
						"options de structure", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
				panel.add(panel_2, "cell 0 2 2 1,grow");
				panel_2.setLayout(new MigLayout("", "[100px:n][grow][][grow]", "[][][][][]"));
				{
					lblTailleTotale = new JLabel("Volume de donn\u00E9es :");
					panel_2.add(lblTailleTotale, "cell 0 0");
				}
				{
					lb_StructSize = new JLabel("taille");

					lb_StructSize.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructSize.setForeground(Color.BLUE);
					panel_2.add(lb_StructSize, "cell 1 0");
				}
				{
					label_4 = new JLabel("Scanoramas");
					panel_2.add(label_4, "cell 2 0");
				}
				{
					lb_StructScans = new JLabel("0");
					lb_StructScans.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructScans.setForeground(Color.BLUE);
					panel_2.add(lb_StructScans, "cell 3 0");
				}
				{
					lblStructure = new JLabel("Planchers & Zones : ");
					panel_2.add(lblStructure, "cell 0 1");
				}
				{
					lb_StructLevels = new JLabel("0");

					lb_StructLevels.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructLevels.setForeground(Color.BLUE);
					panel_2.add(lb_StructLevels, "cell 1 1");
				}
				{
					lblCouleur = new JLabel("Couleur :");
					panel_2.add(lblCouleur, "cell 2 1");
				}
				{
					lb_StructColor = new JLabel("0");
					lb_StructColor.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructColor.setForeground(Color.BLUE);
					panel_2.add(lb_StructColor, "cell 3 1");
				}
				{
					lblIndexSpatial = new JLabel("Index Spatial");
					panel_2.add(lblIndexSpatial, "cell 0 3");
				}
				{
					lb_StructSpatialIndex = new JLabel("0");
					lb_StructSpatialIndex.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructSpatialIndex.setForeground(Color.BLUE);
					panel_2.add(lb_StructSpatialIndex, "cell 1 3");
				}
				{
					lblPhotosPanoramiques = new JLabel("R\u00E9solution des mesures");
					panel_2.add(lblPhotosPanoramiques, "cell 2 3");
				}
				{
					lb_StructDepthResolution = new JLabel("0");
					lb_StructDepthResolution.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructDepthResolution.setForeground(Color.BLUE);
					panel_2.add(lb_StructDepthResolution, "cell 3 3");
				}
				{
					label = new JLabel("Photos Panoramiques");
					panel_2.add(label, "cell 2 4");
				}
				{
					lb_StructUHD = new JLabel("0");
					lb_StructUHD.setFont(new Font("Calibri", Font.BOLD, 14));
					lb_StructUHD.setForeground(Color.BLUE);
					panel_2.add(lb_StructUHD, "cell 3 4");
				}
			}
		}
		{
			lb_status = new JLabel("Processus de copie");
			contentPanel.add(lb_status, "cell 0 4");
		}
		{
			progressBar = new JProgressBar();
			progressBar.setForeground(Rv_DefaultColors.Orange);

			// These UIManager entries are global defaults, so they also apply to progress bars
			// created later elsewhere in the application.
			UIManager.put("ProgressBar.selectionForeground", Color.black);
			UIManager.put("ProgressBar.selectionBackground", Color.black);

			contentPanel.add(progressBar, "cell 0 5,grow");
			
			// The progress bar stays hidden until launchTheCopy makes it visible.
			progressBar.setVisible(false);
		}
		
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			buttonPane.setLayout(new MigLayout("", "[grow][]", "[40px:n,grow]"));
			{
				btn_ok = new JButton("Valider");
				buttonPane.add(btn_ok, "cell 0 0,grow");

				btn_ok.setFont(new Font("Tahoma", Font.BOLD, 11));
				btn_ok.setSize(200,30);
				btn_ok.addActionListener( new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// This is a two-step button. While the project needs both a licence and a
						// protection code and no code has been entered yet, a press only asks for
						// the code and does not copy. Once a code is stored, the next press takes
						// the else branch and exports.
						if (currentProject.isSecureWithLicence() && currentProject.isSecureWithCode() && RvUtil.isNullOrEmpty(protectionCodeString))
						{
							
							// A null result, from a cancelled or closed prompt, leaves
							// protectionCodeString empty, so the next press asks again.
							protectionCodeString = promptForCode();
							if (!RvUtil.isNullOrEmpty(protectionCodeString))
							{
								currentProject.setSecureCode(protectionCodeString);
								lb_protectioncode.setText(protectionCodeString);
								btn_ok.setText("Lancer la copie des donn\u00e9es du projet");
							}
						}
						else
						{ 
							// Re-applies the folder-name rule to the chosen path. For example, a
							// non-empty /exports with a default folder name of ProjA becomes
							// /exports/ProjA.
							Path path = confirmExportPath(exportFolder.get_selectedPath());
							// The path is remembered before the copy starts, so it is kept even if
							// the copy later fails.
							PromptExportFolder_Dialog.setLatestDestination(path, currentProject); 

							launchTheCopy(path);
						}
					}
				});
				btn_ok.setActionCommand("OK");
				btn_ok.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_ok_small.png")));
				// Makes Enter in the dialog trigger the same two-step OK logic.
				getRootPane().setDefaultButton(btn_ok);
			}
			{
				btn_cancel = new JButton("Fermer");
				// The same handler is used while work is running, when the text reads Annuler, and
				// after completion, when it reads Fermer. discardAndCloseDialog decides by the
				// work order status.
				btn_cancel.addActionListener(event -> discardAndCloseDialog());
				btn_cancel.setActionCommand("Cancel");
				btn_cancel.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/check_cancel_small.png")));
				buttonPane.add(btn_cancel, "cell 1 0,alignx center,growy");
			}
		}
		setLocationRelativeTo(parent);
		// All labels and buttons must exist before this call, because initializeDialog writes into
		// them.
		initializeDialog(currentProject,panelSecurity,m_currentWO);
	}


	/**
	 * Refills every summary label from the given project and work order, so one dialog instance
	 * can be shown again for another export. Any secure key or code from an earlier run is cleared
	 * first.
	 */
	public void initializeDialog(MySurveyAdminProject project, Panel_ProjectSecurity panelSecurity, ProjectCryptingWorkOrder currentWO)
	{
		this.currentProject = project;
		this.m_currentWO = currentWO;	
		// Clearing protectionCodeString here is what makes the licence-with-code branch below show
		// the prompt text on the OK button.
		secureString = null;			//RAZ du code de sécurité calculé
		protectionCodeString = null;
		
		String str;
		lb_title.setText("Export du sous-projet : "+currentProject.getName());
		btn_ok.setText("Lancer la copie des donn\u00e9es du projet");
		btn_ok.setEnabled(true);
		
		// ======== mise à jour du résumé des options sélectionnées
		if (currentProject.isObfuscated())
			str = "OUI";
		else {
			str = "NON";
		}
		lb_obfuscated.setText(str);
		
		if (currentProject.isMSL())
			str = "OUI";
		else {
			str = "NON";
		}
		lb_compacted.setText(str);

		// The Chiffrement label is driven only by isSecureWithLicence; the licence details below
		// are loaded only when a security panel is supplied.
		if (currentProject.isSecureWithLicence()) {
			str = "OUI";
			lb_crypting.setText(str);
			// condition verifiant ce qui est utilisé (code, licence)
			
			if (currentProject.isSecureWithCode() && RvUtil.isNullOrEmpty(protectionCodeString)) {
				// on préviens l'utilisateur
				str = "Entrez le code de protection";
				btn_ok.setText(str);
			}

			// With a null security panel, nothing is loaded. The licence panel keeps whatever it
			// showed before, and secureString stays null.
			if (panelSecurity != null) {
				// et mettre à jour le panel secureInfo avec les donnée de la licence
				if (currentProject.getSecureLicenceFile() != null) {
					// A licence file gives the secure string directly from the licence
					// information.
					LicenceInformation licenceInfo = panelSecurity.LoadProjectLicenceFile(parentWindow, config,
							currentProject, currentProject.getSecureLicenceFile());
					if (licenceInfo != null) {
						updatePanelFromLicence(licenceInfo);
						secureString = licenceInfo.getSecureString();
						currentProject.setSecureString(secureString);
					}
				}
				// A pending licence request is read after the licence file, so when both exist the
				// key derived from the request overwrites the one from the licence. The panel also
				// ends up showing the licence, because updatePanelFromLicence with a request
				// leaves the labels untouched when no licence information is passed. In that case,
				// the labels are updated only through the request branch's else path.
				if (project.getSecureLicenceRequestFile() != null) {
					LicenceRequest licenceRequest = panelSecurity.LoadLicenceRequest(parentWindow, config,
							currentProject, currentProject.getSecureLicenceRequestFile());
					if (licenceRequest != null) 
					{
						updatePanelFromLicence(licenceRequest);
						// The key is built from the request date, the originating licence ID and
						// the project ID, so a request is enough to encrypt data before the
						// licence itself arrives.
						secureString = CryptHelper.createCryptokey(licenceRequest.getRequestDateStr(), 
								licenceRequest.getOriginlicenceID(), 
								licenceRequest.getProjectID());
						currentProject.setSecureString(secureString);
					}
				}
			}
		} else {
			// Passing two nulls selects the no-licence branch, which clears and disables the
			// licence property labels.
			updatePanelFromLicence(null, null);
			str = "NON";
			lb_crypting.setText(str);
		}

		// ===== status des choix sur la structure du projet
		lb_StructScans.setText(String.valueOf(m_currentWO.scanSelectd()+ " (sur "+m_currentWO.scanNumber()+")"));
		// Labels read selected (sur total), for example 3 (sur 5) panoramic photos.
		lb_StructUHD.setText(String.valueOf(m_currentWO.uhdSelectd()+ " (sur "+m_currentWO.uhdNumber()+")"));
		
		// Colour images and the spatial index come straight from the work order settings as OUI or
		// NON.
		str =  m_currentWO.settings().takeColorImg?"OUI":"NON";
		lb_StructColor.setText(str);
		
		// The resolution checks run from full to low, so the first true flag wins. If none is set,
		// the translated none text is shown.
		if (m_currentWO.settings().resolution.full()) 
			str = RvTranslation.getString("export.resolution.full");
		else if (m_currentWO.settings().resolution.medium())
			str = RvTranslation.getString("export.resolution.medium");
		else if (m_currentWO.settings().resolution.low()) 
			str = RvTranslation.getString("export.resolution.low");
		else 
			str = RvTranslation.getString("export.resolution.none");
		lb_StructDepthResolution.setText(str);
		
		lb_StructLevels.setText(String.valueOf(m_currentWO.floorsSelected()+ " (sur "+m_currentWO.floorsNumber()+")"));
		// Both byte sizes are formatted by the work order's readableSize before they are joined
		// into the selected (sur total) text.
		lb_StructSize.setText(String.valueOf(m_currentWO.readableSize(m_currentWO.selectedWorkSize())+ " (sur "+m_currentWO.readableSize(m_currentWO.totalWorkSize())+")"));
		
		str =  m_currentWO.settings().takeSpatialIndex?"OUI":"NON";
		lb_StructSpatialIndex.setText(str);
	}
	
	
	/**
	 * Hides the dialog, but first stops any running work order and waits for it to finish. If the
	 * wait is interrupted, or the result is INTERRUPTED, the method returns with the dialog still
	 * visible and m_currentWO untouched.
	 */
	private void discardAndCloseDialog()
	{
		// Si un travail est en cours, il faut le stopper 
		if (m_currentWO != null)
		{
			// Only these three states count as running. For any other state, including a finished
			// work, the dialog is hidden immediately.
			ProjectCryptingWorkOrder.State status = m_currentWO.getStatus();
			if (status == ProjectCryptingWorkOrder.State.STATUS_WORKING || status == ProjectCryptingWorkOrder.State.STATUS_BUSY 
																		|| status == ProjectCryptingWorkOrder.State.STATUS_BROWSING)
			{
				// on prévient le thread qui fait le travail de sortir
				m_currentWO.cancelWork();
				// The observer is removed before waiting, so no further progress updates reach the
				// widgets while the cancelled work finishes.
				m_currentWO.deleteObserver(m_projectObserver);
				{
					btn_ok.setText(("Copie annul\u00E9e - relancer")); 
					btn_ok.setEnabled(false);
					btn_cancel.setText("Fermer la fen\u00EAtre");
				}
				
				// obtenir le résultat en attendant la fin du travail en cours
				ProjectCryptingWorkOrder.Result workresult = null;
				// getWorkOrderResult blocks the current thread until the completion stage of the
				// copy has run and stored its result.
				try {
					workresult = getWorkOrderResult();
				} catch (InterruptedException e) {
					// si c'est déjà une interruption, on remet le flag
					Thread.currentThread().interrupt();
					// Restoring the interrupt flag keeps the interruption visible to callers
					// further up. The dialog is left open.
					return;
				} catch (ExecutionException e) {
					Rvlog.logger.error("while discarding dialog : "+Rvlog.toString(e));
				}
				// A work that reports INTERRUPTED keeps the dialog open, showing the disabled
				// relaunch button and the Fermer la fenêtre text, so a second close goes through
				// the non-running path.
				if (workresult == ProjectCryptingWorkOrder.Result.INTERRUPTED)
					return;
			}
		}
		// Dropping the work order makes any later close skip the cancellation logic.
		m_currentWO = null;
		setVisible(false);
	}
	

	/**
	 * Observer registered on the work order while a copy runs. Each notification repaints the
	 * progress bar, its text, its colour and the status label from the work order's current state.
	 */
	private final class ProjectObserver implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			ProjectCryptingWorkOrder wo = (ProjectCryptingWorkOrder)o;
			updateProjectPanelProgress(wo);
		}

		/**
		 * A null work order only hides the progress text. Otherwise the bar value, the message,
		 * the colour and the status label are all refreshed.
		 */
		private void updateProjectPanelProgress(ProjectCryptingWorkOrder o)
		{
			if (o != null)
			{
				// States that report isIndeterminate switch the bar to its animated mode, where
				// the numeric value is not shown as progress.
				progressBar.setIndeterminate(o.getStatus().isIndeterminate());
				double	progress = o.getProgress();
				// Progress is a fraction scaled to the bar's default 0–100 range, so 0.42 gives
				// 42.
				progressBar.setValue((int)(progress*100));
				progressBar.setStringPainted(true);
				
				ProjectCryptingWorkOrder.State status = o.getStatus();
				String msg = o.describeProgress();
				// No time estimate is shown until more than 10 % is done. Below 60 s it shows
				// seconds; below half done it shows whole minutes; otherwise it shows m:ss.
				if (progress > 0.1)
				{
					// estimateTime is in milliseconds. For example, 150000 ms with progress 0.3
					// gives 150 s, mins 2, and the text "environ 2 minutes restantes ".
					int timeInSeconds = (int)o.estimateTime() / 1000;
					int mins = timeInSeconds / 60;
					if (timeInSeconds < 60)
					{
						msg = String.format("environ %d secondes restantes ", timeInSeconds) + msg;
					}
					else if (progress < 0.5) 
					{
						// environ xx minutes restantes
						msg = String.format("environ %d minutes restantes ", mins) + msg;

					}
					else
					{	// minutes et secondes restantes
						// For example, 95 s at 70 % gives mins 1 and secs 35, shown as "environ
						// 1:35 restantes ". For 65 s, secs is 5 and is padded to 1:05.
						int secs = timeInSeconds - (mins * 60); 
						String secsStr = (secs < 10? "0" : "") + secs;
						msg = String.format("environ %d:%s restantes ", mins, secsStr) + msg;
					}				
				}				

				
				progressBar.setString(msg);
				lb_status.setText(status.toString());
				// The background colour signals the state: green for ready or done, orange for
				// new, red for error states, white for an empty path and light grey otherwise.
				switch (o.getStatus())
				{
					case PATH_READY:
					case PATH_DONE:
						progressBar.setBackground(Color.GREEN);
						break;
					case NEW:
						progressBar.setBackground(Color.ORANGE);
						break;
					case PATH_NOTPROJECT:
					case PATH_ERROR:
					case PATH_DONE_WITHERRORS:
						progressBar.setBackground(Color.RED);
						break;
					case PATH_EMPTY:
						progressBar.setBackground(Color.WHITE);
						break;
					default:
						progressBar.setBackground(Color.LIGHT_GRAY);
				}				

				// On PATH_DONE, the generic status text set just above is replaced by the
				// completion message.
				if (o.getStatus().equals(ProjectCryptingWorkOrder.State.PATH_DONE))
				{
					System.err.println("Process should be finished : " + o.getStatus().toString());
					lb_status.setText("Cr\u00E9ation du sous-projet sur disque termin\u00E9e !");
				}
			}
			else
			{
				progressBar.setStringPainted(false);
			}
		}
	}

	
	/************************************************************************/
	/* mise à jour du panneau licence avec une licenceInformation (active) 
	 * ou une demande de licence (non obtenue / activée)
	 * @param licRequest	la demande de licence
	 * @param licInfo		les information de licence issue du fichier de licence
	 */
	/************************************************************************/
	protected void updatePanelFromLicence(LicenceRequest licRequest)
	 { updatePanelFromLicence(licRequest, null); }
	protected void updatePanelFromLicence(LicenceInformation licInfo)
	 { updatePanelFromLicence(null, licInfo); }
		
	/**
	 * Chooses one of three displays. A licence with readable licence text shows the real licence
	 * data; neither argument shows an empty, disabled panel; a request alone shows the pending
	 * request values.
	 */
	protected void updatePanelFromLicence(LicenceRequest licRequest, LicenceInformation licInfo)
	{

		// All three checks are needed before licence fields are read, because a LicenceInformation
		// may carry no license4j License or no licence text.
		if ((licInfo != null) && (licInfo.getL4jLicense() != null) && (licInfo.getL4jLicense().getLicenseText() != null))
		{
			RvUtilComponent.setEnabledPropagate(panel_LicenceInfo, true);
			
			License l4jLicense = licInfo.getL4jLicense();
            long licId = l4jLicense.getLicenseText().getLicenseID();

            lb_attachedLicence.setText("OUI (id "+ l4jLicense.getValidationStatus().toString());
			lb_LicStatus.setText("id licence : " + Long.toString(licId) + " - "
								+ l4jLicense.getValidationStatus().toString()); 
			
			// A licence without an expiry date shows the no-limit text and keeps the previous
			// label colour.
			String limiDateStr = "pas de limite de dur\u00E9e";
			if (l4jLicense.getLicenseText().getLicenseExpireDate() != null) 
			{
				Date dt = l4jLicense.getLicenseText().getLicenseExpireDate(); 
				limiDateStr = new SimpleDateFormat("EEEE dd MMMM yyyy \u00e0 HH:mm").format(dt);
				// An expiry date already in the past is drawn in red, and a future one in blue.
				// The date text uses the default locale's day and month names.
				if (l4jLicense.getLicenseText().getLicenseExpireDate().before(new Date()))
					lb_licLimitDate.setForeground(Color.red);
				else 
					lb_licLimitDate.setForeground(Color.BLUE);
			}
			lb_licLimitDate.setText(limiDateStr);			
			lb_LicDNS.setText(licInfo.getSecureWithDomain());
			String str = licInfo.isSecureWithCode()?"OUI":"NON";
			lb_protectioncode.setText(str);			
			lb_LicHardwareSerial.setText(licInfo.getSecureWithHDSerial());
		}
		else if (licRequest == null)
		{	// cas ou pas d'info de demande de licence & pas de licenceinfo = pas de licence alors
			// With no licence at all, the whole property panel is disabled and its value labels
			// are cleared.
			RvUtilComponent.setEnabledPropagate(panel_LicenceInfo, false);
			lb_attachedLicence.setText("Aucune licence");
			lb_LicStatus.setText("Aucune licence");
			lb_LicDNS.setText("");			
			lb_licLimitDate.setText("");
			lb_protectioncode.setText("");
			lb_LicHardwareSerial.setText("");
		}
		else
		{	// cas ou pas de licenceinfo mais une request => la licence n'est pas encore valide/arrivee
			// A request that has not yet produced a licence still enables the panel and shows what
			// was requested.
			RvUtilComponent.setEnabledPropagate(panel_LicenceInfo, true);
			lb_attachedLicence.setText("OUI - En cours d'obtention");
			lb_LicStatus.setText("Demande de licence effectu\u00e9e");
			

			String limiDateStr = "";							
			// The limit date is shown only for a positive number of days, for example 30 days
			// giving the formatted date followed by (30 jours). Zero or negative days leaves the
			// label empty.
			if (licRequest.getLicDays()>0) {
				limiDateStr = LicenceRequest.licDateFormat.format(licRequest.getLicLimitDate())+" ("+licRequest.getLicDays()+" jours)";
			}
			lb_licLimitDate.setText( limiDateStr);
			lb_LicDNS.setText( licRequest.getLicDNS());			
			String str = licRequest.isLichasCode()?"OUI":"NON";
			lb_protectioncode.setText(str);
			lb_LicHardwareSerial.setText( licRequest.getLicHDSerial());
		}
	}
	

	
	/**
	 * Written by the completion stage of the copy through setWorkOrderResult and read by
	 * getWorkOrderResult. It stays null until a copy has finished.
	 */
	private ProjectCryptingWorkOrder.Result workOrderResult = null;
	/**
	 * Future of the whole chain started in launchTheCopy, including the completion stage. Waiting
	 * on it therefore also guarantees that workOrderResult has been set.
	 */
	private CompletableFuture<Void> m_currentWork;
	
	/**
	 * Returns the result of the last copy. If that copy is still running, the call blocks until
	 * the full chain, completion stage included, is done. It returns null if no copy was started.
	 */
	public ProjectCryptingWorkOrder.Result getWorkOrderResult() throws InterruptedException, ExecutionException
	{
		if (m_currentWork != null && !m_currentWork.isDone())
		{
			// on attend que le travail asynchrone en cours soit terminé
			m_currentWork.get(); 
		}
		return workOrderResult;
	}
	
	/**
	 * Called from the completion stage with the work order's result, which can also be
	 * THERE_WERE_ERRORS substituted for an exception.
	 */
	public void setWorkOrderResult(ProjectCryptingWorkOrder.Result worOrderResult) 
	{
		workOrderResult = worOrderResult;
	}
	
	// ====================================================================================================	
	// lancement de la copie
	// ==================================================================================================== 

	private void launchTheCopy(Path destPath) {
		// If the destination folders cannot be created, nothing happens: the button stays enabled
		// and no work starts.
		if (!RvUtilFile.ensurePathToFileExists(destPath)) return;

		// Recorded before the work starts, because the completion stage copies the admin files
		// into this folder.
		selectedFolder = destPath.toFile();
		btn_ok.setEnabled(false);
		btn_ok.setText("Export du sous projet en cours");
		
		this.progressBar.setVisible(true);
		this.lb_status.setText("Cr\u00e9ation du sous-projet sur disque en cours");
	

		// §§§§§§§§§§§§§§§§§§§§§§§§ processus de copie du projet 		§§§§§§§§§§§§§§§§§§§§§§§§
		// ==================================================================================================== 
		m_currentWO.addObserver(m_projectObserver);
		// From here on, the Annuler button goes through discardAndCloseDialog, which cancels the
		// running work.
		btn_cancel.setText("Annuler");

		// est-ce que le projet a été crypté avec le code ? faut le concaténer à la secureString du projet 
		String completeSecureKey = null;
		// The key is null unless the project is licence-secured and has a secure string. The
		// protection code, when present, is appended to it. For example, a secure string K with
		// code 1234 gives K1234.
		if (currentProject.isSecureWithLicence() && (!RvUtil.isNullOrEmpty(currentProject.getSecureString())))
		{	// on prend la clef dans le projet : outil administration
			completeSecureKey = currentProject.getSecureString();
			if (!RvUtil.isNullOrEmpty(protectionCodeString)) {
				completeSecureKey = completeSecureKey.concat(protectionCodeString);
			}
		}	// else completeSecureKey = null par défaut ...
	
		btn_ok.setEnabled(false);
		{
			// on se fait un fichier de log dés maintenant dans le dossier de conf de l'admin.
			Path fbasePath = DataHelper.getAdminFolderForProject(parentWindow, config, currentProject).toPath();
			// A new log file per export is written to the project's admin folder, named from the
			// start time, for example copy_05-03_14-07-09.log.
			String name = "copy_" + new SimpleDateFormat("dd-MM_HH-mm-ss").format(new Date()) + ".log";
			File copyLogFile = fbasePath.resolve(name).toFile();
			// The message manager is handed to the work order, which adds messages to it while it
			// runs. The flush below drains it into the log file.
			RvMessageManager copyLogMan = new RvMessageManager();
			
			
			// Moves all buffered messages into the log file in append mode, as UTF-8 followed by a
			// line separator. An empty buffer writes nothing.
			Runnable flushMsg = () -> {
				String allMessagesAsString;
				// Reading and clearing happen under the same lock, so no message added between the
				// two steps is lost. The file write happens outside the lock.
				synchronized (copyLogMan) { //synchronize to ensure no addition are done in the meantime.
					allMessagesAsString =  copyLogMan.getMessagesAsString("[COPIE]");
					copyLogMan.clear();
				}
				// The flush leaves the file alone when there is nothing new. Write errors are only
				// logged and do not stop the copy.
				if ((allMessagesAsString == null) || ("".equals(allMessagesAsString)))
					return;
				// and output in file
				try (FileOutputStream fos = new FileOutputStream(copyLogFile, true)) {
					fos.write(allMessagesAsString.getBytes("UTF-8"));
					fos.write(System.lineSeparator().getBytes("UTF-8"));
				} catch (IOException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				}
			};
			
			// A repeating one-second Swing timer flushes the log on the Swing event thread while
			// the copy runs.
			Timer timer = new Timer(1000, e -> flushMsg.run() );
			timer.setRepeats(true);			
			
			// The encryption level is computed from the project and the full key, including the
			// protection code.
			ProjectCryptingWorkOrder.EncryptionLevel encryption = ProjectCryptingWorkOrder.EncryptionLevel.getEncryptionLevel(currentProject, completeSecureKey);
			
			// exceptionally turns any failure of the work into THERE_WERE_ERRORS, so the following
			// stage always runs and always stops the timer and writes the log.
			m_currentWork = m_currentWO.doWorkCrypto(destPath, encryption, completeSecureKey, copyLogMan)
					.exceptionally(t -> {
						Rvlog.logger.error(Rvlog.toString(t));
						return ProjectCryptingWorkOrder.Result.THERE_WERE_ERRORS;
					})
					.thenAcceptAsync(whathappened -> {
						// Stopping the timer before the last flush makes this final flush the last
						// write to the log.
						timer.stop();
						flushMsg.run();
						
						if (whathappened  != null)
							lb_status.setText(whathappened.toString());
						else
							lb_status.setText("termin\u00e9 (null result ?)");
						// The result is stored before the follow-up steps. A caller blocked in
						// getWorkOrderResult still waits for this whole stage to finish.
						setWorkOrderResult(whathappened);
						
						// Only a DONE result triggers the admin file copies, the saving of the
						// copy options and launch file, and the isCopyDone flag. Any other result
						// only updates the buttons.
						if (ProjectCryptingWorkOrder.Result.DONE.equals(whathappened)) {
							copyRemainingFilesFromAdminFolder();
							
							// sauvegarde des options de copie
							MySurveyAdminProject p = getCurrentProject();
							p.setCopyOptions(encryption, m_currentWO.settings());
							p.saveLaunchFile(destPath, MySurvey_ProjectLaunchFile.OutputFormat.MYP);
							
							isCopyDone = true;
							btn_ok.setText("Export du sous projet termin\u00e9");
							btn_cancel.setText("Fermer");
						}
						else
						{
							btn_ok.setText("Erreurs survenues");
							btn_cancel.setText("Fermer");
						}
						// The observer is detached on both success and failure, so a later run
						// starts with a single registration.
						m_currentWO.deleteObserver(m_projectObserver);
					});
			// The timer starts after the chain is built. Until then, any messages stay buffered in
			// the message manager.
			timer.start();
		}
	}	


	/**
	 * Repeats the protection code dialog until the user enters a string that Long.parseLong
	 * accepts, or cancels. For example, 1234 or -12 are returned, 12a asks again, and an empty or
	 * closed dialog returns null.
	 */
	private String promptForCode() 
	{
		String codeString = "";
		boolean codeisOK = false;
		
		// codeisOK is only set just before a return, so this loop ends either through that return
		// or through the break on cancel.
		while (!codeisOK) {
			ProtectionCodeDialog codeDialog = new ProtectionCodeDialog(this);
			codeString = codeDialog.showDialog();
			if (RvUtil.isNullOrEmpty(codeString))
			{	// dialogue fermé ou annulé 
				codeString=null;
				break;
			} 
			else { 
				// on teste que le code est un nombre
				try {
					// Only the numeric check matters; the parsed value is discarded and the
					// original string is returned. Numbers outside the long range fail here and
					// cause a new prompt.
					Long.parseLong(codeString);
					codeisOK = true;
					return codeString;
				} catch (NumberFormatException e) {
					// do nothing and ask again
				}
			}
		}
		// Reached only through the break when the dialog was cancelled.
		return null;
	}
	
	
	// copie des fichiers de configuration et de licence depuis le dossier d'administration
	// vers le dossier de données du sous-projet exporté
	public boolean copyRemainingFilesFromAdminFolder() {
		// Copies the admin-side configuration and licence into the exported data folder,
		// selectedFolder/dataFolderName. It returns false if any IOException occurs, and files
		// copied before the error stay in place.
		boolean success = false;
		File fbasePath = DataHelper.getAdminFolderForProject(parentWindow, config, currentProject);
		try
		{
			// Existing destination files are overwritten, and timestamps and attributes are kept.
			CopyOption[] options = new CopyOption[] { StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES };

			// on écrit le project.conf selon le niveau de chiffrement du projet
			File destPath = new File(selectedFolder, currentProject.getDataFolderName());
			// project.conf is not copied as is. It is rewritten for the encryption level obtained
			// with a null key, so the level comes from the project settings alone.
			File adminProjectConfFile = new File(fbasePath.getAbsolutePath(), "project.conf");
			File destadminProjectConfFile = new File(destPath, "project.conf");
			// Each source file is optional. A missing one is simply skipped without counting as an
			// error.
			if (adminProjectConfFile.exists()) 
			{
				ProjectCryptingWorkOrder.writeProjectConfFile(adminProjectConfFile, destadminProjectConfFile,
						ProjectCryptingWorkOrder.EncryptionLevel.getEncryptionLevel(currentProject, null));
			}

			// on copie le fichier graphical.conf s'il existe
			File adminGraphicalConfFile = new File(fbasePath.getAbsolutePath(), "graphical.conf");
			// graphical.conf and system.conf are copied unchanged.
			File destadminGraphicalConfFile = new File(destPath, "graphical.conf");
			if (adminGraphicalConfFile.exists())
			{
				Files.copy(adminGraphicalConfFile.toPath(), destadminGraphicalConfFile.toPath(), options);
			}

			// on copie le fichier system.conf s'il existe
			File adminSystemConfFile = new File(fbasePath.getAbsolutePath(), "system.conf");
			File destadminSystemConfFile = new File(destPath, "system.conf");
			if (adminSystemConfFile.exists())
			{
				Files.copy(adminSystemConfFile.toPath(), destadminSystemConfFile.toPath(), options);
			}

			// on copie la license si une info existe et le fichier existe 
			if (currentProject.isSecureWithLicence() && (currentProject.getSecureLicenceFile() != null))
			{
				// The licence is looked up under its stored name in the admin folder and is always
				// written under the fixed name licence.lic in the export.
				File adminLicenceFile = new File(fbasePath.getAbsolutePath()+File.separator+currentProject.getSecureLicenceFile());
				File destadminLicenceFile = new File(destPath, "licence.lic");
				if (adminLicenceFile.exists())
				{
					Files.copy(adminLicenceFile.toPath(), destadminLicenceFile.toPath(), options);
				}
			}
		
			// success is also true when none of the optional files existed.
			success = true;
		} catch (IOException e)
		{
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	
	   /**
	    * Appends the project's default export folder name to a non-empty folder, so the export
	    * does not land among existing files. An empty folder, or one already ending with that
	    * name, is returned unchanged. For example, /exports holding other files becomes
	    * /exports/ProjA.
	    */
	   private Path confirmExportPath(@NotNull Path path)
	   {
		   String folderName = currentProject.getDefaultExportFolderName();
		   // ce comportement n'est valable que si le dossier choisi n'est pas vide
		   if (!RvUtilFile.isDirEmpty(path) && (!path.endsWith(folderName) )) 
			   path = path.resolve(folderName);
		   // Path.endsWith compares whole name elements, so /exports/MyProjA does not count as
		   // ending with ProjA.
		   return path;
	   }

	   /**
	    * Shared by all instances of the dialog for the lifetime of the class. The constructor
	    * passes it to getDefaultDestination, so the next export starts where the last one went.
	    */
	   private static Path s_latestDestination;
	   
	   /**
	    * Remembers the parent folder in which exports are placed. A path equal to the project's
	    * default destination is not recorded, and the previous value is kept.
	    */
	   public static void setLatestDestination(Path path, MySurveyAdminProject project)
	   {
		   // si le projet est installé à sa destination par défaut
		   if (path.equals(project.getDefaultDestination()))
			{
				// Choosing the default destination does not overwrite a destination remembered
				// earlier.
				return;
			}
			
			// The project's own folder name is stripped, so /exports/ProjA is stored as /exports.
			// Any other path, for example /backup, is stored as is.
			String folderName = project.getDefaultExportFolderName();
			if (path.endsWith(folderName))
				s_latestDestination = path.getParent();
			else 
				s_latestDestination = path;
		}
	
}
