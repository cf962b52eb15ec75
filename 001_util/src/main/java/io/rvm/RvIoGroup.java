/*
 * Serves as the base for importers that turn a file into a tree of item groups, holding the import
 * operation whose file, project, app state and notifier the getters forward to. Subclasses
 * implement loadGroup, filling the primitive counters and calling showStats; createProgressBar
 * must run before m_progressWatcher is handed to a loader. The static helpers mirror an OBS tree
 * depth-first into groups and structure nodes, recording each pair in a mapping manager. addOBS
 * relies on such a mapping to attach every OBS node's items to its group, then logs per-type
 * statistics.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.RvLoader;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;

import rv3D.NotNull;

import settings.RvColorSettings;

import tasks.RvTask;

import util.RvTranslation;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Classe mere des classes d'importation de groupes depuis des fichiers.
 */
public abstract class RvIoGroup
{
	/**
	 * When true, addOBS sends every item to the root group and its structure node instead of the
	 * group mapped to the item's OBS node.
	 */
	protected static boolean DEBUG_SINGLE_GROUP = false;

	/**
	 * Set only by the constructor; every getter below that reaches the project, file or notifier
	 * goes through it.
	 */
	@NotNull
	protected RvImportOperation m_importer;

	public RvProject getProject()
	{
		return getImporter().getProject();
	}

	public RvAppState getAppState()
	{
		return getImporter().getAppState();
	}

	@NotNull
	public RvImportOperation getImporter()
	{
		return m_importer;
	}

	/**
	 * The skipped count is part of the total, so showStats reports total minus skipped as
	 * successes: 10 prims with 3 skipped gives 10, 7 and 3.
	 */
	protected int m_iPrims = 0; // Gestion du nombre de prim importée
	protected int m_iPrimsSkipped = 0;
	// mode verbose affichage debug
	public boolean isVerbose = false;
	public boolean keepFullPaths = false;

	protected RvColorSettings m_ColorSettings = null;

	public void setColorSetting(RvColorSettings param)
	{
		m_ColorSettings = param;
	}

	public File getFileName()
	{
		return getImporter().getFile();
	}

	// sortie compteurs
	public int getNbPrim()
	{
		return m_iPrims;
	}

	public int getNbPrimNonInst()
	{
		return m_iPrimsSkipped;
	}

	public RvMessageManager getMessageManager()
	{
		return getImporter().getMessageMgr();
	}

	public IRvNotifProgress getNotif()
	{
		return getImporter().getNotif();
	}

	/**
	 * Subclasses return true to make node matrices compose with their parent's matrix instead of
	 * being used as stored.
	 */
	public boolean getRelativityImport()
	{
		return false;
	}

	/**
	 * Without a task on the operation the watcher stays EMPTY_WATCHER, so loaders can report
	 * progress unconditionally.
	 */
	protected void createProgressBar(RvImportOperation parameters)
	{
		final RvTask progressBar = parameters.getTask();
		if (progressBar != null)
		{
			BiConsumer<Long, Long> watcher = (done, total) ->
			{
				// The float product comes before the division so small ratios are not truncated to
				// zero: done 250 of total 1000 gives 25.
				final int progress = (int) (100.0F * done.longValue() / total.longValue());
				progressBar.getNotif().setPercent(progress);
			};
			setProgressWatcher(watcher);
		}
	}

	/**
	 * A null watcher is replaced by EMPTY_WATCHER so the field is never null when a loader calls
	 * it.
	 */
	void setProgressWatcher(BiConsumer<Long, Long> watcher)
	{
		if (watcher != null)
			m_progressWatcher = watcher;
		else
			m_progressWatcher = RvLoader.EMPTY_WATCHER;
	}

	protected BiConsumer<Long, Long> m_progressWatcher = RvLoader.EMPTY_WATCHER;

	protected void showStats()
	{
		logMessage(RvMessageManager.KEY_STATISTIQUES,
				new RvTranslation("RvIoGroup.ttc.msgtotalprim").toString() + m_iPrims);
		logMessage(RvMessageManager.KEY_STATISTIQUES,
				new RvTranslation("RvIoGroup.ttc.msgtotalprimOK").toString() + (m_iPrims - m_iPrimsSkipped));
		logMessage(RvMessageManager.KEY_STATISTIQUES,
				new RvTranslation("RvIoGroup.ttc.msgtotalprimNOK").toString() + m_iPrimsSkipped);
	}

	/**
	 * Constructeur standard
	 */
	public RvIoGroup(RvImportOperation importer)
	{
		m_importer = importer;
	}

	/**
	 * Each group takes the node's UNIQUE ID configuration item as its forced id, which must be
	 * present as an Integer, and its COLOR item when one exists; the group is registered under
	 * that id.
	 */
	protected static RvDEItemGroup obsToGroups(RvBaseOBS obs, RvDEItemGroup fatherGroup, RvMessageManager messMgr,
			RvConfigurationManager groupObsMappingMgr)
	{
		if (null == obs)
			return null;
		final int thiGroupId = (Integer) obs.dataManager().getConfigurationItem("UNIQUE ID");
		final RvDEItemGroup thisGroup = new RvDEItemGroup(null);
		thisGroup.setName(obs.id(), false);
		thisGroup.setIdForced_DUM(thiGroupId);

		final Color col = (Color) obs.dataManager().getConfigurationItem("COLOR");
		if (col != null)
			thisGroup.setColor_DUM(col);

		// The top call passes no father, so the returned group is the detached root of the
		// mirrored tree.
		if (fatherGroup != null)// on ne traite pas l'élément root
			fatherGroup.addChild(thisGroup);
		groupObsMappingMgr.setConfigurationItem(obs.dataManager().getConfigurationItem("UNIQUE ID"), thisGroup);
		// Leaves may report null children, so the recursion stops there.
		if (obs.children() != null)
			for (final RvBaseOBS child : obs.children())
				obsToGroups(child, thisGroup, messMgr, groupObsMappingMgr); // recursive child exploration with father information to associate father group.

		return thisGroup;
	}

	/// Converti un OBS en GroupsStructureNode (structure arborescente).
	protected static RvGroupStructureNode convertObsToGroupStructureNode(RvBaseOBS obs, RvGroupStructure structure,
			RvGroupStructureNode fatherGroupNode, Color col, RvMessageManager messMgr,
			RvConfigurationManager groupObsMappingMgr, int[] maxIdGroup, int groupIdIncr)
	{
		if (obs == null)
			return null;
		// Création d'un group item
		final RvDEItemGroup thisGroup = new RvDEItemGroup(null);
		thisGroup.setName(obs.id(), false);
		// l'id du groupe est le dernier id attribue augmente de l'increment
		final int thiGroupId = maxIdGroup[0] + groupIdIncr;
		thisGroup.setIdForced_DUM(thiGroupId);
		maxIdGroup[0] = thiGroupId;

		// The same colour is passed down unchanged, so it applies to the whole subtree.
		if (col != null)
			thisGroup.setColor_DUM(col);
		else
			// sinon couleur par defaut
			thisGroup.setColor_DUM(RvColorSettings.DEFAULTCOLOR);
		final int creatorId = 0;
		final Date dateCreation = new Date();
		thisGroup.setCreatorId(creatorId);
		thisGroup.setDateCreation(dateCreation);
		// SANS notifier :
		thisGroup.setDateModified(dateCreation, false);

		// Groups and structure nodes are linked in parallel, so both trees keep the same shape.
		if (fatherGroupNode != null)// on ne traite pas l'élément root
			fatherGroupNode.getItemGroup().addChild(thisGroup);

		// Noeud de la structure de navigation associe a ce groupe
		final RvGroupStructureNode gsNode = new RvGroupStructureNode(structure);
		gsNode.setGroup(thisGroup);
		if (fatherGroupNode != null)// on ne traite pas l'élément root
			fatherGroupNode.addChild(gsNode);
		// pour retrouver plus tard le groupe et le noeud associes a l'OBS
		groupObsMappingMgr.setConfigurationItem(obs, thisGroup, gsNode);

		if (obs.children() != null)
			for (final RvBaseOBS child : obs.children())
				convertObsToGroupStructureNode(child, structure, gsNode, col, messMgr, groupObsMappingMgr, maxIdGroup,
						groupIdIncr); // recursive child exploration with father
										// information to associate father
										// group.

		return gsNode;
	}

	///
	/// Create group structure.
	///
	public static RvGroupStructure createGroupStructure(RvBaseOBS obs, Color col, RvMessageManager messMgr,
			RvConfigurationManager groupObsMappingMgr, int[] maxIdGroup, int groupIdIncr)
	{
		// A null OBS yields null rather than an empty structure.
		final RvGroupStructure structure = new RvGroupStructure(false, null);
		if (null == obs)
			return null;
		// The OBS root is placed under the structure's own root node, not as that node.
		convertObsToGroupStructureNode(obs, structure, structure.root(), col, messMgr, groupObsMappingMgr, maxIdGroup, groupIdIncr);
		return structure;
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * @param root
	 *            le groupe racine à partir duquel les primitives seront recherchées
	 * @param outputDir
	 *            le dossier de sortie
	 */
	public static void writeObjs(RvDEItemGroup root, String outputDir) throws IOException
	{
		Rvlog.logger.info("writing objs");
		RvIoBinaryRV3D.writeObjectsTxtFile(root, new File(outputDir));
	}

	/**
	 * Does nothing when no console is attached, so it never blocks in that case.
	 */
	public static void waitForEnter()
	{
		final Console c = System.console();
		if (c != null)
		{
			c.format("appuyez sur ENTREE.\n");
			c.readLine();
		}
	}

	// ////////////////////////////////////////////////////////////
	// Spécifiques SOLID
	// ////////////////////////////////////////////////////////////
	public RvDEItemGroup addOBS(RvAppState appState, RvBaseOBS theCompleteOBS, RvGroupStructureNode nodeStructRoot,
			Color col, boolean bAddToDE, boolean bStoreInDB, @NotNull IRvNotifProgress notif, int[] nbPrimPerType,
			boolean bFireEventGroupAdded, RvElementStatusFlag statusFlag)
	{
		Rvlog.logger.debug("Adding groups");

		// Generation de la structure de groupe préalable.
		final RvConfigurationManager groupObsMappingMgr = new RvConfigurationManager();

		// obtention de l'unique projet relié
		final IRvProject project = RvProjectManager.getRelatedProject(nodeStructRoot);

		// This call fills groupObsMappingMgr, which the walk below reads, so it must come first.
		final RvDEItemGroup groupRoot = RvLoaderBinaryRV3D.prepareEmptyGroup(null, theCompleteOBS, appState, nodeStructRoot, col, bAddToDE,
				bStoreInDB, notif, groupObsMappingMgr);

		if (bAddToDE)
			Rvlog.logger.debug("Adding items to DE");
		else
			Rvlog.logger.debug("Adding items to group");

		// Créer les référence items
		RvConfigurationManager newItemsMgr = new RvConfigurationManager();
		// An AtomicInteger is used because the lambda cannot assign a local int.
		final AtomicInteger counter = new AtomicInteger(0);
		theCompleteOBS.walk(obs ->
		{
			final List<RvDEItem> items = obs.getItems();
			if (items == null)
				return;

			final RvDEItemGroup group;
			final RvGroupStructureNode gsNode;
			if (!DEBUG_SINGLE_GROUP)
			{
				// The group and its structure node come from the same mapping entry, keyed by the
				// OBS node.
				group = (RvDEItemGroup) groupObsMappingMgr.getConfigurationItem(obs);
				gsNode = (RvGroupStructureNode) groupObsMappingMgr.getConfigurationItemArguments(obs);
			}
			else
			{
				group = groupRoot;
				gsNode = group.getGroupStructureNode();
			}

			for (RvDEItem item : items)
			{
				final int nbNewItems = counter.incrementAndGet();

				// Items go through the project's DE only when requested and available; otherwise
				// they are linked directly to the group.
				if (bAddToDE && project != null && project.getDE() != null)// Use DE pour l'application
					project.getDE().processAddItem(item, gsNode, statusFlag, bStoreInDB, -1, null);
				else
					group.linkItemToGroup_DUM(item);

				// Counts items per class id, starting from 0 for a class not seen yet.
				newItemsMgr.setConfigurationItem(item.classId(),
						newItemsMgr.getInt(item.classId(), 0/*default*/) + 1/*increment*/);

				// Logs every 5000th item to show progress on large imports.
				if (nbNewItems % 5000 == 0)
					Rvlog.logger.debug(nbNewItems + " items already created");
			}

		});
		// Index 0 holds the total read; higher indices are per-type counts, logged only when
		// nonzero.
		if (nbPrimPerType != null)
		{
			logMessage(RvMessageManager.KEY_STATISTIQUES,
					new RvTranslation("RvIoGroup.ttc.msgtotalprimread") + " = " + nbPrimPerType[0]);
			for (int j = 1; j < nbPrimPerType.length; j++)
				if (nbPrimPerType[j] > 0)
					logMessage(RvMessageManager.KEY_STATISTIQUES,
							new RvTranslation("RvIoGroup.ttc.msgtotalprimread") + " (" + j + ") = " + nbPrimPerType[j]);
		}
		logMessage(RvMessageManager.KEY_STATISTIQUES,
				new RvTranslation("RvIoGroup.ttc.msgitems") + " = " + counter.get());
		// Each entry maps a class id to the count built in the walk above.
		Set<Map.Entry<Object, Object>> set = newItemsMgr.getiterableSet();
		for (Map.Entry<Object, Object> entry : set)
		{
			int itemClassId = (Integer) entry.getKey();
			int nbItemsOfThatType = (Integer) entry.getValue();
			logMessage(RvMessageManager.KEY_STATISTIQUES,
					new RvTranslation("RvIoGroup.ttc.msgitems") + " (" + RvDEItem.getTranslatedNameForID(itemClassId) + ") = " + nbItemsOfThatType);
		}

		return groupRoot;
	}

	/**
	 * Creation d'un groupe depuis un fichier.
	 */
	public abstract RvDEItemGroup loadGroup();

	/**
	 * All statistics lines reach the user through the operation's notifier.
	 */
	public void logMessage(String sKey, String sMess)
	{
		getNotif().addMessage(sKey, sMess);
	}

}
