/*
 * Builds the right-click menu entries that derive new geometry from a scene item's indexed mesh.
 * createMenu first checks that the item has a related project and DE. It then returns a list of
 * actions, and each action reads the mesh only when it runs, so results reflect the mesh at click
 * time. Every item gets a triangulate entry, and only RvMeshItem instances also get
 * primitive-fitting and clustering entries. Each action adds its results to the DE as new items or
 * groups, beside the source item.
 */
package gallerix.mesh;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import object.obj3d.volumes.RvMeshItem;

import rv3D.NotNull;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.gen.RvUtil;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;

public class MeshAnalyzer
{
	
	public static List<IRvMenuItem> createMenu(@NotNull RvDEItem item, @NotNull JFrame topFrame )
	{
	    RvProject relatedProject=item.getRelatedProject();
	    // Returns null rather than an empty list when the item has no project or DE, so callers
	    // must treat null as "no menu".
	    if (relatedProject==null) return null;
	    RvDE relatedDE=item.getRelatedDE();
	    if (relatedDE==null) return null;
		
		List<IRvMenuItem> menuItems=new ArrayList<>();
		
	    RvTranslation triangulateText = new RvTranslation("ContextualMenuManager.triangulate");
	    Runnable triangulateAction=()->
        {
            RvPrimIndexedMesh prim=item.getMesh();
            if (prim==null) return;
            // The primitive returned by getMesh is triangulated first, and a new RvMeshItem is
            // then compiled from it with the source's transformation matrix, so the result sits
            // where the original does.
            prim.triangulateAllFaces();
            RvMeshItem newMesh=new RvMeshItem( null,item.getRelatedProject());
            newMesh.setTransformationMatrix_DUM( prim.getTransformMatrix());
            newMesh.compileWithThisPrimitive(prim,true);
            newMesh.name("triangulized_"+item.name(),false);
            // The new item goes into the DE's active group and takes the source's visibility in
            // the 3D, POV and top views.
            newMesh.introduceToDE(relatedDE.getActiveGroup(true), null, item.isDrawnOn3DView(),item.isDrawnOnPovView(),item.isDrawnOnTopView(), true);
        };
        RvMenuItem triangulateMenuItem = new RvMenuItem( triangulateText, "icons/toolbar/POC.png", triangulateAction ); 
        menuItems.add(triangulateMenuItem);
        
        if ( item instanceof RvMeshItem)
        {
        	RvMeshItem mesh=(RvMeshItem)item;
            String primitiveText = "ContextualMenuManager.ttc.tryCreatePrimitive";
            Runnable primitiveAction=()->
            {
                RvPrimIndexedMesh prim=mesh.getMesh();
                // A null mesh and a failed fit both lead to the information dialog below.
                RvDEItem primItem=prim!=null ? prim.tryCreatePrimitiveItem(relatedProject,true) : null;
                if (primItem!=null)
                {
                    primItem.name("Primitive_"+mesh.name(),false);
                    primItem.introduceToDE(relatedDE.getActiveGroup(true), null, mesh.isDrawnOn3DView(),mesh.isDrawnOnPovView(),mesh.isDrawnOnTopView(), true);
                }
                else JOptionPane.showMessageDialog(topFrame, "Unable to create a primitive", "Primitive Checking", JOptionPane.INFORMATION_MESSAGE);
            };
            RvMenuItem primitiveMenuItem = new RvMenuItem( primitiveText, "icons/toolbar/translation.png", primitiveAction ); 
            menuItems.add(primitiveMenuItem);
            
            
            String clusterText = "Clusterize";
            Runnable clusterAction=()->
            {
                RvPrimIndexedMesh prim=mesh.getMesh();
                if (prim==null) return;
                Path algoresultPath=relatedDE.dirDE().resolve("POC_CLUSTERIZE");
                RvUtilFile.ensureFolderExists(algoresultPath);
                // The output folder is created if needed and then emptied, so files from an
                // earlier clustering run are not mixed with the new ones.
                RvUtilFile.ensureEmptyDirectory(algoresultPath, false);
                Map<String,List<RvPrimitive>> mapClusterPrims=prim.identifyPrimitives_SIMPLE( algoresultPath );
                if (mapClusterPrims==null) return;
                String rootGroupName="POC_CLUSTERIZE";
                // Results go into a fresh POC_CLUSTERIZE group under the DE's default group, with
                // one child group per primitive type key. The root group is created even when
                // every list turns out empty.
                RvGroupStructureNode parentGsNode=RvGroupStructureNode.createGroup(RvAppState.getCurrent(),rootGroupName,relatedDE.getDefaultGroup().getGroupStructureNode(), true, true, new Date());
                for(Map.Entry<String,List<RvPrimitive>> entry:mapClusterPrims.entrySet())
                {
                    String itemType=entry.getKey();
                    List<RvPrimitive> primsThisType=entry.getValue();
                    if(RvUtil.isNullOrEmpty(primsThisType)) continue;
                    RvGroupStructureNode parentGsNodeThisType=RvGroupStructureNode.createGroup(RvAppState.getCurrent(),itemType,parentGsNode, true, true, new Date());
                    for (RvPrimitive newPrim : primsThisType)
                    {
                        RvDEItem newItem=newPrim.createDEItem( true, RvAppState.getCurrent(), relatedProject,true, false);
                        if (newItem==null) continue;
                        // Each created item is shown only in the 3D view, whereas the other
                        // actions copy the source's view flags.
                        newItem.introduceToDE(parentGsNodeThisType.getItemGroup(),null, true, false, false, true);
                    }
                }
            };
            RvMenuItem clusterMenuItem = new RvMenuItem( clusterText, "icons/toolbar/translation.png", clusterAction ); 
            menuItems.add(clusterMenuItem);
        }

		
		return menuItems;
	}
}
