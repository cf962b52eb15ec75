/*
 * Payload whose block type is held in a field set per instance rather than fixed by the class,
 * with a null type normalised to BlockType.UNDEFINED. cloneSelf copies the payload through the
 * copy constructor.
 */
package app;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.indexation.BlockType;

public class GenericMslPayload extends MslPayload {
	@NotNull BlockType m_eBlock;

	public GenericMslPayload(@Nullable BlockType eBlock) {
		// Start and end both default to 0.
		this(eBlock, 0, 0);
	}

	public GenericMslPayload(@Nullable BlockType eBlock, long iStart, long iEnd) {
		super(iStart, iEnd);
		setBlockType(eBlock);
	}

	public GenericMslPayload(BlockType blockType, @NotNull LongRange rangePayload) {
		this(blockType, rangePayload.min(), rangePayload.max());
	}

	public GenericMslPayload(GenericMslPayload pSrc) {
		super(pSrc);
		// Copied directly rather than through setBlockType, since the source's value is already
		// non-null.
		this.m_eBlock = pSrc.m_eBlock;
	}

	@Override
	public GenericMslPayload cloneSelf() {
		return new GenericMslPayload(this);
	}

	public boolean setBlockType(@Nullable BlockType eBlock) {
		// Mapping null to UNDEFINED keeps getBlockType non-null; the method returns true in every
		// case.
		this.m_eBlock = eBlock==null ? BlockType.UNDEFINED : eBlock;

		return true;
	}
	
	@Override @NotNull
	public BlockType getBlockType() { return this.m_eBlock; }
	public int getLength() { return 0; }
}
