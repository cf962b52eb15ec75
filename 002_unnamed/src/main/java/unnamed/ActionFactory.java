/*
 * Builds DockingFrames button and check actions that carry a localized label and an icon loaded at
 * a requested size, and can register them in a DefaultDockActionSource. The add methods call the
 * create methods, which share configureAction for text and icon, then register the new action and
 * return it. A string table filled when the class loads supplies the first argument to both
 * IconLoader.load calls.
 */
package unnamed;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleDockAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import java.awt.event.ActionListener;

public class ActionFactory {
	/**
	 * Filled once by the static block below. Index 1 goes to IconLoader.load for normal icons, and
	 * index 0, through keyFirst, for selected icons.
	 */
	private static final String[] iconNames;
	static {
		// The string table is stored as length-prefixed chunks, each XOR-masked with a per-part key.
		String[] tempStrArr = new String[4];
		int tempInt = 0;
		String[] parts = {"", ""};
		char[] firstLengths = {'\u0014', '\u0015'};
		int[] keys = {108, 4};
		int[] mask = {96, 118, 42, 56, 69, 26, 1};
		for (int part = 0; part < parts.length; part++) {
			String source = parts[part];
			int chunkLength = firstLengths[part];
			// Starts at -1 so the pre-increment lands on 0 for the first chunk; on later passes it
			// steps past the length character read after the previous chunk.
			int offset = -1;
			do {
				offset++;
				char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
				int index = 0;
				do {
					chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
					index++;
				} while (index < chars.length);
				tempStrArr[tempInt++] = new String(chars).intern();
				offset += chunkLength;
				if (offset < source.length()) {
					// For a chunk of length 3 read at offset 0, offset becomes 3, the character
					// there gives the next length, and the next pass starts reading at 4.
					chunkLength = source.charAt(offset);
				}
			} while (offset < source.length());
		}
		iconNames = tempStrArr;
	}
	/**
	 * These fields are declared after the static block, so textual initialization order fills
	 * iconNames before they read it; moved above the block, they would index a null array.
	 */
	static final String keyFirst = iconNames[0];
	static final String keyThird = iconNames[2];
	static final String keyFourth = iconNames[3];

	private ActionFactory() {
	}
	
	/**
	 * Creates the check action, adds it to mgr as a one-element array and returns it so the caller
	 * can keep a reference.
	 */
	static SimpleSelectableAction.Check addCheckAction(DefaultDockActionSource mgr, String iconUri, String iconSelectedUri, String text, int size, SelectableDockActionListener target) {	
		SimpleSelectableAction.Check newAction = createCheckAction(iconUri, iconSelectedUri, text, size, target);
		mgr.add(new DockAction[]{newAction});
		return newAction;
	}
	
	static SimpleButtonAction addButtonAction(DefaultDockActionSource mgr, String iconUri, String text, int size, ActionListener listener) {	
		SimpleButtonAction newAction = createButtonAction(iconUri, text, size, listener);
		mgr.add(new DockAction[]{newAction});
		return newAction;
	}
	
	static SimpleButtonAction createButtonAction(String iconUri, String text, int size, ActionListener listener) {
		SimpleButtonAction newAction = new SimpleButtonAction();
		configureAction(iconUri, text, size, newAction);
		newAction.addActionListener(listener);
		return newAction;
	}
	
	static SimpleSelectableAction.Check createCheckAction(String iconUri, String iconSelectedUri, String text, int size, SelectableDockActionListener target) {
		SimpleSelectableAction.Check newAction = new SimpleSelectableAction.Check();
		configureAction(iconUri, text, size, newAction);
		// The selected icon uses the same size as the normal icon set in configureAction, but a
		// different table key.
		newAction.setSelectedIcon(IconLoader.load(keyFirst, iconSelectedUri, size));		
		newAction.addSelectableListener(target);
		return newAction;
	}

	private static void configureAction(String iconUri, String text, int size, SimpleDockAction newAction) {
		// The label text is passed through LocalizedMessage.format with an empty argument array.
		newAction.setText(LocalizedMessage.format(text, new Object[0]));
		newAction.setIcon(IconLoader.load(iconNames[1], iconUri, size));
	}
}
