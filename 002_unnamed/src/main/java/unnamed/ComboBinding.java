/*
 * Makes a component accept drops of file lists and hands the dropped files to one listener; with
 * recursive, every descendant present at construction gets its own drop target too, all sharing
 * this adapter. Drag events from any bound child therefore change the border of the top component
 * only. dragEnter saves the current border and shows the drag border; dragExit and drop put the
 * saved one back.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Binds a component to the files dropped on it: the files are handed to the listener. While files are
 * dragged over it, the component shows the given border; with recursive, its children take drops too.
 */
public class ComboBinding extends DropTargetAdapter {

	/** Receives the files dropped on the bound component. */
	public interface Listener {
		void filesDropped(File[] files);
	}

	private final Component component;
	private final Border dragBorder;
	private final Listener listener;
	/**
	 * Set only by an accepted dragEnter with a drag border; null until then.
	 */
	private Border normalBorder;

	public ComboBinding(Component component, Listener listener) {
		this(component, null, false, listener);
	}

	public ComboBinding(Component component, Border dragBorder, boolean recursive, Listener listener) {
		this.component = component;
		this.dragBorder = dragBorder;
		this.listener = listener;
		bind(component, recursive);
	}

	private void bind(Component c, boolean recursive) {
		// The last argument activates the target at once.
		new DropTarget(c, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
		if (recursive && c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				bind(child, true);
			}
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrag();
			return;
		}
		event.acceptDrag(DnDConstants.ACTION_COPY);
		// Only a JComponent has a border; other components still take drops, without the visual
		// cue.
		if (this.dragBorder != null && this.component instanceof JComponent) {
			this.normalBorder = ((JComponent) this.component).getBorder();
			((JComponent) this.component).setBorder(this.dragBorder);
		}
	}

	@Override
	public void dragExit(DropTargetEvent event) {
		restoreBorder();
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		// Restored before the flavour check so that a rejected drop also ends with the normal
		// border.
		restoreBorder();
		if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			// Any failure here, including one thrown by the listener, is logged and the drop
			// reported as unsuccessful.
			List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			this.listener.filesDropped(files.toArray(new File[0]));
			event.dropComplete(true);
		} catch (Exception e) {
			Log.Logger2.error(e.getMessage(), e);
			event.dropComplete(false);
		}
	}

	private void restoreBorder() {
		if (this.dragBorder != null && this.component instanceof JComponent) {
			((JComponent) this.component).setBorder(this.normalBorder);
		}
	}
}
