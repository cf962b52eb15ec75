package properties;

import app.deitem.RvDEItem;

import io.util.RvUtilExport;
import io.util.RvUtilFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

/**
 * Read access to the values a provider holds for each {@link IProperty}.
 * <p>
 *  {@link #getValueAsString(IProperty key)} is totally generic.
 */
public interface IRvPropertyGetter
{

  /**
   * Returned by defaultGet when a value cannot be read, so callers see a string even for
   * non-string properties.
   */
  String N_A = "N/A";

  static <P extends IRvPropertyGetter, V> PropertyRO<P, V> createSimpleReadOnly( TypeField type, String name, Function<P, V> getValue )
  {
    return new PropertyRO<>( type, name, getValue );
  }

  /**
   * Always yields null, so getValueAsString turns it into an empty string.
   */
  IProperty.IGettable<RvDEItem, Object> NULL_PROPERTY = new IProperty.IGettable<RvDEItem, Object>()
  {
    @Override
    public TypeField getTypeField()
    {
      return TypeField.EMPTY;
    }

    @Override
    public String toString()
    {
      return "Null Property";
    }

    @Override
    public String name()
    {
      return "NULL_PROP";
    }

    @Override
    public Object getValue( RvDEItem provider )
    {
      return null;
    }
  };

  IProperty SECTION_PROPERTY = new IProperty()
  {
    @Override
    public TypeField getTypeField()
    {
      return TypeField.UNKNOWN;
    }

    @Override
    public String name()
    {
      return "SECTION_PROPERTY";
    }

    @Override
    public String toString()
    {
      return "Section Property";
    }
  };

  IProperty IS_EDITABLE = new IProperty()
  {
    @Override
    public TypeField getTypeField()
    {
      return TypeField.BOOLEAN;
    }

    @Override
    public String name()
    {
      return "IS_EDITABLE";
    }

    @Override
    public String toString()
    {
      return "editability Property";
    }
  };

  /**
   * reads the value of {@code prop} through {@link #defaultGet(IProperty, IRvPropertyGetter)}.
   * <p>
   *  mismatches do not throw exceptions, they return a special value instead.
   *
   * @param prop
   *
   * @return the value that this provider holds for {@code prop}
   */
  default Object getValue( IProperty prop )
  {
    return defaultGet( prop, this );
  }

  static Object defaultGet( @NotNull IProperty prop, @NotNull IRvPropertyGetter provider )
  {
    Class<? extends IRvPropertyGetter> klass = provider.getClass();
    RvTranslation translation = prop.getTranslation();
    try
    {
      IProperty.@Nullable IGettable<IRvPropertyGetter, ?> propGet = prop.as( IProperty.IGettable.class );
      if ( propGet != null )
      {
        // A null value is returned as is; N_A is only for properties that are not gettable or
        // fail.
        return propGet.getValue( provider );
      }

    }
    catch ( ClassCastException e )
    {
      // this could happen when there's a mismatch between get class and property
      Rvlog.logger.debug( RvUtil.sprintf( "got a property %s that couldn't be applied to this %s.", translation.toString(), klass.getName() ) );
    }
    catch ( Exception e )
    {
      // this should not happen
      Rvlog.logger.error( RvUtil.sprintf( "unexpected exception in default getValue for %s : %s", translation.toString(), klass.getName() ) );
      Rvlog.logger.error( Rvlog.toString( e ) );
    }
    // Reached after a caught exception as well as when the property is not gettable.
    Rvlog.logger.debug( klass.getSimpleName() + ".getValue(" + prop + ") is not implemented" );
    return N_A;
  }

  @NotNull
  default List<Object> getValues( @NotNull List<IProperty> vProps )
  {
    List<Object> vValues = new ArrayList<>();
    for ( IProperty prop : vProps )
    {
      vValues.add( getValue( prop ) );
    }

    return vValues;
  }

  /**
   * just applies {@link #getValue( IProperty )} then converts to the appropriate string.
   *
   * @param prop of ANY type
   *
   * @return the value as a string, or empty if the value is null
   */
  @Deprecated
  @NotNull
  default String getValueAsString( IProperty prop )
  {
    // Calls getValue twice, so a getter with side effects or a changing value runs twice and the
    // two results can differ.
    return getValue( prop ) != null ? RvUtilFrom.toString( getValue( prop ) ) : "";
  }

  default String[] getValuesAsStrings( @NotNull IProperty... vProps )
  {
    String[] aStrings = new String[ vProps.length ];
    for ( int i = 0; i < vProps.length; i++ )
    {
      aStrings[ i ] = getValueAsString( vProps[ i ] );
    }

    return aStrings;
  }

  @NotNull
  default List<String> getValuesAsStrings( @NotNull List<IProperty> vProps )
  {
    List<String> vStrings = new ArrayList<>();
    for ( IProperty prop : vProps )
    {
      vStrings.add( getValueAsString( prop ) );
    }
    return vStrings;
  }

  default Map<IProperty, String> getValuesAsMapStrings( @NotNull IProperty... vProps )
  {
    // A HashMap keeps no order; use getHeadersCSV for the column order.
    Map<IProperty, String> mMap = new HashMap<>();
    insertValuesAsMapStrings( mMap, vProps );

    return mMap;
  }

  default void insertValuesAsMapStrings( Map<IProperty, String> mMap, @NotNull IProperty... vProps )
  {
    for ( IProperty prop : vProps )
    {
      RvUtilFormat.addStringMapExport( prop, getValue( prop ), mMap );
    }
  }

  @Deprecated
  default String printValue( IProperty prop, ILineWriter writer )
  {
    return prop.toString() + " not printable.";
  }

  default IProperty.EditableState isPropertyEditable( IProperty prop, Object context )
  {
    return IProperty.EditableState.READ_ONLY;
  }

  /**
   * @return the properties supported by this object.
   */
  @NotNull
  Stream<IProperty> getAllPropertiesStream();


  /**
   * @return all properties in the order of {@link #getAllPropertiesStream()}
   */
  @NotNull
  default List<IProperty> getAllProperties()
  {
    // Each call builds a new list from a fresh stream.
    return getAllPropertiesStream().collect( Collectors.toList() );
  }


  /**
   * @return the CSV headers keyed by property, using the scriptable names
   */
  default Map<IProperty, String> getHeadersCSV()
  {
    return getHeadersCSV( getAllProperties() );
  }

  default Map<IProperty, String> getHeadersCSV( List<IProperty> vProps )
  {
    // linked hash map keeps the headers in property order
    Map<IProperty, String> mHeader = new LinkedHashMap<>();
    for ( IProperty prop : vProps )
    {
      // A property listed twice keeps one entry, since it is the map key.
      mHeader.put( prop, prop.getNameScriptable() );
    }

    // Filtering happens after names are set, so the removed properties also drop out of
    // getValuesAsMapStrings.
    RvUtilExport.removeNonCSV( mHeader );

    return mHeader;
  }

  /**
   * @return a map of the CSV property values as strings
   */
  default Map<IProperty, String> getValuesAsMapStrings()
  {
    // Values are read only for the properties that survived the CSV header filter.
    IProperty[] eProp = getHeadersCSV().keySet().toArray( new IProperty[ 0 ] );
    return getValuesAsMapStrings( eProp );
  }


  default String exportToLineCSV()
  {
    return RvUtilExport.toLineForCSV( getHeadersCSV(), getValuesAsMapStrings() );
  }

  default IFieldDescriptor[] fields()
  {
    return new IFieldDescriptor[]{};
  }

  /**
   * @return an implementation specific type key of this provider
   */
  String contextDependentType();
}
