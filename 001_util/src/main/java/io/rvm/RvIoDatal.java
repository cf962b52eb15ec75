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

import java.util.Date;

import object.obj3d.volumes.RvSphereItem;

import tuples.Matrices;

import util.HyperPath;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/**
 * Permet de charger un fichier DATAL.
 */
public class RvIoDatal extends RvIoGroup
{
	// //////////////////////////////////////////////////////////////////
	// Fonctions statiques (alternatives aux constructeurs)
	// //////////////////////////////////////////////////////////////////

	/**
	 * Importe un fichier DATAL
	 * 
	 * @param importer
	 *            : les parametres de l'import
	 * @return le groupe racine
	 */
	public static RvDEItemGroup loadDatal(RvImportOperation importer)
	{
		// Builds a DATAL importer and runs its load. The counts come from the loader and are
		// reported even when loadGroup returns null, in which case both are still zero.
		RvIoDatal io = new RvIoDatal(importer);
		RvDEItemGroup groupRoot = io.loadGroup();

		importer.reportOkAndMissCounts(io.getNbPrim(), io.getNbPrimNonInst());

		return groupRoot;
	}

	// //////////////////////////////////////////////////////////////////
	// Constructeurs
	// //////////////////////////////////////////////////////////////////
	public RvIoDatal(RvImportOperation importer)
	{
		super(importer);
	}

	// //////////////////////////////////////////////////////////////////
	// Surcharges
	// //////////////////////////////////////////////////////////////////
	@Override
	public RvDEItemGroup loadGroup()
	{
		// The progress bar is created first so that m_progressWatcher is in place before it is
		// handed to the loader below.
		createProgressBar(getImporter());

		// le projet tres probablement depuis le parentNode
		m_importer.setProject(RvProjectManager.getRelatedProject(m_importer.getFatherGroupNode(), RvProject.class));

		// Any exception thrown during the load is logged and turns into a null result, so callers
		// must handle a null group.
		final RvLoaderDatal loader = new RvLoaderDatal(getNotif());
		loader.setMatUserToProjMotor(getImporter().getUserMatrixMotor());

		loader.setProgressWatcher(m_progressWatcher);
		try
		{
			loader.load(getFileName());
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error trying to load " + getFileName());
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		// Counts are copied only after a successful load, so showStats and getNbPrim report this
		// file.
		m_iPrims = loader.getNumPrims();
		m_iPrimsSkipped = loader.getNumPrimsSkipped();
		showStats();

		// A null root node produces a null group with no finalization.
		return createGroupStructure(loader.getRootNode());
	}

	protected RvDEItemGroup createGroupStructure(RvTransformableOBS nodeRoot)
	{
		if (nodeRoot == null)
			return null;

		// Paths are fixed as absolute before the group tree is built, so each node keeps its full
		// path after it is attached elsewhere.
		if (keepFullPaths)
		{
			// fixe tous les paths en chemins absolus
			nodeRoot.fixatePath(true);
		}

		RvDEItemGroup groupRoot = generateGroupStructure(nodeRoot);

		// Import finalizer
		RvImportOperation importOp = getImporter();
		// The finalizer runs on the whole tree after every group and item exists, so it sees the
		// complete import.
		ImportFinalizer importParams = new ImportFinalizer(groupRoot, getFileName(), GroupFileFormat.DATAL,
				importOp.getAddToDE(), importOp.getStoreInDB(), true, importOp.getWriteTransientData(),
				importOp.getBOneSingleGroup(), importOp.getFatherGroupNode(), null, importOp.getReadOnly(),
				importOp.getFireEventGroupAdded(), null, true, null, null, null);
		importParams.finalizeImportAttributes();
		return groupRoot;
	}

	protected RvDEItemGroup generateGroupStructure(RvTransformableOBS nodeRoot)
	{
		// Create root group
		RvDEItemGroup groupRoot = new RvDEItemGroup(getImporter().getAppState());
		createStructThenChildren(nodeRoot, groupRoot, getImporter().getFatherGroupNode());
		return groupRoot;
	}

	/**
	 * The parent structure node is created before its children, because each child is attached to
	 * the nodeStruct returned here.
	 */
	private RvGroupStructureNode createStructThenChildren(RvTransformableOBS nodeOBS, RvDEItemGroup group,
			RvGroupStructureNode nodeStructParent)
	{
		// Create structure
		RvGroupStructureNode nodeStruct = createNodeStruct(nodeOBS, group, nodeStructParent);

		// Create nodeOBS children items
		for (RvBaseOBS nodeOBSChild : nodeOBS.children())
			createChild(nodeOBS, group, nodeStruct, (RvTransformableOBS) nodeOBSChild);

		return nodeStruct;
	}

	protected void createChild(RvTransformableOBS nodeOBS, RvDEItemGroup group, RvGroupStructureNode nodeStruct,
			RvTransformableOBS nodeOBSChild)
	{
		RvProject project = getImporter().getProject();
		RvAppState appState = getImporter().getAppState();

		// Only leaves become sphere items with a fixed 0.2 radius. Inner nodes become child groups
		// and recurse, so a node with no children gets no group of its own.
		if (nodeOBSChild.hasChildren() == false)
		{
			// Les feuilles d'un DATAL sont chargees en items de type sphere
			// On positionne son respecteur
			nodeOBSChild.setGroup(group);
			// On positionne son respecteur
			nodeOBSChild.setGroupStructure(nodeStruct);
			// On cree visuellement
			RvSphereItem item = new RvSphereItem(appState, project);
			item.name(nodeOBSChild.id(), false);
			item.setTransformationMatrix(nodeOBSChild.getTransformationMatrix());
			item.setRadius(0.2, false);
			item.setDateModified(RvUtilDate.getCurDateTime(), false);
			// ... et on integre au model
			if (getImporter().getAddToDE() && project != null && project.getDE() != null)
			{
				// The flag is a clone, so the visibility changes below affect only this item and
				// not the importer's shared flag.
				RvElementStatusFlag statusFlag = getImporter().getElementStatusFlagClone();
				// On annule ici la visibilite 3D et vue de dessus, seule la vue POV reste active
				statusFlag.setDrawnOn3DView(false);
				statusFlag.setDrawnOnPovView(true);
				statusFlag.setDrawnOnTopView(false);
				// on l'integre au modele via le projet
				project.getDE().processAddItem(item, nodeStruct, statusFlag, getImporter().getStoreInDB(), -1, null);
			}
			else
				group.linkItemToGroup_DUM(item);
		}
		else
		{
			RvDEItemGroup groupChild = new RvDEItemGroup(appState);
			group.addChild(groupChild);
			createStructThenChildren(nodeOBSChild, groupChild, nodeStruct);
		}
	}

	// ////////////////////////////////////////////////////////////
	// Spécifiques DATAL
	// ////////////////////////////////////////////////////////////
	@Override
	public boolean getRelativityImport()
	{
		// On applique toujours la position relative pour initialiser la matrice de chaque objet
		return true;
	}

	// Permet de creer la structure (RMGroup) afin d'y mettre chaque objet
	protected RvGroupStructureNode createNodeStruct(RvTransformableOBS nodeOBS, RvDEItemGroup group,
			RvGroupStructureNode nodeStructParent)
	{
		group.setName(nodeOBS.id(), false);
		// On positionne son respecteur
		nodeOBS.setGroup(group);
		// Valeurs possibles
		String comments = null;
		HyperPath hyperPath = null;
		Date dateCreation = RvUtilDate.getCurDateTime(), dateModified = dateCreation;
		Matrices.Mat4f mtx = nodeOBS.getTransformationMatrix(), mtxAbsolute;
		// Always true for DATAL. Each node's matrix is replaced by parent times local before its
		// children are visited, so a child composes with the already absolute parent matrix. The
		// top-down order depends on this.
		if (getRelativityImport())
		{
			// Compose la matrice du parent avec la matrice locale du noeud
			RvTransformableOBS nodeParent = (RvTransformableOBS) nodeOBS.parent();
			mtxAbsolute = RvMatrixTransformation
					.prod(new Matrices.Mat4f[]
					{ nodeParent == null ? null : nodeParent.getTransformationMatrix(), mtx });
			// This overwrites the node's local matrix. Leaves read it later through
			// getTransformationMatrix in createChild.
			nodeOBS.setTransformationMatrix(mtxAbsolute);
		}
		else
			mtxAbsolute = mtx;
		String metadata = null;
		// If the matrix is null, metadata stays null and is still passed to addFromString.
		if (mtxAbsolute != null)
			metadata = "MATRIX::" + RvMatrixTransformation.toString(mtxAbsolute);
		// The null checks never trigger here, because both dates are set just above.
		group.setDateCreation(dateCreation == null ? RvUtilDate.getCurDateTime() : dateCreation);
		group.setDateLastModified_DUM(dateModified == null ? RvUtilDate.getCurDateTime() : dateModified);
		if (comments != null)
			group.setComments(comments, false);
		if (hyperPath != null)
			group.setHyperlink(hyperPath, false);
		// On ajoute dans les MetaDatas qui seront analysables si besoin
		group.getMetadataSet().addFromString(metadata);
		RvGroupStructureNode nodeStruct = RvGroupStructureNode.createGroupStructure(nodeStructParent,
				getImporter().getAddToDE(), getImporter().getStoreInDB(), getImporter().getProject(), group);
		// On positionne son respecteur
		nodeOBS.setGroupStructure(nodeStruct);

		return nodeStruct;
	}
}
