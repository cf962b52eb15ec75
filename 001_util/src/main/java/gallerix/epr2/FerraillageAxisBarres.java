package gallerix.epr2;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static util.geom.RvUtilGeom.additionne;
import static util.geom.RvUtilGeom.intersectionDroitePlan;
import static util.geom.RvUtilGeom.produitScalaire;
import static util.geom.RvUtilGeom.vecteur;

import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import object.obj3d.volumes.RvGenericCylinderItem;

import gallerix.epr2.FerraillageConfig.ComplianceCriteria;
import gallerix.epr2.FerraillageConfig.ComplianceLevel;

import rv3D.NotNull;

import tasks.RvTask;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisIndex;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/** <p>
 *  A "line" of barres along either U (horizontal) or V (vertical) axis.
 *  Regrouped into nappe "layers" according to elevation (Z INSIDE parent's cartesian system)
 *  <br>
 *  Layer here means a group of barres whose elevation ranges overlap.
 *  <br>
 *  Several layers make up a nappe...
 *  <br><b>NOTE :</b> Ce sont des couches de piédroits !
 *  </p>
 *
 */
public class FerraillageAxisBarres 
                   extends FerraillageElement
{
    private final FerraillageNappe m_parent;
    /**
     * The array of barres along axis
     */
    private final List<FerraillageBarre> m_barresSortedAlongAxis;

    /**
     * The reference to the barres, organized in "couches"<br>
     * keys define thicknesses range respectively by their min
     * and max (elevations, in local Z), in millimeters
     */
    private final Map<Point2i, List<FerraillageBarre>> m_mapBarresParCouche;
    /**
     * The histograms of barres along axis per "couches"
     */
    private final Map<Point2i, RvHistogram> m_mapHistoParCouche_DEPRECATED;
    /**
     * The pics histograms of barres along axis per "couches"
     */
    private final Map<Point2i, RvHistogram> m_mapPicHistoParCouche_DEPRECATED;

    /**
     * The histogram is composed of integer values in the grid
     * indices referential. The number of histogram's cell is 
     * possibly lower than the number of cells in source grid,
     * and requires an index lookaside
     * @param histoIndex index in iHisto, or jHisto
     * @return the corresponding index in source grid
     */
    private int getGridIndexFromHistoIndex(int histoIndex)
    {
        // With the default step of 1 the histogram index is the grid index.
        return histoIndex * m_histoStep;
    }


    // Ces deux là sont alimentés lorsqu'on appelle compileNappeGrid_DEPRECATED()
    // !!!

    /**
     * The histogram along axis
     */
    private RvHistogram m_histo;
    /**
     * The pic histogram along axis
     */
    private RvHistogram m_picHisto;
    /**
     * Regroupement de 9 cells ? cad 3x3 ?<br>
     * Default is 1 x 1<br>
     * OBSOLETE [info = only used to create histograms along axis]
     */
    private int m_histoStep = 1;

    /**
     * Axis index (U or V, PAS X OU Y)
     */
    private final AxisIndex m_axisInd;

    public AxisIndex getAxisIndex() {
    return m_axisInd; }



    public FerraillageAxisBarres(@NotNull FerraillageNappe parent,
                                 @NotNull AxisIndex axisInd,
                                 String name)
    {
        super(name);
        m_parent = parent;
        m_barresSortedAlongAxis = new ArrayList<>();
        m_mapBarresParCouche    = new HashMap<>();
        m_axisInd = axisInd;

        // En Attente de gérer ceci dans barres sur les axes
        m_mapHistoParCouche_DEPRECATED    = new HashMap<>();
        m_mapPicHistoParCouche_DEPRECATED = new HashMap<>();
    }


    /**
     * Vide la liste des barres rangées le long de l'axe
     */
    public void clear() {
    m_barresSortedAlongAxis.clear();}


    /**
     * remplissage du designRegistration "up" barres qui font partie de cette nappe
     * @param designCylinders
     * @param bClearPreviousData true pour vider auparavant la liste des barres rangées le long de l'axe
     * @param bCompile non utilisé
     */
    public void registerFrom(@NotNull List<RvGenericCylinderItem> designCylinders,
                             boolean bClearPreviousData,
                             boolean bCompile)
    {
        if(RvUtil.isNullOrEmpty(designCylinders))
            return;

        // Barres of axis U run along the nappe's Y axis and V barres along X; the bare
        // axisX()/axisY() calls have no effect.
        Vector3f axisBarresInData = null;
        RvCartesianSystem cartToData = m_parent.getCartesianSystem();
        switch (m_axisInd) {
            case U: axisBarresInData = cartToData.axisY();
                    cartToData.axisX();
                    break;
                   // Géré comme des barres longitudinales (V)
            default: axisBarresInData = cartToData.axisX();
                    cartToData.axisY();
                    break;
        }

        double thickness = m_parent.epaisseur();
        RvCartesianSystem cart = m_parent.getCartesianSystem();
        IRvProject project = m_parent.getRelatedProject();
        double scalThreshold = 0.9;

        for(RvGenericCylinderItem cyl : designCylinders)
        {
            Vector3f axis = cyl.getAxis(false);
            double scal = produitScalaire(axis, axisBarresInData);
            // Cylinders whose axis makes more than about 25.8° (acos 0.9) with the barre direction
            // are ignored; the sign is ignored, so opposite directions pass.
            if(abs(scal) < scalThreshold)
                continue;

            // world //
            Point3f C1 = cyl.getCenter(0, false);
            Point3f C2 = cyl.getCenter(1, false);

            double z1 = cart.getLocalZ(C1);
            double z2 = cart.getLocalZ(C2);
            double r = cyl.getRadius(false);

            // Hors de l'épaisseur de la nappe
            if(abs(z1) > 0.5*thickness || abs(z2) > 0.5*thickness)
                continue;

            Vector3f C1C2 = vecteur(C1, C2);
            scal = produitScalaire(C1C2, axisBarresInData);
            // Cylinders pointing against the nappe axis are flipped so C1 always comes before C2
            // along the axis.
            if(scal < 0) {
                Point3d newC1 = new Point3d(C2);
                Point3d newC2 = new Point3d(C1);
                cyl.set_DUM(newC1, newC2, r); }

            // Attachement
            long srcItemId = (Long) cyl.getMetadata("RELATED ITEM ID");
            RvDEItem referenceItem = project.getGroupStructure().getItem((int) srcItemId);

            if(referenceItem == null)
            {
                Rvlog.errors("Ce cas ne devrait pas se produire");
                continue;
            }


            // NAPPE_XXX , BARRES
            FerraillageBarre barre = new FerraillageBarre(this, cyl, referenceItem, referenceItem.name());


            // Récupération projection ij
            Point3f center = cyl.getCenter(false);
            Point2i cellIndex = m_parent.getCellIndex(center, false);
            // U barres take the grid column index, V barres the row index, matching the direction
            // the histograms are built along.
            barre.setIndexInGrid(m_axisInd == AxisIndex.U ? cellIndex.x :
                                                            cellIndex.y);



            // Ranger dans les couches                // UN PEU ARBITRAIRE * 0.9 !!
            final double deflateRatio = 0.9;
            // Ranges are in integer millimetres, truncated toward zero. Example: z1 = 0.020, z2 =
            // 0.022, r = 0.006 gives 1000*(0.020-0.0054) = 14 and 1000*(0.022+0.0054) = 27, so the
            // range is 14 -> 27.
            int zminMilli = (int) (1000 * min(z1 - deflateRatio*r,  z2 - deflateRatio*r));
            int zmaxMilli = (int) (1000 * max(z1 + deflateRatio*r,  z2 + deflateRatio*r));
            Rvlog.debugs("Created barre with rangeMilli " + zminMilli + " -> " + zmaxMilli);


            // on range cet objet dans l'une des couches
            boolean bFoundCouche = false;
            for(Map.Entry<Point2i, List<FerraillageBarre>> entry : m_mapBarresParCouche.entrySet())
            {
                Point2i zRange = entry.getKey();
                List<FerraillageBarre> barresThisCouche = entry.getValue();

                // Chevauchement dans les profondeurs
                if(zminMilli < zRange.y && zmaxMilli > zRange.x)
                {
                    m_mapBarresParCouche.remove(zRange);
                    // "growth"
                    if(zminMilli < zRange.x)
                        zRange.x = zminMilli;
                    if(zmaxMilli > zRange.y)
                        zRange.y = zmaxMilli;

                    // et on range
                    barresThisCouche.add(barre);
                    m_mapBarresParCouche.put(zRange, barresThisCouche);
                    bFoundCouche = true;
                    break; // sortie immédiate boucle sur les couches existantes
                }
            }

            // Création de nouvelle couche
            if(!bFoundCouche)
            {
                List<FerraillageBarre> barresThisCouche = new ArrayList<>();
                barresThisCouche.add(barre);
                m_mapBarresParCouche.put(new Point2i(zminMilli, zmaxMilli), barresThisCouche);
            }
        }

        // Vérif des recouvrements de couche

        boolean bDone = false;
        Map<Point2i, List<FerraillageBarre>> mapBarresParCoucheCurrent = m_mapBarresParCouche;

        while(!bDone)
        {
            // re-init
            Map<Point2i, List<FerraillageBarre>> mapBarresParCoucheOptimized = new HashMap<>();

            // Fusion des couches qui se recouvrent
            List<Point2i> couchesToDelete = new ArrayList<>();
            for(Map.Entry<Point2i, List<FerraillageBarre>> entry : mapBarresParCoucheCurrent.entrySet())
            {
                Point2i zRange = entry.getKey();
                List<FerraillageBarre> barresThisCouche = entry.getValue();

                int zminMilli = zRange.x;
                int zmaxMilli = zRange.y;

                // Balaie les couches existantes, ajout à l'une
                // et suppression de cette zRANGE
                boolean bMerged = false;
                for(Map.Entry<Point2i, List<FerraillageBarre>> entry2 : mapBarresParCoucheOptimized.entrySet())
                {
                    Point2i zRangeOptim = entry2.getKey();
                    List<FerraillageBarre> barresThisCoucheOptim = entry2.getValue();

                    // A couche merged here has its range widened, which may create new overlaps
                    // that only the next pass of the while loop will catch.
                    if(zminMilli < zRangeOptim.y && zmaxMilli > zRangeOptim.x)
                    {
                        barresThisCoucheOptim.addAll(barresThisCouche);
                        if(zminMilli < zRangeOptim.x)
                            zRangeOptim.x = zminMilli;
                        if(zmaxMilli > zRangeOptim.y)
                            zRangeOptim.y = zmaxMilli;
                        couchesToDelete.add(zRange);
                        bMerged = true;
                        break; // important de sortir de la boucle
                    }
                }
                if(!bMerged)
                    mapBarresParCoucheOptimized.put(zRange, barresThisCouche);
            }

            mapBarresParCoucheCurrent = mapBarresParCoucheOptimized;
            // Il n'y plus de doublonsRange // TODO A VERIFIER
            if(RvUtil.isNullOrEmpty(couchesToDelete))
                bDone = true;
         }

        // The map is emptied before putAll, so no key whose range was merged away remains
        // beside the merged couches.
        m_mapBarresParCouche.clear();
        m_mapBarresParCouche.putAll(mapBarresParCoucheCurrent);


        // ranger les barres par abscisse croissante le long de l'axe
        // (en local, en millimetres convertis en int)

        if(bClearPreviousData)
            m_barresSortedAlongAxis.clear();

        List<FerraillageBarre> barresSortedGlobalList = new ArrayList<>();
        List<Integer> scalAlongAxisInGlobalList = new ArrayList<>();

        // Insertion triée dans la liste globale
        // TODO OPTIMISATION (-> transformer en méthode statique dans les utils)
        final Consumer<FerraillageBarre> actionAddInGlobalList = barre ->
        {
            RvGenericCylinderItem theoCyl1 = barre.getTheoricData();
            // IL N'Y A PAS QUESTION DE TRANSFORMER L'ELEVATION DE LOCALE A GLOBAL
            int scal1 = (int) (1000 * (m_axisInd == AxisIndex.U ?
                            cartToData.getLocalX(theoCyl1.getCenter(false)) :
                            cartToData.getLocalY(theoCyl1.getCenter(false))));
            int indInGlobalList = -1;
            // Insertion is placed before the first strictly greater abscissa, so barres at equal
            // abscissa keep their arrival order (a stable sort in O(n²)).
            for(int i1 = 0; i1 < scalAlongAxisInGlobalList.size(); i1++) // does it have to be a for list ? not really...
            {
                int registeredScal1 = scalAlongAxisInGlobalList.get(i1);
                if(scal1 < registeredScal1) {
                    indInGlobalList = i1;
                    break;                   }
            }

            if (indInGlobalList != -1) {
                barresSortedGlobalList.add(indInGlobalList, barre);
                scalAlongAxisInGlobalList.add(indInGlobalList, scal1); }
            else {
                barresSortedGlobalList.add(barre);
                scalAlongAxisInGlobalList.add(scal1); }};

        // elles contiennent encore les valeurs précédentes de previous run
        for(FerraillageBarre barre : m_barresSortedAlongAxis)
            actionAddInGlobalList.accept(barre);


        for(Map.Entry<Point2i, List<FerraillageBarre>> entry : m_mapBarresParCouche.entrySet())
        {
            List<FerraillageBarre> barresThisCouche = entry.getValue();
            List<FerraillageBarre> barresThisCoucheSorted = new ArrayList<>();
            List<Integer> scalAlongAxis = new ArrayList<>(); // uniquement pour le travail


            for(FerraillageBarre barre : barresThisCouche)
            {
                RvGenericCylinderItem theoCyl = barre.getTheoricData();
                // IL N'Y A PAS QUESTION DE TRANSFORMER L'ELEVATION DE LOCALE A GLOBAL
                int scal = (int) (1000 * (m_axisInd == AxisIndex.U ?
                                cartToData.getLocalX(theoCyl.getCenter(false)) :
                                cartToData.getLocalY(theoCyl.getCenter(false))));
                int ind = -1;

                for(int i = 0; i < scalAlongAxis.size(); i++) // does it have to be a for list ? not really...
                {
                    int registeredScal = scalAlongAxis.get(i);
                    if(scal < registeredScal) {
                        ind = i;
                        break; }}

                // Rename par son abscisse
                String namePrefix = barre.name() != null ? barre.name() : "noname";
                barre.setName(namePrefix + " (at " + scal + " mm)");

                if (ind != -1) {
                    barresThisCoucheSorted.add(ind, barre);
                    scalAlongAxis         .add(ind, scal); }
                else {
                    barresThisCoucheSorted.add(barre);
                    scalAlongAxis         .add         (scal); }

                if(!m_barresSortedAlongAxis.contains(barre))
                    actionAddInGlobalList.accept(barre);
            }

            // The list is refilled in place rather than replaced, so any holder of this list
            // object sees the sorted order.
            barresThisCouche.clear();
            barresThisCouche.addAll(barresThisCoucheSorted);
        }

        m_barresSortedAlongAxis.clear();
        m_barresSortedAlongAxis.addAll(barresSortedGlobalList);
    }


    /**
     * See registerFrom(@NotNull List&lt;RvGenericCylinderItem&gt;, boolean, boolean);
     * @param mapDesignCylindersPerDiameterMilli
     * @param bClearPreviousData
     * @param bCompile
     */
    public void registerFrom(@NotNull Map<Integer, List<RvGenericCylinderItem>> mapDesignCylindersPerDiameterMilli,
                             boolean bClearPreviousData,
                             boolean bCompile)
    {
        List<RvGenericCylinderItem> designCylinders = new ArrayList<>();
        for(Map.Entry<Integer, List<RvGenericCylinderItem>> entry : mapDesignCylindersPerDiameterMilli.entrySet())
        {
            List<RvGenericCylinderItem> cyls = entry.getValue();
            if(RvUtil.isNullOrEmpty(cyls))
                continue;

            designCylinders.addAll(cyls);
        }

        registerFrom(designCylinders, bClearPreviousData, bCompile);
    }


    /**
     * <p>
     *     Une fois le registrement terminé, on peut calculer l'histogramme
     *     des axes d'armatures (transversales ou longitudinales) de la nappe
     *     (en fait c'est une projection le long d'un axis des barres)
     * </p>
     *
     *
     */
    public boolean compileDesignRegistration_DEPRECATED()
    {
        // construit à la fois l'histogramme et le pic-histogramme
        if(!compileNappeGrid_DEPRECATED())
            return false;

        RvGrid2D grid = m_parent != null ? m_parent.getTopoGrid() : null;
        if(grid == null)
            return false;




        // Maintenant on associe les barres à l'un des pics
        Map<FerraillageBarre, Integer> mapRelatedPic = new HashMap<>();

        int[] picTab = m_picHisto.getHistogram();
        for(int picIndex = 0; picIndex < picTab.length; picIndex++)
        {
            // SKIP lâche ?
            if(picIndex > 0)
            {
                int gridInd = getGridIndexFromHistoIndex(picIndex);

                FerraillageBarre[] closestBarrePtr = new FerraillageBarre[1];
                closestBarrePtr[0] = null;
                RvMutable.Int ecartMin = new RvMutable.Int(Integer.MAX_VALUE);

                Consumer<FerraillageBarre> actionFindClosestBarre = barre ->
                {
                    // Each peak is given to the barre with the nearest grid index; on a tie the
                    // first in axis order wins, and a barre nearest to several peaks keeps only
                    // the last one.
                    int ecart = abs(barre.getIndexInGrid() - gridInd);
                    if(ecart < ecartMin.get())
                    {
                        ecartMin.set(ecart);
                        closestBarrePtr[0] = barre;
                    }
                };

                // look over existing barres
                // @TODO In particular gestion des erreurs GetIndexInGrid
                forAllBarres(actionFindClosestBarre);

                if(closestBarrePtr[0] != null)
                    mapRelatedPic.put(closestBarrePtr[0], picIndex);
            }
        }


        RvCartesianSystem cartesianNappe = m_parent.getCartesianSystem();
        for(Map.Entry<FerraillageBarre, Integer> entry : mapRelatedPic.entrySet())
        {
            FerraillageBarre barre = entry.getKey();
            int picIndex = entry.getValue();

            RvCartesianSystem cartBarre = barre.getCartesianSystem();
            Point3d theoCenter = cartBarre.getOrigin();
            Point3d theoCenterInNappeCart = cartesianNappe.globalToLocal(theoCenter);

            Point2i theoCenterGridIndices = grid.getConcernedCellIndex(theoCenterInNappeCart.x, theoCenterInNappeCart.y);
            Point2i realCenterGridIndices = new Point2i(theoCenterGridIndices);
            if(m_axisInd == AxisIndex.U)
                realCenterGridIndices.x = getGridIndexFromHistoIndex(picIndex);
            else
                realCenterGridIndices.y = getGridIndexFromHistoIndex(picIndex);

            Point2d realCenterProjInNappeCart = grid.getCellCenter(realCenterGridIndices.x, realCenterGridIndices.y);
            Point3d realCenterInNappeCart = null;
            realCenterInNappeCart = new Point3d(realCenterProjInNappeCart.x, realCenterProjInNappeCart.y, theoCenterInNappeCart.z);

            Point3d realCenterInGlobalCart = cartesianNappe.localToGlobal(realCenterInNappeCart);
        }

        return true;
    }



    /**
     * Compilation of histograms
     * @return true si calcul ok
     */
    public boolean compileNappeGrid_DEPRECATED()
    {
        RvGrid2D grid = m_parent != null ? m_parent.getTopoGrid() : null;
        if(grid == null)
            return false;


        String infOrSup = m_parent.getIndex() == 0 ? "INF" : "SUP";
        String uOrV = m_axisInd == AxisIndex.U ? "U" : "V" ;

        // THEY 'RE 1 X 1
        // cells subdivision marche pas ! ? how does m_histoStep grid thing works ? TODO
        // essayons de le régler que en 3D, N'IMPOSE PAS CA ICI

        int histoSizeU = (int) (ceil(grid.nbCellsX() / m_histoStep));
        int histoSizeV = (int) (ceil(grid.nbCellsY() / m_histoStep));
        int histoSize = m_axisInd == AxisIndex.U ? histoSizeU : histoSizeV;


        m_mapHistoParCouche_DEPRECATED.clear();
        m_mapPicHistoParCouche_DEPRECATED.clear();

        // ... by couches ...
        for(Point2i couche : m_mapBarresParCouche.keySet())
        {
            // reçoit le nombre de points dont l'elevation est dans la couche
            // considérée
            final RvHistogram histo = new RvHistogram(histoSize, 1.0, 0.0);


            Consumer<RvCell2D> actionFillHistograms = cell ->
            {
                if(cell == null || cell.getNbPoints() == 0)
                    return;

                // userdatas <- weights
                Object userData;
                if((userData = cell.userData()) instanceof Point2i)
                {
                    Point2i weightInfo = (Point2i) userData;

                    List<Integer> pointIndices = cell.getPoints();
                    for(int pind : pointIndices)
                    {
                        IRvSpatialIndexingRecord rec = m_parent.getPointInCartesian(pind);
                        double z = rec.getZD();
                        // Point elevation z is compared with the couche bounds in millimetres, so
                        // z must be in millimetres too for the test to match; bounds are
                        // exclusive.
                        if(z > couche.x && z < couche.y)
                        {
                            // ifUadded to the histo, else V
                            histo.addMultipleRecords( m_axisInd == AxisIndex.U ?
                                                          cell.ix() :
                                                          cell.iy(), 1 );
                        }
                    }
                }
            };

            // Histogramme des cellules de cette couche
            grid.forAllCells(actionFillHistograms);

            int halfIntegralRange = 3;
            // A 7-cell window (3 each side of the centre) is used to find peaks, with a 50 %
            // threshold.
            RvHistogram picHisto = histo.getPicHistogram(2 * halfIntegralRange + 1, true,
                                 RvHistogram.PicIdentificationMethod.PERCENT_THRESHOLD, 0.5);

            Path algoRootPath = FerraillageModule.getAlgoResultRootPath();
            if(algoRootPath != null)
            {
                String coucheStr = "from " + couche.x + " to " + couche.y;
                histo.saveHistogram(algoRootPath.resolve("NAPPE_" + infOrSup + "_HISTO_ALONG_" + uOrV + "_" + coucheStr).toString());
                picHisto.saveHistogram(algoRootPath.resolve("NAPPE_" + infOrSup + "_PIC_HISTO_ALONG_" + uOrV + "_" + coucheStr).toString());
            }

            m_mapHistoParCouche_DEPRECATED   .put(couche, histo);
            m_mapPicHistoParCouche_DEPRECATED.put(couche, picHisto);

        }


        // ... all couches ...
        m_histo = new RvHistogram(histoSize, 1.0, 0.0);
        Consumer<RvCell2D> actionFillHistograms = cell ->
        {
            if(cell == null || cell.getNbPoints() == 0)
                return;

            // userdatas <- weights
            Object userData;
            if((userData = cell.userData()) instanceof Point2i)
            {
                Point2i weightInfo = (Point2i) userData;
                int cellWeight = weightInfo.y;

                // ifUadded to the histo, else V
                m_histo.addMultipleRecords(m_axisInd == AxisIndex.U ?
                                              cell.ix() :
                                              cell.iy(),
                                          cellWeight);
            }
        };

        grid.forAllCells(actionFillHistograms);

        int halfIntegralRange = 3;
        m_picHisto = m_histo.getPicHistogram(2 * halfIntegralRange + 1, true,
                          RvHistogram.PicIdentificationMethod.PERCENT_THRESHOLD, 0.5);


        Path algoRootPath = FerraillageModule.getAlgoResultRootPath();
        if(algoRootPath != null)
        {
            m_histo.saveHistogram(algoRootPath       .resolve("NAPPE_" + infOrSup + "_HISTO_ALONG_" + uOrV).toString());
            m_picHisto.saveHistogram(algoRootPath.resolve("NAPPE_" + infOrSup + "_PIC_HISTO_ALONG_" + uOrV).toString());
        }

        return true;
    }



    /**
     * Applique l'action à chaque barre rangée le long de l'axe
     * @param action
     */
    public void forAllBarres(Consumer<FerraillageBarre> action)
    {
        if(action == null)
            return;

        for(FerraillageBarre barre : m_barresSortedAlongAxis)
            action.accept(barre);
    }


    /**
     * Applique l'action à chaque barre de la couche donnée
     * @param cetteCouche
     * @param action
     */
    public void forAllBarres(@NotNull Point2i cetteCouche,
                             Consumer<FerraillageBarre> action)
    {
        if(action == null)
            return;

        List<FerraillageBarre> barresThisRange = m_mapBarresParCouche.get(cetteCouche);
        if(RvUtil.isNullOrEmpty(barresThisRange))
            return;

        for(FerraillageBarre barre : barresThisRange)
            action.accept(barre);
    }



    @Override
    public Object invoke(String name, String... params)
    {
        switch (name)
        {
            // The key "geAxisIndex" is matched exactly as written; callers must use this spelling.
            case "geAxisIndex": return getAxisIndex();
        }

        return super.invoke(name, params);
    }




    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e)
    {
        RvAppState appState = RvAppState.getCurrent();
        if(appState == null)
            return Collections.emptyList();

        Rvlog.errors("FerraillageAxisBarres : getContextualMenuItems TODO");
        return Collections.emptyList();
    }


    @Override
    public String type() {
    return "enemble de barres";
    }


    @Override
    public RvDEItem getBoundingGeometry()
    {
        return m_parent.getBoundingGeometry();
    }


    @Override
    public RvCartesianSystem getCartesianSystem()
    {
        return m_parent.getCartesianSystem();
    }


    @Override
    public Set<RvDEItem> getAttachedItems()
    {
        Set<RvDEItem> items = new HashSet<>();

        // polymorphisme
        forAllBarres(barre -> {
            Set<RvDEItem> itemsThisBarre = barre.getAttachedItems();
            if (!RvUtil.isNullOrEmpty(itemsThisBarre))
                items.addAll(itemsThisBarre);});
        return items;
    }




    /**
     *
     * @param bIgnoreIfAlreadyDetected true => ignore celles déjà détectées
     * @param bIgnoreIfManuallyAdjusted true => ignore celles ajustées manuellement
     * @param progressBar optional
     * @param dedicatedProgressRange optional : si correct, on progresse dans la plage sinon 100%
     * @param then optional callback appelé en fin de traitement, OK ou KO
     */
    @Override
    public void processAutoDetection(boolean bIgnoreIfAlreadyDetected,
                                     boolean bIgnoreIfManuallyAdjusted,
                                     RvProgressBar progressBar,
                                     double dedicatedProgressRange,
                                     Runnable then)
    {
        List<FerraillageElement> barresToProcess = new ArrayList<>();

        forAllBarres(barre -> {
            if(barre.allowsUseOfDetectionTask(bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted))
                barresToProcess.add(barre);
        });


        RvTask task = getMultiElementsDetectionTask(barresToProcess, "DETECT AXIS BARRES", progressBar, dedicatedProgressRange, then);
        task.execute();
    }


    /**
     *
     * @param criteria not null
     */
    @Override
    public boolean isConcerned(@NotNull ComplianceCriteria criteria)
    {
        switch (criteria)
        {
            case NB_SPACING_NC_U:
            {
                if(m_axisInd == AxisIndex.U)
                    return true;
                return false;
            }

            case NB_SPACING_NC_V:
            {
                if(m_axisInd == AxisIndex.V)
                        return true;
                    return false;
            }
        }

        // Paranoia
        return false;
    }



    /**
     * @param criteria not null
     * @return Double.POSITIVE_INFINITY si ne rencontre pas les conditions préalables
     * de calcul effectif
     */
    @Override
    public double calculateCriteriaValue(@NotNull ComplianceCriteria criteria)
    {
        // A criterion this axis does not handle yields 0, not infinity.
        if(!isConcerned(criteria))
            return 0;

        Vector3f axisBarresInData = null;
        Vector3f myAxisInData = null;

        ToleranceRange toleranceRangeSpacing;
        double size;
        RvCartesianSystem cartToData = m_parent.getCartesianSystem();

        switch (m_axisInd)
        {
            case U:                     // Plan parallèle à XZ et contenant (O, X)
            toleranceRangeSpacing = getCriteriaToleranceRange(ComplianceCriteria.SPACING_U);
            // Cart data
            axisBarresInData = cartToData.axisY();
            myAxisInData = cartToData.axisX();
            size = m_parent.getHeight();
            break;
            default:                    // YZ // (O, Y)
            toleranceRangeSpacing = getCriteriaToleranceRange(ComplianceCriteria.SPACING_V);
            // Cart data
            axisBarresInData = cartToData.axisX();
            myAxisInData = cartToData.axisY();
            size = m_parent.getWidth();
        }

        // Two planes normal to the barre direction, at both ends of the nappe (half its size each
        // side of the origin); spacing is measured on each plane so a skewed pair fails when
        // either end is out of tolerance.
        Point3d unPointPlan1 = additionne(cartToData.getOrigin(), axisBarresInData, -size/2);
        Point3d unPointPlan2 = additionne(cartToData.getOrigin(), axisBarresInData,  size/2);


        int nbBarresExpected = m_barresSortedAlongAxis.size();

        int nbSpacingNC = 0;
        int nbSpacingC = 0;

        // Any barre lacking the as-built treatment makes the value unknown (POSITIVE_INFINITY),
        // which getComplianceLevel reports as COMPLIANCE_UNKNOWN.
        if(!hasAsBuiltData())
            return Double.POSITIVE_INFINITY;

        // The last barre is never the start of a spacing, since it has no following barre.
        for(int i = 0; i < nbBarresExpected - 1; i++)
        {
            FerraillageBarre barre = m_barresSortedAlongAxis.get(i);

            RvGenericCylinderItem cylAsBuilt = barre.getAsBuiltData();
            if(cylAsBuilt != null)
            {

                // Process //
                // recherche de la prochaine barre build
                int iNext = i + 1;
                boolean bDone = false;
                RvGenericCylinderItem cylAsBuiltNext = null;
                // Barres without as-built data are skipped, so a spacing is measured between
                // consecutive built barres even when unbuilt ones lie between them.
                while(!bDone)
                {
                    FerraillageBarre barreNext = m_barresSortedAlongAxis.get(iNext);
                    cylAsBuiltNext = barreNext.getAsBuiltData();
                    iNext++;

                    if (cylAsBuiltNext != null || iNext >= nbBarresExpected) {
                    bDone               = true;
                                }
                }
                if(cylAsBuiltNext == null) // pas de barre suivante construite
                    continue;

                // calcul effectif et comparaison ou plus q'exact, cad intersections avec
                // extremités du plan.

                // 2 premiers points d'intersection
                Point3d inter1 = intersectionDroitePlan(unPointPlan1, axisBarresInData,
                                                        cylAsBuilt.getCenter(),
                                                        cylAsBuilt.getAxis(false));
                Point3d inter2 = intersectionDroitePlan(unPointPlan2, axisBarresInData,
                                                        cylAsBuilt.getCenter(),
                                                        cylAsBuilt.getAxis(false));
                // les deux similaires pour N+1
                Point3d inter1Next = intersectionDroitePlan(unPointPlan1, axisBarresInData,
                                                            cylAsBuiltNext.getCenter(),
                                                            cylAsBuiltNext.getAxis(false));
                Point3d inter2Next = intersectionDroitePlan(unPointPlan2, axisBarresInData,
                                                            cylAsBuiltNext.getCenter(),
                                                            cylAsBuiltNext.getAxis(false));

                Vector3d v1 = vecteur(inter1, inter1Next);
                Vector3d v2 = vecteur(inter2, inter2Next);

                double ecart1 = produitScalaire(v1, myAxisInData);
                double ecart2 = produitScalaire(v2, myAxisInData);

                boolean bSpacingOk = toleranceRangeSpacing.isCompliant(ecart1) &&
                                     toleranceRangeSpacing.isCompliant(ecart2);

                if(bSpacingOk)
                    nbSpacingC++;
                else
                    nbSpacingNC++;
            }
        }



        switch (criteria)
        {
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V:
                return nbSpacingNC;              // En valeur int
        }

        // Par défaut, PAS DE CALCUL
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Basée sur récupération de la valeur comme calculée par
     * getCriteriaValue(ComplianceCriteria), puis classement
     * niveau de criticité retenu après comparaison à
     * l'intervalle de tolérance.
     *
     * @param criteria not null
     * @return
     */
    @Override
    public ComplianceLevel getComplianceLevel(@NotNull ComplianceCriteria criteria)
    {
        if(!isConcerned(criteria))
            return ComplianceLevel.COMPLIANCE_NOT_ASKED;

        double value = getCriteriaValue(criteria);
        switch (criteria)
        {
            case NB_SPACING_NC_U:
            case NB_SPACING_NC_V:
            {
                ToleranceRange toleranceNbSpacingNC = getCriteriaToleranceRange(criteria);
                // The tolerance's maximum offset is read as the number of non-compliant spacings
                // allowed; a count equal to it is still compliant.
                int nbSpacingNCmaxAllowed = (int) toleranceNbSpacingNC.offsetMax();

                if (value == Double.POSITIVE_INFINITY)
                    return ComplianceLevel.COMPLIANCE_UNKNOWN;

                return (int) value <= nbSpacingNCmaxAllowed ?
                                                        ComplianceLevel.COMPLIANT :
                                                        ComplianceLevel.NOT_COMPLIANT;
            }
        }

        // Par défaut, PAS DE CALCUL
        return ComplianceLevel.COMPLIANCE_NOT_ASKED;
    }


    @Override
    public boolean hasAsBuiltData()
    {
        // parcours au taff, voir les as built results de chaque barre
        for(int i = 0; i < m_barresSortedAlongAxis.size(); i++)
        {
            FerraillageBarre barre = m_barresSortedAlongAxis.get(i);
            if (!barre.asBuiltTreatmentPerformed()) {
                return false; }
        }
        return true;
    }
}
