/*
 * Displays a station locator as a scene item. In 3D and point-of-view panels it builds a
 * camera-facing textured square, or a plain sphere when the safe mode setting is on. In the top
 * view it builds flat polygon or circle marks plus a Java2D name label. The top-view marks take
 * shape, size and colors from a text file of selectors, named definitions and type lines, which
 * initSelectors, checkFormats and parseFile load into shared static maps. getFormat joins the
 * format strings of every selector matching a locator, in selector insertion order, and
 * parseDefinition folds them into one FormatDefinition. Geometry, distances, bounding box and
 * popup content all come from the locator given to setLocator.
 */
package object.misc;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.ImageIcon;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;
import pov.RvPov;
import pov.StationType;

import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.RvNonTranslation;
import util.RvTranslation;
import util.appearance.RvManagedAppearance;
import util.components.BubbleEntry;
import util.components.RvIconHelper;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvParamDraw2D;
import util.graphics.RvSVGImageHelper;
import util.graphics.RvStringMetrics;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public class RvPovItem extends RvDEItem
{
    /**
     * Selector names. Their insertion order in s_selectors, set by initSelectors, decides the
     * order in which their format strings are joined, and so which later part overrides an earlier
     * one.
     */
    private static final String KEY_HOVERED = "hovered";
    private static final String KEY_USERDATA = "userdata";
    private static final String KEY_SELECTED_TREE = "selectedtree";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_NON_VISIBLE = "non-visible";
    private static final String KEY_DEFAULT = "default";
    /**
     * Looked up first in the main project's data folder, then in the application data path; see
     * checkFormats.
     */
    private final static String STATION_SHAPES_CONF = "station-shapes.conf";
    
    /**
     * Eye-to-station distance below which getOrientedCartesianSystemOrNullIfTooClose returns null,
     * so no square is built for a station the viewer stands on or right next to.
     */
    private static final double DISTANCE_THRESHOLD_FOR_DISPLAY = 0.5;

    public static final int classId = 1001;
    private static final String geometryTemplate = "PLAIN_SQUARE_TEXTURED";

    private static long s_nextCheckOfFormat = 0;
    /**
     * Modification time of the last parsed shapes file. checkFormats re-parses only a file
     * modified after it, and initSelectors resets it to 0 to force a new read.
     */
    private static long s_lastFormatRead = 0;
    /**
     * Lower-case selector name to the raw definition string of its type line; getFormat joins the
     * strings of the selectors that match.
     */
    private static final Map<String, String> s_formats = new HashMap<>();
    /**
     * Ordered map from selector name to predicate; LinkedHashMap fixes the order in which
     * getFormat visits them, and a put on an existing key keeps that key's original position.
     */
    private static final Map<String, Function<RvLocator, Boolean>> s_selectors = new LinkedHashMap<>();
    /**
     * Named definitions (aliases) that definition strings merge in by name, including the
     * 'default' base that getFormat starts from.
     */
    private static final Map<String, FormatDefinition> s_formatDefinitions = new LinkedHashMap<>();

    private static final Map<RvLocator, FormatDefinition> s_cachedformats = new HashMap<>();

    /**
     * Scale factor for hovered or selected items: updateAppearance turns the 0.1 base scale into
     * 0.1 × 1.5 = 0.15.
     */
    private static final float HOVERED_RATIO = 1.5f;



    /**
     * cache de visibilité des locators
     **/
    private final HashMap<RvLocator, Boolean> m_visibleCache = new HashMap<>();

    // has to be displayed as using conic structures to create a visual effect, text, on the position of the POV ... By default true
    private boolean m_bDrawSelectConicStructure = true;
    private boolean m_bDrawSelectText = true;
    private boolean m_bDrawSelectPosition = true;
    private boolean m_drawSelectTextFrame = true;
    private boolean m_bOffsetText = false; // by default text is not offset

    /**
     * Station shown by this item. While null, geometry, distances, popups and equality fall back
     * to empty or neutral results.
     */
    private RvLocator m_locator = null;


    /**
     * Resolves the path as an image packaged with the application and delegates to the resource
     * overload.
     */
    @Deprecated
    public static void setEyeIconTexture(String key, Path path, RvAppState appState)
    {
        ImageResource res = ResourceManager.DEFAULT.getImage(StreamResource.Source.APP_PACKAGE, path);
        setEyeIconTexture(key, res, appState);
    }

    /**
     * Registers the image under key and a copy with the LOCKED overlay under key plus " LOCKED",
     * so both textures can be fetched from the app state.
     */
    public static void setEyeIconTexture(String key, ImageResource res, RvAppState appState)
    {
        appState.setTextureResource(key, res);
        ImageResource lockedImage = createLockedImage(res);
        appState.setTextureResource((key + " LOCKED"), lockedImage);
    }

    /**
     * Loads the image at once and overlays the LOCKED composite on it. If loading yields no image,
     * the shared transparent image is returned instead.
     */
    public static ImageResource createLockedImage(ImageResource res)
    {
        BufferedImage image = res.tryToLoadNow();
        if (image != null) {
            BufferedImage compositeImage = RvIconHelper.createCompositeImage("LOCKED", image);
            ImageDescriptor desc = ImageDescriptor.createConcrete(compositeImage);
            return ResourceManager.DEFAULT.register(desc, compositeImage);
        }
        else {
            return ImageResource.getTransparent();
        }
    }

    public void setDrawSelectConicStructure(boolean val)
    {
        m_bDrawSelectConicStructure = val;

    }

    public boolean drawSelectConicStructure()
    {
        return m_bDrawSelectConicStructure;
    }

    public void setDrawSelectPosition(boolean val)
    {
        m_bDrawSelectPosition = val;
    }

    public boolean drawSelectPosition()
    {
        return m_bDrawSelectPosition;
    }

    public void setDrawSelectText(boolean val)
    {
        m_bDrawSelectText = val;
    }

    public boolean drawSelectText()
    {
        return m_bDrawSelectText;
    }

    public void setDrawSelectTextFrame(boolean val)
    {
        m_drawSelectTextFrame = val;
    }

    public boolean drawSelectTextFrame()
    {
        return m_drawSelectTextFrame;
    }

    public void setOffsetText(boolean val)
    {
        m_bOffsetText = val;
    }

    public boolean offsetText()
    {
        return m_bOffsetText;
    }

    public RvLocator locator()
    { return m_locator; }

    //==================================================================================================================
    @Override
    public boolean isDisplayableInUHD()
    { return true; }

    //==================================================================================================================

    /**
     * Defaut constructor.
     */
    public RvPovItem()
    {
        // Sets up a pickable item drawn on the top view, with local-inverse show mode and no
        // comment or name overlays. No locator is set, so the item shows nothing until setLocator
        // is called.
        super();
        setDrawnOnTopView(true, false);
        setDisplayOverlayComments(false, false, false);
        setDisplayOverlayName(false, false, false);
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL_INVERSE);
        m_bIsPickableByJava = true;
    }

    //==================================================================================================================

    /**
     * @param
     * locator : le locator
     */
    public RvPovItem(RvAppState appState, RvProject project, RvLocator locator)
    {
        // Same setup as the no-argument constructor but attached to the project, with the second
        // top-view flag true. The locator is installed last, so its center becomes the item
        // center.
        super(appState, project);
        setDrawnOnTopView(true, true);
        setDisplayOverlayComments(false, false, false);
        setDisplayOverlayName(false, false, false);
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL_INVERSE);
        m_bIsPickableByJava = true;
        setLocator(locator);
    }


    /**
     * Reads the station display threshold from the current app state on each call instead of
     * storing it.
     */
    @Override
    public double displayDistanceThreshold()
    { return RvAppState.getCurrent().getStationDisplayDistanceThreshold(); }


    public final void setLocator(RvLocator locator)
    {
        // Copies the locator center into the item center and records the locator name as the
        // source locator name. Passing null clears the locator but keeps the previous center and
        // name.
        m_locator = locator;
        if (m_locator != null) {
            Points.Point3d pt = m_locator.getCenter();
            setCenter_raw(pt.x, pt.y, pt.z, false);
            m_srcLocatorName = m_locator.name();
        }
    }

    //==================================================================================================================

    /**
     * Génère la description détaillée de la station
     * @param ssPOV
     * @param cr
     * @return
     */
    protected String createEntryPOVDetailed(@Nullable RvSiteStructurePov ssPOV, String cr)
    {
        // A null site structure entry yields the literal text "null" instead of HTML.
        if (ssPOV == null) {
            return "null";
        }
        String bigFontString = "style='font-size:14px; font-family:Arial, Helvetica, sans-serif; font-weight:800'";
        String locatorName = ssPOV.name();
        String sPath = ssPOV.getSimplePathParent();
        // The title puts the parent path, a '>' and a line break above the station name in a
        // larger bold font; path A > B and name ST01 show 'A > B >' above 'ST01'.
        String titleString = String.format("<b>%s > <br /><font %s>%s</font></b>", sPath, bigFontString, locatorName);

        String sPosZ = getElevPretty(ssPOV);
        String sDate = ssPOV.getDateString();
        String smallFontStyle = "<font style='font-size:9px; font-family:Arial, Helvetica, sans-serif; font-weight:400'>";
        // The third line holds the elevation string followed directly by the date string, in a
        // small font.
        String sLine3 = smallFontStyle + sPosZ + sDate + " </font>";

        String[] contentsGeneric = {
                "<HTML>", "<HEAD>", "<TITLE>", "STATION " + locatorName, "</TITLE>", "</HEAD>", "<BODY>", //
                titleString, "<br/>", sLine3, //
                "</BODY>", "</HTML>"
        };

        // Lines are joined with the caller's delimiter; addPopupContent passes the configuration
        // line delimiter.
        return String.join(cr, contentsGeneric);
    }


    //==================================================================================================================

    /**
     * Ajout des items de popup-menu
     * @param popupContent
     * @return
     */
    @Override
    public boolean addPopupContent(@NotNull RvPopupContent popupContent)
    {
        // Returns false and adds nothing when there is no locator or no site structure entry; in
        // every other case it returns true.
        if (m_locator == null) {
            return false;
        }
        RvSiteStructurePov ssPOV = m_locator.siteStructurePov();
        if (ssPOV == null) {
            return false;
        }
        String cr = RvConfiguration.DELIM_LINE;
        IRvProject relatedProject = getRelatedProject();
        // Detailed content is offered only for a valid project without restricted access; anything
        // else gets the translated forbidden message.
        if (relatedProject.isValid() && !relatedProject.isRestrictedAccess()) {
            // Points of interest report success but add no entry.
            if (m_locator.isPOI()) {
                return true;
            }
            // L'entrée peut être un popup
            String entryString = createEntryPOVDetailed(ssPOV, cr);
            RvNonTranslation tr = new RvNonTranslation(entryString);
            IRvMenuItem entry;
            // Tooltips get a single detail bubble. Popup menus get a group titled with the same
            // HTML, whose children are the POV entries added by the site structure entry.
            if (popupContent.isTooltip()) {
                // pour les tooltips (pour le moment) les stations ne sont affichées qu'en détail
                entry = new BubbleEntry(this, tr, null, false);
            }
            else {
                // pour les popup-menu, ajout d'un sous menu de tous les PV de la station.
                List<IRvMenuItem> entries = new ArrayList<>();
                ssPOV.addPOVEntries(entries, false);
                RvMenuItemGroup menuParent = new RvMenuItemGroup(tr);
                menuParent.add(entries);
                entry = menuParent;
            }
            // gestion commune
            entry.setIcon(getEyeIcon()).setProvider(this);
            // Both branches receive the eye icon and this item as provider before being added, so
            // the icon reflects the selection and hover state at the moment the menu is built.
            popupContent.addContent(entry);
        }
        else {
            // projet privé : écriture particulière
            String[] contentsSpecific = {"<HTML>", "<BODY>", "<em>" + RvTranslation.getString("RvPovItem.forbidden") + "</em>", "</HTML>"};
            popupContent.addContent(this, new RvNonTranslation(String.join(cr, contentsSpecific)));
        }
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private String getElevPretty(@NotNull RvSiteStructurePov ssPOV)
    {
        // Empty when the entry has no locator. Otherwise the locator center is converted from
        // project data to real coordinates in the current coordinate system. Only z is then
        // converted from the pivot unit to the user's unit and printed after 'z='.
        if(ssPOV.locator() == null) {
            return "";
        }
        IRvCoordinateSystem currentCoordSys = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        Points.Point3d realCoords = IRvProject.fromProjectDataToDestReal(ssPOV.locator().getCenter(), getRelatedProject(), currentCoordSys);
        RvMeasurement<IRvUnit> zElev = RvUtilUnits.unitToUser(UnitOfLength.PIVOT, realCoords.z);
        return "z=" + zElev.prettyPrint();
    }

    // -----------------------------------------------------------------------------------------------------------------
    private ImageIcon getEyeIcon()
    {
        // Returns null without a locator. The appearance is chosen for the selected-or-hovered
        // state with no canvas, so transparency is off. Its SVG key and the project color render a
        // 16 by 16 eye, and a bundled PNG is used when rendering returns null.
        if (m_locator == null) {
            return null;
        }
        boolean isSelected = belongsToCurrentSelection();
        boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
        RvPovItemHelper.PovItemAppearance app = RvPovItemHelper.getAppearanceForLocator(null, m_locator, //
                            isSelected || isHovered, m_visibleCache, //
                            isShapeTransparent(null));
        BufferedImage image = RvSVGImageHelper.createEye(app.determineKeyForSvg(m_locator), //
                                        m_locator.getProject().getProjectColor(), "", 16, 16);
        if (image != null) {
            return new ImageIcon(image);
        }
        else {
            return RvIconHelper.setImageIcon("icons/properties/", "oeil_bleu_16.png", 16);
        }
    }

    //==================================================================================================================
    @Override
    public boolean equals(Object other)
    {
        // Without a locator the item equals nothing, not even itself. Two POV items are equal when
        // their locators are equivalent or partners; other types use the superclass rule.
        if(m_locator == null) {
            return false;
        }
        if(other instanceof RvPovItem povItem) {
            return m_locator.equivalentOrPartner(povItem.locator());
        }
        return super.equals(other);
    }

    //==================================================================================================================

    /**
     * Défini le projet auquel le locator appartient
     */
    @Override
    public void setProject(RvAppState appState, RvProject project)
    {
        // After the superclass changes the project, reapplies the top-view and show-mode settings
        // with the second top-view flag false, and marks the item point-like.
        super.setProject(appState, project);
        setDrawnOnTopView(true, false);
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL_INVERSE);
        setPointLike(true);
    }

    //==================================================================================================================
    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered()
    { return false; }

    //==================================================================================================================

    /**
     * Pour mettre à jour directement le transformgroup
     * en ajustant la taille
     */
    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG)
    {
        // Rescales the existing transform group in place instead of rebuilding geometry. Returns
        // true with no shape manager or canvas, and false for POV and top-view panels or when the
        // canvas has no point-of-view locator. Otherwise it returns true, even when no transform
        // group was found.
        boolean bFonctionExists = true;

        if (mgrShapeBG == null || mgrShapeBG.canvas == null) {
            return true;
        }
        RvCanvas3D canvas = mgrShapeBG.canvas;
        RvLocator locator = (canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null);
        switch (canvas.panel().frameType())
        {
            case POV, TOP_VIEW -> {
                return false;
            }
            default -> {
                if (locator == null) {
                    return false;
                }

                TransformGroup defaultTG = null;
                // The group comes from the shape data stored by addGeometryToShapeManager, or else
                // from a configuration manager under DEFAULT TG. The additional data must be one
                // of these two types or null.
                if (mgrShapeBG.getAdditionalData() instanceof RvSpecificShapeData) {
                    RvSpecificShapeData additionnalData = (RvSpecificShapeData) mgrShapeBG.getAdditionalData();
                    defaultTG = additionnalData.m_transformGroup;
                }
                else {
                    RvConfigurationManager additionnalData = (RvConfigurationManager) mgrShapeBG.getAdditionalData();
                    if(additionnalData != null) {
                        defaultTG = (TransformGroup) additionnalData.getConfigurationItem("DEFAULT TG");
                    }
                }
                if (defaultTG != null) {

                    // Reading the current transform first keeps its translation and rotation;
                    // setScale replaces only the scale: 0.1 normally, 0.15 when hovered or
                    // selected.
                    Transform3D t = new Transform3D();
                    defaultTG.getTransform(t);
                    float radius = 0.1f;

                    boolean isSelected = belongsToCurrentSelection();
                    boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
                    if (isHovered || isSelected) {
                        radius *= HOVERED_RATIO;
                    }

                    t.setScale(radius);
                    defaultTG.setTransform(t);

                }

                return bFonctionExists;
            }
        }
    }

    //==================================================================================================================
    @Override
    public void addGeometryToShapeManager(@NotNull RvDEItemShapeManager mgrShapeBG)
    {
        // Stations of an unloaded project contribute no geometry when several campaigns are open.
        if (shouldHideLocator()) {
            return;
        }
        synchronizeParametersWithAppState(false);

        // The new group starts at the locator position and allows transform writes, so later
        // rescaling and reorientation can change it once it is live.
        Transform3D t3d = new Transform3D();
        if (m_locator != null) {
            t3d.setTranslation(new Vectors.Vector3d(m_locator.position()));
        }

        TransformGroup defaultTG = new TransformGroup(t3d);
        defaultTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        bg.addChild(defaultTG);
        // Shape data is created once per shape manager and reused; the quad is rebuilt on each
        // call. The new transform group replaces the stored one each time.
        if (!(mgrShapeBG.getAdditionalData() instanceof RvSpecificShapeData)) {
            RvSpecificShapeData additionalData = new RvSpecificShapeData();
            mgrShapeBG.setAdditionalData(additionalData);
            defaultTG.setUserData(additionalData);
        }
        RvSpecificShapeData shapeData = (RvSpecificShapeData) mgrShapeBG.getAdditionalData();
        shapeData.m_transformGroup = defaultTG;
        // createAdaptedGeometry reads the group just stored in the shape data, so the assignment
        // must come first.
        createAdaptedGeometry(bg, shapeData, mgrShapeBG.canvas);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private boolean shouldHideLocator()
    {
        // Hidden only when several campaigns are open and the locator's project is not loaded; a
        // null locator is never hidden.
        if (RvProjectManager.hasMultiCampaigns() && m_locator != null && !m_locator.getRelatedProject().isLoaded()) {
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void createAdaptedGeometry(RvDEItemBranchGroup itemBranchGroup, RvSpecificShapeData shapeData, RvCanvas3D canvas)
    {
        RvAppState.FrameType frameType = canvas.panel().frameType();
        TransformGroup transformGroup = shapeData.m_transformGroup;
        // The top view uses the configurable plan marks only when the station-shape icon setting
        // is on. Every other case, including the top view with the setting off, uses the
        // camera-facing square.
        if (frameType == RvAppState.FrameType.TOP_VIEW && RvGraphicalSettings.DISPLAY_ICONS_FROM_STATION_SHAPE) {
            addGeometryToShapeManagerKeyPlan(canvas, transformGroup);
        }
        else {
            addGeometryToShapeManagerDefault(itemBranchGroup, shapeData, canvas);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void addGeometryToShapeManagerDefault(RvDEItemBranchGroup itemBranchGroup, RvSpecificShapeData shapeData, RvCanvas3D canvas)
    {
        if (m_locator == null) {
            return;
        }
        // Builds no geometry when the eye is closer than 0.5 units to the station or the axes
        // cannot be built.
        RvCartesianSystem carthesianSystem = getOrientedCartesianSystemOrNullIfTooClose(getRelatedProject(), m_locator, canvas);
        if (carthesianSystem == null) {
            return;
        }

        RvAppState.FrameType frameType = canvas.panel().frameType();
        // In the top view the origin is raised by 110 along y, so a station at y = 2 is drawn at y
        // = 112.
        if (frameType == RvAppState.FrameType.TOP_VIEW) {
            addAltitude(carthesianSystem, 110);
        }

        boolean bNeedColor = false;
        RvPanel panel;
        // Only color mode 1 of an ortho panel's display manager asks the appearance to apply
        // color; other panels never do.
        if ((panel = canvas.panel()) instanceof RvPanelOrtho) {
            RvPanelOrtho ortho = (RvPanelOrtho) panel;
            bNeedColor = ortho.getDisplayManager().getDisplayTypeColor() == 1;
        }

        // Safe mode adds a plain 0.2-radius sphere directly to the branch group at the system
        // origin, skipping the textured square and its appearance.
        if (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_POV) {
            itemBranchGroup.addChild(createSafeModeShape(carthesianSystem));
        }
        else {
            createShape(shapeData, canvas);
            Shape3D shp = shapeData.m_shape;

            // updateOrientation replaces the group's transform with the billboard system, whose
            // origin is the locator position, so the earlier translation is superseded. A
            // non-affine matrix leaves the earlier transform in place.
            TransformGroup transformGroup = shapeData.m_transformGroup;
            transformGroup.addChild(shp);
            updateOrientation(carthesianSystem, transformGroup);
            // ajout du carré avec image
            boolean isSelected = belongsToCurrentSelection();
            boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
            RvLocator canvasLocator = (canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null);
            // The appearance depends on the canvas's own station, the selected-or-hovered state,
            // the shared visibility cache and whether top-view text makes the shape transparent.
            RvPovItemHelper.PovItemAppearance app = RvPovItemHelper.getAppearanceForLocator(canvasLocator, m_locator, //
                                            isSelected || isHovered, m_visibleCache, //
                                            isShapeTransparent(canvas));
            app.updateAppearanceFor(m_locator, shp.getAppearance(), frameType, bNeedColor);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void createShape(RvSpecificShapeData shapeData, RvCanvas3D canvas)
    {
        // coordinates + 2D texture coordinates
        QuadArray square = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
        square.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
        // The square is centered on the origin in the local xy plane. With the default size 0.5
        // the half size is 0.25, so the corners run counter-clockwise from (-0.25,-0.25) to
        // (0.25,0.25).
        float size = 0.5f * computeSquareSize(canvas);
        square.setCoordinate(0, new Points.Point3f(-size, -size, 0.f));
        square.setCoordinate(1, new Points.Point3f(+size, -size, 0.f));
        square.setCoordinate(2, new Points.Point3f(+size, +size, 0.f));
        square.setCoordinate(3, new Points.Point3f(-size, +size, 0.f));
        // Texture coordinates map the full image onto the corners in the same order, from
        // bottom-left (0,0) round to top-left (0,1).
        square.setTextureCoordinate(0, 0, new TexCoord2f(0.f, 0.f));
        square.setTextureCoordinate(0, 1, new TexCoord2f(1.f, 0.f));
        square.setTextureCoordinate(0, 2, new TexCoord2f(1.f, 1.f));
        square.setTextureCoordinate(0, 3, new TexCoord2f(0.f, 1.f));

        // The appearance is writable so updateAppearanceFor can swap it later. Both the shape and
        // its quad are kept on the shape data.
        Shape3D shp = new Shape3D(square, RvManagedAppearance.spawnFor("", canvas));
        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        shapeData.m_shape = shp;
        shapeData.m_square= square;
    }



    // -----------------------------------------------------------------------------------------------------------------
    private TransformGroup createSafeModeShape(RvCartesianSystem carthesianSystem)
    {
        // The group is only translated to the origin, not rotated. Its user data string tags it as
        // primary geometry without appearances. The sphere has normals, 24 divisions and an empty
        // appearance.
        TransformGroup tg = new TransformGroup();
        Transform3D fullMtx = new Transform3D();
        fullMtx.setTranslation(new Vectors.Vector3f(carthesianSystem.origin()));
        tg.setTransform(fullMtx);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tg.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
        tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
        Appearance app = new Appearance();
        Sphere sphere = new Sphere(0.2f, Sphere.GENERATE_NORMALS, 24, app);
        sphere.setCapability(Sphere.ALLOW_COLLISION_BOUNDS_READ);
        tg.addChild(sphere);
        return tg;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private float computeSquareSize(RvCanvas3D canvas)
    {
        // Ortho panels take the size from their display manager; other panels read STATION ITEM
        // DEFAULT SIZE from the configuration, 0.5 when absent.
        RvPanel panel = canvas.panel();
        if( panel instanceof RvPanelOrtho panelOrtho) {
            RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
            return displayMgr.getLocatorPositionDisplaySize();
        }
        return appState().configurationManager().getFloat("STATION ITEM DEFAULT SIZE", 0.5f);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private boolean addGeometryToShapeManagerKeyPlan(RvCanvas3D canvas, TransformGroup defaultTG)
    {
        // Returns false and adds nothing without a locator or display manager, or when neither the
        // position mark nor the text is displayed. The panel is cast to an ortho panel, so this is
        // only for top-view canvases.
        if (m_locator == null) {
            return false;
        }
        // gestion particulière pour le zoom (dépendant du unit de pixel)
        RvPanelOrtho panelOrtho = (RvPanelOrtho) canvas.panel();
        RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();

        if (displayMgr == null) {
            return false;
        }

        if (!displayMgr.displayLocatorPosition() && !displayMgr.displayLocatorText()) {
            return false;
        }

        // Outline thickness is a fraction of the radius. Display size 2 and outline size 0.2 give
        // radius 1, outline 0.2 and ratio 0.2, so the ratio equals the outline setting whenever
        // the radius is non-zero.
        float radius = 0.5f * displayMgr.getLocatorPositionDisplaySize();
        float outlineSize = displayMgr.getLocatorPositionOutlineDisplaySize() * radius;
        float ratioOutlineOverRadius = outlineSize / radius; // relative to raw radius

        // Raised by 110 along y, like the default geometry.
        addAltitude(defaultTG, 110);

        // Both colors start as this panel's color. A POV panel showing this station overrides the
        // viewed color, and one whose station is marked visible in the cache overrides the visible
        // color; the last matching panel wins.
        Color selectedViewColor = canvas.panel().customColor();
        Color visibleViewColor = canvas.panel().customColor();
        for (RvPanel panel : appState().panels()) {
            RvLocator loc = null;
            if (panel.frameType() == RvAppState.FrameType.POV) {
                RvPanelPointOfView povview = (RvPanelPointOfView) panel;
                loc = (povview != null ? povview.locator() : null);
                if (m_locator.equivalentOrPartner(loc)) {
                    selectedViewColor = panel.customColor();
                }
                else if (checkVisibility_noComputation(loc)) {
                    visibleViewColor = panel.customColor();
                }
            }
        }

        if (m_locator == null) {
            return false;
        }
        // A format is always used: when getFormat yields null, an empty definition with all
        // defaults takes its place.
        FormatDefinition format = getFormat(m_locator, selectedViewColor, visibleViewColor);
        if (format == null) {
            format = new FormatDefinition();
        }

        // création de la forme fill
        float globalSize = radius * format.getScale();
        float offsetZ = 0.f;
        // map rotation derived from the panel's reference vector
        Vectors.Vector3d v = canvas.referenceVector(getRelatedProject());
        // Marks keep their orientation relative to the map: the rotation is the negated angle
        // between the panel's reference vector and -y.
        double rot = RvMatrixTransformation.getRotationAngle(v, new Vectors.Vector3d(0., -1., 0.));
        float mapRotation = -(float) rot;
        // The fill lies at height 0 with size radius × scale; it is fully transparent when the
        // position mark is not displayed.
        Shape3D shp = createUnitShape3D(m_locator, format, globalSize, offsetZ, "FILL", displayMgr.displayLocatorPosition(), mapRotation);
        defaultTG.addChild(shp);

        // The outline grows by the ratio and the line scale and sits 1 below the fill. With fill
        // size 1, ratio 0.2 and line scale 1 it measures 1.2, so a 0.2 rim shows around the fill.
        globalSize = globalSize * (1 + ratioOutlineOverRadius) * format.getLineScale();
        offsetZ = -1.0f;
        shp = createUnitShape3D(m_locator, format, globalSize, offsetZ, "OUTLINE", displayMgr.displayLocatorPosition(), mapRotation);
        defaultTG.addChild(shp);
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private void addAltitude(@NotNull TransformGroup defaultTG, double metersToAdd)
    {
        // Transforming the origin by the current transform yields its translation. The new
        // translation adds metersToAdd to y, so (5, 2, 7) becomes (5, 112, 7) for 110, and
        // setTranslation keeps rotation and scale.
        Transform3D t3d = new Transform3D();
        defaultTG.getTransform(t3d);
        Points.Point3d c = new Points.Point3d();
        t3d.transform(c);
        t3d.setTranslation(new Vectors.Vector3d(c.x, c.y + metersToAdd, c.z));
        defaultTG.setTransform(t3d);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private static void addAltitude(@NotNull RvCartesianSystem carthesianSystem, double metersToAdd)
    {
        // Shifts only the system origin along y; the axes are left as they are.
        Points.Point3d c = carthesianSystem.getOrigin();
        c.y += metersToAdd;
        carthesianSystem.setOrigin(c);
    }

    // -----------------------------------------------------------------------------------------------------------------
    private static void updateOrientation(@NotNull RvCartesianSystem carthesianSystem, TransformGroup transformGroup)
    {
        Matrices.Mat4f matrix = carthesianSystem.getTransformationMatrix();
        Transform3D transfo = new Transform3D();
        transfo.set(matrix);
        // A non-affine matrix is only logged, and the group keeps its previous transform.
        if (isAffineTransform(transfo)) {
            transformGroup.setTransform(transfo);
        }
        else {
            Rvlog.logger.debug("Transfo is a non-affine transform !");
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private static boolean isAffineTransform(Transform3D transfo)
    {
        // Transform3D classifies its matrix when asked for its type; the AFFINE bit alone decides.
        if ((transfo.getType() & Transform3D.AFFINE) == Transform3D.AFFINE) {
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private static RvCartesianSystem getOrientedCartesianSystemOrNullIfTooClose(IRvProject project, RvLocator locator, RvCanvas3D canvas)
    {
        // Builds a frame at the station whose plane faces the eye. Returns null for a null locator
        // or canvas, when the eye is within DISTANCE_THRESHOLD_FOR_DISPLAY, or when building the
        // horizontal axis throws.
        if (locator == null || canvas == null) {
            return null;
        }
        Points.Point3d locatorPosition = locator.position();

        // position de la source
        RvPov attachedPov = canvas.getPointOfView();
        RvLocator canvasLocator = (attachedPov != null ? attachedPov.usedLocator() : null);
        // The eye is the position of the station the canvas shows, converted into this project's
        // frame; without such a station it is the camera position.
        Points.Point3d eye = (canvasLocator != null ? RvProjectManager.getPoint(canvasLocator.position(), canvasLocator.getRelatedProject(), project) : //
                           canvas.getCameraCoordinates(project));

        // distance de la source à la station
        double dist = RvUtilGeom.distance(eye, locatorPosition);

        if (dist < RvPovItem.DISTANCE_THRESHOLD_FOR_DISPLAY) {
            return null;
        }

        // The up hint is the viewing station's Y axis in this project's frame, else the global Y
        // axis.
        Vectors.Vector3d v = (canvasLocator != null ? //
                              RvProjectManager.getVector(canvasLocator.axisY(), canvasLocator.getRelatedProject(), project) //
                              : //
                              RvUtilGeom.axisY());
        Vectors.Vector3d dir = RvUtilGeom.vecteurUnitaire(eye, locatorPosition);
        Vectors.Vector3d u;
        try {
            // Outside the top view, u is the cross product of the viewing direction and the up
            // hint. In the top view it is the X axis turned by the panel's transformation, so
            // marks follow the map rotation.
            if (canvas.panel().frameType() != RvAppState.FrameType.TOP_VIEW) {
                u = RvUtilGeom.produitVectoriel(dir, v);
            }
            else {
                u = RvUtilGeom.axisX();
                // u = axis x transformed with the current map rotation
                Vectors.Vector3f u3f = u.toVector3f();
                Matrices.Mat4f transformationMatrix = canvas.panel().getTransformationMatrix();
                transformationMatrix.transform(u3f);
                u = u3f.toVector3d();
            }
        }
        catch (Exception e) {
            Rvlog.logger.error("stations seem to be at the same position. (broken costationning ?)");
            Rvlog.logger.error(MessageFormat.format(" from {0} to {1}", new Object[] {(canvasLocator != null ? canvasLocator.name() : null), locator.name()}));
            return null;
        }

        // Recomputing v as u × dir after normalizing makes u and v orthogonal to each other and to
        // the viewing direction, so the square lies across the line of sight.
        u.normalize();
        v = RvUtilGeom.produitVectoriel(u, dir);
        v.normalize();

        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(locatorPosition);
        cartesian.setAxis(u, v, false, false);
        return cartesian;
    }

    //==================================================================================================================
    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask)
    { return false; }


    //==================================================================================================================

    /**
     * Retourne l'état en cache pour savoir si la station est visible
     */
    public boolean checkVisibility_noComputation(RvLocator locator)
    { return checkVisibility_noComputation(locator, m_visibleCache); }
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Retourne l'état en cache pour savoir si le locator est visible
     */
    public static boolean checkVisibility_noComputation(RvLocator locator, @NotNull HashMap<RvLocator, Boolean> visibleCache)
    {
        // Reads only the cache and never computes. A null locator is not visible. A locator with a
        // standard version is looked up through that version, so linked variants share one cache
        // entry. A locator missing from the cache counts as not visible.
        if (locator == null) {
            return false;
        }
        // check linked "streams":
        if (locator.getStandardVersion() != null) {
            locator = locator.getStandardVersion();
        }
        if (locator.equivalentOrPartner(locator)) {
            return false;
        }
        if (visibleCache.containsKey(locator)) {
            return visibleCache.get(locator);
        }
        return false;
    }
    //----------------------------------------------------------------

    /**
     * Checks whether this station is visible from the point of view of the canvas
     */
    @Deprecated
    public boolean checkVisibility(RvCanvas3D canvas, boolean bForceComputation)
    {
        // In 3D panels the answer is simply the panel's show-points-of-view setting. Elsewhere the
        // helper decides, using the canvas's station and this item's cache; any exception is
        // logged with the panel name and reported as not visible.
        if (m_locator == null) {
            return false;
        }
        try {
            if (canvas.panel().frameType() == RvAppState.FrameType.VIEW3D) {
                return canvas.panel().isEnabledShowPointsOfView();
            }

            RvLocator locMain = getLocator(canvas);
            return RvPovItemHelper.checkVisibility(locMain, m_locator, m_visibleCache, bForceComputation, false);
        }
        catch (Exception e) {
            Rvlog.logger.error("checkVisibility for station " + getName() + " in panel " + canvas.panel().customName() + " : " + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    public static RvLocator getLocator(RvCanvas3D canvas)
    {
        // Null when there is no canvas or the canvas has no point of view.
        if (canvas == null) {
            return null;
        }
        RvPov pov = canvas.getPointOfView();
        RvLocator locFrom = (null);
        if (pov != null) {
            locFrom = pov.usedLocator();
        }
        return locFrom;
    }

    // -----------------------------------------------------------------------------------------------------------------
    public boolean checkVisibility(RvLocator locFrom, boolean bForceComputation)
    {
        // Same as the canvas variant without the 3D-panel shortcut, with the viewing station given
        // directly.
        if (m_locator == null) {
            return false;
        }
        try {
            return RvPovItemHelper.checkVisibility(locFrom, m_locator, m_visibleCache, bForceComputation, false);
        }
        catch (Exception e) {
            Rvlog.logger.error("checkVisibility for station " + getName() + " : " + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * The item has no inner fields, so reading a description sets nothing and
     * getMyInnerDescription returns an empty list.
     */
    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
    {}

    @Override
    public List<String> getMyInnerDescription()
    { return new ArrayList<>(); }


    //==================================================================================================================

    /**
     * Retourne true si le locator est hovered
     *
     * @param loc
     * @return
     */
    public static boolean isHoveredLocator(RvLocator loc)
    {
        // loc must not be null. A locator with no site structure entry, or no POV item on it,
        // counts as not hovered.
        if (loc.siteStructurePov() != null && loc.siteStructurePov().pointOfViewItem() != null) {
            return loc.siteStructurePov().pointOfViewItem().isHovered();
        }
        return false;
    }

    //==================================================================================================================

    /**
     * Instancie les sélecteurs pour déterminer le type d'icone et sa couleur
     */
    public static void initSelectors()
    {
        // Clearing first drops any selectors read from the file. They come back only when
        // checkFormats re-parses the file, which happens whenever the file exists, because the
        // read time is reset to 0 below.
        s_selectors.clear();

        // Default comes first in insertion order, so its format string is the first part of every
        // joined description.
        s_selectors.put(KEY_DEFAULT, loc -> true);
        s_lastFormatRead = 0;

        // Non-visible and selected are registered as matching every locator. The selected format
        // may contain color:view, which getFormat replaces with the viewed panel's color.
        s_selectors.put(KEY_NON_VISIBLE, loc -> true);
        s_selectors.put(KEY_SELECTED, loc -> true);
        s_selectors.put(KEY_SELECTED_TREE, loc -> RvSelectionManager.getCurrent().selectedSiteStructurePov() == loc.siteStructurePov());

        s_selectors.put(KEY_USERDATA, loc -> loc.getSourceTypeString().equals("USERDATA"));
        // Scan, uhd and scan+uhd split locators by resolution and by whether a linked version of
        // the other resolution exists. Exactly one of the three holds for any locator.
        s_selectors.put("scan", loc -> !loc.isUHD() && loc.getHighResoVersion() == null);
        s_selectors.put("uhd", loc -> loc.isUHD() && loc.getStandardVersion() == null);
        s_selectors.put("scan+uhd", loc -> (loc.isUHD() ? loc.getStandardVersion() != null : loc.getHighResoVersion() != null));

        checkFormats();

        // Added after checkFormats, so this predicate replaces any hovered selector created while
        // parsing; such a key keeps its earlier position.
        s_selectors.put("hovered", RvPovItem::isHoveredLocator);

    }

    //==================================================================================================================

    /**
     * Retourne la définition du format à utiliser pour ce locator
     *
     * @param locator
     * @return
     */
    private static FormatDefinition getFormat(RvLocator locator, Color clrViewed, Color clrVisible)
    {
        // Visits selectors in insertion order and keeps the format string of each one that
        // matches, skipping selectors without a string. For the selected selector, color:view is
        // replaced with the viewed color, so fill-color:view with panel color 255,0,0 becomes
        // fill-color:255 0 0.
        List<String> description = new ArrayList<>(s_selectors.size() / 2);
        for (Map.Entry<String, Function<RvLocator, Boolean>> entry : s_selectors.entrySet()) {
            String name = entry.getKey();
            Function<RvLocator, Boolean> func = entry.getValue();
            if (func != null && func.apply(locator)) {
                String val = s_formats.get(name);
                if (val != null && name.equals(KEY_SELECTED) && clrViewed != null) {
                    val = val.replace("color:view", "color:" + colorToString(clrViewed));
                }
                if (val != null) {
                    description.add(val);
                }
            }
        }
        // Parts are joined with ' + ' and parsed on top of the default definition, and later parts
        // override earlier ones. For instance, '' + fill-color:red + size:*1.2 skips the empty
        // part, sets the fill and multiplies the accumulated scale by 1.2. An unknown alias makes
        // the result null.
        String desc = String.join(" + ", description);
        return parseDefinition(desc, s_formatDefinitions, s_formatDefinitions.get(KEY_DEFAULT));
    }

    /**
     * Formats red, green and blue separated by spaces and drops alpha: Color(255,128,0) gives '255
     * 128 0'.
     */
    private static String colorToString(Color color)
    {
        String[] elements = {String.valueOf(color.getRed()), String.valueOf(color.getGreen()), String.valueOf(color.getBlue())};
        return String.join(" ", elements);
    }

    //==================================================================================================================

    /**
     * Essaie de trouver le fichier et si possible charge les formats
     */
    private static void checkFormats()
    {
        // The main project's data folder comes first; the application data copy is used only when
        // the project has none. The file is parsed only if it exists and is newer than the last
        // read.
        IRvProject main = RvProjectManager.getCurrent().getMainProject();
        File file = main.getFullPathToDataFolder().resolve(STATION_SHAPES_CONF).toFile();
        if (!file.exists()) {
            file = new File(RvConfiguration.getcurrent().get_APPLICATION_DATAPATH_STRING(), STATION_SHAPES_CONF);
        }
        if (file.exists() && file.lastModified() > s_lastFormatRead) {
            parseFile(file);
        }

        // Defaults are ensured after any parse, because parseFile clears the maps and a file may
        // leave them out.
        managedDefaultFormats();
    }

    //==================================================================================================================

    /**
     * Reads the station shapes file. Each line is one of 'type::values', 'selector::name::function' or
     * 'define::name::values' (also 'def' or 'definition'); lines starting with ## are skipped.
     */
    private static void parseFile(File file)
    {
        // Clears s_cachedformats, s_formatDefinitions and s_formats before reading, so a failed
        // read leaves them empty apart from the defaults checkFormats adds afterwards. The
        // modification time is stored before reading.
        try {
            Map<String, FormatDefinition> definitions = new LinkedHashMap<>();
            Map<String, String> deferreds = new LinkedHashMap<>(); // read after definitions
            // stocke le lastmodified au départ ... 
            s_lastFormatRead = file.lastModified();
            s_cachedformats.clear();
            s_formatDefinitions.clear();
            s_formats.clear();

            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                Map<String, String> deferredDefines = new LinkedHashMap<>();
                // Lines are handled in file order. Selectors go straight into s_selectors. Named
                // definitions that parse are stored at once, and the rest wait in deferredDefines.
                // Type lines all wait in deferreds until definitions are resolved.
                reader.lines().forEach(l -> readAndManageLine(definitions, deferreds, deferredDefines, l));
                FormatDefinition defaultDef = definitions.get(KEY_DEFAULT);
                List<String> popped = new ArrayList<>();
                // Resolution reuses the default definition parsed from the file, which is null
                // when the file defines none.
                finishManagingdefAndTypes(definitions, deferreds, deferredDefines, defaultDef, popped);

            }
            catch (IOException e) {
                Rvlog.logger.error( String.format("couldn't read format file : %s", file) );
            }
            finally {
                // stocke le temps pour lequel il faudra relire le fichier
                s_nextCheckOfFormat = s_lastFormatRead + 500;

                // Runs even after an IOException, publishing whatever definitions were read up to
                // that point.
                s_formatDefinitions.clear();
                s_formatDefinitions.putAll(definitions);
            }

        }
        catch (Throwable ex) {
            // Any throwable, checked or not, is rethrown unchanged.
            throw rethrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The unchecked cast to T is erased, so a checked exception escapes without a throws
        // clause. The RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    private static void finishManagingdefAndTypes(Map<String, FormatDefinition> definitions, Map<String, String> deferreds, Map<String, String> deferredDefines, FormatDefinition defaultDef, List<String> popped)
    {
        // Repeats until a pass resolves no deferred definition. Names resolved in the last pass
        // are removed, checkDefs tries the rest against the definitions known so far, and type
        // lines are re-parsed each pass. define::bigred::big + fill:red placed before
        // define::big::size:2 is deferred on reading and resolved in the first pass.
        do {
            Map<String, String> defs = deferredDefines;
            for (String s : popped) {
                defs.remove(s);
            }
            popped.clear();

            checkDefs(definitions, defaultDef, popped, defs);
            checkDeffered(definitions, deferreds);

            // continue tant qu'il reste des chose à lire :
        }
        while (!popped.isEmpty());

    }

    private static void checkDeffered(Map<String, FormatDefinition> definitions, Map<String, String> deferreds)
    {
        // Each type line's values are lower-cased and parsed against the known definitions,
        // without the default. Lines that throw are logged and skipped; lines naming an unknown
        // alias yield null and are left out.
        for (Map.Entry<String, String> deferred : deferreds.entrySet()) {
            String definition = deferred.getValue().toLowerCase();
            FormatDefinition itemDef;
            try {
                itemDef = parseDefinition(definition, definitions, null);
            }
            catch (Exception e) {
                displayParsingLog(String.format("sorry, this line couldn't be parsed : %s", e.getMessage()), deferred.getKey() + "::" + deferred.getValue());
                continue;
            }
            if (itemDef != null) {
                String name = deferred.getKey();
                // Stored under the lower-case type name. When no selector has that name, the name
                // itself is tried as a selector expression: 'name-begins:ST::fill:red' matches
                // locators whose names begin with ST, with case kept.
                s_formats.put(name.toLowerCase(), definition);
                if (!s_selectors.containsKey(name)) {
                    // le nom de type peut lui-même être un sélecteur :
                    try {
                        Function<RvLocator, Boolean> sel = parseSelector(name);
                        if (sel != null) {
                            s_selectors.put(name.toLowerCase(), sel);
                        }
                    }
                    catch (Exception e) {
                        // A name that is not a selector expression becomes an exact,
                        // case-sensitive match on the station name as written in the file.
                        s_selectors.put(name.toLowerCase(), loc -> name.equals(loc.getName())); // recherche par nom
                        Rvlog.logger.info("adding selector name-is by default : " + deferred.getKey() + " :: " + deferred.getValue());
                    }
                }
            }
        }
    }

    private static void checkDefs(Map<String, FormatDefinition> definitions, FormatDefinition defaultDef, List<String> popped, Map<String, String> defs)
    {
        // Each pending definition is parsed on top of the default; successes are stored, and their
        // names are recorded in popped so the next pass removes them.
        if (defs.size() > 0) {
            for (Map.Entry<String, String> entry : defs.entrySet()) {
                String name = entry.getKey();
                String def = entry.getValue();
                FormatDefinition itemDef = parseDefinition(def, definitions, defaultDef);
                if (itemDef != null) {
                    definitions.put(name, itemDef);
                    popped.add(name);
                }
            }
            // If nothing resolved in this pass, the rest can never resolve, so they are logged and
            // dropped, which ends the loop in finishManagingdefAndTypes.
            if (popped.size() == 0 && defs.size() > 0) {
                Rvlog.logger.warn("the following " + defs.size() + " definitions could not be parsed : ");
                for (Map.Entry<String, String> entry : defs.entrySet()) {
                    Rvlog.logger.warn(" >>> " + entry.getKey() + " : " + entry.getValue());
                }
                defs.clear();
            }
        }
    }

    private static void readAndManageLine(Map<String, FormatDefinition> definitions, Map<String, String> deferreds, Map<String, String> deferredDefines, String lineRead)
    {
        // Keywords are matched in lower case; an empty trimmed line, or one starting with ##, is
        // ignored.
        String line = lineRead.trim().toLowerCase();
        if (line.startsWith("##") || line.length() == 0) {
            // that's a comment, we skip it
        }
        else {
            String[] splitLowerCase = line.split("::");
            // A second split keeps the original case for names and selector values.
            String[] split = lineRead.trim().split("::"); // sauvegarde aussi la case
            // Any first section other than selector or a definition keyword is treated as a type
            // line.
            switch (splitLowerCase[0])
            {
                case "selector" -> managedSelector(lineRead, splitLowerCase, split);
                case "def", "define", "definition" -> managedDefinition(definitions, deferredDefines, lineRead, splitLowerCase, split);
                default -> managedDefault(deferreds, lineRead, split);
            }
        }
    }

    private static void managedDefaultFormats()
    {
        // Adds only what is missing: an empty default definition, a hovered format size:*1.2 that
        // multiplies the scale by 1.2, and an empty default format.
        if (!s_formatDefinitions.containsKey(KEY_DEFAULT)) {
            s_formatDefinitions.put(KEY_DEFAULT, new FormatDefinition());
        }
        if (!s_formats.containsKey(KEY_HOVERED)) {
            s_formats.put(KEY_HOVERED, "size:*1.2"); // default hovered size
        }
        if (!s_formats.containsKey(KEY_DEFAULT)) {
            s_formats.put(KEY_DEFAULT, "");
        }
    }

    private static void managedDefault(Map<String, String> deferreds, String lineRead, String[] split)
    {
        // A type line needs exactly one '::'. The key keeps its original case, trimmed, and the
        // value is lower-cased later by checkDeffered.
        if (split.length == 2) {
            deferreds.put(split[0].trim(), split[1]);
        }
        else {
            Rvlog.logger.warn( "sorry, this line couldn't be parsed : too many '::' sections" );
            Rvlog.logger.warn( "you can only have 'type::values', 'selector::name::function' or 'define::name::values'" );
            displayLine(lineRead);
        }
    }

    private static void managedDefinition(Map<String, FormatDefinition> definitions, Map<String, String> deferredDefines, String lineRead, String[] splitLowerCase, String[] split)
    {
        // Needs exactly three sections. The value is parsed in lower case against the definitions
        // read so far, without the default. An unknown alias defers it under the name as written;
        // otherwise it is stored under the lower-case name.
        if (splitLowerCase.length == 3) {
            String nameLC = splitLowerCase[1].trim();
            String defLC = splitLowerCase[2];
            String name = split[1].trim();
            String def = split[2];
            try {
                FormatDefinition itemDef = parseDefinition(defLC, definitions, null);
                if (itemDef == null) {
                    // can be defined later, when the name is used.
                    deferredDefines.put(name, defLC);
                }
                else {
                    definitions.put(nameLC, itemDef);
                }
            }
            catch (Exception e) {
                displayParsingLog(  String.format( "sorry, this line couldn't be parsed : %s", e.getMessage() ), lineRead);
            }
        }
        else {
            Rvlog.logger.warn( "sorry, this line couldn't be parsed : too many '::' sections" );
            displayLine(lineRead);
        }
    }

    private static void managedSelector(String lineRead, String[] splitLowerCase, String[] split)
    {
        // Needs a name and a function. The name is lower-cased but the function keeps its case, so
        // name tests compare station names exactly. Replacing an existing name keeps its position
        // in s_selectors.
        if (splitLowerCase.length == 3) {
            String name = splitLowerCase[1].trim();
            String def = split[2];
            try {
                Function<RvLocator, Boolean> func = parseSelector(def);
                s_selectors.put(name, func);
            }
            catch (Exception e) {
                displayParsingLog(  String.format("sorry, this line couldn't be parsed : %s", e.getMessage()), lineRead);
            }
        }
        else {
            displayParsingLog(   "sorry, this selector couldn't be parsed because it needs a name and a definition :", lineRead);
        }
    }

    private static void displayLine(String lineRead)
    {
        Rvlog.logger.warn( " >>> {}", lineRead );
    }

    private static void displayParsingLog(String message, String lineRead)
    {
        Rvlog.logger.warn(message);
        displayLine(lineRead);
        Rvlog.logger.warn("definition skipped");
    }

    //==================================================================================================================

    /**
     * On utilise les fonctions associée à des sélecteurs capable de dire si pour tel locator ceten fonction s'applique
     *
     * @param string
     * @return
     * @throws IllegalArgumentException
     */
    private static Function<RvLocator, Boolean> parseSelector(String string) throws IllegalArgumentException
    {
        // Splits on single colons into the function, then its parameters. name/name-is compares
        // the whole name. name-begins/name-starts tests a prefix and is false for a null name.
        // has-tag checks that the metadata entry exists. tag-is:creator:me matches when tag
        // creator equals me. Anything else, or a string without a colon, throws.
        String[] split = string.trim().split(":");
        if (split.length >= 2) {
            switch (split[0].trim().toLowerCase())
            {
                case "name", "name-is" -> {
                    String value = split[1].trim();
                    return loc -> value.equals(loc.getName());
                }
                case "name-begins", "name-starts" -> {
                    String value = split[1].trim();
                    return loc -> {
                        String name = loc.getName();
                        if (name != null) {
                            return name.startsWith(value);
                        }
                        else {
                            return false;
                        }
                    };
                }
                case "has-tag", "hastag" -> {
                    String name = split[1].trim();
                    return loc -> loc.getMetadata(name) != null;
                }
                case "tag-is", "tagis" -> {
                    if (split.length == 3) {
                        String name = split[1].trim();
                        String value = split[2].trim();
                        return loc -> {
                            String meta = loc.getLocatorTag(name);
                            if (meta != null) {
                                return value.equals(meta);
                            }
                            return false;
                        };
                    }
                    else {
                        throw new IllegalArgumentException("tag-is needs two params (the name of the tag and the value to match) ex. tag-is:creator:me.");
                    }
                }
                default -> throw new IllegalArgumentException(split[0] + " : unknown selector function.");
            }
        }
        else {
            throw new IllegalArgumentException(string + " isn't parseable as a selector (expecting 'function:parameters').");
        }

    }

    //==================================================================================================================

    /**
     * Definition format : parts separated by '+', each part being either an alias of a known definition (merged in),
     * a 'name:value' property, or 'clear' to start again from an empty definition.
     *
     * @return the definition, or null if an alias is unknown
     */
    private static FormatDefinition parseDefinition(String defs, Map<String, FormatDefinition> definitions, FormatDefinition defaultDef)
    {
        // Starts from a merged copy of the default, or from an empty definition when none is
        // given. Parts are applied left to right, so later ones override.
        String[] split1 = defs.split("\\+");
        FormatDefinition itemDef = new FormatDefinition();

        if (defaultDef != null) {
            itemDef.mergeWith(defaultDef);
        }
        for (String split : split1) {
            String def = split;
            def = def.trim();
            // Any of the clear forms discards everything accumulated so far, the default included.
            if (def.equals("clear") || def.equals("clearall") || def.equals("clear-all") || def.equals("clear:all")) {
                itemDef = new FormatDefinition();
            }
            else if (!def.equals("")) {
                String[] split2 = def.split(":");
                // A bare word is an alias. An unknown alias makes the whole result null, which
                // callers treat as 'define later' or 'skip'.
                if (split2.length == 1) {
                    FormatDefinition model = definitions.get(split2[0].trim());
                    if (model == null) {
                        return null;
                    }
                    itemDef.mergeWith( model );
                }
                else if (split2.length == 2) {
                    // A name:value pair goes through read, which throws for unknown property
                    // names; a part with more than one colon is logged and skipped.
                    itemDef.read(split2);
                }
                else {
                    Rvlog.logger.warn( "untreatable : {}", defs );
                    Rvlog.logger.warn( "skipping" );
                }
            }
        }
        return itemDef;
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static Shape createShape(FormatDefinition format, Points.Point2f pixelCoords, float halfSizeTransformed)
    {
        // Builds a polygon of sections × pattern-length vertices around pixelCoords, each at the
        // pattern value times the half size. 4 sections with pattern 1 give a diamond whose first
        // vertex points up in y-down screen space; 5 sections with pattern 1 0.5 give a ten-point
        // star. Fewer than three vertices, as with the defaults 1 × 1, give a circle.
        int numSections = format.getSections();
        float prevRot = format.getRotation() - (float) (Math.PI / 2); // le 0 degré commence en haut (nord)
        float[] pattern = format.getPattern();
        if (numSections * pattern.length >= 3) {
            Path2D path = new Path2D.Float();
            double twoPiOver = 2 * Math.PI / (numSections * pattern.length);
            for (int i = 0; i < numSections * pattern.length; i++) {
                int index = i % pattern.length;
                float scale = pattern[index];
                float angle = (float) (prevRot + twoPiOver * i);
                float x = (float) (scale * halfSizeTransformed * Math.cos(angle));
                float y = (float) (scale * halfSizeTransformed * Math.sin(angle));
                if (i == 0) {
                    path.moveTo(pixelCoords.x + x, pixelCoords.y + y);
                }
                else {
                    path.lineTo(pixelCoords.x + x, pixelCoords.y + y);
                }
            }
            path.closePath();
            return path;
        }
        else {
            double x = pixelCoords.x - halfSizeTransformed;
            double y = pixelCoords.y - halfSizeTransformed;
            double size = 2 * halfSizeTransformed;
            Ellipse2D e = new Ellipse2D.Double(x, y, size, size);
            return e;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static Color3f getColor(FormatDefinition format, String fillOrOutline, RvLocator locator)
    {
        // The color type stays 0 when there is no site node container, ortho panel or display
        // manager; any other value forces the locator's own colors.
        int colorType = 0;
        RvPanelOrtho rvPanelOrtho = RvUtil.defaultIfNull(RvAppState.getCurrent().siteNodeContainer(), RvSiteNodeContainer::panelOrtho, null);
        if (rvPanelOrtho != null) {
            colorType = RvUtil.defaultIfNull(rvPanelOrtho.getDisplayManager(), RvDisplayManagerTopView2D::getDisplayTypeColor, 0);
        }

        Color col2D;
        if (fillOrOutline.equals("FILL")) {
            col2D = determineFillColor(locator, format, colorType);
        }
        else // line color
        {
            // The outline uses the format's stroke color only when one is set and the color type
            // is 0; otherwise it uses the locator's outline color.
            if (!format.hasStrokeColor() || colorType != 0) {
                col2D = locator.outlinecolor();
            }
            else {
                col2D = format.getStrokeColor();
            }
        }
        return new Col3f(col2D);
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static Color determineFillColor(RvLocator locator, FormatDefinition format, int colorType)
    {
        // The format's fill applies only to a locator active in a panel, with a fill in the format
        // and color type 0. Otherwise the project color is used, falling back to the locator's
        // fill color when the project or its color is missing.
        if (!locator.isActiveInAPanel() || !format.hasFillColor() || colorType != 0) {
            RvProject project = locator.getProject();
            if (project != null) {
                Color projectColor = project.getProjectColor();
                if (projectColor != null) {
                    return projectColor;
                }
            }
            return locator.fillcolor();
        }
        else {
            return format.getFillColor();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private static Material getMaterial(Color3f col)
    {
        // Diffuse, ambient and specular all take the same color with shininess 1, so the mark
        // shows one uniform color under lighting; component writes stay allowed.
        Material m = new Material();
        m.setCapability(Material.ALLOW_COMPONENT_WRITE);
        m.setDiffuseColor(col);
        m.setAmbientColor(col);
        m.setSpecularColor(col);
        m.setShininess(1.0f);
        return m;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private static Shape3D createUnitShape3D(RvLocator locator, FormatDefinition format, float globalSize, float offsetZ, String fillOrOutline, boolean bIsVisible, float mapRotation)
    {
        // Same vertex layout as the Java2D shape, but in the horizontal xz plane at height
        // offsetZ, with the map rotation added and x negated. Fewer than three vertices give a
        // 64-segment circle facing +y.
        int numSections = format.getSections();
        float prevRot = format.getRotation() - (float) (Math.PI / 2) + mapRotation; // le 0 degré commence en haut (nord)
        float[] pattern = format.getPattern();
        Shape3D shp;
        if (numSections * pattern.length >= 3) {
            double twoPiOver = 2 * Math.PI / (numSections * pattern.length);
            Points.Point3f[] pts = new Points.Point3f[numSections * pattern.length];
            for (int i = 0; i < numSections * pattern.length; i++) {
                int index = i % pattern.length;
                float scale = pattern[index];
                float angle = (float) (prevRot + twoPiOver * (i));

                pts[i] = new Points.Point3f( //
                        -(float) (globalSize * scale * Math.cos(angle)), //
                        offsetZ, //
                        (float) (globalSize * scale * Math.sin(angle))); //
            }
            shp = RvUtilModel3D.getPolygonSurfaceShape(pts, null, true);
        }
        else {
            shp = RvUtilModel3D.getCircleSurfaceShape(new Points.Point3f(0, offsetZ, 0), new Vectors.Vector3f(0, 1, 0), globalSize, 64, null, true);

        }
        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        Appearance app = new Appearance();
        app.setCapability(Appearance.ALLOW_MATERIAL_WRITE);

        // Hidden position marks stay in the scene fully transparent. Otherwise an alpha below 1
        // becomes transparency 1 - alpha, so alpha 0.7 gives 0.3.
        if (!bIsVisible) {
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparencyMode(TransparencyAttributes.FASTEST);
            ta.setTransparency(1.0f);
            app.setTransparencyAttributes(ta);
        }
        else if (format.getAlpha() < 1.0) {
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparencyMode(TransparencyAttributes.FASTEST);
            ta.setTransparency(1.0f - format.getAlpha());
            app.setTransparencyAttributes(ta);
        }
        app.setMaterial(getMaterial(getColor(format, fillOrOutline, locator)));
        shp.setAppearance(app);
        return shp;

    }

    @Override
    public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
    {
        // Any index returns the locator position as a new float point; without a locator it
        // returns null.
        if (m_locator == null) {
            return null;
        }
        return new Points.Point3f(m_locator.position());
    }


    @Override
    public int nbVertices()
    { return 0; }


    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
    {
        // The top view draws the name label. Other panels draw only for a hovered item, and a POV
        // panel adds distance-to-eye information unless it shows a station of the same name.
        // Comment overlays follow in every case that does not return early.
        if (canvas.panel().frameType() == RvAppState.FrameType.TOP_VIEW) {
            drawOverlayOnTopView(canvas, draw);
        }
        else {
            if (m_locator == null) {
                return;
            }
            if (!isHovered()) {
                return;
            }

            RvPov pov = canvas.getPointOfView();
            RvLocator locator = null;
            if (pov != null) {
                locator = pov.usedLocator();
            }

            if (canvas.panel().frameType() == RvAppState.FrameType.POV && (locator == null || !m_locator.name().equals(locator.name()))) {
                // The position is converted from project data into the common system before
                // drawing.
                Points.Point3d PinCommonSyst = IRvProject.data2Common(m_locator.position(), getRelatedProject());
                RvUtilJava2D.drawDistanceToEyeInfo(PinCommonSyst, paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
            }
        }

        if (overlayCommentHandler() != null) {
            overlayCommentHandler().drawOverlay(canvas, draw);
        }
    }

    private boolean isShapeTransparent(RvCanvas3D canvas)
    {
        // True only for a top-view canvas whose display manager shows station text; a null canvas
        // and every other panel give false.
        if(canvas == null) {
            return false;
        }
        if (canvas.panel().frameType() != RvAppState.FrameType.TOP_VIEW  ) {
            return  false;
        }
        RvPanelOrtho panelOrtho = (RvPanelOrtho)canvas.panel();
        RvDisplayManagerTopView2D displayMgr      = panelOrtho.getDisplayManager();
        return displayMgr.displayLocatorText();
    }

    /**
     * Displays the name of the station
     *
     * @param canvas
     * @param draw
     */
    private void drawOverlayOnTopView(RvCanvas3D canvas, Graphics2D draw)
    {
        // gestion particulière pour le zoom (dépendant du unit de pixel)
        RvPanelOrtho panelOrtho = (RvPanelOrtho) canvas.panel();
        RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();

        double pixelSizeInMeters = panelOrtho.pixelSizeInMeters();
        double currentScale = panelOrtho.getCurrentScale();
        // The label scale is scale over pixel size, times width over 1000, times 10. Scale 0.01,
        // pixel size 0.01 and width 800 give 1 × 0.8 × 10 = 8.
        float inflation = (float) (currentScale / pixelSizeInMeters);
        inflation = inflation * canvas.getWidth() / 1000.0f; // prise en compte de la diminution du zoom --- 1000 px
        inflation *= 10;

        if (displayMgr.displayLocatorText() && (m_locator != null)) {
            Points.Point2d center2D = canvas.get3DTo2DPoint(m_locator.position());

            float textFontSize = displayMgr.getLocatorNameAsTextDisplaySize();
            float frameoutlinesize = displayMgr.getLocatorAsTextOutlineDisplaySize();
            // A frame outline size of -1 means the locator's own outline size is used.
            if (frameoutlinesize == -1) {
                frameoutlinesize = m_locator.frameoutlinesize();
            }

            // Selected or hovered labels get a doubled frame and a 1.5 times larger font before
            // inflation, so font 3 becomes 4.5, then 36 with inflation 8.
            if (isSelected() || isHovered()) {
                frameoutlinesize *= 2;
                textFontSize *= 1.5f;
            }
            textFontSize *= inflation;
            frameoutlinesize *= inflation;

            Paint fillPaint = m_locator.framefillcolor();
            Paint hedgePaint = m_locator.frameoutlinecolor();
            Stroke fillStroke = (Stroke) (null);
            Stroke hedgeStroke = new BasicStroke(frameoutlinesize);
            Composite fillComposite = (Composite) (null);
            Composite hedgeComposite = (Composite) (null);
            Hashtable<TextAttribute, Object> textAttributeMap = new Hashtable<>();
            String fontFamily_read = m_locator.fontname();
            // The display manager's font family and style override the locator font and the plain
            // style when set (non-null, not -1).
            if (displayMgr.displayLocatorTextFontName() != null) {
                fontFamily_read = displayMgr.displayLocatorTextFontName();
            }

            textAttributeMap.put(TextAttribute.FAMILY, fontFamily_read);
            textAttributeMap.put(TextAttribute.FOREGROUND, new Color(0, 0, 0));
            textAttributeMap.put(TextAttribute.SIZE, textFontSize);

            RvParamDraw2D paramTextArea = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, textAttributeMap);

            int fontType = Font.PLAIN; //  see Font
            if (displayMgr.displayLocatorTextFontType() != -1) {
                fontType = displayMgr.displayLocatorTextFontType();
            }
            String fontFamily = (String) textAttributeMap.get(TextAttribute.FAMILY);
            Font font = new Font(fontFamily, fontType, Math.round(textFontSize));

            String textToDisplay = m_locator.name().trim();

            //////////////////////////////////////////////
            // 1/2 print white area
            //////////////////////////////////////////////

            font = font.deriveFont(textAttributeMap);
            // The font is set before measuring, because the text width is measured on this
            // Graphics2D.
            draw.setFont(font);
            RvStringMetrics stringMetrix = new RvStringMetrics(draw);
            int textAreaWidth = (int) Math.round((stringMetrix.getWidth(textToDisplay)));
            int textAreaMargin = 10;
            int textAreaWidthTopView = Math.round(textAreaWidth);
            // The margin scales with inflation: 10 × 8 = 80 pixels on each side at the example
            // inflation.
            int textAreaMarginTopView = Math.round((inflation * textAreaMargin));
            float height = RvUtilJava2D.getHeightTextLayout(draw, textToDisplay, font);

            Paint fillPaintWhite = new Color(255, 255, 255);
            Paint hedgePaintWhite = new Color(0, 0, 0);
            Stroke fillStrokeWhite = paramTextArea.fillStroke();
            Stroke hedgeStrokeWhite = paramTextArea.hedgeStroke();
            Composite fillCompositeWhite = (Composite) (null);
            Composite hedgeCompositeWhite = (Composite) (null);
            Hashtable<TextAttribute, Object> mapWhite = (Hashtable<TextAttribute, Object>) (null);
            RvParamDraw2D paramWhite = new RvParamDraw2D(fillPaintWhite, hedgePaintWhite, fillStrokeWhite, hedgeStrokeWhite, fillCompositeWhite, hedgeCompositeWhite, mapWhite);
            // The box is centered on the projected station: its top-left lies half the text width
            // plus the margin left of center, and half the text height plus the margin above.
            Points.Point2d topLeftCorner2D = new Points.Point2d(center2D.x - 0.5 * textAreaWidthTopView - textAreaMarginTopView, center2D.y - 0.5 * height - textAreaMarginTopView);

            // The frame is drawn twice: first a white filled box, then the locator's frame colors
            // with the frame outline stroke on top.
            if (displayMgr.displayLocatorTextFrame()) {
                // white area
                RvUtilJava2D.drawRectangle(draw, //
                        topLeftCorner2D, //
                        textAreaWidthTopView + 2 * textAreaMarginTopView, (int) height + 2 * textAreaMarginTopView, //
                        RvAppState.DrawingStyle.FILLED, //
                        paramWhite);

                // black contour of the white area
                RvUtilJava2D.drawRectangle(draw, //
                        topLeftCorner2D, //
                        textAreaWidthTopView + 2 * textAreaMarginTopView, (int) height + 2 * textAreaMarginTopView, //
                        RvAppState.DrawingStyle.FILLED_AND_HEDGE, paramTextArea);
            }

            //////////////////////////////////////////////
            // 2/2 print text contour and text itself
            //////////////////////////////////////////////

            Color textColor = m_locator.fillcolor();
            Color outlineColor = m_locator.outlinecolor();
            float textUnitContourSize = displayMgr.displayLocatorTextUnitContourSize();
            float textContourSize = textUnitContourSize * inflation;

            FontRenderContext frc = draw.getFontRenderContext();
            TextLayout tstring = new TextLayout(textToDisplay, font, frc);
            AffineTransform tf = new AffineTransform();

            // The baseline sits at the top of the box plus margin plus text height, inside the
            // frame.
            tf.translate(topLeftCorner2D.x + textAreaMarginTopView, topLeftCorner2D.y + height + textAreaMarginTopView);
            Shape shape = tstring.getOutline(tf);
            // The contour is stroked first with round caps and joins, then the glyphs are filled
            // over it, so only the outer half of the stroke shows; a size of 0 draws no contour.
            if (textContourSize > 0) {
                draw.setColor(outlineColor);
                Stroke textOutlineStroke = new BasicStroke(textContourSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
                draw.setStroke(textOutlineStroke);
                draw.draw(shape);
            }

            draw.setColor(textColor);
            draw.fill(shape);
        }

    }


    @Override
    public void resumeGhostMode()
    {}


    @Override
    public void setInsertVertexMode(boolean val)
    {}


    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
    { return false; }


    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        // Euclidean distance to the station position, which is never negative; infinite without a
        // locator.
        if (m_locator == null) {
            return Double.POSITIVE_INFINITY;
        }
        Points.Point3d position = m_locator.position();
        return RvUtilGeom.distance(position.x, position.y, position.z, x, y, z);
    }


    @Override
    public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb)
    {
        // A point is either inside or outside: inside reports PARTIALLY, while outside, an invalid
        // box or no locator report EXCLUDED.
        if ((m_locator != null) && RvBoundingBox.isValid(bb)) {
            Points.Point3d center = m_locator.position();
            return bb.contains_raw(center.x, center.y, center.z) ? IRvRegion.IntersectState.PARTIALLY : IRvRegion.IntersectState.EXCLUDED;
        }
        return IRvRegion.IntersectState.EXCLUDED;
    }


    @Override
    public double planarDistanceToItemCoord_raw(double x, double y, double z)
    {
        if (m_locator == null) {
            return Double.POSITIVE_INFINITY;
        }
        Points.Point3d position = m_locator.position();
        // Horizontal distance that ignores y: position (0,5,0) and point (3,0,4) give 5.
        return Math.sqrt((position.x - x) * (position.x - x) + (position.z - z) * (position.z - z));
    }

    @Override
    public RvBoundingBox getBoundingBox()
    {
        if (m_locator == null) {
            return null;
        }
        // The box holds only the station position, so it has zero extent.
        RvBoundingBox BB = new RvBoundingBox();
        BB.add(m_locator.position());
        return BB;
    }


    @Override
    public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
    { 
        // The surface is computed by the helper for this station seen from eye, with a fixed
        // parameter of 0.2; null without a locator.
        return m_locator == null ? null : RvPovItemHelper.getUtilSurface(locator(), eye, 0.2 );
    }


    @Override
    public void write3D(RvWriterOBJ writer, Matrices.Mat4d matDataToCS)
    {}


    @Override
    public boolean intersects_raw(RvBoundingBox BB)
    {
        // Tests the stored item center, which setLocator set from the locator center.
        if ((m_locator != null) && RvBoundingBox.isValid(BB)) {
            return BB.contains_raw(getCenter());
        }
        return false; // sans boite englobante : conditions fausses
    }


    @Override
    public String type()
    { return "Point of view"; }


    @Override
    public String contextDependentType()
    { return type(); }


    @Override
    public int nbPoints3DHR()
    { return 0; }


    @Override
    public int nbTriangles3DHR()
    { return 0; }


    @Override
    public int nbPoints3DInShape()
    { return 0; }


    @Override
    public int nbTriangles3DInShape()
    { return 0; }


    @Override
    public int classId()
    { return classId; }


    @Override
    public RvEditMode.ActionType[] getStandardActionTypes()
    { return RvEditMode.NONE; }


    /**
     * Never selectable in any canvas, and excluded from clash detection below.
     */
    @Override
    public boolean canBeSelected(RvCanvas3D canvas)
    { return false; }


    @Override
    public boolean canBeUsedInClashDetection()
    { return false; }


    @Override
    public void calculateInnerFields()
    {
        // nothing to implement
    }


    @Override
    public void writeBinarySpecificData(WriteBinaryParameters params)
    {
        // nothing to write
    }


    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    { return true; }


    @Override
    public boolean checkIfShouldBeDisplayed(@Nullable RvPanel panel)
    {
        // pas la peine de vérifier si le locator n'existe pas
        if(m_locator == null) {
            // No locator, or a panel whose station-type list excludes this station's type, means
            // not displayed. A null panel or list skips the type filter, and the superclass
            // decides.
            return false;
        }
        // testons d'abord le STATION TYPE si on est sur une vue normal
        List<StationType> concernedTypesInThisPanel = (panel != null ? panel.getStationTypesToDisplay() : null);
        if (concernedTypesInThisPanel != null && !concernedTypesInThisPanel.contains(m_locator.getStationType())) {
            return false;
        }
        return super.checkIfShouldBeDisplayed(panel);
    }

    // =================================================================================================================
    public void renderSelfNow()
    {
        // Inner fields are recalculated, then the shape is marked obsolete, then the
        // appearance-modified event fires, so listeners see the shape already marked for rebuild.
        calculateInnerFields();
        makeShapeObsolete();
        fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, true);
    }

    // =================================================================================================================
    private static class RvSpecificShapeData
    {
        /**
         * Per shape manager state: the textured square and its quad from createShape, and the
         * transform group from the latest addGeometryToShapeManager call, which updateAppearance
         * rescales.
         */
        Shape3D m_shape;
        QuadArray m_square;
        TransformGroup m_transformGroup;

        public RvSpecificShapeData()
        {}
    }

    //==================================================================================================================
    @Override
    public boolean needOptimisationOCL()
    { return true; }

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness,
                                     boolean withTransparency, boolean colored)
    { return null; }

    @Override
    public boolean canProvideMesh()
    { return false; }

    @Override
    protected boolean canBeDrawnOnThisPovView(RvPanelPointOfView povPanel)
    {
        // After the superclass check, foreign-station display allows everything, and a missing
        // locator on either side also allows drawing; otherwise both stations must belong to the
        // same project.
        if( ! super.canBeDrawnOnThisPovView( povPanel ) ) {
            return false;
        }
        if (appState().allowForeignStationsDisplay()) { // on autorise tout si on ne se base pas entre campagnes
            return true;
        }
        if (povPanel.locator() == null
            || m_locator == null) {
            return true;
        }
        return RvProjectManager.belongToTheSameProject(povPanel.locator(), m_locator);
    }


    /**
     * <u>description</u> : Vérifie si le POV peut-être affiché en vue de dessus, comprenant tous les critères d'affichage des POV
     *
     * @param panel
     * @return
     */
    @Override
    protected boolean computeIsDrawableOnTopView(RvPanelOrtho panel)
    {
        // Needs a hooked node and a locator; stations at the node's own level are always drawn.
        RvSiteStructureNode hookedNode = panel.getHookedNode();
        if (hookedNode == null || m_locator == null) {
            return false;
        }
        RvLocator locatorAttachedToPov = m_locator;
        if (hookedNode.containsLocatorAtThisLevel(locatorAttachedToPov)) {
            return true;
        }
        // stations d'un autre projet : uniquement en mode site et si l'affichage des stations étrangères est autorisé
        if (!RvProjectManager.getCurrent().isModeSite()
            || (!appState().allowForeignStationsDisplay()
                && !appState().forceForeignStationsDisplay())
            || RvProjectManager.belongToTheSameProject(locatorAttachedToPov, hookedNode)) {
            return false;
        }

        // Foreign stations reaching this point pass each enabled compliance mode of the main
        // project (similar altitude, equally named map); with both modes off, every such station
        // is drawn.
        RvProjectAccessConfiguration projectConf = RvProjectManager.getCurrent().getMainProject().getAccessConfig();
        // compliance to altitude / mapname
        boolean isAltitudeOK = !projectConf.is_ForeignLocatorAltitudeCompliantMode() || hookedNode.locatorIsSimilarAltitude(locatorAttachedToPov);
        boolean isMapNameOK = !projectConf.is_ForeignLocatorMapNameCompliantMode() || hookedNode.locatorBelongsToEquallyNamedMap(locatorAttachedToPov);
        if (isAltitudeOK && isMapNameOK) {
            return true;
        }
        return false;

    }
    //==================================================================================================================

    /**
     * Structure to handle some basic aliases of formatting.
     */
    @Deprecated
    public static class FormatDefinition
    {
        /**
         * Unset fields hold NaN, null or -1, and the getters then return these defaults. mergeWith
         * copies only set fields, so merging layers definitions the way later parts override
         * earlier ones in parseDefinition.
         */
        static final Color DEFAULT_FILL = new Color(1f, 0.5f, 0.3f);
        static final Color DEFAULT_STROKE = new Color(0f, 0f, 0f);
        static float[] DEFAULT_PATTERN = {1f};
        static float DEFAULT_SCALE = 1;
        static float DEFAULT_LINESCALE = 1;
        static float DEFAULT_ALPHA = 1;
        static float DEFAULT_ROTATION = 0;
        static int DEFAULT_SECTIONS = 1;
        private float m_scale = Float.NaN;
        private float m_lineScale = Float.NaN;
        private float m_rotation = Float.NaN;
        private float m_alpha = Float.NaN;
        private Color m_fillColor = null;
        private Color m_strokeColor = null;
        private int m_sections = -1;
        private float[] m_pattern = null;
        /**
         * Set by a '*' size. From then on, merging another definition multiplies its scale into
         * the current one instead of replacing it.
         */
        private boolean m_scaleIsMulti;

        public FormatDefinition()
        {super();}

        public float getScale()
        {
            if (!Float.isNaN(m_scale)) {
                return m_scale;
            }
            return DEFAULT_SCALE;
        }

        public float getLineScale()
        {
            if (!Float.isNaN(m_lineScale)) {
                return m_lineScale;
            }
            return DEFAULT_LINESCALE;
        }

        public float getRotation()
        {
            if (!Float.isNaN(m_rotation)) {
                return m_rotation;
            }
            return DEFAULT_ROTATION;
        }

        public float getAlpha()
        {
            if (!Float.isNaN(m_alpha)) {
                return m_alpha;
            }
            return DEFAULT_ALPHA;
        }

        public Color getFillColor()
        {
            if (m_fillColor != null) {
                return m_fillColor;
            }
            return DEFAULT_FILL;
        }

        public boolean hasFillColor()
        {
            if (m_fillColor != null) {
                return true;
            }
            return false;
        }

        public Color getStrokeColor()
        {
            if (m_strokeColor != null) {
                return m_strokeColor;
            }
            return DEFAULT_STROKE;
        }

        public boolean hasStrokeColor()
        {
            if (m_strokeColor != null) {
                return true;
            }
            return false;
        }

        public int getSections()
        {
            // Sections count only when positive; -1 from 'clear', or 0, falls back to 1.
            if (m_sections > 0) {
                return m_sections;
            }
            return DEFAULT_SECTIONS;
        }

        public float[] getPattern()
        {
            // An empty pattern also falls back to the default single value 1.
            if (m_pattern != null && m_pattern.length > 0) {
                return m_pattern;
            }
            return DEFAULT_PATTERN;
        }

        public void clear(String[] param)
        {
            // Each property name is read with the value clear, so {"alpha"} sets alpha back to NaN
            // and getAlpha returns 1 again.
            for (String s : param) {
                String[] vals = {s, "clear"};
                read(vals);
            }
        }

        public void mergeWith(FormatDefinition def)
        {
            if (def == null) {
                return;
            }
            // Scale is merged only when the other value is positive. A multiplicative receiver
            // multiplies, so 1.2 merged with 2 gives 2.4; otherwise the value is replaced. The
            // multiplicative flag then carries over from the other definition.
            if (def.m_scale > 0) {
                m_scale = (m_scaleIsMulti ? m_scale * def.getScale() : def.m_scale);
            }
            m_scaleIsMulti |= def.m_scaleIsMulti;
            if (!Float.isNaN(def.m_lineScale)) {
                m_lineScale = def.m_lineScale;
            }
            if (!Float.isNaN(def.m_alpha)) {
                m_alpha = def.m_alpha;
            }
            if (!Float.isNaN(def.m_rotation)) {
                m_rotation = def.m_rotation;
            }
            if (def.m_fillColor != null) {
                // Colors are rebuilt from red, green and blue only, and the pattern array is
                // cloned, so the two definitions never share it.
                m_fillColor = new Color(def.m_fillColor.getRed(), def.m_fillColor.getGreen(), def.m_fillColor.getBlue());
            }
            if (def.m_strokeColor != null) {
                m_strokeColor = new Color(def.m_strokeColor.getRed(), def.m_strokeColor.getGreen(), def.m_strokeColor.getBlue());
            }
            if (def.m_sections > 0) {
                m_sections = def.m_sections;
            }
            if (def.m_pattern != null) {
                m_pattern = def.m_pattern.clone();
            }
        }

        public boolean read(String definition) throws IllegalArgumentException, NumberFormatException
        { return read(definition.split(":")); }

        /**
         * @param split description or format or selecter ...
         * @return
         * @throws IllegalArgumentException
         * @throws NumberFormatException
         */
        public boolean read(String[] split) throws IllegalArgumentException, NumberFormatException
        {
            // Requires exactly a name and a value; alpha:0.5 stores 0.5.
            if (split.length != 2) {
                throw new IllegalArgumentException("Illegal : properties must be of the form name : value, got : " + String.join(" : ", split));
            }
            String name = split[0].trim();
            String param = split[1].trim();
            switch (name)
            {
                case "clear" -> {
                    // the param is used as the name, and name as the value
                    String[] reverse = {param, name};
                    // 'clear:scale' becomes scale:clear, which stores NaN, so the default applies
                    // again.
                    return read(reverse);
                }
                case "size", "scale" -> {
                    // a leading '*' multiplies the current scale
                    if (param.charAt(0) == '*') {
                        // Needs a non-empty value. *1.2 on a fresh definition gives 1 × 1.2 = 1.2
                        // and marks the scale as multiplicative.
                        m_scaleIsMulti = true;
                        m_scale = getScale() * getFloat(param.substring(1));
                    }
                    else {
                        m_scale = getFloat(param);
                    }
                    return true;
                }
                case "fill", "fill-color" -> {
                    m_fillColor = RvUtilParsing.parseColor(param);
                    return true;
                }

                case "line-scale", "line-size" -> {
                    m_lineScale = getFloat(param);
                    return true;
                }
                case "line-color" -> {
                    m_strokeColor = RvUtilParsing.parseColor(param);
                    return true;
                }

                case "rotate", "rot", "rotation", "angle" -> { // EN DEGRES
                    m_rotation = getFloat(param);
                    // Degrees become radians, so 90 gives about 1.571; clear leaves NaN.
                    if (!Float.isNaN(m_rotation)) {
                        m_rotation *= (float) (Math.PI / 180);
                    }
                    return true;
                }

                case "alpha" -> {
                    // transparence
                    m_alpha = getFloat(param);
                    // Values outside 0 to 1 are discarded as unset, so alpha:1.5 ends up fully
                    // opaque through the default.
                    if (m_alpha < 0 || m_alpha > 1) {
                        m_alpha = Float.NaN;
                    }
                    return true;
                }
                case "sections" -> {
                    m_sections = getInt(param);
                    return true;
                }

                case "pattern" -> {
                    m_pattern = readPattern(param);
                    return true;
                }
                default -> throw new IllegalArgumentException("Illegal : unknown property : " + name);
            }
        }
    }
    // -----------------------------------------------------------------------------------------------------------------

    private static float[] readPattern(String param) throws IllegalArgumentException, NumberFormatException
    {
        // clear returns null, which getPattern treats as the default. Values split on spaces, or
        // on commas when there is only one token, and commas left inside a token become decimal
        // points: '1 0,5' gives {1, 0.5}, but '1,5' gives {1, 5}. More than 32 values throw.
        if (param.equals("clear")) {
            return null;
        }
        String[] split = param.trim().split(" "); // values separated by spaces, or by commas
        if (split.length == 1) {
            split = param.trim().split(",");
        }

        if (split.length > 32) {
            throw new IllegalArgumentException("this pattern is too long ! : " + param);
        }
        float[] ret = new float[split.length];
        for (int i = 0; i < split.length; i++) {
            ret[i] = Float.parseFloat(split[i].replaceAll(",", "."));
        }
        return ret;
    }
    // -----------------------------------------------------------------------------------------------------------------

    private static int getInt(String param) throws NumberFormatException
    {
        // clear maps to -1, which getSections reads as unset.
        if (param.equals("clear")) {
            return -1;
        }
        return Integer.parseInt(param);
    }
    // -----------------------------------------------------------------------------------------------------------------

    private static float getFloat(String param) throws NumberFormatException
    {
        // clear maps to NaN; a comma decimal separator is accepted, so '1,5' gives 1.5.
        if (param.equals("clear")) {
            return Float.NaN;
        }
        return Float.parseFloat(param.replace(",", "."));
    }

}
