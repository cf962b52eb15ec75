package unnamed;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class ConfirmDialog implements Accessor {

    private JDialog dialog;

    private JComponent panel;
    private Box buttonBox;

    ActionListener escapeListener = (ActionEvent e) -> {
        closeAndCleanup();
    };

    private final ObserverList observers = new ObserverList();

    private static final String[] strings;

    static {
        String[] decoded = new String[10];
        int count = unpack(decoded, 0, "", '\u0005', 111);
        unpack(decoded, count, "", '\u0003', 53);
        strings = decoded;
    }

    // splits a packed literal into length-prefixed segments and decodes each one
    private static int unpack(String[] target, int count, String packed, char firstLength, int seed) {
        int packedLength = packed.length();
        char segmentLength = firstLength;
        int offset = -1;

        while (true) {
            offset++;
            target[count++] = decode(packed.substring(offset, offset + segmentLength), seed);
            offset += segmentLength;

            if (offset >= packedLength)
                return count;

            segmentLength = packed.charAt(offset);
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded, int seed) {
        char[] chars = encoded.toCharArray();

        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 26;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 98;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
        }

        return new String(chars).intern();
    }

    public boolean isModal() {
        return true;
    }

    public void show(Window parent) {
        boolean TRACE = Sequence.isTracing();

        panel = EditorFactory.buildPanels(getButtonComponents());

        buttonBox = Box.createHorizontalBox();

        dialog = new JDialog(parent, getTitle(), getModalityType());
        dialog.setLayout(new BorderLayout());
        dialog.setLocationRelativeTo(parent);
        dialog.setDefaultCloseOperation(getOptionType().getCloseOperation());
        dialog.add(panel, strings[5]);
        dialog.add(buttonBox, strings[2]);
        dialog.setMinimumSize(getMinimumSize());

        registerEscapeKey();

        refreshLayout();

        dialog.pack();
        dialog.setVisible(true);

        if (!TRACE) Logger2.v("");
    }

    public void registerEscapeKey() {
        dialog.getRootPane().registerKeyboardAction(escapeListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected Dimension getMinimumSize() {
        return new Dimension(500, 1);
    }

    protected void rebuildButtons() {
        boolean TRACE = Sequence.isTracing();

        buttonBox.removeAll();

        addConfirmButtons:
        {
            switch (getOptionType()) {
                case NONE:
                case NONE_CLOSE:
                    if (TRACE)
                        return;
                    break;

                case OK:
                case OK_CLOSE:
                    break;

                case YES_NO:
                case YES_NO_CANCEL:
                    buttonBox.add(createNoButton());
                    buttonBox.add(createTertiaryButton());
                    return;

                case VALIDATE_CANCEL:
                    break addConfirmButtons;

                default:
                    return;
            }

            buttonBox.add(createSecondaryButton());

            if (TRACE)
                return;
        }

        buttonBox.add(createYesButton());
        buttonBox.add(createPrimaryButton());

        if (TRACE)
            return;

        buttonBox.add(createNoButton());
        buttonBox.add(createTertiaryButton());
    }

    protected JButton createPrimaryButton() {
        return createButton(strings[1], createShakeAction(), (String) null, isDefaultButtonEnabled());
    }

    protected JButton createSecondaryButton() {
        return createButton(strings[4], createShakeAction(), (String) null, isDefaultButtonEnabled());
    }

    protected JButton createTertiaryButton() {
        return createButton(strings[8], createShakeAction(), (String) null, isDefaultButtonEnabled());
    }

    protected abstract boolean isDefaultButtonEnabled();

    protected JButton createYesButton() {
        return createButton(strings[7], createCancelAction(), (String) null);
    }

    protected JButton createNoButton() {
        return createButton(strings[9], createCancelAction(), (String) null);
    }

    protected JButton createButton(
            String textKey,
            Action action,
            String tooltipKey) {

        return createButton(textKey, action, tooltipKey, true);
    }

    protected JButton createButton(
            String textKey,
            Action action,
            String tooltipKey,
            boolean enabled) {

        JButton button = ButtonFactory.create(toText(textKey), toOptionalText(tooltipKey), action);

        button.setEnabled(enabled);

        return button;
    }

    protected LocalizedMessage toText(String key) {
        return new LocalizedMessage(strings[0] + key);
    }

    protected LocalizedMessage toOptionalText(String key) {
        if (key != null && LocalizedMessage.hasKey(key)) {
            return new LocalizedMessage(key);
        }

        return null;
    }

    @Override
    public boolean setValue(Setting property, Object value, boolean changeDetection) {
        boolean changed = Accessor.super.setValue(property, value, changeDetection);

        this.fireChanged(property, value);

        SwingUtilities.invokeLater(this::refreshLayout);

        return changed;
    }

    protected void refreshLayout() {
        if (dialog != null) {
            dialog.remove(panel);
            dialog.remove(buttonBox);

            rebuildButtons();

            dialog.add(panel, strings[3]);
            dialog.add(buttonBox, strings[6]);

            dialog.repaint(10L);
        }
    }

    protected abstract DialogOption getOptionType();

    protected Dialog.ModalityType getModalityType() {
        return this.isModal() ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS;
    }

    protected String getTitle() {
        return new LocalizedMessage(this.getTitleKey(), this.getTitleArgs()).toString();
    }

    protected Object[] getTitleArgs() {
        return new Object[0];
    }

    protected abstract String getTitleKey();

    protected MenuNode[] getButtonComponents() {
        List<Setting> properties = this.getOptionKeys().collect(java.util.stream.Collectors.toList());

        return ColumnKind.toNodes(properties.toArray(new Setting[properties.size()]), this);
    }

    public void onShow() {
    }

    private void closeAndCleanup() {
        onBeforeClose();
        hideDialog();
    }

    protected void onBeforeClose() {
    }

    private void shakeOrClose() {
        boolean TRACE = Sequence.isDebugging();

        if (this.isShaking()) {
            hideDialog();
            if (!TRACE) return;
        }

        shake();
    }

    private void shake() {
        Point p = dialog.getLocationOnScreen();

        int amount = 10;
        Point right = new Point(p.x + amount, p.y + amount);
        Point left = new Point(p.x - amount, p.y - amount);

        for (int x = 0; x < 5; ++x) {
            dialog.setLocation(right);
            dialog.setLocation(left);

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        dialog.setLocation(p);
    }

    protected abstract boolean isShaking();

    protected void hideDialog() {
        if (dialog != null)
            dialog.setVisible(false);

        dialog = null;
    }

    private Action createCancelAction() {
        return ButtonFactory.createAction(this::closeAndCleanup);
    }

    private Action createShakeAction() {
        return ButtonFactory.createAction(this::shakeOrClose);
    }

    @Override
    public void addObserver(Setting property, Observer handler) {
        observers.add(property, handler);
    }

    @Override
    public void removeObserver(Setting property, Observer handler) {
        observers.remove(property, handler);
    }

    @Override
    public void fireChanged(Setting property, Object value) {
        observers.fire(property, value);
    }

}
