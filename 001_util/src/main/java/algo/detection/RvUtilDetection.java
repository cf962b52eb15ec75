/*
 * Adds a primitive mesh to an area being built up in memory and turns the running result into a
 * mesh item inside a group. The first call that meets a mesh item of null creates the item,
 * registers it in the node's project and announces the group change; later calls recompile the
 * item they are given from the grown primitive. Callers pass back the returned item and the same
 * accumulating primitive on each call.
 */
package algo.detection;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.io.File;

import object.obj3d.volumes.RvMeshItem;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvUtilDetection {

  public static RvMeshItem addPrimitiveToMeshItem(RvPrimIndexedMesh primThisArea,
      RvPrimIndexedMesh primToSaveTemporarily,
      RvMeshItem meshItem,
      RvGroupStructureNode parentGsNode,
      String itemName, String materialName) {
    // With nothing to add or no group to hold the item, the given item, which may be null, comes
    // back unchanged.
    if (primThisArea == null || parentGsNode == null) {
      return meshItem;
    }

    // A primitive with no vertices yet takes the arrays of the first area by reference; later
    // areas are appended to it.
    if (primToSaveTemporarily.tabVerticesLocal == null) {
      primToSaveTemporarily.indexedGroups = primThisArea.indexedGroups;

      primToSaveTemporarily.tabVerticesLocal = primThisArea.tabVerticesLocal;
      primToSaveTemporarily.tabTextureCoordinates = primThisArea.tabTextureCoordinates;
      primToSaveTemporarily.tabNormalsLocal = primThisArea.tabNormalsLocal;
      primToSaveTemporarily.tabTextureCoordinates = primThisArea.tabTextureCoordinates;
    } else {
      primToSaveTemporarily.append(primThisArea, true);
    }

    // When any material name is given, every face gets the given name.
    if (materialName != null) {
      // Runs over the whole accumulated primitive, so faces from earlier areas are renamed too.
      for (RvIndexedGroup indexedGroup : primToSaveTemporarily.indexedGroups) {
        if (indexedGroup.faces == null) {
          continue;
        }
        for (RvIndexedFace indexedFace : indexedGroup.faces) {
          indexedFace.material = materialName;
        }
      }
    }

    if (meshItem == null) {
      // The new item belongs to the same project as the parent group node.
      RvProject project = RvProjectManager.getRelatedProject(parentGsNode, RvProject.class);

      meshItem = new RvMeshItem(RvAppState.getCurrent(), project);

      meshItem.compileWithThisPrimitive(primToSaveTemporarily, true);

      meshItem.name(itemName != null ? itemName : "", false);

      boolean bStoreInDB = true;
      boolean bShowIn3D = true;
      boolean bShowInPovView = true;
      boolean bShowInTopView = false;
      int idAsSpecifiedInFile = -1;
      File srcAttachedFilesDirectory = null;
      meshItem.setDeportDescriptionInAttachedFile_DUM(true);
      // Stores the item in the database under the parent node, shown in the 3D and point-of-view
      // displays but not the top view.
      project.getDE().processAddItem(meshItem, parentGsNode, new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView),
          bStoreInDB, idAsSpecifiedInFile, srcAttachedFilesDirectory);
      meshItem.makeShapeObsolete();
      meshItem.calculateInnerFields();
      // Lets listeners of the group know that a child was added.
      parentGsNode.structure().fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, false);
    } else {
      // An existing item is rebuilt from the whole accumulated primitive, not just the new area.
      meshItem.compileWithThisPrimitive(primToSaveTemporarily, true);
      meshItem.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
    }
    return meshItem;
  }
}
