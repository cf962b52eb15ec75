package unnamed;

import java.io.File;

/**
 * A counting node standing for a folder of the file system.
 */
abstract class DirectoryNode extends FolderNode implements FileElement, CheckTreeNode {

	private final File dir;
	private boolean selected;
	private boolean enabled = true;

	public DirectoryNode(File dir, NodeModel m) {
		super(m);
		this.dir = FileFactory.toSafeFile(dir);
	}

	@Override
	public File getFile() {
		return dir;
	}

	@Override
	public String getName() {
		return dir.getName();
	}

	@Override
	public boolean isAvailable() {
		return dir.isDirectory();
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public boolean isMixed() {
		return enabled || isSelected();
	}

	@Override
	public void setPartial(boolean saveState) {
		enabled = saveState;
	}

	@Override
	public boolean isPartial() {
		CheckTreeUtil.propagateState(this);
		return isMixed();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean mode) {
		selected = mode;
	}
}
