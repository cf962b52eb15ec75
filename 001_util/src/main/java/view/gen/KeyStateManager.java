/*
 * Tracks which key codes are held by recording KEY_PRESSED and KEY_RELEASED events in a BitSet,
 * always returning false so other consumers still see every key. Queries test any or all of a set
 * of keys, and isEngaged compares a mouse gesture's modifier flags with the held modifier keys.
 */
package view.gen;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import input.IGesture;
import input.MouseGesture;

import java.awt.event.KeyEvent;
import java.util.BitSet;

import rv3D.Nullable;

/** A class that keeps track of the state of all keys pressed on the 3D canvas
 *
 */
public class KeyStateManager implements IEventConsumer.KeyboardOnly{

	private final BitSet keysDown = new BitSet(403);
	public boolean isKeyDown(int index) {
		return keysDown.get(index);
	}
	/**
	 * A null array gives false, an empty array asks whether any key is held at all, and null
	 * entries are skipped.
	 */
	public boolean isAnyKeyDown( @Nullable Integer...indices ) {
		if( indices ==null) return false;
		if(indices.length==0) {
			if(keysDown.cardinality()>0) return true;
			else return false;
		}
		for(Integer index:indices) {
			if(nonNull(index))
				if(isKeyDown(index)) return true;
		}
		return false;
	}
	/**
	 * A null array gives false, but an empty array gives true since no key fails; any null entry
	 * gives false.
	 */
	public boolean areKeysDown( @Nullable Integer...indices ) {
		if( indices ==null) return false;
		for(Integer index:indices)
			if(isNull(index)||!isKeyDown(index)) return false;
		return true;
	}

	public final void resetStates( ) {
		resetStates(null);
	}
	/**
	 * Clearing before ORing makes the result an exact copy of the model, or empty for null.
	 */
	public final void resetStates(KeyStateManager model) {
		keysDown.clear();
		if(model!=null)
			keysDown.or(model.keysDown);
	}
	public KeyStateManager() {

	}
	public KeyStateManager(KeyStateManager model) {
		this();
		resetStates(model);
	}

	@Override
	public boolean consumeKeyEvent(final KeyEvent e) {
		final int code = e.getKeyCode();
		switch(e.getID()) {
		case KeyEvent.KEY_PRESSED : 	setKeyDown(code,   true); break;
		case KeyEvent.KEY_RELEASED : 	setKeyDown(code,  false); break;
		}
		return false;		
	}
	@Override
	public String toString() {
		return "keys down : "+ keysDown;
	}
	/**
	 * Returns true only when the stored state changes, so a second press of a held key reports
	 * false.
	 */
	synchronized boolean setKeyDown( int index , boolean bDown) {
		if(isKeyDown(index)!=bDown) {
			keysDown.set(index, bDown);
			return true;
		}
		return false;
	}
	/** if {@code g} is a {@link MouseGesture}, check all modifiers: ctrl, alt, shift, meta, altgr
	 */
	protected boolean isEngaged(IGesture g) {
		if(g instanceof MouseGesture) {			
			final MouseGesture mg = (MouseGesture) g;
			if(isEngaged(mg))
				return isEngaged(mg);
		}
		return false;
	}
	/**
	 * All five modifiers must match both ways, so an extra held Shift makes a gesture that expects
	 * no Shift fail.
	 */
	private boolean isEngaged(MouseGesture gesture) {
		if(	   ( gesture.isControlDown()  == isKeyDown( KeyEvent.VK_CONTROL ) )  
				&& ( gesture.isAltDown()      == isKeyDown( KeyEvent.VK_ALT ) )  
				&& ( gesture.isShiftDown()    == isKeyDown( KeyEvent.VK_SHIFT ) )  
				&& ( gesture.isAltGraphDown() == isKeyDown( KeyEvent.VK_ALT_GRAPH ) )  
				&& ( gesture.isMetaDown() 		== isKeyDown( KeyEvent.VK_META ) )  
				)
			return true;
		return false;
	}
}
