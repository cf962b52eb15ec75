/*
 * Loads per-subject calibration poses from a text file, then estimates each subject's observed
 * pose by matching its local image against scanned frames with SIFT features. The subjects are
 * visited in a seeded shuffle, and valid poses are added to two index-aligned pools. This
 * continues until a median-by-angle check over the pool has a residual below 0.6. From that inlier
 * set it takes the pair with the largest deviation, derives a uniform scale from their distances
 * and averages the two resulting transforms into T*. It then logs translation and rotation error
 * under T* for every calibrated subject, using the string table built once in the static
 * initializer.
 */
package app.calib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;

import tuples.Matrices.Mat4d;
import util.opencv.ImagePoseInfo;
import util.opencv.RvUtilOpenCV;
import util.opencv.TransformationMatrixImg1ToImg2;
import util.opencv.RvUtilOpenCV.FeatureDescriptor;
import util.opencv.RvUtilOpenCV.CameraLensDescriptor;
import util.opencv.RvUtilOpenCV.IntrinsicInfo;
import util.opencv.RvUtilOpenCV.MaxDifferenceInfo;
import util.orga.RvMessageManager;
import util.orga.RvStringMap;
import io.project.IRvProject;
import unnamed.BaseItem;
import unnamed.ImageBytesReader;
import unnamed.ImageFormat;
import unnamed.Log;
import unnamed.MapUtil;
import unnamed.MatUtil;

public class CalibrationMatcher {
    /**
     * Filled once by the static initializer and then only read; its indices supply paths, format
     * patterns, regexes and log text.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table from two XOR-masked blocks of length-prefixed chunks.
        String[] decoded = new String[30];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        // The loop pre-increments position, so starting at -1 reads the first chunk from 0; each
        // later increment skips the length char that precedes the next chunk.
        char chunkLength = ',';
        int position = -1;
        int key = 115;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 107;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 107;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 35;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 116;
                        break;
                }
                // The applied mask is key XOR a per-index constant that cycles every seven
                // characters.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // After a chunk, the char at the new position holds the next chunk's length; once the
            // block is used up, the second block is loaded with key 94, and the loop ends after
            // it.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u0013';
            position = -1;
            key = 94;
            lastBlock = true;
        }
        STRINGS = decoded;
    }

    /**
     * Runs the whole pipeline and returns without alignment output when there is no calibration or
     * no inlier set is found.
     */
    public static void matchAndAlign() {
        ImageBytesReader.init();

        // 1. Calibration loading.
        Map<Integer, ImagePoseInfo> calibration = parseCalibration(Paths.get(STRINGS[14]));
        // parseCalibration returns null when the file cannot be read; this check stops the run
        // before any image work.
        if (MapUtil.isEmpty(calibration)) {
            return;
        }

        // 2. Subjects, shuffled with a fixed seed.
        List<Integer> subjects = new ArrayList<>(calibration.keySet());
        // The fixed seed keeps the order reproducible, so the same subjects fill the pool first
        // and the early break picks the same inlier set on every run.
        Collections.shuffle(subjects, new Random(0L));
        Path baseOutDir = Paths.get(STRINGS[19]);
        String OUTPUT_STEM = STRINGS[9];
        Path localImgDir = Paths.get(STRINGS[16]);
        // A format string that takes the subject number and ends in the JPG extension.
        String LOCAL_PATTERN = STRINGS[24] + ImageFormat.JPG.extension();

        // 3. Camera
        MatOfFloat distortion = new MatOfFloat(new float[] { 0.054477718f, 0.023057126f, -0.021910382f, 0.0056422194f });
        // OpenCV type 5 is a single-channel 32-bit float, matching the row-major pinhole layout
        // fx,0,cx / 0,fy,cy / 0,0,1 put below.
        Mat cameraMatrix = new Mat(3, 3, 5);
        cameraMatrix.put(0, 0, new float[] { 847.0f, 0.0f, 959.5f, 0.0f, 847.0f, 719.5f, 0.0f, 0.0f, 1.0f });
        IntrinsicInfo invState = new IntrinsicInfo(cameraMatrix, distortion, CameraLensDescriptor.FISHEYE);
        int[] frameIndices = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

        // 4. Detector
        FeatureDescriptor ftype = FeatureDescriptor.SIFT;
        Feature2D detector = RvUtilOpenCV.initiateDetector(ftype);
        DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(ftype);

        // 5. Scales
        float[] scales = new float[] { 1.0f, 2.0f, 4.0f };

        // 6. Inlier discovery. Both pools are appended in the same iteration, so index k
        // refers to the same subject in each.
        List<TransformationMatrixImg1ToImg2> p_geo_pool = new ArrayList<>();
        List<TransformationMatrixImg1ToImg2> p_local_pool = new ArrayList<>();
        // Stays null unless some pool of at least five poses passes the residual test.
        Set<Integer> inlier_keys = null;

        for (int subj : subjects) {
            TransformationMatrixImg1ToImg2 p_local = RvUtilOpenCV.pickTransferMatrixAmongScans(
                    baseOutDir, OUTPUT_STEM, frameIndices,
                    detector, matcher, RvUtilOpenCV.readImageFromDisk(localImgDir, String.format(LOCAL_PATTERN, subj), subj),
                    invState, scales);
            // The probe file is chosen by the station ID of the best-matching scan, not by the
            // subject number.
            String localProbeName = String.format(STRINGS[29], p_local.getStationID());
            BaseItem loc = new BaseItem(baseOutDir.resolve(localProbeName));
            loc.load((RvMessageManager) null, (IRvProject) null, (RvStringMap) null);

            // Subjects without a valid local pose are not added to the pools.
            if (!p_local.isValid(5, -1.0)) {
                Log.LOGGER.info(STRINGS[10] + subj + STRINGS[12]);
            } else {
                // m_obs = probe transform · inverse(local pose).
                Mat4d m_obs = MatUtil.multiply(new Mat4d[]{
                        loc.matDepthToData(),
                        MatUtil.inverse(p_local.getTuplesMat4d())
                });

                // P_geo = m_obs · inverse(calibration pose of subj), index re-set to subj.
                Mat4d generatorCand = new TransformationMatrixImg1ToImg2(calibration.get(subj).getTransformMat()).getTuplesMat4d();
                // Composes the observed transform with the inverse calibration pose, giving what
                // the subject implies for the shared calibration-to-observation mapping.
                Mat4d p_geo_mat = MatUtil.multiply(new Mat4d[]{
                        m_obs,
                        MatUtil.inverse(generatorCand)
                });

                Log.LOGGER.info(STRINGS[25] + subj + STRINGS[11] + p_local.getStationID() + STRINGS[15]
                        + p_local.getInlierCnt() + STRINGS[27] + p_geo_mat.toString());

                TransformationMatrixImg1ToImg2 p_geo_pose = new TransformationMatrixImg1ToImg2(p_geo_mat);
                // Overwriting the station ID with the subject key lets step 7 test membership in
                // inlier_keys by subject.
                p_geo_pose.setStationID(subj);
                p_geo_pose.setInlierCnt(p_local.getInlierCnt());
                TransformationMatrixImg1ToImg2 p_local_pose = new TransformationMatrixImg1ToImg2(m_obs);
                p_local_pose.setStationID(subj);
                p_local_pose.setInlierCnt(p_local.getInlierCnt());
                p_geo_pool.add(p_geo_pose);
                p_local_pool.add(p_local_pose);
            }

            // The median needs at least five poses, so the first four valid subjects only fill the
            // pool.
            if (p_geo_pool.size() < 5) continue;

            MaxDifferenceInfo result = RvUtilOpenCV.getMedianTrasformationMatricesByAngle(p_geo_pool, 5);
            Log.LOGGER.info(STRINGS[17] + result._maxResidual);
            // The first pool that passes ends the search; later subjects are never matched in this
            // loop.
            if (result._maxResidual < 0.6) {
                inlier_keys = result._medianMtrxIDs;
                break;
            }
        }

        // 7. Keep the inliers and align the selected pair.
        if (inlier_keys == null) {
            return;
        }
        List<TransformationMatrixImg1ToImg2> p_geo_final = new ArrayList<>();
        List<TransformationMatrixImg1ToImg2> p_local_in_inliers = new ArrayList<>();
        // Because both pools grow together, index k selects the geo pose and its matching observed
        // pose for the same subject.
        for (int k = 0; k < p_geo_pool.size(); ++k)
            if (inlier_keys.contains(p_geo_pool.get(k).getStationID())) {
                p_geo_final.add(p_geo_pool.get(k));
                p_local_in_inliers.add(p_local_pool.get(k));
            }

        // Returns two indices into p_geo_final, which also index p_local_in_inliers.
        int[] pair_local = RvUtilOpenCV.getPairMaxDeviationDstnc(p_geo_final);
        int key_partner1 = p_geo_final.get(pair_local[0]).getStationID();
        int key_partner2 = p_geo_final.get(pair_local[1]).getStationID();
        TransformationMatrixImg1ToImg2 geo_partner1 = p_local_in_inliers.get(pair_local[0]);
        TransformationMatrixImg1ToImg2 geo_partner2 = p_local_in_inliers.get(pair_local[1]);
        // Calibration poses of the pair partners.
        TransformationMatrixImg1ToImg2 level_src1 = new TransformationMatrixImg1ToImg2(calibration.get(key_partner1).getTransformMat());
        TransformationMatrixImg1ToImg2 level_src2 = new TransformationMatrixImg1ToImg2(calibration.get(key_partner2).getTransformMat());

        // Scale: partner distance in the observed poses over the one in the calibration poses.
        double d_local = RvUtilOpenCV.getTransltnDifference(level_src1, level_src2, -1);
        double d_geo   = RvUtilOpenCV.getTransltnDifference(geo_partner1,   geo_partner2,   -1);
        double s_geo   = d_geo / d_local;
        // This is a uniform scale on the three spatial axes, with the homogeneous entry left at 1.
        Mat4d f_s     = new Mat4d(new double[]{ s_geo,0,0,0, 0,s_geo,0,0, 0,0,s_geo,0, 0,0,0,1 });

        // T = observed pose · f_s · inverse(G)
        Mat4d G1 = level_src1.getTuplesMat4d();
        Mat4d G2 = level_src2.getTuplesMat4d();
        // Each partner gives its own estimate of T from its observed pose and calibration pose;
        // averaging them below smooths the difference between the two.
        Mat4d t1 = MatUtil.multiply(new Mat4d[]{ geo_partner1.getTuplesMat4d(), f_s, MatUtil.inverse(G1) });
        Mat4d t2 = MatUtil.multiply(new Mat4d[]{ geo_partner2.getTuplesMat4d(), f_s, MatUtil.inverse(G2) });

        Mat4d t_star = TransformationMatrixImg1ToImg2.getAverageOfTransformationMatrices(t1, t2);

        TransformationMatrixImg1ToImg2 t1_pose    = new TransformationMatrixImg1ToImg2(t1);
        TransformationMatrixImg1ToImg2 t2_pose    = new TransformationMatrixImg1ToImg2(t2);
        TransformationMatrixImg1ToImg2 tstar_pose = new TransformationMatrixImg1ToImg2(t_star);
        Log.LOGGER.info(STRINGS[13] + key_partner1 + STRINGS[2] + t1_pose.descriptionString());
        Log.LOGGER.info(STRINGS[4] + key_partner2 + STRINGS[18] + t2_pose.descriptionString());
        Log.LOGGER.info(STRINGS[21] + tstar_pose.descriptionString());

        // 8. Report the error of every calibrated subject under T*.
        for (int subj : calibration.keySet()) {
            // Matching is repeated for every calibrated subject, including those never pooled or
            // outside the inlier set.
            TransformationMatrixImg1ToImg2 p_local = RvUtilOpenCV.pickTransferMatrixAmongScans(
                    baseOutDir, OUTPUT_STEM, frameIndices,
                    detector, matcher, RvUtilOpenCV.readImageFromDisk(localImgDir, String.format(LOCAL_PATTERN, subj), subj),
                    invState, scales);
            String localProbeName = String.format(STRINGS[22], p_local.getStationID());
            BaseItem loc = new BaseItem(baseOutDir.resolve(localProbeName));
            loc.load((RvMessageManager) null, (IRvProject) null, (RvStringMap) null);
            if (p_local.isValid(5, -1.0)) {
                Mat4d p_src_obs = p_local.getTuplesMat4d();
                Mat4d p_dst_obs = loc.matDepthToData();
                Mat4d m_obs = MatUtil.multiply(new Mat4d[]{ p_dst_obs, MatUtil.inverse(p_src_obs) });
                Mat4d generatorCand = new TransformationMatrixImg1ToImg2(calibration.get(subj).getTransformMat()).getTuplesMat4d();
                // Expected observation: T* · G · inverse(f_s).
                Mat4d expected = MatUtil.multiply(new Mat4d[]{ t_star, generatorCand, MatUtil.inverse(f_s) });
                // The translation error comes first and the rotation error second; both are logged
                // together with the matched station and inlier count.
                double fwdErr  = RvUtilOpenCV.getTransltnDifference(m_obs, expected);
                double bidiErr = RvUtilOpenCV.getRotationDifference(m_obs, expected);
                Log.LOGGER.info(STRINGS[28] + subj + STRINGS[23] + p_local.getStationID() + STRINGS[3] + p_local.getInlierCnt() +
                        STRINGS[8] + fwdErr + STRINGS[1] + bidiErr);
            } else {
                // Failed subjects are still logged with their best station and inlier count so
                // that every calibrated subject appears in the report.
                Log.LOGGER.info(STRINGS[7] + subj + STRINGS[23] + p_local.getStationID() + STRINGS[3] + p_local.getInlierCnt() +
                        STRINGS[0]);
            }
        }
    }

    // Reads one entry per match (nine values in groups 2..10, three in groups 11..13),
    // keyed by the number a second pattern finds for the entry's id.
    private static Map<Integer, ImagePoseInfo> parseCalibration(Path calibCsv) {
        // A TreeMap keeps the keys sorted, so step 8 visits subjects in ascending order while step
        // 2 shuffles a copy of the keys.
        Map<Integer, ImagePoseInfo> entries = new TreeMap<>();

        String raw;
        try {
            // Decodes the bytes with the platform default charset.
            raw = new String(Files.readAllBytes(calibCsv));
        } catch (IOException e) {
            Log.LOGGER.error(Log.describe(e));
            // Callers get null rather than an empty map when reading fails.
            return null;
        }

        // Normalises one separator sequence to newlines before the regex runs.
        raw = raw.replace(STRINGS[20], "\n");

        Matcher m = Pattern.compile(STRINGS[6]).matcher(raw);
        while (m.find()) {
            // Group 1 is the entry's own id. It is used only to build the second pattern and to
            // store in ImagePoseInfo.
            int i = Integer.parseInt(m.group(1));

            double[] Rc2w = new double[9];
            for (int k = 0; k < 9; k++)
                Rc2w[k] = Double.parseDouble(m.group(2 + k));

            double[] Tc2w = new double[3];
            for (int k = 0; k < 3; k++)
                Tc2w[k] = Double.parseDouble(m.group(11 + k));

            // The id is concatenated into the regex text. If the pattern finds nothing, group(2)
            // throws IllegalStateException and the whole parse aborts.
            Matcher nMatcher = Pattern.compile(STRINGS[26] + i + STRINGS[5]).matcher(raw);
            nMatcher.find();
            int j = Integer.parseInt(nMatcher.group(2));
            // Entries are keyed by j, so a repeated j replaces the earlier entry.
            entries.put(j, new ImagePoseInfo(i, j, Rc2w, Tc2w));
        }
        return entries;
    }

}
