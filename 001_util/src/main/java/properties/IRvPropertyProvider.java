package properties;

import java.util.Map;
import java.util.Observer;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * A property getter whose values can also be set and observed.
 */
@SuppressWarnings( "unused" )
public interface IRvPropertyProvider extends IRvPropertyGetter
{
  static <P extends IRvPropertyProvider, V> PropertyRW<P, V> createSimpleReadWrite( TypeField type, String name, Function<P, V> getValue, BiPredicate<P, V> setValue, Function<P, IProperty.EditableState> getEditable )
  {
    return new PropertyRW<>( type, name, getValue, setValue, getEditable );
  }

  static <P extends IRvPropertyGetter, V> PropertyRO<P, V> createSimpleReadOnly( TypeField type, String name, Function<P, V> getValue )
  {
    return IRvPropertyGetter.createSimpleReadOnly( type, name, getValue );
  }

  /**
   * sets the value through the property when it is {@link ISettable}.
   *
   * @return false if prop is null, not settable here or the set failed
   */
  default boolean setValue( @Nullable IProperty prop, @Nullable Object newValue, boolean bInformWorld )
  {
    if ( prop == null )
    {
      return false;
    }

    try
    {
      @SuppressWarnings( "unchecked" )
      @Nullable
      ISettable<IRvPropertyProvider, Object> internalProp = prop.as( ISettable.class );
      if ( internalProp != null )
      {
        // The setter's own result is returned, so false can mean the set was rejected as well as
        // not settable.
        return internalProp.setValue( this, newValue, bInformWorld );
      }
    }
    catch ( ClassCastException e )
    {
      // this could happen when there's a mismatch between get class and property
      Rvlog.logger.debug( RvUtil.sprintf( "got a property %s that couldn't be applied to this %s.", prop.getTranslation().toString(), getClass().getName() ) );
    }
    catch ( Exception e )
    {
      // this should not happen
      Rvlog.logger.error( RvUtil.sprintf( "unexpected exception in default getValue for %s : %s", prop.getTranslation().toString(), getClass().getName() ) );
      Rvlog.logger.error( Rvlog.toString( e ) );
    }

    // Reached after caught exceptions as well as for non-settable properties, and the result is
    // always false.
    Rvlog.logger.debug( "setValue " + prop + " is not implemented for " + getClass().getSimpleName() );
    return false;
  }


  /**
   * @param prop
   *
   * @return the editable state given by {@code prop} when it is gettable, else READ_ONLY
   */
  @Override
  default IProperty.EditableState isPropertyEditable( IProperty prop, Object context )
  {
    // Called with a null prop this throws NullPointerException, unlike setValue; context is
    // ignored.
    @SuppressWarnings( "unchecked" )
    IProperty.@Nullable IGettable<IRvPropertyProvider, ?> propGet = prop.as( IProperty.IGettable.class );
    if ( propGet != null )
    {
      return propGet.getEditable( this );
    }

    return IProperty.EditableState.READ_ONLY;
  }

  /**
   * Keyed weakly, so a provider's observers are dropped once the provider is no longer referenced
   * elsewhere; it is shared by every provider and a plain WeakHashMap is not synchronized.
   */
  Map<IRvPropertyProvider, ObservableProperties> s_observables = new WeakHashMap<>();

  /**
   * this uses static global variable to store observables
   *
   * @param prop
   * @param observer
   */
  default void observeProperty( IProperty prop, Observer observer )
  {
    // Creates the observer holder on the first subscription only.
    s_observables
            .computeIfAbsent( this, p -> new ObservableProperties() )
            .observeProperty( prop, observer );
  }

  default void stopObservingParameter( IProperty prop, Observer observer )
  {
    // Does nothing when this provider was never observed; the empty holder is kept, not removed.
    s_observables
            .computeIfPresent( this, ( prov, obs ) ->
            {
              obs.stopObservingParameter( prop, observer );
              return obs;
            } );
  }

  default void dispatchPropertyChange( IProperty property, Object oldValue )
  {
    // With no observers registered the change is silently ignored.
    s_observables
            .computeIfPresent( this, ( prov, obs ) ->
            {
              obs.dispatchPropertyChange( property, oldValue );
              return obs;
            } );
  }

  IProperty COMMIT = new IProperty()
  {
    @Override
    public TypeField getTypeField()
    {
      return TypeField.NONE;
    }

    @Override
    public String name()
    {
      return "COMMIT_PROP";
    }

    @Override
    public String toString()
    {
      return "COMMIT Property";
    }
  };

}
