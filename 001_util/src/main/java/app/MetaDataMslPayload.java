/*
 * Payload tagged with BlockType.META_DATA. Its constructors pass straight to MslPayload (empty,
 * from a LongRange, or copying another), and cloneSelf copies via the copy constructor.
 */
package app;

import rv3D.NotNull;

import util.gen.LongRange;
import util.indexation.BlockType;

public class MetaDataMslPayload extends MslPayload {
	public MetaDataMslPayload() { super(); }
	public MetaDataMslPayload(LongRange rangePayload) { super(rangePayload); }
	public MetaDataMslPayload(@NotNull MetaDataMslPayload pSrc) { super(pSrc); }

	@Override public MetaDataMslPayload cloneSelf() { return new MetaDataMslPayload(this); }

	@Override @NotNull public BlockType getBlockType() { return BlockType.META_DATA; }
}
