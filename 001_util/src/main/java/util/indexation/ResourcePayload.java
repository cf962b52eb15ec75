/*
 * Adds an optional resource object to RawFilePayload's file handling, kept in m_res and
 * replaceable through setResource, which accepts null and always returns true. It reports
 * BlockType.UNDEFINED rather than the raw-file block type.
 */
package util.indexation;

import java.io.File;

import resource.Resource;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Payload that may or may not contain a 'resource'
 */
public class ResourcePayload extends RawFilePayload {

    @Nullable
    protected Resource<?> m_res;

    @Nullable
    protected Resource<?> getResource() {
        return m_res;
    }
    protected boolean setResource(Resource<?> res) {
        m_res = res;
        return true;
    }

    public ResourcePayload(@NotNull File file, long iStart, long iEnd) {
        super(file, iStart, iEnd);
    }

    public ResourcePayload(@NotNull ResourcePayload pSrc) {
        super(pSrc);
        // The clone keeps the file data but not the resource, so it must be given one again
        // through setResource.
        m_res = null; // prevent double copies
    }

    @Override
    public ResourcePayload cloneSelf() {
        return new ResourcePayload(this);
    }
    
    @Override
    @NotNull
    public BlockType getBlockType() {
        return BlockType.UNDEFINED;
    }
}
