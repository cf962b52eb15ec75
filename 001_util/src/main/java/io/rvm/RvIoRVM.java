/*
 * Reads an RVM geometry file into a tree of nodes, merges attributes from an ATT file with the
 * same base name when one exists, post-processes the tree and turns it into item groups. loadRVM
 * builds the reader and calls loadGroup, which gets the merged tree from loadMergedOBS, optionally
 * shortens child ids, and hands the tree to addOBS and ImportFinalizer. loadMergedOBS calls
 * loadOBS, temporarily points the shared importer at the ATT file, finds the matching ATT node by
 * breadth-first search and merges it recursively. Every successful path through loadMergedOBS ends
 * in postProcessAllNodes, which fills the primitive counters that loadRVM then reports to the
 * importer.
 */
package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.ImportFinalizer;
import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.util.RvUtilFormat;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import notifications.NotificationsUtil;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import util.RvDebug;
import util.RvTranslation;
import util.components.parsing.ParserRules;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;

public class RvIoRVM extends RvIoGroup {

	/**
	 * Id of a world node in the ATT tree; pullUpWorld steps past a first child that carries it.
	 */
	private static final String WORLD_ID = "/*";

	public RvIoRVM(RvImportOperation importer) {
		super(importer);
	}

	@Override
	public void setColorSetting(RvColorSettings settings) {
		// loadOBS passes these settings to the loader only when they are non-null.
		m_ColorSettings = settings;
	}

	// for progress monitoring
	private BiConsumer<Long, Long> m_progressWatcher = RvLoader.EMPTY_WATCHER;
	private long m_linesToRead;
	@SuppressWarnings("unused")
	private long m_totalWork;

	/**
	 * Reports the loaded primitive count and the non-instantiated count to the importer, even when
	 * loadGroup returned null.
	 */
	public static RvDEItemGroup loadRVM(RvImportOperation importer) {
		RvIoRVM ioRVM = new RvIoRVM(importer);
		RvDEItemGroup ret = ioRVM.loadGroup();
		importer.reportOkAndMissCounts(ioRVM.getNbPrim(), ioRVM.getNbPrimNonInst());
		return ret;
	}

	@Override
	public RvDEItemGroup loadGroup() {

		// RESET ALL FLAGS
		String sVal = ParserRules.getGlobal(ParserRules.FlagKeys.PULL_UP_ONLY_CHILD.name());
		// Only the exact, case-sensitive string "TRUE" turns the flag on; a null setting or "true"
		// leaves it false.
		RvLoaderRVM.SETTING_PULL_UP_ONLY_CHILD = "TRUE".equals(sVal);

		// LOAD ALL THE OBS
		RvLoaderRVM loader = loadMergedOBS();
		if (loader == null)
			return null;
		RvBaseOBS nodeRootOBS = loader.getRootNode();
		if (nodeRootOBS == null)
			return null;

		// On ne peut pas utiliser directement la hiérarchie, mais on va pouvoir
		// récupérer le filepath contenu dans id !!!
		if (keepFullPaths)
			nodeRootOBS.fixatePath(true);

		// If every root child id contains '/' and all prefixes before the last '/' are equal
		// ignoring case, the root takes the first child's prefix as its id and each child drops
		// that prefix plus the slash. Example: "a/b/x" and "a/b/y" give root "a/b" and children
		// "x", "y". A child without '/' or with another prefix leaves every id unchanged.
		if (RvLoaderRVM.s_bEnableNameRelativize) {
			Rvlog.logger.debug("Rationalizing names");
			if (nodeRootOBS.children() != null) {
				boolean bSamePath = true;
				String commonPath = null, path;
				for (RvBaseOBS child : nodeRootOBS.children()) {
					if (!child.id().contains("/")) {
						bSamePath = false;
						break;
					}
					path = child.id().substring(0, child.id().lastIndexOf("/"));

					if (commonPath == null)
						commonPath = path;
					else if (!commonPath.equalsIgnoreCase(path)) {
						bSamePath = false;
						break;
					}
				}
				// commonPath stays null only when the root has an empty child list.
				if (bSamePath && commonPath != null) {
					nodeRootOBS.setId(commonPath);

					for (RvBaseOBS child : nodeRootOBS.children()) {
						child.setId(child.id().substring(commonPath.length() + 1));
					}
				}
			}
		}

		RvImportOperation parameters = getImporter();
		boolean bAddToDE = parameters.getAddToDE();
		boolean bStoreInDB = parameters.getStoreInDB();
		boolean bFireEventGroupAdded = parameters.getFireEventGroupAdded();
		RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();
		// addOBS builds the groups under the father group node, using the importer's color and
		// flags and the per-type primitive counts gathered by the loader.
		RvDEItemGroup highestLevelGroup = addOBS(getImporter().getAppState(), nodeRootOBS, fatherGroupNode, parameters.getColor(), bAddToDE, bStoreInDB,
				getImporter().getNotif(), loader.nbPrimPerType, bFireEventGroupAdded, parameters.getElementStatusFlagClone());
		boolean bAssembleLeafNodes = parameters.getFileFormat().isCompactLeafNode();
		// Formats with compact leaf nodes assemble each group that has no child group.
		if (bAssembleLeafNodes) {
			highestLevelGroup.forAllGroupsRecursiveIncludingMe(group -> {
				if (!group.hasChildren())
					group.assemble(false);
			});
		}

		ImportFinalizer importParams = new ImportFinalizer(highestLevelGroup, getFileName(), GroupFileFormat.RVM, bAddToDE, bStoreInDB, true,
				parameters.getWriteTransientData(),

				parameters.getBOneSingleGroup(), fatherGroupNode,

				null, parameters.getReadOnly(), bFireEventGroupAdded, null, true, null, null, parameters.getRelatedTransientData());
		importParams.finalizeImportAttributes();

		return highestLevelGroup;
	}

	/**
	 * Returns null when the RVM file fails to load or its root has no children; otherwise returns
	 * the loader whose tree has been post-processed, with ATT attributes merged where a matching
	 * node was found.
	 */
	public RvLoaderRVM loadMergedOBS() {

		RvLoaderRVM loaderRVM = loadOBS();
		if (loaderRVM == null)
			return null;
		RvBaseOBS nodeRootRVM = loaderRVM.getRootNode();
		if (nodeRootRVM == null || RvUtil.isNullOrEmpty(nodeRootRVM.children()))
			return null;

		// ON FAIT TRAVAILLER NOS COUSINS
		boolean hasSiblings = nodeRootRVM.children().size() > 1;
		// With a single top-level child, that child is the node matched by id against the ATT
		// tree; with several, the root itself is matched.
		RvBaseOBS nodeMainRVM = hasSiblings ? nodeRootRVM : nodeRootRVM.children().get(0);

		File fileAtt = getAttFile();
		if (fileAtt.exists()) {
			logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgAttFile") + fileAtt.toString());

			if (RvRuleManager.getCurrent().getCustomRulesFile() != null) {
				logMessage(NotificationsUtil.MessType.INFO.getKey(),
						RvTranslation.getString("RvIoGroup.ttc.msgRuleFile") + RvRuleManager.getCurrent().getCustomRulesFile());
			} else {
				logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgRuleFileMissing"));
			}

			File fileRVM = getImporter().getFile();

			// The importer file is swapped to the ATT file so that RvIoAtt reads it. The RVM file
			// is put back on every path out of this block. The early return after an unreadable ATT
			// file or a missing ATT root also restores the RVM file and runs postProcessAllNodes first.
			getImporter().setFile(fileAtt);
			RvIoAtt ioAtt = new RvIoAtt(getImporter());

			RvLoaderAtt loaderAtt = ioAtt.loadOBS();
			if (loaderAtt == null || loaderAtt.getRootNode() == null) {
				// TRAITER ICI LE CAS DE LA RACINE
				logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgRuleRootATT"));
				getImporter().setFile(fileRVM);
				postProcessAllNodes(loaderRVM);
				return loaderRVM;
			}
			RvBaseOBS nodeRootATT = loaderAtt.getRootNode();
			String sRootIdRVM = nodeMainRVM.id();
			// The match is an exact, case-sensitive comparison of ids.
			Predicate<RvBaseOBS> toTest = node -> node != null && sRootIdRVM.equals(node.id());

			// An ATT node with that id which is not found only produces a message; the RVM tree is
			// still post-processed without ATT attributes.
			RvBaseOBS nodeMainATT = bfsTree(nodeRootATT, toTest);

			if (nodeMainATT == null) {
				logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgFailBFS", sRootIdRVM));
			} else {
				// The RVM root id is passed so a world node can be renamed to it and pass merge's
				// id check.
				nodeMainATT = pullUpWorld(sRootIdRVM, nodeMainATT);
				merge(nodeMainRVM, nodeMainATT);
			}

			getImporter().setFile(fileRVM);
		} else {
			logMessage(NotificationsUtil.MessType.INFO.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgAttFileMissing"));
		}

		// CONVERGING ON POST PROCESSING EVERYTHING !!!

		postProcessAllNodes(loaderRVM);
		return loaderRVM;
	}

	/**
	 * When the first child of the ATT node has the world id, it is renamed to the RVM root id with
	 * a warning and returned in place of its parent; otherwise the node is returned unchanged.
	 */
	private RvBaseOBS pullUpWorld(@NotNull String sRootIdRVM, @NotNull RvBaseOBS nodeMainATT) {
		RvBaseOBS child = nodeMainATT.getChild(0);
		if (child != null && WORLD_ID.equals(child.id())) {
			logMessage(NotificationsUtil.MessType.WARN.getKey(), RvTranslation.getString("RvIoGroup.ttc.msgWarnRootAtt"));
			child.setId(sRootIdRVM);
			nodeMainATT = child;
		}
		return nodeMainATT;
	}

	@Nullable
	public static RvBaseOBS bfsTree(RvBaseOBS nodeRoot, Predicate<RvBaseOBS> predicate) {
		Deque<RvBaseOBS> queue = new ArrayDeque<>();
		queue.add(nodeRoot);
		while (!queue.isEmpty()) {
			RvBaseOBS node = queue.pollFirst();
			if (predicate.test(node)) {
				return node;
			}
			for (RvBaseOBS child : node.children()) {
				queue.addLast(child);
			}
		}
		return null;
	}

	/**
	 * Builds a loader tied to the project found from the father group node and the progress
	 * watcher, then reads the file. Any exception during reading is logged and turns into a null
	 * result.
	 */
	public RvLoaderRVM loadOBS() {

		RvImportOperation parameters = getImporter();
		createProgressBar(parameters);

		// Recuperer le projet !!!

		RvProject project = RvProjectManager.getRelatedProject(parameters.getFatherGroupNode(), RvProject.class);
		RvLoaderRVM loader = new RvLoaderRVM(getImporter().getAppState(), project, parameters.getBOneSingleGroup(), true, true, parameters.getNotif());

		if (m_ColorSettings != null) {
			loader.setColorSettings(m_ColorSettings);
		}
		// The primitive types to import come from an application-wide static list.
		loader.primitiveTypesToImport = RvAppState.DEBUG_primitive_list_RVM;

		loader.setMatUserToProjMotor(parameters.getUserMatrixMotor());

		loader.setProgressWatcher(m_progressWatcher);

		try {
			loader.load(this.getFileName());

		} catch (Exception e) {
			Rvlog.logger.error("Error trying to load " + this.getFileName());
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}

		return loader;
	}

	private boolean postProcessAllNodes(RvLoaderRVM loader) {

		ExecutorService executor = Executors.newSingleThreadExecutor();

		RvBaseOBS nodeRoot = loader.getRootNode();
		// Post-processing runs on the single-thread executor and is awaited below through the
		// returned future.
		Future<Boolean> bRes = loader.postProcess(nodeRoot, executor);

		updateFinalResults(loader);// AVANT, de peur que postProcesser ecrase nos infos DEBUG
		try {
			// Any interruption, execution failure or timeout is logged and reported and yields
			// false; an interruption also sets the thread's interrupt flag again.
			return bRes.get(10, TimeUnit.DAYS).booleanValue(); // DOIT ÊTRE TERMINÉ À CETTE HEURE
		} catch (InterruptedException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			logMessage(NotificationsUtil.MessType.ERROR.getKey(), "Interruption du chargement du fichier !");
			Thread.currentThread().interrupt();
		} catch (ExecutionException | TimeoutException e) {
			Rvlog.logger.error("Error loading RVM file : " + m_importer.getFile().getPath());
			Rvlog.logger.error(Rvlog.toString(e));
			logMessage(NotificationsUtil.MessType.ERROR.getKey(), "Erreur lors du chargement du fichier !");
		}
		return false;
	}

	/**
	 * Copies the loader's primitive and skipped counts into the inherited counters before showing
	 * the statistics.
	 */
	private void updateFinalResults(RvLoaderRVM loader) {
		m_iPrims = loader.getNbPrim();
		m_iPrimsSkipped = loader.getNbPrimNonInst();
		showStats();
	}

	// ------------------------------------------------------------------------
	// OBS/DEIELEMENTS MERGING
	// ------------------------------------------------------------------------

	public static List<RvBaseOBS> cloneChildren(RvBaseOBS nodeOBS) {
		// Returns a new list, empty when the node's children are null or empty, so callers can
		// change it without touching the node's own child list.
		List<RvBaseOBS> vNodesChildren;
		if (RvUtil.isNullOrEmpty(nodeOBS.children()))
			vNodesChildren = new ArrayList<>();
		else
			vNodesChildren = new ArrayList<>(nodeOBS.children());
		return vNodesChildren;
	}

	/**
	 * Returns false only when the ids differ. Otherwise the ATT text attributes are added to the
	 * RVM node, even when it already has some, and children are paired recursively by id, with
	 * unmatched counts reported as errors.
	 */
	public boolean merge(@NotNull RvBaseOBS nodeRVM, @NotNull RvBaseOBS nodeATT) {

		if (!nodeRVM.id().equals(nodeATT.id()))
			return false;

		// On ajoute les informations un niveau plus haut
		Rvlog.logger.debug("Found matching pair:\n\tRVM: " + nodeRVM.printPath() + "\n\tATT: " + nodeATT.printPath());

		if (!nodeRVM.getTextAttributes().isEmpty()) {
			Rvlog.logger.debug("Trying to overwrite non-empty RVM metadata! " + nodeRVM.printPath());
		}

		nodeRVM.addTextAttributes(nodeATT.getTextAttributes());

		// ON FAIT TRAVAILLER NOS ENFANTS

		if (nodeRVM.children() == null || nodeATT.children() == null) {
			// When either side has no child list, only the node's own attributes are merged.
			return true;
		}

		int iTotalATT = nodeATT.children() == null ? 0 : nodeATT.children().size();
		int iTotalRVM = nodeRVM.children() == null ? 0 : nodeRVM.children().size();

		int iRemainingATT = iTotalATT;
		int iRemainingRVM = iTotalRVM;

		// Each RVM child stops at the first ATT child it merges with. The counters drop once per
		// RVM match, so two RVM children "P" against a single ATT child "P" take iRemainingATT
		// from 1 to -1.
		for (int i = 0; i < iTotalRVM; i++) {
			for (int j = 0; j < iTotalATT; j++) {
				if (merge(nodeRVM.children().get(i), nodeATT.children().get(j))) {
					iRemainingATT--;
					iRemainingRVM--;
					break;
				}
			}
		}

		// Primitives accrochées au noeud RVM : c'est ATT>RVM (et pas l'inverse)
		// qu'il faut detecter
		if (iRemainingATT > 0 && !RvUtil.isNullOrEmpty(nodeRVM.getPrimitives())) {

			// Attention le premier enfant est soit une primitive
			// soit un groupe! Il faut les traiter différemment
			List<RvPrimitive> vPrims = new ArrayList<>(nodeRVM.getPrimitives());
			// ATT children left over may stand for primitives attached to the RVM node; each
			// primitive whose name equals an ATT child id lowers both counters. Example: RVM child
			// group "G" plus primitive "BOX 1" against ATT children "G" and "BOX 1" leaves
			// iRemainingATT at 0.
			int iRemainingPrims = nodeRVM.getPrimitives() == null ? 0 : nodeRVM.getPrimitives().size();

			for (int i = 0; i < vPrims.size(); i++) {
				// on regarde si ça existe dans ATT ou pas
				for (int j = 0; j < nodeATT.children().size(); j++) {
					if (vPrims.get(i).getName().equals(nodeATT.children().get(j).id())) {

						Rvlog.logger.debug("Found matching primitive:\n\t" + nodeRVM.printPath() + "|" + vPrims.get(i).getName() + "\n\t"
								+ nodeATT.children().get(j).printPath());

						iRemainingPrims--;
						iRemainingATT--;
						break;
					}
				}
			}

			// Primitives without an ATT entry are reported as missing.
			if (iRemainingPrims > 0) {
				logMessage(NotificationsUtil.MessType.ERROR.getKey(),
						"RVM-ATT : " + nodeRVM.printPath() + " manque " + iRemainingPrims + " primitive(s) RVM");
			}
		}

		// ---------------------------------------------
		// every node MUST HAVE been intercepted correctly
		if (iRemainingRVM > 0) {
			// RVM children that found no ATT partner.
			logMessage(NotificationsUtil.MessType.ERROR.getKey(),
					"RVM-ATT : " + nodeRVM.printPath() + " manque " + iRemainingRVM + " occurrence(s) ATT.");
		}

		// ATT children left over after group and primitive matching.
		if (iRemainingATT > 0) {
			logMessage(NotificationsUtil.MessType.ERROR.getKey(),
					"RVM-ATT : " + nodeATT.printPath() + " manque " + iRemainingATT + " occurrence(s) RVM.");
		}

		// A success message is logged only in a development environment, when there was at least
		// one child and every counter reached zero.
		if (RvDebug.isDevelopmentEnvironment() && (iTotalATT > 0 || iTotalRVM > 0) && (iRemainingATT + iRemainingRVM) == 0) {
			logMessage("SUCCESS", "Merged " + nodeRVM.printPath() + " : " + iTotalATT + "+" + iTotalRVM + " ATT+RVM occurrence(s).");
		}

		return true;
	}

	private File getAttFile() {
		File fileRVM = getImporter().getFile();
		// The ATT file sits in the RVM file's directory and has the same base name, so "plant.rvm"
		// pairs with "plant" followed by the ATT extension.
		return new File(fileRVM.getParentFile(), FilenameUtils.getBaseName(fileRVM.getName()) + RvUtilFormat.EXT_ATT.getDotExt());
	}

}
