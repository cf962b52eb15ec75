package admin;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;
import components.pathPanel.SystemFolderPanel;

import inout.AccessLog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import license.ProductLicense;

import main.launch.MySurvey_Application;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import panels.Panel_AdminModuleMain;
import panels.Panel_Project;

import syvaNia.PropertyEntry;
import syvaNia.PropertyListModel;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvDebug;
import util.components.FileDrop;
import util.logging.Rvlog;

public class AdminProject_Dialog extends JFrame implements FolderPanelListener
{

	private static final long serialVersionUID = 1L;
	private AdminProject_Dialog thisframe				 		= null;
	
	private final JPanel contentPanel 							= new JPanel();
	
	private Collection<PropertyEntry> UserMySurveyConfProperties = new ArrayList<>() ;

	private PropertyListModel applicationSystemConf;
	
	private PropertyListModel applicationGraphicalConf;

	private JTabbedPane tabbedPane_Applicationproperties;

	private SystemFolderPanel applicationFolderTextField;

	private JPanel panel_Application;

	private MySurveyAdminConfiguration mySurveyAdminConfig		= null;
	private MySurveyConfiguration mySurveySoftwareCurrentConfig = null;


	private Panel_Project panel_Project;

	public JTabbedPane tabbedPane_Global;

	private JPanel tabbedpanel_AdminModule;

	private Panel_AdminModuleMain panel_AdminModuleMain;

	private MySurveyUser loggedUser;

	private JPanel tabbedpanel_Project;

	private JPanel panel;

	private JScrollPane scrollPaneApplicationSystemConf;

	private JScrollPane scrollPaneApplicationGraphicalConf;


	/**
	 * Create the dialog.
	 * @param title 
	 */
	public AdminProject_Dialog(final String title, MySurveyAdminConfiguration adminConfig) {
		
		// Closing the window exits the JVM; the window listener below also closes through
		// CloseDialog, which ends with System.exit(2).
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE) ;

		this.thisframe = this ;
		this.loggedUser = adminConfig.getUser();
		this.mySurveyAdminConfig = adminConfig ;
		this.mySurveySoftwareCurrentConfig = MySurveyConfiguration.getcurrent();
		MySurveyConfiguration.SoftwareName = "MYSURVEYCLIENT";
		URL mySurveyAdminIconPath = Definitions.getmySurveyAdminIconPath();
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(mySurveyAdminIconPath));
		
		setTitle(title);
		this.addWindowListener(new WindowAdapter()
		{
	        @Override
	        public void windowClosing(WindowEvent e)
	        {
	            /* Ask user if he really wants to exit and discard his changes */
	        	DiscardAndCloseDialog() ;
	        }

	    });
		this.addComponentListener(new ComponentAdapter()
		{
		    // Runs when the frame is shown, not in the constructor, so the start timestamp and the
		    // panel setup happen once the window is on screen. The panels are only initialised
		    // after initializeDialogForApplication has set the current configuration.
		    @Override
		    public void componentShown(ComponentEvent e)
		    {
		    /******************* Initialisation des valeurs de la classe ***********************/

		    	Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp() ;
		    	AccessLog.writeStartStampFile(mySurveyAdminConfig, ProductLicense.Product.MYSURVEYADMIN.name(), null);

		    	long prevtime = System.currentTimeMillis();
		    	initializeDialogForApplication(null,null);

				panel_AdminModuleMain.initializePanel(thisframe,mySurveyAdminConfig );
				panel_Project.initializePanelProjects(thisframe,mySurveyAdminConfig,loggedUser );

		    	Rvlog.doStamp("Initialized Application with projects : ", prevtime) ;

		    }
		});

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new MigLayout("ins 0", "[grow]", "[grow,fill]"));

		{
			tabbedPane_Global = new JTabbedPane(JTabbedPane.TOP);
			contentPanel.add(tabbedPane_Global, "cell 0 0,growx,aligny center");	
			{
				tabbedpanel_AdminModule = new JPanel();
				tabbedPane_Global.addTab("Module Administration", null, tabbedpanel_AdminModule, null);
				
				tabbedpanel_AdminModule.setLayout(new MigLayout("", "[grow]", "[grow,fill]"));
				{
					panel_AdminModuleMain = new Panel_AdminModuleMain(this);
					tabbedpanel_AdminModule.add(panel_AdminModuleMain, "cell 0 0,grow");
				}
			}
			{
				panel_Application = new JPanel();
				tabbedPane_Global.addTab("Configuration Logiciel mySurvey", null, panel_Application, null);
				
				panel_Application.setLayout(new MigLayout("", "[grow]", "[51.00][][grow][]"));
				{
					// Listens for folder changes through fieldsModified.
					applicationFolderTextField = new SystemFolderPanel(thisframe, null, null, "Dossier de l'application", "", "Dossier de l'application", true, true ,false);
					applicationFolderTextField.addFolderPanelListener(this);
					panel_Application.add(applicationFolderTextField, "cell 0 0,grow");
					
					/* Create a new FileDrop with a Component */
	                new FileDrop( applicationFolderTextField, new FileDrop.Listener()
	                 {   public void filesDropped( java.io.File[] files )
	                     {   
	                         // Only the first dropped file is looked at.
	                         if (files.length > 0 )
	                         {
	                             java.io.File file = files[0];
	                             if (file.exists())
	                             {
	                            	 
	                             }
	                         }   // end if: files really came in
	                     }   // end filesDropped
	                 }); // end FileDrop.Listener

				}
				{
					tabbedPane_Applicationproperties = new JTabbedPane(JTabbedPane.TOP);
					panel_Application.add(tabbedPane_Applicationproperties, "cell 0 2,grow");
					{
						JPanel panel_ApplicationSystemConf = new JPanel();
						tabbedPane_Applicationproperties.addTab("Paramètres système", null, panel_ApplicationSystemConf, null);

						MigLayout mgr = new MigLayout("", "[grow]", "[31.00][grow]");
						panel_ApplicationSystemConf.setLayout(mgr);

						JPanel panel_systemConf = new JPanel();
						panel_ApplicationSystemConf.add(panel_systemConf, "cell 0 0,grow");

						MigLayout mgr1 = new MigLayout("", "[]", "[]");
						panel_systemConf.setLayout(mgr1);


						applicationSystemConf = new PropertyListModel();
						PropertyListModel.Table table = applicationSystemConf.createTable();
						table.setEditable(true, false, false, false) ;

						scrollPaneApplicationSystemConf = new JScrollPane (table);
						scrollPaneApplicationSystemConf.setViewportBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

						scrollPaneApplicationSystemConf.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
						scrollPaneApplicationSystemConf.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);	
						panel_ApplicationSystemConf.add(scrollPaneApplicationSystemConf, "cell 0 1,grow");
					}
					{
						JPanel panel_ApplicationGraphicalConf = new JPanel();
						tabbedPane_Applicationproperties.addTab("Paramètres graphiques", null, panel_ApplicationGraphicalConf, null);
						
						panel_ApplicationGraphicalConf.setLayout(new MigLayout("", "[grow]", "[31.00][grow]"));
						JPanel panel_graphicalConf = new JPanel();
						panel_ApplicationGraphicalConf.add(panel_graphicalConf, "cell 0 0,grow");

						MigLayout mgr2 = new MigLayout("", "[]", "[]");
						panel_graphicalConf.setLayout(mgr2);

						applicationGraphicalConf = new PropertyListModel();
						PropertyListModel.Table table = applicationGraphicalConf.createTable();
						table.setEditable(true, false, false, false) ;
						
						scrollPaneApplicationGraphicalConf = new JScrollPane (table);
						scrollPaneApplicationGraphicalConf.setViewportBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
						scrollPaneApplicationGraphicalConf.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
						scrollPaneApplicationGraphicalConf.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);	
						panel_ApplicationGraphicalConf.add(scrollPaneApplicationGraphicalConf, "cell 0 1,grow");
					}

				}
				
			}
			{
				tabbedpanel_Project = new JPanel();
				tabbedPane_Global.addTab("Projets MySurvey", null, tabbedpanel_Project, null);
				tabbedpanel_Project.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
				{
					panel = new JPanel();
					tabbedpanel_Project.add(panel, "cell 0 0,grow");
					panel.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
					
					panel_Project = new Panel_Project();
					panel.add(panel_Project, "cell 0 0,grow");
				}
			}
		}

		// The minimum height equals the preferred height, so the window cannot be made shorter
		// than 820 pixels.
		Dimension minimumSize = new Dimension(1000,820);
		Dimension preferedSize = new Dimension(1100,820);
		this.setMinimumSize(minimumSize);

		this.setPreferredSize(preferedSize);

		// pack is deferred to the event queue, so setLocationRelativeTo runs before the final size
		// is known.
		SwingUtilities.invokeLater(this::pack);
		this.setLocationRelativeTo(null) ;
		toFront();
		
	}


	/**
	 * Resolves the application folder and executable name, then updates the folder panel, the
	 * property tabs and the project panel. With a null path, both values are read from
	 * MySurvey.conf in the user data folder. Names missing from that file stay empty strings.
	 */
	private void initializeDialogForApplication(File applicationPath, String applicationPathFileName) {
		String mySurveyApplicationPath 		= "";
		String mySurveyApplicationFileName 	= "" ;
		
		
		boolean isApplicationPathOK = false;
		
		if (applicationPath == null)
		{
			Path filePath = mySurveyAdminConfig.get_OS_USER_APPLICATION_DATAPATH().resolve("MySurvey.conf");
			UserMySurveyConfProperties = DataHelper.importFromFile(filePath.toFile());

			for (PropertyEntry prop : UserMySurveyConfProperties)
			{
				switch (prop.getName())
				{
				case "APPLICATION_PATH":
					mySurveyApplicationPath = prop.getCurrentValue();
					break;
				case "APPLICATION_FILENAME":
					mySurveyApplicationFileName = prop.getCurrentValue();
					break;
				}
			}
		}
		else
		{
			mySurveyApplicationPath= applicationPath.getAbsolutePath() ;
			mySurveyApplicationFileName = applicationPathFileName ;
		}
		
		// An empty or missing file name falls back to "mySurvey.exe", so the existence check below
		// always tests some file.
		if (mySurveyApplicationFileName == null || mySurveyApplicationFileName.equals("")) mySurveyApplicationFileName = "mySurvey.exe";
		
		mySurveySoftwareCurrentConfig.initialize_ApplicationPaths(MySurvey_Application.class);
		mySurveySoftwareCurrentConfig.set_APPLICATION_PATH(mySurveyApplicationPath);
		mySurveySoftwareCurrentConfig.set_APPLICATIONFILENAME(mySurveyApplicationFileName);
		
		MySurveyConfiguration.SoftwareName = "MYSURVEYCLIENT";
		
		applicationFolderTextField.set_systemFolders(mySurveySoftwareCurrentConfig.get_APPLICATION_PATH(), null);
		applicationFolderTextField.set_selectedPath(Path.of(mySurveyApplicationPath));
		

		// Concatenates path and file name with no separator, so the existence test relies on the
		// stored application path already ending with a separator.
		String EXEfileName =  mySurveySoftwareCurrentConfig.get_APPLICATION_PATH()+mySurveySoftwareCurrentConfig.get_APPLICATIONFILENAME();
		File testExeFile = new File(EXEfileName);
		if (testExeFile.exists() )
			isApplicationPathOK = true;

		// The property tabs are only shown when the executable exists in the chosen folder.
		tabbedPane_Applicationproperties.setVisible(isApplicationPathOK);

		if (isApplicationPathOK==false)
		{
			applicationFolderTextField.set_ForcedResult(false, "Le dossier indiqué n'est pas une application mySurvey conforme", "Application mySurvey non conforme");
			// If the folder does not hold the executable, the project panel is given the admin
			// configuration instead of the software one.
			panel_Project.setMySurveycurrentConfig(mySurveyAdminConfig);
		}
		else
		{
			applicationFolderTextField.set_ForcedResult(true, "Le dossier indiqué est une application mySurvey conforme", "Application mySurvey conforme");
			Path pathSystemConf = mySurveyAdminConfig.get_APPLICATION_DATAPATH().resolve("system.conf");
			applicationSystemConf.setSourceFile(pathSystemConf.toFile());
			
			Path pathGrahicalConf = mySurveyAdminConfig.get_APPLICATION_DATAPATH().resolve("graphical.conf");
			applicationGraphicalConf.setSourceFile(pathGrahicalConf.toFile());
			
			panel_Project.setMySurveycurrentConfig(mySurveySoftwareCurrentConfig);
			
		}

	}



	@SuppressWarnings("deprecation")
	public void CloseDialog()
	{
		setVisible(false) ;
		long start = Rvlog.s_timeAt_Applicationstart;
		long diffInSeconds = Math.round(Rvlog.getTimeSpan_seconds(start)) ;


		long[] diff = new long[4];
		// Splits the elapsed seconds into days, hours, minutes and seconds, stored in that order
		// in diff[0..3]. The divisions reassign diffInSeconds as they go, so the statements must
		// stay in this order. For 90061 s this gives 1 day, 1 hour, 1 minute, 1 second.
		diff[3] = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
		diff[2] = (diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds;
		// Carries whole minutes into hours: 3725 s gives minutes 62, so diff[2] = 62 % 60 = 2 and
		// 1 hour is carried on.
		diff[1] = (diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds;
		// What is left after three divisions is whole days, with no modulo, so it has no upper
		// bound.
		diff[0] = (diffInSeconds = (diffInSeconds / 24));
		
		 // Writes the same stamp file as at start, now with the run duration; at start diff is
		 // null.
		 AccessLog.writeStartStampFile(mySurveyAdminConfig, ProductLicense.Product.MYSURVEYADMIN.name(), diff);
		
		
		Rvlog.logger.exit();
		Rvlog.release();
		// Keeps at most 10 log files.
		Rvlog.deleteOldestLogs(10);

		// After the logger is released, a file at the application path named with this prefix is
		// removed. In a development environment it is looked up in the parent folder of the
		// application path instead.
		String fname = "${sys";

		//remove temp logFile path property
		if (RvDebug.isDevelopmentEnvironment())
		{
			File appPath = new File(mySurveyAdminConfig.get_APPLICATION_PATH());
			String parentFolder = appPath.getParent();
			fname = parentFolder + File.separator + fname;
		}
		else
		{
			fname = mySurveyAdminConfig.get_APPLICATION_PATH() + fname;
		}

		boolean success = false;													//if success deleted, else not deleted or error to delete
		File f = new File(fname);
		if (f.exists()) success = f.delete(); 


		System.exit(2) ;
	}

	private void DiscardAndCloseDialog()
	{
		if (discardModifications())
			CloseDialog();
	}

	private boolean discardModifications()
	{
		// The default is YES, so when nothing is flagged as modified, closing goes ahead without
		// asking.
		int result = JOptionPane.YES_OPTION;

		boolean isSomethingModified = false;

		if (isSomethingModified)
		{
			String confirmDialog = "Voulez-vous vraiment quitter ? \r\n" + 
					"Les changements effectués ne seront pas sauvegardés. ";
			result = JOptionPane.showConfirmDialog(thisframe,confirmDialog,"Quiter sans sauvegarder",JOptionPane.YES_NO_OPTION);
		}

		if(result == JOptionPane.YES_OPTION)
			return true;

		return false;

	}


	//permet de disable les tabs non sélectionnées qd panel edit actif
	public void disableTabExceptCurrent(boolean state)
	{
		// The selected tab is skipped, so it keeps its enabled state whatever the value of state.
		for (int i = 0; i < tabbedPane_Global.getTabCount(); i++)
		{
			// A condition d'itérer ainsi, le tab sélectionné ne sera jamais désactivé.
			if (i != tabbedPane_Global.getSelectedIndex())
				tabbedPane_Global.setEnabledAt(i, state);
		}
	}

	/**
	 * Application folder was modified
	 * 
	 * @see components.pathPanel.FolderPanelListener#fieldsModified(components.pathPanel.FolderPanelEvent)
	 */
	@Override
	public void fieldsModified(FolderPanelEvent e)
	{
		// Called by the folder panel when its selection changes. A path that no longer exists
		// hides the property tabs without reloading anything.
		File file = applicationFolderTextField.get_selectedPath().toFile();
		
		if (file.exists())
		{
			String fileName = "";
			String pathName="";
			if (file.isFile())
			{
				// For a chosen file, the folder becomes the path and the file name with its
				// extension becomes the executable name. The folder check then appends the path
				// and this name.
				pathName=FilenameUtils.getFullPath(file.toString());
				fileName=FilenameUtils.getName(file.toString());
			}
			else
				pathName= file.toString();
			
			initializeDialogForApplication(new File(pathName), fileName);
		}
		else
		{
			tabbedPane_Applicationproperties.setVisible(false);
			applicationFolderTextField.set_ForcedResult(false, "Le dossier indiqué n'est pas une application mySurvey conforme", "Application mySurvey non conforme");
		}
	}


	/**
	 * Shows the popup on press or release, whichever the platform reports as the popup trigger.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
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
}
