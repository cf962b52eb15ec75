/*
 * Estimates a transform between a station's 3D-scan colour panorama, backed by its depth buffer,
 * and a separately captured 2D panorama, and retries when the first estimate fails the isValid(10,
 * 0.90) check. The main method loads the OpenCV native library and runs one of two batch tests
 * over stations 0 to 194, picked by iTest. Test 3 retries after inpainting pixels flagged by
 * createBadPixelMask through inpaintOverMask. Test 4 retries on colour and depth halved by
 * downsampleByDepth, which reads depthMatrix, and then halves them once more.
 */
package util.opencv;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import util.logging.Rvlog;

@SuppressWarnings("unused")
public class RvUtilOpenCV_unused {

    public static void main(String[] args) {
        // OpenCV's Java classes call into native code, so the library must be loaded before any
        // Mat is created.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);

        // Only the values 3 and 4 select a test block; each block returns from main when its loop
        // ends.
        final int iTest = 5;
        if(iTest == 3) {
            // Each station is compared with the 2D panorama of the same number, so iStation1 and
            // iStation2 always match here.
            for(int i_station=0; i_station<195; i_station++) {
                final int iStation1 = i_station;
                final int iStation2 = i_station;
                final Path pathRoot = Paths.get("D:\\ExampleData\\SurveyProject\\DATA\\STRUCTURE\\PLAN\\");

                final Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d_C.jpg", iStation1, iStation1));
                final Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d DEPTH.png", iStation1, iStation1));
                final String img2Dsphr_bgn = String.format("PanosUHD\\%03dP\\IMG\\%05dP_", iStation2, iStation2);

                BufferedImage img3Ddepth;
                try{
                    img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
                } catch (IOException e) {
                    // A failed depth read returns from main, so it also skips every later station
                    // rather than only this one.
                    return;
                }
                final RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
                Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
                final Mat img2Dsphr_full = RvUtilOpenCV.readConcatenateImage(pathRoot, img2Dsphr_bgn, 8, "_", 4, ".jpg");

                if(img3Dsphr_full.empty() || img2Dsphr_full.empty()) {
                    Rvlog.logger.error("Cannot read images!");
                } else {
                    TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);

                    // The retry inpaints colour pixels that have no depth or lie behind a varied
                    // neighbourhood, and keeps the original depth buffer.
                    if(!transfer_matrix.isValid(10, 0.90)){
                        Rvlog.logger.info("Transfer from scan A "  + iStation1 + " to " + iStation2);
                        final Mat badPixelMask = createBadPixelMask(depthBufferImg3D);
                        // The reassignment makes the second transform attempt and any later use
                        // see the inpainted image.
                        img3Dsphr_full = inpaintOverMask(img3Dsphr_full, badPixelMask);


                        transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);

                    }
                    if(!transfer_matrix.isValid(10, 0.90)){
                        Rvlog.logger.info("Transfer from scan B " + iStation1 + " to " + iStation2);
                    }
                }
            }

            return;
        }

        if(iTest==4){
            for(int i_station=0; i_station<195; i_station++) {
                final int iStation1 = i_station;
                final int iStation2 = i_station;
                final Path pathRoot = Paths.get("D:\\ExampleData\\SurveyProject\\DATA\\STRUCTURE\\PLAN\\");

                final Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d_C.jpg", iStation1, iStation1));
                final Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d DEPTH.png", iStation1, iStation1));
                final String img2Dsphr_bgn = String.format("PanosUHD\\%03dP\\IMG\\%05dP_", iStation2, iStation2);

                final BufferedImage img3Ddepth;
                try{
                    img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
                } catch (IOException e) {
                    Rvlog.logger.error("Cannot read depth image!");
                    return;
                }
                final RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
                final Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
                final Mat img2Dsphr_full = RvUtilOpenCV.readConcatenateImage(pathRoot, img2Dsphr_bgn, 8, "_", 4, ".jpg");

                if(img3Dsphr_full.empty() || img2Dsphr_full.empty()) {
                    Rvlog.logger.error("Cannot read images!");
                } else {
                    TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);

                    if(!transfer_matrix.isValid(10, 0.90)){
                        Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + " failed on the first try");
                        // The target Mat is allocated at half size with the source type because
                        // downsampleByDepth writes into it pixel by pixel.
                        final Mat downImage3D = new Mat(img3Dsphr_full.height()/2, img3Dsphr_full.width()/2, img3Dsphr_full.type());
                        RvDepthBufferPano  downDepth3D = downsampleByDepth(img3Dsphr_full, depthBufferImg3D, downImage3D);

                        transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(downImage3D, img2Dsphr_full, downDepth3D);
                        if (!transfer_matrix.isValid(10, 0.90)) {
                            Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + " failed after first downsampling");
                            // The second halving works on the already halved image and depth, so
                            // the 3D side ends at a quarter of its size in each direction.
                            final Mat downImage3D_ = new Mat(downImage3D.height()/2, downImage3D.width()/2, downImage3D.type());
                            RvDepthBufferPano  downDepth3D_ = downsampleByDepth(downImage3D, downDepth3D, downImage3D_);
                            transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(downImage3D_, img2Dsphr_full, downDepth3D_);
                        }

                    }
                    // This check covers every path: the first result when it was valid, otherwise
                    // the result of the last retry that ran.
                    if(!transfer_matrix.isValid(10, 0.90)){
                        Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + " failed after 2nd downsampling");

                    } else {
                        Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + "\n" + transfer_matrix.descriptionString());
                    }
                }
            }
            return;
        }

    }

    // inpaints the image tile by tile, with overlapping borders cut off before the tiles are joined
    private static Mat inpaintOverMask(Mat img, Mat msk){
        Mat imgInpnt = null;
        final int subResolution = 108;
        final int subOffset = 10;

        // The ceiling division also counts a final partial tile, for example 3 rows of tiles for a
        // height of 250.
        for(int iVrtcl=0; iVrtcl<(img.height()-1)/subResolution + 1; iVrtcl++) {
            Mat imgInpntH = null;
            final int vOffset  = iVrtcl*subResolution;

            final int vMin  = Math.max(vOffset - subOffset, 0);
            final int vMax  = Math.min(vOffset + subResolution + subOffset, img.height());
            // vMin_ and vMax_ locate the core inside the padded tile. Tracing height 250 for the
            // middle row: vMin 98, vMax 228, core 10 to 118, which is image rows 108 to 216. For
            // the last row: vMin 206, vMax 250, core 10 to 44, which is image rows 216 to 250.
            final int vMin_ = vOffset - vMin;
            final int vMax_ = Math.min(vMin_+subResolution, -vMin+vMax);
            final Range vRange  = new Range(vMin, vMax);
            final Range vRange_ = new Range(vMin_, vMax_);

            for (int iHrztl = 0; iHrztl < (img.width() - 1) / subResolution + 1; iHrztl++) {
                final int hOffset = iHrztl * subResolution;

                final int hMin  = Math.max(hOffset - subOffset, 0);
                final int hMax  = Math.min(hOffset + subResolution + subOffset, img.width());
                final int hMin_ = hOffset - hMin;
                final int hMax_ = Math.min(hMin_+subResolution, -hMin+hMax);
                final Range hRange = new Range(hMin, hMax);
                final Range hRange_= new Range(hMin_, hMax_);

                final Mat imgSub = img.submat(vRange, hRange);
                final Mat mskSub = msk.submat(vRange, hRange);
                final Mat inpSub = new Mat(imgSub.size(), CvType.CV_8UC3);
                // Telea inpainting with radius 5.0 fills the pixels whose mask value is non-zero.
                Photo.inpaint(imgSub, mskSub, inpSub, 5.0, Photo.INPAINT_TELEA);
                if(imgInpntH==null){
                    imgInpntH = inpSub.submat(vRange_, hRange_);
                } else {
                    List<Mat> src = Arrays.asList(imgInpntH, inpSub.submat(vRange_, hRange_));
                    Core.hconcat(src, imgInpntH);
                }
            }

            if(imgInpnt==null){
                imgInpnt = imgInpntH;
            } else {
                List<Mat> src = Arrays.asList(imgInpnt, imgInpntH);
                Core.vconcat(src, imgInpnt);
            }

        }
        return imgInpnt;
    }

    // halves the size, keeping from each 2x2 block the pixel with the smallest non-zero depth
    @NotNull
    private static RvDepthBufferPano downsampleByDepth(@NotNull Mat imgColor, @NotNull RvDepthBufferPano bfrDepth, @NotNull Mat newColor){
            if(imgColor.height() != bfrDepth.getHeight() || imgColor.width() != bfrDepth.getWidth()){
                Rvlog.logger.error("Method downsampleByDepth() requires inputs of same dimmension");
                return(bfrDepth);
            }

            final int newWidth = imgColor.width()/2;
            final int newHeight = imgColor.height()/2;

            // Missing depth becomes infinity here, so an empty pixel is chosen only when all four
            // pixels in its block are empty.
            final Mat imgDepth = depthMatrix(bfrDepth);
            final Mat bfrDepth_ = RvUtilOCVMat.imgToMatCV(bfrDepth.getData());
            final Mat newBDpth_ = new Mat(newHeight, newWidth, bfrDepth_.type());

            for(int iH=0; iH<newHeight; iH++) {
                for(int iW = 0; iW<newWidth; iW++){
                    // indexMin encodes the chosen pixel in the 2x2 block: indexMin/2 is the row
                    // offset and indexMin%2 the column offset, with 0 top-left, 1 top-right, 2
                    // bottom-left and 3 bottom-right. Because the comparison is strict, ties keep
                    // the earlier index. For example, depths of empty, 3.2, 2.5 and 2.5 give index
                    // 1, then 2, and bottom-left stays chosen.
                    int indexMin = 0;
                    if(imgDepth.get(iH*2    ,iW*2 + 1)[0] < imgDepth.get(iH*2 + indexMin/2, iW*2 + indexMin%2)[0]){ indexMin = 1; }
                    if(imgDepth.get(iH*2 + 1,iW*2 )   [0] < imgDepth.get(iH*2 + indexMin/2, iW*2 + indexMin%2)[0]){ indexMin = 2; }
                    if(imgDepth.get(iH*2 + 1,iW*2 + 1)[0] < imgDepth.get(iH*2 + indexMin/2, iW*2 + indexMin%2)[0]){ indexMin = 3; }
                    // Depth and colour are both copied from the same source pixel, so the halved
                    // buffers stay aligned with each other.
                    newBDpth_.put(iH, iW, bfrDepth_.get(iH*2 + indexMin/2, iW*2 + indexMin%2));
                    newColor.put(iH, iW, imgColor.get(iH*2 + indexMin/2, iW*2 + indexMin%2));

                }
            }

            // The depth is rebuilt in FORMAT_V1 from the raw buffer values, not from the
            // infinity-mapped matrix.
            return(RvDepthBufferPano.create(RvUtilOCVMat.matCVToimg(newBDpth_), RvDepthBuffer.DepthBufferVersion.FORMAT_V1));

    }

    // missing depth (0) becomes +infinity so it never wins a minimum
    private static Mat depthMatrix(RvDepthBufferPano depthBufferImg3D){
        // CV_32F can hold infinity, so the minimum comparisons in downsampleByDepth work without a
        // special case for empty pixels.
        final Mat depthMatrix = new Mat(depthBufferImg3D.getHeight(), depthBufferImg3D.getWidth(), CvType.CV_32F);
        for (int iW=0; iW < depthBufferImg3D.getWidth(); iW++) {
            for(int iH=0; iH<depthBufferImg3D.getHeight(); iH++){
                // getDepth takes the column before the row, while Mat.put takes the row first.
                double depth = depthBufferImg3D.getDepth(iW, iH);
                if(depth == 0.0){
                    depth = Double.POSITIVE_INFINITY;
                }
                depthMatrix.put(iH, iW, new double[]{depth});
            }
        }
        return(depthMatrix);
    }

    // marks pixels without depth, or noticeably behind their locally varying neighbourhood, with 255
    private static Mat createBadPixelMask(RvDepthBufferPano depthBufferImg3D){
        final Mat depthMatrix = new Mat(depthBufferImg3D.getHeight(), depthBufferImg3D.getWidth(), CvType.CV_32F);
        final Mat nonZeroMask = new Mat(depthBufferImg3D.getHeight(), depthBufferImg3D.getWidth(), CvType.CV_8U);
        final Mat dpthMtrxBlr = new Mat(depthBufferImg3D.getHeight(), depthBufferImg3D.getWidth(), CvType.CV_32F);
        final Mat nonZrMskBlr = new Mat(depthBufferImg3D.getHeight(), depthBufferImg3D.getWidth(), CvType.CV_32F);
        final Mat lclDepthVar = new Mat(depthBufferImg3D.getHeight(), depthBufferImg3D.getWidth(), CvType.CV_32F);
        // The mask reuses the nonZeroMask storage. This is only done after nonZeroMask has been
        // copied into nonZrMskBlr, so overwriting it loses nothing still needed.
        final Mat badPixelMask = nonZeroMask;
        for (int iW=0; iW < depthBufferImg3D.getWidth(); iW++) {
            for(int iH=0; iH<depthBufferImg3D.getHeight(); iH++){
                final double depth = depthBufferImg3D.getDepth(iW, iH);
                depthMatrix.put(iH, iW, new double[]{depth});
                nonZeroMask.put(iH, iW, new double[]{(depth == 0)?0:1});
            }
        }

        final int blurRadius = 7;
        // Blurring the depth and the valid-pixel mask with the same 7x7 kernel, then dividing one
        // by the other, gives a weighted mean over neighbours that have depth only. Zeros are kept
        // out of the average this way.
        Imgproc.GaussianBlur(depthMatrix, dpthMtrxBlr, new Size(blurRadius,blurRadius), 0);
        nonZeroMask.convertTo(nonZrMskBlr, CvType.CV_32F);
        Imgproc.GaussianBlur(nonZrMskBlr, nonZrMskBlr, new Size(blurRadius,blurRadius), 0);

        for (int iW=0; iW < depthBufferImg3D.getWidth(); iW++) {
            for(int iH=0; iH<depthBufferImg3D.getHeight(); iH++){
                double mskBlr = nonZrMskBlr.get(iH,iW)[0];
                // The 0.0001 floor prevents division by zero where no neighbour within the kernel
                // has depth.
                mskBlr = (mskBlr > 0.0001)?mskBlr:0.0001;
                final double averg = dpthMtrxBlr.get(iH,iW)[0]/mskBlr;
                double devtn = depthMatrix.get(iH,iW)[0] - averg;
                // Pixels without depth contribute no squared deviation, so they do not inflate
                // their neighbours' variance.
                devtn = (depthMatrix.get(iH,iW)[0]==0)?0:devtn;
                lclDepthVar.put(iH,iW, new double[]{devtn*devtn});
            }
        }

        Imgproc.GaussianBlur(lclDepthVar, lclDepthVar, new Size(blurRadius,blurRadius), 0);

        for (int iW=0; iW < depthBufferImg3D.getWidth(); iW++) {
            for(int iH=0; iH<depthBufferImg3D.getHeight(); iH++){
                double mskBlr = nonZrMskBlr.get(iH,iW)[0];
                mskBlr = (mskBlr > 0.0001)?mskBlr:0.0001;
                final double averg = dpthMtrxBlr.get(iH,iW)[0]/mskBlr;
                // Dividing by the blurred mask again normalises the variance to the valid
                // neighbours, as was done for the mean.
                final double varnc = lclDepthVar.get(iH,iW)[0]/mskBlr;
                final double stdev = Math.sqrt(varnc);
                // A pixel is flagged when it has no depth, or when its neighbourhood varies by
                // more than 0.05 and the pixel lies further than an eighth of a standard deviation
                // beyond the local mean. For example, with mean 2.0 and stdev 0.4 the threshold is
                // 2.05, so a depth of 2.1 is flagged.
                final boolean isBad = (depthMatrix.get(iH,iW)[0]==0) || (stdev > 0.05 && depthMatrix.get(iH,iW)[0] > averg+stdev/8);
                // The values 255 and 0 are stored in the 8-bit mask; inpaintOverMask treats every
                // non-zero pixel as one to fill.
                badPixelMask.put(iH,iW, new double[]{(isBad)?255:0});
            }
        }

        return (badPixelMask);
    }
}
