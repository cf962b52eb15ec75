/*
 * Creates a CustomTitle for each title request and passes itself to it, so titles can read the
 * listener list kept here. Titles call getTitleListeners when their active state changes. Install
 * and uninstall do nothing.
 */
package dockingframes.titles;

import bibliothek.gui.dock.title.DockTitleFactory;
import bibliothek.gui.dock.title.DockTitleRequest;

import javax.swing.event.EventListenerList;

public class DockableTitleFactory implements DockTitleFactory {

    private final EventListenerList m_listeners = new EventListenerList();

    /**
     * Adds a {@link TitleListener} to this factory, unless it is already registered.
     * 
     * @param listener {@link TitleListener}
     * @see #removeTitleListener(TitleListener)
     */
    public void addTitleListener(final TitleListener listener) {
        // Duplicates are found by identity, so a distinct but equal listener object is still
        // added.
        final TitleListener[] stored = this.m_listeners.getListeners(TitleListener.class);
        for (int i = 0; i < stored.length; i++) {
            if (stored[i] == listener) {
                return;
            }
        }
        this.m_listeners.add(TitleListener.class, listener);
    }
	
    public void removeTitleListener(final TitleListener listener) {
        this.m_listeners.remove(TitleListener.class, listener);
    }
    
    public TitleListener[] getTitleListeners() {
        return this.m_listeners.getListeners(TitleListener.class);
    }
    @Override
	public void install(DockTitleRequest request) {
	}
	@Override
	public void request(DockTitleRequest request) {
		// Each request gets a new title linked to this factory.
		CustomTitle title = new CustomTitle( request.getTarget(), request.getVersion(), this );
		request.answer( title );
	}
	@Override
	public void uninstall(DockTitleRequest request) {
	}

}
