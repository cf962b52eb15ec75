/*
 * Tracks the focused view panel through one shared FocusListener instance. A focus gain finds the
 * nearest BaseViewPanel ancestor and passes it to setFocused. setFocused detaches the old
 * component's WorkspaceBinding from the ApplicationState session and resets its keyboard actions,
 * then attaches and resets for the new component. A separate pending component is kept that only
 * the same instance can clear.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class ViewFocusTracker implements FocusListener {

    @NotNull
    private static final ViewFocusTracker INSTANCE = new ViewFocusTracker();

    @Nullable
    protected Component focused = null;

    @Nullable
    protected Component pending = null;

    @NotNull
    public static ViewFocusTracker getInstance() {
        return INSTANCE;
    }

    protected ViewFocusTracker() {
    }

    @Override
    public void focusGained(FocusEvent e) {
        BaseViewPanel focus = (BaseViewPanel) CollectionUtil.findAncestor(e.getComponent(), BaseViewPanel.class);

        setFocused(focus);
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    @Nullable
    public Component getFocused() {
        return focused;
    }

    @Nullable
    public Component getPending() {
        return pending;
    }

    public void setPending(@NotNull Component pending) {
        this.pending = pending;
    }

    /**
     * Clears only when current is the very instance that is pending, so a stale caller cannot drop
     * a newer pending component.
     */
    public boolean clearPending(@Nullable Component current) {
        if (pending != current)
            return false;

        pending = null;

        return true;
    }

    public void setFocused(@NotNull Component focused) {
        // Setting the same component again does nothing, so its binding is not detached and
        // reattached.
        if (getFocused() == focused)
            return;

        ApplicationState session = ApplicationState.getInstance();

        if (session != null) {
            if (getFocused() instanceof WorkspaceBinding) {
                session.detachBinding((WorkspaceBinding) getFocused());
            }
        }

        if (getFocused() instanceof BaseViewPanel) {
            ((BaseViewPanel) getFocused()).resetKeyboardActions();
        }

        this.focused = focused;

        if (session != null) {
            if (getFocused() instanceof WorkspaceBinding) {
                session.attachBinding((WorkspaceBinding) getFocused());
            }
        }

        if (getFocused() instanceof BaseViewPanel) {
            ((BaseViewPanel) getFocused()).resetKeyboardActions();
        }
    }

    public BaseViewPanel getFocusedKeyboardComponent() {
        if (getFocused() instanceof BaseViewPanel) {
            return (BaseViewPanel) getFocused();
        }

        return null;
    }

}
