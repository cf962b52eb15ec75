/*
 * Named folder node in a check tree that always reports itself as a non-leaf and counts only its
 * direct children. It keeps two flags: enabled (starts true, set through setPartial) and selected
 * (starts false, set through setSelected). isPartial runs CheckTreeUtil.propagateState before
 * reading isMixed, which is true when either flag is set.
 */
package unnamed;

class ConfigNode extends FolderNode implements CheckTreeNode
{
	private final String name;
	
	public ConfigNode(String name, NodeModel m)
	{
		super(m);
		this.name = name;
	}
	
	@Override
	public boolean isLeaf()
	{
		return false;
	}
	
	@Override
	public int getTotalCount()
	{
		return children.size();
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
	
	private boolean active = false;
	@Override
	public boolean isSelected()
	{
		return active;
	}
	
	@Override
	public void setSelected(boolean mode)
	{
		active = mode;
	}
	
	@Override
	public boolean isPartial()
	{
		CheckTreeUtil.propagateState(this);
		return isMixed();
	}
	
	@Override
	public String getName()
	{
		return name;
	}
}
