/*
 * Serves a list of records held in memory as a spatial indexing provider: it always counts as
 * loaded and has no octree, properties or menu items. Record queries filter the list through a
 * volume predicate and an optional mask condition, keep one record in every granularity records,
 * and map the result. Picking merges layer, mask and volume conditions into predicates and hands
 * the ray search to the inherited getHoveredRecord. The list reference passed to the constructor
 * is the only data source for size, iteration and both queries.
 */
package util.indexation;

import algo.IRvRegion;

import app.project.RvProject;

import demolition.RvClippingManager;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import octree.RvPointCloudOctree;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.picking.RvUtilPicking;

import lorranix.RegionContainer;

public class RvSpatialIndexingRecordList extends RvSpatialIndexingHelper implements IRvSpatialIndexingProvider
{

    private RvProject m_project;
    /**
     * May be null; then size is 0, iterator returns null and both queries return null.
     */
    private List<IRvSpatialIndexingRecord> m_records;

    public RvSpatialIndexingRecordList(List<IRvSpatialIndexingRecord> records, RvProject project)
    {
        this.m_records = records;
        this.m_project = project;
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.empty();
    }

    @Override
    public String contextDependentType()
    {
        return null;
    }

    @Override
    public Object invoke(String name, String... params)
    {
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
    {
        return null;
    }

    @Override
    public RvProject getProject()
    {
        return m_project;
    }

    @Override
    public void cleanBufferedData()
    {
    }

    @Override
    public String acquisitionKey()
    {
        // Without a project there is no acquisition key.
        return m_project != null ? m_project.getMainAcquisitionKey() : null;
    }

    @Override
    public boolean isVisitingModeAvailable()
    {
        return false;
    }

    @Override
    public RvPointCloudOctree getOctree()
    {
        return null;
    }

    @Override
    public List<IRvSpatialIndexingRecord> getSpatialIndexingRecords(final @NotNull RvPointSearchParameters params)
    {
        // Every parameter is read before the empty check; granularity is the sampling step passed
        // to stream, and mapper is applied to each record that passes the filters.
        List<RegionContainer> insideTheseVolumes = params.getIsolationVolumes();
        List<RegionContainer> outsideTheseVolumes = params.getExclusionVolumes();
        Predicate<IRvSpatialIndexingRecord> conditionOnMask = params.getConditionOnMask();
        int granularity = params.getGranularity();
        Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper = params.getMapper();

        // No records gives null, not an empty list.
        if (RvUtil.isNullOrEmpty(m_records)) return null;


        IRvSpatialIndexingProvider filteredRecords = this;

        // Isolation and exclusion volumes are combined in UNION mode into one coordinate
        // predicate.
        Predicate<IRvSpatialIndexingRecord> pointPredicate =
                RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes, IRvRegion.IntersectMode.UNION, null);
        // The identity check against the shared always-false predicate skips the scan when no
        // point can pass, and a null predicate means no volume filtering.
        if (pointPredicate == RvClippingManager.predicateAlwaysFalse) return null;
        if (pointPredicate != null) filteredRecords = filteredRecords.filtered(pointPredicate);

        // The mask condition is chained after the volume filter, so a record must pass both.
        if (conditionOnMask != null) filteredRecords = filteredRecords.filtered(conditionOnMask);

        Stream<IRvSpatialIndexingRecord> stream = filteredRecords.stream(granularity,true);

        List<IRvSpatialIndexingRecord> recordsInside = stream.map(mapper).collect(Collectors.toList());

        return recordsInside;
    }

    @Override
    public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eyeInDataSystem, Vectors.Vector3d directionInDataSystem,
                                                   double distanceToPivotMin, double distanceToPivotMax, float neighborhoodRadiusAt1meterRange,
                                                   int pickShape, RvLocator locator, boolean bOnlyDisplayedNodes,
                                                   List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
                                                   List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> conditionOnMask,
                                                   Predicate<IRvSpatialIndexingRecord> layerPredicate)
    {
        if (RvUtil.isNullOrEmpty(m_records)) return null;

        // Layer, locator and mask conditions are merged first; if they can never match, there is
        // nothing to pick.
        Predicate<IRvSpatialIndexingRecord> conditionOnLayersAndMasks =
                RvClippingManager.getLayerAndMaskPredicate(layerPredicate, locator, conditionOnMask);
        if (conditionOnLayersAndMasks == RvClippingManager.predicateAlwaysFalse) return null;

        // Pick shape 2 selects a conic search, and every other value gives a non-conic one.
        boolean bConic = pickShape == 2;

        Predicate<IRvSpatialIndexingRecord> conditionOnCoordinates =
                RvClippingManager.getPointPredicate(insideTheseVolumes, outsideTheseVolumes, intersectMode, null);
        if (conditionOnCoordinates == RvClippingManager.predicateAlwaysFalse) return null;


        // The inherited search receives the ray, the pivot distance range, the planar distance
        // threshold at one meter from RvUtilPicking, and both predicates.
        IRvSpatialIndexingRecord hoveredRec = getHoveredRecord(eyeInDataSystem, directionInDataSystem, distanceToPivotMin,
                distanceToPivotMax, RvUtilPicking.pointCloudPickingPlanarDistanceThresholdAtOneMeter,
                bConic, conditionOnLayersAndMasks, conditionOnCoordinates);
        return hoveredRec;
    }

    @Override
    public boolean isLoaded()
    {
        return true;
    }

    @Override
    public boolean canLoad()
    {
        return true;
    }

    @Override
    public CompletableFuture<Boolean> loadData()
    {
        // The records are already in memory, so the future completes at once with true.
        return CompletableFuture.completedFuture(isLoaded());
    }

    @Override
    public long size()
    {
        return m_records != null ? (long) m_records.size() : 0;
    }

    @Override
    public Iterator<IRvSpatialIndexingRecord> iterator(int granularity)
    {
        if (m_records == null) return null;
        // A granularity of 1 returns the list's own iterator.
        if (granularity == 1) return m_records.iterator();

        // Otherwise each record whose index is a multiple of granularity is copied into a new
        // list; for example, 7 records with granularity 3 keep indexes 0, 3 and 6. A granularity
        // of 0 makes the modulo throw ArithmeticException once the list has a record.
        List<IRvSpatialIndexingRecord> subList = new ArrayList<>();
        for (int i = 0; i < m_records.size(); i++)
            if (i % granularity == 0) subList.add(m_records.get(i));
        return subList.iterator();
    }

    @Override
    public String name()
    {
        return null;
    }

}
