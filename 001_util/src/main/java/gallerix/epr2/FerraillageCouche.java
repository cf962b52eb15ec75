/*
 * Cuts one 50 mm thick horizontal layer, starting at a given height, out of a nappe's points
 * expressed in the nappe's local frame, and looks for point concentrations along its U and V axes.
 * The constructor builds a 2D grid with the same origin, cell counts and cell size as the nappe
 * topology grid. The grid keeps only points whose local z lies in the layer and whose (u, v) falls
 * in a non-empty nappe cell, and the same test is exposed for global records. compile must run
 * first: it fills a count histogram and a filtered pic histogram per axis in two maps that
 * forAllHistoPic, the range getters and saveHistograms read, and before that they return null or
 * do nothing.
 */
package gallerix.epr2;

import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericCylinderItem;

import rv3D.NotNull;

import tuples.Points;

import util.RvDebug;
import util.RvMutable;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

public class FerraillageCouche
{
    /**
     * Layer thickness in millimetres, copied into m_epaisseurMilli and used for the z range of the
     * layer.
     */
    public final static int sliceSizeMilli = 50;
    public final static int sliceIntervalMilli = 5;
    public final static int nbCouches = 30;

    /**
     * A half width of 4 gives the 9-bin window used both for pic detection and for the
     * neighbourhood fill count in compile.
     */
    private final static int halfIntegralRange = 4;

    private final static RvHistogram.PicIdentificationMethod picMethod = RvHistogram.PicIdentificationMethod.PERCENT_THRESHOLD;
    private final static double picThreshold = 0.5;
    private final static double fillPercent = 0.2;

    private final FerraillageNappe m_nappe;
    private final RvGrid2D m_gridSlice;
    private final Predicate<double[]> m_conditionOnCoord;
    private final Predicate<IRvSpatialIndexingRecord> m_sliceCondition;
    private final int m_zMinMilli;
    private final int m_epaisseurMilli;
    private final int m_index;

    /**
     * Both maps are keyed by axis and written by compile(axis); compiling an axis again replaces
     * its entries.
     */
    private final Map<RvCartesianSystem.AxisIndex, RvHistogram> m_histoPerAxis;
    private final Map<RvCartesianSystem.AxisIndex, RvHistogram> m_picHistoPerAxis;

    //  ====================================================================================================
    //  ----------------------------------------------------------------------------------------------------
    private int getAdaptivePicNbPointsMin(@NotNull RvCartesianSystem.AxisIndex axisInd)
    {
        // The minimum pic count scales with the number of cells across the axis: 0.03 × 9 × 50
        // gives 13.5 points per cross cell, truncated. For example, 20 cells in Y for axis U give
        // 270, so a bin needs at least 271 points.
        int orthoNbCells = (axisInd == RvCartesianSystem.AxisIndex.U) ? m_gridSlice.nbCellsY() : m_gridSlice.nbCellsX();
        double adjustRatio = 0.03;
        int picNbPointsMin = (int)( adjustRatio * 9.0 * (orthoNbCells*sliceSizeMilli));
        return picNbPointsMin;
    }
    public Predicate<IRvSpatialIndexingRecord> getSliceCondition() {
        return m_sliceCondition;
    }
    public int getIndex() { return m_index; }

    //  ====================================================================================================
    //  ----------------------------------------------------------------------------------------------------
    public FerraillageCouche(@NotNull FerraillageNappe nappe, int index, int zMinMilli)
    {
        m_index = index;
        m_nappe = nappe;
        m_zMinMilli = zMinMilli;
        m_epaisseurMilli = sliceSizeMilli;

        RvGrid2D gridNappe = nappe.getTopoGrid();

        // Millimetres are converted to metres, so zMinMilli 1200 gives the layer [1.2, 1.25], with
        // both bounds inclusive in the test below.
        double zMin = (double)m_zMinMilli/1000.0;
        double zMax = zMin + (double)m_epaisseurMilli/1000.0;

        //	Le feuilletage est a base de slice de normale Z
        //		=> toutes les dimensions du repere local sont utiles
        m_conditionOnCoord = coordSrc ->
        {
            double u = coordSrc[0];
            double v = coordSrc[1];
            double z = coordSrc[2];
            if (z < zMin) return false;
            if (z > zMax) return  false;
            // The nappe topology grid decides, not this layer's grid; a point outside every nappe
            // cell gets null and is rejected.
            RvCell2D cell = gridNappe.getConcernedCell(u, v);
            if (cell != null && cell.getNbPoints() > 0)
                return true;
            return false;
        };

        Points.Point2d minUV = new Points.Point2d(gridNappe.xmin(), gridNappe.ymin());
        // Matching origin, cell counts and cell size keep cell indices aligned between the nappe
        // grid and every layer, which histogram indices and getSegmentCoordinates depend on.
        m_gridSlice = new RvGrid2D(minUV, gridNappe.nbCellsX(), gridNappe.nbCellsY(), gridNappe.cellSize(), false);
        m_gridSlice.setSourceData(m_nappe.getPointsInCartesian(), 1, m_conditionOnCoord, null, false, false);
        m_gridSlice.identifyDistinctForms();

        RvCartesianSystem cartesianNappe = m_nappe.getCartesianSystem();

        // Global records are moved into the nappe's local frame before the same coordinate test;
        // without a nappe cartesian system every record is rejected.
        m_sliceCondition = rec ->
        {
            if (cartesianNappe != null && m_gridSlice != null)
            {
                double x = rec.getXD();
                double y = rec.getYD();
                double z = rec.getZD();
                double[] uvn = new double[3];
                uvn[0] = cartesianNappe.getLocalX(x, y, z);
                uvn[1] = cartesianNappe.getLocalY(x, y, z);
                uvn[2] = cartesianNappe.getLocalZ(x, y, z);
                return m_conditionOnCoord.test(uvn);
            }
            return false;
        };

        m_histoPerAxis = new HashMap<>();
        m_picHistoPerAxis = new HashMap<>();
    }

    public void saveTopoImage(@NotNull Path algoRootPath)
    {
        // The file name carries the nappe side, the layer index and the layer height.
        String name = "NAPPE_"+m_nappe.infOrSup()+"_SLICE_"+m_index+"_z_"+m_zMinMilli;
        m_gridSlice.saveTopologyImage(algoRootPath.resolve(name), sliceSizeMilli, false, null);
    }

    public boolean compile() {
        boolean bOk = true;

        // The V axis is compiled even if U fails, and the result is false if either axis fails.
        if (!compile(RvCartesianSystem.AxisIndex.U)) bOk = false;
        if (!compile(RvCartesianSystem.AxisIndex.V)) bOk = false;

        return bOk;
    }

    public boolean compile (@NotNull RvCartesianSystem.AxisIndex axisInd)
    {
        if (m_gridSlice == null)
            return false;

        int histoSizeU = m_gridSlice.nbCellsX();
        int histoSizeV = m_gridSlice.nbCellsY();
        int histoSize = (axisInd == RvCartesianSystem.AxisIndex.U) ? histoSizeU : histoSizeV;
        int histoOrthoSize = (axisInd == RvCartesianSystem.AxisIndex.U) ? histoSizeV : histoSizeU;
        int nbOrthoCellsPossible = (axisInd == RvCartesianSystem.AxisIndex.U) ? m_gridSlice.nbCellsY() : m_gridSlice.nbCellsX();

        // histo sums points per column (ix) for U or per row (iy) for V, while cellHisto adds one
        // per non-empty cell at that index.
        RvHistogram histo = new RvHistogram(histoSize, 1.0, 0.0);
        RvHistogram cellHisto = new RvHistogram(histoSize, 1.0, 0.0);

        // The histogram is stored before it is filled; the lambda below fills this same object.
        m_histoPerAxis.put(axisInd, histo);

        //	Remplissage des histogrammes
        Consumer<RvCell2D> actionFillHistograms = cell ->
        {
            // Empty cells add nothing, so an index with no points stays at zero.
            if (cell == null || cell.getNbPoints() == 0)
                return;
            List<Integer> pointIndices = cell.getPoints();
            if (!RvUtil.isNullOrEmpty(pointIndices))
            {
                int histoInd = (axisInd == RvCartesianSystem.AxisIndex.U) ? cell.ix() : cell.iy();
                histo.addMultipleRecords(histoInd, pointIndices.size());
                cellHisto.addRecord(histoInd);
            }
        };
        m_gridSlice.forAllCells(actionFillHistograms);

        //	Identification des pics et des transitions
        RvHistogram picHisto = histo.getPicHistogram(2*halfIntegralRange+1, true, picMethod, picThreshold);

        //	Filtrage des pics en fonction du nombre de voisins
        //	Creation de l'histogramme filtre
        Predicate<Integer> conditionOnHistoIndex_DEBUG = histoInd ->
        {
            // This only decides whether the debug hook below is reached; the count and the result
            // do not depend on it.
            boolean bDebug = (m_nappe.getIndex() == 1 && axisInd == RvCartesianSystem.AxisIndex.V && ((int)histoInd) == 29);
            return bDebug;
        };

        //	Identification des transitions pour les rognes
        Predicate<Integer> conditionOnHistoIndex = histoInd ->
        {
            if (conditionOnHistoIndex_DEBUG.test(histoInd))
                RvDebug.doNothing();
            // Counts non-empty cells in a band of up to 9 indices centred on the candidate, across
            // the whole grid in the other direction, with the band clipped at the grid edges.
            int nbFilledCells = 0;
            for (int k=-halfIntegralRange; k<=halfIntegralRange; ++k)
            {
                int ind = histoInd.intValue() + k;
                if (ind>=0 && ind<histoSize)
                {
                    for (int indOrtho=0; indOrtho<histoOrthoSize; ++indOrtho)
                    {
                        RvCell2D cell = (axisInd == RvCartesianSystem.AxisIndex.U) ? m_gridSlice.cell(ind, indOrtho) : m_gridSlice.cell(indOrtho, ind);
                        if (cell != null && cell.getNbPoints()>0)
                            ++nbFilledCells;
                    }
                }
            }

            // The bound is one fifth of a full 9-index window. For example, 20 cross cells give a
            // 180-cell window, so at least 37 filled cells are needed. Near an edge the window is
            // narrower, so the bound is harder to reach.
            if (nbFilledCells > 1.8*nbOrthoCellsPossible)
            {
                return true;
            }

            return false;
        };

        // The pic histogram is filtered with two tests: an index test (the neighbourhood fill
        // above) and a value test (the count must exceed getAdaptivePicNbPointsMin for this axis).
        picHisto = picHisto.getFilteredHistogram(conditionOnHistoIndex, val ->
        {
            // Filtre 1D sur le nombre de points contenus dans la cellule d'index donne
            if (val.intValue() > getAdaptivePicNbPointsMin(axisInd)) {
                return true;
            }
            return false;
        });

        m_picHistoPerAxis.put(axisInd, picHisto);

        return true;
    }

    public void saveHistograms(@NotNull Path algoRootPath)
    {
        if (algoRootPath == null) return;
        for (RvCartesianSystem.AxisIndex axisInd : new RvCartesianSystem.AxisIndex[] {RvCartesianSystem.AxisIndex.U, RvCartesianSystem.AxisIndex.V})
        {
            String uOrV = (axisInd == RvCartesianSystem.AxisIndex.U) ? "U" : "V";
            RvHistogram histo = m_histoPerAxis.get(axisInd);
            RvHistogram picHisto = m_picHistoPerAxis.get(axisInd);
            String name = "NAPPE_"+m_nappe.infOrSup()+"_slice_"+m_zMinMilli;
            if (histo != null)
                histo.saveHistogram(algoRootPath.resolve(name+"_HISTO_ALONG_"+uOrV).toString());
            if (picHisto != null)
                picHisto.saveHistogram(algoRootPath.resolve(name+"_PIC_HISTO_ALONG_"+uOrV).toString());
        }
    }

    public void forAllHistoPic(@NotNull final RvCartesianSystem.AxisIndex axisInd, @NotNull Consumer<Integer> actionOnPicIndex)
    {
        RvHistogram picHisto = m_picHistoPerAxis.get(axisInd);
        // Returns without calling the action when compile has not run for this axis.
        if (picHisto == null) return;

        int[] histoTab = picHisto.getHistogram();

        for (int i=0; i<histoTab.length; ++i)
        {
            // Non-zero bins of the filtered pic histogram are the pics, and they are reported in
            // increasing index order.
            if (histoTab[i] > 0)
                actionOnPicIndex.accept(i);
        }
    }

    public Points.Point2i getHistoPicFullRange (@NotNull final RvCartesianSystem.AxisIndex axisInd)
    {
        RvHistogram picHisto = m_picHistoPerAxis.get(axisInd);
        if (picHisto == null) return null;

        int[] histoTab = picHisto.getHistogram();
        // The range spans every bin from 0 to the last, whatever the pic positions are.
        return new Points.Point2i (0, histoTab.length-1);
    }

    public Points.Point2i getHistoPicNeighborRange(@NotNull final FerraillageBarre barre)
    {
        // The axis comes from the bar's parent, so the bar's own direction is never consulted.
        RvHistogram picHisto = m_picHistoPerAxis.get(barre.getParent().getAxisIndex());
        if (picHisto == null) return null;

        RvCartesianSystem.AxisIndex axisInd = barre.getParent().getAxisIndex();

        RvGenericCylinderItem theoCyl = barre.getTheoricData();
        Points.Point3d C = theoCyl.getCenter_double(false);
        RvCartesianSystem nappeCart = m_nappe.getCartesianSystem();
        // The bar's theoretical centre is moved into the nappe frame, so its x and y are u and v
        // coordinates matching this layer's grid.
        Points.Point3d CinNappeCart = nappeCart.globalToLocal(C);

        Points.Point2i cellIndex = m_gridSlice.getConcernedCellIndex(CinNappeCart.x, CinNappeCart.y);
        int histoInd =  (axisInd == RvCartesianSystem.AxisIndex.U) ? cellIndex.x : cellIndex.y;

        RvMutable.Int closestIndexLeft = new RvMutable.Int(Integer.MIN_VALUE);
        RvMutable.Int closestIndexRight = new RvMutable.Int(Integer.MAX_VALUE);

        Consumer<Integer> actionOnPicIndex = picIndex ->
        {
            // A pic at or before the bar's index competes for the left bound, and a pic strictly
            // after it competes for the right bound. With pics at 3, 10 and 17, index 12 gives
            // (10, 17) and index 10 also gives (10, 17).
            if (picIndex.intValue() <= histoInd)
            {
                if (picIndex.intValue() > closestIndexLeft.get())
                    closestIndexLeft.set(picIndex);
            }
            else
            {
                if (picIndex.intValue() < closestIndexRight.get())
                    closestIndexRight.set(picIndex);
            }
        };

        forAllHistoPic(axisInd, actionOnPicIndex);

        int closestLeft = closestIndexLeft.get();
        // When one side has no pic, that bound falls back to the first or last bin of the
        // histogram.
        if (closestLeft == Integer.MIN_VALUE)
            closestLeft = 0;
        int closestRight = closestIndexRight.get();
        if (closestRight == Integer.MAX_VALUE)
            closestRight = picHisto.getHistoSize()-1;
        return new Points.Point2i(closestLeft, closestRight);
    }

    public Pair<Points.Point3d, Points.Point3d> getSegmentCoordinates (@NotNull final RvCartesianSystem.AxisIndex axisInd, final int histoIndex)
    {
        // For U, the segment runs from cell (histoIndex, 0) to cell (histoIndex, nbCellsY-1), so
        // it crosses the whole grid at that column. It joins cell centres rather than grid edges
        // and is converted to global coordinates before it is returned.
        Points.Point3d C1 = m_gridSlice.getCellCenterCoordinates(
                (axisInd == RvCartesianSystem.AxisIndex.U) ? histoIndex : 0,
                (axisInd == RvCartesianSystem.AxisIndex.U) ? 0 : histoIndex
        );
        Points.Point3d C2 = m_gridSlice.getCellCenterCoordinates(
                (axisInd == RvCartesianSystem.AxisIndex.U) ? histoIndex : m_gridSlice.nbCellsX()-1,
                (axisInd == RvCartesianSystem.AxisIndex.U) ? m_gridSlice.nbCellsY()-1 : histoIndex
        );
        return new Pair(m_nappe.getCartesianSystem().localToGlobal(C1), m_nappe.getCartesianSystem().localToGlobal(C2));
    }
}
