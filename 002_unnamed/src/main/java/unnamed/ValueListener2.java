/*
 * Event-listener callback that receives a ValueHolder2 wrapping a PropertyMap.
 */
package unnamed;

import java.util.EventListener;

public interface ValueListener2 extends EventListener {
  public void onChange(ValueHolder2 item);
}
