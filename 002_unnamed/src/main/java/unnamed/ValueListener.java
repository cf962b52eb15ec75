/*
 * Callback interface that receives ValueEvent notifications through onValueChanged.
 */
package unnamed;

import java.util.EventListener;

public interface ValueListener extends EventListener {
    void onValueChanged(ValueEvent event);
}
