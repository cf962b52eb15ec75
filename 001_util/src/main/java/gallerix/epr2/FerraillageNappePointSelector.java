/*
 * Collects two points clicked on a point cloud, one per selection stage, and passes them to the
 * cage as its nappe pivot points. `start` runs the base selection and then attaches an inner tool.
 * While attached, that tool draws every point picked so far as a circle in green and red. `detach`
 * stops the tool again. `compileResult` does its work only when exactly two points are held: it
 * converts both from common to data coordinates and gives them to the cage.
 */
package gallerix.epr2;

import app.appstate.ISelectable;
import app.appstate.RvAppState;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;
import java.util.function.Function;

import org.jogamp.java3d.BranchGroup;

import properties.AbstractTool;

import rv3D.NotNull;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.sequential.RvSelectionStage;
import util.sequential.RvSequentialSelector;

import view.gen.RvPanel;

public class FerraillageNappePointSelector extends RvSequentialSelector
{

/**
 * Drawing-only tool: its branch-group hooks do nothing. It reads the outer selector's list through
 * `getNumPoints` and `getPoint`, so the circles follow the current selection.
 */
class PointTool extends AbstractTool
{
	public PointTool(String cursorId)
	{
		setCursorId(cursorId);
	}
	
	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) 
	{
		// affiche les points déjà sélectionnés
		for (int i=0; i< getNumPoints(); i++)
		{
			RvPickPointInfo pi = getPoint(i);
			Points.Point3d Pcommun = pi.getPoint();
			
			RvUtilJava2D.drawCircleVertex
			(
				Pcommun, 
				6, 
				panel.canvas(), 
				graphics, 
				Color.GREEN, 
				Color.RED, 
				true, 
				true, 
				RvDisplay3DManager.fillComposite
			);
		}
		
		return false;
	}
	
	@Override
	public boolean isActive(RvPanel panel) 
	{
		// The overlay shows on every frame type except the top view.
		if (panel.frameType()!=RvAppState.FrameType.TOP_VIEW)
		{
            return true;
		}
		return false;
	}
	
	 @Override
    protected void updateBG(BranchGroup bg) {
    }
	 
	 @Override
    protected void clearInternalFields() {
    }
	 
	 @Override
	protected BranchGroup createBGImpl() 
	{
			return super.createBGImpl();
	}

}

private PointTool m_tool = new PointTool("EDIT");

final private FerraillageCage m_cage;
	
public FerraillageNappePointSelector(@NotNull FerraillageCage cage) 
	{
		m_cage = cage;
		setNotifyUser(false); 		
	}
	
	//methode permettant de définir les étapes de la selection : point 1 et point 2	
	@Override
    public List<RvSelectionStage> createStages(){
        // Two stages that both expect a `RvPickPointInfo`, so the sequence is complete after the
        // second picked point.
        return RvUtil.listOf(
            new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Premier point"), null),
            new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Second point") , null)
        );
    }
			
	@Override
	public RvTranslation getMenuCaption() {
		return new RvTranslation("RvElementGCStructureNode.ttc.defineSeedPoint");
	}

	@Override
	public String getMenuIcon() {
		return "";
	}
	
	@Override
    public boolean canAddItem(Object obj) {
        if(!super.canAddItem(obj)) return false;
        return true;
	}
	
	@Override
	protected boolean addItem(ISelectable item) {
        boolean res = super.addItem(item);
        if(!res) return false;
        return true;
	}
	
	@Override
    protected boolean listenToPicking() {
        return true;
    }
	
	@Override
	public void start(Object itemFirst, Function<Object, RvSequentialSelector.SequenceResult> callback){
        super.start(itemFirst,callback);
        // The tool is attached only after the base selection has started.
        m_tool.attach();
    }
		
	@Override
    protected void detach(){
        super.detach();
        // Stopping the tool after the base detach removes the circles once the selection ends.
        m_tool.stop();
    }
	

	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo ptInfo) {
		try {
			// A failure while adding the point is logged, not rethrown, and the click is still
			// reported as handled.
			addSelectedItem(ptInfo);
		}catch(Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
        return true;
	}
	
	@Override
	protected boolean onHoveredPointCloud(RvPickPointInfo data) {
		// Hover events are not consumed and do not change the selection.
		return false;
	}
	
	
	
	@Override
	public Object compileResult(){
        
		// With zero, one or more than two items, nothing is sent to the cage.
		if(getNumPoints()!=2)
		{
            Rvlog.errors("Couldn't get both 3D points! (abort action)");
			return null;
		}
		
		
		// conversion points 3D
		
			
		m_cage.setNappePivotPoints
		(
			IRvProject.common2Data(getPoint(0).getPoint(), m_cage.getOctreeContextProject()), 
			IRvProject.common2Data(getPoint(1).getPoint(), m_cage.getOctreeContextProject())
		);
		 
		// The result is null on both paths. The only effect is the call to `setNappePivotPoints`,
		// made with both points converted through the cage's octree context project.
		return null; 
	}
	
	public RvPickPointInfo getPoint(int i)
	{
		// `i` must be below `getNumPoints()`. A selected item that is not a picked point gives
		// null.
		ISelectable pt = m_vSelectedItems.get(i); 
		return pt instanceof RvPickPointInfo ? (RvPickPointInfo)pt : null;
	}

	public int getNumPoints() 
	{
		return m_vSelectedItems.size();
	}

	@Override
	public boolean allowsItemSelectionChangeWhenActive() {
		return false;
	}

}
