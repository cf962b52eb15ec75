package app.deitem;
import algo.primitives.RvAlgoSegment;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import util.RvMutable;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.config.RvConfiguration;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

/**
 * Class implementing all common methods and attributes for the items: among other thinks some useful overlays methods to manage colors, labels...
 *
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable,
        IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent,
        IRvPopupProvider, IRvOctreeComponent {

    /**
     * <code>true</code> to display current visible pivots positions on
     * overlays.
     */
    public static boolean displayPivots = true;

    /**
     * Sorts a multi-line description into display, pivot and item-specific lines. All three lists
     * are cleared first, so they hold only this description's lines. The tag is the trimmed text
     * before the first "::". Pivot tags always go to pivotInfo. While a GEOMDESCRIPTION block is
     * open, the display tags are added to none of the lists.
     */
    protected final void dispatchInfo(String description, @NotNull List<String> displayInfo,
                                      @NotNull List<String> pivotInfo, @NotNull List<String> specificFieldsInfo) {
        displayInfo.clear();
        pivotInfo.clear();
        specificFieldsInfo.clear();
        String[] lines = description.split("\n");
        boolean bInsideOverlayCommentHandlerDescription = false;
        boolean bInsideGeomDescription = false;
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            final String tag = tmpSplit[0].trim();
            switch (tag) {
                case "OVERLAY_COMMENT_HANDLER":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                        bInsideOverlayCommentHandlerDescription = true;
                    }
                    break;
                case "OVERLAY_COMMENT_HANDLER_END":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                        bInsideOverlayCommentHandlerDescription = false;
                    }
                    break;
                case "GEOMDESCRIPTION":
                    specificFieldsInfo.add(line);
                    bInsideGeomDescription = true;
                    break;
                case "GEOMDESCRIPTION_END":
                    specificFieldsInfo.add(line);
                    bInsideGeomDescription = false;
                    break;
                case "PIVOT":
                    pivotInfo.add(line);
                    break;
                case "PIV_STRUCT_PUBLIC":
                case "PIV_DEF_PUBLIC":
                    pivotInfo.add(line);
                    break;
                case "TRANSPARENCY":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                case "COLOR":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                case "DISPLAY_OVERLAY_COMMENTS":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                case "DISPLAY_OVERLAY_NAME":
                    if (!bInsideGeomDescription) {
                        displayInfo.add(line);
                    }
                    break;
                default:
                    // Untagged lines belong to an open overlay-comment block. Otherwise they go to
                    // the specific fields, and this includes lines inside a GEOMDESCRIPTION block.
                    if (bInsideOverlayCommentHandlerDescription) {
                        displayInfo.add(line);
                    }
                    else {
                        specificFieldsInfo.add(line);
                    }
            }
        }
    }

    /**
     * Unlike dispatchInfo, the tag is not trimmed here, so a line with leading spaces falls to the
     * default and is ignored. dataStr is empty unless the line contains exactly one "::". An empty
     * value then makes Integer.parseInt throw NumberFormatException.
     */
    private final void instantiatePivotInfoWithThisDescription(List<String> lines) {
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
            switch (tag) {
                case "PIVOT":
                    addLocalUserDefinedPivot_DUM(RvPivot.fromString(dataStr.trim()));
                    break;
                case "PIV_DEF_PUBLIC":
                    // Only the value 1 makes the default pivot public. Any other integer makes it
                    // not public.
                    setDefaultPivotPublic(Integer.parseInt(dataStr.trim()) == 1);
                    break;
                case "PIV_STRUCT_PUBLIC": {
                    // The indices are separated by spaces. For example, "0 2" flags pivots 0 and 2
                    // as structure pivots.
                    final String[] indicesStr = dataStr.trim().split(" ");
                    if (indicesStr != null && indicesStr.length > 0) {
                        for (String indexStr : indicesStr) {
                            final int pivotInd = Integer.parseInt(indexStr.trim());
                            setStructurePivotFlag(pivotInd, true);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Every tag ends its case with continue, so only untagged lines reach the block collection
     * below. Tags are matched untrimmed, as in the pivot parser.
     */
    private final void instantiateDisplayInfoWithThisDescription(List<String> lines) {
        String overlayCommentHandlerDescription = "";
        List<String> geomDescription = new ArrayList<>();
        boolean bInsideOverlayCommentHandlerDescription = false;
        boolean bInsideGeomDescription = false;
        for (String line : lines) {
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
            switch (tag) {
                case "TRANSPARENCY": {
                    setTransparency(Float.parseFloat(dataStr.trim()), false);
                    continue;
                }
                case "COLOR": {
                    // Expects "r g b" with integer values, for example "255 128 0". java.awt.Color
                    // throws IllegalArgumentException for any component outside 0-255.
                    String[] strSplit = dataStr.trim().split(" ");
                    int r = Integer.parseInt(strSplit[0].trim());
                    int g = Integer.parseInt(strSplit[1].trim());
                    int b = Integer.parseInt(strSplit[2].trim());
                    m_overrideColor = new Color(r, g, b);
                    continue;
                }
                case "OVERLAY_COMMENT_HANDLER": {
                    if (!bInsideGeomDescription) bInsideOverlayCommentHandlerDescription = true;
                    continue;
                }
                case "OVERLAY_COMMENT_HANDLER_END": {
                    if (!bInsideGeomDescription) bInsideOverlayCommentHandlerDescription = false;
                    continue;
                }
                case "DISPLAY_OVERLAY_COMMENTS": {
                    if (Integer.parseInt(dataStr.trim()) == 1)
                        setDisplayOverlayComments(true, false, false);
                    else
                        setDisplayOverlayComments(false, false, false);
                    continue;
                }
                case "DISPLAY_OVERLAY_NAME": {
                    if (Integer.parseInt(dataStr.trim()) == 1)
                        setDisplayOverlayName(true, false, false);
                    else
                        setDisplayOverlayName(false, false, false);
                    continue;
                }
                case "GEOMDESCRIPTION": {
                    bInsideGeomDescription = true;
                    continue;
                }
                case "GEOMDESCRIPTION_END": {
                    bInsideGeomDescription = false;
                    continue;
                }
                default: {
                }
            }
            // Only untagged lines reach here: collect them into the current block
            if (bInsideOverlayCommentHandlerDescription) {
                // Each line is prefixed with a newline, so the lines "a" and "b" give "\na\nb".
                // The result starts with a newline whenever the block is non-empty.
                overlayCommentHandlerDescription += "\n" + line;
            }
            else if (bInsideGeomDescription) {
                geomDescription.add(line);
            }
        }
        // Called even when no overlay-comment block was found, in which case it receives an empty
        // string.
        instantiateOverlayCommentHandlerWithThisDescription(overlayCommentHandlerDescription);
    }

    public abstract void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure site);

    public void exportAsCSV(BufferedWriter writerCSV, Map<IProperty, String> vHeader)
            throws IOException {

        // Writes nothing when there is no header. No line delimiter is added here after the row.
        if (RvUtil.isNullOrEmpty(vHeader)) {
            return;
        }

        String sRow = exportToLineCSV();
        writerCSV.write(sRow);
    }

    public boolean canExportAsTXT() {
        return false;
    }

    public void exportItemTXT(BufferedWriter writerTXT) throws IOException {
        exportHeaderTXT(writerTXT);
        exportBodyTXT(writerTXT);
        exportFooterTXT(writerTXT);
    }

    public void exportHeaderTXT(BufferedWriter writerTXT) throws IOException {
        writerTXT.write("#" + getPath(true) + "\n");
    }

    public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
        // Newlines are flattened so the notes stay on a single "$NOTES=" line. The line is omitted
        // when there are no notes.
        String sNotes = comments().replace("\n", " ");
        if (!sNotes.isEmpty()) {
            writerTXT.write("$NOTES=" + sNotes + "\n");
        }
    }

    /**
     * A Consumer cannot throw the checked IOException, so the first write failure is stored here
     * and rethrown, wrapped, once the stream has finished. Each property is written as "$" + key +
     * KEY_EQUALS + value, and a null value is written as "NULL".
     */
    public void exportFooterTXT(BufferedWriter writerTXT) throws IOException {
        final RvMutable.Boolean bOk = new RvMutable.Boolean(true);
        final IOException[] exceptionFoundInConsumer = new IOException[1];
        exceptionFoundInConsumer[0] = null;
        Consumer<RvCustomProperty> whatToDo = prop -> {
            // After the first failed write, the remaining properties are skipped rather than
            // attempting further writes.
            if (!bOk.get()) return;

            final String sKey = prop.getKey();

            Object value = prop.getValue(this);
            String sValue = value == null ? "NULL" : value.toString();
            try {
                writerTXT.write("$" + sKey + RvConfiguration.KEY_EQUALS + sValue + RvConfiguration.DELIM_LINE);
            }
            catch (IOException e) {
                bOk.set(false);
                exceptionFoundInConsumer[0] = e;
            }
        };

        Stream<RvCustomProperty> stream = RvCustomProperty.streamAttributes();
        stream.forEach(whatToDo);
        if (!bOk.get()) {
            throw new IOException(exceptionFoundInConsumer[0]);
        }
        // A final delimiter line closes the item's block.
        writerTXT.write(RvConfiguration.DELIM_LINE);
    }

    public boolean canExportAsCirce() {
        return false;
    }

    /**
     * Shares the TXT header and footer. Only the body differs, and the base body writes nothing.
     */
    public void exportItemCirce(BufferedWriter writerCirce) throws IOException {
        exportHeaderTXT(writerCirce);
        exportBodyCirce(writerCirce);
        exportFooterTXT(writerCirce);
    }

    protected void exportBodyCirce(BufferedWriter writerCirce) throws IOException {
    }

    //// HEADERS CSV ////
    protected final static Map<IProperty, String> FIELD_NAMES;

    @Override
    public Map<IProperty, String> getHeadersCSV() {
        // The copy into a LinkedHashMap keeps the column order and leaves the shared FIELD_NAMES
        // map unchanged. Custom attribute columns are appended after the fixed ones.
        Map<IProperty, String> vValues = new LinkedHashMap<>(FIELD_NAMES);

        return getCustomHeadersCSV(vValues);
    }

    protected Map<IProperty, String> getCustomHeadersCSV(Map<IProperty, String> vValues) {
        RvCustomProperty.streamAttributes()
                .forEach(prop -> vValues.put(prop, prop.getNameScriptable()));

        return vValues;
    }

    //// VALUES CSV ////
    private void addAttributesToMapString(Map<IProperty, String> mValues) {
        RvCustomProperty.streamAttributes()
                .forEach(prop -> mValues.put(prop, prop.getValue(this).toString()));
    }

    /**
     * Center coordinates are converted into the current coordinate system. An item without a
     * center adds no center columns.
     */
    protected void addCenterToLineCSV(Map<IProperty, String> vValues) {
        Points.Point3f pMotor = getCenter();
        if (pMotor == null) {
            return;
        }
        Points.Point3d ptReal = IRvProject.fromProjectDataToDestReal(pMotor.toPoint3d(), this.getRelatedProject(),
                RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());

        RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, ptReal.xd(), vValues);
        RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, ptReal.yd(), vValues);
        RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, ptReal.zd(), vValues);
    }

    protected void addPropertyToLineCSV(IProperty prop, Map<IProperty, String> vValues) {
        RvUtilFormat.addStringMapExport(prop, getValue(prop), vValues);
    }

    //// DATA CSV ////
    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        // first columns
        Map<IProperty, String> mFields = getValuesAsMapStrings(RvDEBase.BaseProperty.NAME,
                ItemProperty.NAME_STATION,
                ItemProperty.GROUP_PATH);

        // matrices columns
        getMapStringMatrix(this, mFields);

        // last columns
        insertValuesAsMapStrings(mFields,
                RvDEBase.BaseProperty.COMMENT,
                RvDEElement.ElementProperty.HYPERLINK,
                RvDEElement.ElementProperty.COLOR
        );

        // Custom attribute values are added last, so they line up with the header order produced
        // by getCustomHeadersCSV.
        addAttributesToMapString(mFields);

        return mFields;
    }

    private static void getMapStringMatrix(RvDEItem item, Map<IProperty, String> mFields) {
        IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

        RvProject projItem = item.getRelatedProject();
        Matrices.Mat4d matDataToCommon = projItem != null ? projItem.getMatDataToCommon(false) : null;
        Matrices.Mat4d mtxCommonToInnerCS = csDest != null ? csDest.getCommonToInner() : null;

        // Chains item-local to data, data to common, and common to the active coordinate system.
        // The combined result is then converted from motor to real units.
        Matrices.Mat4d mtxInnerToActiveCS = RvMatrixTransformation.prod(
                mtxCommonToInnerCS,
                matDataToCommon,
                item.getTransformationMatrix());

        Matrices.Mat4d mtxInnerMotorToActiveCSReal = RvTransformations.motorInOutToRealInOut(mtxInnerToActiveCS);

        // Falls back to identity so that the matrix columns are always filled, even when the
        // conversion yields null.
        if (mtxInnerMotorToActiveCSReal == null) {
            mtxInnerMotorToActiveCSReal = RvMatrixTransformation.getIdentity4d();
        }

        // The translation column (m03, m13, m23) comes first, followed by the 3x3 rotation part
        // one matrix column at a time.
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX03, mtxInnerMotorToActiveCSReal.m03, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX13, mtxInnerMotorToActiveCSReal.m13, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX23, mtxInnerMotorToActiveCSReal.m23, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX00, mtxInnerMotorToActiveCSReal.m00, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX10, mtxInnerMotorToActiveCSReal.m10, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX20, mtxInnerMotorToActiveCSReal.m20, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX01, mtxInnerMotorToActiveCSReal.m01, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX11, mtxInnerMotorToActiveCSReal.m11, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX21, mtxInnerMotorToActiveCSReal.m21, mFields);

        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX02, mtxInnerMotorToActiveCSReal.m02, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX12, mtxInnerMotorToActiveCSReal.m12, mFields);
        RvUtilFormat.addStringMapExport(ItemProperty.MATRIX22, mtxInnerMotorToActiveCSReal.m22, mFields);

        // The rotation text is computed from a float copy of the same matrix.
        RvUtilFormat.addStringMapExport(ItemProperty.ROTATION,
                RvTransformations.getRotationAsString(new Matrices.Mat4f(mtxInnerMotorToActiveCSReal), false),
                mFields);
    }

    // TXT
    public RvTranslation[] getExportFileHeaderTXT() {
        return new RvTranslation[] {};
    }

// For OBJECTS POV VIEW

    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
        // Pivots are drawn before the base overlay, so the comment overlay is painted on top of
        // them.
        if (displayPivots) {
            drawPivotsOverlay(canvas, draw);
        }

        drawBaseOverlay(canvas, draw);
    }

    public void drawPivotsOverlay(@NotNull RvCanvas3D canvas, @NotNull Graphics2D draw) {
        if (!hasPivots() || nbPivots() == 0) return;

        // Pivots are drawn only for a selected, valid item and are hidden while the mouse is being
        // dragged. The pivot at selectedPivotIndex() is drawn as selected.
        if (isSelected() && isValid() && !RvEditContextManager.getCurrent().mouseIsDragged) {
            for (int pivotInd = 0; pivotInd < nbPivots(); pivotInd++) {
                RvPivot pivot = getPivot(pivotInd);

                pivot.drawOverlay(draw, canvas, this, getRelatedProject(), selectedPivotIndex() == pivotInd);
            }
        }
    }

    public void drawBaseOverlay(RvCanvas3D canvas, Graphics2D draw) {
        if (overlayCommentHandler() != null) {
            overlayCommentHandler().drawOverlay(canvas, draw);
        }
    }

    @Override
    public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas) {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().selectOverlay(pixelPosX, pixelPosY, canvas) : false;
    }

    @Override
    public int nbVerticesOverlay() {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().nbVerticesOverlay() : 0;
    }

    @Override
    public Points.Point2i vertexOverlay(int i, RvCanvas3D canvas) {
        return overlayCommentHandler() != null ?
                overlayCommentHandler().vertexOverlay(i, canvas) : null;
    }

    /**
     * For example, index 1003 selects pivot 3. Lower indices are forwarded to the overlay comment
     * handler and are ignored when there is none.
     */
    @Override
    public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas) {
        // indices from 1000 upward address pivots
        if (i >= 1000) {
            setSelectedPivotIndex(i - 1000, true);
        }
        else if (overlayCommentHandler() != null) {
            overlayCommentHandler().setSelectedVertexOverlayIndex_DUM(i, canvas);
        }
    }

    @Override
    public int selectedVertexOverlayIndex(Canvas3D canvas) {
        // -1 means no selected vertex, which is also the result when there is no overlay handler.
        return overlayCommentHandler() != null ?
                overlayCommentHandler().selectedVertexOverlayIndex(canvas) : -1;
    }

    public abstract int nbPoints3DHR();

    public abstract int nbTriangles3DHR();

    public abstract int nbPoints3DInShape();

    public abstract int nbTriangles3DInShape();

    public void synchronizeParametersWithAppState(boolean bUpdateAppearance) {
        // nothing to synchronize by default
    }

    @Nullable
    protected Color m_overrideColor = null;

    /**
     * Segment i joins vertex i to vertex i+1. Both ends are moved into the virtual world by
     * localRefToVW and then projected to pixels. Fewer than two vertices gives -1. On equal
     * distances the lower index wins, because the comparison is strict.
     */
    protected int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, Transform3D localRefToVW,
                                                 RvCanvas3D canvas) {
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;

        for (int i = 0; i < nbVertices() - 1; i++) {
            Points.Point3f P1 = getCopyVertex(i, false);
            Points.Point3d P1_VW = new Points.Point3d(P1.x, P1.y, P1.z);

            localRefToVW.transform(P1_VW);
            Points.Point2d point1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW);

            Points.Point3f P2 = getCopyVertex(i + 1, false);
            Points.Point3d P2_VW = new Points.Point3d(P2.x, P2.y, P2.z);
            localRefToVW.transform(P2_VW);
            Points.Point2d point2ProjImagePlate = canvas.get3DTo2DPoint(P2_VW);

            double dist = RvAlgoSegment.distanceAuSegment(mouseX, mouseY, point1ProjImagePlate, point2ProjImagePlate);

            if (dist < distMin) {
                distMin = dist;
                indMin = i;
            }
        }

        return indMin;
    }

    /**
     * Returns the index at which a new point near pointCoordsVW should be inserted, using the localRefToVW transformation.
     */
    public int getClosestNextPointIndexOnScreen(Points.Point3d pointCoordsVW, Transform3D localRefToVW,
                                                RvCanvas3D canvas) {
        Points.Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointCoordsVW);

        // The projected pixel position is truncated to int before the segment search.
        int closestSegmentInd = getClosestSegmentIndexOnScreen(
                (int) pointProjImagePlate.x, (int) pointProjImagePlate.y, localRefToVW, canvas);
        int index = -1;
        // With 4 vertices the segments are 0..2. Nearest segment 1 gives index 2. The last segment
        // gives 4 (append) when positionParRapportAuSegment returns 1, and 3 otherwise. No segment
        // found gives nbVertices()-1.
        if (closestSegmentInd == -1) {
            index = nbVertices() - 1;
        }
        else if (closestSegmentInd == nbVertices() - 2) {
            Points.Point3f P1 = getCopyVertex(closestSegmentInd, false);
            Points.Point3f P2 = getCopyVertex(closestSegmentInd + 1, false);
            int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, P1, P2);
            if (posInfo == 1) {
                index = nbVertices();
            }
            else {
                index = nbVertices() - 1;
            }
        }
        else {
            index = closestSegmentInd + 1;
        }

        return index;
    }

    @Override
    public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
                                   double distanceThresholdPix) {
        // -1 means no face is hovered. The base item never reports one.
        return -1;

    }

    @Override
    public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
                                   double distanceThresholdPix) {
        // -1 means no edge is hovered. The base item never reports one.
        return -1;

    }

}
