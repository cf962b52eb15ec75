package io.rv3d;

import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Options bundle passed to an rv3d import. Every field is public and mutable.
 */
public class ParamsLoader
{
	// if loaded data is going to be stored into the database.
	public boolean bStoreInDB                           = false;
	// Parent node group structure (could be null...)
	public RvGroupStructureNode fatherGroupNode    = null; 
	// Color for loaded item...
	public Color col                                    = null;
	// Status flag... draw status ...
	public RvElementStatusFlag  statusFlag              = null;
	// items (files) attached to rv3d
	public Path srcAttachedFilesPath                    = null;
	/**
	 * Target location for the attached files named by srcAttachedFilesPath.
	 */
	public Path destAttachedFilesPath                   = null;
	/**
	 * Attached zip entry data keyed by name. Null when there is nothing attached.
	 */
	public Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap = null;
	// if OBS structure should be transformed into DE structure
	public boolean addToDE                              = true;
	/**
	 * When false, textures are not applied to the loaded items.
	 */
	public boolean bAllowTexture                        = true;
	// original file from which *.rv3d file was created.
	// could be null ...
	public File fileSource                              = null;
	// root hidden group in which this OBS will be added.
	// could be null
	public RvDEItemGroup highestLevelGroup                = null; 
	// maximum number of elements added to highestLevelGroup
	public int nbItemsMaxCreationAllowed                = Integer.MAX_VALUE - 1;
	// is the visible (displayed) in SideView, TopView or 3D views
	public boolean bShowInPovView                       = false;
	/**
	 * Same meaning as bShowInPovView, for the top view.
	 */
	public boolean bShowInTopView                       = false;
	/**
	 * Same meaning as bShowInPovView, for the 3D view.
	 */
	public boolean bShowIn3D                            = false;
	
	public ParamsLoader()
	{
	}
	
	/**
	 * Shallow copy. The group node, colour, status flag, paths, map, file and group are shared
	 * with rhs, not duplicated.
	 */
	public ParamsLoader(ParamsLoader rhs)
	{
		this.bStoreInDB                   = rhs.bStoreInDB;
		this.fatherGroupNode              = rhs.fatherGroupNode;
		this.col                          = rhs.col;
		this.statusFlag                   = rhs.statusFlag;
		this.srcAttachedFilesPath         = rhs.srcAttachedFilesPath;
		this.destAttachedFilesPath        = rhs.destAttachedFilesPath;
		this.attachedDataMap              = rhs.attachedDataMap;
		this.addToDE                      = rhs.addToDE;
		this.bAllowTexture                = rhs.bAllowTexture;
		this.fileSource                   = rhs.fileSource;
		this.highestLevelGroup            = rhs.highestLevelGroup;
		this.nbItemsMaxCreationAllowed    = rhs.nbItemsMaxCreationAllowed;
		this.bShowInPovView               = rhs.bShowInPovView;
		this.bShowInTopView               = rhs.bShowInTopView;
		this.bShowIn3D                    = rhs.bShowIn3D;
	}
	
}
