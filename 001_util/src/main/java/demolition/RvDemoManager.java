package demolition;

import algo.IRvRegion;
import algo.IRvVolume;

import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import io.LocSourceType;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.workorder.SourceType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvProjector;
import pov.panoramic.RvVirtualProjector;

import preferences.Translation;

import resource.IOwner;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.Separator;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;
import lorranix.RvDemoCampaignStructure;
import lorranix.RvDemoRegionStructure;
import lorranix.RvGPUVolListManager;
import lorranix.RvVolListManager;

/**API for the demolition magic. This is a singleton! */
public class RvDemoManager extends RvGPUVolListManager
{
	/** Projection contexts, each with its own draw parameters. */
	public enum OctreeProjectionType
	{
		DISABLED("DemoCampaignDialog.disabled"),
		VIRTUAL ("OCLSettingsDialog.ttc.virtualStation"),
		DEMO_PATCH("OCLSettingsDialog.ttc.demolition"),
		DEMO_HQ_FLATTEN ("OCLSettingsDialog.ttc.batchDemolition"),
		AUGMENT ("OCLSettingsDialog.ttc.augment");
		
		private final String m_sTitle;
		
		OctreeProjectionType(String sTitle)
		{
			m_sTitle = sTitle;
		}
		
		public String getTitle()
		{
			return Translation.getString(m_sTitle);
		}
	}

	private static int FLOATS_PER_STATION = 4;
	public static final IRvFileExt.RvFileExt EXT_STANDALONE = new IRvFileExt.RvFileExt("msd");
	public static final IRvFileExt.RvFileExt EXT_LINKED = new IRvFileExt.RvFileExt("cmp");
	public static final String LINKED_FILE_NAME = "linkedCamps." + EXT_LINKED.getExt();
	public static final String HEAVY_FILE_NAME = "DemoCamps." + EXT_STANDALONE.getExt();
	public static final String MYSURVEY_FILE_VERSION = "v1.1";
	
	private	RvBuffer<ByteBuffer>	m_rvbDrawParams;
	private	RvBuffer<FloatBuffer>	m_rvbStationList;
	private	RvBuffer<ByteBuffer>	m_rvbDBQuality;
	
	private static final int 		ST_DRAW_PARAMS 		= 28; // (RvOCLDrawParams.java) size must be changed if members are added
	private static final String		IMAGE_SLICES_DIR	= "IMG";
	
	/** Keep demolition up to date whenever values are changed. False by default. */
	protected boolean		m_bAutoPreview 					= false;
	
	private IRvNotifProgress 			m_progressBarNotif				;
	
	private static File		s_lastExportPath				;
	
	/** Override the current active campaign's projection type. Enforces a virtual station or batch demolition by overriding the projection shader. Note: only set this via {@link #setProjectionTypeOverride(OctreeProjectionType)} */
	@NotNull
	private OctreeProjectionType 		m_projectionTypeOverride			= null;

	private RvClippingManager			m_hManClipping;
	private List<RvDemoCampaign> 			m_vCamps 						= new ArrayList<>();
	private int								m_iActiveCampaign				= -1;
	/** Suppresses repeated locator warnings once set. */
	public static boolean					s_bDuplicatesDetected 			= false;
	private static boolean					s_bEnabled 						= false;

	/** Draw parameters of the given projection type, taken from the current configuration. */
	public RvOCLDrawParams getDrawParams( OctreeProjectionType projActive )
	{
		return RvConfiguration.getcurrent().getDrawParams( projActive );
	}
	
	public RvOCLDrawParams getDrawParams()
	{
		return getDrawParams( getActiveCampProjType() );
	}

	public boolean isAutoPreview()
	{
		return m_bAutoPreview;
	}

	public void setAutoPreview(boolean bAutoPreview)
	{
		m_bAutoPreview = bAutoPreview;
	}

	public RvBuffer<FloatBuffer> getStationList()
	{
		return m_rvbStationList;
	}

	public RvBuffer<ByteBuffer> getDrawParamBuff()
	{
		return m_rvbDrawParams;
	}

	public RvBuffer<ByteBuffer> getDBQuality()
	{
		return m_rvbDBQuality;
	}

	public int getActiveCampaignIndex()
	{
		return m_iActiveCampaign;
	}
	
	public List<RvDemoCampaign> getCampaigns()
	{
		return m_vCamps;
	}
	
	public RvDemoCampaign getCampaign( int index )
	{
		return index >= 0 && index < m_vCamps.size() ? m_vCamps.get( index ) : null;
	}
	
	/** Returns 'null' when demolition is disabled. */
	@Nullable
	public RvDemoCampaign getActiveCampaign()
	{
		// Hydration is attempted lazily here when no valid active campaign exists. Both calling
		// this getter and the code that follows therefore depend on the main project being loaded.
		if ( Feature.DEMOL_EDIT.isAvailable() == false )
		{
			return null;
		}
		if ( hasValidActive() )
		{
			return getActiveCampaignDirect();
		}
		else if ( hydrate() && isHydrated() )
		{
			if ( hasValidActive() )
			{
				return getActiveCampaignDirect();
			}
			else
			{
				Rvlog.logger.warn( "Cannot obtain active campaign!" );
				return null;
			}			
		}
		else
		{
			Rvlog.logger.warn( "Cannot obtain active campaign, hydration failed!" );
		}
		return null;
	}
	
	private RvDemoCampaign getActiveCampaignDirect()
	{
		return getCampaigns().get( m_iActiveCampaign );
	}
	
	public boolean hasCampaign()
	{
		return !getCampaigns().isEmpty();
	}
	
	/** @return TRUE if there is an active campaign. Does NOT initialize. */
	public boolean hasValidActive()
	{
		if ( m_iActiveCampaign >= 0 && m_iActiveCampaign < getCampaigns().size() )
		{
			return true;
		}
		return false;
	}
	
	public RvDemoCampaign.DEMO_CAMP_STAGE getActiveStage()
	{
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if ( activeCampaign != null )
		{
			return activeCampaign.getStage();
		}
		return RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN;
	}

	/** Get the active campaign's projection type, unless it's overridden for a special process, like virtual station or batch demolition. */
	public OctreeProjectionType getActiveCampProjType()
	{
		if ( m_projectionTypeOverride != null)
		{
			return m_projectionTypeOverride;
		}
		if ( Feature.DEMOL_EDIT.isAvailable() == false )
		{
			return OctreeProjectionType.DISABLED;
		}
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if ( activeCampaign != null )
		{
			return activeCampaign.getProjType();
		}
		return OctreeProjectionType.DISABLED;
	}
	
	public OctreeProjectionType getProjectionTypeOverride()
	{
		return m_projectionTypeOverride;
	}

	/** Special processing! Overrides the active campaign's projection type. Virtual station, batch demolition, etc. Allows us to use the correct draw parameters.
	 * @param type - NOT NULL ({@link #clearProjectionOverride()}*/
	public void setProjectionTypeOverride(OctreeProjectionType type)
	{
		if ( type == null)
		{
			Rvlog.logger.error( "Cannot set null projection type!" );
			return;
		}
		m_projectionTypeOverride = type;
	}
	
	/** Restore the active campaign's projection type by overriding it to <code>NULL</code> */
	public void clearProjectionOverride()
	{
		m_projectionTypeOverride = null;
	}
	
	public boolean inDesignStage()
	{
		if ( getActiveCampaign().getStage() == RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN )
		{
			return true;
		}
		return false;
	}

	RvDemoManager()
	{
	}

	@Override
	public synchronized boolean activate()
	{
		// Activation runs only once. Any status other than UNACTIVATED, including FAILED, returns
		// true without retrying.
		if (getStatus() != RvVolListManager.STATUS.UNACTIVATED)
		{
			return true;
		}
		super.activate();
		m_hManClipping = RvOctreeContext.getDefaultClippingMan();
		
		setGranularity(0.002f, 1.0f, false); // Must follow super.activate(), which initializes OpenCL when necessary.
		// Campaign loading only succeeds if the main project is already loaded. Otherwise
		// hydration is retried later by getActiveCampaign.
		hydrate(); // Loads IF DE is hydrated.
		if ( m_hGPUManager != null && m_hGPUManager.isReady() )
		{
			return createDeviceBuffers();
		}
		// Without a ready GPU manager the manager is marked FAILED, and no device buffers are
		// created.
		m_status = RvVolListManager.STATUS.FAILED;
		return false;
	}
	
	/** Lazily creates the demolition region structure. */
	@Override
	public RvDemoRegionStructure createStructure()
	{
		if (m_structure == null)
			m_structure = new RvDemoRegionStructure(this);
		return (RvDemoRegionStructure) getStructure();
	}

	private void useDefaultCampaign()
	{
		m_vCamps = new ArrayList<>();
		m_vCamps.add( new RvDemoCampaign( RvTranslation.getString( "RvDemoManager.default" ) ) );
		setActiveCampaign( 0, false, true );
	}
	
	private boolean loadLinkedCampaigns()
	{
		Path path = getCampaignSaveFile( getCampaignSavePath(), true );
		if ( path == null )
		{
			return false;
		}
		return loadCampaigns( true, path.toFile() );
	}
	
	public boolean isHydrated()
	{
		return !m_vCamps.isEmpty();
	}
	
	/** Demolition can't be loaded unless DE is hydrated! */
	public boolean hydrate()
	{
		if ( isHydrated() )
		{
			return true;
		}
		if ( Feature.DEMOL_EDIT.isAvailable() == false )
		{
			return false;
		}
		RvProject projMain = RvProjectManager.getCurrent().getMainProject( RvProject.class );
		if ( projMain == null || projMain.isLoaded() == false )
		{
			Rvlog.logger.error( "Demolition Campaigns cannot be loaded until DE is hydrated!" );
			return false;
		}
		return loadLinkedCampaigns();
	}
	
	/**
	 * Loads the campaigns of the specified file. When not initializing, they are merged into the current campaigns.
	 * @param bInit - true if loading to replace the default campaign.
	 * @param fileImport - the file with campaigns, null to fail
	 * @return TRUE if the file was loaded
	 */
	@SuppressWarnings( "resource" )
	private boolean loadCampaigns( boolean bInit, File fileImport )
	{
		RvProject projMain = RvProjectManager.getCurrent().getMainProject( RvProject.class );
		if ( projMain == null || projMain.isLoaded() == false )
		{
			Rvlog.logger.error( "Demolition Campaigns cannot be loaded until DE is hydrated!" );
			return false;
		}
		if ( fileImport == null )
		{
			Rvlog.logger.error( "No file specified to load campaign!" );
			return false;
		}
		if ( fileImport.exists() == false )
		{
			if ( bInit == false )
			{
				Rvlog.logger.error( "Cannot load missing demolition campaign file: " + fileImport );
				return false;
			}
			// A missing file is normal on first use: a single default campaign is created. For an
			// import, the same condition is an error.
			useDefaultCampaign();
			return true;
		}

		// Only an initial load replaces the current campaigns. An import merges into them through
		// mergeImported.
		if ( bInit )
		{
			m_vCamps.clear();
		}
		int iActive = 0;
		List<RvDemoCampaign> listCamps = null;
		// File layout: one byte that is 1 for a linked file. For a standalone file only, this is
		// followed by one byte holding the region count and then the regions. Next come one byte
		// holding the campaign count, the campaigns, and finally one byte holding the active
		// campaign index. This order must match saveCampaigns exactly.
		try ( DataInputStream input = new DataInputStream(new FileInputStream(fileImport)) )
		{
			boolean bLinked = input.read() == 1;
			List<RvDEItem> listItems = null;
			String format = bLinked ? "light" : "complete";
			if ( bLinked == false )
			{
				// read() returns 0 to 255, or -1 at end of stream. A negative value here therefore
				// means the file ended before any region count was found.
				int numRegions = input.read();
				if ( numRegions < 0 )
				{
					throw new IOException( "File appears to be empty!" );
				}
				listItems = new ArrayList<>( numRegions );
				boolean bStoreInDB = true;
				RvGroupStructureNode gsnDemoImport = projMain.getDE().addNewTopGroup( FilenameUtils.getBaseName( fileImport.getName() ), bStoreInDB );
				for ( int i = 0; i < numRegions; i++ )
				{
					// Regions are read in the same order in which saveCampaigns wrote
					// getRegionList(). Campaigns then refer to items in listItems by that order.
					RvDEItem item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d( input, projMain, MYSURVEY_FILE_VERSION, format, null );
					projMain.getDE().processAddItem( item, gsnDemoImport, new RvElementStatusFlag( false, false, false ), bStoreInDB, -1, null );
					listItems.add( item );
				}
				projMain.getGroupStructure().fireEvent( RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnDemoImport.parent(), false, null ); // Group added
			}
			// In a linked file listItems stays null, so the campaigns must resolve their regions
			// from data that is already loaded.
			int numCamps = input.read();
			listCamps = new ArrayList<>( numCamps );
			for ( int i = 0; i < numCamps; i++ )
			{
				RvDemoCampaign camp = new RvDemoCampaign( input, listItems );
				listCamps.add( camp );
			}
			iActive = input.read();
			if ( bInit )
			{
				// The index is cleared before calling setActiveCampaign, because that method
				// returns early when the index is unchanged. Clearing it forces the container list
				// and listeners to be set up again.
				m_iActiveCampaign = -1;
				m_vCamps.addAll( listCamps );
				if ( iActive >= 0 && iActive < listCamps.size() )
				{
					setActiveCampaign( iActive, false, false );
				}
				else
				{
					// An out-of-range stored index leaves the loaded campaigns without an active
					// one. hasValidActive() then returns false until an index is set.
					Rvlog.logger.error( "Loaded active campaign ID (" + iActive + ") is out of bounds: " + listCamps.size() );
				}
			}
			else
			{
				mergeImported( listCamps );
			}
		}
		catch ( Exception ex )
		{
			// On any read failure, the user may move the unreadable file aside to a .bak file. An
			// older .bak file is deleted first so that the rename can succeed.
			String sMess = RvTranslation.getString( "RvDemoCampaign.demoCampLoadFail", fileImport.toString() );
			Rvlog.logger.warn( sMess );
			Rvlog.logger.error( Rvlog.toString( ex ) );
			int res = JOptionPane.showOptionDialog( null, sMess, RvTranslation.getString( "RvDemoCampaign.demoCampLoadFail.title" ), JOptionPane.YES_NO_OPTION,  JOptionPane.WARNING_MESSAGE, null, null, null );
			if ( res == JOptionPane.YES_OPTION )
			{
				File fileBak = new File( fileImport.toString() + RvUtilFormat.EXT_BAK.getDotExt() );
				if ( fileBak.exists() )
				{
					fileBak.delete();
				}
				fileImport.renameTo( fileBak );
			}
			// The campaign list is never left empty after a failed load. An empty list would count
			// as not hydrated and would trigger another load attempt.
			if ( m_vCamps.isEmpty() )
			{
				useDefaultCampaign();
			}
			return false;
		}
		return true;
	}
	
	/** Adds the imported campaigns, or merges the containers of same-named campaigns into the existing ones and adds the others. */
	private void mergeImported( List<RvDemoCampaign> listCamps )
	{
		List<RvDemoCampaign> listConflict = intersection( listCamps, m_vCamps );
		if ( RvUtil.isNullOrEmpty( listConflict ) )
		{
			addAll( listCamps );
			return;
		}
		StringBuilder strList = new StringBuilder( 100 );
		// Only the even entries, which are the imported campaigns, are listed by name.
		for ( int i = 0; i < listConflict.size(); i += 2 )
		{
			strList.append( "\n" + listConflict.get( i ).getName() );
		}
		int res = JOptionPane.showOptionDialog( null, RvTranslation.getString( "RvDemoManager.theFollowingImportedCampaignsHave" ) + strList.toString() + RvTranslation.getString( "RvDemoManager.wouldYouLikeToAdd" ), RvTranslation.getString( "RvDemoManager.mergeCampaigns" ), JOptionPane.YES_NO_OPTION,  JOptionPane.QUESTION_MESSAGE, null, null, null );
		// Declining the merge adds the imported campaigns as separate entries, even though their
		// names duplicate existing ones.
		if ( res == JOptionPane.NO_OPTION )
		{
			addAll( listCamps );
			return;
		}
		List<RegionContainer> listConts = new ArrayList<>();
		// The merge appends the imported campaign's containers to the same-named existing
		// campaign. The imported campaign object itself is not added.
		for ( int i = 0; i < listConflict.size(); i += 2 )
		{
			RvDemoCampaign campSource = listConflict.get( i );
			RvDemoCampaign campDest = listConflict.get( i + 1 );
			listConts.addAll( campSource.getContainers() );
			campDest.getContainers().addAll( campSource.getContainers() );
			// The active campaign's containers are set again as the working list, which the
			// compile reads, as setActiveCampaign sets them.
			if ( campDest == getActiveCampaign() && setContList( campDest.getContainers() ) && m_hManClipping != null )
			{
				m_hManClipping.fireEventVolumesOp( campSource.getContainers(), RvVolListManager.CONTAINER_OP.ADD );
			}
		}
		getInstance().fireEventVolumesOp( listConts, RvVolListManager.CONTAINER_OP.ADD );
		// The imported campaigns without a same-named one are added as they are.
		List<RvDemoCampaign> listNew = new ArrayList<>( listCamps );
		listNew.removeAll( listConflict );
		if ( listNew.isEmpty() == false )
		{
			addAll( listNew );
		}
	}
	
	public static List<IRvRegion> getUniqueRegions( List<RegionContainer> listConts )
	{
		List<IRvRegion> listRegions = new ArrayList<>();
		for ( RegionContainer cont: listConts )
		{
			if ( listRegions.contains( cont.getRegion() ) == false )
			{
				listRegions.add( cont.getRegion() );
			}
		}
		return listRegions;
	}
	
	private void addAll( List<RvDemoCampaign> listCamps )
	{
		List<RegionContainer> listConts = new ArrayList<>();
		for ( RvDemoCampaign camp: listCamps )
		{
			listConts.addAll( camp.getContainers() );
		}
		m_vCamps.addAll( listCamps );
		fireEventVolumesOp( listConts, RvVolListManager.CONTAINER_OP.ADD );
		fireEventCampaignsAdded( listCamps );
	}
	
	/** Compares the lists by name (NOT THREAD SAFE) and produces the intersection, pairing each item of list1 with its first match.
	 * @return - returns pairs [list1, list2]
	 */
	private List<RvDemoCampaign> intersection( List<RvDemoCampaign> list1, List<RvDemoCampaign> list2 )
	{
		List<RvDemoCampaign> list = new ArrayList<>();
		for ( RvDemoCampaign t1: list1 )
		{
			for ( RvDemoCampaign t2: list2 )
			{
				if (t1.getName().equals( t2.getName() ) )
				{
					list.add( t1 );
					list.add( t2 );
					break;
				}
			}
		}
		return list;
	}
	
	public boolean saveLinkedCampaigns()
	{
		return saveCampaigns( true, getCampaignSaveFile( getCampaignSavePath(), true ).toFile() );
	}
	
	public boolean saveStandaloneCampaigns( Path pathParent )
	{
		return saveCampaigns( false, getCampaignSaveFile( pathParent, false ).toFile() );
	}
	
	/** Save the campaigns to the specified file.
	 * @param bLinked - true to save only the campaigns, false to also save their regions
	 * @param fileExport - the file path where the campaign(s) should be saved
	 * @return FALSE if the file could not be created. */
	@SuppressWarnings( "resource" )
	private boolean saveCampaigns( boolean bLinked, File fileExport )
	{
		if ( fileExport == null )
		{
			Rvlog.logger.error( "Null file list specified to load campaign!" );
			return false;
		}
		if ( RvUtilFile.ensurePathToFileExists( fileExport ) == false )
		{
			String sError = "Unable to create file at:\n" + fileExport;
			Rvlog.logger.error( sError );
			JOptionPane.showMessageDialog( null, sError, "Saving demolition campaign", JOptionPane.ERROR_MESSAGE );
			return false;
		}
		String format = bLinked ? "light" : "complete";
		List<IRvRegion> listItems = null;
		try ( DataOutputStream os = new DataOutputStream(new FileOutputStream(fileExport)) )
		{
			// These writes must stay in the same order as the reads in loadCampaigns.
			// DataOutputStream.write(int) stores only the low 8 bits, so each count and the active
			// index occupy one byte.
			os.write( bLinked ? 1 : 0 );
			if ( bLinked == false )
			{
				// Standalone files embed every unique region of all campaigns. Each campaign then
				// writes its containers relative to this list.
				listItems = getRegionList();
				int numRegions = listItems.size();
				os.write( numRegions );
				for ( int i = 0; i < numRegions; i++ )
				{
					IRvRegion region = listItems.get( i );
					RvDEItem item = (RvDEItem) region;
					WriteBinaryParameters params = new WriteBinaryParameters()
						.setDataOut( os )
						.setVersionId( MYSURVEY_FILE_VERSION )
						.setFormat( format )
						.setCopyAttachedData(false)
						.setOutputDirectory( null )
						.setMapGroupIds( null );
					item.writeBinary( params );
				}
			}
			os.write( m_vCamps.size() );
			for ( int i = 0; i < m_vCamps.size(); i++ )
			{
				m_vCamps.get( i ).writeBinary( os, listItems );
			}
			os.write( m_iActiveCampaign );
		}
		catch ( Exception ex1 )
		{
			// Write errors are only logged. The method still returns true, so callers cannot
			// detect a partial file from the return value.
			Rvlog.logger.error( "Saving Campaign failed." );
		}
		return true;
	}

	/** Merge the camp(s) in the file into the current cloud. Fires events.
	 * @param fileImport - the file with campaigns
	 * @return TRUE if success
	 */
	public boolean importCampaigns( File fileImport )
	{
		return importCampaigns( RvUtil.listOf( fileImport ) );
	}
	
	/** Import campaigns, keeping existing data.
	 * @param filesImport - the files with campaigns
	 * @return TRUE if all files were a success
	 */
	public boolean importCampaigns( Collection<File> filesImport )
	{
		if ( filesImport == null )
		{
			Rvlog.logger.error( "Null file list specified to load campaign!" );
			return false;
		}
		for ( File file: filesImport )
		{
			if ( loadCampaigns( false, file ) == false )
			{
				return false;
			}
		}
		fireEventCampaignsModified( new ArrayList<>(), true );
		return true;
	}
	
	/** Exports campaigns, overwriting old ones
	 * @param fileExport - the file for campaigns
	 * @return TRUE if all files were a success
	 */
	public boolean exportCampaigns( File fileExport )
	{
		return saveCampaigns( false, fileExport );
	}
	
	private Path getCampaignSaveFile( Path dirParent, boolean bLinked )
	{
		// A null parent directory yields the empty path rather than null.
		return ( dirParent == null ? RvUtilFile.PATH_EMPTY : dirParent.resolve( bLinked ? LINKED_FILE_NAME : HEAVY_FILE_NAME ) );
	}
	
	/** Bulk removes the regions from all campaigns. Only the active campaign goes through the list manager. USE WITH <strong>CAUTION</strong>. */
	@Override
	public boolean removeAllRegions( List<? extends IRvRegion> vRegions )
	{
		// The active campaign goes through the base list manager so that OpenCL state and events
		// stay in step. The other campaigns only have their matching containers dropped. The
		// result reflects only the active campaign.
		boolean bRes = false;
		RvDemoCampaign campActive = getActiveCampaign();
		for ( RvDemoCampaign camp: getCampaigns() )
		{
			if ( campActive == camp )
			{
				bRes = super.removeAllRegions( vRegions );
			}
			else
			{			
				for ( IRvRegion item: vRegions )
				{
					RegionContainer cont = camp.findContainer( item );
					if ( cont != null )
					{
						camp.getContainers().remove( cont );
					}
				}
			}
		}
		return bRes;
	}
	
	public Path getCampaignSavePath()
	{
		RvProject proj = RvSelectionManager.getActiveProject();
		// Site-mode projects are treated like no project when resolving the DE project path.
		if ( proj == null || proj.isSiteMode() )
		{
			proj = null;
		}
		return RvUtilFile.getPath( IRvProject.getProjectPathDE( proj ), RvDemolisher.PATCH_SUBDIR.toString() );
	}
	
	@Override
	protected boolean createDeviceBuffers()
	{
		boolean bSuccess = super.createDeviceBuffers();
		// The draw-parameter and quality buffers are created even if the base buffers failed, but
		// the status becomes READY only if both succeed.
		bSuccess = (createDefaultOCLParamBuffs() == ErrorCodes.SUCCESS) && bSuccess;
		m_status = bSuccess ? RvVolListManager.STATUS.READY : RvVolListManager.STATUS.FAILED;
		return bSuccess;
	}

	/** Sends the station positions of the octree's site to the OCL card buffer (indexed by locator ID). *
	 * @return false if the OCL card is not ready or the data transfer fails. */
	public boolean createStationPositions( RvPointCloudOctree octree, RvLocator locDest, int iStationID )
	{
		if ( m_hGPUManager.isReady() == false )
		{
			return false;
		}
		RvSiteStructure ss = octree.getProject().getSiteStructure();
		Set<RvLocator> vLocsInSS = RvProjectManager.getLocators( false, ss );
		int maxLocId = -1;
		for ( RvLocator loc : vLocsInSS )
		{
			if ( maxLocId < loc.id() )
			{
				maxLocId = loc.id();
			}
		}
		// The array is sized by the highest locator ID, not by the number of locators, so that IDs
		// can be used directly as indices. It always has at least one slot, even when there are no
		// locators or all IDs are negative.
		Points.Point3f[] stationPositions = new Points.Point3f[ Math.max( 1, maxLocId + 1 ) ];
		int iDuplicatesFound = 0;
		for ( RvLocator loc : vLocsInSS )
		{
			if ( loc.hasValidID() == false )
			{
				continue;
			}
			if ( stationPositions[ loc.id() ] != null )
			{
				if ( s_bDuplicatesDetected == false )
				{
					Rvlog.logger.error( "createStationPositions() duplicate locator ID found! " + loc.id() );
				}
				iDuplicatesFound++;
				continue;
			}
			stationPositions[ loc.id() ] = new Points.Point3f( loc.position() );
		}
		if ( s_bDuplicatesDetected == false && iDuplicatesFound > 0 )
		{
			Rvlog.logger.error( "Found " + iDuplicatesFound + " duplicate locators, demolition will ignore angular tolerance." );
		}
		try
		{
			m_rvbStationList = releaseBuffer( m_rvbStationList );
			// Only an ID above 0 counts as having locators. A site whose only locator has ID 0
			// therefore takes the single-entry buffer path.
			boolean bHasLocators = maxLocId > 0;
			boolean bNeedsLocators = octree.getSourceType() == SourceType.SourceTypeImport.LOCATORS || octree.getSourceType() == SourceType.SourceTypeImport.UNDEFINED;
			// The flag is set when a locator-based (or undefined) cloud has no usable locators.
			// This silences the duplicate-ID error logs on later calls.
			if ( s_bDuplicatesDetected == false && ( bHasLocators == false && bNeedsLocators ) )
			{
				s_bDuplicatesDetected = true;
			}
			// The buffer holds one float4 per locator ID when real locators exist and no duplicate
			// IDs were found. Otherwise it holds a single float4. For example, a maximum ID of 5
			// with no duplicates gives 6 entries, which is 24 floats or 96 bytes.
			m_rvbStationList = m_hGPUManager.createFloatBuffer( ( bHasLocators && iDuplicatesFound == 0 ) ? stationPositions.length : 1, CLType.CL_FLOAT, 4, CLMemory.Mem.READ_ONLY );
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("createStationPositions() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
		FloatBuffer buffStations = m_rvbStationList.getBuffer();
		// Each station takes four floats: x, y, z and a zero pad. Slots with no locator at that ID
		// are written as all zeros, so the kernel can index the buffer directly by locator ID.
		for ( int i = 0; i < buffStations.capacity() / 4; i++ )
		{
			if ( stationPositions[ i ] == null )
			{
				buffStations.put( 0 ).put( 0 ).put( 0 ).put( 0 );
			}
			else
			{
				buffStations.put( stationPositions[ i ].x ).put( stationPositions[ i ].y ).put( stationPositions[ i ].z ).put( 0 );
			}
		}
		return m_hGPUManager.sendBuffer( m_rvbStationList, true );
	}

	public int getNumStations()
	{
		if ( m_rvbStationList == null )
		{
			Rvlog.logger.error( "Could not obtain the number of stations in the site for OCL." );
			return 0;
		}
		// This converts the byte size back into a count: bytes / 4 floats / 4 bytes per float,
		// minus one. A 96-byte buffer gives 96/4/4 - 1 = 5, which is the highest locator ID. The
		// single-entry fallback buffer gives 0.
		return (int) ( m_rvbStationList.getSize() / FLOATS_PER_STATION / 4 ) - 1;
	}

	/** Sets shader draw mode parameters and uploads them to the device.
	 * @return true if the buffer was created and uploaded successfully. */
	public boolean setOCLDrawParams( RvOCLDrawParams hParams, boolean bRefreshViews )
	{
		if ( hParams == null )
		{
			return false;
		}
		RvConfiguration.getcurrent().setDrawParams( hParams );
		if ( uploadOCLDrawParams( hParams.m_type ) == false )
		{
			return false;
		}
		// Views are reshaded only when the changed parameters belong to the projection currently
		// in use.
		if ( bRefreshViews && hParams.m_type == getInstance().getActiveCampProjType() )
		{
			refreshDrawParamViews(); // Reshade all of the dirty locators. Takes awhile.
		}
		return true;
	}
	
	public boolean uploadOCLDrawParams( OctreeProjectionType type )
	{
		RvOCLDrawParams hDrawParams;
		if (RvConfiguration.getcurrent() == null) 
			// if RvConfiguration is not defined yet, use defaults to avoid a null pointer exception
			hDrawParams = new RvOCLDrawParams(type);
		else
		{
			hDrawParams = getDrawParams( type );
		}
		// A missing entry in the configuration is filled with defaults through setOCLDrawParams.
		// That method calls back into this one to upload them.
		if ( hDrawParams == null )
		{
			Rvlog.logger.debug( "uploadOCLDrawParams() creating default." );
			if ( setOCLDrawParams( new RvOCLDrawParams( type ), false ) == false )
			{
				return false;
			}
			else
			{
				hDrawParams = getDrawParams( type );
			}
		}
		try
		{
			if (m_rvbDrawParams == null)
			{
				// One struct buffer is shared by all projection types. Each upload overwrites it
				// with the requested type's parameters from the start.
				m_rvbDrawParams = m_hGPUManager.createStructBuffer( 1, ST_DRAW_PARAMS, CLMemory.Mem.READ_ONLY );
			}
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("setDrawParams() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			release();
			return false;
		}
		ByteBuffer buff = m_rvbDrawParams.getBuffer();
		buff.rewind();
		hDrawParams.serialize( buff );
		return m_hGPUManager.sendBuffer( m_rvbDrawParams, true );
	}

	/**  Sets up a buffer and uploads the default shader draw mode parameters. *
	 * @return SUCCESS, or CREATE_BUFFERS on failure */
	private ErrorCodes createDefaultOCLParamBuffs()
	{
		// The virtual station parameters are uploaded first as the default contents of the shared
		// draw-parameter buffer.
		if ( uploadOCLDrawParams( OctreeProjectionType.VIRTUAL ) == false )
		{
			return ErrorCodes.CREATE_BUFFERS;
		}
		try
		{
			if (m_rvbDBQuality == null)
			{
				m_rvbDBQuality = createDBQualityStruct();
			}
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("createDrawParams() allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			release();
			return ErrorCodes.CREATE_BUFFERS;
		}
		return ErrorCodes.SUCCESS;
	}

	/** Creates an RvBuffer that stores the depth buffer point quality values for every depth buffer version. *
	 * @return the RvBuffer where data was written, or null if sending failed. The caller is responsible for the buffer's storage. */
	public RvBuffer<ByteBuffer> createDBQualityStruct() throws RvGPUManager.RVBuffException
	{
		// Layout: one row per depth buffer version, with one byte per point quality. The byte for
		// version v and quality q is at v * (number of qualities) + q.
		int numVers = RvDepthBuffer.DepthBufferVersion.values().length;
		int ST_DB_POINT_QUALITY = RvDepthBuffer.DepthBufferPointQuality.values().length;
		RvBuffer<ByteBuffer> rvb = m_hGPUManager.createStructBuffer(numVers, ST_DB_POINT_QUALITY, CLMemory.Mem.READ_ONLY);
		ByteBuffer buff = rvb.getBuffer();
		try
		{
			for (int v = 0; v < numVers; v++)
			{
				RvDepthBuffer.DepthBufferVersion ver = RvDepthBuffer.DepthBufferVersion.values()[v];
				for (RvDepthBuffer.DepthBufferPointQuality val : RvDepthBuffer.DepthBufferPointQuality.values())
				{
					buff.put((byte) val.getVal(ver));
				}
			}
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("createImageBuffer write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			releaseBuffer(rvb);
		}
		if (m_hGPUManager.sendBuffer(rvb, false) == false)
		{
			return null;
		}
		return rvb;
	}

	@NotNull
	public static RvDemoManager getInstance()
	{
		// Holder-class initialization creates the singleton once, on first access. Each call also
		// activates it if it has not been activated yet.
		RvDemoManager manager = InstanceFactory.manager;
		if (manager.getStatus() == RvVolListManager.STATUS.UNACTIVATED)
			manager.activate();
		return manager;
	}

	private static class InstanceFactory
	{
		private static RvDemoManager manager = new RvDemoManager();
	}

	@Override
	public void reset()
	{
		super.reset();
	}

	/** Called when a demolition region is updated in the API/UI. */
	@Override
	public boolean itemUpdated( RegionContainer cont, List<RegionContainer> listToUpdate )
	{
		// The clipping manager follows the container's participation only for items that can clip.
		// This happens even when OpenCL is unavailable.
		if ( m_hManClipping != null && cont.getItem().canClip() )
		{
			if ( cont.isParticipating() )
			{
				m_hManClipping.add( cont );
			}
			else
			{
				m_hManClipping.remove( cont );
			}
		}
		if ( m_hGPUManager.isReady() == false )
		{
			failMessage( "OpenCL is missing and is required for demolition." ); // TODO: Translate!
			return false;
		}
		// Views are not updated when no site structure has locators.
		if ( dirtyLocatorsInRange( cont.getItem(), false ) == false )
		{
			return false;
		}
		return updateAllViews( listToUpdate );
	}

	@Override
	public boolean updateAllViews( List<RegionContainer> listToUpdate )
	{
		// Without auto preview, region edits only mark locators dirty. updateAllViewsForce is
		// needed to redraw.
		if ( isAutoPreview() )
		{
			return updateAllViewsForce( listToUpdate );
		}
		return false;
	}

	public boolean updateAllViewsForce()
	{
		return updateAllViewsForce( getContList() );
	}
	
	public boolean updateAllViewsForce( List<RegionContainer> listToUpdate )
	{
		return super.updateAllViews( listToUpdate );
	}
	
	/** @return TRUE if ALL 3D views were successfully updated. */
	public boolean refreshDrawParamViews()
	{
		dirtyAllLocators();
		return updateAllViewsForce( getContList() );
	}

	/** Marks the locators within range of the item as needing a new demolition.
	 * @return TRUE if any site structure has locators. */
	public boolean dirtyLocatorsInRange( RvDEItem item, boolean bFromDE )
	{
		List<RvSiteStructure> vSS = RvProjectManager.getCurrent().getSiteStructures();
		boolean bRes = false;
		for ( RvSiteStructure ss: vSS )
		{
			// Every site structure is visited, so locators in all of them are marked. The result
			// is true if any one of them had locators.
			bRes |= dirtyLocatorsInRange( item, bFromDE, ss );
		}
		return bRes;
	}
	
	protected boolean dirtyLocatorsInRange( RvDEItem item, boolean bFromDE, RvSiteStructure ss )
	{
		float radius = getTouchRadius();
		Set<RvLocator> vLocsInSS = RvProjectManager.getLocators( false, ss );
		if ( RvUtil.isNullOrEmpty( vLocsInSS ) )
		{
			return false;
		}
		for ( RvLocator loc : vLocsInSS )
		{
			// Locators within the active projection's maximum distance of the item are marked for
			// a new demolition.
			if ( item.distanceToApprox( loc.getCenter(), loc.getRelatedProject() ) < radius )
			{
				loc.setDirtyDemo();
			}
		}
		return true;
	}
	
	@Override
	public float getTouchRadius()
	{
		OctreeProjectionType projType = getActiveCampProjType();
		// Must do this because the disabled type only affect LOD of the Octree drawing calculations. The demolition radius is really unaffected.
		if ( projType == OctreeProjectionType.DISABLED )
		{
			projType = OctreeProjectionType.DEMO_HQ_FLATTEN;
		}
		return getDrawParams( projType ).m_iMaxDistance;
	}
	
	public void dirtyAllLocators()
	{
		Set<RvLocator> allTheLocators = RvProjectManager.getCurrent().getAllLocatorsFlatList( false );
		for ( RvLocator loc : allTheLocators )
		{
			loc.setDirtyDemo();
		}
	}

	/** Refreshes the displayed octree nodes of all projects.
	 * @return FAIL if update is unsuccessful. */
	@Override
	protected boolean onUpdateCanvasses( Iterable<RvCanvas3D> canvasses, List<RegionContainer> items )
	{
		return RvProjectManager.getCurrent().updateAllOctreeDisplayedNodesBranchGroups();
	}
	
	public Runnable getRunnableDemoExport( RvLocator loc, JFrame parent )
	{
		// The projection override is set before the demolition starts and cleared in the
		// completion callback. Between those points, every draw-parameter lookup uses the HQ
		// flatten settings.
		return () -> {
			RvDemoCampaign activeCampaign = getActiveCampaign();
			RvDemolisher demo = getDemoFor( loc );
			if ( demo == null )
			{
				return;
			}
			File folderDest = browseForExportFolder( parent, s_lastExportPath );
			if ( folderDest == null )
			{
				return;
			}
			s_lastExportPath = folderDest;
			Path pathImgDest = folderDest.toPath().resolve( IMAGE_SLICES_DIR );
			// The destination must be empty before the copy. The image slices go into its IMG
			// subfolder.
			if ( RvUtilFile.ensureEmptyDirectory( folderDest.toPath(), true ) == false )
			{
				return;
			}
			// Force a new HQ demolition unless the campaign already uses it
			if ( activeCampaign.isProjType( OctreeProjectionType.DEMO_HQ_FLATTEN ) == false )
			{
				loc.setDirtyDemo();
			}
			setProjectionTypeOverride( OctreeProjectionType.DEMO_HQ_FLATTEN );
			AtomicBoolean bSave = new AtomicBoolean( false );
			CompletableFuture<ErrorCodes> cf;
			if ( loc.isDirtyDemo() )
			{
				cf = demo.startDemolition( "Special Export" );
			}
			else // SKIP
			{
				bSave.set( true );
				cf = CompletableFuture.completedFuture( ErrorCodes.SKIPPED );
			}
			cf.thenAcceptAsync( e -> { 
				// Any result other than SUCCESS, including SKIPPED, clears the save flag, so the
				// copy only runs after a successful demolition.
				if ( e != ErrorCodes.SUCCESS )
				{
					bSave.set( false );
				}
				else // SUCCESS
				{
					bSave.set( true );
				}
				clearProjectionOverride();
				if ( bSave.get() ) // Continue copy code. Move the locator to the specified output path.
				{
					RvPanoResourcePack packPano = loc.getPack();
					if ( packPano == null )
					{
						Rvlog.logger.error( "Invalid source resource pack for locator " +  loc.name() );
						return;
					}
					Path pathImgSource = loc.getPatchDir();
					Path pathLocSource = loc.getPathLocFile().getParent();
					// The locator folder is copied first. The image slices are copied only if that
					// first copy succeeded.
					if ( RvUtilFile.copyFolder( pathLocSource.toFile(), folderDest, false ) == false )
					{
						bSave.set( false );
					}
					if ( bSave.get() )
					{
						if ( RvUtilFile.copyFolder( pathImgSource.toFile(), pathImgDest.toFile(), false ) == false )
						{
							bSave.set( false );
						}
					}
				}
				if ( bSave.get() == false )
				{
					JOptionPane.showMessageDialog( parent, String.format( "Failed to save demolition to:%n%s", folderDest ), "Export Station", JOptionPane.ERROR_MESSAGE );
				}
				else
				{
					int iRes = JOptionPane.showOptionDialog( parent, RvTranslation.getString( "RvElementGCFrame.ttc.exportLocDone", folderDest ) + RvTranslation.getString( "RvElementGCFrame.ttc.openFolder" ), "Export Station", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null );
					if ( iRes == JOptionPane.YES_OPTION )
					{
						HyperPath.open( folderDest );
					}
				}
			} );
		};
	}

	/**Runs the demolition for the locator of the given point of view and refreshes its image when done. *
	 * @param pov - the current panel point of view
	 * @param bLight - passed on to the image refresh
	 * @return true if the demolition was started */
	@Override
	public boolean onUpdatePanel(RvPanelPointOfView pov, boolean bLight)
	{
		if ( Feature.DEMOL_EDIT.isAvailable() == false )
		{
			return false;
		}
		RvLocator loc = pov.locator();
		RvDemolisher demo = getDemoFor( loc );
		if ( demo == null )
		{
			return false;
		}
		CompletableFuture<ErrorCodes> runDemo = demo.startDemolition( "" );
		if ( runDemo == null )
		{
			Rvlog.logger.error( "Demolition onUpdatePanel has no octree?" );
			return false;
		}
		runDemo.thenAccept( result -> {
			boolean bHQ = getInstance().getActiveCampProjType() == OctreeProjectionType.DEMO_HQ_FLATTEN;
			if ( bHQ )
			{
				pov.refreshImageType( false, bLight );
			}
			if ( result != ErrorCodes.SUCCESS && result != ErrorCodes.SKIPPED )
			{
				getProgressBarNotif().setTitle( RvTranslation.getString( "RvDemoManager.incomplete" ) );
				getProgressBarNotif().addError( RvTranslation.getString( "RvDemoManager.incomplete" ) + ". Error code: " + result.name() );
				getProgressBarNotif().finish();								
			}
		})
		.exceptionally( t -> {
			Rvlog.logger.error( "onUpdatePanel failed: " + Rvlog.toString( t ) );
			return null;
		} );
		return true;
	}

	/** Updates all scene buffers and textures after changes to regions in the DEMOLITION MANAGER. */
	@Override
	protected void onUpdateItems( @NotNull List<? extends RegionContainer> items, RvDEItemEvent.Type type )
	{
		List<RegionContainer> conts = new ArrayList<>();
		List<RegionContainer> contsForManClipping = new ArrayList<>();
		for ( RegionContainer item: items )
		{
			// Containers not in the active list are ignored. Only shape recalculations trigger
			// OpenCL updates and locator dirtying.
			if ( isInList( item ) == false )
			{
				continue;
			}
			if ( m_hManClipping != null )
			{
				contsForManClipping.add( item );
			}
			switch ( type ) 
			{
			case RECALCULATE_SHAPE:
				conts.add( item );
				break;
			default:
				break;
			}
		}
		if ( RvUtil.isNullOrEmpty( contsForManClipping ) == false )
		{
			m_hManClipping.onUpdateItems( contsForManClipping, type );
		}
		if ( RvUtil.isNullOrEmpty( conts ) == false )
		{
			setVolsDirtyOCL();
			updateItemsNow( conts );
		}
	}

	@Override
	public boolean toggleInList( RegionContainer cont, boolean bFromDE )
	{
		if ( m_hManClipping != null )
		{
			m_hManClipping.toggleInList( cont, bFromDE );
		}
		return super.toggleInList( cont, bFromDE );
	}

	@Override
	public boolean updateItemsNow( List<RegionContainer> conts )
	{
		// Nearby locators are marked dirty before the matrices and views are refreshed, so the
		// refresh picks them up.
		dirtyNearbyLocators( conts );
		setMatrixDirtyOCL();
		updateAllViews( conts );
		if ( m_hManClipping != null )
		{
			m_hManClipping.updateItemsNow( conts );
		}
		return true;
	}
	
	public boolean shouldUpdateViews()
	{
		if ( isAutoPreview() || getActiveCampProjType() == OctreeProjectionType.DEMO_HQ_FLATTEN )
		{
			return true;
		}
		return false;
	}
	
	private void dirtyNearbyLocators( List<RegionContainer> conts )
	{
		Set<RvLocator> locs = getLocatorsTouching( conts );
		for ( RvLocator loc: locs )
		{
			loc.setDirtyDemo();
		}
	}

	@Override
	public void clearList()
	{
		super.clearList();
	}

	/** Call this as DemoManager.release() whenever the OpenCL card is reset. */
	@Override
	public void release()
	{
		m_rvbDrawParams = releaseBuffer( m_rvbDrawParams );    	// This frees OpenCL-only memory.
		m_rvbDBQuality = releaseBuffer( m_rvbDBQuality );        // This frees OpenCL-only memory.
		m_rvbStationList = releaseBuffer( m_rvbStationList ); 	// This frees OpenCL-only memory.
		super.release();
	}

	@Override
	public void fireEventVolumesOp( List<? extends RegionContainer> list, RvVolListManager.CONTAINER_OP iOperation )
	{
		if ( RvUtil.isNullOrEmpty( list ) )
		{
			return;
		}
		IRvDemoCampaignListener lorraNixListeners[] = (IRvDemoCampaignListener[]) getListeners( RvDemoRegionStructure.class );
		if ( RvUtil.isNullOrEmpty( lorraNixListeners ) )
		{
			return;
		}
		RvGenericEvent event = new RvGenericEvent( "LIST", list );
		for ( IRvDemoCampaignListener listener: lorraNixListeners )
		{
			switch ( iOperation )
			{
			case MODIFY:
			case REMOVE:
				event.setEventData( "OP", RvVolListManager.CONTAINER_OP.MODIFY );
				listener.volumesModified( event );
				break;
			case ADD:
				event.setEventData( "OP", RvVolListManager.CONTAINER_OP.ADD );
				listener.volumesAdded( event );
				break;
			// The DELETE operation is reported to listeners as REMOVE, while REMOVE itself is
			// reported as MODIFY. Listeners therefore see a container dropped from a campaign as a
			// modification, and only a deletion as a removal. The linked campaign file is saved
			// after every non-empty operation, even when no listener exists.
			case DELETE:
				event.setEventData( "OP", RvVolListManager.CONTAINER_OP.REMOVE );
				listener.volumesRemoved( event );
				break;
			default:
				break;
			}
		}
		saveLinkedCampaigns();
	}
	
	/** Usually you shouldn't need to call this because it's handled by {@link RvDemoManager#removeCampaign(int)}
	 * @param listAffected - the removed campaigns; nothing is fired if empty. */
	private void fireEventCampaignsRemoved( List<RvDemoCampaign> listAffected )
	{
		fireEventCampaigns( listAffected, -1, true );
	}
	
	public void fireEventCampaignsModified( List<RvDemoCampaign> listAffected, boolean bRefreshViews )
	{
		fireEventCampaigns( listAffected, 0, bRefreshViews );
	}
	
	private void fireEventCampaignsAdded( List<RvDemoCampaign> listAffected )
	{
		fireEventCampaigns( listAffected, 1, true );
	}
	
	/**
	 * @param listAffected - the affected campaigns; nothing is fired if empty.
	 * @param iOperation - 0 : modified, 1 : added, -1 : removed */
	private void fireEventCampaigns( List<RvDemoCampaign> listAffected, int iOperation, boolean bRefreshViews )
	{
		if ( RvUtil.isNullOrEmpty( listAffected ) )
		{
			return;
		}
		// Whether the active campaign is affected is decided before listeners run, so a listener
		// changing the active campaign does not alter the refresh decision.
		boolean bActiveAffected = listAffected.indexOf( getActiveCampaign() ) != -1;
		List<IRvDemoCampaignListener> listeners = getDemoListeners();
		if ( RvUtil.isNullOrEmpty( listeners ) )
		{
			return;
		}
		RvGenericEvent event = new RvGenericEvent( "LIST", listAffected );
		for ( IRvDemoCampaignListener listener: listeners )
		{
			switch ( iOperation )
			{
			case -1:
				listener.campaignsRemoved( event );
				break;
			case 0:
				listener.campaignsModified( event );
				break;
			case 1:
				listener.campaignsAdded( event );
				break;					
			}
		}
		// Only changes to the active campaign trigger the slow reshading of all locators. The
		// linked file is saved in every case where listeners exist.
		if ( bRefreshViews && bActiveAffected )
		{
			refreshDrawParamViews();
		}
		saveLinkedCampaigns();
	}
	
	private List<IRvDemoCampaignListener> getDemoListeners()
	{
		// Listeners registered under both the campaign structure and the region structure are
		// notified, campaign-structure listeners first.
		List<IRvDemoCampaignListener> listeners = new ArrayList<>();
		listeners.addAll( Arrays.asList( (IRvDemoCampaignListener[]) getListeners( RvDemoCampaignStructure.class ) ) );
		listeners.addAll( Arrays.asList( (IRvDemoCampaignListener[]) getListeners( RvDemoRegionStructure.class ) ) );
		return listeners;
	}
	
	private void fireEventChangedActiveCampaign( int iCamp )
	{
		IRvDemoCampaignListener contListeners[] = (IRvDemoCampaignListener[]) getListeners( RvDemoRegionStructure.class );
		RvGenericEvent event = new RvGenericEvent();
		RvConfigurationManager dataMgr = event.dataManager();
		dataMgr.setConfigurationItem( "CAMP ID", iCamp );
		for ( IRvDemoCampaignListener listener: contListeners )
		{
			listener.changedActiveCampaign( event );
		}
	}
	
	/** This method constructs a virtual panorama + depth buffer from the point cloud.
	 * @param projector - our custom RvProjector or one of our subclasses
	 * @param imageSize - the image size to generate
	 * @param notif - status notifications
	 * @return the projection result, invalid if skipped or busy */
	@NotNull
	public RvProjector.ProjectionResult createVirtualStationHere( @NotNull RvVirtualProjector projector, RvDepthBuffer.ImageSize imageSize, @NotNull final IRvNotifProgress notif )
	{
		// Override the projection type so the virtual station draw parameters are used.
		OctreeProjectionType projType = OctreeProjectionType.VIRTUAL;
		setProjectionTypeOverride( projType );
		RvOCLDrawParams hDrawParams = getDrawParams( projType );
		// A pixel density ratio of zero or less requests no cloud points, so the projection is
		// skipped before the busy flag is taken.
		if ( hDrawParams.m_fPixelDensityRatio <= 0 )
		{
			Rvlog.logger.info( "Virtual station was skipped because 0 cloud points were requested." );
			return RvProjector.ProjectionResult.invalid( ErrorCodes.SKIPPED );
		}
		// The busy flag is shared with demolition. Once it has been taken, the protected overload
		// is responsible for freeing it.
		if ( setBusyIfNot( false, false, this ) == false )
		{
			Rvlog.logger.error( "Virtual station requested, but OCL is already performing a demolition!" );
			return RvProjector.ProjectionResult.invalid( ErrorCodes.BUSY );
		}
		return createVirtualStationHere( imageSize, projector, notif );
	}
	
	/** Called by {@link #createVirtualStationHere(RvVirtualProjector, RvDepthBuffer.ImageSize, IRvNotifProgress)} to process a station
	 * @param imageSize the image size to generate
	 * @return the projection result if it succeeded or was skipped, otherwise an invalid result
	 */
	@NotNull
	protected RvProjector.ProjectionResult createVirtualStationHere( @Nullable RvDepthBuffer.ImageSize imageSize, @NotNull RvVirtualProjector projector, @NotNull final IRvNotifProgress notif )
	{
		RvProjector.ProjectionResult res = projector.virtualFromOctree( projector.getMatFrustumToCommon(), imageSize, notif );
		// The busy flag is freed and the override cleared on every result, before the result is
		// inspected.
		freeBusy(); // FREE
		onTaskCompleted();
		clearProjectionOverride();
		if ( res.isSuccess() )
		{
			if ( notif.hasWarnings() || notif.hasErrors() )
			{
				notif.popup();
			}
			return res;
		}
		// SKIPPED is returned as-is without a failure notification. Every other failure is
		// reported as UNKNOWN to the caller.
		if ( res.is( ErrorCodes.SKIPPED ) )
		{
			return res;
		}
		notif.fail( res.toString() );
		notif.setTitle( RvTranslation.getString( "RvDemoManager.virtualStationFailed" ) );
		return RvProjector.ProjectionResult.invalid( ErrorCodes.UNKNOWN );
	}

	public CompletableFuture<Boolean> batchVirtualStations( File file, String sCreator, @Nullable RvSiteStructure siteStructure )
	{
		if ( RvUtil.isNullOrEmpty( file ) )
		{
			return null;
		}
		List<NamedPosition> vStations = new ArrayList<>();
		// Each line is: name, x, y, z. Extra fields are ignored, and lines with fewer than four
		// fields or with unparsable numbers are logged and skipped. Positions are converted from
		// real to motor coordinates before use.
		Consumer<String> parseLine = ( String sLine ) -> {
			String vParams[] = sLine.split( "," );
			if ( vParams.length < 4 )
			{
				Rvlog.logger.error( "Bad virtual station line parse: " + sLine );
				return;
			}
			Points.Point3d pt = new Points.Point3d();
			try
			{
				pt.x = RvUtilParsing.string2Number( vParams[ 1 ].trim() ).doubleValue();
				pt.y = RvUtilParsing.string2Number( vParams[ 2 ].trim() ).doubleValue();
				pt.z = RvUtilParsing.string2Number( vParams[ 3 ].trim() ).doubleValue();
			}
			catch (NumberFormatException e)
			{
				Rvlog.logger.error( Rvlog.toString( e ) );
				return;
			}
			RvTransformations.realToMotor( pt );
			NamedPosition namedPos = new NamedPosition( vParams[ 0 ].trim(), pt );
			vStations.add( namedPos );
		};
		RvUtilParsing.scanLines( file, parseLine );
		return batchVirtualStations( vStations, sCreator, siteStructure );
	}
	
	public record NamedPosition( @NotNull String name, @NotNull Points.Point3d ptCenter ) {
		public NamedPosition {
			Objects.requireNonNull( name );
			Objects.requireNonNull( ptCenter );
		}
		
		/** @return the name given to the station */
		@NotNull
		public String name() {
			return name;
		}
		
		/** @return the center of the station */
		@NotNull
		public Points.Point3d ptCenter() {
			return ptCenter;
		}
	}
	
	/** Quickly calculate and insert virtual stations into the specified site.
	 * @param vStations - the world positions for the generated virtual stations.
	 * @return a future that returns true when stations are GENERATED, or null if busy or without a site. */
	public CompletableFuture<Boolean> batchVirtualStations( List<NamedPosition> vStations, String sCreator, @Nullable RvSiteStructure siteStructure )
	{
		if ( isBusy() )
		{
			return null;
		}
		if ( siteStructure == null )
		{
			return null;
		}
		IRvNotifProgress notif = NotificationsUtil.createAndAddNotification( RvTranslation.getString( "RvDemoCampaign.batchVirtual" ) );
		notif.popup();
		// The busy flag is not taken here. batchDone frees it after the async chain completes,
		// whether the batch succeeded or failed.
		return CompletableFuture.supplyAsync( () -> {
			int iStations = vStations.size();
			// Each station gets two equal slices of the 100% bar. With 4 stations, for example,
			// fChunk is 12.5.
			float fChunk = (100f / iStations) / 2; // .5 for each station
			for ( int i = 0; i < iStations; i++ )
			{
				Matrices.Mat4d mat = RvMatrixTransformation.createIdentityMatrix();
				RvTransformations.realInOutToMotorInOut( mat );
				final int thisI = i; // must be final for lambda
				NamedPosition station = vStations.get( i );
				mat.setTranslation( new Vectors.Vector3d( station.ptCenter() ) );
				RvVirtualStationBuilder vsb = new RvVirtualStationBuilder( mat, sCreator, LocSourceType.VIRTUAL, station.name(), siteStructure.getProject(), false );
				vsb.setSize( RvDepthBuffer.ImageSize._8K );
				IRvNotifProgress notifSub;
				notif.setTitle( RvTranslation.getString( "RvLocatorDemolitionInfo.newStation", vsb.getName() ) );
				notifSub = notif.createSub( ( Float fProg, String sMsg ) -> {
					Float fProgNew;
					if ( fProg != null )
					{
						// The slice depends on whether the manager is busy: the first half while
						// it is busy, the second half after it. For station index 1 while busy,
						// part 2 gives 25 + fProg * 0.125, so sub-progress from 0 to 100 maps to
						// 25 to 37.5.
						int iPart = 2 * thisI + (getInstance().isBusy() ? 0 : 1);
						fProgNew = iPart * fChunk + fProg * (fChunk / 100);
					}
					else
					{
						fProgNew = null;
					}
					String sNew = ( sMsg == null ? null : String.format( RvTranslation.getString( "RvLocatorDemolitionInfo.stationProgress"), thisI + 1, iStations, sMsg ) );
					notif.accept( fProgNew, sNew );
				});
				RvProjector.ProjectionResult result = vsb.calculateNow( notifSub );
				if ( result.isSuccess() )
				{
					if ( vsb.createVirtualLocator( result, notifSub ) )
					{
						notif.addInfo( "Successfully created virtual station: " + vsb.getNodeParent().name() + "/" + vsb.getName() );
					}
				}
			}
			notif.accept( 100f, RvTranslation.getString( "RvLocatorDemolitionInfo.done" ));
			notif.finish( true );
			return true;
		} )
			.exceptionally( t -> { notif.fail( Rvlog.toString( t ) ); return false; } )
			.thenApplyAsync( this::batchDone );
	}
	
	private boolean batchDone( boolean bSuccess )
	{
		freeBusy();
		Rvlog.logger.info( RvTranslation.getString( "RvDemoCampaign.batchVirtual" ) + ": success=" + bSuccess );
		return bSuccess;
	}
	
	/** Creates and shows a notification for demolition. DO NOT SHOW IF DEMOLITION IS HIDDEN!
	 * @return the notification. */
	public IRvNotifProgress createDemoProgressNotif( String sTitle )
	{
		RvAppState as = RvAppState.getCurrent();
		// Without an application state, a null notification is returned and the stored progress
		// notification is left unchanged.
		if ( as == null )
		{
			return NullNotification.NULL;
		}
		RvNotificationsManager notifMan = as.getNotificationManager();
		String sText = RvTranslation.getString( "RvDemoManager.starting" );
		m_progressBarNotif = (IRvNotifProgress) notifMan.createAndAddNotification( sText, 0f );
		m_progressBarNotif.setTitle( sTitle );
		m_progressBarNotif.setPercent( 0f );
		notifMan.makeNotificationHover( m_progressBarNotif );
		return m_progressBarNotif;
	}
	
	@Override
	public void onTaskCompleted()
	{
		if ( getProgressBarNotif() != null )
		{
			getProgressBarNotif().finish( true );
		}
	}
	
	@Override
	public String getMetaKey()
	{
		return "KEY_VOLUME_DEMO";
	}
	
	@Override
	public String getBrowserType()
	{
		return "DEMOLITION";
	}
	
	@Override
	public String getBrowserName()
	{
		return RvTranslation.getString( "Items.ttc.Items" );
	}
	
	@Override
	public String getBrowserTip()
	{
		return RvTranslation.getString( "RvDemoManager.demolitionsAppliedTo" );
	}
	
	@Override
	@Deprecated
	public boolean addFromDE( RvDEItem item )
	{
		return false;
	}
	
	public boolean add(IRvVolume vol, IRvProject project)
	{
		// New containers take the active campaign's status, so an active campaign must exist.
		return add( new DemoContainer( vol, project, getActiveCampaign().getStatus() ) );
	}
	
	/** Run the demolition asynchronously.
	 * @param locs - NULL processes the locators touching the AS_IS containers of the active campaign.
	 * */
	public CompletableFuture<ErrorCodes> compileDemoThread( Set<RvLocator> locs )
	{
		return CompletableFuture.supplyAsync( () -> {
			RvDemoManager demoMan = getInstance();
			// The active campaign is reported as modified without refreshing views before the
			// compile runs. This also saves the linked campaign file.
			demoMan.fireEventCampaignsModified( Arrays.asList( getActiveCampaign() ), false );
			return demoMan.compileDemoLocs( locs );
		});
	}
	
	private ErrorCodes compileDemoLocs( Set<RvLocator> locs )
	{
		if ( locs == null )
		{
			List<RegionContainer> conts = getDemoContainersWithStatus( DEMO_STATUS.AS_IS );
			locs = getLocatorsTouching( conts );
		}
		final int numLocs = locs.size();
		Rvlog.logger.debug( "Compiling demolition campaign with " + numLocs + " locator(s).\n\t" + locs );
		ErrorCodes code = ErrorCodes.SKIPPED;
		int i = 0;
		for ( RvLocator loc: locs )
		{
			i++;
			// The owner is tied to a throwaway object so that the locator's depth buffer is kept
			// alive during this demolition. The owner is released right after.
			Object keepAlive = new Object();
			IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked( keepAlive );
			loc.addOwner( owner );
			code = loc.prepareDemo();
			// A locator that fails preparation is skipped without releasing its owner. The loop
			// continues, and code keeps that failure only if no later locator overwrites it.
			if ( code != ErrorCodes.SUCCESS )
			{
				continue;
			}
			code = loc.doDemolitionNow( loc, String.format( " (%d/%d)", i, numLocs ) );
			loc.deleteAll();
			loc.freeFrom( owner );
			// Any result other than SUCCESS or SKIPPED stops the remaining locators.
			if ( code != ErrorCodes.SUCCESS && code != ErrorCodes.SKIPPED )
			{
				break;
			}
		}
		// A run where every locator was skipped, or an empty set, counts as success.
		if ( code == ErrorCodes.SKIPPED )
		{
			code = ErrorCodes.SUCCESS;
		}
		if ( code != ErrorCodes.SUCCESS )
		{
			String msg = RvTranslation.getString( "RvDemoManager.demolitionCampaignIncomplete" ) + code;
			IRvNotifProgress notif = getProgressBarNotif();
			if ( notif != null )
			{
				notif.addError( msg );
				notif.fail( String.format( RvTranslation.getString( "RvDemoManager.stationsCompleted" ), i, numLocs ) );
			}
		}
		else
		{
			Rvlog.logger.info( "Demolition campaign completed." );
		}
		return code;
	}
	
	public List<RegionContainer> getDemoContainersWithStatus( DEMO_STATUS status )
	{
		List<RegionContainer> conts = getFullList();		
		return conts.stream()
		.map( cont -> {
			if ( cont instanceof DemoContainer )
			{
				return (DemoContainer) cont;
			}
			return null;
		} )
		.filter( Objects::nonNull )
		.filter( cont -> cont.getStatus( m_iActiveCampaign ) == status )
		.collect( Collectors.toList() );
	}

	/** Returns the depth buffer dimensions required to load DB images for the current context, or null if DB images are not loaded. */
	public CanvasDimensions demoSizeLimit()
	{
		OctreeProjectionType projType = getActiveCampProjType();
		CanvasDimensions dim = null;
		// When depth buffer images are not loaded, the result is null.
		if ( RvGraphicalSettings.isLoadDB() == false )
		{
			return dim;
		}
		// HQ flatten always needs the original image dimensions. Other projection types use the
		// picking size of the configured depth buffer quality.
		if ( projType == OctreeProjectionType.DEMO_HQ_FLATTEN )
		{
			return CanvasDimensions.ORIG;
		}
		return RvGraphicalSettings.getQualityDB().getDimPicking();
	}
	
	/** Low graphics card memory can present things large enough to crash the driver or HANG THE COMPUTER. Warns when the OCL memory may be insufficient.
	 * @param reqDim - the requested dimensions.
	 * @return the warning, or null if none */
	public static String warnDemoSizeLimit( CanvasDimensions reqDim )
	{
		float fGB = RvGPUManager.getInstance().getGBofRAM(); // warn when insufficient memory
		// A warning is given for less than 1 GB unless Z2 is requested, and for less than 3 GB
		// unless Z is requested. Below 1 GB every size except Z2 warns, and between 1 and 3 GB
		// every size except Z warns.
		if ( ( reqDim != CanvasDimensions.Z2 && fGB < 1 ) || ( reqDim != CanvasDimensions.Z && fGB < 3 ) )
		{
			String sWarn = String.format( RvTranslation.getString( "RvDemoManager.onlyAreAvailabletoTheOCL" ), fGB );
			Rvlog.logger.warn( sWarn );
			return sWarn;
		}
		return null;
	}

	/** Set the active campaign.
	 * @param index - the index in the DEMOL->COMPS menu
	 * @param bDirtyAllLocs - if true, update all locators
	 * @param bSave - if true, save campaigns
	 */
	public void setActiveCampaign( int index,  boolean bDirtyAllLocs, boolean bSave )
	{
		if ( index >= 0 && index < m_vCamps.size() )
		{
			// Choosing the already active index does nothing. No events are fired and nothing is
			// saved.
			if ( m_iActiveCampaign == index )
			{
				return;
			}
			// Manage participants on clipping manager changes
			if ( m_hManClipping != null && m_iActiveCampaign >= 0 )
			{
				List<RegionContainer> listConts = getActiveCampaign().getContainers();
				m_hManClipping.fireEventVolumesOp( listConts, RvVolListManager.CONTAINER_OP.REMOVE );
			}
			m_iActiveCampaign = index;
			List<RegionContainer> listConts = getActiveCampaign().getContainers();
			if ( setContList( listConts ) == false )
			{
				Rvlog.logger.error( "Was unable to set the active campaign's container list (OCL?)" );
			}
			else
			{
				if ( m_hManClipping != null )
				{
					m_hManClipping.fireEventVolumesOp( listConts, RvVolListManager.CONTAINER_OP.ADD );
				}
			}
			if ( bDirtyAllLocs )
			{
				refreshDrawParamViews(); // Slow.
			}
			if ( bSave )
			{
				saveLinkedCampaigns();
			}
			fireEventChangedActiveCampaign( index );
		}
		else
		{
			Rvlog.logger.error( "Cannot set active campaign, out of bounds: " + index );
		}
	}
	
	public RvDemoCampaign addCampaign( int iIndex, String sName )
	{
		// This overload appends when the index equals the size. The other overload accepts an
		// index equal to the size directly.
		iIndex = ( iIndex >= 0 && iIndex < m_vCamps.size() ) ? iIndex : m_vCamps.size();
		if ( sName == null )
		{
			sName = RvTranslation.getString( "RvDemoManager.new" ) + iIndex;
		}
		return addCampaign( new RvDemoCampaign( sName ), iIndex );
	}

	/** Add a campaign
	 * @param iIndex - the index in the DEMOL->COMPS menu
	 */
	public RvDemoCampaign addCampaign( RvDemoCampaign camp, int iIndex )
	{
		if ( camp == null )
		{
			return null;
		}
		iIndex = ( iIndex >= 0 && iIndex <= m_vCamps.size() ) ? iIndex : m_vCamps.size();
		m_vCamps.add( iIndex, camp );
		List<RvDemoCampaign> newList = new ArrayList<>();
		newList.add( camp );
		fireEventCampaignsAdded( newList );
		return m_vCamps.get( iIndex );
	}

	/** Remove the specified campaign
	 * @param iIndex - the index in the DEMOL->COMPS menu
	 */
	public boolean removeCampaign( int iIndex )
	{
		// At least one campaign must always remain, and the active campaign cannot be removed.
		if ( m_vCamps.size() <= 1 || iIndex < 0 || iIndex >= m_vCamps.size() )
		{
			Rvlog.logger.error( "Cannot remove campaign, out of bounds (cannot delete the ONLY campaign either): " + iIndex );
			return false;
		}
		if ( m_iActiveCampaign == iIndex )
		{
			JOptionPane.showMessageDialog( m_appState.getApplicationFrame(), RvTranslation.getString( "DemoCampaignDialog.deleteActiveCamp" ), RvTranslation.getString( "System.Warning" ), JOptionPane.INFORMATION_MESSAGE );
			return false;
		}

		// Removing a campaign that sits before the active one shifts the active index down so it
		// keeps pointing at the same campaign.
		if ( m_iActiveCampaign > iIndex )
		{
			m_iActiveCampaign--;
		}
		RvDemoCampaign camp = m_vCamps.remove( iIndex );
		List<RvDemoCampaign> delList = new ArrayList<>();
		delList.add( camp );
		fireEventCampaignsRemoved( delList );
		return true;
	}

	/** Appends a copy of the specified campaign
	 * @param iIndex - the index in the DEMOL->COMPS menu
	 */
	public void duplicateCampaign( int iIndex )
	{
		if ( iIndex >= 0 && iIndex < m_vCamps.size() )
		{
			RvDemoCampaign camp = new RvDemoCampaign( m_vCamps.get( iIndex ) );
			// The copy is always appended at the end, whatever the source index.
			m_vCamps.add( camp );
			List<RvDemoCampaign> newList = new ArrayList<>();
			newList.add( camp );
			fireEventCampaignsAdded( newList );
		}
		else
		{
			Rvlog.logger.error( "Cannot duplicate campaign, out of bounds: " + iIndex );
		}
	}
	
	/** @return the unique IRvRegion items of all campaigns, in campaign order. NOT THE SAME AS {@link #getContList()}.*/
	@Override
	public List<IRvRegion> getRegionList()
	{
		// Regions shared by several campaigns appear once, in the order first met. saveCampaigns
		// and loadCampaigns depend on this order.
		List<IRvRegion> regions = new ArrayList<>( getContList().size() );
		List<RvDemoCampaign> camps = getCampaigns();
		for ( RvDemoCampaign camp: camps )
		{
			for ( RegionContainer cont: camp.getContainers() )
			{
				if ( regions.contains( cont.getRegion() ) == false )
				{
					regions.add( cont.getRegion() );
				}
			}
		}
		return regions;
	}

	/** Removes the item from all campaigns */
	@Override
	public boolean remove(IRvRegion item)
	{
		RvDemoCampaign campActive = getActiveCampaign();
		List<RvDemoCampaign> camps = getCampaigns();
		for ( RvDemoCampaign camp: camps )
		{
			RegionContainer cont = camp.findContainer( item );
			// The active campaign's container is removed through the base class, even when it is
			// null because the item is not in that campaign.
			if ( campActive == camp )
			{
				super.remove( cont );
				continue;
			}
			if ( cont != null )
			{
				camp.getContainers().remove( cont );
			}
		}
		return true;
	}

	/** If the stage for the selected campaign changes, make sure you call this method to move the campaign to the Design stage. */
	public void setDirty()
	{
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if ( activeCampaign != null )
		{
			activeCampaign.setStage( RvDemoCampaign.DEMO_CAMP_STAGE.DESIGN );
		}
	}

	/** Supports the basic add/remove actions for an item.
	 * @param contextualMenuItems - the menu to modify. DO NOT CALL THIS METHOD MORE THAN ONCE ON THE SAME MENU.
	 * @param item - the region the menu applies to
	 * @param camp - the demolition campaign that contextual menu operations are applied to.
	 * @return the same list modified */
	public List<IRvMenuItem> addToContextMenu( List<IRvMenuItem> contextualMenuItems, IRvRegion item, RvDemoCampaign camp )
	{
		DemoContainer cont = camp.findContainer( item );
		DEMO_STATUS status = ( cont == null ) ? DEMO_STATUS.NONE : cont.getStatus();
		// A region with no container in the campaign offers "participate". Otherwise it offers
		// "disable", which sets the status to NONE.
		if ( status == DEMO_STATUS.NONE )
		{
			RvMenuItem menuItem = new RvMenuItem( 
				new RvTranslation( "ContextualMenuManager.participateIn", camp.getName() )
				, "DAC/contextmenu/attach_front.png"
				, () -> { camp.setGlobalStatus( item, cont.getItem().getRelatedProject(), camp.getStatus(), true ); } 
			);
			contextualMenuItems.add( menuItem );
		}
		else
		{
			RvMenuItem menuItem = new RvMenuItem( new RvTranslation( "ContextualMenuManager.disableIn", camp.getName() )
				, "DAC/contextmenu/attach_front.png"
				, () -> {camp.setGlobalStatus( item, cont.getItem().getRelatedProject(), DEMO_STATUS.NONE, true );} 
			);
			contextualMenuItems.add( menuItem );
		}
		contextualMenuItems.add( new Separator() );
		
		return contextualMenuItems;
	}

	public static enum DEMO_STATUS 
	{
		NONE 		( "DemoCampaignDialog.none" ), 
		SIMULATED 	( "DemoCampaignDialog.simulated" ),
		PLANNED 	( "DemoCampaignDialog.planned" ),
		AS_IS 		( "DemoCampaignDialog.asIs" );

		private String m_sName;

		/**
		 * Names are translated once when the enum is first loaded. Later language changes are not
		 * reflected.
		 */
		DEMO_STATUS( String sKey )
		{
			m_sName = RvTranslation.getString( sKey );
		}

		public String getName()
		{
			return m_sName;
		}
	};

	public IRvNotifProgress getProgressBarNotif()
	{
		return m_progressBarNotif;
	}
	
	public static void setEnabled( boolean bEnabled )
	{
		s_bEnabled = bEnabled;
	}
	
	public static boolean isEnabled()
	{
		return s_bEnabled;
	}
	
	/** @return NULL if demolition is disabled. */
	@Nullable
	public RvDemolisher getDemoFor( RvLocator loc )
	{
		RvDemoCampaign activeCampaign = getActiveCampaign();
		if ( activeCampaign != null )
		{
			return activeCampaign.getFor( loc );
		}
		return null;
	}
	
	/** Browse for export file!
	 * @param startingPath - if <em>null</em>, Desktop
	 * @param parent - FOR NOW, parent frame which browser is launched from
	 * @return a Java File that needs to be checked for null before using!
	 */
	public static File browseForExportFile( JFrame parent, File startingPath )
	{
		List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
		filters.add( EXT_STANDALONE.getFileExtFilter( new RvTranslation( "RvDemoBrowserFrame.0" ) ) );
		RvTranslation trTitle = new RvTranslation( "RvDemoBrowserFrame.12" );
		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser( IFileChooser.SelectMode.SAVE_ONE, startingPath, null, filters, null, trTitle );
		return result.getFile();
	}
	
	/** Browse for export FOLDER!
	 * @param startingPath - if <em>null</em>, Desktop
	 * @param parent - FOR NOW, parent frame which browser is launched from
	 * @return a Java File that needs to be checked for null before using!
	 */
	public static File browseForExportFolder( JFrame parent, File startingPath )
	{
		RvTranslation trTitle = new RvTranslation( "RvDemoBrowserFrame.12" );
		return JFXFileChooser.showDirectoryChooser( IFileChooser.SelectMode.OPEN_ONE, startingPath, trTitle );
	}
}
