/*
 * Builds a voxel surface mesh from the active project's main point-cloud octree in a background
 * task. Points are gathered from one octree level chosen from the voxel size and binned into an
 * RvVoxelGrid. Each voxel then gets a neighbour-count weight, and only voxels whose neighbourhood
 * is mostly filled add geometry. The resulting mesh, if any, is added as a "VOXEL GRID" item to
 * the active group, while the progress bar moves through 0, 50, 75 and 100 percent.
 */
package gallerix.voxellisation;

import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.List;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import tasks.RvTask;

import tuples.Points;

import util.RvMutable;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class Voxellisation
{
    /**
     * Returns before any task starts when the project, its octree or the octree's bounding box is
     * missing.
     */
    public static void POC_VOXEL_GRID( RvProject activeProject, RvProgressBar progressBar)
    {
        double voxelSize=0.025;
        if (activeProject==null) return;
        RvPointCloudOctree octree=activeProject.getMainCampaignOctree();
        if (octree==null) return;
        RvBoundingBox octreeBB=octree.getOctreeBoundingBox(true);
        if (octreeBB==null) return;
        
        RvTask task=new RvTask(progressBar)
        {

            @Override
            public Integer doInBackground()
            {
                super.doInBackground();
                RvProgressBar progressBar=getProgressBar();
                RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("POC_VOXEL_GRID"), 0.0);
                if (progressBar!=null) progressBar.setIndeterminate(false);
                int progress=0;
                getNotif().setPercent(progress);
                
                //choix de la depth de l'octree
                int voxelDepth=octree.getDepth(voxelSize);             
                Rvlog.logger.debug("voxelDepth : "+voxelDepth);
                
                RvVoxelGrid grid=new RvVoxelGrid(100,voxelSize,null);
                
                // A mutable holder is needed because the walk callback is a lambda, which cannot
                // reassign a captured local counter.
                RvMutable.Long nbPts=new RvMutable.Long(0L);
                octree.getRoot().walkDescendants( n ->
                {                
                    if (!(n instanceof RvPointCloudOctreeNode)) return false;
                    // The callback returns false for non point-cloud nodes and for nodes deeper
                    // than voxelDepth+1. Points are read only from nodes at exactly voxelDepth+1,
                    // so all of them come from that single level.
                    if (n.getDepth()>voxelDepth+1) return false;                
                    if (n.getDepth()==voxelDepth+1)
                    {       
                        //ajouter les points de ce noeud
                        RvPointCloudOctreeNode node=(RvPointCloudOctreeNode)n; 
                        List<IRvSpatialIndexingRecord> points=node.getPoints(IRvSpatialIndexingRecord.Coord3D::new);
                        if (points!=null)
                        {
                            grid.addPoints(points);
                            nbPts.set(nbPts.get()+points.size());
                        }
                        
                    }
                    return true;
                });
                // compile runs after every addPoints call, and compileCellWeights below works on
                // the compiled grid.
                grid.compile();
                
                Rvlog.logger.debug("nb points in grid : "+nbPts.get());
                
                progress=50;
                getNotif().setPercent(progress);
                
                int halfStencilSize=1;
                double ratio=0.8;
                int nbStencilCells=(int)Math.pow(2*halfStencilSize+1,3);
                // With a half size of 1 the stencil is a 3x3x3 block of 27 cells. 0.8 times 27 is
                // 21.6, truncated to 21, and because the test below is strict a voxel needs a
                // weight of at least 22 to be kept.
                int weightThreshold=(int)(ratio*nbStencilCells);
                grid.compileCellWeights(halfStencilSize);
                
                progress=75;
                getNotif().setPercent(progress);


                RvPrimIndexedMesh prim =new RvPrimIndexedMesh(null);
                prim.indexedGroups=new ArrayList<>();
                RvIndexedGroup indexedGroup=new RvIndexedGroup("");
                prim.indexedGroups.add(indexedGroup);
                // The normal table is the canonical axis system from IRvVoxel, not normals
                // computed from the vertices.
                prim.tabNormalsLocal=IRvVoxel.canonicalAxisSystem;
                List<Points.Point3d> vertices=new ArrayList<>();
                grid.forAllVoxels(voxel->
                {
                    // Voxels whose user data is not a CellWeight add no geometry.
                    if (voxel.getUserData()!=null && voxel.getUserData() instanceof RvVoxelGrid.CellWeight)
                    {
                        RvVoxelGrid.CellWeight weightInfo=(RvVoxelGrid.CellWeight)voxel.getUserData();
                        int weight=weightInfo.nbNeighborVoxels();
                        if (weight>weightThreshold)
                        {
                            voxel.addMyGeometryToPrimIndexedMesh(indexedGroup,vertices,null,false,null,grid);
                        }
                        
                    }
                });
                // An empty vertex list leaves tabVerticesLocal null, and the check below then
                // skips creating any item.
                prim.tabVerticesLocal=!RvUtil.isNullOrEmpty(vertices) ? vertices.toArray(new Points.Point3d[vertices.size()]) : null;
                prim.compile();
                
                if (prim.tabVerticesLocal!=null)
                {
                    RvGroupStructureNode parentGsNode=activeProject.getDE().getActiveGroup(true).getGroupStructureNode();
                    // The owning project is looked up from the active group's structure node. The
                    // item is then registered through processAddItem and announced with an
                    // ITEM_ADDED event on that node's structure.
                    RvDEItem gridItem=prim.createDEItem(true, RvAppState.getCurrent(),RvProjectManager.getRelatedProject(parentGsNode,RvProject.class), true, false);
                    gridItem.name("VOXEL GRID", false);
                    RvDE DE=parentGsNode.getRelatedDE();
                    DE.processAddItem(gridItem, parentGsNode, new RvElementStatusFlag(true,false,false), false, -1,null);
                    parentGsNode.structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED,parentGsNode,false,gridItem);
                }             

                Rvlog.logger.debug("DONE");
                progress=100;
                getNotif().setPercent(Math.min(progress,100));
                RvProgressBar.undisplay(progressBar);
                return null;
            }
        };
        task.execute();

    }
}
