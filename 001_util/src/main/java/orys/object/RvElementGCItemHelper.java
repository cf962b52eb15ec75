/*
 * Computes compliance deviations between two rails and draws measured and theoretical rectangles
 * or polygons, with direction arrows, into Java3D branch groups; it also builds and refits
 * four-corner frames. Frames are lists ordered bottom-left, bottom-right, top-right, top-left:
 * getFrameFromCartesian writes that order, and getCartesianFromFrame, affineFrame and the corner
 * accessors read it. Both fitFrameToPointCloud overloads gather points from a buffer and fit a
 * plane in getFitPlane. They then hand it to affineFrame, which rewrites the vertex list in place
 * before the new frame is copied into the caller's rectangle frame. The drawing methods share one
 * style choice: a status from the selected and hovered flags, and a compliant or not compliant
 * style from isAllCompliant. All methods are static and no state is kept between calls.
 */
package orys.object;

import static app.appstate.RvAppState.ElementStatus.UNSELECTED;

import algo.detection.RvAlgoTexture;

import app.appstate.RvAppState;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

import orys.orga.RvComplianceRequestDUS;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;

public class RvElementGCItemHelper {

    /**
     * Calcule les écarts de conformité d'un couple de rails (parallélisme, alignement, entraxes, planéité).
     * Retourne null si une donnée est absente ou invalide.
     */
    public static RvConfigurationManager getCoupleComplianceManagerRail(RvCartesianSystem m_theoricCartesianRail_A, //
            RvCartesianSystem m_theoricCartesianRail_B, //
            RvCartesianSystem m_calculatedCartesianRail_A, //
            RvCartesianSystem m_calculatedCartesianRail_B, //
            double m_theoricLengthU_A, //
            double m_theoricLengthV_A, //
            double m_theoricLengthU_B, //
            double m_theoricLengthV_B,//
            RvProject refProject//
    ) {
        // Any null frame or project returns null, the same result as an invalid support below, so
        // callers cannot tell the two cases apart and must treat null as no deviations available.
        if (m_theoricCartesianRail_A == null || m_theoricCartesianRail_B == null //
                || m_calculatedCartesianRail_A == null || m_calculatedCartesianRail_B == null // 
                || refProject == null) {
            return null;
        }
        // Each rail's support fields are built from that rail's own theoretical U length; rail B
        // is built only after rail A has passed both the theoretical and the measured validity
        // checks.
        RvElementGCSupportFields supportFields_A = new RvElementGCSupportFields(m_theoricCartesianRail_A, m_calculatedCartesianRail_A, m_theoricLengthU_A, refProject);
        if (!supportFields_A.isTheoValid || !supportFields_A.isMesValid) {
            return null;
        }
        RvElementGCSupportFields supportFields_B = new RvElementGCSupportFields(m_theoricCartesianRail_B, m_calculatedCartesianRail_B, m_theoricLengthU_B, refProject);
        if (!supportFields_B.isTheoValid || !supportFields_B.isMesValid) {
            return null;
        }
        RvConfigurationManager mgr = new RvConfigurationManager();
        Vector3d theoV_A = supportFields_A.theoVReal;
        Vector3d mesU_A = supportFields_A.mesUReal;
        Vector3d mesU_B = supportFields_B.mesUReal;
        Point3d mesC_B = supportFields_B.mesCenterReal;
        // The measured U axes of the two rails may point in opposite directions. When their dot
        // product is negative, B's axis is replaced by a negated new vector, so the angle below
        // stays between 0 and pi/2 and supportFields_B.mesUReal itself is not negated. Example: a
        // dot product of -0.98 becomes 0.98, giving about 0.2 rad instead of about 2.94.
        if (RvUtilGeom.produitScalaire(mesU_B, mesU_A) < 0) {
            mesU_B = new Vector3d(mesU_B);
            mesU_B.negate();
        }
        // acos assumes both axes are unit vectors. The dot product is capped at 1 so that a value
        // rounding a little above 1 still gives an angle of 0 rather than NaN.
        double thetaParallelisme = Math.acos(Math.min(1.0, RvUtilGeom.produitScalaire(mesU_A, mesU_B)));
        // The angle is stored in radians, as Math.acos returns it.
        mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_PARALLELISM", -1, -1, false, false, false, false, false), thetaParallelisme);
        // Ecart alignement 
        double localX = supportFields_A.mesCartesianReal.getLocalX(supportFields_B.theoTRPreal);
        // B's theoretical TRP and TP points are expressed in A's measured frame. Adding half of
        // A's theoretical U length gives their X distance from local x = -L/2, the negative-U end
        // of rail A. Example: L = 10 and local X = -5.3 give |-5.3 + 5| = 0.3. The larger of the
        // two point distances is kept.
        double ecartAlignementTRP = Math.abs(localX + 0.5 * m_theoricLengthU_A);
        localX = supportFields_A.mesCartesianReal.getLocalX(supportFields_B.theoTPreal);
        double ecartAlignementTP = Math.abs(localX + 0.5 * m_theoricLengthU_A);
        double ecartAlignement = Math.max(ecartAlignementTRP, ecartAlignementTP);
        mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("OFFSET_ALIGN", -1, -1, false, false, false, false, false), ecartAlignement);
        // Ecart entraxes
        Point3d C1_theo = supportFields_A.theoCenterReal;
        Point3d P1_theo = supportFields_A.theoTPreal;
        Point3d RP1_theo = supportFields_A.theoTRPreal;
        Point3d C2_theo = supportFields_B.theoCenterReal;
        Point3d P2_theo = supportFields_B.theoTPreal;
        Point3d RP2_theo = supportFields_B.theoTRPreal;
        Point3d C1_mes = supportFields_A.mesCenterReal;
        Point3d P1_mes = supportFields_A.mesTPreal;
        Point3d RP1_mes = supportFields_A.mesTRPreal;
        Point3d C2_mes = supportFields_B.mesCenterReal;
        Point3d P2_mes = supportFields_B.mesTPreal;
        Point3d RP2_mes = supportFields_B.mesTRPreal;
        // All three spacing checks read Y coordinates in A's theoretical frame, so the measured
        // and theoretical gaps are compared along one fixed axis. Each stored value is signed and
        // is positive when the measured gap is wider. Example: a theoretical gap of 1.435 and a
        // measured gap of 1.440 store +0.005.
        RvCartesianSystem refCartesianReal = supportFields_A.theoCartesianReal;
        // OFFSET_SPACING
        double ecartement_theo = Math.abs(refCartesianReal.getLocalY(C1_theo) - refCartesianReal.getLocalY(C2_theo));
        double ecartement = Math.abs(refCartesianReal.getLocalY(C1_mes) - refCartesianReal.getLocalY(C2_mes));
        mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("OFFSET_SPACING", -1, -1, false, false, false, false, false), ecartement - ecartement_theo);
        // OFFSET_SPACING_P
        double ecartement_theo_P = Math.abs(refCartesianReal.getLocalY(P1_theo) - refCartesianReal.getLocalY(P2_theo));
        double ecartement_P = Math.abs(refCartesianReal.getLocalY(P1_mes) - refCartesianReal.getLocalY(P2_mes));
        mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("OFFSET_SPACING_P", -1, -1, false, false, false, false, false), ecartement_P - ecartement_theo_P);
        // OFFSET_SPACING_RP
        double ecartement_theo_RP = Math.abs(refCartesianReal.getLocalY(RP1_theo) - refCartesianReal.getLocalY(RP2_theo));
        double ecartement_RP = Math.abs(refCartesianReal.getLocalY(RP1_mes) - refCartesianReal.getLocalY(RP2_mes));
        mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("OFFSET_SPACING_RP", -1, -1, false, false, false, false, false), ecartement_RP - ecartement_theo_RP);
        // Ecart planeité
        Vector3d mesN_A = supportFields_A.mesNReal;
        Vector3d mesN_B = supportFields_B.mesNReal;
        // The mean normal is the normalized sum of both measured normals. Unlike the U axes, no
        // orientation check is made, so the result relies on both normals already facing the same
        // side; opposed normals would sum to a near-zero vector before normalizing.
        Vector3d mesN_mean = new Vector3d(mesN_A.x + mesN_B.x, mesN_A.y + mesN_B.y, mesN_A.z + mesN_B.z);
        mesN_mean.normalize();
        Point3d mesC_A = supportFields_A.mesCenterReal;
        Point3d mesTP_A = supportFields_A.mesTPreal;
        Point3d mesTRP_A = supportFields_A.mesTRPreal;
        // The component of each A-to-B vector along the mean normal is the height step between the
        // rails at that pair of points, taken at both the TRP and the TP ends.
        Vector3d v1 = RvUtilGeom.vecteur(supportFields_A.mesTRPreal, supportFields_B.mesTRPreal);
        double scal1 = RvUtilGeom.produitScalaire(v1, mesN_mean);
        Vector3d v2 = RvUtilGeom.vecteur(supportFields_A.mesTPreal, supportFields_B.mesTPreal);
        double scal2 = RvUtilGeom.produitScalaire(v2, mesN_mean);
        // Only magnitudes count, and the worse end wins. Example: scal1 = -0.002 and scal2 =
        // 0.0015 give 0.002.
        double offsetPlaneity = Math.max(Math.abs(scal1), Math.abs(scal2));
        mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("OFFSET_PLANEITY", -1, -1, false, false, false, false, false), offsetPlaneity);
        // The returned manager holds six entries: parallelism, alignment, three spacing offsets
        // and planeity.
        return mgr;
    }

    /**
     * Dessine dans le BranchGroup le rectangle mesuré, puis la flèche et le contour théoriques.
     */
    public static boolean addRectangleShapeToBranchGroup(BranchGroup bg, //
            RvCartesianSystem theoricCartesian, //
            RvCartesianSystem calculatedCartesian, //
            double theoricLengthU, //
            double theoricLengthV, //
            double theoricLengthVInt, //
            double calcLengthU, //
            double calcLengthV, //
            double calcLengthVInt, //
            RvCanvas3D canvas, //
            boolean bDrawTheoric, //
            boolean bDrawArrow, //
            boolean bDrawVertices, //
            boolean bDrawOutlines, //
            boolean isPickable, //
            String behaviorType,//
            boolean bAllowSemiTransparency, //
            boolean isSelected, //
            boolean isHovered, //
            int isAllCompliant, //
            Color basisColor,//
            int selectedCalculatedVertexIndex,//
            String detailedFamily, //
            int sensN) {

        // Without a theoretical frame nothing is drawn, even when a measured frame exists, and
        // false is returned.
        if (theoricCartesian == null) {
            return false;
        }
        boolean bSomethingWasDone = false;
        // Selection takes priority over hover when both flags are set.
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered) {
            status = RvAppState.ElementStatus.HOVERED;

        }
        // Only the value 1 selects the compliant style; 0, -1 or any other value draws as not
        // compliant.
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant == 1) {
            paramDrawStyle = "CALCULATED COMPLIANT";
        }
        List<Point3f> theoricVertices = theoricCartesian.getRectangle(0, 0, 0, theoricLengthU, theoricLengthV);
        // col is the unselected material colour of the compliance style. The outlines drawn while
        // selected use it, so their colour follows compliance rather than selection state.
        Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(UNSELECTED, false, paramDrawStyle, null, canvas));
        if (calculatedCartesian != null) {
            // 1) Dessin des vertices mesurés
            List<Point3f> calculatedVertices = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthV);
            // calculatedVertices comes from the calculated lengths while theoricVertices comes
            // from the theoretical ones, so any size difference between them shows on screen.
            if (bDrawVertices) {
                RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices, basisColor, selectedCalculatedVertexIndex, paramDrawStyle, isPickable, true, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
            }
            // 2) Dessin du contour et des arêtes mesurés
            if (isSelected) {
                // A selected element is drawn as lines only, with no filled face; an unselected
                // one gets a filled triangulated face in the else branch.
                Appearance app;
                // detailedFamily must not be null on this path, since a switch on a null String
                // throws NullPointerException.
                switch (detailedFamily) {
                    case "RAIL":
                        // For RAIL, only the inner slot rectangle of width calcLengthVInt is
                        // drawn, with line pattern 1. When calcLengthVInt is 0 this step draws
                        // nothing for a rail. The flag is set even if no shape was returned.
                        if (calcLengthVInt != 0) {
                            List<Point3f> calculatedFente = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthVInt);
                            app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, false);
                            LineAttributes lineAttributes = app.getLineAttributes();
                            // A line width of 3 is used when the appearance carries no line
                            // attributes.
                            float lineWidth = lineAttributes != null ? lineAttributes.getLineWidth() : 3;
                            int linePattern = 1;
                            Shape3D shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedFente, true, isPickable, 0, RvDisplay3DManager.Color2DToCol3f(col), lineWidth, linePattern);
                            if (shp != null) {
                                bg.addChild(shp);
                            }
                            bSomethingWasDone = true;
                        }
                        break;
                    // Other families outline the full measured rectangle with pattern 0, and the
                    // flag is set only when a shape was actually added.
                    default:
                        app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, false);
                        LineAttributes lineAttributes = app.getLineAttributes();
                        float lineWidth = lineAttributes != null ? lineAttributes.getLineWidth() : 3;
                        int linePattern = 0;
                        Shape3D shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0, RvDisplay3DManager.Color2DToCol3f(col), lineWidth, linePattern);
                        if (shp != null) {
                            shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                            bg.addChild(shp);
                            bSomethingWasDone = true;
                        }
                }
            } else {
                // Semi-transparency is honoured only for filled faces; the line appearances above
                // are always requested without it.
                Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, bAllowSemiTransparency);
                GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(calculatedVertices);
                Shape3D shp = new Shape3D();
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                shp.setPickable(isPickable);
                shp.setAppearance(app);
                shp.setGeometry(ga);
                bg.addChild(shp);
                bSomethingWasDone = true;
            }
            // Outlines are added in both selection states as a closed loop, with colour change on
            // selection turned off.
            if (bDrawOutlines) {
                addLineShapeToBranchGroup(bg, calculatedVertices, status, paramDrawStyle, false, true, true, behaviorType, basisColor, canvas);
                bSomethingWasDone = true;
            }
        }
        // 3) Dessin de la flèche et du contour théoriques
        if (bDrawTheoric) {
            // The theoretical part needs at least three vertices; with fewer, no arrow or contour
            // is drawn.
            if (theoricVertices != null && theoricVertices.size() >= 3) {
                if (bDrawArrow) {
                    // The arrow length is 30% of the mean theoretical side. Example: U = 4 and V =
                    // 2 give 0.3 * 3 = 0.9.
                    double scal = 0.3 * (theoricLengthU + theoricLengthV) / 2;
                    addArrowShapeBG(bg, canvas, theoricCartesian, scal, sensN, "THEORIC CONTOUR", basisColor, isSelected, isHovered, behaviorType);
                }
                // The theoretical face is filled only when there is no measured frame, so it never
                // covers the measured face.
                if (calculatedCartesian == null) {
                    Appearance app = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, false, null, basisColor, canvas, bAllowSemiTransparency);
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(theoricVertices);
                    Shape3D shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setPickable(isPickable);
                    shp.setAppearance(app);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                }
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, basisColor, drawStyle, true, true, 0, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
            }
        }

        // Returns true when anything was added. The theoretical fill does not set the flag itself,
        // but the contour drawn right after it always does.
        return bSomethingWasDone;
    }

    /**
     * Returns false only for null or empty vertices, and true otherwise, even when
     * getPolylineShape yields null and nothing is added. With bAllowColorChangeWhenSelected the
     * line takes the status-dependent line colour. Without it, the line takes the unselected
     * material colour of the style, so selection does not recolour it.
     */
    public static boolean addLineShapeToBranchGroup(BranchGroup bg, List<Point3f> vertices, RvAppState.ElementStatus status, String paramDrawStyle, boolean bAllowColorChangeWhenSelected, boolean bJoinExtremities, boolean isPickable, String behaviorType, Color basisColor, RvCanvas3D canvas) {
        if (RvUtil.isNullOrEmpty(vertices)) {
            return false;
        }
        Shape3D shp;
        Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, false);
        Col3f col = bAllowColorChangeWhenSelected ? RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas) : RvDisplay3DManager.Color2DToCol3f(RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(UNSELECTED, false, paramDrawStyle, null, canvas)));
        shp = RvUtilModel3D.getPolylineShape(vertices, 0, 0, 0, bJoinExtremities, col, 0, app, isPickable);
        if (shp != null) {
            bg.addChild(shp);
        }
        return true;
    }

    /**
     * Dessine dans le BranchGroup le polygone mesuré, puis la flèche et le contour théoriques.
     */
    public static boolean addPolygonShapeToBranchGroup(BranchGroup bg, List<Point3f> calculatedVertices, List<Point3f> theoricVertices, RvCartesianSystem arrowCartesian, RvCanvas3D canvas, //
            boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean isPickable, String behaviorType, boolean bAllowSemiTransparency, //
            boolean isSelected, boolean isHovered, int isAllCompliant, Color basisColor, int selectedCalculatedVertexIndex//
    ) {
        // Follows the same steps as addRectangleShapeToBranchGroup but takes vertex lists
        // directly. A null calculatedVertices skips the measured part. There is no
        // theoretical-frame check, so the theoretical contour can still be drawn on its own.
        boolean bSomethingWasDone = false;
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered) {
            status = RvAppState.ElementStatus.HOVERED;

        }
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant == 1) {
            paramDrawStyle = "CALCULATED COMPLIANT";
        }
        Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(UNSELECTED, false, paramDrawStyle, null, canvas));

        Shape3D shp;

        // 1) Dessin des vertices, du contour et des arêtes mesurés
        if (calculatedVertices != null) {
            if (bDrawVertices) {
                RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices, basisColor, selectedCalculatedVertexIndex, paramDrawStyle, isPickable, true, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
            }

            if (isSelected) {
                Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, false);
                // Each measured appearance here is also passed to RvAppearanceDescriptor.setColor
                // with the compliance colour col, which the rectangle variant does not do.
                RvAppearanceDescriptor.setColor(app, col);
                LineAttributes lineAttributes = app.getLineAttributes();
                float lineWidth = lineAttributes != null ? lineAttributes.getLineWidth() : 3;
                int linePattern = 0;
                // There is no family distinction here: a selected polygon always gets its full
                // closed outline with pattern 0.
                shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0, RvDisplay3DManager.Color2DToCol3f(col), lineWidth, linePattern);
                if (shp != null) {
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            } else {
                Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, bAllowSemiTransparency);
                RvAppearanceDescriptor.setColor(app, col);
                GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(calculatedVertices);
                shp = new Shape3D();
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                shp.setPickable(isPickable);
                shp.setAppearance(app);
                shp.setGeometry(ga);
                bg.addChild(shp);
                bSomethingWasDone = true;
            }
            // Outlines are built inline from col instead of through addLineShapeToBranchGroup, and
            // the flag is set even if no shape is returned.
            if (bDrawOutlines) {
                Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, false, null, basisColor, canvas, false);
                RvAppearanceDescriptor.setColor(app, col);
                shp = RvUtilModel3D.getPolylineShape(calculatedVertices, 0, 0, 0, true, col, 0, app, isPickable);
                if (shp != null) {
                    bg.addChild(shp);
                }
                bSomethingWasDone = true;
            }
        }

        // 2) Dessin de la flèche et du contour théoriques
        if (bDrawTheoric) {
            if (theoricVertices != null && theoricVertices.size() >= 3) {
                if (bDrawArrow && arrowCartesian != null) {
                    // dimension de la flèche
                    RvBoundingBox2D bbInCart = new RvBoundingBox2D();// donné dans le repère cartesien;
                    // The arrow size comes from the extent of the theoretical vertices measured
                    // along arrowCartesian's own axes, so it does not depend on how the polygon is
                    // oriented in global space.
                    for (Point3f P : theoricVertices) {
                        bbInCart.add(arrowCartesian.globalToLocal(P));
                    }
                    // Example: a 4 by 2 extent gives 0.3 * (4 + 2) / 2 = 0.9.
                    double scal = 0.3 * (bbInCart.lengthX() + bbInCart.lengthY()) / 2;
                    // The direction factor is fixed at 1, so the arrow line always follows +Z of
                    // arrowCartesian.
                    addArrowShapeBG(bg, canvas, arrowCartesian, scal, 1, "THEORIC CONTOUR", basisColor, isSelected, isHovered, behaviorType);
                }
                if (calculatedVertices == null) {
                    Appearance app = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, false, null, basisColor, canvas, bAllowSemiTransparency);
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(theoricVertices);
                    shp = new Shape3D();
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
                    shp.setPickable(isPickable);
                    shp.setAppearance(app);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                }
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR+SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, basisColor, drawStyle, true, isPickable, 0, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, false, behaviorType);
                bSomethingWasDone = true;
            }
        }

        return bSomethingWasDone;
    }

    /**
     * Looks up key first, then "THEORIC " + key; for key WIDTH the fallback is "THEORIC WIDTH".
     * Returns null when neither is set. The cast throws ClassCastException if a stored value is
     * not a String.
     */
    public static String getTheoricDataWithFallBack(RvConfigurationManager theoricDataMgr, String key) {
        String str = (String) theoricDataMgr.getConfigurationItem(key);
        if (str == null) {
            str = (String) theoricDataMgr.getConfigurationItem("THEORIC " + key);
        }
        return str;
    }

    /**
     * Ajoute une flèche (ligne et cône) partant de l'origine du repère suivant son axe Z.
     */
    public static void addArrowShapeBG(BranchGroup bg, RvCanvas3D canvas, RvCartesianSystem cartesian, double arrowLength, int sens, String drawingStyle, Color basisColor, boolean isSelected, boolean isHovered, String behaviorType) {
        // A null frame draws nothing and raises no error.
        if (cartesian == null) {
            return;
        }
        try {
            Point3f C = cartesian.origin();
            // The tip lies at origin + sens * arrowLength along Z, so sens = -1 points the line
            // the other way.
            Point3f pointAt = RvUtilGeom.additionne(C, cartesian.axisZ(), sens * arrowLength);
            RvDEItemHelper.createLineAsLineArray(bg, C, pointAt, basisColor, drawingStyle, false, 0, false, canvas, isSelected, isHovered, false, behaviorType);
            // The cone radius is 5% of the arrow length and its height is four times the radius.
            // Example: a length of 0.9 gives radius 0.045 and height 0.18.
            float coneSize = 0.05f * (float) arrowLength;
            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            // The cone colour is taken for the UNSELECTED status, so unlike the line it does not
            // change with selection or hover.
            Col3f col = RvCanvas3D.getLineColor(UNSELECTED, drawingStyle, basisColor, null, canvas);
            theMaterial.setDiffuseColor(col);
            ap.setMaterial(theMaterial);
            Cone cone = new Cone(coneSize, 4 * coneSize, Cone.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            // Java3D builds a Cone along its local Y axis, centred on its origin. This matrix
            // places that local system at the tip, taking the frame axes in the order Y, Z, X.
            Mat4f M = RvMatrixTransformation.getTransformationMatrix(pointAt, cartesian.axisY(), cartesian.axisZ(), cartesian.axisX());
            tf.set(M);
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            bg.addChild(tg);
        } catch (Exception e) {
            String customName = "";
            if (canvas.panel() != null && canvas.panel().customName() != null) {
                customName = canvas.panel().customName();
            }
            Rvlog.logger.error("Vue " + customName + " : Problème dans la création de la flèche");

        }
    }

    /**
     * Builds the four corners in local coordinates centred on the origin: U is widened by
     * frameOffsetV on both sides, while V is extended by frameOffsetV on the top edge only.
     * Example: lU = 4, lV = 2 and offset 0.5 give (-2.5,-1), (2.5,-1), (2.5,1.5), (-2.5,1.5). With
     * a null frame the local points are returned as they are.
     */
    public static List<Point3f> getFrameFromCartesian(RvCartesianSystem cartesian, double lU, double lV, double frameOffsetV) {

        double width = lU + 2 * frameOffsetV;
        List<Point3f> vertices = new ArrayList<>();

        Point3d P = new Point3d(-0.5 * width, -0.5 * lV, 0);
        vertices.add(new Point3f(cartesian != null ? cartesian.localToGlobal(P) : P));

        P = new Point3d(0.5 * width, -0.5 * lV, 0);
        vertices.add(new Point3f(cartesian != null ? cartesian.localToGlobal(P) : P));

        P = new Point3d(0.5 * width, 0.5 * lV + frameOffsetV, 0);
        vertices.add(new Point3f(cartesian != null ? cartesian.localToGlobal(P) : P));

        P = new Point3d(-0.5 * width, 0.5 * lV + frameOffsetV, 0);
        vertices.add(new Point3f(cartesian != null ? cartesian.localToGlobal(P) : P));

        return vertices;
    }

    /**
     * Reconstruit le repère d'un cadre à partir de ses quatre sommets ; null si le cadre a moins de quatre sommets.
     */
    public static RvCartesianSystem getCartesianFromFrame(@NotNull List<Point3f> frame, double frameOffsetV) {

        RvCartesianSystem cartesian = null;
        // Fewer than four vertices give null; only the first four are read.
        if (frame.size() <= 3) {
            return null;
        }

        Point3f bottom_left = getBottomLeft(frame);
        Point3f bottom_right = getBottomRight(frame);
        Point3f top_right = getTopRight(frame);
        Point3f top_left = getTopLeft(frame);

        // u runs along the bottom edge and v up the right edge, as laid out by
        // getFrameFromCartesian.
        Vector3f u = RvUtilGeom.vecteurUnitaire(bottom_left, bottom_right);
        Vector3f v = RvUtilGeom.vecteurUnitaire(bottom_right, top_right);

        cartesian = new RvCartesianSystem();
        cartesian.setAxis(u, v, true, true);

        // The diagonal midpoint sits frameOffsetV / 2 above the rectangle centre, because only the
        // top edge was extended; shifting back along v restores the centre. Example: a V range of
        // -1 to 1.5 has midpoint 0.25 = 0.5 * 0.5, which shifts to 0. The U widening is symmetric
        // and needs no correction.
        Point3f center = RvUtilGeom.centre(bottom_left, top_right);

        Point3f centerOffseted = RvUtilGeom.additionne(center, v, -0.5 * frameOffsetV);
        cartesian.setOrigin(centerOffseted);

        return cartesian;
    }

    /**
     * The four corner accessors fix the vertex order shared by every frame method here; a list too
     * short for the index throws IndexOutOfBoundsException.
     */
    public static Point3f getBottomLeft(@NotNull List<Point3f> frame) {
        return frame.get(0);
    }

    public static Point3f getBottomRight(@NotNull List<Point3f> frame) {
        return frame.get(1);
    }

    public static Point3f getTopRight(@NotNull List<Point3f> frame) {
        return frame.get(2);
    }

    public static Point3f getTopLeft(@NotNull List<Point3f> frame) {
        return frame.get(3);
    }

    /**
     * Ajuste le cadre sur le plan moyen des points du nuage retenus dans le rectangle.
     * Retourne false si aucun plan fiable n'a pu être calculé.
     */
    public static boolean fitFrameToPointCloud(BufferedImage boundingPointBuffer, double precisionBuffer, //
            RvCartesianSystem boundingCartesian, double ecartZAccepte, RvCartesianSystem cartesianCalculatedRectangle, //
            List<Point3f> calculatedVertices, double lengthU, double lengthV, double frameOffsetV, //
            Point2d insideThisCenteredRange, Point2d outsideThisCenteredRange//
    ) {
        // Points inside the measured rectangle are gathered within the Z tolerance and centred
        // ranges, then fitted to a plane. When no plane is accepted, false is returned and both
        // the vertices and cartesianCalculatedRectangle stay unchanged.
        List<Point3d> retainedPoints = RvAlgoTexture.getRectanglePoints(boundingPointBuffer, precisionBuffer, boundingCartesian, ecartZAccepte, cartesianCalculatedRectangle, insideThisCenteredRange, outsideThisCenteredRange);
        RvCartesianSystem fitPlane = getFitPlane(retainedPoints, boundingCartesian, cartesianCalculatedRectangle);
        if (fitPlane == null) {
            return false;
        }
        Vector3d newNormal = fitPlane.axisZ_double();
        Point3d affinedCenter = fitPlane.getOrigin();
        Vector3d projectionNormal = boundingCartesian.axisZ_double();

        // affineFrame rewrites calculatedVertices in place, and its result is copied into
        // cartesianCalculatedRectangle. getFitPlane must run before this, because it reads that
        // frame's current origin.
        RvCartesianSystem refinedCartesian = affineFrame(newNormal, affinedCenter, projectionNormal, calculatedVertices, lengthU, lengthV, frameOffsetV);
        cartesianCalculatedRectangle.set(refinedCartesian);
        return true;
    }

    private static RvCartesianSystem getFitPlane(@NotNull List<Point3d> retainedPoints, RvCartesianSystem boundingCartesian, RvCartesianSystem cartesianCalculatedRectangle) {

        // Fits a normal to the retained points, using the minimum point count from the settings; a
        // score above 1e-5 rejects the fit.
        RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(retainedPoints, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);
        if (normalInfo.score > 1e-5) {
            return null;
        }

        // bouger le plan en Z sur le barycentre du nuage
        double offsetZ = boundingCartesian.getLocalZ(normalInfo.barycenter);
        // Only the height changes: the rectangle's origin keeps its X and Y in the bounding frame,
        // and its local Z moves to that of the points' barycentre. Example: a barycentre Z of 2.30
        // and an origin Z of 2.25 give a 0.05 shift along the bounding Z axis.
        Point3d calculatedCenter = cartesianCalculatedRectangle.getOrigin();
        double calculatedCenterInBoundingCartesian = boundingCartesian.getLocalZ(calculatedCenter);
        Vector3d translationLocal = new Vector3d(0, 0, offsetZ - calculatedCenterInBoundingCartesian);
        Vector3d translation = boundingCartesian.localToGlobal_Vector(translationLocal.x, translationLocal.y, translationLocal.z);

        RvCartesianSystem fitPlan = new RvCartesianSystem();
        Point3d affinedCenter = RvUtilGeom.additionne(calculatedCenter, translation);
        fitPlan.setOrigin(affinedCenter);
        // The fitted normal becomes the vertical axis of the returned plane.
        fitPlan.setVerticalAxis(normalInfo.normal, true);
        return fitPlan;
    }

    /**
     * Same sequence as the other overload, except that points are kept by the predicate instead of
     * by a Z tolerance and centred ranges.
     */
    public static boolean fitFrameToPointCloud(BufferedImage boundingPointBuffer, double precisionBuffer, //
            RvCartesianSystem boundingCartesian, //
            RvCartesianSystem cartesianCalculatedRectangle, //
            List<Point3f> calculatedVertices, double lengthU, double lengthV, double frameOffsetV, //
            @NotNull Predicate<Point3d> conditionOnPoint//
    ) {
        // récupère les points filtrés
        List<Point3d> retainedPoints = RvAlgoTexture.getRectanglePoints(boundingPointBuffer, precisionBuffer, boundingCartesian, conditionOnPoint);
        RvCartesianSystem fitPlane = getFitPlane(retainedPoints, boundingCartesian, cartesianCalculatedRectangle);
        if (fitPlane == null) {
            return false;
        }
        Vector3d newNormal = fitPlane.axisZ_double();
        Point3d affinedCenter = fitPlane.getOrigin();
        Vector3d projectionNormal = boundingCartesian.axisZ_double();

        RvCartesianSystem refinedCartesian = affineFrame(newNormal, affinedCenter, projectionNormal, calculatedVertices, lengthU, lengthV, frameOffsetV);
        cartesianCalculatedRectangle.set(refinedCartesian);
        return true;
    }

    /**
     * Each corner is moved along projectionNormal onto the plane through affinedCenter with normal
     * newNormal. The new U and V axes come from the projected bottom and right edges, and the
     * origin is affinedCenter. A new frame of size lU by lV with offset frameOffsetV then replaces
     * the contents of frame, so frame must be a mutable list with at least four vertices.
     */
    public static RvCartesianSystem affineFrame(Vector3d newNormal, Point3d affinedCenter, Vector3d projectionNormal, @NotNull List<Point3f> frame, double lU, double lV, double frameOffsetV) {

        Point3f bottom_left = getBottomLeft(frame);
        Point3f bottom_right = getBottomRight(frame);
        Point3f top_right = getTopRight(frame);
        Point3f top_left = getTopLeft(frame);

        Point3d P0proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, bottom_left, projectionNormal);
        Point3d P1proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, bottom_right, projectionNormal);
        Point3d P2proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, top_right, projectionNormal);
        Point3d P3proj = RvUtilGeom.intersectionDroitePlan(affinedCenter, newNormal, top_left, projectionNormal);

        Vector3d u = RvUtilGeom.vecteurUnitaire(P0proj, P1proj);
        Vector3d v = RvUtilGeom.vecteurUnitaire(P1proj, P2proj);
        RvCartesianSystem cartesianCalculatedRectangle = new RvCartesianSystem();
        cartesianCalculatedRectangle.setAxis(u, v, true, true);
        cartesianCalculatedRectangle.setOrigin(affinedCenter);

        List<Point3f> newFrame = RvElementGCItemHelper.getFrameFromCartesian(cartesianCalculatedRectangle, lU, lV, frameOffsetV);
        frame.clear();
        frame.addAll(newFrame);
        return cartesianCalculatedRectangle;
    }

    /**
     * Retourne une copie du cadre transformée par mtxDelta, ou null si la matrice ou le cadre manque.
     */
    public static List<Point3f> moveFrameLive(@NotNull List<Point3f> pivotFrame, Mat4d mtxDelta) {

        // A null matrix, or a null or empty frame, gives null. Each vertex is wrapped in a new
        // Point3f before transforming, so the transform acts on that new object, and the returned
        // list keeps the pivot's order and size.
        if (mtxDelta == null || RvUtil.isNullOrEmpty(pivotFrame)) {
            return null;
        }

        List<Point3f> movedFrame = new ArrayList<>();
        for (int i = 0; i < pivotFrame.size(); i++) {
            Point3f pivotVertexPosition = pivotFrame.get(i);
            Point3f pivotVertexPositionModified = new Point3f(pivotVertexPosition);
            mtxDelta.transform(pivotVertexPositionModified);
            movedFrame.add(pivotVertexPositionModified);
        }
        return movedFrame;
    }

}
