/*
 * Runs the share-validation workflow for groups shared between users. The constructor reads the
 * validation folders from the configuration key VALIDATIONFOLDERS and looks up the current host
 * user's role. The request, send and refusal methods create notifications and link each one to its
 * subscription object through the subscription manager. validateShare copies a shared file into
 * the first folder, and refuseShare re-exports the group with refusal metadata. updateShareButton
 * and getMetadata turn a subscription object's validation state and ownership into a SharedStatus,
 * and updateShareButton also sets the share button's look and action.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemGroup.SharedStatus;
import app.group.RvGroupStructureNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JOptionPane;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import properties.IProperty;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.logging.Rvlog;

public class ValidationWorkflowManager implements WorkflowManager{

    /**List of destination validation folders to export to.**/
    private final List<Path> foldersList;
    /**First validation folder, as a File.**/
    private File folders;
    /**
     * Host user name from the current configuration, compared with getSharedAsUser() by exact
     * string equality to decide ownership. It stays null when no validation folder is configured,
     * because the constructor returns before setting it.
     */
    private String me;
    /**
     * Defaults to USER and keeps that value when the constructor returns early on an empty folder
     * list.
     */
    private SubscriptionRoles myRole = SubscriptionRoles.USER;

    private CollaborativeSystemManager m_collabManager;
    private final RvAppState m_appState;
    /**The RvConfiguration used by the app.**/
    private final RvConfiguration m_cfgSystem;

    public ValidationWorkflowManager(CollaborativeSystemManager collabManager, @NotNull RvConfiguration cfgSystem, RvProjectAccessConfiguration access, @NotNull RvAppState appState) {
        m_appState = Objects.requireNonNull(appState);
        m_cfgSystem = Objects.requireNonNull(cfgSystem);
        this.m_collabManager = collabManager;
        // Builds one Path per configured string, in configuration order. The list is then wrapped
        // unmodifiable, so callers of getFolders cannot change it.
        List< Path > paths = new ArrayList<  >();
        List<String> strings = cfgSystem.getListOfStrings_Solved("VALIDATIONFOLDERS");
        for(int i = 0; i < strings.size(); i++) {
            String s = strings.get(i);
            paths.add( Paths.get(s));
        }
        foldersList = Collections.unmodifiableList(paths);
        // With no folders the constructor stops here, so folders, me and the role lookup are all
        // skipped.
        if(foldersList.isEmpty()) {
            if(Rvlog.logger != null)
                Rvlog.logger.error("No validation folder has been set. Can't set the validation workflow correctly.");
            return;
        }
        folders = getFolder().toFile();

        me=RvConfiguration.getcurrent().get_HOSTUSER_NAME();
        // The role string is upper-cased before Enum.valueOf, so "validation" maps to VALIDATION.
        // A string that matches no constant name throws IllegalArgumentException.
        myRole = SubscriptionRoles.valueOf(access.getUserRole(me).toUpperCase());

        switch(myRole) {
            case USER:
            case VALIDATION:
                break;
        }
    }

    /**
     * Of these values, only Refused is written, into the export metadata by refuseShare.
     */
    public enum ValidationStatus{
        Pending, Validated, Refused
    }

    /**
     * Creates and shows a notification asking for the validation of a share.
     * @param subObj
     */
    public void requestValidation(SubscriptionObject subObj) {
        // The notification is created, registered, linked to subObj in the subscription manager
        // and only then shown as a hover. Showing it earlier would display a notification the
        // subscription manager cannot yet find for this object.
        SubscribeNotifs notificationType = SubscribeNotifs.ASK_FOR_VALIDATION;
        RvNotificationsManager notifMan = m_appState.getNotificationManager();
        IRvNotification newNotif = notifMan.createNotif(notificationType, subObj);
        notifMan.addNotification(newNotif);
        m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(subObj, newNotif);
        notifMan.makeNotificationHover(newNotif);
    }

    /**
     * To validate a share
     * @param subObj
     */
    public void validateShare(SubscriptionObject subObj){
        try {
            // The first folder may hold configuration variables, so it is resolved before the
            // copy. The trailing true makes commons-io keep the file's modification date.
            String referenceFolder = getFolder().toString();
            String pathToReferenceFolder = RvConfiguration.getcurrent().get_SolvedVariablesFromString(referenceFolder, false);
            FileUtils.copyFileToDirectory(new File(subObj.getFileName()), new File(pathToReferenceFolder), true);

        } catch (IOException e) {
            // On a copy failure the method returns without updating the subscription state, so the
            // share keeps its current state.
            Rvlog.logger.error(Rvlog.toString(e));
            return;
        }

        // Hands the object's own current push state back to the subscription manager, which does
        // the follow-up processing.
        m_appState.getSubscriptionMan().processActionOnSubscriptionObject(subObj, subObj.getStatePush());
    }

    /**
     * To refuse a share
     * @param subObj
     */
    public void refuseShare(SubscriptionObject subObj) {
        // Two-line metadata added to the exported archive, for example "VALIDATIONSTATUS::
        // Refused", CRLF, then "GROUPID:: " followed by the origin group id.
        String additionalZipMetaDatas = "VALIDATIONSTATUS:: "+ValidationStatus.Refused +"\r\n" +
                        "GROUPID:: "+subObj.getOriginGroupId();

        try {
            String fileName = FilenameUtils.getBaseName(subObj.getPath().toString());
            //just creating tmp directory but no need to exploit it
            Files.createTempDirectory(fileName);
            // The group node is fetched with true; if there is no node or it has no item group,
            // the method logs and returns before the final state processing.
            RvGroupStructureNode gsnode = subObj.getGroupNode(true);
            RvDEItemGroup sharedGroup = (gsnode!= null) ? gsnode.getItemGroup() : null;

            if(sharedGroup == null) {
                Rvlog.logger.error("sharedGroup is null and should not be!");
                return;
            }
            String filename = subObj.getGroupname();
            Path folder = RvConfiguration.getcurrent().get_SHAREFOLDER_PATH();
            // Re-exports the group into the configured share folder under the subscription's group
            // name. It keeps the original sharer as user, adds the subscription comment, and
            // appends the refusal metadata.
            final ExportResult shareSuccess = ShareUtil.shareGroup(null, sharedGroup, RvConfiguration.getcurrent(), filename , folder, subObj.getSharedAsUser(),"",subObj.getComment(),subObj,true,additionalZipMetaDatas);

            // Only an export whose state is FILEOK fires a light group-modified event. Any other
            // state shows an error dialog instead.
            if(shareSuccess.getState() == SharedStatus.FILEOK)
                sharedGroup.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);
            else {
                String dialogmsg = Translation.getString("Erreur"); //$NON-NLS-1$
                String dialogtitle = Translation.getString("Erreur lors du partage du groupe."); //$NON-NLS-1$
                JOptionPane.showMessageDialog(null, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException e){
            Rvlog.logger.error("Impossible d'écrire dans le répertoire temp : "+e.toString());
        }
        // Reached after a successful or failed export and after an IOException. It is skipped only
        // by the early return on a missing group.
        m_appState.getSubscriptionMan().processActionOnSubscriptionObject(subObj, subObj.getStatePush());
    }


    /**
     * Creates and shows a notification that a share has been validated.
     * @param subObj
     */
    public void sendValidation(SubscriptionObject subObj) {
        if (m_appState == null)
            return;
        SubscribeNotifs notificationType = SubscribeNotifs.VALIDATION;
        RvNotificationsManager notifMan = m_appState.getNotificationManager();
        IRvNotification newNotif = notifMan.createNotif(notificationType, subObj);
        notifMan.addNotification(newNotif);
        m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(subObj, newNotif);
        notifMan.makeNotificationHover(newNotif);
    }
    /**
     * Creates and shows a notification that a share has been refused.
     * @param subObj
     */
    public void sendRefusal(SubscriptionObject subObj) {
        if (m_appState == null)
            return;
        SubscribeNotifs notificationType = SubscribeNotifs.REFUSAL;
        RvNotificationsManager notifMan = m_appState.getNotificationManager();
        IRvNotification newNotif = notifMan.createNotif(notificationType, subObj);
        notifMan.addNotification(newNotif);
        m_appState.getSubscriptionMan().insertSubscriptionObjectNotification(subObj, newNotif);
        notifMan.makeNotificationHover(newNotif);


    }

    /**
     *
     * @return the first validation folder
     */
    public Path getFolder() {
        // Precondition: at least one folder must be configured. On an empty list get(0) throws
        // IndexOutOfBoundsException.
        return foldersList.get(0);
    }

    public List<Path> getFolders() {return foldersList;}



    /**
     * Returns true for PENDING, REFUSED and VALIDATED, and false for any other state constant or a
     * null object.
     */
    public boolean isInValidationState(SubscriptionObject subObj) {
        if(subObj == null) {
            Rvlog.logger.error("[SHARE] SubObj is null and should not be.");
            return false;
        }
        //TODO doubt here if refused obj not considered as "validation state" could be troublesome
        switch(subObj.getValidationState()) {
            case PENDING:
            case REFUSED:
            case VALIDATED:
                return true;
            default:
                return false;
        }
    }


   /**
    * @param subObj
    * @return true if the user has the validation role or owns the share
    */
    public boolean amIConcerned(SubscriptionObject subObj) {
        // Validators see every share; other users see only the shares they made themselves.
        if(myRole == SubscriptionRoles.VALIDATION || isMine(subObj)){
                return true;
        }
        return false;
    }



    @Override
    public boolean isMine(SubscriptionObject subObj) {
        return me.equals(subObj.getSharedAsUser());
    }

    public boolean canIControl(){
        if(myRole.equals(SubscriptionRoles.VALIDATION)) {
            return true;
        }
        return false;
    }

    public SubscriptionRoles getMyRole() {
        return myRole;
    }

    /**
     * Returns true when the button was given a caption, or when the record is marked DELETED. It
     * returns false when there is no metadata path, no record, no validation state, or no case
     * that fits this user.
     */
    public boolean updateShareButton(RvDEItemGroup group){
        ButtonFeatures ftButton = (ButtonFeatures)group.getValue(RvDEItemGroup.GroupProperty.SHARE);
        RvGroupStructureNode groupStructureNode = group.getGroupStructureNode();

        String metadataPath = SubscriptionsUtils.getMetadataPathToString(groupStructureNode);

        if(metadataPath != null && !metadataPath.equals("")) {

            String text = null;
            String icon = null;
            // The record is found through the absolute metadata path taken from the group's
            // structure node.
            SubscriptionObject subObj = m_appState.getSubscriptionMan().getRecordFromAbsolutePath(Paths.get(metadataPath));

            // The group is unshared before its new status is set below.
            group.unshareMe(true);

            // A DELETED record returns true without touching the button. A missing record or
            // missing validation state clears the icon and returns false.
            if (subObj == null || subObj.getStatePush() == ShareState.DELETED || subObj.getValidationState() == null) {
                if(subObj != null && subObj.getStatePush() == ShareState.DELETED){
                    return true;
                }
                else{
                    ftButton.icon(null);
                    return false;
                }
            }
                // Button appearance to all users
                ShareValidationState validationState = subObj.getValidationState();
                String incomingShareIsValidated = "icons/properties/in-share-validated.png";
                String txt_incomingShareIsValidated = "PM_RvDEItemGroup.ttc.ValidatedShare";

                String incomingShareisRefused = "icons/properties/in-share-refused.png";
                String txt_incomingShareIsRefused = "PM_RvDEItemGroup.ttc.RefusedShare";

                String incomingShareIsPending = "icons/properties/in-share-pending.png";
                String txt_incomingShareIsPending = "PM_RvDEItemGroup.ttc.PendingValidationShare";

                String outgoingShareIsValidated = "icons/properties/out-share-validated.png";
                String txt_outgoingShareIsValidated = "PM_RvDEItemGroup.ttc.ValidatedShare";

                String outgoingShareisRefused = "icons/properties/out-share-refused.png";
                String txt_outgoingShareIsRefused = "PM_RvDEItemGroup.ttc.RefusedShare";

                String outgoingShareIsPending = "icons/properties/out-share-pending.png";
                String txt_outgoingShareIsPending = "PM_RvDEItemGroup.ttc.PendingValidationShare";

                ActionListener actionListener = null;
                RvTranslation tooltip = RvTranslation.EMPTY;
            // Starts from the button's current editable state, which is kept when no ownership or
            // control case matches.
            IProperty.EditableState enabled = ftButton.m_editable;
                // Only a non-owner who can control gets an action. Pending shares open the control
                // view; refused and validated shares get their own listeners.
                switch (validationState) {
                    case PENDING:
                        if (isMine(subObj)){
                            enabled = IProperty.EditableState.DISABLED;
                            icon = outgoingShareIsPending;
                            text = txt_outgoingShareIsPending;
                            group.setSharedStatus(SharedStatus.OUTPENDING, true);
                        }
                        else if (canIControl() && !isMine(subObj)){
                            enabled = IProperty.EditableState.ENABLED;
                            icon = incomingShareIsPending;
                            text = txt_incomingShareIsPending;
                            group.setSharedStatus(SharedStatus.INPENDING, true);
                            tooltip = new RvTranslation("Contrôler");
                            // The lambda captures subObj, so a click controls the share that was
                            // current when the button was last updated.
                            actionListener = e -> m_appState.controlShare(subObj);
                        }
                        break;
                    case REFUSED:
                        enabled = IProperty.EditableState.DISABLED;
                        if (isMine(subObj)){
                            icon = incomingShareisRefused;
                            text = txt_incomingShareIsRefused;
                            group.setSharedStatus(SharedStatus.INREFUSED, true);
                        }
                        else if (canIControl() && !isMine(subObj)){
                            icon = outgoingShareisRefused;
                            text = txt_outgoingShareIsRefused;
                            group.setSharedStatus(SharedStatus.OUTREFUSED, true);
                            actionListener = SubscriptionsUtils.createRefusedObjActionListener(subObj, m_appState);
                        }
                        break;
                    case VALIDATED:
                        enabled = IProperty.EditableState.DISABLED;
                        if (isMine(subObj)){
                            icon = incomingShareIsValidated;
                            text = txt_incomingShareIsValidated;
                            group.setSharedStatus(SharedStatus.INVALIDATED, true);
                        }
                        else if (canIControl() && !isMine(subObj)){
                            icon = outgoingShareIsValidated;
                            text = txt_outgoingShareIsValidated;
                            group.setSharedStatus(SharedStatus.OUTVALIDATED, true);
                            // Clicking deletes the shared file at subObj.getPath(). A failed
                            // delete is only logged, and the loads and unloads are processed
                            // either way.
                            actionListener = new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    try {
                                        Files.delete(subObj.getPath());
                                    } catch (IOException e1) {
                                        if (Rvlog.logger != null)
                                            Rvlog.logger.error("[SHARE] Impossible to delete the file " + subObj.getFileName() + "\n" + e1.toString());
                                    }
                                    m_appState.getSubscriptionMan().processAllNecessaryLoadsUnloads();
                                }
                            };
                        }
                        break;
                }
                // The editable state is written before the null check, so it changes even when the
                // method then returns false.
                ftButton.m_editable = enabled;
                // Text and icon stay null when the user neither owns the share nor holds the
                // validation role, for example a plain USER viewing someone else's pending share.
                if (text == null || icon == null)
                {
                    return false;
                }
                // The button's icon is set to an empty string; the icon path chosen above only
                // serves to tell whether a case matched. The caption uses the chosen translation
                // key.
                ftButton.iconSize(16).icon("")
                    .caption(new RvTranslation(text))
                    .tooltip(tooltip);
                if (actionListener != null) {
                    // The listener is wrapped in an Action before it is handed to the button.
                    ftButton.action(ButtonFeatures.simpleAction(actionListener));
                }
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public SharedStatus getMetadata(SubscriptionObject subscriptionObject) {
        // Maps state and ownership without checking the role. For example, PENDING with an owner
        // gives OUTPENDING, and REFUSED with a non-owner gives OUTREFUSED.
        final ShareValidationState validationState = subscriptionObject.getValidationState();
        // Returns null when the object has no validation state.
        if(validationState == null)
            return null;
        switch (validationState) {
            case PENDING:
                return isMine(subscriptionObject) ? SharedStatus.OUTPENDING : SharedStatus.INPENDING;
            case REFUSED:
                return isMine(subscriptionObject) ? SharedStatus.INREFUSED : SharedStatus.OUTREFUSED;
            case VALIDATED:
                return isMine(subscriptionObject) ? SharedStatus.INVALIDATED : SharedStatus.OUTVALIDATED;
            default:
                // Any other state constant maps to NONE.
                return SharedStatus.NONE;
        }
    }
}
