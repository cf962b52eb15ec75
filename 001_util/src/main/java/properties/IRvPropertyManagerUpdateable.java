package properties;

import java.util.List;

import javax.swing.JComponent;

import rv3D.NotNull;

@SuppressWarnings( "unused" )
public interface IRvPropertyManagerUpdateable
{
  /**
   * @return a property panel built from {@link #getFields(IRvPropertyProvider)}
   */
  default JComponent createAutoUpdatingPropertyPanel( IRvPropertyProvider provider )
  {
    // With the default getFields the panel is built from an empty descriptor array.
    return PM_Helper.createPropertyPanel( getFields( provider ) );
  }

  default IFieldDescriptor[] getFields( IRvPropertyProvider provider )
  {
    // Declared as IFieldDescriptor[] but built as AbstractFieldDescriptor[]; storing another
    // IFieldDescriptor type into it throws ArrayStoreException.
    return new AbstractFieldDescriptor[]{};
  }

  /**
   * @param provider
   *
   * @return the body field descriptors for {@code provider}
   */
  List<IFieldDescriptor> getBodyFields( IRvPropertyProvider provider );


  /**
   * Null means no header section; callers must handle it.
   */
  default PM_FieldSection getHeaderFields( IRvPropertyProvider provider )
  {
    return null;
  }

  default IFieldDescriptor getFooterFields( IRvPropertyProvider provider )
  {
    return null;
  }

  /**
   * @param provider used as recursive reference
   *
   * @return the document string
   */
  String toScript( @NotNull IRvPropertyProvider provider );

}
