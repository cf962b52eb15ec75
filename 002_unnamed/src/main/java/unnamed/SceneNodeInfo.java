/*
 * Plain holder that ties a project item to its tagged group, time range, view, pick box and Java
 * 3D branch group. User data goes through the tagged group, so it is dropped or read as null when
 * data is null.
 */
package unnamed;

import org.jogamp.java3d.BranchGroup;

public class SceneNodeInfo {
	public ProjectItem node;
	public TaggedGroup data;
	public long startTime;
	public long endTime;
	public EmbeddedPanel view;
	public SceneBox pickInfo;
	public BranchGroup branchGroup;
	public SceneNodeInfo(){
		node = null;
		data = null;
		branchGroup = null;
		view = null;
		pickInfo = null;
	}
	
	public void setUserData(Object payload){
		if(data != null){
			data.setPayload(payload);
		}
	}
	public Object getUserData(){
		return data != null ? data.getPayload() : null;
	}
}
