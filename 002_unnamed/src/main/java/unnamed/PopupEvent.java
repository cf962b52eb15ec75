package unnamed;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/** A popup mouse event passed up the component tree, noting each binding it went through. */
public class PopupEvent extends MouseEvent {
	public final List<ComponentBinding> sources = new ArrayList<>();

	public PopupEvent(MouseEvent e) {
		super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
				e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}
}
