package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

/**
 * Mouse adapter class for handling link-like behavior of file labels.
 *
 */
class FileLinkListener extends MouseAdapter {
    private final Path path;
    private final Component component;

    /**
     * Basic constructor for files linkers.
     *
     * @param path source Path object
     * @param component target component
     */
    FileLinkListener(Path path, Component component) {
        this.path = path;
        this.component = component;
    }

    /**
     * Initiates the OS-specific behavior
     * of the clicked data file.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        Explorer.open(this.path);
    }

    /**
     * Changes cursor kind when the mouse
     * cursor enters the label area.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Recovers the standard
     * mouse pointer state.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseExited(MouseEvent event) {
        component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
