/*
 * Leaf for a single file that counts as one item and measures progress by file length. accept sets
 * the total to the file's length if it is still zero. It then sets elapsed to zero when the node
 * is expandable and not mixed, and to the total otherwise. It returns whether elapsed changed.
 * Selection is fixed off, and isMixed follows an enabled flag set through setPartial.
 */
package unnamed;

import java.io.File;

class FileNode extends AbstractCountingNode implements FileElement, CheckTreeNode
{
	@Override
	public boolean isExpandable()
	{
		// Expandable only while the model does not already hold this file.
		return !model.contains(file);
	}
	
	@Override
	public int getTotalCount()
	{
		return 1;
	}
	
	@Override
	public boolean isAvailable()
	{
		return true;
	}
	
	
	private boolean enabled = true;
	@Override
	public boolean isMixed()
	{
		return enabled || isSelected();
	}
	
	@Override
	public void setPartial(boolean saveState)
	{
		enabled = saveState;
	}
	
	@Override
	public boolean isSelected()
	{
		return false;
	}
	@Override
	public void setSelected(boolean mode)
	{
	}
	
	@Override
	public boolean isPartial()
	{
		CheckTreeUtil.propagateState(this);
		return isMixed();
	}
	
	private File file;
	@Override
	public File getFile()
	{
		return file;
	}
	
	FileNode(File file, NodeModel m)
	{
		super(m);
		// getFile and getName both use the result of FileFactory.toSafeFile, not the argument as
		// passed.
		this.file = FileFactory.toSafeFile(file);
	}
	
	@Override
	public String getName()
	{
		return file.getName();
	}
	
	@Override
	public boolean accept(DisplayOptions options, boolean checked)
	{
		String[] tokens = DisplayOptions.getTokens();
		
		long oldTime = getElapsed();
		// Zero stands for an unset total, so a zero-length file has its length read again on every
		// call.
		if (getTotal() == 0)
			setTotal(file.length());
		if (isExpandable() && !isMixed())
		{
			setElapsed(0);
		}
		else
		{
			setElapsed(getTotal());
			if (tokens == null)
				setElapsed(0);
		}
		
		return getElapsed() != oldTime;
	}
}
