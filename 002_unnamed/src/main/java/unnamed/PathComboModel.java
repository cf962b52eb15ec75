/*
 * A combo box model that reads its size and elements directly from the caller's list on each call.
 * The selected item is held separately and is never checked against that list.
 */
package unnamed;

import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

class PathComboModel extends AbstractListModel<Path> implements ComboBoxModel<Path>
{
	private static final long serialVersionUID = 6259835032737490460L;

	private List<Path> paths;
	private Object selectedItem;
	final ImportForm owner;
	

	/**
	 * The raw list is stored as given, not copied, so later changes to it show up in the model.
	 */
	public PathComboModel(ImportForm owner, List paths)
	{
		super();
		this.owner = owner;
		
		this.paths = paths;
	}

	@Override
	public Object getSelectedItem()
	{
		return selectedItem;
	}

	@Override
	public void setSelectedItem(Object anItem)
	{
		selectedItem = anItem;
		// The index pair -1, -1 is the Swing combo box signal for a selection change rather than
		// an element change.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public int getSize()
	{
		return this.paths.size();
	}

	@Override
	public Path getElementAt(int index)
	{
		return this.paths.get(index);
	}
}
