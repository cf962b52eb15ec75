/*
 * Sorts octree node scores into a fixed number of bins over [0, m_fScale), counting both nodes and
 * their eigen points per bin. Both compute overloads go through addScore: one walks each context's
 * octree with a scorer adapted to that context, the other takes already scored nodes. After
 * compute, getBinFilteringPointsFromTop and computeBinFromTop walk the bins downward to find a
 * cutoff bin for a point budget. toImage draws the bins as a bar chart with cumulative markers and
 * grid labels. compute must run first, because the bin arrays are null until it does.
 */
package octree;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.DoubleStream;

import octree.OctreeTask.ScoredNode;

import util.logging.Rvlog;

/**
 * Octree + {@link IRvNodeScorer} -> histogram of node scores.
 */
public class RvOctreeHistogram
{
    private static final int BIN_COUNT_DEFAULT = 100;



    /**
     * Only scores strictly above this are binned; with the default of 0, zero and negative scores
     * are dropped.
     */
    private double                      m_fThreshold = 0;
    /**
     * Upper end of the score range spread over the bins; scores at or above it land in the last
     * bin.
     */
    private double                      m_fScale = 1;
    private List<RvOctreeContext>       m_vContexts;
    private long[]                      m_vPointBins;
    private long[]                      m_vNodeBins;

    public double getThreshold() { return m_fThreshold; }
    @Deprecated
    public List<RvOctreeContext> getOctrees() { return m_vContexts; }
    public long[] getPointBins() { return m_vPointBins; }
    public long[] getNodeBins() { return m_vNodeBins; }

    private int m_iNumBins = BIN_COUNT_DEFAULT;
    private long m_iNumPointsAccepted;
    private int m_iNumNodesAccepted;
    private long m_iNumPointsFiltered;
    private long m_iNumNodesFiltered;
    /**
     * Set by computeBinFromTop, together with m_fCurrentBin.
     */
    private int m_iCurrentBin;
    private float m_fCurrentBin;

    public int getNumBins() { return m_iNumBins; }
    /**
     * Takes effect only at the next compute, since the bin arrays are allocated there.
     */
    public boolean setNumBins(int iNumBins)
    {
        if (iNumBins <= 0)
            return false;
        
        m_iNumBins = iNumBins;
        return true;
    }

    public long getNumPointsAccepted() { return m_iNumPointsAccepted; }
    public int getNumNodesAccepted() { return m_iNumNodesAccepted; }
    public long getNumPointsFiltered() { return m_iNumPointsFiltered; }
    public int getBin() { return m_iCurrentBin; }
    public float getBinF() { return m_fCurrentBin; }
    public long getNumNodesFiltered() { return m_iNumNodesFiltered; }


    /**
     * A bin count below 1 is logged and replaced by 1, so the bin arrays are never empty.
     */
    public RvOctreeHistogram(int iNumBins, List<RvOctreeContext> octrees)
    {
        if (iNumBins < 1)
        {
            Rvlog.logger.error("RvThresholdHistogram with " + iNumBins + " bins?!");
            iNumBins = 1;
        }
        
        m_iNumBins = iNumBins;
        m_vContexts = octrees;
    }



    /**
     * @param iNumBins Number of bins
     * @param octrees
     * @param fTopScore Number > every possible score {@code score < fTopScore}.
     */
    public RvOctreeHistogram(int iNumBins, List<RvOctreeContext> octrees, double fTopScore)
    {
        this(iNumBins, octrees);
        m_fScale = fTopScore;
    }



    /**
     * @param scorerCommon Will use a modified copy for each context
     */
    public void compute(IRvNodeScorer scorerCommon)
    {
        // Reallocating the arrays discards the counts of any earlier compute.
        m_vPointBins = new long[m_iNumBins];
        m_vNodeBins = new long[m_iNumBins];
        // Atomic holders let the walker lambda accumulate totals, since it cannot reassign local
        // variables.
        AtomicLong    totalPoints = new AtomicLong(0);
        AtomicInteger totalNodes = new AtomicInteger(0);
        
        // With a null scorer the bins stay zero and both accepted totals are set to 0.
        if (scorerCommon != null)
        for (RvOctreeContext octree : m_vContexts)
        {
            IRvNodeScorer scorerOctree = octree.relativize(scorerCommon);
            RvOctreeNode nodeRoot = octree.getStartNode();
            nodeRoot.walkDescendants(
                node ->
                {
                    ScoredNode sn = scorerOctree.score(node);
                    // The lambda returns true only when the node was scored and binned.
                    if (sn != null && addScore(sn))
                    {
                        // The cast assumes every walked node is a point-cloud node.
                        totalPoints.addAndGet(((RvPointCloudOctreeNode)node).getNbEigenPoints());
                        totalNodes.incrementAndGet();
                        return true;
                    }

                    return false;
                }
            );
        }

        m_iNumPointsAccepted = totalPoints.get();
        m_iNumNodesAccepted = totalNodes.get();
    }



    public void compute(List<ScoredNode> scores)
    {
        m_vPointBins = new long[m_iNumBins];
        m_vNodeBins = new long[m_iNumBins];
        
        // A null list leaves freshly zeroed bins and returns before the accepted counters are
        // touched.
        if (scores == null)
            return;

        m_iNumPointsAccepted = 0;
        m_iNumNodesAccepted = 0;

        for (ScoredNode sn : scores)
        {
            if (addScore(sn))
            {
                m_iNumPointsAccepted += sn.node.getNbEigenPoints();
                m_iNumNodesAccepted += 1;
            }
        }
    }



    private boolean addScore(ScoredNode sn)
    {
        RvPointCloudOctreeNode node = sn.node;
        double score = sn.score;

        if (score > m_fThreshold)
        {
            // The bin index is bins * score / scale, truncated and clamped to the last bin. For
            // example, with 100 bins and scale 1, a score of 0.537 gives bin 53, and a score of
            // 1.2 gives 120, clamped to 99.
            int index = Math.min(m_vPointBins.length - 1, (int)(m_vPointBins.length * score / m_fScale));
            m_vPointBins[index] += node.getNbEigenPoints();
            m_vNodeBins[index] += 1;
            return true;
        }

        return false;
    }



    /**
     * Adds bins from the highest down while the running point total plus the next bin stays under
     * the request, and returns the lowest bin kept. Example with bins [30, 50, 40] and a request
     * of 100: bin 2 gives 40 and bin 1 gives 90, then bin 0 would reach 120, so the loop stops at
     * 0 and bin 1 is returned with 90 points filtered.
     */
    public int getBinFilteringPointsFromTop(long numPointsRequested)
    {
        int iMax = m_vPointBins.length - 1;
        int i = iMax;

        m_iNumPointsFiltered = 0;
        m_iNumNodesFiltered = 0;

        while (i >= 0 && m_iNumPointsFiltered + m_vPointBins[i] < numPointsRequested)
        {
            m_iNumPointsFiltered += m_vPointBins[i];
            m_iNumNodesFiltered += m_vNodeBins[i];
            --i;
        }

        // If the top bin alone meets the request, the loop never runs and the top bin is still
        // counted and returned. If every bin fits, i ends at -1 and the increment yields 0.
        if (i == iMax)
        {
            m_iNumPointsFiltered += m_vPointBins[i];
            m_iNumNodesFiltered += m_vNodeBins[i];
        }
        else
        {
            // On s'arrete AVANT que numPointsRequested soit depasse...
            ++i;
        }

        return i;
    }



    public void computeBinFromTop(long numPointsRequested)
    {
        m_iCurrentBin = getBinFilteringPointsFromTop(numPointsRequested);
        // The threshold is binIndex divided by the bin count; bin 53 of 100 gives 0.53.
        m_fCurrentBin = getThresholdFromIndex(m_iCurrentBin);
    }



    public float getThresholdFromIndex(int binIndex)
    {
        return (float)binIndex / m_vPointBins.length;
    }




    public BufferedImage toImage(int height, BufferedImage imgDest, boolean bPoints, int bandWidth, double dCutSpikes, long nbPtsThresholdFromMin, long nbPtsThresholdFromMax, boolean bLogScale)
    {
        int iW = m_vPointBins.length * bandWidth;
        // imgDest is reused only when its type and size already match; otherwise a new image is
        // allocated.
        if (imgDest == null || imgDest.getType() != BufferedImage.TYPE_INT_BGR || imgDest.getWidth() != iW || imgDest.getHeight() != height)
            imgDest = new BufferedImage(iW, height, BufferedImage.TYPE_INT_BGR);

        double[] bins = toDoubleArray(bPoints ? m_vPointBins : m_vNodeBins);
        // Empty bins map to -1, below the log10 of any nonzero count (log10(1) = 0).
        if (bLogScale)
        {
            double[] binsOld = bins;
            bins = new double[bins.length];

            for (int i = 0; i < bins.length; ++i)
            {
                if (binsOld[i] != 0)
                    bins[i] = Math.log10(binsOld[i]);
                else
                    bins[i] = -1;
            }
        }

        DoubleSummaryStatistics statistics = DoubleStream.of(bins).summaryStatistics();
        double dMaxY = statistics.getMax();
        double dMinY = 0;
        // In log scale the vertical axis starts at the mean for points, or at -0.4 for nodes. Bars
        // at or below that start draw nothing.
        if (bLogScale)
            dMinY = bPoints ? statistics.getAverage() : -0.4;
        double dMinX = 0;

        int white = Color.WHITE.getRGB();
        int black = Color.BLACK.getRGB();
        int red = Color.RED.getRGB();
        for (int i = 0; i < iW; ++i)
        {
            double val = bins[i / bandWidth];
            boolean isOver = val > dMaxY;
            int inCol = isOver ? red : black;

            for (int j = 0; j < height; j++)
            {
                // Fills the rows below the bar's share of the height, drawing bottom-up through
                // height - j - 1. For example, with height 100, range 0 to 200 and a value of 50,
                // rows 0 to 24 are filled.
                boolean isIn = j < (val - dMinY) * height / (dMaxY - dMinY);
                int rgb = isIn ? inCol : white;
                imgDest.setRGB(i, height - j - 1, rgb);
            }
        }

        // For each pixel column, adds the point counts of bandWidth bins starting at that column's
        // bin. The first column whose running total exceeds the limit is painted red from the low
        // end.
        if (nbPtsThresholdFromMin > 0)
        {
            long totalFromMin = 0;

            for (int i = 0; i < iW; ++i)
            {
                for (int k = 0; k < bandWidth; ++k)
                    totalFromMin += (((i / bandWidth + k) < m_vPointBins.length) ? m_vPointBins[i / bandWidth + k] : 0);

                if (totalFromMin > nbPtsThresholdFromMin)
                {
                    for (int j = 0; j < height; ++j)
                        imgDest.setRGB(i, j, red);

                    break;
                }
            }
        }

        // Mirrors the previous marker, scanning columns from the right and summing bins downward.
        if (nbPtsThresholdFromMax > 0)
        {
            long totalFromMax = 0;

            for (int i = iW - 1; i >= 0; --i)
            {
                for (int k = 0; k < bandWidth; ++k)
                    totalFromMax += ((i / bandWidth - k) >= 0 ? m_vPointBins[i / bandWidth - k] : 0);

                if (totalFromMax > nbPtsThresholdFromMax)
                {
                    for (int j = 0; j < height; ++j)
                        imgDest.setRGB(i, j, red);

                    break;
                }
            }
        }

        Graphics2D g2d = imgDest.createGraphics();
        g2d.setColor(Color.GRAY);
        g2d.setFont(new Font("Arial", Font.BOLD, 10)); // Font name, style, size
        FontMetrics fm = g2d.getFontMetrics();
        int x = 5;
        int numGridLines = 6;

        // Y
        for (int i = 0; i < numGridLines; ++i)
        {
            // Six lines are spread evenly, with i = 0 at the bottom edge and the last at the top.
            int y = (int)(imgDest.getHeight() * (1 - i / (numGridLines - 1.0)));
            g2d.drawLine(0, y, x + imgDest.getWidth(), y); // Longer grid lines
            if (i != 0) y += fm.getHeight(); else y -= 10;
            // Tick values interpolate linearly from dMinY to dMaxY. In log scale they are raised
            // back to counts with 10^x.
            double dTic = (i / (numGridLines - 1.0) * (dMaxY - dMinY) + dMinY);
            if (bLogScale) dTic = Math.pow(10, dTic);
            String s = String.format("%.0f", dTic);
            g2d.drawString(s, x, y);
        }

        // X
        int y = imgDest.getHeight();
        for (int i = 0; i < numGridLines; ++i)
        {
            // Labels the horizontal axis evenly from 0 to m_fScale with one decimal.
            String s = String.format("%.1f", i / (numGridLines - 1.0) * (m_fScale - dMinX) + dMinX);
            x = (int)(imgDest.getWidth() * (i / (numGridLines - 1.0)));
            g2d.drawLine(x, 0, x, y + imgDest.getHeight()); // Longer grid lines
            if (i != 0) x -= fm.stringWidth(s); else x += 10;
            g2d.drawString(s, x, y);
        }

        g2d.dispose();

        return imgDest;
    }



    /**
     * Widens each element into a new array of the same length.
     */
    public static double[] toDoubleArray(int[] source)
    {
        double[] dest = new double[source.length];
        for (int i = 0; i < source.length; ++i)
            dest[i] = source[i];

        return dest;
    }



    public static double[] toDoubleArray(long[] source)
    {
        double[] dest = new double[source.length];
        for (int i = 0; i < source.length; ++i)
            dest[i] = source[i];

        return dest;
    }
}
