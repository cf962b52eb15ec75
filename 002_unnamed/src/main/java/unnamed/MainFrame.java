/*
 * Builds and runs the main editing window: a left side of filtered item tables, and a right side
 * holding an overview 3D view and detail tabs above an editor 3D view, topped by a toolbar. Every
 * text, key, type name and file name comes by index from a string table that the static block
 * fills before anything else runs, and the same block builds the shared item predicates. Each
 * table tab registers its FilteredView in Settings4.listeners. That registration is what
 * filterItems and forEachItem walk when the toolbar actions pick items to export, recalculate or
 * update. Picked items go through collectItems and applyItems to a TaskGroup built by TaskBuilder,
 * whose progress events come back through onProgress and reach the Swing thread with invokeLater.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;

import util.components.dialogs.RvMultiSliderDialog;
import view.gen.RvCanvas3D;

public class MainFrame extends JFrame implements LogEventListener, KeyHandler {
	/**
	 * Filled once by the static block; code reads entries only by fixed index, so changing the
	 * table's order or size breaks every lookup.
	 */
	private static final String[] strings;
	private static final String sessionKey;
	private static final String dataKey;
	private static final int BUTTON_SIZE=32;
	public static final String appTitle;
	public static final int DEFAULT_INDEX = 0;

     /**
      * Built in the static block from table entries. filterTypeA accepts a subset of what
      * filterGroupA accepts, because filterGroupA matches the same type or one more.
      */
     private static final Predicate<SelectableObject> filterGroupA;
     private static final Predicate<SelectableObject> filterGroupB;
     private static final Predicate<SelectableObject> filterTypeA;
     private static final Predicate<SelectableObject> filterTypeB;
     private static final Predicate<SelectableObject> filterTypeC;
     private static final Predicate<SelectableObject> filterTypeFlagged;
     private static final Predicate<SelectableObject> filterGroupC;
     private static final Predicate<SelectableObject> filterTypeUnflagged;
     /**
      * Set as the first step of the constructor, so it holds the most recently constructed frame
      * and is null before any frame exists.
      */
     private static MainFrame instance = null;

     public static MainFrame getInstance() {
		return instance;
	}
    private Selection overviewPanel;
    /**
     * Created on the first export and then reused, so later exports open the same dialog object.
     */
    private OptionsDialog dialogHelper;

	static final FileFilter primaryFileFilter;
	static final FileFilter secondaryFileFilter;
	private static final String[] defaultFilterOptions;

    /**
     * Returns the base platform
     * @return 
     */
    public ApplicationState getPlatform(){
    	return platform;
    }
    /**
     * The base platform
     */
    ApplicationState platform=null;
    /**
     * The tree panel
     */
    EditorPanel3D treePanel=null;
    
    /**
     * Gets the selected item
     * @return 
     */
    public SelectableObject getSelectedItem() {
			// Null-safe: returns null while the editor panel has not been built yet.
			return (treePanel!=null ? treePanel.getSelectedItem():null);
    }    
    /**
     * List of variable options
     */
    private PropertyMap optionsBase = null;
    /**
     * Active worker, if any
     */
    private TaskGroup activeWorker = null;
    /**
     * Report passed to the task builder
     */
    HelpInfo reportLog=new HelpInfo(); 
    /**
     * Name of the project
     */
    private String projectName="";

    /**
     * Progress indicator in the toolbar
     */
    CellPanel progressDialog = new CellPanel();
    
    /**
     * The details panel shown in the left tabs
     */
    DetailPanel overviewView = null;
    /**
     * Options passed to the task builder
     */
    private PropertyMap options = new PropertyMap();

	/**
	 * When set, navigation keys are consumed
	 */
	boolean keyNavigationEnabled=false;
	 
	/**
	 * Assigned in addPinButton while the toolbar is built; it stays null before initLayout runs.
	 */
	JRadioButton alwaysOnTopButton = null;
	/**
	 * Set just before item work starts, by the toolbar actions and loadItems.
	 */
	long startTime;
	/**
	 * Last output directory per project
	 */
	private Map<ProjectInfo2,Path> lastDirectories = new HashMap<>();

    /**
     * @return The options passed to the task builder
     */
    public PropertyMap getOptions() {
    	return options;
    }

    /**
     * @return The name of the project
     */
    public String getProjectName() {
    	return projectName;
    }

     /**
      * The order matters: the fields read by initLayout (platform, projectName, options) are
      * assigned before the layout is built, and the title is set only after Settings4.reset().
      */
     public MainFrame(ApplicationState platform,PropertyMap optionsBase,String name,PropertyMap options) {
    	  // Published before initLayout so that getInstance, which resolveOutputDir uses as its
    	  // dialog parent, already returns this frame.
    	  instance=this;
    	 this.options = options;
    	 // Done before initLayout, so the pin button built there starts unselected.
    	 setAlwaysOnTop(false);
         this.platform=platform;
         this.projectName=name;
         this.optionsBase=optionsBase;
         addWindowListener(new ActivateListener(this));
         addWindowFocusListener(new MainFrameFocusTracker(this));
         setIconImage(Toolkit.getDefaultToolkit().
                   getImage(ResourceLoader.toUrl(strings[19])));
         // createTabs reads per-table settings from Settings4 during this call, so those settings
         // are read before the reset on the next line.
         initLayout( platform );
 			Settings4.reset();
 			
         setTitle( buildTitle() );
         // Closing only hides the frame, so setViewVisible can show the same instance again later.
         setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
         pack();
         // Overrides the size that pack computed; pack still runs first to lay out the components.
         setSize(1300, 800);
         setLocationRelativeTo( platform.getMainWindow() );     
    }
     
	/**
	 * Picks one of two title texts depending on whether the detection feature is enabled.
	 */
	private String buildTitle() {
		return (Feature2.PLATINE_DETECTION.isEnabled() ?
		          LocalizedMessage.format(strings[99])
		         : LocalizedMessage.format(strings[3]));
	}

     /**
      * Creates the layout of this main frame
      * @param plat
      */
     private void initLayout(final ApplicationState plat){
 		JPanel contentPanel = new JPanel(new BorderLayout(8, 8));
 		contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Must be created before createLeftTabs runs in the split pane below, because the
		// DetailPanel made there receives treePanel.
		treePanel=new EditorPanel3D(this,platform, true);
		treePanel.setMinimumSize(new Dimension(20,20));
		// The editor panel is registered with the platform, the session and TaskBuilder; the
		// overview panel gets the same platform registrations in initOverviewPanel.
		plat.addSelectionObserver((SelectionObserver)treePanel);
		plat.addController( treePanel.canvas().getSceneGraphManager());
		plat.addPanel(treePanel);	
		SessionContext.getInstance().register(treePanel);
		TaskBuilder.setEditor(treePanel);
		
		JSplitPane panel3D = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				createLeftTabs(),treePanel);
		// The top (overview and detail tabs) starts at 30% of the height. A resize weight of .25
		// gives a quarter of any extra space to the top and the rest to the editor.
		panel3D.setDividerLocation(.3D);
		panel3D.setOneTouchExpandable(true);
		panel3D.setResizeWeight(.25);
		
		contentPanel.add(panel3D,strings[72]);

		final DocumentCatalog catalog = SessionContext.getActiveProject().getCatalog();
		JTabbedPane contentTabPane = createTabs(catalog);
		
 		JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				contentTabPane, contentPanel);
 		splitPanel.setOneTouchExpandable(true);
 		splitPanel.setDividerLocation(.6D);
 		splitPanel.setResizeWeight(.25);
		getContentPane().add(strings[25], createToolBar());
		getContentPane().add(strings[72], splitPanel);
		
}

   /**
    * Creates one table tab per filter
    */
   private JTabbedPane createTabs(final DocumentCatalog catalog) {
	   
	   // The lists predicates, keys, names and tooltips run in parallel: entry idx of each gives
	   // one tab's filter, settings key, title and tooltip. All four hold six entries, and a new
	   // tab needs an entry in each, in the same position.
	   final List<Predicate<SelectableObject>>predicates=new ArrayList<>();
	   	predicates.add(filterTypeA);
	   	predicates.add(filterTypeB);
	   	predicates.add(filterTypeUnflagged);
			predicates.add(filterTypeFlagged);	
		   	predicates.add(filterGroupC);
		   	predicates.add(filterTypeC);
		final List<String>keys=new ArrayList<>();
	   	keys.add(strings[24]);
	   	keys.add(strings[101]);
	   	keys.add(strings[1]);
	   	keys.add(strings[120]);
	   	keys.add(strings[105]);
	   	keys.add(strings[74]);
	   	final List<String>names=new ArrayList<>();
	   	names.add(LocalizedMessage.format(strings[22]));
	   	names.add(LocalizedMessage.format(strings[127]));
	   	names.add(LocalizedMessage.format(strings[41]));
	   	names.add(LocalizedMessage.format(strings[35]));
	   	int[]flags=EditorToolBar.getFlags();
	   	names.add(LocalizedMessage.format(strings[54]));
	   	names.add(LocalizedMessage.format(strings[94]));
		final List<String>tooltips=new ArrayList<>();
		tooltips.add(LocalizedMessage.format(strings[95]));
		tooltips.add(LocalizedMessage.format(strings[26]));
		tooltips.add(LocalizedMessage.format(strings[70]));
		tooltips.add(LocalizedMessage.format(strings[55]));
		tooltips.add(LocalizedMessage.format(strings[104]));
		tooltips.add(LocalizedMessage.format(strings[15]));
		final JTabbedPane tabs = new JTabbedPane();
			for  (int idx=0;idx<predicates.size();++idx) {
				  final Predicate<SelectableObject>filter=predicates.get(idx);
				  final String key=keys.get(idx);
				  // Each tab gets its own FilteredView over the catalog. It is registered with the
				  // platform, with OpenProjects and, further down, with Settings4.listeners.
				  final FilteredView treeModel=new FilteredView(platform,this,filter);
				  platform.addView(treeModel);
				OpenProjects.getInstance().addObserver((ViewObserver)treeModel);
				treeModel.setCatalog(catalog);
				  final ExportedTreeNode root=treeModel.getRoot();
				  final String tableKey=key;
				  // Per-table settings are looked up by the tab's key: column property names,
				  // whether the selection is kept on update, a numeric level, and the maps handed
				  // to the DataTable.
				  final String[] propertyKeys=Settings4.getPrimaryNamesFor(tableKey);
				  final boolean keepSelectionOnUpdate=Settings4.isEnabledFor(tableKey);
				  final int numerical=Settings4.getLevelFor(tableKey);
				  final PropertyMap map=ConfigParser.parseObjectMap(propertyKeys);
				  final PropertyMap intMap=ConfigParser.parseIntMap(propertyKeys);
				  final ArrayList<PropertyMap> alwaysNumber=Settings4.getItemsFor(key);
				  final PropertyMap defaultStringMap=Settings4.getConfigFor(key);
				  final FileTreeModel tableMgr = new FileTreeModel(root,propertyKeys);
				  // Attached before the table is built, so changes to the model during
				  // construction are already observed.
				  tableMgr.addTreeModelListener(new TreeModelWatcher());
				 final DataTable table=new DataTable(treeModel,tableMgr,Settings4.activeConfig,keepSelectionOnUpdate,numerical,map,intMap,alwaysNumber,defaultStringMap);
				treeModel.setTable(table);
				SessionContext.getInstance().register(table);
				table.applyDisplaySettings(platform.getDisplaySettings());
				table.setAutoCreateRowSorter(true);
				// Each tab uses the shared default filter keys unless Settings4 holds a raw value
				// for this tab's key, in which case that value replaces them.
				String[] filterKeys=defaultFilterOptions;
				final String customFilterString=Settings4.getRawValueFor(tableKey);
				if (customFilterString!=null) {
					filterKeys=customFilterString.split("");
				}
				final SearchFilterPanel filterPanel=new SearchFilterPanel(platform,filterKeys);
				filterPanel.setTable(table);
				final JPanel losPaneel=new JPanel(new BorderLayout());
				losPaneel.add(filterPanel,strings[110]);
				JScrollPane scrollPane = new JScrollPane(table);
				losPaneel.add(scrollPane,strings[88]);
				// This registration is what forEachItem iterates, so every tab's items become
				// visible to filterItems and to the toolbar actions.
				Settings4.listeners.add(treeModel);
				tabs.addTab(names.get(idx), null,losPaneel, tooltips.get(idx));
			}
		return tabs;
	}

	/**
	 * Creates the tabbed view for the overview and the details
	 */
	private JTabbedPane createLeftTabs() {
		// The overview tab is added at index 0 and the detail tab at index 1.
		final JTabbedPane panel = new JTabbedPane();

		initOverviewPanel();
		panel.addTab(LocalizedMessage.format(strings[78]), null,overviewPanel,
					  LocalizedMessage.format(strings[51]) );
		overviewView = new DetailPanel(null, this,treePanel);
		panel.addTab(
				LocalizedMessage.format(strings[123]), 
				null,
				new JScrollPane(overviewView),
				LocalizedMessage.format(strings[20]));
		// Index 1 opens the detail tab first.
		panel.setSelectedIndex(1);
		return panel;
		}

		private void initOverviewPanel() {
			
			// Configures a compact overview: selection is disabled, the toolbar, filter and status
			// bar are hidden, and the view is top-positioned and orthographic.
			overviewPanel=new ManualSelectionView(this,platform,LoadMode.MANUAL, true, null);
			overviewPanel.setViewTitle( strings[128] );
			overviewPanel.setSelectionEnabled(false);
			overviewPanel.setQualityOption(Quality.SCAN, false, true);
			overviewPanel.setQualityOption(Quality.UHD ,false,true);
			overviewPanel.setQualityOption(Quality.SCANUHD ,false,true);
			overviewPanel.setToolbarVisible(false);
			overviewPanel.setFilterVisible(false);
			overviewPanel.setCompact(true);
			overviewPanel.setStatusVisible(false);
			overviewPanel.canvas().setAllowsSelectionColor(false);
			overviewPanel.setMinimumSize(new Dimension(20,20));
			overviewPanel.setPrimaryFileName(strings[98]);
			overviewPanel.setSecondaryFileName(strings[77]);
			overviewPanel.setPosition(Position.TOP);
			
			// Registered with the platform the same way treePanel is in initLayout, so both 3D
			// views follow selection changes.
			platform.addSelectionObserver((SelectionObserver)overviewPanel);
			overviewPanel.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
			overviewPanel.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
			platform.addController(overviewPanel.canvas().getSceneGraphManager());
			platform.addPanel(overviewPanel);
	
		}

	  /**
     * @return The currently active item, or null
     */
    final SelectableObject getCurrentItem() {
    	return (treePanel!=null ? treePanel.getSelectedItem() : null);
    }

						
	/**
	 * Called when the panel becomes (in)visible
	 * @param yn
	 */
	public void setViewVisible(boolean yn) {
	       // The overview is activated or deactivated first. It receives the active project only
	       // when shown, so hiding leaves its project unchanged.
	       final Project2 proj = SessionContext.getActiveProject();
		  overviewPanel.setActive(yn);
		  if (yn) {
		  	overviewPanel.setProject(proj);
		  	}
	      // Calls the overridden setVisible, which also registers or unregisters this frame with
	      // the key dispatcher.
	      setVisible(yn);
			if (treePanel != null)
				treePanel.setActive(yn);
	}
	
/**
	 * Creates tool bar at top
	 */
	private JToolBar createToolBar() {
		// Button order, left to right: pin, catalog, refresh, export, save, open. Then come a
		// spacer label, the progress indicator and the file-import combo.
		final JToolBar pnlToolbar = new JToolBar(SwingConstants.HORIZONTAL);
		pnlToolbar.setFloatable(false);
		addPinButton(pnlToolbar);
		pnlToolbar.addSeparator(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
		addViewButton(pnlToolbar);
		pnlToolbar.add(new JToolBar.Separator());		
		addHelpButton(pnlToolbar);		
		pnlToolbar.add(new JToolBar.Separator());				
		addExportButton(pnlToolbar);		
		pnlToolbar.add(new JToolBar.Separator());				
		addSaveButton(pnlToolbar);		
		pnlToolbar.add(new JToolBar.Separator());				
		addOpenButton(pnlToolbar);
		pnlToolbar.add(new JToolBar.Separator());		
		final JLabel txtSplit = new JLabel("");
		txtSplit.setBorder(new EmptyBorder(0, 20, 0, 10));
		txtSplit.setMinimumSize(new Dimension(200, 30));
		pnlToolbar.add(txtSplit);
		
		pnlToolbar.add(progressDialog);
		// Stays hidden until processItems shows it while work runs.
		progressDialog.setVisible(false);
		String key=strings[81];
		String label= LocalizedMessage.format(key);
		// importFiles is passed in as the callback that handles the files chosen through this
		// binding.
		new ComboBinding(pnlToolbar,SwingStyles.titledLineBorder(Color.BLUE, label),
			true,
		 this::importFiles);		
		return pnlToolbar;
	}

	private void addOpenButton(final JToolBar pnlToolbar ) {
		final String tooltop =strings[37];
		final LocalizedMessage tip = new LocalizedMessage (tooltop);
		final RunAction action = new RunAction(this, "");
		JButton button;
				button = ButtonFactory
						.createButton(
								null,
								ButtonFactory
										.loadIcons(new String[] { strings[27] }),
								strings[85], null, action, tip,
								BUTTON_SIZE);
		// The five action buttons are enabled only when the detection feature is available. The
		// title uses isEnabled instead.
		button.setEnabled(Feature2.PLATINE_DETECTION.isAvailable());
		pnlToolbar.add(button);
		
	}

	private void addSaveButton(JToolBar pnlToolbar)  {
		final String tooltop =strings[6];
		final LocalizedMessage tip = new LocalizedMessage (tooltop);
		final SaveAction action = new SaveAction(this, "");
		JButton button;
		button = ButtonFactory
				.createButton(
						null,
						ButtonFactory
				.loadIcons(new String[] { strings[129] }),
								strings[87] ,
								null,
								action,
								tip,
								BUTTON_SIZE);
		button.setEnabled(Feature2.PLATINE_DETECTION.isAvailable());
		pnlToolbar.add(button);
	}

	/**
	 * Export current selection
	 * @param pnlToolbar
	 */
	private void addExportButton(final JToolBar pnlToolbar ) {
		final String tooltop =strings[34];
		final LocalizedMessage tip = new LocalizedMessage (tooltop);
		final ExportAction action = new ExportAction(this, "");
				JButton button = ButtonFactory
										.createButton(
												null,
												ButtonFactory
														.loadIcons(new String[] { strings[89] }),
												strings[85],
												null,
												action,
												tip,
												BUTTON_SIZE);
		button.setEnabled(Feature2.PLATINE_DETECTION.isAvailable());
		pnlToolbar.add(button);
	}
	/**
	 * @param toolbar 
	 */
	private void addHelpButton(final JToolBar toolbar) {
		final String tooltop =strings[31];
		final LocalizedMessage tip = new LocalizedMessage (tooltop);
		final RefreshAction action = new RefreshAction (this, "");
		JButton button;
		button= ButtonFactory
				.createButton(
						null,
						ButtonFactory
								.loadIcons(new String[] { strings[4] }),
						strings[85],
						null,
						action,
						tip,
						BUTTON_SIZE);
		button.setEnabled(Feature2.PLATINE_DETECTION.isAvailable());
		toolbar.add(button);
	}

	/**
	 * @param pnlToolbar
	 */
	private void addViewButton(final JToolBar pnlToolbar) {		
		final DocumentCatalog catalog = SessionContext.getActiveProject().getCatalog();
	final String tooltop =strings[130];
	final LocalizedMessage tip = new LocalizedMessage (tooltop);
	final CatalogAction action = new CatalogAction(this, "",catalog);
	JButton button;
	button = ButtonFactory
			.createButton(
					null,
					ButtonFactory
							.loadIcons(new String[] { strings[28] }),
					strings[85],
					null,
					action,
					tip,
					BUTTON_SIZE);
	button.setEnabled(Feature2.PLATINE_DETECTION.isAvailable());
	pnlToolbar.add(button);
	}
/**
 * Keep the window on top
 * @param pnlToolbar
 */
private void addPinButton(final JToolBar pnlToolbar) {
	final String tooltop =strings[36];
	final LocalizedMessage  tip = new LocalizedMessage (tooltop);
	
	final MainFrameAlwaysOnTopAction action = new MainFrameAlwaysOnTopAction(this, "");
	alwaysOnTopButton = ButtonFactory
			.createRadioButton(
					null,
					ButtonFactory
							.loadIcons(strings[66],
									strings[107]),
					strings[85],
					null,
					action,
				tip,BUTTON_SIZE);
	
	// The constructor sets always-on-top to false before building the layout, so the pin starts
	// unselected.
	alwaysOnTopButton.setSelected(isAlwaysOnTop());
	pnlToolbar.add(alwaysOnTopButton);
}

/**
 * Asks a yes/no question
 * @return True when confirmed
 */
private boolean confirm(final String title,final String text) {
	final int choice=JOptionPane.showConfirmDialog(this, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	return(choice==JOptionPane.YES_OPTION);
}

     /**
	 * Exports the selected data types, either combined into one file or one file per type
	 */
	final void exportSelection() {		
		final int[] flags=EditorToolBar.getFlags();
		final Project2 active = SessionContext.getActiveProject();
			// Created on the first call and reused after that.
			if(dialogHelper==null){
				dialogHelper = new OptionsDialog(this);				
			}
			List<String>dataTypes=null;
			
			/*
			 * Loop until something is selected or the dialog is cancelled.
			 */
			do {
				// A return value of 2 from showDialog ends the export. Otherwise the dialog is
				// shown again until at least one data type is picked.
				if (dialogHelper.showDialog(this) == 2) {
					return;
				}
				dataTypes = dialogHelper.getSelectedOptions();
			} while (CollectionUtil.isEmpty(dataTypes));
		String message = "";
		// Reuses the directory cached for this project, or resolves and caches one on the first
		// export; the default file name is the project name inside it.
		final Path last=getOutputDir(active);
		File outputFile=last.resolve(active.getName()).toFile();
		final FileChooser chooser=new FileChooser(last.toFile());
		
		chooser.
		setDialogTitle(LocalizedMessage.format(strings[18]));		
		chooser.
		setMultiSelectionEnabled(false);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// Both branches fall through to the shared step after this labeled block. The combined
		// branch leaves it with break SEL, the per-type branch by reaching its end.
		SEL:  {
		  if (dialogHelper.isDefaultRadioSelected()) {
			  Predicate<SelectableObject>filter=null;
			  	// Merges the chosen types into one predicate with or(). Types that match none of
			  	// the four names add nothing; if none match at all, filter stays null and the
			  	// export stops.
			  	for (final String type:dataTypes) {
				  if (type.equals(strings[86])) {
					  filter=(filter==null ? filterGroupB : filter.or(filterGroupB));
				  } else if (type.equals(strings[125])) {
					  filter=(filter==null ? filterTypeC : filter.or(filterTypeC));
				  } else if (type.equals(strings[63])) {
					  filter=(filter==null ? filterGroupC : filter.or(filterGroupC));
				  } else if (type.equals(strings[11])) {
					  filter=(filter==null ? filterGroupA : filter.or(filterGroupA));
				  }
			  }
			  if (filter==null) {
				  return;
			  }
					chooser.setDialogTitle(LocalizedMessage.format(strings[108]));						
					chooser.setDialogType(JFileChooser.OPEN_DIALOG);
					if (chooser.showSaveDialog(this)!= JFileChooser.APPROVE_OPTION) {
						return;
					}
					outputFile = chooser.getSelectedFile();
					// Remembers the chosen folder so the next export in this project starts there.
					lastDirectories .put(active, outputFile.toPath().getParent());
					// nonEmptyOnly is false here, so every item that passes the filter is
					// exported, whatever its status.
					final List<SelectableObject>boards=filterItems(filter,false,null);
					if (CollectionUtil.isEmpty(boards)) {
						JOptionPane.showMessageDialog(this, LocalizedMessage.format(strings[93] ));
						return;
						}
					
					final String filePath = outputFile.getAbsolutePath();
					final Date now=new Date();
					final String format=strings[46];
					// A timestamp built from the table's date pattern becomes part of the new
					// file's name, so repeated exports do not reuse one path.
					final String terms=new SimpleDateFormat(format).format(now);
					final String ext = FilenameUtils.getExtension(filePath);
					final String newPath=FilenameUtils.removeExtension(filePath)+""+terms+""+ext;
					
					if (!FileUtil.prepareOutputFile(newPath)) {
						
						 JOptionPane.showMessageDialog(this,strings[29]+
									newPath+strings[75]);
						return;
					}
					// A non-null message is shown. A non-blank one also stops the offer to open
					// the folder further down.
					message= ExportWriter.exportWorkbook(boards,filePath,newPath);
					if (message != null) {
						JOptionPane.showMessageDialog(this,message);
					}
					break SEL;
		  }
			chooser.setDialogType(JFileChooser.SAVE_DIALOG);
			chooser.setSelectedFile(outputFile);
			if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			outputFile = chooser.getSelectedFile();
			// Same directory bookkeeping as the combined branch.
			lastDirectories .put(active, outputFile.toPath().getParent());
			String name = chooser.getSelectedFile().getAbsolutePath();
			final String extension=strings[42];
			// A chosen path that already ends in the extension is cut back first, so each per-type
			// file ends up as base name, type suffix and a single extension.
			if (name.endsWith(extension)) {
				name = name.substring(0, name.length() - extension.length());
			}
			// Writes one sheet file per chosen type, each with its own suffix and column keys. The
			// first failed write shows a message and ends the export.
			for (int idx=0;idx<dataTypes.size();++idx) {	
				Predicate<SelectableObject> filter=null;
				String newPath;
				String[] propertyKeys = null;
				final String pageName=strings[121];
				final String type=dataTypes.get(idx);
			if (type.equals(strings[86])) {
				newPath=(name+strings[76]+extension);
				propertyKeys=Settings4.groupExportKeys;
				filter=filterGroupB;				
			} else if (type.equals(strings[125])) {
				newPath=(name+strings[106]+extension);
				propertyKeys=Settings4.typeExportKeys;
				filter=filterTypeC;
			} else if (type.equals(strings[45])) {
				newPath=(name+strings[61]+extension);
				propertyKeys=Settings4.categoryExportKeys;
				filter=filterGroupC;
			} else if (type.equals(strings[11])) {
				newPath=(name+strings[7]+extension);
				propertyKeys=Settings4.typeExportKeys;
				filter=filterGroupA;
			} else {
				newPath="";
			}
			
			if (!newPath.equals("") && !ExportWriter.exportSheet(filterItems(filter,false,null), propertyKeys, newPath, pageName)) {
				JOptionPane.showMessageDialog(this,
					LocalizedMessage.format(strings[79]));
				return;
			}
		  }
		}

		// Reached after either branch succeeds. On success the message is still blank, so the user
		// is asked whether to open the output folder. A non-blank message logs a fatal entry
		// instead.
		if (outputFile!=null && CollectionUtil.isBlank(message)) {
	Log.Logger2.info(strings[56]+outputFile);
	final Path outDir=outputFile.toPath().getParent();
	final String question=LocalizedMessage.format(strings[109])+outDir+"\n"+LocalizedMessage.format(strings[13]);
	if (JOptionPane.showConfirmDialog(this, question,strings[69], JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION) {
		return;
	}
	Explorer.openDirectory(outDir);
	return;
	}
	Log.Logger2.fatal(strings[96]);
}
     /**
	 * @param filter
	 * @param nonEmptyOnly Only items with the required status
	 * @param counter Counts the matching items that were skipped. May be null
	 * @return The items that comply with this filter
	 */
	private List<SelectableObject> filterItems(final Predicate<SelectableObject> filter,final boolean nonEmptyOnly ,final Counter counter) {
			// With a null filter nothing matches, so the result is empty. With nonEmptyOnly set,
			// only items with status 2 are kept. For example, 5 matching items of which 3 have
			// that status give 3 results, and the counter ends at 2.
			final List<SelectableObject>results=new ArrayList<SelectableObject>();
			// The counter is reset here, so it reflects only this call.
			if (counter!=null) counter.setValue(0);
				forEachItem((	m)->{
					final int[]flags=EditorToolBar.getFlags();
					if ((filter!=null) && filter.test(m)) {
					if (!nonEmptyOnly || m.hasStatus((byte) 2)) results.add(m); else if (counter!=null)counter.increment();
				}
		});
		return results;
	}
	/**
	 * Visits the items of every FilteredView in Settings4.listeners, in that collection's
	 * iteration order, skipping null entries.
	 */
	private void forEachItem(final Consumer<SelectableObject> consumer) {
		final int[]flags=EditorToolBar.getFlags();
		final Iterator<FilteredView>iterator=Settings4.listeners.iterator();
		while (iterator.hasNext()) {			
			final FilteredView treeModel=iterator.next();
			if (treeModel!=null) {
				treeModel.forEach(consumer);
			}
		}
	}

	/**
	 * An empty array does nothing. Files whose lower-cased extension is not the table's import
	 * extension are ignored.
	 */
	private void importFiles(final File[] files) {
		final int[]flags=EditorToolBar.getFlags();
		if (files.length>0) {
			final DocumentCatalog catalog = SessionContext.getActiveProject().getCatalog();
			for (final File file:files) {
				final String ext=FilenameUtils.getExtension(file.getAbsolutePath() ).toLowerCase();
				if (ext.equals(strings[21])) {
					importFile(catalog, file);
				}
			}
		}
	}
	/**
	 * Where we last stored in this project
	 * @param active
	 * @return 
	 */
	private Path getOutputDir(final ProjectInfo2 active) {
		// computeIfAbsent resolves a directory only on the first call for a project. After that,
		// the cached or last-chosen path is returned.
		final AppPaths cfg=AppPaths.getInstance();
		final Path path=lastDirectories.computeIfAbsent(active,(p)->resolveOutputDir(active,cfg));
			final File dirTarget=path.toFile();
			// If the folder is missing and cannot be created, only a warning is logged; the path
			// is returned anyway.
			if (!dirTarget.exists()&& !dirTarget.mkdirs()) {
					Log.Logger2.warn(strings[62] + path
							+ strings[58]);
			}
			return path;
	}
	/**
	 * Configured output directory of the project, or the default one when it cannot be created
	 */
	private Path resolveOutputDir(final ProjectInfo2 active,final AppPaths cfg) {
			// Uses the configured output path. If it is missing and cannot be created, the error
			// is logged, the user is warned, and the default output path is returned without being
			// created here; getOutputDir tries to create it afterwards.
			File dirTarget=cfg.getOutputPath(active).toFile();
			if (!dirTarget.exists()&& !dirTarget.mkdirs()) {
				final String errorMessage = strings[59] + dirTarget.getAbsolutePath();
				Log.Logger2.error(errorMessage);
				final String configure=strings[91]+dirTarget.getAbsolutePath();
				JOptionPane.showMessageDialog(getInstance(),configure,strings[43],
							JOptionPane.WARNING_MESSAGE);
				return cfg.getDefaultOutputPath(active,false);
		}
			return dirTarget.toPath();
	}
		/**
		 * Imports an archive into the catalog and shows the report
		 * @param catalog
		 * @param file
		 *  */
		void importFile(final DocumentCatalog catalog,final File file) {
			final String text=file.getName();
			Log.Logger2.info(strings[33]+text);
			final HelpInfo errorReport=new HelpInfo();
			final String path = file.getName().trim();
			final String extension=path.substring(path.lastIndexOf("") + 1).toLowerCase();
			// The extension is checked again here, this time against two accepted values.
			if (!extension.equals(strings[21]) && !extension.equals(strings[115])) {
				return;
			}
			// The cache is taken before the document is cleared and handed to the importer. The
			// earlier contents of the document are dropped whether or not the import succeeds.
			final ProjectDocument devices=catalog.getDocument(ElementType.DacElements);
			final Cache cache=devices.getCache();
			devices.clear();
			final boolean success=new ArchiveImporter(platform,errorReport).importArchive(file.getAbsolutePath(),cache,null);
			// The report title is fixed; the second text depends on success, and the entries
			// collected during the import are listed.
			final ErrorReportDialog dialog = new ErrorReportDialog(LocalizedMessage
					.format(strings[113]),
					 success ? LocalizedMessage.format(strings[49]) : LocalizedMessage.format(strings[50]),
					 errorReport.getEntries(),this);
			// The report is written to a log file before the dialog is shown.
			dialog.writeLogFile(strings[44]);
			dialog.setVisible(true);
		}
		private void editSettings() {
			final String[] labels=new String[]{
						LocalizedMessage.format(strings[90]),
				  		LocalizedMessage.format(strings[80])
			};
			final Integer[] defaults=new Integer[] {Settings4.widthValue,Settings4.heightValue};
			final Integer[] min=new Integer[] {0,0};
			final Integer[] max=new Integer[] {100,100};
			final RvMultiSliderDialog dlg = new RvMultiSliderDialog ( LocalizedMessage.format(strings[8]),true,"",this);
			final Integer[] selected=dlg.show(labels,defaults,min,max);
			if (selected!=null) {
				Settings4.widthValue=selected[0];
				Settings4.heightValue=selected[1];				
			}
		}
		/**
		 * @param item
		 */
		public void updateIfOutdated(final SelectableObject item) {
			// Null-safe. Outdated items are updated with print parameters; updateIfLinkable below
			// updates linkable items without them.
			if (item==null) return;			
			if (item.isOutdated()) {
				updateItem(item,true,true);
			}
		}
		/**
		 * @param item
		 */
		public void updateIfLinkable(final SelectableObject item) {
			if (item==null) return;			
			if (item.isLinkable()) {
				updateItem(item,true,false);
			}
		}
	    /**
		 * 
		 * @param item
		 * @param flag
	     * @param updatePrintparameters
		 */
		public void updateItem(final SelectableObject item,final boolean flag,final boolean updatePrintparameters) {
			// For a non-null item, the steps run in this order: invalidate, stamp the modification
			// time now, clear the dirty flag, then request a shape recalculation.
			if (item!=null) {
				item.invalidate();
				item.setModified(new Date(),true);
				item.setDirty( false);
				item.notifyChange(ChangeType.RECALCULATE_SHAPE,false);
			}
			// The editor view is refreshed only when this item is the one selected there, compared
			// by identity. With a null item, this happens only when nothing is selected.
			if (treePanel != null &&treePanel.getSelectedItem() == item) {
				treePanel.updateView(flag,updatePrintparameters);
			}
		  if (overviewView!=null)  overviewView.refresh();
		}
		/**
		 * Starts a task for the given items
		 * @param items
		 * @param map0 Per item properties
		 */
		public void applyItems(final List<SelectableObject> items,final List<PropertyMap> map0) {
			// map0 is indexed in step with items, so it needs at least as many entries as items.
			// Each entry must hold a PropertyMap under the parameters key, because of the cast
			// below.
			final int[]flags=EditorToolBar.getFlags();
			// The report is cleared and restarted with a timestamped entry each time a task
			// starts.
			if (reportLog!=null){
				reportLog.clear();				
				reportLog.add(strings[111], strings[124]+ new Date().toString());
			}
			int idx=0;
			for(final SelectableObject item:items) {
				final PropertyMap override=map0.get(idx++);
				final PropertyMap parameters=(PropertyMap)override.get(strings[92]);
				final boolean hasOverrideParameters=override.getBoolean(strings[68], false);
				// Overrides are applied only when the entry's flag is true; a missing flag counts
				// as false.
				if (hasOverrideParameters) {
					item.applyOverrides(parameters, hasOverrideParameters);
				}
			}
			
			// Any running task is cancelled before the new one is built, so at most one worker
			// belongs to this frame.
			if (activeWorker!=null) activeWorker.cancel();
			activeWorker=TaskBuilder.build( items,map0,projectName,options,reportLog);
			if (activeWorker != null) {
				// The listener is added before start, so events from the first step also reach
				// onProgress.
				activeWorker.addListener((LogEventListener)this);	
				final LocalizedMessage status=new LocalizedMessage(strings[83]);
				platform.setStatus(status,0,LocalizedMessage.EMPTY);
				activeWorker.start();
			}
		}
		/**
		 * Builds the per item properties and starts a task for the accepted items
		 * @param items The items to check
		 * @param filterDisabled If to filter out disabled items
		 * @param requireFlag If to skip items without features that are not containers
		 */
		public void collectItems(final List<SelectableObject> items,final boolean filterDisabled,final boolean requireFlag){
			 // Two filters can apply: filterDisabled drops disabled items, and requireFlag drops
			 // items that have no features and are not containers. Each item that passes gets a
			 // property map at the same index in override.
			 final int[]flags=EditorToolBar.getFlags();
			final List<SelectableObject>tasks=new ArrayList<SelectableObject>();
			 final List<PropertyMap>override=new ArrayList<>();
			for (final SelectableObject item:items) {
				final boolean disabled=item.isDisabled();
				if (filterDisabled && disabled)continue;
				if (requireFlag) {
						if (!(item instanceof ContainerObject) && (item.getFeatureCount()==0)) continue;
				}
					tasks.add(item);
					final PropertyMap properties=new PropertyMap();
					// Example: a composite item gets two flags keyed by the table prefix plus "0"
					// and "1", both true. Any other item gets one flag at a different key. All
					// items get two flags set to false, and one flag that is true only when the
					// item's type equals a given table entry.
					properties.put(strings[114], Boolean.valueOf(false));
					properties.put(strings[23],Boolean.valueOf(false));
					if (item.isComposite() ) {
						for  (int idx=0;idx<2;++idx) properties.put(strings[84]+idx, Boolean.valueOf(true));
					}else{	
						properties.put(strings[14], Boolean.valueOf(true));	
					}
					properties.put(strings[52], Boolean.valueOf(item.getType().equals(strings[65])));
			override.add(properties);
			}
			applyItems(tasks,override);
		}
		public void loadItems(final List<SelectableObject> items){
			// Records the start time and passes every item on unfiltered.
			startTime=System.currentTimeMillis();
			collectItems(items,false,false);
		}
		/**
		 * Updates every accepted item that can be linked and reports the count
		 *
		 * @param items
		 * @param filterDisabled If to filter out disabled items
		 * @param requireFlag If to skip items without features that are not containers
		 */
		public void processItems(final List<SelectableObject> items,final boolean filterDisabled, final boolean requireFlag) {
			// Runs on the calling thread: the progress indicator is shown and set busy, each
			// accepted linkable item is updated in turn, then the indicator is hidden and the
			// count is reported.
			progressDialog.setVisible(true);
			final int[]flags=EditorToolBar.getFlags();
			
			progressDialog.setMessage(strings[71]);
			progressDialog.setBusy(true);
			Log.Logger2.info(strings[48]);
			int tests=0;
			for (final SelectableObject item:items) {
				final boolean disabled=item.isDisabled();
				if (filterDisabled && disabled)continue;
				if (requireFlag) {
					if (!(item instanceof ContainerObject) && (item.getFeatureCount()==0)) continue;
				}
					// Only linkable items are updated and counted; items that are filtered out or
					// not linkable are skipped.
					if (	item.isLinkable()  ) {			
						++tests;
						updateItem(item,true,false);
				}
			}
			overviewView.refresh();
			Log.Logger2.info(strings[12]);
			progressDialog.setVisible (false);
			progressDialog.setMessage("");
			JOptionPane.showMessageDialog(this,
					new LocalizedMessage(strings[67],Integer.valueOf(tests)),
					 LocalizedMessage.format(strings[32]),JOptionPane.INFORMATION_MESSAGE);
		}
	@Override
	public void onProgress(final LogEntry event) {
			final int[]flags=EditorToolBar.getFlags();
			final PropertyMap properties=event.getProperties();
			final TaskGroup task = (TaskGroup) properties.get(strings[47]);
			final int stepNumber = (Integer) properties.get(strings[57]);
			final int status= (Integer)(properties.get(strings[82]));
			final int pos=(Integer)(properties.get(strings[122]));
			final double progress=(Double)(properties.get(strings[73]));
			if (progressDialog!=null) {	
			// Status 3 queues an error report and a reload. Any other status shows the progress
			// panel and updates it.
			if (status==3) {						
				SwingUtilities.invokeLater(new MainFrameErrorReportTask( this));
				SwingUtilities.invokeLater(new ReloadTask( this));
			} else {
				SwingUtilities.invokeLater(new ShowVisibleTask( this));
				// The fraction is scaled and truncated: 0.42 becomes 42, and 0.999 becomes 99.
				SwingUtilities.invokeLater(new ProgressTask( this,(int)(100*progress)));
			}
			}
			// The progress value is written back into the event's properties after the UI work is
			// queued.
			properties.put(strings[60], Double.valueOf(progress));
	}
		
	/** 
	 * Overriding to register and deregister key listeners
	 * @param visible
	 */
	@Override
	public void setVisible(final boolean visible) {
		// While visible, the frame is registered with the key dispatcher. When getFlags returns
		// null, it is unregistered again right away, so registration lasts only while the frame is
		// visible and getFlags returns non-null.
		final int[] flags=EditorToolBar.getFlags();
		if (visible) {
			ApplicationState.getKeyDispatcher().register( this);
			if (flags==null) {
				ApplicationState.getKeyDispatcher().unregister(this);
			}
		} else {
			ApplicationState.getKeyDispatcher().unregister(this);
		}
		super.setVisible(visible);
	}
@Override
public boolean handleKey(final KeyEvent key){
		final boolean allowed;
		if (keyNavigationEnabled ) {
			switch (key.getKeyCode()) {
			case KeyEvent.VK_LEFT:
			case KeyEvent.VK_RIGHT:
			case KeyEvent.VK_UP:
			case KeyEvent.VK_DOWN:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_END:
				allowed=true;
				break;
			default:
				allowed=false;
			}
		} else {
			allowed=false;
		}
		return allowed;
	}
public void refreshViews() {
	// The selection holds the current item or nothing. The project is that item's project, or the
	// active project when nothing is selected.
	final ProjectItem selected=getCurrentItem();
	final Set<ProjectItem>selection=new HashSet<>();
	if (selected!=null)selection.add(selected);
	
	final Project2 project=selected!=null?selected.getProject():SessionContext.getActiveProject();
	overviewPanel.setSelection(selection,project ,false);
	// Only the overview camera re-frames itself; the editor view just receives the new selection.
	overviewPanel.canvas().autoAdjustLookAt();
	if (treePanel != null) {
		treePanel.setSelection(selection,project ,false);
	}
}
/**
 * Points the cameras at the given item
 * @param item
 */
public void lookAt(final SelectableObject item) {
	// Both 3D views aim their cameras at the same item; the editor view only when it exists.
	overviewPanel.focusOn(item, null,  true,CameraFocusMode.LOOKAT );
	if (treePanel != null) {
		treePanel.focusOn(item, null,  true,CameraFocusMode.LOOKAT );
	}
}
/**
 * Auto-detection of the elements of every family still to detect: those not yet detected nor set by hand
 * (the family and recalculation choices of 001's dialog are not offered here)
 */
class RefreshAction extends AbstractAction {
	/**
	 * The frame argument is not stored. The action works through the enclosing MainFrame, as do
	 * the other two actions.
	 */
	RefreshAction(final MainFrame frame, final String title) {
		super(title);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Takes items of the four combined groups that have status 2, then starts a task with
		// disabled and feature-less non-container items left out.
		final List<SelectableObject> items=filterItems(filterGroupA.or(filterGroupB).or(filterTypeC).or(filterGroupC), true, null);
		startTime=System.currentTimeMillis();
		collectItems(items, true, true);
	}
}
/**
 * Fits the editable anchor plates to the point cloud
 */
class ExportAction extends AbstractAction {
	ExportAction(final MainFrame frame, final String title) {
		super(title);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Takes items of filterTypeA with status 2 and updates the linkable ones directly on the
		// calling thread, without building a task.
		final List<SelectableObject> items=filterItems(filterTypeA, true, null);
		startTime=System.currentTimeMillis();
		processItems(items, false, false);
	}
}
/**
 * Works out again the editable elements whose theoretical data changed
 */
class SaveAction extends AbstractAction {
	SaveAction(final MainFrame frame, final String title) {
		super(title);
	}
	@Override
	public void actionPerformed(final ActionEvent e) {
		final List<SelectableObject> items=new ArrayList<>();
		// Collects the items that are outdated and have status 2, from every registered view, and
		// starts a task for them without further filtering.
		forEachItem(m->{
			if (m.isOutdated() && m.hasStatus((byte) 2)) items.add(m);
		});
		collectItems(items, false, false);
	}
}
static{
	// Decodes the string table
	final String[] table=new String[131];
	// count is the next free slot in the 131-entry table. offset walks through packed, and
	// chunkLength, a char used as a number, is the length of the current entry.
	int count=0;
	String packed="";
	int packedLength="".length();
	char chunkLength='M';
	int offset=-1;
	int salt=44;
	boolean secondPart=false;
	while (true) {
		// Steps past the length character that precedes every chunk after the first.
		offset++;
		final char[] chars=packed.substring(offset, offset+chunkLength).toCharArray();
		int index=0;
		do {
			final int mask;
			// The mask depends on the character's position in the chunk modulo 7. The key is the
			// current salt XOR that mask, so the two parts, which use different salts, get
			// different keys.
			switch (index%7) {
			case 0:
				mask=68;
				break;
			case 1:
				mask=16;
				break;
			case 2:
				mask=110;
				break;
			case 3:
				mask=88;
				break;
			case 4:
				mask=4;
				break;
			case 5:
				mask=25;
				break;
			default:
				mask=64;
				break;
			}
			chars[index]=(char) (chars[index]^(salt^mask));
			index++;
		} while (index<chars.length);
		// Interned, so equal table entries share one String instance.
		table[count++]=new String(chars).intern();
		offset+=chunkLength;
		// The character right after a chunk gives the length of the next chunk. At the end of the
		// first packed text, the loop switches to a second text with its own first length and
		// salt, and it stops after finishing the second.
		if (offset<packedLength) {
			chunkLength=packed.charAt(offset);
			continue;
		}
		if (secondPart) {
			break;
		}
		packed="";
		packedLength="".length();
		chunkLength='\u0015';
		offset=-1;
		salt=62;
		secondPart=true;
	}
	// Everything below reads the finished table, so these assignments must stay after the loop.
	strings=table;
	sessionKey=strings[53];
	dataKey=strings[85];
	appTitle=strings[40];
	filterGroupA=m->strings[11].equals(m.getType())||strings[9].equals(m.getType());
	filterGroupB=m->strings[86].equals(m.getCategory());
	filterTypeA=m->strings[11].equals(m.getType());
	filterTypeB=m->strings[119].equals(m.getType());
	filterTypeC=m->strings[103].equals(m.getType());
	// Calling equals on the table constant means a null property simply fails the test instead of
	// throwing.
	filterTypeFlagged=m->strings[86].equals(m.getType())
			&&strings[117].equals(m.getProperty(strings[16]));
	filterGroupC=m->strings[45].equals(m.getCategory());
	// Here the property must differ from the table value, so an item without that property passes,
	// provided its type matches.
	filterTypeUnflagged=m->strings[116].equals(m.getType())
			&&!strings[17].equals(m.getProperty(strings[112]));
	primaryFileFilter=new FileNameExtensionFilter(strings[100],strings[38]);
	secondaryFileFilter=new FileNameExtensionFilter(strings[30],strings[118]);
	defaultFilterOptions=new String[]{strings[102],strings[0],strings[39],strings[64],strings[97],strings[126],strings[2],strings[10],strings[5]};
	}
	}
