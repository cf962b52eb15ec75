/*
 * A progress row for a MessageHost. It builds one Swing panel with a title label, an action button
 * whose listener comes from the host, a wrapping details area and a CellPanel progress bar, placed
 * by MigLayout using constraints from a static string table. Callers drive it through the label,
 * details and progress setters. createComponent restyles the button and caps the panel size for a
 * DisplayMode. Optional HelpInfo adds a button that opens a details dialog, and reset and detach
 * hand control back to the host.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

public class ProgressRow implements Reporter {

    @NotNull
    private MessageHost host;

    public MessageHost getHost() {
        return host;
    }

    @Nullable
    private HelpInfo extra;

    @Override
    @Nullable
    public HelpInfo getExtra() {
        return extra;
    }

    /**
     * The constructor seeds this with one table entry. As an ArrayList it keeps duplicates, and
     * each remove drops only the first equal name.
     */
    private List<String> names = new ArrayList<>();
    /**
     * -1 means no index has been assigned yet.
     */
    private int index = -1;
    private JPanel panel = new JPanel();
    private JButton button;
    private JTextArea textArea;

    @NotNull
    private final CellPanel progressBar;
    private JLabel label;
    @Nullable
    private JButton extraButton;
    private static final ButtonType componentType;
    /**
     * Longer labels are cut to MAX_TEXT_LENGTH - 1 characters. A 70-character label keeps its
     * first 64.
     */
    public static final int MAX_TEXT_LENGTH = 65;

    protected long startTime;

    public ProgressRow(MessageHost h) {
        label = new JLabel(strings[13]);
        this.host = h;
        names.add(strings[6]);
        Box pivotBox = Box.createHorizontalBox();
        pivotBox.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        pivotBox.add(label);
        panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setMinimumSize(new Dimension(300,0));
        textArea.setWrapStyleWord(true);
        textArea.setText(strings[4]);
        textArea.setOpaque(false);
        progressBar = new CellPanel();
        panel.setLayout(new MigLayout("", strings[0], strings[8]));
        panel.add(pivotBox, strings[7]);
        button = new JButton();
        panel.add(button, strings[1]);
        // The host builds the button's listener from this row, so clicks are routed back to the
        // host with the row attached.
        button.addActionListener(h.createListener(this));
        panel.add(textArea, strings[11]);
        panel.add(progressBar, strings[12]);
        // resetTime is final, so calling it from the constructor cannot reach an override. The
        // elapsed time counts from construction until the next reset.
        resetTime();
    }

    @Override
    public void setIndex(int v) {
        index = v;
    }

    @Override
    public int getIndex() {
        // Any negative stored value is reported as -1.
        if (index < 0) {
            return -1;
        }
        return index;
    }

    @Override
    public String getText() {
        return label.getText();
    }

    @Override
    public ButtonType getComponentType() {
        return componentType;
    }

    @Override
    public void setDetails(@Nullable String text) {
        // Null clears the details area instead of being passed to setText.
        if (text == null) {
            text = "";
        }
        textArea.setText(text);
    }

    @Override
    public void setLabel(String text) {
        if (text.length() > MAX_TEXT_LENGTH) {
            text = text.substring(0, MAX_TEXT_LENGTH - 1);
        }
        label.setText(text);
    }

    @Override
    public boolean setProgress(@Nullable Float newValue) {
        // Null is the only value rejected: it returns false and leaves the bar untouched. Every
        // other value returns true.
        if (newValue == null) {
            return false;
        }
        // A negative value hides the bar but is still stored, so getProgress returns it.
        if (newValue < 0) {
            progressBar.setVisible(false);
            progressBar.setValue(newValue);
            return true;
        } else if (newValue >= 100.0f) {
            // Finished: clamp to 100 and hide the bar
            newValue = 100.0f;
            // For example, 150 is stored as 100 and the bar is hidden.
            progressBar.setVisible(false);
            progressBar.setValue(newValue);
            return true;
        }
        // Only values from 0 up to but not including 100 leave the bar visible.
        progressBar.setVisible(true);
        progressBar.setValue(newValue);
        return true;
    }

    @Override
    public float getProgress() {
        return progressBar.getValue();
    }

    @Override
    public void hide() {
        // The interface's default hide runs first. The extra button then stays visible only for
        // help that is not dismissable.
        Reporter.super.hide();
        progressBar.setVisible(false);
        if (extraButton != null && getExtra() != null) {
            extraButton.setVisible(!getExtra().isDismissable());
        }
    }

    @Override
    public JPanel createComponent(DisplayMode mode) {
        // Any other mode leaves the button's text and icon unchanged.
        switch (mode) {
            case HOVER: {
                getButton().setText("");
                getButton().setIcon(null);
                break;
            }
            case LIST: {
                getButton().setText("");
                getButton().setIcon(IconLoader.load(strings[2], strings[3],16));
                break;
            }
        }
        panel.setBorder(new CompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(1, 5, 0, 5)));
        panel.getPreferredSize();
        // The maximum width is 2 pixels less than the mode's width, and the maximum height is the
        // preferred height, so the panel cannot stretch vertically.
        panel.setMaximumSize(new Dimension(mode.getWidth() - 2, (int) panel.getPreferredSize().getHeight()));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    @Override
    public void reset() {
        host.refreshPopup();
    }

    @Override
    public AbstractButton getButton() {
        return button;
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public void addName(String name) {
        names.add(name);
    }

    @Override
    public void addNames(String[] values) {
        // Appends every value, keeping duplicates.
        Collections.addAll(names, values);
    }

    @Override
    public void removeName(String name) {
        names.remove(name);
    }

    @Override
    public void removeNames(String[] values) {
        // Each listed name removes one occurrence.
        for (String name : values) {
            names.remove(name);
        }
    }

    @Override
    public CellPanel getCellPanel() {
        return progressBar;
    }

    @Override
    public void detach() {
        this.host.dismissEntry(this);
    }

    @Override
    public void addExtra(String title, String details) {
        // The first call creates both the HelpInfo and the button. ensureExtraButton returns false
        // on later calls, so the button is added to the panel at most once.
        if (extra == null) {
            extra = new HelpInfo();
            ensureExtraButton();
        }
        extra.set(title, details);
        ensureExtraButton();
    }

    protected boolean ensureExtraButton() {
        if (extraButton != null) {
            return false;
        }
        extraButton = new JButton(strings[5]);
        panel.add(extraButton, strings[9]);
        extraButton.addActionListener(e -> {
            // The dialog reads the label text and extra's details when clicked, not when the
            // button is created.
            DetailsDialog popup = new DetailsDialog(AppContext.getInstance().getMainFrame(),
                    strings[10], label.getText(), extra.getDetails());
            popup.setVisible(true);
        });
        return true;
    }

    @Override
    public void clearExtra() {
        // The button is hidden but stays in the panel, ready for the next addExtra.
        extra = null;
        if (extraButton != null) {
            extraButton.setVisible(false);
        }
    }

    @Override
    public final void resetTime() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getElapsed() {
        // Milliseconds since the last resetTime.
        long end = System.currentTimeMillis();
        return end - startTime;
    }

    private static final String[] strings;

    // Decodes the string table from two sources, each with its own key
    static {
        // Fourteen entries. The first pass starts with a chunk length of 0x1A. After that, the
        // character following each chunk gives the length of the next one.
        String[] result = new String[14];
        int index = 0;
        String text = "";
        int textLength = "".length();
        char step = 0x1A;
        int pos = -1;
        int seed = 0x61;
        int startMark = -1;
        while (true) {
            pos++;
            char[] chars = text.substring(pos, pos + step).toCharArray();
            int off = 0;
            do {
                // Each character is XORed with the seed combined with one of seven key values
                // chosen by off % 7.
                chars[off] = (char) (chars[off] ^ (seed ^ switch (off % 7) {
                    case 0 -> 0x76;
                    case 1 -> 0x56;
                    case 2 -> 0x4F;
                    case 3 -> 0x38;
                    case 4 -> 0x7B;
                    case 5 -> 0x19;
                    default -> 0x48;
                }));
                off++;
            } while (off < chars.length);
            result[index++] = new String(chars).intern();
            if ((pos += step) < textLength) {
                step = text.charAt(pos);
            } else if (startMark == 0) {
                break;
            } else {
                text = "";
                textLength = "".length();
                step = 0x19;
                pos = -1;
                seed = 0x17;
                startMark = 0;
            }
        }
        strings = result;
        // Every row reports the same button type.
        componentType = ButtonType.PROGRESSBAR;
    }

}
