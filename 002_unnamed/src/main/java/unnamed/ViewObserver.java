package unnamed;

import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureListener;

/**
 * A view of the items that follows their changes (item events of the app state) and the changes of the
 * group structures holding them (events of the project manager), as the element structures of 001 do.
 */
public interface ViewObserver extends RvDEItemListener, RvGroupStructureListener {
}
