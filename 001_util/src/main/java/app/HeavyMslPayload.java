/*
 * Payload whose block type is always ALLNODE_HEAVY_DATA and whose copies come from the copy
 * constructor. Only the no-argument constructor calls setLight(false).
 */
package app;

import rv3D.NotNull;

import util.gen.LongRange;
import util.indexation.BlockType;

public class HeavyMslPayload extends MslPayload {
	public HeavyMslPayload() {
		super();
		setLight(false);
	}

	public HeavyMslPayload(LongRange rangePayload) { super(rangePayload); }
	public HeavyMslPayload(HeavyMslPayload pSrc) { super(pSrc); }

	@Override
	public HeavyMslPayload cloneSelf() {
		return new HeavyMslPayload(this);
	}

	@Override
	@NotNull
	public BlockType getBlockType() { return BlockType.ALLNODE_HEAVY_DATA; }
}
