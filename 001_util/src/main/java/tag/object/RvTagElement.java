/*
 * Holds one tag: a polygon outlined on a locator's panoramic image. It is stored as spherical
 * angles and, from those, as unit-sphere vertices and unit directions in the data system. Each set
 * overload turns pixel coordinates into angles and then calls compile, which maps each angle pair
 * to a cartesian point, applies realToMotor and the locator's photo-to-data matrix, and records
 * directions from the locator position. feedMe and readBinary refill only the angles, locator,
 * standard name and quality without calling compile, so the derived lists keep their old values
 * until compile runs. writeBinary and readBinary use the same field order.
 */
package tag.object;

import algo.primitives.RvAlgoPolygon;

import app.site.RvSiteStructure;
import app.site.RvTransformations;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvTagElement {

    /**
     * The boundaries of the tag <br/>
     * in the spherical local inner coordinate system
     */
    private List<Points.Point2f> m_imageSphericalInnerCoords; // en position modulo
    // 2PI

    /**
     * The boundaries of the tag <br/>
     * in the cartesian global coordinate system (data system)
     */
    private List<Points.Point3f> m_PunitGlobal;
    private Vectors.Vector3f m_centerDirInDataSystem; // UNITE VECTOR: LOCATOR->CENTER(PUnit)

    public List<Points.Point3f> getVerticesGlobal() {
        return m_PunitGlobal;
    }

    public double getAreaOnUnitSphere() {
        // Area of the global vertex polygon, or 0 when compile has not built any vertices or built
        // none.
        return ((!util.gen.RvUtil.isNullOrEmpty(m_PunitGlobal)) ? algo.primitives.RvAlgoPolygon.getArea(m_PunitGlobal) : 0);
    }

    /**
     * Unit directions from the locator position to each tag vertex, in the data system
     */
    private List<Vectors.Vector3f> m_pivotsDirectionsInDataSystem;

    public List<Vectors.Vector3f> getPivotDirectionsInDataSystem() {
        return m_pivotsDirectionsInDataSystem;
    }

    /**
     * Stays NONE until it is set, parsed by feedMe or read by readBinary.
     */
    private RvRFItem.Quality m_localisationQuality = RvRFItem.Quality.LOC_QUALITY_NONE;

    public void setLocalisationQuality(RvRFItem.Quality qual) {
        m_localisationQuality = qual;
    }

    public RvRFItem.Quality getLocalisationQuality() {
        return m_localisationQuality;
    }

    public String getLocatorName() {
        return m_locatorUHD.name();
    }

    /**
     * Set the standard version name
     */
    public void setLocatorNameStandardVersion(String standardVersionName) {
        m_locatorNameStandardVersion = standardVersionName;
    }

    private RvLocator m_locatorUHD;

    public RvLocator getLocatorUHD() {
        return m_locatorUHD;
    }

    /**
     * Controller code should really use this to get the correct name...
     */
    public String getLocatorName_ReturnStandardNameIfPossible() {
        // Prefers the stored standard name, falls back to the locator's own name, and gives null
        // when neither exists.
        String name = m_locatorNameStandardVersion;
        if (name == null && m_locatorUHD != null) {
            name = m_locatorUHD.name();
        }
        return name;
    }

    private String m_locatorNameStandardVersion;

    public RvTagElement() {
        m_imageSphericalInnerCoords = null;
        m_PunitGlobal = null;
        m_locatorUHD = null;
        m_locatorNameStandardVersion = null;
        m_pivotsDirectionsInDataSystem = null;
    }

    /**
     * Equirectangular mapping, where the height is the width halved with integer division.
     */
    public void set(List<Points.Point2i> coordsPixInHighResoImage, int HighResoWidth, RvLocator locatorUHD) {
        m_locatorUHD = locatorUHD;

        m_imageSphericalInnerCoords = null;
        if (coordsPixInHighResoImage != null) {

            final int W = HighResoWidth;
            final int H = W / 2;
            m_imageSphericalInnerCoords = new ArrayList<>();
            for (Points.Point2i coordPix : coordsPixInHighResoImage) {
                final int iCol = coordPix.x;
                final int iRow = coordPix.y;
                // The column is mirrored, so theta falls as the column rises. With W=4000, column
                // 3999 gives 0 and column 0 gives 3999*2π/4000, just under 2π.
                final double theta = (W - 1 - iCol) * 2 * Math.PI / W;
                // Row 0 gives π/2, row 1000 (of H=2000) gives 0, and row 2000 gives -π/2.
                final double phi = Math.PI * (0.5 - (iRow / (double) H));
                m_imageSphericalInnerCoords.add(new Points.Point2f((float) theta, (float) phi));
            }
        }

        compile();
    }

    /**
     * This method compute the spherical coordinates <br/>
     * based Locator pov.
     *
     * @param coordsPixInHighResoImage
     * @param locatorUHD
     */
    public void set(List<Points.Point2i> coordsPixInHighResoImage, RvLocator locatorUHD) {
        m_locatorUHD = locatorUHD;

        m_imageSphericalInnerCoords = null;
        if (coordsPixInHighResoImage != null) {

            m_imageSphericalInnerCoords = new ArrayList<>();
            for (Points.Point2i coordPix : coordsPixInHighResoImage) {
                // locatorUHD must be non-null whenever the pixel list is non-null, since the
                // locator is called for each pixel.
                final Points.Point2d sphericalCoords = locatorUHD.panoramicImageCoordinates2sphericalCoordinates_getScanImageSizeFromDisk(coordPix.x, coordPix.y);
                m_imageSphericalInnerCoords.add(new Points.Point2f(sphericalCoords));
            }
        }

        compile();
    }

    /**
     * Compute global data for using tag in weighting
     */
    public void compile() {
        // Without a locator, all derived data and the standard name are cleared, so readers see
        // null rather than stale directions.
        if (m_locatorUHD == null) {
            m_locatorNameStandardVersion = null;
            m_PunitGlobal = null;
            m_centerDirInDataSystem = null;
            m_pivotsDirectionsInDataSystem = null;
            return;
        }
        final Matrices.Mat4d locMtx = m_locatorUHD.matPhotoToData();
        m_locatorNameStandardVersion = m_locatorUHD.getStandardVersionName();
        // Both lists are rebuilt empty even when there are no angles. In that case the centre
        // direction is left as it was.
        m_pivotsDirectionsInDataSystem = new ArrayList<>();
        m_PunitGlobal = new ArrayList<>();
        if (m_imageSphericalInnerCoords != null) {
            Points.Point3d Punit_realWorld, C;
            Points.Point3f Punit;
            for (Points.Point2f sphericalCoords : m_imageSphericalInnerCoords) {
                Punit_realWorld = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(new Points.Point2d(sphericalCoords));
                Punit = new Points.Point3f(RvTransformations.realToMotor(Punit_realWorld.x, Punit_realWorld.y, Punit_realWorld.z));
                // A null matrix leaves the point in the motor frame.
                if (locMtx != null) {
                    locMtx.transform(Punit);  //locatorUHD->motor
                }

                m_PunitGlobal.add(Punit);
                // Pivot k always matches vertex k, because both are appended in the same
                // iteration.
                m_pivotsDirectionsInDataSystem.add(RvUtilGeom.vecteurUnitaire(new Points.Point3f(m_locatorUHD.position()), Punit));
            }
            // The centre direction points from the locator position to the polygon centre computed
            // from the transformed vertices.
            C = RvAlgoPolygon.centreDuPolygone(m_PunitGlobal);
            m_centerDirInDataSystem = RvUtilGeom.vecteurUnitaire(new Points.Point3f(m_locatorUHD.position()), new Points.Point3f(C));

        }
    }

    /**
     * @return Direction from locator to tag center
     */
    public Vectors.Vector3f getTagCenterDirectionInDataSystem() {
        return m_centerDirInDataSystem;
    }

    /**
     * @return Station position
     */
    public Points.Point3f getTagStationPositionInDataSystem() {
        // Builds a new point from the locator position on every call. It is null when there is no
        // locator.
        return (m_locatorUHD != null) ? new Points.Point3f(m_locatorUHD.position()) : null;
    }

    public String getMyDescription() {
        // Returns null when there are no angles. Otherwise a locator must be set, since its name
        // is read.
        if (m_imageSphericalInnerCoords == null || m_imageSphericalInnerCoords.isEmpty()) return null;
        final String locatorNameUHD = m_locatorUHD.name();
        String decription = "TAG:: "
                + locatorNameUHD + "#" + ((m_locatorNameStandardVersion != null) ? m_locatorNameStandardVersion : "") + "#";
        boolean bFirst = true;
        for (Points.Point2f sphericalCoord : m_imageSphericalInnerCoords) {
            // Each vertex is written as "theta phi", and vertices are joined by commas. For
            // example, two vertices give "1.5 0.2,1.6 0.1".
            decription += (bFirst ? "" : ",") + sphericalCoord.x + " " + sphericalCoord.y;
            bFirst = false;
        }
        decription += "#" + m_localisationQuality.toString();
        return decription;
    }

    /**
     * Only the "TAG" key is handled, and any other key leaves the object unchanged. The data part
     * must hold at least four '#'-separated fields in the order getMyDescription writes them. A
     * missing field throws an index exception here.
     */
    public void feedMe(String[] tmpSplit, RvSiteStructure siteStructure) {
        final String tag = tmpSplit[0];
        String dataStr = (tmpSplit.length == 2 ? tmpSplit[1] : "");
        String locatorNameUHD;
        switch (tag) {
            case "TAG" -> {
                final String[] tmpSplit2 = dataStr.split("#");
                locatorNameUHD = tmpSplit2[0].trim();
                // The locator is looked up by name in the site structure, and the standard name is
                // then taken from the text rather than from the locator.
                this.m_locatorUHD = siteStructure.getLocatorUHD(locatorNameUHD, "P");
                this.m_locatorNameStandardVersion = tmpSplit2[1].trim();
                final String[] tmpSplit3 = tmpSplit2[2].trim().split(",");
                m_imageSphericalInnerCoords = new ArrayList<>();
                for (int k = 0; k < tmpSplit3.length; k++) {
                    final String[] tmpSplit4 = tmpSplit3[k].trim().split(" ");
                    final Points.Point2f sphericalCoord = new Points.Point2f(Float.parseFloat(tmpSplit4[0].trim()), Float.parseFloat(tmpSplit4[1].trim()));
                    m_imageSphericalInnerCoords.add(sphericalCoord);
                }
                // Quality is resolved by enum constant name, so an unknown name throws here.
                this.m_localisationQuality = RvRFItem.Quality.valueOf(tmpSplit2[3].trim());
            }
        }
    }

    /**
     *
     * @param data_out
     * @param versionId
     * @param format
     */
    public void writeBinary(DataOutputStream data_out, String versionId, String format) {
        try {
            // TagElement data writting
            String locatorKey = getLocatorName_ReturnStandardNameIfPossible();
            // The record layout is: UTF locator key, UTF standard name, int vertex count, that
            // many float pairs, then the int quality ordinal. Null strings become "". Errors are
            // only logged, so a failure can leave a partly written record on the stream.
            data_out.writeUTF((locatorKey == null ? "" : locatorKey));
            data_out.writeUTF((this.m_locatorNameStandardVersion == null ? "" : this.m_locatorNameStandardVersion));
            data_out.writeInt(m_imageSphericalInnerCoords != null ? m_imageSphericalInnerCoords.size() : 0);
            if (m_imageSphericalInnerCoords != null && !m_imageSphericalInnerCoords.isEmpty()) {
                for (Points.Point2f sphericalCoord : m_imageSphericalInnerCoords) {
                    data_out.writeFloat(sphericalCoord.x);
                    data_out.writeFloat(sphericalCoord.y);
                }
            }
            // Stored as an ordinal, so reordering the Quality constants would change how existing
            // data reads back.
            data_out.writeInt(m_localisationQuality.ordinal());
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     *
     * @param dis
     * @param versionId
     * @param format
     * @param siteStructure
     */
    public void readBinary(DataInputStream dis, String versionId, String format, RvSiteStructure siteStructure) {
        try {
            // TagElement data reading
            String locatorNameUHD = dis.readUTF();
            // The key is resolved against the site structure. Without one, the locator stays null
            // and compile would clear the derived data.
            this.m_locatorUHD = (siteStructure == null ? null : siteStructure.getLocatorUHD(locatorNameUHD, "P"));
            this.m_locatorNameStandardVersion = dis.readUTF();
            m_imageSphericalInnerCoords = new ArrayList<>();
            final int nbPts = dis.readInt();
            for (int k = 0; k < nbPts; k++) {
                final Points.Point2f sphericalCoord = new Points.Point2f(dis.readFloat(), dis.readFloat());
                m_imageSphericalInnerCoords.add(sphericalCoord);
            }
            // The quality is indexed back from the ordinal, and an out-of-range value throws here.
            // Any fields assigned before a failure keep their new values, and the error is only
            // logged.
            m_localisationQuality = RvRFItem.Quality.values()[dis.readInt()];
        } catch (Exception e) {
            Rvlog.logger.error("Unable to read binary tag element");
        }
    }

}
