/*
 * Tries to find a global transform between spherical panorama label images and depth panoramas,
 * for up to 195 numbered frames per batch. Each frame's image becomes an RvDepthBufferPano; a
 * label Mat and a concatenated mask are read, and RvUtilOpenCV computes the transform. If
 * isValid(10, 0.9) fails, the frame is retried with altered input. One branch inpaints label
 * pixels that computeMask flags from the depth. The other halves the label and depth through
 * downsampleMinimum. The paths, formats and log texts come from the strings table that the static
 * initializer fills.
 */
package app.calib;

import rv3D.NotNull;

import resource.RvDepthBufferPano;
import resource.RvDepthBuffer.DepthBufferVersion;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

import unnamed.Log;
import util.opencv.RvUtilOCVMat;
import util.opencv.RvUtilOpenCV;
import util.opencv.TransformationMatrixImg1ToImg2;

public class ArchiveFields {

	private static final String[] strings;
	static {
		// Decodes the string table from two encoded blocks, each with its own key
		final String[] tmp = new String[25];
		int i = 0;
		String src = "";
		int n = src.length();
		char k = 4;
		int r = -1;
		int key = 15;
		// Each pass XORs one chunk of src with key, mixed with a constant that repeats every seven
		// characters, and stores the result as the next table entry.
		for (;;) {
			r++;
			final char[] cs = src.substring(r, r + k).toCharArray();
			int j = 0;
			do {
				cs[j] = (char) (cs[j] ^ (key ^ (
					j % 7 == 0 ? 27 :
					j % 7 == 1 ? 49 :
					j % 7 == 2 ? 4  :
					j % 7 == 3 ? 53 :
					j % 7 == 4 ? 5  :
					j % 7 == 5 ? 17 : 69
				)));
				j++;
			} while (j < cs.length);
			tmp[i++] = new String(cs).intern();
			// The character after a chunk gives the next chunk's length. When a block runs out,
			// the second block is loaded with key 116, and the loop stops once that block is done.
			if ((r += k) < n) {
				k = src.charAt(r);
				continue;
			}
			if (key == 116) {
				break;
			}
			src = "";
			n = src.length();
			k = '4';
			r = -1;
			key = 116;
		}
		strings = tmp;
	}

	public static void main(String[] args) {
		final boolean enabled = FeatureOps.isEnabled();
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		final boolean enabled_ = enabled;
		switch (5) {
		case 3:;
			// The label, image and mask paths for each index are built from format strings, and
			// each format gets the index twice.
			for (int i = 0; i < 195; i++) {
				final int n = i;
				final int m = i;
				final Path dir = Paths.get(strings[22]);
				final Path matPath = dir.resolve(String.format(strings[5], n, n));
				final Path imgPath = dir.resolve(String.format(strings[14], n, n));
				final String maskPath = String.format(strings[6], m, m);
				final BufferedImage image;
				try {
					image = ImageIO.read(imgPath.toFile());
				} catch (IOException ex) {
					return;
				}
				final RvDepthBufferPano f2 = RvDepthBufferPano.create(image, DepthBufferVersion.FORMAT_V1);
				final Mat label = Imgcodecs.imread(matPath.toString(), Imgcodecs.IMREAD_UNCHANGED);
				final Mat mask = RvUtilOpenCV.readConcatenateImage(dir, maskPath, 8, "", 4, strings[4]);
				// The log is always written here, but only the enabled_ flag decides whether the
				// frame is skipped or still goes through the transform attempt.
				if (label.empty() || mask.empty()) {
					Log.Logger2.error(strings[15]);
					if (!enabled_) {
						continue;
					}
				}
				TransformationMatrixImg1ToImg2 pose = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(label, mask, f2);
				if (!pose.isValid(10, 0.9)) {
					Log.Logger2.info(strings[17] + n + strings[11] + m);
					// On retry, the label image is inpainted where the depth buffer has no depth
					// or an outlying depth, and the transform is computed again from that
					// inpainted label.
					final Mat uncover = ArchiveFields.inpaintTiles(label, ArchiveFields.computeMask(f2));
					pose = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(uncover, mask, f2);
				}
				if (!pose.isValid(10, 0.9)) {
					Log.Logger2.info(strings[2] + n + strings[16] + m);
				}
			}
			return;
		case 4:;
			for (int i = 0; i < 195; i++) {
				final int n = i;
				final int m = i;
				final Path dir = Paths.get(strings[23]);
				final Path labelPath = dir.resolve(String.format(strings[20], n, n));
				final Path imgPath2 = dir.resolve(String.format(strings[3], n, n));
				final String maskPath2 = String.format(strings[7], m, m);
				final BufferedImage image2;
				try {
					image2 = ImageIO.read(imgPath2.toFile());
				} catch (IOException ex) {
					Log.Logger2.error(strings[8]);
					return;
				}
				final RvDepthBufferPano f = RvDepthBufferPano.create(image2, DepthBufferVersion.FORMAT_V1);
				final Mat label2 = Imgcodecs.imread(labelPath.toString(), Imgcodecs.IMREAD_UNCHANGED);
				final Mat mask2 = RvUtilOpenCV.readConcatenateImage(dir, maskPath2, 8, "", 4, strings[0]);
				if (label2.empty() || mask2.empty()) {
					Log.Logger2.error(strings[19]);
					if (!enabled_) {
						continue;
					}
				}
				TransformationMatrixImg1ToImg2 t = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(label2, mask2, f);
				if (!t.isValid(10, 0.9)) {
					Log.Logger2.info(strings[12] + n + strings[21] + m + strings[9]);
					// Java evaluates arguments from left to right, so downsampleMinimum fills
					// down8 with the halved label before getGlobalTransformImgSphrcl3dToImgSprcl2d
					// reads it, alongside the matching halved depth buffer.
					Mat down8 = new Mat(label2.height() / 2, label2.width() / 2, label2.type());
					t = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(down8, mask2, ArchiveFields.downsampleMinimum(label2, f, down8));
					if (!t.isValid(10, 0.9)) {
						Log.Logger2.info(strings[10] + n + strings[24] + m + strings[18]);
						// This allocates a fresh half-size matrix, halves label2 and f again, and
						// makes one more attempt.
						Mat down4 = new Mat(label2.height() / 2, label2.width() / 2, label2.type());
						t = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(down4, mask2, ArchiveFields.downsampleMinimum(label2, f, down4));
					}
				}
				if (!t.isValid(10, 0.9)) {
					Log.Logger2.info(strings[10] + n + strings[24] + m + strings[13]);
					if (!enabled_) {
						continue;
					}
				}
				// The transform's description is logged even after the last check fails, provided
				// enabled_ let the loop continue.
				Log.Logger2.info(strings[10] + n + strings[24] + m + "\n" + t.descriptionString());
			}
			return;
		default:
		}
	}

	/** Applies OpenCV inpainting to the image where the mask is set.
	 *  This goes through the image in overlapping square tiles
	 *   and joins the inner parts of the tiles again. */
	private static Mat inpaintTiles(Mat image, Mat mask) {
		final boolean enabled = FeatureOps.isActive();
		Mat result = null;
		final int tile = 108;
		final boolean enabled_ = enabled;
		final int overlap = 10;
		// There are ceil(h/108) tile rows. For a height of 250 that gives 3 rows, whose kept
		// global rows are 0..108, 108..216 and 216..250.
		for (int y = 0; y < (image.height() - 1) / tile + 1; y++) {
			Mat resultRow = null;
			final int ymin = y * tile;
			// Each tile is read with up to 10 extra pixels on each side, so inpainting near a tile
			// edge can use pixels outside it. valid then cuts that margin away again. For y=1 the
			// tile reads rows 98..226 and keeps local rows 10..118.
			final int ymid = Math.max(ymin - overlap, 0);
			final int ymax = Math.min(ymin + tile + overlap, image.height());
			final int ystart = ymin - ymid;
			// On the last tile, yend is clipped by ymax - ymid, so only the rows that exist are
			// kept.
			final int yend = Math.min(ystart + tile, ymax - ymid);
			final Range vMore = new Range(ymid, ymax);
			final Range valid = new Range(ystart, yend);
			for (int x = 0; x < (image.width() - 1) / tile + 1; x++) {
				final int xmin = x * tile;
				final int xmid = Math.max(xmin - overlap, 0);
				final int xmax = Math.min(xmin + tile + overlap, image.width());
				final int xstart = xmin - xmid;
				final int xend = Math.min(xstart + tile, xmax - xmid);
				final Range uMore = new Range(xmid, xmax);
				final Range valid2 = new Range(xstart, xend);
				final Mat imgSubmat = image.submat(vMore, uMore);
				final Mat maskSubmat = mask.submat(vMore, uMore);
				final Mat dest = new Mat(imgSubmat.size(), CvType.CV_8UC3);
				Photo.inpaint(imgSubmat, maskSubmat, dest, 5.0f, Photo.INPAINT_TELEA);
				if (resultRow == null) {
					resultRow = dest.submat(valid, valid2);
					if (enabled_) {
						continue;
					}
				}
				// The valid core of each later tile is appended to the right of the row built so
				// far.
				Core.hconcat(Arrays.asList(new Mat[] { resultRow, dest.submat(valid, valid2) }), resultRow);
			}
			if (result == null) {
				result = resultRow;
				if (enabled_) {
					continue;
				}
			}
			// Finished rows are stacked below the result. Because the cores do not overlap, the
			// joined image has the input's size.
			Core.vconcat(Arrays.asList(new Mat[] { result, resultRow }), result);
		}
		return result;
	}

	/** Downsamples a frame and its image to half-size, taking from each
	 *   2x2 block the pixel of least depth; the halved image goes into down. */
	private static @NotNull RvDepthBufferPano
	downsampleMinimum(@NotNull Mat input, @NotNull RvDepthBufferPano f, @NotNull Mat down) {
		final boolean enabled = FeatureOps.isEnabled();
		// The label and the depth buffer must be the same size. If they are not, f is returned
		// unchanged and down is left unwritten.
		if (input.height() != f.getHeight() || input.width() != f.getWidth()) {
			Log.Logger2.error(strings[1]);
			return f;
		}
		// Integer division drops the last row or column when a dimension is odd.
		int w = input.width() / 2;
		int h = input.height() / 2;
		final Mat depth = toDepthMat(f);
		Mat temp = RvUtilOCVMat.imgToMatCV(f.getData());
		Mat target = new Mat(h, w, temp.type());
		for (int y_ = 0; y_ < h; y_++) {
			for (int x_ = 0; x_ < w; x_++) {
				// bestPixel numbers the 2x2 block 0..3. Its row offset is bestPixel/2 and its
				// column offset is bestPixel%2. For depths [5,3;2,4] it becomes 1 and then 2, and
				// 4 does not beat 2, so pixel (1,0) is chosen.
				int bestPixel = 0;
				// A strict less-than keeps the earlier pixel on a tie. Missing depth is already
				// infinity here, so it only wins when all four pixels lack depth.
				if (depth.get(y_*2, x_*2 + 1)[0] < depth.get(y_*2 + bestPixel/2, x_*2 + bestPixel%2)[0]) {
					bestPixel = 1;
				}
				if (depth.get(y_*2 + 1, x_*2)[0] < depth.get(y_*2 + bestPixel/2, x_*2 + bestPixel%2)[0]) {
					bestPixel = 2;
				}
				if (depth.get(y_*2 + 1, x_*2 + 1)[0] < depth.get(y_*2 + bestPixel/2, x_*2 + bestPixel%2)[0]) {
					bestPixel = 3;
				}
				// The depth image and the label take the same chosen pixel, so the two halved
				// images stay aligned.
				target.put(y_, x_, temp.get(y_*2 + bestPixel/2, x_*2 + bestPixel%2));
				down.put(y_, x_, input.get(y_*2 + bestPixel/2, x_*2 + bestPixel%2));
			}
		}
		return RvDepthBufferPano.create(RvUtilOCVMat.matCVToimg(target), DepthBufferVersion.FORMAT_V1);
	}

	private static Mat toDepthMat(RvDepthBufferPano f) {
		final boolean enabled = FeatureOps.isEnabled();
		Mat depth = new Mat(f.getHeight(), f.getWidth(), CvType.CV_32FC1);
		for (int x = 0; x < f.getWidth(); x++) {
			for (int y = 0; y < f.getHeight(); y++) {
				double val = f.getDepth(x, y);
				// A depth of zero means no measurement. Storing it as infinity makes any real
				// depth smaller in the comparisons of downsampleMinimum.
				if (val == 0.0) {
					val = Double.POSITIVE_INFINITY;
				}
				depth.put(y, x, val);
			}
		}
		return depth;
	}

	/** Creates a mask of pixels with no depth or with a depth well above the local mean */
	private static Mat computeMask(RvDepthBufferPano f) {
		final boolean enabled = FeatureOps.isEnabled();
		final Mat depth = new Mat(f.getHeight(), f.getWidth(), CvType.CV_32FC1);
		Mat binary = new Mat(f.getHeight(), f.getWidth(), CvType.CV_8UC1);
		Mat meanDepth = new Mat(f.getHeight(), f.getWidth(), CvType.CV_32FC1);
		Mat countDepth = new Mat(f.getHeight(), f.getWidth(), CvType.CV_32FC1);
		Mat varDepth = new Mat(f.getHeight(), f.getWidth(), CvType.CV_32FC1);
		for (int x = 0; x < f.getWidth(); x++) {
			for (int y = 0; y < f.getHeight(); y++) {
				final double val = f.getDepth(x, y);
				depth.put(y, x, val);
				binary.put(y, x, val != 0.0 ? 1 : 0);
			}
		}
		// Blurring the depth and the valid-pixel map separately lets their quotient serve as a
		// local mean.
		Imgproc.GaussianBlur(depth, meanDepth, new Size(7, 7), 0.0);
		Imgproc.GaussianBlur(binary, countDepth, new Size(7, 7), 0.0);
		for (int x = 0; x < f.getWidth(); x++) {
			for (int y = 0; y < f.getHeight(); y++) {
				double count = countDepth.get(y, x)[0];
				// The divisor is clamped at 1e-4, so a pixel with no valid neighbours does not
				// divide by zero.
				double mu = meanDepth.get(y, x)[0] / (count > 1.0E-4 ? count : 1.0E-4);
				final double val = depth.get(y, x)[0] - mu;
				final double sqr = val * val;
				// Pixels without depth add no squared deviation, so they do not inflate the
				// blurred variance.
				final double n = depth.get(y, x)[0] == 0.0 ? 0.0 : sqr;
				varDepth.put(y, x, n);
			}
		}
		Imgproc.GaussianBlur(varDepth, varDepth, new Size(7, 7), 0.0);
		// binary is reused as the output. This is possible because its blurred copy is already in
		// countDepth, so overwriting it changes nothing that is read later.
		Mat slice = binary;
		for (int x = 0; x < f.getWidth(); x++) {
			for (int y = 0; y < f.getHeight(); y++) {
				double count = countDepth.get(y, x)[0];
				double var = count > 1.0E-4 ? count : 1.0E-4;
				double mean = meanDepth.get(y, x)[0] / var;
				double vtwo = varDepth.get(y, x)[0] / var;
				double stdev = Math.sqrt(vtwo);
				boolean noDepth = depth.get(y, x)[0] == 0.0;
				// A pixel is flagged only where the local spread exceeds 0.05 and its depth lies
				// more than stdev/8 above the mean. For a mean of 2.0 and a stdev of 0.4 the limit
				// is 2.05, so a depth of 2.1 is masked.
				boolean undepth = stdev > 0.05 && depth.get(y, x)[0] > mean + stdev / 8.0;
				// Both cases give 255, the nonzero value that Photo.inpaint treats as a pixel to
				// fill.
				final int n = noDepth || undepth ? 255 : 0;
				slice.put(y, x, n);
			}
		}
		return slice;
	}

}
