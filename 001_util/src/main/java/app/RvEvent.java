package app;

/**
 * The Event abstract class of the View-Model-Controller.
 * Base class of the hierarchy of generic events.
 */
public abstract class  RvEvent {

}
