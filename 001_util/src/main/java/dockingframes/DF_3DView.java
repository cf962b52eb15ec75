/*
 * Wraps a single RvPanel3D in a dockable window and keeps its camera state when the panel is
 * rebuilt. It also adds title-bar actions for localizing, toggling color or intensity,
 * screenshots, snapshots and the display parameters dialog. createPanel builds the panel and
 * registers it with the app state, and removePanel releases it and undoes that registration.
 * resetPanel captures the look-at matrix, rotation pivot and viewing distance, recreates the
 * panel, and reapplies them. doShow and doClose share the m_isActionInitiator flag, so a show or
 * close that starts while another is running returns at once; the close work runs on the EDT and
 * stores the camera through saveParams before the panel is released.
 */
package dockingframes;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.util.Path;

import campaign.RvAcquisitionCampaign;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

import main.MySurvey_Core;

import org.jogamp.java3d.Transform3D;

import pov.StationType;

import preferences.Dialog_DisplayParameters;
import preferences.Quality;
import preferences.Translation;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvFunctionManager;

import view.gen.NavigationToolbar;
import view.threed.RvPanel3D;

public class DF_3DView extends DF_Background.WithPanel {

    //--- Attributs
    private Matrices.Mat4d m_lastCommonLookAt = null;
    /**
     * Rotation pivot captured with the look-at matrix; resetPanel reapplies it only when it is
     * non-null.
     */
    private Points.Point3d m_lastRotationPivot = null;
    /**
     * Viewing distance captured with the camera; unlike the pivot, resetPanel always reapplies it,
     * so 20.0 is used when nothing has been captured yet.
     */
    private double m_lastDistVisee = 20.0;
    /**
     * Whether the octree point cloud display was enabled, read in saveParams; resetPanel replays
     * it on the first render of the new canvas.
     */
    private Boolean m_displayPoints = true;
    private RvPanel3D m_view3DPanel = null;
    /**
     * Re-entrancy guard shared by doShow and doClose: each sets it on entry, clears it at the end,
     * and returns immediately while it is set.
     */
    private boolean m_isActionInitiator = false;

    //--- Imlicits 
    @Override
    protected final DefaultDockActionSource getDefActionOffers() {
        // A new source is built on each call; the action guard hint places these actions left of
        // all others in the title bar.
        return new DefaultDockActionSource(
                new LocationHint(LocationHint.ACTION_GUARD, LocationHint.LEFT_OF_ALL));
    }

    /**
     * Check action whose selected state is passed to showIntensity, and which updateButtons reads
     * to choose the label.
     */
    private SimpleSelectableAction m_buttonColor = null;
    /**
     * The unselected state shows the color icon and the selected state shows the black-and-white
     * icon.
     */
    private String m_urlImgBW    = "icons/titlebars/s18/CouleurBW_BW.png";
    private String m_urlImgColor = "icons/titlebars/s18/CouleurBW_color.png";

    @Override
    public RvPanel3D panel() { return m_view3DPanel; }

    @Override
    public RvPanel3D component() { return panel(); }

    public boolean isActionInitiator() { return m_isActionInitiator; }
    public void setActionInitiator(boolean val) {
        m_isActionInitiator = val;
    }

    // ====================================================================================================
    //CONSTRUCTEUR

    public DF_3DView(MySurvey_Core msCore, String customKey, String customTitle,
        int panelId, String placeHolder) {
        // The placeholder string becomes the docking Path handed to the base class.
        super(msCore, new Path(placeHolder));

        updateTitleIcon();

        // The panel is created before the actions are attached; the listeners read m_view3DPanel
        // only when they fire, so they act on whichever panel resetPanel most recently installed.
        final DefaultDockActionSource actions = getDefActionOffers();
        setLayout(new BorderLayout());
        createPanel(customKey, customTitle, panelId);

        addActions(actions);

        setActionOffers(actions);
    }

    private void addActions(final DefaultDockActionSource actions) {
        // The localize action is offered only when a project is open at construction, because
        // addActions runs only from the constructor.
        if(!RvAppState.getCurrent().isNoProject())
            addActionLocalize(actions);

        addActionColorIntensity(actions);
        addActionScreenshot(actions);
        DF_Helper.addActionBtn(actions, "snapshot", "DF.ttc.createSnapshot", 18,
            x -> m_view3DPanel.createSnapShotFromCurrentCameraSettings());
       
        addActionProperty(actions);
    }

    /***********************************************************
     * 
     *  ACTION Localiser
     * 
     ***********************************************************/
    private void addActionLocalize(final DefaultDockActionSource actions) {

        SimpleButtonAction button = new SimpleButtonAction();
        button.setText(RvTranslation.getString("ContextualMenuManager.ttc.localize3DOnLayout"));
        button.setIcon(RvIconHelper.setImageIcon("", "icons/contextmenu/localize.png", 18));
        button.addActionListener( e -> getAppState().locateCamera3DOnKeyPlan());
        actions.add(button);
    }

    /***********************************************************
     * 
     *  ACTION Couleur / Intensité
     * 
     ***********************************************************/
    private void addActionColorIntensity(final DefaultDockActionSource actions) {
        m_buttonColor = new SimpleSelectableAction.Check();
        m_buttonColor.setText(RvTranslation.getString("DF_3DView.ttc.6"));
        m_buttonColor.setIcon(RvIconHelper.setImageIcon("", m_urlImgColor, 18));
        m_buttonColor.setSelectedIcon(RvIconHelper.setImageIcon("", m_urlImgBW, 18));
        // The listener ignores its arguments and reads the selection back from the action itself.
        m_buttonColor.addSelectableListener( (x,y) -> doShowIntensity() );
        actions.add(m_buttonColor);
    }

    private void doShowIntensity() {
        // For example, checking the action calls showIntensity(true), and updateButtons then
        // switches the label to the ttc.5 text.
        m_view3DPanel.showIntensity(m_buttonColor.isSelected());
        updateButtons();
    }

    private void updateButtons() {
        m_buttonColor.setText( m_buttonColor.isSelected() ? RvTranslation.getString("DF_3DView.ttc.5") : RvTranslation.getString("DF_3DView.ttc.6") );
    }

  /***********************************************************
   * 
   *  ACTION Properties
   * 
   ***********************************************************/
    private void addActionProperty(final DefaultDockActionSource actions) {
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText(RvTranslation.getString("DF_3DView.ttc.8"));
        button.setIcon(RvIconHelper.setImageIcon( "icons/titlebars/s18/", "light", 18));
        button.addActionListener( e -> openParamaterDialog() );
        actions.add(button);
    }

    public void openParamaterDialog() {
        final Dialog_DisplayParameters displayParametersFrame = getCore().createDialogDisplayParameters();
        // Selects tab index 2 and centres the dialog on the root window; visibility is toggled, so
        // a second click hides a dialog that is already open.
        displayParametersFrame.setVisibleTabPane(2);
        displayParametersFrame.setLocationRelativeTo(getController().findRootWindow());
        displayParametersFrame.setVisible(!displayParametersFrame.isVisible());
    }

    /***********************************************************
     * 
     *  ACTION Screenshot
     * 
     ***********************************************************/
    private void addActionScreenshot(final DefaultDockActionSource actions) {
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText(RvTranslation.getString("DF_3DView.ttc.Screenshot"));
        button.setIcon(RvIconHelper.setImageIcon( "icons/titlebars/s18/", "export", 18));
        button.addActionListener( this::screenShot );
        actions.add(button);
    }

    //--- Public ACTIONS METHODS
    /*
     * SYNCHRONIZED
     * La fermeture effective est exécutée sur l'EDT.
     * 
     * MANIPULER CE PROCESSUS AVEC EXTREME PRECAUTION !
     */
    @Override
    public synchronized void doClose() {
        if(isActionInitiator()) return;
        // The flag is set before the close task is queued, so further doClose calls return early
        // until that task finishes.
        setActionInitiator(true);
        
        // forcer à l'EDT
        SwingUtilities.invokeLater(() -> {
            try {
                super.doClose();
            } catch (Exception e) { Rvlog.logger.error("Error while closing 3DView."); return; }

            // Teardown runs only while the panel is still shown; saveParams comes before
            // processClosureOperations and removePanel so that the next doShow, through
            // resetPanel, can restore the camera.
            if(m_view3DPanel!=null && m_view3DPanel.isShown()) {
                m_view3DPanel.setShown(false);
                saveParams();
                m_view3DPanel.processClosureOperations();

                this.removePanel();
            }
            // Subscribers are told the view is hidden whether or not a shown panel was torn down.
            getCore().acknowledge3DViewShownChanged(this, false);

            setActionInitiator(false);
        });
    }

    public void saveParams() {
        // Needs a live panel and canvas, which is why doClose calls it before the panel is
        // released.
        m_displayPoints = m_view3DPanel.enableDisplayPointCloudOctree();
        Transform3D currentCommonTransform = m_view3DPanel.canvas().getLookAt();
        // A fresh matrix is allocated on each save and then filled from the canvas transform.
        m_lastCommonLookAt = new Matrices.Mat4d();
        currentCommonTransform.get(m_lastCommonLookAt);
        m_lastRotationPivot = m_view3DPanel.canvas().getRotationPivot(null);
        m_lastDistVisee = m_view3DPanel.canvas().distVisee();
    }
    
    @Override
    public void doShow() {
        // Does nothing while another show or close is running, or when the app state does not
        // allow the 3D panel.
        if(isActionInitiator() || !getAppState().canDisplay3DPanel()) return;
        setActionInitiator(true);
        
        super.doShow(); // affiche la vue (open)

        // Each show recreates the panel; resetPanel carries over the camera values captured
        // earlier by saveParams or from the current panel.
        this.resetPanel(); // crée et rempli la vue 3D

        // forcer affichage vue 3D + changer statut
        m_view3DPanel.setShown(true);

        final RvProject activeProject = RvSelectionManager.getActiveProject();
        m_view3DPanel.loadGroupStructure(activeProject);
        bringToFront();

        getCore().acknowledge3DViewShownChanged(this,true); //Notifie les abonnés

        // Queues the UPDATE_3DVIEW follow-up operation after registration and the notification.
        getAppState().performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);

        setActionInitiator(false);
    }

    // indique si la vue 3D est affichée
    public boolean isShown() {
        return m_view3DPanel.isShown();
    }

  //--- Titre et info Dockable Menu/Titlebar
  /***********************************************************
   * 
   *  Titre menu
   * 
   ***********************************************************/
    @Override
    public String getMenuText() {
        return createTitleText(null);
    }

    //peut etre surchargé par classes enfants
    @Override
    public String getTitleText() {
        // Takes the main acquisition campaign of any project returned by getProjects(true) that
        // has one, or null when none does.
        RvAcquisitionCampaign campaign =
            RvProjectManager.getCurrent().getProjects(true).stream()
            .map(IRvProject::getMainAcquisitionCampaign)
            .filter(Objects::nonNull)
            .findAny().orElse(null);
        
        RvPanel3D panel3D = panel();
        // Loading progress is appended only when the campaign has an octree and is still loading;
        // for example, initProgress() of 0.42 is formatted as 42 in the translated message.
        List<String> infoArray = panel3D.getOverlayInfo(campaign != null);
        if(campaign != null && campaign.hasOctree())
            if(campaign.isLoading())
                infoArray.add(MessageFormat.format(Translation.getString("MySurveyAppState.ttc.loadingCloud"),
                    campaign.initProgress()*100));
        return createTitleText(infoArray);
    }

    public String createTitleText(final List<String> infoArray) {
        // Falls back to the translated default name when the panel has no custom name; for
        // example, name "View" with info ["a","b"] gives "View : a  •  b", while null or empty
        // info gives the name alone.
        final String sNameCustom = panel().customName()!=null ?
            panel().customName() :
            RvTranslation.getString("MySurvey_Core.ttc.view3D");
        String sTitle = sNameCustom;
        if(!RvUtil.isNullOrEmpty(infoArray))
            sTitle += " : "+String.join("  \u2022  ", infoArray);
        return sTitle;
    }

    @Override
    protected boolean isMenuEnabled() {
        if(!super.isMenuEnabled()) return false;
        
        // Enabled only when the base allows it, the allowable octree quality is not VERY_LOW, and
        // the 3D panel may be displayed.
        boolean bHardwareOK = getAppState().allowableOctreeQuality() != Quality.VERY_LOW;
        boolean bLicenseOK = getAppState().canDisplay3DPanel();
        if(bHardwareOK && bLicenseOK) return true;
        else return false;
    }

    @Override
    protected boolean isMenuVisible() {
        boolean bLicenseOK = getAppState().canDisplay3DPanel();
        // Hidden only when the 3D panel is not allowed and the hide-disabled-features option is
        // on; in every other case the item stays visible, possibly disabled.
        if(!bLicenseOK && RvFunctionManager.isHideDisabledFeatures()) return false;
        else return true; 
    }

    @Override
    protected java.nio.file.Path getIconPathRel() {
    	return Paths.get( "icons/menus/", "3dview.png");
    }

    @Override
    protected String getMenuTooltipText() {
        // Precedence: the hardware message first, then the license message with the license
        // version name when disabled features are shown, otherwise the base tooltip.
        boolean bHardwareOK = getAppState().allowableOctreeQuality() != Quality.VERY_LOW;
        if(!bHardwareOK)
            return RvTranslation.getString("System.Errors.FeatureNoHardware");
        boolean bLicenseOK = getAppState().canDisplay3DPanel();
        if(!bLicenseOK &&!RvFunctionManager.isHideDisabledFeatures()) {
            return RvTranslation.getString("System.Errors.FeatureNoLicense",
                m_core.get_MySurvey_Configuration().getLicenseManager().getLicenseVersion().getName());
        }
        return super.getMenuTooltipText();
    }
    
    /**
     * Crée le panneau 3D et l'enregistre auprès de l'AppState.
     */
    private synchronized RvPanel3D createPanel(String customKey, String customTitle, int panelId) {
        // The previous panel is released first, so only one panel is registered with the app state
        // at a time.
        removePanel();
        m_view3DPanel = new RvPanel3D(getAppState(), RvAppState.PanelContentMode.AUTOMATIC, true, null);
        // proprietes
        m_view3DPanel.setEnableDisplayPointsOfView(false); 
        m_view3DPanel.setShowPointsOfViewEnabled(false,false);
        m_view3DPanel.setEnableDisplayPointCloudOctree(true);
        m_view3DPanel.setShowPointsOfView(StationType.SCAN,true,true); // selectionne les scans
        m_view3DPanel.setShowPointsOfView(StationType.UHD,true,true); // selectionne les scan UHD
        m_view3DPanel.setShowPointsOfView(StationType.SCANUHD,true,true); // selectionne les scans UHD
        m_view3DPanel.setShowKeyPlan(false); // ne montre pas le plan
        m_view3DPanel.setWithDisplayedItemsInfo(false);
        m_view3DPanel.setMinimumSize(new Dimension(20,20)); // autoriser la resize
        
        m_view3DPanel.setCustomKey(customKey);
        m_view3DPanel.setCustomName(customTitle);
        m_view3DPanel.setCustomId(panelId);
        m_view3DPanel.initializeNavigationToolbar(NavigationToolbar.VerticalPosition.CENTER);
        // Registered as both a panel and a DE item listener, and its canvas is plugged into the
        // app; removePanel undoes these three steps.
        getAppState().registerPanel(m_view3DPanel);
        getAppState().addDEItemListener(m_view3DPanel);

        m_view3DPanel.canvas().plugMeToApp();
        add(m_view3DPanel);

        return m_view3DPanel;
    }

    
    /**
     * Recrée le panneau 3D en conservant les paramètres de caméra du précédent.
     */
    public void resetPanel() {
        
        // on conserve les paramètres de caméra du panneau précédent
        if (m_view3DPanel != null && m_view3DPanel.isShown()) {
            // The matrix is reused when already allocated; a closed panel was released, so the
            // state saved by saveParams is kept instead.
            if(m_lastCommonLookAt == null) m_lastCommonLookAt = new Matrices.Mat4d();
            Transform3D lookatT3D = m_view3DPanel.canvas().getLookAt();
            lookatT3D.get(m_lastCommonLookAt);
            m_lastRotationPivot = m_view3DPanel.canvas().getRotationPivot(null);
            
            m_lastDistVisee = m_view3DPanel.canvas().distVisee();
        }
        
        // The custom key, name and id carry over from the old panel; with no previous panel they
        // become null, null and -1.
        final String customKey = m_view3DPanel!=null ?
            m_view3DPanel.customKey() : null;
        
        final String customName = m_view3DPanel!=null ?
            m_view3DPanel.customName() : null;
        
        final int panelId = m_view3DPanel!=null ?
            m_view3DPanel.customId() : -1;
        
        createPanel(customKey, customName, panelId);
        
        // je restore la sauvegarde
        if (m_lastCommonLookAt != null)
          m_view3DPanel.canvas().setLookAt(m_lastCommonLookAt, null, false);
        
        // je restore la sauvegarde si dispo
        if (m_lastRotationPivot != null)
          m_view3DPanel.canvas().setRotationPivot(m_lastRotationPivot, null);

        //restaure la distance de vision
        m_view3DPanel.canvas().setDistVisee((float)m_lastDistVisee);

        //je restaure l'affichage du nuage
        if(m_displayPoints != null)
            m_view3DPanel.canvas().runOnNextRender(true,
                () -> m_view3DPanel.doDisplayMainCampaignPointClouds(m_displayPoints));
    }
    
    private synchronized void removePanel() {
        // With no panel, nothing happens.
        if(m_view3DPanel == null) return;
        // The field still points at the released panel afterwards; callers that go on
        // (createPanel) assign a new one right away.
        m_view3DPanel.release();// ceci release tout ce qu'il faut
        getAppState().unregisterPanel(m_view3DPanel);
        getAppState().removeDEItemListener(m_view3DPanel);

        m_view3DPanel.canvas().unplugMeToApp();

        // A failure while clearing the content pane is only logged, and the earlier unregistration
        // steps stay done.
        try {
            this.getContentPane().removeAll();
        } catch (Exception e) {
            Rvlog.logger.error("Error while removing 3D panel ! ");
        }
    }
    
}
