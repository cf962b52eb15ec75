/*
 * Listener callbacks for opening, selecting and refreshing a node, each given a ValueTriple.
 */
package unnamed;

import java.util.EventListener;

public interface NodeListener extends EventListener {
  void onOpen(ValueTriple arg);

  void onSelect(ValueTriple arg);

  void onRefresh(ValueTriple arg);
}
