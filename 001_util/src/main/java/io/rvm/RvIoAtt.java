/*
 * Imports an ATT file as a tree of item groups in a project. loadOBS parses the file into a node
 * tree under a root named after the file, then reattaches each node under the node its OWNER tag
 * names; createGroupStructure turns that tree into groups and sphere items and hands the result to
 * an ImportFinalizer. Inner nodes become groups whose metadata carries an absolute matrix, and
 * leaves become small sphere items. Parse failures are logged and surface as a null result.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.ImportFinalizer;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;

import object.obj3d.volumes.RvSphereItem;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.HyperPath;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

public class RvIoAtt extends RvIoGroup
{
	public RvIoAtt(RvImportOperation importer)
	{
		super(importer);
	}
	
	public static RvDEItemGroup loadAtt(RvImportOperation importer)
	{
		RvIoAtt io = new RvIoAtt(importer);
		
		RvDEItemGroup groupRoot = io.loadGroup();
		
		// Reports the prim counts that loadOBS filled in, even when the import returned null.
		importer.reportOkAndMissCounts(io.getNbPrim(), io.getNbPrimNonInst());
		
		return groupRoot;
	}
	
	
	@Override
	public RvDEItemGroup loadGroup()
	{
		// A failed parse or an empty root ends the import with null, before stats are shown or
		// groups built.
		RvLoaderAtt loaderAtt = loadOBS();
		
		if (loaderAtt == null)
		{
			return null;
		}
		
		RvTransformableOBS nodeRoot = loaderAtt.getRootNode();
		
		if (nodeRoot == null)
		{
			return null;
		}
		
		showStats();
		
		return createGroupStructure(nodeRoot);		
	}
	
	public RvLoaderAtt loadOBS()
	{
		createProgressBar(getImporter());
		
		// The project is looked up from the father group node before loading; createChild and
		// createNodeStruct read it back from the importer.
		m_importer.setProject(RvProjectManager.getRelatedProject(m_importer.getFatherGroupNode(), RvProject.class));
		
		RvLoaderAtt loader = new RvLoaderAtt(getNotif());
		loader.setMatUserToProjMotor(getImporter().getUserMatrixMotor());
		loader.setProgressWatcher(m_progressWatcher);
		
		try
		{
			// Any exception from the loader is logged with its stack text and turned into a null
			// return, so callers only see null.
			loader.load(getFileName());
		}
		catch(Exception e)
		{
			Rvlog.logger.error("Error trying to load " + getFileName());
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		
		// Inserts a new top node named by the file's base name, e.g. "plant" for plant.att, so the
		// tree has one named root.
		loader.insertRootAtTop(FilenameUtils.getBaseName(getFileName().getName()));
		
		m_iPrims         = loader.getNumPrims();
		m_iPrimsSkipped  = loader.getNumPrimsSkipped();
		
		postProcessATT(loader.getRootNode());
		
		return loader;
	}
	
	private boolean postProcessATT(RvBaseOBS nodeRoot)
	{
		boolean bRet = true;
		
		moveNodesToOwners(nodeRoot);
		
		return bRet;
	}
	
	private boolean moveNodesToOwners(RvBaseOBS nodeRoot)
	{
		// Breadth-first walk: each node goes through moveToOwner before its children are queued,
		// and the children are read after any move, so they are visited from the node's new place.
		Deque<RvBaseOBS> queue = new ArrayDeque<RvBaseOBS>();
		queue.add(nodeRoot);
		
		while (!queue.isEmpty())
		{
			RvBaseOBS node = queue.pollFirst();
			
			moveToOwner(node, nodeRoot);
			
			queue.addAll(node.children());
		}
		
		return true;		
	}
	
	/**
	 * Follows ids one level at a time with non-recursive lookups; a missing id or a null root
	 * gives null, and an empty path returns the root itself.
	 */
	public static RvBaseOBS getNodeByPath(Collection<String> vPath, RvBaseOBS nodeRoot)
	{
		if (nodeRoot == null)
		{
			return null;
		}
		
		RvBaseOBS node = nodeRoot;
		
		for (String sID : vPath)
		{
			RvBaseOBS child = node.getChildById(sID, false);
			
			if (child == null)
			{
				return null;
			}
			
			node = child;
		}
		
		return node;
	}
	
	private RvUtil.Result moveToOwner(@Nullable RvBaseOBS node, @NotNull RvBaseOBS nodeRoot)
	{
		if (node == null)
		{
			getNotif().addWarning("Cannot find owner of NULL.");
			return RvUtil.Result.FAIL;
		}
		
		final String sOwner = node.getOwner();
		
		// A missing owner is an error only for nodes with a parent; a parentless node is treated
		// as a root and skipped.
		if (RvUtil.isNullOrEmpty(sOwner))
		{
			if (node.hasParent())
			{
				getNotif().addError(String.format("Node '%s' has no OWNER tag", node.id()));
				return RvUtil.Result.FAIL;
			}
			else
			{
				getNotif().addDebug(String.format("Node '%s' has no OWNER (is a root)", node.id()));
				return RvUtil.Result.SKIP;
			}
		}
		
		// Owners are compared by name; a parentless node gets an empty parent name, which never
		// equals a non-empty owner.
		String sNameParent = (node.parent() == null)?"":node.parent().getName();
		
		// node is already owned by sOwner -> nothing to do
		if (sNameParent.equals(sOwner))
		{
			getNotif().addDebug(String.format("Node '%s' is already owned by '%s'", node.id(), node.getOwner()));
			return RvUtil.Result.SKIP;
		}
		
		// find new owner node
		RvBaseOBS nodeOwnerNew = nodeRoot.getChildByName(sOwner, true);
		
		if (nodeOwnerNew == null)
		{
			if (!"/*".equals(sOwner))
			{
				getNotif().addError(String.format("Node '%s' could NOT find OWNER '%s'", node.id(), sOwner));
			}
			return RvUtil.Result.FAIL;
		}
		
		Rvlog.logger.warn(String.format("Moving node '%s' from %s to '%s'.", node.id(), sNameParent, nodeOwnerNew.id()));
		// Reparenting changes the tree that moveNodesToOwners is walking, which is why that walk
		// reads children only after this call.
		node.setParent(nodeOwnerNew);
		
		return RvUtil.Result.SUCCESS;
	}
	
	
	protected RvDEItemGroup createGroupStructure(RvTransformableOBS nodeRoot)
	{
		if (nodeRoot == null)
		{
			return null;
		}
		
		// With keepFullPaths set, node paths are fixed before groups are built from the tree.
		if (keepFullPaths == true)
		{
			nodeRoot.fixatePath(true);
		}
		
		RvDEItemGroup groupRoot = generateGroupStructure(nodeRoot);
		
		ImportFinalizer importParams
		= new ImportFinalizer(groupRoot,          // root hidden group created from the loaded file
				getFileName(),     // original file loaded...
				GroupFileFormat.ATT,
				getImporter().getAddToDE(),              // can add Elements to Elements Tree...
				getImporter().getStoreInDB(),            // has group structure be inserted in the DB...?
				true,                   // is import structure recognized...? does it have a name...
				getImporter().getWriteTransientData(),
				getImporter().getBOneSingleGroup(),
				getImporter().getFatherGroupNode(),
				null,
				getImporter().getReadOnly(),
				getImporter().getFireEventGroupAdded(),
				null,
				true,
				null,
				null,
				null);

		// The finalizer receives the finished group tree, so generateGroupStructure must complete
		// first.
		importParams.finalizeImportAttributes();
		
		return groupRoot;		
	}
	
	protected RvDEItemGroup generateGroupStructure(RvTransformableOBS nodeRoot)
	{
		RvDEItemGroup groupRoot = new RvDEItemGroup(getImporter().getAppState());
		
		// The new root group is placed under the importer's father group node, and the whole node
		// tree is built below it.
		createStructThenChildren(nodeRoot, groupRoot, getImporter().getFatherGroupNode());
		
		return groupRoot;
	}
	
	private RvGroupStructureNode createStructThenChildren(RvTransformableOBS nodeOBS,
			RvDEItemGroup group,
			RvGroupStructureNode nodeStructParent)
	{
		// The parent's structure node is created before its children are visited; createNodeStruct
		// relies on this to find an already absolute parent matrix.
		RvGroupStructureNode nodeStruct = createNodeStruct(nodeOBS, group, nodeStructParent);
		
		for (RvBaseOBS nodeOBSChild : nodeOBS.children())
		{
			// Every child must be an RvTransformableOBS, since each is cast before use.
			createChild(nodeOBS, (RvTransformableOBS) nodeOBSChild);
		}
		
		return nodeStruct;
	}
	
	protected void createChild(RvTransformableOBS nodeOBS, RvTransformableOBS nodeOBSChild)
	{
		final RvProject proj = getImporter().getProject();
		final RvAppState  appState = getImporter().getAppState();
		final boolean bFireEvent = false;

		RvGroupStructureNode nodeStruct = nodeOBS.getGroupStructure();
		
		// leaf nodes become sphere items, inner nodes become groups
		if ( ! nodeOBSChild.hasChildren())
		{
			// A leaf gets no structure node of its own; it shares its parent's, and its sphere
			// takes the leaf's stored matrix as given.
			nodeOBSChild.setGroupStructure(nodeStruct);
			
			RvSphereItem item = new RvSphereItem(appState, proj);
			
			item.name(nodeOBSChild.id(), bFireEvent);

			item.setTransformationMatrix(nodeOBSChild.getTransformationMatrix());
			
			item.setRadius(0.2, bFireEvent);
			
			Date dateModified = RvUtilDate.getCurDateTime();
			item.setDateModified(dateModified, bFireEvent);
			
			// Items go through the project's element manager only when adding is requested and the
			// project has one; otherwise they are linked straight to the parent group.
			if (getImporter().getAddToDE() &&
					proj != null &&
					proj.getDE() != null)
			{
				RvElementStatusFlag statusFlag = getImporter().getElementStatusFlagClone();

				// The item is flagged to show only in the POV view.
				statusFlag.setDrawnOn3DView(false);
				statusFlag.setDrawnOnPovView(true);
				statusFlag.setDrawnOnTopView(false);
				
				proj.getDE().processAddItem(item, nodeStruct, statusFlag, 
											getImporter().getStoreInDB(), 
											-1,
											null);
			}
			else
			{
				nodeStruct.getItemGroup().linkItemToGroup_DUM(item);
			}
		}
		else
		{
			RvDEItemGroup groupChild = new RvDEItemGroup(appState);
			// No events are fired while the tree is built.
			nodeStruct.getItemGroup().addChild(groupChild, bFireEvent);
			createStructThenChildren(nodeOBSChild, groupChild, nodeStruct);
		}
	}

	@Override
	public boolean getRelativityImport()
	{
		// Returning true makes createNodeStruct treat each node matrix as relative to its parent
		// and combine them.
		return true;
	}

	
	protected RvGroupStructureNode createNodeStruct(RvTransformableOBS nodeOBS, RvDEItemGroup group, RvGroupStructureNode nodeStructParent) 
	{
		// The name, dates and metadata go on the given group.
		group.setName(nodeOBS.id(), false);
		
		// The node points at its parent's structure until its own is created at the end.
		nodeOBS.setGroupStructure(nodeStructParent);
		
		String comments = null;
		HyperPath   hyperPath = null;
		
		Date dateCreation = RvUtilDate.getCurDateTime();
		Date dateModified = dateCreation;
		
		Matrices.Mat4f mtx = nodeOBS.getTransformationMatrix();
		Matrices.Mat4f mtxAbsolute;
		
		// mtx contains relative transformation;
		// we need to write absolute transformation to the metadata
		if (getRelativityImport())
		{
			RvTransformableOBS nodeParent = (RvTransformableOBS)nodeOBS.parent();
			Matrices.Mat4f mtxParent = (nodeParent == null)?null:nodeParent.getTransformationMatrix();
			
			// Example: parent absolute translation (1,0,0) and child relative translation (0,2,0)
			// give child absolute (1,2,0); writing it back lets this node's children build on it.
			mtxAbsolute =  RvMatrixTransformation.prod(new Matrices.Mat4f[]{mtxParent, mtx});
			nodeOBS.setTransformationMatrix(mtxAbsolute);
		}
		else
		// mtx is absolute and we just write it to metadata
		{
			mtxAbsolute = mtx;
		}
		
		String metadata = null;
		
		if (mtxAbsolute != null)
		{
			// The matrix is stored as a text entry prefixed MATRIX:: in the group's metadata.
			metadata = "MATRIX::" + RvMatrixTransformation.toString(mtxAbsolute);
		}
		
		// comments and hyperPath stay null and both dates are set above, so the null fallbacks
		// here are not taken in this method.
		group.setDateCreation(dateCreation == null ? RvUtilDate.getCurDateTime() : dateCreation);
		group.setDateLastModified_DUM(dateModified ==  null ? RvUtilDate.getCurDateTime() : dateModified);

		if (comments != null)
		{
			group.setComments(comments, false);
		}
		
		if (hyperPath != null)
		{
			group.setHyperlink(hyperPath, false);
		}
		
		group.getMetadataSet().addFromString(metadata);
		
		// The structure node is created under the parent's, using the importer's add and store
		// flags and its project.
		RvGroupStructureNode nodeStruct = RvGroupStructureNode.createGroupStructure(nodeStructParent,
				getImporter().getAddToDE(),
				getImporter().getStoreInDB(),
				getImporter().getProject(),
				group);
		
		nodeOBS.setGroupStructure(nodeStruct);
		
		return nodeStruct;
	}

}
