/*
 * Shows one station (an RvLocator) as a panorama in its own 3D canvas and keeps a back/forward
 * history of the stations visited. setDisplayedLocator chooses the standard or UHD version and the
 * image type, builds a history point, asks the locator for a PovRepresentation and locks user
 * controls. actuallySwitchLocators receives a history point and a representation; it releases the
 * previous locator from m_owner, takes ownership of the new one, updates the history, key plan and
 * stations, and unlocks the controls. Every instance shares the static registry s_all and
 * s_latestActive. The panel also draws its field-of-view sector in top-view ortho panels, saves
 * and restores its state as XML, and merges panoramic depth picking with point-cloud picking.
 */
package view.pov;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.model.RvModelStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import demolition.RvDemoManager;

import event.RvContextMenuEvent;
import event.RvProjectEvent;

import io.files.Attachment;
import io.files.Attachments;
import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import notifications.IRvNotification;

import object.misc.RvPovItem;
import object.obj3d.points.RvPhotoItem;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;
import pov.RvPov;
import pov.StationType;
import pov.panoramic.PanoramicPovBranchGroup;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;
import tasks.RvTask;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.cursor.RvCursor3D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;
import util.resource.Rv_Resourceloader;

import view.gen.CameraManipulator;
import view.gen.NavigationToolbar;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelLoadInfoImage;
import view.gen.RvPickRayParam;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.threed.RvCanvas3DRenderListener;

/**
 * Ajoute une visionneuse de station à l'application. Les éléments affichés dans la vue 3D sont
 * automatiquement chargés ou déchargés en fonction de leur relation géométrique à la station
 * affichée.
 */
public class RvPanelPointOfView extends RvPanel implements ActionListener, IRvMenuProvider
{
    /**
     * Duration in milliseconds of the fade-out that setDisplayedLocator creates when asked to
     * fade; FADEIN_TIME_MILLI is the fade-in that actuallySwitchLocators starts when that fade-out
     * is handed back to it.
     */
    private static final int FADEOUT_TIME_MILLI = 1000;
    private static final int FADEIN_TIME_MILLI = 200;
    private static final long serialVersionUID = 1L;
    public static final String BOUSSOLE_TEXTURE_KEY = "BOUSSOLE_IM_FILENAME";
    /**
     * The two CAMEMBERT_MODE values are compared with the "CAMEMBERT_MODE" configuration string in
     * getSectorRepresentation. MODE_3D is the default when the key is absent, and any unknown
     * string falls through to the MODE_2D branch.
     */
    public static final String CAMEMBERT_MODE_2D = "MODE_2D";
    public static final String CAMEMBERT_MODE_3D = "MODE_3D";

    /**
     * Ownership token for locators. actuallySwitchLocators adds it to the locator being shown and
     * removes it from the one left behind and its partner. clearLocator and
     * acknowledgeSettingsChange also remove it. stillNeeds tests it.
     */
    IOwner<RvLocator> m_owner = IOwner.garbageLinked(this);

    /**
     * Liste des panneaux
     */
    private final static ArrayList<RvPanelPointOfView> s_all = new ArrayList<RvPanelPointOfView>();

    // TODO: tout ceci n'a pas affaire ici. Revoir et déplacer...
    private static final long OPTIM_DELAY = 150_000_000L;

    /**
     * Garder le dernier panneau actif en mémoire
     */
    private static RvPanelPointOfView s_latestActive;

    /**
     * Image.
     */
    protected RvPanelLoadInfoImage m_loadInfoPaneImage = null;

    /**
     * Historique des locators visités par le point de vue.
     */
    private final List<RvPovHistoryPoint> m_visitedLocatorsHistory = new ArrayList<RvPovHistoryPoint>();

    /**
     * Index de l'historique actuel.
     */
    private int m_currentHistoryIndex = 0;

    /**
     * Shared by every panel: when true, actuallySwitchLocators also allows scanned-point picking
     * and point-cloud octree display for POI locators, not only for representations that have
     * depth loaded.
     */
    private static boolean s_allowPOIInPano;



    /**
     * True while this panel's owner token is still registered on the locator, that is, between
     * addOwner in actuallySwitchLocators and the matching freeFrom.
     */
    public boolean stillNeeds(RvLocator loc)
    {
        return loc.hasOwner(m_owner);
    }




    /**
     * Quel est le dernier panneau actif ?
     *
     * @return le dernier panneau actif
     */
    public static RvPanelPointOfView getLatestActive()
    {
        // Fallback order: the last panel marked active, then the first registered panel that is
        // shown, then the first registered panel at all. Returns null only when s_all is empty.
        if (s_latestActive != null)
        {
            return s_latestActive;
        }
        for (RvPanelPointOfView pov : s_all)
        {
            if (pov.isShown())
            {
                return pov;
            }
        }
        if (s_all.size() > 0)
        {
            return s_all.get(0);
        }
        return null;
    }

    /**
     * Obtenir l'historique des points visites.
     *
     * @return l'historique
     */
    public List<RvPovHistoryPoint> getVisitedLocatorsHistory()
    {
        return m_visitedLocatorsHistory;
    }

    /**
     * Obtenir l'index courant du panneau dans l'historique
     *
     * @return
     */
    public int getCurrentHistoryIndex()
    {
        return m_currentHistoryIndex;
    }

    /**
     * Met à jour l'historique de l'app dans son nouvel état (avec le bon locator)
     *
     * @param startingIndex
     * @param oldHP
     * @param newHP
     *
     */
    public void updateHistory(int startingIndex, RvPovHistoryPoint oldHP, RvPovHistoryPoint newHP)
    {

        // Records a new point only if nobody has moved in the history since startingIndex was read
        // and the point really differs. Entries after startingIndex are dropped, as in a browser.
        // Example: history [A,B,C,D], index 1, new E: the loop removes D and C, the index becomes
        // 2 and the list ends as [A,B,E].
        if (m_currentHistoryIndex == startingIndex && !newHP.equalsHP(oldHP))
        {
            while (m_visitedLocatorsHistory.size() > startingIndex + 1 && m_visitedLocatorsHistory.size() > 0)
            {
                m_visitedLocatorsHistory.remove(m_visitedLocatorsHistory.size() - 1);
            }
            m_currentHistoryIndex = m_visitedLocatorsHistory.size();
            m_visitedLocatorsHistory.add(newHP);
        }

    }

    /**
     * Finishes a station switch once a representation is available. The order matters: ownership,
     * camera, history and m_currentLocator are set first, because loadDemolitionLocImages,
     * applyLocatorChangeOnDEElements and the listeners read the new locator through locator().
     */
    @Override
    public void actuallySwitchLocators(RvPovHistoryPoint newHistoryPoint,
            LocImageType imageType, PovRepresentation theRepresentation, @Nullable RvPanelFade optionalFadeOut)
    {
        final RvLocator locator = newHistoryPoint.locator();
        // A pending fade-out is replaced by a fade-in of FADEIN_TIME_MILLI, so the screen comes
        // back as the new image is shown.
        if (optionalFadeOut != null)
        {
            // fadeout de l'image et fadein du fond
            new RvPanelFade(this, RvPanelFade.FadeMode.FADE_IN, FADEIN_TIME_MILLI, true);
            optionalFadeOut.remove();
        }

        // The previous locator and its partner are released only when the panel actually changes
        // station; a reload of the same locator keeps its ownership.
        RvLocator previousLocator = m_currentLocator;
        if(previousLocator != null && previousLocator != locator)
        {
            previousLocator.freeFrom(m_owner);
            RvLocator partner = previousLocator.getPartner();
            if(partner != null)
                partner.freeFrom(m_owner);
        }
        // With a null locator the camera, scene graph and history are left as they are, but the
        // fields below are still reset.
        if (locator != null)
        {
            locator.addOwner(m_owner);
            moveTo(locator, newHistoryPoint.pointInSight(), newHistoryPoint.fov());

            canvas().getSceneGraphManager().show(theRepresentation);

            zoomOnPOV(locator.siteStructurePov());

            // The history point at the current index is compared with the new one, so a reload of
            // the same view does not add a duplicate entry.
            final RvPovHistoryPoint currentHP = getCurrentHistoryPoint();

            this.updateHistory(m_currentHistoryIndex, currentHP, newHistoryPoint);
        }

        m_currentLocator = locator;
        m_povBG = theRepresentation;

        // Updates the point-of-view object to the new locator and image type without loading
        // resources, because the representation has already been loaded.
        m_pov.changeLocatorWithoutLoadingAnything(locator, this.acquisitionKey(),
                this.isHighResoLocatorPreferred(), imageType);

        resynchronizeWithLocator();
        updateKeyPlan(); // avec nouveau locator, il faut mettre à jour le keyplan
        loadDemolitionLocImages();
        applyLocatorChangeOnDEElements(previousLocator, locator);
        // depthBufferZAttached returns early until this flag is set, so depth updates are not
        // applied to a representation that is not yet in use.
        getStationLoadManager().povBranchGroupReady = true;
        this.setAllowUserControls(true);
        // Scanned-point picking needs loaded depth, or with POI allowed also a POI locator; the
        // octree display is then switched on only for POI locators.
        if(isAllowPOIInPano())
        {
            setAllowScannedPointPicking(theRepresentation.hasDepthLoaded() ||
                    locator.isPOI());
            setEnableDisplayPointCloudOctree(locator.isPOI());
        }
        else
            setAllowScannedPointPicking(theRepresentation.hasDepthLoaded());
        // assurer la restoration des parametres de ce locator
        this.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_IMAGE_OK);
        // Listeners of the current application state are told of the previous and new locators,
        // then the post-change action for the current window runs.
        RvAppState.ifCurrent(as ->
        {
            as.fireEventLocatorChangedInPanel(this, previousLocator, locator);
            as.performAfterAction(RvAppState.OperationType.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW, RvPanelPointOfView.this);
        });
        // Displayed items and octree nodes are refreshed here because the constructor turned off
        // the canvas's automatic management of them.
        this.m_canvas.updateItemsAndOctreeNodesDisplayed(false);
        optimizeRendering();
    }

    public static boolean isAllowPOIInPano()
    {
        //TODO: should find a way to specify this per panel
        return s_allowPOIInPano;
    }

    public static void setAllowPOIInPano(boolean newVal)
    {
        s_allowPOIInPano = newVal;
    }

    /**
     * Centers the top-view key plan on the given station. Returns false without doing anything
     * when there is no app state, no station, a close-up diameter of zero or less, or a main top
     * view that is missing or hidden.
     */
    public boolean zoomOnPOV(@Nullable RvSiteStructurePov pov)
    {
        if (m_appState == null)
        {
            return false;
        }

        RvPanelOrtho panel = m_appState.getMainPanelTopView();

        if (pov == null ||
                RvDisplayManagerTopView2D.getDefault().getDiamCloseUp() <= 0 ||
                panel == null ||
                !panel.isShown())
        {
            return false;
        }

        return m_appState.locatePovOnKeyPlan(pov, false, false);
    }

    /**
     * Obtenir le point de l'historique pour l'index courant
     *
     * @return
     */
    @Nullable
    private RvPovHistoryPoint getCurrentHistoryPoint()
    {
        // Accepts only 0 <= index < size. The index can reach -1 after cleanHistory removes the
        // first entry; in that case this logs a warning and returns null.
        if (m_visitedLocatorsHistory.size() > m_currentHistoryIndex && m_currentHistoryIndex >= 0)
        {
            return m_visitedLocatorsHistory.get(m_currentHistoryIndex);
        }
        else
        {
            Rvlog.logger.warn("The current history point for this index : {} is null.", m_currentHistoryIndex);
            return null;
        }
    }

    /**
     * Reconcilie l'historique du point de vue suite au rechargement d'une structure de site.
     */
    public boolean reconciliateHistoryWithSiteStructure(@Nullable RvSiteStructure siteStructure)
    {
        // The history is copied under the list's lock, rebuilt without holding it, and written
        // back under the lock at the end.
        final ArrayList<RvPovHistoryPoint> visitedLocatorsHistory_tmp = new ArrayList<RvPovHistoryPoint>();
        int currentHistoryIndex_tmp = -1;

        synchronized (m_visitedLocatorsHistory)
        {
            visitedLocatorsHistory_tmp.addAll(m_visitedLocatorsHistory);
            currentHistoryIndex_tmp = m_currentHistoryIndex;
        }

        // Copie des nouveaux indexes et locators.
        final ArrayList<RvPovHistoryPoint> new_visitedLocatorsHistory = new ArrayList<RvPovHistoryPoint>();
        int new_currentHistoryIndex = currentHistoryIndex_tmp;

        if (siteStructure != null)
        {
            int index = 0;
            for (RvPovHistoryPoint histoPoint : visitedLocatorsHistory_tmp)
            {
                // search locator
                RvLocator oldLocatorInstance = histoPoint.locator();
                // History entries are matched by the standard version's name. A locator without a
                // standard version is treated as its own standard version.
                RvLocator stdVersion = histoPoint.locator().getStandardVersion();
                if (stdVersion == null)
                {
                    stdVersion = oldLocatorInstance;
                }
                // The direct lookup by name comes first. If it fails, the standard version's name
                // is used, and the UHD version is taken again when the old entry was UHD.
                boolean isHighReso = oldLocatorInstance.isUHD();
                RvLocator newStdVersion = (stdVersion != null) ? siteStructure.getLocator(stdVersion.name()) : null;

                RvLocator newLocatorInstance = siteStructure.getLocatorWhetherStandardOrHighReso(oldLocatorInstance.getName());

                if (newLocatorInstance == null && newStdVersion != null)
                {
                    newLocatorInstance = newStdVersion;
                    if (isHighReso)
                    {
                        newLocatorInstance = newLocatorInstance.getHighResoVersion();
                    }
                }

                // add it if found
                if (newLocatorInstance != null)
                {
                    RvPovHistoryPoint newOne = new RvPovHistoryPoint( this, newLocatorInstance, histoPoint.fov(), histoPoint.askedType());
                    new_visitedLocatorsHistory.add(newOne);
                }
                // else history is shortened
                else
                {
                    // reduce index if we were after the missing locator instance
                    if (new_currentHistoryIndex > 0 && index <= currentHistoryIndex_tmp)
                    {
                        new_currentHistoryIndex--;
                    }
                }

                index++;
            }
        }
        else
        {
            // no locator file defined : no history
            new_currentHistoryIndex = 0;
        }

        //MAJ de l'historique
        synchronized (m_visitedLocatorsHistory)
        {
            m_visitedLocatorsHistory.clear();
            // The rebuilt history is kept only when it is not empty, the index is unchanged and
            // still in range. In every other case the history stays cleared, the index goes back
            // to 0 and false is returned.
            if (!new_visitedLocatorsHistory.isEmpty() //
                    && m_currentHistoryIndex == new_currentHistoryIndex //
                    && new_currentHistoryIndex < new_visitedLocatorsHistory.size())
            {
                m_visitedLocatorsHistory.addAll(new_visitedLocatorsHistory);
                return true;
            }
            else
            {
                m_currentHistoryIndex = 0;
                return false;
            }
        }

    }

    /**
     * Image-type changes are allowed only while user controls are enabled and the station is not
     * in high resolution; otherwise they are blocked.
     */
    public boolean blockImageTypeChanges()
    {
        if (this.getAllowUserControls() && !this.isHighReso())
        {
            return false;
        }

        return true;
    }

    @Override
    @Reflect
    public String type()
    {
        // The panel reports the POV site-structure node type name, and this method is marked for
        // reflection.
        return RvSiteStructureNode.TypeNodeSS.POV.name();
    }



    @Override
    public boolean drawMouseDistanceInfo()
    {
        // Distance info is drawn only when the base class allows it and a non-UHD locator has a
        // panoramic pack whose best depth buffer is available now. A missing pack is logged as an
        // error.
        if (!super.drawMouseDistanceInfo())
        {
            return false;
        }
        if(locator() == null || locator().isUHD())
        {
            return false;
        }

        RvPanoResourcePack packPano = locator().getBestPack();
        if (packPano == null)
        {
            Rvlog.logger.error("Only supports pano!");
            return false;
        }
        if (packPano.getBestDepthBufferNow(true) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Doit-on afficher les objets de la station, dans le panel spécifié?
     *
     * @param inThisPanel le panel dans lequel on hésite à afficher les objets ou non
     */
    @Override
    public boolean shouldBeDisplayedIn(@Nullable RvPanel inThisPanel)
    {
        // si pas de panel défini : c'est non
        if (inThisPanel == null)
        {
            return false;
        }

        // A station's objects are never shown in a 3D view. In a top view they follow the hooked
        // level, and in a POV panel they are shown only when that panel is another one.
        switch (inThisPanel.frameType())
        {
        // panel 3D : c'est pas le moment !
            case VIEW3D:
                return false;

            case TOP_VIEW:
                return shouldBeDisplayedFor(inThisPanel.getHookedNode());

            case POV:
                if(inThisPanel != this)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            default:
        // par défaut : c'est non
        }
        return false;
    }

    /**
     * Est-ce que cet objet doit être affiché dans les panels au niveau spécifié
     *
     * @param level le niveau à tester
     * @return si l'objet doit être affiché
     */
    private boolean shouldBeDisplayedFor(@Nullable RvSiteStructureNode level)
    {
        if (level == null)
        {
            return false;
        }

        RvLocator loc = this.locator();
        if (loc == null)
        {
            return false;
        }

        // The current project decides whether the displayed locator belongs to the top view's
        // level; a missing level or locator means no.
        return RvProjectManager.getCurrent().isLocatorAtTheLevel(level, loc);
    }



    /**
     * appel de rendu d'un objet de la station dans un autre panel
     *
     * @return renvoyer null pour ignorer
     */
    @Override
    public BranchGroup getRepresentation(RvPanel panel, BranchGroup prevBG)
    {
        // si panel ortho:
        if (panel instanceof RvPanelOrtho panelOrtho)
        {
            return getSectorRepresentation(panelOrtho, prevBG);
        }

        return null;
    }

    /**
     * renvoi un compose geometrique pour afficher le repere de la station
     *
     */

    //TODO A INTEGRER A RVCURSOR3D!!!
    public BranchGroup getLaserRepresentation()
    {
        // The cursor is drawn only with a non-UHD locator, the mouse over this panel, picking
        // possible right now, and distance display or the station-window 3D cursor on. A picked
        // point must also have been found.
        RvCursor3D c = m_appState.cursor3D();
        if (m_currentLocator != null && m_bHasMouse && this.canPickRightNow()
                     && !m_currentLocator.isUHD()
                && (m_appState.getDistanceEnabled() || m_appState.isShownCursor3DOnStationWindows()))
        {

            Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem();

            if (m_stateManager.pickManager.foundPoint())
            {
                final BranchGroup cBG = c.getBG(customColor(), canvas()
                        .getCameraCoordinates(null), aPointInCommonSystem);
                // ALLOW_DETACH lets the returned group be detached from a live Java 3D scene graph
                // when it is replaced.
                cBG.setCapability(BranchGroup.ALLOW_DETACH);

                return cBG;
            }
        }
        return null;
    }

    /**
     * renvoi un compose geometrique pour afficher le repere de la station
     *
     */
    public BranchGroup getSectorRepresentation(RvPanelOrtho panelOrtho, BranchGroup prevBG)
    {
        // Builds the field-of-view sector for an ortho panel: a flat disc sector (2D mode) or a
        // wedge with top, bottom and two sides (3D mode). It returns null when the panel is hidden
        // or busy, when the display manager shows neither position nor text, or when no
        // site-structure node is found.
        if (!this.isVisible() || this.locator() == null || this.isBusy())
        {
            return null;
        }

        RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
        if (displayMgr == null)
        {
            return null;
        }

        if (!displayMgr.displayLocatorPosition() && !displayMgr.displayLocatorText())
        {
            return null;
        }
        RvLocator loc = this.locator();

        // The UHD version is mapped to its standard version so that both draw the same station
        // node.
        if (loc.getStandardVersion() != null)
        {
            loc = loc.getStandardVersion();
        }

        RvSiteStructurePov siteStructurePov = loc.siteStructurePov();

        if (!shouldBeDisplayedIn(panelOrtho))
        {
            return null;
        }

        // Sector radius comes from "STATION ITEM CONIC LENGTH" (default 25) unless the display
        // manager sets a conic length other than -1.
        double length = m_appState.configurationManager().getDouble("STATION ITEM CONIC LENGTH", 25.0);

        if (displayMgr.getFoVConicLength()!=-1.0f) length = (double) displayMgr.getFoVConicLength();

        if (siteStructurePov == null && loc.getStandardVersion() != null)
        {
            siteStructurePov = loc.getStandardVersion().siteStructurePov();
        }

        // nous n'avons pas de structure de site pour cette panoramique. Véritable ou
        // "virtuelle"? Dans le doute, on n'affiche rien
        if (siteStructurePov == null)
        {
            return null;
        }

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;

        Vectors.Vector3f axisXf = RvUtilGeom.axisXf();

        int w = this.canvas().getWidth();
        int h = this.canvas().getHeight();

        // A zero-sized canvas would divide by zero in the aspect ratio below, so nothing is drawn.
        if (w == 0 || h == 0)
        {
            return null;
        }

        BranchGroup newBG = new BranchGroup();
        newBG.setCapability(BranchGroup.ALLOW_DETACH);

        // Variables utiles pour le traçage du cone
        Vectors.Vector3d direction = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        Vectors.Vector3d up = new Vectors.Vector3d();

        // Parametres de la caméra
        this.canvas().getLookAtParameters(direction, eye, up, null);

        //Angle du cone (Champ de vue)
        double fov = this.canvas().fieldOfView();

        //Dimensions de la viewplane:
        double aspectRatio = (double) w / h;
        // Half-width of the view plane at distance length. Example: length 25 and fov pi/2 give 25
        // * sin(pi/4), about 17.7; with a 1600x900 canvas (ratio 1.78) the half-height is about
        // 9.9.
        double half_w_3d = length * Math.sin((float) (0.5 * fov));
        double half_h_3d = half_w_3d / aspectRatio;

        // Cartesian coordinate system
        Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(up, direction);
        // The local frame uses the camera's right vector (up x direction) and up vector, with the
        // origin 100 units above the eye on Y, and is turned into the transform of the group.
        RvCartesianSystem cart = new RvCartesianSystem();
        cart.setOrigin(new Points.Point3d(eye.x, eye.y + 100d, eye.z));
        cart.setAxis(axisX, up, false, false);

        Matrices.Mat4d mtx = cart.getTransformInnerToParent();

        // Transform
        TransformGroup tg = new TransformGroup();
        Transform3D tf = new Transform3D(mtx);

        tg.setTransform(tf);
        tg.setUserData(this);

        // BranchGroup
        newBG.setPickable(true);
        newBG.setUserData(this);
        newBG.addChild(tg);

        // Appearance
        Color customColor = customColor();
        // Both appearances use the panel's custom color and an unselected status. The fill uses
        // the "LIGHT_SURFACE" key with the last flag true, the contour an empty key with it false.
        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "LIGHT_SURFACE", "", false, null, customColor, panelOrtho.canvas(), true);
        Appearance appContour = RvCanvas3D.getAppearanceInstance(status, "", "", false, null, customColor, panelOrtho.canvas(), false);

        String camembertMode = m_appState.configurationManager().getString("CAMEMBERT_MODE", RvPanelPointOfView.CAMEMBERT_MODE_3D);
        switch (camembertMode)
        {
            default:
            case CAMEMBERT_MODE_2D:
                // U vector (position du point a l'extremite du cone à la longueur length)
                // N vector
                // Discretisation en 180 points du cercle
                // Generation de l'arc de cercle

                Vectors.Vector3d u = new Vectors.Vector3d(0, 0, length);
                // In 2D mode the arc lies around the normalized Z axis (0,0,1). n is the X axis
                // crossed with it, so the arc spans fov/2 with radius length, sampled at 180
                // points.
                u.normalize();

                Vectors.Vector3d n = RvUtilGeom.produitVectoriel(axisXf, u);

                Points.Point3f[] arcDeCercle = RvUtilModel3D.getArcCircle(
                        new Points.Point3f(),
                        true,
                        new Vectors.Vector3f(u),
                        new Vectors.Vector3f(n),
                        (float) (.5 * fov),
                        (float) length,
                        180);

                // A null arc from the helper means no sector can be drawn, so null is returned
                // instead of an empty group.
                if (arcDeCercle == null)
                {
                    return null;
                }

                // Remplissage du cercle (sol)
                Shape3D shp = new Shape3D();
                // The arc points form one polygon strip. Triangulator turns it into triangles,
                // NormalGenerator adds normals for lighting and Stripifier packs the triangles
                // before the geometry array is taken.
                GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                gi.setCoordinates(arcDeCercle);

                int[] stripCountArray = new int[1];
                stripCountArray[0] = arcDeCercle.length;
                gi.setStripCounts(stripCountArray);

                Triangulator tr = new Triangulator();
                tr.triangulate(gi);

                NormalGenerator ng = new NormalGenerator();
                ng.generateNormals(gi);

                Stripifier st = new Stripifier();
                st.stripify(gi);
                shp.addGeometry(gi.getGeometryArray());

                shp.setAppearance(app1);
                Shape3D shpContour_top = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle, true, new Col3f(customColor), 0));
                shpContour_top.setAppearance(appContour);

                tg.addChild(shp);

                return newBG;
            case CAMEMBERT_MODE_3D:

                //dessus du cylindre
                Vectors.Vector3d u_top = new Vectors.Vector3d(0, half_h_3d, length);
                // The top and bottom arcs are tilted up and down by half_h_3d, so the wedge's
                // thickness follows the view plane's half-height at distance length.
                u_top.normalize();

                Vectors.Vector3d n_top = RvUtilGeom.produitVectoriel(axisXf, u_top);

                //Dessous du cylindre
                Vectors.Vector3d u_bot = new Vectors.Vector3d(0, -half_h_3d, length);
                u_bot.normalize();

                Vectors.Vector3d n_bot = RvUtilGeom.produitVectoriel(axisXf, u_bot);

                // Generation de l'arc de cercle du dessus
                Points.Point3f[] arcDeCercle_top = RvUtilModel3D.getArcCircle(
                        new Points.Point3f(),
                        true,
                        new Vectors.Vector3f(u_top),
                        new Vectors.Vector3f(n_top),
                        (float) (.5 * fov),
                        (float) length,
                        180);

                // Generation de l'arc de cercle du dessous
                Points.Point3f[] arcDeCercle_bot = RvUtilModel3D.getArcCircle(
                        new Points.Point3f(),
                        true,
                        new Vectors.Vector3f(u_bot),
                        new Vectors.Vector3f(n_bot),
                        (float) (.5 * fov),
                        (float) length,
                        180);

                // Either arc failing aborts the whole wedge, so a partial shape is never returned.
                if (arcDeCercle_bot == null || arcDeCercle_top == null)
                {
                    return null;
                }

                // Remplissage du cercle du dessus
                Shape3D shp_top = new Shape3D();
                // The same triangulate, normal and stripify steps as in 2D mode are repeated for
                // the top arc, then for the bottom arc, each with its own contour polyline.
                gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                gi.setCoordinates(arcDeCercle_top);

                stripCountArray = new int[1];
                stripCountArray[0] = arcDeCercle_top.length;
                gi.setStripCounts(stripCountArray);

                tr = new Triangulator();
                tr.triangulate(gi);

                ng = new NormalGenerator();
                ng.generateNormals(gi);

                st = new Stripifier();
                st.stripify(gi);
                shp_top.addGeometry(gi.getGeometryArray());

                shp_top.setAppearance(app1);
                Shape3D shpContour = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle_top, true, new Col3f(customColor), 0));
                shpContour.setAppearance(appContour);

                tg.addChild(shp_top);
                tg.addChild(shpContour);

                // Remplissage du cercle du dessous
                Shape3D shp_bot = new Shape3D();
                gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                gi.setCoordinates(arcDeCercle_bot);

                stripCountArray = new int[1];
                stripCountArray[0] = arcDeCercle_bot.length;
                gi.setStripCounts(stripCountArray);

                tr = new Triangulator();
                tr.triangulate(gi);

                ng = new NormalGenerator();
                ng.generateNormals(gi);

                st = new Stripifier();
                st.stripify(gi);
                shp_bot.addGeometry(gi.getGeometryArray());

                shp_bot.setAppearance(app1);
                shpContour = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle_bot, true, new Col3f(customColor), 0));
                shpContour.setAppearance(appContour);

                tg.addChild(shp_bot);
                tg.addChild(shpContour);

                // Remplissage du cote droit "right"
                Shape3D shp_right = new Shape3D();
                gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                // The right side is a single triangle closing the wedge from the last top point
                // and the first bottom and top points. It is set directly as a three-point polygon
                // without triangulation.
                Points.Point3f[] side_right =
                { arcDeCercle_top[arcDeCercle_top.length - 1], arcDeCercle_bot[0], arcDeCercle_top[0] };
                gi.setCoordinates(side_right);

                stripCountArray = new int[1];
                stripCountArray[0] = side_right.length;
                gi.setStripCounts(stripCountArray);

                shp_right.addGeometry(gi.getGeometryArray());

                shp_right.setAppearance(app1);
                shpContour = new Shape3D(RvUtilModel3D.getPolyline(side_right, true, new Col3f(customColor), 0));
                shpContour.setAppearance(appContour);

                tg.addChild(shp_right);
                tg.addChild(shpContour);

                // Remplissage du cote gauche "left"
                Shape3D shp_left = new Shape3D();
                gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                // The left side is another three-point polygon built from the last two top points
                // and the second-to-last bottom point, with its own contour.
                Points.Point3f[] side_left =
                { arcDeCercle_top[arcDeCercle_top.length - 1], arcDeCercle_top[arcDeCercle_top.length - 2],
                        arcDeCercle_bot[arcDeCercle_bot.length - 2], };

                gi.setCoordinates(side_left);

                stripCountArray = new int[1];
                stripCountArray[0] = side_left.length;
                gi.setStripCounts(stripCountArray);

                shp_left.addGeometry(gi.getGeometryArray());

                shp_left.setAppearance(app1);
                shpContour = new Shape3D(RvUtilModel3D.getPolyline(side_left, true, new Col3f(customColor), 0));
                shpContour.setAppearance(appContour);

                tg.addChild(shp_left);
                tg.addChild(shpContour);

                return newBG;
        }
    }

    /**
     * Appelée après un changement de direction
     */
    public void resynchronizeWithLocator()
    {
        // Does nothing when no representation has been loaded yet; otherwise the representation
        // realigns itself with its locator.
        if (m_povBG == null)
        {
            return;
        }

        m_povBG.resynchronizeWithLocator();
    }

    /**
     * Obtenir une valeur, indiquant si la transparence est désactivée sur les objets.
     *
     * @return la valeur associée.
     */
    public boolean disableTransparency()
    {
        return m_bDisableTransparency;
    }

    /**
     * Régler si la transparence est désactivée sur les objets.
     */
    public void setDisableTransparency(boolean val)
    {
        // Appearances are recalculated because allowAppearanceAttribute reads this flag when they
        // are built, then a throttled rendering optimization is requested.
        m_bDisableTransparency = val;
        this.canvas().recalculateAllAppearances();

        this.optimizeRendering();
    }

    /**
     * Indique si l'objet "live EPC" (couleur façade dans une station) est affiché.
     */
    public boolean isWithLiveEPC()
    {
        // With no representation loaded, the PovRepresentation default is reported.
        if (m_povBG != null)
        {
            return m_povBG.isWithLiveEPC();
        }
        else
        {
            return PovRepresentation.DEFAULT_LIVE_EPC;
        }
    }

    /**
     * Régler si l'objet "live EPC" (couleur façade dans une station) est affiché.
     */
    public void setWithLiveEPC(boolean value)
    {
        PovRepresentation povBG = m_povBG;
        if (povBG != null)
        {
            povBG.setWithLiveEPC(value);
        }

        // Picking ignores the live EPC layer whenever it is hidden, even when no representation is
        // loaded yet.
        this.getStateManager().pickManager.ignoreEPC = !value;
    }

    /**
     * Obtenir la valeur d'une variable du shader.
     */
    public ShaderAttributeValue getUniform(String name)
    {
        return null;
    }



    // renvoyer true si on préfère un locator haute réso
    public boolean isHighResoLocatorPreferred()
    {
        return m_preferHighResoLocator;
    }

    public void setHighResoLocatorPreferred(boolean val)
    {
        m_preferHighResoLocator = val;
    }

    // obtenir rayon de la sphere
    public double getSphereRadius()
    {
        // Defaults to 135 and is replaced in the constructor by the "STATION SPHERE RADIUS"
        // configuration value when a configuration manager exists.
        return m_sphereRadius;
    }

    /**
     * Indique si ce panel est au nadir du fadeOut.
     *
     */
    public void setIsFadedOut(boolean val)
    {
        // Only stores the flag; nothing in this class reads it except isFadedOut.
        m_isfadedOut = val;
    }

    /**
     * Indique si ce panel est au nadir du fadeOut.
     *
     */
    public boolean isFadedOut()
    {
        return m_isfadedOut;
    }

    // ---- accesseurs et modifieurs
    // ********************************************************************
    private RvPov m_pov = null;

    private PovRepresentation m_povBG = null;

    /**
     * True by default, so allowAppearanceAttribute refuses "TRANSPARENCY" until
     * setDisableTransparency(false) is called.
     */
    private boolean m_bDisableTransparency = true;

    private boolean m_preferHighResoLocator = false;

    private double m_sphereRadius = 135.0;

    /**
     * clef d'acquisition courante
     */
    private String m_acquisitionKey = "";

    /**
     * Locator courant
     */
    private RvLocator m_currentLocator;

    /**
     * Set through setIsFadedOut; protected so subclasses can read it directly.
     */
    protected boolean m_isfadedOut;

    @Override
    public String acquisitionKey()
    {
        // Starts as an empty string; readXML and writeXML treat the empty key as "no key".
        return m_acquisitionKey;
    }

    /**
     * Changes the image type and reloads the current station with it. A null type is refused, an
     * unchanged type is ignored unless forced, and bLight only records the type. A gray image in
     * high resolution needs no reload.
     */
    @Override
    protected void setImageType(LocImageType photoType, final boolean bForce,  final boolean bLight)
    {
        if (photoType == null)
        {
            Rvlog.logger.error("Cannot set panel's image type to null!");
            return;
        }

        if (!bForce && this.imageType() != null && this.imageType().equals(photoType))
        {
            return;
        }

        this.m_imageType = photoType;

        if (bLight) return;
        if (this.isHighReso() && photoType.getMode() == RvLocator.ImageMode.GRAY)
        {
            //rien a changer. Super!
            return;
        }
        synchronized (this)
        {
            if (m_povBG != null)
            {
                // Remembers whether the live EPC layer was shown, so the load manager can restore
                // it on the next representation.
                m_stationLoadMgr.wasLiveEPC = m_povBG.isWithLiveEPC();
            }
        }
        // Fades only when there is no locator or the unmasked image of that type is not ready yet.
        // Example: switching to an image already in memory swaps it without a fade.
        boolean bFade = m_currentLocator == null || !m_currentLocator.isImageReady(photoType.setMask(false), false);
        // The reload goes through setDisplayedLocator with forceReload true, because the locator
        // is the same and would otherwise be skipped as already displayed.
        this.setDisplayedLocator(m_currentLocator, null, null, bFade, this.canvas().fieldOfView(), photoType, true);
    }

    /**
     * Relies on m_currentLocator already being set, which actuallySwitchLocators does just before
     * calling it. Shader patches are reset first; the demolition manager is asked for an update
     * only in auto-preview mode.
     */
    private void loadDemolitionLocImages()
    {
        if (RvDemoManager.isEnabled() && this.locator().demolitionAvailable())
        { // reset shader patche if needed
            this.locator().updateShaderPatches(null, false);
            final RvDemoManager hDemoMan = RvDemoManager.getInstance();
            if (!hDemoMan.isAutoPreview()) return;
            // si on arrive au bout c'est que l'on est en mode auto refresh activé!
            RvProject proj =  RvProjectManager.getRelatedProject(m_currentLocator, RvProject.class);
            if (proj == null) {
                Rvlog.logger.error("Locator has no project! Cannot check for demolition.");
                return;
            }
            RvAcquisitionCampaign campMain = proj.getMainAcquisitionCampaign();
            if (campMain == null)
            {
                Rvlog.logger.error("Locator's project has no main campaign! Cannot check for demolition.");
                return;
            }
            // The light update is used only when the current app state is ready and the main
            // acquisition campaign is ready too.
            boolean bLight = RvAppState.ifCurrent(RvAppState::isReady, false) && campMain.isReady();
            hDemoMan.onUpdatePanel(this, bLight);
        }
    }

    public void applyChangeInGammaCorrection(double gammaCorrection)
    {
        if (!RvAppState.SETTING_WITH_GAMMA_CORRECTION)
        {
            return;
        }
        Rvlog.logger.warn("gamma correction is disabled for now ! (sorry)");
    }

    @SuppressWarnings("serial")
    public RvPanelPointOfView(RvLocator aLocator, RvAppState appState, boolean bTakeHighResoVersionIfExists,
            boolean bWithKeyPlan)
    {
        super(appState, bWithKeyPlan, true, RvAppState.FrameType.POV);
        // --- initialisation image de chargement
        m_loadInfoPaneImage = new RvPanelLoadInfoImage(null);
        // The loading indicator is added before the canvas and later placed in the top-right
        // corner by componentResized.
        this.add(m_loadInfoPaneImage);

        // Automatic management of displayed items is turned off; actuallySwitchLocators refreshes
        // items and octree nodes itself after each switch.
        this.canvas().setAutoManageDisplayedItems(false);

        // --- initialisations basiques
        this.displayDetailedCriteria = RvPanel.DisplayCriteria.DEFAULT;
        if (appState != null)
        {
            RvConfigurationManager paramMgr = appState.configurationManager();
            if (paramMgr != null)
            {
                this.displayDetailedCriteria = getDisplayCriteria((String) paramMgr
                        .getConfigurationItem("ITEM DISPLAY DETAILED CRITERIA"));
                // Read as a Double from the configuration, replacing the default of 135.
                m_sphereRadius = (Double) paramMgr.getConfigurationItem("STATION SPHERE RADIUS");
                if(paramMgr.containsConfigurationItem("DEFAULT IMAGE TYPE MODE IS COLOR"))
                {
                    double imageIsColor = (Double) paramMgr.getConfigurationItem(
                            "DEFAULT IMAGE TYPE MODE IS COLOR");
                    // A stored value of 0 selects high-res black and white; any other value
                    // selects high-res color.
                    m_imageType = (imageIsColor == 0) ? LocImageType.HIGH_RES_BW : LocImageType.HIGH_RES_COLOR;
                }
            }
        }

        // The camera position is locked, so navigation in the panel only turns the view and
        // changes the field of view from a fixed station.
        this.canvas().setLockPosition(true);
        this.setShowCursor3D(false);
        this.canvas().setAllowPickedStructurePicking(true);
        this.setAdjustCursorOnMouseMove(true);
        this.setAllowItemSelection(true);
        this.setAllowItemEdition(true);
        this.setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW);

        this.canvas().setWithDirectionalLights(false);
        this.canvas().setPointLightIsOn(true);
        this.canvas().setBackgroundColors(RvDisplay3DManager.COLOR_BLUE_2D, RvDisplay3DManager.COLOR_WHITE_2D);

        BorderLayout borderLayout = new BorderLayout();
        this.setLayout(borderLayout);

        add(BorderLayout.CENTER, canvas());

        // m_imageType may have been set from the configuration just above, and m_acquisitionKey is
        // still empty here. The canvas takes its look-at transform from this point of view.
        m_pov = new RvPov(aLocator, this.m_imageType, this.m_acquisitionKey, bTakeHighResoVersionIfExists);

        canvas().setPointOfView_DUM(m_pov);
        // With no locator the related project passed to the canvas is null.
        canvas().setLookAt(m_pov.transformationMatrix(), aLocator != null ? aLocator.getRelatedProject() : null, false);


        // TODO: make pointlight disabled and add optional corner light...
        setHighlightedPovItem(null);
        //POV Point Lighter
        if (locator() != null)
        {
            // The point light is placed at the station's position in the locator's project.
            Points.Point3d lightPos = new Points.Point3d(locator().position());
            canvas().setPointLightPosition(lightPos,locator().getRelatedProject());

        }

        // Any failure while loading the indicator image or attaching its listener is logged, and
        // construction goes on.
        try
        {
            RvPanelPointOfView thispanel = this;

            // chargement des ressources
            m_loadInfoPaneImage.setImage(Rv_Resourceloader.getResource("icons/panel/loading.gif"));

            // gestion d'evenement
            m_loadInfoPaneImage.addMouseListener(new MouseAdapter()
            {

                @Override
                public void mouseEntered(MouseEvent e)
                {
                    setChildPanelFocused(true);
                    canvas().setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                    setChildPanelFocused(false);
                        canvas().setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

                }

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Clicking the indicator toggles between scan and UHD only when the UHD
                    // feature is available and controls are enabled; otherwise the feature's error
                    // message is shown in red in the information label.
                    if(Feature.UHDMode.isAvailable())
                    {
                        if(RvPanelPointOfView.this.getAllowUserControls())
                            thispanel.switchLocatorSCANUHDMode(null);
                    }
                    else
                    {
                        String msg = Feature.UHDMode.errorMessage();
                        if(appState != null && appState.InformationStateLabel() != null)
                        {
                            appState.InformationStateLabel()
                                    .setWarningText(msg, 5, null, Color.RED, null, null);
                        }
                    }
                }
            });

        }
        catch (Exception e)
        {
            Rvlog.logger.error("RvPanelPointOfView (constructor) : ");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        this.setShowPointsOfView(StationType.SCAN, RvAppState.SETTING_SHOW_SCAN, false);
        this.setShowPointsOfView(StationType.UHD, RvAppState.SETTING_SHOW_UHD, false);

        // The combined SCANUHD type is shown when either the scan setting or the UHD setting is
        // on.
        this.setShowPointsOfView(StationType.SCANUHD, RvAppState.SETTING_SHOW_SCAN||RvAppState.SETTING_SHOW_UHD, false);

        // Ajout du repere 3D dans tous les cas
        canvas().addRootToUniverse(false);

        // Initialisation du pick canvas
        this.canvas().setPickCanvas();

        // The key plan is a 200x200 box at keyplanAnchor, centered on the station's level and
        // position with fit factors 3 and 5. It is hidden when the panel is under 500 pixels in
        // width or height.
        if (this.keyplan() != null)
        {
            RvLocator locator = this.canvas().getPointOfView().usedLocator();

            if (locator != null && appState != null)
            {
                RvSiteStructurePov povnode = locator.siteStructurePov();
                if (povnode != null)
                {
                    this.keyplan().setBounds(keyplanAnchor.x, keyplanAnchor.y, 200, 200);
                    this.keyplan().setSiteLevel_DUM(povnode.getParent());
                    this.keyplan().setCenterPositionAndFit(locator.position(),locator.getRelatedProject(), 3f, 5f);
                    this.keyplan().applySiteLevel(povnode.getParent());
                }
            }

            if (this.getWidth() < 500 || this.getHeight() < 500)
            {
                this.keyplan().setVisible(false);
            }
            else
            {
                this.keyplan().setVisible(true);
            }
        }


        // Every panel is registered in s_all until its closure operations (and again when shown
        // after them), which getLatestActive and all() rely on.
        s_all.add(this);

        // Hooks onRenderPhase so shader uniforms are updated around each frame.
        canvas().addRenderListener(this::onRenderPhase);
        this.setMovementType(CameraManipulator.ManipTypes.STATIONNARY);
        this.initializeNavigationToolbar(NavigationToolbar.VerticalPosition.CENTER);
    }


    /**
     * Before each frame the representation's uniforms are updated. After the frame, when tweening
     * is on, the result is true if either the representation or the base class reports true; the
     * base class is not called when the representation already reported true.
     */
    @Override
    protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase)
    {
        if(m_povBG != null && phase == RvCanvas3DRenderListener.Phases.PRE_RENDER)
            m_povBG.updateUniformsPRE();

        if(PovRepresentation.DO_TWEEN && phase == RvCanvas3DRenderListener.Phases.POST_RENDER && m_povBG != null)
        {
            if(!m_povBG.updateUniformsPOST(canvas(), false) && !super.onRenderPhase(phase))
                return false;

            return true;
        }
        return super.onRenderPhase(phase);
    }


    /**
     * Déplacer le locator dans l'historique (sans modifier l'historique en lui meme.)
     */
    @Override
    public void moveInHistory(int moveBy)
    {
        // Clamps the target to the history bounds. Example: size 3 at index 1, moveBy -5 gives 0
        // and moveBy +5 gives 2. The application performs the change, and the index moves only if
        // it returns a non-null result.
        if (RvUtil.isNullOrEmpty(m_visitedLocatorsHistory))
        {
            return;
        }

        int newIndex = m_currentHistoryIndex + moveBy;
        if (newIndex < 0)
        {
            newIndex = 0;
        }
        if (newIndex >= m_visitedLocatorsHistory.size())
        {
            newIndex = m_visitedLocatorsHistory.size() - 1;
        }
        RvPovHistoryPoint hpoint = null;
        if (m_visitedLocatorsHistory.size() > newIndex)
        {
            hpoint = m_visitedLocatorsHistory.get(newIndex);
        }
        if (hpoint != null)
        {
            // The request carries the panel, the locator, smooth mode, the stored point in sight
            // and the stored field of view, so going back restores both direction and zoom.
            RvConfigurationManager mgr = new RvConfigurationManager();
            mgr.setConfigurationItem("COMPONENT", this);
            mgr.setConfigurationItem("LOCATOR", hpoint.locator());
            mgr.setConfigurationItem("SMOOTH MODE", true);
            mgr.setConfigurationItem("POINT AT", hpoint.pointInSight());
            mgr.setConfigurationItem("SET FOV", hpoint.fov());
            if (m_appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, mgr) != null)
            {
                m_currentHistoryIndex = newIndex;
            }
        }
    }

    @Override
    public String[] getBackHistory()
    {
        synchronized (this)
        {
            // Back entries are listed from the nearest to the oldest. Example: [A,B,C,D] at index
            // 2 gives ["B","A"]; a negative index gives an empty array.
            int length = m_currentHistoryIndex;
            if (length <= 0)
            {
                length = 0;
            }
            String ret[] = new String[length];
            for (int i = 0; i < length; i++)
            {
                ret[i] = m_visitedLocatorsHistory.get(length - i - 1).name();
            }
            return ret;
        }
    }

    @Override
    public String[] getForwardHistory()
    {
        synchronized (this)
        {
            // Forward entries are listed from the nearest to the newest. Example: [A,B,C,D] at
            // index 2 gives ["D"]; at the last index the array is empty.
            int length = m_visitedLocatorsHistory.size() - (m_currentHistoryIndex + 1);
            if (length <= 0)
            {
                length = 0;
            }
            String ret[] = new String[length];
            for (int i = 0; i < length; i++)
            {
                ret[i] = m_visitedLocatorsHistory.get(m_currentHistoryIndex + i + 1).name();
            }
            return ret;
        }
    }

    /**
     * Supprimer un locator de l'historique.
     *
     * @param loc l'element à supprimer
     */
    public void cleanHistory(RvLocator loc)
    {
        boolean bChanged = false;
        // Walks backwards so removals do not shift entries not yet visited. Each match at or
        // before the current index moves the index down. Example: [A,B,C] at 2, remove B, gives
        // [A,C] at 1, still pointing at C.
        for (int i = m_visitedLocatorsHistory.size() - 1; i >= 0; i--)
        {
            RvPovHistoryPoint hist = m_visitedLocatorsHistory.get(i);

            // Equivalent locators and partners are removed too, so both the standard and UHD
            // entries of a station disappear.
            if (hist.locator().equivalentOrPartner(loc))
            {
                if (m_currentHistoryIndex >= i)
                {
                    m_currentHistoryIndex--;
                }
                m_visitedLocatorsHistory.remove(i);

                bChanged = true;
            }
        }

        // History listeners are told only when at least one entry was removed.
        if (bChanged)
        {
            this.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_HISTORY_CHANGE);
        }

    }

    /**
     * obtenir flag du mipmapping
     */
    @Override
    public boolean getMipMappingMode()
    {
        RvLocator locator = locator();
        return isMipMappingEnabled(locator);
    }

    /**
     * Indique si le mipmapping est activé pour le locator donné (réglage UHD ou standard)
     *
     */
    private boolean isMipMappingEnabled(RvLocator locator)
    {
        // UHD locators follow the UHD mipmapping setting; standard or missing locators follow the
        // general one.
        if (locator != null && locator.isUHD())
        {
            return RvGraphicalSettings.SETTING_MIPMAPPING_UHD;
        }
        else
        {
            return RvGraphicalSettings.SETTING_MIPMAPPING;
        }
    }

    /**
     * Indiquer que le panneau est occupé
     *
     */
    @Override
    public void setBusy(boolean bBusy)
    {
        // Shows the loading animation while busy; otherwise the UHD or scan icon matching the
        // current resolution. The image is replaced only when the URL object differs.
        if (m_loadInfoPaneImage == null)
        {
            return;
        }
        URL imageUrl;

        if (bBusy)
        {
            imageUrl = Rv_Resourceloader.getResource("icons/panel/loading.gif");
        }
        else
        {
            if (isHighReso())
            {
                imageUrl = Rv_Resourceloader.getResource("icons/panel/UHD.png");
            }
            else
            {
                imageUrl = Rv_Resourceloader.getResource("icons/panel/scan.png");
            }
        }

        if (m_loadInfoPaneImage.getImageURL() != imageUrl)
        {
            m_loadInfoPaneImage.setImage(imageUrl);
        }
    }

    /**
     * ActionListener
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        switch (actionCommand)
        {
            case "xxxxxx":

                break;
            default:
        }
    }

    /**
     * sortie vecteur Y
     *
     */
    @Override
    public Vectors.Vector3d defaultVerticalAxis()
    {
        // The canonical Y axis is used until the point of view has a locator; after that, the
        // locator's own Y axis.
        Vectors.Vector3d axisYcanonique = new Vectors.Vector3d(0, 1, 0);
        return (this.canvas().getPointOfView() == null || this.canvas().getPointOfView().usedLocator() == null) ? axisYcanonique
                : this.canvas().getPointOfView().usedLocator().axisY();
    }

    @Override
    public void pauseRenderingOptimization()
    {
        // The representation is paused before the base class, so both stop optimizing together.
        if (m_povBG != null)
        {
            m_povBG.pauseRenderingOptimization();
        }
        super.pauseRenderingOptimization();
    }

    // --- Etats boolean indicateurs
    // ********************************************************************
    public boolean groupStructureIsDisplayed()
    {
        // Reflects the last call to reloadGroupStructures, which follows the SHOW_ITEMS setting.
        return m_gsIsShown;
    }

    private boolean m_gsIsShown;

    /**
     * declencher rendu optimisé
     *
     */
    private Runnable m_optimRunnable = this::optimizeRendering_real;
    /**
     * Guards against re-entering optimizeRendering while throttleCall runs; the finally block
     * clears it even if the call throws.
     */
    private boolean m_optimizing;

    @Override
    public void optimizeRendering()
    {
        if (m_optimizing)
        {
            return;
        }
        m_optimizing = true;
        try
        {
            RvPanelActionHelper.throttleCall(m_optimRunnable, OPTIM_DELAY, 1000);
        }
        finally
        {
            m_optimizing = false;
        }
    }

    protected void optimizeRendering_real()
    {
        // The panel counts as busy while controls are locked or a station is still loading, which
        // drives the indicator icon through setBusy.
        boolean bBusy = !this.getAllowUserControls() || (m_stationLoadMgr != null && m_stationLoadMgr.bIsBusyLoadingStation);

        this.setBusy(bBusy);

        boolean setting = RvGraphicalSettings.SETTING_OPTIMIZE_RENDERING;
        // The representation is optimized only when the optimize-rendering setting is on,
        // mipmapping applies to the current locator and no station is loading; the base class
        // optimization runs in every case.
        boolean bDoOptimizeBG = (m_povBG != null) && (m_stationLoadMgr != null)
                && !m_stationLoadMgr.bIsBusyLoadingStation && setting
                && this.getMipMappingMode();
        if (bDoOptimizeBG)
        {
            m_povBG.optimizeRendering();
        }

        super.optimizeRendering();
    }

    @Override
    public void acknowledgeSettingsChange(boolean andReload)
    {
        // Hidden panels ignore settings changes; they pick them up when shown again, as setShown
        // reloads the station.
        if (!this.isVisible())
        {
            return;
        }

        // Released only when setImageType below reloads the locator; it returns early for a null
        // type and for gray in high resolution, and then the locator stays displayed.
        if (m_currentLocator != null && andReload && this.imageType() != null
                && !(this.isHighReso() && this.imageType().getMode() == RvLocator.ImageMode.GRAY))
        {
            // Releasing before the reload lets the locator drop resources tied to the old settings
            // before setDisplayedLocator takes ownership again.
            m_currentLocator.freeFrom(m_owner);
        }


        // Forced, so the same image type still triggers a reload.
        if(andReload)
            this.setImageType(this.imageType(), true, false);
        if (this.m_povBG != null)
        {
            // Image levels are re-adjusted for the current type even without a reload.
            this.m_povBG.autoAdjustImageLevels(this.imageType());
        }



    }

    /**
     * Keeps the static registry in line with visibility. Showing a panel registers it and makes it
     * latest active if none is; hiding clears it as latest active. Open and close events are sent
     * before the station is unloaded or reloaded.
     */
    @Override
    public void setShown(boolean value)
    {
        boolean prev = this.isShown();
        super.setShown(value);
        if (value && s_latestActive == null)
        {
            s_latestActive = this;
        }
        if (value && !s_all.contains(this))
        {
            s_all.add(this);
        }
        if (!value && s_latestActive == this)
        {
            s_latestActive = null;
        }

        this.dispatchEventWith(value? RvPanelEvent.EventType.EVT_TYPE_OPEN: RvPanelEvent.EventType.EVT_TYPE_CLOSE);

        if (!value && prev)
        {
            // Hiding passes a null locator, which goes through clearLocator and frees the
            // representation and the locator ownership.
            this.setDisplayedLocator(null, null, null, false, 0.0, null, true);
        }
        // Showing again after being hidden asks setDisplayedLocator to display m_currentLocator
        // with a forced reload.
        if (value && !prev)
        {
            this.setDisplayedLocator(m_currentLocator, null, null, false, null, null, true);
        }
    }

    @Override
    public void processClosureOperations()
    {
        // The panel leaves the registry before the base class closes it, so getLatestActive and
        // all() stop returning it.
        if (s_latestActive == this)
        {
            s_latestActive = null;
        }
        s_all.remove(this);
        super.processClosureOperations();
    }

    /**
     * Enregistrer la représentation graphique des stations
     */
    public void writeXML(Document doc, Element xml_parentElem)
    {
        // Writes one "povview" element with index, an optional acquisitionKey, the locator path,
        // the open status, the field of view and the view direction; readXML reads the same tags.
        Element xml_povview = doc.createElement("povview");
        xml_parentElem.appendChild(xml_povview);

        RvPov pov = this.canvas().getPointOfView();
        RvLocator locator = pov.usedLocator();

        Element xml_povviewindex = doc.createElement("index");
        xml_povviewindex.appendChild(doc.createTextNode(String.valueOf(this.m_id)));
        xml_povview.appendChild(xml_povviewindex);

        // acquisition key
        if (this.acquisitionKey() != null && !this.acquisitionKey().equals(""))
        {
            Element xml_acquisitionkey = doc.createElement("acquisitionKey");
            xml_acquisitionkey.appendChild(doc.createTextNode(String.valueOf(this.acquisitionKey())));
            xml_povview.appendChild(xml_acquisitionkey);
        }

        // An empty path is written when no locator is displayed; readXML then skips loading a
        // station.
        String locatorPath = (locator != null) ? RvProjectManager.getCurrent().getDefiningPath(locator) : "";

        Element xml_povviewlocator = doc.createElement("locator");
        xml_povviewlocator.appendChild(doc.createTextNode(locatorPath));
        xml_povview.appendChild(xml_povviewlocator);

        // open status
        String openStatus = this.isShown() ? "opened" : "closed";

        Element xml_povviewStatus = doc.createElement("status");
        xml_povviewStatus.appendChild(doc.createTextNode(openStatus));
        xml_povview.appendChild(xml_povviewStatus);

        // FOV
        int nbDecimals = 3;
        // Rounded to three decimals. Example: 0.785398 becomes 785.398, rounds to 785 and is
        // stored as 0.785.
        float fov = (float) (Math.round(this.canvas().fieldOfView() * Math.pow(10, nbDecimals)) / Math.pow(10, nbDecimals));

        Element xml_povviewFOV = doc.createElement("fov");
        xml_povviewFOV.appendChild(doc.createTextNode(Float.toString(fov)));
        xml_povview.appendChild(xml_povviewFOV);

        //Vecteur de direction:
        Vectors.Vector3d directionInCommon = new Vectors.Vector3d();
        Vectors.Vector3d upInCommon = new Vectors.Vector3d();
        Points.Point3d eyeInCommon = new Points.Point3d();
        this.canvas().getLookAtParameters(directionInCommon, eyeInCommon, upInCommon, null);
        // Each component is rounded to three decimals and written as "-x z y". Example: direction
        // (0.5, -0.25, 0.8) is written "-0.5 0.8 -0.25"; readXML applies the inverse mapping.
        float x = Math.round(directionInCommon.x * 1000) / (float) 1000;
        float y = Math.round(directionInCommon.y * 1000) / (float) 1000;
        float z = Math.round(directionInCommon.z * 1000) / (float) 1000;

        String directionInCommonString = MessageFormat.format("{0} {1} {2}", String.valueOf(-x),
                String.valueOf(z), String.valueOf(y));

        Element xml_povviewdirection = doc.createElement("direction");
        xml_povviewdirection.appendChild(doc.createTextNode(directionInCommonString));
        xml_povview.appendChild(xml_povviewdirection);

    }

    /**
     * Lire le fichier xml d'ouverture d'un point de vue
     */
    public void readXML(Element xml_elem, RvTask task)
    {
        // Restores a panel from a "povview" element. The field of view is applied first; a
        // "closed" status hides the panel and stops before any station is loaded.
        if (xml_elem == null || m_appState == null)
        {
            return;
        }

        //index
        int index = RvXmlHelper.getIntValue(xml_elem, "index");
        // The saved index becomes the panel's custom id.
        this.setCustomId(index);

        //locator
        String locatorPath = RvXmlHelper.getTextValue(xml_elem, "locator");

        //status
        String status = RvXmlHelper.getTextValue(xml_elem, "status");

        //FOV
        double fov = Double.parseDouble(RvXmlHelper.getTextValue(xml_elem, "fov"));

        //Direction
        String dirTxt = RvXmlHelper.getTextValue(xml_elem, "direction");
        String[] tmpSplit = dirTxt.split(" ");

        // Inverse of writeXML: x is the negated first value, y the third and z the second, so
        // "-0.5 0.8 -0.25" gives (0.5, -0.25, 0.8).
        double dirCommonX = -Double.parseDouble(tmpSplit[0].trim());
        double dirCommonY = Double.parseDouble(tmpSplit[2].trim());
        double dirCommonZ = Double.parseDouble(tmpSplit[1].trim());

        String acquisitionKey = RvXmlHelper.getTextValue(xml_elem, "acquisitionKey");

        this.canvas().setFieldOfView(fov);

        // Uniforms are refreshed immediately so the restored field of view takes effect on the
        // current representation.
        if (m_povBG != null)
        {
            m_povBG.updateUniformsPOST(this.canvas(), true);
        }

        if (status.equals("opened"))
        {
            this.setShown(true);
        }
        else
        {
            this.setShown(false);
            return;
        }

        // The acquisition key is applied with false before the station is loaded, then again with
        // true after the load has been requested.
        if (locatorPath != null && !locatorPath.trim().equals(""))
        {
            if (acquisitionKey != null)
            {
                this.setAcquisitionKey(acquisitionKey, false);
            }

            //recup locator
            RvLocator locator = RvProjectManager.getCurrent().getLocatorWhetherStandardOrHighReso(locatorPath);

            // The high-resolution preference follows the saved locator: true only when it resolved
            // to a UHD version.
            m_preferHighResoLocator = false;
            if (locator != null && locator.isUHD())
            {
                m_preferHighResoLocator = true;
            }

            Points.Point3d aPointInSightInLocatorDataSys_tmp = null;
            if (locator != null)
            {

                // The saved direction is converted from common to the project's data coordinates
                // and added to the station position, giving the point to look at after loading.
                Vectors.Vector3d dir = locator.getRelatedProject().common2Data(new Vectors.Vector3d(dirCommonX, dirCommonY, dirCommonZ));
                aPointInSightInLocatorDataSys_tmp = RvUtilGeom.additionne(locator.position(), dir);
            }

            this.setDisplayedLocator(locator, aPointInSightInLocatorDataSys_tmp, null, false, fov, null, true);
        }

        //On overwrite le acquisitionKey
        if (acquisitionKey != null)
        {
            this.setAcquisitionKey(acquisitionKey, true);
        }


    }

    @Override
    public boolean allowAppearanceAttribute(String attribName)
    {
        // Every attribute is allowed except "TRANSPARENCY" while transparency is disabled.
        boolean bAllow = true;
        switch (attribName)
        {
            case "TRANSPARENCY":
            {
                if (this.m_bDisableTransparency)
                {
                    bAllow = false;
                }
            }
        }
        return bAllow;
    }

    // --- Overriding RvPanel
    // **********************************************************************************************
    @Override
    protected boolean moveToHighlightedLocator(boolean allowUserToChoosePanel)
    {
        // Without an app state the highlighted station item is displayed directly, keeping the
        // current field of view and image type. It returns false when no item is highlighted.
        boolean bSmoothMode = true;

        if (m_appState == null)
        {
            RvPovItem highlightedPovItem = m_stateManager != null ? m_stateManager.highlightedPovItem : null;
            if (highlightedPovItem != null)
            {

                setDisplayedLocator(highlightedPovItem.locator(), null, null, bSmoothMode, canvas().fieldOfView(),
                        imageType(), false);
                return true;
            }
            return false;
        }

        //si on est dans l'EDT (dispatch thread) on doit lancer les changements de locators dans un thread à part
        if (SwingUtilities.isEventDispatchThread())
        {
            // On the Swing event thread the switch is submitted to the optimizing executor and
            // true is returned at once, before the switch has happened.
            this.getOptimizingExecutor().submit(() -> super.moveToHighlightedLocator(allowUserToChoosePanel));
            return true;
        }
        return super.moveToHighlightedLocator(allowUserToChoosePanel);
    }


    @Override
    public void componentResized(ComponentEvent e)
    {
        super.componentResized(e);

        if (m_loadInfoPaneImage != null)
        {
            // Keeps the indicator in the top-right corner, margin pixels from the top and right
            // edges.
            m_loadInfoPaneImage.setBounds(this.getWidth() - m_loadInfoPaneImage.Width - m_loadInfoPaneImage.margin,
                    m_loadInfoPaneImage.margin, m_loadInfoPaneImage.Width, m_loadInfoPaneImage.Height);
        }

        if (m_povBG != null)
        {
            // Uniforms depend on the canvas size, so they are updated after each resize.
            m_povBG.updateUniformsPOST(this.canvas(), true);
        }
    }





    /**
     * doit etre appelee quand le fadeout est complet
     */
    public void acknowledgeFadeOutDone()
    {
    }

    /**
     * Charger ou décharger les structures de groupe selon le réglage d'affichage des items
     *
     */
    private void reloadGroupStructures(RvLocator loc)
    {
        // Group structures are loaded or unloaded, and m_gsIsShown updated, from the SHOW_ITEMS
        // setting alone.
        boolean show = RvGraphicalSettings.SHOW_ITEMS;

        if (show)
        {
            m_gsIsShown = true;

            loadGroupStructure(null);
        }
        else
        {
            m_gsIsShown = false;

            unloadGroupStructure(null);
        }
    }

    /** loads and shows the station, none for null */
    @Override
    public void showLocator(@Nullable RvLocator locator)
    {
        // Displays a locator with no target point, the current field of view, the panel's image
        // type, no fade and no forced reload; null clears the panel.
        setDisplayedLocator(locator, null, null, false, null, null, false);
    }

    /**
     * Lance le chargement et l'affichage du locator demandé.
     *
     */
    public void setDisplayedLocator(RvLocator locator, @Nullable Points.Point3d pointAtAfter, IRvProject refProject, boolean bFadeoutThenIn, Double fovToSet, @Nullable LocImageType askedPhotoType,
             boolean forceReload)
    {
        // A null locator clears the panel at once.
        if(locator == null)
        {
            clearLocator();
            return;
        }

        final RvLocator currentLocator = m_currentLocator;

        // With nothing displayed yet the switch is always forced, since there is no current point
        // to compare with.
        forceReload |= (currentLocator == null);

        // The locator may be replaced by its UHD or standard version. Switching between UHD and
        // non-UHD always forces a reload, as the representation differs.
        locator = getLocatorHdIfWeNeed(locator, askedPhotoType);
        if(currentLocator != null)
            forceReload |= currentLocator.isUHD() ^  locator.isUHD();

        // The image type falls back to the panel's type and is matched to what the locator's pack
        // has. If no type results, the user is warned and nothing changes.
        askedPhotoType = adaptIfNeedPhotoType(locator, askedPhotoType);

        if (askedPhotoType == null)
        {
            warnInvalidLoc(locator);
            return;
        }

        LocImageType photoType = (askedPhotoType != null) ? askedPhotoType.setMask(false) : null;

        // récupération du point d'entrée dans l'historique
        RvPovHistoryPoint currentHP = this.getCurrentHistoryPoint();

        //création du nouveau point dans l'historique
        RvPovHistoryPoint newHP = new RvPovHistoryPoint(this, locator, fovToSet, photoType);

        // Without force, a history point equal to the current one means the station is already
        // shown, so the call is only logged.
        if (!forceReload && newHP.equalsHP(currentHP))
        {
            String panelName = this.customName();
            String locatorName = locator.name();
            Rvlog.logger.debug("{} was asked to move to already displayed locator : {}", panelName, locatorName);
            return;
        }

        //calcul du point de visée après le changement :

        Points.Point3d pointAtAfterInDataSys = pointAtAfter;

        // With no target point, the current viewing direction is kept. Example: center (10,0,5)
        // and direction (0,0,1) give the target point (10,0,6).
        if (pointAtAfterInDataSys == null)
        {
            Vectors.Vector3d dir = new Vectors.Vector3d();
            this.canvas().getLookAtParameters(dir, null, null, refProject);

            if (locator != null)
            {
                pointAtAfterInDataSys = RvUtilGeom.additionne(locator.getCenter(), dir);
            }
        }
        if (pointAtAfterInDataSys != null)
        {
            // The current history point also gets the target point, so moving back later restores
            // this direction.
            if (currentHP != null)
            {
                currentHP.setPointInSight(pointAtAfterInDataSys);
            }
            newHP.setPointInSight(pointAtAfterInDataSys);
        }

        final RvLocator locatorToLoadAndUse = locator;

        // Panel state changes under the panel's lock so that concurrent switches cannot
        // interleave.
        synchronized (this)
        {
            final RvLocator locatorToUnuse = currentLocator;

            // Etape 1. changer etat interne du panel

            m_imageType = askedPhotoType;
            // Loading starts with the old representation, which stays displayed until the new one
            // is used.
            m_stationLoadMgr.startLoading(m_povBG);

            // Etape 2. charger la representation du locator

            boolean withHighReso = (isMipMappingEnabled(locatorToLoadAndUse) && RvGraphicalSettings.SETTING_LOAD_FULLRESO);
            // Full resolution is requested only when mipmapping applies to this locator and the
            // load-full-resolution setting is on.
            PovRepresentation theRepresentation = refreshBG(locatorToLoadAndUse, withHighReso);

            if (theRepresentation != null)
            {

                RvPanelFade fadeOut = null;
                // The optional fade-out is handed to the representation; actuallySwitchLocators
                // later replaces it with a fade-in.
                if (bFadeoutThenIn)
                {
                    fadeOut = new RvPanelFade(this, RvPanelFade.FadeMode.FADE_OUT, FADEOUT_TIME_MILLI, false);
                }
                // The process id returned by the representation is only used in the timing stamp
                // logged below.
                long processID = theRepresentation.useLocator(newHP, photoType, withHighReso, fadeOut);
                String previousName = RvUtil.defaultIfNull(locatorToUnuse, RvLocator::name, "NOWHERE");
                String nextName = RvUtil.defaultIfNull(locatorToLoadAndUse, RvLocator::name, "NOWHERE");
                Rvlog.doStamp(RvUtil.sprintf("Started switching from %s to %s (pid=%d)",
                        previousName,
                        nextName,
                        processID), System.currentTimeMillis());

            }
            // Etape 3. bloquer l'interface pendant le chargement
            this.setAllowUserControls(false);
            // Controls stay locked and the busy icon shows until actuallySwitchLocators turns
            // controls back on.
            this.setBusy(true);

            // The panel that last requested a switch becomes the latest active one.
            s_latestActive = this;
        }
    }

    private LocImageType adaptIfNeedPhotoType(RvLocator locator, LocImageType askedPhotoType)
    {

        // A null request means the panel's current type. POI locators have no panoramic pack, so
        // their type is kept; otherwise the pack picks an existing color or gray type for it.
        askedPhotoType = askedPhotoType ==  null ? m_imageType : askedPhotoType;
        RvPanoResourcePack pack = !(locator == null || locator.isPOI()) ? locator.getOrCreatePack(): null;

        if(pack != null)
        {
            askedPhotoType = pack.getExistingColorOrGray(askedPhotoType);
        }

        return askedPhotoType;
    }

    private RvLocator getLocatorHdIfWeNeed(RvLocator locator, LocImageType askedPhotoType)
    {
        // Without an asked type, the panel's high-resolution preference decides. With one, the UHD
        // version is taken only when the locator is UHD and the UHD type was asked.
        final boolean takeHD = askedPhotoType == null ? isHighResoLocatorPreferred() : locator != null && locator.isUHD() && LocImageType.UHD.equals(askedPhotoType);
        return RvLocator.getAppropriateVersion(locator, takeHD);
    }

    private PovRepresentation refreshBG(RvLocator locatorToLoadAndUse, boolean withHighReso)
    {
        // The representation is created by the locator for this panel; null comes back only for a
        // null locator.
        if (locatorToLoadAndUse == null)  return null;
        return locatorToLoadAndUse.createRepresentation(this, withHighReso);
    }

    /**
     * Logs the error and shows a modal information dialog, parented to the application frame when
     * there is a current app state, or null otherwise.
     */
    public static void warnInvalidLoc(RvLocator locator)
    {
        if (locator != null)
        {
            String locatorName = locator.name();

            Rvlog.logger.error("No images found for station {}", locatorName);
            String sTitle = RvTranslation.getString("RvPanelPointOfView.event.nolocImages.title");
            String str = RvTranslation.getString("RvPanelPointOfView.event.nolocImages", locatorName);
            JFrame frame = RvAppState.getCurrent() == null ? null : RvAppState.getCurrent().getApplicationFrame();
            JOptionPane.showMessageDialog(frame, str, sTitle, JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            Rvlog.logger.error("locator undefined !");
        }
    }

    private void clearLocator()
    {
        // Clears the representation under the lock, then deallocates the point of view and resets
        // it to no locator, and only then releases ownership of the old locator.
        Rvlog.logger.debug(String.format("%s was asked to move to null locator. aborting", this));
        synchronized (this)
        {
            if(m_povBG != null)
            {
                m_povBG.clear();
                m_povBG = null;
            }
        }

        RvPov pov = canvas().getPointOfView();
        if(pov != null)
        {
            pov.deallocate();
            pov.changeLocatorWithoutLoadingAnything(null, this.m_acquisitionKey, this.isHighResoLocatorPreferred(), this.imageType());
        }
        if (m_currentLocator != null)
        {
            m_currentLocator.freeFrom(m_owner);
        }
        m_currentLocator = null;
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Any mouse release inside the panel makes it the latest active panel.
        s_latestActive = this;
        super.mouseReleased(e);
    }

    @Override
    public void depthBufferAttached(boolean exists)
    {
        // Marks the destination depth buffer as processed and allows scanned-point picking only if
        // a buffer exists.
        m_stationLoadMgr.destinationDepthBufferProcessed = true;
        setAllowScannedPointPicking(exists);
        super.depthBufferAttached(exists);
    }

    @Override
    public void depthBufferZAttached(@NotNull PovRepresentation bg)
    {
        // Runs once per load and only after actuallySwitchLocators set povBranchGroupReady.
        // Panoramic representations also refresh their block textures.
        if (m_stationLoadMgr.destinationDepthBufferZProcessed)
        {
            return;
        }
        if (!m_stationLoadMgr.povBranchGroupReady)
        {
            return;
        }
        setAllowScannedPointPicking(bg.hasDepthLoaded());
        if (bg instanceof PanoramicPovBranchGroup panoBG)
        {
            panoBG.updateBlockTextures();
        }
    }

    // ---- static
    // ********************************************************************

    /**
     * obtenir tableau des panneaux
     *
     */
    public static RvPanelPointOfView[] all()
    {
        // Returns a snapshot array, so callers can iterate while panels register or unregister.
        RvPanelPointOfView[] ret = new RvPanelPointOfView[s_all.size()];
        for (int i = 0; i < s_all.size(); i++)
        {
            RvPanelPointOfView p = s_all.get(i);
            ret[i] = p;
        }
        return ret;
    }

//MENU CONTEXTUEL**********************************************************************************************************
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
    {
        // Without an app state or a menu manager there is no menu (null). Otherwise the event is
        // completed with the mouse position.
        if (m_appState == null)
        {
            return null;
        }
        RvContextualMenuManager manager = m_appState.contextualMenuManager();
        if (manager == null)
        {
            return null;
        }

        return manager.getContextualMenuItems_RvPanelPointOfView(e.with(getMousePosition()));
    }

    /**
     * Closes the panel only when the unloaded project is the one its locator belongs to;
     * Objects.equals handles a panel with no locator.
     */
    public void onProjectUnloaded(RvProjectEvent e)
    {
        IRvProject current = RvProjectManager.getRelatedProject(this.locator());
        if(Objects.equals(current, e.getProject()))
        {
            this.closePanelPov();
        }
    }

    private void closePanelPov()
    {
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("COMPONENT", this);
        // Closing takes two steps: the application is asked to confirm, and the window is closed
        // only when it answers true.
        Boolean bConfirm = (Boolean) m_appState
                .processChangeInApplication(RvAppState.OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
        if (bConfirm)
        {
            m_appState.processChangeInApplication(RvAppState.OperationType.CLOSE_POV_WINDOW, mgr);
        }
    }

    public void patchMaskIsUpdated(@Nullable RvDemolisher projector, @Nullable BufferedImage imgMaskPatchZ, boolean bForceExist)
    {
        // Updates from a projector of another locator, or a null projector, are ignored. A forced
        // update also recalculates the visibility of the station items.
        if (projector != null && projector.getLocator() != locator())
        {
            return;
        }
        if (projector == null) return;
        if (m_povBG != null) m_povBG.patchMaskIsUpdated(projector, imgMaskPatchZ, bForceExist);
        if (bForceExist) canvas().recalculatePovItemsVisibility(null);

    }

    @Override
    protected RvProject getProjectRelatedToCurrentDisplay()
    {
        // The locator's project takes precedence; the base class decides when no locator is
        // displayed.
        final RvLocator locator = this.locator();
        if (locator != null) return locator.getRelatedProject();
        return super.getProjectRelatedToCurrentDisplay();
    }

    @Override
    public RvLocator locator()
    {
        return m_currentLocator;
    }

    /**
     * Ignored without an app state or while controls are locked, such as during a load. Otherwise
     * the application toggles scan and UHD, optionally keeping a target point.
     */
    public void switchLocatorSCANUHDMode(Points.Point3d pointAt)
    {
        if (m_appState == null)
            return;
        if(!this.getAllowUserControls())
            return;

        RvConfigurationManager confMgr = new RvConfigurationManager();
        confMgr.setConfigurationItem("COMPONENT", this);
        if(pointAt != null)
            confMgr.setConfigurationItem("POINT AT", pointAt);
        m_appState.processChangeInApplication(RvAppState.OperationType.SWITCH_LOCATOR_SCANUHDMODE, confMgr);
    }

    @Override
    public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY,
            IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint,
            boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNodes)
    {
        // Combines two candidates: the point-cloud pick from the base class and a pick on the
        // station's depth, along the clicked direction from the locator. When both exist, the one
        // nearer the eye wins.
        RvPickPointInfo anOctreeContextPointInCommonSys = super.getHoveredPointOfTheCloud(pixelPosX,
                pixelPosY, filterpointquality, bReallyNeedAPoint, bFilteredWithMask, mask,
                bOnlyLoadedNodes);

        RvPickPointInfo aStationPointInCommonSys = null;
        Points.Point2d mousePositionPivot = null;
        Points.Point2d mousePosition = new Points.Point2d(pixelPosX, pixelPosY);

        RvPickRayParam pickRayParamInCommonSys = new RvPickRayParam(m_canvas, mousePositionPivot,
                mousePosition, null);

        Points.Point3d aPointInCommonSys = null;

        RvLocator locator = this.locator();
        Points.Point2d sphericalCoords = null;
        if (locator != null)
        {

            // The pick ray direction is converted to the locator's data coordinates before
            // querying the station's depth.
            Vectors.Vector3d clickedDirectionInLocatorSystem = IRvProject.common2Data(pickRayParamInCommonSys.clickedDirection, locator.getRelatedProject());

            // calcul de la distance

            final Points.Point3d aPointOfTheCloudInLocatorSystem = RvUtilPicking.getLocatorPickedPointCloudCoordinates(
                    locator, clickedDirectionInLocatorSystem, filterpointquality);

            if (aPointOfTheCloudInLocatorSystem != null)
            {

                // Renvoi du resultat
                aPointInCommonSys = IRvProject.data2Common(aPointOfTheCloudInLocatorSystem, locator.getRelatedProject());

                // Spherical coordinates of the click are kept as user data detail, with the
                // locator, tagged as a panoramic pick.
                sphericalCoords =
                    locator.getSphericalCoordinates(
                        clickedDirectionInLocatorSystem,
                        Math.PI);


                final IRvSpatialIndexingRecord.Coord3D rec =
                    new IRvSpatialIndexingRecord.Coord3D(
                        aPointInCommonSys);
                aStationPointInCommonSys = new RvPickPointInfo(rec);
                aStationPointInCommonSys.setUserData(locator, RvPickPointInfo.UserDataType.PANORAMIC);
                aStationPointInCommonSys.userDataDetail = sphericalCoords;
            }
        }

        if (aStationPointInCommonSys == null && anOctreeContextPointInCommonSys == null)
        {
            return null;
        }
        else if (aStationPointInCommonSys == null)
        {
            return anOctreeContextPointInCommonSys;
        }
        else if (anOctreeContextPointInCommonSys == null)
        {
            return aStationPointInCommonSys;
        }



        // Squared distances keep the same ordering as distances. Example: 4 against 9 picks the
        // station point; on a tie the point-cloud point is returned.
        double d2station =
            RvUtilGeom.distanceCarree(
                pickRayParamInCommonSys.eye,
                aStationPointInCommonSys.getPoint());
        double d2context =
            RvUtilGeom.distanceCarree(
                pickRayParamInCommonSys.eye,
                anOctreeContextPointInCommonSys.getPoint());

        return (d2station < d2context) ? aStationPointInCommonSys : anOctreeContextPointInCommonSys;
    }

    /**
     * Switches between showing point clouds and the panorama. The order differs: clouds are shown
     * before the panorama is hidden, and the panorama is shown before the clouds are hidden.
     */
    public synchronized void doSwitchPanoPointCloudMode(List<IRvProject> projects, boolean bDisplay)
    {
        m_bEnableDisplayPointCloudOctree = bDisplay;

        if (bDisplay)
        {
            doDisplayMainCampaignPointClouds(projects, true);
            doDisplayPanoramicImage(false);
        }
        else
        {
            doDisplayPanoramicImage(true);
            doDisplayMainCampaignPointClouds(projects, false);
        }
    }


    private synchronized void doDisplayPanoramicImage(boolean bDisplay)
    {
        // Works on the representation's root group; without a representation nothing changes.
        BranchGroup povBG = RvUtil.defaultIfNull(
            m_povBG, rep -> rep.root, null);
        if (povBG == null)
        {
            return;
        }

        if (bDisplay)
        {
            // The root is reattached only when it has no parent, since a Java 3D node cannot have
            // two parents.
            if (povBG.getParent() == null)
            {
                m_canvas.getLocatorRepParent().addChild(povBG);
            }
        }
        else
        {
            povBG.detach();
        }
    }

    public RvLocator getCurrentLocator()
    {
        return this.m_currentLocator;
    }


    @Override
    public boolean doFinishLoadingStation()
    {
        // Clears the busy-loading flag before optimizeRendering, so the optimization sees the
        // station as loaded and the busy icon goes away.
        this.getStationLoadManager().bIsBusyLoadingStation = false; // assurer rafraîchissement interface

        this.optimizeRendering();

        long mem = Runtime.getRuntime().freeMemory(); // obtenir mémoire RAM disponible
        long maxmem =
            Runtime.getRuntime().maxMemory(); // obtenir mémoire RAM maximale de la JVM
        long totalmem = Runtime.getRuntime().totalMemory(); // obtenir mémoire RAM allouée par la JVM

        // A collection is requested when the JVM has allocated over 80% of its maximum and less
        // than 30% of that is free. Example: max 4096 MB, total 3500 MB, free 900 MB triggers it.
        if (totalmem > 0.8 * maxmem && mem < 0.3 * totalmem)
        {
            System.gc();
        }

        // Picking on scanned points is allowed only when the final representation has depth
        // loaded.
        this.setAllowScannedPointPicking(m_povBG != null && m_povBG.hasDepthLoaded());

        dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FINISHED);

        return true;
    }

    private void updateKeyPlan()
    {
        RvPanelKeyPlan keyplan = this.keyplan();

        if (RvAppState.getCurrent() == null || keyplan == null)
        {
            return;
        }

        // The key plan changes level only when the station's parent node differs from the one it
        // shows, then centers on the station with fit factors 3 and 10.
        RvSiteStructurePov sspov = this.getPovSS();

        RvSiteStructureNode ssparent = sspov != null ? sspov.getParent() : null;

            RvSiteStructureNode currparent = keyplan.siteStructureNode();

            boolean bChangeNode = currparent != ssparent;

            if (bChangeNode)
            {
                keyplan.setSiteLevel_DUM(ssparent);
            }

            if (bChangeNode )
            {
                keyplan.applySiteLevel(ssparent);
            }

            if ( this.getCurrentLocator() != null)
            {
                keyplan.setCenterPositionAndFit(this.getCurrentLocator().position(), getCurrentLocator().getRelatedProject(),3,10);
            }
    }

    @Nullable
    private RvSiteStructurePov getPovSS()
    {
        // Null when no locator is displayed.
        return  RvUtil.defaultIfNull(m_currentLocator, RvLocator::siteStructurePov, null);
    }

    public synchronized void applyLocatorChangeOnDEElements(RvLocator locatorToUnuse, RvLocator locatorToLoadAndUse)
    {
        // Stations are reloaded only when point-of-view display is both enabled and active; any
        // error is logged with the panel name rather than passed on.
        if(isEnabledShowPointsOfView() && displayPointsOfViewIsEnabled() )
        {
            try
            {
                loadStations(null);
            }
            catch (Exception e)
            {
                Rvlog.logger.error("there was an error loading the stations for locators in view " + this.customName());
                Rvlog.logger.error(Rvlog.toString(e));


            }
        }
    }

    public double getNorthAngleFromMouse(@NotNull RvLocator loc){

        // Converts the mouse position to a clicked direction in the locator project's data system,
        // and the locator turns that direction into a north angle.
        Point mousePos = new Point(this.getMousePosition());

        Vectors.Vector3d clickedDirectionInDataSystem =
            this.canvas()
                .getClickedDirection(
                    mousePos.x,
                    mousePos.y,
                    loc.getRelatedProject());
        return
            loc
                .getNorthAngleFromDir(clickedDirectionInDataSystem);
    }

    @Override
    protected void rotateToLookAt(Points.Point3d pointInSight, RvDEElement elementToFocus, boolean doZoom)
    {
        // The base class only turns toward the point, with no element and no zoom; focusing on the
        // element or point is done here when asked.
        super.rotateToLookAt(pointInSight, null, false);

        if(doZoom)
            focusItemOrPoint(elementToFocus);
    }

    @Override
    protected boolean processDropInternal(DropTargetDropEvent e)
    {
        // Only tree-table entries that allow moving are accepted; a failure to read the transfer
        // data is logged at debug level and rejects the drop.
        Transferable tr = e.getTransferable();
        RvTreeTableUserObject childInfo;
        try
        {

            Object obj = tr.getTransferData(RvTreeTableUserObject.INFO_FLAVOR);
            childInfo = (RvTreeTableUserObject) obj;
        }
        catch (Exception e1)
        {
            Rvlog.logger.debug(Rvlog.toString(e1));
            return false;
        }

        if (!childInfo.allowsMove())
        {
            return false;
        }

        RvAppState appState = RvAppState.getCurrent();
        if (appState == null)
            return false;

        IRvTreeTableComponent data = childInfo.getTreeTableComponent();

        // A dropped station node opens that station in this panel through the application's
        // two-step before-set and set change.
        if (data instanceof RvSiteStructurePov)
        {
            if (this.frameType() == RvAppState.FrameType.POV)
            {
                RvSiteStructurePov povNode = (RvSiteStructurePov) data;
                RvPovItem povItem = povNode.pointOfViewItem();

                // appel du changement de point de vue
                RvConfigurationManager params = new RvConfigurationManager();
                params.setConfigurationItem("COMPONENT", this);
                params.setConfigurationItem("STATION ITEM", povItem );
                params.setConfigurationItem("LOCATOR", povItem.locator());
                params.setConfigurationItem("SITE LEVEL COMPONENT", null);

                params.setConfigurationItem("PARENT PANEL", null);

                //check mode:
                boolean bSmoothMode = true;

                // The drop uses a smooth transition only when the smooth-transition setting is on.
                if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
                {
                    bSmoothMode = false;
                }

                params.setConfigurationItem("SMOOTH MODE", bSmoothMode);


                if((Boolean) appState.processChangeInApplication(RvAppState.OperationType.BEFORE_SET_POV_PANEL, params))
                {
                    appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, params);

                }
            }
        }

        else if (data instanceof RvModelStructureNode)
        {
            ((RvModelStructureNode) data).spawn(this);
        }


        // Accepted drops that are neither station nor model nodes are still reported as handled.
        return true;
    }

    @Override
    protected boolean processDroppedFiles(DropTargetDropEvent e, List<File> vFiles, @NotNull IRvNotification notif)
    {
        // Dropped files become one photo item. The item is placed at the structure point picked
        // under the drop location, gets every image or video file as an attachment and is added to
        // the active group.
        RvProject activeProject = RvSelectionManager.getActiveProject();

        RvPhotoItem photoItem = new RvPhotoItem(this.getAppState(), activeProject);

        RvPickingManager mgr =
            RvPanelActionHelper.getPickedStructurePoint(
                e.getLocation().x,
                e.getLocation().y,
                photoItem,
                this.getAppState(),
                this.canvas(),
                true,
                false,
                canvas().pickTolerance(
                    RvCanvas3D.PickToleranceType.PICK_PRECISE),true);
        RvPanelPointOfView povPanel = this;
        final RvLocator loc = povPanel.locator();

        photoItem.setDateCreation(new Date());


        String nameItem = "";
        for (Iterator<File> iterator = vFiles.iterator(); iterator.hasNext();)
        {
            File file = iterator.next();

            if (Attachments.IMAGE_AND_VIDEO.accept(file))
            {
                // The item is named after the first accepted file's base name; other files only
                // add attachments.
                if (nameItem.equals(""))
                {
                    nameItem = FilenameUtils.getBaseName(file.getName());
                }
                photoItem.addAttachment(new Attachment(file.toURI(), ""), true);
            }
        }

        photoItem.name(nameItem, false);

        // --- positionnement
        Points.Point3d ptInDataSys = IRvProject.common2Data(
            mgr.pickedPointInCommonSystem(),
            photoItem.getRelatedProject());
        // The picked point is converted to the photo project's data coordinates and stored along
        // with the current locator.
        photoItem.setPosition_raw(ptInDataSys, loc, true);

        // --- le placer dans le groupe actif
        RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup(true);
        RvGroupStructureNode gsnode = activeGroup.getGroupStructureNode();

        RvDE activeDE = activeProject.getDE();
        // The item is added to the active project's DE under the active group's node, and a
        // group-modified event is fired so views refresh.
        activeDE.processAddItem(
            photoItem,
            gsnode,
            new RvElementStatusFlag(false, true, false),
            true,
            -1,
            null);

        gsnode.structure().fireEvent(
            RvDEItemEvent.Type.GROUP_MODIFIED,
            gsnode,
            false);

        return true;
    }

    @Override
    public void lookNorth()
    {
        //resynchroniser avec le locator si besoin
        resynchronizeWithLocator();
        // North is taken as +Z in common coordinates; lookAtDir aims at the eye plus that
        // direction.
        Vectors.Vector3d dirNorth = new Vectors.Vector3d(0, 0, 1);
        lookAtDir(dirNorth);
    }

    public void lookAtDir(Vectors.Vector3d dirCommon)
    {
        Points.Point3d eyeCommon = new Points.Point3d();
        canvas().getLookAtParameters(null, eyeCommon, null, null);
        // The target is one unit along the direction from the eye, so only the direction matters,
        // not its length.
        Points.Point3d apointInSight = RvUtilGeom.additionne(eyeCommon, dirCommon);

        this.rotateToLookAt(apointInSight, null, false);

    }


    @Override
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems()
    {
        // Touch-screen setups get no screenshot or station-switch buttons.
        List<NavigationToolbar.NavigationItem> defaultNavItems = new ArrayList<>();

        defaultNavItems.add(NavigationToolbar.NavigationItem.ZOOM);
        defaultNavItems.add(NavigationToolbar.NavigationItem.RESET_VIEW);
        defaultNavItems.add(NavigationToolbar.NavigationItem.SEPARATOR);
        defaultNavItems.add(NavigationToolbar.NavigationItem.DISPLAY_STATIONS);
        defaultNavItems.add(NavigationToolbar.NavigationItem.FOREIGN_STATIONS);
        defaultNavItems.add(NavigationToolbar.NavigationItem.LOCALIZE_ON_2D);

        if (!Feature.TOUCH_SCREEN.isAvailable())
        {
            defaultNavItems.add(NavigationToolbar.NavigationItem.SCREENSHOT);
            defaultNavItems.add(NavigationToolbar.NavigationItem.SWITCH_STATIONS);
        }

        return defaultNavItems;
    }

    /**
     * Resetting only restores the widest field of view; the direction does not change.
     */
    @Override
    public void resetCameraPosition()
    {
        //recentrage uniquement basé sur le fov
        canvas().setFieldOfView(this.canvas().fieldOfViewMax());

    }

    public void logDebug()
    {
        // Logs the representation's textures; does nothing when no representation is loaded.
        if (m_povBG != null)
        {
            m_povBG.logExistingTextures();
        }
    }




    public boolean isMask()
    {
        // False when no image type is set.
        if (m_imageType != null && m_imageType.isMask())
        {
            return true;
        }
        return false;
    }

    public boolean isColor()
    {
        // True only for an image type in color mode; false when none is set.
        if (m_imageType != null && m_imageType.getMode() == RvLocator.ImageMode.COLOR)
        {
            return true;
        }
        return false;
    }

    @Override
    public void cursor3DModified(RvEvent e)
    {
        // Only generic events with a data manager are handled; the cursor comes from their
        // "CURSOR3D" item, and the canvas redraws it.
        if (!(e instanceof RvGenericEvent))
            return;
        RvGenericEvent event = (RvGenericEvent) e;
        RvConfigurationManager mgr = event.dataManager();
        if (mgr == null)
        {
            return;
        }

        RvCursor3D cursor = (RvCursor3D) mgr.getConfigurationItem("CURSOR3D");
        m_canvas.invalidateAndUpdateCursorRepresentation(cursor);
    }


}
