package app;

import rv3D.NotNull;

import util.gen.LongRange;
import util.indexation.BlockType;

/** Payload of the table of contents of an MSL file: the node at root level under which the packs are listed. */
public class TocMslPayload extends MslPayload {
	public TocMslPayload() { super(); }
	public TocMslPayload(LongRange rangePayload) { super(rangePayload); }
	public TocMslPayload(@NotNull TocMslPayload pSrc) { super(pSrc); }

	@Override public TocMslPayload cloneSelf() { return new TocMslPayload(this); }

	@Override @NotNull public BlockType getBlockType() { return BlockType.TOC; }
}
