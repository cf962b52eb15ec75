package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Tuple3;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.picking.RvToolHint;

/**
 * Class for performing a sequence of selections until a compiling action is possible.
 * Extend this class to add additional functionality for selecting certain instance types
 */
public abstract class RvSequentialSelector {

    /**
     * SUCCESS, WARN, ABORT, IN_PROGRESS and FAILED each pick a different status text in
     * checkStageAndNotify; only NORMAL keeps the tool hint and picking observer attached.
     */
    public enum SequenceResult {
        SUCCESS, WARN, ABORT, NORMAL, FAILED, SILENT, IN_PROGRESS
    }

    /**
     * When set, the stage check after adding an item runs later on the Swing event thread
     */
    public static boolean RUN_ASYNC = true;
    /**
     * Index of the stage waiting for input. It equals the number of selected items while running,
     * reaches the stage count when all are filled, and is set to -1 by abort.
     */
    protected int m_iStage = 0;
    protected @NotNull
    List<ISelectable> m_vSelectedItems = new ArrayList<>();
    protected RvToolHint m_toolHint;
    protected Function<Object, SequenceResult> m_callback;
    /**
     * Utility for listening to object picking
     */
    protected final Observer m_pickingObserver = this::onPickedPointCloud;
    /**
     * Compile task run asynchronously after all stages are filled.
     * NOTE: Compiling might require some time!
     */
    private @Nullable
    CompletableFuture<SequenceResult> m_cfCompile;
    private boolean m_notifyUser = true;
    private @NotNull
    List<RvSelectionStage> m_vStages = new ArrayList<>();


    /**
     * True only while a compile future exists and has not finished; abort refuses to run during
     * this time.
     */
    protected boolean isCompiling() {
        if (getCompile() == null) {
            return false;
        } else return !getCompile().isDone();
    }

    public CompletableFuture<SequenceResult> getCompile() {
        return m_cfCompile;
    }

    public int getStage() {
        return m_iStage;
    }

    public List<ISelectable> getSelectedItems() {
        return m_vSelectedItems;
    }

    /**
     * Checks if all stages are filled.
     * Unlike isStarted, this does not check if the value is set to -1 (failed)
     */
    public boolean isEnd() {
        // Stage count is resolved through getStages, so calling this may create the stages lazily.
        if (getStages().size() == m_iStage) {
            return true;
        } else return false;
    }

    public boolean isStarted() {
        if (m_iStage >= 0) {
            return true;
        } else return false;
    }

    /**
     * Started or workers are compiling
     */
    public boolean isActive() {
        // A sequence stays active after its last stage is filled for as long as the compile is
        // still running.
        if (isStarted() && !isEnd() || isCompiling()) return true;
        return false;
    }

    /**
     * Clears the stage list too, so the next getStages call rebuilds it via createStages.
     */
    public void clear() {
        restart();
        m_vStages.clear();
    }

    protected abstract List<RvSelectionStage> createStages();

    /**
     * Caption to show in context menu or tooltip
     */
    abstract public RvTranslation getMenuCaption();

    /**
     * Icon to show in toolbar
     */
    abstract public String getMenuIcon();

    public void setNotifyUser(boolean val) {
        m_notifyUser = val;
    }

    public final List<RvSelectionStage> getStages() {
        // Stages are created lazily because createStages is abstract and subclass fields are not
        // ready during the base constructor.
        if (m_vStages.isEmpty()) m_vStages = createStages();
        return m_vStages;
    }

    /**
     * Cancelling the future does not stop compileResult if it is already running; dropping the
     * reference lets sequenceFilled start a fresh compile.
     */
    public void restart() {
        m_iStage = 0;
        m_vSelectedItems.clear();
        if (getCompile() != null) {
            getCompile().cancel(true);
            m_cfCompile = null;
        }
    }

    /**
     * Creates the selector without registering a menu item
     */
    protected RvSequentialSelector() {
        // Passing a null menu list makes the delegated constructor return before any menu item is
        // registered.
        this((List) null, 20);
    }

    /**
     * Pre-selected item
     */
    public ISelectable getPreItem() {
        return RvSelectionManager.getCurrent().getMySelectedItem();
    }

    protected RvSequentialSelector(final int iIconSize, List<ButtonFeatures> vFeatures) {
        ISelectable itemFirst = getPreItem();
        // The entry is not offered when the current selection cannot start this sequence.
        if (itemFirst != null && !canAddItem(itemFirst)) return;
        if (vFeatures == null) return; // Action prevented from caller
        // Callback for running the task "as initial selection"
        final AbstractAction action = new AbstractAction("") {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent ae) {
                // The pre-selected item is read again at click time, since the selection may have
                // changed after the button was built.
                ISelectable itemFirst = getPreItem();
                // Restart comes before canAddItem so the check runs against stage 0 with an empty
                // list.
                restart();
                if (!canAddItem(itemFirst)) itemFirst = null;
                RvSelectionManager.getCurrent().startSequence(RvSequentialSelector.this, itemFirst);
            }
        };

        ButtonFeatures ft = new ButtonFeatures(getMenuCaption(), getMenuCaption(),
                "", getMenuIcon(),
                iIconSize, IProperty.EditableState.ENABLED, true, JButton.class,
                null, null, action);
        vFeatures.add(ft);
    }

    /**
     * @param contextualMenuItems Popup menu item from manager
     * @param iIconSize
     */
    @SuppressWarnings("nls")
    protected RvSequentialSelector(final List<IRvMenuItem> contextualMenuItems, int iIconSize)
    {
        final ISelectable itemFirst = getPreItem();
        // Unlike the other constructors, the first item is captured now and reused when the menu
        // item runs.
        if (itemFirst != null && !canAddItem(itemFirst)) return;
        if (contextualMenuItems == null) return; // Action prevented from caller

        final Runnable rRunCommand = () -> RvSelectionManager.getCurrent().startSequence(this, itemFirst);
        final RvMenuItem menuDemo = new RvMenuItem(getMenuCaption(), false, getMenuIcon(), rRunCommand, iIconSize);
        contextualMenuItems.add(menuDemo);
    }

    /**
     * @param toolbar   Add the button to the desired toolbar panel
     * @param iIconSize
     */
    @SuppressWarnings("nls")
    protected RvSequentialSelector(final JToolBar toolbar, int iIconSize) {
        final String iconPath = "";
        List<String> vIcons = ButtonFeatures.createIconStates(getMenuIcon());
        final Action action = new AbstractAction(null) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Restart comes before canAddItem so the check runs against stage 0 and not the
                // stage left over from an earlier run.
                restart(); // First, clear
                final RvSelectionManager manSel = RvSelectionManager.getCurrent();
                ISelectable item = manSel.getMySelectedItem();
                if (!canAddItem(item)) item = null;
                manSel.startSequence(RvSequentialSelector.this, item);
            }
        };
        JButton btnTest = ButtonFeatures.createButton(RvTranslation.EMPTY, vIcons, iconPath, null, action, getMenuCaption(), iIconSize);
        toolbar.add(btnTest);
    }


    /**
     * Start if a valid item is passed
     */
    public void start(Object itemFirst, Function<Object, SequenceResult> callback) {
        // The callback is set after restart and before the first item is added, so a single-stage
        // sequence that compiles at once already sees it.
        restart();
        setCallback(callback);
        if (itemFirst != null) {
            // The caller has already validated the item, so the warning beep is skipped; a null
            // item only shows the first stage's instructions.
            addSelectedItem(itemFirst, false);
            // false, skip warn.
        } else checkStageAndNotify();
        // Pick observing is registered after the first stage check, and detach removes it again
        // when the sequence leaves NORMAL.
        if (listenToPicking()) RvSelectionManager.getCurrent().observePicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
    }

    protected boolean listenToPicking() {
        return false;
    }

    public final boolean abort() {
        return abort(true);
    }

    public synchronized boolean abort(boolean bVerbose) {
        // A running compile cannot be stopped here; callers get false and the state stays
        // unchanged.
        if (isCompiling()) return false; // Cannot abort while compiling
        if (isEnd()) return true; // Already done
        // Any negative stage makes isStarted false, so the following check reports ABORT and
        // detaches.
        m_iStage = -1;  // Disable for further actions
        checkStageAndNotify(bVerbose);
        return true;
    }

    /**
     * User messages, for text in the bottom bar
     */
    protected void notifyUser(@NotNull RvTranslation trText, int iSeconds, @Nullable RvTranslation textAfterTimer) {
        notifyUser(trText, iSeconds, textAfterTimer, null, null);
    }

    /**
     * User messages, for text in the bottom bar, with color
     */
    protected void notifyUser(@NotNull RvTranslation trText, int iSeconds, @Nullable RvTranslation textAfterTimer, @Nullable Color clrFore, @Nullable Color clrBack) {
        // Empty texts ignore the m_notifyUser flag so the status bar can still be cleared.
        if (!trText.isEmpty()) {
            if (!m_notifyUser) return;
        }
        final RvAppState appState = RvAppState.getCurrent();
        if (appState == null) return;
        appState.setWarningText(trText, iSeconds, textAfterTimer, clrFore, clrBack);
    }

    protected void detach() {
        if (m_toolHint != null) {
            m_toolHint.deactivate();
            m_toolHint = null;
        }
        if (listenToPicking()) RvSelectionManager.getCurrent().stopObservingPicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickingObserver);
    }


    /**
     * Updates the UI
     */
    protected final SequenceResult checkStageAndNotify() {
        return checkStageAndNotify(true);
    }

    /**
     * Updates the UI
     *
     * @return the state of the sequence
     */
    protected synchronized SequenceResult checkStageAndNotify(boolean bVerbose) {
        RvTranslation trText = null;
        RvTranslation trAfter = null;
        Color clrFore = null;
        Color clrBack = null;
        SequenceResult res;

        // The order matters: abort (-1) is checked before completion, and completion before stage
        // lookup, because getCurrentStage logs an error when the index is out of range.
        if (!isStarted()) res = SequenceResult.ABORT;
        else if (isEnd()) {
            trAfter = RvTranslation.EMPTY;
            // The first call starts the compile and returns IN_PROGRESS; the compile thread calls
            // this method again when it finishes, which reports the final result.
            res = sequenceFilled();
        } else if (getCurrentStage() != null) res = SequenceResult.NORMAL;
        else res = SequenceResult.FAILED; // Failed to access the current stage

        switch (res) {
            case SUCCESS:
                trText = new RvTranslation("Sequential.ttc.selectComplete");
                clrBack = Color.GREEN;
                break;
            case WARN:
                trText = new RvTranslation("Sequential.ttc.compileWarn");
                clrBack = Color.YELLOW;
                break;
            case ABORT:
                trText = new RvTranslation("Sequential.ttc.selectCancel");
                trAfter = RvTranslation.EMPTY;
                clrBack = Color.YELLOW;
                break;
            case NORMAL:
                trText = getCurrentStage().getInstructions();
                final RvAppState as = RvAppState.getCurrent();
                final JFrame frame;
                if (as == null) frame = null;
                else frame = as.getApplicationFrame();
                if (m_toolHint == null) {
                    m_toolHint = new RvToolHint(trText, frame);
                    m_toolHint.activate();
                } else m_toolHint.setText(trText);
                clrBack = Color.GREEN;
                // The instructions are used again as the after-timer text, so they come back once
                // the 4 second message expires.
                trAfter = trText; // Retrigger
                break;
            case SILENT:
                trText = RvTranslation.EMPTY;
                break;
            case IN_PROGRESS:
                trText = new RvTranslation("Sequential.ttc.compileInProgress");
                trAfter = trText;
                break;
            default:
                trText = new RvTranslation("Sequential.ttc.compileFailed");
                clrBack = Color.YELLOW;
                break;
        }
        // Every result except NORMAL ends user interaction by removing the tool hint and picking
        // listener.
        if (res != SequenceResult.NORMAL) detach();
        // A message without after-text is shown with a duration of 0; otherwise it lasts 4
        // seconds.
        if (bVerbose && trText != null) notifyUser(trText, trAfter == null ? 0 : 4, trAfter, clrFore, clrBack);
        return res;
    }

    public RvSelectionStage getCurrentStage() {
        if (m_iStage >= 0 && m_iStage < getStages().size())
            return getStages().get(m_iStage);
        else {
            Rvlog.logger.error("Cannot get stage " + m_iStage + "/" + (getStages().size() - 1));
            return null;
        }
    }


    public final boolean addSelectedItem(ISelectable item) {
        return addSelectedItem(item, true);
    }

    /**
     * Adds the item to the current stage
     *
     * @param obj   Must be an ISelectable item or a 3D point
     * @param bWarn Check the item and warn if it cannot be added
     * @return added
     */
    public boolean addSelectedItem(@Nullable final Object obj, boolean bWarn) {
        // Items arriving after abort or after the last stage are ignored.
        if (obj == null || !isStarted() || isEnd()) return false;
        final ISelectable objCompatible = convertItem(obj);
        if (bWarn && !canAddItem(objCompatible)) {
            Toolkit.getDefaultToolkit().beep();
            notifyUser(new RvTranslation("Sequential.ttc.selectInvalid"), 2, null, Color.BLACK, Color.RED);
            return false;
        }
        addItem(objCompatible);
        // With RUN_ASYNC the stage check runs later on the event thread, so the caller returns
        // before any compile has started.
        if (RUN_ASYNC) SwingUtilities.invokeLater(this::checkStageAndNotify);
        else checkStageAndNotify();
        return true;
    }

    /**
     * Called when the point cloud is picked
     */
    protected void onPickedPointCloud(final Observable source, final Object data) {
        if (data instanceof RvPickPointInfo)
            onPickedPointCloud((RvPickPointInfo) data);
    }

    /**
     * @param ptInfo
     * @return true for processing certain events
     */
    protected final boolean onPickedPointCloud(RvPickPointInfo ptInfo) {
        switch (ptInfo.type) {
            case MOUSE_HOVER:
                return onHoveredPointCloud(ptInfo);
            case MOUSE_CLICK:
                return onClickedPointCloud(ptInfo);
        }
        return false;
    }

    /**
     *
     * @param ptInfo
     * @return true if the point can be snapped
     */
    protected boolean onClickedPointCloud(RvPickPointInfo ptInfo) {
        return false;
    }

    /**
     * @param ptInfo
     * @return true if the picking is coming from a project
     */
    protected  boolean onHoveredPointCloud(RvPickPointInfo ptInfo) {
        return false;
    }

    protected synchronized SequenceResult sequenceFilled() {
        if (getCompile() == null) {
            createCompiler();
            return SequenceResult.IN_PROGRESS;
        } else if (getCompile().isCancelled() || getCompile().isCompletedExceptionally()) return SequenceResult.FAILED;
        else
            return getCompile().getNow(SequenceResult.FAILED); // Already started, and we do not care about the related error messages
    }

    public final void createCompiler() {
        // compileResult runs on the common pool; a callback that returns FAILED discards the
        // result, so selectResult reports FAILED.
        final CompletableFuture<SequenceResult> cfCompile = new CompletableFuture<>();
        m_cfCompile = cfCompile;
        CompletableFuture.supplyAsync(() -> {
            Object result = compileResult();
            if (getCompile() != cfCompile) return SequenceResult.ABORT;
            if (m_callback != null) {
                if (m_callback.apply(result) == SequenceResult.FAILED) result = null;
            }
            return selectResult(result);
        }).exceptionally(t -> {
            Rvlog.logger.error(Rvlog.toString(t));
            return SequenceResult.FAILED;
        }).thenApplyAsync(res -> {
            // When this runs, getCompile may already refer to a later future if restart ran in
            // between; this compile then leaves the current state untouched.
            if (getCompile() != cfCompile) return res;
            cfCompile.complete(res);
            checkStageAndNotify(); // Triggered from background thread
            return res;
        });
    }


    /**
     * Select the first candidate from the compiled list.
     * Override this to implement additional selection behaviour.
     *
     * @return Success if an object was selected based on the compile
     */
    protected SequenceResult selectResult(Object result) {
        final RvSelectionManager manSel = RvSelectionManager.getCurrent();
        if (result == null || manSel == null) return SequenceResult.FAILED;
        // This checks for RvDEItem but casts to RvDEElement, so the cast only succeeds if the item
        // is also an RvDEElement.
        if (result instanceof RvDEItem)
            manSel.selectElement((RvDEElement) result);
        else if (result instanceof RvDEItem[]) {
            RvDEItem[] aItems = (RvDEItem[]) result;
            // An empty array or list gives WARN; otherwise only the first entry is selected,
            // through a recursive call.
            if (aItems.length == 0) return SequenceResult.WARN;
            else return selectResult(aItems[0]);
        } else if (result instanceof List<?>) {
            List<?> vItems = (List<?>) result;
            if (vItems.isEmpty()) return SequenceResult.WARN;
            else return selectResult(vItems.get(0));
        } else if (result instanceof RvSiteStructurePov)
            manSel.setSelectedSiteStructurePov((RvSiteStructurePov) result);
        else if (result instanceof RvSiteStructureNode)
            manSel.setSelectedSiteStructureNode((RvSiteStructureNode) result);
        else if (result instanceof RvPickPointInfo) {
            // Picked points need no selection
        } else {
            Rvlog.logger.debug("Unhandled selectResult.");
            return SequenceResult.FAILED;
        }
        return SequenceResult.SUCCESS;
    }

    protected boolean addItem(ISelectable item) {
        m_vSelectedItems.add(item);
        // The stage follows the list size, so each added item moves the sequence to the next
        // stage; adding the last one makes isEnd true.
        m_iStage = m_vSelectedItems.size();
        Rvlog.logger.debug("Added item [" + (m_iStage - 1) + "] " + item.getClass().getSimpleName());
        return true;
    }

    /**
     * Check if we can register the item at the end
     */
    public boolean canAddItem(Object item) {
        if (item == null) return false;
        if (getCurrentStage() == null) return false; // Must be started
        if (item instanceof RvDEElement) {
            if (((RvDEElement) item).isInRecycleBin()) return false;
        }
        List<Class<? extends ISelectable>> vClasses = getCurrentStage().getClasses();
        if (vClasses == null) return false; // Classes not filled
        for (Class<? extends ISelectable> c : vClasses) {
            // An item matching a stage class is refused if it was already selected in an earlier
            // stage, so one object cannot fill two stages.
            if (c.isAssignableFrom(item.getClass())) {
                return !getSelectedItems().contains(item);
            }
        }
        return false;
    }

    /**
     * Convert an object to a selectable item type.
     * Can be used to subclass the selector used for points, arcs, lines. See pick points from the projects.
     */
    public ISelectable convertItem(Object item) {
        if (item instanceof Tuple3) {
            // Raw 3D points are wrapped as click picks so they can be handled like selectable
            // items.
            return new RvPickPointInfo((Tuple3) item, RvPickPointInfo.PickTypes.MOUSE_CLICK);
        } else if (item instanceof ISelectable)
            return (ISelectable) item;
        else return null;
    }

    protected void setCallback(Function<Object, SequenceResult> callback) {
        m_callback = callback;
    }

    /**
     * Compile the result from the selected items. Return a single value or a list.
     * Override this to implement custom compiler behaviour.
     */
    public abstract Object compileResult();

    /**
     * Can be used to avoid erroneous cleanup after selection of a new item in the viewport
     */
    public boolean allowsItemSelectionChangeWhenActive() {
        return true;
    }
}
