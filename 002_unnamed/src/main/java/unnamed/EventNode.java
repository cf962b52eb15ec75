/*
 * Describes a node that exposes Registry3 children and carries update listeners, which are kept in
 * the Events store under the node itself. Listeners are added directly, or wrapped by onEvent and
 * forwardOn, which filter by EditEventType; ANYTHING matches every type. dispatch marks the node
 * as the context's source, begins the context, then hands it to each registered listener in turn.
 * dispatchType and dispatchWith only build a context and route it through dispatch.
 */
package unnamed;

import java.util.Iterator;

public interface EventNode {
    Registry3[] listChildren();

    /**
     * The default ignores refParent and returns listChildren().
     */
    default Registry3[] childrenFor(EmbeddedPanel refParent) {
        return this.listChildren();
    }

    @Deprecated
    void attach(Registry3 child, PropertyMap properties);

    /**
     * Children are compared by identity (==), not equals, against the list seen for the given
     * editor; a null child array yields false.
     */
    default boolean hasChild(Registry3 registry3, EmbeddedPanel editor) {
        ConstraintEditor[] guard = Registry3.guards();
        Registry3[] children = this.childrenFor(editor);
        if(null != children) {
            boolean skipCheck = guard == null;
            for(int index = 0; skipCheck || index < children.length; ++index) {
                skipCheck = false;
                Registry3 child = children[index];
                if(child == registry3) {
                    return true;
                }
            }
        }

        return false;
    }

    default void addListener(UpdateListener listener) {
        Events.add(this, listener);
    }

    default void removeListener(UpdateListener listener) {
        Events.remove(this, listener);
    }

    /**
     * Returns the wrapping listener rather than the runnable, because the wrapper is what was
     * registered and what removeListener needs later.
     */
    default UpdateListener onEvent(EditEventType type, Runnable runnable) {
        UpdateListener listener = (event) -> {
            if(type == EditEventType.ANYTHING || event.getType() == type) {
                runnable.run();
            }
        };
        this.addListener(listener);
        return listener;
    }

    default UpdateListener forwardOn(EditEventType type, UpdateListener otherListener) {
        UpdateListener listener = (event) -> {
            if(type == EditEventType.ANYTHING || event.getType() == type) {
                otherListener.handle(event);
            }
        };
        this.addListener(listener);
        return listener;
    }

    default void clearListeners() {
        Events.clear(this);
    }

    default void dispatch(UpdateContext context) {
        ConstraintEditor[] guard = Registry3.guards();
        // Source and begin are set before any listener runs, so every handler sees this node as
        // the context's source.
        context.setSource(this);
        context.begin();
        Iterator iterator = Events.listenersOf(this).iterator();

        boolean skipCheck = guard == null;
        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            UpdateListener listener = (UpdateListener)iterator.next();
            listener.handle(context);
            // Once the context stops propagating, the remaining listeners are skipped and never
            // see it, provided the guard array is present.
            if(!context.isPropagating() && guard != null) {
                return;
            }
        }
    }

    default void dispatchType(EditEventType type) {
        this.dispatch(new UpdateContext(type, this));
    }

    default void dispatchWith(EditEventType type, PropertyMap values) {
        ConstraintEditor[] guard = Registry3.guards();
        // A null map falls back to the two-argument UpdateContext, so listeners get a context
        // without values instead of one holding null.
        if(null == values) {
            this.dispatch(new UpdateContext(type, this));
            if(guard != null) {
                return;
            }
        }

        this.dispatch(new UpdateContext(type, this, values));
    }
}
