/*
 * Holds the options for a point search and hands them back through getters, with each setter
 * returning this so calls can be chained. It carries region volumes that points must lie inside or
 * outside, a destination project, a record filter, a record mapper, a task paired with the
 * progress value to reach when done, a map of octree nodes and a granularity. The two volume lists
 * start out empty and granularity starts at 1; every other option is null or 0 until set.
 */
package util.indexation;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import octree.RvPointCloudOctreeNode;

import tasks.RvTask;

import lorranix.RegionContainer;

public class RvPointSearchParameters {


    public List<RegionContainer> getIsolationVolumes() {
        return m_insideTheseVolumes;
    }

    public List<RegionContainer> getExclusionVolumes() {
        return m_outsideTheseVolumes;
    }

    public IRvProject getDestinationProject() {
        return m_destProject;
    }


    public Predicate<IRvSpatialIndexingRecord> getConditionOnMask() {
        return m_conditionOnMask;
    }

    public RvTask getTask() {
        return m_task;
    }

    public int getProgressWhenDone() {
        return m_progressWhenDone;
    }

    /**
     * Null unless setMapper was called.
     */
    public Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> getMapper() {
        return m_mapper;
    }

    /**
     * Null unless setLoadNodeMap was called; the map given there is held by reference, not copied.
     */
    public Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> getLoadNodeMap() {
        return m_temporarilyLoadedOctreeNodes;
    }

    public int getGranularity() {
        return this.m_granularity;
    }

    private List<RegionContainer> m_insideTheseVolumes = new ArrayList<>();
    private List<RegionContainer> m_outsideTheseVolumes = new ArrayList<>();
    private IRvProject m_destProject;

    private Predicate<IRvSpatialIndexingRecord> m_conditionOnMask;
    private RvTask m_task;
    private int m_progressWhenDone;
    private Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> m_mapper;
    private Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> m_temporarilyLoadedOctreeNodes;
    private int m_granularity = 1;

    /**
     * Stores the given list itself, so later changes to it are seen by the search and a null
     * argument replaces the default empty list.
     */
    public RvPointSearchParameters setIsolationVolumes(List<RegionContainer> insideTheseVolumes) {
        m_insideTheseVolumes = insideTheseVolumes;
        return this;
    }

    public RvPointSearchParameters setExclusionVolumes(List<RegionContainer> outsideTheseVolumes) {
        m_outsideTheseVolumes = outsideTheseVolumes;
        return this;
    }

    public RvPointSearchParameters setDestinationProject(IRvProject destProject) {
        m_destProject = destProject;
        return this;
    }

    public RvPointSearchParameters setLoadNodeMap(Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes) {
        m_temporarilyLoadedOctreeNodes = temporarilyLoadedOctreeNodes;
        return this;
    }

    /**
     * The task and its completion progress value are always set together.
     */
    public RvPointSearchParameters setTask(RvTask task, int progressWhenDone) {
        m_task = task;
        m_progressWhenDone = progressWhenDone;
        return this;
    }

    public RvPointSearchParameters setMapper(Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
        m_mapper = mapper;
        return this;
    }

    public RvPointSearchParameters setGranularity(int granularity) {
        m_granularity = granularity;
        return this;
    }

    public RvPointSearchParameters setConditionOnMask(Predicate<IRvSpatialIndexingRecord> conditionOnMask) {
        m_conditionOnMask = conditionOnMask;
        return this;
    }
}
