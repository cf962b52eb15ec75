/*
 * Turns horizontal mouse drags into value steps for a NumberSpinner and uses a java.awt.Robot to
 * move the pointer between the left and right sides of the bounds. A press focuses the spinner's
 * editor, shows the frame's glass pane, records the starting x and registers an EdgeWrapBinding
 * with the workspace. Drags take each delta from lastX, apply it through applyStep and switch
 * cursors near the edges. A release hides the glass pane, clears the cursor and forwards the event
 * to the spinner's parent. Cursors come from the workspace's cursor registry when a Workspace
 * exists, otherwise from a shared default holder.
 */
package unnamed;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Drag listener with edge wrap behavior: when the mouse reaches the left
 * or right edge of the available area during a drag, the cursor is moved
 * to the opposite edge, so the drag can go on past those boundaries.
 */
final class EdgeWrapDragListener extends MouseAdapter implements MouseMotionListener {

    /**
     * Four entries. Indices 1, 0 and 3 name the hover, right-edge and left-edge cursors looked up
     * in the registry, and index 2 is the message logged when the Robot cannot be created.
     */
    private static final String[] strings;
    /**
     * Shared fallback for all three cursor targets, built in the second static block.
     */
    private static final CursorHolder defaultTarget;
    private final NumberSpinner owner;
    private final JComponent component;
    /**
     * Moves the pointer for the edge wraps; it is set to null if construction throws AWTException.
     */
    private Robot robot;
    /**
     * Pixels from each side of the bounds past which a drag wraps, unless the component itself
     * reaches further out.
     */
    private static final int EDGE_MARGIN = 30;
    @Deprecated
    boolean dragging;
    private CursorHolder hoverTarget;
    private CursorHolder edgeTargetMax;
    private CursorHolder edgeTargetMin;
    /**
     * Pointer x, relative to the left of the bounds, at the previous event. Each delta is measured
     * from it, and a wrap resets it to the opposite edge.
     */
    private int lastX;
    /**
     * Registered with the workspace on every press.
     */
    WorkspaceBinding glassListener = new EdgeWrapBinding(this);

    EdgeWrapDragListener(NumberSpinner owner, JComponent component) {
        this.owner = owner;
        this.component = component;
        // A failure to create the Robot is logged with strings[2] and the stack trace instead of
        // aborting construction.
        try {
            robot = new Robot();
        } catch (AWTException e) {
            Log.logger.error(strings[2]);
            Log.logger.error(Log.traceOf(e));
            robot = null;
        }

        // All three targets start at the shared default so they are set even without a Workspace;
        // the registry lookups below replace them when one exists.
        edgeTargetMin = edgeTargetMax = hoverTarget = defaultTarget;
        Workspace.optionalInstance().ifPresent(workspace -> {
            CursorRegistry cursorRegistry = workspace.getCursorRegistry();
            hoverTarget = cursorRegistry.findCursor(strings[1]);
            edgeTargetMax = workspace.getCursorRegistry().findCursor(strings[0]);
            edgeTargetMin = workspace.getCursorRegistry().findCursor(strings[3]);
        });
        if (this.component != null) {
            // The hover cursor is applied at construction, so the component shows it before any
            // press.
            this.component.setCursor(hoverTarget.getCursor());
        }
    }

    @Override
    public void mouseReleased(MouseEvent arg) {
        // Undoes the press: hides the glass pane, clears dragging and sets a null cursor, which
        // makes the panel and pane inherit their parents' cursor. The release is then passed up to
        // the spinner's parent.
        Workspace.instance().getFrame().getGlassPane().setVisible(false);
        dragging = false;
        applyCursor(null);
        owner.getParent().dispatchEvent(arg);
    }

    @Override
    public void mousePressed(MouseEvent arg) {
        // mouseDragged ignores every event unless the frame's focus owner is the editor, so the
        // press moves focus there first.
        if (Workspace.instance().getFrame().getFocusOwner() != owner.getEditor()) {
            owner.getEditor().requestFocus();
        }
        Workspace.instance().getFrame().getGlassPane().setVisible(true);
        Rectangle bounds = computeBounds();
        // lastX is measured from the same bounds that mouseDragged uses, so the first delta is the
        // motion since the press.
        lastX = arg.getXOnScreen() - bounds.x;
        applyCursor(hoverTarget);
        Workspace.optionalInstance().ifPresent(workspace -> workspace.addBinding(glassListener));
    }

    /**
     * Finds the bounding rectangle for the editor component, using
     * the container hierarchy or the window ancestor as fallback.
     *
     * @return the bounding rectangle, or null if not available
     */
    Rectangle computeBounds() {
        Container editorContainer = findEditorContainer();
        if (editorContainer != null && editorContainer.getParent() != null) {
            // Width and height come from the container two levels above the ChangeAwarePanel,
            // while the location is the panel's own on-screen origin.
            Rectangle result = editorContainer.getParent().getParent().getBounds();
            result.setLocation(editorContainer.getLocationOnScreen());
            return result;
        } else {
            // Without such a panel, the fallback is the full bounds of the screen device that
            // shows the component's window.
            Window window = SwingUtilities.getWindowAncestor(component);
            return window == null ? null : window.getGraphicsConfiguration().getDevice().getDefaultConfiguration().getBounds();
        }
    }

    /**
     * Walks up the container hierarchy from the owner's parent to find
     * the first {@link ChangeAwarePanel} ancestor.
     *
     * @return the ChangeAwarePanel ancestor, or null if none found
     */
    Container findEditorContainer() {
        boolean guarded = EventGuard.isGuarded();
        Container result = owner.getParent();

        // When EventGuard reports guarded, the search starts one level higher and skips the
        // owner's direct parent.
        if (guarded) {
            result = result.getParent();
        }

        while (result != null && !(result instanceof ChangeAwarePanel)) {
            result = result.getParent();
        }

        return result;
    }

    @Override
    public void mouseDragged(MouseEvent arg) {
        // epsilon and debug both hold EventGuard.isEnabled(); they decide which of the step and
        // cursor paths below return early.
        boolean epsilon = EventGuard.isEnabled();
        Component omega  = Workspace.instance().getFrame().getFocusOwner();

        boolean debug = epsilon;
        if (omega != owner.getEditor()) {
            return;
        }

        Rectangle windowBounds = computeBounds();
        Rectangle componentBounds = component.getBounds();
        // The component's rectangle is moved to screen coordinates and grown by 5 pixels on each
        // side.
        componentBounds.setLocation(component.getLocationOnScreen());
        componentBounds.grow(5, 5);
        Point location = arg.getLocationOnScreen();
        // Example: bounds at screen x 100, lastX 40 and the pointer at screen x 147 give currentX
        // 47 and delta 7.
        int currentX = location.x - windowBounds.x;
        int delta = currentX - lastX;
        lastX = currentX;
        // lastX is updated before this test, so motion inside the grown rectangle is dropped and
        // not saved for a later step.
        if (dragging || !componentBounds.contains(location)) {
        } else {
            return;
        }

        steps: {
            // Shift applies ten times the delta. When EventGuard is enabled this ends the step
            // block; otherwise the Control test below runs as well.
            if (arg.isShiftDown()) {
                owner.applyStep(delta * 10d);
                if (debug) {
                    break steps;
                }
            }
            // Without Control, the full delta is applied, followed by a tenth of it when
            // EventGuard is disabled; with Control only a tenth is applied. Example: delta 7, no
            // modifier, guard disabled gives steps of 7 and 0.7.
            if (!arg.isControlDown()) {
                owner.applyStep(delta);
                if (debug) {
                } else {
                    owner.applyStep(delta / 10d);
                }
            } else {
                owner.applyStep(delta / 10d);
            }
        }

        // Example: width 400 and a component spanning 50 to 120 from the left of the bounds give
        // rightEdge max(370, 120) = 370 and leftEdge min(30, 50) = 30. A component that reaches
        // past the margin pushes the edge outward, beyond the component.
        int rightEdge = Math.max(windowBounds.width - EDGE_MARGIN, (int) componentBounds.getMaxX() - windowBounds.x);
        int leftEdge = Math.min(EDGE_MARGIN, (int) componentBounds.getMinX() - windowBounds.x);
        if (lastX > rightEdge && delta > 0) {
            // A rightward move past rightEdge sends the pointer to leftEdge at the same screen y.
            // lastX is set to match, so the jump adds no delta on the next event.
            robot.mouseMove(windowBounds.x + leftEdge, arg.getYOnScreen());
            lastX = leftEdge;
            applyCursor(hoverTarget);

            // With EventGuard enabled, each matched case returns after the superclass call, so the
            // later cursor tests are skipped.
            if (debug) {
                super.mouseDragged(arg);
                return;
            }
        }

        if (lastX < leftEdge && delta < 0) {
            // This mirrors the right-side wrap for leftward drags, but it leaves the current
            // cursor unchanged.
            robot.mouseMove(windowBounds.x + rightEdge, arg.getYOnScreen());
            lastX = rightEdge;

            if (epsilon) {
                super.mouseDragged(arg);
                return;
            }
        }

        // Near the right wrap point while moving right, the edgeTargetMax cursor is shown; with
        // the example edges that means x above 340.
        if (lastX > rightEdge - leftEdge && delta > 0) {
            applyCursor(edgeTargetMax);

            if (epsilon) {
                super.mouseDragged(arg);
                return;
            }
        }

        // Below twice leftEdge while moving left, the edgeTargetMin cursor is shown; with leftEdge
        // 30 that means x under 60.
        if (lastX < leftEdge * 2 && delta < 0) {
            applyCursor(edgeTargetMin);

            if (epsilon) {
                super.mouseDragged(arg);
                return;
            }
        }

        // Any nonzero delta that reaches this point ends with the hover cursor; a zero delta keeps
        // whichever cursor was set earlier.
        boolean ok = delta == 0;
        if (ok) {
        } else {
            applyCursor(hoverTarget);
        }

        super.mouseDragged(arg);
    }

    /**
     * Puts the same cursor on the ChangeAwarePanel ancestor and on the glass pane, because a
     * visible glass pane covers the frame. A null holder clears both cursors.
     */
    private void applyCursor(CursorHolder arg) {
        Container editorContainer = findEditorContainer();
        Component glassPane = Workspace.instance().getFrame().getGlassPane();

        Cursor cursor = arg != null ? arg.getCursor() : null;
        if (editorContainer != null) {
            editorContainer.setCursor(cursor);
        }

        if (glassPane != null) {
            glassPane.setCursor(cursor);
        }
    }

    static {
        // decodes the packed string table; the second run uses its own xor key
        String[] table = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\t';
        int offset = -1;
        // The string table is built in two runs: when the first packed text is used up, the second
        // is read with xor 37 instead of 22.
        int xor = 22;
        boolean secondPart = false;

        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int k = 0;
            do {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 87;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (xor ^ mask));
                k++;
            } while (k < chars.length);
            table[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // secondPart makes the switch to the second text happen only once; the loop stops
            // after the second text ends.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u001e';
            offset = -1;
            xor = 37;
            secondPart = true;
        }
        strings = table;
    }

    static {
        defaultTarget = new CursorHolder(null, new Point(), "");
    }
}
