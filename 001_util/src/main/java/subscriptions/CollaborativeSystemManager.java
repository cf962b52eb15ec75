/*
 * Watches a folder for EXT_MSZ files and turns each change into workflow actions or user
 * notifications. handleWatcher drains one batch of events and handles each resolved path once;
 * handleFile asks the subscription manager for the matching SubscriptionObject, and
 * treatChangedSubObj dispatches on its state. The share policy read at construction decides
 * whether a ValidationWorkflowManager exists, which then takes over pending, refused and validated
 * objects. The send methods share one sequence: create a notification, add it, link it to the
 * object, show it as hover.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvSystemDef;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class CollaborativeSystemManager extends FolderWatcher {

	/**
	 * Created only for the VALIDATION and MANDATORYVALIDATION policies; null means no validation
	 * workflow.
	 */
	@Nullable private ValidationWorkflowManager m_valWFManager;
	@NotNull private final SubscriptionMode m_sharePolicy;

	
	public CollaborativeSystemManager(@NotNull RvAppState appState) throws IOException {
		super(appState);

		// A missing PROJECT_ACCESS item or policy leaves the policy at DEFAULT.
		final RvProjectAccessConfiguration systemConfigurationItem = (RvProjectAccessConfiguration)RvConfiguration.getcurrent().getSystemConfigurationItem("PROJECT_ACCESS");

		String sharePolicy = null;
		if (systemConfigurationItem != null) {
			final Object subscriptionMode = systemConfigurationItem.getSharePolicy();
			if (subscriptionMode != null) {
				sharePolicy = subscriptionMode.toString();
			}

		}
		if (sharePolicy != null) {

			// Enum valueOf throws IllegalArgumentException when the configured text names no
			// SubscriptionMode constant.
			final SubscriptionMode sp = SubscriptionMode.valueOf(sharePolicy);

			switch (sp) {
			case DEFAULT:
				m_sharePolicy = SubscriptionMode.DEFAULT;
				break;
			case VALIDATION:
				m_sharePolicy = SubscriptionMode.VALIDATION;
				m_valWFManager = new ValidationWorkflowManager(this, RvConfiguration.getcurrent(), systemConfigurationItem, m_appState);
				break;
			case MANDATORYVALIDATION:
				m_sharePolicy = SubscriptionMode.MANDATORYVALIDATION;
				m_valWFManager = new ValidationWorkflowManager(this, RvConfiguration.getcurrent(), systemConfigurationItem, m_appState);
				break;
			// Any other constant is kept as the policy, without a workflow manager, and logged.
			default:
				m_sharePolicy = sp;
				if (Rvlog.logger != null)
					Rvlog.logger.error("Wrong type of subscription policy: " + sp);

			}
		} else {
			m_sharePolicy = SubscriptionMode.DEFAULT;
		}
	}
	
	@Override
	protected String getNameThread() {
		return "SubscriptionWatcher";
	}

	@Override
	protected RvUtil.Result handleFile(@NotNull File file, WatchEvent.Kind<Path> kind) {
		if (!isRelevant(file))
			return RvUtil.Result.SKIP;

		SubscriptionsManager man = m_appState.getSubscriptionMan();
		// An unreadable file that still exists fails; one that no longer exists passes on so its
		// deletion is processed.
		if (!file.canRead()) {
			if (file.exists()) {
				Rvlog.logger.error("[SHARE] Problem reading existing file: {}", file);
				return RvUtil.Result.FAIL;
			}
		}

		SubscriptionObject subObj = man.considerAndCheckSubscriptionObject(file.toPath(), null);
		// A null result means the path matches no subscription; this still reports SUCCESS.
		if (subObj != null) {
			treatChangedSubObj(subObj, false);
		} else {
			Rvlog.logger.debug("[SHARE] {} is deleted but wasn't subscribed. Good, it's how it should work.", file);
		}
		return RvUtil.Result.SUCCESS;
	}

	private RvSystemDef.SystemGroup getTypeFromPath(File file) {
		return null;
	}
	
	@Override
	protected void handleWatcher(WatchKey watchFolder, @Nullable Path file) {
		// Paths already handled in this batch, so several events on one path trigger only the
		// first.
		List<Path> filesHandled = new ArrayList<>();
		for (WatchEvent<?> e : watchFolder.pollEvents()) {

			Object o = e.context();

			if (o instanceof Path) {

				Path p = (Path) o;
				// Event contexts are relative to the watched folder, so they are resolved against
				// it before comparing with the full path.
				Path dirParent=(Path) watchFolder.watchable();
				Path pathFull = dirParent.resolve(p);
				
				// && binds before ||: with a target path, other paths are skipped, and an already
				// handled path is skipped either way.
				if (file != null && !pathFull.equals(file) || filesHandled.contains(pathFull))
					continue;
				handleEvent(e, pathFull);
				filesHandled.add(pathFull);

			}
		}
	}

	public boolean treatChangedSubObj(SubscriptionObject subObj, boolean bPushed) {
		SubscriptionsManager subman = m_appState.getSubscriptionMan();
		// Returns true only for a workflow action, a pending or refusal notice, or a DELETED
		// notice; creation and modification notices still return false.
		switch (subObj.getState(bPushed)) {

		case NEW:

			// Validation handling needs both a validation state on the object and
			// isAValidationMode on the policy; otherwise the object is treated as a plain share.
			if(subObj.getValidationState() != null && m_sharePolicy.isAValidationMode()) {
				switch(subObj.getValidationState()) {
				case PENDING:
					if(m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {

						// A controller receiving someone else's submission first pulls it, then
						// requests validation; the submitter and non-controllers only get a
						// notice.
						if(m_valWFManager.canIControl() && !m_valWFManager.isMine(subObj)) {
							subman.processActionOnSubscriptionObject(subObj, subObj.getStatePull());
							m_valWFManager.requestValidation(subObj);
						} else {
							
							RvNotificationsManager man = RvAppState.getCurrent().getNotificationManager();
							man.createAndAddNotification("Le groupe "+subObj.getGroupname() + " a été soumis à validation.");
							
						} 
						return true;
					}
					// A pending object that concerns no one here returns false with no notice.
					break;
				case REFUSED:
					if (m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						m_valWFManager.sendRefusal(subObj);
						return true;
					}
					break;
				case VALIDATED:
					if (m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						m_valWFManager.sendValidation(subObj);
						return true;
					}
					break;
				default:
					Rvlog.logger.error("[SHARE] This error should never occur. " + subObj.getFileName() + " has a problem.");
					return false;
				}
			} else {
				// Users are not notified of objects they created themselves.
				if (!Objects.equals(subObj.getOriginUser(), RvConfiguration.getcurrent().get_USER_NAME())) {
					sendCreationNotification(subObj);
				}
			}

			break;

		case OUTDATED:

			if(subObj.getValidationState() != null && m_sharePolicy.isAValidationMode()) {
				switch(subObj.getValidationState()) {
				case PENDING:
					// Like the NEW branch, this has a null and amIConcerned guard on the
					// workflow manager.
					if(m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						if(m_valWFManager.canIControl() && !m_valWFManager.isMine(subObj)) {
							subman.processActionOnSubscriptionObject(subObj, subObj.getStatePull());
							m_valWFManager.requestValidation(subObj);
						} else {
							RvNotificationsManager man = RvAppState.getCurrent().getNotificationManager();
							man.createAndAddNotification("Le groupe "+subObj.getGroupname() + " a été soumis à validation.");
						}
						return true;
					}
					break;
				case REFUSED:
					if(m_valWFManager != null && m_valWFManager.amIConcerned(subObj)) {
						// The owner forwards the refusal; others get a REFUSAL_IS_SENT notice
						// titled "Refus" linked to the object.
						if(m_valWFManager.isMine(subObj)) {
							m_valWFManager.sendRefusal(subObj);
						} else {
							
							SubscribeNotifs notificationType = SubscribeNotifs.REFUSAL_IS_SENT;
							RvNotificationsManager notifMan = m_appState.getNotificationManager();
							IRvNotification newNotif = notifMan.createNotif(notificationType, subObj);

							newNotif.setTitle("Refus");
							notifMan.addNotification(newNotif);
							m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(subObj, newNotif);
						}
						return true;
					}
					break;
				case VALIDATED:
					if(m_valWFManager != null && m_valWFManager.isMine(subObj)) {
						m_valWFManager.sendValidation(subObj);
						return true;
					}
					break;
				default:
					Rvlog.logger.error("[SHARE] This error should never occur. " + subObj.getFileName() + " has a problem.");
					return false;
				}
			} else {
				sendModificationNotification(subObj);
			}
			

			break;
		case DELETED:

			boolean doWeSend = false;
			// Ignored objects without a validation state are not sent. With a workflow manager the
			// decision follows amIConcerned, except the owner of a refused object sends nothing;
			// without one, every such deletion is sent.
			if(!subObj.isIgnored() || subObj.getValidationState() != null) {
				if(m_valWFManager != null) {
					doWeSend = m_valWFManager.amIConcerned(subObj);

					if(m_valWFManager.isMine(subObj) && subObj.getValidationState() == ShareValidationState.REFUSED)
						doWeSend= false;

				} else {
					doWeSend = true;
				}
			}

			
			if (doWeSend) {
				
					// The source group, found by origin id in the source project's structure, is
					// marked for a share update; any missing link skips this step.
					IRvProject relatedProject = subObj.getSourceProject();
					RvGroupStructure relatedStructure = (relatedProject != null) ? relatedProject.getGroupStructure() : null;
					if(relatedStructure != null) {
						RvGroupStructureNode gsnode = relatedStructure.getGroupNodeById((int)subObj.getOriginGroupId());
						if(gsnode != null) {
							if(gsnode.getItemGroup() != null) {
								gsnode.getItemGroup().setDirtyShare();
							}
						}
					}

					sendDeletionNotification(subObj);
			}

			return doWeSend;
		// Other states, such as UP_TO_DATE and ERROR, take no action and return false.
		default:
			break;
		}

		return false;
	}

	public void sendCreationNotification(SubscriptionObject sharedObject) {
		if (m_appState == null)
			return;
		
		SubscribeNotifs notificationType = SubscribeNotifs.CREATION;
		RvNotificationsManager notifMan = m_appState.getNotificationManager();
		IRvNotification newNotif = notifMan.createNotif(notificationType, sharedObject);

		notifMan.addNotification(newNotif);
		m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(sharedObject, newNotif);
		notifMan.makeNotificationHover(newNotif);
	}

	public void sendModificationNotification(SubscriptionObject sharedObject) {
		if (m_appState == null)
			return;
		
		SubscribeNotifs notificationType = SubscribeNotifs.MODIFICATION;
		RvNotificationsManager notifMan = m_appState.getNotificationManager();
		IRvNotification newNotif = notifMan.createNotif(notificationType, sharedObject);

		notifMan.addNotification(newNotif);
		m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(sharedObject, newNotif);
		notifMan.makeNotificationHover(newNotif);
	}

	public void sendDeletionNotification(SubscriptionObject sharedObject) {
		if (m_appState == null)
			return;
		
		SubscribeNotifs notificationType = null;
		// With a workflow, VALIDATED gives FINALIZE_VALIDATION, REFUSED gives FINALIZE_REFUSAL,
		// and another state such as PENDING sends nothing; otherwise a plain DELETION notice goes
		// out.
		if (m_valWFManager != null && sharedObject.getValidationState() != null) {
			if (sharedObject.getValidationState() == ShareValidationState.VALIDATED) {
				notificationType = SubscribeNotifs.FINALIZE_VALIDATION;
			} else if (sharedObject.getValidationState() == ShareValidationState.REFUSED) {
				notificationType = SubscribeNotifs.FINALIZE_REFUSAL;
			}
		} else {
			notificationType = SubscribeNotifs.DELETION;
		}
		if (notificationType != null) {
			RvNotificationsManager notifMan = m_appState.getNotificationManager();
			IRvNotification newNotif = notifMan.createNotif(notificationType, sharedObject);

			notifMan.addNotification(newNotif);
			m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(sharedObject, newNotif);
			notifMan.makeNotificationHover(newNotif);
		}
	}
	@Nullable
	public ValidationWorkflowManager getValidationWorflowManager() {
		return m_valWFManager;
	}

	/**
	 * True exactly when a validation policy created a workflow manager at construction.
	 */
	public boolean isValidationWorflowEnabled() {
		if(m_valWFManager != null)
			return true;
		else
			return false;
	}

	public SubscriptionMode getSharePolicy() {
		return m_sharePolicy;
	}

	public void updateGroupMetadata(SubscriptionObject subscriptionObject, boolean bPushed) {
		WorkflowManager wf = getValidationWorflowManager();

		RvDEItemGroup.SharedStatus syncState = RvDEItemGroup.SharedStatus.NONE;
		// A pushed object with a workflow manager takes its status from the workflow; a NONE
		// result falls back to the state mapping below.
		if(bPushed && wf != null) {
			syncState = wf.getMetadata(subscriptionObject);
		}

		if(syncState == RvDEItemGroup.SharedStatus.NONE) {
			// Example: OUTDATED maps to NEEDUPDATE, UP_TO_DATE to OK, and DELETED or ERROR to
			// ERROR.
			switch(subscriptionObject.getState(bPushed)) {
			case NEW:
			case OUTDATED:
				syncState = RvDEItemGroup.SharedStatus.NEEDUPDATE;
				break;
			case UP_TO_DATE:
				syncState = RvDEItemGroup.SharedStatus.OK;
				break;
			case DELETED:
			case ERROR:
				syncState = RvDEItemGroup.SharedStatus.ERROR;
				break;
			default:
				syncState = RvDEItemGroup.SharedStatus.NONE;
			}
		}
		RvGroupStructureNode gsnode = subscriptionObject.getGroupNode(bPushed);
		RvDEItemGroup group = (gsnode != null) ? gsnode.getItemGroup() : null;

		// Only the pulled side's group is updated, filed under ValidationProcess when the object
		// has a validation state, else under Subscriptions, and then a light modification event is
		// fired.
		if(!bPushed && group != null) {
			ShareValidationState subObjState = subscriptionObject.getValidationState();
			group.updateGroupPublicationMetadata(
					syncState,
					(subObjState == null)
					? RvSystemDef.SystemGroup.Subscriptions
							: RvSystemDef.SystemGroup.ValidationProcess
					);
			group.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false);
		}
	}

	protected boolean isRelevant(@Nullable File file) {
		return RvUtilFormat.EXT_MSZ.isFileExtension(file);
	}

}
