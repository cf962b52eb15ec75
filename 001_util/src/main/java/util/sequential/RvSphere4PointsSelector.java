/*
 * Lets the user pick points on a point cloud, fits a sphere through them and adds the sphere to
 * the active group. A click goes through onClickedPointCloud to addSelectedItem, and canAddItem
 * rejects a point equal to one already picked. Once the stages are done, compileResult turns the
 * picks into coordinate records and detectSphere fits a sphere, checks it, may refine it against
 * nearby cloud points, and inserts it. The static bModeHover flag switches drawOverlay,
 * createStages, onHoveredPointCloud and compileResult between four separate picks and two picks
 * plus gathering the hovered points. start must run before hovering, because it creates the list
 * of gathered points and detach discards it.
 */
package util.sequential;

import algo.detection.IRvMeanSquareFitter;
import algo.detection.RvAlgoSphere;
import algo.detection.RvDetectionProgressInfoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.JToolBar;

import object.obj3d.volumes.RvSphereItem;

import org.jogamp.java3d.BranchGroup;

import properties.AbstractTool;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvPanel;

import lorranix.RegionContainer;

/** Class for visual selection of points in order to create a sphere out of 4 points
 *
 */
public class RvSphere4PointsSelector extends RvSequentialSelector{
    
	/**
	 * Static, so it switches the mode of every instance at once; each method that reads it must
	 * see the same value across a selection, or the stages and the result will not match.
	 */
	static boolean bModeHover=false;	//hover or pick mode
	/**
	 * Holds the records gathered while hovering; it is non-null only between start and detach, and
	 * compileResult hands this same list to the fit in hover mode.
	 */
	private List<IRvSpatialIndexingRecord> m_listPoints;
	
	/**
	 * Overlay tool that marks the selected or gathered points on each panel where isActive allows
	 * it.
	 */
	class SphereTool extends AbstractTool{
		
		public SphereTool(String cursorId){
			//On regarde le curseur
			setCursorId(cursorId);
		}
		
		@Override
		protected void clearInternalFields() {}

		@Override
		protected BranchGroup createBGImpl() {return super.createBGImpl();}
		
		/**
		 * In pick mode it draws a size-6 circle at each picked point; in hover mode it draws one
		 * at each gathered record instead. It returns false in every branch.
		 */
		@Override
		public boolean drawOverlay(Graphics2D graphics,  FrameType type, RvPanel panel) {
			
			if (!bModeHover){
				
				 for (int i=0;i<getNumPoints();i++){
		    	  	    RvPickPointInfo pi=getPoint(i);
		    	  	    Point3d Pcommun=pi.getPoint();
		    	  	    RvUtilJava2D.drawCircleVertex(Pcommun,6,panel.canvas(),graphics,Color.GREEN,Color.RED,true,true, RvDisplay3DManager.fillComposite);	
		    	 }
				 
				 return false;
				 
			}else{
		    	 
		    	 // Hover markers appear only after the first pick, which matches
		    	 // onHoveredPointCloud, since it starts gathering only then.
		    	 if (getNumPoints()>0){	
		    		 
		    		 // Draws from a copy, so records that onHoveredPointCloud appends during the
		    		 // loop do not change the list being walked.
		    		 List<IRvSpatialIndexingRecord> listPoints=new ArrayList(m_listPoints);
		    		 
		    		 for (IRvSpatialIndexingRecord rec:listPoints){
			    		 Point3d Pcommun=rec.getCoordsD();
			    		 RvUtilJava2D.drawCircleVertex(Pcommun,6,panel.canvas(),graphics,Color.RED,Color.RED,true,true, null);
		    		 }
		    	 
		    		 return false;
	    	 
		    	 }else{
		    		 return false;
		    	 } 

	    	 }
			
		}

		@Override
		protected void updateBG(BranchGroup bg) {}

		/**
		 * The tool is active in every panel except the top view.
		 */
		@Override
		public boolean isActive(RvPanel panel) {
			if(panel.frameType() != FrameType.TOP_VIEW){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Uses the "EDIT" cursor; start attaches it and detach stops it.
	 */
	private SphereTool m_tool = new SphereTool("EDIT");
    
	/**
	 * Turns on the shell refinement in detectSphere; it is true unless set through the
	 * four-argument constructor, and it has effect only when a spatial indexing helper exists.
	 */
	private boolean m_bRefine = true;
	
	
	//--------------------------------------------------
    //Boiler plate
    //--------------------------------------------------   
    
    public RvSphere4PointsSelector(){setNotifyUser(false);}
    public RvSphere4PointsSelector(int currentIconSize, List<ButtonFeatures> vEntries){
    	super(currentIconSize,vEntries);
    	setNotifyUser(false);
    }
    public RvSphere4PointsSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
    {
    	// Delegates with refinement enabled.
    	this(contextualMenuItems, iIconSize, true);
    }
    public RvSphere4PointsSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize, boolean bRefine)
    {
        super(contextualMenuItems, iIconSize);
        m_bRefine = bRefine;
    	setNotifyUser(false);
    }
    public RvSphere4PointsSelector(JToolBar toolbar, int iIconSize)
    {
        super(toolbar, iIconSize);
        setNotifyUser(false);
    }
    @Override
    public List<RvSelectionStage> createStages()
    {
    	// Pick mode asks for four points, and the two middle stages reuse the same prompt; hover
    	// mode asks for only two picks.
    	if (!bModeHover){
	        return RvUtil.listOf(
	                new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"),null),
	                new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint2"),null),
	                new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint2"),null),
	                new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPointLast"),null));
    	}else{
    		 return RvUtil.listOf(
 	                new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"),null),
 	                new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint2"),null));
    	}
    }
    @Override
    public RvTranslation getMenuCaption(){return new RvTranslation("ContextualMenuManager.createSphereFrom4Points");}
    @Override
    public String getMenuIcon(){return "icons/toolbar/sequential/Fr-circle-plane-sphere.png";}

    /**
     * Rejects a new point that exactly equals any of the first m_iStage picks. For example, at
     * stage 2 it compares the point with picks 0 and 1. Points that differ by any amount, however
     * small, are accepted.
     */
    @Override
    public boolean canAddItem(Object obj)
    {
        if (!super.canAddItem(obj))
        {
            return false;
        }

    	RvPickPointInfo newPointInfo=(RvPickPointInfo)obj;
        Point3d newPointInCommonSystem=newPointInfo.getPoint();
        
        //check for non-coincidence
        for (int i=0;i<m_iStage;i++)
        {
            RvPickPointInfo pi=getPoint(i);
            Point3d aPointInCommonSystem=pi.getPoint();
            if (aPointInCommonSystem.equals(newPointInCommonSystem))
            {
                Rvlog.logger.error("Cannot select 2nd point because it's identical to a previous one!");
                return false;
            }


        }

        return true;
    }
    
    @Override
    protected boolean addItem(ISelectable item)
    {
        boolean res = super.addItem(item);
        if (!res)
            return false;
        
        return true;
    }
    
    @Override
    protected boolean listenToPicking(){return true;}
    
    /** Starts the selection and attaches the drawing tool
	 * @param itemFirst the Object passed by the corresponding Action
	 * @param callback called with the selection result
	 */
	@Override
	public void start(Object itemFirst, Function<Object, SequenceResult> callback)
	{
		super.start(itemFirst, callback);
		
		m_tool.attach();
		// A fresh list per session, so records hovered in an earlier selection are not fitted
		// again.
		m_listPoints=new ArrayList<IRvSpatialIndexingRecord>();
	}
    
    @Override
    protected void detach()
    {
    	super.detach();
    	m_tool.stop();
        
        // After this, onHoveredPointCloud and a hover-mode compileResult would use a null list
        // until start runs again.
        m_listPoints=null;
    }
    
    /**
     * Any exception from addSelectedItem is logged and swallowed, and the click is always reported
     * as handled.
     */
    @Override
	protected boolean onClickedPointCloud(RvPickPointInfo ptInfo)
	{
		 try {
			 
			addSelectedItem(ptInfo);
			
		} catch (Exception e) {
			
			Rvlog.logger.error(Rvlog.toString(e));
		
		}
		
		 return true;
		
	}
    
    @Override
    protected boolean onHoveredPointCloud(final RvPickPointInfo data){
    	
    	 // In pick mode the hover event is left unconsumed.
    	 if (!bModeHover) return false;
    	
    	 if (getNumPoints()>0){
    		 
    		 // Appends with no duplicate check, so hovering the same record twice adds it twice
    		 // and gives it double weight in the fit.
    		 m_listPoints.add(data.getRecord());
    		 
    		 if (data.source!=null){
    			 // Forces a redraw so the overlay shows the new record at once.
    			 data.source.forcePanelToRedraw();
    		 }
    	 }
    	 
    	 return true;
    }
    
    /**
     * @return the compiled data as an RvSphereItem
     */
    @Override
    public Object compileResult()
    {
    	List<IRvSpatialIndexingRecord> pointsInCommonAsList=new ArrayList();
    	
        // Pick mode wraps the coordinates of each picked point. Hover mode passes only the
        // gathered records, so the two picked points are not added to the fit.
        if (!bModeHover){
        	
            Rvlog.logger.debug("Points used for calculating the sphere");
            
            for (int i=0;i<getNumPoints();i++)
            {
                RvPickPointInfo pi=getPoint(i);
                Point3d p=pi.getPoint();
                
                pointsInCommonAsList.add(new IRvSpatialIndexingRecord.SimpleCoord3D(p));
                
            }
            
        }else{
        	 pointsInCommonAsList=m_listPoints;
        }
        
        return detectSphere(pointsInCommonAsList);
       
    }

	/**
	 * The flow is: fit, check cancellation, check the radius limit, require an active group, build
	 * the item, score it, optionally refine, then insert. Each early exit sends the failure
	 * message and hides the progress bar before returning null.
	 */
	private RvSphereItem detectSphere(List<IRvSpatialIndexingRecord> pointsInCommonAsList) {
		
		//On cherche à créer une sphere avec la liste des points formant le nuage
		RvProgressBar progressBar = RvAppState.getCurrent() != null ? RvAppState.getCurrent().mainProgressBar() : null;
		// The progress bar may be null when there is no current app state; the static helpers are
		// still given it.
		RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("Detection.ttc.actionDetect"), 0);
		if (progressBar != null) {
			progressBar.setIndeterminate(true);
		}
		
		//On définit le modèle qui permettra d'ajuster une sphere aux points du nuages
		RvAlgoSphere fitParams = new RvAlgoSphere();
	
		//On ajuste à la liste de points
		boolean bSuccess = fitParams.fitToPoints(pointsInCommonAsList);
		if (!bSuccess) {
			RvDetectionProgressInfoSphere.sendMessageFail(null);
			RvProgressBar.undisplay(progressBar);
			return null;
		}
	
		if(RvProgressBar.isActionCancelled(progressBar))
		{
			RvDetectionProgressInfoSphere.sendMessageFail(null);
			RvProgressBar.undisplay(progressBar);
			return null;
		}
		
		//On récupère les paramètres
		double[] params = fitParams.getParameters();
		//On en déduit le centre
		Point3d CinCommon = new Point3d(params[0],params[1],params[2]);
		//On en déduit le rayon
		double radius = params[3];
		
		//On vérifie sa validité
		if(radius > RvAlgoSettings.sphereRadiusAllowedMax)
		{
			RvDetectionProgressInfoSphere.sendMessageFail(null);
			RvProgressBar.undisplay(progressBar);
			return null;
		}

		// The active group supplies the project used for the coordinate conversion and for the new
		// items.
		RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();

		//Si aucun groupe n'est actif, on n'a pas le choix, il faut quitter
		if(activeGroup==null)
		{
			RvDetectionProgressInfoSphere.sendMessageFail(null);
			RvProgressBar.undisplay(progressBar);
			return null;
		}
		 
		RvProject activeProject = activeGroup.getRelatedProject();
		// This stays null without a project or a main campaign. The refine step below is skipped
		// when it is null.
		RvSpatialIndexingHelper sih = activeProject!=null && activeProject.getMainAcquisitionCampaign()!=null ? activeProject.getMainAcquisitionCampaign().spatialIndexingHelper() : null;
		 
		
		// Converts the centre from common coordinates to the project's data coordinates; the items
		// and the refinement below all work in data coordinates.
		Point3d C = IRvProject.common2Data(CinCommon,activeProject);

		RvProjectManager.getAllLoadedSpatialIndexingHelpers();
      
        //On crée un objet sphere
        RvSphereItem item = new RvSphereItem(null,activeProject);
        
        //On lui assigne le centre et le rayon
        item.setCenter(C,activeProject,false);
        item.setRadius(radius,false);
        item.name("Sphere 4 points",false);
        item.setDrawnAll(true,false);
        item.doneCreating_DUM();
       		
        //On cherche à mesurer la qualité de l'ajustement effectué
		
		 RvMeanSquareFitParameters fitResults = item.computeFitResults(sih,null,false,0);
			if(fitResults!=null)
			{
				item.addMetadata("meanSquareFitParameters", fitResults.toString(),false);
			}
		
		
		//Il est possible que l'on souhaite optimiser le résultat du calcul
		if(m_bRefine && sih!=null)
		{
			//On introduit une sphère plus grande afin de s'assurer qu'elle englobe bien tous les points
			RvSphereItem largerSphere = new RvSphereItem(null,activeProject);
        
	        //On lui assigne le centre
			largerSphere.setCenter(C,activeProject,false);
			largerSphere.setRadius(1.10*radius,false);
	        
	        largerSphere.doneCreating_DUM();
	        
	        RvSphereItem smallerSphere = new RvSphereItem(null,activeProject);
	        
	        //On lui assigne le centre
	        smallerSphere.setCenter(C,activeProject,false);
	        smallerSphere.setRadius(0.9*radius,false);
	        
	        smallerSphere.doneCreating_DUM();
	        
	        List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
	        // The larger sphere is an isolation volume, so the search keeps points inside it.
	        insideTheseVolumes.add(new ClippingContainer(largerSphere));
	        
	        List<RegionContainer> outsideTheseVolumes = new ArrayList<RegionContainer>();
	        // The smaller sphere, marked EXCLUDE, is an exclusion volume, which cuts out the core.
	        outsideTheseVolumes.add(new ClippingContainer(smallerSphere, RvClippingManager.ClippingState.EXCLUDE));
                    
            RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
                    .setDestinationProject(activeProject)
                    .setIsolationVolumes(insideTheseVolumes)
                    .setExclusionVolumes(outsideTheseVolumes)
                    .setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0))
                    .setGranularity(1)
                    .setTask(null, 0)
                    .setMapper(IRvSpatialIndexingRecord.Coord3D::new)
                    .setLoadNodeMap(null);

            List<IRvSpatialIndexingRecord> neighbors = sih.getLeafNodePoints(pointSearchParams, 2);
            
            List<IRvSpatialIndexingRecord> retainedNeighbors = new ArrayList<IRvSpatialIndexingRecord>();
            // Filters again with contains_raw against the smaller sphere, so only points outside
            // it reach the fitter.
            for (IRvSpatialIndexingRecord record : neighbors){
            	if (!smallerSphere.contains_raw(record.getCoordsD())){
            		retainedNeighbors.add(record);
            	}
            }
	        
	        if(RvProgressBar.isActionCancelled(progressBar))
			{
				RvDetectionProgressInfoSphere.sendMessageFail(null);
				RvProgressBar.undisplay(progressBar);
				return null;
			}
			
			//On appelle Levenberg-Marquardt pour raffiner le résultat
			IRvMeanSquareFitter fitter = RvAlgoSphere.doLevenbergMarquardt(C,radius,retainedNeighbors, null);
			if(fitter!=null)
			{
				params = fitter.getParameters();
				
		        //On obtient le résultat du fitting en termes de centre/rayon de la sphère
		        C = new Point3d(params[0],params[1],params[2]);
				// The neighbours are in data coordinates, like the seed C, so the fitted centre
				// already is.
				radius = params[3];
		        
		        RvSphereItem itemRefined = new RvSphereItem(null,activeProject);
		        itemRefined.setCenter(C,activeProject,false);
		        itemRefined.setRadius(radius,false);
		        // The refined sphere keeps the first item's name and display settings, so the
		        // choice below does not change how the result looks.
		        itemRefined.name(item.name(),false);
		        itemRefined.setDrawnAll(true,false);
		        
		        itemRefined.doneCreating_DUM();
		    	
		    	Rvlog.logger.debug("     ---> on calcule le fitting r\u00e9sultat");
		    	RvMeanSquareFitParameters fitResultsRefined = itemRefined.computeFitResults(sih,null,false,0);
		    	if(fitResultsRefined!=null)
		    	{
		    		itemRefined.addMetadata("meanSquareFitParameters", fitResultsRefined.toString(),false);
		    	}
				
				
				//Si la nouvelle méthode est plus précise que l'autre, on la prend
                if(fitResults==null || (fitResultsRefined!=null && fitResultsRefined.getRMS()<fitResults.getRMS()))
				{
					
					item=itemRefined;
				}
			}
		}
		
		//On introduit l'item dans la structure de données
		item.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(),null);
		
		// The success message receives the diameter; a radius of 0.5 reports 1.0.
		RvDetectionProgressInfoSphere.sendMessageSuccess(null,2*item.getRadius(false));
        
		RvProgressBar.undisplay(progressBar);
		
	    return item;
	}
    
    /**
	 * get  Point by num
     */
	public RvPickPointInfo getPoint(int i){
    	
    	// i must be below getNumPoints(). The method returns null when the selected item at that
    	// index is not an RvPickPointInfo.
    	final ISelectable pt=m_vSelectedItems.get(i);
    	
    	return pt instanceof RvPickPointInfo ? (RvPickPointInfo)pt:null;

    }

    /**
	 * @return number of points selected
	 */
	public int getNumPoints(){
        // Counts every selected item, whatever its type.
        return m_vSelectedItems.size();
    }
}
