package main;
import app.RvInterface;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import components.panelStatus.MainStatusPanel;
import inout.ImportAnnotationsTablet;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.MenuSelectionManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import object.obj3d.points.RvAnnotation3DItem;
import preferences.AnnotationManagerDialog;
import preferences.ModelManagerDialog;
import preferences.Translation;
import preferences.UserSettingsExporterImporter;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import subscriptions.CollaborativeSystemManager;

import system.MySurveyConfiguration;

import ui.edition.RvEditMode;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

public class MySurvey_Core  {
  private static final Font DEFAULT_MENU_FONT = new Font("sans-serif", Font.PLAIN, 14);	// Default font used in all menus.
	@Deprecated @NotNull private MySurveyConfiguration mySurvey_Config;

	private static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
	@NotNull private MySurveyAppState m_appState;
  private MainStatusPanel statusPanel;
  private JMenuItem menuFileItemModelDialog = null;
  @Nullable ModelManagerDialog m_dlgModelManager;

	private void load_forClasspath(String filename) {
		try
		{
			String line = null;
			try (FileReader fileReader = new FileReader(filename)) 
			{
				BufferedReader bufferedReader = new BufferedReader(fileReader);

				while ((line = bufferedReader.readLine()) != null) 
				{
		        String tag;
		        String dataStr;
		        //----------------------------------------------------------------------------------------------------
						if ( line.contains("::") )
						{
							// Only the text between the first and second "::" is kept; a line like
							// "A::B::C" gives tag "A" and data "B", and "A::" alone throws
							// ArrayIndexOutOfBoundsException because split drops trailing empty
							// strings.
							String tmpSplit[] = line.split( "::" );
							tag		= tmpSplit[0];
							dataStr	= tmpSplit[1];
						}
						else
						{
							tag		= line;
							dataStr	= "";           	
						}
						
						if ( !tag.equals("") )
						{
							// EDIT_BUTTON is the only tag that may repeat: every occurrence is
							// appended to one list, while any other repeated tag keeps only its
							// last value.
							if(tag.equals("EDIT_BUTTON"))
							{
								ArrayList<String> lstButtonItem = null;
								
								if(!this.getFilenameManager().containsConfigurationItem(tag))
								{
									lstButtonItem = new ArrayList<String>();
									this.getFilenameManager().setConfigurationItem(tag, lstButtonItem);	
								}
								else
									lstButtonItem = (ArrayList<String>)this.getFilenameManager().getConfigurationItem(tag);
								
                // The button line is stored untrimmed here; it is trimmed when split in the
                // EDIT_BUTTON pass below.
                lstButtonItem.add( dataStr );
							}
							else
								this.getFilenameManager().setConfigurationItem( tag, dataStr.trim() );	
						}
					}
					bufferedReader.close();

					// Debug mode is reset first so that it ends up on only when DEBUG_MODE is
					// present and equal to 1.
					RvFunctionManager.setDebugConfig( false );
					// The second pass runs only after the whole file is read, so each key sees its
					// final value whatever the line order in the file.
					for( int j = 0 ; j < this.getFilenameManager().nbConfigurationItems() ; j++ )
					{
						String key = (String)getFilenameManager().configurationItemKey( j );
						switch (key)
						{
						case "RESOURCE_DIRECTORY":
							{
								String validPath = (String)this.getFilenameManager().getConfigurationItem( "RESOURCE_DIRECTORY" );
								// Ensures the resource directory ends with the platform separator,
								// so names can be appended directly; "res" becomes "res/" on Unix.
								if( !validPath.endsWith(File.separator) ) this.getFilenameManager().setConfigurationItem( "RESOURCE_DIRECTORY", validPath + File.separator );
							} break;
						//------------------------------------------------------------------------------
						case "DEBUG_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								// A non-numeric value throws NumberFormatException, which is not
								// caught by the IOException handlers and is rethrown from the
								// outer catch.
								int val = Integer.parseInt(str.trim());
								if( val == 1 )
								{
									RvFunctionManager.setDebugConfig( true );
									Rvlog.logger.info("mode 'DEBUG' activé depuis LAUNCH.TXT et autorisé par la licence.");
								}
							} break;
						//------------------------------------------------------------------------------
						case "TAG_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								// Any value other than 1, including 0 or 2, turns the mode off.
								RvFunctionManager.setTagMode( val == 1);
							} break;
						//------------------------------------------------------------------------------
						case "PLANNING_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setPlanningMode( val == 1 );
							} break;
							//------------------------------------------------------------------------------
						case "MY4DSIMPLE_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setMy4DSimpleMode(val == 1);
							} break;
							//------------------------------------------------------------------------------
						case "MY4DEXTENDED_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setMy4DExtendedMode(val == 1);
							} break;
							//------------------------------------------------------------------------------
						case "MY4DSTATIC_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setMy4DStaticMode( val == 1 );
							} break;
							//------------------------------------------------------------------------------
						case "DAC_MODE":
							{
								String str = (String)this.getFilenameManager().getConfigurationItem( key );
								int val = Integer.parseInt(str.trim());
								RvFunctionManager.setDACMode( val == 1 );
							} break;
						//---------------------------------------------------------------------------------------------------------
						case "EDIT_BUTTON":	
							{				
								@SuppressWarnings( "unchecked" ) ArrayList<String> lstButtonItem = (ArrayList<String>) this.getFilenameManager().getConfigurationItem( key );
								// Remplace le texte d'aide de chaque bouton par sa traduction si elle existe.
								// Format : className#actionCmd#baseicon#tooltiptext[#classId[#classParams]]
								ArrayList<String> lstButtonItemCorr = new ArrayList<String>();
								Iterator<String> itr = lstButtonItem.iterator();
								while( itr.hasNext() )
								{
									String buttonDescription = itr.next();
									// Each entry needs at least four '#' fields; fewer throw
									// ArrayIndexOutOfBoundsException.
									String[] descrSplit = buttonDescription.trim().split( "#" );
									String buttonDescriptionCorr = "";
									
									String className	= descrSplit[0].trim();
									String actionCmd	= descrSplit[1].trim();
									String baseicon		= descrSplit[2].trim();
									String tooltiptext	= descrSplit[3].trim();
									
									int classId = -1;
									// The optional fifth field must be an integer; when absent,
									// classId stays -1.
									if( descrSplit.length >= 5 )
										classId = Integer.parseInt( descrSplit[4].trim() );
									
									String classParams = "";
									if( descrSplit.length >= 6 )
										classParams = descrSplit[5].trim();
									
									//--------------
									String ttctooltiptext = Translation.getString( "System.Edit_Button.ttc." + actionCmd );
									// A translation starting with "!" is treated as not found, and
									// the tooltip from the file is used instead, but only if that
									// tooltip is not empty.
									if( ttctooltiptext.startsWith("!") && ( !tooltiptext.equals("")) )
									{
										ttctooltiptext = tooltiptext;
									}
									// The rebuilt entry always has six fields, with -1 and ""
									// filled in when optional fields were absent, e.g.
									// "C#act#ic#tip" becomes "C#act#ic#<translated tip>#-1#".
									buttonDescriptionCorr = className + "#" + actionCmd + "#" + baseicon + "#" + ttctooltiptext  + "#" + String.valueOf(classId)  + "#" + classParams;
									
									descrSplit = null;
									lstButtonItemCorr.add( buttonDescriptionCorr );
								}					
								// The translated list replaces the raw one under the same key, so
								// this pass rewrites tooltips once per load.
								this.getFilenameManager().setConfigurationItem( key, lstButtonItemCorr );									
							} break;
						//---------------------------------------------------------------------------------------------------------
						default:
						}
					}
				}
				catch (FileNotFoundException ex) 					{Rvlog.logger.error("Error in loading for classpath : " + Rvlog.toString( ex ));
				}
				catch (IOException ex) 										{Rvlog.logger.error("Error while reading file " + filename);}  

			// Runs even when the file was missing or unreadable, so feature flags are recomputed
			// from whatever modes are currently set.
			RvFunctionManager.updateFeaturesFromLaunchFileMode();
		}
		catch (Throwable thrown)
		{
			// Any Throwable, including parse errors from the switch, leaves this method through
			// rethrow$.
			throw rethrow$(thrown);
		}
	}
  
  /**
   * Creates and shows the display parameters dialog when none exists, otherwise destroys it.
   */
  public void toggleDisplayParamsDialog() {
    if (!isDisplayParamDialogCreated()) {
      createDialogDisplayParameters().setVisible(true);
    }
    else {
      destroyDialogDisplayParameters();
    }
  }

  public void splitPane_TogglePosition() {
    if (getToolBarsPanel() != null) {
      getToolBarsPanel().splitPaneTogglePosition();
    }
  }

  void updateButtons(String actionName) {
    if (getToolBarsPanel() != null) {
      getToolBarsPanel().updateButtons(actionName);
    }
  }

  public void setDistanceLaserEnabled(boolean value) {
    m_appState.setDistanceEnabled(value);
    m_appState.setShowCursor3DOnStationWindows(value);
    // Mettre à jour les boutons
    updateButtons(null);
	}

  public void toggleDistanceLaserEnabled() {
    setDistanceLaserEnabled(!m_appState.getDistanceEnabled());
  }

  public void enableHookPOVs(boolean value) {
    if (getToolBarsPanel() != null) {
      getToolBarsPanel().enableHookPOVs(value);
    }
  }

  public void toggleHookPOVs() {
    enableHookPOVs(!m_appState.isHookPOVs());
  }

  public void setShowStationSCAN(boolean value) {
    m_appState.setShowStationsSCAN(value);
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleShowStationSCAN() {
    setShowStationSCAN(!m_appState.getShowStationsSCAN());
  }

  public void setShowStationsUHD(boolean value) {
    m_appState.setShowStationsUHD(value);
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleShowStationsUHD() {
    setShowStationsUHD(!m_appState.getShowStationsUHD());
  }

  public void setMagnetEnabled(boolean value) {
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    editContextManager.setUseMagnetism(value);
    // The coordinate panel refresh runs before the shared button refresh, so both reflect the new
    // magnetism state.
    statusPanel.get_CoordinatePanel().updateButtonsState();
    statusPanel.get_CoordinatePanel().updateButtonsState();
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleMagnetEnabled() {
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    setMagnetEnabled(!editContextManager.isMagnetismUsed());
  }

  public void setTranslationEnabled(boolean value) {
    if (value) {
      m_appState.setCurrentActionType(RvEditMode.ActionType.TRANSLATE);
    }
    else {
      m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
    }
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleTranslationEnabled() {
    // The translate mode is switched on only if the selected entity allows it and is not already
    // translating; otherwise this sets DEFAULT, so a second toggle turns it off.
    setTranslationEnabled(enableManipulator(RvEditMode.ActionType.TRANSLATE));
  }

  /** Indique si le mode d'edition demande (TRANSLATE, ROTATE) peut etre active sur l'entite selectionnee
   */
  private boolean enableManipulator(RvEditMode.ActionType type) {
    RvEditContextManager editCont = RvEditContextManager.getCurrent();
    boolean bEnable = false;
    // Activation de la manipulation si l'entité la permet dans ce type.
    if ((editCont != null) && (editCont.actionType != type) && (editCont.concernedDENode() != null)
        && editCont.concernedDENode().isSpaceMovable()
        && editCont.concernedDENode().allowsActionType(type, null)) {
      // OK. On active la manipulation !
      bEnable = true;
      // On met à jour le contexte d'édition si besoin. pour intervenir sur l'assemblage parent.
      RvDEElement selectedElem = editCont.concernedDENode();
      // When the element is part of an assembly but is not its root, the selection moves to the
      // root so the whole assembly is manipulated.
      if (selectedElem.isOrBelongsToAssembly() && (selectedElem.getAssemblyRoot() != selectedElem)) {
        selectedElem = (RvDEElement) selectedElem.getAssemblyRoot();
        RvSelectionManager.getCurrent().selectElement(selectedElem);
      }
    }
    return bEnable;
  }

  public void setRotationEnabled(boolean value) {
    if (value) {
      m_appState.setCurrentActionType(RvEditMode.ActionType.ROTATE);
    }
    else {
      m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
    }
	  // Mettre à jour les boutons
    updateButtons(null);
  }

  public void toggleRotationEnabled() {
    // Same rule as translation: ROTATE is set only when allowed and not already active.
    setRotationEnabled(enableManipulator((RvEditMode.ActionType.ROTATE)));
  }

  private boolean enableDisplayParamButton() {
    return RvGraphicalSettings.DISPLAY_DISPLAYPARAM_ICON;
  }

  private void updateWithDialogVisibility(Window dialog, boolean isVisible) {
    dialog.setLocationRelativeTo(getFrame());
    JToggleButton bt = null;
    Runnable update = null;
    // Only the display parameters dialog is linked to a toolbar button; for any other window the
    // method only repositions it.
    if ((getDialogDisplayParameters() != null) && (dialog == getDialogDisplayParameters())) {
      bt = getToolBarsPanel().getButtonParams();
      update = this::toggleDisplayParamsDialog;
    }
    // On synchronise le bouton associé si besoin.
    if ((bt != null) && (bt.isSelected() != isVisible)) {
      bt.setSelected(isVisible);
      update.run();
    }
 }

  @Deprecated private void createDialogs () {
    if(!appState().allowsGUI()) {
      return;
    }
  }

  private RvUtil.Result startWatchingShareFolder() {
    CollaborativeSystemManager collabSystem = null;
    if (m_appState != null) {
      collabSystem = m_appState.getCollaborativeSystemManager();
    }

    // Returns FAIL when there is no app state or no collaborative system manager, without touching
    // the configuration.
    if (collabSystem != null) {
      final File subscriptionFolder = mySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile();
      return collabSystem.startWatching(subscriptionFolder);
    }
    return RvUtil.Result.FAIL;
  }

  @Nullable
  public RvAnnotationStructureNode createAndShowAnnotationDialog(final @Nullable RvAnnotation3DItem itemAnno) {
    // Any exception while building or showing the dialog is reported to the user and logged, and
    // null is returned.
    try {
      AnnotationManagerDialog man = new AnnotationManagerDialog
          (getFrame(), m_appState, mySurvey_Config, m_resourceloader, itemAnno).initializeDialog();
      return man.showNow();
    }
    catch (Exception e) {
      appState().getNotificationManager().createNotification("Could not open Annotation Dialog").popup();
      Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage());
    }
    return null;
  }

  private JMenuBar createMenuBar() {
    final Font defaultMenuFont = DEFAULT_MENU_FONT;
    final int menuIconSize = 24;
    final JMenuBar menuBar = new JMenuBar();

    // FILE MENU
    createFileMenu(defaultMenuFont, menuIconSize, menuBar);

    // VIEWS MENU
    createViewsMenu(defaultMenuFont, menuIconSize, menuBar);

    // HELP MENU
    createHelpMenu(defaultMenuFont, menuIconSize, menuBar);

    // The modules menu is added last and only when module integration is available.
    if (Feature.AllowModuleIntegration.isAvailable()) {
      createModulesMenu(defaultMenuFont, menuIconSize, menuBar);
    }
    return menuBar;
  }

  /**
   * Only direct JMenuItem children get the item font; items inside nested submenus keep their own
   * font.
   */
  private void setMenuFont(@NotNull JMenu menu, @NotNull Font menuFont, @NotNull Font menuItemFont) {
    menu.setFont(menuFont);
    final int c = menu.getMenuComponentCount();
    for (int i = 0; i < c; i++) {
      final Component mi = menu.getMenuComponent(i);
      if (mi instanceof JMenuItem) {
        mi.setFont(menuItemFont);
      }
    }
  }

  private void createFileMenu(Font defaultMenuFont, int menuIconSize, @NotNull JMenuBar menuBar) {
    final JMenu menuFile = new JMenu( Translation.getString("MySurvey_Core.ttc.menuSystem") );
    menuFile.addMenuListener( new MenuListener()
    { 
      @Override public void menuSelected(MenuEvent e)   {updateFileMenuItems();}
      @Override public void menuDeselected(MenuEvent e) {}
      @Override public void menuCanceled(MenuEvent e)   {} 
    } );
    //--------------------------------------------------------------------------------------------------------
    JMenuItem menuFileItemAnnotationsDialog = new JMenuItem( Translation.getString("MySurvey_Core.ttc.68") );
    menuFileItemAnnotationsDialog.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "annotation.png", menuIconSize ) );
    
    menuFileItemAnnotationsDialog.setEnabled(true);
    menuFile.add( menuFileItemAnnotationsDialog );
    menuFileItemAnnotationsDialog.addActionListener(event ->
        createAndShowAnnotationDialog(null)
    );
 
    //--------------------------------------------------------------------------------------------------------
    addEntryLib3D(menuIconSize, menuFile);
    //--------------------------------------------------------------------------------------------------------
    menuFile.addSeparator();
    // Import, export and sharing entries are left out entirely on touch screens.
    if(!Feature.TOUCH_SCREEN.isAvailable()) {
      addEntriesImport(menuIconSize, menuFile);
      addEntriesExports(menuIconSize, menuFile);
      addEntriesSharing(menuIconSize, menuFile);
    }
    //--------------------------------------------------------------------------------------------------------
    JMenu menuFilePreferences = new JMenu( Translation.getString("MySurvey_Core.ttc.73") );
    menuFilePreferences.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "config.png", menuIconSize ) );
    
    menuFile.add( menuFilePreferences );
    
    // A mouse press on the submenu header itself closes the open menus and opens the configuration
    // dialog directly, in addition to the items inside the submenu.
    menuFilePreferences.addMouseListener( new MouseAdapter() 
    { @Override public void mousePressed(MouseEvent e) 
      { 
        MenuSelectionManager.defaultManager().clearSelectedPath();
        createMySurveyConfigDialog().showNow();
      } 
    } );

    JMenuItem menuFileItemPreferences = new JMenuItem( Translation.getString("MySurvey_Core.ttc.73") );
    menuFileItemPreferences.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "config.png", menuIconSize ) );
    
    // The preferences item is made bold, but setMenuFont below only resets the File menu's direct
    // items, so this submenu item keeps its bold font.
    menuFileItemPreferences.setFont(menuFileItemPreferences.getFont().deriveFont(Font.BOLD));
    menuFileItemPreferences.addActionListener(event -> createMySurveyConfigDialog().showNow());
    menuFilePreferences.add(menuFileItemPreferences);

    JMenuItem menuFileItemExportPreferences = new JMenuItem(Translation.getString("MySurvey_Core.ttc.exportUserSettings"));
    menuFileItemExportPreferences.setIcon(RvIconHelper.setImageIcon("icons/menus/", "export.png", menuIconSize));
    menuFileItemExportPreferences.addActionListener(event -> {
      UserSettingsExporterImporter.exportUserSettingsShowDialog(this);
    });
    menuFilePreferences.add(menuFileItemExportPreferences);

    JMenuItem menuFileItemImportPreferences = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importUserSettings"));
    menuFileItemImportPreferences.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
    menuFileItemImportPreferences.addActionListener(event -> {
      UserSettingsExporterImporter.importUserSettingsShowDialog(this);
    });
    menuFilePreferences.add(menuFileItemImportPreferences);
    //--------------------------------------------------------------------------------------------------------


    menuFile.addSeparator();
    //--------------------------------------------------------------------------------------------------------
    JMenuItem menuFileItemExit = new JMenuItem( Translation.getString("MySurvey_Core.ttc.quitterMySurvey") );
    menuFileItemExit.setIcon(RvIconHelper.setImageIcon( "icons/menus/", "quit.png", menuIconSize ) );
    
    menuFileItemExit.addActionListener(event -> askToShutdown());
    menuFile.add( menuFileItemExit );
    
    
    // Applied after all items are added, since only items present at this point get the font.
    setMenuFont( menuFile, defaultMenuFont, defaultMenuFont );
    menuBar.add( menuFile );
  }

  public void askToShutdown() {
    // The BEFORE_EXIT check decides the close behaviour: on refusal the frame is set to ignore the
    // close request so the window stays open.
    boolean bConfirm = (boolean)appState().processChangeInApplication(RvAppState.OperationType.BEFORE_EXIT, this);
    if (bConfirm) {
      getFrame().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      shutdown();
    } else {
      getFrame().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
  }

  private void addEntriesImport(int menuIconSize, JMenu menuFile) {
    addEntryImport3D(menuIconSize, menuFile);
    addEntryImportCoordList(menuIconSize, menuFile);
    addEntryImportAttributes(menuIconSize, menuFile);
    addEntryImportBoxList(menuIconSize, menuFile);
    addEntryImportAnnotations(menuIconSize, menuFile);
    menuFile.addSeparator();
  }

  private void addEntryImportAnnotations(int menuIconSize, JMenu menuFile) {
    JMenuItem menuItem = new JMenuItem(RvTranslation.getString("ImportAnnotationsTablet.menuItem"));
    menuItem.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import_annotations.png", menuIconSize));
    menuItem.setEnabled(true);
    menuFile.add(menuItem);
    menuItem.addActionListener(event -> {
      RvInterface importer = new ImportAnnotationsTablet(RvSelectionManager.getActiveProject());
      m_appState.showInterface(importer);
    });
  }

  private void addEntryLib3D(int menuIconSize, JMenu menuFile) {
    menuFileItemModelDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.69"));
    menuFileItemModelDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));

    menuFileItemModelDialog.setEnabled(true);
    menuFile.add(menuFileItemModelDialog);

    menuFileItemModelDialog.addActionListener(event -> {
    // The dialog is created once and reused; a click while it is visible does nothing.
    if(m_dlgModelManager == null) {
      m_dlgModelManager = new ModelManagerDialog(getFrame(), m_appState, mySurvey_Config, m_resourceloader);
    } else if(m_dlgModelManager.isVisible()) {
      return;
    }
    
    m_dlgModelManager.setLocationRelativeTo(getFrame());
    m_dlgModelManager.setShown(true);
    // A new window listener is added on every reopening, so listeners accumulate across openings.
    m_dlgModelManager.addWindowListener(new MySurveyCoreClosure5(this));
    });
  }

}
