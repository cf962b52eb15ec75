/*
 * When an action arrives, applies the controller's pending changes if there are any, then clears
 * the changed flag and refreshes the controller.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshListener implements ActionListener {
  final Controller controller;
  
  RefreshListener(Controller controller) {
    this.controller = controller;
  }
  
  @Override
  public void actionPerformed(ActionEvent event) {
    if (this.controller.hasChanges())
      this.controller.applyChanges(); 
    this.controller.setChanged(false);
    this.controller.refresh();
  }
}
