/*
 * Builds a red sphere gizmo for each POV panel and moves it to a matrix when an edit starts.
 * createBranchGroupForPanel returns a detachable BranchGroup and keeps its writable TransformGroup
 * as the group's user data. updateWithEditionEvent walks the inherited m_branchGroups map, takes
 * that TransformGroup back out of each group, and applies the "MATRIX" value from the event data.
 */
package ui.edition;

import app.appstate.RvAppState;

import java.awt.Graphics2D;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Col3f;
import tuples.Matrices;

import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

public class RvTranslateGizmo extends RvEditionGizmo
{
    public RvTranslateGizmo(RvTranslateEditMode parent)
    {
        super(parent);
    }
    
    @Override
    protected BranchGroup createBranchGroupForPanel(RvPanel panel)
    {
        switch(panel.frameType())
        {
        case POV:
        {
            BranchGroup bg = new BranchGroup();
            // ALLOW_DETACH lets the group be removed from a live scene graph.
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            
            TransformGroup tg = new TransformGroup();
            // Java 3D rejects setTransform on a live group unless this write capability is set, so
            // updateWithEditionEvent depends on it.
            tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            
            // updateWithEditionEvent finds the TransformGroup only through this user data, and its
            // cast relies on it being set.
            bg.setUserData(tg);
            
            bg.addChild(tg);
            
            Material mat = new Material();
            mat.setDiffuseColor(new Col3f(1, 0, 0));
            
            Appearance app = new Appearance();
            app.setMaterial(mat);
            
            // The unit-radius sphere is placed and scaled entirely by the transform set on tg.
            Sphere sph = new Sphere(1, app);
            
            tg.addChild(sph);
            
            return bg;
        }
        // Any other frame type gets no gizmo geometry and receives null.
        default:
            return null;
            
        }
    }
    
    @Override
    protected void updateWithEditionEvent(RvEditionEvent event)
    {
        switch(event.getType())
        {
        case EDITION_START:
        {
            event.getTarget();
            RvConfigurationManager params = event.getData();
            
            // The matrix is read under the key "MATRIX" from the configuration carried by the
            // event.
            Matrices.Mat4d m = params.get("MATRIX", Matrices.Mat4d.class);
            
            // Every canvas holds its own copy of the gizmo, and each copy gets the same matrix.
            for(Map.Entry<Canvas3D, BranchGroup> entry : m_branchGroups.entrySet())
            {
                BranchGroup bg = entry.getValue();
                TransformGroup tg = (TransformGroup)bg.getUserData();
                
                Transform3D t = new Transform3D(m);
                
                tg.setTransform(t);
            }
            
        }
            break;
        default:
            break;
        
        }
    }
    
    @Override
    public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel)
    {
        // Nothing interactive to draw here
        return false;
    }
    
}
