/*
 * Collects the parameters for building a cone: a base diameter, a half-angle and a height, each in
 * a unit-aware measurement editor, plus an optional template picked from a combo box. buildPanel
 * creates the combo and the editors, and picking a template hides the half-angle and height
 * editors. The getters convert what the user typed to radians or metres as floats, and
 * isValueAdmissible decides whether the entry is usable.
 */
package util.components.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.config.ConeTemplateConfig;
import util.config.ConeTemplatesConfig;
import util.units.Measurable;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

public class RvConeCreationDialog extends RvSimpleFieldsDialogBase
{
    private RvMeasurementPropertyEditor m_editorHalfAngle;
    private RvMeasurementPropertyEditor m_editorHeight;
    private RvMeasurementPropertyEditor m_editorBaseDiameter;
    private float m_baseDiameter;
    private ConeTemplatesConfig m_coneTemplateConfig;
    private JComboBox <ConeTemplateConfig> m_templateCombobox;
    /**
     * Placeholder inserted at the top of the combo box; it counts as a template in
     * isValueAdmissible and actionPerformed only if its getName() is non-null.
     */
    private ConeTemplateConfig m_noTemplate = new ConeTemplateConfig();
    
    /**
     * Since && binds tighter than ||, this returns true either when all three editors exist and
     * hold a value, or when the selected template has a non-null name, whatever the editors hold.
     */
    @Override
    public boolean isValueAdmissible()
    {
        // ceci à cause du template
        // TODO trouver mieux
        if ((m_editorHalfAngle != null && m_editorHalfAngle.getValueFromGUI() != null)
        &&  (m_editorHeight != null && m_editorHeight.getValueFromGUI() != null)
        &&  (m_editorBaseDiameter != null && m_editorBaseDiameter.getValueFromGUI() != null)
        || (this.getSelectedConeTemplateConfig() != null && this.getSelectedConeTemplateConfig().getName() != null))
            return true;
        return false;
    }
    /**
     * The editor value is dereferenced directly, so buildPanel must have run and the editor must
     * hold a value, or this throws NullPointerException; the same holds for the two getters below.
     */
    public float getValueHalfAngle()
    {
        return m_editorHalfAngle
                .getValueFromGUI()
                .convertTo(UnitOfAngle.RADIAN)
                .floatValue();
    }
    public float getValueHeight()
    {
        return m_editorHeight
                .getValueFromGUI()
                .convertTo(UnitOfLength.METRE)
                .floatValue();
    }
    public float getValueDiameter()
    {
        return m_editorBaseDiameter
                .getValueFromGUI()
                .convertTo(UnitOfLength.METRE)
                .floatValue();
    }
    public ConeTemplateConfig getSelectedConeTemplateConfig()
    {
        if (m_templateCombobox != null)
            return (ConeTemplateConfig) m_templateCombobox.getSelectedItem();
        return null;
    }
    
    @Override
    public String contextDependentType()
    {
        return "Cone Creation Dialog";
    }
    
    /**
     * Only stores the arguments; buildPanel reads both fields, so it relies on them being set
     * here.
     */
    public RvConeCreationDialog(JFrame frame, RvTranslation title, ConeTemplatesConfig coneTemplateConfig,
            float baseDiameter)
    {
        super(frame, title);
        this.m_coneTemplateConfig = coneTemplateConfig;
        this.m_baseDiameter = baseDiameter;
    }
    @Override
    protected void buildPanel(Component parentComponent, JPanel panel)
    {
        List<ConeTemplateConfig> coneTemplates = m_coneTemplateConfig.getConeTemplates();
        if (coneTemplates != null)
        {
            // Copied into a new list so that inserting the placeholder at index 0 leaves the
            // configuration's own list unchanged. The dialog listens to the combo, which routes
            // selections to actionPerformed.
            List <ConeTemplateConfig> list = new LinkedList <>(coneTemplates);
            list.add(0, m_noTemplate);
            m_templateCombobox = new JComboBox <>(list.toArray(ConeTemplateConfig[] :: new));
            m_templateCombobox.addActionListener(this);
        }
        // The initial diameter is given in metres and converted into the current pipe diameter
        // unit; the half-angle starts at 45 degrees and the height at 1 metre, each shown in its
        // own current unit.
        m_editorBaseDiameter = RvUtilComponent.createMeasurementEditor(
                TypeField.PIPE_DIAM,
                Measurable.PIPE_DIAM.getCurrent(),
                Measurable.PIPE_DIAM.getCurrent().convertFrom(m_baseDiameter, UnitOfLength.METRE),
                "BASE_DIAMETER",
                new RvTranslation("RvGenericConeItem.ttc.extrudeDialogBaseDiameter"));
        m_editorHalfAngle = RvUtilComponent.createMeasurementEditor(
                TypeField.ANGLE,
                Measurable.ANGLE_GENERIC.getCurrent(),
                Measurable.ANGLE_GENERIC.getCurrent().convertFrom(45, UnitOfAngle.DEGREE),
                "HALF_ANGLE",
                new RvTranslation("RvGenericConeItem.ttc.extrudeDialogHalfAngle"));
        m_editorHeight = RvUtilComponent.createMeasurementEditor(
                TypeField.LENGTH,
                Measurable.LENGTH_GENERIC.getCurrent(),
                Measurable.LENGTH_GENERIC.getCurrent().convertFrom(1, UnitOfLength.METRE),
                "HEIGHT",
                new RvTranslation("RvGenericConeItem.ttc.extrudeDialogHeight"));
        // parentSize is never null here, so the bounds are always set: the dialog goes to half the
        // parent's width and height, for example (500, 400) under a 1000×800 parent, with size
        // 400×200, and this setBounds replaces the location set just before.
        Dimension parentSize = parentComponent != null ? parentComponent.getSize() : new Dimension(0, 0);
        if (parentSize != null)
        {
            setLocationRelativeTo(parentComponent);
            setBounds(parentSize.width / 2, parentSize.height / 2, 400, 200);
        }
        panel.setLayout(new MigLayout("ins 0, flowy", "[400px]", "[30px][30px][30px][30px][30px]"));
        JComponent compBaseDiameter = m_editorBaseDiameter.getComponent();
        JComponent compAngle = m_editorHalfAngle.getComponent();
        JComponent compheight = m_editorHeight.getComponent();
        // These checks hold for every non-null editor, as the fields already have that type.
        if (this.m_editorBaseDiameter instanceof RvMeasurementPropertyEditor)
            this.m_editorBaseDiameter.selectDigitsOnly();
        if (this.m_editorHalfAngle instanceof RvMeasurementPropertyEditor)
            this.m_editorHalfAngle.selectDigitsOnly();
        if (this.m_editorHeight instanceof RvMeasurementPropertyEditor)
            this.m_editorHeight.selectDigitsOnly();
        // Row 0 is left empty; without templates row 1 is empty too.
        if (m_templateCombobox != null)
            panel.add(m_templateCombobox      , "cell 0 1, grow");
        panel.add(compBaseDiameter  , "cell 0 2, grow");
        panel.add(compAngle         , "cell 0 3, grow");
        panel.add(compheight        , "cell 0 4, grow");
    }
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Choosing a named template hides the half-angle and height editors and choosing the
        // placeholder shows them again; the base diameter stays visible either way.
        if (e.getSource() == m_templateCombobox)
        {
            ConeTemplateConfig selectedTemplate = this.getSelectedConeTemplateConfig();
            boolean isTemplate = selectedTemplate != null && selectedTemplate.getName() != null;
            m_editorHalfAngle.getComponent().setVisible(!isTemplate);
            m_editorHeight.getComponent().setVisible(!isTemplate);
        }
        else
        {
            super.actionPerformed(e);
        }
    }
}
