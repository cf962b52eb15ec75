/*
 * Gathers the plain files of one directory into a FileList, so that they add to the
 * DirectoryNode's count and size as a single leaf. loadFiles must run before getTotalCount and
 * getTotal include those files. It calls model.refreshNode at index 0 and at every hundredth file,
 * so the first file already triggers a refresh. Selection is fixed off, and isMixed follows an
 * enabled flag that starts true.
 */
package unnamed;

import java.io.File;

/**
 * This node represents a set of files in a directory
 * that are all treated as a single node
 */
class FileDirectory extends DirectoryNode
{
	public FileDirectory(File dir, NodeModel m)
	{
		super(dir, m);
	}
	
	FileList fileList = new FileList();
	
	void loadFiles()
	{
		String[] tokens = DisplayOptions.getTokens();
		// listFiles returns null when the path cannot be listed as a directory, and the loop guard
		// then adds nothing.
		File[] kids = getFile().listFiles(pathname -> !pathname.isDirectory());
		
		for (int i = 0; kids != null && (tokens == null && i == 0 || i < kids.length); i++)
		{
			File file = kids[i];
			fileList.add(file);
			// Notify the model every 100 files
			if (i % 100 == 0)
				model.refreshNode(this);
		}
	}
	
	@Override
	public int getTotalCount()
	{
		return super.getTotalCount() + fileList.size();
	}
	
	@Override
	public long getTotal()
	{
		return super.getTotal() + fileList.totalLength;
	}
	
	@Override
	public long getElapsed()
	{
		// Elapsed includes the file list only while the enabled flag holds. Otherwise the whole
		// node, directory part included, reports zero.
		if (isMixed())
			return super.getElapsed() + fileList.totalLength;
		return 0;
	}
	
	@Override
	public boolean isLeaf()
	{
		return true;
	}
	
	@Override
	public void setSelected(boolean parentSelected)
	{
	}
	
	private boolean enabled = true;
	@Override
	public boolean isMixed()
	{
		return enabled;
	}
	
	@Override
	public boolean isSelected()
	{
		return false;
	}
	
	@Override
	public boolean isPartial()
	{
		CheckTreeUtil.propagateState(this);
		return isMixed();
	}
}
