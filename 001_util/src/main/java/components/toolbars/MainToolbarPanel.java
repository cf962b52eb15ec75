/*
 * Holds the row of toolbars for the main window and forwards calls from the core to the toolbar
 * that owns each button. createToolbars clears the panel and rebuilds the toolbars in a fixed
 * order; touch screen, editor mode and feature checks decide which appear. It then picks a layout
 * and registers the information toolbar as an app state listener. Toolbars not built in the
 * current mode leave their fields null, which most forwarders guard against. removeAll does not
 * clear the fields, so a field set by an earlier build keeps its toolbar until it is reassigned.
 */
package components.toolbars;

import app.project.RvProject;

import java.awt.FlowLayout;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import properties.RvConstraints;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.RvWrapLayout;
import util.components.ButtonFeatures;
import util.logging.Rvlog;
import util.orga.Feature;

public class MainToolbarPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    public final static String ICONS_TOOLBAR_PATH  = "icons/toolbar/";
    /**
     * performItemEditButtonAction never records this view mode action name as the latest action,
     * and selectViewModeButton passes it to updateButtons.
     */
    public static final String MODE_VIEW           = "MODE_VIEW";

    /**
     * Never null: the constructor enforces this with requireNonNull.
     */
    @NotNull
    private MySurvey_Core      m_core;
    /**
     * Null until setProject is called; only the editor toolbar needs it.
     */
    @Nullable
    private RvProject          m_project;

    //--------------------------------------------------------------------------------------------
    // Toolbars - common
    //--------------------------------------------------------------------------------------------
    private ManipToolBar       m_tbDisplay       = null;

    // --------------------------------------------------------------------------------------------
    // Methods managing params button
    // --------------------------------------------------------------------------------------------
    @Deprecated
    public JToggleButton getButtonParams()
    {
        // Needs createToolbars to have run; before that m_tbLayout is null and this call throws.
        return m_tbLayout.getButtonParams();
    }

    @Nullable
    private LayoutToolBar    m_tbLayout        = null;
    @Nullable
    private ItemToolBar      m_tbItems         = null;

    /**
     * Null before the first build and on touch screens, where the items toolbar is never built.
     */
    public ItemToolBar getTbItems()
    {
        return m_tbItems;
    }

    @Nullable
    private SequentialToolbar   m_tbSequence      = null;
    @Nullable
    private ManagerToolBar      m_tbManager       = null;
    @Nullable
    private InfosToolBar        m_tbInformations  = null;

    //--------------------------------------------------------------------------------------------
    // Other methods
    //--------------------------------------------------------------------------------------------
    @Nullable
    public RvProject getProject()
    {
        return m_project;
    }

    public void setProject( @Nullable final RvProject project )
    {
        m_project = project;
    }

    public MainToolbarPanel( @NotNull final MySurvey_Core mySurveyCore )
    {
        // No toolbars exist yet; createToolbars must be called before any forwarding method that
        // lacks a null guard.
        m_core = Objects.requireNonNull( mySurveyCore );
    }

    /**
     * Rebuild all the toolbars of the panel
     */
    public void createToolbars()
    {
        // Every toolbar is built horizontal, whatever the screen kind.
        final int orientation = JToolBar.HORIZONTAL;

        // removeAll first unregisters the previous information toolbar and then drops every child,
        // so each build starts from an empty panel.
        removeAll();

        // The call order sets the order of the toolbars on the panel; each adder decides for
        // itself whether its toolbar is built.
        addToolBarManager( orientation, getProject() );
        addToolBarLayout( orientation );
        addToolBarManip( orientation );     // Coordinate translation
        addToolBarItems( orientation );
        addToolBarSequence( orientation );
        addToolBarInformations( orientation );

        addButtonQuit();

        // On touch screens, outside editor mode, exactly three children are added (the layout
        // toolbar, the information toolbar and the quit button), one for each column sized 10%,
        // 80% and 10%. Other screens use a leading wrap layout, so the toolbars wrap onto new
        // rows.
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            final RvConstraints.Mig mig = 
                              new RvConstraints.Mig( "ins 0, flowx, fill", "[10%, grow, fill, left][80%, center][10%, right]", "" );
            setLayout( mig.construct() );
        } else
        {
            final RvWrapLayout wLayout = new RvWrapLayout( FlowLayout.LEADING );
            setLayout( wLayout );
        }

        addListeners();
        // Validation runs after the layout is set, so the new children are laid out with it.
        validate();
    }

    @Override
    public void removeAll()
    {
        // Unregisters the information toolbar from the previous build; the field is still null on
        // the first call and on other screens.
        m_core.appState().removeListener( m_tbInformations );
        super.removeAll();
    }

    public void addListeners()
    {
        // Pairs with removeAll, so each build unregisters the old information toolbar before
        // registering the new one; on other screens the field is null.
        m_core.appState().addListener( m_tbInformations );
    }

    /**
     * Add the editor toolbar (editor mode only)
     * @param orientation
     * @param project
     * 
     * @return true if the toolbar was added
     */
    private boolean addToolBarManager( final int orientation, @Nullable final RvProject project )
    {
        // The editor toolbar is built only in editor mode and only with a project; a missing
        // project is logged as an error and the rest of the panel is built without it.
        if ( !m_core.appState().getEditorMode() )
        {
            return false;
        }

        if ( project == null )
        {
            Rvlog.logger.error( "Editor toolbar requires a project!" );
            return false;
        }

        m_tbManager = new ManagerToolBar( m_core, orientation, project );
        this.add( m_tbManager );

        return true;
    }
    
   /**
    * The layout toolbar is built on every screen kind and in every mode.
    */
   private boolean addToolBarLayout( final int orientation )
   {
       m_tbLayout = new LayoutToolBar( m_core, orientation );
       this.add( m_tbLayout );

       return true;
   }
    
    private boolean addToolBarManip( final int orientation )
    {
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            return false;
        }

        m_tbDisplay = new ManipToolBar( m_core, orientation );
        this.add( m_tbDisplay );

        return true;
    }

    private boolean addToolBarItems( final int orientation )
    {
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            return false;
        }
        m_tbItems = new ItemToolBar( m_core, orientation );
        this.add( m_tbItems );

        return true;
    }

    private boolean addToolBarSequence( final int orientation )
    {
        // Requires an ordinary screen, the ObjectConstruction feature and a mode other than editor
        // mode.
        if ( !Feature.TOUCH_SCREEN.isAvailable() && 
                Feature.ObjectConstruction.isAvailable() && 
                !m_core.appState().getEditorMode() )
        {
            m_tbSequence = new SequentialToolbar( m_core, orientation );
            this.add( m_tbSequence );

            return true;
        }
        return false;
    }

    private boolean addToolBarInformations( final int orientation )
    {
        // The information toolbar exists only on touch screens.
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            m_tbInformations = new InfosToolBar( m_core, orientation );
            this.add( m_tbInformations );

            return true;
        }
        return false;
    }

    /**
     * Add a button that asks to quit the program (touch screen only)
     */
    private void addButtonQuit()
    {
        if ( !Feature.TOUCH_SCREEN.isAvailable() )
        {
            return;
        }

        // Icons come from the menus folder, and the caption doubles as the tooltip.
        final List<String> iconsExit = 
                                         ButtonFeatures.createIconStates( "home_32.png" );
        final RvTranslation btnCaption = 
                                           new RvTranslation( "MySurvey_Core.ttc.quitterMySurveyPupitre" );
        final JButton btnExit = ButtonFeatures.createButton( 

                btnCaption, 

                iconsExit, 

                "icons/menus/", 

                "", 

                null, 

                btnCaption, 

                getCurrentIconSize() 

                );

        btnExit.setFont( MsToolBar.TOUCHSCREEN_BUTTON_FONT );
        // Asks the core to shut down rather than ending the program here.
        btnExit.addActionListener( ( e ) -> { m_core.askToShutdown(); } );

        this.add( btnExit );
    }

    public void enableHookPOVs( final boolean value )
    {
        // Requires the manip toolbar, which touch screens never build; unlike most forwarders,
        // there is no null guard.
        m_tbDisplay.enableHookPOVs( value );
    }

    /**
     * 
     * @return the icon size of the current main window
     */
    public int getCurrentIconSize()
    {
        return m_core.getCurrentIconSize();
    }

    /**
     * Initialize the split pane (bandeau lateral) buttons of the layout toolbar
     */
    public void splitPaneInitializeComponents()
    {
        // Call the corresponding toolbar method
        if ( m_tbLayout != null )
        {
            // Does nothing until createToolbars has built the layout toolbar.
            m_tbLayout.splitPaneInitializeComponents();
        }
    }

    /**
     * Apply the licence features on the items and layout toolbars
     */
    public void applyLicenseFeatures()
    {
        // Only the items and layout toolbars receive licence features here.
        if ( m_tbItems != null )
        {
            m_tbItems.applyLicenseFeatures();
        }
        if ( m_tbLayout != null )
        {
            m_tbLayout.applyLicenseFeatures();
        }
    }

    /**
     * 
     * @param actionName the action to reflect, or "" for the latest item action
     */
    public void updateButtons( String actionName )
    {
        // Nothing is updated while the app state does not allow a GUI.
        if ( !m_core.appState().allowsGUI() )
        {
            return;
        }

        // An empty name means reuse the items toolbar's latest action; null passes through
        // unchanged. Example: after performItemEditButtonAction("A"), updateButtons("") forwards
        // "A".
        if ( "".equals( actionName ) && m_tbItems != null )
        {
            actionName = m_tbItems.m_latestActionCommand;
        }

        if ( m_tbDisplay != null )
        {
            m_tbDisplay.updateButtons( actionName );
        }
        if ( m_tbItems != null )
        {
            m_tbItems.updateButtons( actionName );
        }
        
        if ( m_tbLayout != null )
        {
            // The quick button is refreshed on every update, whatever the action name.
            m_tbLayout.updateQuickButton();
        }
    }

    public void performItemEditButtonAction( final String actionCommand )
    {
        // Requires the items toolbar. The action is recorded after it runs, unless it is null or
        // MODE_VIEW, so performLatestAction replays the last action that was not view mode.
        m_tbItems.performItemEditButtonAction( actionCommand );

        if ( actionCommand != null && !actionCommand.equals( MODE_VIEW ) )
        {
            m_tbItems.m_latestActionCommand = actionCommand;
        }
    }

    /**
     * Enable the view mode of the item edition button
     */
    public void selectViewModeButton()
    {
        if ( m_tbItems != null )
        {
            m_tbItems.selectViewModeButton();
        }
        updateButtons( MODE_VIEW );
    }

    /**
     * Perform the latest action done on item edition
     */
    public void performLatestAction()
    {
        // The latest action is replayed only outside create mode and only when one exists; the
        // replay records it again as the latest action.
        if ( m_tbItems != null && !m_core.appState().createMode() && m_tbItems.m_latestActionCommand != null )
        {
            performItemEditButtonAction( m_tbItems.m_latestActionCommand );
        }
    }

    public JRadioButton getCoordinateTranslationButton()
    {
        // Requires the manip toolbar, which touch screens never build.
        return m_tbDisplay.getCoordinateTranslationButton();
    }
    
    //--------------------------------------------------------------------------------------------
    // Methods managing 3D view button
    //--------------------------------------------------------------------------------------------
    
    /**
     * 
     * @param isNowShown true if the 3D view is now shown
     */
    public void setBtnView3DSelected( final boolean isNowShown )
    {
        if ( m_tbLayout != null )
        {
            m_tbLayout.setBtnView3DSelected( isNowShown );
        }
    }
    
    public void createButton3DView()
    {
        if( m_tbLayout != null )
        {
            // Builds a new 3D button on the layout toolbar without adding it; addButton3D is what
            // places it on the toolbar.
            m_tbLayout.createButton3DView();
        }
    }
    
    
    public void splitPaneTogglePosition()
    {
        if( m_tbLayout != null )
        {
            // The layout toolbar's side panel toggle must exist for this to work.
            m_tbLayout.splitPaneTogglePosition();
        }
    }
    
    public void updateDisplayParametersButton()
    {
        if( m_tbLayout != null )
        {
            m_tbLayout.updateDisplayParametersButton();
        }
    }
}
