package app.appstate;

import algo.IRvElement4D;
import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionListener;
import algo.detection.RvDetectionProgressInfo;

import app.RvApplication;
import app.RvEvent;
import app.RvGenericEvent;
import app.RvInterface;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import calibration.RvImagePanelListener;

import event.RvProjectEvent;

import gpu.computing.RvGPUManager;
import io.project.IRvProject;
import java.awt.GraphicsConfiguration;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

import preferences.Quality;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.CollaborativeSystemManager;
import subscriptions.ShareManager;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import subscriptions.ValidationWorkflowManager;

import system.IRvUser;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.config.RvConfiguration;
import util.cursor.RvCursorAnnotation;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvAppState implements RvPanelListener,
        RvImagePanelListener, RvProjectListener, RvDetectionListener {


    public static enum MessageTypes {
        ERROR(JOptionPane.ERROR_MESSAGE),
        WARNING(JOptionPane.WARNING_MESSAGE),
        INFORMATION(JOptionPane.INFORMATION_MESSAGE),
        QUESTION(JOptionPane.QUESTION_MESSAGE),
        PLAIN(JOptionPane.PLAIN_MESSAGE);

        private int m_kind = -1;

        MessageTypes(int kind) {
            m_kind = kind;
        }

        public int getKind() {
            return m_kind;
        }
    }

    private final Set< RvPanel> m_panels = new HashSet<>();
    private @Nullable
    RvSiteNodeContainer m_contSiteNode = null;
    private GraphicsConfiguration m_universeConfig;

    /**
     * Synchronized set because overlay contributors are added and removed from several threads;
     * note that stream-based iteration over it is not itself guarded by the set's lock.
     */
    private final Set<IRvCanvasOverlayContributor> m_overlayContributors = Collections.synchronizedSet(new HashSet<>());

    /**
     * Copy-on-write so whenReady can append from any thread while the queue is being iterated and
     * drained, without a ConcurrentModificationException.
     */
    protected static List<ConsumerCaptioned<RvAppState>> s_queueReady = new CopyOnWriteArrayList();

    public static enum FrameType {
        POV,
        TOP_VIEW,
        VIEW3D,
        GROUP_BROWSER,
        ALL,
        EXPLORE,
        UNKNOWN
    };

    public static enum ElementStatus {
        UNSELECTED,
        SELECTED,
        SELECTED_VERTEX,
        HOVERED
    };

    public void putTransientGroupInUserDatabase( RvGroupStructureNode transientGroupNode, RvDEItemGroup grpDest) {
        // The wait cursor is shown around the copy into the user database; if that call throws,
        // the default cursor is not restored.
        setApplicationWaitCursor( null);
        RvProject relatedProject = RvProjectManager.getRelatedProject( transientGroupNode, RvProject.class);
        // Nodes without a related RvProject are silently ignored.
        if (relatedProject != null){
            relatedProject.putTransientGroupInUserDatabase( transientGroupNode, grpDest);
        } 
        setApplicationDefaultCursor( null); 
    }

    public RvDEItemGroup copyGroup( RvGroupStructureNode srcNode, RvGroupStructureNode dest, boolean bWithItems, String copyGroupName, boolean bReadOnly,
            @Nullable IRvNotifProgress notif) {
    	return RvDE.copyGroup(srcNode, dest, bWithItems, copyGroupName, bReadOnly, notif);
    }

    public RvDEItem copyItem( RvDEItem srcItem, RvGroupStructureNode dest, String copyItemName) {
    	return RvDE.copyItem(srcItem, dest, copyItemName);
    }

    /**
     * Synchronized so concurrent callers share one lazily created configuration instead of each
     * querying SimpleUniverse.
     */
    public synchronized GraphicsConfiguration getUniverseConfig() {
        // The GPU manager instance is obtained before the preferred configuration is queried; the
        // returned instance is not used here.
        RvGPUManager.getInstance();
        Rvlog.logger.info( "got instance from GPUManager");
        // The preferred configuration is computed once and cached for the lifetime of this state.
        if (m_universeConfig == null) {
            m_universeConfig = SimpleUniverse.getPreferredConfiguration();
            Rvlog.logger.info( "got a SimpleUniverse congiguration ");
        }
        return m_universeConfig;
    }

    public void applyAllMainCampaignPointCloudsDisplayActionOnPanels(boolean bDisplayOctrees) {
        for(RvPanel pan : panels()) {
            // Applies to every panel regardless of frame type, followed by a single 3D view
            // update.
            pan.doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(), bDisplayOctrees);
        }
        Rvlog.logger.debug("Shouldn't do that only on 3D views...");
        performAfterAction( RvAppState.OperationType.UPDATE_3DVIEW, null);
    }

    public abstract boolean tryToShutDown();

    public abstract void ApplyLicenseFeatures();

    public abstract ButtonFeatures getSharedButtonFeatures( RvDEItemGroup group, RvDEItemGroup.SharedStatus status);
    
    public abstract void setShareStatus(RvDEItemGroup group, @NotNull RvDEItemGroup.SharedStatus status);

    // Runs the action at once if the application is ready, otherwise queues it.
    public static void whenReady(@NotNull Consumer<RvAppState> whatToDo, @Nullable RvTranslation trCaption) {
        RvAppState current = getCurrent();
        if (current != null && current.isReady()) {
            whatToDo.accept(current);
        } else {
            // Queued consumers keep their caption; whatever drains s_queueReady is expected to run
            // them once the state becomes ready. An action queued here is never run at once, even
            // if readiness is reached before this call returns.
            s_queueReady.add(new ConsumerCaptioned(whatToDo, trCaption));
        }
    }

    public void displayScenegraphDetails(RvPanel panel) {
        String str = panel.canvas().getMyDescription(true, true, true, false);
        Rvlog.logger.debug(str);
    }

    public abstract Quality allowableOctreeQuality();

    @Override
    public void projectAdded(RvEvent e) {
        // Nothing yet
    }

    @Override
    public void projectRemoved(RvEvent e) {
        // Nothing yet
    }

    @Override
    public void projectUpdated(RvGenericEvent e) {
        // Nothing yet
    }

    @Override
    public void projectUnloaded(RvProjectEvent e) {

        // Notify the point of view panels of the unloaded project
        List<RvPanel> panelsForType = getPanelsForType( FrameType.POV);
        for (RvPanel p : panelsForType) {
            if (p instanceof RvPanelPointOfView) {
                ((RvPanelPointOfView) p).onProjectUnloaded(e);
            }
        }
        // Special case for site level panel
        RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
        if (panelSiteLevel2D != null) {
            // Only notified while the ortho panel is the container's main component.
            if (m_contSiteNode.getMainComponent() == panelSiteLevel2D) {
                panelSiteLevel2D.acknowledgeProjectUnloaded(e.getProject());
            }
        }
    }

    public void forAllOverlayContributor(@NotNull Consumer<IRvCanvasOverlayContributor> action) {
        // Iterates the synchronized set through a stream without holding its monitor, so a
        // concurrent add or remove during the pass is not excluded.
        m_overlayContributors.stream().forEach(action);
    }

    public boolean addOverlayContributor(IRvCanvasOverlayContributor contributor) {
        // A null contributor, or one already present, is not added and is not pushed as an event
        // consumer, so a consumer is pushed at most once per add.
        boolean added = contributor != null && m_overlayContributors.add(contributor);
        if (added && contributor instanceof IEventConsumer) {
            pushConsumer((IEventConsumer) contributor);
        }
        return added;
    }

    public boolean hasOverlayContributor(IRvCanvasOverlayContributor contributor) {
        if (contributor != null && m_overlayContributors.contains(contributor)) {
            return true;
        }
        return false;
    }

    public boolean removeOverlayContributor(IRvCanvasOverlayContributor contributor) {
        // The event consumer is removed even when the contributor was never in the set, so the
        // return value only reflects the overlay set.
        if (contributor instanceof IEventConsumer) {
            removeConsumer((IEventConsumer) contributor);
        }
        if (contributor != null && m_overlayContributors.remove(contributor)) {
            return true;
        }
        return false;
    }

    public void clearOverlayContributors() {
        m_overlayContributors.clear();
    }

    public void annotateCursor(RvCursorAnnotation annotation) {
        // Keeps at most one cursor annotation in the set; the new one replaces every existing
        // RvCursorAnnotation.
        removeCursorAnnotations();
        // Added directly, so an annotation that is also an IEventConsumer is not pushed as a
        // consumer, unlike addOverlayContributor.
        m_overlayContributors.add(annotation);
    }

    public RvCursorAnnotation getCursorAnnotation() {
        // Returns null when no cursor annotation is present; with the single-annotation rule
        // above, findAny has at most one candidate.
        return (RvCursorAnnotation) m_overlayContributors.stream().filter(c -> c instanceof RvCursorAnnotation).map(RvCursorAnnotation.class::cast).findAny().orElse(null);
    }

    public void removeCursorAnnotations() {
        m_overlayContributors.removeIf(c -> c instanceof RvCursorAnnotation);
    }

    public void removeCursorAnnotation(RvCursorAnnotation ann) {
        // Compares by identity, so an equal but distinct annotation stays in the set.
        m_overlayContributors.removeIf(c -> c == ann);
    }

    @Override
    public void projectIsActiveModified(RvGenericEvent e) {
        // Nothing yet
    }

    @Override
    public void projectsLoaded(RvGenericEvent e) {
        // Nothing yet
    }

    public void refreshAllPanels() {
        for (RvPanel pan : panels()) {
            pan.forcePanelToRedraw();
        }
        for (RvPanel pan : panels()) {
            if (pan.frameType() == FrameType.POV) {
                RvPanelKeyPlan keyplan = pan.keyplan();
                // A POV panel's key plan has its own site level panel that is not in the panel
                // set, so it is redrawn explicitly.
                if (keyplan != null && keyplan.siteLevelPanel() instanceof RvPanel) {
                    keyplan.siteLevelPanel().forcePanelToRedraw();
                }
            }
        }
        RvSiteNodeContainer c = siteNodeContainer();
        RvPanelOrtho p = c != null ? c.panelOrtho() : null;
        if (p instanceof RvPanel) {
            p.forcePanelToRedraw();
        }
    }
    
    public boolean isMainCampaignPointCloudDisplayed(IRvProject project, FrameType frameType) {
        boolean bDisplayed = false;
        // The top view is answered only from the site level ortho panel, never from the registered
        // panels.
        if (frameType != RvAppState.FrameType.TOP_VIEW) {
            for (RvPanel panel : m_panels) {
                if (panel.frameType() == frameType) {
                    if (panel.isMainCampaignPointCloudDisplayedIfExists(project)) {
                        bDisplayed = true;
                        // One panel of the requested frame type showing the cloud is enough to
                        // report it as displayed.
                        break;
                    }
                }
            }
        } else {
            RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
            if (panelSiteLevel2D instanceof RvPanelOrtho) {
                bDisplayed = ((RvPanelOrtho) panelSiteLevel2D).isMainCampaignPointCloudDisplayedIfExists(project);
            }
        }
        return bDisplayed;
    }

    public void doDisplayAllProjectsMainCampaignPointClouds(boolean bDisplay, FrameType frameType) {
        doDisplayMainCampaignPointClouds(RvProjectManager.getCurrent().getProjects(true), bDisplay, frameType);
    }

    public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay, FrameType frameType) {
        doDisplayMainCampaignPointClouds(RvUtil.listOf(project), bDisplay, frameType);
    }

    private void doDisplayMainCampaignPointClouds(List<IRvProject> projects, boolean bDisplay, FrameType frameType) {
        List<RvPanel> concernedPanels = new ArrayList<>();
        for (RvPanel panel : m_panels) {
            if (panel != null && panel.frameType() == frameType) {
                concernedPanels.add(panel);
            }
        }
        // For the top view the site level ortho panel is added to any registered top view panels.
        if (frameType == RvAppState.FrameType.TOP_VIEW) {
            RvPanelOrtho panel = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
            if(panel != null){
                concernedPanels.add(panel);
            }
        }
        for (RvPanel panel : concernedPanels) {
            switch (frameType) {
                case POV:
                    ((RvPanelPointOfView) panel).doSwitchPanoPointCloudMode(projects, bDisplay);
                    break;
                case TOP_VIEW:
                    // The top view toggles octree display together with the clouds themselves.
                    panel.setEnableDisplayPointCloudOctree(bDisplay);
                    panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
                    break;
                default:
                    panel.doDisplayMainCampaignPointClouds(projects, bDisplay);
            }
        }
    }

    public abstract boolean initGUIEnvironment();

    public abstract void showMessageDialog(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon);

    public final void showMessageBeforeClose(RvTranslation text, RvTranslation title, MessageTypes type, Icon icon) {
        // The given text is wrapped in the closing notice, so callers pass only the reason.
        RvTranslation actualMessage = new RvTranslation("MySurvey_Application.ttc.programWillNowClose",text);
        showMessageDialog(actualMessage, title, type, icon);
    }

    public abstract RvProject findOrAskForProject(Map<String, String> mapLanArgs, RvConfiguration configurationData, IRvUser user);

    public abstract boolean askForConfirm(RvTranslation messageContent, RvTranslation title, MessageTypes messageType);

    public abstract RvApplication.ExitCode launch(RvConfiguration configurationData, RvProject project, Map<String, String> mapLanArgs);

    public abstract boolean getEditorMode();
    public abstract void showInterface(RvInterface interfaceType);

    public final void showProcessResult(RvTranslation msg, RvTranslation title, String intro) {
        showProcessResult( getApplicationFrame(), msg, title, intro);
    }

    public abstract void showProcessResult(java.awt.Window parent, RvTranslation msg, RvTranslation title, String intro);

    @Override
    public void onEventDetection(RvDetectionEvent event) {
        // Events without progress information, or null events, are ignored.
        RvDetectionProgressInfo progressInfo = event != null ? event.getProgressInfo() : null;
        if (progressInfo == null) {
            return;
        }

        RvAppState.OperationType opType = OperationType.ON_DETECTION_PROGRESS;
        processChangeInApplication( opType, progressInfo);
    }

    public abstract void makeScreenshotPanel( RvPanel panelToScreenshot);

    public abstract boolean isInitJavaFX();
    
    public abstract boolean isQuickMode();
    
    @NotNull
    public abstract SubscriptionsManager getSubscriptionMan();

    @NotNull
    public abstract CollaborativeSystemManager getCollaborativeSystemManager();

    @NotNull
    public abstract ValidationWorkflowManager getValidationWorflowManager();

    public abstract void controlShare(SubscriptionObject object);
    
    public abstract void controlSubscriptions();

    public abstract String getVersion();
    public abstract String getVersionDate();

    public abstract ShareManager getShareManager();

    public abstract void initializeTrajectoryBrowser(RvDEElement element);

    public boolean isContributor4D(@NotNull IRvElement4D animatedObject) {
        return animatedObject.isContributor4D();
    }

    public boolean killApplicationSoftly() {
        // Returns false by default: soft termination is not supported unless a subclass overrides
        // this.
        return false;
    }

    public void askToImport(List<File> files) {}
}
