/*
 * Builds and drives an undecorated, bordered progress dialog made of three stacked panels: a
 * header with an optional 16-pixel icon and the centred message, a progress panel holding a
 * CellPanel that is shown only on request, and a status row with a small-font label. Both main
 * constructors pass the owner to JDialog, keep it for positioning and then call buildUi, which
 * must run before the setters because they use the components it creates. Callers show the dialog
 * with open or runThenShow and remove it with close, and can call setMessage, setProgress and
 * setStatusText while it is open. A static quiet-mode flag, switched on when the class loads, is
 * shared with other dialogs such as RadioChoiceDialog.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class ProgressDialog extends JDialog implements KeyHandler{
    private JPanel contentPanel;
    static Point lastLocation;
    private JLabel messageLabel;
    private JPanel progressPanel;
    private CellPanel progressBar;
    private JPanel headerPanel;
    private JTextArea textArea;
    private JPanel statusPanel;
    private JLabel statusLabel;
    private JLabel iconLabel;
    private Component owner;
    /**
     * The flag belongs to the class, not to one dialog, so a single setQuietMode call changes
     * every later isQuietMode or isVerbose answer everywhere.
     */
    private static boolean quietMode;
    /**
     * Table of layout constraints, a font name and other text, filled once by the static block and
     * read by fixed index in buildUi.
     */
    private static final String[] strings;

    // Decodes the string table
    static {
        // Each chunk of the source is XORed char by char with key ^ one of seven masks picked by
        // position modulo 7. After each chunk, the next char of the source gives the next chunk
        // length. When the first source is used up, the loop restarts once on a second source with
        // its own key and first length.
        String[] decoded = new String[16];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        int chunkLength = 8;
        int key = 57;
        boolean lastSource = false;
        int pos = -1;
        // Quiet mode is switched on during class initialisation, before any dialog exists, so
        // buildUi logs nothing until setQuietMode(false) is called.
        setQuietMode(true);
        while (true) {
            pos++;
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 40;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 116;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            // Results are interned and stored in order, so a table index equals the chunk's
            // position across both sources.
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < sourceLength) {
                chunkLength = source.charAt(pos);
                continue;
            }
            if (lastSource) {
                break;
            }
            // continue with the second encoded source
            source = "";
            sourceLength = source.length();
            chunkLength = 24;
            key = 30;
            lastSource = true;
            pos = -1;
        }
        strings = decoded;
    }

    /**
     * The isVerbose argument reaches buildUi as showProgressBar, so it decides whether the
     * progress panel is visible, and _shouldDispose is passed on as shouldShowTextArea.
     */
    public ProgressDialog(java.awt.Window o,
                          java.awt.Dialog.ModalityType modalityType,
                          String message,
                          boolean isVerbose,
                          boolean _shouldDispose,
                          String iconName) {
        super(o, modalityType);
        owner = o;
        buildUi(message, isVerbose, _shouldDispose, iconName);
    }

    public ProgressDialog(javax.swing.JFrame o,
                          java.awt.Dialog.ModalityType modalityType,
                          String message,
                          boolean isVerbose,
                          boolean _shouldDispose,
                          String iconName) {
        super(o, modalityType);
        owner = o;
        buildUi(message, isVerbose, _shouldDispose, iconName);
    }

    /** A modeless dialog over the frame showing the message, without progress bar or icon. */
    public ProgressDialog(LocalizedMessage message, javax.swing.JFrame o) {
        // A null message becomes an empty label rather than being passed on as null.
        this(o, java.awt.Dialog.ModalityType.MODELESS, message == null ? "" : message.toString(), false, false, null);
    }

    /**
     * Creates every child component and replaces the content pane. The fields it sets are the ones
     * all getters and setters below use, so calling it again rebuilds the dialog with fresh
     * components.
     */
    public final void buildUi(final String message, final boolean showProgressBar, boolean shouldShowTextArea, final String icon) {
        // APPLICATION_EXCLUDE keeps this dialog from being blocked while an application-modal
        // dialog, such as RadioChoiceDialog, is open.
        super.setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        lastLocation = null;
        setUndecorated(true);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setSize(453, 160);

        // Read once here, so a change of quiet mode during the build does not affect the log call
        // at the end.
        final boolean quietMode = isQuietMode();
        // getWidth returns the 453 set just above, and that number is spliced into the column
        // constraint of the content layout.
        int width = getWidth();
        contentPanel = new JPanel();
        contentPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
        setContentPane(contentPanel);
        contentPanel.setLayout(new MigLayout(strings[15], strings[5] + width + strings[3], strings[13]));
        {
            headerPanel = new JPanel();
            headerPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
            contentPanel.add(headerPanel, strings[14]);
            headerPanel.setLayout(new MigLayout("", strings[4], strings[11]));


            // An icon label is made only for a non-null, non-empty name; otherwise the header
            // holds just the message.
            if (icon != null && !icon.equals("")) {
                ImageIcon icon1 = IconLoader.loadIcon("", icon, 16);
                iconLabel = new JLabel("");
                iconLabel.setIcon(icon1);
                headerPanel.add(iconLabel, strings[0]);


            }
            messageLabel = new JLabel(message);
            messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

            headerPanel.add(messageLabel, strings[10]);
            headerPanel.setVisible(true);

        }
        {
            progressPanel = new JPanel();
            contentPanel.add(progressPanel, strings[12]);
            progressPanel.setLayout(new MigLayout(strings[9], strings[6], strings[7]));
            progressBar = new CellPanel();

            progressPanel.add(progressBar, strings[8]);
            // The panel and bar are always built so setProgress has a target, but the panel stays
            // hidden unless showProgressBar is true.
            progressPanel.setVisible(showProgressBar);
        }
        {
            statusPanel = new JPanel();
            ((FlowLayout)statusPanel.getLayout()).setAlignment(FlowLayout.LEFT);
            contentPanel.add(statusPanel, strings[2]);

            statusLabel = new JLabel("");
            statusLabel.setFont(new java.awt.Font(strings[1], java.awt.Font.PLAIN, 9));
            // The label's existing border is kept as the outer part, with 1, 1, 1 and 3 pixels of
            // padding added inside it.
            javax.swing.border.Border compoundBorder = statusLabel.getBorder();
            javax.swing.border.EmptyBorder emptyBorder = new javax.swing.border.EmptyBorder(1, 1, 1, 3);
            statusLabel.setBorder(new javax.swing.border.CompoundBorder(compoundBorder, emptyBorder));
            statusPanel.add(statusLabel);
        }
        // Positions the dialog against the owner kept by the constructor; nothing here makes it
        // visible.
        setLocationRelativeTo(owner);
        // do not show it here. Show it if you need to !!
        if (quietMode == false) Logger2.v("");
    }

    /** Shows the dialog, on the event thread. */
    public void open() {
        // invokeLater only queues the call, so open returns before the dialog appears.
        SwingUtilities.invokeLater(() -> setVisible(true));
    }

    /** Hides and releases the dialog, on the event thread. */
    public void close() {
        SwingUtilities.invokeLater(() -> {
            setVisible(false);
            dispose();
        });
    }

    /**
     * Starts the worker first and then queues the visibility check, so a worker that has finished
     * by the time the event thread runs the check leaves the dialog hidden.
     */
    public void runThenShow(@NotNull final Task worker) {
        if (worker != null) worker.execute();
        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        // Locks the dialog instance, so code holding the same monitor cannot
                        // interleave with this check-then-show.
                        synchronized (ProgressDialog.this) {
                            // guard against a fast worker
                            if (worker.isDone() == false)
                                setVisible(true);
                        }
                    }
                }
        );
    }

    public void setStatusText(String s) {
        // Does nothing before buildUi has created the label; the tooltip carries the same string
        // as the text.
        if (statusLabel == null) return;
        statusLabel.setText(s);
        statusLabel.setToolTipText(s);
    }

    @Override
    public boolean handleKey(java.awt.event.KeyEvent e) {
        // Returns true for every key event, whatever the dialog's state.
        return true;
    }

    public JLabel getMessageLabel() {
        return messageLabel;
    }

    public void setMessage(String message) {
        // messageLabel is set only by buildUi, so this needs the dialog built first or it throws
        // NullPointerException.
        this.messageLabel.setText(message);
    }

    public void setMessage(LocalizedMessage message) {
        setMessage(message == null ? "" : message.toString());
    }

    public CellPanel getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(CellPanel progressBar) {
        // Only the field changes; setProgress then drives the new object while progressPanel still
        // holds the bar added in buildUi.
        this.progressBar = progressBar;
    }

    public void setProgress(float progress) {
        // Scales a fraction to a percentage, so 0.25 becomes 25 and 1 becomes 100, with no
        // clamping here.
        progressBar.setValue(100 * progress);
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    public void setStatusLabel(JLabel statusLabel) {
        // As with setProgressBar, only the field changes; setStatusText then writes to the new
        // label, not to the one in statusPanel.
        this.statusLabel = statusLabel;
    }

    // We can set quite mode even after the dialog is rendered
    public static void setQuietMode(boolean mode) {
        ProgressDialog.quietMode = mode;
    }

    // We can query quite mode even after the dialog is rendered
    public static boolean isQuietMode() {
        return ProgressDialog.quietMode;
    }

    public static boolean isVerbose() {
        // This is just the negation of quiet mode, and RadioChoiceDialog reads it when it builds
        // its buttons.
        if (isQuietMode() == false) return true;
        return false;
    }
}
