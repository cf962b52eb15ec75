package beltatra;
import algo.detection.RvAlgoCylinderDetection;

import app.appstate.RvAppState;
import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.NullNotification;
import notifications.RvNotificationsManager;
import object.obj3d.volumes.RvMeshItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import org.jogamp.vecmath.AxisAngle4d;
import planning.RvMy4DModule;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;

import gallerix.epr2.FerraillageModule;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import system.MySurveyConfiguration;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Vectors;

import ui.edition.RvManipulator;
import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

import lorranix.RegionContainer;

/**
 * Context-menu entries for groups in the structure tree; this part builds the proof-of-concept
 * submenu.
 */
public class ContextualMenuManager extends RvContextualMenuManager {
	@Nullable
	private IRvMenuItem createPOCMenuEntries(RvGroupStructureNode gsnode) {
		if(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return null;
		}
		if(gsnode == null)
			return null;
		RvDEItemGroup group = gsnode.getItemGroup();
		if(group == null) {
			return null;
		}
		RvProject project = group.getRelatedProject();
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
		RvAppState appState = getAppState();

		List<IRvMenuItem> subMenuItems = new ArrayList<>();
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.containsLockedElements()) {
			String itemText = "ContextualMenuManager.ttc.merge";
			boolean bOneSingleGroup = true;
			Runnable r = () -> {
				RvFunctionPOC.createFusionMesh(group, null, bOneSingleGroup, false);
			};
			RvMenuItem menuitem = new RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		if (group != current_root_group_MY_OBJECTS) {
			String itemText = "PreparationVR";
			Runnable r = () -> {
				group.preparationVR(appState);
			};
			RvMenuItem menuitem = new RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			String itemText = "Convertir en primitives";
			Runnable r = () -> {
				group.convertToPrimitivesWhenPossible();
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");
			Runnable r = () -> {

				RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance, RvDeviationAnalysisConfig.deviationLimit);
				if (task != null) {
					task.execute();
				}
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText = new RvTranslation("Simplifier le groupe");
			Runnable r = () -> {
				List<RvDEItemGroup> groupsToRemove = new ArrayList<>();
				Map<RvDEItem, RvDEItemGroup> mapNewParents = new HashMap<>();
				Map<RvDEItem, String> mapNewNames = new HashMap<>();
				// Finds, for each item, the highest chain of single-child wrapper groups above it
				// that can be collapsed. An item is skipped when it sits directly in the selected
				// group, when its container has child groups, or when the container holds more
				// than one item.
				group.forAllItemsRecursive(item -> {
					RvDEItemGroup groupContainer = item.getGroup();
					if(groupContainer == group || groupContainer.nbChildren() > 0 || groupContainer.nbRelatedItems() > 1)
						return;

					RvDEItemGroup highestLevelDeletableGroup = groupContainer;
					boolean bDone = false;
					while(bDone == false) {
						// Climbs while each parent has exactly one child and is not the selected
						// group. Example: group > A > B > item, with A holding only B, collapses
						// A; the item moves under group and takes the name "A".
						RvDEItemGroup parentGroup = highestLevelDeletableGroup.getParent();
						// The selected group is always reached before the loop leaves it, because
						// every item here lies below that group; this is what ends the climb.
						if(parentGroup.nbChildren() != 1 || parentGroup == group)
						{
							bDone = true;
							break;
						}

						highestLevelDeletableGroup = parentGroup;
					}

					// Everything is first collected in maps and applied afterwards, so the tree is
					// not changed while forAllItemsRecursive is still walking it.
					mapNewParents.put(item, highestLevelDeletableGroup.getParent());
					mapNewNames.put(item, highestLevelDeletableGroup.name());
					groupsToRemove.add(highestLevelDeletableGroup);
				});

				Rvlog.logger.debug("going to rename " + mapNewNames.size());
				// Renaming comes before moving and deleting, so each item takes the name of the
				// wrapper group while that group still exists.
				for(Map.Entry<RvDEItem, String> entry: mapNewNames.entrySet()) {
					entry.getKey().name(entry.getValue(), true);
				}

				Rvlog.logger.debug("going to move " + mapNewParents.size() + " items");
				// attention, ici attention à apporeter les modifications de façon "brute" comme pour un move (ajout ds liste puis brute force par id).
				for(Map.Entry<RvDEItem, RvDEItemGroup> entry: mapNewParents.entrySet()) {
					RvDEItemGroup newParent = entry.getValue();
					RvDEItem item = entry.getKey();
					// The parent is changed through the GROUP property by id, not by a direct
					// re-parenting call.
					item.setValue(RvDEItem.ItemProperty.GROUP, newParent.id(), true);
				}

				Rvlog.logger.debug("going to remove " + groupsToRemove.size() + " groups");
				for (RvDEItemGroup grp: groupsToRemove) {
					Rvlog.logger.debug("going to remove " + grp.name());
					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("GROUP NODE", grp.getGroupStructureNode());
					mgr.setConfigurationItem("FORCE DELETION", true);
					// Groups are deleted last, once emptied of the moved items; FORCE DELETION
					// runs them without a confirmation step and NullNotification reports no
					// progress.
					appState.deleteGroupImmediate(mgr, NullNotification.NULL);
				}
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText = new RvTranslation("Clean deviation analysis");
			Runnable r = () -> {
				group.forAllItemsRecursive(item -> {
					item.removeDeviationAnalysisStatus(true);
				});
				// One STRUCTURE_MODIFIED event is fired after all items are cleared, rather than
				// one event per item.
				project.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnode, false, null);
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("BEHAVIOR HOVERED ONLY");
			Runnable r = () -> {
				// The current view flags are saved before hiding the group in all three views, and
				// are restored exactly afterwards. This keeps the per-item behaviour change from
				// redrawing on each item. Name and comment overlays are kept unchanged throughout.
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY");
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		{
			RvTranslation itemText1 = new RvTranslation("BEHAVIOR NOT HOVERABLE");
			Runnable r1 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE");
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);

			RvTranslation itemText2 = new RvTranslation("BEHAVIOR STANDARD");
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					// An empty behaviour type stands for the standard behaviour, as opposed to the
					// two named types above.
					item.setGlobalBehaviorType_DUM("");
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem2 = new RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}

		{
			RvTranslation itemText = new RvTranslation("SWITCH PICKABLE");
			Runnable r = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					// Toggles each item on its own, so items that start out mixed stay mixed, only
					// inverted.
					item.setPickable_DUM(!item.isPickable());
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("MULTI RING DETECTION");
			String resultGroupName = "Ring - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramRing = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			// The helper may return null; then the entry is simply left out of the menu.
			RvMenuItem menuitem = multiPipeDetectionMenuItem(itemText, "noicon.png", group, resultGroupName, paramRing);
			if(menuitem != null) {
				subMenuItems.add(menuitem);
			}
		}
		{
			RvTranslation itemText = new RvTranslation("MULTI CYLINDER DETECTION");
			String resultGroupName1 = "Cylinder - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramCylinder = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToStretch(true)
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			RvMenuItem menuitem = multiPipeDetectionMenuItem(itemText, "noicon.png", group, resultGroupName1, paramCylinder);
			if(menuitem != null) {
				subMenuItems.add(menuitem);
			}
		}
		{
			RvTranslation itemText = new RvTranslation("MULTI PIPE DETECTION");
			String resultGroupName2 = "Pipe - results";
			// Unlike the ring and cylinder entries, pipe detection does not select its result.
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramTube = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToPropagate(true)
					.updateDEOnTheFly(true)
					.verbose(true);
			RvMenuItem menuitem = multiPipeDetectionMenuItem(itemText, "noicon.png", group, resultGroupName2, paramTube);
			if(menuitem != null) {
				subMenuItems.add(menuitem);
			}
		}

		{
			String actionName = "SIMULATE POINT CLOUD";
			RvTranslation itemText = new RvTranslation(actionName);
			Runnable r = () -> {
				// The voxel size is presumably in scene units. The coordinate precision is 0 and
				// greyscale is off.
				double voxelSize = 0.005;
				double coordPrecision = 0;
				boolean bGreyscale = false;
				// The progress bar is looked up when the action runs, not when the menu is built,
				// and is null when there is no current app state.
				RvTask task = new ContextualMenuManagerClosure(this, RvAppState.getCurrent() != null? RvAppState.getCurrent().mainProgressBar() : null, actionName, group, itemText, voxelSize, coordPrecision, bGreyscale);
				task.execute();
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("INSPECT GROUP"); Runnable r = () -> {
				RvMessageManager messageMgr = new RvMessageManager();
				RvMutable.Int nbItemsPointLike = new RvMutable.Int();
				RvMutable.Int nbItemsHugeMesh = new RvMutable.Int();
				RvMutable.Int nbItemsInvalid = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidBoundingBox = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidInfluence = new RvMutable.Int();
				RvMutable.Int nbItemsTinyInfluence = new RvMutable.Int();
				RvMutable.Int nbItems = new RvMutable.Int();

				Consumer<RvDEItem> whatToDoForEachItem = item -> {
					// Each check counts the item on its own, so one item can add to several
					// counters; nbItems is the only total.
					String prefixStr = "id = " + item.id() + ", path =" + item.getPath(true);
					nbItems.increment();
					if(item.isPointLike()) {
						nbItemsPointLike.increment();
					}
					if(item instanceof RvMeshItem) {
						RvMeshItem mesh = (RvMeshItem) item;
						if(mesh.nbPoints3DHR() > RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD) {
							nbItemsHugeMesh.increment();
							messageMgr.logMessage("HUGE MESHES", prefixStr + ", nb vertices = " + mesh.nbPoints3DHR());
						}
					}
					if(!item.isValid()) {
						nbItemsInvalid.increment();
						messageMgr.logMessage("INVALID ITEMS", prefixStr);
					}
					RvBoundingBox bb = item.getBoundingBox();
					if(!RvBoundingBox.isValid(bb)) {
						nbItemsInvalidBoundingBox.increment();
						messageMgr.logMessage("INVALID ITEM BOUNDING BOXES", prefixStr);
					}
					RvBoundingBox influence = item.getBoundingInfluence();
					// An influence counts as invalid when it is not a valid box or when its
					// largest side is under EPSILON_INFLUENCE. The tiny count below only looks at
					// valid boxes under geometryEpsilon, so one box can be in both counts.
					if(!RvBoundingBox.isValid(influence) || influence.lengthMax() < RvAlgoSettings.EPSILON_INFLUENCE) {
						nbItemsInvalidInfluence.increment();
						messageMgr.logMessage("INVALID ITEM INFLUENCES", prefixStr);
					}
					if(RvBoundingBox.isValid(influence) && influence.lengthMax() < RvAlgoSettings.geometryEpsilon) {
						nbItemsTinyInfluence.increment();
						messageMgr.logMessage("TINY ITEM INFLUENCES", prefixStr + ", influence = " + influence.lengthMax());
					}
				};

				group.forAllItemsRecursive(whatToDoForEachItem);

				RvProject mainProject = (RvProject)RvProjectManager.getCurrent().getMainProject();
				RvConfiguration config = MySurveyConfiguration.getcurrent();
				// The report is written to the export folder of the main project, not of the
				// group's project, and the folder is created first if missing.
				File defaultFolderfile = config.get_EXPORTFOLDER_PATH(mainProject).toFile();
				Path exportFolder = defaultFolderfile.toPath();
				RvUtilFile.ensureFolderExists(exportFolder);
				// Without a name the report is written to "noname.log". Groups with the same name
				// overwrite each other's report.
				String groupName = group.name() != null? group.name(): "noname";
				Path exportPath = exportFolder.resolve(groupName + ".log");
				messageMgr.writeAllKeys(exportPath.toString());

				{
					String msg = "Inspection done for group " + groupName;
					msg += "\nnbItems\t\t\t \t\t\t= " + nbItems.get();
					msg += "\nnbItemsPointLike \t\t\t= " + nbItemsPointLike.get();
					msg += "\nnbItemsHugeMesh \t\t\t\t= " + nbItemsHugeMesh.get();
					msg += "\nnbItemsInvalid \t\t\t\t= " + nbItemsInvalid.get();
					msg += "\nnbItemsInvalidBoundingBox \t= " + nbItemsInvalidBoundingBox.get();
					msg += "\nnbItemsInvalidInfluence \t\t= " + nbItemsInvalidInfluence.get();
					msg += "\nnbItemsTinyInfluence \t\t= " + nbItemsTinyInfluence.get();
					msg += "\n\nFor details, see file " + exportPath.toString();

					JOptionPane.showMessageDialog(getCore().getFrame(), msg, "INSPECT GROUP", JOptionPane.INFORMATION_MESSAGE);
				}
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("STORE CURRENT PROPS AS REF"); Runnable r = () -> {
				group.storeCurrentPropertiesAsReference();
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		// Shown only when the group has a valid bounding box.
		if(RvBoundingBox.isValid(group.getBoundingBox())) {
			{
				RvTranslation itemText = new RvTranslation("TEST MOVE");
				Runnable r = () -> {
					// déplacer tout en "x+10"
					List<Matrices.Mat4d> displacementsLst = new ArrayList<>();
					// Two separate moves are applied in turn: first a translation of +10 along x,
					// then a 90 degree rotation about y. Each is its own start/apply/acknowledge
					// cycle, so the rotation acts on the already translated group.
					Matrices.Mat4d displacement = RvMatrixTransformation.createIdentityMatrix();
					displacement.setTranslation(new Vectors.Vector3d(10, 0, 0));
					displacementsLst.add(displacement);
					// faire une rotation...
					{
						AxisAngle4d axisAngle = new AxisAngle4d();
						axisAngle.set(new Vectors.Vector3d(0, 1, 0), RvUtilGeom.deg2rad(90.0F));
						displacement = RvMatrixTransformation.createIdentityMatrix();
						displacement.setRotation(axisAngle);
						displacementsLst.add(displacement);
					}

					for (Matrices.Mat4d matOffset : displacementsLst) {

						group.startMoveLive();
						group.getMoveParamsDirect().setMatrix(matOffset);
						RvManipulator.applyMatrix(group, matOffset, false);
						group.acknowledgeStructureModificationDone();
					}
				};
				RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
				subMenuItems.add(menuitem);
			}
		}

		RvMenuItemGroup mgPOC = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
		if(Feature.PLANNING.isAvailable() && getAppStateMS().getMy4DModule() != null) {

			// This branch is empty on purpose. A sub-object of an assembly, or a group from a
			// project that is not active, gets no 4D entries; only the assembly root does.
			if(group.getRelatedProject() != RvSelectionManager.getActiveProject() || (group.isOrBelongsToAssembly() && group.getAssemblyRoot() != group)) {
				// refus de recursivité : si l'objet est une racine d'assemblage alors on autorise le menu, s'il s'agit d'un sous-objet de l'assemblage, alors on ne permet pas d'ajouter le sous-objet
			}
			else {
				RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
				addOrRemoveAnimatedObjectMenu(group, subMenuItems, my4dModule);
				subMenuItems.add(new Separator());

				if(appState.isContributor4D(group)) {
					RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes"); Runnable r1 = () -> {
						my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, group);
					};
					RvMenuItem menuitem1 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r1);
					subMenuItems.add(menuitem1);
					subMenuItems.add(new Separator());

					if (Feature.MY4D_EXTENDED.isAvailable()) {
						// The remote-control entry is shown only while the group has no
						// KEY_REMOTE_CONTROL_OBJECT metadata.
						String remoteControlObjectIds = (String)(group.getMetadata("KEY_REMOTE_CONTROL_OBJECT"));
						if(remoteControlObjectIds == null) {
							itemText1 = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
							Runnable r1bis;
							r1bis = () -> {
								RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, group);
							};
							RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r1bis);
							subMenuItems.add(item);
						}
					}
				}

			}
		}

		{
			String itemText1 = "POC - SET EXCLUSION VOLUMES"; Runnable r1 = () -> {
				RvNotificationsManager notifManager = getAppState().getNotificationManager();
				// The notification is only created and titled here; this block never updates or
				// closes it.
				IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
				notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));

				List<RegionContainer> refExclusionVolumes = new ArrayList<>();
				// Invalid items are skipped. Each remaining item becomes a clipping volume, and
				// together they replace the octree context's clipping list.
				group.forAllItemsRecursive(item -> {
					if(!item.isValid())
						return;

					refExclusionVolumes.add(new ClippingContainer(item, item.getRelatedProject()));
				});

				RvPointCloudOctree octree = project.getMainCampaignOctree();
				// Nothing is applied when the project has no main campaign octree or no default
				// context.
				if(octree != null && octree.defaultContext() != null) {
					RvOctreeContext oc = octree.defaultContext();
					oc.setVolumesClipping(refExclusionVolumes);
				}
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}

		{
			String itemText1 = "IDENTIFY PRIMITIVES IN MESHES"; Runnable r1 = () -> {
				// algoresultPath is always null here, so the folder preparation below is skipped
				// and the identification receives null.
				Path algoresultPath = null;	// store result in a dedicated folder ?
				if(algoresultPath != null) {
					RvUtilFile.ensureFolderExists(algoresultPath);
					RvUtilFile.ensureEmptyDirectory(algoresultPath, false);
				}

				RvDE theDE = group.getRelatedProject().getDE();
				String rootGroupName = "PRIMITIVES_IN_" + group.name();

				// The result root is created under the DE's default group, not under the selected
				// group.
				RvGroupStructureNode parentGsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), rootGroupName, theDE.getDefaultGroup().getGroupStructureNode(), true, true, new Date());
				int nbItems = group.nbItemsRecursive();
				RvMutable.Int itemCtr = new RvMutable.Int();
				group.forAllItemsRecursive(item -> {
					itemCtr.increment();
					// The counter goes up before the filters, so skipped items are counted too,
					// and the total matches nbItemsRecursive.
					Rvlog.debugs("Processing item n\u00b0" + itemCtr.get() + " / " + nbItems);

					if(!item.isValid())
						return;

					if(!(item instanceof RvMeshItem))
						return;

					RvMeshItem mesh = (RvMeshItem)item;
					RvPrimIndexedMesh prim = mesh.getMesh();
					Map<String, List<RvPrimitive>> mapClusterPrims = prim.identifyPrimitives_SIMPLE(algoresultPath);
					if(mapClusterPrims == null)
						return;

					for(Map.Entry<String, List<RvPrimitive> > entry: mapClusterPrims.entrySet()) {
						String itemType = entry.getKey();
						List<RvPrimitive> primsThisType = entry.getValue();
						if(RvUtil.isNullOrEmpty(primsThisType))
							continue;

						// One subgroup is made per primitive type that has results. Items are
						// named mesh_type_n, where n counts every primitive of that type,
						// including those that yield no item.
						RvGroupStructureNode parentGsNodeThisType = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), itemType, parentGsNode, true, true, new Date());
						int ctr = 0;
						for(RvPrimitive newPrim: primsThisType) {
							ctr++;
							RvDEItem newItem = newPrim.createDEItem(true, RvAppState.getCurrent(), item.getRelatedProject(), true, false);
							if(newItem == null)
								continue;

							newItem.setName(mesh.name() + "_" + itemType + "_" + ctr, false);

							newItem.introduceToDE(parentGsNodeThisType.getItemGroup(), null, true, false, false, true);
						}
					}

				});
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}

		{
			String itemText1 = "FERRAILLAGE - SET REFERENCE"; Runnable r1 = () -> {
				FerraillageModule.setReferenceRootNode(gsnode);
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}
		{
			String itemText1 = "FERRAILLAGE - UNSET REFERENCE (inc. children)"; Runnable r1 = () -> {
				// Passing null clears the reference; the entry label says children are included.
				FerraillageModule.setReferenceRootNode(null);
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}

		mgPOC.add(subMenuItems);
		// The whole POC submenu is marked as advanced.
		return mgPOC.advanced();
	}


}
