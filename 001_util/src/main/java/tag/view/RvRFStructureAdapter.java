package tag.view;

/**
 * Empty implementations of RvRFStructureListener callbacks;
 * sub-classes override the ones they need
 */
public abstract class RvRFStructureAdapter implements RvRFStructureListener
{
	@Override
	public void RFItemModified(RvRFStructureEvent e)
	{
		//Nothing
	}

	@Override
	public void RFItemAdded(RvRFStructureEvent e)
	{
		//Nothing
	}

	@Override
	public void RFItemRemoved(RvRFStructureEvent e)
	{
		//nop
	}

	@Override
	public void structureModified(RvRFStructureEvent e)
	{
		//nop
	}

	@Override
	public void structureModifiedLight(RvRFStructureEvent e)
	{
		//nop
	}
}
