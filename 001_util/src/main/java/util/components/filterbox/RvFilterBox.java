/*
 * A search-bar panel that turns typed text into a chain of OR-linked boolean conditions, one per
 * checked field, and sends it to the registered RvStructureFilterListener objects. The constructor
 * parses descriptor strings into one configuration manager per field. initialize then builds the
 * text field, the search, options and cancel buttons, and a hidden row of checkboxes, and stores
 * each checkbox back into its field's manager. Enter, the search button or a checkbox toggle call
 * doSearch. doSearch either dispatches structureFilterModified with the condition tree, or, for
 * blank or placeholder text, calls cancelSearch, which dispatches structureFilterRemoved. Focus
 * and key handlers switch the application state between ignoring and managing application key
 * events.
 */
package util.components.filterbox;

import app.appstate.RvAppState;

import decision.RvBooleCondition;
import decision.RvBooleNode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;

import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvFilterBox extends JPanel
{
    private static final Font DEFAULT_FONT          = new Font(   "Tahoma", Font.PLAIN, 11);
    /**
     * These keys name the items in each field's RvConfigurationManager; CHECKBOX is filled in by
     * initializeFilterOptions, the others by toFilterConditionManagerList.
     */
    private static final String HEADER              = "HEADER";
    private static final String FIELDNAME           = "FIELDNAME";
    private static final String OPERATOR            = "OPERATOR";
    private static final String VALUETYPE           = "VALUETYPE";
    private static final String CHECKBOX            = "CHECKBOX";
    private static final String ICONS_DIALOG_PATH   = "icons/dialogues/";
    private RvAppState            m_appState;

    private JButton               btn_cancelSearch;
    private JButton               btn_search;


    private JToggleButton         optionsButton;
    private JTextField            researchTextField;

    // filter box related variables
    private String                searchTextField_defaultText     = RvTranslation.getString("RvFilterBox.ttc.filtre");
    /**
     * Holds the background from before the field gained focus, so focusLost can restore it.
     */
    private Color                 previousBackColor               = null;
    private Color                 unselectedForeColor             = Color.GRAY;
    private Color                 activeForeColor                 = Color.BLUE;
    /**
     * While true, doSearch skips the styling, Escape binding and cancel enabling; cancelSearch
     * sets it back to false.
     */
    private boolean               isFiltered                      = false;
    private ArrayList<RvConfigurationManager> m_filterConditionManager   = null;
    private final EventListenerList m_listeners                        = new EventListenerList();
    /**
     * Null or empty means every field's checkbox starts selected.
     */
    private String[]    defaultFilterNames = null;

    /**
     * Adds a listener on the filtering criteria to the list
     *
     * @param _listener : the structure filter listener
     */
    public void addListener( RvStructureFilterListener _listener )
    {
        // Matching is by identity, so adding the same listener twice leaves one registration.
        final RvStructureFilterListener[] lst = m_listeners.getListeners( RvStructureFilterListener.class );
        for( int i = 0; i < lst.length; ++i )
        {
            if( lst[i] == _listener )
            {
                return;
            }
        }
        m_listeners.add( RvStructureFilterListener.class, _listener );
    }

    /**
     * Removes a listener on the filtering criteria from the list
     *
     * @param _listener : the structure filter listener
     */
    public void removeListener( RvStructureFilterListener _listener )
    {
        m_listeners.remove( RvStructureFilterListener.class, _listener );
    }

    /**
     * Gets the listeners on the filtering criteria
     *
     * @return the listeners on the filtering criteria
     */
    public RvStructureFilterListener[] getListeners()
    {
        // EventListenerList returns a new array, so listeners added or removed during a dispatch
        // do not change the loop that is running.
        return m_listeners.getListeners( RvStructureFilterListener.class );
    }

    private void registerEscapeKey()
    {
        final KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // WHEN_IN_FOCUSED_WINDOW fires on Escape anywhere in the focused window, not only in the
        // text field; it is bound only while a filter is active.
        registerKeyboardAction( escapeKeyActionListener, stroke, WHEN_IN_FOCUSED_WINDOW );
    }

    private void unregisterEscapeKey()
    {
        final KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        unregisterKeyboardAction( stroke );
    }

    public RvFilterBox(RvAppState appState, @NotNull String[] filterConditions)
    {
      // A null selection makes every field checked by default.
      this(appState,filterConditions,null);
    }
    /**
     * Constructs an instance
     *
     * @param appState a pointer to the main application state
     * @param filterConditions : the search criteria
     * @param selectedfilterconditions : the field names selected by default
     */
    public RvFilterBox(RvAppState appState, @NotNull String[] filterConditions, String[] selectedfilterconditions)
    {
        m_appState = appState;
        // Must run before initialize, because initializeFilterOptions builds one checkbox per
        // entry of this list.
        m_filterConditionManager = toFilterConditionManagerList( filterConditions );
        defaultFilterNames = selectedfilterconditions;
        initialize();
    }

    // tag ='field', 'header', 'operator','valueType'
    /** Create a filter condition list out of strings, each in the format "field:NAME,header:NAME,operator:VALUE,valueType:VALUE" */
    private static ArrayList<RvConfigurationManager> toFilterConditionManagerList(@NotNull String[] filterConditions)
    {
        ArrayList<RvConfigurationManager> filterConditionManagerLst = new ArrayList<RvConfigurationManager>();

        for (int i = 0; i < filterConditions.length; i++)
        {
            String[] tmpSplit = filterConditions[i].trim().split(",");
            RvConfigurationManager filterCond = new RvConfigurationManager();

            for (int j = 0; j < tmpSplit.length; j++)
            {
                String[] tmpSplit2 = tmpSplit[j].trim().split(":");
                // Parts that do not split into exactly two pieces are skipped silently. "field:"
                // splits to one piece, since trailing empties are dropped, and "a:b:c" splits to
                // three.
                if (tmpSplit2.length == 2)
                {
                    String tag = tmpSplit2[0].trim();
                    String val = tmpSplit2[1].trim(); // remove any space character
                    switch (tag) {
                    case "field":
                        filterCond.setConfigurationItem(FIELDNAME, val);
                        break;
                    case "operator":
                        filterCond.setConfigurationItem(OPERATOR, RvBooleCondition.toOperator(val));
                        break;
                    case "header":
                        String translatedString = RvTranslation.getString("RvTreeTable.header."+val);
                        // A translation beginning with "!" is treated as not found, and the raw
                        // header value is shown instead.
                        if( translatedString.startsWith("!"))
                          translatedString = val;
                        filterCond.setConfigurationItem( HEADER, translatedString );
                        break;
                    case "valueType":
                        filterCond.setConfigurationItem(VALUETYPE, RvBooleCondition.toValueType(val));
                        break;
                    default:
                        Rvlog.logger.warn("Following tag value not handled : {}", tag);
                        break;
                    }
                }
            }
            filterConditionManagerLst.add(filterCond);
        }
        return filterConditionManagerLst;
    }

    private void initialize()
    {
        // Row one holds the search bar and row two the checkbox panel added by
        // initializeFilterOptions.
        setLayout( new MigLayout( "ins 0", "[grow]", "[26.00,top][]" ) );

        final JPanel mainPanel = new JPanel();
        add( mainPanel, "hidemode 3,cell 0 0,growx,aligny top" );
        mainPanel.setLayout( new MigLayout( "ins 2", "[grow][23px:n,fill][fill]", "[]" ) );

        initializeSearchField( mainPanel );

        // Besides the toggle button, this adds the checkbox panel to the second row of this panel
        // and reads m_filterConditionManager.
        initializeFilterOptions( mainPanel );
        initializeSearchButton( mainPanel );
        initializeCancelButton( mainPanel );
    }

    private void initializeSearchField( JPanel _mainPanel )
    {
        researchTextField = new JTextField();
        researchTextField.setFont( DEFAULT_FONT );
        researchTextField.setText( searchTextField_defaultText );
        researchTextField.setToolTipText( RvTranslation.getString( "RvFilterBox.ttc.filtreTooltip" ) );
        researchTextField.setForeground( unselectedForeColor );
        _mainPanel.add( researchTextField, "flowx,cell 0 0,grow" );
        researchTextField.setColumns( 10 );

        researchTextField.addFocusListener( createFocusListener() );

        researchTextField.addKeyListener( new KeyAdapter()
        {
            @Override public void keyPressed( KeyEvent _e )
            {
                // Clear the default text when the user starts typing
                if( researchTextField.getText()
                .equals( searchTextField_defaultText ) )
                {
                    // keyPressed comes before the typed character is inserted, so clearing here
                    // stops the first keystroke being appended to the placeholder.
                    researchTextField.setText( "" );
                }
                if( m_appState != null )
                {
                    // Called on every key press, so application shortcuts stay off while typing;
                    // focusLost turns them back on.
                    m_appState.ignoreApplicationKeyEvents();
                }
            }

            @Override public void keyReleased( KeyEvent _e )
            {
                // After a Ctrl+V release, surrounding whitespace is trimmed from the pasted text.
                if( _e.getKeyCode() != KeyEvent.VK_ESCAPE
                && _e.isControlDown() && _e.getKeyCode() == KeyEvent.VK_V )
                {
                    researchTextField.setText( researchTextField.getText()
                    .trim() );
                }
                // Enter runs the search on release; with blank text this removes the filter
                // instead.
                if( _e.getKeyCode() == KeyEvent.VK_ENTER )
                {
                    doSearch();
                }
            }

            @Override public void keyTyped( KeyEvent _e )
            {
            }
        } );
    }

    private FocusAdapter createFocusListener()
    {
        return new FocusAdapter()
        {
            // When gaining focus
            @Override public void focusGained( FocusEvent _e )
            {
                // Set the color
                previousBackColor = researchTextField.getBackground();
                // The background is saved before it is changed, so focusLost restores the
                // pre-focus color.
                researchTextField.setBackground( Rv_DefaultColors.selectedColor );

                // Clear the default text when the field gets the focus
                if( researchTextField.getText()
                .equals( searchTextField_defaultText ) )
                {
                    researchTextField.setText( "" );
                }
                // disable application key listener
                // intercept application key events
                if( m_appState != null )
                {
                    m_appState.ignoreApplicationKeyEvents();
                }
            }

            // When losing focus
            @Override public void focusLost( FocusEvent _e )
            {
                if( researchTextField.getText()
                .equals( "" ) )
                {
                    // An empty field gets the placeholder back when focus leaves.
                    researchTextField.setText( searchTextField_defaultText );
                }

                researchTextField.setBackground( previousBackColor );

                // enable application key listener
                if( m_appState != null )
                {
                    m_appState.manageApplicationKeyEvents();
                }
            }
        };
    }

    private void initializeSearchButton( JPanel _mainPanel )
    {
        btn_search = new JButton();
        btn_search.setFocusPainted( false );
        btn_search.setIcon( RvIconHelper.setImageIcon( ICONS_DIALOG_PATH, "search.png", 12 ) );
        btn_search.setToolTipText( RvTranslation.getString( "RvFilterBox.ttc.searchTooltip" ) );
        btn_search.setEnabled(true);
        // Same effect as pressing Enter in the field.
        btn_search.addActionListener( e -> doSearch() );

        _mainPanel.add( btn_search, "cell 1 0,grow" );
    }

    private void initializeCancelButton( JPanel _mainPanel )
    {
        btn_cancelSearch = new JButton();
        btn_cancelSearch.setFocusPainted( false );
        btn_cancelSearch.setIcon( RvIconHelper.setImageIcon( ICONS_DIALOG_PATH, "check_cancel.png", 12 ) );
        btn_cancelSearch.setToolTipText( RvTranslation.getString( "RvFilterBox.ttc.cancelTooltip" ) );
        // Stays disabled until doSearch starts a filter, and cancelSearch disables it again.
        btn_cancelSearch.setEnabled( false );
        btn_cancelSearch.addActionListener( e ->
        {
            cancelSearch();
            researchTextField.setText( searchTextField_defaultText );
            researchTextField.setForeground( unselectedForeColor );
        } );

        _mainPanel.add( btn_cancelSearch, "cell 2 0,grow" );
    }

    private void initializeFilterOptions( JPanel _mainPanel )
    {
        final JPanel filterPanel = new JPanel();
        filterPanel.setBorder( null );
        // Hidden until the options toggle is selected; hidemode 3 makes the hidden panel take no
        // space.
        filterPanel.setVisible( false );
        filterPanel.setLayout( new MigLayout( "", "[67px][112.00px][]", "[23px]" ) );
        add( filterPanel, "hidemode 3,cell 0 1,grow" );

        String header;
        String fieldname;
        // One checkbox per parsed condition, placed in parse order with column index ctr.
        final JCheckBox[] checkBoxes = new JCheckBox[m_filterConditionManager.size()];

        int ctr = 0;
        for ( var mgr: m_filterConditionManager)
        {
            header = (String) mgr.getConfigurationItem(HEADER);
            fieldname = (String) mgr.getConfigurationItem(FIELDNAME);
            checkBoxes[ctr] = new JCheckBox( header);
            // Storing the checkbox in the field's manager is how doSearchOnData finds which fields
            // are checked.
            mgr.setConfigurationItem(CHECKBOX,checkBoxes[ctr] );
            // Toggling a field reruns the search at once; with blank or placeholder text this
            // cancels the filter.
            checkBoxes[ctr].addActionListener( e -> doSearch() );
            // setSelected fires no ActionEvent, so building the boxes starts no search.
            checkBoxes[ctr].setSelected( isDefaultField( fieldname ) );

            filterPanel.add( checkBoxes[ctr], "cell " + ctr + " 0,alignx left,aligny top" );
            ctr++;
        }

        optionsButton = new JToggleButton();
        optionsButton.setFocusPainted( false );
        optionsButton.setIcon( RvIconHelper.setImageIcon(ICONS_DIALOG_PATH,"config.png",12));
        optionsButton.setRolloverIcon(RvIconHelper.setImageIcon(ICONS_DIALOG_PATH,"config_orange.png",12));
        optionsButton.setSelectedIcon(RvIconHelper.setImageIcon(ICONS_DIALOG_PATH,"config_orange.png",12));
        optionsButton.setToolTipText( RvTranslation.getString( "RvFilterBox.ttc.optionTooltip" ) );
        // The toggle's selected state directly shows or hides the checkbox row.
        optionsButton.addActionListener( e -> filterPanel.setVisible( optionsButton.isSelected()));

        _mainPanel.add( optionsButton, "cell 2 0,grow" );
    }

    private boolean isDefaultField( String fieldname )
    {
        // With defaults {"NAME"} and fields NAME and TYPE, only NAME starts checked; with no
        // defaults both do.
        if( RvUtil.isNullOrEmpty(defaultFilterNames) )
        { return true; }
        else if( Arrays.asList( defaultFilterNames )
        .indexOf( fieldname ) != -1 )
        { return true; }

        return false;
    }

    /**
     * An instance field initialised before the constructor body runs, so it exists when
     * registerEscapeKey first uses it.
     */
    ActionListener escapeKeyActionListener = (e) ->
    {
        // Escape cancels only when real text is present, and always re-enables application key
        // handling.
        if( !researchTextField.getText()
        .equals( searchTextField_defaultText ) )
        {
            cancelSearch();
            researchTextField.setText( searchTextField_defaultText );
        }
        // enable application key listener
        if( m_appState != null )
        {
            m_appState.manageApplicationKeyEvents();
        }
    };
    /**
     * Used by enableFiltering to decide whether the cancel button should come back on.
     */
    private boolean hasSearchText()
    {
        if( !researchTextField.getText()
        .isBlank()
        && !researchTextField.getText()
        .equals( searchTextField_defaultText ) )
        { return true; }
        return false;
    }
    private void doSearch()
    {
        if( !researchTextField.getText()
        .equals( searchTextField_defaultText )
        && !researchTextField.getText()
        .isBlank() )
        {
            // The trimmed text becomes the value of every condition built for the checked fields.
            doSearchOnData( researchTextField.getText()
            .trim() );
            // A second search while filtered only re-dispatches the new tree; the styling and
            // Escape binding happen once per filter session.
            if( !isFiltered )
            {
                researchTextField.setForeground( activeForeColor );

                researchTextField.setFont( new Font( "Tahoma", Font.BOLD, 11 ) );
                isFiltered = true;
                registerEscapeKey();
                btn_cancelSearch.setEnabled( true );
            }
            if( m_appState != null )
            {
                m_appState.setApplicationDefaultCursor( null );
            }
        }
        else
        {
            // Clearing the text and pressing Enter therefore removes the filter.
            cancelSearch();
        }
    }

    public void cancelSearch()
    {
        // Listeners are notified before the UI is reset; being public, this always dispatches a
        // removal even when no filter is active.
        cancelSearchOnData();
        isFiltered = false;
        researchTextField.setText( searchTextField_defaultText );
        unregisterEscapeKey();

        btn_cancelSearch.setEnabled( false );

        // Restore text search field
        researchTextField.setForeground( unselectedForeColor );
        researchTextField.setFont( DEFAULT_FONT );

        // The default cursor is restored on both the application frame and this panel.
        final Cursor currentCursor = new Cursor( Cursor.DEFAULT_CURSOR );
        if( m_appState != null && m_appState.getApplicationFrame() != null )
        {
            m_appState.getApplicationFrame().setCursor( currentCursor );
        }
        this.setCursor( currentCursor );
    }

    private void doSearchOnData( String search )
    {
        // creates or updates filter root node
        RvBooleNode rootFilterNode = null;
        RvBooleNode currFilterNode = null;

        // update filter node according to search string
        if( !RvUtil.isNullOrEmpty(search) )
        {
            String         fieldname;
            RvBooleCondition.BooleOperator  op;
            RvBooleCondition.BooleValueType valueTupe;
            JCheckBox      cb;

            for ( var mgr: m_filterConditionManager)
            {
                fieldname = (String)mgr.getConfigurationItem(FIELDNAME);
                op   = (RvBooleCondition.BooleOperator)mgr.getConfigurationItem(OPERATOR);
                valueTupe  = (RvBooleCondition.BooleValueType)mgr.getConfigurationItem(VALUETYPE);
                cb= (JCheckBox) mgr.getConfigurationItem(CHECKBOX);
                // Entries without a stored checkbox are skipped.
                if(cb!=null)
                  if (cb.isSelected())
                  {
                    // create a new node for that field
                    final RvBooleCondition condition = new RvBooleCondition( fieldname, op, search, valueTupe );
                    final RvBooleNode node = new RvBooleNode( condition );
                    if( rootFilterNode == null )
                    {
                        rootFilterNode = node;
                        currFilterNode = rootFilterNode;
                    }
                    else
                    {
                        currFilterNode.setOperand( node, RvBooleNode.LogicalOperator.L_OR );
                        currFilterNode = node;
                    }
                  }
            }
        }
        // dispatch filter items
        final RvConfigurationManager mgr = new RvConfigurationManager();
        // Listeners read the tree under this key; it is null when no field is checked or the
        // search text is empty.
        mgr.setConfigurationItem( "CONDITION TREE", rootFilterNode );
        final RvStructureFilterEvent event = new RvStructureFilterEvent( mgr );
        for( final RvStructureFilterListener listener : getListeners() )
        {
            listener.structureFilterModified( event );
        }
    }

    private void cancelSearchOnData()
    {
        // dispatch modified filter items
        final RvStructureFilterEvent event = new RvStructureFilterEvent( null );
        for( final RvStructureFilterListener listener : getListeners() )
        {
            listener.structureFilterRemoved( event );
        }
    }

    /**
     * The cancel button comes back only if the field holds real text, whether or not a filter is
     * active.
     */
    public void enableFiltering()
    {
        researchTextField.setEditable( true );
        researchTextField.setEnabled( true );
        btn_search.setEnabled( true );
        optionsButton.setEnabled( true );
        if( hasSearchText() )
        {
            btn_cancelSearch.setEnabled( true );
        }
    }

    /**
     * Disables every control but leaves any active filter and its Escape binding in place.
     */
    public void disableFiltering()
    {
        researchTextField.setEditable( false );
        researchTextField.setEnabled( false );
        btn_search.setEnabled( false );
        optionsButton.setEnabled( false );
        btn_cancelSearch.setEnabled( false );
    }
}
