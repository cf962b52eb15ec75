/*
 * Octree node payload that keeps the models stored in one node as the keys of a concurrent map. It
 * offers add, remove, count and iteration over that map, and a required back-reference to its
 * node.
 */
package octree;

import app.IOctreePayload;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import rv3D.NotNull;

import util.gen.RvBoundingBox;

public class RvComponentPayload implements IOctreePayload
{

    @NotNull
    protected final Map<IRvOctreeComponent, Integer> modelMap = new ConcurrentHashMap<>();
    @Deprecated
    OctreeNode m_node;

    public Map<IRvOctreeComponent, Integer> getModels()
    {
        // Returns the live map, so changes made by the caller affect this payload.
        return modelMap;
    }

    public boolean hasModels()
    {
        return !modelMap.isEmpty();
    }

    public void removeModel(IRvOctreeComponent item)
    {
        // ConcurrentHashMap rejects null keys, so removing null throws NullPointerException.
        modelMap.remove(item);
    }

    public int getCount()
    {
        return modelMap.size();
    }


    public void clear()
    {
        modelMap.clear();
    }

    public RvComponentPayload(final @NotNull OctreeNode node)
    {
        m_node = Objects.requireNonNull(node);
    }

    @Deprecated
    public OctreeNode getNode()
    {
        return m_node;
    }

    public void forAllModels(final Consumer<IRvOctreeComponent> whatToDo)
    {
        if (whatToDo != null && modelMap != null)
            modelMap.keySet().forEach(whatToDo);
    }

    public void addModel(final IRvOctreeComponent item)
    {
        // Null models and models whose bounding box fails RvBoundingBox.isValid are silently
        // skipped.
        if (item == null || !RvBoundingBox.isValid(item.getBoundingBox()))
            return;

        modelMap.put(item, 0);
    }

    @Override
    public RvBoundingBox getBoundingBox()
    {
        // The base payload has no box; Rv3dComponentPayload overrides this.
        return null;
    }
}
