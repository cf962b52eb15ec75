/*
 * Property row for measured values: the dimension and measurable come from the property type, and
 * each getEditor call builds a new measurement editor, overriding the inherited editor choice.
 */
package properties;

import javax.swing.JComponent;

import util.RvTranslation;
import util.units.DimensionUniverse;
import util.units.Measurable;

public class PM_MeasurementDescriptor extends PM_TextFieldDescriptor
{

  public DimensionUniverse getDim()
  {
    return getType().getDimension();
  }
  public Measurable getMeasurable()
  {
    return getType().getMeasurable();
  }
  public PM_MeasurementDescriptor(
        RvTranslation caption,
        IProperty eProp,
        IRvPropertyProvider provider,
        RvConstraints migConstraints)
  {
    super(caption, eProp, provider, migConstraints);
  }

  @Override
  public RvPropertyEditor<?> getEditor()
  {
    return new RvMeasurementPropertyEditor(this);
  }
  @Override
  public JComponent render()
  {
    // No missing-editor fallback is needed here, since getEditor always constructs an editor.
    return getEditor().getComponent();
  }
}
