/*
 * A list model with no copy of its own: size and elements come from the source's getFiles() on
 * every call.
 */
package unnamed;

import javax.swing.AbstractListModel;

class SourceListModel extends AbstractListModel
{
	final FileListSource source;
	
	SourceListModel(FileListSource source)
	{
		this.source = source;
	}
	
	
	@Override
	public int getSize()
	{
		return this.source.getFiles().size();
	}

	@Override
	public Object getElementAt(int index)
	{
		return this.source.getFiles().get(index);
	}
	
}
