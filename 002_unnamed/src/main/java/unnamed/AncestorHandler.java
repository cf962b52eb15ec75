package unnamed;

import java.awt.event.ComponentAdapter;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

final class AncestorHandler
    extends ComponentAdapter
    implements AncestorListener, Observer {
  final ComponentBinding owner;

  AncestorHandler(final ComponentBinding owner) {
    this.owner = owner;
  }

  /**
   * Clears the binding's event, subscribes to the bus for the binding's key
   * and for change notifications, and registers the global and mouse
   * listeners.
   *
   * @see AncestorListener#ancestorAdded(AncestorEvent)
   */
  @Override
  public void ancestorAdded(AncestorEvent e) {
    owner.setEvent((BindingEvent) null);
    owner.getBus().subscribe(owner.getKey(), this);
    owner.getBus().subscribe(Accessor.CHANGE_KEY, this);
    SessionContext.getInstance().addListener(owner.globalListener);
    owner.getComponent().addMouseListener(owner.mouseListener);
  }

  /**
   * Ignored
   *
   * @see AncestorListener#ancestorMoved(AncestorEvent)
   */
  @Override
  public void ancestorMoved(AncestorEvent e) {}

  /**
   * Unsubscribes from the bus and unregisters the global and mouse
   * listeners.
   *
   * @see AncestorListener#ancestorRemoved(AncestorEvent)
   */
  @Override
  public void ancestorRemoved(AncestorEvent e) {
    owner.getBus().unsubscribe(owner.getKey(), this);
    owner.getBus().unsubscribe(Accessor.CHANGE_KEY, this);
    SessionContext.getInstance().removeListener(owner.globalListener);
    owner.getComponent().removeMouseListener(owner.mouseListener);
  }

  @Override
  public void update(final Observable o, final Object arg) {
    owner.setEvent((BindingEvent) arg);
  }
}
