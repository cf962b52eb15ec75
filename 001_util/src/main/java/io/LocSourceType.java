/*
 * Lists the kinds of location source, each with a short name, a description and an icon path. find
 * maps a string to a constant, and the list and predicate helpers group the constants into scan
 * and panorama families.
 */
package io;

import java.util.Arrays;
import java.util.List;

import util.logging.Rvlog;

public enum LocSourceType
{
    UNDEFINED( "Undefined", "Undefined", "question.png" ),
    PTX( "PTX", "PTX", "icons/msimport/cloud_empty.png" ),
    PTXBW( "PTXBW", "PTX intensité", "icons/msimport/cloud_bw.png" ),
    /**
     * The short name differs from the constant name here and for UHD, so find accepts both
     * "PTXBW255" and "PTXRGB".
     */
    PTXRGB( "PTXBW255", "PTX couleur uniquement", "icons/msimport/cloud_color.png" ),
    PTXRGBBW( "PTXRGBBW", "PTX couleur & intensité", "icons/msimport/cloud_colorBW.png" ),
    PANO( "PANO", "Image panoramique", "icons/msimport/PanoRGB.png" ),
    UHD( "PANOHD", "Image panoramique Ultra-HD", "icons/msimport/PanoRGB.png" ),
    E57( "E57", "E57", "icons/msimport/cloud_empty.png" ),
    E57BW( "E57BW", "E57 intensité", "icons/msimport/cloud_bw.png" ),
    E57RGB( "E57RGB", "E57 couleur uniquement", "icons/msimport/cloud_color.png" ),
    E57RGBBW( "E57RGBBW", "E57 couleur & intensité", "icons/msimport/cloud_colorBW.png" ),
    VIRTUAL( "VIRTUAL", "Virtual station", "icons/msimport/cloud_colorBW.png" ),
    POI( "POI", "Point Of Interest", "" ),
    USERDATA( "USER DATA", "USERDATA", "icons/msimport/cloud_colorBW.png" );

    protected static final String CLOUD_COLOR = "icons/msimport/cloud_color.png";
    protected static final String CLOUD_COLOR_BW = "icons/msimport/cloud_colorBW.png";


    private LocSourceType( final String name, final String description, final String iconName )
    {
        m_sName = name;
        m_sDescription = description;
        m_sIconName = iconName;
    }

    private String m_sName = "";
    private String m_sDescription = "";
    private String m_sIconName = "";

    public String getName() {
        return m_sName;
    }

    /**
     * Follows declaration order, so reordering or inserting constants changes every later index.
     */
    public int getIndex() {
        return ordinal();
    }

    public String geticonName() {
        return m_sIconName;
    }

    public String getDesciption() {
        return m_sDescription;
    }

    @Override
    public String toString() {
        // Returns the constant name, not the short name; isScanType relies on this.
        return name();
    }

    public static LocSourceType find( String sType )
    {
        for( LocSourceType type : LocSourceType.values() )
        {
            // A null sType throws NullPointerException; an unknown string logs a warning and
            // yields UNDEFINED.
            if ( sType.equals( type.getName() ) || sType.equals( type.name() ) )
                return type;
        }

        Rvlog.logger.warn( "Unknown Source Type: "+sType );
        return LocSourceType.UNDEFINED;
    }

    public static List< LocSourceType > allScansFormats() {
        return Arrays.asList( PTX, PTXBW, PTXRGB, PTXRGBBW, E57, E57BW, E57RGB, E57RGBBW );
    }

    public static List< LocSourceType > allPanoFormats() {
        return Arrays.asList( PANO, UHD );
    }

    public static boolean isScanType( final LocSourceType type ) {
        if ( type != null ) {
            // Prefix test on constant names. "PTX" matches PTX, PTXBW, PTXRGB and PTXRGBBW, and
            // "E57" matches the four E57 types, which is the same set allScansFormats lists.
            if ( !type.toString().startsWith( PTX.toString() ) && !type.toString().startsWith( E57.toString() ) )
                return false;
            return true;
        }
        return false;
    }
    public static boolean isPanoType( final LocSourceType type ) {
        if ( type != null ) {
            return allPanoFormats().contains( type );
        }
        return false;
    }

}
