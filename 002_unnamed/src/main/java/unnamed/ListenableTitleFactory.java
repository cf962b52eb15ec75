/*
 * Dock title factory that answers every title request with a new ListenableTitle tied to this
 * factory. It keeps TitleListeners in an EventListenerList. addTitleListener skips a listener that
 * is already registered, compared by reference, so each listener instance is stored at most once.
 * Removal and lookup go straight to the list. The static initializer creates a string table when
 * none is set.
 */
package unnamed;

import bibliothek.gui.dock.title.DockTitleFactory;
import bibliothek.gui.dock.title.DockTitleRequest;

import javax.swing.event.EventListenerList;

public class ListenableTitleFactory implements DockTitleFactory {
    private final EventListenerList listeners = new EventListenerList();
    private static String[] stringTable;

    static {
        if (getStrings() == null) {
            setStrings(new String[5]);
        }
    }

    public void addTitleListener(TitleListener titleListener) {
        String[] strings = getStrings();

        // The registered listeners are scanned by reference, and the new one is added only after
        // the scan finds no match.
        TitleListener[] registered = listeners.getListeners(TitleListener.class);
        int index = 0;
        // without a string table the first entry is compared before the bounds check
        boolean checkBounds = strings != null;
        while (true) {
            if (checkBounds && index >= registered.length) {
                listeners.add(TitleListener.class, titleListener);
                if (AppState.current() == null) {
                    setStrings(new String[2]);
                }
                return;
            }

            if (registered[index] == titleListener) {
                return;
            }

            index++;
            checkBounds = true;
        }
    }

    public void removeTitleListener(TitleListener titleListener) {
        listeners.remove(TitleListener.class, titleListener);
    }

    public TitleListener[] getTitleListeners() {
        return listeners.getListeners(TitleListener.class);
    }

    public void install(DockTitleRequest dockTitleRequest) {}

    public void request(DockTitleRequest dockTitleRequest) {
        // Each request gets a fresh title built from the request's target and version.
        dockTitleRequest.answer(new ListenableTitle(dockTitleRequest.getTarget(), dockTitleRequest.getVersion(), this));
    }

    public void uninstall(DockTitleRequest dockTitleRequest) {}

    /**
     * The table is static, so replacing it affects every factory instance.
     */
    public static void setStrings(String[] strings) {
        stringTable = strings;
    }

    public static String[] getStrings() {
        return stringTable;
    }
}
