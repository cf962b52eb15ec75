/*
 * Holds the image features for one calibration image: the image, its keypoints and descriptors in
 * matching order, and an optional pose, homography, index and score. The features are either
 * passed in, computed with an OpenCV Feature2D detector, or read back from three files under a
 * save directory. loadOrDetect uses those files as a cache: it reads them when all exist, and
 * otherwise detects and writes them out. Every path that replaces the features runs reset first,
 * so no pose or homography from an earlier image survives.
 */
package app.calib;

import java.nio.file.Files;
import java.nio.file.Path;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.Feature2D;
import org.opencv.imgcodecs.Imgcodecs;

import unnamed.Log;
import util.opencv.RvUtilOpenCV;

public class FeatureSet {

    double[] pose = null;
    /**
     * Image the features are detected in
     */
    Mat image = null;
    /**
     * Descriptors of image
     */
    Mat descriptors = new Mat();
    /**
     * Coordinates of keypoints in image. Keypoints are ordered in the same order
     * like descriptors.
     */
    MatOfKeyPoint keyPoints = new MatOfKeyPoint();
    double[] homography = null;

    /**
     * -1 means no index is set; the default constructor and reset leave it at -1, and
     * writeFormatted puts this value into the file name.
     */
    int imageIndex = -1;
    double score = -1;

    FeatureSet() {
    }

    FeatureSet(Mat image, Mat descriptors, MatOfKeyPoint keyPoints) {
        this.image = image;
        this.descriptors = descriptors;
        this.keyPoints = keyPoints;
    }

    FeatureSet(int imageIndex, double score, Mat image, Mat descriptors, MatOfKeyPoint keyPoints, double[] pose, double[] homography) {
        this.imageIndex = imageIndex;
        this.score = score;
        this.image = image;
        this.pose = pose;
        this.descriptors = descriptors;
        this.keyPoints = keyPoints;
        this.homography = homography;
    }

    FeatureSet(int imageIndex, Path kptPath, Path descPath, Path imagePath) {
        load(imageIndex, kptPath, descPath, imagePath);
    }

    FeatureSet(Path savePath, String prefix, int imageIndex, Mat image, int blurRadius, Feature2D detector) {
        loadOrDetect(savePath, prefix, imageIndex, image, blurRadius, detector);
    }

    /**
     * Unlike detect, this runs the detector on the image as given, with no scaling and no reset;
     * the empty Mat mask means the whole image is searched.
     */
    FeatureSet(Mat image, Feature2D detector, int imageIndex, double score, double[] pose) {
        this.imageIndex = imageIndex;
        this.score = score;
        this.image = image;
        this.pose = pose;
        detector.detectAndCompute(this.image, new Mat(), this.keyPoints, this.descriptors);
    }

    /**
     * Assigns fresh Mat objects instead of clearing the old ones, so Mats handed in through a
     * constructor are not overwritten by a later detectAndCompute.
     */
    private void reset() {
        this.imageIndex = -1;
        this.score = -1;
        this.image = null;
        this.pose = null;
        this.descriptors = new Mat();
        this.keyPoints = new MatOfKeyPoint();
        this.homography = null;
    }

    public void detect(Mat image, Feature2D detector, int blurRadius) {
        this.reset();

        // The scaled-down image is stored, so keypoint coordinates, the saved image file and
        // countElements all refer to the scaled size, not the input.
        this.image = RvUtilOpenCV.imageScaleDownWithCheck(image, blurRadius);

        detector.detectAndCompute(
                this.image,
                new Mat(),
                this.keyPoints,
                this.descriptors
        );
    }

    private void loadOrDetect(Path savePath, String prefix, int imageIndex, Mat image, int blurRadius, Feature2D detector) {
        final boolean dbgPreserve = FeatureOps.isEnabled();
        this.reset();
        // With the flag off, a complete set of cached files ends the call; with it on, the cached
        // data is loaded but then replaced, because detect resets and recomputes.
        boolean tryLoad = dbgPreserve;
        // All three paths come from format strings in the table, filled with the prefix and index;
        // a load is tried only when all three files exist.
        final Path kptPath = savePath.resolve(String.format(strings[3], prefix, imageIndex));
        final Path descPath = savePath.resolve(String.format(strings[1], prefix, imageIndex));
        final Path imagePath = savePath.resolve(String.format(strings[0], prefix, imageIndex));

        if (Files.exists(kptPath) && Files.exists(descPath) && Files.exists(imagePath)) {
            load(imageIndex, kptPath, descPath, imagePath);
            if (!tryLoad) {
                return;
            }
        }

        detect(image, detector, blurRadius);

        // Set after detect because detect's reset puts the index back to -1.
        this.imageIndex = imageIndex;

        // Writing the results here lets a later call with the same prefix and index load them
        // instead of detecting again.
        save(kptPath, descPath, imagePath);

        Log.Logger2.info(strings[4] + imageIndex + strings[2] + prefix);
    }

    private void load(int imageIndex, Path kptPath, Path descPath, Path imagePath) {
        this.reset();
        this.imageIndex = imageIndex;
        this.image = Imgcodecs.imread(imagePath.toString(), Imgcodecs.IMREAD_UNCHANGED);
        // IMREAD_UNCHANGED keeps the stored depth and channels, so descriptors saved by imwrite
        // are read back without conversion.
        this.descriptors = Imgcodecs.imread(descPath.toString(), Imgcodecs.IMREAD_UNCHANGED);
        this.keyPoints = RvUtilOpenCV.loadKPTS(kptPath.toString());
    }

    private void save(Path kptPath, Path descPath, Path imagePath) {
        RvUtilOpenCV.saveKPTS(kptPath.toString(), keyPoints);
        Imgcodecs.imwrite(descPath.toString(), descriptors);
        Imgcodecs.imwrite(imagePath.toString(), image);
    }

    void setHomography(double[] homography) {
        this.homography = homography;
    }

    void writeFormatted(String path, String format) {
        // The index is formatted into the suffix, e.g. format "%03d.png" with index 7 appends
        // "007.png" to path.
        Imgcodecs.imwrite(path + String.format(format, this.imageIndex), this.image);
    }

    int countElements() {
        // Gives rows times columns, e.g. 480 by 640 gives 307200; image must be set before this is
        // called.
        return this.image.size(0) * this.image.size(1);
    }

    private static final String[] strings;

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0012';
        int pos = -1;
        int key = 82;
        boolean lastPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 17;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    case 4:
                        mask = 18;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                // Each char is XORed with the block key combined with a mask picked by its
                // position modulo 7, so the mask pattern repeats every seven chars.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // The char after a chunk gives the length of the next one; when the first block runs
            // out, the second block is decoded with its own key, and the loop ends after that
            // block.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '\u0012';
            pos = -1;
            key = 3;
            lastPart = true;
        }
        strings = decoded;
    }
}
