package app.appstate;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.Date;
import java.util.function.Predicate;

import object.obj3d.volumes.RvMeshItem;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;

public class RvFunctionPOC
{

	/**
	 * Creates a new 3D element including a mesh with normals and texture coordinates
	 * @param item item on which to create the mesh
	 */
	public static void createTexturedMesh(RvDEItem item) {
		// 1 - compute mesh
		RvPrimIndexedMesh prim = item.getMesh(true, true,
				0.003,
				4096,
				0.08,
				true, true);
		// A null mesh means nothing can be built, so no item is created.
		if (prim == null)
			return;
		// 2 - create item
		RvDE de = item.getRelatedDE();
		// 2 - a - get parent index
		RvGroupStructureNode parentGsNode = de.getActiveGroup(true).getGroupStructureNode();
		// 2 - b - create object
		RvMeshItem meshItem = new RvMeshItem(RvAppState.getCurrent(), parentGsNode.getRelatedProject());
		meshItem.setTransformationMatrix_DUM(prim.getTransformMatrix());
		{
			// 2 - c - compile a attachedFile from primitive
			RvPrimIndexedMesh primToSaveTemporarily = new RvPrimIndexedMesh(null);
			primToSaveTemporarily.tabVerticesLocal = prim.tabVerticesLocal;
			primToSaveTemporarily.tabNormalsLocal = prim.tabNormalsLocal;
			primToSaveTemporarily.tabTextureCoordinates = prim.tabTextureCoordinates;
			primToSaveTemporarily.indexedGroups = prim.indexedGroups;
			primToSaveTemporarily.appearanceInfo = prim.appearanceInfo;
			primToSaveTemporarily.metadataset = prim.metadataset;

			meshItem.compileWithThisPrimitive(primToSaveTemporarily, true);
			meshItem.setDeportDescriptionInAttachedFile_DUM(true);
		}
		meshItem.name(item.name() + "-textured mesh", false);
		// 2 - d : Set attributes
		Date dateCreation = new Date();
		meshItem.setDateCreation(dateCreation);

		// 3 - Add to DE
		boolean bStoreInDB = true;
		// Get the project of the parent
		IRvProject activeProject = RvProjectManager.getRelatedProject(parentGsNode);
		// Falls back to the active project when the parent node has no related project.
		if (activeProject == null) {
			activeProject = RvSelectionManager.getActiveProject();
		}
		// Get info from the project
		RvDE activeDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		// The flags are passed as true, false, false and the item is stored in the database; the
		// event is fired afterwards so listeners see an item already added.
		activeDE.processAddItem(meshItem, parentGsNode, new RvElementStatusFlag(true, false, false), bStoreInDB, -1, null);
		Rvlog.logger.debug("Done creating item " + meshItem.getName());
		activeGroupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, parentGsNode, false, meshItem);
	}

	/**
	 * Creates a new 3D element fusionning sub elements as a mesh.
	 *
	 * @param aGroup
	 * @param conditionOnItem The filter applied to select wich sub item to add in the fusion.
	 * @param bAddToDE  if the created fusion should be added to the DE
	 * @param bTriangulate if  Triangulate all faces before appending them in the fusion (else, process each ngon as one polygon) 
	 * @return a {@link RvMeshItem } containing the fusion, or null if error.
	 */
	public static
	RvMeshItem createFusionMesh(final RvDEItemGroup aGroup,
			final Predicate<RvDEItem> conditionOnItem,
			final boolean bAddToDE,
			final boolean bTriangulate
	) {
		if (aGroup == null) {
			return null;
		}

		RvMessageManager msgMgr = new RvMessageManager();
		// 1 - create empty prim fusion
		final RvPrimIndexedMesh theFusion = new RvPrimIndexedMesh(msgMgr);

		// 2 - append all sub elements
		final RvDEItemGroup theGroup = aGroup;
		// Walks all nested items; the predicate, when given, filters them, and a null predicate
		// takes every item with a mesh.
		theGroup.forAllItemsRecursive(item ->
		{
			// Test if the item should be integrated
			if (conditionOnItem != null && conditionOnItem.test(item) == false)
			{
				return;
			}
			RvPrimIndexedMesh mesh1 = item.getMesh(false, false, 0d, 0, 0d, false, false);
			if (mesh1 != null) {
				if(bTriangulate) {
					mesh1.triangulateAllFaces();
				}
				// A failing append is only logged, so one bad item does not abort the whole
				// fusion.
				try {
					theFusion.append(mesh1, true);
				} catch (Exception e) {
					Rvlog.logger.error("createFusionMesh error : " + Rvlog.toString(e) );
				}
			}

		});

		// Compile and repair the new overall mesh
		theFusion.compile();

		// 3 - Check size
		if (theFusion.tabVerticesLocal == null || theFusion.tabVerticesLocal.length < 3) {
			return null;
		}
		// 3 - Check content
		if (RvUtil.isNullOrEmpty(theFusion.indexedGroups)) {
			return null;
		}

		// 5 - create resulting item
		RvDE de = aGroup.getDE();
		// The new item goes under the DE's active group node, not necessarily inside aGroup.
		RvGroupStructureNode gsNode = de.getActiveGroup(true).getGroupStructureNode();
		RvMeshItem theFusionItem = new RvMeshItem(RvAppState.getCurrent(), aGroup.getRelatedProject());
		theFusionItem.setTransformationMatrix_DUM(theFusion.getTransformMatrix());

		theFusionItem.name(aGroup.name() + "-fusion", false);
		theFusionItem.setDateCreation(new Date());
		// Creation and modification dates start equal.
		theFusionItem.setDateModified(theFusionItem.dateCreation(), false);
		theFusionItem.setCreatorName(RvAppState.getCurrent().userName());
		theFusionItem.compileWithThisPrimitive(theFusion, true);

		// 6 - add to DE
		if (bAddToDE) {
			de.processAddItem(theFusionItem, gsNode, new RvElementStatusFlag(false, false, false), true, -1, null);
			// Geometry is freed only after the item has been added to the DE.
			theFusionItem.freeUnecessaryGeometry();
			RvGroupStructure structure = aGroup.getRelatedGroupStructure();
			structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsNode, false, null);
		}

		return theFusionItem;
	}


}
