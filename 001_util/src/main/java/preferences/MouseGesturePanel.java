/*
 * Edits one mouse gesture in a single row made of a caption, a combo box for the mouse button and
 * four modifier checkboxes. d2g copies the gesture into the controls and g2d writes the controls
 * back into it, so the gesture changes only when g2d is called. Any change to a control runs the
 * optional callback. isEquivalent and flagDuplicate let a caller compare rows and mark clashes in
 * red.
 */
package preferences;

import input.MouseGesture;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.logging.Rvlog;

public class MouseGesturePanel extends JPanel {

    private static final long serialVersionUID = -6351478280801270029L;
    private JLabel m_lblCaption;
    protected final MouseGesture m_gesture;
    protected JCheckBox m_cbxCtrl;
    protected JCheckBox m_cbxShift;
    protected JCheckBox m_cbxAlt;
    protected JCheckBox m_cbxMeta;
    protected JComboBox<String> m_cbMouseIndex;
    /**
     * Highest numbered extra button offered. Together with none, left, middle and right this gives
     * 7 combo entries, at indices 0 to 6.
     */
    private static final int MAX_MOUSE_BUTTON_INDEX = 6;
    /**
     * Can hold null, because the constructor accepts a null callback; onChanged checks for null
     * before running it.
     */
    @NotNull
    protected final Runnable m_onChanged;

    @NotNull
    public MouseGesture getGesture() {
        return m_gesture;
    }

    /**
     * The layout has a 150 px caption column, a 100 px filling combo column and four 16 px
     * checkbox columns in one 24 px row, in the same order the controls are added. A null gesture
     * is rejected at once.
     */
    MouseGesturePanel(@NotNull MouseGesture g, @NotNull String sCaption, @Nullable Runnable onChanged) {
        super(new MigLayout("ins 0",
                // Columns
                "[150px]" // Caption
                        + "[100px,fill]" // Combo box
                        + "[16px]" // 4 checkboxes Ctrl/Shift/Alt/Meta
                        + "[16px]"
                        + "[16px]"
                        + "[16px]",
                // Rows
                "[24px]"
        ));
        m_gesture = Objects.requireNonNull(g);
        m_onChanged = onChanged;
        createControls(sCaption);
    }

    protected final void createControls(String sCaption) {
        m_lblCaption = new JLabel(sCaption);
        // Only the caption is given an explicit cell. The later components flow into the following
        // columns in the order they are added.
        add(m_lblCaption, "cell 0 0,alignx trailing");  // Caption
        add(createComboBox());                          // Combo box
        m_cbxCtrl = new JCheckBox("Ctrl");
        m_cbxCtrl.addActionListener((ActionEvent e) -> {
            onChanged();
        });
        add(m_cbxCtrl);
        m_cbxShift = new JCheckBox("Shift");
        m_cbxShift.addActionListener((ActionEvent e) -> {
            onChanged();
        });
        add(m_cbxShift);
        m_cbxAlt = new JCheckBox("Alt");
        m_cbxAlt.addActionListener((ActionEvent e) -> {
            onChanged();
        });
        add(m_cbxAlt);
        m_cbxMeta = new JCheckBox("Meta");
        m_cbxMeta.addActionListener((ActionEvent e) -> {
            onChanged();
        });
        add(m_cbxMeta);
        d2g();
    }

    public final boolean d2g() {
        // Shown as setDisplayedValue shows it: a button number the combo cannot show is logged and
        // shown as none (index 0).
        setDisplayedValue(m_gesture);
        return true;
    }

    /**
     * The combo index is used directly as the button number (0 none, 1 left, 2 middle, 3 right, 4
     * to 6 the extra buttons), matching how setDisplayedValue selects it.
     */
    public final boolean g2d() {
        m_gesture.setMouseButtonDown(m_cbMouseIndex.getSelectedIndex(), true, true);
        m_gesture.setCtrlButtonDown(m_cbxCtrl.isSelected());
        m_gesture.setShiftButtonDown(m_cbxShift.isSelected());
        m_gesture.setAltButtonDown(m_cbxAlt.isSelected());
        m_gesture.setMetaButtonDown(m_cbxMeta.isSelected());
        return true;
    }

    protected void onChanged() {
        if (m_onChanged != null) {
            m_onChanged.run();
        }
    }

    private JComboBox<String> createComboBox() {
        m_cbMouseIndex = new JComboBox<>();
        m_cbMouseIndex.addItem(RvTranslation.getString("DemoCampaignDialog.none"));
        m_cbMouseIndex.addItem(RvTranslation.getString("panelBindings.leftClick"));
        m_cbMouseIndex.addItem(RvTranslation.getString("panelBindings.middleClick"));
        m_cbMouseIndex.addItem(RvTranslation.getString("panelBindings.rightClick"));
        String sMB = RvTranslation.getString("panelBindings.mouseButton");
        // Adds numbered entries for buttons 4 to 6, each made of the label followed by the number
        // padded to two digits, so each combo index equals its button number.
        for (int i = 4; i <= MAX_MOUSE_BUTTON_INDEX; i++) {
            m_cbMouseIndex.addItem(String.format("%s%02d", sMB, i));
        }
        m_cbMouseIndex.addActionListener((ActionEvent e) -> {
            onChanged();
        });
        return m_cbMouseIndex;
    }

    boolean isEquivalent(@Nullable MouseGesturePanel other) {
        // The same panel is always equivalent. Otherwise two rows match when the button index and
        // all four modifiers match, whatever their captions or gesture objects.
        if (Objects.equals(this, other)) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (m_cbMouseIndex.getSelectedIndex() == other.m_cbMouseIndex.getSelectedIndex()
                && m_cbxCtrl.isSelected() == other.m_cbxCtrl.isSelected()
                && m_cbxShift.isSelected() == other.m_cbxShift.isSelected()
                && m_cbxAlt.isSelected() == other.m_cbxAlt.isSelected()
                && m_cbxMeta.isSelected() == other.m_cbxMeta.isSelected()) {
            return true;
        }
        return false;
    }

    public void flagDuplicate(boolean bDuplicate) {
        // The panel's own foreground colour is used to restore the caption colour when the flag is
        // cleared.
        m_lblCaption.setForeground(bDuplicate ? Color.RED : getForeground());
    }

    /**
     * A null gesture resets the row to no button and no modifiers.
     */
    public void setDisplayedValue(MouseGesture newValue) {
        if (newValue == null) {
            m_cbMouseIndex.setSelectedIndex(0);
            m_cbxCtrl.setSelected(false);
            m_cbxShift.setSelected(false);
            m_cbxAlt.setSelected(false);
            m_cbxMeta.setSelected(false);
        } else {
            int firstMouseButton = newValue.getFirstMouseButton();
            if (firstMouseButton < m_cbMouseIndex.getItemCount()) {
                m_cbMouseIndex.setSelectedIndex(firstMouseButton);
            } else {
                Rvlog.errorf("Value {0} cannot be set to combo for mouse button", firstMouseButton);
                m_cbMouseIndex.setSelectedIndex(0);
            }
            m_cbxCtrl.setSelected(newValue.isControlDown());
            m_cbxShift.setSelected(newValue.isShiftDown());
            m_cbxAlt.setSelected(newValue.isAltDown());
            m_cbxMeta.setSelected(newValue.isMetaDown());
        }
    }
}
