package algo.photogra;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.images.RvUtilImage;

// Implementation of the Harris Corner Detector.
public class HarrisFast {

	/////////////////////////////////////////////
	// FIELDS
	/////////////////////////////////////////////

	class Corner {
		/**
		 * A detected corner: its pixel position and its log-scaled Harris value, which decides
		 * which of two close corners is kept.
		 */
		int x, y;
		float h;

		public Corner(int x, int y, float h) {
			this.x = x;
			this.y = y;
			this.h = h;
		}
	}

	List<Corner> corners = new ArrayList<>();

	/**
	 * Grey levels in row-major order, indexed x + y * width; the Sobel scaling by 1020 assumes
	 * values from 0 to 255.
	 */
	private int[] image;
	int width, height;

	private float[] Lx2, Ly2, Lxy;

	/////////////////////////////////////////////
	// CONSTRUCTORS
	/////////////////////////////////////////////

	// The grayscale image to process
	public HarrisFast(int[] image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	/////////////////////////////////////////////
	// PRIVATE
	/////////////////////////////////////////////

	/**
	 * Return the 2D Gaussian distribution value of the position (x,y) for a given
	 * sigma
	 */
	private double gaussian(double x, double y, double sigma) {
		double sigma2 = sigma * sigma;
		double t = (x * x + y * y) / (2 * sigma2);
		double u = 1 / (2 * Math.PI * sigma2);
		double e = u * Math.exp(-t);
		return e;
	}

	/** 
	 * The border is processed by clamping the positions to the image bounds
	 * @param x [0 - width)
	 * @param y [0 - height)
	 * @return The gradient (sx, sy) at the passed position
	 */
	private float[] sobel(int x, int y) {
		int v00 = 0, v01 = 0, v02 = 0;
		int v10 = 0, v12 = 0;
		int v20 = 0, v21 = 0, v22 = 0;
		// Get 0,0, 1,0, 2,0, 0,1, 2,1, 0,2, 1,2 and 2,2
		int x0 = x - 1, x1 = x, x2 = x + 1;
		int y0 = y - 1, y1 = y, y2 = y + 1;

		// Clamping repeats the edge pixel, so at x = 0 the left column reads the centre column and
		// the gradient there is one-sided.
		if (x0 < 0)
			x0 = 0;
		if (y0 < 0)
			y0 = 0;
		if (x2 >= width)
			x2 = width - 1;
		if (y2 >= height)
			y2 = height - 1;

		v00 = image[x0 + (y0 * width)];
		v10 = image[x1 + (y0 * width)];
		v20 = image[x2 + (y0 * width)];
		//
		v01 = image[x0 + (y1 * width)];
		v21 = image[x2 + (y1 * width)];
		//
		v02 = image[x0 + (y2 * width)];
		v12 = image[x1 + (y2 * width)];
		v22 = image[x2 + (y2 * width)];

		// maximum = 255*4=1020
		float sx = (v20 + 2 * v21 + v22) - (v00 + 2 * v01 + v02);
		sx /= 1020f;
		float sy = (v02 + 2 * v12 + v22) - (v00 + 2 * v10 + v20);
		sy /= 1020f;

		return new float[] { sx, sy };
	}

	/**
	 * Extract and blur the derivates of the filtered gradients: <br/>
	 * Lx2, Ly2 and Lxy <br/>
	 * 
	 * @param sigma sigma value for the blur parameter
	 */
	private void computeDerivatives(double sigma) {
		Lx2 = new float[width * height];
		Ly2 = new float[width * height];
		Lxy = new float[width * height];

		// compute square gradients
		float[][][] grad = new float[width][height][];
		// 1) derivated filter
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				grad[x][y] = sobel(x, y);
			}
		}

		// create 2D gaussian
		int radius = (int) (2 * sigma);
		int window = 1 + 2 * radius;
		float[][] gaussian = new float[window][window];
		for (int j = -radius; j <= radius; ++j) {
			for (int i = -radius; i <= radius; ++i) {
				// The weights are the sampled density and are not renormalised to sum to 1.
				gaussian[i + radius][j + radius] = (float) gaussian(i, j, sigma);
			}
		}

		// compute the derivates Lx2, Ly2 and Lxy

		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int ind = x + y * width;
				for (int dy = -radius; dy <= radius; ++dy) {
					for (int dx = -radius; dx <= radius; ++dx) {
						int xk = x + dx;
						int yk = y + dy;
						// Neighbours outside the image are skipped, so sums near the border use
						// fewer weights and come out smaller.
						if (xk >= 0 && xk < width && yk >= 0 && yk < height) {
							double gw = gaussian[dx + radius][dy + radius];

							Lx2[ind] += (gw * grad[xk][yk][0] * grad[xk][yk][0]);
							Ly2[ind] += (gw * grad[xk][yk][1] * grad[xk][yk][1]);
							Lxy[ind] += (gw * grad[xk][yk][0] * grad[xk][yk][1]);
						}
					}
				}
			}
		}

	}

	/**
	 * Return the harris measure of a given position M = det(C) - k*(trace(C))^2
	 * 
	 * @param k parameter controlling the suppression of the lines (common values
	 *          are between 0.02 and 0.06).
	 */
	private float harrisMeasure(int x, int y, float k) {
		// Example with k = 0.06, Lx2 = Ly2 = 0.5 and Lxy = 0: det 0.25, trace 1, measure 0.25 -
		// 0.06 = 0.19.
		int ind = y * width + x;
		float m00 = Lx2[ind];
		float m01 = Lxy[ind];
		float m10 = Lxy[ind];
		float m11 = Ly2[ind];

		return (m00 * m11) - (m01 * m10) - k * (m00 + m11) * (m00 + m11);
	}

	/**
	 * Return True if there are no neighbours with higher or equal value among the
	 * 8 neighbours of the given center
	 */
	private boolean isSpatialMaxima(float[] hmap, int x, int y) {
		// The caller must keep x and y one pixel inside the image, because all eight neighbours
		// are read. A plateau of equal values yields no maximum.
		int n = 8;
		int[] dx = new int[n];
		dx[0] = -1;
		dx[1] = 0;
		dx[2] = 1;
		dx[3] = 1;
		dx[4] = 1;
		dx[5] = 0;
		dx[6] = -1;
		dx[7] = -1;

		int[] dy = new int[n];
		dy[0] = -1;
		dy[1] = -1;
		dy[2] = -1;
		dy[3] = 0;
		dy[4] = 1;
		dy[5] = 1;
		dy[6] = 1;
		dy[7] = 0;

		double w = hmap[x + y * width];
		for (int i = 0; i < n; ++i) {
			double wk = hmap[x + dx[i] + (y + dy[i]) * width];
			if (wk >= w)
				return false;
		}
		return true;
	}

	private float[] computeHarrisMap(double k) {
		float[] harrismap = new float[width * height];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// compute Harris measure
				double h = harrisMeasure(x, y, (float) k);
				// save it only if is positive
				if (h <= 0)
					continue;
				// p.log measure normalized on [0, 255]
				h = (255 * Math.log(1 + h)) / Math.log(256);
				harrismap[x + y * width] = (float) h;
			}
		}
		return harrismap;
	}

	/////////////////////////////////////////////
	// PUBLIC
	/////////////////////////////////////////////

	/**
	 * Processing of full image with Harris Corner Detector
	 * 
	 * @param sigma       Gaussian blur factor
	 * @param k           Suppression of the lines parameter (common: 0.02~0.06)
	 * @param minDistance Minimun distance between detected features
	 */
	public void filter(double sigma, double k, int minDistance) {
		// STEP0 : compute derivatives Lx2, Ly2 and Lxy
		// from the gaussian derivatives of the image
		computeDerivatives(sigma);

		// STEP1 : compute harris map with every window
		float[] harrismap = computeHarrisMap(k);

		// STEP 2 : Collect Corners found with harris measure
		// extract relative maximas around a neighbourhood
		for (int y = 1; y < height - 1; ++y) {
			// The outer ring of pixels is skipped because isSpatialMaxima reads one pixel beyond
			// the centre.
			for (int x = 1; x < width - 1; ++x) {
				// take the harris measure in current point
				float h = harrismap[x + y * width];

				// process local maxima
				if (h <= 0.001)
					continue;
				if (isSpatialMaxima(harrismap, x, y)) {
					corners.add(new Corner(x, y, h));
				}
			}
		}
		System.out.println(corners.size() + " potential corners found.");

		// STEP 3 : Remove close by potential corners
		// delete overlapping corners that are closer than minDistance (since they
		// would be the same)
		boolean[] isRemoved = new boolean[corners.size()];

		// ctr follows the iterator so that isRemoved[ctr] is the flag of p. Corners already
		// removed no longer suppress others. With equal measures the earlier one is removed and
		// the later one survives.
		Iterator<Corner> iter = corners.iterator();
		int ctr = 0;
		while (iter.hasNext()) {
			Corner p = iter.next();
			for (int i = 0; i < corners.size(); ++i) {
				if (isRemoved[i])
					continue;
				Corner n = corners.get(i);
				if (n != p) {
					// The distance is truncated: sqrt(80) = 8.94 becomes 8, which still counts as
					// within a minDistance of 8.
					int dist = (int) Math
							.sqrt((p.x - n.x) * (p.x - n.x) + (p.y - n.y) * (p.y - n.y));
					if (dist <= minDistance) {
						// Keep corners with the higher Harris measure
						if (n.h < p.h) {
							continue;
						} else { // remove p
							isRemoved[ctr] = true;
							break;
						}
					}
				}
			}
			++ctr;
		}

		// STEP 4 : remove marked
		List<Corner> cornersRemaining = new ArrayList<>();
		// A new list is built so that the indices stay aligned with isRemoved while reading.
		for (int i = 0; i < corners.size(); i++) {
			if (!isRemoved[i])
				cornersRemaining.add(corners.get(i));
		}
		corners = cornersRemaining;
		System.out.println(corners.size() + " corners found.");
	}

	/**
	 * Write result on initial image
	 */
	public int[] writeResults() {
		int[] output = new int[width * height];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int ind = x + y * width;
				// Darkening to 75% lets the white marks stand out.
				output[ind] = (int) (image[ind] * 0.75);
			}
		}

		// Each corner is drawn as a 7-pixel cross, clipped to the image.
		for (Corner p : corners) {
			for (int dt = -3; dt <= 3; dt++) {
				if ((p.x + dt) >= 0 && (p.x + dt) < width)
					output[(p.x + dt) + (p.y) * width] = 255;
				if ((p.y + dt) >= 0 && (p.y + dt) < height)
					output[(p.x) + (p.y + dt) * width] = 255;
			}
		}

		return output;
	}

	/////////////////////////////////////////////
	// STATIC
	/////////////////////////////////////////////

	/**
	 * Main
	 * @param args 0 : path of the input image
	 */
	public static void main(String[] args) {
		// path for the readed image
		Path srcImgPath = Paths.get(args[0]);

		// load and conversion
		System.out.println("Loading the image");
		BufferedImage srcImg = RvUtilImage.load(srcImgPath);
		if (srcImg == null) {
			return;
		}

		// downsample the image if too large
		int width = srcImg.getWidth();
		int height = srcImg.getHeight();
		int maxSize = 8192;
		// The scale keeps the aspect ratio: 16384x4096 gives 0.5, so the result is 8192x2048.
		float scale = Math.min((float) maxSize / width, (float) maxSize / height);

		if (scale < 1.0F) {
			System.out.println("Subsampling the image");
			srcImg = RvUtilImage.getResizedImage(srcImg, (int) (width * scale), (int) (height * scale));
			width = srcImg.getWidth();
			height = srcImg.getHeight();
		}

		// creation of the input data
		System.out.println("Creating the input data");
		int[] input = new int[width * height];
		for (int iCol = 0; iCol < width; iCol++)
			for (int iRow = 0; iRow < height; iRow++) {
				Color col = new Color(srcImg.getRGB(iCol, iRow));
				input[iCol + iRow * width] = RvUtilImage.rgbToGrey(col.getRed(), col.getGreen(), col.getBlue());
			}

		System.out.println("Perfoming the Harris Corner Detection");

		// 1.2, 0.06, 8 (dist. opt)
		double sigma = 1.2;
		double k = 0.06;
		int spacing = 8;

		HarrisFast harris = new HarrisFast(input, width, height);
		harris.filter(sigma, k, spacing);
		System.out.println("Writing results.");

		int[] output = harris.writeResults();

		// reconversion to bufferedImage
		BufferedImage outputImg = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);

		for (int iCol = 0; iCol < width; iCol++)
			for (int iRow = 0; iRow < height; iRow++) {
				outputImg.getRaster().setSample(iCol, iRow, 0, output[iCol + iRow * width]);
			}

		Path parentDir = srcImgPath.getParent();
		// a bare file name has no parent: write next to it in the working directory
		Path outputPath = (parentDir == null) ? Paths.get("output.png") : parentDir.resolve("output.png");
		RvUtilImage.saveImage(outputImg, outputPath.toFile());
	}
}
