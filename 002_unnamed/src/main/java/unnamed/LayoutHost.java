package unnamed;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * A panel whose content a LayoutBox lays out. It keeps the state of that layout (whether it must be redone,
 * the bounds the laid-out children took) and takes those bounds as the size of the box.
 */
public class LayoutHost extends JPanel {

	/** The state of the host's layout. */
	static final class State {
		boolean dirty = true;
		final Rectangle bounds = new Rectangle();
		private final LayoutBox box;

		State(LayoutBox box) {
			this.box = box;
		}

		/** Forgets the bounds of the last layout. */
		void reset() {
			this.bounds.setBounds(0, 0, 0, 0);
		}

		/** Takes in the bounds of the children just laid out. */
		void apply() {
			for (Component c : this.box.getComponents()) {
				this.bounds.add(c.getBounds());
			}
		}
	}

	private final LayoutBox box;
	private final State state;

	public LayoutHost(int orientation) {
		this.box = new LayoutBox(this, orientation);
		this.state = new State(this.box);
		add(this.box);
	}

	static State state(LayoutHost host) {
		return host.state;
	}

	/** The box the content goes into. */
	public LayoutBox getBox() {
		return this.box;
	}

	/** Sizes the box to the bounds its children took. */
	void updateBounds(Rectangle bounds) {
		this.box.setPreferredSize(bounds.getSize());
		revalidate();
	}
}
