/*
 * Builds one-dimensional histograms of integer counts over evenly spaced bins and analyses them.
 * The sources are raw double values, grey levels of images, depth-masked panoramic images, byte
 * buffers and colour lists. Each instance keeps its bin array with a lower bound, a step, a total
 * count, the largest count and a value sum. The constructors and addMultipleRecords keep these in
 * step while filling, and insert and add splice bins and then rebuild the totals through compile.
 * For peak analysis, getIntegralHistogram smooths the bins and getPicHistogram then finds and
 * prunes peaks, which the static search helpers scan. Histograms can also be drawn to a JPG, or
 * written as "tag:: value" lines by getDescriptionAsList and read back by fromString.
 */
package util.gen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import pov.panoramic.RvUtilPano;

import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Points;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Bin i counts values x with histoXMin + i*histoStep <= x < histoXMin + (i+1)*histoStep. For
 * example, with histoXMin 0 and step 0.5 the value 1.2 gives 1.2 / 0.5 = 2.4, which floors to bin
 * 2. The summary fields are not recomputed on access, so they go stale if the bin array is edited
 * directly.
 */
public class RvHistogram {


    /**
     * Default colours, outline mode and stroke used by the two short saveHistogram overloads.
     */
    private final static Color colBackground = Color.BLACK;
    private final static Color colHisto = Color.GREEN;
    private final static boolean bFill = false;
    private final static Stroke stroke = new BasicStroke(1.0f);


    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object obj) {
        this.userData = obj;
    }

    /**
     * Carried for callers through getUserData and setUserData; no computation here reads it.
     */
    protected Object userData; // associated object

    protected int[] histogram; // The histogram usually starts at the value 0 ... but can start elsewhere ...
    protected double histoXMin;
    /**
     * Upper end of the covered range. The fixed-layout constructors and compile set it to
     * histoXMin + histoStep * size, the value-scanning constructors set it to the largest value
     * seen, and the depth constructor sets it to 255.
     */
    protected double histoXMax;
    protected double histoStep;
    /**
     * Total of all counts; values dropped for falling outside the bins are not included.
     */
    protected long nbRecords;
    /**
     * Largest single bin count. Several constructors start it at Integer.MIN_VALUE so the first
     * counted bin replaces it, which means a histogram with no records can report
     * Integer.MIN_VALUE.
     */
    protected int histoYMax;
    /**
     * Sum of recorded values, used by getMeanVal. addMultipleRecords adds each exact value times
     * its count, whereas the array-based constructors and compile weight each count by its bin's
     * lower edge histoXMin + histoStep * i.
     */
    protected double histoSumRecords;

    /**
     * Returns the live internal array, so writing into it changes this histogram without updating
     * nbRecords, histoYMax or histoSumRecords.
     */
    public int[] getHistogram() {
        return histogram;
    }

    public double getHistoXMin() {
        return histoXMin;
    }

    public double getHistoXMax() {
        return histoXMax;
    }

    public double getHistoStep() {
        return histoStep;
    }

    public int getHistoYMax() {
        return histoYMax;
    }

    public long getHistoNbRecords() {
        return nbRecords;
    }

    /**
     * Returns 0 when no bin array exists, as after the no-argument constructor.
     */
    public int getHistoSize() {
        return histogram != null ? histogram.length : 0;
    }

    /**
     * Out-of-range indices and a missing array both read as 0 instead of throwing.
     */
    public int getHistoVal(int i) {
        return (histogram != null && i >= 0 && i < histogram.length) ? histogram[i] : 0;
    }

    /**
     * Example: bins [2, 3] with histoXMin 1 and step 0.5 give a sum of 2*1 + 3*1.5 = 6.5 over 5
     * records, so the mean is 1.3. With no records it returns 0 rather than dividing by zero.
     */
    public double getMeanVal() {
        return nbRecords == 0 ? 0 : histoSumRecords / nbRecords;
    }

    // for creating an histogram from scratch, filling it with addRecord
    public RvHistogram() {
        init();
    }

    /**
     * Resets the layout to step 0 with no bins and zero counts; userData is kept.
     */
    public void init() {
        this.histoStep = 0;
        this.histoXMin = 0;
        this.histoXMax = 0;
        this.nbRecords = 0;
        this.histogram = null;
        this.histoYMax = 0;
    }


    // for creating an empty histogram (with slots ready to be filled by addRecord for example)
    public RvHistogram(int fixedHistoSize, double fixedHistoStep, double fixedXMin) {
        // Example: size 10, step 0.5 and minimum 2 cover [2, 7), and addMultipleRecords drops
        // anything outside that span. histoYMax stays at Integer.MIN_VALUE until the first record
        // lands.
        this.histoStep = fixedHistoStep;
        this.histoXMin = fixedXMin;
        this.histoXMax = histoXMin + histoStep * fixedHistoSize;
        this.nbRecords = 0;
        this.histogram = new int[fixedHistoSize];
        this.histoYMax = Integer.MIN_VALUE;
    }

    // from a ready computed histo
    public RvHistogram(int[] fixedHisto, double fixedHistoStep, double fixedXMin) {

        // init runs first so that a null fixedHisto still leaves an empty histogram with the given
        // step and minimum; histoXMax stays 0 in that case.
        init();

        this.histoStep = fixedHistoStep;
        this.histoXMin = fixedXMin;

        if (fixedHisto == null)
            return;

        final int fixedHistoSize = fixedHisto.length;
        this.histoXMax = histoXMin + histoStep * fixedHistoSize;
        this.histoYMax = Integer.MIN_VALUE;
        // The counts go into a fresh array, so later edits to fixedHisto do not reach this
        // histogram.
        this.histogram = new int[fixedHistoSize];
        this.nbRecords = 0;

        for (int i = 0; i < fixedHistoSize; i++) {
            histogram[i] = fixedHisto[i];
            if (histogram[i] > histoYMax)
                histoYMax = histogram[i];

            this.nbRecords += fixedHisto[i];
            // Each count is weighted by its bin's lower edge; for example, bins [2, 3] at minimum
            // 1 and step 0.5 add 2*1 + 3*1.5 = 6.5.
            this.histoSumRecords += fixedHisto[i] * (this.histoXMin + this.histoStep * i);
        }
    }

    /**
     * Takes every summary value as given and stores the array itself, not a copy; only
     * histoSumRecords is derived, from the bins' lower edges. getIntegralHistogram and
     * getPicHistogram use it to wrap arrays they have already summarised.
     */
    public RvHistogram(int[] histogram, double histoXMin, double histoXMax, double histoStep, long nbRecords, int histoYMax) {
        this.histogram = histogram;
        this.histoXMin = histoXMin;
        this.histoXMax = histoXMax;
        this.histoStep = histoStep;
        this.nbRecords = nbRecords;
        this.histoYMax = histoYMax;
        this.histoSumRecords = 0;
        if (histogram != null)
            for (int i = 0; i < histogram.length; i++) {
                this.histoSumRecords += histogram[i] * (this.histoXMin + this.histoStep * i); // value emphasized
            }
    }

    /**
     * Grey-level histogram with 256 bins of width 1 that counts only image pixels whose matching
     * depth-buffer cell holds a non-zero depth. A null depth buffer yields all-zero bins with
     * histoYMax at Integer.MIN_VALUE.
     */
    public RvHistogram(@Nullable RvDepthBufferPano depthBuffer, BufferedImage imageBuffer, int imageMargin) {
        this.histogram = new int[256];
        this.histoXMin = 0;
        this.histoXMax = 255;
        this.histoStep = 1;
        this.nbRecords = 0;
        this.histoYMax = Integer.MIN_VALUE;

        if (depthBuffer == null)
            return;

        final int depthW = depthBuffer.getWidth();
        final int depthH = depthBuffer.getHeight();
        final int imgW = imageBuffer.getWidth();
        final int imgH = imageBuffer.getHeight();

        for (int iCol = 0; iCol < depthW; iCol++) {
            for (int iRow = 0; iRow < depthH; iRow++) {
                double depth = depthBuffer.getDepth(iCol, iRow);
                if (depth != 0) {
                    // Depth cells are walked by the depth buffer's column and row and mapped to
                    // image pixels through RvUtilPano, which receives the image margin and both
                    // widths.
                    Points.Point2i imgColRow = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, depthW, imageMargin, imgW);
                    int rgb = imageBuffer.getRGB(imgColRow.x, imgColRow.y);
                    Color col = new Color(rgb);
                    int colBW = RvUtilImage.rgbToGrey(col.getRed(), col.getGreen(), col.getBlue());
                    // Clamps the grey level so it can index the 256 bins.
                    if (colBW >= 256)
                        colBW = 255;

                    histogram[colBW]++;
                    if (histogram[colBW] > histoYMax)
                        histoYMax = histogram[colBW];
                    this.nbRecords++;
                }
            }
        }
    }

    /**
     * Spreads the values over exactly histoSize bins between their minimum and maximum. Only
     * entries whose activeValues flag equals 1 take part, so any other flag value skips the entry,
     * and a null activeValues array means every entry counts.
     */
    public RvHistogram(double[] values, short[] activeValues, int histoSize) {
        this.histoXMin = java.lang.Double.POSITIVE_INFINITY;
        this.histoXMax = java.lang.Double.NEGATIVE_INFINITY;

        this.histoYMax = Integer.MIN_VALUE;
        this.nbRecords = 0;
        this.histogram = new int[histoSize];

        if (activeValues == null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] < histoXMin)
                    histoXMin = values[i];
                if (values[i] > histoXMax)
                    histoXMax = values[i];
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (activeValues[i] == 1) {
                    if (values[i] < histoXMin)
                        histoXMin = values[i];
                    if (values[i] > histoXMax)
                        histoXMax = values[i];
                }
            }
        }

        // Dividing by histoSize - 1 puts the maximum into the last bin: values 0 to 10 with
        // histoSize 11 give step 1, so 10 maps to bin 10. If all values are equal the step is 0,
        // each 0/0 gives NaN, and (int) Math.floor(NaN) is 0, so every record lands in bin 0.
        this.histoStep = (histoXMax - histoXMin) / (histoSize - 1);

        // Filling runs only after the scan, because addRecord needs histoXMin and histoStep to
        // place each value.
        if (activeValues == null) {
            for (int i = 0; i < values.length; i++) {
                addRecord(values[i]);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (activeValues[i] == 1) {
                    addRecord(values[i]);
                }
            }
        }

    }


    /**
     * Same minimum and maximum scan as the previous constructor, but here the step is fixed and
     * the bin count follows from the range.
     */
    public RvHistogram(double[] values, short[] activeValues, double fixedHistoStep) {
        this.histoStep = fixedHistoStep;
        this.histoXMin = java.lang.Double.POSITIVE_INFINITY;
        this.histoXMax = java.lang.Double.NEGATIVE_INFINITY;
        this.histoYMax = Integer.MIN_VALUE;
        this.nbRecords = 0;

        if (activeValues == null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] < histoXMin)
                    histoXMin = values[i];
                if (values[i] > histoXMax)
                    histoXMax = values[i];
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (activeValues[i] == 1) {
                    if (values[i] < histoXMin)
                        histoXMin = values[i];
                    if (values[i] > histoXMax)
                        histoXMax = values[i];
                }
            }
        }


        // Example: values from 2 to 7.5 with step 2 give 5.5 / 2 = 2.75, truncated to 2, plus 1 =
        // 3 bins [2,4), [4,6) and [6,8). The maximum 7.5 floors to index 2, so it fits. histoXMax
        // remains the observed maximum 7.5, not the bin edge 8.
        final int histoSize = 1 + (int) ((histoXMax - histoXMin) / histoStep);
        this.histogram = new int[histoSize];

        if (activeValues == null) {
            for (int i = 0; i < values.length; i++) {
                addRecord(values[i]);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (activeValues[i] == 1) {
                    addRecord(values[i]);
                }
            }
        }
    }

    /**
     * Fixed layout: bins cover [fixedXMin, fixedXMin + fixedHistoStep * histoSize), and addRecord
     * skips values outside that span. activeValues follows the same rule as in the other array
     * constructors.
     */
    public RvHistogram(double[] values, short[] activeValues, int histoSize, double fixedHistoStep, double fixedXMin) {
        this.histoStep = fixedHistoStep;
        this.histoXMin = fixedXMin;
        this.histoXMax = histoXMin + histoStep * histoSize;
        this.nbRecords = 0;
        this.histogram = new int[histoSize];
        this.histoYMax = Integer.MIN_VALUE;

        if (activeValues == null) {
            for (int i = 0; i < values.length; i++) {
                addRecord(values[i]);
            }
        } else {
            for (int i = 0; i < values.length; i++) {
                if (activeValues[i] == 1) {
                    addRecord(values[i]);
                }
            }
        }
    }

    /**
     * Returns the computed bin index, which may lie outside the array when the value was dropped.
     */
    public int addRecord(double valX) {
        return addMultipleRecords(valX, 1);
    }

    /**
     * Adds nbTimes to the bin containing valX and returns the computed bin index even when that
     * index is out of range. Callers can detect a dropped value by checking the result against
     * getHistoSize(). The index is floored, so any value below histoXMin gets a negative index
     * and is dropped.
     */
    public int addMultipleRecords(double valX, int nbTimes) {
        final double dX = valX - histoXMin;
        final double indDbl = dX / histoStep;
        // Example: histoXMin 2, step 0.5 and valX 1.8 give -0.4, which floors to -1, so the value
        // is dropped; a plain int cast would have truncated it to bin 0.
        final int ind = (int) Math.floor(indDbl);

        // A bin array must exist. The counters, extremes and sum change only when the index is in
        // range, so a dropped value leaves every field untouched.
        if ((ind >= 0) && (ind < histogram.length)) {
            histogram[ind] += nbTimes;
            if (histogram[ind] > histoYMax)
                histoYMax = histogram[ind];
            // Widening the extremes here only matters for values rounding into an edge bin.
            // With a fixed layout, histoXMax can otherwise stay at the upper edge.
            if (valX < histoXMin)
                histoXMin = valX;
            if (valX > histoXMax)
                histoXMax = valX;
            histoSumRecords += valX * nbTimes;
            this.nbRecords += nbTimes;
        }

        return ind;
    }


    /**
     * @param there                index in this histogram where the values from 'histo' should be placed.
     * @param histo                histogram that will be inserted.
     * @param startIndexToInsert   index (included) of the first value to insert from the 'histo'.
     * @param nbIndicesToInsert    number of values to insert from the 'histo'; nothing is done if 0
     */
    public void insert(int there, RvHistogram histo, int startIndexToInsert, int nbIndicesToInsert) {

        // A missing or empty source leaves this histogram unchanged, without running compile.
        if ((nbIndicesToInsert == 0) || (histo == null) || (histo.histogram == null) || (histo.histogram.length == 0))
            return;

        final int[] oldHisto = histogram;
        final int[] newHisto = histo.histogram;
        final int oldHistoLength = (oldHisto != null ? oldHisto.length : 0);
        final int newHistoLength;

        // The position is clamped to [0, current length], so a negative position prepends and one
        // that is too large appends.
        int whereToInsertSafe = there;
        if (whereToInsertSafe < 0) {
            whereToInsertSafe = 0;
        } else if (whereToInsertSafe > oldHistoLength) {
            whereToInsertSafe = oldHistoLength;
        }

        int nbToPlaceAtTheStart;
        int nbToPlaceAtTheEnd;


        // Example: bins [a, b, c] with there = 1 and two inserted values x, y become [a, x, y, b,
        // c]. One bin is kept at the start, two are copied from the back, and the gap of two is
        // filled last.
        newHistoLength = oldHistoLength + nbIndicesToInsert;

        nbToPlaceAtTheStart = whereToInsertSafe;
        nbToPlaceAtTheEnd = (oldHistoLength - nbToPlaceAtTheStart);

        this.histogram = new int[newHistoLength];

        for (int i = 0; i < nbToPlaceAtTheStart; i++)
            this.histogram[i] = oldHisto[i];

        // Copying the tail from the end fills the slots after the gap without needing their
        // offset.
        for (int i = 0; i < nbToPlaceAtTheEnd; i++)
            this.histogram[newHistoLength - 1 - i] = oldHisto[oldHistoLength - 1 - i];

        // Source bins are read from histo's array starting at startIndexToInsert, and the slice
        // must lie inside that array or the copy throws ArrayIndexOutOfBoundsException. The
        // source's own step and minimum are ignored; its counts simply become bins of this layout.
        for (int iToInsert = 0; iToInsert < nbIndicesToInsert; iToInsert++) {
            this.histogram[whereToInsertSafe + iToInsert] = newHisto[startIndexToInsert + iToInsert];
        }

        // compile rebuilds the totals and extends histoXMax over the new bins. histoXMin does not
        // change, so bins after the insertion point move to higher x values.
        compile();
    }


    /**
     * Appends all bins of histo after the current ones. A null histo, or one without bins, passes
     * a count of 0, which insert treats as a no-op.
     */
    public void add(RvHistogram histo) {
        this.insert(histogram != null ? histogram.length : 0, histo, 0, histo != null && histo.histogram != null ? histo.histogram.length : 0);
    }


    /**
     * Recomputes nbRecords, histoSumRecords, histoYMax and histoXMax from the bin array; when
     * there is no array, only the count and sum are reset.
     */
    private void compile() {

        this.nbRecords = 0;
        this.histoSumRecords = 0;

        if (histogram == null)
            return;

        this.histoXMax = histoXMin + histoStep * histogram.length;
        this.histoYMax = Integer.MIN_VALUE;

        for (int i = 0; i < histogram.length; i++) {
            if (histogram[i] > histoYMax)
                histoYMax = histogram[i];
            this.nbRecords += histogram[i];
            this.histoSumRecords += histogram[i] * (this.histoXMin + this.histoStep * i);
        }

    }


    /**
     * Returns the {low, high} bin indices that bound the central mass.
     * percentNbRecordsAllowedToBeCroppedEachSide is a fraction, so 0.1 allows cropping strictly
     * less than 10% of all records on each side.
     */
    public static int[] getRangeHistogram(int[] histogram, double percentNbRecordsAllowedToBeCroppedEachSide, int rangeMinAllowed) {

        int intensityLowLevel = 0;
        int intensityHighLevel = histogram.length - 1;

        int nbRecords = 0;
        for (int i = 0; i < histogram.length; i++)
            nbRecords += histogram[i];

        double nbRecordsAllowedToBeCroppedEachSide = percentNbRecordsAllowedToBeCroppedEachSide * nbRecords;

        int nbLowIntensity = 0;
        for (int i = 0; i < histogram.length; i++) {
            // The low index is the last bin that can be cropped whole while the cropped total
            // stays strictly below the allowance; it stays 0 if the first bin alone reaches the
            // allowance. Example: [5, 5, 80, 5, 5] with 0.11 allows 11. The cumulative totals 5
            // and 10 fit but 90 does not, so low becomes 1, and the mirror loop gives high 3.
            if (nbLowIntensity + histogram[i] < nbRecordsAllowedToBeCroppedEachSide) {
                nbLowIntensity += histogram[i];
                intensityLowLevel = i;
            } else {
                break;
            }
        }


        int nbHighIntensity = 0;
        for (int i = histogram.length - 1; i >= 0; i--) {
            if (nbHighIntensity + histogram[i] < nbRecordsAllowedToBeCroppedEachSide) {
                nbHighIntensity += histogram[i];
                intensityHighLevel = i;
            } else {
                break;
            }
        }


        // Widening to rangeMinAllowed moves low down from high. If that goes below 0, the range
        // becomes [0, rangeMinAllowed], which can pass the last index when rangeMinAllowed is at
        // least the histogram length. Example: low 1, high 3 and minimum 10 yield [0, 10].
        if (intensityHighLevel - intensityLowLevel < rangeMinAllowed) {
            intensityLowLevel = intensityHighLevel - rangeMinAllowed;
            if (intensityLowLevel < 0) {
                intensityLowLevel = 0;
                intensityHighLevel = rangeMinAllowed;
            }
        }

        int[] range = new int[2];
        range[0] = intensityLowLevel;
        range[1] = intensityHighLevel;

        return range;
    }



    /**
     * 256-bin grey-level histogram over every pixel. new Color(rgb) ignores the alpha byte, and
     * the grey value comes from RvUtilImage.rgbToGrey.
     */
    public static int[] getHistogramBW(BufferedImage srcBuf) {

        int[] histogramBW = new int[256];

        // --- 2) On calcule l'histogramme des intensités "N&B" de l'image de départ
        for (int iCol = 0; iCol < srcBuf.getWidth(); iCol++) {
            for (int iRow = 0; iRow < srcBuf.getHeight(); iRow++) {
                int rgb = srcBuf.getRGB(iCol, iRow);
                Color col = new Color(rgb);
                int r = col.getRed();
                int g = col.getGreen();
                int b = col.getBlue();

                int colBW = RvUtilImage.rgbToGrey(r, g, b);
                if (colBW >= 256) // très improbable grace aux arrondis
                    colBW = 255;

                histogramBW[colBW]++;
            }
        }

        return histogramBW;
    }


    /**
     * Counts only the rectangle from x0 to x0 + w - 1 and y0 to y0 + h - 1. Pixels of the
     * rectangle that fall outside the image are skipped, so the rectangle may overhang the image
     * edges.
     */
    public static int[] getHistogramBW(BufferedImage srcBuf, int x0, int y0, int w, int h) {

        int[] histogramBW = new int[256];


        // --- 2) On calcule l'histogramme des intensités "N&B" de l'image de départ
        for (int iCol = x0; iCol < x0 + w; iCol++) {
            if ((iCol >= 0) && (iCol < srcBuf.getWidth())) {
                for (int iRow = y0; iRow < y0 + h; iRow++) {
                    if ((iRow >= 0) && (iRow < srcBuf.getHeight())) {

                        int rgb = srcBuf.getRGB(iCol, iRow);
                        Color col = new Color(rgb);
                        int r = col.getRed();
                        int g = col.getGreen();
                        int b = col.getBlue();

                        int colBW = RvUtilImage.rgbToGrey(r, g, b);
                        if (colBW >= 256) // très improbable grace aux arrondis
                            colBW = 255;

                        histogramBW[colBW]++;
                    }
                }
            }
        }

        return histogramBW;
    }


    /**
     * Reads the first width * height bytes of the buffer.
     */
    public static int[] getHistogramBW(byte[] bytes, int width, int height, boolean bIncludeValueZero) {

        int[] histogramBW = new int[256];

        for (int i = 0; i < width * height; i++) {
            // Subtracting Byte.MIN_VALUE adds 128 to the signed byte, so -128 goes to bin 0, 0 to
            // bin 128 and 127 to bin 255, keeping the result in 0 to 255.
            int colBW = bytes[i] - Byte.MIN_VALUE;

            if (colBW >= 256) {
                // not supposed to be possible
                colBW = 255;
            }

            // Bin 0, reached only by the byte -128, is counted only when bIncludeValueZero is set.
            if ((colBW != 0) || (bIncludeValueZero)) {
                histogramBW[colBW]++;
            }

        }

        return histogramBW;
    }


    /**
     * Grey-level histogram of the packed RGB colours returned by each record's getColor.
     */
    public static int[] getHistogramBW(List<IRvSpatialIndexingRecord> ptsLum) {

        int[] histogramBW = new int[256];

        // --- 2) On calcule l'histogramme des intensités "N&B" de l'image de départ
        for (IRvSpatialIndexingRecord P : ptsLum) {
            Color col = new Color(P.getColor());
            int r = col.getRed();
            int g = col.getGreen();
            int b = col.getBlue();

            int colBW = RvUtilImage.rgbToGrey(r, g, b);
            if (colBW >= 256) // très improbable grace aux arrondis
                colBW = 255;

            histogramBW[colBW]++;
        }

        return histogramBW;
    }

    /**
     * Grey-level histogram of a list of packed RGB integers, computed the same way as for the
     * records above.
     */
    public static int[] getHistogramBWfromColors(List<Integer> colors) {

        int[] histogramBW = new int[256];

        // --- 2) On calcule l'histogramme des intensités "N&B" de l'image de départ
        for (int val : colors) {
            Color col = new Color(val);
            int r = col.getRed();
            int g = col.getGreen();
            int b = col.getBlue();

            int colBW = RvUtilImage.rgbToGrey(r, g, b);
            if (colBW >= 256) // très improbable grace aux arrondis
                colBW = 255;

            histogramBW[colBW]++;
        }

        return histogramBW;
    }

    /**
     * Values above 255 are not counted, and a negative value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] getHistogramBWfromIntensities(List<Integer> intensities0to255) {

        int[] histogramBW = new int[256];

        // --- 2) On calcule l'histogramme des intensités "N&B" de l'image de départ
        for (int val : intensities0to255) {
            if (val <= 255)
                histogramBW[val]++;
        }

        return histogramBW;
    }


    /**
     * Draws the bins into an image of imageWidth by imageHeight pixels and saves it as a JPG.
     * graphXMin and graphXMax set the x range that the image width spans, and vertical lists pixel
     * columns to mark with full-height lines.
     */
    public void saveHistogram(double graphXMin, double graphXMax, int imageWidth, int imageHeight, String filename, Color colBackground, Color colHisto, boolean bFill, Stroke stroke, @Nullable List<Integer> vertical) {
        final double histoDeltaX = this.histoStep;

        // The scale uses the largest count, and the tallest bin reaches 80% of the image height.
        // If all counts are 0, the float division 0/0 gives NaN, the int cast turns it into 0, and
        // every bar sits on the bottom row.
        int maxVal = 0;
        for (int i = 0; i < this.histogram.length; i++) {
            if (this.histogram[i] > maxVal)
                maxVal = this.histogram[i];
        }

        final int utilH = (int) (0.8f * imageHeight);

        BufferedImage histoImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = histoImage.createGraphics();
        g.setColor(colBackground);
        g.fillRect(0, 0, histoImage.getWidth(), histoImage.getHeight());

        if (vertical != null) {
            g.setStroke(stroke);
            // Marker lines use the complement of the bar colour and are drawn before the bars, so
            // bars cover them where they overlap.
            Color colVert = new Color(255 - colHisto.getRed(), 255 - colHisto.getGreen(), 255 - colHisto.getBlue());
            g.setColor(colVert);
            for (Integer v : vertical) {
                g.drawLine(v, 0, v, imageHeight);
            }
        }

        // Point 0 and the last point sit on the bottom row, so the filled polygon closes along the
        // base.
        int[] xPoly = new int[histogram.length + 2]; // on rajoute un point au debut pour fermer l'area a la fin et un point a la fin pour fermer l'area au débeut
        int[] yPoly = new int[histogram.length + 2]; // on rajoute un point au debut pour fermer l'area a la fin et un point a la fin pour fermer l'area au débeut

        final double graphRange = (graphXMax - graphXMin);


        final double deltaX_pix = histoDeltaX * imageWidth / graphRange;

        // The first x pixel places histoXMin relative to graphXMin, and each bin then advances by
        // imageWidth / graphRange pixels. With the overloads below, where the range equals the bin
        // count, the bins span the width exactly; for example, 256 bins in 512 pixels advance 2
        // pixels per bin.
        double currX = (histoXMin - graphXMin) * imageWidth / graphRange;

        xPoly[0] = (int) currX;
        yPoly[0] = imageHeight - 1;

        for (int ctr = 0; ctr < histogram.length; ctr++) {
            currX += ((double) imageWidth) / graphRange;
            xPoly[ctr + 1] = (int) currX;
            // Image rows grow downward, so a larger count gives a smaller row.
            yPoly[ctr + 1] = (imageHeight - 1 - (int) (((float) utilH * histogram[ctr]) / maxVal));
        }

        xPoly[histogram.length + 1] = (int) currX;
        yPoly[histogram.length + 1] = imageHeight - 1;

        g.setColor(colHisto);

        // Outline mode draws one vertical line per point up from the bottom edge; point 0 has zero
        // height, and the closing point is not drawn.
        if (!bFill) {
            g.setStroke(stroke);
            for (int ctr = 0; ctr < xPoly.length - 1; ctr++) {
                g.drawLine(xPoly[ctr], imageHeight, xPoly[ctr], yPoly[ctr]);
            }
        } else {
            Polygon poly = new Polygon(xPoly, yPoly, xPoly.length);
            g.fillPolygon(poly);
        }

        g.dispose();

        RvUtilImage.saveImage(histoImage, filename, ImageFileExt.JPG);
    }

    /**
     * Uses the class default style and an x range of one unit per bin starting at histoXMin,
     * independent of histoStep.
     */
    public void saveHistogram(int imageWidth, int imageHeight, String filename, @Nullable List<Integer> vertical) {

        final double graphXMin = this.histoXMin;
        final double graphXMax = this.histoXMin + this.histogram.length;

        saveHistogram(graphXMin, graphXMax, imageWidth, imageHeight, filename, colBackground, colHisto, bFill, stroke, vertical);
    }

    /**
     * Draws a square image whose side equals the bin count, so each bin takes one pixel column;
     * for example, 256 bins give a 256 by 256 image with no markers.
     */
    public void saveHistogram(String filename) {
        final int imageSize = this.histogram.length;
        final double graphXMin = this.histoXMin;
        final double graphXMax = this.histoXMin + this.histogram.length;

        saveHistogram(graphXMin, graphXMax, imageSize, imageSize, filename, colBackground, colHisto, bFill, stroke, null);
    }

    /**
     * Box-sums each bin with its neighbours within integralRange / 2 on each side, clipping at the
     * ends. Odd and even ranges can share a window; for example, 4 and 5 both sum 5 bins. The
     * result keeps this layout.
     */
    private RvHistogram getIntegralHistogram(int integralRange) {

        int histoYMax_integrale = Integer.MIN_VALUE;
        int nbVals_integrale = 0;
        final int histoSize = histogram.length;
        final int halfIntervalSize = integralRange / 2;
        int[] histogram_integrale = new int[histoSize];
        for (int i = 0; i < histoSize; i++) {

            int sum = 0;
            for (int k = -halfIntervalSize; k <= halfIntervalSize; k++) {
                final int ind = i + k;
                if ((ind >= 0) && (ind < histoSize)) {
                    sum += histogram[ind];
                }
            }

            histogram_integrale[i] = sum;

            if (sum > histoYMax_integrale)
                histoYMax_integrale = sum;
            nbVals_integrale += sum;
        }

        return new RvHistogram(histogram_integrale, histoXMin, histoXMax, histoStep, nbVals_integrale, histoYMax_integrale);
    }


    /**
     * @param integralRange        width of the smoothing window; pics closer than half of it to a stronger pic are discarded
     * @param bKeepOnlyTheBigOnes  if true, pics whose smoothed value does not exceed the threshold are removed
     * @param picMethode           how 'threshold' is interpreted
     * @param threshold            ratio of the smoothed histogram maximum (PERCENT_THRESHOLD) or absolute value (otherwise)
     * @return an histogram with the same indices as the current one, holding the smoothed value at each retained local maximum and 0 elsewhere.
     * The pruning is based on an integral (smoothing) and on a detection of local maximum.
     */
    public RvHistogram getPicHistogram(int integralRange, boolean bKeepOnlyTheBigOnes, PicIdentificationMethod picMethode, double threshold) {

        // Local maxima are read from the smoothed counts, which damps single-bin noise before
        // peaks are searched.
        final RvHistogram histo_integral = getIntegralHistogram(integralRange);
        int[] histogram_integral = histo_integral.getHistogram();
        final int histoYMax_integral = histo_integral.getHistoYMax();

        final int picInfluenceHalfRange = integralRange / 2;

        // on recherche les pics dans histogramIntegral et on les stocke dans histogram_pics
        // on ne retient que les maximas locaux
        final int histoSize = histogram.length;
        int[] histogram_pics = new int[histoSize];
        boolean[] histogram_pics_flags = new boolean[histoSize]; // histogram_pics_flags[i] est vrai s'il y a un maximum local en i dans histogram_integral
        // Only bins with a positive raw count can become pics. The array needs at least two bins,
        // because the first bin is compared with index 1.
        for (int i = 0; i < histoSize; i++) {

            if (histogram[i] > 0) {

                boolean weHaveALocalPick = false;
                // Bin 0 wins a tie with its neighbour and middle bins win ties on both sides, but
                // the last bin needs a strictly higher value than its neighbour. On a plateau,
                // several adjacent bins can therefore all be flagged.
                if (i == 0) {
                    if (histogram_integral[1] <= histogram_integral[0]) {
                        weHaveALocalPick = true;
                    }
                } else if (i == histoSize - 1) {
                    if (histogram_integral[i - 1] < histogram_integral[i]) {
                        weHaveALocalPick = true;
                    }
                } else if ((histogram_integral[i - 1] <= histogram_integral[i]) && (histogram_integral[i + 1] <= histogram_integral[i])) {
                    weHaveALocalPick = true;
                }

                if (weHaveALocalPick) {
                    histogram_pics[i] = histogram_integral[i];
                    histogram_pics_flags[i] = true;
                }
            }
        }

        if (bKeepOnlyTheBigOnes) {

            int pruneThreshold_integral;
            switch (picMethode) {
                case PERCENT_THRESHOLD:
                    // Example: threshold 0.2 with a smoothed maximum of 50 prunes every pic whose
                    // smoothed value is 10 or less; the int cast truncates the product.
                    pruneThreshold_integral = (int) (threshold * histoYMax_integral); // suppression des pics trop petits
                    break;
                case VALUE_THRESHOLD:
                // Any method other than PERCENT_THRESHOLD uses the threshold as an absolute
                // smoothed count.
                default:
                    pruneThreshold_integral = (int) threshold; // suppression des pics trop petits
                    break;
            }


            for (int i = 0; i < histogram_pics.length; i++) {
                if (histogram_pics_flags[i] && (histogram_integral[i] <= pruneThreshold_integral)) {
                    histogram_pics[i] = 0;
                    histogram_pics_flags[i] = false;
                }
            }
        }

        // --- On trie les pics par ordre décroissant
        List<Integer> listeOrdonnee_pics = new ArrayList<>();
        List<Integer> listeOrdonnee_pics_indices = new ArrayList<>();
        // Insertion sort into descending order: each pic goes before the first strictly smaller
        // one, so equal values keep ascending index order.
        for (int i = 0; i < histogram_pics.length; i++) {
            if (histogram_pics_flags[i]) {
                final int picVal = histogram_pics[i];
                int ctr = 0;

                int index = -1;
                for (Integer picValInList : listeOrdonnee_pics) {
                    if (picVal > picValInList) {
                        index = ctr;
                        break;
                    }
                    ctr++;
                }

                if (index == -1) {
                    listeOrdonnee_pics.add(picVal);
                    listeOrdonnee_pics_indices.add(i);
                } else {
                    listeOrdonnee_pics.add(index, picVal);
                    listeOrdonnee_pics_indices.add(index, i);
                }
            }
        }


        // --- On invalide les pics autour des pics valides (en parcourant dans l'ordre décroissant)
        boolean[] histogram_picsRetained_flags = new boolean[histoSize];
        for (int i = 0; i < histogram_picsRetained_flags.length; i++)
            histogram_picsRetained_flags[i] = false;

        // Working down from the strongest pic, each pic clears the flags of unretained neighbours
        // within integralRange / 2, and is retained only if its own flag survived. Example with
        // half range 2: pics at 10 (40) and 12 (30). Bin 10 goes first, clears 12 and is retained.
        // Bin 12 is then skipped, and bin 10 stays because retained bins are never cleared.
        for (int i = 0; i < listeOrdonnee_pics.size(); i++) {
            final int picVal = listeOrdonnee_pics.get(i);
            final int index = listeOrdonnee_pics_indices.get(i);

            for (int k = -picInfluenceHalfRange; k <= picInfluenceHalfRange; k++) {
                if (k != 0) {
                    final int ind = index + k;
                    if ((ind >= 0) && (ind < histogram_pics.length)) {
                        if (!histogram_picsRetained_flags[ind]) {
                            histogram_pics_flags[ind] = false;
                        }
                    }
                }
            }

            if (histogram_pics_flags[index]) {
                histogram_picsRetained_flags[index] = true;
            }
        }

        // on crée un histogramme avec les pics retenus et dont les indices sont les mêmes que les autres hitogrammes
        int histoYMax_pics_retained = Integer.MIN_VALUE;
        int nbVals_pics_retained = 0;
        int[] histogram_pics_retained = new int[histoSize];
        // Retained pics keep their smoothed value and every other bin becomes 0. histoYMax is
        // therefore at least 0, and nbRecords is the sum of the retained smoothed values.
        for (int i = 0; i < histogram_pics.length; i++) {
            final int picVal = histogram_pics_flags[i] ? histogram_pics[i] : 0;
            histogram_pics_retained[i] = picVal;

            nbVals_pics_retained += picVal;

            if (picVal > histoYMax_pics_retained)
                histoYMax_pics_retained = picVal;
        }

        return new RvHistogram(histogram_pics_retained, histoXMin, histoXMax, histoStep, nbVals_pics_retained, histoYMax_pics_retained);
    }


    /**
     * Copies the bins that pass both tests into a new histogram of the same layout. The index
     * predicate sees the bin index and the value predicate sees its count. With both predicates
     * null, it returns this same instance rather than a copy.
     */
    public RvHistogram getFilteredHistogram(Predicate<Integer> conditionOnHistoIndex, Predicate<Integer> conditionOnHistoValue) {
        if ((conditionOnHistoIndex == null) && (conditionOnHistoValue == null))
            return this;

        RvHistogram filteredHisto = new RvHistogram(getHistoSize(), histoStep, histoXMin);
        int[] histoData = getHistogram();
        for (int i = 0; i < histoData.length; i++) {
            if ((conditionOnHistoIndex == null) || (conditionOnHistoIndex.test(i))) {
                int val = histoData[i];
                if ((conditionOnHistoValue == null) || (conditionOnHistoValue.test(val)))
                    filteredHisto.addMultipleRecords(histoXMin + i * histoStep, val);
            }
        }
        return filteredHisto;
    }


    /**
     * Builds a histogram from text in the format written by getDescriptionAsList.
     */
    public static RvHistogram createFrom(String description) {
        final RvHistogram histogram = new RvHistogram();
        histogram.fromString(description);
        return histogram;
    }

    /**
     * Every field is reset before parsing, so tags missing from the text stay at 0, and the bin
     * array stays null unless a positive histoSize is given.
     */
    public void fromString(String description) {

        this.histoStep = 0;
        this.histoXMin = 0;
        this.histoXMax = 0;
        this.nbRecords = 0;
        this.histoYMax = 0;
        this.histogram = null;
        histoSumRecords = 0;
        int histoSize;
        String histoAsString = "";

        int i = 0;
        histoSize = 0;

        String[] lines = description.split("\n");

        String line = null;
        for (i = 0; i < lines.length; i++) {
            line = lines[i];

            // Each line is split on "::" into a tag and data. A line with no "::" or with more
            // than one gets empty data, which makes a known numeric tag throw
            // NumberFormatException; unknown tags are ignored.
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr = (tmpSplit.length == 2 ? tmpSplit[1] : "");

            // TODO: use mapper if it gets too complicated
            switch (tag) {
                case "histoSize":
                    histoSize = Integer.parseInt(dataStr.trim());
                    break;
                case "histoXMin":
                    this.histoXMin = java.lang.Double.parseDouble(dataStr.trim());
                    break;
                case "histogram":
                    histoAsString = dataStr.trim();
                    break;
                case "histoXMax":
                    this.histoXMax = java.lang.Double.parseDouble(dataStr.trim());
                    break;
                case "histoStep":
                    this.histoStep = java.lang.Double.parseDouble(dataStr.trim());
                    break;
                case "nbRecords":
                    this.nbRecords = Long.parseLong(dataStr.trim());
                    break;
                case "histoSumRecords":
                    this.histoSumRecords = java.lang.Double.parseDouble(dataStr.trim());
                    break;
                case "histoYMax":
                    this.histoYMax = Integer.parseInt(dataStr.trim());
                    break;
                default:
                    break;
            }
        }

        // Bins are filled only after all lines are read, so tag order does not matter. Fewer
        // listed counts than histoSize leave trailing zeros, and more throw
        // ArrayIndexOutOfBoundsException. The parsed nbRecords, histoYMax and sum are kept as
        // written, not recomputed.
        if (histoSize > 0) {
            histogram = new int[histoSize];
            if (!RvUtil.isNullOrEmpty(histoAsString)) {
                String[] strSplit = histoAsString.split(",");
                for (int i2=0;i2<strSplit.length;i2++) {
                    histogram[i2] = Integer.parseInt(strSplit[i2].trim());
                }
            }
        }
    }


    /**
     * Writes each field as "tag:: value" plus a final comma-separated bin line, the format
     * fromString reads; the space after "::" is removed there by trim. A bin array must exist.
     */
    public List<String> getDescriptionAsList() {
        final int histoSize = histogram.length;
        List<String> lines = new ArrayList<>();
        lines.add("histoSize:: " + histoSize);
        lines.add("histoXMin:: " + histoXMin);
        lines.add("histoXMax:: " + histoXMax);
        lines.add("histoStep:: " + histoStep);
        lines.add("nbRecords:: " + nbRecords);
        lines.add("histoSumRecords:: " + histoSumRecords);
        lines.add("histoYMax:: " + histoYMax);


        StringBuilder str = new StringBuilder();
        for (int i = 0; i < histoSize; i++) {
            str.append(histogram[i]);
            if (i < histoSize - 1)
                str.append(",");
        }
        lines.add("histogram:: " + str.toString());


        return lines;
    }


    /**
     * Searches from the middle bin forward to the last bin and backward to bin 0, each search
     * stopping at the first count above the threshold, and returns the nearer hit; at equal
     * distance the backward result wins. If the middle bin itself exceeds the threshold, both
     * searches return it at once.
     */
    public int getClosestNeighborPicIndex(int densityThresholdInHistogramSearch) {
        int indexForward, indexBackward, stepsForward, stepsBackward;
        final int histoSize = getHistoSize();
        int startIndex = histoSize / 2;

        indexForward = getBestCandidateIndex(getHistogram(), startIndex, histoSize - 1, histoSize, startIndex, true, densityThresholdInHistogramSearch);
        indexBackward = getBestCandidateIndex(getHistogram(), startIndex, 0, histoSize, startIndex, true, densityThresholdInHistogramSearch);

        stepsForward = Math.abs(indexForward - startIndex);
        stepsBackward = Math.abs(indexBackward - startIndex);
        return (stepsForward < stepsBackward ? indexForward : indexBackward);
    }

    /**
     * Scans the window theoricIndexFromStart plus or minus nbStepsRelatedToSearchAreaThickness,
     * clamped to [0, histoSize - 1], from its left end. It returns the first index whose value is
     * positive and above densityThresholdInHistogramSearch, or -1 if there is none; for example,
     * index 50 with thickness 5 scans 45 to 55.
     */
    public static int getNeighborHighestDensityIndex(int[] histogram_pics, int theoricIndexFromStart, int nbStepsRelatedToSearchAreaThickness, int histoSize, int densityThresholdInHistogramSearch) {
        int recul = 1; // facteur de la fenêtre de recherche autour de l'indice théorique

        // on recherche le premier pic significatif aux alentours de theoricIndexFromStart
        final int j0 = Math.max(theoricIndexFromStart - recul * nbStepsRelatedToSearchAreaThickness, 0);
        final int j1 = Math.min(theoricIndexFromStart + recul * nbStepsRelatedToSearchAreaThickness, histoSize - 1);

        for (int j = j0; j <= j1; j++) {
            // we take the first pic above the threshold we find from the leftmost index of the window
            final int valPic = histogram_pics[j];
            if ((valPic > 0) && (valPic > densityThresholdInHistogramSearch))
                return j;
        }

        return -1;
    }


    /**
     * Walks |endIndex - startIndex| + 1 indices from startIndex toward endIndex inclusive,
     * skipping any outside [0, histoSize). With bStopAsSoonAsFoundSomethingRelevant, a positive
     * value above densityThreshold returns at once. Otherwise it returns the index of the largest
     * positive value that strictly beats the value at highestDensityIndexAtStart. If none does,
     * that start index comes back, which is -1 when the search started from -1.
     */
    public static int getBestCandidateIndex(int[] histogram_pics, int startIndex, int endIndex, int histoSize, int highestDensityIndexAtStart, boolean bStopAsSoonAsFoundSomethingRelevant, int densityThreshold) {

        final int sens;
        if (endIndex < startIndex)
            sens = -1;
        else
            sens = +1;

        int index;
        int valPic;
        int highestDensityIndex = highestDensityIndexAtStart;
        int highestPicVal = (highestDensityIndex != -1 ? histogram_pics[highestDensityIndex] : Integer.MIN_VALUE);
        for (int j = 0; j <= Math.abs(endIndex - startIndex); j++) {

            index = startIndex + sens * j;

            if ((index < 0) || (index >= histoSize))
                continue;

            valPic = histogram_pics[index];
            if (valPic > 0) {
                if (bStopAsSoonAsFoundSomethingRelevant && (valPic > densityThreshold))
                    return (highestDensityIndex = index);

                if (valPic > highestPicVal) {
                    highestPicVal = valPic;
                    highestDensityIndex = index;
                }
            }
        }
        return highestDensityIndex;
    }


    /**
     * PERCENT_THRESHOLD reads the threshold as a ratio of the smoothed maximum, and
     * VALUE_THRESHOLD reads it as an absolute smoothed count.
     */
    public enum PicIdentificationMethod {PERCENT_THRESHOLD, VALUE_THRESHOLD}

}
