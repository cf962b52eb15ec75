package unnamed;

import java.util.EventListener;

/**
 * Callback that receives the Binding when a selection occurs.
 */
public interface SelectionListener extends EventListener {
    void onSelection(Binding b);
}
