/*
 * Holds a region, together with the structure item of that region when the region is an RvDEItem.
 * It also keeps an optional offset matrix, its double-precision inverse and a saved reference
 * matrix. The matrix methods push transforms into the structure only when it exists and is a
 * different object from the item itself. Subclasses supply serialized text and a metadata key,
 * which setInDatabase adds to or removes from the item. Spatial tests first map from a source
 * project into the related project through a transition matrix, and only then query the region.
 */
package lorranix;

import algo.IRvRegion;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItem.ItemProperty;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.Objects;
import java.util.function.Predicate;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;

public abstract class RegionContainer
{

    @NotNull
    protected final IRvRegion m_region;
    /**
     * Resolved once in the constructor. It is null when the region is not an RvDEItem, and it may
     * be the item itself, in which case the matrix methods leave it alone.
     */
    protected final RvDEItem m_structOCL;
    private RvDEElement m_elementSource;
    @Nullable
    protected final IRvProject m_project;
    
    /**
     * Only setMatOffset_DUM assigns this field and m_matOffsetInv, so the two are both null or
     * both set.
     */
    @Nullable
    protected Mat4f m_matOffset;
    @Nullable
    protected Mat4d m_matOffsetInv;
    @Nullable
    protected Mat4f m_matReference;

    protected boolean m_bDirty;
    
    private boolean m_isOrphan;

    public RvDEItem getStructureOCL()
    {
        return m_structOCL;
    }

    public void setMatOffset_DUM(@Nullable Mat4f matOffset)
    {
        if (matOffset == null)
        {
            m_matOffset = null;
            m_matOffsetInv = null;
        } else
        {
            m_matOffset = new Mat4f(matOffset);
            // The inverse is built in double precision from the same input and then inverted in
            // place, so it pairs with m_matOffset.
            m_matOffsetInv = new Mat4d(matOffset);
            m_matOffsetInv.invert();
        }
    }

    public void setMatOffset(@Nullable Mat4f matOffset)
    {
        setMatOffset_DUM(matOffset);
        // The offset is already stored at this point; only the structure update is skipped.
        if (m_structOCL == null || m_structOCL == getItem())
        {
            return;
        }
        // The saved reference matrix, not the offset, is written to the structure. This happens
        // only when storeCurrentMatrix has captured a reference and the new offset is non-null, so
        // a null offset leaves the structure's matrix as it is.
        if (m_matReference != null && m_matOffset != null)
        {
            m_structOCL.setValueDirect(ItemProperty.MATRIX, new Mat4d(m_matReference), false);
        }
    }

    @Nullable
    public Mat4f getMatOffset()
    {
        return m_matOffset;
    }

    @Nullable
    public Mat4d getMatOffsetInv()
    {
        return m_matOffsetInv;
    }

    /**
     * Must run before setMatOffset for that call to touch the structure, because setMatOffset
     * writes only when m_matReference is non-null.
     */
    public void storeCurrentMatrix()
    {
        if (m_structOCL != null)
        {
            m_matReference = m_structOCL.getTransformationMatrix();
        }
    }

    public void freeCurrentMatrix()
    {
        m_matReference = null;
    }

    @Nullable
    public Mat4f getReferenceMatrix()
    {
        return m_matReference;
    }

    /**
     * Drops both the reference and the offset, then copies the item's transform into the structure
     * and recomputes its inner fields.
     */
    public void onItemMatrixModified()
    {
        freeCurrentMatrix();
        setMatOffset_DUM(null);
        if (m_structOCL == null || m_structOCL == getItem())
        {
            return;
        }
        // A non-null structure was derived from a non-null item, and m_region is final, so
        // getItem() cannot be null here.
        m_structOCL.setTransformationMatrix(getItem().getTransformationMatrix());
        m_structOCL.calculateInnerFields();
    }

    public IRvRegion getRegion()
    {
        return m_region;
    }

    public void setDirty(boolean bDirty)
    {
        m_bDirty = bDirty;
    }

    public boolean isDirty()
    {
        return m_bDirty;
    }

    public abstract boolean isParticipating();

    public abstract RegionContainer clone(IRvRegion other);

    @Nullable
    public IRvProject getRelatedProject()
    {
        return m_project;
    }

    protected RegionContainer(@NotNull IRvRegion region, @Nullable IRvProject relatedProject)
    {
        // The region is checked first because getItem() on the next line reads m_region.
        m_region = Objects.requireNonNull(region, "Container region cannot be null");
        RvDEItem item = getItem();
        m_structOCL = item != null ? item.getMyStructureOCL() : null;
        m_project = relatedProject;
        m_bDirty = true;
        m_isOrphan = false;
    }

    protected abstract String serialize(boolean bAdd);

    protected abstract String getMetaKey();

    /**
     * Does nothing when the region is not an RvDEItem. Otherwise it adds the serialized text under
     * getMetaKey(), or removes that key.
     */
    public void setInDatabase(boolean bAdd, boolean bFire)
    {
        RvDEItem item = getItem();
        if (item == null)
        {
            return;
        }
        if (bAdd)
        {
            item.addMetadata(getMetaKey(), serialize(bAdd), bFire);
        } else
        {
            item.removeMetadata(getMetaKey(), bFire);
        }
    }

    public int getOCLBufferSize()
    {
        return m_structOCL != null ? m_structOCL.getSizeInnerOCL() : 0;
    }

    /**
     * WARNING, may return null! Prefer getRegion().
     */
    @Deprecated
    public RvDEItem getItem()
    {
        if (m_region instanceof RvDEItem)
        {
            return (RvDEItem) m_region;
        }
        return null;
    }

    public boolean intersectsPossibly(RvBoundingBox bb, IRvProject srcProject)
    {
        if (m_region == null)
        {
            return false;
        }
        // The box is moved into the related project's frame before the raw intersection test, so
        // regions from different projects are compared in one frame.
        return m_region.intersects_raw(IRvRegion.getTransformedBB(bb, RvProjectManager.getTransitionMatrix(getRelatedProject(), srcProject)));
    }

    public boolean contains(double x, double y, double z, IRvProject srcProject)
    {
        if (m_region == null)
        {
            return false;
        }
        return m_region.contains(x, y, z, RvProjectManager.getTransitionMatrix(getRelatedProject(), srcProject));
    }

    /**
     * The region itself is the predicate over spatial indexing records.
     */
    public Predicate<IRvSpatialIndexingRecord> asPredicate()
    {
        return m_region;
    }

    public abstract Object getState(String property);

    public boolean isIsolated()
    {
        return false;
    }

    /**
     * Copies only the dirty flag, and only when both containers hold the same region and project
     * instances (reference equality). Otherwise it returns false and leaves this container
     * unchanged.
     */
    protected boolean copyFrom(RegionContainer src)
    {
        if (m_region != src.m_region || m_project != src.m_project)
        {
            return false;
        }
        m_bDirty = src.m_bDirty;
        return true;
    }

    public RvDEElement getElementSource()
    {
        return m_elementSource;
    }

    public void setOrphan(boolean isOrphan)
    {
        m_isOrphan = isOrphan;
    }
    
    public boolean isOrphan()
    {
        return m_isOrphan;
    }

    public void setElementSource(RvDEElement elementSource)
    {
        m_elementSource = elementSource;
    }
}
