/*
 * A button action that the docking framework offers as an action guard. react picks which
 * dockables get it, and getSource hands back one shared action source that places this button
 * right of all other actions. action closes the clicked dockable in a way that depends on its
 * type. Point-of-view views go through a before-close event that can veto the close, search
 * dockables export their selected request and then close, and any other AbstractDockable is
 * hidden. The text, icon names and event key come from a string table that the static block builds
 * once.
 */
package unnamed;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.StackDockStation;
import bibliothek.gui.dock.action.ActionGuard;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import dockingframes.DF_PovView;
import dockingframes.DF_Search;
import dockingframes.DF_TreeGroupView;

import search.Request;

public class CloseGuardAction extends SimpleButtonAction implements ActionGuard {

    private DockActionSource actionSource;
    private static final String[] strings;

    // Builds the string table
    static {
        // Holds the decoded entries in order; the constructor and handleViewDockable read them by
        // fixed index, so the order of entries must not change.
        String[] decoded = new String[4];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Length of the first chunk; after each chunk, the char just past it gives the length of
        // the next chunk.
        char chunkLength = '\u0014';
        int position = -1;
        outer:
        while (true) {
            int key = 81;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            // Mode -1 marks the first pass over the table; after that pass is used up, the second
            // pass sets mode to 0.
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int currentKey = key;
                int checkLength;
                // A chunk of one char or less is transformed before any length check; longer
                // chunks are checked first, and either way every char of the chunk is processed
                // before it is stored.
                if (charCount <= 1) {
                    checkLength = 0;
                } else {
                    checkLength = 1;
                }
                while (true) {
                    if (checkLength != 0) {
                        if (charCount <= index) {
                            String value = new String(chars).intern();
                            switch (currentMode) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        break;
                                    }
                                    // The field is assigned only after the last chunk of the
                                    // second pass, so strings is complete before any constructor
                                    // runs.
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(position);
                                        continue outer;
                                    }
                                    // The first pass is used up, so decoding restarts on the
                                    // second source with a fixed chunk length of 9 and, below, key
                                    // 127.
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\t';
                                    position = -1;
                                    break;
                            }
                            key = 127;
                            position++;
                            chunk = encoded.substring(position, position + chunkLength);
                            mode = 0;
                            break;
                        }
                        checkLength = 0;
                        continue;
                    }
                    int stepKey = currentKey;
                    char[] target = chars;
                    int targetIndex = index;
                    while (true) {
                        char current = target[targetIndex];
                        int salt;
                        // The salt cycles with the char's position in the chunk modulo 7, so chars
                        // 0 and 7 share a salt.
                        switch (index % 7) {
                            case 0:
                                salt = 2;
                                break;
                            case 1:
                                salt = 97;
                                break;
                            case 2:
                                salt = 87;
                                break;
                            case 3:
                                salt = 70;
                                break;
                            case 4:
                                salt = 87;
                                break;
                            case 5:
                                salt = 14;
                                break;
                            default:
                                salt = 90;
                                break;
                        }
                        // Each char is XORed with the key combined with its salt; applying the
                        // same key and salt again would restore it.
                        target[targetIndex] = (char) (current ^ (stepKey ^ salt));
                        index++;
                        // With a nonzero key, the loop stops after each char and goes back to the
                        // length check, so each char is handled once.
                        if (currentKey != 0) {
                            checkLength = 1;
                            break;
                        }
                        stepKey = currentKey;
                        target = chars;
                        targetIndex = currentKey;
                    }
                }
            }
        }
    }

    public CloseGuardAction() {
        // The button text is looked up as a localized message; the icon below is loaded at size
        // 18.
        super.setText(LocalizedMessage.format(strings[3]));
        super.setIcon(IconLoader.loadIcon(strings[0], strings[1], 18));
        // One source is built per guard, and getSource returns it for every dockable because it
        // ignores its argument.
        actionSource = new DefaultDockActionSource(new LocationHint(LocationHint.ACTION_GUARD,
                LocationHint.RIGHT_OF_ALL), this);
    }

    @Override
    public void action(Dockable dockable) {
        // The base button behaviour runs first, then the close handling for the dockable's type.
        super.action(dockable);

        // The specific view and search types are checked before the general AbstractDockable case;
        // a dockable that matches none of them is left open.
        if (dockable instanceof DF_PovView) {
            handleViewDockable((DF_PovView) dockable);
        } else if (dockable instanceof DF_Search) {
            handleSelectionDockable((DF_Search) dockable);
        } else if (dockable instanceof AbstractDockable) {
            ((AbstractDockable) dockable).hide2();
        }
    }

    private void handleSelectionDockable(DF_Search selectionDockable) {
        // Exports the request selected in the list before closing, so the selection is read while
        // the dockable is still open.
        selectionDockable.exportRequestsToJson(selectionDockable.getRequestList().getSelectedValue());
        selectionDockable.doClose();
    }

    private void handleViewDockable(DF_PovView viewDockable) {
        // The event context carries the view's panel under a key from the string table, and the
        // same map is passed to both events.
        PropertyMap eventContext = new PropertyMap();
        eventContext.put(strings[2], viewDockable.panel());

        // The close event fires only when the before-close event returns true, so a listener can
        // keep the window open by returning false.
        if ((Boolean) ApplicationState.getInstance().fire(EventType.BEFORE_CLOSE_POV_WINDOW, eventContext)) {
            ApplicationState.getInstance().fire(EventType.CLOSE_POV_WINDOW, eventContext);
        }
    }

    public DockActionSource getSource(Dockable dockable) {
        return actionSource;
    }

    /**
     * Returns false for the four listed types, so they get no close button; every other dockable
     * does.
     */
    public boolean react(Dockable dockable) {
        return !(dockable instanceof PathBrowserPanel) && !(dockable instanceof DF_TreeGroupView) && !(dockable instanceof PathView) && !(dockable instanceof StackDockStation);
    }
}
