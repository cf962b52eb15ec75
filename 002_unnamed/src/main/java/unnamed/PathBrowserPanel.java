/*
 * Builds a dockable panel that shows the application's site browser, fetched from
 * AppState.current(), inside a scroll pane. The constructor sets the layout, the title icon and
 * the content, then offers a dock action source. When the touch-screen feature is off, it also
 * adds a filter box above the view and a button that sends the site node container to the active
 * site structure's operational root. Layout constraints, message keys and icon names come from the
 * static strings8 table, which the class initializer fills before any instance exists.
 */
package unnamed;

import app.appstate.RvSelectionManager;
import app.site.RvSiteBrowser;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import rv3D.NotNull;

import util.components.filterbox.RvFilterBox;

import view.sitelevel.RvSiteNodeContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.nio.file.Paths;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PathBrowserPanel extends AbstractDockable {
    @NotNull
    public RvSiteBrowser getCoreView() {
        return AppState.current().siteBrowser();
    }

    @NotNull
    public RvSiteBrowser getView() {
        return getCoreView();
    }

    @Override
    protected final DefaultDockActionSource createActionSource() {
        return new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));
    }

    public PathBrowserPanel(@NotNull WindowController env, Path path) {
        super(env, path);

        setLayout(new BorderLayout());

        updateTitleIcon();

        initLayout();

        DefaultDockActionSource actionSource = createActionSource();

        if (!Feature2.TOUCH_SCREEN.isEnabled()) {
            addButtonAction(actionSource);
        }

        // The source is offered even when no button was added, so touch-screen mode gets an empty
        // action source.
        setActionOffers(actionSource);
    }

    private void initLayout() {
        JPanel contentPanel = new JPanel(new BorderLayout());

        if (!Feature2.TOUCH_SCREEN.isEnabled()) {
            RvFilterBox filterPanel = new RvFilterBox(AppState.current(), AppState.current().getSiteBrowserFilterConditions());
            // Wiring runs both ways: the filter box notifies the site browser, and the browser
            // keeps a reference to the filter box.
            filterPanel.addListener(getCoreView());
            getView().setFilterBox(filterPanel);
            contentPanel.add(filterPanel, strings8[7]);
        }

        JScrollPane scrollPane = new JScrollPane(getView());
        getView().setHorizontalScrollEnabled(true);

        contentPanel.add(scrollPane, strings8[0]);

        add(contentPanel);
        setTitleText(SwingMessages.lookupOrDefault(strings8[3]));
    }

    private void addButtonAction(DefaultDockActionSource actions) {
        SimpleButtonAction openAction = new SimpleButtonAction();

        openAction.setText(SwingMessages.lookupOrDefault(strings8[1]));
        openAction.setIcon(IconLoader.loadIcon(strings8[5], strings8[2], 14));
        openAction.addActionListener((ActionEvent action) -> {
            RvSiteNodeContainer documentPanel = getCoreView().siteNodeContainer();
            // If the browser has no site node container, a click does nothing.
            if (documentPanel != null) {
                documentPanel.goToSiteLevel(RvSelectionManager.getActiveSiteStructure().operationalRoot(), null, null, true);
            }
        });

        actions.add(openAction);
    }

    @Override
    protected java.nio.file.Path getIconPath() {
        return Paths.get(strings8[6], strings8[4]);
    }

    @Override
    @NotNull
    public Component createComponent() {
        return getCoreView();
    }

    /**
     * Filled once by the static initializer and read by index 0 to 7 in the layout, title, button
     * and icon code.
     */
    private static final String[] strings8;

    // Decodes the obfuscated string table used by this panel.
    static {
        // The loop reads its source as segments: the first is 6 chars from index 0, and after each
        // segment the char at the next position gives the following segment's length, so segment
        // two starts one past that length char.
        String[] strings = new String[8];
        int index = 0;

        String gibberish = "";
        int length = gibberish.length();
        int offset = 6;
        int i = -1;

        outer:
        while (true) {
            // Segments from the first source use key 1; once the loop switches sources, key 32 is
            // used for every later segment.
            int key = 1;
            i++;
            String normal = gibberish.substring(i, i + offset);

            int choice = -1;
            while (true) {
                // Interning gives each result the canonical pooled String instance.
                String decoded = new String(xorChars(normal.toCharArray(), key)).intern();

                switch (choice) {
                    case 0:
                        strings[index++] = decoded;

                        if ((i += offset) < length) {
                            offset = gibberish.charAt(i);
                            break;
                        }

                        // Only this branch publishes the array, after the second source is used
                        // up.
                        strings8 = strings;
                        break outer;

                    default:
                        strings[index++] = decoded;

                        if ((i += offset) < length) {
                            offset = gibberish.charAt(i);
                            continue outer;
                        }

                        // The first source is used up, so the loop switches to the second source,
                        // starting with a 20-char segment at index 0; choice 0 sends every later
                        // segment to case 0.
                        gibberish = "";
                        length = gibberish.length();
                        offset = 20;
                        i = -1;
                        break;
                }

                key = 32;
                i++;
                normal = gibberish.substring(i, i + offset);
                choice = 0;
            }
        }
    }

    /**
     * Changes the array in place and returns it. Each char is XORed with the key combined with one
     * of seven masks picked by position mod 7, so position 8 reuses the mask of position 1.
     * Because the loop is do-while, an empty array still reaches chars[0] and throws.
     */
    private static char[] xorChars(char[] chars, int key) {
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 17;
                    break;
                case 4:
                    mask = 31;
                    break;
                case 5:
                    mask = 103;
                    break;
                default:
                    mask = 92;
                    break;
            }
            // XOR is its own inverse, so a second pass with the same key restores the original
            // chars.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return chars;
    }
}
