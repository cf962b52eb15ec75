/*
 * Builds a toolbar of layout controls: a toggle that collapses or expands the side panel by
 * clicking the split pane divider's own arrow buttons, a button that resets the window layout, a
 * toggle that shows or closes the first 3D view, a display settings toggle and a quick mode
 * toggle. The constructor calls create, which adds them in that order, each behind feature,
 * licence or settings checks, so any button field may stay null. The remaining public methods,
 * reached through MainToolbarPanel, bring button selection and tooltips back in line with state
 * changed elsewhere. removeAll clears every button field, so a later create builds fresh buttons.
 */
package components.toolbars;

import app.appstate.RvAppState;

import dockingframes.DF_3DView;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import main.MySurveyAppState;
import main.MySurvey_Core;

import preferences.Quality;
import preferences.Translation;

import settings.RvGraphicalSettings;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.listeners.RvActionListener;
import util.components.listeners.RvItemListener;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Toolbar gathering the layout buttons: side panel, perspectives, 3D view, display settings and quick mode.
 */
public class LayoutToolBar extends MsToolBar
{
	private static final long serialVersionUID = 1L;

	/**
	 * create runs inside the constructor, so it relies only on what the superclass constructor has
	 * set, such as m_core, which the perspective button uses while it is being built.
	 */
	LayoutToolBar( final MySurvey_Core core, final int orientation )
	{	
		super( core, orientation );
		create();
	}

	/**
	 * Create this toolbar
	 * @return  true if created successfully
	 */
	@Override
	public final boolean create()
	{
		// The app state is signalled, with a null argument, before any button is built.
		getAppState().processChangeInApplication( RvAppState.OperationType.SET_ITEM_CREATE_MODE_CLASS, 
                                                      null );

		// An exception from any builder stops the remaining buttons from being added; buttons
		// already added stay on the toolbar and create returns false.
		try
		{
			addButtonSidePanel();
			addButtonRestorePerspective();
			addButton3D();
			addButtonParams();
			addButtonQuickMode();
			
			return true;
		} catch ( final Exception e )	{
			Rvlog.logger.debug( Rvlog.toString( e ) );
			Rvlog.logger.error( e.getLocalizedMessage() );
		}
		
		return false;
	}

	//--------------------------------------------------------------------------------------------
	// Methods managing side panel toggle button
	//--------------------------------------------------------------------------------------------
	private JToggleButton m_btnSidePanel = null;
	
	/**
	 * The toggle's item listener clicks divider child 0 when the toggle becomes selected and child
	 * 1 when it is deselected, and swaps caption and tooltip to match;
	 * splitPaneInitializeComponents treats child 0 as collapse and child 1 as expand.
	 */
	private void addButtonSidePanel(  )
	{
		// Four icon names are passed here, where the other buttons pass three.
		List<String> btnBandeauIconStates = ButtonFeatures.createIconStates( 
																			"deplier","replier","replier_B","deplier_B" );
		
		// On an ordinary screen the toggle has no caption and only a tooltip; on a touch screen
		// the caption and tooltip share one text.
		RvTranslation caption = RvTranslation.EMPTY;
		RvTranslation tooltip = new RvTranslation( "MySurvey_Core.ttc.collapseLateralPanel" );
				
		if ( Feature.TOUCH_SCREEN.isAvailable() )
		{
			caption =  new RvTranslation( "MySurvey_Core.ttc.collapseLateralPanelTouchScreen" );
			tooltip =  caption;
		}
		
		// Final copies let the anonymous listener restore the unselected caption and tooltip each
		// time the toggle is deselected.
		final RvTranslation unselectedcaption = caption;
		final RvTranslation unselectedtooltip = tooltip;
		    m_btnSidePanel = ButtonFeatures.createRadioButton(
		
		    unselectedcaption, 
		
		    btnBandeauIconStates, 
		
		    getPathIcons(), 
		
		    "", 
		
		    null, 
		
		    unselectedtooltip, 
		
		    getCurrentIconSize() 
		
		    );
		
		if ( Feature.TOUCH_SCREEN.isAvailable() )
		{
			m_btnSidePanel.setFont( MsToolBar.TOUCHSCREEN_BUTTON_FONT );
		}
		
		// The listener runs on both selection and deselection, so it branches on the toggle's
		// current state rather than reading the event.
		RvItemListener listener = new RvItemListener( this.getSplitPane(), "btn_bandeaulateral", m_btnSidePanel )
		{
			@Override
			public void itemStateChanged( final ItemEvent e )
            {
                try
                {
                    // Selected means the panel is being collapsed: divider child 0 is clicked and
                    // the text now offers to expand the panel again.
                    if ( m_btnSidePanel.isSelected() )
                    {
                        final BasicSplitPaneUI ui = 
                                                      (BasicSplitPaneUI) getSplitPane().getUI();
                        // A failed cast or missing child is caught below and only logged, leaving
                        // the toggle in its new state with the divider unchanged.
                        final JButton oneClick = 
                                                   (JButton)ui.getDivider().getComponent( 0 );

                        RvTranslation caption = RvTranslation.EMPTY;
                        RvTranslation tooltip = new RvTranslation( "MySurvey_Core.ttc.expandLateralPanel" );

                        if ( Feature.TOUCH_SCREEN.isAvailable() )
                        {
                            caption = 
                                      new RvTranslation( "MySurvey_Core.ttc.expandLateralPanelTouchScreen" );
                            tooltip = caption;
                        }

                        m_btnSidePanel.setText( caption.toString() );
                        m_btnSidePanel.setToolTipText( tooltip.toString() );

                        // doClick also fires the listeners that splitPaneInitializeComponents
                        // attached to this divider button; they set the toggle's selection to the
                        // value it already has, so no second item event occurs.
                        oneClick.doClick();
                    } else
                    {
                        final BasicSplitPaneUI ui = 
                                                      (BasicSplitPaneUI) getSplitPane().getUI();
                        final JButton oneClick = 
                                                   (JButton)ui.getDivider().getComponent( 1 );

                        m_btnSidePanel.setText( unselectedcaption.toString() );
                        m_btnSidePanel.setToolTipText( unselectedtooltip.toString() );

                        oneClick.doClick();
                    }
                } catch ( final Exception e1 )
                {
                    // Only the message is logged, without the stack trace.
                    Rvlog.logger.error( e1.getLocalizedMessage() );
                }
            }
		};
		
		m_btnSidePanel.addItemListener( listener );

		this.add( m_btnSidePanel );
	}
	
	//--------------------------------------------------------------------------------------------
	// Methods managing perspective restore button
	//--------------------------------------------------------------------------------------------
	private JButton m_btnPerspectives = null;

    /**
     * The button has no toggle state: each press asks the core to reset the window layout. On
     * touch screens it gets a caption and the larger touch screen font.
     */
    private void addButtonRestorePerspective()
    {
        RvTranslation caption = RvTranslation.EMPTY;
        RvTranslation tooltip = new RvTranslation( "MySurvey_Core.ttc.restoreLayout" );
        
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            caption = new RvTranslation( "MySurvey_Core.ttc.restoreLayoutTouchScreen" );
            tooltip =  caption;
        }
        
        final List<String> btnPerspectivesIconStates = 
                                                         ButtonFeatures.createIconStates( "perspectives.png", "perspectives_O", "perspectives_B" );
        
        m_btnPerspectives = ButtonFeatures.createButton(
        
                caption, 
        
                btnPerspectivesIconStates, 
        
                getPathIcons(), 
        
                "", 
        
                null, 
        
                tooltip, 
        
                getCurrentIconSize() 
        
                );
        
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            m_btnPerspectives.setFont( MsToolBar.TOUCHSCREEN_BUTTON_FONT );
        }
        
        m_btnPerspectives.addActionListener( new RvActionListener( m_core.getFrame(), "perspectives", m_btnPerspectives )
        {
            @Override
            public void actionPerformed( final ActionEvent e )
            {
                m_core.resetWindowsLayout();  
            }
        } );
        
        this.add( m_btnPerspectives );
    }

	//--------------------------------------------------------------------------------------------
	// Methods managing 3D view button
	//--------------------------------------------------------------------------------------------
    private JToggleButton m_btnView3D    = null;

    /**
     * The core's synchronize call runs whenever the 3D feature is available, even when no button
     * could be built.
     */
    private void addButton3D()
    {
        // The button is built only once and reused when the toolbar is rebuilt; on touch screens,
        // without a menu bar, it is the way to the 3D view.
        if ( Feature.view3D.isAvailable() )
        {
            if ( m_btnView3D == null )
            {
                createButton3DView();
            }

            // createButton3DView leaves the field null when no 3D view exists; no button is
            // added in that case.
            if ( m_btnView3D != null )
            {
                this.add( m_btnView3D );
            }
            // Synchronize with main frontend Status
            m_core.synchronizeButton3DViewStatus( m_core.getMainFrontend() );
        }
    }
    
    //--------------------------------------------------------------------------------------------
    // Methods managing params button
    //--------------------------------------------------------------------------------------------
    private JToggleButton m_btnParams    = null;

    /**
     * On touch screens nothing is built. Otherwise the toggle is always built, but it is wired and
     * added only when enableDisplayParamButton allows, so m_btnParams can hold a button that is
     * not on the toolbar and that updateDisplayParametersButton still updates.
     */
    private void addButtonParams()
    {
        if ( Feature.TOUCH_SCREEN.isAvailable() )
        {
            return;
        }
        
        final List<String> btnParamsIconStates = 
                                                   ButtonFeatures.createIconStates( "params.png", "params_O", "params_B" );
        
        m_btnParams = ButtonFeatures.createRadioButton(
        
                RvTranslation.EMPTY, 
        
                btnParamsIconStates, 
        
                getPathIcons(), 
        
                "", 
        
                null, 
        
                new RvTranslation( "MySurvey_Core.ttc.displaySettings" ), 
        
                getCurrentIconSize() 
        
                );
        
        if ( enableDisplayParamButton() )
        {
            // A click flips the toggle, but the core decides whether the dialog exists;
            // updateDisplayParametersButton later sets the selection from whether the dialog has
            // been created.
            m_btnParams.addActionListener( ( e ) -> { m_core.toggleDisplayParamsDialog(); } );
            
            this.add( m_btnParams );
        }
    }
    
    //--------------------------------------------------------------------------------------------
    // Methods managing quick mode button
    //--------------------------------------------------------------------------------------------
    /**
     * 
     * @return true or false according to the features allowed on a given context and different from touch screen
     */
    private boolean canDisplayQuickButton()
    {
        // With a DISTRIB licence outside editor mode, MSCREATOR no longer hides the button; only
        // TOUCH_SCREEN or SMART_ONLY do. Example: DISTRIB, editor mode off, only MSCREATOR
        // available gives true, while the same features under another licence give false.
        if ( RvFunctionManager.get_LicencedVersion().equals( LicenceVersion.DISTRIB ) && 
                ! m_core.appState().getEditorMode() )
        {
            return Feature.noneAvailable( Feature.TOUCH_SCREEN, Feature.SMART_ONLY );
        } else
        {
            return Feature.noneAvailable( Feature.TOUCH_SCREEN, Feature.MSCREATOR, Feature.SMART_ONLY );
        }
    } 
    
    /**
     * Stays null when canDisplayQuickButton refuses, which updateQuickButton checks for.
     */
    private JToggleButton m_btnQuickMode = null;
    
    /**
     * The button is built whenever canDisplayQuickButton allows it. It is wired and added only
     * when ALLOW_QUICK_MODE is set. Its caption is null rather than RvTranslation.EMPTY.
     */
    private void addButtonQuickMode()
    {
        if ( canDisplayQuickButton() )
        {
            RvTranslation btnTooltip = new RvTranslation( "MySurvey_Core.ttc.quickMode" );

            final List<String> btnParamsIconStates = 
                                                       ButtonFeatures.createIconStates( "quickMode.png", "quickMode_O.png", "quickMode_B.png" );

            m_btnQuickMode = ButtonFeatures.createRadioButton(

                    null, 

                    btnParamsIconStates, 

                    getPathIcons(), 

                    "", 

                    null, 

                    btnTooltip, 

                    getCurrentIconSize()

                    );
            if( RvGraphicalSettings.ALLOW_QUICK_MODE )
            {
                m_btnQuickMode.addActionListener( ( e ) -> { m_core.appState().toggleQuickmode(); } );
                this.add( m_btnQuickMode );
            }
        }
    } 
    
    /**
     * Copies the app state's quick button flag into the toggle. MainToolbarPanel.updateButtons
     * calls this after every update, so the toggle follows quick mode changes made elsewhere.
     */
    public void updateQuickButton()
    {
        if ( m_btnQuickMode != null )
        {
            m_btnQuickMode.setSelected( getAppState().getQuickButtonStateChanged() );
        }
    }
    
    @Override
	public void removeAll()
	{
		// The fields are nulled after the children are removed, so the null guards in the update
		// methods skip the old buttons until create builds new ones.
		super.removeAll();
		
		m_btnSidePanel = null;
		m_btnCollapseButton = null;
		m_btnExpandButton = null;
		m_btnPerspectives = null;
		m_btnView3D = null;
		m_btnParams = null;
		m_btnQuickMode = null;
	}
    
    /**
     * True only when the DISPLAY_DISPLAYPARAM_ICON setting is on and the screen is not a touch
     * screen; this repeats the touch check that addButtonParams has already made.
     */
    private boolean enableDisplayParamButton()
    {
        if ( RvGraphicalSettings.DISPLAY_DISPLAYPARAM_ICON && !Feature.TOUCH_SCREEN.isAvailable() )
        {
            return true;
        }
        
        return false;
    }
	
	/**
	 * Returns null when the toggle was never built and after removeAll.
	 */
	@Deprecated
	public JToggleButton getButtonParams()
	{
		return m_btnParams;
	}
	
    //--------------------------------------------------------------------------------------------
    // Methods managing collapse in/out buttons
    //--------------------------------------------------------------------------------------------
    @Deprecated
    private JButton m_btnCollapseButton = null;
    /**
     * Both divider button fields are set by splitPaneInitializeComponents and cleared by
     * removeAll.
     */
    @Deprecated
    private JButton m_btnExpandButton   = null;

    /**
     * Set up the collapse and expand buttons of the split pane divider
     */
    public void splitPaneInitializeComponents()
    {
        // Must run after create, because the listeners below use m_btnSidePanel, and after the
        // split pane UI has built its divider with at least two button children.
        final BasicSplitPaneUI ui = (BasicSplitPaneUI) getSplitPane().getUI();
        m_btnCollapseButton = (JButton) ui.getDivider().getComponent( 0 );
        m_btnCollapseButton.setVisible( true );
        m_btnCollapseButton.setToolTipText( Translation.getString( "MySurvey_Core.ttc.collapseLateralPanel" ) );
        // Selecting the side toggle fires its item listener, which calls doClick on this same
        // divider button; the nested click re-enters this listener, finds the toggle already
        // selected and raises no further item event.
        m_btnCollapseButton.addActionListener(new RvActionListener( m_core.getFrame(), "perspectives", m_btnCollapseButton )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    m_btnSidePanel.setSelected( true );
                    // Only one of the two divider arrows is visible at a time.
                    m_btnCollapseButton.setVisible( false );
                    m_btnExpandButton.setVisible( true );
                }
            } );

        m_btnCollapseButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseEntered( final MouseEvent event )
            {
                // Hovering the collapse arrow shows the side toggle's rollover icon. Leaving it
                // sets the toggle's disabled icon, not its original icon.
                m_btnSidePanel.setIcon( m_btnSidePanel.getRolloverIcon() );
            }

            @Override
            public void mouseExited( final MouseEvent event )
            {
                m_btnSidePanel.setIcon( m_btnSidePanel.getDisabledIcon() );
            }
        } );

        // Starts hidden while the collapse arrow is shown.
        m_btnExpandButton = (JButton) ui.getDivider().getComponent( 1 );
        m_btnExpandButton.setVisible( false );
        m_btnExpandButton.setToolTipText( Translation.getString( "MySurvey_Core.ttc.expandLateralPanel" ) );
        m_btnExpandButton.addActionListener(new RvActionListener( m_core.getFrame(), "perspectives", m_btnExpandButton )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    m_btnSidePanel.setSelected( false );
                    m_btnCollapseButton.setVisible( true );
                    m_btnExpandButton.setVisible( false );
                }
            });

        m_btnExpandButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseEntered( final MouseEvent event )
            {
                // Does the same with the selected icon pair, which the side toggle shows while it
                // is selected.
                m_btnSidePanel.setSelectedIcon( m_btnSidePanel.getRolloverSelectedIcon() );
            }

            @Override
            public void mouseExited( final MouseEvent event )
            {
                m_btnSidePanel.setSelectedIcon( m_btnSidePanel.getDisabledSelectedIcon() );
            }
        } );
    }
    
    
    /**
     * Create the button toggling the main 3D view, if any 3D view exists
     */
    public void createButton3DView()
    {
        // The field is reset first, so a missing 3D view or a failed build leaves it null;
        // addButton3D, setBtnView3DSelected and applyLicenseFeatures treat null as no button. This
        // method only builds the button; addButton3D adds it to the toolbar.
        m_btnView3D = null;
        if ( RvUtil.isNullOrEmpty( m_core.getViews3D() ) )
        {
            return;
        }
        
        // Only the first 3D view is bound to the button.
        final DF_3DView mainView3D = m_core.getView3D( 0 ); 
        final List<String> btn3DViewIconStates = 
                                                   ButtonFeatures.createIconStates( "Vue3D.png", "Vue3D_O.png", "Vue3D_B.png" );
        // When the allowable octree quality is VERY_LOW, the initial tooltip is "Lacking Hardware"
        // instead of the show text.
        final RvTranslation trTooltip = new RvTranslation( getAppState().allowableOctreeQuality() == Quality.VERY_LOW ? 
                                                               "Lacking Hardware" : "DF_3DView.ttc.Show3Dview" );
        m_btnView3D = ButtonFeatures.createRadioButton( 
        
                RvTranslation.EMPTY, 
        
                btn3DViewIconStates, 
        
                getPathIcons(), 
        
                "", 
        
                null, 
        
                trTooltip, 
        
                getCurrentIconSize() 
        
                );
        
        if ( m_btnView3D == null )
        {
            return;
        }
        
        // Starts selected when the view currently has a dock parent.
        m_btnView3D.setSelected( mainView3D.getDockParent() != null );
        
        // The click has already flipped the selection when this runs. Selected shows the view and
        // offers hide; deselected offers show and then closes the view.
        m_btnView3D.addActionListener( ( l ) ->
        {
            if ( m_btnView3D.isSelected() )
            {
                mainView3D.doShow();
                m_btnView3D.setToolTipText( Translation.getString( "DF_3DView.ttc.Hide3Dview" ) );
            } else
            {
                m_btnView3D.setToolTipText( Translation.getString( "DF_3DView.ttc.Show3Dview" ) );
                mainView3D.doClose();
            }
        } );
    }
    
    /**
     * 
     * @param isNowShown true if the 3D view is now shown
     */
    public void setBtnView3DSelected( final boolean isNowShown )
    {
        // The button may be absent: no 3D view, the feature is off, or removeAll has run.
        if ( m_btnView3D != null )
        {
            m_btnView3D.setSelected( isNowShown );
        }
    }
    
    public void updateDisplayParametersButton()
    {
        // The core is taken from the current app state, not from m_core. Nothing happens when
        // either the button or the current state is missing.
        if ( m_btnParams != null && MySurveyAppState.getCurrent() != null )
        {
            MySurvey_Core core =  MySurveyAppState.getCurrent().getCore();
            // The selection follows whether the dialog has been created, and the tooltip then
            // offers hide or show to match.
            m_btnParams.setSelected( core.isDisplayParamDialogCreated() );
           
            if ( m_btnParams.isSelected() )
            {
                m_btnParams.setToolTipText( RvTranslation.getString( "MySurvey_Core.ttc.hideDisplaySettings" ) );
            }
            else
            {
                m_btnParams.setToolTipText( RvTranslation.getString( "MySurvey_Core.ttc.displaySettings" ) );
            }
        }
    }
    
    public void splitPaneTogglePosition()
    {
        // Requires the side toggle to exist. setSelected fires its item listener at once, which
        // clicks the divider and sets caption and tooltip; the tooltip set below then replaces the
        // listener's. Example: unselected becomes selected, divider child 0 is clicked, the
        // tooltip is set to the expand text, and true is passed on.
        m_btnSidePanel.setSelected( !m_btnSidePanel.isSelected() );
        boolean expand = m_btnSidePanel.isSelected();
        if ( expand )
        {
            m_btnSidePanel.setToolTipText( Translation.getString( "MySurvey_Core.ttc.expandLateralPanel" ) );
        }
        else
        {
            m_btnSidePanel.setToolTipText( Translation.getString( "MySurvey_Core.ttc.collapseLateralPanel" ) );
        }
        // Update the split pane position, icons and such
        splitPaneUpdatePosition( expand ); 
    }
    
    /**
     * 
     * @param isExpanded true if the lateral bar is expanded
     */
    private void splitPaneUpdatePosition( final boolean isExpanded )
    {
        // update window layout
        m_core.updateViewItemLateralBar( isExpanded );
    }
    
    @Override
    public boolean applyLicenseFeatures()
    {
        // bOctree is false at VERY_LOW quality, the same threshold that picks the "Lacking
        // Hardware" tooltip. Only the 3D button is affected, and the method always reports true.
        final boolean bOctree = getAppState().allowableOctreeQuality() != Quality.VERY_LOW;
        
        if ( m_btnView3D != null )
        {
            applyFeatureOnComponent( m_btnView3D, getAppState().canDisplay3DPanel(), bOctree );
        }
        
		return true;
    }
}
