package pov;

import calibration.RvCalibrationJob;

import converter.pano.UltraHDImageConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import octree.RvPointCloud;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.CacheOperation;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;

/**
 * manage scan positions, added as point clouds to the arbre octree.
 *
 */
@SuppressWarnings("serial")
public
class RvLocator extends RvPointCloud {

        public
    void fromConverter(UltraHDImageConverter converter) {
        setPathLocFile(converter.getLocFile());
        getParams().setNbSubdivLong(converter.p_subdivLong);
    }

    public static
    void setImagesPathForJob(RvCalibrationJob job) {
        // Stops early only when both image names are already set; otherwise both are worked out
        // again from the two locators.
        if (job.referenceImageFileName != null && job.toFitImageFileName != null)
            return;

        Path pathtoScanlocator = Paths.get(job.referenceLocatorFileName());

        RvLocator loc =  new RvLocator(pathtoScanlocator,null);
        RvPanoResourcePack pack = loc.getPack();
        if (pack == null) {
			Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
            return;
        }

        Path zScanImage = pack.getExistingImagePath( LocImageType.Z_RES_COLOR);

        // Falls back to the black-and-white depth image. The UHD locator below has no such
        // fallback and needs the color image.
        if (zScanImage == null)
            zScanImage = pack.getExistingImagePath( LocImageType.Z_RES_BW);

        if (zScanImage == null) {
			Rvlog.logger.error("No depth image found for locator " + loc.name());
            return;
        }
        job.referenceImageFileName = zScanImage.toString();

        Path pathtoUHDlocator = Paths.get(job.toFitLocatorFileName());

        RvLocator locUHD =  new RvLocator(pathtoUHDlocator,null);
        RvPanoResourcePack packUHD = locUHD.getPack();
		if (packUHD == null) {
			Rvlog.logger.error("Invalid resource pack for UHD locator " + locUHD.name());
			return;
		}

        Path zUHDImage = packUHD.getExistingImagePath( LocImageType.Z_RES_COLOR);
        if (zUHDImage == null) {
			Rvlog.logger.error("No depth image found for UHD locator " + locUHD.name());
            return;
        }
        job.toFitImageFileName = zUHDImage.toString();
    }

    public
    void exportToPTX(String indexationDir, String fileExtensionForFilteredPoints,
                     boolean addPseudoPointforSafePTXinRealworks,
                     boolean includeNormalPoints,
                     boolean useMaskColor,
                     boolean includeFilteredPoints,
                     String FileFormatForFilteredPoints,
                     IntConsumer cbProgress, double maxD2) {

        File fileOut = null;
        // The filtered file is created only when its extension suffix is non-empty, so an empty
        // suffix turns off filtered output even if includeFilteredPoints is true.
        if(includeFilteredPoints && !(fileExtensionForFilteredPoints.equals("")))
            fileOut = new File(indexationDir, name() + fileExtensionForFilteredPoints + "." + FileFormatForFilteredPoints.toLowerCase());

        // Both writers are optional and may be null; try-with-resources skips closing a null
        // resource. The 4 MB buffers cut down write calls over millions of lines.
        try (PrintWriter outNormal = (!includeNormalPoints) ? null : new PrintWriter(new BufferedOutputStream(new FileOutputStream(indexationDir + "/" + name() + ".ptx"), 4194304))) {
             try (PrintWriter outFiltered = (fileOut == null) ? null : new PrintWriter(new BufferedOutputStream( new FileOutputStream(fileOut), 4194304))) {
                final long timeStart = System.currentTimeMillis();
                Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();
                RvPanoResourcePack packPano = getPack();
                if (packPano == null) {
					Rvlog.logger.error("Invalid resource pack for locator " + name());
                    return;
                }

                // select the best resolution
                RvDepthBufferPano db = packPano.getBestDepthBufferNow( false );
                if (db == null) {
					Rvlog.logger.error("The locator wasn't able to provide a depth buffer !");
					return;
                }

                final long timeFinish = System.currentTimeMillis();
                double timespan = timeFinish - timeStart;
				Rvlog.logger.debug("--------------------------------------------------------");
				Rvlog.logger.debug("milliseconds in getDepth : " + timespan);
				Rvlog.logger.debug("--------------------------------------------------------");

                BufferedImage imageBuffer_Color = null;
                BufferedImage imageBuffer_BW = null;

                if (useMaskColor) {
                    try {
                        imageBuffer_Color = packPano.getResource( LocImageType.HIGH_RES_COLOR_MASK, CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                    if (imageBuffer_Color == null) {
                        try {
                            imageBuffer_Color = packPano.getResource( LocImageType.HIGH_RES_BW_MASK,CacheOperation.NONE ).tryToLoadNow();
                        } catch(Exception e) {
							Rvlog.logger.debug(Rvlog.toString(e));
                        }
                    }
                    try {
                        imageBuffer_BW = packPano.getResource( LocImageType.HIGH_RES_BW,CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                }
                else {
                    try {
                        imageBuffer_Color = packPano.getResource( LocImageType.HIGH_RES_COLOR,CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                    try {
                        imageBuffer_BW = packPano.getResource( LocImageType.HIGH_RES_BW,CacheOperation.NONE ).tryToLoadNow();
                    } catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
                    }
                }

                // With neither a grey image nor a color image there is nothing to export, so no
                // point lines are written, but any header files already opened stay behind, empty.
                if (imageBuffer_Color == null && imageBuffer_BW == null) {
					return;
                }

                int[] bwgamma_LUT = null;
                int[] colorgamma_LUT = null;
                // force "." as decimal separator
                Locale currentLocale = Locale.getDefault();
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols( currentLocale );
                otherSymbols.setDecimalSeparator('.');

                DecimalFormat ldf = new DecimalFormat("#.######",otherSymbols);
                String sep = " ";

                final
                Matrices.Mat4d matDepthToData = matDepthToData();

                int ptxWidth = db.getWidth();
                // The PTX grid uses half the buffer width as its height, e.g. a width of 8000
                // gives 4000 rows and 32,000,000 lines per file.
                int ptxUtilHeight = ptxWidth / 2;
                if (includeNormalPoints)
                    writePTXHeader(outNormal, ptxWidth, ptxUtilHeight, ldf, sep);
                if (outFiltered != null && FileFormatForFilteredPoints.equalsIgnoreCase("ptx")) {
                        writePTXHeader(outFiltered, ptxWidth, ptxUtilHeight, ldf, sep);
                }

                int locpercent = 0;
                int prevlocpercent = 0;
                int nbpointProcess = 0;
                int nbpoints = db.getWidth() * ptxUtilHeight;
                Color color = new Color(0,0,0);
                Color grey = new Color(0,0,0);
                float intensity = 0;
                Points.Point3d P = new Points.Point3d();

                StringBuilder sb = new StringBuilder(50);
                StringBuilder sbNoPoint = new StringBuilder(50);
                // The filter depends on which files are requested: pickable points only by
                // default, any filtered point when both normal and filtered output are wanted, and
                // SKIM when only filtered output is wanted.
                IRvPointQualityFilter pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
                if(includeNormalPoints){
                    if (includeFilteredPoints)
                        pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality;
                }
                else {
                    if(includeFilteredPoints)
                        pointQualityFilter  = RvDepthBuffer.DepthBufferPointQuality.SKIM;
                }
                // pseudo points: on the side columns, real points near the top and bottom rows are kept in the filtered file
                int maxtopPseudocount = 200;
                int maxBottomPseudocount = 150;
                int nbleftColforPseudo = 0;
                int nbrightColforPseudo = 0;
                if(addPseudoPointforSafePTXinRealworks){
                    nbleftColforPseudo = ptxWidth /2;
                    nbrightColforPseudo = ptxWidth/2;
                }
                for(int iCol = 0; iCol < ptxWidth; iCol++) {
                    int leftpseudocount = 0;
                    int rightpseudocount = 0;
                    for(int iRow = 0; iRow < ptxUtilHeight; iRow++) {
                        nbpointProcess += 1;
                        // Progress is reported only when the integer percentage rises, so the
                        // callback fires at most about 100 times.
                        locpercent =(int) (nbpointProcess *100.0f /nbpoints);
                        if( locpercent > prevlocpercent) {
                            prevlocpercent = locpercent;
                            if(cbProgress != null)
                                cbProgress.accept(locpercent);
                            System.out.print("\rlocator progress : " +  locpercent +"%");
                        }

                        P.x = 0; P.y = 0; P.z = 0;
                        RvDepthBuffer.DepthBufferPointQuality qualifiedCoordinates;
                        qualifiedCoordinates = db.getQualifiedCoordinates(null, iCol, iRow, pointQualityFilter, P);
                        boolean write3DPoint = false;
                        if( qualifiedCoordinates != RvDepthBuffer.DepthBufferPointQuality.NOPOINT) {
                            // With maxD2 > 0, points whose squared distance from the origin
                            // exceeds maxD2 are dropped as if absent; maxD2 is squared, so a 50 m
                            // limit is passed as 2500.
                            if(maxD2 > 0 && RvUtilGeom.distanceCarree(0,0,0, P.x, P.y, P.z) > maxD2) {
                                P.x = P.y = P.z = 0;
                            }
                            else {
                               write3DPoint = true;
                            }
                        }

                        if (imageBuffer_BW != null) {
                            Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic( iCol,iRow, 0, ptxWidth, getParams().imageMargin(),imageBuffer_BW.getWidth() );
                            // Points that map outside the grey image keep the intensity from the
                            // previous point, because intensity is not reset for each cell.
                            if(imgCoord.x < imageBuffer_BW.getWidth() && imgCoord.y < imageBuffer_BW.getHeight()) {
                                int rgb = imageBuffer_BW.getRGB( imgCoord.x, imgCoord.y );
                                grey = new Color(rgb);
                                intensity = (float)(grey.getRed() / 255.0f);
                            }
                            else
								Rvlog.logger.error("Error, search point is not inside BW image: " + imgCoord);
                        }
                        if (imageBuffer_Color != null) {
                            Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic( iCol,iRow, 0, ptxWidth, getParams().imageMargin(),imageBuffer_Color.getWidth() );
                            // Likewise, a color lookup that falls outside the image reuses the
                            // previous color without logging.
                            if(imgCoord.x < imageBuffer_Color.getWidth() && imgCoord.y < imageBuffer_Color.getHeight()) {
                                int rgb = imageBuffer_Color.getRGB( imgCoord.x, imgCoord.y );
                                if (colorgamma_LUT != null)
                                    rgb = RvUtilImage.getColorGammaCorrected( rgb, colorgamma_LUT );
                                color = new Color( rgb );
                            }
                        }
                        boolean foredecimalifZero = false;
                        sbNoPoint.setLength(0);
                        sbNoPoint.append( "0.0"  + sep + "0.0"  + sep + "0.0" + sep );
                        RvUtil.fastDoubleInStringBuilder(intensity, 5, sbNoPoint, foredecimalifZero);
                        String rgbString = "";
                        if (imageBuffer_Color != null) {
                            rgbString = sep + color.getRed() + sep + color.getGreen() + sep + color.getBlue();
                            sbNoPoint.append(rgbString);
                        }
                        if(write3DPoint) {
                            sb.setLength(0);
                            // Coordinates are written as (-x, z, y), the same axis swap and sign
                            // flip used for the header, so points and header share one frame.
                            RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
                            sb.append(sep);
                            RvUtil.fastDoubleInStringBuilder( P.z, 5, sb, foredecimalifZero);
                            sb.append(sep);
                            RvUtil.fastDoubleInStringBuilder( P.y, 5, sb, foredecimalifZero);
                            sb.append(sep);
                            RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
                            if (imageBuffer_Color != null)
                                sb.append(rgbString);
                        }
                        if (includeNormalPoints) {
                            if (write3DPoint) {
                                // When a filtered file is also written, SKIM and CLEANED points
                                // are replaced here by a zero placeholder so each point lands in
                                // only one of the two files.
                                if (outFiltered != null) {
                                    if (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)
                                        outNormal.println(sbNoPoint.toString());
                                    else
                                        outNormal.println(sb.toString());
                                } else{
                                   outNormal.println(sb.toString());
                                }
                            }
                            else { // P = (0,0,0)
                                // Every grid cell still gets a line, because PTX rows are
                                // positional: the reader expects exactly width times height lines
                                // after the header.
                                outNormal.println(sbNoPoint.toString());
                            }
                        }
                        if (outFiltered != null) {
                            if (FileFormatForFilteredPoints.equalsIgnoreCase("ptx")) {
                                    // A point flagged SKIM or CLEANED always goes to the filtered
                                    // file, while the normal file gets a zero placeholder for it
                                    // (see above), so the two files split such points between
                                    // them.
                                    if(write3DPoint && ( qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED))
                                        outFiltered.println(sb.toString());
                                    else if ((iCol < nbleftColforPseudo) && write3DPoint && (iRow > (ptxUtilHeight - maxBottomPseudocount) || iRow < maxtopPseudocount)){
                                        outFiltered.println(sb.toString());
                                        leftpseudocount++;
                                    }
                                    else if ((iCol > (ptxWidth - nbrightColforPseudo)) && write3DPoint && (iRow > (ptxUtilHeight - maxBottomPseudocount) || iRow < maxtopPseudocount)){
                                        outFiltered.println(sb.toString());
                                        rightpseudocount++;
                                    }
                                    else
                                        outFiltered.println(sbNoPoint.toString());
                            }
                            else { // other format than ptx
                                // Non-PTX output carries no grid, so only SKIM or CLEANED points
                                // are written, and nothing is written for the other cells. The
                                // point is queried again with matDepthToData so it is expressed
                                // through that matrix rather than in the scan frame used for PTX.
                                if (write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM ||  qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) {
                                    P.x = 0; P.y = 0; P.z = 0;
                                    db.getQualifiedCoordinates( matDepthToData, iCol, iRow, pointQualityFilter, P );
                                    sb.setLength(0);
                                    RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);
                                    sb.append(sep);
                                    RvUtil.fastDoubleInStringBuilder( P.z, 5, sb, foredecimalifZero);
                                    sb.append(sep);
                                    RvUtil.fastDoubleInStringBuilder( P.y, 5, sb, foredecimalifZero);
                                    sb.append(sep);
                                    RvUtil.fastDoubleInStringBuilder(intensity, 5, sb, foredecimalifZero);
                                    if (imageBuffer_Color != null)
                                        sb.append(rgbString);
                                    outFiltered.println(sb.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
			Rvlog.logger.error("Error: " + ex.getMessage());
			Rvlog.logger.error("Error: " + ex.getStackTrace());
        }
    }

    /**
     * Writes the ten-line PTX header: column and row counts, scanner position, the three scanner
     * axes, then the 4x4 transform rows ending in 0, 0, 0, 1. Every vector is written as (-x, z,
     * y) to match the point lines.
     */
    private void writePTXHeader(PrintWriter out, int ptxWidth, int ptxHeight, DecimalFormat ldf, String sep) {
        out.println(ptxWidth);
        out.println(ptxHeight);
        out.println(ldf.format(-position().x) + sep + ldf.format(position().z) + sep + ldf.format(position().y) + sep);
        out.println(ldf.format(-axisX().x) + sep + ldf.format(axisX().z) + sep + ldf.format(axisX().y) + sep);
        out.println(ldf.format(-axisZ().x) + sep + ldf.format(axisZ().z) + sep + ldf.format(axisZ().y) + sep);
        out.println(ldf.format(-axisY().x) + sep + ldf.format(axisY().z) + sep + ldf.format(axisY().y) + sep);
        out.println(ldf.format(-axisX().x) + sep + ldf.format(axisX().z) + sep + ldf.format(axisX().y) + sep + "0");
        out.println(ldf.format(-axisZ().x) + sep + ldf.format(axisZ().z) + sep + ldf.format(axisZ().y) + sep + "0");
        out.println(ldf.format(-axisY().x)  + sep + ldf.format(axisY().z) + sep + ldf.format(axisY().y) + sep + "0");
        out.println(ldf.format(-position().x) + sep + ldf.format(position().z) + sep + ldf.format(position().y) + sep + "1");
    }


    

    /**
     * read every line of the locator file
     *
     * @return the lines read, empty if the file can't be read
     */
    public @NotNull List<String> readLocLines() {
        List<String> vLines = new ArrayList<>();

        File fileLoc = getPathLocFile().toFile();
        // Returns an empty list instead of null, so callers can iterate the result without
        // checking.
        if ( RvUtil.isNullOrEmpty(fileLoc )) {
			Rvlog.logger.error("Error in reading locator's file: " + toString(  ));
            return vLines;
        }
        try {
            try( BufferedReader bufferedReader = new BufferedReader( new FileReader( fileLoc ))) {
                String line;
                while ( ( line = bufferedReader.readLine() ) != null )
                    vLines.add( line );
            }
        } catch ( IOException ex ) {
			Rvlog.logger.error("Error in reading file " + fileLoc + "\n" + Rvlog.toString(ex));
        }
        return vLines;
    }

 
}
