package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Shape3D;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.appearance.RvBasicAppearanceManager;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

/**
 * point annotation
 *
 */
public class RvPointItem extends RvPointBaseItem {
    /* ************************************************************************************************ */
    /* BEGIN - ATTRIBUTES ******************************************************************************* */
    /**
     * the classId for this class
     */
    public final static int classId = 3201;

    private final static int NB_LOCAL_FIELDS = 3;

    /**
     * the number of clicks needed to create the item
     */
    protected final static int nbClicksNeededForCreation = 1;

    /**
     * number of clicks which have been done so far
     */
    protected int m_nbClicks = 0;
    /* END -   ATTRIBUTES ******************************************************************************* */
    /* ************************************************************************************************ */
    public enum PointProperty implements IProperty {
        /**
         * @deprecated
         */
        @Deprecated
        CENTER(TypeField.POSITION3);
        private TypeField m_typeField;
        PointProperty(TypeField typeField)
        {m_typeField = typeField;}

        @Override
        public TypeField getTypeField()
        {return m_typeField;}
    }
    /* BEGIN - CONSTRUCTOR ****************************************************************************** */
    public RvPointItem() {
        super();
    }

    public RvPointItem(RvAppState appState, RvProject relatedProject) {
        super(appState, relatedProject);
        // sans groupe par défaut
        setItemGroupId_insideCurrentProject(0L, false);
        // les points peuvent être rendus en mode 3D avec une forme simplifiée.
        setPointLike(true);
        // The item takes part in picking.
        setPickingContributor(true,false);
    }

    @Override
    public void setProject(RvAppState appState, RvProject project) {
        super.setProject(appState, project);
        // sans groupe par défaut
        setItemGroupId_insideCurrentProject(0L, false);
        // les points peuvent être rendus en mode 3D avec une forme simplifiée.
        setPointLike(true);
        setPickingContributor(true,false);
    }

    /* END -   CONSTRUCTOR ****************************************************************************** */

    /**
     *
     * @return the configured default annotation size, used when the item is drawn as a point
     */
    @Override
    public double radiusWhenPointLike() {
        // This unboxing cast throws if the configuration item is missing or is not a Double.
        return (Double) appState().configurationManager()
                .getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
    }

    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
        boolean bFonctionExists = true;
        // Each early return reports true, meaning the function exists for this item, even when
        // nothing was updated.
        if (mgrShapeBG == null)
            return bFonctionExists;
        RvConfigurationManager mgr = (RvConfigurationManager) mgrShapeBG.getAdditionalData();
        if (mgr == null)
            return bFonctionExists;
        Shape3D shp = (Shape3D) mgr.getConfigurationItem("SQUARE SHAPE");
        if (shp == null)
            return bFonctionExists;
        // on applique une nouvelle apparence sur la forme dédiée à l'apparence
        boolean isSelected = belongsToCurrentSelection();
        boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
        String appKey = "POINT ICON";
        // The key chosen here must match the one chosen in createAndFillShapeManager, or the
        // appearance changes after the first update.
        if (isSelected) {
            appKey = appKey + " SELECTED";
        } else if (isHovered) {
            appKey += " HOVERED";
        } else {
            appKey += " UNSELECTED";
        }
        Canvas3D canvas = mgrShapeBG.canvas;
        Appearance app = RvBasicAppearanceManager.getAppearance(appKey, canvas);
        // A failure to set the appearance is logged at debug level and otherwise ignored.
        try {
            shp.setAppearance(app);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return bFonctionExists;
    }

    /**
     * Updates the ShapeManager used for the creation in order to make it
     * match to the current structure of the item.
     *
     * @param mgrShapeBG      : the shape manager to be updated
     * @param updatePartsMask : the mask indicating which parts of the graph must be updated
     * @return true if success of the update
     */
    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int updatePartsMask) {
        return false;
    }

    /**
     * The first time the shape is drawn, create the associated shapemanager and
     * update it to display the item. Note that an item may have several shapemanagers (one per canvas
     * in which it is drawn)
     *
     * @param canvas           the canvas on which the shape manager has to appear
     * @param referenceElement an optional reference data
     * @return the created shape manager
     */
    @Override
    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
        RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
        BranchGroup bg = mgrShapeBG.itemBranchGroup;

        // An invalid item still gets the base shape manager, but no billboard is added to it.
        if (!m_isValid)
            return mgrShapeBG;

        boolean isSelected = belongsToCurrentSelection();
        boolean isHovered = isHoveredOrBelongsToHoveredAssembly();

        String appKey = "POINT ICON";
        // Selection takes precedence over hover, so a selected and hovered item uses the "
        // SELECTED" appearance; this must stay consistent with updateAppearance.
        if (isSelected) {
            appKey = appKey + " SELECTED";
        } else if (isHovered) {
            appKey += " HOVERED";
        } else {
            appKey += " UNSELECTED";
        }

        Appearance appearance = RvBasicAppearanceManager.getAppearance(appKey, canvas);
        double defaultSize = (Double) appState().configurationManager()
                .getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
        double scaleFactor = 1.0;
        // Orthographic panels take both the scale factor and the size from their display manager,
        // replacing the configured default; other panels keep scale 1.0 and the configured size.
        if (mgrShapeBG.canvas.panel() instanceof RvPanelOrtho) {
            RvPanelOrtho panelOrtho = (RvPanelOrtho) mgrShapeBG.canvas.panel();
            RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
            if (displayMgr != null) {
                scaleFactor = displayMgr.displayAnnotationScaleFactor();
                defaultSize = displayMgr.getItemPointDisplaySize();
            } else {
                Rvlog.logger.debug("C pas un peu chelou que panelOrtho.getDisplayManager() soit null ?");
            }
        }
        // The billboard is square, using defaultSize for both dimensions, which matches the 4
        // points and 2 triangles reported by the count methods.
        addBilboardShape(canvas, null, scaleFactor, defaultSize, defaultSize, appearance, mgrShapeBG);
        return mgrShapeBG;
    }

    // ************************* BEGIN DESERIALISATION ***************************************

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {

        setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());
        Points.Point3d position = new Points.Point3d();

        // par défaut, le point est déclaré dans les coordonnées de son caisson source
        boolean bInProjectNativeSystem = false;

        // Lines are applied in order, so "COORD NATIVE" must come before "VERTEX" to take effect,
        // and the locator name must also precede "VERTEX"; a "VERTEX" seen first is read relative
        // to the locator named so far.
        for (final String sLine : lines) {
            String[] tmpSplit = sLine.split("::");
            String tag = tmpSplit[0];
            String dataStr;
            // A line with no "::" or with more than one "::" yields an empty data string, so
            // "a::b::c" is treated as having no data.
            if (tmpSplit.length == 2) {
                dataStr = tmpSplit[1];
            } else {
                dataStr = "";
            }
            switch (tag) {
                case "VERTEX LOCATOR NAME":
                case "VERTEX ATTACHED LOCATOR":
                    m_srcLocatorName = dataStr.trim();
                    break;
                case "COORD NATIVE": // la position est mesurée dans les coordonnées natives du projet
                    // Only the exact value "1" after trimming selects project-native coordinates;
                    // any other value, or a missing tag, keeps the source-locator interpretation.
                    bInProjectNativeSystem = "1".equals(dataStr.trim());
                    break;
                case "VERTEX":
                    // les coordonnées sont relevées dans les coordonnées moteur du caisson.
                    // Si le point est situé dans les coordonnées de projet, on n'a pas besoin de fournir son caisson
                    RvLocator locator = (bInProjectNativeSystem ? null : siteStructure.getLocator(m_srcLocatorName));
                    position = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
                    setCenter_raw(position, false);
                    break;
                default:
                    break;
            }
        }
        calculateInnerFields();
        setFullyCreated(true);
    }

    // ************************* END DESERIALISATION ***************************************

    // ****************** BEGIN SERIALISATION ************************************************

    /**
     * @return a list of Strings describing all local attributes of the object
     */
    @Override
    public List<String> getMyInnerDescription() {
        List<String> lines = new ArrayList<>();
        // An invalid item serialises to an empty list, not to a partial description.
        if (!m_isValid)
            return lines;
        // on déclare que la position est donnée dans les coordonnées natives du projet.
        // Si la balise n'est pas définie, les coordonnées sont lues dans celles du caisson source.
        lines.add("COORD NATIVE:: 1");
        lines.add("VERTEX ATTACHED LOCATOR:: " + m_srcLocatorName);

        Points.Point3f P = getCenter();
        // A null center omits the "VERTEX" line, so the item reads back with a default-constructed
        // position.
        if (P != null) {
            // les coordonnées sont exportées dans les coordonnées natives du projet
            lines.add("VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));
        }
        return lines;
    }

    // ****************** END SERIALISATION ************************************************

    @Override
    public void resumeGhostMode() {

    }

    @Override
    public void incrementNbClicks() {
        m_nbClicks++;
    }

    // ****************** BEGIN CREATION AND MODIFICATION ************************************************

    /**
     * Updates the structure of the ite,
     * called when all modifications have been finalized.
     *
     * @param stageKey          : the key indicating the current stage
     * @param editContextManager:  the edit state (anchor points , etc.)
     * @return true if this action terminates the updating for this item, meaning
     * that the item is now ready to be used.
     */
    @Override
    public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bIsNowFullyCreatedByThisAction = false;

        // Creation finishes only on exactly the first click, matching nbClicksNeededForCreation;
        // any other click count returns false.
        if (m_nbClicks == 1)
            bIsNowFullyCreatedByThisAction = true;

        return bIsNowFullyCreatedByThisAction;    }

    /**
     * Called when all the anchor points of a vertex
     * must be set to the same point in the coordinates system
     * given by clickedPoint.
     * <p>
     * Modifies the item's inner fields so that the point can
     * be created.
     *
     * @param editContextManager         : the edition data
     * @param srcCanvas
     * @param me
     * @param mousePosPivotX
     * @param mousePosPivotY
     * @param clickedPoint               : a point in common coordinates system
     * @param bIsAPointOfTheCloud        : true if the point is a point from the point cloud.
     * @param locator
     * @return true if the creation did succeed and terminated
     */
    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        // The clicked point arrives in the common system and is converted to project data
        // coordinates before it is stored as the center.
        Points.Point3d pt = IRvProject.common2Data(clickedPoint, getRelatedProject());
        setValue(RvDEItem.ItemProperty.CENTER, pt , false);
        calculateInnerFields();
        return true;    }

    /**
     * called when all vertex points must be set to the same point,
     * located on the clicked point. Modifies the item's inner fields so that
     * the modifications are included in the item. The necessary of the modification must have been
     * checked before.
     *
     * @param editContextManager         : the edition data
     * @param srcCanvas
     * @param me
     * @param mousePosPivotX
     * @param mousePosPivotY
     * @param clickedPoint               : a point in common coordinates system
     * @param bIsAPointOfTheCloud        : true if the clicked point belongs to a point cloud.
     * @param locator
     * @return true if the modification was applied
     */
    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        int selInd = selectedVertexIndex();
        // si pas de vertex sélectionné -> pas de modification
        if (selInd == -1)
            return false;
        if (!m_isValid)
            return false;

        Points.Point3d pt = IRvProject.common2Data(clickedPoint, getRelatedProject());
        // Unlike creation, this does not call calculateInnerFields, so the bounding boxes keep
        // their previous values until it is called elsewhere.
        setValue(RvDEItem.ItemProperty.CENTER, pt , false);

        return true;
    }

    /* ****************************************************************************************************************** */

    /**
     * Write the object in a OBJ format
     *
     * @param writer
     * @param matDataToCS the matrix transforming the native point3Ds into OBJ point3Ds
     */
    @Override
    public void write3D(RvWriterOBJ writer, Matrices.Mat4d matDataToCS) {
    }
    /* END -   CREATION AND MODIFICATION ************************************************ */
    /* ************************************************************************************************************ */

    @Override
    public String type() {
        return "Point";
    }

    @Override
    public String contextDependentType() {
        return type();
    }

    /* BEGIN - PRESENTATION ****************************************************************************** */
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
        if (!m_isValid)
            return;
        if (isSelected()) {
            // on trace une coordonnées en bas à gauche de l'écran
            Points.Point3d positionInCommonSys = IRvProject.data2Common(this.getCenter(), getRelatedProject());
            // si l'item est vu en axioView d'un caisson, on affiche le centre
            RvPov pov = canvas.getPointOfView();
            if (pov != null && pov.usedLocator() != null) {
                String locatorName = pov.usedLocator().name();
                // si le point est saisi dans un caisson, on affiche son cercle en vue moteur
                if (locatorName.equals(m_srcLocatorName)) {
                    RvUtilJava2D.drawCircleVertex(positionInCommonSys, 8, canvas,
                            draw, Color.ORANGE, null, true, false, null);
                }
            }
            RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
            RvUtilJava2D.drawCoordinatesInfo(positionInCommonSys, null,
                    selectionManager.getCopyCurrentCoordinateSystem(),
                    paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
        }
        super.drawOverlay(canvas, draw);    }

    /**
     * Updates the eventual inner fields (except the fields defining the shape).
     * This method is called when the structure of the item has been updated
     * or modified.
     */
    @Override
    public void calculateInnerFields() {
        if (!m_isValid)
            return;

        // le point créé doit prendre en compte la matrice d'activation
        setTransformationMatrix_DUM(getTransformationMatrixByRef());

        // la boite interne est définie autour du point local,
        // la boite globale autour du centre
        m_innerBB = new RvBoundingBox();
        m_BB = new RvBoundingBox();
        // The inner box holds only the local origin and the global box holds only the center, so
        // both are degenerate single-point boxes.
        m_innerBB.add(0.0, 0.0, 0.0);
        m_BB.add(getCenter());

        // This runs after the boxes are rebuilt, so the octree link sees the new global box.
        updateModelOctreeLink();
    }

    /* ************************************************************************************************ */
    /* BEGIN - ACCESSORS ******************************************************************************** */

    /**
     * *
     * @return the number of points in the HR shape
     */
    @Override
    public int nbPoints3DHR() {
        return 4;
    }

    /**
     * *
     * @return the number of triangles in the item
     */
    @Override
    public int nbTriangles3DHR() {
        return 2;
    }

    // ******************* BEGIN 2D PRESENTATION ******************************
    /**
     * *
     * @return the number of points in the LR shapes
     */
    @Override
    public int nbPoints3DInShape() {
        return 4;
    }

    /**
     * *
     * @return the number of triangles in the item
     */
    @Override
    public int nbTriangles3DInShape() {
        return 2;
    }

    // ******************* END 2D PRESENTATION ******************************
    @Override
    public int classId() {
        return classId;
    }

    @Override
    public Map<IProperty, String> getHeadersCSV() {
        Map<IProperty, String> vHeaders = super.getHeadersCSV();
        vHeaders.put(RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.PtX"));
        vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.PtY"));
        vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.PtZ"));
        return vHeaders;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings()
    {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();
        addCenterToLineCSV(vValues);
        return vValues;
    }

    /**
     * @return the translation manipulator actions
     */
    @Override
    public RvEditMode.ActionType[] getStandardActionTypes() {
        return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
    }

    /**
     * @return the fixed manipulator size of point annotations
     */
    @Override
    public float getManipulatorSize() {
        // Point annotations use a fixed manipulator size of 1 whatever their scale.
        return 1f;
    }
    /* END -   ACCESSORS ******************************************************************************** */
    /* ************************************************************************************************ */

    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
    {
        String formatVersion = params.getVersionIdSanitized();
        DataOutputStream dataOut = params.getDataOut();
        // The light format stores only the coordinates, with no locator name, and the reader reads
        // no name for it either; changing one side without the other shifts every following field.
        if (params.getFormat().equals("light")) {
            try {
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, dataOut);
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        } else {
            RvLocator locator = null;
            try {
                // si le point est géoréférencé :
                // srcLocatorName est une chaine vide -> on écrit une chaine vide
                // si le point est rattaché à un caisson, on écrit le nom du caisson
                dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
                // seules les versions v1.0 à v1.2 écrivent les coordonnées dans le caisson source
                switch (formatVersion) {
                    case "v1.0":
                    case "v1.1":
                    case "v1.2":
                        RvSiteStructure siteStructure = getRelatedSiteStructure();
                        locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;
                        break;
                }
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), locator, dataOut);
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    {
        // A null version is read as the oldest format, and the value is trimmed and lower-cased so
        // that "V1.0" and " v1.0 " both match the "v1.0" cases below; versionId itself is still
        // passed raw to the coordinate reader.
        String formatVersion = (versionId != null) ? versionId : "V1.0";
        formatVersion = formatVersion.trim().toLowerCase();

        Points.Point3f position = new Points.Point3f();
        RvLocator locator = null;
        boolean bOk = false;
        RvSiteStructure siteStructure = (getRelatedProject() != null) ? getRelatedProject().getRelatedSiteStructure() : null;

        if ((format != null) && (format.equals("light"))) {
            // format light : pas d'information sur le caisson source du point
            try {
                RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
                bOk = true;
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        } else {
            // format complet : on lit aussi le nom du caisson source du point
            try {
                String locname = dis.readUTF();
                // seules les versions v1.0 à v1.2 lisent les coordonnées dans le caisson source
                switch (formatVersion) {
                    case "v1.0":
                    case "v1.1":
                    case "v1.2":
                        locator = (siteStructure != null) ? siteStructure.getLocator(locname) : null;
                        break;
                }
                RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, position);
                bOk = true;
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }

        // On any read failure the item keeps its previous position and is not marked fully
        // created; the exception is only logged at debug level and false is returned.
        if (bOk) {
            // The locator passed here is the one used for reading, so it is null for the light
            // format and for versions after v1.2.
            setPosition_raw(new Points.Point3d(position), locator, false);
            calculateInnerFields();
            setFullyCreated(true);
        }
        return bOk;
    }
}
