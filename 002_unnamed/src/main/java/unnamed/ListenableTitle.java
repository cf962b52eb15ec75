package unnamed;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.title.DockTitleVersion;
import dockingframes.titles.CustomTitle;

/**
 * Dock title made by a {@link ListenableTitleFactory}: painted as {@link CustomTitle}, it notifies the
 * factory's title listeners each time its active state is set.
 */
public class ListenableTitle extends CustomTitle {
	private static final long serialVersionUID = 1L;
	private final ListenableTitleFactory factory;

	public ListenableTitle(Dockable dockable, DockTitleVersion origin, ListenableTitleFactory factory) {
		super(dockable, origin, null);
		this.factory = factory;
	}

	@Override
	public void setActive(boolean isActive) {
		super.setActive(isActive);
		if (factory != null) {
			TitleEvent event = null;
			for (TitleListener listener : factory.getTitleListeners()) {
				if (event == null)
					event = new TitleEvent(this);
				listener.titleChanged(event);
			}
		}
	}
}
