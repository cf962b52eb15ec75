package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Window listener owning a lazily built frame and the registration of its key handler.
 *
 */
public class MainWindow4 extends WindowAdapter {

    private JFrame frame = null;
    private KeyHandler focusFilter = event -> true;

    private static MainWindow4 instance;

    /**
     * The implementation is pure singleton
     *
     * @return javax.swing.JFrame instance
     */
    public static JFrame show() {
        if (instance == null) instance = new MainWindow4();
        return instance.buildFrame();
    }

    /**
     * The implementation is pure singleton
     *
     * @return instance
     */
    public static MainWindow4 getInstance() {
        return instance;
    }

    /**
     * At the absense of already built window frame this method creates
     * a new JFrame instance, initializes it and returns a reference to it.
     *
     * @return javax.swing.JFrame instance
     */
    private JFrame buildFrame() {
        if (frame == null) {
            frame = new JFrame(Texts.lookupOrDefault(MAIN_WINDOW_TITLE));
            frame.setSize(700, 800);
            frame.addWindowListener(this);
            frame.addWindowFocusListener(this);
            ImageIcon iconImage = new ImageIcon(FAVICON);
            frame.setIconImage(iconImage.getImage());
        }
        frame.setVisible(true);
        return frame;

    }

    /**
     * Activates window key listener when the window gained focus.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowGainedFocus(WindowEvent event) {ApplicationState.current().addListener(focusFilter);}

    /**
     * Activates window key listener when the window opened.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowOpened(WindowEvent event) {ApplicationState.current().addListener(focusFilter);}

    /**
     * Activates window key listener when the window activated.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowActivated(WindowEvent event) {ApplicationState.current().addListener(focusFilter);}

    /**
     * Removes window key listener when the focus lost.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowLostFocus(WindowEvent event) {ApplicationState.current().removeListener(focusFilter);}

    /**
     * Removes window key listener when the window is closing.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowClosing(WindowEvent event) {
        ApplicationState.current().removeListener(focusFilter);
        frame.dispose();
        frame = null;
    }

    /**
     * Removes window key listener when the window deactivated.
     *
     * @param event {@link WindowEvent}
     */
    @Override
    public void windowDeactivated(WindowEvent event) {ApplicationState.current().removeListener(focusFilter);}

    // decodes the packed string table; each chunk is prefixed by its length and XOR-masked per position
    private static final String[] obfuscateStrings() {
        String[] holder = new String[2];
        int p = 0;
        String source = "";
        int length = source.length();
        char chunkLength = '\u001b';
        int start = -1;
        while (true) {
            start++;
            char[] obfuscateChars = source.substring(start, start + chunkLength).toCharArray();
            int j = 0;
            do {
                int key;
                switch (j % 7) {
                    case 0:
                    key = 0X0F;
                    break;

                    case 1:
                    key = 0X75;
                    break;

                    case 2:
                    key = 0X53;
                    break;

                    case 3:
                    key = 0X5E;
                    break;

                    case 4:
                    key = 0X1B;
                    break;

                    case 5:
                    key = 0X66;
                    break;

                    default:
                    key = 0X26;
                    break;
                };
                obfuscateChars[j] = (char) (obfuscateChars[j] ^ (0X21 ^ key));
                j++;
            } while (j < obfuscateChars.length);
            String x1 = new String(obfuscateChars).intern();
            holder[p++] = x1;
            if ((start += chunkLength) < length) {
                chunkLength = source.charAt(start);
            } else {
                break;
            };
        };
        return (String[]) holder;
    }

    // mask to hide string contents
    private static final String[] strings = obfuscateStrings();
    static {instance = null;}

    // constant alias for obfuscated contents with appropriate positions
    static final String MAIN_WINDOW_TITLE = strings[0];
    private static final String FAVICON = strings[1];
}
