package properties;

import app.appstate.RvAppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jogamp.java3d.BranchGroup;

import view.gen.IRvCanvasOverlayContributor;

public abstract class AbstractTool implements IRvCanvasOverlayContributor
{
	
	/**
	 * Holds each non-null group returned by createBG, so that update can refresh them and stop can
	 * detach them; it starts empty and detachAll empties it again.
	 */
	private final List<BranchGroup> m_listBG=Collections.synchronizedList(new ArrayList<>());
	
    private String m_cursorId="NONE";
    
    public void setCursorId(String cursorId)
    {
    	m_cursorId=cursorId;
    }
    
    public String getCursorId()
    {
    	return m_cursorId;
    }

    /**
     * Subclasses supply the group through createBGImpl; only a non-null result is recorded, so a
     * tool that keeps the default makes no group and update has nothing to walk.
     */
    public final BranchGroup createBG()
    {
    	BranchGroup ret=createBGImpl();
    	if (ret!=null)m_listBG.add(ret);
    	return ret;
    }
    
	protected BranchGroup createBGImpl()
    {
    	return null;
    }
    
    public final void stop()
    {
    	// Subclass state is reset first, then each recorded group is detached and the detach
    	// notification is sent.
    	clearInternalFields();
    	detachAll();
    }
    
    public void update()
    {
		for(BranchGroup bg :m_listBG)
		{
			updateBG(bg);
		}
    }
    
    protected abstract void updateBG( BranchGroup bg );
    
    protected abstract void clearInternalFields();
    
	public boolean attach()
	 {
	     // Returns true whether or not a current application state received the notification.
	     RvAppState.ifCurrent( as -> as.processChangeInApplication( RvAppState.OperationType.TOOL_ATTACHED , this ) );
	     return true;
	 }
	private void detachAll()
    {
		// The groups are copied and the list cleared before detaching, so the loop works on a
		// snapshot and the list is already empty when the notification goes out.
		List<BranchGroup> displays=new ArrayList<>(m_listBG);
    	m_listBG.clear();
    	for(BranchGroup bg : displays) bg.detach();
        // Like attach, this notifies the current application state only when one exists.
        RvAppState.ifCurrent( as -> as.processChangeInApplication( RvAppState.OperationType.TOOL_DETACHED , this ) );
    }

}
