package octree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Keeps track of the amount of memory used by RAM for a point cloud. Sets-up boundaries on this amount in order to avoid
 * OutOfMEmory errors, and deletes nodes when the boundary is overpassed.
 */
public class RvPointCloudOctreeCPUManager {    
    /**
     * While false, getCurrent always returns null, so callers get no shared manager and nothing is
     * tracked.
     */
    public static final boolean SETTING_ACTIVE = false;

    /**
     * Decimal gigabyte, 10^9 bytes; the product fits in an int before widening to long.
     */
    public static final long OneGBytes = 1000 * 1000 * 1000;
    public static long allowedDataByteCapacityDefault = OneGBytes;
    public long m_allowedDataByteCapacity = 0;
    
    /**
     * Nodes currently loaded.
     * <ul>
     * <li>key    : the node.</li>
     * <li>value  : boolean. true if it can be unloaded, false instead.</li>
     * </ul>
     */
    private Map<RvPointCloudOctreeNode, Boolean> m_loadedNodesNumPts = new HashMap<>();
    /**
     * Keeps track of the amount of bytes loaded.
     */
    public long m_dataBytesLoaded = 0;

    private static RvPointCloudOctreeCPUManager s_current;
    public static RvPointCloudOctreeCPUManager getCurrent(){
        if(!SETTING_ACTIVE) return null;
        // Lazily created on first call with the default capacity; later changes to the default do
        // not affect an existing instance.
        if(s_current == null){
            s_current = new RvPointCloudOctreeCPUManager(allowedDataByteCapacityDefault);
        }
        return s_current;
    }
    /**
     * 
     * @param allowedDataByteCapacity @see {@link #m_allowedDataByteCapacity} 
     */
    public RvPointCloudOctreeCPUManager(long allowedDataByteCapacity) {
        setAllowedDataByteCapacity(allowedDataByteCapacity);
    }

    /**
     * @see {@link #m_allowedDataByteCapacity}
     */
    public void setAllowedDataByteCapacity(long allowedDataByteCapacity){
        m_allowedDataByteCapacity = allowedDataByteCapacity;
    }
    
    /**
     * @param node 
     */
    public void onNodeLoaded(RvPointCloudOctreeNode node){
        // A node already tracked is not counted again, so its bytes are added once however often
        // it is reported loaded.
        if(!m_loadedNodesNumPts.containsKey(node)){
            m_loadedNodesNumPts.put(node, false);
            m_dataBytesLoaded += node.getDataByteLength();
        }
    }
    /**
     * @see {@link #onNodesUnused(List)}
     * @param bForceUnload @see {@link #onNodesUnused(List)}
     */
    public void onNodeUnused(RvPointCloudOctreeNode node, boolean bForceUnload){
        List<Pair<RvPointCloudOctreeNode, Boolean>> nodes = new ArrayList<>();
        nodes.add(new Pair<RvPointCloudOctreeNode, Boolean>(node, bForceUnload));
        onNodesUnused(nodes);
    }

    /**
     * 
     * @param nodes {@link Pair}
     * <ul>
     * <li>key    : the node.</li>
     * <li>value  : boolean : if true, the node should be unloaded no matter when.</li> 
     * </ul>
     */
    public void onNodesUnused(List<Pair<RvPointCloudOctreeNode, Boolean>> nodes){
        if(RvUtil.isNullOrEmpty(nodes)){
            return;
        }
        // Forced entries are unloaded at once; the others stay loaded but become candidates for
        // eviction below.
        for(Pair<RvPointCloudOctreeNode, Boolean> nodeInfo : nodes){
            boolean bForceUnload = nodeInfo.getValue();
            RvPointCloudOctreeNode node = nodeInfo.getKey();
            if(bForceUnload){
                unloadNode(node);
            }else{
                m_loadedNodesNumPts.put(node, true);
            }
        }

        // Eviction only starts once loaded bytes reach the capacity; below it, unused nodes stay
        // in memory.
        if(m_dataBytesLoaded < m_allowedDataByteCapacity){
            return;
        }
        List<RvPointCloudOctreeNode> nodesToUnload = new ArrayList<>();
        // Example: 1.2e9 bytes loaded against a 1e9 capacity leaves 2e8 bytes to free.
        long spaceToFree = (m_dataBytesLoaded - m_allowedDataByteCapacity);
        // HashMap order is unspecified, so which unloadable nodes are picked is not by age or
        // size.
        for(Map.Entry<RvPointCloudOctreeNode, Boolean> entry : m_loadedNodesNumPts.entrySet()){
            boolean bCanBeUnloaded = entry.getValue();
            RvPointCloudOctreeNode node = entry.getKey();
            if(!bCanBeUnloaded){
                continue;
            }
            nodesToUnload.add(node);
            spaceToFree -= node.getDataByteLength();
            // Stops as soon as the freed total exceeds the excess; if candidates run out first,
            // all of them are unloaded and the load can stay above capacity.
            if(spaceToFree < 0){
                Rvlog.logger.debug("... back to normal");
                break;
            }
        }
        // Hard unloading all nodes that are considered unloadable
        for(RvPointCloudOctreeNode node : nodesToUnload){
            unloadNode(node);
        }
    }

    private void unloadNode(RvPointCloudOctreeNode node){
        m_loadedNodesNumPts.remove(node);
        // The length is read before unloadHard, and only subtracted when the node was loaded, so
        // the counter matches what was added.
        if(node.isLoaded()){
            int nodeLength = node.getDataByteLength();
            node.unloadHard();
            m_dataBytesLoaded -= nodeLength;
        }
    }
}
