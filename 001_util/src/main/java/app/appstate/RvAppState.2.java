package app.appstate;
import algo.detection.RvDetectionListener;
import app.annotation.RvAnnotationStructure;
import app.group.RvGroupBrowser;
import app.model.RvModelBrowser;
import app.model.RvModelStructure;
import app.project.RvProjectListener;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;
import java.awt.Color;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;
import octree.RvOctreeNode;

import plugin.PluginManager;
import pov.StationType;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvGraphicalSettings;
import tuples.Points;

import util.RvStatusLabel;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.event.EventCS;
import util.event.IEventCS;
import util.gen.RvUtil;
import util.graphics.RvParamDraw2D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import view.gen.RvCanvas3D;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.gen.RvPhotoPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {
    private JTextField m_mouseCoordTfX = null;
    private JTextField m_mouseCoordTfY = null;
    private JTextField m_mouseCoordTfZ = null;
    private JTextField m_mouseCoordTfPointInfo = null;
    private JToggleButton m_CoordConstraintX = null;
    private JToggleButton m_CoordConstraintY = null;
    private JToggleButton m_CoordConstraintZ = null;
    private boolean m_bIsPointCloudFileModeCompressed = false;
    private IRvPointQualityFilter m_CurrentRequestedPointQuality = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
    private String m_userName = "";
    private RvProgressBar m_mainProgressBar = new RvProgressBar();
    private boolean m_bWireframe = false;
    private RvStatusLabel m_InformationStateLabel = null;
    private final EventListenerList m_listeners = new EventListenerList();
    private boolean m_bShowCursor3DOnStationWindows = false;
    private boolean m_bHookPOVs = false;
    private boolean m_distanceEnabled;
    private boolean m_bQuickButtonStateChanged = false;
    private boolean m_bShowStations = RvAppState.SETTING_SHOW_STATIONS;
    private boolean m_bShowStationsSCAN = RvAppState.SETTING_SHOW_SCAN;
    private boolean m_bShowStationsUHD = RvAppState.SETTING_SHOW_UHD;

    public enum FrameType {
        POV, TOP_VIEW, VIEW3D, GROUP_BROWSER, ALL, EXPLORE, UNKNOWN;
    }
	public enum ElementStatus {
		UNSELECTED, SELECTED, SELECTED_VERTEX, HOVERED
	}
	
	/**
	 * Every item's geometry is rebuilt in every panel, because wireframe changes the geometry, not
	 * just how it is drawn.
	 */
	public void setIsWireframe( boolean val ) {
		m_bWireframe = val;
		
		for( RvPanel pan : panels() ) {
			pan.canvas().recalculateAllItemGeometries();
		}
	}
	
	public boolean isPointCloudFileModeCompressed() {
		return m_bIsPointCloudFileModeCompressed;
	}
    
	public IRvPointQualityFilter getCurrentRequestedPointQuality() {
		return m_CurrentRequestedPointQuality;
	}

	
    /**
     * Fields not yet bound are skipped; point3D must not be null.
     */
    public void setMouseCoordinate(Points.Point3d point3D) {
        if (m_mouseCoordTfX != null) {
            m_mouseCoordTfX.setText(RvUtil.getStringDistance(point3D.x));
        }
        if (m_mouseCoordTfY != null) {
            m_mouseCoordTfY.setText(RvUtil.getStringDistance(point3D.y));
        }
        if (m_mouseCoordTfZ != null) {
            m_mouseCoordTfZ.setText(RvUtil.getStringDistance(point3D.z));
        }
    }


	/**
	 * A null record clears all four fields. Point info is filled only for octree-node user data,
	 * and is otherwise set empty.
	 */
	public void setMouseCoordinate(final IRvSpatialIndexingRecord record) {
		if (record == null) {
			if (m_mouseCoordTfX != null) m_mouseCoordTfX.setText("");
			if (m_mouseCoordTfY != null) m_mouseCoordTfY.setText("");
			if (m_mouseCoordTfZ != null) m_mouseCoordTfZ.setText("");
			if (m_mouseCoordTfPointInfo != null) m_mouseCoordTfPointInfo.setText("");
		} else {
			if (m_mouseCoordTfX != null) {
				m_mouseCoordTfX.setText(RvUtil.getStringDistance(record.getX()));
			}
			if (m_mouseCoordTfY != null) {
				m_mouseCoordTfY.setText(RvUtil.getStringDistance(record.getY()));
			}
			if (m_mouseCoordTfZ != null) {
				m_mouseCoordTfZ.setText(RvUtil.getStringDistance(record.getZ()));
			}
			if (m_mouseCoordTfPointInfo != null) {
				String infoStr = "";
				if (record.getUserData() instanceof RvOctreeNode) {
					infoStr += "node: " + ((RvOctreeNode) record.getUserData()).getNodeIntegerGlobalId();
				}				
				m_mouseCoordTfPointInfo.setText(infoStr);
			}
		}
	}

    public void setMouseCoordinateTextFields( final JTextField tf1, final JTextField tf2, final JTextField tf3, final JTextField tfPointInfo ) {
        m_mouseCoordTfX = tf1;
        m_mouseCoordTfY = tf2;
        m_mouseCoordTfZ = tf3;
        m_mouseCoordTfPointInfo = tfPointInfo;
    }

    public void setCoordinateConstraintButtons( JToggleButton btx, JToggleButton bty, JToggleButton btz ) {
        m_CoordConstraintX = btx;
        m_CoordConstraintY = bty;
        m_CoordConstraintZ = btz;
    }

    public JToggleButton getCoordinateConstraintButtonX() {
        return m_CoordConstraintX;
    }

    public JToggleButton getCoordinateConstraintButtonY() {
        return m_CoordConstraintY;
    }

    public JToggleButton getCoordinateConstraintButtonZ() {
        return m_CoordConstraintZ;
    }
    
	public void setInformationStateLabel( RvStatusLabel label ) {
		m_InformationStateLabel = label;
	}
	
	public RvStatusLabel InformationStateLabel() {
		return m_InformationStateLabel;
	}
	
	public void setWarningText( RvTranslation trText, int iSeconds, RvTranslation textAfterTimer ) {
		this.setWarningText(trText, iSeconds, textAfterTimer, null, null);
	}
	
	public void setWarningText( @NotNull RvTranslation trText, int iSeconds, RvTranslation textAfterTimer, Color clrFore, Color clrBack ) {
		if( m_InformationStateLabel == null ) return;
		
		m_InformationStateLabel.setWarningText(trText, iSeconds, textAfterTimer, clrFore, clrBack);
	}

	/**
	 * Returns false for null or for a listener already present (compared by identity), so each
	 * listener is notified only once per event.
	 */
	public boolean addListener( @Nullable RvAppStateListener listener) {
		if( listener == null ) return false; // prevent getting NullPointerException while listener.doStuff() is called
		
		for( RvAppStateListener l : m_listeners.getListeners(RvAppStateListener.class) ) {
			if( l == listener ) return false; // already in list: do not add it twice
		}
			
		m_listeners.add(RvAppStateListener.class, listener);	
		return true;
	}
	
	/**
	 * Always returns true for a non-null listener, even when it was never registered.
	 */
	public boolean removeListener( @Nullable RvAppStateListener listener ) {
		if( listener == null ) return false; // prevent getting NullPointerException while listener.doStuff() is called
		
		m_listeners.remove(RvAppStateListener.class, listener);
		return true;
	}
	
	public RvAppStateListener[] getListeners() {
		return m_listeners.getListeners(RvAppStateListener.class);
	}

    /** overwrite this method to be notified of when a new or opened acquisition are loaded */
    public abstract boolean whenCampaignReady( RvAcquisitionCampaign acqCampaign );

	public String currentAcquisitionKeySiteLevelPanel() {
		return m_currentAcquisitionKeySiteLevelPanel;
	}

	/**
	 * Early return: a null key is ignored when the current key is already null or "", and a
	 * non-null key is ignored when the current key is null or equal to it. Because the field
	 * starts as "", once it holds null only setting null again is ignored; any other key changes
	 * it.
	 */
	public void setCurrentAcquisitionKeySiteLevelPanel( String key, boolean bFireEvent ) {
		if( key == null ) {
			if( m_currentAcquisitionKeySiteLevelPanel == null || m_currentAcquisitionKeySiteLevelPanel.equals("") ) return;
		} else {
			if( m_currentAcquisitionKeySiteLevelPanel == null ) return;
			
			if( key.equals(m_currentAcquisitionKeySiteLevelPanel) ) return;
		}
		
		m_currentAcquisitionKeySiteLevelPanel = key;
		
		// The site-level ortho panel is told only when it is the container's visible main
		// component. Embedded keyplan panels are always told.
		if( bFireEvent ) {
			final RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
			if( panelSiteLevel2D != null ) {
				if( m_contSiteNode.getMainComponent() == panelSiteLevel2D  ) {
					panelSiteLevel2D.acknowledgeAcquisitionKeyChange( m_currentAcquisitionKeySiteLevelPanel );
				}
			}

			for( RvPanel panel : m_panels ) {
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if( keyplan != null ) {
					final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
					if( siteLevelPanel != null ) {
						siteLevelPanel.acknowledgeAcquisitionKeyChange( m_currentAcquisitionKeySiteLevelPanel );
					}					
				}
			}
		}
	}
	
    public RvProgressBar mainProgressBar() {
        return m_mainProgressBar;
    }

    public void setMainProgressBar( RvProgressBar progressBar ) {
        m_mainProgressBar = progressBar;
    }
	
	public boolean isShownCursor3DOnStationWindows() {
		return m_bShowCursor3DOnStationWindows;
	}
	
	/**
	 * No-op when unchanged. Only panels that currently have a point of view are updated.
	 */
	public void setShowCursor3DOnStationWindows( boolean b ) {
		if( m_bShowCursor3DOnStationWindows == b ) return;
		m_bShowCursor3DOnStationWindows = b;
		
		for( RvPanel pan : panels() ) {
			if( pan.canvas().getPointOfView() != null ) {
				pan.setShowCursor3D( m_bShowCursor3DOnStationWindows );
			}
		}
	}
	
	public boolean isHookPOVs() {
		return m_bHookPOVs;
	}
	
	/**
	 * Turning hooking on or off also shows or hides the 3D cursor on station windows.
	 */
	public void enableHookPOVs( boolean b ) {
		m_bHookPOVs =  b;
		setShowCursor3DOnStationWindows(b);
	}

	public void setDistanceEnabled(boolean value) {
		m_distanceEnabled = value;
		
		for( RvPanel pan : m_panels ) {
			RvGraphicalSettings.RedrawMethod.LOOKAT.accept(pan);
		}
	}
	
	public boolean getDistanceEnabled() {
		return m_distanceEnabled;
	}

	public boolean getQuickButtonStateChanged() {
		return m_bQuickButtonStateChanged;
	}
	
	public boolean getShowStations() {
		return m_bShowStations;
	}
	
	/**
	 * SCAN stations count as shown only when the global station display is on too; the same holds
	 * for UHD below.
	 */
	public boolean getShowStationsSCAN() {
		if( m_bShowStations && m_bShowStationsSCAN ) return true;
		return false;
	}
	
	public boolean getShowStationsUHD() {
		if( m_bShowStations && m_bShowStationsUHD ) return true;
		return false;
	}

	/**
	 * This only ever stores the opposite of the value passed when they match, otherwise the value
	 * itself. Calling it twice with true goes false, then true, so callers cannot rely on it
	 * holding the argument.
	 */
	public void setQuickButtonStateChanged(boolean value) {
		if(m_bQuickButtonStateChanged == value) {
			m_bQuickButtonStateChanged = !value;
		} else {
			m_bQuickButtonStateChanged = value;
		}
	}
	
	public void setShowPointsOfViewEnabled( boolean value ) {
		if( m_bShowStations == value ) return;
		
		m_bShowStations = value;

		for( final RvPanel panel : panels() ) {
			panel.setShowPointsOfViewEnabled( value, true );
		}
	}

	
	public void setShowStationsSCAN( boolean value ) {
		if( m_bShowStationsSCAN == value ) return;
		
		m_bShowStationsSCAN = value;

		// SCANUHD stations are shown when either SCAN or UHD is on. For example, SCAN off with UHD
		// on still leaves SCANUHD visible.
		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.SCAN, value);
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsUHD);

		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}

	public List<StationType> getStationTypesToDisplay() {
		return RvPanel.getStationTypesToDisplay(m_bShowStations, m_bShowStationsSCAN, m_bShowStationsUHD);
	}

	public void setShowStationsUHD( boolean value ) {
		if( m_bShowStationsUHD == value ) return;
		
		m_bShowStationsUHD = value;

		// SCANUHD visibility mirrors setShowStationsSCAN: it stays on while SCAN display is on,
		// even when UHD is turned off.
		final RvConfigurationManager stationTypeMgr = new RvConfigurationManager();
		stationTypeMgr.setConfigurationItem(StationType.UHD, value);
		stationTypeMgr.setConfigurationItem(StationType.SCANUHD, value || m_bShowStationsSCAN);

		performShowStationsChangedInPanelsAndTopViews(stationTypeMgr);
	}
	
	/**
	 * Pushes every station-type flag in the map to all panels, then to the keyplans embedded in
	 * POV panels, then to the site container's ortho panel. Keys must be StationType and values
	 * Boolean, or the casts throw.
	 */
	private void performShowStationsChangedInPanelsAndTopViews(RvConfigurationManager stationTypeMgr) {
		final Set<Map.Entry<Object, Object>> set = stationTypeMgr.getiterableSet();
		
		for (final RvPanel panel : panels()) {
			for(Map.Entry<Object, Object> entry : set) {
				StationType stationType = (StationType)entry.getKey(); 
				boolean val = (Boolean) entry.getValue();
				
				panel.setShowPointsOfView( stationType, val, true );
				
			}
			// Stations are reloaded once per panel, after all types are set, so the reload sees
			// the final combination.
			panel.loadStations(null);
		}

		for (final RvPanel panel : panels()) {
			if (panel.frameType() == FrameType.POV) {
				final RvPanelKeyPlan keyplan = panel.keyplan();
				if (keyplan != null) {
					for(Map.Entry<Object, Object> entry : set) {
						StationType stationType = (StationType)entry.getKey(); 
						boolean val = (Boolean) entry.getValue();
						
						final RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
						if (siteLevelPanel != null) {
							// acknowledgeDisplayParametersChanged runs once per map entry here, so
							// a two-entry map notifies the keyplan twice.
							siteLevelPanel.setShowPointsOfViewInPanel( stationType, val, true );
							siteLevelPanel.acknowledgeDisplayParametersChanged();
						}
					}
				}
			}
		}
		
		RvSiteNodeContainer c = siteNodeContainer();
		if (c != null) {
			final RvPanelOrtho p = c.panelOrtho();
			
			if( p != null ) {
				for(Map.Entry<Object, Object> entry : set) {
					StationType stationType = (StationType)entry.getKey(); 
					boolean val = (Boolean) entry.getValue();
					p.setShowPointsOfViewInPanel( stationType, val, true );
				}
				p.acknowledgeDisplayParametersChanged();
			}
		}
	
	}

	public void setUserName( String userName ) {
		m_userName = userName;
	}
	
	public String userName() {
		return m_userName;
	}

	public IEventCS getCreateModeChangedEvent() {
		return m_createModeChangedEvent;
	}

	
	/**
	 * Returns a copy, so callers may register or unregister panels while looping over the result.
	 */
	public List<RvPanel> panels() {
		return new ArrayList<>(m_panels);
	}
	
	
	/**
	 * Each new panel is wired both ways with every registered panel and embedded keyplan,
	 * including itself, since it is added to m_panels before the loop. A panel already in the set
	 * is not rewired, but its focus listener is still added again.
	 */
	public synchronized void registerPanel(RvPanel panelToAdd) {
		// link new panel to the focus manager
		panelToAdd.addFocusListener(RvFocusManager.getCurrent());
		if( m_panels.add(panelToAdd) ) {
		    forAllPanels(
		            it -> {
		                it.rigEvents(panelToAdd);
		                panelToAdd.rigEvents(it);
		            }, 
		            true );
		}
	}

	
	/**
	 * Unwiring runs before removal, so the panel is unwired from itself as well as from the
	 * others.
	 */
	public synchronized void unregisterPanel(RvPanel panelToRemove) {	
		panelToRemove.removeFocusListener(RvFocusManager.getCurrent());
		
        forAllPanels(
                it -> {
                    it.unRigEvents(panelToRemove);
                    panelToRemove.unRigEvents(it);
                }, 
                true );

		m_panels.remove(panelToRemove);
	}
	
	
	/**
	 * Runs whatToDo on every registered panel and, if asked, on each embedded keyplan site-level
	 * panel. It also runs on the site container's ortho panel, but only when that panel is the
	 * container's visible component, whatever the flag. A null action does nothing.
	 */
	public void forAllPanels( Consumer<RvPanel> whatToDo, boolean bAlsoDoForEmbeddedKeyplans ) {
		if( whatToDo == null ) return;
		
		for( RvPanel panel : m_panels ) {
			whatToDo.accept(panel);

			if( bAlsoDoForEmbeddedKeyplans && panel.keyplan() != null ) {
				final RvPanelOrtho siteLevelPanel = panel.keyplan().siteLevelPanel();
				if( siteLevelPanel != null ) {
					whatToDo.accept(siteLevelPanel);
				}
			}
		}

		final JComponent currentPanel = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::getMainComponent, null);
		final RvPanelOrtho panelSiteLevel2D = RvUtil.defaultIfNull(m_contSiteNode, RvSiteNodeContainer::panelOrtho, null);
		
		if( panelSiteLevel2D != null ) {
			if( currentPanel == panelSiteLevel2D  ) {
				whatToDo.accept(panelSiteLevel2D);
			}
		}
	}
	
    private RvCursorManager m_standardCursors;
    public RvCursorManager getStandardCursors() {
    	return m_standardCursors;
    }

    private PluginManager m_pluginManager;
	public PluginManager getPluginManager() {
		return m_pluginManager;
	}

    private RvPhotoPanel m_photoPanel = null;
    /**
     * Created on first use and registered as an item and selection listener only once.
     */
    public RvPhotoPanel getPhotoPanel() {
        if (m_photoPanel == null) {
            m_photoPanel = new RvPhotoPanel(this.getApplicationFrame());
            
            this.addDEItemListener(m_photoPanel);
            RvSelectionManager.getCurrent().addSelectionListener(m_photoPanel);
        }
        return m_photoPanel;
    }

    
    protected RvModelStructure m_modelStructure = null;

    @Nullable
    protected RvModelBrowser m_modelBrowser = null;
    @Nullable
    public RvModelBrowser modelBrowser() {
        return m_modelBrowser;
    }

    @Nullable
    protected RvSiteBrowser m_siteBrowser = null;
    /**
     * Created lazily on first access; setSiteBrowser can replace it, and a later null is recreated
     * on the next call.
     */
    public RvSiteBrowser siteBrowser() {
        if (m_siteBrowser == null) {
            m_siteBrowser = this.createSiteBrowser();
        }
        return m_siteBrowser;
    }

	public void setSiteBrowser( RvSiteBrowser siteBrowser ) {
		m_siteBrowser = siteBrowser;
	}

	
    protected RvGroupBrowser m_groupBrowser = null;
    public RvGroupBrowser groupBrowser() {
        if (m_groupBrowser == null) {
        	m_groupBrowser = this.createGroupBrowser();
        }
		return m_groupBrowser;
    }

    protected RvAnnotationStructure m_annotationStructure = null;
    public RvModelStructure modelStructure() {
        return m_modelStructure;
    }
    public RvAnnotationStructure annotationStructure() {
    	return m_annotationStructure;
    }

    private RvParamDraw2D m_paramDraw2DOverlayDefault = null;
    private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault = null;
    private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex = null;
    private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault = null;
    /**
     * SELECTED and any other status fall through to the selected style.
     */
    public RvParamDraw2D paramDraw2DOverlayDefault(ElementStatus status) {
    	switch(status) {
    	case UNSELECTED:
    		return m_paramDraw2DOverlayDefault;
    	case SELECTED_VERTEX:
    		return m_paramDraw2DOverlaySelectedVertex;
		case HOVERED:
			return m_paramDraw2DOverlayHoveredDefault;
		default:
			break;
    	}

    	return m_paramDraw2DOverlaySelectedDefault;
    }
	
    private RvConfigurationManager m_cursorIconManager = new RvConfigurationManager();
    /**
     * Returns null when the type is not registered or lookup fails. A stored value that is not a
     * URL makes the cast throw, which is logged and answered with null.
     */
    public URL cursorIcon(final String sType) {
        URL s = null;
        Object obj = null;
        try {
            obj = m_cursorIconManager.getConfigurationItem(sType);
            s = (URL)obj;
            
            if (m_cursorIconManager.containsConfigurationItem(sType)) {
                return s;
            } else {
                return null;
            }
            
        } catch (Exception e) {
        	Rvlog.logger.error( "cursorIcon (" + sType + ") " + (String) obj + e.getCause() + " / " + e.getStackTrace());
            return null;
        }
    }
    
    /**
     * A null URL is ignored, so an icon cannot be cleared through this method.
     */
    public void setCursorIcon(final String sType, final URL filename) {
        if (filename == null) {
            return;
        }
        try {
            m_cursorIconManager.setConfigurationItem(sType, filename);
        } catch (Exception e) {
            Rvlog.logger.error( "Error in setCursorIcon (" + sType + ") " + filename + " / " + e.getCause() + " / " + e.getStackTrace());
        }
    }

    
	private final Set<RvPanel> m_panels = new HashSet<>();
    
    @Nullable
    private RvSiteNodeContainer m_contSiteNode = null;
    
	private final EventCS m_createModeChangedEvent = new EventCS();
    private String m_currentAcquisitionKeySiteLevelPanel = "";
    
    /**
     * Returns a new list; order follows HashSet iteration and is not stable.
     */
    public List<RvPanel> getPanelsForType(FrameType type) {
    	Stream<RvPanel> ret = m_panels.stream().filter(p -> p.frameType() == type);
    	return ret.collect(Collectors.toList());
    }

    public List<RvCanvas3D> getCanvassesForType(FrameType type) {
    	Stream<RvCanvas3D> ret = getPanelsForType(type).stream().map(RvPanel::canvas);
    	return ret.collect(Collectors.toList());
    }

}
