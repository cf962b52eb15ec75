package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import io.files.RvImportOperation;
import io.project.IRvProject;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTaskImportUniqueFile;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvTranslation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

public class SubscriptionsUtils 
{
	/**
	 * Not read anywhere in this class.
	 */
	public static final boolean SETTING_ALWAYS_TRANSIENT = true; 
	
	public static String getMetadataPathToString(RvGroupStructureNode groupNodeById) {
		
		// The metadata may be stored as a String or another object; toString() is used for the
		// latter. Null when absent.
		Object metadata = groupNodeById.getMetadata("SUBSCRIPTIONPATH");
		String path = null;
		if (metadata != null)
		{
			if (metadata instanceof String)
				path = (String) metadata;
			else
				path = metadata.toString();
		}
		return path;
	}
	
	/**
	 * Never returns null: a missing object or missing transient data gives SystemGroup.NULL. A
	 * Subscriptions group with a validation state is reported as ValidationProcess.
	 */
	@NotNull
	public static RvSystemDef.SystemGroup getSystemGroupType(@Nullable SubscriptionObject subObj) 
	{
		if (subObj == null)
		{
			return RvSystemDef.SystemGroup.NULL;
		}
		RvTransientData data = subObj.getTransientData();
		if (data == null)
		{
			return RvSystemDef.SystemGroup.NULL;
		}
		RvSystemDef.SystemGroup eType = data.getType();
		if (eType != RvSystemDef.SystemGroup.Subscriptions) {
			// Si le system group est different de SubscriptionType alors on retourne directement sans tenir compte
			// de l'ObjectState 
			return eType;
		}
		ShareValidationState subObjState = subObj.getValidationState();
		return subObjState == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess;
	}
	
	@Nullable
	public static RvGroupStructureNode getDefaultFatherGroup(@NotNull RvSystemDef.SystemGroup eType, @Nullable IRvProject project)
	{
		if ((project == null) || (project.getDE() == null))
		{
			return null;
		}

		// Creates the system group in the project DE if it does not exist yet.
		RvDEItemGroup systemGroup = project.getDE().getSystemGroup_createIfNeeded(eType);
		return systemGroup.getGroupStructureNode();
	}

	@Nullable
	public static RvGroupStructureNode getDefaultFatherGroup(@NotNull SubscriptionObject subObj)
	{
		RvSystemDef.SystemGroup eType = getSystemGroupType(subObj);
		return getDefaultFatherGroup(eType, subObj.getSourceProject());
	}

	/**
	 * Remove the existing group of this subscription (found under the system
	 * group by its path) in order to reload the current subscription.
	 * 
	 * @param subObj : la structure SubscriptionObject
	 * @param comparePath : le chemin de l'abonnement a rechercher
	 * @param bRemoveRootGroup : supprimer aussi le groupe racine si possible
	 * @return true si la suppression a ete demandee
	 */
	static boolean removeExistingGroupContent(SubscriptionObject subObj, @NotNull Path comparePath, boolean bRemoveRootGroup)
	{
		if (subObj == null)
		{
			return false;
		}
		
	 	ShareValidationState subObjState = (subObj != null) ? subObj.getValidationState() : null;
		RvDE de = (subObj.getSourceProject() != null) ? subObj.getSourceProject().getDE() : null;
		if (de == null)
		{
			return false;
		}

		// Searches the same system group that getSystemGroupType would pick: ValidationProcess
		// when a validation state exists, else Subscriptions.
		RvDEItemGroup rootGroup = de.getSystemGroup_createIfNeeded(subObjState == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess);
		if (rootGroup == null) {
			return false;
		}
		
		RvDEItemGroup group = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, comparePath);
		if (group == null) {
			return false;
		}

		// supprimer le contenu du group
		RvGroupStructureNode gsnode = (group == null) ? null : group.getGroupStructureNode();
		if ((gsnode != null) && (RvAppState.getCurrent() != null)) {

			// Deletion is forced. The root group itself is removed only when bRemoveRootGroup is
			// set and removal is possible. True means the deletion was requested, not that it
			// finished.
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("GROUP NODE", gsnode);
			mgr.setConfigurationItem("FORCE DELETION", true);
			mgr.setConfigurationItem("DELETE ME IF POSSIBLE", bRemoveRootGroup);
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
			
			Rvlog.logger.error("mettre log : group en DB a ete supprime (car abonnement updated etc..)");
			return true;
		}
		return false;
	}
	
	/**
	 * Import the share file of the subscription under the given father group,
	 * showing a progress notification, then add the subscription metadata
	 * to the imported group.
	 * 
	 * @param fatherGroupNode
	 * @param objSub : la structure SubscriptionObject
	 * @param appState
	 * @return future completed with true if a group was imported
	 */
	static CompletableFuture<Boolean> importShareFile(RvGroupStructureNode fatherGroupNode, SubscriptionObject objSub, RvAppState appState)
	{
		RvAppState.getCurrent().getValidationWorflowManager();

		// Imported content is not written to the DB and stays attached to the DE under
		// fatherGroupNode.
		final boolean bStoreInDB = false;

		final RvNotificationsManager notificationManager = appState.getNotificationManager();
		final IRvNotification notification = notificationManager.createAndAddNotification(RvTranslation.getString("SubscriptionsUtils.shareSubscription"), 0);
		// The cast assumes the created notification implements IRvNotifProgress.
		final IRvNotifProgress progressBar = (IRvNotifProgress) notification;
		SwingUtilities.invokeLater(() -> notificationManager.makeNotificationHover(progressBar));
		RvImportOperation importer = new RvImportOperation(appState, objSub.getPath().toFile());
		importer.setStoreInDB(bStoreInDB);
		
		final boolean oneSingleGroupOption = false; 
		
		importer.setOneSingleGroup(oneSingleGroupOption);

		importer.setShowInViews(false, false, false);
		
		importer.setReadOnly(false);

		importer.setAddToDE(true);
		
		importer.setAddTransientDataToProject(false);
		
		importer.setWriteTransientData(false);
		importer.setFireEventGroupAdded(true);
		importer.setFatherGroupNode(fatherGroupNode);

		importer.convertRVMBinaryToAscii(false);

		if (progressBar != null) {
			importer.setProgressBar(progressBar.getProgressBar());
		}

		importer.setMultithreaded(false);

		Rvlog.logger.debug("Start loading subscription file");
		
		final RvTaskImportUniqueFile subscriptionTask = new RvTaskImportUniqueFile(importer);

		// Completed only from the task's done step: true if a top-level group was imported, false
		// otherwise. It is never completed exceptionally here.
		final CompletableFuture<Boolean> cf = new CompletableFuture<>();
		
		// Une fois le chargement termine : notification et ajout des metadata d'abonnement
		Runnable whatToDoWhenFinished = () -> {
			Rvlog.logger.debug("End loading subscription file. Finishing the loading process");

			if (progressBar != null)
			{
				progressBar.setPercent(100f);
			}
			// mettre en place un lien vers le gestionnaire d'abonnement
			final IRvNotification textNotif = notificationManager.createNotif(
					RvTranslation.getString("SubscriptionsUtils.SubscriptionEnded"), 
					RvTranslation.getString("SubscriptionsUtils.SubscriptionLoaded"),
					RvTranslation.getString("SubscriptionsManager.openShares"), 
					ae -> appState.controlSubscriptions());


			notificationManager.replaceNotification(notification, textNotif);
			notificationManager.makeNotificationHover(textNotif);

			// Metadata is added after the notification swap. A null group skips the metadata and
			// completes the future with false.
			RvDEItemGroup group = subscriptionTask.getHighestLevelGroup();

			// Ajouter les metadata d'abonnement au groupe importe
			addSubscriptionMeta(objSub, group);
			
			cf.complete(group != null);
		};

		subscriptionTask.setStepToProceedWhenDone(whatToDoWhenFinished);

		// Va executer ensuite ce qui est dans whatToDoWhenFinished
		subscriptionTask.execute();

		return cf;
	}

	/**
	 *  Ajoute au groupe importe les metadata et dates de l'abonnement.
	 *  
	 * @param objSub : l'objet d'abonnement
	 * @param grpSub : le goupe contenant les meta a ajouter
	 * @return false si le groupe est null
	 */
	private static boolean addSubscriptionMeta(@NotNull SubscriptionObject objSub, @Nullable RvDEItemGroup grpSub)
	{
		if (grpSub == null) {
			return false;
		}

		RvMetadataSet metadataSet = grpSub.getMetadataSet();

		String path = objSub.getPath().toString();
		metadataSet.addMetadata("SUBSCRIPTIONPATH", path);

		Date creationdate = objSub.getDateCreated(false);

		// modified date du groupe
		Date modifdate = objSub.getDateModifiedGroup(false);
		grpSub.setDateCreation(creationdate);
		grpSub.setDateModified(modifdate, false);
		// getDateModifiedGroup(false) must be non-null here, because getTime() is called on it.
		grpSub.addMetadata(RvMetadataDefinitions.group_Metadata_IMPORTEDPUBLISHEDDATE, modifdate.getTime(), false);
		grpSub.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, objSub.getFileName(), false);
		grpSub.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, grpSub.dateLastModified().getTime(), true);

		grpSub.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);

		// Uncopyable data is stripped from every descendant after the metadata is set.
		grpSub.forAllChildrenRecursive(RvDEItemGroup::stripUncopyables);

		// With exactly one child, the child's id is recorded instead of the wrapper group's, for
		// example a group holding a single imported group.
		long id = grpSub.id();
		if (grpSub.nbChildren() == 1) {
			id = grpSub.getChild(0).id();
		}
		objSub.setImportedGroupID(id);

		if (RvDE.isTransient(grpSub))
		{
			RvTransientData data = grpSub.relatedTransientData();
			// When the group's transient data differs from the subscription's, an error is logged
			// and the group's own data is set back on it.
			if (objSub.getTransientData() != data ) {
				Rvlog.logger.error("2 transients for the same group!");
				grpSub.setRelatedTransientData(data);
			}
		}

		// Marks the subscription up to date only when a group was imported.
		objSub.setStatePull(ShareState.UP_TO_DATE); // Le fichier est mis a jour

		return true;
	}

	/**
	 * Create the action to perform for a refused object: the share is handled
	 * as refused and removed from the records.
	 * 
	 * @param subObj : The unwanted object.
	 * 
	 * @return ActionListener
	 */
	static ActionListener createRefusedObjActionListener(final SubscriptionObject subObj, final RvAppState appState) {
		return createRefusedObjActionListener(subObj, appState, null);
	}

	static ActionListener createRefusedObjActionListener(final SubscriptionObject subObj, @NotNull final RvAppState appState, final Runnable then) {
		// The refused share is handled before its record is removed, then the optional callback
		// runs.
		return e -> {
			appState.getSubscriptionMan().handleRefusedShare(subObj);

			appState.getSubscriptionMan().removeRecord(subObj);
			if (then != null) {
				then.run();
			}
		};
	}
}
