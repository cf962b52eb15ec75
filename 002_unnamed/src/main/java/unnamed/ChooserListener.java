/*
 * Ties a change listener's subscription on a color selection model to the component being in a
 * shown hierarchy. It subscribes when an ancestor is added and unsubscribes when one is removed,
 * so the listener gets updates only while the component is attached.
 */
package unnamed;

import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

class ChooserListener implements AncestorListener {
	private final ColorSelectionModel model;
	private final ChangeListener listener;

	ChooserListener( final ColorSelectionModel model, final ChangeListener listener ) {
		this.model = model;
		this.listener = listener;
	}

	@Override
	public void ancestorAdded( AncestorEvent e ) {
		model.addChangeListener( listener );
	}
	@Override
	public void ancestorRemoved( AncestorEvent e ) {
		model.removeChangeListener( listener );
	}
	@Override
	public void ancestorMoved( AncestorEvent e ) { }
}
