/*
 * Turns mouse input on 3D canvas panels into item creation, editing, selection, hover and popup
 * actions, and runs a small background scheduler for this work. Panels wrap AWT events as
 * RvPanelMouseEvent and queue them with pushEvent. A single thread drains the queue every 50 ms,
 * merging runs of move/drag events and summing wheel events, and then calls each panel's
 * handleRvMouseEvent. The public static helpers take a panel's canvas and RvPanelStateManager:
 * getPickedStructurePoint fills an RvPickingManager, and modifyItemOrUpdateSelection,
 * processItemEditionMouseMoved and updateItemNormalized pass that pick through updateItem, which
 * reshapes the item and moves the 3D cursor. The same thread also runs delayed, throttled and
 * looped Runnables every 100 ms, plus any task given to submitCallable, so all of this work runs
 * one task at a time.
 */
package view.gen;

import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemUpdater;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import object.misc.RvPovItem;
import object.obj3d.points.RvAnnotation3DItem;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.RvPopupContent;
import util.components.dialogs.RvTextFieldDialog;
import util.components.popup.RvMenuTitleItem;
import util.components.popup.Separator;
import util.cursor.RvCursor3D;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.picking.RvUtilPicking;

/**
 * Every member is static, so the event queue, the scheduler thread and the delayed-call list are
 * shared by all panels in the process.
 */
public class RvPanelActionHelper {


    /**
     * Represent data needed to emulate a mouse event
     */
    public static  class RvPanelMouseEvent{
        /**
         * Null if the event was not built from an AWT mouse event
         */
        public final @Nullable MouseEvent mouseEvent;
        /**
         * MOUSE_WHEEL_MOVED, MOUSE_DRAGGED and MOUSE_MOVED are merged by manageMouseEvents. Every
         * other type is delivered one for one, after any pending merged events have been sent.
         */
        public enum Type{
            MOUSE_PRESSED,MOUSE_CLICKED,MOUSE_DOUBLE_CLICKED,MOUSE_DRAGGED,MOUSE_MOVED,MOUSE_WHEEL_MOVED,MOUSE_RELEASED
        }
        /**
         * Neither constructor sets this, so the creator must assign it. A null value falls into
         * the "any other event" branch of manageMouseEvents and is dispatched directly.
         */
        public Type eventType;
        /**
         * Receives the event through handleRvMouseEvent. Neither constructor sets it.
         * manageMouseEvents sends a pending merged event as soon as the next event comes from
         * another panel, and isSelectedElementUnderMouse reads the canvas from this panel.
         */
        public RvPanel sourcePanel;
        public int mouseX; //relative X position of the mouse in the Canvas
        public int mouseY; //relative Y position of the mouse in the Canvas

        //modifiers
        public boolean isControlDown = false;
        public boolean isAltDown = false;
        public boolean isShiftDown = false;
        
        //the state save when mouse was pressed (for example the selected Item)
        public RvPanelStateManager state;

        //WHEEL
        public int mouseWheelScrollType; //corresponding to MouseWheelEvent.WHEEL_UNIT_SCROLL or MouseWheelEvent.WHEEL_BLOCK_SCROLL
        /**
         * After merging, this holds the sum of all merged wheel events. Example: queued events of
         * +1, +1 and -3 reach the panel as one event with -1.
         */
        public int mouseWheelUnitsToScroll;
        
        /**
         * Without an AWT event, the canvas-relative mouseX/mouseY are returned unchanged, so the
         * result is in screen coordinates only when mouseEvent is set.
         */
        public Point getScreenMousePosition() {
            if (mouseEvent == null) {
                return new Point(mouseX, mouseY);
            }
            return mouseEvent.getLocationOnScreen();
            
        }

        /**
         * These three methods pass the stored AWT event to isButtonInvolved, so they are only
         * meaningful for events constructed from a MouseEvent.
         */
        public boolean isLMBInvolved() {
            return isButtonInvolved(mouseEvent, MouseEvent.BUTTON1);
        }
        public boolean isMMBInvolved() {
            return isButtonInvolved(mouseEvent, MouseEvent.BUTTON2);
        }

        public boolean isRMBInvolved() {
            return isButtonInvolved(mouseEvent, MouseEvent.BUTTON3);
        }

        /**
         * Maps a field name to a printable value for toString. Names with no case here, such as
         * sourcePanel, return null and are left out of the dump. Null object fields print as the
         * word null.
         */
        public String getValue(String nameField) {
            if(nameField == null)
                return null;
            switch(nameField){
                case "mouseEvent":
                    return mouseEvent != null? mouseEvent.toString(): "null";
                case "eventType":
                    return eventType != null? eventType.toString(): "null";
                case "isControlDown":
                    return Boolean.toString(isControlDown);
                case "isAltDown":
                    return Boolean.toString(isAltDown);
                case "isShiftDown":
                    return Boolean.toString(isShiftDown);
                case "state":
                    return "RvPanelStateManager from RvPanelMouseEvent : " + (state != null? state.toString(): "null");
                case "mouseX":
                    return Integer.toString(mouseX);
                case "mouseY":
                    return Integer.toString(mouseY);
                case "mouseWheelScrollType":
                    return Integer.toString(mouseWheelScrollType);
                case "mouseWheelUnitsToScroll":
                    return Integer.toString(mouseWheelUnitsToScroll);
                default:
                    return null;
            }

        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();

            // Any declared field without a case in getValue is skipped silently, so a new field
            // needs a case there to be printed. getDeclaredFields does not guarantee an order, so
            // the line order of the dump is not fixed.
            Field [] fields = RvPanelMouseEvent.class.getDeclaredFields();
            for(Field field : fields){
                String description = getValue(field.getName());
                if(description!=null){
                    builder.append(field.getName()).append(" : ").append(description).append("\n");
                }
            }

            return builder.toString();
        }

        /**
         * Builds an event with no AWT source: the modifiers are false and the coordinates are 0
         * until the caller fills the public fields.
         */
        public RvPanelMouseEvent (){
            this(null);
        }
        public RvPanelMouseEvent (@Nullable MouseEvent me){
           mouseEvent = me;

            // Only the modifiers and coordinates are copied from a real MouseEvent. The button and
            // the event type are never copied.
            if(me == null)
                return;
            //modifiers
            isAltDown = me.isAltDown();
            isControlDown = me.isControlDown();
            isShiftDown = me.isShiftDown();
            //Let's save associated coordinates
            mouseX = me.getX();
            mouseY = me.getY();
        }

        /**
         * True when iButton is the button whose state changed in this event, or when the extended
         * modifiers show that button held down. The second test covers events where getButton does
         * not report it. Example: while the right button is held, getModifiersEx contains
         * BUTTON3_DOWN_MASK, so BUTTON3 matches. me must be non-null.
         */
        public static boolean isButtonInvolved(MouseEvent me, int iButton) {
            if (iButton == me.getButton()) {
                return true;
            }
            if ((InputEvent.getMaskForButton(iButton) & me.getModifiersEx()) != 0) {
                return true;
            }
            return false;
        }

        /** Test if the selected element of the item is under the mouse */
        public boolean isSelectedElementUnderMouse() {
            //we have to test if the picked item (vertex or overlay) concerned by the event is the selected one
            //first, let's get the clicked item... it should be the same for the both...
            RvDEElement concernedItem = state.selectedItemBeforeMousePressed;

            //let's get the canvas
            RvCanvas3D canvas = sourcePanel.canvas();

            //let's test overlay element
            RvPickingItemElements pickElemCurrent = state.getSelectedItemElementsWhenMouseWasPressed();
            // Overlay picks use the canvas overlay tolerance, in pixels. The vertex test further
            // down uses the PICK_PRECISE tolerance instead. state and sourcePanel are dereferenced
            // without checks, so both must be set.
            double pickToleranceOverlay = canvas.pickToleranceOverlay();
            
            int overlayVertexIndex = pickElemCurrent.getOverlayVertexIndex();
            int mousePosX = mouseX;
            int mousePosY = mouseY;
            // When an overlay vertex was picked at press time, it alone decides the answer: the
            // method returns false here even if the 3D vertex would match. Example: overlay point
            // at (100,100) and mouse at (103,104) give a distance of 5, which passes a tolerance
            // of 6 but not 5, because the test is strict.
            if(overlayVertexIndex != -1 && concernedItem != null){
                Point2i pointOverlay = concernedItem.vertexOverlay(overlayVertexIndex,canvas);
                if(pointOverlay != null) {
                    double dist = Math.sqrt( (pointOverlay.x - mousePosX) *(pointOverlay.x - mousePosX) +
                            (pointOverlay.y - mousePosY)* (pointOverlay.y - mousePosY));
                    if(dist < pickToleranceOverlay)
                        return true;
                }
                // A null overlay position counts as not under the mouse.
                return false;
            }

            //Let's test the picked vertex
            int vertexIndex = pickElemCurrent.getVertexIndex();
            // Reached only when no overlay vertex was picked. In both indices, -1 means nothing
            // was picked.
            if(vertexIndex != -1 && concernedItem != null) {

                //Test the position of the vertex
                Point3d pointVWinCommonSys = concernedItem.getCopyVertexInCommonSystem(vertexIndex);

                // A vertex with no common-system copy (null) makes isItemVertexUnderMouse return
                // false.
                return isItemVertexUnderMouse(mousePosX, mousePosY, canvas, state, concernedItem, canvas.pickTolerance(RvCanvas3D.PickToleranceType.PICK_PRECISE), pointVWinCommonSys);
            }
            return false;
        }
    }
    
    /**
     * Sets the rate of the draining task created during class initialization. pushEvent recreates
     * that task with its own literal 50 ms, not with this field.
     */
    private static long periodMillisec = 50;
    /**
     * Names the executor's only thread so it can be recognised in thread dumps and logs.
     */
    private static final  ThreadFactory factory = (Runnable r) -> {
            Thread ret = new Thread(r);
            ret.setName("RvPanel mouse event thread");
            return ret;
        };
    /**
     * One thread runs manageMouseEvents, manageDelays and every submitCallable task, so they never
     * overlap. A slow task delays both mouse dispatch and delayed calls.
     */
    private static final ScheduledExecutorService s_mouseEventManager =
        Executors.newSingleThreadScheduledExecutor(factory);
    /**
     * pushEvent and manageMouseEvents both take this lock before touching s_eventStack.
     */
    private static final Object s_eventStackLock = new Object();
    /**
     * Guarded by s_eventStackLock. The field is reassigned in manageMouseEvents while that lock
     * is held.
     */
    private static @NotNull List<RvPanelMouseEvent> s_eventStack = new ArrayList<>();

    /**
     * Drains the queue every 50 ms, starting at once. With scheduleAtFixedRate, a run that throws
     * stops all later runs, so pushEvent checks isCancelled/isDone and schedules a new task in
     * that case.
     */
    private static  ScheduledFuture<?> s_schedule = s_mouseEventManager.scheduleAtFixedRate(
    RvPanelActionHelper::manageMouseEvents, 0, periodMillisec, TimeUnit.MILLISECONDS);

    /**
     * Scans the delayed-call list every 100 ms, so every delay effectively rounds up to the next
     * tick.
     */
    private static  ScheduledFuture<?> s_schedule2 = s_mouseEventManager.scheduleAtFixedRate(
    RvPanelActionHelper::manageDelays, 0, 100, TimeUnit.MILLISECONDS);

    /**
     * Queues c on the shared mouse-event thread behind whatever is already running there. The
     * returned Future completes once c has run.
     */
    public static <T> Future<T> submitCallable(Callable<T> c){
        return s_mouseEventManager.submit(c);
    }
    
    /**
     * Same as the Callable overload; the Future yields null on success.
     */
    public static Future<?> submitCallable(Runnable r){
        return s_mouseEventManager.submit(r);
    }

    /** Used if we want to delay an action either in order to launch it later on or to avoid being spammed
     */
    private static void manageDelays() {
        try {
            // One timestamp serves the whole pass, so all entries are judged against the same
            // instant.
            long now = System.nanoTime();
            ArrayList<Runnable> toCall = new ArrayList<>();
            // removeIf holds the synchronized list's lock while it scans. Due entries are
            // collected; one-shot entries are removed and looping ones are kept.
            s_delayedCalls.removeIf(dc -> {
                if (dc.canCallNow(now)) {
                    toCall.add(dc.child);
                    return !dc.loop(); // remove it if we cannot run it again
                }
                return false;
            });

            // The runnables are called only after removeIf returns, so one of them may add or
            // cancel delayed calls without changing the list during its own iteration. If one
            // throws, the rest of this batch is skipped. One-shot entries in that batch are not
            // retried, because they were already removed.
            toCall.forEach(Runnable::run); // do all the calls

        } catch (Error | Exception e) {
            // Errors are caught as well as exceptions and logged at debug level, so a failing call
            // does not end the periodic task.
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
    

    /** Called every periodMillisec to handle the pushed events.<br>
     Successive move/drag events are reduced to the last one and successive wheel events are accumulated.
     */
    private static void manageMouseEvents() {
        try {
            //See if we have to handle events
            List<RvPanelMouseEvent> theStack = null;
            // The queue is swapped for a fresh list under the lock. pushEvent can keep adding
            // during dispatch, and the lock is not held while handlers run.
            synchronized (s_eventStackLock) {
                if (s_eventStack.isEmpty()) {
                    return;
                }
                theStack = s_eventStack;
                s_eventStack = new ArrayList<>();
            }

            // At most one pending move/drag event and one pending wheel event are held back. They
            // are sent when an event of another kind or from another panel arrives, or at the end
            // of the batch.
            RvPanelMouseEvent lastMoveEvent = null;
            RvPanelMouseEvent lastWheelEvent = null;
            // Example batch: move M1, move M2, wheel +1, wheel +2, press P. M2 replaces M1, and
            // the second wheel event becomes +3. P then sends M2, gives the wheel event P's
            // coordinates and sends it, and finally P itself is sent. The panel sees M2,
            // wheel(+3), P.
            for (RvPanelMouseEvent me : theStack) {
                // in case we passed to a different panel (should not happen)
                if (lastMoveEvent != null && me.sourcePanel != lastMoveEvent.sourcePanel) {
                    lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
                    lastMoveEvent = null;
                }
                if (lastWheelEvent != null && me.sourcePanel != lastWheelEvent.sourcePanel) {
                    lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
                    lastWheelEvent = null;
                }
                // The newest wheel event carries the running total and becomes the pending one.
                // continue skips any dispatch for it now.
                if (me.eventType == RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED) {
                    if (lastWheelEvent != null) {
                        me.mouseWheelUnitsToScroll += lastWheelEvent.mouseWheelUnitsToScroll;
                    }
                    lastWheelEvent = me;
                    continue;
                } else if (me.eventType == RvPanelMouseEvent.Type.MOUSE_DRAGGED
                        || me.eventType == RvPanelMouseEvent.Type.MOUSE_MOVED) {
                    // A pending wheel event takes the pointer position of a later move, so when it
                    // is finally sent it reports the latest position rather than where the wheel
                    // first turned.
                    if (lastWheelEvent != null) {
                        lastWheelEvent.mouseX = me.mouseX;
                        lastWheelEvent.mouseY = me.mouseY;
                    }
                    // Only the latest move or drag survives. Earlier ones in the batch are dropped
                    // without being delivered.
                    lastMoveEvent = me;
                } else {
                    // any other event first flushes the pending cumulative events
                    if (lastMoveEvent != null) {
                        lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
                        lastMoveEvent = null;
                    }
                    if (lastWheelEvent != null) {
                        lastWheelEvent.mouseX = me.mouseX;
                        lastWheelEvent.mouseY = me.mouseY;
                        lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
                        lastWheelEvent = null;
                    }
                    me.sourcePanel.handleRvMouseEvent(me);
                }
            }

            // end of the stack, let's do the last cumulative events then (even if it wasn't cumulative, it is no longer one)
            if (lastMoveEvent != null) {
                lastMoveEvent.sourcePanel.handleRvMouseEvent(lastMoveEvent);
            }
            if (lastWheelEvent != null) {
                lastWheelEvent.sourcePanel.handleRvMouseEvent(lastWheelEvent);
            }
        }catch (Exception e){
            // An exception from a handler ends this pass, and the rest of the batch is lost
            // because the list was already swapped out. Errors are not caught here; one would stop
            // the periodic task until pushEvent reschedules it.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }


    /** Used by the panel to push a new event*/
    public static void pushEvent(RvPanelMouseEvent me, MouseEvent e) {
        // The order is s_eventStackLock first, then s_schedule. Any other code that takes both locks
        // must use the same order so the two cannot deadlock.
        synchronized (s_eventStackLock) {
            // Schedules a new draining task when the current one has been cancelled or has
            // finished. After class initialization, this is the only place that reassigns
            // s_schedule.
            synchronized (s_schedule) {
                if (s_schedule == null || s_schedule.isCancelled() || s_schedule.isDone()) {
                    Rvlog.logger.debug("CREATING A NEW SCHEDULER");
                    s_schedule = s_mouseEventManager.scheduleAtFixedRate(() -> manageMouseEvents(), 0, 50, TimeUnit.MILLISECONDS);
                }
            }
            // The event is only queued here. The panel receives it on the mouse-event thread,
            // typically within one period.
            s_eventStack.add(me);
        }
    }


    public static int MouseDirectionSpeedRotation = 5;
    public static int MouseDirectionSpeedZoom = 5;


    /**
     * Holds the pending delayed, throttled and looped calls. The synchronized wrapper covers
     * single operations; getDelayed locks the list explicitly while iterating, as the wrapper
     * requires. 50 is only the initial capacity, not a limit.
     */
    private static final List<DelayedRunnable> s_delayedCalls = Collections.synchronizedList(new ArrayList<>(50));

    /**
     * Reshapes the selected item while the mouse moves, using the pick already stored in
     * stateManager.pickManager rather than picking again. Nothing happens without a selected item,
     * or when the item refuses editing from the current locator or in this panel or frame type.
     */
    public static void processItemEditionMouseMoved(RvPanelMouseEvent me,RvDEElement selectedItem,RvAppState appState,RvCanvas3D canvas,
    RvAppState.FrameType frameType,String acquisitionKey,RvPanelStateManager stateManager, boolean bAllowItemEdition,
    boolean bAllowItemSelection, boolean bAllowScannedPointPicking) {
        // Only deals with the selected element
        RvPanel panel = canvas.panel();
        RvPov pov = canvas.getPointOfView();
        RvLocator locator = null;
        if (pov != null) {
            locator = pov.usedLocator();
        }

        if (selectedItem == null)
            return;
        // Permission for the specific panel is used when the canvas has a panel; the frame type is
        // used only when it has none.
        boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);
        if (selectedItem.itemCanBeEdited(locator) && bAllowsEditingInThisFrame) {
            Point3d aPointInCommonSystem = stateManager.pickManager.pickedPointInCommonSystem();
            boolean bFoundPoint = stateManager.pickManager.foundPoint();
            boolean bPickedPointIsReliable = stateManager.pickManager.pickedPointIsReliable;
            boolean bIsMagnetized = stateManager.pickManager.isMagnetized;
            String magnetType = stateManager.pickManager.magnetType;
            
            // A move is never a click for updateStructure.
            boolean bClicked = false;
            boolean bSetGhostMode = true; // for all that are not "in create", we want to have a ghost mode
            boolean bIndicateNoMatchIfPointCloudIsRequired = true;
            // Unlike creation mode, cursor management is off here, but the 3D cursor still follows
            // the pick: a found point or the view direction.
            boolean bManageCursorAfterUpdating = false;
            boolean bUpdateCursor3DAfterUpdating = true;
            // pivot position : where the drag began
            int mousePosPivotX = -1, mousePosPivotY = -1;
            if(stateManager.mousePositionWhenDragBegan != null){
                mousePosPivotX = stateManager.mousePositionWhenDragBegan[0];
                mousePosPivotY = stateManager.mousePositionWhenDragBegan[1];
            }
            updateItem(selectedItem, bClicked, me, mousePosPivotX, mousePosPivotY, aPointInCommonSystem, bFoundPoint,
                        bPickedPointIsReliable,
                       bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired,
              bManageCursorAfterUpdating, bUpdateCursor3DAfterUpdating, bIsMagnetized,  magnetType,appState, canvas);
        }
    }

     /** When the mouse is released, we would like to select the hovered element, it is what we do there*/
    public static void selectItemHoveredElement(RvAppState appState,int mousePosX,int mousePosY,RvCanvas3D canvas,RvPanelStateManager stateManager) {
        RvCursor3D cursor = null;
        if(appState!= null)
            cursor = appState.cursor3D(); 

        // Works on the item that was selected before the press. With no such item there is nothing
        // to re-select.
        RvDEElement concernedItem = stateManager.selectedItemBeforeMousePressed;
        if (concernedItem == null) return;

        RvPickingItemElements pickElemAtStart = stateManager.getSelectedItemElementsBeforeMousePressed();
        double pickTolerance = canvas.pickTolerance(RvCanvas3D.PickToleranceType.PICK_PRECISE);
        double pickToleranceOverlay = canvas.pickToleranceOverlay();
        // If an element was picked at press time, both tolerances become 20 pixels, whatever the
        // canvas values are. Example: with a precise tolerance of 5, a release 12 pixels from the
        // vertex still keeps it selected.
        if(pickElemAtStart.getBestPickElem() != null) { //when we detect the item, we are a little more lenient
            pickTolerance = 20;
            pickToleranceOverlay = 20;
        }
        // For point-like items, the start elements are rebuilt from the item's own selected vertex
        // and overlay indices. This rewrites stateManager's RvPickingItemElements object in place.
        if(concernedItem.isPointLike()){
            pickElemAtStart.reset();
            pickElemAtStart.setSrcCanvas(canvas);
            pickElemAtStart.setVertexIndex(concernedItem.selectedVertexIndex());
            pickElemAtStart.setOverlayVertexIndex(concernedItem.selectedVertexOverlayIndex(canvas));
        }
        // get the picked element at the end of the dragging
        RvPickingItemElements pickElemCurrent = stateManager.getSelectedItemElementsWhenMouseWasPressed();
        pickElemCurrent.setSrcCanvas(canvas);

        //Investigate overlay first
        int overlayVertexIndex = pickElemAtStart.getOverlayVertexIndex();
        int vertexIndex = pickElemAtStart.getVertexIndex();
        // The overlay vertex takes priority. When one is set, the 3D vertex index is neither
        // tested nor changed.
        if(overlayVertexIndex != -1) {
            Point2i pointOverlay = concernedItem.vertexOverlay(overlayVertexIndex,canvas);
            if(pointOverlay != null) {
                double dist = Math.sqrt( (pointOverlay.x - mousePosX) *(pointOverlay.x - mousePosX) +
                        (pointOverlay.y - mousePosY)* (pointOverlay.y - mousePosY));
                // The test is strict, so a release at exactly the tolerance distance deselects the
                // overlay vertex (-1).
                if (dist < pickToleranceOverlay)
                    pickElemCurrent.setOverlayVertexIndex(overlayVertexIndex);
                else
                    pickElemCurrent.setOverlayVertexIndex(-1);
            }else{
                pickElemCurrent.setOverlayVertexIndex(-1);
            }
        }else if(vertexIndex != -1) { //if no Overlay, test simple vertex
            //Test the position of the vertex
            Point3d pointVWinCommonSys = concernedItem.getCopyVertexInCommonSystem(vertexIndex);

            boolean bTheVertexIsUnderTheMouse = isItemVertexUnderMouse(mousePosX, mousePosY,
            canvas, stateManager, concernedItem, pickTolerance, pointVWinCommonSys);

            if (bTheVertexIsUnderTheMouse) {
                pickElemCurrent.setVertexIndex(vertexIndex);
                // On a hit, the cursor's viewer distance is set to the 3D distance from the camera
                // to the vertex.
                Point3d C = canvas.getCameraCoordinates(null);
                double realDist = RvUtilGeom.distance(pointVWinCommonSys, C);
                if(cursor != null)
                    cursor.setDistanceToViewer(realDist);
            } else {
                pickElemCurrent.setVertexIndex(-1);
            }
        }
    }

    /** Used to know if a vertex of an item is under the mouse*/
    private static boolean isItemVertexUnderMouse(int mousePosX, int mousePosY, RvCanvas3D canvas,
    RvPanelStateManager stateManager, RvDEElement concernedItem, double pickTolerance, Point3d pointVWinCommonSys) {
        if (pointVWinCommonSys == null) {
            return false;
        }
        // Point-like items are tested in 3D. The vertex, the unit vector n from camera C toward
        // it, C and the clicked direction go to intersectionDroitePlan. The returned point must
        // lie within radiusWhenPointLike of the vertex, a common-system distance, so pickTolerance
        // plays no part.
        if(concernedItem.isPointLike()){
            double defaultRadius = concernedItem.radiusWhenPointLike();
            Point3d C = canvas.getCameraCoordinates(null);
            Vector3d CP = new Vector3d(pointVWinCommonSys.x - C.x,
                    pointVWinCommonSys.y - C.y,
                    pointVWinCommonSys.z - C.z);
            Vector3d n = new Vector3d();
            n.normalize(CP);
            Point3d inter = RvUtilGeom.intersectionDroitePlan(pointVWinCommonSys,
                    n, C,stateManager.clickedDirection );
            double dist = RvUtilGeom.distance(inter,pointVWinCommonSys);
            if(dist < defaultRadius)
                return true;
            else
                return false;
        }else {
            // Other items are projected onto the image and compared in pixels. Example: a vertex
            // projected at (50.5, 80) with the mouse at (53, 84) gives about 4.7, which passes a
            // tolerance of 5.
            Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointVWinCommonSys);
            double dist = Math.sqrt((mousePosX - pointProjImagePlate.x) * (mousePosX - pointProjImagePlate.x)
                    + (mousePosY - pointProjImagePlate.y) * (mousePosY - pointProjImagePlate.y));
            if (dist < pickTolerance) {
                return true;
            }
            return false;
        }
    }

    /**
     * Handles a click in create mode. It either starts a new item from the edit context's template
     * or continues the item being built, then passes the pick to updateItem and ends create mode
     * once the item reports itself fully created. A null appState ends the call at once; project
     * is used without a check.
     */
    private static void updateItemInCreationMode( boolean bClicked,  RvPanelMouseEvent me, int mousePosPivot[],
     Point3d aPointInCommonSystem,boolean bFoundPoint, boolean bPickedPointIsReliable,
     RvAppState appState,RvCanvas3D canvas,RvAppState.FrameType frameType,String acquisitionKey, RvDEElement selectedItem,
      boolean bIsMagnetized, String magnetType, Path siteStructureNodePath, RvProject project) {

        //--------------------------+
        //let's get what we need
        RvDEElement itemToUpdate = null;
        // Becomes false only through the permission checks below. When false, it stops the final
        // updateItem call.
        boolean bAllowEdit = true;
        if (appState == null) {
            return;
        }
        
        // Convert the picked point from the common coordinate system to the data coordinate system
        Point3d aPointInDataSys = IRvProject.common2Data(aPointInCommonSystem, project);
        RvDE relatedDE = project.getDE();
        RvPanel panel = canvas.panel();

        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvDEElement selectedDENode = editContextManager.concernedDENode();

        RvDEItem templateItem = editContextManager.getTemplateItem();
        //------------

        //either we start building an item or we edit the one already being built
        if (selectedDENode != null) {
            //if the user has changed the currentState in the EditContext, the current element is not dragged
            if (selectedItem != null && templateItem != null && selectedItem.getClass().equals(templateItem.getClass())) {
                // Editing continues only when the selected item has exactly the template's class.
                // Otherwise itemToUpdate stays null and the call ends without changes.
                itemToUpdate = selectedDENode;

                //the item was already created and edition is on going : check that it can be edited from here
                RvPov pov = canvas.getPointOfView();
                RvLocator locator = null;
                if (pov != null) {
                    locator = pov.usedLocator();
                }
                // Permission is checked against this canvas's locator and against its panel or
                // frame type. Either refusal cancels the update.
                bAllowEdit = selectedItem.itemCanBeEdited(locator);
                boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);
                if (!bAllowsEditingInThisFrame) {
                    bAllowEdit = false;
                }
            }
        } else {
            //itemToUpdate is currently null
            //this means we have to start a creation

            //let's detect if we can start creation of this element here
            boolean bAllowsEditingInThisFrame = templateItem != null && (panel != null ? templateItem.allowsEditingInPanel(panel) : templateItem.allowsEditingInFrameType(frameType));
            // A null template also counts as not allowed.
            if (!bAllowsEditingInThisFrame) {
                bAllowEdit = false;
            } else {

                //so we can create this item
                if (bFoundPoint || (!(templateItem.currentStateRequiresAPointOfTheCloud(editContextManager,canvas)))) {

                    //find the locator the new item comes from
                    String locatorName = null;
                    // Creation needs a picked point unless the template's current state can do
                    // without one. In the top view, the locator is the site node's nearest locator
                    // by horizontal distance. Elsewhere it is the locator of the canvas's point of
                    // view, which may be none.
                    if (frameType == RvAppState.FrameType.TOP_VIEW) {
                        //in the top view, the closest locator in the 2D plane is used
                        RvSiteStructure siteStructure = project.getSiteStructure();
                        RvSiteStructureNode ssNode = siteStructure.getNodeByPath(siteStructureNodePath);
                        if (ssNode != null) {
                            //lets loop until we find the closest locator in the 2D plane to the aPointInDataSys
                            if (ssNode.allLocatorsFlatList() != null) {
                                RvLocator closestLocator2D = null;
                                double d2min2D = Double.POSITIVE_INFINITY;
                                for (RvLocator loc : ssNode.allLocatorsFlatList()) {
                                    // Squared distance over x and z only, so y is ignored.
                                    // Example: point (10, 0, 5) with locators at (12, 3, 5) and
                                    // (10, 0, 9) gives 4 and 16, so the first is chosen although
                                    // its y differs by 3.
                                    double d2_2D = (loc.position().x - aPointInDataSys.x) * (loc.position().x - aPointInDataSys.x)
                                            + (loc.position().z - aPointInDataSys.z) * (loc.position().z - aPointInDataSys.z);
                                    if (d2_2D < d2min2D) {
                                        d2min2D = d2_2D;
                                        closestLocator2D = loc; //we found a candidate!!!
                                    }
                                }
                                if (closestLocator2D != null) {
                                    locatorName = closestLocator2D.name();
                                    // When a locator is found, the item is tied to it and no site
                                    // structure path is stored below.
                                    siteStructureNodePath = null; // the item is associated with the locator instead of the path
                                }
                            }
                        }
                    } else {
                        RvLocator attachedLocator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;
                        locatorName = attachedLocator != null ? attachedLocator.name() : null;
                    }

                    // The template object itself becomes the new item: it is filled in, added to
                    // the active group, selected and put into create mode.
                    templateItem.setSourceLocatorName(locatorName, false);
                    // set the creation information of the item
                    templateItem.setDateCreation(new Date());
                    // At creation, the modified date equals the creation date.
                    templateItem.setDateModified(templateItem.dateCreation(), false);
                    templateItem.name(templateItem.getTranslatedName(), false);
                    templateItem.setCreatorName(appState.userName());

                    RvDEItemGroup grp = relatedDE.getActiveGroup(true);

                    if (siteStructureNodePath != null) {
                        templateItem.setSiteStructureNodePath(siteStructureNodePath.toString(), true, false);
                    }
                    boolean bShow3D = true;
                    boolean bShowPOV = true;
                    // The item is always drawn on the 3D and POV views, and on the top view only
                    // when it was created there.
                    boolean bShowMap = (frameType == RvAppState.FrameType.TOP_VIEW);

                    templateItem.setDrawnOn3DView_DUM(bShow3D);
                    templateItem.setDrawnOnPovView_DUM(bShowPOV);
                    templateItem.setDrawnOnTopView_DUM(bShowMap);

                    // Order: add to the DE, select, ask for the mandatory annotation field, notify
                    // CREATE_ITEM, then enter create mode. The field dialog therefore appears
                    // before the application is told about the new item.
                    relatedDE.processAddItem(templateItem, grp.getGroupStructureNode());
                    RvSelectionManager.getCurrent().selectElement(templateItem);
                    AskAnnotationMandatoryField(appState, templateItem);
                    appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, templateItem);

                    appState.setItemCreateMode(templateItem);
                    itemToUpdate = templateItem;
                }
            }
        }

        // A null item means creation was refused or not possible yet, for example because no point
        // was picked when one is required.
        if (itemToUpdate == null) {
            return;
        }

        if (!bAllowEdit){
            return;
        }

        // During creation the item is not drawn in ghost mode, no missing match is indicated, and
        // the cursor is managed while the 3D cursor stays where it is.
        boolean bSetGhostMode = false;
        boolean bIndicateNoMatchIfPointCloudIsRequired = false;
        boolean bManageCursor = true;
        boolean bUpdateCursor3D = false;

        int mousePosPivotX = -1, mousePosPivotY = -1;
        // A null pivot, as passed by modifyItemOrUpdateSelection, becomes -1,-1.
        if(mousePosPivot != null){
            mousePosPivotX = mousePosPivot[0];
            mousePosPivotY = mousePosPivot[1];
        }


        // Update the shape of the item
        updateItem(itemToUpdate, bClicked, me, mousePosPivotX, mousePosPivotY, aPointInCommonSystem, bFoundPoint,
                   bPickedPointIsReliable,
                   bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired,
          bManageCursor, bUpdateCursor3D, bIsMagnetized,  magnetType,appState, canvas);
        
        // A fully created item leaves create mode here. Otherwise the next click continues the
        // same item.
        if (itemToUpdate.isFullyCreated()) {
            appState.terminateCreateMode(canvas);
        }
    }

    /**
     * Opens the dialog only for annotation items whose structure node has a mandatory field. The
     * entered value is stored only when the dialog status is OK, so cancelling leaves the field
     * unset.
     */
    private static void AskAnnotationMandatoryField(RvAppState appState, Object concernedData) {
        if (concernedData instanceof RvAnnotation3DItem) {
            // in this case the concernedData is the current annotation
            RvAnnotation3DItem annotationItem = (RvAnnotation3DItem) concernedData;
            RvAnnotationStructureNode annotNode = annotationItem.getAnnotationNode();
            if (annotNode != null && annotNode.getMandatoryField() != null) {
                String title = RvTranslation.getString("AnnotationMandatoryField_Dialog.title");
                String label = annotNode.getMandatoryField().getTranslation().toString();
                RvTextFieldDialog dialog = new RvTextFieldDialog(appState.getApplicationFrame(), null, annotationItem.name(), title, label);
                dialog.setVisible(true);
                if (dialog.statusIsOk()) {
                    annotationItem.setValue(annotNode.getMandatoryField(), dialog.getValue(), true);
                }
            }
        }
    }

    /**
     * Unpacks an RvDEItemUpdater into updateItem's arguments and returns its result. Before the
     * update, magnet data in stateManager is overwritten: the picked point only when magnetized
     * (otherwise null), plus the magnet type and contributor.
     */
    public static boolean updateItemNormalized(RvDEItemUpdater itemUpdater,RvPanelStateManager stateManager,
                                            RvAppState appState, RvCanvas3D canvas) {
        RvDEElement item = itemUpdater.item;
        RvPanelMouseEvent me = itemUpdater.me;
        Point3d aPointInCommonSystem = itemUpdater.pickedPoint();
        boolean bFoundPoint = itemUpdater.foundPoint();
        boolean bPickedPointIsReliable = itemUpdater.pickedPointIsReliable;

        boolean bSetGhostMode = itemUpdater.isGhostMode;
        boolean bIndicateNoMatchIfPointCloudIsRequired = itemUpdater.indicateNoMatchIfNecessary;
        boolean bManageCursor = itemUpdater.manageCursor;
        boolean bUpdateCursor3D = itemUpdater.updateCursor3D;
        boolean bClicked = itemUpdater.clicked;
        int mousePositionPivot[] = itemUpdater.mousePositionPivot;

        Object contributor	= itemUpdater.contributor;
        boolean bIsMagnetized = itemUpdater.isMagnetized;
        String magnetType = itemUpdater.magnetType;

        stateManager.currentMagnetizedPoint = null;
        if(bIsMagnetized){
            stateManager.currentMagnetizedPoint = itemUpdater.pickedPoint();
        }
        stateManager.currentMagnetType = magnetType;
        stateManager.currentContributor = contributor;

        // pivot position of the mouse, if any
        int mousePosPivotX = -1, mousePosPivotY = -1;
        if(mousePositionPivot != null){
            mousePosPivotX = mousePositionPivot[0];
            mousePosPivotY = mousePositionPivot[1];
        }
        
        
        return updateItem(item, bClicked, me, mousePosPivotX, mousePosPivotY, aPointInCommonSystem, bFoundPoint,
                   bPickedPointIsReliable,
                          bSetGhostMode, bIndicateNoMatchIfPointCloudIsRequired,
                          bManageCursor, bUpdateCursor3D, bIsMagnetized, magnetType, appState, canvas);

    }

    /**
     * Applies one pick to an item and may move the 3D cursor. Returns updateStructure's result, or
     * false when the item was not updated. The update is skipped when the item's current state
     * needs a real cloud point and the pick is not both found and reliable. Example: requires a
     * point, found, not reliable means no update.
     */
    private static boolean  updateItem(RvDEElement item, boolean bClicked, RvPanelMouseEvent me,
                                      int pixelPosPivotX, int pixelPosPivotY, Point3d aPointInCommonSystem, boolean bFoundPoint,
                                       boolean bPickedPointIsReliable,
                                       boolean bSetGhostMode, boolean bIndicateNoMatchIfPointCloudIsRequired,
                                       boolean bManageCursor, boolean bUpdateCursor3D, boolean bIsMagnetized, String magnetType,
                                        RvAppState appState, RvCanvas3D canvas) {

        boolean bUpdateRequiresARealPointOfTheCloud = false;

        //we have to update the concerned item
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

        // A null item or a missing edit context skips the shape update but not the cursor handling
        // below.
        if (item != null && editContextManager != null) {
            //update lastEye
            RvEditContextManager.getCurrent().setLastEye(canvas.getCameraCoordinates(null));

            //let's do the update
            boolean bRequiresRealPoint = item.currentStateRequiresAPointOfTheCloud(editContextManager,canvas);
            if(!bRequiresRealPoint || (bPickedPointIsReliable && bFoundPoint))
                bUpdateRequiresARealPointOfTheCloud = item.updateStructure(bClicked, canvas, me, pixelPosPivotX, pixelPosPivotY,
                      aPointInCommonSystem, bFoundPoint, bSetGhostMode);
        }

        RvCursor3D cursor = null;
        if(appState!= null)
            cursor = appState.cursor3D(); 
        

        if(cursor != null){

            //if we drag and drop the point on the terrain
            if (bUpdateCursor3D) {
                //if we are in situation where dropping cursor3D onto point clouds is allowed
                if (bFoundPoint) {

                    cursor.setTarget(aPointInCommonSystem, null);


                } else {//retrieve the current viewing direction
                    // me must be non-null on this path, because its coordinates define the ray.
                    Vector3d clickedDirection = canvas.getClickedDirection(me.mouseX,me.mouseY,null);
                    cursor.changeDirection(clickedDirection,null);
                }
            }
        }
        return bUpdateRequiresARealPointOfTheCloud;
    }



    /**
     * Handles a click in navigation mode. It inserts a vertex when edition is allowed and the
     * pressed item is editable here, in insert-vertex mode and unlocked; otherwise it updates the
     * selection if selection is allowed. Returns true only on the insert path.
     */
    private static boolean insertVertexToItemOrUpdateSelection( RvPanelMouseEvent me, boolean bAllowItemEdition,
      boolean bAllowItemSelection, boolean bAllowItemSelectionChange,RvPanelStateManager stateManager, RvAppState appState,
      RvCanvas3D canvas, RvAppState.FrameType frameType, boolean bAllowScannedPointPicking,double pickTolerance) {
        if(appState == null)
            return false;
        RvPanel panel = canvas.panel();
        RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;

        boolean bModified = false;
        //---------------//Retrieve the camera space global variables since helps to compute the 3D mouse projection
        Vector3d lookAtDirection = new  Vector3d();
        Point3d C = new Point3d();
        Vector3d up = new Vector3d();
        canvas.getLookAtParameters( lookAtDirection, C, up,null);
        //--------------//check if we have right to edit in this frame
        boolean bAllowsEditingInThisFrame = selectedItem != null ? ( panel != null? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType)) :  false;
        if( bAllowItemEdition &&
                selectedItem != null && bAllowsEditingInThisFrame && selectedItem.insertVertexMode() && !selectedItem.isLocked()) {
            bModified = insertVertexToItemIfRelevant(me,stateManager,appState, canvas, frameType, bAllowScannedPointPicking,pickTolerance);

        }else if(bAllowItemSelection){
            updateSelection(me,stateManager,appState,  canvas, bAllowItemSelectionChange);
        }
        return bModified;
    }

    /**
     * Repeats every edit check itself (item type, locator, panel or frame, insert mode, lock). It
     * returns false at the first failure and leaves insert mode on.
     */
    private static boolean insertVertexToItemIfRelevant(RvPanelMouseEvent me,RvPanelStateManager stateManager,
    RvAppState appState, @NotNull RvCanvas3D canvas, RvAppState.FrameType frameType, boolean bAllowScannedPointPicking,double pickTolerance) {
        if(appState == null)
            return false;
        RvPanel panel = canvas.panel();
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        if(editContextManager == null)
            return false;
        RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;
        if(!(selectedItem instanceof RvDEItem))
            return false;

        RvPov pov = canvas.getPointOfView();
        RvLocator locator = null;
        if (pov != null) {
            locator = pov.usedLocator();
        }
        if(!selectedItem.itemCanBeEdited(locator)){
            return false;
        }
        boolean bAllowsEditingInThisFrame = panel != null ? selectedItem.allowsEditingInPanel(panel) : selectedItem.allowsEditingInFrameType(frameType);
        if(!bAllowsEditingInThisFrame){
            return false;
        }
        if(!selectedItem.insertVertexMode()){
            return false;
        }
        if(selectedItem.isLocked()){
            return false;
        }

        // When the canvas does not allow structure picking, the point stays null and
        // tryInsertVertex gets only the mouse event.
        RvPickingManager outputResultMgr = stateManager.pickManager;
        
        
    
        Vector3d clickedDirection = canvas.getClickedDirection(me.mouseX, me.mouseY, null);
    
        //Retrieve the camera space global variables since helps to compute the 3D mouse projection
        Vector3d lookAtDirection = new  Vector3d();
        Point3d C = new Point3d();
        Vector3d up = new Vector3d();
        canvas.getLookAtParameters( lookAtDirection, C, up,null);
        Point3d aPointInCommonSystem = null;

        if(canvas.allowPickedStructurePicking()) {
            //retrieve the hovered structure and the picked point in the common system
            //(pickTolerance is the width, in pixel, of the region around the mouse to look for a 3D point)
            outputResultMgr = RvUtilPicking.getHoveredStructure(me.mouseX,me.mouseY, canvas, null, bAllowScannedPointPicking,
                    false, false, 0, pickTolerance, appState.getCurrentRequestedPointQuality(),
                    true);
            aPointInCommonSystem = outputResultMgr.pickedPointInCommonSystem();
            // A point exactly at the origin counts as no point, as in getPickedStructurePoint.
            if (aPointInCommonSystem != null && aPointInCommonSystem.x == 0.0 && aPointInCommonSystem.y == 0.0 && aPointInCommonSystem.z == 0.0) {
                aPointInCommonSystem = null;
            }

        }
        ((RvDEItem)selectedItem).tryInsertVertex(me, aPointInCommonSystem);
        ((RvDEItem)selectedItem).setInsertVertexMode(false);
        // Insert mode is one-shot: it is switched off after any attempt, and true is returned
        // whatever tryInsertVertex did.
        return true;
    }

    /**
     * Applies a click to the selection. The item elements picked at press time are copied onto the
     * pressed item. If none of them ends up selected, the click may change which item is selected.
     * Otherwise the item's shape is made obsolete and an appearance event is fired.
     */
    private static void  updateSelection(RvPanelMouseEvent me, RvPanelStateManager stateManager, RvAppState appState,
                                         RvCanvas3D canvas, boolean bAllowItemSelectionChange) {
        if(appState == null)
            return;
        RvDEElement selectedItem = stateManager.selectedItemBeforeMousePressed;
        //otherwise for a simple click we are looking for where the user has clicked to see if we have selected an element
        RvPickingManager outputResultMgr = stateManager.pickManager;

        //Retrieve the camera space global variables since helps to compute the 3D mouse projection
        Vector3d lookAtDirection = new  Vector3d();
        Point3d C = new Point3d();
        Vector3d up = new Vector3d();
        canvas.getLookAtParameters( lookAtDirection, C, up,null);

        boolean isSomeElementSelected = false;
        // With no pressed item, the click is treated as selecting no element within an item.
        if(selectedItem != null) {
            selectedItem.setSelectedElements(stateManager.getSelectedItemElementsWhenMouseWasPressed());
            isSomeElementSelected = selectedItem.isSomeElementSelected();
        }

        if(!isSomeElementSelected) {
            // Without bAllowItemSelectionChange, a click that selects no element leaves the item
            // selection as it was.
            if(bAllowItemSelectionChange) {
                selectUnselectDEItem(me, appState, canvas, outputResultMgr);
                //set the 3D cursor at the right position
                RvDEItem selectedItemByAppState = RvSelectionManager.getSelectedItem();
                // When the newly selected item has a selected vertex, the 3D cursor moves onto
                // that vertex's common-system position.
                if (selectedItemByAppState != null && selectedItemByAppState.selectedVertexIndex()!=-1) {
                    //let's put the cursor where this item is at
                    Point3d selectedVertex = selectedItemByAppState.getCopyVertexInCommonSystem(selectedItemByAppState.selectedVertexIndex());
                    appState.cursor3D().setTarget(selectedVertex,null);
                }
            }
        }else {
            //here set the selected item if there is one...
            if( selectedItem.isSomeElementSelectedInTheScene()) {
                //we get a selected vertex
                //this is needed to make the shape of Item obsolete
                selectedItem.makeShapeObsolete();
                selectedItem.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED,false);
            }
        }
    }

    /**
     * Takes the hovered DE item from the stored pick and falls back to the first overlay item at
     * the mouse. A null result is still passed to selectElement. A found item that refuses
     * selection on this canvas leaves the selection unchanged.
     */
    private static void selectUnselectDEItem(RvPanelMouseEvent me,RvAppState appState, RvCanvas3D canvas, RvPickingManager outputResultMgr) {
        if(appState == null)
            return;
        //we have to decide if we select or not an element.. only do this if allowed
        RvDEItem selectedItem = RvUtilPicking.getHoveredDEItem(outputResultMgr, canvas);
            //we didn't select anything
            //so let's look at if we clicked on an Overlay Item instead to select/unselect
        if(selectedItem == null)
            selectedItem = canvas.getFirstFoundOverlayPickedItem(me.mouseX, me.mouseY);

        if (selectedItem == null || selectedItem.canBeSelected(canvas)){
            RvSelectionManager.getCurrent().selectElement(selectedItem);
        }
    }


    /**
     * Updates hover state for one mouse position from a pick already computed in pickingMgr: POV
     * highlighting, the hovered item in the selection manager and in stateManager, and optionally
     * a tooltip popup.
     */
    public static void manageHoverBehavior(int mousePosX, int mousePosY, RvAppState appState, RvCanvas3D canvas, RvPanelStateManager stateManager,
                                            boolean bShowPointsOfView, boolean bAllowPopup, RvPickingManager pickingMgr) {
        RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;

        RvDEItem hoveredElement = RvUtilPicking.getHoveredDEItem( pickingMgr, canvas);
        RvPovItem hoveredPovItem = null;
        RvDEItem hoveredItem = null;

        if (hoveredElement != null) {
            hoveredItem = hoveredElement;
            if (hoveredItem instanceof RvPovItem) {
                hoveredPovItem = (RvPovItem) hoveredItem;
                // While POVs are shown, a POV item of the canvas's own locator, or of an
                // equivalent or partner, is not counted as hovered, which also clears its
                // highlight.
                if (bShowPointsOfView && locator != null && hoveredPovItem.locator().equivalentOrPartner(locator)) {
                    hoveredItem = null;
                }
            }
        }
        updateHoveredPov(stateManager, bShowPointsOfView, hoveredPovItem, hoveredItem);
        // Items that do not react to the mouse are not passed to hoverElement and disable the
        // popup. stateManager still records them as hovered.
        boolean bIsHoverable = hoveredItem == null || hoveredItem instanceof RvPovItem || hoveredItem.isMouseReact();
        if (bIsHoverable) {
            RvSelectionManager.getCurrent().hoverElement(hoveredItem);
        } else {
            bAllowPopup = false;
        }
        stateManager.setHoveredItem(hoveredItem);

        if(bAllowPopup){
            // The popup considers every hovered DE item in the pick, not just the one chosen
            // above; filterItems trims the list.
            List<RvDEItem> hoverItems = RvUtilPicking.getItemsOnly(pickingMgr.getHoveredElements());
            RvPanelActionHelper.handlePopup(mousePosX, mousePosY, canvas, hoverItems, true);
        }
    }

    /**
     * Checked branch by branch, every path ends with highlightedPovItem equal to hoveredPovItem
     * when hoveredItem and hoveredPovItem are non-null and bShowPointsOfView is true, and null
     * otherwise. previousHoveredItem does not change the outcome.
     */
    private static void updateHoveredPov(RvPanelStateManager stateManager, boolean bShowPointsOfView, RvPovItem hoveredPovItem, RvDEItem hoveredItem) {
        // highlight POVs
        RvDEItem previouslyHoveredItem = stateManager.previousHoveredItem;
        stateManager.highlightedPovItem = null ;
        if (previouslyHoveredItem == null) {
            if (hoveredItem != null) {
                if (hoveredPovItem != null && bShowPointsOfView) {
                    stateManager.highlightedPovItem = hoveredPovItem ;
                } else {
                    stateManager.highlightedPovItem = null ;
                }
            } else {
                stateManager.highlightedPovItem = null ;
            }
        } else if (hoveredItem != previouslyHoveredItem) {
            if (hoveredItem != null) {
                if (hoveredPovItem != null && bShowPointsOfView) {
                    stateManager.highlightedPovItem = hoveredPovItem ;
                }
            }

        } else if (hoveredItem != null) {
            if (hoveredPovItem != null && bShowPointsOfView) {
                stateManager.highlightedPovItem  = hoveredPovItem ;
            }
        }
    }

    /**
     * Builds content from the filtered items and shows it when Popups.canReplaceTipPopUp allows
     * replacing the current content. Otherwise the current popup is only updated.
     */
    public static void handlePopup(int mousePosX, int mousePosY, Component component, @NotNull List<RvDEItem> hoveredItems, boolean bTooltip) {
        //manage popup contribution stuff
        List<RvDEItem> acceptedItems = filterItems(hoveredItems);
        RvPopupContent popupPrevious = Popups.currentContent();
        if(Popups.canReplaceTipPopUp(popupPrevious,acceptedItems))
            Popups.show(createPopupContent(acceptedItems,bTooltip), component, mousePosX, mousePosY);
        else
            Popups.update(popupPrevious);

    }

    /**
     * Caps the number of non-POV items per popup. POV items are never counted.
     */
    public static int s_iMaxItems = 1;

    /**
     * Keeps list order. Example with s_iMaxItems 1: [A, Pov1, B, Pov2] becomes [A, Pov1, Pov2],
     * because A used the only slot. With a cap of 0, only POV items remain.
     */
    private static @NotNull List<RvDEItem> filterItems(List<RvDEItem> hoveredItems) {
        int iItems = 0;
        List<RvDEItem> acceptedItems = new ArrayList<>();
        for(int i = 0; i < hoveredItems.size(); i++){
            RvDEItem item = hoveredItems.get(i);
            if(item instanceof RvPovItem){
                //POV items are not limited in number
                acceptedItems.add(item);
            }else{
                if(iItems < s_iMaxItems){
                    iItems++;
                    acceptedItems.add(item);
                }
            }

        }
        return acceptedItems;
    }
    
    /**
     * A title and separator head the content only for a non-tooltip popup with two or more items.
     * An item inside an assembly contributes through its assembly root group, so that group's
     * addPopupContent is called once per such item.
     */
    private static @NotNull RvPopupContent createPopupContent(List<RvDEItem> hoveredItems, boolean bTooltip) {
        boolean bAlone = (hoveredItems.size() <= 1);
        RvPopupContent popupContent = new RvPopupContent().setTooltip(bTooltip);
        if (!bAlone && !bTooltip) {
            popupContent.addContent(new RvMenuTitleItem(new RvTranslation("RvPovItem.choosePOV")));
            popupContent.addContent(new Separator());
        }
        for (RvDEItem item : hoveredItems) {
            RvDEItemGroup packedGroup = item.getAssemblyRoot();
            if(packedGroup != null){
                packedGroup.addPopupContent(popupContent);
            }else {
                item.addPopupContent(popupContent);
            }
        }

        // Tooltips with any content get a trailing title line.
        if (bTooltip && popupContent.hasContent()) {
            popupContent.addContent(new RvMenuTitleItem(new RvTranslation("RvPovItem.openContext")));
        }

        return popupContent;
    }


    /** Used when the mouse is released to update the selection state of the DE items
     * The difference with selectItemHoveredElement, is that here we open contextual menu
     */
    public static boolean modifyItemOrUpdateSelection( RvPanelMouseEvent me, RvDEElement selectedItem,
       RvAppState appState,RvCanvas3D canvas,
      RvAppState.FrameType frameType, String acquisitionKey,RvPanelStateManager stateManager, boolean bAllowItemEdition,
      boolean bAllowItemSelection, boolean bAllowItemSelectionChange,
      boolean bAllowScannedPointPicking, RvPickingManager out, Path siteStructureNodePath, double pickTolerance,
      boolean bAcknowledgeStructureModificationDone, RvProject project) {

        boolean bModified = false;

        RvPanel panel = canvas.panel();

        Point3d aPointInCommonSystem = null;
        boolean bPickedPointIsReliable = false; //if it is reliable, we may be right on the contour of the mesh

        // out is reset and then filled from a fresh pick, so afterwards the caller sees this
        // release's pick in it.
        out.reset();
        RvPickingManager pickResNew = getPickedStructurePoint(me.mouseX,me.mouseY, selectedItem, appState,
        canvas, bAllowScannedPointPicking, false,
        pickTolerance, true);
        out.set(pickResNew);
        
        aPointInCommonSystem = out.pickedPointInCommonSystem();
        
        bPickedPointIsReliable = out.pickedPointIsReliable;
        
        Object contributor	= out.contributor;
        boolean bIsMagnetized = out.isMagnetized;
        String magnetType = out.magnetType;
        
        // Magnet data in stateManager is overwritten on every call; the point is kept only when
        // the pick was magnetized.
        stateManager.currentMagnetizedPoint = null;
        if(bIsMagnetized){
            stateManager.currentMagnetizedPoint = aPointInCommonSystem;
        }
        stateManager.currentMagnetType = magnetType;
        stateManager.currentContributor = contributor;
        
        if(RvPanel.mousedebug)
            Rvlog.logger.error(panel.customName() + " : modifyItemOrUpdateSelection");
        //keep also the picked item elements
        stateManager.getSelectedItemElementsWhenMouseWasPressed().clone(out.pickedElementsConcernedItem);

        // The edit context is dereferenced without a check, so it must exist. mouseIsDragged
        // distinguishes a plain click from the end of a drag.
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        boolean bCreateModeIsOn= editContextManager.createModeIsOn();
        if (!editContextManager.mouseIsDragged) {
            if ( bCreateModeIsOn){
                if(bAllowItemEdition) {
                    // A click in create mode counts as a click for the item and passes no pivot.
                    // bModified is reported true even if creation was refused inside
                    // updateItemInCreationMode.
                    boolean bClicked = true;
                    updateItemInCreationMode(bClicked, me, null, aPointInCommonSystem, out.foundPoint(), bPickedPointIsReliable,
                                            appState, canvas, frameType, acquisitionKey,
                                            stateManager.selectedItemBeforeMousePressed, bIsMagnetized, magnetType,
                                            siteStructureNodePath, project);
                    bModified = true;
                }
            }else{
                //navigation mode
                bModified = insertVertexToItemOrUpdateSelection( me, bAllowItemEdition, bAllowItemSelection,
                        bAllowItemSelectionChange, stateManager, appState, canvas, frameType, bAllowScannedPointPicking,
                        pickTolerance);
            }
        } else {
            //we were dragging
            RvDEElement concernedItem = stateManager.selectedItemBeforeMousePressed;
            // After a drag, the structure change is acknowledged only outside create mode, with
            // edition allowed, the item editable here, a vertex or overlay vertex selected, and
            // the caller's flag set.
            if (!bCreateModeIsOn && bAllowItemEdition && concernedItem != null){
                boolean bAllowsEditingInThisFrame = panel != null? concernedItem.allowsEditingInPanel(panel) : concernedItem.allowsEditingInFrameType(frameType);
                boolean bSomeVertexIsSelected = (concernedItem.selectedVertexIndex() >= 0 || concernedItem.selectedVertexOverlayIndex(canvas) >= 0);
                if(bAllowsEditingInThisFrame && bSomeVertexIsSelected && bAcknowledgeStructureModificationDone){
                    //acknowledge that the structure has been modified
                    concernedItem.acknowledgeStructureModificationDone();
                }
            }
        }
        return bModified;

    }



    /**
     * Picks the structure under the mouse and returns a picking manager whose picked point is the
     * found point or null. When the canvas disallows picking, an empty manager for that canvas is
     * returned. Magnetism is requested only with a non-null appState; without one, the point
     * quality falls back to the pickable filter quality.
     */
    public static RvPickingManager getPickedStructurePoint (int mousePosX, int mousePosY,
       @Nullable RvDEElement selectedItem,
       RvAppState appState,
       RvCanvas3D canvas, boolean bAllowScannedPointPicking,
       boolean bAllowPickingOnReferenceItem,
     double pickTolerance,
     boolean bReallyNeedAPointOfTheCloudIfExists){

        RvCursor3D cursor = null;
        if(appState != null)
            cursor = appState.cursor3D();
        
        Point3d aPointInCommonSystem = null;
        boolean bFoundPoint = false;

        RvPickRayParam pickRayParam = new RvPickRayParam(canvas,new Point2d(mousePosX,mousePosY), new Point2d(mousePosX, mousePosY),null);
        
        double distanceToViewer = 0;
        if(cursor != null) {
            try {
                //may throw if not initialized
                distanceToViewer = cursor.distanceToViewer();
            } catch (Exception e) {

            }
        }
            
        //Note that we need current editContextManager to know if the magnetism is used
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        
        
        Point3d ptFoundInCommonSystem = null;
        RvPickingManager outputResultMgr = null;
        if(!canvas.allowPickedStructurePicking()){
            bFoundPoint = false;
            outputResultMgr = new RvPickingManager(canvas);
        }else {

            // we get here the hovered structure
            outputResultMgr = RvUtilPicking.getHoveredStructure(
                    mousePosX,mousePosY, canvas, selectedItem, bAllowScannedPointPicking, bAllowPickingOnReferenceItem,
                    appState != null ? editContextManager.isMagnetismUsed() : false,20.0, pickTolerance,

                    appState != null ? appState.getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality,
                    bReallyNeedAPointOfTheCloudIfExists
                    );

            if(RvPanel.mousedebug && outputResultMgr.pickedSomething())
                Rvlog.logger.debug(outputResultMgr.toString());

            ptFoundInCommonSystem = outputResultMgr != null ? outputResultMgr.pickedPointInCommonSystem() : null;
            if(ptFoundInCommonSystem != null){
                // Only a point exactly at (0,0,0) is treated as no result; any other coordinates
                // count as found.
                if (ptFoundInCommonSystem.x == 0 && ptFoundInCommonSystem.y ==0 && ptFoundInCommonSystem.z ==0 ) {//a point at the origin is considered as not found
                    bFoundPoint = false;
                } else {
                    bFoundPoint = true;
                    aPointInCommonSystem = ptFoundInCommonSystem;
                    // Debug only: logs the pixel distance between the mouse and the projection of
                    // the picked point.
                    if(RvPanel.mousedebug){
                        Point2d pixelCoord = canvas.get3DTo2DPoint(ptFoundInCommonSystem);
                        if(pixelCoord != null){
                            double dpix = Math.sqrt((pixelCoord.x - mousePosX)*( pixelCoord.x - mousePosX)
                                    +(pixelCoord.y - mousePosY)*(pixelCoord.y - mousePosY));
                            Rvlog.logger.debug(canvas.customName()
                            + ": distance between mouse and picked (in pixel) = "+dpix );
                        }
                    }
                }
            }else{
                bFoundPoint = false;
            }
        }

        //the picked point is null if no valid point was found
        outputResultMgr.setPickedPoint(aPointInCommonSystem);

        // The manager's picked point was overwritten above with the found point or null.
        return outputResultMgr;

    }

    /**
     * Returns the first pending entry, looped or not, whose runnable equals r, or null. Iteration
     * holds the list's own lock, as iterating a synchronized list requires.
     */
    public static DelayedRunnable getDelayed(Runnable r){
        synchronized (s_delayedCalls) {
            for(DelayedRunnable dc : s_delayedCalls){
                if(dc.child.equals(r))
                    return dc;
            }
        }
        return null;
    }

    /**
     * Returns the nanoseconds left until the entry's deadline, ignoring its margin. The value is
     * negative if the entry is due but not yet run, and null if r is not pending. Example: 100 ms
     * after a 300 ms callLater, about 2e8 is returned.
     */
    public static Long hasDelayed(Runnable r) {
        DelayedRunnable dc = getDelayed(r);
        if (dc != null) {
            return dc.whenInNano - System.nanoTime();
        }
        return null;
    }

    /**
     * Adds a repeating entry with zero margin. Only throttleCall moves its deadline, so once the
     * first delay has passed it runs on every 100 ms tick until cancelCall removes it.
     */
    public static void loopCall(Runnable r, long delayInNano) {
        DelayedRunnable dr = new LoopedRunnable(r, delayInNano);
        s_delayedCalls.add(dr);
    }

    /**
     * Removes every entry holding this exact Runnable instance (identity, unlike the equals lookup
     * in getDelayed). A call already collected by a running manageDelays pass still runs.
     */
    public static void cancelCall(Runnable r) {
        s_delayedCalls.removeIf(dc -> dc.child == r);
    }

    /**
     * The first call schedules r; later calls while it is pending push its deadline to now +
     * delayInNano. Example: throttleCall(r, 200 ms, 0) at t=0 and again at t=150 ms moves the
     * deadline to 350 ms, so r runs once, on the first tick after that.
     */
    public static void throttleCall(Runnable r, long delayInNano, long margin) {
        DelayedRunnable dc = getDelayed(r);
        if (dc == null) {
            callLater(r, delayInNano, margin);
        } else {
            dc.throttle(delayInNano, margin);
        }
    }

    /**
     * Returns the absolute System.nanoTime deadline. Duplicates are allowed, so two calls with the
     * same r schedule two runs.
     */
    public static long callLater(Runnable r, long delayInNano, long margin) {
        DelayedRunnable dr = new DelayedRunnable(r, delayInNano, margin);
        s_delayedCalls.add(dr);
        return dr.whenInNano;
    }

   /**
    * Stays in the list after each run because loop() returns true.
    */
   private static class LoopedRunnable extends DelayedRunnable {
        public LoopedRunnable(Runnable child, long delay) {
            super(child, delay, 0);
        }

        @Override 
        public boolean loop() {
            return true;
        }
    }

    /**
     * An entry of s_delayedCalls: the wrapped runnable, its deadline on the System.nanoTime scale,
     * and a margin that lets it run early.
     */
    public static class DelayedRunnable implements Runnable {
        final Runnable child; 
        /**
         * Comparable only with System.nanoTime values, never with wall-clock time.
         */
        long whenInNano;
        /**
         * The number of nanoseconds before whenInNano at which the entry may already run.
         */
        long margin = 0L;

        @Override
        public void run() {
            child.run();
        }

        public boolean loop() {
            return false;
        }

        /**
         * Restarts the delay from now and replaces the margin.
         */
        public void throttle(long delayInNano, long margin){
            whenInNano = System.nanoTime() + delayInNano;
            this.margin = margin;
        }
        /**
         * Subtracting before comparing keeps the test correct if nanoTime wraps. Example: with
         * whenInNano 1000 and margin 200, now 850 gives -150 > -200, so the entry is due; now 800
         * gives -200, so it is not.
         */
        public boolean canCallNow(long now) {
            if (now - whenInNano > -margin) {
                return true;
            }
            return false;
        }

        /**
         * The deadline is fixed at construction time plus the delay.
         */
        public DelayedRunnable(Runnable child, long delay, long margin) {
            this.child = child;
            this.margin = margin;
            whenInNano = System.nanoTime() + delay;
        }
    }

}
