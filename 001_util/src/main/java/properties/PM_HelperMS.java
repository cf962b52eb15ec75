/*
 * Registers an editor factory with PM_Helper that supplies a color editor for COLOR properties and
 * null, meaning no editor, for every other type.
 */
package properties;

public class PM_HelperMS
{

  public static void plugFunction()
  {
    PM_Helper.plugEditorCreator(PM_HelperMS::createEditor);
  }

  private static RvPropertyEditor<?> createEditor(AbstractFieldDescriptor desc)
  {
    RvPropertyEditor<?> editor;
    switch (desc.getType())
    {
      case COLOR:
      {
        editor = new RvColorPropertyEditor(desc);
        break;
      }
      default:
      {
        editor = null;
        break;
      }
    }
    return editor;
  }
}
