package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The session the dialogs and trees of the main window work in: the settings, the project (document)
 * open in it, the window that has the focus, and the views told when a clip changes.
 */
public class ControllerBase {

	/** Follows which of the session's windows has the focus. */
	public static class FocusTracker {
		private Object focused;

		public void onFocusGained(Object window) {
			this.focused = window;
		}

		public void onFocusLost(Object window) {
			if (this.focused == window) {
				this.focused = null;
			}
		}

		public Object getFocused() {
			return this.focused;
		}
	}

	private final ApplicationState settings;
	private Project2 document;
	private final FocusTracker focusTracker = new FocusTracker();
	private final List<Consumer<Clip>> clipListeners = new ArrayList<>();
	private final List<Sequence> sequences = new ArrayList<>();
	private Clip root;

	public ControllerBase(ApplicationState settings) {
		this.settings = settings;
	}

	public ApplicationState getSettings() {
		return this.settings;
	}

	public Project2 getDocument() {
		return this.document;
	}

	public void setDocument(Project2 document) {
		this.document = document;
	}

	public FocusTracker getFocusTracker() {
		return this.focusTracker;
	}

	/** Tells the views that the clip changed. */
	public void update(Clip clip) {
		for (Consumer<Clip> l : new ArrayList<>(this.clipListeners)) {
			l.accept(clip);
		}
	}

	/** The clip the session's sequences hang under. */
	public Clip getRoot() {
		return this.root;
	}

	public void setRoot(Clip root) {
		this.root = root;
	}

	/** The sequences (camera paths) of the session. */
	public List<Sequence> getSequences() {
		return this.sequences;
	}

	public List<Sequence> getElements() {
		return this.sequences;
	}

	public void add(Sequence sequence) {
		if (!this.sequences.contains(sequence)) {
			this.sequences.add(sequence);
		}
	}

	public void remove(Sequence sequence) {
		this.sequences.remove(sequence);
	}

	private Page selected;

	/** Makes the stay the selected one of the session: it alone shows as selected. */
	public void select(Page page) {
		if (this.selected != null && this.selected != page) {
			this.selected.setSelected(false);
		}
		this.selected = page;
		if (page != null) {
			page.setSelected(true);
		}
	}
}
