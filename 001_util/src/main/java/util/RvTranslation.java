/*
 * Resolves translation keys into display text, and holds a key plus format arguments as a reusable
 * text object. Keys are normalized by stripping accents and removing spaces. They are then looked
 * up first in the registered lookup functions and then in the locales.lang bundle for the current
 * locale. A failed lookup logs the caller and records a !key! placeholder in the shared
 * missing-keys map. That map is the first lookup function, so later lookups of the same key can be
 * answered from it. Arguments are merged with MessageFormat, and any argument without a
 * placeholder is appended.
 */
package util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * access translations via locales.lang resource bundle
 */
public class RvTranslation
{
    public static final String NAMESPACE_ITEMS = "RvSystem.items";
    /**
     * Shared by all instances; setLocale replaces it together with the bundle, so the two always
     * match.
     */
    protected static Locale s_locale = Locale.getDefault();
    
    public static Locale getLocale()
    {
        return s_locale;
    }

	private static final String				BUNDLE_NAME	= "locales.lang";
	
	private static Map<String, String> s_missings =  new HashMap<>();
	private static ResourceBundle			s_bundle	= ResourceBundle
																.getBundle(BUNDLE_NAME, s_locale);
	
	/**
	 * Lookup chain consulted in insertion order; addFunction appends after the missing-keys entry,
	 * so that entry is always asked first.
	 */
	final private static Collection<Function<String, String>> funcs = new ArrayList<>(RvUtil.listOf(s_missings::get));

	
	public final static RvTranslation EMPTY = RvNonTranslation.EMPTY;
	
	private Object[] m_vParams= null;
	
	protected String			m_sKey;
	
	public String getKey()
	{
		return m_sKey;
	}

	public void setKey( String sKey )
	{
		m_sKey= sKey;
	}

	public Object[] getParams()
	{
		return m_vParams;
	}

	/**
	 * A null key with a String as first argument makes a literal text that toString returns as is.
	 * If the key is null or empty and there is no String argument, the arguments are replaced by a
	 * single INVALID TEXT marker.
	 */
	public RvTranslation( String sKey, Object...vParams )
	{
		m_sKey= sKey;
		m_vParams= vParams;
		
		if(isEmpty())
		{
			Rvlog.logger.error( "Translation has no key or string param!" );
			m_vParams= new Object[1];
			m_vParams[0]= "INVALID TEXT";
		}
	}

	public RvTranslation()
	{
		m_sKey= "";
		m_vParams= new Object[0];
	}

	public boolean hasString()
	{   
		if((m_sKey == null && !RvUtil.isNullOrEmpty( m_vParams ) && m_vParams[0] instanceof String) 
				|| hasString( m_sKey )) 
			return true; 
		else
			return false;
	}

	public static void setLocale( Locale localemsg )
	{
		s_locale= localemsg;
		s_bundle= ResourceBundle.getBundle(BUNDLE_NAME, localemsg);
	}

	@Override
	public String toString()
	{
		// A null key means the first argument is the literal text.
		if(m_sKey == null)
			return (String)m_vParams[0];
		else
			return getString( m_sKey, m_vParams );
	}

    public RvTranslation appendKey( String sKeyAppend )
    {   
        return new RvTranslation( m_sKey + sKeyAppend, m_vParams );
    }

    protected static void addFunction( Function<String, String> f )
    {
        funcs.add( f );
    }

    /**
     * Unlike getString, this asks the bundle before the lookup functions, and any non-null
     * function result counts as found.
     */
    public static boolean hasString( String key )
    {
        if(key == null)
            return false;

        // Example: "Hôtel name" becomes "Hotelname" before any lookup.
        String trimedkey = StringUtils.stripAccents( key ).replaceAll( " ", "" );
        
		if(s_bundle.containsKey( trimedkey ))
			return true;
		
		for ( Function<String, String> f : funcs )
		{
		    String s=f.apply( trimedkey );
		    if(s!=null)
		        return true;
		}
		
		return false;
	}

	protected static String getString( String key )
	{
		if(key == null)
		{
			Rvlog.logger.error( "Null translation key!" );
			return "NULL";
		}
		
        String trimedkey = StringUtils.stripAccents( key ).replaceAll( " ", "" );
        
		try
		{
            for ( Function<String, String> f : funcs )
            {
                String s = f.apply( trimedkey );
                if ( s != null )
                    return s;
            }
            // ResourceBundle.getString throws MissingResourceException for an absent key, which is
            // handled below.
            return s_bundle.getString( trimedkey );
		}
		catch(MissingResourceException e)
		{
			// Frame 0 is this method and frame 1 its caller; only the part from the opening
			// parenthesis, the file and line, is logged.
			Throwable t= new Throwable();
			StackTraceElement[] se= t.getStackTrace();
			
			String str= se[1].toString();
			if(str.indexOf( "(" ) > -1)
			{
				str= str.substring( str.indexOf( "(" ), str.length() );
			}
			if(Rvlog.logger != null)
			{
				Rvlog.logger.log( Rvlog.FLASH,  " In " + str + ": no translation for '" + key + "'" );
			}
			else
			{
				System.err.println( " In " + str + ": no translation for '" + key + "'" );
			}
		}
		catch(Exception e )
		{
			System.err.println( " No translation for '" + key + "'" );
		}
		// Stored under the unnormalized key and returned as a visible placeholder instead of
		// failing.
		s_missings.put( key, "!" + key + "!" );
		return "!" + key + "!";
		
	}

	public static String getString( String sKey, Object... params )
	{
		String pattern= getString( sKey );
		if(RvUtil.isNullOrEmpty( params ))
		{
			return pattern;
		}
		
		// Single quotes are doubled so apostrophes in translations stay literal instead of
		// starting MessageFormat quoting.
		MessageFormat mf = new MessageFormat(pattern.replace( "'", "''" ));
		StringBuilder res= new StringBuilder(mf.format( params ));
		// Arguments beyond the placeholder count are appended with a space: pattern "Found {0}
		// items" with (3, "x") gives "Found 3 items x".
		for(int i= mf.getFormats().length;i < params.length; i++) res.append( " "+params[i] );
		return res.toString();
	}

    public boolean isEmpty()
    {   
        if(RvUtil.isNullOrEmpty( m_sKey ) && !hasStringParam()) return true; else return false;
    }

    public boolean hasStringParam()
    {
        if(!RvUtil.isNullOrEmpty( m_vParams ) && m_vParams[0] instanceof String) return true; else return false;
    }

    @NotNull public RvTranslation getTooltip()
    {
        return appendKey( ".tooltip" );
    }

    /**
     * Returns null when RvUtil.isNullOrEmpty reports the translation empty, otherwise the same key
     * with .tooltip appended and the same arguments.
     */
    @Nullable public static RvTranslation getTooltipKey( @Nullable RvTranslation key )
    {   
        if(RvUtil.isNullOrEmpty( key )) return null;
        return key.getTooltip();
    }


}
