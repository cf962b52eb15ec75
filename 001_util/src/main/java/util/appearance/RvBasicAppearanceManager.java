/*
 * Builds Java3D appearances from named keys, each mapped to a texture and a transparency value.
 * initialize parses the built-in table of key, source key and transparency rows. It resolves each
 * source key to an image path through the configuration, loads the texture from the application
 * package and registers it in a shared synchronized map. getAppearance reads that map and falls
 * back to a transparent texture with transparency 0 for keys that are unknown or whose texture
 * failed. It must therefore be called after initialize to get the configured icons.
 */
package util.appearance;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransparencyAttributes;

import resource.IOwner;
import resource.ResourceManager;
import resource.StreamResource;
import resource.TextureResource;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvTableStructureHelper;

/**
 * A data structure supporting Appearance from keys linked to texture and transparency 
 */
public class RvBasicAppearanceManager 
{
	public static final String DEFAULT_TRANSPARENT_KEY = "TRANSPARENT";
	private static final int TRANSPARENCY_MODE = TransparencyAttributes.BLENDED;
	
	/**
	 * Rows in key: value form read by RvTableStructureHelper; srckey names a configuration entry
	 * holding the file path, not the path itself.
	 */
	private static final String standardAppearances[]=
	{
			"key: SCAN SELECTED, \t\t\tsrckey: SCAN_ICON_SELECTED, \t\t\ttransparency: 0",
			"key: SCAN UNSELECTED, \t\t\tsrckey: SCAN_ICON_UNSELECTED, \t\t\ttransparency: 0",
			"key: SCAN HIDDEN UNSELECTED, \tsrckey: SCAN_HIDDEN_ICON_UNSELECTED,\ttransparency: 0",
			"key: POI SELECTED, \t\t\tsrckey: POI_ICON_SELECTED, \t\t\t\ttransparency: 0",
			"key: POI UNSELECTED, \t\t\tsrckey: POI_ICON_UNSELECTED, \t\t\ttransparency: 0",
			"key: POI HIDDEN UNSELECTED, \tsrckey: POI_HIDDEN_ICON_UNSELECTED,\t\ttransparency: 0",
			
			"key: POINT ICON SELECTED, \t\tsrckey: POINT ICON SELECTED,\t\t\ttransparency: 0",
			"key: POINT ICON HOVERED, \t\tsrckey: POINT ICON HOVERED,\t\t\t\ttransparency: 0",
			"key: POINT ICON UNSELECTED, \tsrckey: POINT ICON UNSELECTED,\t\t\ttransparency: 0",
			
			"key: PHOTO ICON SELECTED, \t\tsrckey: PHOTO ICON SELECTED,\t\t\ttransparency: 0",
			"key: PHOTO ICON HOVERED, \t\tsrckey: PHOTO ICON HOVERED,\t\t\t\ttransparency: 0",
			"key: PHOTO ICON UNSELECTED, \tsrckey: PHOTO ICON UNSELECTED,\t\t\ttransparency: 0"
	};
	
	public static Appearance getAppearance( String key, Canvas3D context )
	{
		Pair<TextureResource, Float> conf = appearanceManager.getOrDefault(key, DEFAULT_CONF);
		TextureResource theTexture = conf.getKey();
		float transparency = conf.getValue();
		
		// Each call spawns a fresh appearance for the given canvas from the shared default managed
		// appearance, then binds the texture to unit 0.
		final RvManagedAppearance man=RvManagedAppearance.DEFAULT;
		final Appearance theNewAppearance= man.spawn( context );
		man.setTextureAtIndex( theNewAppearance, 0, theTexture);	
		
		// A negative transparency, set when the row had no transparency value, leaves the
		// appearance without transparency attributes.
		if(transparency >=0)
			theNewAppearance.setTransparencyAttributes( new TransparencyAttributes(TRANSPARENCY_MODE,transparency) );
			
		return theNewAppearance;
	}
	
	
	private static final Map<String,Pair<TextureResource,Float>> appearanceManager 
												= Collections.synchronizedMap( new HashMap<>() );
	private static final Pair<TextureResource, Float> DEFAULT_CONF = new Pair<>( TextureResource.getTransparent(),0f );
	private final static IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();


	public static void initialize( RvConfigurationManager configurationManager )
	{
		List<RvMetadataSet> tableContent=RvTableStructureHelper.getTableContent(standardAppearances);
		
		// Registered first so the transparent key resolves even if every row below is skipped.
		appearanceManager.put( DEFAULT_TRANSPARENT_KEY, new Pair<TextureResource, Float>(TextureResource.getTransparent(),0f) );
		
		for(RvMetadataSet metadataset:tableContent)
		{
			String key=(String) metadataset.getMetadata( "key" );
			String srckey=(String) metadataset.getMetadata( "srckey" );
			String transparencyStr=(String) metadataset.getMetadata( "transparency" );
			
			// Float.parseFloat throws on non-numeric text, which aborts initialize for the
			// remaining rows.
			float transparency=-1;
			if(transparencyStr!=null)
				transparency=Float.parseFloat( transparencyStr.trim() );
			
			if(key==null || srckey==null) 
				continue;
			
			String actualFilePath=configurationManager.getString(srckey, "");
			// Rows whose source key has no configured path are skipped, so getAppearance serves
			// the default for them.
			if(RvUtil.isNullOrEmpty( actualFilePath )) 
				continue;
			
			TextureResource tex = ResourceManager.DEFAULT.getTexture(ResourceManager.DEFAULT.getImage( StreamResource.Source.APP_PACKAGE, Paths.get(actualFilePath) ));
			// The permanent owner is attached before loading. Only a texture that reports ready
			// after the immediate load is registered; otherwise the key keeps the default.
			tex.addOwner( PERMANENT_OWNER ).tryToLoadNow();
			if ( tex.isReady() )
				appearanceManager.put(key , new Pair<TextureResource, Float>(tex,transparency));
			else
				Rvlog.logger.error( RvUtil.sprintf( "error loading default texture for %s at %s. Using DEFAULT." , key, actualFilePath ) );
		}	
	}

}
