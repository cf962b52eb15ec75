/*
 * Renders a synthetic 360° scan from an in-memory 3D scene and writes it to disk as a station
 * locator, panoramic images and a panoramic depth buffer. `createLocator` casts one ray per pixel
 * of an equirectangular grid from the station position through the scene octree and keeps the
 * nearest surface element hit. It fills a `RawDataManager` with the shaded colours, grey levels
 * and a hit mask, and collects the hit points in the station's own frame. Those buffers and points
 * are then handed to the locator, image and depth-buffer writers. `main` builds a small test scene
 * of coloured volumes and lines, links every item to a group octree, and calls `createLocator`
 * with a station raised along the vertical axis.
 */
package converter;

import algo.octree.RvModel3DOctree;

import app.deitem.RvDEItem;
import app.group.RvGroupStructure;
import app.site.RvTransformations;

import converter.ptx.PTXConverter;

import io.LocSourceType;

import java.awt.Color;
import java.awt.Dimension;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleSupplier;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvSphereItem;

import octree.IRvOctreeComponent;

import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;
import resource.RvUtilDepthBufferPano;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Static helper with no instance state; `createLocator` holds all the rendering logic and `main`
 * only assembles a test scene to feed it.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class RvUtilConverter {

    /**
     * Width in pixels of one longitude subdivision, so the panorama width is always a multiple of
     * 512.
     */
    private static final int blocSize = 512;

    /**
     * Uses the model octree for ray queries and needs every item linked to it before the call.
     * `matInnerToData` maps the station frame to the data frame; if null, the station sits at the
     * data origin with no rotation. With `m_subdivLong` 10 the grid is 5120 by 2560 pixels,
     * 13,107,200 rays.
     */
    private static void createLocator(RvModel3DOctree modelOctree, Path exportFolder, String nameLocator, Matrices.Mat4d matInnerToData, int m_subdivLong, boolean DECAL_PIXELS,
            boolean RANDOM, Vectors.Vector3d lightDirection, double intensityWhenUnlit) {
        final int m_w = blocSize * m_subdivLong;
        // Height is half the width so each pixel spans the same angle in both directions, as an
        // equirectangular grid covering 360° by 180° requires.
        final int m_h = m_w / 2;
        final double unlimitLatitude = -1.57; // value > -PI/2

        // The inverse brings hit points back from the data frame into the station frame, where the
        // depth buffer expects them.
        Matrices.Mat4d matDataToInner = null;
        if (matInnerToData != null) {
            matDataToInner = new Matrices.Mat4d(matInnerToData);
            matDataToInner.invert();
        }

        // The station origin pushed through `matInnerToData` gives the ray start in the data
        // frame, for example the translation (0, 0, 1.8) set by `main`.
        Points.Point3d eye = new Points.Point3d();
        if (matInnerToData != null) {
            matInnerToData.transform(eye);
        }

        // Destination and original fields are given the same array objects, so everything written
        // to the destination buffers below is also seen as the original data.
        RawDataManager man = new RawDataManager();
        final int numRecs = m_w * m_h;
        List<Points.Point4f> points = new ArrayList<>();
        man.heightDestination = man.heightOriginal = m_h;
        man.widthDestination = man.widthOriginal = m_w;
        man.originalColIds = new int[numRecs];
        man.originalRowIds = new int[numRecs];
        man.bufferGreyDestination = man.bufferGreyOriginal = new byte[numRecs];
        man.bufferRgbDestination = man.bufferRgbOriginal = new int[numRecs];
        man.nbRedondanciesPerColumn = new int[numRecs];
        man.pointCloudMask = new boolean[numRecs];
        man.utilHeight = PanoLocParams.getUtilHeight(m_h, unlimitLatitude);
        man.nbPointsPerColumn = new int[numRecs];

        // Only the first `m_w` entries are filled, declaring every column to hold a full `m_h`
        // points.
        for (int col = 0; col < m_w; col++) {
            man.nbPointsPerColumn[col] = m_h;
        }

        double pi = Math.PI;
        double pi2 = pi / 2.0;
        double thetaInc = (2.0 * pi) / m_w;
        double phiInc = pi / m_h;

        Vectors.Vector3f dirInner = new Vectors.Vector3f();
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Points.Point3f pointInner = new Points.Point3f();
        DoubleSupplier dec;
        // Chooses the sub-pixel offset added to each pixel index: 0.5 samples the pixel centre,
        // `Math.random` jitters each coordinate independently within the pixel, and 0 samples the
        // pixel's top-left corner.
        if (DECAL_PIXELS) {
            if (RANDOM) {
                dec = Math::random;
            } else {
                dec = () -> 0.5;
            }
        } else //NO DECALS
        {
            dec = () -> 0;
        }
        for (int row = 0; row < m_h; row++) {
            // Progress trace; for a 2560-row grid this prints 26 times, at rows 0 to 2500.
            if (row % 100 == 0) {
                System.out.println("row " + row);
            }

            for (int col = 0; col < m_w; col++) {
                // Row-major index matching the buffer layout, e.g. col 3, row 2 on a 5120-wide
                // grid gives 10243.
                int idx = col + m_w * row;


                // `RvUtilPano.getLocalDirection` turns the possibly offset pixel position into a
                // unit direction in the station frame, which is then copied to double precision
                // and rotated into the data frame.
                RvUtilPano.getLocalDirection(col + dec.getAsDouble(), row + dec.getAsDouble(), m_w, m_h, dirInner);

                dir.set(dirInner);
                if (matInnerToData != null) {
                    matInnerToData.transform(dir);
                }

                double best = Double.POSITIVE_INFINITY;
                boolean foundPoint = false;
                IRvSpatialIndexingRecord bestSurfel = null;
                int surfelColor = 0;
                // The octree only narrows the search to items whose bounds the ray may cross; the
                // exact hit test is done per item below.
                Set<IRvOctreeComponent> possibleRayCastItems = modelOctree.getPossibleRayCastItems(eye, dir, null);
                for (IRvOctreeComponent comp : possibleRayCastItems) {
                    // Components that are not `RvDEItem` have no surface ray cast and are ignored.
                    if (!(comp instanceof RvDEItem item)) {
                        continue;
                    }

                    IRvSpatialIndexingRecord surfel = item.getRayCastedSurfaceElement_raw(eye, dir);
                    if (surfel == null) {
                        continue;
                    }
                    double d = RvUtilGeom.distance(eye, surfel.getCoordsD());
                    // Keeps the nearest hit; on an exact distance tie the first item returned by
                    // the set's iteration wins.
                    if ((bestSurfel == null || d < best)) {
                        bestSurfel = surfel;
                        best = d;
                    }
                }


                if (bestSurfel != null) {
                    pointInner.set(0, 0, 0);

                    foundPoint = true; //il y a un point
                    // The hit position is stored in the station frame, so points in the depth
                    // buffer are relative to the scanner rather than the scene.
                    pointInner.set(bestSurfel.getCoordsD());
                    if (matDataToInner != null) {
                        matDataToInner.transform(pointInner);
                    }

                    Vectors.Vector3f n = bestSurfel.getNormal();
                    // A surfel without a normal passes null on to the shading helper instead of
                    // failing here.
                    Vectors.Vector3d n3d = n != null ? new Vectors.Vector3d(n) : null;
                    Vectors.Vector3d dirInner3d = dirInner != null ? new Vectors.Vector3d(dirInner) : null;


                    // The surfel colour is shaded from its normal, the light direction and the
                    // viewing direction before being stored as a packed ARGB int.
                    Color shadedColor = RvColorHelper.getShadedColor(bestSurfel.getColor(), n3d, lightDirection, dirInner3d);
                    surfelColor = shadedColor.getRGB();
                    // The fourth component carries the shaded colour, so the point list holds
                    // position and colour together.
                    points.add(new Points.Point4f(pointInner.x, pointInner.y, pointInner.z, surfelColor));
                }
                // Every pixel maps to itself in the original grid, since no resampling happens
                // between original and destination.
                man.originalColIds[idx] = col;
                man.originalRowIds[idx] = row;
                // Missed rays leave black, zero-grey pixels with the mask cleared, so the writers
                // can tell empty sky from a dark surface.
                if (foundPoint) {
                    man.bufferGreyDestination[idx] = (byte) RvUtilImage.rgbToGrey(surfelColor);
                    man.bufferRgbDestination[idx] = surfelColor;
                    man.pointCloudMask[idx] = foundPoint;
                } else {
                    man.bufferGreyDestination[idx] = 0;
                    man.bufferRgbDestination[idx] = 0;
                    man.pointCloudMask[idx] = foundPoint;
                }

            }
        }

        Dimension originSize = new Dimension(m_w, m_h);
        Dimension finalSize = new Dimension(m_w, m_h);
        int pixelType = 0;
        int param = 0;
        Date date = new Date();
        // The locator file stores the station pose after conversion by
        // `RvTransformations.motorInOutToRealInOut`, while rendering above used the matrix as
        // given.
        Matrices.Mat4d matInnerToDataReal = RvTransformations.motorInOutToRealInOut(matInnerToData);
        // Writes `<nameLocator>.loc` directly in the export folder, as a scan station whose
        // original and final sizes are both the full grid.
        RvLocatorHelper.createStationLocatorFile(0, StationType.SCAN, exportFolder.resolve(nameLocator + ".loc"), nameLocator, matInnerToDataReal, originSize, finalSize, m_subdivLong, 0,
                unlimitLatitude, pixelType, true, "", "FROM RAM", 0, 128,
                255, "", "", param, "", date, null, LocSourceType.PTXRGBBW, "", RvDepthBuffer.DepthBufferVersion.FORMAT_V1, new RvMetadataSet());


        // Builds the panoramic images from the filled manager into the `IMG` subfolder, with a
        // progress callback that does nothing.
        new PTXConverter().createImagesOnDisk(progress -> {
        }, 0.0, 0.0, null, 0, man, m_subdivLong, unlimitLatitude, exportFolder.resolve("IMG"), nameLocator, false, 0, true, false, 255,
                false, null);

        // The depth buffer goes next to the images, named after the locator, and is built only
        // from the hit points collected above.
        String depthFileName = exportFolder.resolve("IMG").resolve(nameLocator).toString();
        RvUtilDepthBufferPano.createPanoramicDepthBuffer(null, 0, points, depthFileName, "",
                m_w, false, RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD);

    }

    public static void main(String[] args) {


        // Light direction is given in real-world axes, converted to the engine frame and
        // normalized so shading gets a unit vector.
        Vectors.Vector3d lightDirection = RvTransformations.getRealToMotor(new Vectors.Vector3d(0.5, 0.1, -0.5));
        lightDirection.normalize();
        double intensityWhenUnlit = 0.2;

        List<RvDEItem> items = new ArrayList<>();
        RvDEItem item;

        // Red sphere of radius 1.1 centred 5 units along x; every scene coordinate is given in
        // real-world axes and converted with `getRealToMotor`.
        item = new RvSphereItem(null, null);
        ((RvSphereItem) item).setCenter(RvTransformations.getRealToMotor(new Points.Point3f(5, 0, 0)), null, false);
        ((RvSphereItem) item).setRadius(1.1, false);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.RED, false, false);
        items.add(item);

        // Green cylinder of radius 1 standing vertically from z = -2 to z = 2 at (5, 1).
        item = new RvGenericCylinderItem(null, null);
        ((RvGenericCylinderItem) item).set_DUM(RvTransformations.getRealToMotor(new Points.Point3d(5, 1, -2)),
                RvTransformations.getRealToMotor(new Points.Point3d(5, 1, 2)),
                1);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.GREEN, false, false);
        items.add(item);

        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3f(0, 1, 1)));
        // Blue box of 0.5 by 0.2 by 0.5 placed at (0, 1, 1), built directly by the factory method,
        // which needs no separate completion call here.
        item = RvGenericBoxItem.createBox(cartesian, null, 0.5, 0.2, 0.5, "", -1, false, false, false, false, false);
        item.setOverrideColor(Color.BLUE, false, false);
        items.add(item);

        // Yellow 100 by 100 line item whose axes are x and y at the origin.
        item = new RvLineItem(null, null);
        cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3d(0, 0, 0)));
        cartesian.setAxis(RvTransformations.getRealToMotor(new Vectors.Vector3d(1, 0, 0)), RvTransformations.getRealToMotor(new Vectors.Vector3d(0, 1, 0)), false, false);
        ((RvLineItem) item).setGeometry_DUM(cartesian, 100, 100);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.YELLOW, false, false);
        items.add(item);

        // The four magenta line items sit at height 2, at x = ±5 and y = ±3, each with its
        // vertical axis pointing back toward the origin, so they face the station.
        item = new RvLineItem(null, null);
        cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3d(5, 0, 2)));
        cartesian.setVerticalAxis(RvTransformations.getRealToMotor(new Vectors.Vector3d(-1, 0, 0)), false);
        ((RvLineItem) item).setGeometry_DUM(cartesian, 10, 4);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.MAGENTA, false, false);
        items.add(item);

        item = new RvLineItem(null, null);
        cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3d(-5, 0, 2)));
        cartesian.setVerticalAxis(RvTransformations.getRealToMotor(new Vectors.Vector3d(1, 0, 0)), false);
        ((RvLineItem) item).setGeometry_DUM(cartesian, 10, 4);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.MAGENTA, false, false);
        items.add(item);

        item = new RvLineItem(null, null);
        cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3d(0, 3, 2)));
        cartesian.setVerticalAxis(RvTransformations.getRealToMotor(new Vectors.Vector3d(0, -1, 0)), false);
        ((RvLineItem) item).setGeometry_DUM(cartesian, 10, 4);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.MAGENTA, false, false);
        items.add(item);

        item = new RvLineItem(null, null);
        cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3d(0, -3, 2)));
        cartesian.setVerticalAxis(RvTransformations.getRealToMotor(new Vectors.Vector3d(0, 1, 0)), false);
        ((RvLineItem) item).setGeometry_DUM(cartesian, 10, 4);
        item.doneCreating_DUM();
        item.setOverrideColor(Color.MAGENTA, false, false);
        items.add(item);

        // Pink hexagonal base extruded by 1, defined around its own origin and then moved to (-3,
        // -2, 0) by the transformation matrix.
        item = new RvGenericExtrudedPolygonItem(null, null);
        List<Points.Point3f> polygonBase = new ArrayList<>();
        polygonBase.add(new Points.Point3f(RvTransformations.getRealToMotor(new Points.Point3d(-1, -1, 0))));
        polygonBase.add(new Points.Point3f(RvTransformations.getRealToMotor(new Points.Point3d(0, -0.5, 0))));
        polygonBase.add(new Points.Point3f(RvTransformations.getRealToMotor(new Points.Point3d(1, -1, 0))));
        polygonBase.add(new Points.Point3f(RvTransformations.getRealToMotor(new Points.Point3d(1, 1, 0))));
        polygonBase.add(new Points.Point3f(RvTransformations.getRealToMotor(new Points.Point3d(0, 1.5, 0))));
        polygonBase.add(new Points.Point3f(RvTransformations.getRealToMotor(new Points.Point3d(-1, 1, 0))));
        ((RvGenericExtrudedPolygonItem) item).setGeometry_DUM(polygonBase, null, null, 1, true);
        cartesian = new RvCartesianSystem();
        cartesian.setOrigin(RvTransformations.getRealToMotor(new Points.Point3d(-3, -2, 0)));
        cartesian.setVerticalAxis(RvTransformations.getRealToMotor(new Vectors.Vector3d(0, 0, 1)), false);
        item.setTransformationMatrix(cartesian.getTransformationMatrix());
        item.doneCreating_DUM();
        item.setOverrideColor(Color.pink, false, false);
        items.add(item);


        // Each item must be linked to this group's octree before rendering, because
        // `createLocator` finds ray candidates only through that octree.
        RvGroupStructure groupStructure = new RvGroupStructure(true, null);
        for (RvDEItem it : items) {
            it.updateModelOctreeLink(groupStructure.getModel3DOctree());
        }

        String nameLocator = "TEST";
        // Output goes to c:/tmp/unit_PTX/TEST; the locator, `IMG` images and depth buffer all
        // share the name TEST.
        Path exportFolder = Paths.get("c:", "tmp", "unit_PTX", nameLocator);


        // The station pose is the identity plus a 1.8-unit rise along the real vertical axis, like
        // a scanner on a tripod.
        Matrices.Mat4d matrixInnerToData = RvMatrixTransformation.getIdentity4d();
        //translate view position
        matrixInnerToData.setTranslation(new Vectors.Vector3d(RvTransformations.getRealToMotor(new Points.Point3f(0, 0, 1.8f))));

        // Ten subdivisions give a 5120 by 2560 panorama; with decals on and random off every ray
        // passes through its pixel centre.
        int subdivLong = 10;
        boolean DECAL_PIXELS = true;
        boolean RANDOM = false;

        createLocator(groupStructure.getModel3DOctree(), exportFolder, nameLocator, matrixInnerToData, subdivLong, DECAL_PIXELS, RANDOM, lightDirection, intensityWhenUnlit);

        Rvlog.logger.debug("DONE");
    }
}
