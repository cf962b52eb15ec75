/*
 * Builds a window that lists project items in a sortable selector table, narrows that table
 * through a search filter panel, and, when the settings enable it, shows the chosen item in a
 * selection view beside the table. The constructor wires a ParentView controller, a file tree
 * model and the table together, registers the table with the session, and records itself as the
 * shared instance. Selection events flow through onEvent into setSelectedNode and updateTree,
 * which turn the include flags and the headless setting into a focus set for the view. Progress
 * events become Swing tasks queued on the event thread. Labels, layout positions and data keys are
 * read by index from the strings table filled once by the static initializer.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.apache.logging.log4j.Logger;

/**
 * Window with a selector table, a filter panel and an optional selection view.
 */
public class FlagUtils extends JFrame implements LogEventListener, KeyHandler, SelectionModelListener, ParentViewListener {
	static public final double HALF_RATIO = 0.5;
	/**
	 * Set at class load to entry 12 of the strings table.
	 */
	static public final String LABEL;

	static public final int DEFAULT_MODE = 0;

	// Public and private variables.

	private static FlagUtils instance = null;
	/**
	 * Returns the most recently constructed window, or null before any constructor has run.
	 */
	public static FlagUtils getInstance() { return instance; }

	public ProjectItem getSelection() { return selection; }
	public ApplicationState getContext() { return this.context; }
	public String getWindowName() { return this.name; }
	public boolean getIncludeSelf() { return this.includeSelf; }
	public boolean getIncludeDescendants() { return this.includeDescendants; }
	public boolean getIncludeParent() { return this.includeParent; }
	public void setIncludeSelf(boolean s) { this.includeSelf = s; }
	public void setIncludeDescendants(boolean t) { this.includeDescendants = t; }
	public void setIncludeParent(boolean u) { this.includeParent = u; }

	/**
	 * Holds the selection view only when createTree ran; every method here that touches it returns
	 * early or skips its work while it is null.
	 */
	private Selection tree = null;
	/**
	 * Kept in step with selectionParent by setSelectedNode, so updateTree can add the parent
	 * without asking the node again.
	 */
	ProjectItem selection = null;
	private ProjectItem selectionParent = null;
	public ParentView controller = null;

	ApplicationState context = null;
	HelpInfo preferences = new HelpInfo();

	private String name = "";

	CellPanel history = new CellPanel();

	// Let a user use arrow keys to move around in the tree.
	boolean keyNavEnabled = false;

	// Time tracker
	long timestamp = 0;

	// Other options
	private PropertyMap options = new PropertyMap();

	// Tool bar
	private JRadioButton buttonOne = null;
	private JRadioButton buttonTwo = null;
	private JRadioButton buttonThree = null;
	/**
	 * Include flags default to true; createToolBar copies them into the initial button states, and
	 * updateTree reads the self and parent flags.
	 */
	private boolean includeSelf = true;
	private boolean includeDescendants = true;
	private boolean includeParent = true;


	/**
	 * Starts true and is set true again by the static initializer, so the window behaves as
	 * non-interactive until setHeadless(false) is called.
	 */
	private static boolean headless = true;
	public static void setHeadless(boolean v) { headless = v; }
	public static boolean getHeadless() { return headless; }
	public static boolean isInteractive() { return ( getHeadless() == false ); }


	
	private static final String[] strings;
	static {
		// Fills a 28-entry table of text that the rest of the class reads by index, for layout
		// positions, event data keys, labels and log messages.
		int stringLength = 28; String[] result = new String[stringLength];
		String previous = ""; int stringIndex = 0; int previousLength = previous.length();

		setHeadless(true);

		// Decode two blocks of length-prefixed segments, each block with its own key.
		int segmentLength = 18; int previousIndex = -1; int key = 102; boolean firstBlock = true;
		// Each pass takes one segment, the first one 18 characters long; after a segment the next
		// character gives the following segment length, and once the first source is used up the
		// loop moves to the second source with length 26 and key 59, stopping when that one is
		// used up too.
		do {
			previousIndex += 1;
			String segmentText = previous.substring(previousIndex, previousIndex + segmentLength);
			char[] character = segmentText.toCharArray();
			int iterator = 0;
			do {
				// Each character is XORed with the block key combined with one of seven fixed
				// values, chosen by the character's position modulo 7.
				character[iterator] = (char)(character[iterator] ^
					(key ^ (iterator%7==0 ? 126 : iterator%7==1 ? 120 : iterator%7==2 ? 97 : iterator%7==3 ? 59 : iterator%7==4 ? 119 : iterator%7==5 ? 85 : 56)));
				iterator += 1;
			} while (iterator < character.length);
			// Interning lets equal entries share one String instance.
			result[stringIndex++] = new String(character).intern();

			previousIndex += segmentLength;
			if (previousIndex < previousLength) segmentLength = previous.charAt( previousIndex );
			else if (firstBlock) {
				previous = "";
				previousLength = previous.length();
				segmentLength = 26; previousIndex = -1;
				key = 59; firstBlock = false;
			} else break;
		} while (true);

		strings = result;
		LABEL = strings[12];
	}

	/**
	 * Order matters here: the controller is registered with the context and the open projects and
	 * given its root before its tree is read for the table model, and the table exists before the
	 * filter panel is told to send it filter events.
	 */
	public FlagUtils(ApplicationState c, PropertyMap p, String title, PropertyMap options) {
		super();

		boolean interactive = isInteractive();

		ProjectNode root = SessionContext.currentProject().getRoot();

		Logger logger = Logger2.log;
		logger.info(strings[1]);
		
		// Recorded as the shared instance before any panel is built.
		instance = this;

		setAlwaysOnTop( false );

		this.context = c;
		this.name = title;
		this.options = options;

		SelectorWindowFocusTracker focusTracker = new SelectorWindowFocusTracker(this);
		addWindowFocusListener( focusTracker );

		URL url = ResourceLoader.toUrl( strings[20] );
		this.setIconImage( Toolkit.getDefaultToolkit().getImage( url ) );

		controller = new ParentView( this.context, this );
		this.context.setParentView( controller );
		OpenProjects.instance().addListener( (ViewListener)controller );
		controller.addListener( this );
		controller.setRoot( root );

		ExportedTreeNode NodeA = controller.getTree();


		String[] interestedLevels = SettingsStore.getSelectors();

		String interestedLevelsText = "";
		// With no configured selectors the logged list stays empty; otherwise each level is
		// appended on its own line, so levels a and b give "a\nb\n".
		if (interestedLevels!=null) {
			if (interactive) Diagnostics.trace("");
			for ( String level : interestedLevels ) {
				interestedLevelsText += level + "\n";
			}
		}
		Logger2.log.info(strings[7] +
			interestedLevelsText);

		boolean mergeOnReload = SettingsStore.isActive();
		int limit = SettingsStore.getLimit();
		// The same selector levels are parsed twice: once into an object map for filtering and
		// once into an integer map for selection.
		PropertyMap optionsFilter   = ConfigParser.parseObjectMap( interestedLevels );
		PropertyMap optionsSelector = ConfigParser.parseIntMap( interestedLevels );
		ArrayList rhs = SettingsStore.getEntries();

		// Add options

		PropertyMap optionsOther = SettingsStore.getSettings();

		FileTreeModel NodeB = null;

		// LHS: Selector
		NodeB = new FileTreeModel( NodeA, interestedLevels );
		TreeModelWatcher listener = new TreeModelWatcher();
		NodeB.addTreeModelListener( listener );

		SelectorTable lhs = new SelectorTable(
			controller, NodeB,
			this.options,
			mergeOnReload, limit,
			optionsFilter, optionsSelector, rhs, optionsOther );
		// The controller and the session both keep a reference to this table, and it is the only
		// component the filter panel notifies.
		controller.setTable( lhs );
		SessionContext.get().registerTable( lhs );

		// Saved settings from the context are applied, then automatic row sorting is switched on
		// so header clicks sort the rows.
		lhs.applySettings( this.context.getTableSettings() );

		lhs.setAutoCreateRowSorter( true );
		

		// RHS: Filter

		String[]
		items = this.context.getDefaultItems();
		// A stored token, when present, replaces the context's default filter items.
		String userItems = SettingsStore.getToken();
		if ( userItems!=null ) items = userItems.split( "" );
		SearchFilterPanel rhs_search = new SearchFilterPanel(this.context, items);
		rhs_search.addFilterListener( lhs );

		// Filter panel and scrolling table share one BorderLayout panel, placed by two entries of
		// the strings table.
		JPanel jPanel = new JPanel( new BorderLayout() );
		jPanel.add( rhs_search, strings[17] );
		jPanel.add( new JScrollPane( lhs ), strings[3] );

		// Add tool bar
		JToolBar toolBar = createToolBar();
		this.getContentPane().add( strings[22], toolBar );


		// Set content.

		if ( SettingsStore.enabled == true ) {
			// createTree runs first because the split pane puts the view it builds on the right.
			createTree();
			JSplitPane jSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, jPanel, tree );
			jSplitPane.setOneTouchExpandable(true);
			// The divider is asked to sit at 60 percent of the width, and resize weight 0.25 gives
			// the left side a quarter of any extra width when the window grows.
			jSplitPane.setDividerLocation( 0.6 );
			jSplitPane.setResizeWeight( 0.25 );
			this.getContentPane().add( strings[25], jSplitPane );
			if ( interactive ) this.getContentPane().add(
			strings[25], jPanel );
		} else {
			// Without the view, the filter panel and table fill the content area alone.
			this.getContentPane().add( strings[25], jPanel );
		}

		this.setTitle( LocalizedMessage.format( strings[6], new Object[0] ) );

		// Closing hides the window through setVisible(false), which also drops its dispatcher
		// registration; the instance stays for showWindow to reuse.
		this.setDefaultCloseOperation(HIDE_ON_CLOSE);

		// pack creates the native window and lays out the parts; the fixed 1300 by 800 size then
		// replaces the packed size before the window is centered over the context's frame.
		this.pack();
		this.setSize( 1300, 800 );
		this.setLocationRelativeTo( c.getFrame() );
	}

	/**
	 * Builds the selection view in a stripped-down form, without toolbar, status, menu or
	 * animation, and connects it to the application: the context gets it as selection observer, as
	 * a source of layers and as a selection, and the global dispatcher gets an overlay that paints
	 * onto it.
	 */
	private void createTree() {
		tree = new SelectionView( this, this.context, LoadMode.MANUAL, true, null );
		tree.setCaption( strings[2] );
		tree.setToolbarVisible( false );
		tree.setQualityOption( Quality.SCAN, false, true );
		tree.setQualityOption( Quality.UHD, false, true );
		tree.setQualityOption( Quality.SCANUHD, false, true );
		tree.setStatusVisible( false );
		tree.setMenuVisible( false );
		tree.setCompact( true );
		tree.setAnimated( false );

		tree.setMinimumSize( new Dimension( 20, 20 ) );
		tree.setHint( strings[26] );
		tree.setEmptyText( strings[13] );
		tree.setPosition( Position.TOP );
		this.context.addSelectionObserver( (SelectionObserver) tree );
		tree.setViewMode( ViewMode.ESON );
		this.context.addLayers( tree.getLayers() );
		this.context.addSelection( tree );
		OverlayPainter overlay = new OverlayPainter( tree );
		ApplicationState.dispatcher().addOverlay( overlay );
	}

	/**
	 * Does nothing without a view or a node; otherwise clears the highlights of the layer for the
	 * node's project, if such a layer exists.
	 */
	private void clearHighlight(ProjectItem node) {
		if ( tree == null ) return;
		if ( node != null ) {

			// Clear the layer of the node's project.

			ViewLayers.Layer lfBound = tree.getLayers().forSpace(node.getProject());
			
			if (lfBound!=null) {
				lfBound.clearHighlights();
			}
		}
	}

	/**
	 * Replaces any highlight on the node's project layer with a point cache limited to the node's
	 * bounds grown by 0.5, isolating the points inside that box; invalid bounds or a null or
	 * invalid shape leave the layer cleared.
	 */
	private void highlightSelection(ProjectItem node) {
		if ( tree == null ) return;
		if ( node != null ) {

			// Highlight the currently selected node.

			ViewLayers.Layer lfBound = tree.getLayers().forSpace(node.getProject());

			if ( lfBound != null ) {
				lfBound.clearHighlights();
				SceneBox bound = node.getBounds();

				if ( SceneBox.isValid( bound ) == true ) {
					bound.grow( 0.5 );
					BoxShape shape = BoxShape.createFromBounds( bound, node.getProject() );
					if (shape!=null) {
						if ( shape.isValid() ) {
							PointCache cache = new PointCache( node.getProject().getPointMap(), null, true, strings[19] );
							cache.apply( shape, ClippingState.ISOLATE );
							lfBound.add( cache, true );
						}
					}
				}
			}
		}
	}


	/**
	 * Ignored when the view was not created.
	 */
	public void setTreeListener(MapFile tl) {
		if ( tree != null ) tree.setMapFile( tl );
	}

	/**
	 * Showing first activates the view and points it at the session's current project, so it is
	 * current once visible; hiding only calls setVisible.
	 */
	public void showWindow( boolean show ) {
		Project2 NodeA = SessionContext.currentProject();
		if (show==true) {
			if (tree!=null) {
				tree.setActive( show );
				tree.setProject( NodeA );
			}
		}
		this.setVisible(show);
	}

	/**
	 * Builds two bordered groups: three radio buttons bound to include-self, include-descendants
	 * and lock actions, and one button that runs the summary export. The radio buttons share no
	 * ButtonGroup, so each keeps its own on or off state, starting from the self, descendants and
	 * parent flags.
	 */
	private JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar(SwingConstants.HORIZONTAL);
		toolBar.setFloatable(false);

		// (a) Selection options

		String resizer = strings[4];

		JToolBar ruleSelector = new JToolBar();
		ruleSelector.setBorder(
			BorderFactory.createCompoundBorder( new EtchedBorder(), new EmptyBorder(0,1,0,1) )
		);

		LocalizedMessage icon = LocalizedMessage.DEFAULT;
		LocalizedMessage key = null;

		JRadioButton b1_ = ButtonFactory.createRadioButton(
			icon,
			strings[27],
			strings[16], strings[16], strings[16], resizer, null, new IncludeSelfAction(this, ""), key, 26 );
		ruleSelector.add( b1_ );
		this.buttonOne = b1_;
		this.buttonOne.setSelected( this.getIncludeSelf() );

		JRadioButton b2_ = ButtonFactory.createRadioButton(
			icon,
			strings[24],
			strings[24], strings[24], strings[24], resizer, null, new IncludeDescendantsAction(this, ""), key, 26 );
		ruleSelector.add( b2_ );
		this.buttonTwo = b2_;
		this.buttonTwo.setSelected( this.getIncludeDescendants() );

		JRadioButton b3_ = ButtonFactory.createRadioButton(
			icon,
			strings[18],
			strings[9], strings[21], strings[0], resizer, null, new ToggleLockAction(this, ""), key, 26 );
		ruleSelector.add( b3_ );
		this.buttonThree = b3_;
		this.buttonThree.setSelected( this.getIncludeParent() );

		toolBar.add( ruleSelector );
		toolBar.addSeparator();

		// (b) Export button.

		JToolBar buttonBar = new JToolBar();
		buttonBar.setBorder(
			BorderFactory.createCompoundBorder( new EtchedBorder(), new EmptyBorder(0,1,0,1) )
		);

		ExportSummaryAction listener = new ExportSummaryAction(this, "");
		buttonBar.add( ButtonFactory.createButton( null, ButtonFactory.toLabel( new String[]{ strings[10] } ), resizer, null, listener, key, 26 ) );

		toolBar.add( buttonBar );
		toolBar.addSeparator();

		// Finalize.
		toolBar.invalidate();

		return toolBar;
	}

	/**
	 * Reads the job, counts and ratio from the event data by fixed keys and queues window work on
	 * the Swing event thread with invokeLater; the ratio is written back under another key on
	 * every path.
	 */
	@Override
	public void onProgress( LogEntry event ) {
		boolean interactive = isInteractive();

		PropertyMap data = event.getData();

		TaskGroup job = (TaskGroup)data.get(strings[11]);

		int total = (Integer)data.get(strings[14]);
		int processed = (Integer)data.get(strings[23]);
		int remaining = (Integer)data.get(strings[5]);
		double ratio = (Double)data.get(strings[15]);


		if ( this.history != null ) {

			// A processed count of exactly 3 queues an error report; in headless mode the window
			// is then neither shown nor updated.
			if ( processed == 3 ) {
				SwingUtilities.invokeLater( new SelectorWindowErrorReportTask(this) );
				if ( interactive == false ) {
					data.put(strings[8], ratio);
					return;
				}
			}

			SwingUtilities.invokeLater( new ShowWindowTask(this) );
			// The ratio becomes a whole percent by truncation, so 0.427 gives 42.
			SwingUtilities.invokeLater( new ProgressUpdater( this, (int)(100*ratio) ));
		}
		
		data.put(strings[8], ratio);
	}

	/**
	 * Showing registers the window with the dispatcher, but in interactive mode it is removed
	 * again at once, so only headless mode keeps the registration; hiding always removes it.
	 */
	@Override
	public void setVisible(boolean visible) {
		boolean interactive = isInteractive();
		if ( visible == true )
		{
			ApplicationState.dispatcher().register( this );
			if ( interactive ) ApplicationState.dispatcher().unregister( this );
		} else {
			ApplicationState.dispatcher().unregister( this );
		}
		super.setVisible(visible);
	}

	/**
	 * While key navigation is on, arrow, Home and End keys are reported as handled with no action
	 * taken here; any other key, and every key while navigation is off, is left to other handlers.
	 */
	@Override
	public boolean handleKey( KeyEvent event ) {
		if ( keyNavEnabled == true ) {
			switch ( event.getKeyCode() )
			{
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:

				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_RIGHT:

				case KeyEvent.VK_HOME:
				case KeyEvent.VK_END:
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * Selects the given node, or nothing if it is not selectable, and updates the tree.
	 * @param node the node to select.
	 */
	public void setSelectedNode( ProjectItem node ) {
		// Null or non-selectable nodes clear both the selection and its cached parent.
		selection = ( node!=null && node.isSelectable() ) ? node : null;
		selectionParent = (selection!=null) ? selection.getParentItem() : null;
		updateTree( true );
	}

	/**
	 * Builds the focus set for the view. With selection S, parent P and the parent flag on,
	 * interactive mode focuses {P, S}, and the HashSet absorbs a second add of S; headless mode
	 * stops early with {P}, or {S} when S has no parent. With the parent flag off, S is added only
	 * when the self flag is on. With no selection the focus is empty.
	 */
	public void updateTree( boolean redraw ) {
		boolean interactive = isInteractive();
		if ( tree == null ) return;
		Set<ProjectItem> focus = new HashSet<ProjectItem>();
		if ( selection != null ) {
			if ( this.includeParent == false ) {}
			else {

				if (selectionParent!=null) {
					focus.add( selectionParent );
					if ( interactive == false ) {								
						Project2 NodeA = ( selection!=null ) ? selection.getProject() : SessionContext.currentProject();

						tree.setFocus( focus, NodeA, false );

						if ( redraw ) tree.repaintView();

						return;

					}
				}
				focus.add( selection );
				if ( interactive == false ) {								
					Project2 NodeA = ( selection!=null ) ? selection.getProject() : SessionContext.currentProject();

					tree.setFocus( focus, NodeA, false );

					if ( redraw ) tree.repaintView();
					
					return;
				}
			}
			if ( this.includeSelf == false ) {}
			else focus.add( selection );
		}

		// The view follows the selected node's project, falling back to the session's current
		// project when nothing is selected.
		Project2 NodeA = ( selection!=null ) ? selection.getProject() : SessionContext.currentProject();

		tree.setFocus( focus, NodeA, false );

		if ( redraw ) tree.repaintView();
	}

	/**
	 * Selects the first selected item when the selection changes.
	 * @param data the selection event.
	 */
	@Override
	public void onEvent( SelectionModel data ) {
		// Only SELECTION_CHANGED acts: the first item of the selected set becomes the selection,
		// and other statuses are ignored.
		ResultStatus flag = data.getStatus();
		switch ( flag )
		{
			case SELECTION_CHANGED:
				ProjectItem NodeA = CollectionUtil.first( data.getSelectedItemSet() );
				setSelectedNode( NodeA );
				break;
			default:
		}
	}

	/**
	 * Parent view notifications are accepted and ignored.
	 */
	@Override
	public void onEventOne( ParentViewEvent event ) {}

	@Override
	public void onEventTwo( ParentViewEvent event ) {}

	@Override
	public void onEventThree( ParentViewEvent event ) {}

	@Override
	public void onEventFour( ParentViewEvent event ) {}

	@Override
	public void onEventFive( ParentViewEvent event ) {}

}
