/*
 * Describes a single property row whose editor PM_Helper picks from the property type, and writes
 * itself out as script lines.
 */
package properties;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import rv3D.NotNull;

import util.RvTranslation;
import util.gen.RvUtil;
import util.text.RvUtilText;

public class PM_FieldDescriptor extends AbstractFieldDescriptor
{

  public PM_FieldDescriptor(
        RvTranslation caption,
        IProperty eProp,
        @NotNull IRvPropertyProvider provider,
        RvConstraints migConstraints)
  {
    super(caption, eProp, provider, migConstraints);
  }

  public PM_FieldDescriptor(
        RvTranslation caption,
        IProperty eProp,
        @NotNull IRvPropertyProvider provider)
  {
    this(caption, eProp, provider, null);
  }

  @Override
  public JComponent render()
  {
    // With no editor for the type, a placeholder label naming the property, its type and the
    // provider class is shown in place of an editor.
    RvPropertyEditor<?> editor = getEditor();
    if (editor == null)
    {
      return new JLabel(getProperty()+" "+getType().toString()+" editor missing for "+getProvider().getClass().getSimpleName());
    }
    return editor.getComponent();
  }
  public RvPropertyEditor<?> getEditor()
  {
    // Subclasses override this to force a specific editor regardless of type.
    return PM_Helper.createSimpleEditor(this);
  }

  @Override
  public boolean toScript(List<String> vLines, int iIndent)
  {
    String sIndent = RvUtilText.getIndent(iIndent);
    vLines.add(sIndent + "Prop : " + getProperty().toString());
    RvConstraints mig = getConstraints();
    // The constraints and caption lines are written only when non-empty; the method returns true
    // in every case.
    if (!RvUtil.isNullOrEmpty(mig))
    {
      vLines.add(sIndent + "  Mig : " + getConstraints().toScript());
    }
    RvTranslation tr = getCaption();
    if (!RvUtil.isNullOrEmpty(tr))
    {
      vLines.add(sIndent + "  Caption : " + tr.getKey());
    }
    return true;
  }
}
