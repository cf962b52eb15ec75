/*
 * Asks for one length in a measurement editor fixed to metres, starting from the given value, and
 * returns it as a float in metres through getValue.
 */
package util.components.dialogs;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.units.UnitOfLength;

public class RvFloatFieldDialog extends RvSimpleFieldsDialogBase
{
    private RvMeasurementPropertyEditor m_editor;
    private RvTranslation m_label;
    private float m_initialValue;
    
    @Override
    public boolean isValueAdmissible()
    {
        // Admissible as soon as the editor exists and yields a value, which is what getValue
        // needs.
        if (m_editor != null && m_editor.getValueFromGUI() != null)
            return true;
        return false;
    }
    public RvFloatFieldDialog(JFrame frame, RvTranslation title, RvTranslation label, float initialValue)
    {
        super(frame, title);
        this.m_initialValue = initialValue;
        this.m_label = label;
    }
    @Override
    protected void buildPanel(Component parentComponent, JPanel panel)
    {
        m_editor = RvUtilComponent.createMeasurementEditor(
                TypeField.LENGTH,
                UnitOfLength.METRE,
                m_initialValue,
                "LENGTH",
                m_label);
        // parentSize is never null, so the dialog always gets size 300×110 at half the parent's
        // width and height, or at (0, 0) without a parent.
        Dimension parentSize = parentComponent != null ? parentComponent.getSize() : new Dimension(0, 0);
        if (parentSize != null)
        {
            setLocationRelativeTo(parentComponent);
            setBounds(parentSize.width / 2, parentSize.height / 2, 300, 110);
        }
        panel.setLayout(new MigLayout("ins 0, flowx", "[400px]", "[30px][30px]"));
        JComponent comp = m_editor.getComponent();
        if (this.m_editor instanceof RvMeasurementPropertyEditor)
            this.m_editor.selectDigitsOnly();
        // Row 0 stays empty and the editor fills row 1.
        panel.add(comp, "cell 0 1,grow");
    }
    /**
     * Throws NullPointerException if called before buildPanel or while the editor has no value.
     */
    public float getValue()
    {
        return m_editor
                .getValueFromGUI()
                .convertTo(UnitOfLength.METRE)
                .floatValue();
    }
    @Override
    public String contextDependentType()
    {
        return "Float Dialog";
    }
}
