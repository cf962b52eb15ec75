package panels;

import static util.gen.RvUtil.defaultIfNull;
import static util.gen.RvUtil.isNullOrEmpty;

import admin.AdminProject_Dialog;
import admin.DataHelper;
import admin.Definitions;
import admin.MySurveyAdminConfiguration;

import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProject;

import dialogs.PromptExportFolder_Dialog;

import inout.conversion.ProjectCryptingWorkOrder;
import inout.conversion.ProjectCryptingWorkOrder.EncryptionLevel;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParsingException;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import license.LicenceRequest;
import license.ProtectionCodeDialog;

import net.miginfocom.swing.MigLayout;

import projectlist.MySurveyAdminProject;
import projectlist.ProjectListModel;

import syvaNia.PropertyEntry;
import syvaNia.PropertyListModel;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.Rv_DefaultColors;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.components.dialogs.RvComboDialog;
import util.components.dialogs.RvProgressDialog;
import util.gen.RvUtil;
import util.logging.RvLogger;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

/**
 * Keeps its own selection state (main and sub-project), the current work order and the widgets;
 * apart from the recent-project loading and the per-selection read and estimate chains, the work
 * here runs on the Swing thread.
 */
public class Panel_Project extends JPanel
{
	static private final RvLogger				log									= RvLogger.createSimple();
	private static final long								serialVersionUID    				= 1L;

	/** -- initialize name of the default templates folder -- */
	private static final String								TEMPLATE_FOLDER						= "TEMPLATE";
	// file in template folders containing project options
	private static final String								TEMPLATE_OPTIONS_NAME				= "options.json";
	/**
	 * Name of the licence request file stored next to options.json in each template folder;
	 * saveTemplate writes it and applyTemplate looks for it under the same name.
	 */
	private static final String			       		   TEMPLATE_LIC_REQUEST_NAME			= "Licence_Request.lre";


	// Data models
	
	private int 											dialogwidthModifier 				= 1;
	/**
	 * Owning dialog, set by initializePanelProjects; it parents the dialogs shown here, is resized
	 * after each selection change and is asked to lock its other tabs while in edit mode.
	 */
	private AdminProject_Dialog 							mainWindow 							= null;
	JPanel													thispanel 							= null;
	/**
	 * Holds the main projects; a selection change here fires onMainListSelectionChange through
	 * mainSelectChangeListener.
	 */
	private ProjectListModel								mainProjectsListModel 				= new ProjectListModel();
	/**
	 * Holds the sub-projects; updateFilters narrows it to those of selectedProject, and removing a
	 * main project also removes its sub-projects from here.
	 */
	private ProjectListModel								subProjectsListModel 				= new ProjectListModel();
	private MySurveyAdminConfiguration						adminConfig 						= null;
	private MySurveyConfiguration							mySurveyLastUsedSoftwareConfig		= null;
	private MySurveyUser									loggedUser;
	/**
	 * Selected row of the main list; currentProject falls back to it whenever no sub-project is
	 * selected.
	 */
	private MySurveyAdminProject							selectedProject;
	/**
	 * Selected sub-project; when non-null it takes precedence over selectedProject in
	 * currentProject, and selectMainProject clears it whenever a non-null main project is chosen.
	 */
	private MySurveyAdminProject							selectedSubProject;
	
	// GUI Components

	private JTabbedPane 									tabbedPane_Project;
	private JPanel 											panel_SelectedProject;
	private Panel_ProjectDetail 							panel_ProjectDetail;
	private JPanel 											panel_ProjectTabbedPane;
	private Panel_ProjectStructure 							panel_ProjectStructure;
	private JSplitPane										splitPane_Projects;
	private JLabel											m_lblSelectedProjectName;
	private JProgressBar									m_projectProgressBar;
	/**
	 * Modal progress dialog created on the first load of recent projects and reused for every
	 * later load; reportProgress and handleRecentProjectsList update its bar and text.
	 */
	private RvProgressDialog								progressdialog;

	/**
	 * Single observer handed to whichever work order is current; its project field is retargeted
	 * on every selection change so progress refreshes refer to the selected project.
	 */
	private final ProjectObserver							m_projectObserver 					= new ProjectObserver();
	/**
	 * Work order for the real project currently shown: replaced when the selected project's disk
	 * path changes, reused when it stays the same, and null when nothing with a valid path is
	 * selected; templates, the selection file and edit mode all read it.
	 */
	private ProjectCryptingWorkOrder						m_currentWO;					
	/**
	 * Model of the missing-projects toggle, assigned once in the constructor; its selection drives
	 * both the main list filter and the count format in updateNbProjectsinLists.
	 */
	private final JToggleButton.ToggleButtonModel 			m_displayMissingProjects;
	private JPopupMenu										projectList_PopupMenu;
	private JPanel 											panel_ProjectList;

	private Panel_ProjectConfig 							panel_ProjectConf;
	private Panel_ActionButtons								panel_actions;
	private JButton											btn_importRecentProjectsList;
	private JLabel 											lb_MainProjects;
	private JLabel 											lb_SubProjects;
	private JPanel 											panel_ProjectCreate;
	private Panel_ProjectSecurity							panel_ProjectSecurity;
	private JButton 										btn_deleteProject;
	private JButton 										btn_removeProject;
	
	// Listeners
	
	private final ListSelectionListener						mainSelectChangeListener 			= this::onMainListSelectionChange;
	/**
	 * Listeners registered on the two list models in the constructor; each compares the list's
	 * selection with currentProject before acting.
	 */
	private final ListSelectionListener						subSelectChangeListener 			= this::onSubListSelectionChange;
	/**
	 * Coalesces work-order notifications: ProjectObserver sets it when it posts a refresh to the
	 * Swing thread and the refresh clears it, so at most one progress refresh is pending at any
	 * time.
	 */
	private AtomicBoolean									m_dirtyFlag			 				= new AtomicBoolean(false);
	/**
	 * Status seen at the previous progress refresh; lets the structure panel react only to the
	 * transition into PATH_READY rather than to every notification while ready.
	 */
	private ProjectCryptingWorkOrder.State					previousWoState;

	/**
	 * Returns the selected sub-project if one is set, otherwise the selected main project, or null
	 * when neither is set; the instanceof test is false for null, so a null from defaultIfNull
	 * also yields null.
	 */
	private MySurveyAdminProject currentProject()
	{
		var ret = defaultIfNull(selectedSubProject, selectedProject);
		if(ret instanceof MySurveyAdminProject)
			return ret;
		return null;
	}

	/**
	 *  -- Constructor for Panel_Project --
	 *  Everything graphical starts here and all components are built from this point on
	 *  Includes also several listeners and processes
	 */
    public Panel_Project(){
        super();
        
        this.thispanel = this;
		setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
		
		splitPane_Projects = new JSplitPane();
		// With a resize weight of 0.3 the left project lists receive 30 percent of any extra width
		// and the detail side the remaining 70 percent.
		splitPane_Projects.setResizeWeight(0.3);
		splitPane_Projects.setContinuousLayout(true);
		add(splitPane_Projects, "cell 0 0,grow");
		
		splitPane_Projects.setOneTouchExpandable(true);
		///----------------//-------------------//
		////  Projects List
		///----------------//-------------------//
		
		panel_ProjectList = new JPanel();
		// Dropping files on the list area imports only the first dropped file, and only when it
		// exists on disk; importExistingProject(Path) reads it and hands the result to the main
		// list's selection.
		new FileDrop(panel_ProjectList, new FileDrop.Listener() {
			@Override
			public void filesDropped(File[] files) {
				if(files.length > 0) {
					File file = files[0];
					
					if(file.exists())
						importExistingProject(file.toPath());
				}
			}
		});
		
			////  Project List Pop-up Menu
			projectList_PopupMenu = new JPopupMenu();
			// The popup is shared by both list tables through addPopup, and its entries are plain
			// labels added in order.
			projectList_PopupMenu.setLabel(RvTranslation.getString("Panel_Project.ttc.actions"));
			
			JLabel popupItem_removeEntry = new JLabel(RvTranslation.getString("Panel_Project.ttc.hide"));
			projectList_PopupMenu.add(popupItem_removeEntry);
			
			JLabel popupItem_OpenFile = new JLabel(RvTranslation.getString("Panel_Project.ttc.open"));
			projectList_PopupMenu.add(popupItem_OpenFile);
			
			JLabel popupItem_DeleteEntryFile = new JLabel(RvTranslation.getString("Panel_Project.ttc.delete"));
			projectList_PopupMenu.add(popupItem_DeleteEntryFile);
		
		splitPane_Projects.setLeftComponent(panel_ProjectList);		
		// Rows: a fixed 30-pixel title, the button bar, then the split pane with both tables
		// taking the remaining height.
		panel_ProjectList.setLayout(new MigLayout("", "[grow]", "[30px:30][26.00][grow]"));
		
		//// title zone in Projects List
		
		JPanel panel_ProjectListTitle = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel_ProjectListTitle.getLayout();
		flowLayout.setHgap(2);
		flowLayout.setVgap(2);
		panel_ProjectList.add(panel_ProjectListTitle, "cell 0 0,growx,aligny center");
		
		JLabel lblListeDesProjets = new JLabel(RvTranslation.getString("Panel_Project.ttc.list"));
		lblListeDesProjets.setFont(new Font("Tahoma", Font.BOLD, 14));
		panel_ProjectListTitle.add(lblListeDesProjets);
		
		
		//// Action Bar in Projects List
		
		JPanel panel_ProjectListButtons = new JPanel();
		panel_ProjectList.add(panel_ProjectListButtons, "cell 0 1,grow");
		// Column 0 stays empty; the buttons occupy cells 1 to 6, and only column 5, holding the
		// recent-projects button, grows.
		panel_ProjectListButtons.setLayout(new MigLayout("ins 0", "[][60px:n][60px:n][60px:n][][grow][60px:n]", "[grow]"));
		
		JButton btn_addProject = new JButton("+");
		btn_addProject.setToolTipText(RvTranslation.getString("Panel_Project.ttc.import"));
		// askUserForProject returns null on cancel or for a folder without a valid launch file;
		// importExistingProject then logs the null and returns null, which is what reaches
		// setSelectedProject.
		btn_addProject.addActionListener(event -> {
			MySurveyProject project = askUserForProject();
			mainProjectsListModel.setSelectedProject(importExistingProject(project));
        });
		panel_ProjectListButtons.add(btn_addProject, "cell 1 0,grow");
		
			////  Buttons
		btn_removeProject = new JButton("-");
		btn_removeProject.setToolTipText(RvTranslation.getString("Panel_Project.ttc.remove"));
		// The minus button passes false, so the current project is only dropped from the lists;
		// the delete button passes true, which adds a confirmation and removal of its admin
		// configuration.
		btn_removeProject.addActionListener(event -> removeCurrentProject(false));
		panel_ProjectListButtons.add(btn_removeProject, "cell 2 0,grow");
		
		JToggleButton btn_displayMissingProjects = new JToggleButton("");
		btn_displayMissingProjects.setToolTipText(RvTranslation.getString("Panel_Project.ttc.display_missing"));
		btn_displayMissingProjects.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/ignored.png")));
		// The model is kept in a field so handleRecentProjectsList can select it programmatically
		// and updateNbProjectsinLists can read its state.
		m_displayMissingProjects = new JToggleButton.ToggleButtonModel();
		// Toggling re-filters the main list, then invalidates and refreshes this panel so the
		// table shows the new set of rows.
		m_displayMissingProjects.addActionListener(event -> {
            mainProjectsListModel.filterMissingProjects(m_displayMissingProjects.isSelected());
            thispanel.invalidate();
            thispanel.updateUI();
        });
		btn_displayMissingProjects.setModel(m_displayMissingProjects);
		
		btn_deleteProject = new JButton("");
		btn_deleteProject.setToolTipText(RvTranslation.getString("Panel_Project.ttc.delete_selected"));
		btn_deleteProject.addActionListener(event -> removeCurrentProject(true));
		btn_deleteProject.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/poub16.png")));
		panel_ProjectListButtons.add(btn_deleteProject, "cell 3 0,grow");
		
		JButton btn_deleteAllProjects = new JButton("delete all");
		btn_deleteAllProjects.setToolTipText(RvTranslation.getString("Panel_Project.ttc.delete_selected"));
		btn_deleteAllProjects.addActionListener(event -> removeAllProjects());
		panel_ProjectListButtons.add(btn_deleteAllProjects, "cell 4 0,grow");
		btn_deleteAllProjects.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/poub16.png")));
		
		this.btn_importRecentProjectsList = new JButton("");
		// Re-reads recent projects from the user's application data folder, passing false, instead
		// of the admin documents folder used at start-up, then refreshes the counters.
		btn_importRecentProjectsList.addActionListener(event -> {
            loadUserRecentProjectsOpened(mainWindow, loggedUser, false);
			updateNbProjectsinLists();
        });
		btn_importRecentProjectsList.setToolTipText(RvTranslation.getString("Panel_Project.ttc.import_recent"));
		btn_importRecentProjectsList.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/user16.png")));
		panel_ProjectListButtons.add(btn_importRecentProjectsList, "cell 5 0,grow");
		
		panel_ProjectListButtons.add(btn_displayMissingProjects, "cell 6 0,grow");
		
			JSplitPane splitPane_ProjectsList = new JSplitPane();
			splitPane_ProjectsList.setResizeWeight(0.5);
			splitPane_ProjectsList.setOrientation(JSplitPane.VERTICAL_SPLIT);
			panel_ProjectList.add(splitPane_ProjectsList, "cell 0 2,grow");			
			
			//// Main Projects List Table
			JPanel panel_MainProjectListTable = new JPanel();
			splitPane_ProjectsList.setLeftComponent(panel_MainProjectListTable);
			panel_MainProjectListTable.setLayout(new MigLayout("ins 0", "[185.00,grow]", "[][grow]"));
			// Registered once here; every later selection change in the main table reaches
			// onMainListSelectionChange.
			mainProjectsListModel.addListSelectionListener(mainSelectChangeListener);
			
			this.lb_MainProjects = new JLabel(RvTranslation.getString("Panel_Project.ttc.main_projects"));
			this.lb_MainProjects.setFont(new Font("Tahoma", Font.BOLD, 12));
			panel_MainProjectListTable.add(lb_MainProjects, "cell 0 0");
			
			JScrollPane scrollPaneProjects = new JScrollPane(mainProjectsListModel.getProjectListTable());
			scrollPaneProjects.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			panel_MainProjectListTable.add(scrollPaneProjects, "flowx,cell 0 1,grow");
			// The popup is attached to the scroll pane that wraps the table, not to the table
			// itself.
			addPopup(scrollPaneProjects, projectList_PopupMenu);
			
			//// SubProjects List Table
			JPanel panel_SubProjectListTable = new JPanel();
			splitPane_ProjectsList.setRightComponent(panel_SubProjectListTable);
			panel_SubProjectListTable.setLayout(new MigLayout("ins 0", "[grow]", "[][grow]"));
			subProjectsListModel.addListSelectionListener(subSelectChangeListener);
			
			this.lb_SubProjects = new JLabel(RvTranslation.getString("Panel_Project.ttc.sub_projects"));
			this.lb_SubProjects.setFont(new Font("Tahoma", Font.BOLD, 12));
			panel_SubProjectListTable.add(lb_SubProjects, "cell 0 0");
			
			JScrollPane scrollPaneProjects1 = new JScrollPane(subProjectsListModel.getProjectListTable());
			scrollPaneProjects1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			panel_SubProjectListTable.add(scrollPaneProjects1, "flowx,cell 0 1,grow");
			addPopup(scrollPaneProjects1, projectList_PopupMenu);
			
		
		///----------------//-------------------//
		//// Selected Project description
		///----------------//-------------------//
		
		panel_SelectedProject = new JPanel();
		splitPane_Projects.setRightComponent(panel_SelectedProject);
		// Rows: a name header of at least 40 px, a 5-pixel spacer and the growing tabbed area,
		// which updateProjectPanel removes and re-adds depending on the selection.
		panel_SelectedProject.setLayout(new MigLayout("hidemode 3", "[grow,fill]", "[40px:40][5px:n][grow]"));
		
			////  Project Name
			m_pnlProjectName = new JPanel();
			// Header panel holding the project name and progress bar; its field is declared at the
			// end of the class and updateProjectPanel re-adds it on every refresh.
			m_pnlProjectName.setLayout(new MigLayout("", "[][38.00,grow]", "[grow][grow]"));
			
			this.m_lblSelectedProjectName = new JLabel(RvTranslation.getString("Panel_Project.ttc.name"));
			this.m_lblSelectedProjectName.setFont(new Font("Tahoma", Font.BOLD, 20));
			m_pnlProjectName.add(m_lblSelectedProjectName, "cell 1 0,alignx center");
			
			this.m_projectProgressBar = new JProgressBar();
			// The progress bar spans both columns of the header's second row, below the centred
			// name.
			m_pnlProjectName.add(m_projectProgressBar, "cell 0 1 2 1,grow");
			m_projectProgressBar.setFont(new Font("Tahoma", Font.PLAIN, 12));
			
				////  Tabbed Pane
				this.tabbedPane_Project = new JTabbedPane(JTabbedPane.TOP);
				this.panel_ProjectTabbedPane = new JPanel();
				
				panel_SelectedProject.add(panel_ProjectTabbedPane, "cell 0 2,grow");
				panel_ProjectTabbedPane.setLayout(new MigLayout("ins 1", "[::70px][grow]", "[grow][50px:50px,bottom]"));
				
				panel_ProjectTabbedPane.add(tabbedPane_Project, "cell 0 0 2 1,grow");
				////  Project Details Panel
				this.panel_ProjectDetail = new Panel_ProjectDetail();
				tabbedPane_Project.addTab(RvTranslation.getString("Panel_Project.ttc.general_tab"), null, panel_ProjectDetail, null);
				
				///  Configuration Panel
				this.panel_ProjectConf = new Panel_ProjectConfig();
				tabbedPane_Project.addTab(RvTranslation.getString("Panel_Project.ttc.config_tab"), null, panel_ProjectConf, null);
				
				////  Project Structure Panel
				this.panel_ProjectStructure = new Panel_ProjectStructure(m_currentWO);
				tabbedPane_Project.addTab(RvTranslation.getString("Panel_Project.ttc.structure_tab"), null, panel_ProjectStructure, null);

				//// SECURITY tab
				JPanel panel_SecureAndCreate = new JPanel();
				tabbedPane_Project.addTab(RvTranslation.getString("Panel_Project.ttc.security_tab"), null, panel_SecureAndCreate, null);
				panel_SecureAndCreate.setLayout(new MigLayout("", "[grow]", "[235px][][][][][50px:n][66.00]"));
				
				panel_ProjectSecurity = new Panel_ProjectSecurity();
				panel_SecureAndCreate.add(panel_ProjectSecurity, "cell 0 0,alignx left,aligny top");
				
				this.panel_actions = new Panel_ActionButtons(this);
				panel_actions.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				// Panel Action Buttons
				panel_ProjectTabbedPane.add(panel_actions, "hidemode 3,cell 1 1,grow");
				////  Listeners for All action Buttons
				panel_actions.m_EditMode.addActionListener(event -> manageActionButtons(panel_actions.m_EditMode));
				panel_actions.m_CopyMode.addActionListener(event -> manageActionButtons(panel_actions.m_CopyMode));
				panel_actions.m_Quit.addActionListener(event -> manageActionButtons(panel_actions.m_Quit));
				panel_actions.m_Save.addActionListener(event -> manageActionButtons(panel_actions.m_Save));
				panel_actions.m_SaveTemplate.addActionListener(event -> manageActionButtons(panel_actions.m_SaveTemplate));
				panel_actions.m_ApplyTemplate.addActionListener(event -> manageActionButtons(panel_actions.m_ApplyTemplate));
				panel_actions.m_ApplyOnProject.addActionListener(event -> manageActionButtons(panel_actions.m_ApplyOnProject));
				panel_actions.m_Cancel.addActionListener(event -> manageActionButtons(panel_actions.m_Cancel));
				
		
		//--------------------------------//
		//// Update Panel Project display
		//
		updateProjectPanel();

    }

    /**
     * update Sub-Projects each time the selection changes in main Projects list
     */
    private void updateFilters() {
		// The selected main project may be null here; the sub list is filtered for it and both
		// count labels are refreshed afterwards.
		subProjectsListModel.filterSubProjects(selectedProject);
		updateNbProjectsinLists();
	}

    //--------------------------------//
	//// Ask user for a new project to import to the admin list
	//
	private MySurveyProject askUserForProject() {
			// - ask user for at least 1 valid location
		RvFileChooser	 filechooserDialog = new RvFileChooser();
        // Only .myp and .xml files are offered, and the all-files option is hidden a few lines
        // below.
        FileFilter mypXmlfilter = new FileNameExtensionFilter(
        		RvTranslation.getString("Panel_Project.ttc.project_files"),
        		RvUtilFormat.EXT_MYP.getExt(), RvUtilFormat.EXT_XML.getExt());
        filechooserDialog.addChoosableFileFilter(mypXmlfilter);

        filechooserDialog.setDialogTitle(RvTranslation.getString("Panel_Project.ttc.select_file"));
        filechooserDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        filechooserDialog.setAcceptAllFileFilterUsed(false);//hide ALL files option
        filechooserDialog.setDialogType(JFileChooser.OPEN_DIALOG);
        
        boolean bCanceledDialog = false;
        File projectFileOrFolder = null;
        // Loops until the user approves a file or cancels; an approved file is replaced by its
        // parent folder because readProjectAt is given a project folder. Example: picking
        // /data/p1/p1.myp yields /data/p1, while approving the folder /data/p1 keeps it as is.
        while (!bCanceledDialog && projectFileOrFolder == null){
            int returnVal = filechooserDialog.showOpenDialog(this.mainWindow);
            if (returnVal == JFileChooser.APPROVE_OPTION){
            		// -- select parent folder
            	projectFileOrFolder = filechooserDialog.getSelectedFile();
            	if (!projectFileOrFolder.isDirectory())
            		projectFileOrFolder = projectFileOrFolder.getParentFile();
            }
            else
            	bCanceledDialog = true;
        }

        if (projectFileOrFolder != null) {
            // The project read from the folder is returned only when it has a valid launch file;
            // otherwise the method falls through to null, exactly as for a cancel.
            MySurveyProject readProjectAt = MySurveyProject.readProjectAt(projectFileOrFolder.toPath(), true);
            
            if(readProjectAt.hasValidLaunchFile())
            	return readProjectAt;
        }
		return null;
	}
    
	//--------------------------------//
	//// UPDATE PROJECT PANEL Fields
	//
	private void updateProjectPanel() {
		
        // Manage progress bar and display
    	MySurveyAdminProject currentProject = currentProject();
    	// The tabbed area is removed and re-added only when a project is selected, so an empty
    	// selection shows just the name header and its hidden progress bar.
    	boolean hasCurrent = currentProject != null;
        this.m_projectProgressBar.setVisible(hasCurrent);
        panel_SelectedProject.removeAll();
        panel_SelectedProject.add(m_pnlProjectName, "cell 0 0,grow");
        if(hasCurrent)
        	panel_SelectedProject.add(panel_ProjectTabbedPane, "cell 0 2,grow");
		// The configuration tab is refreshed even for a null project, and adminConfig is whatever
		// initializePanelProjects has set so far.
		this.panel_ProjectConf.setProject(currentProject, this.adminConfig);

        if (currentProject == null) {
			//----- empty project
			this.m_lblSelectedProjectName.setText(RvTranslation.getString("Panel_Project.ttc.select_in_list"));
			this.btn_deleteProject.setEnabled(false);
			this.btn_removeProject.setEnabled(false);
        }
        else {
			//----- valid actions for Selected Project Panel...
			this.m_lblSelectedProjectName.setText(currentProject.getDisplayName());
			
			var realProject = currentProject.getRealProject();
			this.panel_ProjectDetail.updateFields(mySurveyLastUsedSoftwareConfig, currentProject, realProject);
            this.panel_ProjectDetail.field_parentProjectID.setVisible(currentProject.isSubProject());
            
            // The source folder field is disabled again on every refresh, whatever mode the panel
            // was in before.
            RvUtilComponent.setEnabledPropagate(this.panel_ProjectDetail.sourceFolder, false);
            
			this.panel_ProjectDetail.btn_launchMySurvey.setVisible(currentProject.isValidPath());
			this.panel_ProjectDetail.btn_OpenCurrentProjectFolder.setEnabled(true);
			
			//-- security panel
			this.panel_ProjectSecurity.updateLicenceState(this.mainWindow, this.adminConfig, currentProject, false);
			
			//////-- project structure Panel
			if (this.panel_ProjectStructure != null)
				this.panel_ProjectStructure.setEnabledState(false, false);
			
			// For a sub-project, applying to disk is allowed only when the parent ID stored in the
			// admin record equals the ID of the project found on disk; the details panel receives
			// the same flag.
			if (currentProject.isSubProject()) {
				boolean bSameID = currentProject.getParentProjectID().equals(realProject.getProjectID());
				var bReady = bSameID;
				this.panel_actions.m_ApplyOnProject.setEnabled(bReady);
				this.panel_ProjectDetail.updateActions(bReady);
			}
			else {
				// Main project: copy mode needs a valid admin path, and the comparisons below may
				// still switch it off depending on the disk copy.
				this.panel_actions.m_CopyMode.setEnabled(currentProject.isValidPath());
				
				this.panel_ProjectDetail.sourceFolder.set_title(RvTranslation.getString("Panel_Project.ttc.current_folder"));
				// The disk copy is classified by ID: none found shows a red not-found state; both
				// IDs taken with the true flag equal means the folder matches; the admin ID
				// without the flag equal to the disk ID with it means the disk copy needs
				// updating; anything else is a different ID, and both of the latter block copy
				// mode.
				if(realProject == null) {
					this.panel_ProjectDetail.btn_OpenCurrentProjectFolder.setEnabled(false);
					this.panel_ProjectDetail.lb_currentLocationState.setText(RvTranslation.getString("Panel_Project.ttc.not_found"));
					this.panel_ProjectDetail.lb_currentLocationState.setForeground(Rv_DefaultColors.Red);
				}
				else if (currentProject.getProjectID(true).equals(realProject.getProjectID(true))) {
					this.panel_actions.m_ApplyOnProject.setEnabled(true);
					this.panel_ProjectDetail.lb_currentLocationState.setText(RvTranslation.getString("Panel_Project.ttc.project_folder_ok2"));
					this.panel_ProjectDetail.lb_currentLocationState.setForeground(Rv_DefaultColors.GreenDark);
				}
				else if (currentProject.getProjectID().equals(realProject.getProjectID(true))) {
					this.panel_actions.m_CopyMode.setEnabled(false);
					this.panel_actions.m_ApplyOnProject.setEnabled(true);
					this.panel_ProjectDetail.lb_currentLocationState.setText(RvTranslation.getString("Panel_Project.ttc.need_update"));
					this.panel_ProjectDetail.lb_currentLocationState.setForeground(Color.BLUE.brighter());
				}
				else {
					this.panel_actions.m_CopyMode.setEnabled(false);
					this.panel_ProjectDetail.lb_currentLocationState.setText(RvTranslation.getString("Panel_Project.ttc.different_id"));
					this.panel_ProjectDetail.lb_currentLocationState.setForeground(Rv_DefaultColors.Red);
				}
			}

			//-- Main Action Panel
			this.disableProjectTabExceptCurrent(0, currentProject.isValidPath());
			this.panel_actions.m_EditMode.setEnabled(currentProject.isValidPath());
			this.btn_deleteProject.setEnabled(true);
			this.btn_removeProject.setEnabled(true);
		}
		
	}

	/**
	 * Get the last used MySurvey software configuration, if it exists 
	 */
	public void setMySurveycurrentConfig(MySurveyConfiguration config) {
		// Kept for updateProjectPanel and launchProjectCopy, which pass it to the details panel
		// when filling its fields.
		this.mySurveyLastUsedSoftwareConfig = config;
	}
	
	/**
	 * Refreshes the header from a work order's status on the Swing thread. A call for an order
	 * that is no longer current is redirected to m_currentWO, so stale orders never paint the bar;
	 * with no current order it only shows or hides the bar and tabs. Text comes from describeSizes
	 * and colour from the status: green when ready or done, red on errors or a non-project path,
	 * white for an empty path, orange otherwise. The structure panel is made ready only on the
	 * refresh where the status first becomes PATH_READY.
	 */
	private void updateProjectPanelProgress(MySurveyProject project,ProjectCryptingWorkOrder o) {
		if(o != this.m_currentWO) {
			this.updateProjectPanelProgress(project, this.m_currentWO);
			return;
		}
		
        // Manage progress bar and display
    	this.m_projectProgressBar.setVisible(project != null);
    	this.panel_ProjectTabbedPane.setVisible(project != null);
    	if(project == null)
    		return;
    	
		if(o != null) {
			String pmsg = o.describeSizes();
			this.m_projectProgressBar.setIndeterminate(o.getStatus().isIndeterminate());
			this.m_projectProgressBar.setString(pmsg);
			this.m_projectProgressBar.setStringPainted(true);
			switch(o.getStatus()) {
			case PATH_READY:
				this.m_projectProgressBar.setBackground(Color.GREEN);
				break;
			case NEW:
				this.m_projectProgressBar.setBackground(Color.ORANGE);
				break;
			case PATH_NOTPROJECT:
				this.m_projectProgressBar.setBackground(Color.RED);
				break;
			case PATH_EMPTY:
				this.m_projectProgressBar.setBackground(Color.WHITE);
				break;
			case PATH_ERROR:
				this.m_projectProgressBar.setBackground(Color.RED);
				break;
			case PATH_DONE:
				this.m_projectProgressBar.setBackground(Color.GREEN);
				break;
			case PATH_DONE_WITHERRORS:
				this.m_projectProgressBar.setBackground(Color.RED);
				break;
			default:
				this.m_projectProgressBar.setBackground(Color.ORANGE);
			}

			//-- Directly update the Tree structure when the other work is done
        	if(!o.getStatus().equals(this.previousWoState))
	        	if(o.getStatus().equals(ProjectCryptingWorkOrder.State.PATH_READY))
    				this.panel_ProjectStructure.setPanelReady(true, project.isSubProject() && panel_actions.isEditMode());
        	
	        this.previousWoState = o.getStatus();
		}
		else
			this.m_projectProgressBar.setStringPainted(false);		
	}

	//--------------------------------//
	//// LISTENERS Project Management
	//

	/***
	 * when user selects a new project in main Projects list it launches a Task
	 * to analyze the content of the Project
	 */
	private void onMainListSelectionChange(ListSelectionEvent e) {
		var project = mainProjectsListModel.getSelectedProject();
		// Comparing with currentProject rather than selectedProject means that, while a
		// sub-project is shown, a selection event for the same main row still counts as a change
		// and brings the main project back.
		if (project != currentProject()) {
			selectMainProject(project);
			this.panel_actions.setVisibleButtons(this);
		}
	}
	
	/***
	 * select a new Main Project and launch a check of the project content
	 */
	private void selectMainProject(MySurveyAdminProject project) {
		// clear selection in Sub Projects List if Main Project is selected in parent list
		subProjectsListModel.getProjectListTable().clearSelection();
		// Only a non-null main project clears selectedSubProject; with null, currentProject falls
		// back to any sub-project that is still set.
		selectedProject = project;
		if(project != null)
			selectedSubProject = null;
		processSelectionChange();
		updateFilters();
	}

	/***
	 * when user selects a new project it launches a Task to analyze the content of the Project
	 */
	private void onSubListSelectionChange(ListSelectionEvent e) {
		var project = subProjectsListModel.getSelectedProject();
		if (project != currentProject()) {
			selectSubProject(project);
			this.panel_actions.setVisibleButtons(this);
		}
	}
	
	/**
	 * Sets the sub-project, which currentProject then prefers over the main project, and processes
	 * the change; selectedProject is left in place so that the main project becomes current again
	 * once the sub-project is cleared.
	 */
	private void selectSubProject(MySurveyAdminProject project) {
		this.selectedSubProject = project;
		processSelectionChange();
	}
	
	/***
	 * Central function for Project selection from one of the lists.
	 * If no project is selected it does nothing (but empties the Selected Project Details)
	 */
	private void processSelectionChange(){
		// The observer is retargeted before any work order is started or reused, so progress
		// callbacks carry the newly selected project.
		MySurveyAdminProject project = currentProject();
		//----- We can't continue if there is no project Selected !!!
		this.m_projectObserver.project = project;
		// The structure panel is held not-ready until the work order reaches PATH_READY or is
		// reused below.
		this.panel_ProjectStructure.setPanelReady(false, false);
		if (project == null) {
			// With no selection the observer is detached from the old work order, so late
			// notifications from it no longer refresh this panel.
			if(this.m_currentWO != null)
				this.m_currentWO.deleteObserver(this.m_projectObserver);
			this.m_currentWO = null;
			updateProjectPanel();
			return;
		}

		// An admin record whose path is not valid is written to the admin folder straight away,
		// before any security or disk checks.
		if (!project.isValidPath())
			DataHelper.saveAdminProjectFile(this.mainWindow, project);

		//--- Check that this project is secure, if yes then we need to ask the user for a security code
		// in case this project doesn't have its own code
		// and if this is the main project
		if (project.isSecureWithLicence() && project.isSecureWithCode()) {
			// The code dialog opens only for a licence-and-code-protected main project that has a
			// non-empty stored secure string but no code entered yet; the entered code is also
			// copied to the licence info when there is one.
			if (project.getSecureCode() == null && project.getSecureString() != null && !project.getSecureString().equals("")) {
				if(!project.isSubProject()) {
					String codeString = "";
					ProtectionCodeDialog codeDialog = new ProtectionCodeDialog(mainWindow);
					codeString = codeDialog.showDialog();
					project.setSecureCode(codeString);
					//--- also set the protection code on some objects
					if(project.getLicenceInfo() != null)
						project.getLicenceInfo().setSecureCode(codeString);
				}
			}
		}
		
		//--- launch a check with the RvProject corresponding to this project 
		MySurveyProject realProject = project.getRealProject();
		Path path = realProject == null ? null : realProject.getPath();
		// Same disk path as the current work order: it is reused, only the saved selection is
		// re-read and the estimate rerun, and the structure panel is marked ready at once because
		// its structure was already read. A null path never matches, since equals(null) is false.
		if (this.m_currentWO != null && this.m_currentWO.getPath().equals(path)) {
			if(project.isValidPath()) {
				this.m_projectProgressBar.setIndeterminate(true);
				this.m_projectProgressBar.setStringPainted(true);
				ProjectCryptingWorkOrder wo = this.m_currentWO;
				// The work order and message manager are copied into locals so the asynchronous
				// chain keeps using them even if a later selection replaces the fields.
				RvMessageManager msgmgr = this.m_msgmgr;
				// Runs off the Swing thread: the selection restore runs first, then the estimate,
				// whose messages go to reportEstimateResult.
				CompletableFuture.runAsync(() -> readSelectedDataFile(wo, project))
					.thenRunAsync(() -> wo.estimate(msgmgr).thenAcceptAsync(msg -> reportEstimateResult(msg, project)));
				this.panel_ProjectStructure.initializePanel(project, this.m_currentWO);
				this.panel_ProjectStructure.setCurrentProject(project);
				this.panel_ProjectStructure.setPanelReady(true, project.isSubProject() && panel_actions.isEditMode());
			}
		}else {
			if(realProject != null && realProject.isValidPath()) {
				this.m_projectProgressBar.setIndeterminate(true);
				this.m_projectProgressBar.setStringPainted(true);
				
				// A different path gets a new work order that receives m_projectObserver; the old
				// order is detached before the field is replaced.
				ProjectCryptingWorkOrder wo = new ProjectCryptingWorkOrder(realProject, this.m_projectObserver);
				
				if(this.m_currentWO != null)
					this.m_currentWO.deleteObserver(this.m_projectObserver);
				this.m_currentWO = wo;
				
				// Each new work order gets a fresh message manager, so estimate messages from
				// earlier projects are not mixed into the new report; the reuse branch above keeps
				// the existing one.
				this.m_msgmgr = new RvMessageManager();
				
				RvMessageManager msgmgr = this.m_msgmgr;
				// Order matters: the structure is read before the saved selection is applied to
				// it, and the estimate starts only after both steps.
				wo.readStructure()
					.thenRunAsync(() -> readSelectedDataFile(wo, project))
					.thenRunAsync(() -> wo.estimate(msgmgr).thenAcceptAsync(msg -> reportEstimateResult(msg, project)));
				this.panel_ProjectStructure.initializePanel(project, this.m_currentWO);
			}
			else {
				// The path does not exist anymore, we alert user
				if(this.m_currentWO != null)
					this.m_currentWO.deleteObserver(this.m_projectObserver);
				// The disk path no longer exists: there is no work order, and the bar shows a
				// fixed message instead of sizes.
				this.m_currentWO = null;
				this.m_projectProgressBar.setIndeterminate(false);
				this.m_projectProgressBar.setString(RvTranslation.getString("Panel_Project.ttc.path_inexistant"));
			}
		}
		this.updateProjectPanel();
		// The dialog width alternates by one pixel on each call so the window lays itself out
		// again after the panels were swapped; starting at 1 the modifier flips to -1 first, so
		// width W becomes W-1, then W again on the next call, and so on.
		Dimension dialogSize = this.mainWindow.getSize();
		this.dialogwidthModifier *= -1;
		this.mainWindow.setSize(dialogSize.width + dialogwidthModifier, dialogSize.height);
	}

	/**
	 * Turns the estimate's messages into a report, on the thread that completed the estimate.
	 * Results for a project that is no longer current are dropped, because the estimate finishes
	 * asynchronously and the user may have moved on. Missing locators and locators that failed to
	 * read are listed in that order, each only when it has messages, with the project path
	 * stripped so entries read relative to the project.
	 */
	@SuppressWarnings("resource")
	protected void reportEstimateResult(RvMessageManager messages, MySurveyProject project) {
		// -----=== Process received messages ===--------- //
		if(project != this.currentProject()) return;
		if (!RvUtil.isNullOrEmpty(messages)) {
			StringBuilder msg = new StringBuilder();
			String path = "", name;
			// The name falls back to NO PROJECT only when both the project and the current
			// selection are null, the one case in which the check above lets a null project
			// through.
			name = defaultIfNull(project, RvProject::name, "NO PROJECT");
			if(project != null)
				path = project.getPath().toString();

			var errorLogsStr = messages.getMessagesAsString("LOCATOR_MISSING");
			if(!isNullOrEmpty(errorLogsStr)) {
				msg.append("Stations référencées absentes de l'arborescence du projet : \n\n");
				msg.append(errorLogsStr.replace(path, ""));
				msg.append("\n");
			}

			errorLogsStr = messages.getMessagesAsString("LOCATOR_ERROR");
			if(!isNullOrEmpty(errorLogsStr)) {
				msg.append("Stations qui provoquent une erreur à la lecture des données : \n\n");
				msg.append(errorLogsStr.replace(path, ""));
			}

			RvTranslation header = new RvTranslation("Panel_Project.ttc.header", name);
			// The header and collected text are always logged; the result dialog is requested from
			// RvAppState.ifCurrent only when some text was collected.
			log.printLn("{0}\n{1}", header.toString(), msg.toString());
        
			if (!RvUtil.isNullOrEmpty(msg)) {
				RvAppState.ifCurrent(as ->
				{
					RvTranslation title = new RvTranslation("Panel_Project.ttc.anomalies", name);
					as.showProcessResult(title, header, msg.toString());
				});
        	}
		}
	}

	//--------------------------------//
	//// OTHER Methods
	//
	 
	 //// Enable / Disable some project tabs accessibility
	 
	public void disableProjectTabExceptCurrent (int idx, boolean state) {
		// idx -1 spares the tab that is currently selected, any other idx spares that tab, and the
		// spared tab keeps its state. Example: idx 0 and state false with the four tabs disables
		// tabs 1, 2 and 3.
		for (int i=0; i<this.tabbedPane_Project.getTabCount(); i++) { 
			if (idx == -1) {
				if (i != this.tabbedPane_Project.getSelectedIndex())
					this.tabbedPane_Project.setEnabledAt(i, state);
			} else {
				if (i != idx)
					this.tabbedPane_Project.setEnabledAt(i, state);
			} 
		}
	}

	//// Update lists of Projects
	
	private void updateNbProjectsinLists() {
		int nbprojectsTotal = mainProjectsListModel.getProjectCount(true);
		int nbprojectsPresent = mainProjectsListModel.getProjectCount(false);
		int nbSubProjectsTotal = subProjectsListModel.getProjectCount(true);
		int nbSubProjectsPresent = subProjectsListModel.getProjectCount(false);
		// NB il y a dans la liste des projets trouvés =  nb Projets Principaux +  Sous-projets
		if (!m_displayMissingProjects.isSelected()) {
			// With the toggle unselected each label shows the count from getProjectCount(false)
			// over the one from getProjectCount(true), e.g. "Projets principaux (3 / 5)"; with it
			// selected only the first count is shown.
			lb_MainProjects.setText("Projets principaux ("+ nbprojectsPresent + " / " + nbprojectsTotal + ")");
			lb_SubProjects.setText("Sous-Projets ("+ nbSubProjectsPresent + " / " + nbSubProjectsTotal + ")");
		} else {
			lb_MainProjects.setText("Projets principaux ("+ nbprojectsPresent + ")");
			lb_SubProjects.setText("Sous-Projets ("+ nbSubProjectsPresent + ")");
		}
	}

	
	//// Prelaunch start project panels initialization ////
	
	/**
	 *  Called when the dialog is opened from Admin main Page
	 *  Used to initialize some values that can't be done at the first creation of the dialog object
	 */
	public void initializePanelProjects (AdminProject_Dialog parentWindow, MySurveyAdminConfiguration adminConfig, MySurveyUser mySurveyUser)
	{
		// These three fields are read by most later methods (dialog parents, folder lookups, user
		// name and host), which is why this must run before the panel is used.
		this.mainWindow = parentWindow;
		this.loggedUser = mySurveyUser;
		this.adminConfig = adminConfig;
		// A null sender skips the dispatch and only applies the enabled state matching the current
		// edit mode.
		this.manageActionButtons(null);
		this.updateProjectPanel();
		// The initial load passes true and so scans the admin documents folder rather than the
		// user's application data.
		this.loadUserRecentProjectsOpened(this.mainWindow, this.loggedUser, true);
		this.updateNbProjectsinLists();
	}
	
	/**
	 * -- READ THE LAST USED PROJECTS FROM THE LOGGED USER USING MYSURVEY SOFTWARE LOG FILES -- 
	 */
	public void loadUserRecentProjectsOpened(JFrame parentWindow, MySurveyUser mySurveyUser, boolean fromAdminDocumentFolder) {
		String msg = RvTranslation.getString("Panel_Project.ttc.initing_projects");
		// The progress dialog is created once and reused, only being moved and relabelled on later
		// loads.
		if(progressdialog == null) {
			this.progressdialog = new RvProgressDialog(mainWindow, Dialog.ModalityType.APPLICATION_MODAL, msg,
					true, false, "");
		}
		this.progressdialog.setLocationRelativeTo(parentWindow);
		this.progressdialog.setLabelMessage(msg);
		this.progressdialog.setAdditionalInfo(RvTranslation.getString("Panel_Project.ttc.reading_recent"));
		// Failures are logged and turned into a normal completion, so the hide scheduled below
		// still runs and the modal dialog cannot stay open forever.
		Function<Throwable, Void> errorHandler = t -> {
			log.printErr(t.getMessage());
			return null;
		};
		
		var futureProjectList = loadRecentUsers(fromAdminDocumentFolder);
		var futureLoadProjects = futureProjectList.thenAccept(this::handleRecentProjectsList)
			.exceptionally(errorHandler);
		// If loading has not finished yet, the modal dialog blocks here until the completion
		// handler hides it. That handler posts the hide to the Swing thread, so it runs after the
		// dialog is shown even when loading completes in between.
		if(!futureLoadProjects.isDone())
		{
			futureLoadProjects.thenRun(() -> SwingUtilities.invokeLater(() -> progressdialog.setVisible(false)));
			this.progressdialog.setVisible(true);
		}
		// When assertions are enabled, checks that loading has finished once the modal dialog has
		// returned or was never shown.
		assert futureLoadProjects.isDone();
	}

	//--------------------------------//
	//// Analyze existing projects in the system and Validate MySurvey Projects
	//
	private CompletableFuture<List<MySurveyAdminProject>> loadRecentUsers(boolean fromAdminDocumentFolder) {
		// Projects are gathered into a temporary model and list, not into the displayed models;
		// the future's list is later imported one by one by handleRecentProjectsList.
		boolean clearlist = false;
		var tempProjectsListModel = new ProjectListModel();
		List<MySurveyAdminProject> projectlist = new ArrayList<>(250);
		if(fromAdminDocumentFolder) {
				// Process of scanning the admin/projects folder for projects
				var folder = adminConfig.get_USER_DOCUMENTSPATH_AsString();
				log.printLn("Starting to search for existing projects in user''s folder : {0}", folder);
				// Both branches pass reportProgress as the progress callback and return the
				// model's asynchronous result directly, without waiting on it.
				return tempProjectsListModel.loadRecentProjectsforAdminAsync(folder, projectlist, clearlist, this::reportProgress);
		}
		else {
			Path folder = adminConfig.get_OS_USER_APPLICATION_DATAPATH();
				log.printLn("Starting to search for existing projects in user''s folder : {0}", folder);
				return tempProjectsListModel.loadRecentProjectsforMySurveyUserAsync(loggedUser, folder, projectlist, clearlist, this::reportProgress);
		}
	}

	//--------------------------------//
	//// UPDATE ABSOLUTE PROGRESS FROM THE PROJECT REGISTER PROCESS
	//
	private void reportProgress(String stringProgress, String fname) {
        // Both strings use "::" as separator: progress is "done::total" and the name is
        // "project::file". Example: "3::12" with "P1::a.xml" sets the bar to 0.25 and shows
        // "Lecture du projet P1 (3.0 sur 12.0) : a.xml".
        if( !RvUtil.isNullOrEmpty(stringProgress) && !RvUtil.isNullOrEmpty(fname))
        {
            String[] splitStr = stringProgress.split("::");
            String[] splitName = fname.split("::");
            float donef = Float.valueOf(splitStr[0]);
            float total = Float.valueOf(splitStr[1]);
            // A total of zero leaves the bar unchanged rather than setting a non-finite fraction
            // from the float division.
            if(total > 0) this.progressdialog.setProgress(donef/total);
            this.progressdialog.setAdditionalInfo("Lecture du projet "+ splitName[0] +
            		" ("+ donef + " sur " + total +") : " + splitName[1]);
            progressdialog.toFront();
        }
	}

	//--------------------------------//
	// At the end of reading of all the recent projects we insert them into the project lists
	//
	private void handleRecentProjectsList(List<MySurveyAdminProject> list) {
		if (list != null) {
			final int nbrec = list.size();
			// Runs on the loading thread; imports and progress updates are posted to the Swing
			// thread with a copy of the index, because the loop variable cannot be captured.
			for(int i = 0; i < nbrec; i++) {
				MySurveyProject project = list.get(i);
				// Each project is wrapped as an admin project on the loading thread; only the
				// insertion into the list models is posted to the Swing thread.
				var adminProject = MySurveyAdminProject.from(project);
				SwingUtilities.invokeLater(() -> importExistingProject(adminProject));
				final int index = i;
				// Progress shows the index before the current project is counted; with 4 projects
				// the bar reads 0, 0.25, 0.5 and 0.75, and posting order keeps each update after
				// its import.
				SwingUtilities.invokeLater(() -> {
						progressdialog.setProgress((float)index/(float)nbrec);
						progressdialog.setAdditionalInfo("Analyse du projet "+ project.getName() +
								" ("+ index + " sur " + nbrec +")");
						});
			}
			// Selecting the toggle through its model fires no action event, so the main list is
			// re-filtered here once every project is imported.
			SwingUtilities.invokeLater(() -> {
				m_displayMissingProjects.setSelected(true);
				mainProjectsListModel.filterMissingProjects(m_displayMissingProjects.isSelected());
				thispanel.invalidate();
				thispanel.updateUI();
			});
		}
	}
	
	//--------------------------------//
	//// Add a new project to the list manually
	//
	/**
	 *  Add an existing project file to the list
	 */
	private void importExistingProject(Path file) {
		// Reads the project at the given path and passes the result, which may be a sub-project or
		// null, to the main list's setSelectedProject.
		MySurveyProject projectToAdd = MySurveyProject.readProjectAt(file, true);
		mainProjectsListModel.setSelectedProject(importExistingProject(projectToAdd));
	}

	/**
	 * Converts a read project into an admin project, adds it to the lists and returns it, or
	 * returns null. An object that already is an admin project is added as is; a plain project
	 * with a valid launch file is wrapped, its admin record saved, then added; null or an invalid
	 * project is logged and yields null. The returned object is returned even when the list model
	 * answers -1 and does not add it.
	 */
	private MySurveyAdminProject importExistingProject(MySurveyProject projectToAdd) {
		if(projectToAdd instanceof MySurveyAdminProject p) {
			importExistingProject(p);
			return p;
		}
		else if(projectToAdd == null) {
			log.printErr("Tried to import project but it was null");
		}
		else if(projectToAdd.hasValidLaunchFile()){
			var res = new MySurveyAdminProject(projectToAdd);
			DataHelper.saveAdminProjectFile(this.mainWindow, res);
			importExistingProject(res);
			return res;
		}
		else {
			log.printErr("Tried to import project at {0} but it was not valid", projectToAdd.getPath());
		}
		return null;
	}

	/**
	 * Adds an admin project to the sub or main list according to isSubProject; a -1 index from the
	 * model means it was not added, which is logged and leaves the counters untouched. Null is
	 * ignored.
	 */
	private void importExistingProject(MySurveyAdminProject projectToAdd) {
		if (projectToAdd != null) {
			int idx;
			if (projectToAdd.isSubProject()) {
				idx= subProjectsListModel.addProject(projectToAdd);
			} else {
				idx = mainProjectsListModel.addProject(projectToAdd);
			}
			if(idx == -1) {
				log.printErr("project at {0} was skipped", projectToAdd.getPath());
				return;
			}
			updateNbProjectsinLists();
		}
	}

	//--------------------------------//
	//// VALIDATE Project Modifications
	//
	public boolean isSomethingModified() {
		boolean somechangesExist = false;
		// Only the details panel is consulted; the configuration, structure and security tabs do
		// not count towards this result.
		somechangesExist = this.panel_ProjectDetail.isSomethingModified();
		return somechangesExist;
	}

	/**
	 * Now that the modifications are saved we update the panel to take them into account
	 */
	private void saveModifications(boolean updateFromPanel, boolean applyAlsoOnRealProject) {
		// Steps, when something is selected: optionally pull the edited fields into the project,
		// write each configuration section that has rows or a non-empty tooltip to the admin
		// folder, write the work order's selection, then optionally copy the project to disk.
		if (currentProject() != null) {
			// updateProjectFromFields returns the updated object, which replaces whichever
			// selection is current so every later currentProject call sees the edited version.
			if(updateFromPanel) {
				if(selectedSubProject != null)
					selectedSubProject = this.panel_ProjectDetail.updateProjectFromFields(selectedSubProject);
				else
					selectedProject = this.panel_ProjectDetail.updateProjectFromFields(selectedProject);
			}
			
			// Save current project configuration in the AdminProjects folder, for all the tabs
			for (var data : this.panel_ProjectConf.getPropertyList())
				if (data.getRowCount() > 0 || !"".equals(data.data().getTooltip()))
					saveProjectConfInAdminFolder(currentProject(), data);
			
			// The selection written here to selectedData.json is read back by readSelectedDataFile
			// on the next selection of this project.
			this.writeSelectedDataFile();
			
			MySurveyAdminProject project = currentProject();
			// Applying to disk happens only for main projects: both records get the same
			// modification date, the disk copy records user@host as its origin, then receives
			// every field and has its launch file rewritten.
			if(applyAlsoOnRealProject && project!=null && !project.isSubProject()) {
				MySurveyProject realProject = project.getRealProject();
				Date date = new Date();
				project.setDateModified(date);
				realProject.setDateModified(date);
				realProject.setModifiedOrigin(this.adminConfig.get_HOSTUSER_NAME() + "@" +  this.adminConfig.get_HOSTCOMPUTER_NAME());
				//--- update real project and save it with every field now copied 
				project.copyTo(realProject, true, false);
				realProject.saveLaunchFile();
			}
		}
		
		//--- update admin file for current project
		DataHelper.saveAdminProjectFile(this.mainWindow, currentProject());
		// Edit mode is left before reloading, so processSelectionChange and the button panels
		// rebuild the read-only state from what was just saved.
		panel_actions.setEditMode(false);
		this.processSelectionChange();
	}
	
	//--------------------------------//
	//// TEMPLATES CONFIGURATION
	//

	/**
	 * Manage State or configuration templates for Projects
	 */
	private void saveTemplate(){
		// Cancelling the input dialog yields null; a null or empty name, like a missing work
		// order, skips saving entirely.
		String templateName = JOptionPane.showInputDialog(this,"Nom du modèle","Définir un nom de modèle",JOptionPane.QUESTION_MESSAGE);
		boolean saveOptions = true;
		boolean saveSecurity = true;

		if(this.m_currentWO != null && !isNullOrEmpty(templateName)) {
			// The template folder is resolved against the working directory: name "base" becomes
			// <working dir>/TEMPLATE/base/options.json.
			Path fbasePath = Path.of(TEMPLATE_FOLDER, templateName).toAbsolutePath();
			File newTemplateFile = fbasePath.resolve(TEMPLATE_OPTIONS_NAME).toFile();
			if(RvUtilFile.ensureFileExists(newTemplateFile)) {
				try(var os = new BufferedOutputStream(new FileOutputStream(newTemplateFile));)
				{
					// Both options and security are always exported here, since saveOptions and
					// saveSecurity are fixed to true above.
					exportCurrentStateToTemplate(os, templateName, saveOptions, saveSecurity);
					os.flush();
				}
				catch (IOException e) {
					log.printErr(e, "Impossible to save {0}", newTemplateFile);
				}
		
				//--- Save Security configurations
				if(saveSecurity) {
					// The licence request, when the project has one, is copied beside options.json
					// under TEMPLATE_LIC_REQUEST_NAME, where applyTemplate looks for it.
					LicenceRequest lre = this.currentProject().getLicenceRequest();
					if(lre != null)
						lre.saveLicenceRequest(fbasePath.resolve(TEMPLATE_LIC_REQUEST_NAME).toFile());
				}
			}
			else {
				log.printErr("Impossible to save {0}", newTemplateFile);
			}
		}
	}

	private List<String> getExistingTemplates(){
		List<String> templatesList = new ArrayList<>();
		File templates = Path.of(TEMPLATE_FOLDER).toAbsolutePath().toFile();
		// Each subfolder of TEMPLATE counts as a template named after the folder; plain files are
		// ignored, and a missing or empty folder yields an empty list.
		if(templates.exists() && templates.isDirectory() && templates.listFiles().length > 0) {
			for(File file : templates.listFiles()) {
				if(file.isDirectory())
					templatesList.add(file.getName());
			}
			return templatesList;
		}
		return templatesList;
	}

	/**
	 * Apply a state or configuration template to the current Project 
	 */
	private void applyTemplate(){
		var existingTemplates = getExistingTemplates();
		// The chosen name goes straight to applyTemplate(String), which does nothing for a null or
		// empty name or when no work order exists.
		var templateName = RvComboDialog.showInputDialog(this,"Modèle à appliquer", existingTemplates, null);
		this.applyTemplate(templateName);
	}
	
	/**
	 * Apply a state or configuration template to the current Project 
	 */
	private void applyTemplate(String templateName){
		
		if(this.m_currentWO != null && !isNullOrEmpty(templateName)) {
			Path fbasePath = Path.of(TEMPLATE_FOLDER, templateName).toAbsolutePath();
			File newTemplateFile = fbasePath.resolve(TEMPLATE_OPTIONS_NAME).toFile();
			File licFile = fbasePath.resolve(TEMPLATE_LIC_REQUEST_NAME).toFile();
			// Only options.json has to exist; the licence file is passed along and its existence
			// is checked later, when security is applied.
			if(newTemplateFile.exists()) {
				try(BufferedReader reader = new BufferedReader(new FileReader(newTemplateFile));) {
					applyTemplateToCurrentState(reader, licFile);
				}
				catch (IOException e) {
					log.printErr(e, "Impossible to read {0}", newTemplateFile);
				}
			}
			else {
				log.printErr("Impossible to read {0}", newTemplateFile);
			}
		}
	}
	/**
	 *	Apply all parameters in the reader JSON object to the current state
	 *	NB if the reader file is not valid then nothing is modified. It is not
	 *	a complete reset of the program/project
	 */
	public void applyTemplateToCurrentState(BufferedReader input, File licFile){
		try {
			JsonObject templateData = Json.createReader(input).readObject();
			
			// Options are applied to the work order and saved at once, taking fields from the
			// panel but writing nothing to the disk project, before the security part is read.
			this.m_currentWO.setSelectedOptions(templateData.getJsonObject("options"));
			this.saveModifications(true, false);
			//-- Apply security parameters in server mode
			var security = templateData.getJsonObject("security");
			// The "security" object and its "encryption" string are read by name, matching what
			// getSecuritySettings writes, and the string has to name an EncryptionLevel constant.
			var encryption = EncryptionLevel.valueOf(security.getString("encryption"));
			var project = this.currentProject();

			if (project != null && encryption != null) {
				// A licence from the template is applied only when its file exists and the level
				// is FULL; the encryption level itself is set for every level.
				if(!isNullOrEmpty(licFile) && licFile.exists()) {
					if(EncryptionLevel.FULL.equals(encryption)) {
						project.setLicenceInfoFromTemplate(this, new LicenceRequest(licFile), adminConfig);
					}
				}

				EncryptionLevel.setEncryptionLevel(project, encryption);
			}
		} catch(JsonParsingException e) {
			log.printErr(e, "The file '{0}' can't be read. You wont retrive your saved data", TEMPLATE_OPTIONS_NAME);
		}
	}

	/**
	 * Write the selected options and the security settings of the current project as a JSON template
	 */
	public void exportCurrentStateToTemplate(OutputStream os, String templateName, boolean saveOptions, boolean saveSecurity) {
		// configure a json writer to pretty print (indenting) values in json
		Map<String, Object> settings = new HashMap<>(1);
		settings.put(JsonGenerator.PRETTY_PRINTING, true);

		JsonWriter writer = Json.createWriterFactory(settings).createWriter(os);
		// Written shape: version 1.0, the name, then "options" and "security" when requested;
		// applyTemplateToCurrentState reads back "options" and "security.encryption".
		JsonObjectBuilder selectionData = Json.createObjectBuilder()
			.add("version", 1.0)
			.add("name", templateName);
		
		if(saveOptions)
			selectionData.add("options", this.m_currentWO.getSelectedOptions());
		if(saveSecurity)
			selectionData.add("security", getSecuritySettings());

		writer.writeObject(selectionData.build());
		// Closing a JsonWriter also closes the underlying output stream passed in by the caller.
		writer.close();
	}

	/**
	 * Builds the security object, holding only the encryption level name of the current project.
	 * The secure string is passed to getEncryptionLevel only for a licence-protected project with
	 * a non-empty string; otherwise null is passed.
	 */
	private JsonObject getSecuritySettings() {
		var securityBuilder = Json.createObjectBuilder();

		// secure key of the project, only when it is protected by a licence
		String completeSecureKey = null;
		MySurveyAdminProject currentProject = this.currentProject();
		if (currentProject.isSecureWithLicence()) {
			if (!isNullOrEmpty(currentProject.getSecureString()))
				completeSecureKey = currentProject.getSecureString();
		}

		securityBuilder.add("encryption", EncryptionLevel.getEncryptionLevel(this.currentProject(), completeSecureKey).toString());
		return securityBuilder.build();
	}
	
	/**
	 * Writes the current work order's selection state to selectedData.json in the current
	 * project's admin folder, creating the file first; without a work order it does nothing, and
	 * creation or write failures are logged.
	 */
	private void writeSelectedDataFile() {
		if(this.m_currentWO != null) {
			Path fbasePath = DataHelper.getAdminFolderForProject(this.mainWindow, this.adminConfig, this.currentProject()).toPath().toAbsolutePath();
			File newConfFile = fbasePath.resolve("selectedData.json").toFile();
			if(RvUtilFile.ensureFileExists(newConfFile)) {
				try(var os = new BufferedOutputStream(new FileOutputStream(newConfFile));)
				{
					this.m_currentWO.exportSelectionState(os);
					os.flush();
				}
				catch (IOException e) {
					log.printErr(e, "Impossible to save {0}", newConfFile);
				}
			}
			else {
				log.printErr("Impossible to save {0}", newConfFile);
			}
		}
	}
	
	/**
	 * Restores a work order's selection from selectedData.json in the given project's admin
	 * folder, or applies default selections when that file does not exist; it runs in the
	 * asynchronous selection chain. The folder comes from the project argument, not from
	 * currentProject, so a selection change while the chain runs does not redirect it.
	 */
	private void readSelectedDataFile(ProjectCryptingWorkOrder wo, MySurveyAdminProject project) {
		if(wo != null) {
			Path fbasePath = DataHelper.getAdminFolderForProject(this.mainWindow, this.adminConfig, project).toPath().toAbsolutePath();
			File selectedDataFile = fbasePath.resolve("selectedData.json").toFile();
			try {
				if(selectedDataFile.exists()) {
					FileReader fileReader = new FileReader(selectedDataFile);
					BufferedReader reader = new BufferedReader(fileReader);
					wo.importSelectionState(reader);
					reader.close();
				}
				else {
					wo.defaultSelectionSettings();
				}
			}
			catch (IOException e) {
				log.printErr(e, "Impossible to save {0}", selectedDataFile);
			}
		}
	}
	//--------------------------------//
	//// SAVE Project CONFIGURATION in file
	//
	private void saveProjectConfInAdminFolder(MySurveyProject project, PropertyListModel propertyListModel) {
		var fbasePath = DataHelper.getAdminFolderForProject(this.mainWindow, this.adminConfig, project).toPath().toAbsolutePath();
		PropertyEntry.Section section = propertyListModel.data();
		// The section name is used as the file name inside the project's admin folder, so sections
		// with equal names write to the same file.
		var name = section.getName();
		File newConfFile = fbasePath.resolve(name).toFile();
		try {
			DataHelper.writeConfigurationFile(section, newConfFile);
		}
		catch (IOException e) {
			log.printErr("Impossible to save {0}\n{1}", newConfFile, e.getMessage());
		}
	}
	
	//  --- Launch the configuration from the action bar
	private void launchProjectCopy()
	{
		// Only a selected sub-project opens the export dialog; otherwise the method just leaves
		// edit mode and reloads the selection.
		if(this.selectedSubProject != null) {
			var exportDialog = new PromptExportFolder_Dialog(this.mainWindow, 
												  this.adminConfig,
												  this.currentProject(),
												  this.m_currentWO,
												  panel_ProjectSecurity);
			exportDialog.setVisible(true);
			
			// After a completed copy the dialog's project replaces the sub-project selection and
			// is saved without reading the fields again; the fields are then refilled from it and
			// its disk copy.
			if(exportDialog.isCopyIsDone()) {
				this.selectedSubProject = exportDialog.getCurrentProject();
				saveModifications(false, true);
				this.panel_ProjectDetail.updateFields(mySurveyLastUsedSoftwareConfig, currentProject(), currentProject().getRealProject());
			}
		}
		panel_actions.setEditMode(false);
		
		this.processSelectionChange();
	}
	
	private void CancelModifications(){
		// Restores the details fields and reloads the configuration tab from the current project
		// before leaving edit mode.
		this.panel_ProjectDetail.cancelAllmodifications();
		this.panel_ProjectConf.setProject(currentProject(), this.adminConfig);
		panel_actions.setEditMode(false);
	}
	
	private boolean discardModifications() {
		// Without modifications no question is asked; with them, YES_OPTION and OK_OPTION share
		// the value 0, so answering yes cancels the edits and returns true, while no returns
		// false.
		int result = JOptionPane.OK_OPTION;
		if(this.isSomethingModified()) {
			String confirmDialog = "";
			result = JOptionPane.showConfirmDialog(mainWindow, confirmDialog, "", JOptionPane.YES_NO_OPTION);
		}
		if(result == JOptionPane.OK_OPTION) {
			this.CancelModifications();
			return true;
		}
		return false;
	}

	private void DiscardAndCloseDialog(){
		// The owning dialog is closed only when the edits were discarded or there were none.
		if(this.discardModifications())
			this.mainWindow.CloseDialog();		
	}

	/**
	 * Observer forwarding the progress of the current work order to the panel, on the Swing thread
	 */
	private final class ProjectObserver implements Observer{
		/**
		 * Set by processSelectionChange on every selection change and read only when a posted
		 * refresh runs.
		 */
		MySurveyProject project = null;
		@Override
		public void update(Observable o, Object arg){
			// Notifications may come from background threads; the first one sets the flag and
			// posts a single refresh to the Swing thread, and later ones are dropped until that
			// refresh clears the flag.
			if(!Panel_Project.this.m_dirtyFlag.getAndSet(true))
			{
				var wo = (ProjectCryptingWorkOrder) o;
				SwingUtilities.invokeLater(() -> {
						// Clearing the flag before refreshing lets a notification arriving during
						// the refresh schedule another one, so the latest status is still shown.
						m_dirtyFlag.set(false);
						updateProjectPanelProgress(project, wo);
				});
			}
		}
	}

	// --------------------------------------//
	// UPDATE ACTION MODE BUTTONS
	protected void manageActionButtons(ButtonModel sender) {
		
		// A null sender skips the dispatch and only re-applies the enabled state for the current
		// mode.
		if (sender != null) {
			// Case labels must equal the action commands of the Panel_ActionButtons buttons; an
			// unmatched command only refreshes the state below.
			switch (sender.getActionCommand()) {
			//-- EDIT MODE
			case "Edit":
				initializeEditMode();
				break;
			//-- COPY MODE
			case "Copy":
				initializeCopyMode();
				break;
			//-- SAVE MODIFICATIONS IN THE ADMIN SETTINGS FILES
			case "Save":
				this.saveModifications(true, false);
				break;
			case "SaveTemplate":
				this.saveTemplate();
				break;
			case "ApplyTemplate":
				this.applyTemplate();
				break;
			//-- LAUNCH CONFIGURATION AND PROJECT COPY
			case "Applyonproject":
				// For a sub-project applying means exporting a copy through launchProjectCopy; for
				// a main project it saves the fields and writes them to the real project on disk.
				if(currentProject().isSubProject()){
					launchProjectCopy();
				}
				else
					this.saveModifications(true, true);
				break;
			//-- CANCEL - Dismiss modifications after validation
			case "Cancel":
				this.discardModifications();
				break;
			//-- QUIT WITHOUT saving
			case "Quit":
				DiscardAndCloseDialog();
				break;
			}
		}
		
		MySurveyAdminProject currentProject = currentProject();
		// In edit mode both lists and the dialog's other tabs are disabled and greyed, so the
		// selection cannot change while edits are pending.
		if(this.panel_actions.isEditMode()){
			// -----------  Disabled features for Main Projects List -----------
			// - cancel enabling of all components from the list of projects
			if (this.panel_ProjectList != null)
				RvUtilComponent.setEnabledPropagate(this.panel_ProjectList, false);
			this.mainProjectsListModel.getProjectListTable().setForeground(Color.lightGray);
			this.subProjectsListModel.getProjectListTable().setForeground(Color.lightGray);
			this.mainWindow.disableTabExceptCurrent(false);
			// -----------  /end Disabled features for Main Projects List -----------

			if(currentProject != null) {
				// -----------  MODIFICATIONS ALLOWED -----------
				// ----- If the project has no ProjectID, create a new one from scratch
				if(currentProject.getProjectID().equals("") || currentProject.getProjectID().equals("undefined")) {
					// An empty or "undefined" ID is replaced by a freshly created one, shown in
					// the details field.
					String str = currentProject.createProjectID(IRvProject.ProjectType.MY_SURVEY);
					this.panel_ProjectDetail.lf_ProjectID.setText(str);
				}

				// --- Fields enabling from 'Selected project information' panel
				this.panel_ProjectDetail.propagateEnabled(true);

				this.panel_ProjectSecurity.updateLicenceState(this.mainWindow, this.adminConfig, currentProject, currentProject.isSubProject());

				// --- Fields enabling for Project Configuration and security
				RvUtilComponent.setEnabledPropagate(this.panel_ProjectConf, true);
				// Configuration is editable for every project, security only for sub-projects.
				RvUtilComponent.setEnabledPropagate(this.panel_ProjectSecurity, currentProject.isSubProject());
				// -- Enable Project structure Panel
				this.panel_ProjectStructure.setEnabledState(true, false);
				this.m_lblSelectedProjectName.setForeground(Color.BLUE);
			}
		} else {
			// -----------  MODIFICATIONS NOT ALLOWED -----------
			// - enabling all components from the list of programs
			if (this.panel_ProjectList != null)
				RvUtilComponent.setEnabledPropagate(this.panel_ProjectList, true);
			this.mainProjectsListModel.getProjectListTable().setForeground(Color.BLACK);
			this.subProjectsListModel.getProjectListTable().setForeground(Color.BLACK);
			this.mainWindow.disableTabExceptCurrent(true);
			
			// Read-only mode disables the details, security, structure and configuration panels
			// and refreshes the licence state without sub-project editing.
			this.panel_ProjectDetail.propagateEnabled(false);
			
			//--- Disable the security panel
			RvUtilComponent.setEnabledPropagate(this.panel_ProjectSecurity, false);

			//////-- project structure Panel
			this.panel_ProjectStructure.setEnabledState(false, false);
			
			//--- Fields enabling for Project Configuration
			RvUtilComponent.setEnabledPropagate(this.panel_ProjectConf, false);
			this.panel_ProjectSecurity.updateLicenceState(this.mainWindow, this.adminConfig, currentProject, false);
			this.m_lblSelectedProjectName.setForeground(Color.BLACK);
		}
		this.panel_actions.choosePanelToDisplay();
	}
	
	/**
	 * set the state of the panels to edit mode
	 */
	private void initializeEditMode() {
		this.panel_actions.setEditMode(true);
		this.m_currentWO.startModifications();
	}
	
	/**
	 * set the state of the panels to copy/edit mode on sub project
	 * this is disabled for non editable projects
	 */
	private void initializeCopyMode()
	{
		// Edit mode is set first and reset by the ID checks and after the name dialog, so the edit
		// controls show while the user chooses a name.
		this.panel_actions.setEditMode(true);
		
		var currentProject = this.currentProject();
		MySurveyAdminProject newProject;
		if(currentProject == null) {
			log.printErr("currentProject is null we can't continue the initializeCopyMode");
			return;
		}
		
		// A null, empty or "undefined" ID aborts with a warning, because the new sub-project ID is
		// derived from it.
		if(currentProject.getProjectID() == null || currentProject.getProjectID().equals("") || currentProject.getProjectID().equals("undefined")) {
			JOptionPane.showMessageDialog(this.mainWindow, 
					"Le projet actuel ne dispose pas d\'un Identifiant correct.\nEditez d\'abord le projet afin de lui assigner l'identifiant par défaut.",
					"Identifiant de projet non valide", JOptionPane.WARNING_MESSAGE);
			this.panel_actions.setEditMode(false);
			return;
		}
		
		
		RvProject currentProjectRealVersionOnDisk = currentProject.getRealProject();
		// The disk project's ID must equal this project's ID or, for a sub-project, its parent ID;
		// otherwise the same warning is shown and copying stops.
		if(!currentProject.getProjectID().equals(currentProjectRealVersionOnDisk.getProjectID()))
			if(!currentProject.isSubProject() || !currentProject.getParentProjectID().equals(currentProjectRealVersionOnDisk.getProjectID()))
			{
				JOptionPane.showMessageDialog(this.mainWindow, 
						"Le projet actuel ne dispose pas d\'un Identifiant correct.\nEditez d\'abord le projet afin de lui assigner l'identifiant par défaut.",
						"Identifiant de projet non valide", JOptionPane.WARNING_MESSAGE);
				this.panel_actions.setEditMode(false);
				return;
			}
		// Get date-time
		String sepKey = "_";

		// The suffix is six date digits (ddMMyy) followed by the seconds since local midnight; at
		// 01:00:05 the seconds part is 3605, so name P is proposed as "P_" plus the six digits
		// plus "3605".
		SimpleDateFormat veryShortdateformat = new SimpleDateFormat ("ddMMyy");
		String todayStr = veryShortdateformat.format(new Date());

		ZonedDateTime now = ZonedDateTime.now();
		ZonedDateTime midnight = now.truncatedTo(ChronoUnit.DAYS);
		Duration duration = Duration.between(midnight, now);
		long secondsPassed = duration.getSeconds();

		//---- Ask user for New sub-projects in Projects Folder
		String newName = currentProject.getName() + sepKey + todayStr + secondsPassed;
		newName = (String) JOptionPane.showInputDialog(
				this.mainWindow,
				"Nouveau sous-Projet",		"Nom du sous-projet: ",
				JOptionPane.QUESTION_MESSAGE,	Definitions.getmySurveyIcon(),
				null,							newName);
		
		this.panel_actions.setEditMode(false);
		if(!RvUtil.isNullOrEmpty(newName)) {
			// For a sub-project the last "_" segment is cut from its ID, so a copy of a copy stays
			// directly under the same parent. Example: ID "A_s1" becomes "A", and the new ID is
			// "A_" plus the new suffix.
			String parentId = currentProject.getProjectID(true);
			
			if(currentProject.isSubProject())
				parentId = parentId.substring(0, parentId.lastIndexOf(sepKey));
			
			String newId = parentId + sepKey + todayStr + secondsPassed;
			// Copy the project content and assign a new Project ID
			newProject = new MySurveyAdminProject(currentProject, newId);
			// The copy gets the chosen name, a fresh date and user@host origin, is saved to the
			// admin folder, added to the lists and selected in the sub list.
			newProject.setName(newName);
			
			
			newProject.setDateModified(new Date());
			newProject.setModifiedOrigin(this.adminConfig.get_HOSTUSER_NAME() + "@" +  this.adminConfig.get_HOSTCOMPUTER_NAME());
			DataHelper.saveAdminProjectFile(this.mainWindow, newProject);
			
			// Add the new Project id to the list
			importExistingProject(newProject);
			this.subProjectsListModel.setSelectedProject(newProject);
		}
	}

	/** Remove all projects from admin management and delete their admin configuration */
	private void removeAllProjects() {
		List<MySurveyAdminProject> mainProjects = this.mainProjectsListModel.getProjectlist();
		List<MySurveyAdminProject> subProjects = this.subProjectsListModel.getProjectlist();
		// The confirmation text receives the counts of main and sub-projects; on yes every admin
		// configuration is deleted, sub-projects first, and both lists are emptied.
		String confirmDialog = RvTranslation.getString("Panel_Project.ttc.delete_all_confirm", mainProjects.size(), subProjects.size());
		int result = JOptionPane.showConfirmDialog(mainWindow, confirmDialog, RvTranslation.getString("Panel_Project.ttc.delete_projects"), JOptionPane.YES_NO_OPTION);
		if(result == JOptionPane.YES_OPTION) {
			Consumer<MySurveyAdminProject> deleteProject = p -> DataHelper.deleteProjectConfigurationInAdminFolder(this.adminConfig, p);
			subProjects.forEach(deleteProject);
			mainProjects.forEach(deleteProject);
			mainProjectsListModel.clear();
			subProjectsListModel.clear();
		}
	}
	
	private void removeCurrentProject(boolean deleteOnDisk) {
		int result = JOptionPane.OK_OPTION;
		// Sub-projects are matched to the current project by identity of their parent object, so
		// they can be removed together with it.
		List<MySurveyAdminProject> subProjects = this.subProjectsListModel.getProjectlist().stream().filter(p -> p.getParentProject() == this.currentProject()).collect(Collectors.toList());
		// With deleteOnDisk the user is asked and the admin configuration is deleted only on yes;
		// without it no question is asked and result stays OK_OPTION.
		if(deleteOnDisk) {
			String confirmDialog;
			if(isNullOrEmpty(subProjects))
				confirmDialog = RvTranslation.getString("Panel_Project.delete_confirm_single");
			else
				confirmDialog = RvTranslation.getString("Panel_Project.delete_confirm_subs", subProjects.size());
			confirmDialog += RvTranslation.getString("Panel_Project.reassurance_delete");
			result = JOptionPane.showConfirmDialog(mainWindow, confirmDialog, RvTranslation.getString("Panel_Project.ttc.delete_projects"), JOptionPane.YES_NO_OPTION);
			if(result == JOptionPane.YES_OPTION)
				DataHelper.deleteProjectConfigurationInAdminFolder(this.adminConfig, this.currentProject());
		}
		// YES_OPTION and OK_OPTION are both 0, so a confirmed delete also removes the entries
		// while "no" keeps them; removing a main project also removes its matched sub-projects.
		if(result == JOptionPane.OK_OPTION) {
			if(this.currentProject() == this.selectedProject) {
				mainProjectsListModel.removeProject(this.currentProject());
				subProjects.forEach(subProjectsListModel::removeProject);
			}
			else if(this.currentProject() == this.selectedSubProject) {
				subProjectsListModel.removeProject(this.currentProject());
			}
		}
		// The selection is cleared in every case, including when the user declined, and the empty
		// state is then processed.
		this.selectedProject = null;
		this.selectedSubProject = null;
		processSelectionChange();
	}
	
	 /****
	 *  Function managing the Project List pop-up menu 
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		// The popup trigger is checked on both press and release because platforms differ in which
		// of the two mouse events reports it.
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

    /**
     * Reports whether the current selection is a sub-project; false when nothing is selected.
     */
    public boolean currentProjectIsSub() {
        MySurveyAdminProject currProj = currentProject();
        if ( currProj != null ) { 
            if ( currProj.isSubProject() ) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Header panel with the selected project's name and progress bar, built in the constructor and
	 * re-added by updateProjectPanel.
	 */
	private JPanel m_pnlProjectName;
	/**
	 * Message manager handed to the current work order's estimate; replaced whenever a new work
	 * order is created and reused when the work order is.
	 */
	private RvMessageManager m_msgmgr;
}
