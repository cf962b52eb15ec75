/*
 * Publishes a data group as an MSZ archive in a share folder, records where and how it was shared,
 * and provides table renderers for share states and file names. shareGroupBase works out the
 * folder and file name and hands off to shareGroup. shareGroup removes any old output and runs
 * checkState, which can rearrange the group tree through extracted. It then starts the
 * asynchronous binary export while a modal progress dialog is shown, and waits for the result. On
 * success it writes share metadata to the chosen group, fills transient data where relevant, and
 * notifies the application. All calls share one static progress dialog.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import notifications.IRvNotification;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class ShareUtil
{
    private ShareUtil()
    {
        // hides public call
    }

    /**
     * Created on the first share with that call's parent window and kept for later calls, which
     * only update its label, progress and extra info.
     */
    private static RvProgressDialog s_dlgProgress = null;

    /**
     * The folder and user come from the configuration unless the group already has SHAREDFILE
     * metadata. For example, "/data/out/Report.msz" gives folder "/data/out" and name "Report".
     * Without that metadata the name stays empty. The call passes no comments, no subscription
     * object, isValidation false and null extra zip metadata.
     */
    @NotNull
    public static ExportResult shareGroupBase(final Window parent, final RvDEItemGroup selectedGroup, final RvConfiguration mySurvey_Config,
            final RvAppState appState)
    {
        Path shareFolder = mySurvey_Config.get_SHAREFOLDER_PATH();
        String shareasUser = mySurvey_Config.get_SHAREASUSER();
        String sharedFileString = selectedGroup.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
        String shareFileName = "";

        if (!RvUtil.isNullOrEmpty(sharedFileString))
        {
            shareFolder = Paths.get(sharedFileString).getParent();
            shareFileName = FilenameUtils.getBaseName(sharedFileString);
        }

        String appropriationList = "";
        return shareGroup(parent, selectedGroup, mySurvey_Config, shareFileName, shareFolder, shareasUser, appropriationList, "", null, false, null);
    }

    /**
     * Success is shown by the returned state FILEOK. Temp-folder, interrupt and execution failures
     * come back as an error result with notifications, not as exceptions. The calling thread waits
     * until the asynchronous export has finished.
     */
    @NotNull
    public static ExportResult shareGroup(final @Nullable Window parent, final RvDEItemGroup selectedGroup, final RvConfiguration cfgSystem, final String shareFileName,
            final Path shareFolder, final String shareasUser, final String appropriationList, final String comments, final @Nullable SubscriptionObject subObj, final boolean isValidation, final String additionalZipMetaDatas)
    {

        IRvProject project = selectedGroup.getRelatedProject();
        RvGroupStructureNode gsNode = selectedGroup.getGroupStructureNode();

        // create a File for the output Zip
        Path sharedFilePath = shareFolder.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(shareFileName.trim(), false));

        File shareFile = sharedFilePath.toFile();
        // If an existing file at the target cannot be removed, the method returns an error result
        // at once, before any dialog or export starts.
        if (!RvUtilFile.deleteFileIfExists(shareFile))
        {
            ExportResult result = new ExportResult();
            result.getNotif().addError("Could not delete file " + shareFile);
            return result;
        }

        // The group's last-modified time is read here and passed to the writer together with the
        // file.
        long timeLastModified = gsNode.getItemGroup().dateLastModified().getTime();

        // timeStart is used later by doStamp to add the elapsed time to the success message.
        long timeStart = Rvlog.setStartTimeStamp();

        Rvlog.logger.info("Starting share of group '" + selectedGroup.name() + "' as file '" + shareFileName + "' in folder: '" + shareFolder + "'");

        //
        // Do the shareing !!!
        //

        String msg = "<html>Publication de '" + shareFileName + "'<br>dans le dossier:<p font size='2' face='verdana'>" + shareFolder + "</p></html>";

        if (s_dlgProgress == null)
        {
            // The parent and modality only count the first time; later calls reuse this dialog
            // even when they pass another parent.
            s_dlgProgress = new RvProgressDialog(parent, Dialog.ModalityType.APPLICATION_MODAL, msg, true, true, "");
        }

        s_dlgProgress.setLabelMessage(msg);

        // The export reports progress as a percentage and the dialog expects a fraction, so 45
        // becomes 0.45; the message is shown as extra info.
        BiConsumer<Float, String> progressHandler = (percent, message) -> {
            s_dlgProgress.setProgress(percent / 100.0F);
            s_dlgProgress.setAdditionalInfo(message);
        };

        CompletableFuture<ExportResult> shareResult;

        try
        {
            // checkState runs before the export, so any tree moves it makes stay in place even if
            // the export later fails.
            checkState(selectedGroup, shareFileName, subObj, isValidation, project, gsNode);
            
            // Proceed with share
            final Path destinationTempFolder = Files.createTempDirectory("MySurveyTEMP");
            final File tempFolder = destinationTempFolder.toFile();
            RvAppState appState = RvAppState.getCurrent();

            shareResult = RvIoBinaryRV3D.ShareRV3D_Binary_Async(shareFile, shareFileName, tempFolder, gsNode, shareasUser, timeLastModified, 
                                                                cfgSystem, appState.getMySurveyVersion(), appState.getMySurveyVersionDate(), appropriationList, comments, progressHandler, 
                                                                additionalZipMetaDatas);
            
        }
        catch (IOException e1)
        {
            // An IOException from the block above becomes a future that is already complete and
            // holds an error result, so the dialog below is not shown for it.
            final ExportResult resultMgr = new ExportResult();
            resultMgr.getNotif().addError("Error in load MSZ : can't create temp directory");
            shareResult = CompletableFuture.completedFuture(resultMgr);
        }

        // The hide callback is attached before show() so that, once the future completes normally
        // or with an exception, hiding is posted to the Swing event thread.
        if (!shareResult.isDone())
        {
            shareResult.whenComplete((r, t) -> SwingUtilities.invokeLater(s_dlgProgress::hide));
            s_dlgProgress.show();
        }

        ExportResult result;

        try
        {
            // get() waits for the export to finish; a future that is already complete returns at
            // once.
            result = shareResult.get();
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so that code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            result = new ExportResult();
            result.setState(RvDEItemGroup.SharedStatus.ERROR);
            result.getNotif().addError("Sharing Interrupted");
        }
        catch (ExecutionException e)
        {
            // ExecutionException wraps whatever the asynchronous export threw; it is kept on the
            // notification and the state becomes ERROR.
            result = new ExportResult();
            result.setState(RvDEItemGroup.SharedStatus.ERROR);
            result.getNotif().addException(e);
        }

        // Every state other than FILEOK, including the error results built above, takes the else
        // branch.
        if (result.getState() == RvDEItemGroup.SharedStatus.FILEOK)
        {
            result.getNotif().addInfo(Rvlog.doStamp("Succesfully published file '" + shareFileName + "'", timeStart));

            if (subObj != null)
            {
                Path savedFile = result.getFile().toPath();
                //  Set the shared group path as "savedFile"
                RvDEItemGroup highestLevelGroup;
					
				ShareValidationState subObjState = subObj.getValidationState();
				RvDE de = subObj.getSourceProject() != null ? subObj.getSourceProject().getDE() : null;
            	
				// A subscription with no validation state is looked up under the Subscriptions
				// system group, one with a state under ValidationProcess;
				// getSystemGroup_createIfNeeded creates the group if it is missing. With no source
				// project, rootGroup is null.
				RvSystemDef.SystemGroup s = subObjState == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess;
				RvDEItemGroup rootGroup = de != null ? de.getSystemGroup_createIfNeeded(s) : null;
					
                // If no subscription root group matches the saved file, the share metadata goes on
                // the selected group itself.
                highestLevelGroup = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, savedFile);
                if (highestLevelGroup == null)
                    highestLevelGroup = selectedGroup;

                // additionalZipMetaDatas must be non-null whenever subObj is set, because contains
                // is called on it here. If it mentions VALIDATIONSTATUS, the stored status is
                // NONE; otherwise it is OK.
                RvDEItemGroup.SharedStatus publicationStatus = !additionalZipMetaDatas.contains("VALIDATIONSTATUS") ? RvDEItemGroup.SharedStatus.OK : RvDEItemGroup.SharedStatus.NONE;

                highestLevelGroup.setGroupShareMetadata(publicationStatus, savedFile.toString(), shareasUser, comments, appropriationList);
            }
            else
            {
                Rvlog.logger.warn("No subscription object!");
            }

            // For a transient group, the subscription's transient data is marked as a writable MSZ
            // spanning several groups. The selected group is its root and that group's parent its
            // system group, and it takes the export's bytes, version id and internal format.
            if(RvDE.isTransient(selectedGroup) && subObj != null) 
            {
                RvTransientData data = subObj.getTransientData();
                data.format = "MSZ";
                data.setSystemGroup(selectedGroup.getParent());
                data.setRootGroup(selectedGroup);
                // The long id is cast to int, so only its low 32 bits are kept.
                data.rootGroupId = (int) selectedGroup.id();
                data.bOneSingleGroup = false;
                data.bReadOnly = false;
                if(result != null)
                {
                    data.buffer = result.getBytes();
                    data.versionId = result.getVersionID();
                    data.internalFormat = result.getInternalFormat();
                }
            }
            
            // Listeners get a GROUP_SHARED change, with the group under key "GROUP" and the output
            // file under key "FILE".
            RvConfigurationManager mgr = new RvConfigurationManager();
            mgr.setConfigurationItem("GROUP", selectedGroup);
            mgr.setConfigurationItem("FILE", shareFile);
            RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.GROUP_SHARED, mgr);
        }
        else
        {
            IRvNotification notif = result.getNotif();
            // The message includes the result's string form, added after any errors the export
            // already recorded.
            notif.addError("Error while publishing file '" + shareFileName + "' : " + result);
            notif.finish();
        }
        return result;
    }

    /**
     * Does nothing when there is no subscription object, or when it has no validation state and
     * this is not a validation share. Otherwise it finds the highest shared group that matches the
     * subscription path under the source project's system group and passes it to extracted.
     */
    protected static void checkState(final RvDEItemGroup selectedGroup, final String shareFileName, final @Nullable SubscriptionObject subObj, final boolean isValidation,
            final IRvProject project, final RvGroupStructureNode gsNode)
    {
        // Check that a shareing in the same subscriptions/validation path:
        // - has not already been done
        // - has not already partially been done
        // 
        // the goal here is to avoid having two or more shareings in the same validation/subscriptions folder sharing group
        // in a descendence relation like this one:
        // All_Reports
        //      Report
        //          Agenda
        // -> So that a Report_xyz has no risk to be updated by two different Report folders with different agenda...
        //
        // The only authorized cases are the ones like this one, where all group are strict subcategories like this: 
        //      Report
        //          Agenda
        //          Incoming Sondages
        //          Rapports Fermentation
        //          Rapports Sondages
        if (subObj == null)
            return;
        // So a validation share whose subscription has no validation state still goes on, and
        // searches under the Subscriptions system group.
        if (subObj.getValidationState() == null && !isValidation)
            return;
        ShareValidationState subObjState = subObj.getValidationState();
        RvDE de = subObj.getSourceProject() != null ? subObj.getSourceProject().getDE() : null;
        RvSystemDef.SystemGroup typeGroup = subObjState == null ? RvSystemDef.SystemGroup.Subscriptions : RvSystemDef.SystemGroup.ValidationProcess;
        RvDEItemGroup rootGroup = de != null ? de.getSystemGroup_createIfNeeded(typeGroup) : null;

        RvDEItemGroup currentHighestGroupShared = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, subObj.getPath());
        extracted(selectedGroup, shareFileName, subObj, project, gsNode, currentHighestGroupShared);

    }

    /**
     * Does nothing when no highest shared group was found, or when that group already sits
     * directly under the ValidationProcess system group. Otherwise it rearranges the selected
     * group's structure under the project's ValidationProcess group, as the comments below
     * describe.
     */
    protected static void extracted(final RvDEItemGroup selectedGroup, final String shareFileName, final SubscriptionObject subObj, final IRvProject project,
            final RvGroupStructureNode gsNode, final RvDEItemGroup currentHighestGroupShared) {
    	
    	RvSystemDef.SystemGroup systemGroup = RvSystemDef.SystemGroup.ValidationProcess;
    	
        if (currentHighestGroupShared == null)
            return;

        // getParent() is expected to be non-null here; the parent's system-group id is compared
        // with ValidationProcess.
        if(currentHighestGroupShared.getParent().getSystemGroupId() == systemGroup.id())
            return;

        // here we found that there is a highest level group
        // Check that highest-level group has the same name as the share to be done.
        // If not, assume that user wants to share a SUB-stuff into the newly-named category, like this:
        // Report2  <- User wants to share agenda information into Report2
        //      Agenda <- exists already and has a key
        // Nest it should be like this 
        // Report2
        //      Report2
        //          Agenda
        RvGroupStructure groupStructure = gsNode.structure();
        // The name is the untrimmed share file name and is compared case-sensitively, while the
        // output path used the trimmed form, so "Report " and "Report" do not match here.
        String name = shareFileName; 
        // This group comes from the selected group's own project, not from the subscription's
        // source project used in checkState.
        RvDEItemGroup concernedGroup = project.getDE().getSystemGroup_createIfNeeded(systemGroup);

        if (!currentHighestGroupShared.name().equals(name))
        {
            // create a group named after the share under concernedGroup and move the selected group into it

            // create group
            RvGroupStructureNode myNewShareHatGroupNode = null;
            RvDEItemGroup myNewShareHatGroup = null;

            RvDEItemGroup father = concernedGroup;
            // If concernedGroup were null, parent id 0L would be passed instead.
            myNewShareHatGroupNode = groupStructure.createGroupStructureNode(name, 0, father != null ? father.id() : 0L, null);

            myNewShareHatGroup = myNewShareHatGroupNode.getItemGroup();
            // The new parent group is tagged with the subscription file name, then given a copy of
            // the selected group's metadata.
            myNewShareHatGroup.addMetadata("SUBSCRIPTIONPATH", subObj.getFileName(), true);
            myNewShareHatGroup.getMetadataSet().addMetadata(selectedGroup.getMetadataSet());

            // the following move won't affect the groups being shared since we don't move their
            // parents, just a level down the hierarchy
            groupStructure.moveGroupNode(selectedGroup.getGroupStructureNode(), myNewShareHatGroupNode, true);
        }
        else
        {
            // same name: move the existing highest group under the validation system group
            groupStructure.moveGroupNode(currentHighestGroupShared.getGroupStructureNode(), concernedGroup.getGroupStructureNode(), true);
        }
    }

    /**
     * Shows ShareState, SubscribeAction and ShareValidationState values as text, tooltip and a
     * 16-pixel icon. A SubscribeAction's text and tooltip come from a translation key built from
     * its name in lower case, so action FOO uses "Dialog_SubscriptionsManager.ttc.foo" with a
     * fixed icon.
     */
    public static class ShareStatusCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void setValue(@Nullable final Object value)
        {
            String text, ttip, iconName;
            if (value instanceof ShareState)
            {
                ShareState state = (ShareState) value;
                text = state.getName();
                ttip = state.getDescription();
                iconName = state.geticonName();
            }
            else if (value instanceof SubscribeAction)
            {
                SubscribeAction action = (SubscribeAction) value;
                RvTranslation tr = new RvTranslation("Dialog_SubscriptionsManager.ttc." + action.name().toLowerCase());
                text = tr.toString();
                ttip = tr.getTooltip().toString();
                iconName = "icons/dialogues/ignored.png";
            }
            else if (value instanceof ShareValidationState)
            {
                
                ShareValidationState validation = (ShareValidationState) value;
                text = validation.getName();
                ttip = validation.getDesciption();
                iconName = validation.geticonName();
            }
            else
            {
                // Any other value, null included, shows "INVALID" with a tooltip such as "Unknown
                // state: null" and an empty icon name.
                text = "INVALID";
                ttip = "Unknown state: " + Objects.toString(value);
                iconName = "";
            }
            // DefaultTableCellRenderer reuses one component for every cell, so border, text,
            // tooltip and icon are all set again on each call.
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            setText(text);
            setToolTipText(ttip);
            setIcon(RvIconHelper.setImageIcon("", iconName, 16));
        }

    }

    /**
     * Shows a file name with its full value as the tooltip. For a Path, the last element is shown
     * with its extension. For a String, the base name is shown without it, so "/a/b/report.msz"
     * shows "report". Other values show "INVALID".
     */
    public static class SubscriptionCellRendererFileName extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void setValue(@Nullable final Object value)
        {
            if (value instanceof Path)
            {
                Path p = (Path) value;
                setText(p.getFileName().toString());
                setToolTipText(p.toString());
            }
            else if (value instanceof String)
            {
                String s = (String) value;
                String fname = FilenameUtils.getBaseName(s);
                setText(fname);
                setToolTipText(s);
            }
            else
            {
                setText("INVALID");
                setToolTipText(Objects.toString(value));
            }
        }

    }
}
