/*
 * Receives canvas key presses and mouse down/up events, with the consume methods reporting whether
 * the event was taken; KeyboardOnly lets a lambda handle keys alone.
 */
package view.gen;

import java.awt.event.KeyEvent;

/** An object that accepts  key pressed and mouse release/pressed events*/
public interface IEventConsumer{
	boolean  consumeKeyEvent(KeyEvent e);
	boolean  consumeDown(RvPanelActionHelper.RvPanelMouseEvent e);
	void     acknowledgeUp(RvPanelActionHelper.RvPanelMouseEvent e);
	
	/**
	 * Answers every key event with the same fixed boolean.
	 */
	static IEventConsumer createBlanketKeyConsumer(boolean genericresponse) {
		KeyboardOnly result = e -> genericresponse;
		return result;
	}
	@FunctionalInterface public interface KeyboardOnly extends IEventConsumer{
		default boolean  consumeDown(RvPanelActionHelper.RvPanelMouseEvent e) {return false;}
		default void     acknowledgeUp(RvPanelActionHelper.RvPanelMouseEvent ignored) {}
	}
	default boolean  allowStealFocus( ){return true;}
}
