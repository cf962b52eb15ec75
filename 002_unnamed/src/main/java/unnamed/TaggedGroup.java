/*
 * BranchGroup tagged with a fixed numeric id that carries a settable payload; getNodeData instead
 * casts the separate scene-graph user data to ProjectItem.
 */
package unnamed;

import org.jogamp.java3d.BranchGroup;

public class TaggedGroup extends BranchGroup
{
	private final long id;
	public long getId()
	{
		return id;
	}

	private Object payload;

	public void setPayload(Object payload)
	{
		this.payload = payload;
	}

	public Object getPayload()
	{
		return payload;
	}

	public TaggedGroup(long id)
	{
		this.id = id;
	}


	public ProjectItem getNodeData()
	{
		return (ProjectItem) getUserData();
	}
}
