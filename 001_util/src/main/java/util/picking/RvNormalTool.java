package util.picking;

import algo.gen.RvAlgo;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pov.panoramic.RvUtilPano;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtilStatistics;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudNormalCalculator;

public class RvNormalTool {

    //=====================================================================================
    //													MAIN
    //=====================================================================================
    public static void main(String[] args) throws IOException {

        final String rootpath = "E:/Projets MySurvey/CARGO_mySurvey/DATA/STRUCTURE/MAINDECK/Stations/M243/IMG";
        final String stationName = "T_082";

        Rvlog.initialize(rootpath);

        String testKey = "CREATE DUAL NORMAL BUFFER";
        switch (testKey) {

            case "CREATE NORMAL BUFFER": {
                String depthBufferKey = rootpath + "/" + stationName + " DEPTH_Z.png";
                BufferedImage srcDepthBuffer = RvUtilImage.load(depthBufferKey);
                RvDepthBufferPano db = RvDepthBufferPano.create(srcDepthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
                int destW = 1024;
                double scoreMax = 1e-3;
                double nbPointsMinRequiredForNormalCalculation_ratio = .15;
                int searchHalfSizeCanonic = 3;
                BufferedImage normalBuffer = generateNormalBuffer(db, destW, scoreMax, nbPointsMinRequiredForNormalCalculation_ratio, searchHalfSizeCanonic, true, NormalStorageMode.FULL);
                String destNormalBufferKey = rootpath + "/" + stationName + " NORMAL.png";
                RvUtilImage.saveImage(normalBuffer, destNormalBufferKey, ImageFileExt.PNG);
                break;
            }

            case "CREATE DUAL NORMAL BUFFER": {
                String depthBufferKey = rootpath + "/" + stationName + " DEPTH_Z.png";
                BufferedImage srcDepthBuffer = RvUtilImage.load(depthBufferKey);
                RvDepthBufferPano db = RvDepthBufferPano.create(srcDepthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
                String normalBufferKey = rootpath + "/" + stationName + " NORMAL.png";
                BufferedImage normalBuffer = RvUtilImage.load(normalBufferKey);

                final int dualNormalSearchHalfSize = 9;
                final double minimumAngularDeviationInDualNormalSearch = 5. * Math.PI / 180.;
                final double acceptableAngularDeviationForCanonicAxisPrecision = 1. * Math.PI / 180.;
                double scoreMaxAllowed = .01;
                double nbNormalsMinRequiredForDualCalculation_ratio = .1;
                boolean bCheckQuality = false;
                final int qualityCheckHalfSize = 9;
                final double nbNeighborsMinRequiredForQualityCheck_ratio = .05;
                final double acceptableAngularDeviationInDualNormalQualityCheck = 5. * Math.PI / 180.;
                BufferedImage dualNormalBuffer = generateDualNormalBuffer(db, normalBuffer,
                        true,
                        NormalStorageMode.FULL,
                        dualNormalSearchHalfSize,
                        minimumAngularDeviationInDualNormalSearch,
                        acceptableAngularDeviationForCanonicAxisPrecision,
                        scoreMaxAllowed,
                        nbNormalsMinRequiredForDualCalculation_ratio,
                        bCheckQuality,
                        qualityCheckHalfSize,
                        nbNeighborsMinRequiredForQualityCheck_ratio,
                        acceptableAngularDeviationInDualNormalQualityCheck);
                String destDualNormalBufferKey = rootpath + "/" + stationName + " DUAL_NORMAL.png";
                RvUtilImage.saveImage(dualNormalBuffer, destDualNormalBufferKey, ImageFileExt.PNG);
                break;
            }

            case "CREATE NORMAL AND DUAL NORMAL BUFFER": {
                String depthBufferKey = rootpath + "/" + stationName + " DEPTH_Z.png";
                BufferedImage srcDepthBuffer = RvUtilImage.load(depthBufferKey);
                RvDepthBufferPano db = RvDepthBufferPano.create(srcDepthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
                String normalBufferKey = rootpath + "/" + stationName + " NORMAL.png";
                int destW = 1024;
                double scoreMax = 1e-3;
                double nbPointsMinRequiredForNormalCalculation_ratio = .15;
                int searchHalfSizeCanonic = 3;
                BufferedImage normalBuffer = generateNormalBuffer(db, destW, scoreMax, nbPointsMinRequiredForNormalCalculation_ratio, searchHalfSizeCanonic, true, NormalStorageMode.FULL);
                RvUtilImage.saveImage(normalBuffer, normalBufferKey, ImageFileExt.PNG);

                final int dualNormalSearchHalfSize = 9;
                final double minimumAngularDeviationInDualNormalSearch = 5. * Math.PI / 180.;
                final double acceptableAngularDeviationForCanonicAxisPrecision = 1. * Math.PI / 180.;
                scoreMax = .01;
                double nbNormalsMinRequiredForDualCalculation_ratio = .1;
                boolean bCheckQuality = true;
                final int qualityCheckHalfSize = 9;
                final double nbNeighborsMinRequiredForQualityCheck_ratio = .05;
                final double acceptableAngularDeviationInDualNormalQualityCheck = 5. * Math.PI / 180.;
                BufferedImage dualNormalBuffer = generateDualNormalBuffer(db, normalBuffer,
                        true,
                        NormalStorageMode.FULL,
                        dualNormalSearchHalfSize,
                        minimumAngularDeviationInDualNormalSearch,
                        acceptableAngularDeviationForCanonicAxisPrecision,
                        scoreMax,
                        nbNormalsMinRequiredForDualCalculation_ratio,
                        bCheckQuality,
                        qualityCheckHalfSize,
                        nbNeighborsMinRequiredForQualityCheck_ratio,
                        acceptableAngularDeviationInDualNormalQualityCheck);
                String destDualNormalBufferKey = rootpath + "/" + stationName + " DUAL_NORMAL.png";
                RvUtilImage.saveImage(dualNormalBuffer, destDualNormalBufferKey, ImageFileExt.PNG);
                break;
            }

        }
    }

    /**
     * Remarque importante: le vecteur normal doit avoir des coordonnees donnees dans le repere SIVIEWBASIC
     * ECRITURE dans imgNormal (mode MEDIUM)
     * theta et phi sont quantifies sur [0..2559], le score est stocke dans la composante alpha.
     * @param iCol
     * @param iRow
     * @param nxMotorLocal
     * @param nyMotorLocal
     * @param nzMotorLocal
     * @param normalScore
     * @param normalBuffer
     */
    public static void writeMotorLocalNormalInfo(int iCol, int iRow, double nxMotorLocal, double nyMotorLocal, double nzMotorLocal, int normalScore, BufferedImage normalBuffer) {
        // The axes are permuted and x is negated before the spherical conversion. The readers
        // apply the inverse (-x, z, y), so writer and reader must keep the same permutation.
        Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(-nxMotorLocal, nzMotorLocal, nyMotorLocal);
        double theta_0_2PI = sphericalCoord.x; // [0->2PI]
        double phi_moinsPIsur2_PIsur2 = sphericalCoord.y; // [-PI/2->+PI/2]
        double phi_0_PI = phi_moinsPIsur2_PIsur2 + .5 * Math.PI; // [0->PI]
        // Quantification
        int storeCapacity = 2559;
        // With storeCapacity 2559, theta=2PI maps to 2559, so theta/256 stays at or below 9 and
        // fits one decimal digit of the red channel.
        int thetaInt = (int) ((theta_0_2PI * storeCapacity) / (2 * Math.PI)); // theta thetaInt [0=>2PI] => [0=>2559]
        int phiInt = (int) ((phi_0_PI * storeCapacity) / Math.PI); // phi phiInt [0=>PI] => [0=>2559]
        // Compression/conversion en Format ARGB
        int theta256 = thetaInt / 256;
        int theta1 = thetaInt - 256 * theta256;
        int phi256 = phiInt / 256;
        int phi1 = phiInt - 256 * phi256;
        int compR = theta256 * 10 + phi256;
        int compG = phi1;
        int compB = theta1;
        // The score goes into alpha unchanged. A score of 0 means "no normal", because
        // getNormalInfo returns -1 when alpha is 0.
        int compA = normalScore;
        // MEDIUM packing: the high nibble of red holds theta/256 (0..9) and the low digit holds
        // phi/256 (0..9), so red stays at or below 99. Green holds the low byte of phi and blue
        // the low byte of theta. Example: theta=1500 and phi=700 give R=5*10+2=52, G=188, B=220.
        int val = (compA << 24) | (compR << 16) | (compG << 8) | compB;
        normalBuffer.setRGB(iCol, iRow, val);
    }

    /**
     * Remarque importante: le vecteur normal doit avoir des coordonnees donnees dans le repere SIVIEWBASIC
     * LECTURE dans imgNormal (mode MEDIUM)
     * @param normalBuffer Image normal (si null => return => construite avec generateNormalBuffer)
     * @param transformationMatrix
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @param n Normal 3D trouvee en sortie
     * @return (n = normale) a cet endroit (int)scoreLog
     */
    private static int getNormalInfo(BufferedImage normalBuffer, Matrices.Mat4d transformationMatrix, int iH, int iV, Vectors.Vector3d n) {
        if (normalBuffer == null) return -1;
        int W = normalBuffer.getWidth();
        int H = normalBuffer.getHeight();
        // Lecture de la normale encodee
        int valueInt = normalBuffer.getRGB(iH % W, iV);
        int compA = (valueInt >> 24) & 0xFF;
        int compR = (valueInt >> 16) & 0xFF;
        int compG = (valueInt >> 8) & 0xFF;
        int compB = valueInt & 0xFF;
        // The red channel is decoded as decimal digits. R10 is theta/256 and R1 is phi/256, as
        // packed by writeMotorLocalNormalInfo, so R100 is 0 for any value written there.
        int R100 = compR / 100;
        int R10 = (compR - 100 * R100) / 10;
        int R1 = compR - 100 * R100 - 10 * R10;
        // The reconstructed value is in 0..2559, and dividing by 2559 maps 2559 back to exactly
        // 2PI.
        int thetaInt = R10 * 256 + compB; // [0->2PI] => thetaInt [0->2559]
        int phiInt = R1 * 256 + compG; // [0->PI] => phiInt [0->2559]
        int scoreInt = compA;
        if (scoreInt == 0)
            return -1; // Pas de normale valide
        // Decompression de la normale
        int storeCapacity = 2559;
        double thetaX = (thetaInt * 2.d * Math.PI) / storeCapacity; // [0->2PI]
        double thetaY = -.5 * Math.PI + (phiInt * Math.PI) / storeCapacity; // [-PI/2->+PI/2]
        Points.Point2d sphericalCoords = new Points.Point2d(thetaX, thetaY);
        Points.Point3d Punit_realWorld = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(sphericalCoords);
        // Conversion dans le systeme motor des coordonnees ecran
        n.set(-Punit_realWorld.x, Punit_realWorld.z, Punit_realWorld.y); // RepereDeCoordonnees.SIVIEWBASIC
        if (transformationMatrix != null)
            transformationMatrix.transform(n);
        return scoreInt;
    }

    public enum NormalStorageMode {
        FULL,
        MEDIUM,
        INT
    }

    public static final NormalStorageMode defaultNormalStorageMode = NormalStorageMode.INT;

    // Gestion du mode INT
    private final static int nbBits_theta_modeInt = 15;
    private final static int nbBits_phi_modeInt = 14;
    private final static int nbBits_score_modeInt = 3;
    private final static int capacity_theta_modeInt = (int) Math.pow(2., (double) nbBits_theta_modeInt);
    private final static int capacity_phi_modeInt = (int) Math.pow(2., (double) nbBits_phi_modeInt);
    private final static int capacity_score_modeInt = (int) Math.pow(2., (double) nbBits_score_modeInt);
    private final static int mask_theta_modeInt = capacity_theta_modeInt - 1;
    private final static int mask_phi_modeInt = (capacity_phi_modeInt - 1);
    private final static int mask_score_modeInt = (capacity_score_modeInt - 1);

    // Gestion du mode FULL
    public final static int carre256 = 256 * 256;

    /**
     * Remarque importante: le vecteur normal doit avoir des coordonnees donnees dans le repere SIVIEWBASIC
     * ECRITURE dans imgNormal (mode INT)
     * @param iCol
     * @param iRow
     * @param nxMotorLocal
     * @param nyMotorLocal
     * @param nzMotorLocal
     * @param normalScore
     * @param normalBuffer
     */
    public static void writeMotorLocalNormalInfo_Int(int iCol, int iRow, double nxMotorLocal, double nyMotorLocal, double nzMotorLocal, int normalScore, BufferedImage normalBuffer) {
        int iOut = normal2defaultNormalPacked(nxMotorLocal, nyMotorLocal, nzMotorLocal, normalScore);
        normalBuffer.setRGB(iCol, iRow, iOut);
    }

    /**
     * Moulinette de compactage
     * On note: thetaInt|phiInt|scoreInt
     * 15 bits : thetaInt
     * 14 bits : phiInt
     * 3 bits : scoreInt
     * @param nxMotorLocal
     * @param nyMotorLocal
     * @param nzMotorLocal
     * @param scoreLog
     * @return
     */
    public static int normal2defaultNormalPacked(double nxMotorLocal, double nyMotorLocal, double nzMotorLocal, int scoreLog) {
        Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(-nxMotorLocal, nzMotorLocal, nyMotorLocal);
        double theta_0_2PI = sphericalCoord.x; // [0->2PI]
        double phi_moinsPIsur2_PIsur2 = sphericalCoord.y; // [-PI/2->+PI/2]
        double phi_0_PI = phi_moinsPIsur2_PIsur2 + .5 * Math.PI; // [0->PI]

        // Quantification, l'appel à min borne le score a la capacite du mode INT
        int iTheta = (int) ((theta_0_2PI * capacity_theta_modeInt) / (2 * Math.PI)); // theta thetaInt [0=>2PI) => [0=>32767]
        // Theta exactly 2PI would quantize to 32768, which needs 16 bits. It is clamped to 32767
        // so it cannot spill into the sign or overflow.
        if (iTheta == capacity_theta_modeInt)
            iTheta = capacity_theta_modeInt - 1;
        int iPhi = (int) ((phi_0_PI * capacity_phi_modeInt) / Math.PI); // phi phiInt [0=>PI) => [0=>16383]
        // Phi exactly PI would give 16384, which needs 15 bits. Clamping keeps it inside its
        // 14-bit field so it cannot overwrite theta.
        if (iPhi == capacity_phi_modeInt)
            iPhi = capacity_phi_modeInt - 1;
        // Only 3 bits are available, so scores above 7 saturate to 7. A score of 0 is stored as 0
        // and later reads as "no normal".
        int scoreInt = Math.min(scoreLog, capacity_score_modeInt - 1);

        // Compression/conversion en Format RGBA
        int iOut = iTheta << (nbBits_phi_modeInt + nbBits_score_modeInt); // 15 bits
        iOut |= iPhi << nbBits_score_modeInt; // 14 bits
        iOut |= scoreInt; // 3 bits
        // 15 + 14 + 3 = 32 bits au total

        return iOut;
    }

    /**
     * Convertit une normale stockee en mode INT en normale 3D
     * On note: thetaInt|phiInt|scoreInt
     * 15 bits : thetaInt
     * 14 bits : phiInt
     * 3 bits : scoreInt
     * @param normalPacked
     * @return normale, ou null si le score est nul
     */
    public static Vectors.Vector3f defaultNormalPacked2normal(int normalPacked) {
        // The score is checked first: a zero score means the pixel was never written, because an
        // empty TYPE_INT_ARGB pixel is 0.
        int scoreInt = normalPacked & mask_score_modeInt;
        if (scoreInt == 0)
            return null;
        // The mask removes the sign extension that >> produces when theta's top bit is set.
        int iTheta = (normalPacked >> (nbBits_phi_modeInt + nbBits_score_modeInt)) & mask_theta_modeInt;
        int iPhi = (normalPacked >> nbBits_score_modeInt) & mask_phi_modeInt;
        // Dividing by the capacity (not capacity-1) mirrors the writer. Each decoded angle is the
        // lower edge of its quantization bin, so the error is below one step, about 0.011 degrees
        // for theta.
        double theta = (iTheta * 2 * Math.PI) / capacity_theta_modeInt;
        double phi = -0.5 * Math.PI + (iPhi * Math.PI) / capacity_phi_modeInt;

        Points.Point2d sphericalCoords = new Points.Point2d(theta, phi);
        Points.Point3d Punit_realWorld = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(sphericalCoords);
        // The inverse of the writer's axis permutation: the stored (-x, z, y) becomes (x, y, z)
        // again.
        Vectors.Vector3f n = new Vectors.Vector3f((float) -Punit_realWorld.x, (float) Punit_realWorld.z, (float) Punit_realWorld.y);
        return n;
    }

    /**
     * Remarque importante: le vecteur normal doit avoir des coordonnees donnees dans le repere SIVIEWBASIC
     * LECTURE dans imgNormal (mode INT)
     * @param normalBuffer Image normal (si null => return => construite avec generateNormalBuffer)
     * @param transformationMatrix
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @param n Normal 3D trouvee en sortie
     * @return (n = normale) a cet endroit (int)scoreLog
     */
    private static int getNormalInfo_Int(BufferedImage normalBuffer, Matrices.Mat4d transformationMatrix, int iH, int iV, Vectors.Vector3d n) {
        if (normalBuffer == null) return -1;
        int W = normalBuffer.getWidth();
        int H = normalBuffer.getHeight();
        // Lecture de la normale encodee
        int normalPacked = normalBuffer.getRGB(iH % W, iV);
        int scoreInt = normalPacked & mask_score_modeInt;
        if (scoreInt == 0)
            return -1; // Pas de normale valide

        // The score was already checked non-zero above, so this null branch is only reached if the
        // two checks disagree.
        Vectors.Vector3f normalLocal = defaultNormalPacked2normal(normalPacked);
        if (normalLocal == null)
            return -1;

        // Décompression de la normale
        // Conversion dans le systeme motor des coordonnees ecran
        n.set(normalLocal); // RepereDeCoordonnees.SIVIEWBASIC
        if (transformationMatrix != null)
            transformationMatrix.transform(n);
        return scoreInt;
    }

    /**
     * Formatage ARGB
     * @param normalBuffer Image normal (construite avec generateNormalBuffer)
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @return score a cet endroit (int)scoreLog
     */
    private static int getNormalScore(BufferedImage normalBuffer, int iH, int iV) {
        // This check only logs. An out-of-range index still reaches getRGB, which throws.
        if (iH < 0 || iH >= normalBuffer.getWidth() || iV < 0 || iV >= normalBuffer.getHeight())
            Rvlog.logger.debug("En dehors de l'image!!!!");
        int valueInt = normalBuffer.getRGB(iH, iV);
        return (valueInt >> 24) & 0xFF;
    }

    /**
     * Formatage INT
     * @param normalBuffer Image normal (construite avec generateNormalBuffer)
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @return score a cet endroit (int)scoreLog
     */
    private static int getNormalScore_Int(BufferedImage normalBuffer, int iH, int iV) {
        if (iH < 0 || iH >= normalBuffer.getWidth() || iV < 0 || iV >= normalBuffer.getHeight())
            Rvlog.logger.debug("En dehors de l'image!!!!");
        int valueInt = normalBuffer.getRGB(iH, iV);
        // 0x7 is mask_score_modeInt written out: the low 3 bits of the INT layout.
        return valueInt & 0x00000007;
    }

    /**
     * Remarque importante: le vecteur normal doit avoir des coordonnees donnees dans le repere SIVIEWBASIC
     * ECRITURE dans imgNormal (mode FULL)
     * Le stockage est fait au millieme de degre pres: theta dans la moitie haute de l'image, phi dans la
     * moitie basse. Le score est code dans l'alpha de theta (255 - score).
     * @param iCol
     * @param iRow
     * @param nxMotorLocal
     * @param nyMotorLocal
     * @param nzMotorLocal
     * @param normalScore
     * @param normalBuffer
     */
    public static void writeMotorLocalNormalInfo_Full(int iCol, int iRow, double nxMotorLocal, double nyMotorLocal, double nzMotorLocal, int normalScore, BufferedImage normalBuffer) {
        // FULL mode uses an image of height destW, twice the panorama height. Theta goes in the
        // top half at iRow and phi in the bottom half at iRow+halfH, so iRow must be below halfH.
        int halfH = (int) (.5 * normalBuffer.getHeight());
        Points.Point2d sphericalCoord = RvMatrixTransformation.getSphericalCoordinates(-nxMotorLocal, nzMotorLocal, nyMotorLocal);
        double theta_0_2PI = sphericalCoord.x; // [0->2PI]
        double phi_moinsPIsur2_PIsur2 = sphericalCoord.y; // [-PI/2->+PI/2]
        double phi_0_PI = phi_moinsPIsur2_PIsur2 + .5 * Math.PI; // [0->PI]

        // Quantification au millieme de degre pres
        int thetaIntMilliDeg = (int) (1000 * theta_0_2PI * 180 / Math.PI);
        int phiIntMilliDeg = (int) (1000 * phi_0_PI * 180 / Math.PI);

        // Compression/conversion en Format ARGB
        int theta256x256 = thetaIntMilliDeg / carre256;
        int theta256 = (thetaIntMilliDeg - carre256 * theta256x256) / 256;
        int theta1 = thetaIntMilliDeg - 256 * theta256 - carre256 * theta256x256;
        int phi256x256 = phiIntMilliDeg / carre256;
        int phi256 = (phiIntMilliDeg - carre256 * phi256x256) / 256;
        int phi1 = phiIntMilliDeg - 256 * phi256 - carre256 * phi256x256;
        // The alpha of the theta pixel holds 255-score, so a score of 0 gives alpha 255. A pixel
        // never written keeps alpha 0 in both rows, which the readers detect on the phi pixel.
        // Scores above 255 would overflow alpha.
        normalBuffer.setRGB(iCol, iRow, ((255 - normalScore) << 24) | ((theta256x256) << 16) | ((theta256) << 8) | (theta1));
        // The phi pixel's alpha is forced to 0xFF. It carries no score; it only marks the pixel
        // as written.
        normalBuffer.setRGB(iCol, iRow + halfH, (0xFF << 24) | ((phi256x256) << 16) | ((phi256) << 8) | (phi1));
    }

    /**
     * Remarque importante: le vecteur normal doit avoir des coordonnees donnees dans le repere SIVIEWBASIC
     * LECTURE dans imgNormal (mode FULL)
     * Le stockage est fait au millieme de degre pres: theta dans la moitie haute de l'image, phi dans la
     * moitie basse. Le score est code dans l'alpha de theta (255 - score).
     * @param normalBuffer Image normal (si null => return => construite avec generateNormalBuffer)
     * @param transformationMatrix
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @param n Normal 3D trouvee en sortie (image cylindrique)
     * @return (n = normale) a cet endroit (int)scoreLog
     */
    public static int getNormalInfo_Full(BufferedImage normalBuffer, Matrices.Mat4d transformationMatrix, int iH, int iV, Vectors.Vector3d n) {
        if (normalBuffer == null) return -1;
        int W = normalBuffer.getWidth();
        int H = normalBuffer.getHeight();
        int halfH = (int) (.5 * H);

        // Lecture de la normale encodee
        int valueTheta = normalBuffer.getRGB(iH % W, iV);
        // The alpha is inverted to undo the 255-score encoding. Only a written pixel with score 0
        // is rejected here.
        int scoreInt = 255 - ((valueTheta >> 24) & 0xFF);
        if (scoreInt == 0)
            return -1; // Pas de normale valide
        int theta256x256 = (valueTheta >> 16) & 0xFF;
        int theta256 = (valueTheta >> 8) & 0xFF;
        int theta1 = valueTheta & 0xFF;

        // The phi row is read at the same column, offset by half the image height, matching
        // writeMotorLocalNormalInfo_Full.
        int valuePhi = normalBuffer.getRGB(iH % W, iV + halfH);
        // A written phi pixel always has alpha 0xFF, so alpha 0 means the pixel was never written.
        if (((valuePhi >> 24) & 0xFF) == 0)
            return -1; // Pas de normale valide
        int phi256x256 = (valuePhi >> 16) & 0xFF;
        int phi256 = (valuePhi >> 8) & 0xFF;
        int phi1 = valuePhi & 0xFF;

        int thetaIntMilliDeg = theta256x256 * carre256 + theta256 * 256 + theta1;
        int phiIntMilliDeg = phi256x256 * carre256 + phi256 * 256 + phi1;

        // Decompression de la normale
        double thetaX = (thetaIntMilliDeg * Math.PI) / 180000; // [0->360) degres
        double thetaY = -.5 * Math.PI + (phiIntMilliDeg * Math.PI) / 180000; // [-90=>+90) degres
        Points.Point2d sphericalCoords = new Points.Point2d(thetaX, thetaY);
        Points.Point3d Punit_realWorld = RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(sphericalCoords);

        // Conversion dans le systeme motor des coordonnees ecran
        n.set(-Punit_realWorld.x, Punit_realWorld.z, Punit_realWorld.y); // RepereDeCoordonnees.SIVIEWBASIC
        if (transformationMatrix != null)
            transformationMatrix.transform(n);
        return scoreInt;
    }

    /**
     * Formatage FULL
     * @param normalBuffer Image normal (construite avec generateNormalBuffer)
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @return score a cet endroit (int)scoreLog
     */
    private static int getNormalScore_Full(BufferedImage normalBuffer, int iH, int iV) {
        // Out-of-range coordinates are only logged. getRGB then throws for pixels outside the
        // image, while rows in the lower (phi) half are read without complaint and return the phi
        // pixel's inverted alpha of 0.
        if (iH < 0 || iH >= normalBuffer.getWidth() || iV < 0 || iV >= (int) (.5 * normalBuffer.getHeight()))
            Rvlog.logger.debug("En dehors de l'image!!!!");

        int halfH = (int) (.5 * normalBuffer.getHeight());
        // A never written pixel has a phi pixel with alpha 0: it holds no normal, so score 0.
        if (iV >= 0 && iV < halfH && ((normalBuffer.getRGB(iH, iV + halfH) >> 24) & 0xFF) == 0)
            return 0;
        int valueInt = normalBuffer.getRGB(iH, iV);
        return 255 - ((valueInt >> 24) & 0xFF);
    }

    /**
     * Choix du format de lecture selon le flag storageMode
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @return score a cet endroit (int)scoreLog
     */
    public static int getNormalScore(BufferedImage normalBuffer, int iH, int iV, NormalStorageMode storageMode) {
        // Any mode other than MEDIUM or INT, including FULL, takes the FULL layout. The mode must
        // match the one used to write the buffer.
        switch (storageMode) {
            case MEDIUM: {
                return getNormalScore(normalBuffer, iH, iV);
            }

            case INT: {
                return getNormalScore_Int(normalBuffer, iH, iV);
            }

            default: {
                return getNormalScore_Full(normalBuffer, iH, iV);
            }

        }
    }

    /**
     * @param normalBuffer Image normal (si null => return => construite avec generateNormalBuffer)
     * @param iH indice iHorizontal = iCol dans l'image cylindrique destination
     * @param iV indice iVertical = iRow dans l'image cylindrique destination
     * @param n Normal 3D trouvee en sortie
     * @return (n = normale) a cet endroit (int)scoreLog
     */
    public static int getNormalInfo(BufferedImage normalBuffer, Matrices.Mat4d transformationMatrix, int iH, int iV, Vectors.Vector3d n, NormalStorageMode storageMode) {

        // The same dispatch as for scores: the reader mode must match the writer mode, or the
        // decoded angles are meaningless.
        switch (storageMode) {
            case MEDIUM: {
                return getNormalInfo(normalBuffer, transformationMatrix, iH, iV, n);
            }

            case INT: {
                return getNormalInfo_Int(normalBuffer, transformationMatrix, iH, iV, n);
            }

            default: {
                return getNormalInfo_Full(normalBuffer, transformationMatrix, iH, iV, n);
            }

        }
    }

    /**
     * Generation de l'image des normales associee a l'image des depths
     * @param depthBuffer Buffer recensant les depths sur Pano
     * @param destW Largeur selon columns de l'image des normales (peut etre differente de la largeur du
     * buffer des depth)
     * @param scoreMaxAllowed Valeur max acceptable pour le score d'ajustement au plan
     * @param nbPointsMinRequiredForNormalCalculationRatio
     * @param searchHalfSizeCanonic Rayon de la zone de recherche pour une largeur canonique de 1024
     * @param bVerbose Indique s'il faut afficher des commentaires dans la console
     * @param storageMode mode FULL, MEDIUM ou INT (si MEDIUM ou INT => image de hauteur W/2)
     * @return Image des normales
     */
    public static BufferedImage generateNormalBuffer(@Nullable RvDepthBufferPano depthBuffer, int destW,
            double scoreMaxAllowed,
            double nbPointsMinRequiredForNormalCalculationRatio,
            int searchHalfSizeCanonic,
            boolean bVerbose, NormalStorageMode storageMode) {

        if (depthBuffer == null)
            return null;

        // The panorama covers 2PI horizontally and PI vertically, so its height is half its width.
        // FULL doubles the height to hold the phi half.
        int destH = destW / 2;
        BufferedImage normalBuffer = null;
        switch (storageMode) {
            case MEDIUM: {
                normalBuffer = new BufferedImage(destW, destH, BufferedImage.TYPE_INT_ARGB);
                break;
            }

            case INT: {
                normalBuffer = new BufferedImage(destW, destH, BufferedImage.TYPE_INT_ARGB);
                break;
            }

            default: {
                normalBuffer = new BufferedImage(destW, destW, BufferedImage.TYPE_INT_ARGB);
                break;
            }

        }

        int W = depthBuffer.getWidth();
        int H = depthBuffer.getHeight();

        // The depth buffer may have another resolution. Example: a depth width of 4096 and
        // destW=1024 give a ratio of 4, so each normal pixel samples every 4th depth pixel.
        double ratioDepthToNormal = (double) W / destW;

        // Ecart de profondeur max accepte entre un point voisin et le point centrique
        double dmaxDepthAllowed = .1;

        // Rayon de la zone de recherche exprime en pixels de la depth buffer
        final double canoSize = 1024; // Largeur canonique
        double ratioDepthToCanoSize = (double) W / canoSize;
        // The search radius is scaled from a 1024-wide canonical image. Example:
        // searchHalfSizeCanonic=3 with W=4096 gives 12 pixels, a 25x25 window. With W below about
        // 342 it truncates to 0.
        int searchHalfSizeInDepthBuffer_nbRows = (int) (searchHalfSizeCanonic * ratioDepthToCanoSize);
        int searchHalfSizeInDepthBuffer_nbCols = (int) (searchHalfSizeCanonic * ratioDepthToCanoSize);

        List<Points.Point3d> lesPointsLocaux = new ArrayList<>();

        double[] bestNormal = new double[3];
        double[] barycenter = new double[3];
        Vectors.Vector3f n = new Vectors.Vector3f();

        double planarPixelSize_1meter = Math.PI / H;

        // Nb de points minimum requis pour le calcul de la normale
        int nbPointsMinRequiredForNormalCalculation = (int) (nbPointsMinRequiredForNormalCalculationRatio
                * (2 * searchHalfSizeInDepthBuffer_nbRows + 1) * (2 * searchHalfSizeInDepthBuffer_nbCols + 1));
        // A plane fit needs at least 3 points, whatever the ratio gives.
        if (nbPointsMinRequiredForNormalCalculation < 3)
            nbPointsMinRequiredForNormalCalculation = 3;

        int[] centricSearchRow = new int[3];
        centricSearchRow[0] = 0;
        centricSearchRow[1] = -1;
        centricSearchRow[2] = 1;
        int[] centricSearchCol = new int[3];
        centricSearchCol[0] = 0;
        centricSearchCol[1] = -1;
        centricSearchCol[2] = 1;

        Vectors.Vector3f localDir = new Vectors.Vector3f();
        Points.Point3d CentricLocal = new Points.Point3d();

        Points.Point3d Plocal = new Points.Point3d();
        // boucle sur les COLS
        for (int iCol = 0; iCol < destW; iCol++) {

            // Affichage resultat intermediaire
            if (bVerbose && iCol % 100 == 0)
                Rvlog.logger.debug("generateNormalBuffer: treating column " + iCol);

            int srcCol = (int) (iCol * ratioDepthToNormal);
            if (srcCol >= W)
                srcCol = W - 1;

            // boucle sur les lignes
            for (int iRow = 0; iRow < destH; iRow++) {
                int srcRow = (int) (iRow * ratioDepthToNormal);
                if (srcRow >= H)
                    srcRow = H - 1;

                // Ne traiter que partie centrale verticale 
                if (srcRow - searchHalfSizeInDepthBuffer_nbRows >= 0 && srcRow + searchHalfSizeInDepthBuffer_nbRows < H) {
                    lesPointsLocaux.clear();

                    double centricDepth = depthBuffer.getCentricLocal(W, H, srcCol, srcRow, CentricLocal);
                    // A depth of 0 means no measurement. The list is then left empty, which fails
                    // the size test below.
                    if (centricDepth != 0) {
                        // recuperer les points locaux
                        lesPointsLocaux = depthBuffer.getLocalPoints(W, H, srcCol, srcRow,
                                searchHalfSizeInDepthBuffer_nbCols, searchHalfSizeInDepthBuffer_nbRows,
                                centricDepth, dmaxDepthAllowed);
                    }

                    // calcul de la normale si possible
                    if (lesPointsLocaux.size() >= nbPointsMinRequiredForNormalCalculation) {

                        RvPointCloudNormalCalculator normalCalculator = RvPointCloudNormalCalculator.getLocalNormal(lesPointsLocaux, nbPointsMinRequiredForNormalCalculation, true);
                        double score = normalCalculator.score;

                        // A lower score means a better plane fit. Fits worse than scoreMaxAllowed
                        // leave the pixel unwritten.
                        if (score > scoreMaxAllowed)
                            continue;

                        // The score is stored as round(log10(1/score)). Example: 1e-4 gives 4. A
                        // score at or above about 0.32 rounds to 0, which readers treat as no
                        // normal. A score of exactly 0 gives infinity, which (int) turns into
                        // Integer.MAX_VALUE and min caps at 255.
                        double scoreLog = Math.round(Math.log10(1. / score));
                        int scoreInt = Math.min((int) scoreLog, 255);

                        // Convention d'orientation vers le capteur du vecteur normal
                        n.set(normalCalculator.normal);
                        RvUtilPano.getLocalDirection(srcCol, srcRow, W, H, localDir);
                        // Au niveau du point, orienter la normale vers le capteur
                        if (RvUtilGeom.produitScalaire(n, localDir) > 0.)
                            n.negate(); // L'inverser si necessaire

                        // Ecriture de l'info normale
                        switch (storageMode) {
                            case MEDIUM: {
                                writeMotorLocalNormalInfo(iCol, iRow, n.x, n.y, n.z, scoreInt, normalBuffer); // mode Motor
                                break;
                            }

                            case INT: {
                                writeMotorLocalNormalInfo_Int(iCol, iRow, n.x, n.y, n.z, scoreInt, normalBuffer); // mode Motor
                                break;
                            }

                            default: {
                                writeMotorLocalNormalInfo_Full(iCol, iRow, n.x, n.y, n.z, scoreInt, normalBuffer); // mode Motor
                                break;
                            }

                        }

                    }
                }
            }
        }

        return normalBuffer;
    }

    /**
     * Generation de l'image des Dual normales associee a l'image des depths
     * @param depthBuffer Buffer recensant les depths sur Pano
     * @param normalBuffer Image des normales (construite avec generateNormalBuffer)
     * @param bVerbose Indique s'il faut afficher des commentaires dans la console
     * @param storageMode mode FULL, MEDIUM ou INT (si MEDIUM ou INT => image de hauteur W/2)
     * @param scoreMaxAllowed Valeur max acceptable pour le score d'ajustement de la dual normale
     * @return Image des dual normales
     */
    public static BufferedImage generateDualNormalBuffer(
            @Nullable RvDepthBufferPano depthBuffer,
            BufferedImage normalBuffer,
            boolean bVerbose, NormalStorageMode storageMode,

            // recherche des dual normales
            final int dualNormalSearchHalfSize,
            final double minimumAngularDeviationInDualNormalSearch,
            final double acceptableAngularDeviationForCanonicAxisPrecision,
            double scoreMaxAllowed,
            double nbNormalsMinRequiredForDualCalculation_ratio,

            // quality check en fonction des voisines
            boolean bCheckQuality,
            final int qualityCheckHalfSize,
            final double nbNeighborsMinRequiredForQualityCheck_ratio,
            final double acceptableAngularDeviationInDualNormalQualityCheck) {

        if (depthBuffer == null)
            return null;

        int W_depth = depthBuffer.getWidth();
        int H_depth = depthBuffer.getHeight();
        int W_normal = normalBuffer.getWidth();
        // The height is derived from the width, so this works for FULL buffers (height W) and
        // half-height buffers alike.
        int H_normal = (int) (.5 * W_normal);

        int sizeTab = W_normal * H_normal;
        // Row-major per-pixel results: index iRow*W_normal+iCol. Pixels never fitted stay null,
        // +infinity and false.
        Vectors.Vector3d[] dualNormalTab = new Vectors.Vector3d[sizeTab];
        double[] dualNormalScoreTab = new double[sizeTab];
        boolean[] dualNormalFlagTab = new boolean[sizeTab]; // normale acceptable ou non
        for (int i = 0; i < sizeTab; i++) {
            dualNormalTab[i] = null;
            dualNormalScoreTab[i] = Double.POSITIVE_INFINITY;
            dualNormalFlagTab[i] = false;
        }

        double ratioDepthToNormal = (double) W_depth / W_normal;

        double planarPixelSize_1meter = Math.PI / H_depth;

        int[] centricSearchRow = new int[3];
        centricSearchRow[0] = 0;
        centricSearchRow[1] = -1;
        centricSearchRow[2] = 1;
        int[] centricSearchCol = new int[3];
        centricSearchCol[0] = 0;
        centricSearchCol[1] = -1;
        centricSearchCol[2] = 1;

        final double dmaxDepthAllowed = .1;
        final double cosMinimumAngularDeviationInDualNormalSearch = Math.cos(minimumAngularDeviationInDualNormalSearch);
        final double cosAcceptableAngularDeviationForCanonicAxisPrecision = Math.cos(acceptableAngularDeviationForCanonicAxisPrecision);

        // Nb de normales minimum requis pour le calcul de la dual normale
        int nbNormalsMinRequiredForDualCalculation = (int) (nbNormalsMinRequiredForDualCalculation_ratio * (2 * dualNormalSearchHalfSize + 1) * (2 * dualNormalSearchHalfSize + 1));
        if (nbNormalsMinRequiredForDualCalculation < 3)
            nbNormalsMinRequiredForDualCalculation = 3;

        Vectors.Vector3d n = new Vectors.Vector3d();
        ArrayList<Points.Point3d> points = new ArrayList<>(); // contient les +/- normales a ajuster
        ArrayList<Vectors.Vector3d> normals = new ArrayList<>(); // contient toutes les normales acceptables
        Vectors.Vector3f localDir = new Vectors.Vector3f();

        RvPointCloudNormalCalculator normalCalculator = new RvPointCloudNormalCalculator();
        Points.Point3d Plocal = new Points.Point3d();
        Points.Point3d CentricLocal = new Points.Point3d();

        // boucle sur les COLS
        for (int iCol = 0; iCol < W_normal; iCol++) {

            // Affichage resultat intermediaire
            if (bVerbose && iCol % 100 == 0)
                Rvlog.logger.debug("generateDualNormalBuffer_DEBUG: treating column " + iCol);

            int srcCol_normal = iCol;
            int srcCol_depth = (int) (iCol * ratioDepthToNormal);
            if (srcCol_depth >= W_depth)
                srcCol_depth = W_depth - 1;

            // boucle sur les lignes
            for (int iRow = 0; iRow < H_normal; iRow++) {

                int srcRow_normal = iRow;
                int srcRow_depth = (int) (iRow * ratioDepthToNormal);
                if (srcRow_depth >= H_depth)
                    srcRow_depth = H_depth - 1;

                // Ne traiter que la partie centrale de l'image
                if (srcRow_normal - dualNormalSearchHalfSize >= 0 && srcRow_normal + dualNormalSearchHalfSize < H_normal) {

                    // On a besoin d'une profondeur valide au point centrique et des profondeurs voisines
                    points.clear();
                    normals.clear();

                    double centricDepth = depthBuffer.getCentricLocal(W_depth, H_depth, srcCol_depth, srcRow_depth, CentricLocal);
                    if (centricDepth != 0.) {

                        // Recuperer les normales locales dans un voisinage donne
                        for (int ic_normal = -dualNormalSearchHalfSize; ic_normal <= dualNormalSearchHalfSize; ic_normal++) {
                            int searchCol_normal = srcCol_normal + ic_normal;
                            if (searchCol_normal < 0)
                                searchCol_normal += W_normal;
                            if (searchCol_normal >= W_normal)
                                searchCol_normal -= W_normal;

                            // The depth column offset is scaled by the resolution ratio and then
                            // wrapped once. This assumes the offset is smaller than one image
                            // width.
                            int searchCol_depth = srcCol_depth + (int) (ratioDepthToNormal * ic_normal);
                            if (searchCol_depth < 0)
                                searchCol_depth += W_depth;
                            if (searchCol_depth >= W_depth)
                                searchCol_depth -= W_depth;

                            for (int ir_normal = -dualNormalSearchHalfSize; ir_normal <= dualNormalSearchHalfSize; ir_normal++) {

                                int searchRow_normal = srcRow_normal + ir_normal;
                                // The depth row is clamped only at the bottom. The window test
                                // above keeps the normal row valid, and with ratio ≥1 the depth
                                // row stays non-negative too.
                                int searchRow_depth = srcRow_depth + (int) (ratioDepthToNormal * ir_normal);
                                if (searchRow_depth >= H_depth)
                                    searchRow_depth = H_depth - 1;

                                double depth = depthBuffer.getDepth(searchCol_depth, searchRow_depth);
                                if (depth != 0.) {
                                    // Ne garder que les voisins a une profondeur proche du point centrique
                                    if (Math.abs(depth - centricDepth) < dmaxDepthAllowed) {

                                        // Neighbor normals are read untransformed from the input
                                        // buffer, in the same storage mode as that buffer.
                                        int scoreInt = getNormalInfo(normalBuffer, null, searchCol_normal, searchRow_normal, n, storageMode);
                                        if (scoreInt != -1) {
                                            n.normalize();
                                            normals.add(new Vectors.Vector3d(n));
                                            // Each normal is added together with its opposite, so
                                            // the point set is symmetric about the origin. Fitting
                                            // a plane to it yields the direction most
                                            // perpendicular to all the normals, for example a
                                            // crease axis.
                                            points.add(new Points.Point3d(n.x, n.y, n.z)); // true normal to adjust
                                            points.add(new Points.Point3d(-n.x, -n.y, -n.z)); // its negative for fitting algorithm
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Optimisation = l'ecart angulaire entre la normale moyenne et les normales doit etre assez grand
                    if (normals.size() >= nbNormalsMinRequiredForDualCalculation) {

                        // Calcul de la normale moyenne de localite
                        boolean bIsFlat = true; // suppose que c'est plat
                        Vectors.Vector3d meanNormal = RvUtilStatistics.getMeanNormal(normals);
                        double scal;
                        for (Vectors.Vector3d normal : normals) {
                            scal = Math.abs(RvUtilGeom.produitScalaire(normal, meanNormal));
                            // la zone est plane si chaque normale est accordante avec la moyenne
                            if (scal < cosMinimumAngularDeviationInDualNormalSearch) {
                                bIsFlat = false;
                                break;
                            }
                        }
                        if (bIsFlat == false) { // Attention le cosinus est decroissant
                            double[] dualNormal = new double[3];
                            double[] dualBarycenter = new double[3];
                            double score = RvAlgo.getNormalBestFit(points, null, null, dualNormal, dualBarycenter);

                            if (score < scoreMaxAllowed) {

                                n.set((float) (dualNormal[0]), (float) (dualNormal[1]), (float) (dualNormal[2]));

                                // Inverser, si necessaire, le sens de la normale
                                RvUtilPano.getLocalDirection(srcCol_normal, srcRow_normal, W_normal, H_normal, localDir);
                                if (RvUtilGeom.produitScalaire(n.x, n.y, n.z, localDir.x, localDir.y, localDir.z) > 0.) {
                                    n.negate();
                                }

                                dualNormalTab[iRow * W_normal + iCol] = new Vectors.Vector3d(n);
                                dualNormalScoreTab[iRow * W_normal + iCol] = score;
                                dualNormalFlagTab[iRow * W_normal + iCol] = true; // possibly replaced after the quality check
                            }
                        }
                    }
                }
            }
        }

        // ////////////////////////////////////////////////////////////////////
        // QUALITY CHECK
        // Analyse des voisines
        // ////////////////////////////////////////////////////////////////////
        if (bCheckQuality) {
            int qualityCheckSize = 2 * qualityCheckHalfSize + 1;
            // The minimum is a ratio of the window side (2h+1), not of its area. Example: h=9
            // gives 19*0.05 = 0 before the floor of 3.
            int minNbNeighbors = (int) (nbNeighborsMinRequiredForQualityCheck_ratio * qualityCheckSize);
            if (minNbNeighbors < 3)
                minNbNeighbors = 3;
            double cosMinimumAngularDeviationInDualNormalQualityCheck = Math.cos(acceptableAngularDeviationInDualNormalQualityCheck);
            ArrayList<Vectors.Vector3d> neighbors = new ArrayList<>();
            Vectors.Vector3d dualNormalHere = null;
            for (int iCol = 0; iCol < W_normal; iCol++) {

                // Rows closer than qualityCheckHalfSize to the top or bottom are not checked and
                // keep their flag. Inner rows are checked so that rowInd stays inside the table.
                for (int iRow = qualityCheckHalfSize; iRow < H_normal - qualityCheckHalfSize; iRow++) {
                    dualNormalHere = dualNormalTab[iRow * W_normal + iCol];
                    if (dualNormalHere == null)
                        continue;

                    // Assembler les voisins
                    neighbors.clear();
                    for (int ic = -qualityCheckHalfSize; ic <= qualityCheckHalfSize; ic++) {
                        int colInd = iCol + ic;
                        if (colInd < 0)
                            colInd += W_normal;
                        if (colInd >= W_normal)
                            colInd -= W_normal;
                        for (int ir = -qualityCheckHalfSize; ir <= qualityCheckHalfSize; ir++) {

                            int rowInd = iRow + ir;
                            if (ic == 0 && ir == 0)
                                continue;
                            if (dualNormalTab[rowInd * W_normal + colInd] != null)
                                neighbors.add(dualNormalTab[rowInd * W_normal + colInd]);
                        }
                    }

                    // Trop peu de voisins
                    if (neighbors.size() < minNbNeighbors) {
                        dualNormalFlagTab[iRow * W_normal + iCol] = false; // refused
                        continue;
                    }

                    // Analyse de la qualite de la normale en fonction des voisins
                    boolean bAcceptableQuality = true;
                    int nbKO = 0;
                    double scal;
                    for (Vectors.Vector3d neighbor : neighbors) {
                        scal = Math.abs(RvUtilGeom.produitScalaire(dualNormalHere, neighbor));
                        if (scal < cosMinimumAngularDeviationInDualNormalQualityCheck) {
                            nbKO++;
                        }
                    }
                    // A dual normal is rejected when more than half of its neighbors deviate by
                    // more than the tolerance. Opposite directions count as agreeing because of
                    // abs.
                    if (nbKO > 0.5 * neighbors.size()) {
                        // Verdict = la normale actuelle n'est pas en accord avec ses voisines (plus d'une sur deux)
                        bAcceptableQuality = false;
                        dualNormalFlagTab[iRow * W_normal + iCol] = bAcceptableQuality; // refused
                    }
                    else {
                        dualNormalFlagTab[iRow * W_normal + iCol] = bAcceptableQuality; // accepted
                    }

                }
            }
        }

        BufferedImage dualNormalBuffer = null;
        switch (storageMode) {
            case MEDIUM: {
                dualNormalBuffer = new BufferedImage(W_normal, H_normal, BufferedImage.TYPE_INT_ARGB);
                break;
            }

            case INT: {
                dualNormalBuffer = new BufferedImage(W_normal, H_normal, BufferedImage.TYPE_INT_ARGB);
                break;
            }

            default: {
                dualNormalBuffer = new BufferedImage(W_normal, W_normal, BufferedImage.TYPE_INT_ARGB);
                break;
            }

        }

        for (int iCol = 0; iCol < W_normal; iCol++) {
            for (int iRow = 0; iRow < H_normal; iRow++) {
                if (dualNormalFlagTab[iRow * W_normal + iCol]) {
                    double score = dualNormalScoreTab[iRow * W_normal + iCol];
                    // The same log10 score encoding as for normals. Fit scores near
                    // scoreMaxAllowed=0.01 give 2.
                    double scoreLog = Math.round(Math.log10(1. / score));
                    int scoreInt = Math.min((int) scoreLog, 255);

                    n.set(dualNormalTab[iRow * W_normal + iCol]);
                    switch (storageMode) {
                        case MEDIUM: {
                            writeMotorLocalNormalInfo(iCol, iRow, n.x, n.y, n.z, scoreInt, dualNormalBuffer); // mode Motor
                            break;
                        }

                        case INT: {
                            writeMotorLocalNormalInfo_Int(iCol, iRow, n.x, n.y, n.z, scoreInt, dualNormalBuffer); // mode Motor
                            break;
                        }

                        default: {
                            writeMotorLocalNormalInfo_Full(iCol, iRow, n.x, n.y, n.z, scoreInt, dualNormalBuffer); // mode Motor
                            break;
                        }

                    }
                }
            }
        }
        return dualNormalBuffer;
    }

}
