/*
 * Hosts a point-of-view panel inside a docking-frames dockable and drives it from title-bar
 * actions for colour or black-and-white images, mask images, snapshots, screenshots, locating the
 * view on the key plan and moving through the panel's history. setView attaches the panel and
 * registers this view as its listener. Panel events and action listeners both lead to
 * updateButtons, which recomputes the availability and mode flags from the panel and its locator,
 * pushes them into the check actions and rebuilds the title. The m_selfIgnoreEvent flag is raised
 * while selections are set from code, so the check listeners don't act on those changes.
 * closeLocator stores the panel's locator so the next doShow can reopen it, and readXML restores a
 * saved panel before showing or closing the view.
 */
package dockingframes;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Set;

import javax.swing.SwingUtilities;

import main.MySurvey_Core;

import org.w3c.dom.Element;

import pov.LocImageType;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import util.RvMetadataDefinitions;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.pov.RvPanelPointOfView;

public class DF_PovView extends DF_Background.WithPanel implements RvPanelListener, IRvDF {

    /**
     * FAIL_MARK and CHECK_MARK end the title to tell whether scanned point picking is allowed;
     * FAIL_MARK also stands alone after the custom name when the panel has no locator.
     */
    private static final String FAIL_MARK = "\u2716";
    private static final String CHECK_MARK = "\u2714";
    /**
     * Translation keys; the back and forward keys give the button labels at creation and the base
     * text that panelEventHappened rebuilds on each history change.
     */
    private static final String DF_POV_VIEW_TTC_BTNFORWARD = "DF_PovView.ttc.btnforward";
    private static final String DF_POV_VIEW_TTC_BTNBACK = "DF_PovView.ttc.btnback";
    private static final String DF_POV_VIEW_TTC_2 = "DF_PovView.ttc.2";
    private static final String DF_POV_VIEW_TTC_LOCATE_POV = "DF_PovView.ttc.locatePOV";

    /**
     * Null until setView is given a panel; the title, buttons and history actions fall back or
     * return early while it is null.
     */
    @Nullable
    private RvPanelPointOfView m_panel = null;
    /* Buttons */
    @Nullable
    private SimpleSelectableAction m_buttonMask = null;
    /**
     * Availability and mode flags are cached by updateButtonEnabled and copied into the check
     * actions by updateButtonSelections; they keep their last values when the panel or its locator
     * is null.
     */
    private boolean m_bMaskAvailable = false;
    private SimpleSelectableAction m_buttonColor = null;
    private boolean m_bIsColor = false;
    private boolean m_bColorAvailable = false;
    private SimpleSelectableAction m_buttonRendu = null;
    private boolean m_bIsEPCmode = false;
    private SimpleSelectableAction m_buttonPleinTransp = null;
    /**
     * True means full, non-transparent rendering; the transparency check action shows the inverse
     * and is selected when transparent.
     */
    private boolean m_bIsPlein = true;
    /**
     * Raised while the code itself sets action selections, so the selectable listeners skip the
     * resulting events and don't call back into the panel.
     */
    private boolean m_selfIgnoreEvent = false;
    private SimpleButtonAction m_forwardButton;
    private SimpleButtonAction m_backButton;

    /**
     * Prefix of the configuration key that getIconPathRel reads.
     */
    private String m_sViewNumber;

    @Override
    @Nullable
    public RvPanelPointOfView panel() {
        return m_panel;
    }

    protected boolean hasPanel() {
        if (panel() != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the same object as panel(), under the component accessor.
     */
    @Override
    public RvPanelPointOfView component() {
        return panel();
    }

    public boolean isMaskAvailable() {
        return m_bMaskAvailable;
    }

    public boolean isIsColor() {
        return m_bIsColor;
    }

    public boolean isColorAvailable() {
        return m_bColorAvailable;
    }

    /**
     * Set by closeLocator and read by doShow; nothing in this class clears it, so each show after
     * a closeLocator reopens that locator.
     */
    private RvLocator m_locatorWhenClosed;

    /**
     * The dock path is "povview" plus the number, e.g. viewNum 2 gives "povview2". The actions are
     * built and installed before init runs.
     */
    public DF_PovView(@NotNull final MySurvey_Core core, int viewNum, String viewNumberString) {
        super(core, new Path("povview" + viewNum));

        m_sViewNumber = viewNumberString;

        setLayout(new BorderLayout());
        updateTitleIcon();

        DefaultDockActionSource actions = getDefActionOffers();
        addActions(actions);
        setActionOffers(actions);
        init(getAppState());
    }

    /**
     * On a touch screen no action is created, so every button field stays null; the null checks in
     * updateButtonEnabled and updateButtonSelections depend on this. Otherwise actions enter the
     * source in the order of these calls.
     */
    private void addActions(DefaultDockActionSource actions) {
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            return;
        }

        addAction_BWColor(actions);
        addAction_ImageMask(actions);
        addActionSnapshot(actions);
        addActionLocalizePOVonMap(actions);
        addAction_Screenshot(actions);

        addActionsBackForward(actions);
    }

    /**
     * Starts as an empty action source hinted as a guard placed left of all other actions;
     * addActions fills it afterwards.
     */
    @Override
    protected final DefaultDockActionSource getDefActionOffers() {
        return new DefaultDockActionSource(
                new LocationHint(LocationHint.ACTION_GUARD, LocationHint.LEFT_OF_ALL), new DockAction[0]);
    }

    /**
     * closes the locator and remembers the last active Locator
     */
    public void closeLocator() {
        // Without a panel only an error is logged, but the view is still closed below.
        if (!hasPanel()) {
            Rvlog.logger.error("Cannot closeLocator with null panel!");
        } else {
            // The locator is remembered before it is cleared from the panel, so a later doShow can
            // show it again.
            m_locatorWhenClosed = panel().locator();
            panel().showLocator(null);
        }
        // close runs doClose on the event dispatch thread.
        close();
    }

    /**
     * The old panel stops notifying this view before the new one is registered and added as a
     * child; passing null detaches without adding anything.
     */
    public void setView(@Nullable RvPanelPointOfView panel) {
        if (hasPanel()) {
            panel().removeListener(this);
        }
        if (panel != null) {
            panel.addListener(this);
            add(panel);
        }
        // Must be assigned before the title and buttons are rebuilt, since both read panel().
        m_panel = panel;

        // set Title
        setTitleAccordingToCurrentLocator();

        // update Buttons
        updateButtons();
    }

    /**
     * sets the title of the view according to the locator shown in the content.
     */
    public void setTitleAccordingToCurrentLocator() {
        // With no panel the title is empty; a panel without a locator gives its custom name
        // followed by FAIL_MARK.
        if (!hasPanel()) {
            setTitleText("");
            return;
        }
        RvLocator locator = panel().locator();
        if (locator == null) {
            setTitleText(panel().customName() + " : " + FAIL_MARK);
            return;
        }

        RvSiteStructurePov sspov = locator.siteStructurePov();
        RvSiteStructureNode parent = sspov.getParent();

        // Example: custom name "View 1", parent node "Floor 2", locator "P12" and picking allowed
        // give "View 1 : Floor 2 > P12" followed by CHECK_MARK. Site mode puts the related
        // project's display name before the parent, and a survey date metadata value is appended
        // in parentheses before the mark.
        String title = parent.userName() + " > " + locator.name();
        if (RvProjectManager.isSiteMode()) {
            title = RvProjectManager.getRelatedProject(locator).getDisplayName() + " > " + title;
        }
        title = panel().customName() + " : " + title;

        // Added date of survey in the title
        Object surveyDate = locator.getMetadata(RvMetadataDefinitions.locator_SurveyDate);
        if (surveyDate != null) {
            title += " (" + surveyDate + ")";
        }

        // mark whether scanned point picking is allowed
        String sRender = panel().allowScannedPointPicking() ? CHECK_MARK : FAIL_MARK;
        title += " " + sRender;

        setTitleText(title);
    }

    /*
     *  #######################
     *  #
     *  #		ACTIONS
     *  #
     *  #######################
     */

    /**
     * go back in the history of the associated POV Panel.
     */
    private void onBack() {
        if (hasPanel()) {
            panel().backInHistory();
        }
    }

    /**
     * go forward in the history of the associated POV Panel.
     */
    private void onForward() {
        if (hasPanel()) {
            panel().forwardInHistory();
        }
    }

    /**
     * Set the good availabilities for the buttons regarding Locator info
     */
    public void updateButtonEnabled() {

        // get the current settings :
        RvPanelPointOfView povPanel = panel();
        // Returns before touching any flag when there is no panel or no locator, so the flags and
        // enabled states from the previous call remain.
        if (povPanel == null) {
            return;
        }
        RvLocator locator = povPanel.locator();
        if (locator == null) {
            return;
        }

        // visibility of buttons
        boolean bLock = povPanel.blockImageTypeChanges();
        // While the panel blocks image type changes, colour and mask are both reported
        // unavailable, which also disables their actions.
        m_bColorAvailable = locator.hasResource(LocImageType.Z_RES_COLOR) && !bLock;

        // Colour mode counts only when colour is available; a panel showing colour whose locator
        // lacks Z_RES_COLOR is treated as black and white.
        m_bIsColor = isColorAvailable() && povPanel.isColor();
        if (m_buttonColor != null) {
            m_buttonColor.setEnabled(isColorAvailable());
        }
        if (m_buttonPleinTransp != null) {
            // The full/transparent flag is refreshed from the panel only when its action exists.
            m_bIsPlein = !povPanel.disableTransparency();
        }
        m_bIsEPCmode = povPanel.isWithLiveEPC();

        // Mask availability rests on an original HIGH_RES_DEPTH resource, not on the colour
        // resource.
        m_bMaskAvailable = locator.hasResourcesOrigZ(LocImageType.HIGH_RES_DEPTH) && !bLock;
        if (m_buttonMask != null) {
            m_buttonMask.setEnabled(isMaskAvailable());
        }
    }

    /**
     * Updates availability and selection of the buttons, then the title.
     */
    public void updateButtons() {
        // Listeners stay muted for the whole update; the flag is lowered after the try, so an
        // exception caught here doesn't leave them muted. On a touch screen only the title is
        // rebuilt.
        m_selfIgnoreEvent = true;
        try {
            if (!Feature.TOUCH_SCREEN.isAvailable()) {
                updateButtonEnabled();
                updateButtonSelections();
            }
            setTitleAccordingToCurrentLocator();
        } catch (Exception e) {
            Rvlog.logger.error(e.getStackTrace());
        }
        m_selfIgnoreEvent = false;
    }

    /**
     * Pushes the cached flags into whichever actions exist; the mask state is read from the panel
     * itself rather than from a cached flag, and the transparency action is selected when
     * m_bIsPlein is false.
     */
    private void updateButtonSelections() {
        if (m_buttonMask != null) {
            m_buttonMask.setSelected(panelIsMask());
        }
        if (m_buttonColor != null) {
            m_buttonColor.setSelected(m_bIsColor);
        }
        if (m_buttonPleinTransp != null) {
            m_buttonPleinTransp.setSelected(!m_bIsPlein);
        }
        if (m_buttonRendu != null) {
            m_buttonRendu.setSelected(m_bIsEPCmode);
        }
    }

    /*
     *  #######################
     *  #
     *  #		ACTIONS
     *  #
     *  #######################
     */

    private void addActionsBackForward(DefaultDockActionSource actions) {
        // Both history buttons are kept in fields so panelEventHappened can change their text,
        // tooltip and enabled state.
        m_backButton = DF_Helper.addActionBtn(actions,
                "back", DF_POV_VIEW_TTC_BTNBACK, 18,
                e -> onBack()
        );
        m_forwardButton = DF_Helper.addActionBtn(actions,
                "forward", DF_POV_VIEW_TTC_BTNFORWARD, 18,
                e -> onForward()
        );
    }

    /**
     * Add a button to trigger a snapshot.
     * @param actions source of dock actions
     */
    private void addActionSnapshot(DefaultDockActionSource actions) {
        // Uses the camera settings of the panel attached when the button is pressed.
        DF_Helper.addActionBtn(actions,
                "snapshot", "DF.ttc.createSnapshot", 18,
                e -> panel().createSnapShotFromCurrentCameraSettings()
        );
    }

    private void addActionLocalizePOVonMap(DefaultDockActionSource actions) {
        // The icon name comes from the configuration item "ICON LOCALIZE ON MAP", with "localize"
        // passed as the fallback.
        String icon = getAppState().configurationManager().getString("ICON LOCALIZE ON MAP", "localize");

        DF_Helper.addActionBtn(actions,
                icon, DF_POV_VIEW_TTC_LOCATE_POV, 18,
                e -> localizeOnPovMap()
        );
    }

    /**
     * Does nothing unless a panel with a locator is attached; both true flags are passed to
     * locatePovLocatorOnKeyPlan as given.
     */
    private void localizeOnPovMap() {
        RvPanelPointOfView panel = panel();
        RvLocator locator = panel !=  null ? panel.locator() : null;
        if (locator != null) {
            getAppState().locatePovLocatorOnKeyPlan(locator,true,true);
        }
    }

    private void addAction_ImageMask(DefaultDockActionSource actions) {
        // The check action starts unselected and is later kept in step with the panel by
        // updateButtonSelections.
        m_buttonMask = new SimpleSelectableAction.Check(); // avec coche
        m_buttonMask.setText(RvTranslation.getString("DF_PovView.ttc.8"));
        m_buttonMask.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "mask_off", 18));
        m_buttonMask.setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "mask_on", 18));
        m_selfIgnoreEvent = true;
        m_buttonMask.setSelected(false);
        m_selfIgnoreEvent = false;
        // Only user clicks reach showMaskImages; selections set from code are skipped through
        // m_selfIgnoreEvent.
        m_buttonMask.addSelectableListener((action, dockables) -> {
            if (!m_selfIgnoreEvent) {
                showMaskImages(m_buttonMask.isSelected());
            }
        });

        actions.add(m_buttonMask);
    }

    /**
     * Make the POV be in Mask Mode or in Normal Mode
     *
     * @param showMask
     *            : true : shows mask images, else show normal images
     */
    private void showMaskImages(boolean showMask) {
        // Requests to turn the mask on are dropped when no mask is available; turning it off
        // always passes this check.
        if (showMask && !isMaskAvailable()) {
            return;
        } // impossible si le masque n'est pas disponible pour la vue

        // When the panel blocks type changes, refreshing the buttons puts the check action back to
        // the panel's real state, undoing the click.
        if (panel().blockImageTypeChanges()) {
            updateButtons();
            return;
        }

        // A missing image type is logged and replaced by Z_RES_COLOR so setMask still has a base.
        LocImageType currImageType = panel().imageType();
        if (currImageType == null) {
            Rvlog.logger.error("POV had no image type! Using default.");
            currImageType = LocImageType.Z_RES_COLOR;
        }

        LocImageType newImageType = null;
        newImageType = currImageType.setMask(showMask);

        // Buttons are refreshed before the new type is applied; a null result from setMask leaves
        // the panel's type unchanged.
        updateButtons();
        if (newImageType != null) {
            panel().setImageType(newImageType);
        }
    }

    /**
     * Show the panel in the opposite mode (mask vs non mask)
     */
    public void toggleButtonMask() {
        // A panel without an image type is treated as not masked, so the toggle asks for the mask.
        showMaskImages(panel().imageType() == null || !panel().imageType().isMask());
    }

    /**
     * @return true if the POV is in Mask Mode (can be Erase)
     */
    private boolean panelIsMask() {
        // False when no panel is attached.
        if (m_panel != null && m_panel.isMask()) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern as the mask action: user selections call showColorImages, selections set from
     * code are ignored.
     */
    private void addAction_BWColor(DefaultDockActionSource actions) {
        m_buttonColor = new SimpleSelectableAction.Check(); // avec coche
        m_buttonColor.setText(RvTranslation.getString("DF_PovView.ttc.9"));
        m_buttonColor.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "CouleurBW_BW", 18));
        m_buttonColor
                .setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "CouleurBW_color", 18));
        m_buttonColor.addSelectableListener(new SelectableDockActionListener() {
            @Override
            public void selectedChanged(final SelectableDockAction action, final Set<Dockable> dockables) {
                if (!m_selfIgnoreEvent) {
                    showColorImages(m_buttonColor.isSelected());
                }
            }
        });

        actions.add(m_buttonColor);
    }

    /**
     * Make the POV be in Color Mode or in B&W Mode
     *
     * @param showColor
     *            : true : shows Color images, else show B&W images
     */
    public void showColorImages(boolean showColor)
    {
        // Requests for colour are dropped when colour is unavailable; black and white always
        // passes this check.
        if (showColor && !isColorAvailable()) {
            return;
        } // impossible si la couleur n'est pas disponible pour la vue

        if (panel().blockImageTypeChanges()) {
            updateButtons();
            return;
        }

        LocImageType currImageType = panel().imageType();
        if (currImageType == null) {
            Rvlog.logger.error("POV had no image type! Using default.");
            currImageType = LocImageType.Z_RES_COLOR;
        }
        // Asking for colour while the type is already colour returns without change; every other
        // request that gets here inverts the current colour state through flipColor.
        if (showColor && currImageType.isColor()) {
            return;
        }

        LocImageType newImageType = null;
        newImageType = currImageType.flipColor();

        updateButtons();
        if (newImageType != null) {
            panel().setImageType(newImageType);
        }
    }

    /**
     * Show the panel in the opposite mode (BW vs Color)
     */
    public void toggleButtonColorBW() {
        // Unlike the mask toggle, a panel without an image type yields false here, so the request
        // is for black and white.
        showColorImages(panel().imageType() != null && !panel().imageType().isColor());
    }

    /**
     * The selection maps to the panel's live EPC setting through setButtonRendu.
     */
    private void addAction_Rendu(DefaultDockActionSource actions) {
        m_buttonRendu = new SimpleSelectableAction.Check(); // avec coche
        m_buttonRendu.setText(RvTranslation.getString("DF_PovView.ttc.10"));
        m_buttonRendu.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "noLiveEPC", 18));
        m_buttonRendu.setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "liveEPC", 18));
        m_buttonRendu.addSelectableListener(new SelectableDockActionListener() {
            @Override
            public void selectedChanged(final SelectableDockAction action, final Set<Dockable> dockables) {
                if (!m_selfIgnoreEvent) {
                    setButtonRendu(m_buttonRendu.isSelected());
                }
            }
        });

        actions.add(m_buttonRendu);
    }

    /**
     * Make the POV be in EPC Mode
     *
     * @param value
     *            true to enable
     */
    public void setButtonRendu(boolean value) {
        // updateButtons then reads isWithLiveEPC back into m_bIsEPCmode.
        panel().setWithLiveEPC(value);
        updateButtons();
    }

    public void switchButtonRendu() {
        // Toggles from the cached flag, which reflects the panel as of the last updateButtons.
        setButtonRendu(!m_bIsEPCmode);
    }

    /**
     * Selected means transparent, so the listener passes the negated selection to
     * setButtonPleinTransparent.
     */
    private void addAction_PleinTransparent(DefaultDockActionSource actions) {
        m_buttonPleinTransp = new SimpleSelectableAction.Check(); // avec coche
        m_buttonPleinTransp.setText(RvTranslation.getString("DF_PovView.ttc.11"));
        m_buttonPleinTransp
                .setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "cubeTransparent", 18));
        m_buttonPleinTransp
                .setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "cubePlein", 18));
        m_buttonPleinTransp.addSelectableListener(new SelectableDockActionListener() {
            @Override
            public void selectedChanged(final SelectableDockAction action, final Set<Dockable> dockables) {
                if (!m_selfIgnoreEvent) {
                    setButtonPleinTransparent(!m_buttonPleinTransp.isSelected());
                }
            }
        });

        actions.add(m_buttonPleinTransp);
    }

    private void addAction_Screenshot(DefaultDockActionSource actions) {
        // A plain button with no selection state; each press calls screenShot with the action
        // event.
        SimpleButtonAction button = new SimpleButtonAction();
        button.setText(RvTranslation.getString("DF_PovView.ttc.Screenshot"));
        button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "export", 18));
        button.addActionListener(this::screenShot);

        actions.add(button);
    }

    /**
     * Make the POV be in Full mode or in Transparent Mode
     *
     * @param value
     *            true for full mode
     */
    public void setButtonPleinTransparent(boolean value) {
        // The flag is stored before the panel is told; updateButtons re-reads it from the panel
        // only when the transparency action exists.
        m_bIsPlein = value;

        panel().setDisableTransparency(!m_bIsPlein);
        updateButtons();
    }

    public void switchButtonPleinTransparent() {
        setButtonPleinTransparent(!m_bIsPlein);
    }

    /*
     *  #######################
     *  #
     *  #		METHODS called by DockingFrames managers
     *  #
     *  #######################
     */

    /**
     * super call, and hide POV.
     */
    @Override
    public synchronized void doClose() {
        super.doClose();
        // The panel is hidden and its closure operations run only while it is still shown, so
        // closing an already hidden view doesn't repeat them.
        if (hasPanel() && panel().isShown()) {
            panel().setShown(false);
            panel().processClosureOperations();
        }
    }

    /**
     * shows the view and refreshes the locator; use {@link #doShow(boolean)} with false to avoid refreshing the locator.
     */
    @Override
    public void doShow() {
        doShow(true);
    }

    /**
     * super call, and show POV.
     * @param bRefresh if true, refresh locator
     * @return false if no locator could be found to show
     */
    public synchronized boolean doShow(boolean bRefresh) {
        // The remembered locator comes first; with none and bRefresh true, the current project's
        // first locator is taken, and if that is missing too the view stays hidden and false is
        // returned. With bRefresh false a null locator is fine because nothing is loaded.
        RvLocator locator = m_locatorWhenClosed;
        if(locator == null && bRefresh) {
            locator = RvProjectManager.getCurrent().getFirstLocator(true);
            if (locator == null) {
                Rvlog.logger.error("Could not find a default locator to show in the POV!");
                return false;
            } else {
                Rvlog.logger.warn("POV had no previous locator, randomly chose: " + locator.name());
            }
        }
        super.doShow();
        panel().setShown(true);
        // Brings this dockable to the front of its parent, then reports SHOW_POV_WINDOW to the
        // application state.
        getDockParent().setFrontDockable(this);
        getAppState().processChangeInApplication(RvAppState.OperationType.SHOW_POV_WINDOW, this);
        if(bRefresh) {
            // The locator is loaded only after the view is shown and announced.
            panel().showLocator(locator);
        }
        return true;
    }

    /**
     * Dynamic button's text according to {@link RvPanelEvent.EventType}
     */
    @Override
    public void panelEventHappened(RvPanelEvent e) {
        // Labels are rebuilt from the translation keys on each event; any throwable is logged
        // through Rvlog.errors rather than passed back to the panel.
        try {
            String forwardTxt = RvTranslation.getString(DF_POV_VIEW_TTC_BTNFORWARD);
            String backTxt = RvTranslation.getString(DF_POV_VIEW_TTC_BTNBACK);
            switch (e.getType()) {
                // Image and finish events recompute all appearances in the scene graph before
                // buttons and title are refreshed; break leaves the switch when no panel is
                // attached.
                case EVT_TYPE_IMAGE_OK, EVT_TYPE_FINISHED -> {
                    RvPanelPointOfView povpanel = panel();
                    if (povpanel == null) {
                        break;
                    }
                    povpanel.canvas().getSceneGraphManager().recalculateAllAppearances();
                    updateButtons();
                }
                case EVT_TYPE_HISTORY_CHANGE -> {

                    // Example: a back history of "P11" then "P10" gives the enabled text and
                    // tooltip "<back text> : P11"; an empty history disables the button and clears
                    // its tooltip. The forward button follows the same rule.
                    String[] history = panel().getBackHistory();
                    if (history.length == 0) {
                        m_backButton.setEnabled(false);
                        m_backButton.setText(backTxt);
                        m_backButton.setTooltip(null);
                    } else {
                        m_backButton.setEnabled(true);
                        m_backButton.setText(backTxt + " : " + history[0]);
                        m_backButton.setTooltip(backTxt + " : " + history[0]);
                    }

                    history = panel().getForwardHistory();
                    if (history.length == 0) {
                        m_forwardButton.setEnabled(false);
                        m_forwardButton.setText(forwardTxt);
                        m_forwardButton.setTooltip(null);
                    } else {
                        m_forwardButton.setEnabled(true);
                        m_forwardButton.setText(forwardTxt + " : " + history[0]);
                        m_forwardButton.setTooltip(forwardTxt + " : " + history[0]);
                    }

                }
            }
        } catch (Throwable t) {
            Rvlog.errors(t, "panelEventHappened of DF_PovView");
        }
    }

    /**
     * reads from xml if panel not null, then set title and Buttons, then show or close depending on panel showed param
     * @param el xml element
     * @param task the task to manage errors
     * @return true if panel not null
     */
    public boolean readXML(Element el, RvTask task) {
        RvPanelPointOfView povpanel = panel();
        // Returns false without reading anything when no panel is attached.
        if (povpanel == null) {
            return false;
        }
        povpanel.readXML(el, task);
        setTitleAccordingToCurrentLocator();
        updateButtons();
        // doShow(false) keeps the locator restored from XML instead of loading a remembered or
        // default one.
        if (povpanel.isShown()) {
            doShow(false);
        } else {
            close();
        }
        return true;
    }

    /**
     * doClose runs on the event dispatch thread; from any other thread this call blocks until it
     * finishes, and on interruption the interrupt status is restored after logging.
     */
    private void close(){
        if (SwingUtilities.isEventDispatchThread()) {
            doClose();
        } else {
            try {
                SwingUtilities.invokeAndWait(this::doClose);
            } catch (InvocationTargetException e) {
                Rvlog.logger.error(e.toString());
            } catch (InterruptedException e) {
                Rvlog.logger.error(e.toString());
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Return a complement to the title for locator
     *
     * @return a String containing the name of the locator of this, or empty string
     */
    public String getLocatorNameAddition() {
        // Example: locator "P12" gives " (P12)"; no panel or no locator gives "".
        RvPanelPointOfView panel = panel();
        if (panel != null && panel.locator() != null) {
            return " (" + panel.locator().name() + ")";
        } else {
            return "";
        }
    }

    /*
     *  #######################
     *  #
     *  #		 Abstract methods
     *  #
     *  #######################
     */

    /**
     * Use the configuration item <code>&lt; numViewString &gt; ICON</code>.
     */
    @Override
    protected java.nio.file.Path getIconPathRel() {
        // The key is the view number string plus " ICON", e.g. "2" gives "2 ICON"; a missing item
        // yields null, otherwise the item's string form is used as a relative path.
        Object obj = getAppState().configurationManager().getConfigurationItem(getViewNumberNameID() + " ICON");
        if (obj == null) {
            return null;
        }
        return Paths.get(obj.toString());
    }

    private String getViewNumberNameID() {
        return m_sViewNumber;
    }
}
