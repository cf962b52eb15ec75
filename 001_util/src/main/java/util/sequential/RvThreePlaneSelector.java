package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

/** Class for visual selection of three planes in order to create a trihedron at their intersection
 *
 */
public class RvThreePlaneSelector extends RvSequentialSelector
{
    //--------------------------------------------------
    //Boiler plate
    //--------------------------------------------------
    public RvThreePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize){super(contextualMenuItems, iIconSize);}
    public RvThreePlaneSelector(JToolBar toolbar, int iIconSize){super(toolbar, iIconSize);}
    public RvThreePlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries){super(currentIconSize,vEntries);}

    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"),"cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane2"),"cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlaneLast"),"cursorSelect"));
    }
    @Override
    public RvTranslation getMenuCaption(){return new RvTranslation("ContextualMenuManager.createTriFrom3Planes");}
    @Override
    public String getMenuIcon(){return "icons/toolbar/sequential/Fr-triahedron-three-planes.png";}
    
    @Override
    public boolean canAddItem(Object item)
    {
        if (!super.canAddItem(item))
        {
            return false;
        }
        
        RvLineItem itemLine=(RvLineItem)item;
        
        
        // Every stage must be a planar line item. Non-planar picks are rejected silently, without
        // logging.
        if(!itemLine.isSurface()){return false;}
        
        return true;
    }
    
    /**
     * @return the compiled data
     */
    @Override
    public Object compileResult()
    {
        RvLineItem itemPlane1=(RvLineItem)m_vSelectedItems.get(0);
        RvLineItem itemPlane2=(RvLineItem)m_vSelectedItems.get(1);
        RvLineItem itemPlane3=(RvLineItem)m_vSelectedItems.get(2);

        RvTrihedronItem itemTri=intersectionPlane3(itemPlane1, itemPlane2, itemPlane3);
        
        // A null trihedron means no item is added to the data structure.
        if(itemTri==null){return null;}
        
        itemTri.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(),itemPlane1.siteStructureNodePath());

        return itemTri;
	}
    
    /** Creates a trihedron item at the intersection of 3 plane items
	 * @param itemPlane1 (plane)
	 * @param itemPlane2 (plane)
	 * @param itemPlane3 (plane)
	 * @return the tri item created, or null if one of the items is not planar
	 */
	public static RvTrihedronItem intersectionPlane3(RvLineItem itemPlane1, RvLineItem itemPlane2, RvLineItem itemPlane3)
    {

		// This is checked again here because the method is public and static, and callers may
		// bypass the selector.
		if(!itemPlane1.isSurface() || !itemPlane2.isSurface() || !itemPlane3.isSurface()){
			Rvlog.logger.error("All lines items must be planar!");
			return null;
		}
		
    	// All normals and points are expressed in plane 1's project. Plane 1's own values are used
    	// as they are.
    	RvProject projDest = itemPlane1.getRelatedProject();

    	Vector3d n1 = itemPlane1.getNormal();
        // The bounding-box centre is taken as a point on each plane.
        Point3d pt1 = new Point3d(itemPlane1.getBoundingBox().getCenter());

        Vector3d n2=itemPlane2.getNormal();
        Point3d pt2 =new Point3d(itemPlane2.getBoundingBox().getCenter());

        Vector3d n3 = itemPlane3.getNormal();
        Point3d pt3 = new Point3d(itemPlane3.getBoundingBox().getCenter());
        
        n2 = RvProjectManager.getVector(n2,itemPlane2.getRelatedProject(),projDest);
        pt2 = RvProjectManager.getPoint(pt2,itemPlane2.getRelatedProject(),projDest);
        
        n3 = RvProjectManager.getVector(n3,itemPlane3.getRelatedProject(),projDest);
        pt3 = RvProjectManager.getPoint(pt3,itemPlane3.getRelatedProject(),projDest);
        
        //On intersecte les 2 plans
        Vector3d vL = RvUtilGeom.produitVectoriel(n1,n2);					//vecteur directeur de la droite d'intersection des plans
        if(vL.length()==0){
            Rvlog.logger.error("The first two planes must not be parallel!");
            return null;
        }
        vL.normalize();																		//vecteur directeur normalisé
        
        //On projette ensuite le second point sur le plan 1, parallèlement au plan 2
        Point3d pt12 = RvUtilGeom.intersectionDroitePlan(pt1,n1,pt2,RvUtilGeom.produitVectoriel(n2,vL));	//pt2 projeté sur pl1, sur la droite d'intersection
        Point3d ptCenter = RvUtilGeom.intersectionDroitePlan(pt3,n3,pt12,vL);					//centre = intersection de la droite avec le plan 3
             
        //On crée un objet trièdre
        RvTrihedronItem itemTri= new RvTrihedronItem(RvAppState.getCurrent(),projDest);
        RvCartesianSystem cs=itemTri.getUnitScaledInnerCartesianSystem();
        // The V axis of the trihedron follows the intersection line of planes 1 and 2, and the
        // origin is placed where that line meets plane 3.
        cs.setAxisV(vL,false);
        cs.setOrigin(ptCenter);
        itemTri.setTransformationMatrix(cs.getTransformationMatrix());
        
        itemTri.name("Intersection "+itemPlane1.getName()+" + "+itemPlane2.getName()+" + "+itemPlane3.getName(),false);
        
        itemTri.doneCreating_DUM();
               
        return itemTri;
    }
}
