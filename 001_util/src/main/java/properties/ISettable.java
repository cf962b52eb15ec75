package properties;

/**
 * a gettable property that can also be set on a provider
 *
 * @param <P> the provider
 * @param <V> the type allowed to be paired along with P
 */
public interface ISettable<P extends IRvPropertyProvider, V> extends IProperty.IGettable<P, V>
{
  /**
   * bInformWorld selects whether observers are notified; the result reports whether the value was
   * accepted.
   */
  boolean setValue( P provider, V value, boolean bInformWorld );

  @Override
  EditableState getEditable( P provider );
}
