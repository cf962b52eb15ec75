package util.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event that runs its handlers when the owner invokes it.
 * The owner keeps this class and hands out only {@link IEventCS}.
 */
public class EventCS implements IEventCS {

  private final List<Runnable> m_listeners = new CopyOnWriteArrayList<>();

  @Override
  public void add( Runnable listener ) {
    m_listeners.add( listener );
  }

  @Override
  public void remove( Runnable listener ) {
    m_listeners.remove( listener );
  }

  /** Runs every installed handler, in the order they were added */
  public void invoke() {
    for ( Runnable listener : m_listeners ) {
      listener.run();
    }
  }
}
