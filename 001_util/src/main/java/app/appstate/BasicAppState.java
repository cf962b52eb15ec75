/*
 * A minimal, deprecated RvAppState with no user interface. Most overrides do nothing or return
 * null, false, empty strings or fixed values, while confirmations and pre-action checks answer yes
 * and launch reports success. Its real work is loading the model structure from a folder and
 * starting the JavaFX runtime once. That start-up is guarded by a static flag shared by
 * initJavaFX, isInitJavaFX and initGUIEnvironment. getCurrent gives typed access when the current
 * app state is an instance of this class.
 */
package app.appstate;

import app.RvApplication;
import app.RvInterface;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import campaign.RvAcquisitionCampaign;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Map;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import notifications.RvNotificationsManager;

import preferences.Quality;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import subscriptions.CollaborativeSystemManager;
import subscriptions.ShareManager;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import subscriptions.ValidationWorkflowManager;

import system.IRvUser;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.RvContextualMenuManager;
import util.config.RvConfiguration;

import view.gen.RvPanel;

@Deprecated
public class BasicAppState extends RvAppState {

    /**
     * Value reported by isReady; it is false unless set elsewhere, since it is protected.
     */
    protected boolean m_isReady;

    @Override
    @Deprecated
    public void manageApplicationKeyEvents() {

    }

    @Override
    @Deprecated
    public void ignoreApplicationKeyEvents() {

    }

    @Override
    public boolean isReady()
    {
        return m_isReady;
    }

    @Override
    public Quality allowableOctreeQuality() {
        return Quality.MEDIUM;
    }

    @Override
    public RvContextualMenuManager contextualMenuManager() { return null; }

    @Reflect
    public BasicAppState()
    {

    }


    /**
     * Returns null rather than throwing when the current app state is some other RvAppState
     * subtype.
     */
    public static BasicAppState getCurrent() {
        final RvAppState current = RvAppState.getCurrent();
        if (current instanceof BasicAppState)
            return (BasicAppState) current;
        else return null;
    }

    @Override
    public Object performBeforeAction(OperationType opType, Object concernedData) {

        return true;

    }

    @Override
    public void configureKeyEvents() {

    }

    @Override
    public boolean whenCampaignReady(RvAcquisitionCampaign campaign)
    {

        return true;
    }

    @Override
    public void performAfterAction(OperationType opType, Object concernedData) {

    }

    @Override
    public ButtonFeatures getSharedButtonFeatures(RvDEItemGroup group, RvDEItemGroup.SharedStatus sShareStatus) {
    	return null;
    }
    
    @Override
    public void setShareStatus(@NotNull RvDEItemGroup group, @NotNull RvDEItemGroup.SharedStatus sStatus) {

    }

    @Override
    public boolean loadModelStructure(Path modekStructureRootPath)
    {
        return m_modelStructure.load_fromFolder(modekStructureRootPath);
    }

    @Override
    public JFrame getApplicationFrame() {
        return null;
    }


    @Override
    @Deprecated
    public JDialog getOnTop() {
        return null;
    }

    @Override
    public JFrame getConformityFrame() {
        return null;
    }


    @Override
    public void setApplicationWaitCursor(Object originDialog) {

    }


    @Override
    public void setApplicationDefaultCursor(Object originDialog) {

    }

    /**
     * Declines every shutdown request by returning false.
     */
    @Override
    public boolean tryToShutDown() {
        return false;
    }


    /**
     * Process-wide flag set by the first initJavaFX call and shared by all instances.
     */
    static public boolean s_bInitJavaFX = false;

    /**
     * Creating a JFXPanel starts the JavaFX runtime as a side effect. setImplicitExit(false) keeps
     * the runtime alive after the last JavaFX window closes, so later windows can still open. The
     * flag turns repeated calls into no-ops.
     */
    static public void initJavaFX()
    {
        if (!s_bInitJavaFX) {
            s_bInitJavaFX = true;
            new JFXPanel();
            Platform.setImplicitExit(false);
        }
    }


    @Override
    public RvNotificationsManager getNotificationManager() {
        return null;
    }

    @Override
    public void ApplyLicenseFeatures() {

    }

    @Override
    public boolean transientDataIsNoWrite(RvTransientData data, RvProject project) {
        return false;
    }

    @Override
    public RvPanel activePanel() {
        return null;
    }

    @Override
    public boolean initGUIEnvironment() {
        initJavaFX();
        return true;
    }

    @Override
    public void showMessageDialog(RvTranslation text, RvTranslation title, MessageTypes mstype, Icon icon) {

    }

    @Override
    public boolean askForConfirm(RvTranslation message, RvTranslation title, MessageTypes mstype) {
        return true;
    }

    @Override
    public RvApplication.ExitCode launch(RvConfiguration rvConfig, RvProject projectToLoad, Map<String, String> argsAsMap) {
        return RvApplication.ExitCode.SUCCESS;
    }

    @Override
    public RvProject findOrAskForProject(Map<String, String> args, RvConfiguration rvConfig, IRvUser rvUser) {
        return null;
    }

    @Override
    public void showInterface(RvInterface theInterface) {

    }



    @Override
    public boolean isInitJavaFX() {
        return s_bInitJavaFX;
    }

    /**
     * Ends the JavaFX runtime but leaves s_bInitJavaFX set, so a later initJavaFX call does
     * nothing.
     */
    static public void exitJavaFX() {
        Platform.exit();
    }

    @Override
    public String getMySurveyVersion() {
        return "1.4.4.X";
    }

    @Override
    public String getMySurveyVersionDate() {
        return "12/07/2018";
    }

    @Override
    public boolean getEditorMode() {
        return false;
    }

    @Override
    public void showProcessResult(Window parent, RvTranslation title, RvTranslation header, String result) {

    }

    @Override
    public void makeScreenshotPanel(RvPanel panel) {

    }

    @Override
    public void initializeEditRightsForItems() {

    }

    @Override
    public boolean getEditRight(int classId, FrameType type) {
        return false;
    }

    @Override
    public boolean isQuickMode() {
        return false;
    }

    @Override
    public @Nullable
    SubscriptionsManager getSubscriptionMan() {
        return null;
    }

    @Override
    public CollaborativeSystemManager getCollaborativeSystemManager() {
        return null;
    }

    @Override
    public ValidationWorkflowManager getValidationWorflowManager() {
        return null;
    }

    @Override
    public void controlShare(SubscriptionObject subscriptionObject) {

    }

    @Override
    public void controlSubscriptions() {

    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getVersionDate() {
        return "";
    }

    @Override
    public ShareManager getShareManager() {
        return null;
    }

	@Override
	public void initializeTrajectoryBrowser(RvDEElement elem) {
		
	}


}
