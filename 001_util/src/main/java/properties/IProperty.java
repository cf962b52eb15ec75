package properties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;

@SuppressWarnings( "UnnecessaryDefault" )
public interface IProperty
{
  /**
   * Key that find maps to PROP_ALL_CUSTOM; it must match the whole key, so "*x" is treated as an
   * ordinary key.
   */
  String WILDCARD_CUSTOM_PROPS = "*";
  /**
   * A key starting with this char skips the custom property lookup and is only matched against
   * scriptable aliases, with the prefix removed.
   */
  char PREFIX_PROP_BUILT_IN = '$';

  enum EditableState
  {
    READ_ONLY, ENABLED, DISABLED, HIDDEN, UNKNOWN
  }

  /**
   * @return the field type of this property
   */
  TypeField getTypeField();

  default RvTranslation getTranslation()
  {
    return new RvTranslation( "Properties." + this.toString() + ".name" );
  }

  /**
   * casts this property to the given subclass
   *
   * @return this as {@code subclass}, or null if it isn't one
   */
  default <T extends IProperty> T as( Class<T> subclass )
  {
    // Checks against the runtime class, so anonymous implementations and enum constants with
    // bodies still match their interfaces.
    if ( subclass.isAssignableFrom( getClass() ) )
    {
      return (subclass.cast( this ));
    }
    return null;
  }


  /**
   * P is the provider type the value is read from; a property applied to a provider of another
   * class fails with ClassCastException at getValue.
   */
  interface IGettable<P extends IRvPropertyGetter, V> extends IProperty
  {
    V getValue( P provider );

    default EditableState getEditable( P provider )
    {
      return EditableState.READ_ONLY;
    }
  }

  /**
   * Sentinel returned by find for the wildcard key; it has no annotations, so it has no scriptable
   * alias.
   */
  IProperty PROP_ALL_CUSTOM = new IProperty()
  {
    @Override
    public TypeField getTypeField()
    {
      return TypeField.NONE;
    }

    @Override
    public String name()
    {
      return "PROP_ALL_CUSTOM";
    }

    @Override
    public String toString()
    {
      return name();
    }
  };

  String name();

  /**
   * @param provider
   *
   * @return a field descriptor for this property, null by default
   */
  default IFieldDescriptor describe( IRvPropertyProvider provider )
  {
    return null;
  }

  /**
   * a list property whose elements share one sub type
   */
  class GenericList implements IProperty
  {
    @NotNull
    final private TypeField m_subType;
    @NotNull
    final private BiFunction<IRvPropertyProvider, Integer, EditableState> m_editable;
    @NotNull
    private Set<PM_Helper.ListAction.TYPE> m_allowedActions = new HashSet<>();
    @NotNull
    final private String m_name;

    @Override
    @NotNull
    public String name()
    {
      return m_name;
    }


    @NotNull
    public EditableState getEditable( IRvPropertyProvider prov, final int i )
    {
      return m_editable.apply( prov, i );
    }

    @NotNull
    @Override
    public TypeField getTypeField()
    {
      return TypeField.GENERIC_LIST;
    }

    @NotNull
    public TypeField getSubType()
    {
      return m_subType;
    }

    public boolean allowsOperation( PM_Helper.ListAction.TYPE action )
    {
      return m_allowedActions.contains( action );
    }

    @NotNull
    public String name( int i )
    {
      return name() + " [" + i + "]";
    }

    public GenericList( @NotNull TypeField subType, @NotNull String name, @NotNull EditableState editableForAllIndices )
    {
      // Wraps the fixed state in a function that ignores both the provider and the index.
      this( subType, name, ( e, i ) -> editableForAllIndices );
    }

    public GenericList( @NotNull TypeField subType, @NotNull String name, @NotNull BiFunction<IRvPropertyProvider, Integer, EditableState> isIndiceEditable )
    {
      m_subType = subType;
      m_name = name;
      m_editable = isIndiceEditable;
    }

    /**
     * replaces the allowed list actions
     *
     * @param actions
     */
    public void setAllowed( PM_Helper.ListAction.TYPE... actions )
    {
      // Clears first, so a call replaces the allowed set instead of adding to it; a call with no
      // actions forbids all.
      m_allowedActions.clear();
      m_allowedActions.addAll( RvUtil.listOf( actions ) );

    }

    @Override
    public String toString()
    {
      return "GenericList: " + name() + " of type " + m_subType;
    }
  }

  /**
   * script aliases attached to a property field
   */
  @Documented
  @Retention( RetentionPolicy.RUNTIME )
  @Target( ElementType.FIELD )
  @interface Scriptable
  {
    String[] aliases();

    Class<? extends IRvPropertyProvider> providerClass();
  }

  /**
   * finds a property by key: "*" gives all custom properties, a plain key a custom property,
   * and a key prefixed with '$' (or a plain key without custom match) is looked up among
   * the scriptable aliases of the provider's properties.
   *
   * @param sKey
   * @param prov
   *
   * @return the property found, or null
   */
  @Nullable
  static IProperty find( @Nullable final String sKey, @Nullable final IRvPropertyGetter prov )
  {
    if ( RvUtil.isNullOrEmpty( sKey ) )
    {
      return null;
    }

    if ( WILDCARD_CUSTOM_PROPS.equals( sKey ) )
    {
      return PROP_ALL_CUSTOM;
    }

    @Nullable
    RvCustomProperty eProp = null;
    String sKeyRemaining = sKey;
    // Safe only because an empty key already returned above, so charAt(0) cannot throw here.
    if ( sKey.charAt( 0 ) != PREFIX_PROP_BUILT_IN )
    {
      // A custom property always wins over a provider property with the same alias, unless the key
      // has the '$' prefix.
      eProp = RvCustomProperty.find( sKey );
      if ( eProp != null )
      {
        return eProp;
      }
    }
    else
    {
      sKeyRemaining = sKey.substring( 1 );
    }

    // Without a provider only custom properties can be found, so a '$' key gives null here.
    if ( prov == null )
    {
      return null;
    }

    // A plain key that is not a custom property falls through to the alias search with the key
    // unchanged.
    return find( sKeyRemaining, prov.getAllPropertiesStream() );
  }

  /**
   * finds a property having a scriptable alias equal to the key, ignoring case
   *
   * @param sKey
   * @param s
   *
   * @return the property found, or null
   */
  @Nullable
  static IProperty find( @Nullable final String sKey, @Nullable final Stream<IProperty> s )
  {
    if ( sKey == null || s == null )
    {
      return null;
    }
    // findAny picks an arbitrary property when several share an alias, so aliases should be unique
    // per provider.
    IProperty eProp = s.
            filter( prop ->
                    {
                      Scriptable[] annotations = prop.getScriptableAnnotations();
                      if ( RvUtil.isNullOrEmpty( annotations ) )
                      {
                        return false;
                      }

                      return Stream.of( annotations )
                              .anyMatch(
                                      ann -> Stream.of( ann.aliases() )
                                              .anyMatch( sKey::equalsIgnoreCase )
                              );
                    } ).
            findAny().
            orElse( null );

    return eProp;
  }


  default String getNameScriptable()
  {
    Scriptable[] vAnns = getScriptableAnnotations();
    if ( RvUtil.isNullOrEmpty( vAnns ) )
    {
      return name();
    }

    // Uses the first alias of the first annotation as the scriptable name; other aliases are only
    // used for lookup.
    if ( vAnns[ 0 ].aliases().length > 0 )
    {
      return vAnns[ 0 ].aliases()[ 0 ];
    }

    return name();
  }

  default Scriptable[] getScriptableAnnotations()
  {
    try
    {
      Scriptable[] vAnns;
      // For an enum constant the annotation sits on the constant's field, not on its class, so the
      // field is looked up by the constant name.
      if ( this instanceof Enum )
      {
        // getClass() of a constant with its own body is an anonymous subclass that declares no
        // such field, which ends in the NoSuchFieldException branch.
        vAnns = getClass().getField( ((Enum) this).name() ).getDeclaredAnnotationsByType( Scriptable.class );
      }
      else
      {
        vAnns = getClass().getDeclaredAnnotationsByType( Scriptable.class );
      }

      return vAnns;
    }
    catch ( NoSuchFieldException e )
    {
      Rvlog.logger.error( Rvlog.toString( e ) );

      // Callers iterate the result, so a failed lookup returns an empty array rather than null.
      return new Scriptable[]{};
    }
  }

  default boolean hasScriptableName( String entry )
  {
    Scriptable[] vAnns = getScriptableAnnotations();
    if ( RvUtil.isNullOrEmpty( vAnns ) )
    {
      return name().equals( entry );
    }
    // Case sensitive, unlike find.
    return Stream.of( vAnns ).anyMatch( ann -> annotationHasAlias( ann, entry ) );
  }

  /**
   * sets a found property, or else a {@link PropertyMeta} with the given name.
   *
   * @param it
   * @param propName
   * @param propValue
   */
  static boolean setPropertyOrMeta( IRvPropertyProvider it, String propName, String propValue )
  {
    // Uses find, so '$' prefixes, custom properties and case-insensitive aliases all apply to
    // propName.
    IProperty finding = find( propName, it );
    if ( finding == null )
    {
      // Unknown names are stored as metadata instead of being dropped; listeners are not informed
      // in either branch.
      return it.setValue( new PropertyMeta( propName ), propValue, false );
    }

    return it.setValue( finding, propValue, false );
  }


  static boolean annotationHasAlias( @NotNull Scriptable ann, @NotNull String entry )
  {
    return Stream.of( ann.aliases() )
            .anyMatch( entry::equals );
  }

  default boolean equalsKey( @NotNull String sKey )
  {
    return this.name().equalsIgnoreCase( sKey );
  }

}
