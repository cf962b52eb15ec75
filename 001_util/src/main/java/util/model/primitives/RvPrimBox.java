/*
 * Box primitive described by three edge lengths, which turns itself into a display box item placed
 * by the primitive's transformation matrix. A degenerate box, where at least two lengths are zero,
 * produces no item.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericBoxItem;

import util.orga.RvMessageManager;

public class RvPrimBox extends RvPrimitive  
{
    
    /*************************************************************************
    *    CONSTRUCTORS
    **************************************************************************///region
    public RvPrimBox(RvMessageManager messageMgr)
    {    
        super("BOX", messageMgr);  
    }
    //endregion CONST.
    /************************************************************************/
    /*	CORE
    /***********************************************************************/ //region
    @Override
    protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project,
                                     boolean bCompleteCreation, boolean bTryToOptimize) 
    {
        RvGenericBoxItem deItem = null;

        // pour les primitives Ã  1 dimension, on renvoie null
        if (isOneDim())
            return deItem;

        // creation de l'item
        deItem = new RvGenericBoxItem(appState, project);
        // The lengths are passed in X, Z, Y order.
        deItem.set_DUM(lengthX, lengthZ, lengthY, true);
        deItem.setTransformationMatrix_DUM(this.getTransformMatrix());

        // fin de creation
        if (bCompleteCreation)
            deItem.doneCreating_DUM();

        return deItem;
    }
    
    public boolean isOneDim()
    {
        return isOneDim(lengthX, lengthY, lengthZ);
    }
    /**
     * Lengths are compared exactly with zero: (0, 0, 5) gives true, (0, 2, 5) gives false, and a
     * tiny non-zero length such as 1e-12 counts as a real dimension.
     */
    public static boolean isOneDim(double lengthX, double lengthY, double lengthZ)
    {
        if ( lengthX==0 && lengthZ==0 || 
             lengthX==0 && lengthY==0 ||
             lengthY==0 && lengthZ==0   )
        {
            return true;
        }
        return false;
    }
    
    public double lengthX;
    public double lengthY;
    public double lengthZ;
    //endregion CORE
    /************************************************************************/
}
