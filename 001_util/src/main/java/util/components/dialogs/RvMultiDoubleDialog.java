/*
 * Collects several numeric measurements in one dialog, with one editor per field description. The
 * constructor turns each DialogFieldElement into a measurement editor in list order. buildPanel,
 * called by the base dialog, positions the window and stacks the editors' components. Callers then
 * check isValueAdmissible and read each number with getValue, using the same index as the input
 * list.
 */
package util.components.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.units.Unitless;

public class RvMultiDoubleDialog extends RvSimpleFieldsDialogBase {
    
    private final List<DialogFieldElement> m_fieldElements;
    /**
     * Each record's fields are passed unchanged to createMeasurementEditor.
     */
    public record DialogFieldElement(String fieldName, TypeField fieldType, Unitless unitType, double initialValue, RvTranslation fieldLabel) {}
    private List<RvMeasurementPropertyEditor> m_editors;
    
    public boolean isValueAdmissible(int i) {
        
        // An index outside the editor list counts as not admissible instead of throwing.
        if(i < 0 || i >= m_editors.size()) {
            return false;
        }
        else {
            if(m_editors.get(i).getValueFromGUI() == null) {
                return false;
            }
        }
        
        return true;
    }


    @Override
    public boolean isValueAdmissible() {
        
        // True only if every field is admissible; an empty field list gives true.
        for(int i = 0; i < m_editors.size(); i++) {
            if(!isValueAdmissible(i)) {
                return false;
            }
        }
        
        return true;
    }

    public RvMultiDoubleDialog(JFrame frame, RvTranslation title, @NotNull 
            List<DialogFieldElement> fieldElements) {
        super(frame, title);

        m_fieldElements = fieldElements;
        m_editors = new ArrayList<RvMeasurementPropertyEditor>();
        
        for (DialogFieldElement fldElem : m_fieldElements) {
            // Create the measurement editor
            RvMeasurementPropertyEditor editor = RvUtilComponent.createMeasurementEditor(
                    fldElem.fieldType(),
                    fldElem.unitType(),
                    fldElem.initialValue(),
                    fldElem.fieldName(),
                    fldElem.fieldLabel());
    
            m_editors.add(editor);
        }
    }

    @Override
    protected void buildPanel(Component parentComponent, JPanel panel) {
        
        // A null parent is treated as size 0x0, so the bounds below put the dialog at the screen
        // origin.
        Dimension parentSize = (parentComponent != null) ? parentComponent.getSize() : new Dimension(0, 0);
        if (parentSize != null) {
            this.setLocationRelativeTo(parentComponent);
            // Width is fixed at 300 and height grows 30px per editor: with 3 editors, 110 + 90 =
            // 200px. The top-left corner is placed at half the parent's width and height, which
            // replaces the centring just done.
            this.setBounds(parentSize.width / 2, parentSize.height / 2, 300, 110 + 30 * m_editors.size());
        }

        panel.setLayout(new MigLayout("ins 0, flowx", "[400px]", "[30px][30px]"));
        
        for (int i = 0; i < m_editors.size(); i++) {
            RvMeasurementPropertyEditor editor = m_editors.get(i);
            JComponent comp = editor.getComponent();
            if (editor instanceof RvMeasurementPropertyEditor) {
                editor.selectDigitsOnly();
            }

            // Editors occupy rows 1 to n, so row 0 of the layout stays empty.
            panel.add(comp, "cell 0 " + (i + 1) + ",grow");
        }

    }

    /**
     * Out-of-range indexes return 0.0. For a valid index, check isValueAdmissible(i) first,
     * because the editor's value is unboxed with doubleValue().
     */
    public double getValue(int i) {
        if(i < 0 || i >= m_editors.size()) {
            return 0.0;
        }
        return m_editors.get(i).getValueFromGUI().doubleValue();
    }

    @Override
    public String contextDependentType() { return "Multi Double Dialog"; }
 }
