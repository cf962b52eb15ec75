package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Turns the edits of a text component's document into change events (as 001 RvUtilComponent):
 * at once when {@code immediate}, else later on the event thread, one event for a burst of edits.
 */
class GenericChangeListener implements DocumentListener {
	private final ChangeListener listener;
	private final JTextComponent component;
	private final boolean immediate;
	private int lastChange;
	private int lastNotifiedChange;

	GenericChangeListener(ChangeListener listener, JTextComponent component, boolean immediate) {
		this.listener = listener;
		this.component = component;
		this.immediate = immediate;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		lastChange++;
		Runnable notify = () -> {
			if (lastNotifiedChange != lastChange) {
				lastNotifiedChange = lastChange;
				listener.stateChanged(new ChangeEvent(component));
			}
		};
		if (immediate) {
			notify.run();
		} else {
			SwingUtilities.invokeLater(notify);
		}
	}
}
