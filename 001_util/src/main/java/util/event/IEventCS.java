package util.event;

/**
 * Event registration, where handlers are added and removed without knowledge of
 * the controls that raise the event.
 */
public interface IEventCS {

  /** Installs a handler that runs when the event occurs */
  public void add( Runnable listener );

  /** Uninstalls a handler previously installed with {@link #add(Runnable)} */
  public void remove( Runnable listener );

}
