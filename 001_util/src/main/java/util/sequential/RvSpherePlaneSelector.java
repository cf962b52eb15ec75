/*
 * Lets the user select a sphere and then a planar line item, and builds their intersection circle.
 * canAddItem rejects a non-planar item at the second stage. compileResult reads the two selections
 * in stage order and computes the circle with RvCircleItem.intersectionSpherePlane. It inserts the
 * circle into the active group under the sphere's structure node path and returns it, or returns
 * an empty array when there is no intersection.
 */
package util.sequential;

import app.de.RvDE;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvSphereItem;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

/** Class for visual selection of a sphere and a plane in order to create their intersection circle
 *
 */
public class RvSpherePlaneSelector extends RvSequentialSelector
{
    //--------------------------------------------------
    //Boiler plate
    //--------------------------------------------------
    public RvSpherePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize){super(contextualMenuItems, iIconSize);}
    public RvSpherePlaneSelector(JToolBar toolbar, int iIconSize){super(toolbar, iIconSize);}
    public RvSpherePlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries){super(currentIconSize,vEntries);}

    @Override
    public List<RvSelectionStage> createStages()
    {
        return RvUtil.listOf(
                new RvSelectionStage(RvSphereItem.class, new RvTranslation("Sequential.ttc.selectSphere"),"cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"),"cursorSelect"));
    }
    @Override
    public RvTranslation getMenuCaption(){return new RvTranslation("ContextualMenuManager.createCircleFromSpherePlane");}
    @Override
    public String getMenuIcon(){return "icons/toolbar/sequential/Fr-circle-plane-sphere.png";}

    @Override
    public boolean canAddItem(Object item)
    {
        if (!super.canAddItem(item))
        {
            return false;
        }
        
        // Stage index 1 is the plane stage; the cast relies on the stage accepting only
        // RvLineItem.
        if (m_iStage==1)
        {
            RvLineItem li=(RvLineItem)item;
            if (!li.isSurface())
            {
                Rvlog.logger.error("Cannot select lineitem because it is not planar!");
                return false;
            }
        }

        return true;
    }
    
    /**
     * @return the compiled data
     */
    @Override
    public Object compileResult()
    {
            // Index 0 holds the sphere and index 1 the plane, following the order of createStages.
            RvSphereItem itemSphere = (RvSphereItem) m_vSelectedItems.get(0);
            
            RvLineItem itemPlane=(RvLineItem)m_vSelectedItems.get(1);
            
            RvCircleItem itemCircle=RvCircleItem.intersectionSpherePlane(itemSphere, itemPlane);

            // When there is no intersection, an empty RvCircleItem array is returned instead of
            // null, and nothing is added to the data structure.
            if(itemCircle==null){return new RvCircleItem[0];}
            
            // The circle goes into the active group under the sphere's structure node path, so it
            // sits next to the sphere; creation is marked done only after that.
            itemCircle.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(),itemSphere.siteStructureNodePath());
            itemCircle.doneCreating_DUM();
            return itemCircle;
    }
}
