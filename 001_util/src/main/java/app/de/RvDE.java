/*
 * Keeps one project's element set: a tree of item groups held in an RvGroupStructure, plus the
 * links to the project, the tag structure and an optional database manager. Item and group ids
 * come from four atomic counters, with negative ids for transient elements and positive ids for
 * stored ones; setIdToItem and setIdToGroup pick a counter and then tell the group structure about
 * the change. Adding items or groups puts them in the in-memory tree first and then mirrors them
 * into the database when asked, copying any attached files from a folder or zip. Deleting items or
 * groups removes them from the model, unselects them, clears them, updates the octree and
 * clipping, runs the database deletions in a background task and fires structure events. load must
 * run before normal use, because it sets the default and active groups and moves the stored-id
 * counters past the highest stored ids.
 */
package app.de;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import database.RvDatabaseHelper;
import database.RvDatabaseManager;

import demolition.RvClippingManager;

import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import octree.RvOctreeContext;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.view.RvRFStructure;

import tasks.RvTask;

import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

import view.gen.RvPhotoPanel;

import lorranix.RegionContainer;

public class RvDE
{
	/**
	 * Above this many deleted items, each item is cleared without its own octree update and the
	 * hard model octree is reset once instead; for example, 101 items trigger the reset and 100 do
	 * not.
	 */
	private static final int nbMaxItemsAllowedForChirurgicalUpdate = 100;
	public static final String KEY_DE								= "DE";
	public static final String DE_DIRECTORY_DEFAULT					= "DE";

	/**
	 * Replaced by an empty set in clear_DUM.
	 */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public static final int templateIDDE = 1;

	private int m_id = 0;

	private String m_filename	= "";
	private String m_name		= "";
	/**
	 * Root group of the tree, renamed to the caller's root name in load; it is the fallback
	 * whenever no active group is set or the active group is locked.
	 */
	private RvDEItemGroup m_itemGroupDefault	= null;
	/**
	 * Null means no explicit active group; getActiveGroup can then fall back to the default group.
	 */
	private RvDEItemGroup m_itemGroupActive	= null;

	protected RvGroupStructure m_groupStructure = null;
	public RvGroupStructure getGroupStructure()
	{
		return m_groupStructure;
	}

	protected RvRFStructure m_RFStructure = null;
	public RvRFStructure getRFStructure()
	{
		return m_RFStructure;
	}
	protected RvProject m_relatedProject	= null;
	public RvProject getRelatedProject()
	{
		return m_relatedProject;
	};
	/**
	 * Database key passed to every per-database call on m_DBManager, such as user lookups and
	 * connection checks.
	 */
	private String m_DBName;


	/**
	 * Stays null until setDatabaseManager runs with saving to the database enabled; every caller
	 * below either checks for null or returns a neutral value.
	 */
	private RvDatabaseManager m_DBManager	= null;

	/**
	 * Transient ids count down from here and stored ids count up, so the sign alone tells them
	 * apart: the first transient item gets -11, the next -12.
	 */
	public static final int transientItemIdStart		= -10;
	public static final int transientGroupIdStart		= -10;

	public static final int transientItemIdIncrement	= -1;
	public static final int transientGroupIdIncrement	= -1;

	/**
	 * The stored counters hold the last id handed out, so the first stored item gets 10002 and the
	 * first stored group gets 2.
	 */
	public static final int DBItemIdStart		= 10001;
	public static final int DBGroupIdStart		= 1;

	public static final int DBItemIdIncrement		= 1;
	public static final int DBGroupIdIncrement		= 1;

	/**
	 * Atomic so that ids stay unique even if several threads add elements at once; addAndGet
	 * returns the new value, which becomes the id.
	 */
	protected final AtomicInteger m_transientItemLastId = new AtomicInteger( transientItemIdStart );
	protected final AtomicInteger m_transientGroupLastId = new AtomicInteger( transientGroupIdStart );

	protected final AtomicInteger m_DBItemLastId = new AtomicInteger( DBItemIdStart );
	protected final AtomicInteger m_DBGroupLastId = new AtomicInteger( DBGroupIdStart );

	public RvDatabaseManager databaseManager()
	{
		return m_DBManager;
	}

	public String DBName()
	{
		return m_DBName;
	}

	/**
	 * Holds the folder given to setDatabaseManager; dirDB wraps the same string.
	 */
	@Deprecated
	private String m_DBDirectory;
	@Deprecated
	public String DBDirectory()
	{
		return m_DBDirectory;
	}
	/**
	 * setDatabaseManager must have run first, because Paths.get throws a NullPointerException on a
	 * null string.
	 */
	public Path dirDB()
	{
		return Paths.get( m_DBDirectory );
	}

	/**
	 * Attached files copied in copyAttachedDataToDE and removed in deleteInDataBase live under
	 * this folder.
	 */
	@Deprecated
	private String m_DEDirectory;
	@Deprecated
	public String DEDirectory()
	{
		return m_DEDirectory;
	}
	/**
	 * As with dirDB, setDEDirectory must have been called first or Paths.get fails on null.
	 */
	public Path dirDE()
	{
		return Paths.get( m_DEDirectory );
	}

	/**
	 * Only forwards to the database manager; the local m_DBItemLastId counter is left as it is.
	 */
	public void setMaxIdDEItem( int val )
	{
		if ( m_DBManager != null )
		{
			m_DBManager.setMaxIdDEItem( val );
		}
	}

	public void setMaxIdDEItemGroup( int val )
	{
		if ( m_DBManager != null )
		{
			m_DBManager.setMaxIdDEItemGroup( val );
		}
	}

	/**
	 * Creates the manager on first use; if saving to the database is disabled no manager is made
	 * and false is returned.
	 */
	public boolean establishDBConnection()
	{
		// Uses the name and folder already stored in the fields, so a first call with saving
		// disabled leaves m_DBManager null and returns false.
		if ( m_DBManager == null )
		{
			setDatabaseManager( m_DBName, m_DBDirectory );
		}
		if ( m_DBManager == null )
		{
			return false;
		}
		// Reuses a live connection; otherwise a non-null result from establishDBConnection counts
		// as success.
		if ( m_DBManager.isDBConnectionAlive( m_DBName ) )
		{
			return true;
		}
		if ( m_DBManager.establishDBConnection() != null )
		{
			return true;
		}
		return false;
	}

	public RvSiteStructure getRelatedSiteStructure()
	{
		return m_relatedProject != null ? m_relatedProject.getSiteStructure() : null;
	}

	/**
	 * Registers the group structure and tag structure as listeners at once, so they receive
	 * element-set and item events from their first change; the database manager is registered
	 * later, in setDatabaseManager.
	 */
	public RvDE( RvAppState appState, RvProject project )
	{
		m_relatedProject = project;
		m_groupStructure = new RvGroupStructure( true, this );
		m_RFStructure = new RvRFStructure( appState, this );

		RvProjectManager.getCurrent().addGroupStructureListener( m_RFStructure );
		RvProjectManager.getCurrent().addDEListener( m_groupStructure );
		RvProjectManager.getCurrent().addDEListener( m_RFStructure );

		// A null app state skips the item listeners; connectToCurrentAppState can add them later.
		if ( appState != null )
		{
			appState.addDEItemListener( m_groupStructure );
			appState.addDEItemListener( m_RFStructure );
		}
	}

	/**
	 * Registers the same listeners on the current app state, plus the database manager when saving
	 * is enabled and a manager exists.
	 */
	public void connectToCurrentAppState()
	{
		RvAppState appState = RvAppState.getCurrent();
		if ( appState == null )
		{
			return;
		}

		appState.addDEItemListener( m_groupStructure );
		appState.addDEItemListener( m_RFStructure );

		RvDatabaseManager dbManager = databaseManager();
		if ( RvDatabaseHelper.isSaveInDatabaseEnabled() && dbManager != null )
		{
			appState.addDEItemListener( dbManager );
		}
	}


	/**
	 * Empty or null paths are refused and leave the previous folder in place.
	 */
	public boolean setDEDirectory( Path dirDE )
	{
		if ( RvUtil.isNullOrEmpty( dirDE ) )
		{
			return false;
		}
		m_DEDirectory = dirDE.toString();
		return true;
	}

	public int getUserId( String userName )
	{
		// Returns -1 when there is no database manager, and null for the name lookup below.
		return m_DBManager != null ? m_DBManager.getUserId( m_DBName, userName ) : -1;
	}

	public String getUserName( int userId )
	{
		return m_DBManager != null ? m_DBManager.getUserName( m_DBName, userId ) : null;
	}

	public void createUserIfNeeded( String userName )
	{
		if ( m_DBManager == null )
		{
			return;
		}
		m_DBManager.createUserIfNeeded( m_DBName, userName );
	}

	/**
	 * The name and folder are stored even when saving is disabled, so a later
	 * establishDBConnection can use them.
	 */
	public void setDatabaseManager( String dbName, String dbDirectory )
	{
		m_DBName = dbName;
		m_DBDirectory = dbDirectory;
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		RvAppState appState = RvAppState.getCurrent();


		// With saving disabled, an existing manager is taken off every listener list but the field
		// keeps its reference.
		if ( RvDatabaseHelper.isSaveInDatabaseEnabled() == false )
		{
			if ( m_DBManager != null )
			{
				if ( appState != null )
				{
					appState.removeDEItemListener( m_DBManager );
				}
				projectManager.removeGroupStructureListener( m_DBManager );
				projectManager.removeDEListener( m_DBManager );
			}
			return;
		}

		// The manager is built only once; later calls only add it to the listener lists again.
		if ( m_DBManager == null )
		{
			m_DBManager = new RvDatabaseManager( m_relatedProject, m_DBName, m_DBDirectory );
		}

		if ( appState != null )
		{
			appState.addDEItemListener( m_DBManager );
		}
		projectManager.addGroupStructureListener( m_DBManager );
		projectManager.addDEListener( m_DBManager );
	}

	/**
	 * Pending transactions are committed before shutdown, so changes not yet written reach the
	 * database first.
	 */
	public void shutdownDataBase( String dbKey )
	{
		if ( m_DBManager != null )
		{
			m_DBManager.commitAllTransactions();
			m_DBManager.shutdownDatabase( dbKey );
		}
	}

	/**
	 * Reads the item straight from the database by id, not from the in-memory tree; null without a
	 * manager.
	 */
	public RvDEItem getCloneItem( int alreadyExistingItemId )
	{
		if ( m_DBManager == null )
		{
			return null;
		}
		return (RvDEItem)m_DBManager.getItem( alreadyExistingItemId );
	}


	public String getItemSpecificData( int alreadyExistingItemId )
	{
		if ( m_DBManager == null )
		{
			return null;
		}
		return m_DBManager.getItemSpecificData( alreadyExistingItemId );
	}

	/**
	 * Empties the tree and drops the default and active groups, but the four id counters keep
	 * their values.
	 */
	public void clear_DUM()
	{
		m_groupStructure.emptyMe();
		m_metadataSet = new RvMetadataSet();
		m_itemGroupDefault = null;
		m_itemGroupActive = null;
	}


	public void set_itemGroupDefault(RvDEItemGroup itemGroupDefault)
	{
		m_itemGroupDefault = itemGroupDefault;
	}

	/**
	 * Builds a record for a default root group with the given ids, no father (IDFATHER 0), creator
	 * 0 and the current time as creation timestamp.
	 */
	public static RvConfigurationManager createDefaultGroupRecord( int idde, int currMaxId_grp )
	{
			String grpName = "[Defaut]";
			int isdefault = 1;
			Color col = Color.ORANGE;
			// The color is stored as three decimal channels separated by spaces; Color.ORANGE
			// gives "255 200 0".
			String colorStr = col.getRed() + " " + col.getGreen() + " " + col.getBlue();
			RvConfigurationManager record = new RvConfigurationManager();
			record.setConfigurationItem( "ID", currMaxId_grp );
			record.setConfigurationItem( "IDDE", idde );
			record.setConfigurationItem( "ISDEFAULT", isdefault );
			record.setConfigurationItem( "IDFATHER", 0 );
			record.setConfigurationItem( "NAME", grpName );
            record.setConfigurationItem( "COLOR", colorStr );
            record.setConfigurationItem( "COMMENTS", "" );
            record.setConfigurationItem( "HYPERLINK", "" );
            record.setConfigurationItem( "CREATORID", 0 );
            record.setConfigurationItem( "METADATA", "" );
            Date today = new Date();
            record.setConfigurationItem( "DATECREATIONTS", new Timestamp( today.getTime() ) );
            return record;
	}

	/**
	 * With nothing active and the flag set, returns the default group, which may itself still be
	 * null before load.
	 */
	public RvDEItemGroup getActiveGroup( boolean bReturnDefaultGroupIfNothingActive )
	{
		if ( m_itemGroupActive != null )
		{
			return m_itemGroupActive;
		}
		if ( bReturnDefaultGroupIfNothingActive )
		{
			return m_itemGroupDefault;
		}
		return null;
	}

	/**
	 * A locked active group is swapped for the default group, which is returned even if it is
	 * locked too.
	 */
	public RvDEItemGroup getNotLockedActiveGroup()
	{
		RvDEItemGroup grp = getActiveGroup( true );
		if ( grp != null && grp.isLocked() )
		{
			return m_itemGroupDefault;
		}
		return grp;
	}

	/**
	 * Works on the project chosen by the selection manager, not on this instance; null when that
	 * project or its element set is missing.
	 */
	public static RvDEItemGroup getNotLockedCurrentProjectActiveGroup()
	{
		if ( RvSelectionManager.getActiveProject() != null && RvSelectionManager.getActiveProject().getDE() != null )
		{
			return RvSelectionManager.getActiveProject().getDE().getNotLockedActiveGroup();
		}
		return null;
	}



	public RvDEItemGroup getDefaultGroup()
	{
		return m_itemGroupDefault;
	}

	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	/**
	 * Creates one event and hands it to each element-set listener of the current project manager;
	 * does nothing if there are none.
	 */
	public void fireEventActiveGroupModified()
	{
		List<RvDEListener> listeners = RvProjectManager.getCurrent().getDEListeners();
		if ( RvUtil.isNullOrEmpty( listeners ) )
		{
			return;
		}
		RvDEEvent event = new RvDEEvent( this );
		for ( RvDEListener listener : listeners )
		{
			listener.activeGroupModified( event );
		}
	}

	/**
	 * Callers that change the active group in bulk, such as load and the delete paths, pass false
	 * so that no listener runs mid-change.
	 */
	public void setItemGroupActive( RvDEItemGroup grp, boolean bFireEvent )
	{
		m_itemGroupActive = grp;
		if ( bFireEvent )
		{
			fireEventActiveGroupModified();
		}
	}

	public String filename()
	{ return m_filename; }

	public void setFilename(String fn)
	{ m_filename = fn; }

	public void setId( int val )
	{ m_id = val; }

	public int id()
	{ return m_id; }

	public int nbGroups()
	{
		return m_groupStructure.nbGroups();
	}

	public int nbItems()
	{
		return m_groupStructure.nbItems();
	}

	public String name()
	{ return m_name; }

	public void name( String s )
	{ m_name = s; }

	/**
	 * The counter holds the last id given out, so this is one less than that; right after
	 * initializeDBMaxIds with group id 1 it returns 0.
	 */
	public int getDBGroupLastId_forUserPurpose()
	{ return m_DBGroupLastId.get() - 1; }

	/**
	 * Maps a transient id to a position in the sequence: (id + 10) / -1, so -11 gives 1, -12 gives
	 * 2, -10 gives 0, and any stored id such as 10002 gives a negative number.
	 */
	public static long getItemTransientIndex( long id )
	{ return ( id - transientItemIdStart ) / transientItemIdIncrement; }

	public static long getGroupTransientIndex( long id )
	{ return ( id - transientGroupIdStart ) / transientGroupIdIncrement; }
	

	/**
	 * Inverse of the index mapping: index 1 gives -10 - 1 = -11.
	 */
	public static long itemTransientIndexToId( long index )
	{ return transientItemIdStart + index * transientItemIdIncrement; }

	public static long groupTransientIndexToId( long index )
	{ return transientGroupIdStart + index * transientGroupIdIncrement; }


	/**
	 * Transient means index above zero, that is an id below -10; ids from -10 up to any positive
	 * value count as not transient.
	 */
	public static boolean isTransient( @NotNull RvDEItem item )
	{
		if ( getItemTransientIndex( item.id() ) > 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isTransient( @NotNull RvDEItemGroup grp )
	{
		if ( getGroupTransientIndex( grp.id() ) > 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isItemTransientIndex( long id )
	{
		if ( getItemTransientIndex( id ) > 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isGroupTransientIndex( long id )
	{
		if ( getGroupTransientIndex( id ) > 0 )
		{
			return true;
		}
		return false;
	}


	/**
	 * Any element that is neither an item nor a group is treated as not transient.
	 */
	public static boolean isTransient( @NotNull RvDEElement element )
	{
		if (element instanceof RvDEItem item)
		{
			if ( getItemTransientIndex( item.id() ) > 0 )
			{
				return true;
			}
			return false;
		}
		else if (element instanceof RvDEItemGroup group)
		{
			if ( getGroupTransientIndex( group.id() ) > 0 )
			{
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Clamps to the start values so stored ids never fall below them: a database whose highest
	 * item id is 500 still gets 10002 as its next item id, while one at 12000 gets 12001.
	 */
	public void initializeDBMaxIds( int currMaxId_deitem, int currMaxId_degroup )
	{
		m_DBItemLastId.set( Math.max( currMaxId_deitem, DBItemIdStart ) );
		m_DBGroupLastId.set( Math.max( currMaxId_degroup, DBGroupIdStart ) );
	}

	/**
	 * Always assigns a new id, even to an item that already has one; the group structure is told
	 * the old id so it can update its lookups.
	 */
	public void setIdToItem( @Nullable RvDEItem item, boolean bStoreInDB )
	{
		if ( item == null)
		{
			return;
		}
		// Ids are read as long but narrowed to int here and in every setMaxId call below.
		int previousId = (int)item.id();
		if (bStoreInDB)
		{
			item.setIdForced_DUM( m_DBItemLastId.addAndGet( DBItemIdIncrement ) );
		}
		else
		{
			item.setIdForced_DUM( m_transientItemLastId.addAndGet( transientItemIdIncrement ) );
		}
		m_groupStructure.onIdChanged( item, previousId );
	}

	/**
	 * Same as setIdToItem but with the group counters.
	 */
	private void setIdToGroup( RvDEItemGroup group, boolean bStoreInDB )
	{
		if ( group == null)
		{
			return;
		}
		int previousId = (int)group.id();
		if (bStoreInDB)
		{
			group.setIdForced_DUM( m_DBGroupLastId.addAndGet( DBGroupIdIncrement ) );
		}
		else
		{
			group.setIdForced_DUM( m_transientGroupLastId.addAndGet( transientGroupIdIncrement ) );
		}
		m_groupStructure.onIdChanged( group, previousId );
	}


	/**
	 * Order matters: the default group must be known before the group structure is loaded, and the
	 * stored-id counters are set from the load result before any new element gets an id.
	 */
	public void load( List<RvConfigurationManager> groupNodes, List<RvDEItem> itemLst, String groupRootName, RvSystemDef.SystemGroup[] systemGroups, int activeGroupId )
	{
		Rvlog.logger.info( "[LOAD DE] Start DE load" );
		RvDEItemGroup root_group_MY_OBJECTS = null;

		if ( groupNodes != null )
		{
			// Stops at the first group marked default and renames it to the caller's root name
			// without firing events.
			for (RvConfigurationManager grpinfo : groupNodes )
			{
				RvDEItemGroup group = (RvDEItemGroup)grpinfo.getConfigurationItem( "GROUP" );
				if ( group == null )
				{
					Rvlog.logger.fatal( "null group while looping through groupnodes !" );
				}
				else
				{
					if ( group.isDefaultGroup() )
					{
						Rvlog.logger.info( "[LOAD DE] found default group " + group.name() );
						group.setName( groupRootName, false );
						root_group_MY_OBJECTS = group;
						break;
					}
				}
			}
			Rvlog.logger.info( "[LOAD DE] looped on {} groupNodes in search of default group", groupNodes.size() );
		}
		// With no default group found and a database manager present, one is created in the
		// database and added to the node list, so the structure load below sees it like any other
		// stored group.
		if ( root_group_MY_OBJECTS == null && databaseManager() != null )
		{
			Rvlog.logger.info( "[LOAD DE] no default group found, creating one.." );
			RvConfigurationManager record = databaseManager().createDefaultGroup( DBName(), m_id, true );
			RvDEItemGroup group = RvDEItemGroup.fromRecord( record );
			group.setName( groupRootName, false );
			root_group_MY_OBJECTS = group;
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem( "GROUP", root_group_MY_OBJECTS );
			mgr.setConfigurationItem( "FATHERID", (int)record.getConfigurationItem( "IDFATHER" ) );
			groupNodes.add( mgr );
		}
		set_itemGroupDefault( root_group_MY_OBJECTS );

		// The result record carries the highest item and group ids found and the list of every
		// node built.
		RvConfigurationManager resultMgr = m_groupStructure.load( groupNodes, itemLst, root_group_MY_OBJECTS, systemGroups, activeGroupId );
		int currMaxId_deitem = (int)resultMgr.getConfigurationItem( "currMaxId_deitem" );
		int currMaxId_degroup = (int)resultMgr.getConfigurationItem( "currMaxId_degroup" );
		@SuppressWarnings("unchecked")
		List<RvGroupStructureNode> allTheGsNodes = (ArrayList<RvGroupStructureNode>)resultMgr.getConfigurationItem( "allTheGsNodes" );

		initializeDBMaxIds( currMaxId_deitem, currMaxId_degroup );
		Rvlog.logger.info( "[LOAD DE] set max item id to at {} and max group id at {} ", currMaxId_deitem, currMaxId_degroup );

		RvGroupStructureNode rootNode_OBJECTS = null;

		if ( allTheGsNodes != null )
		{
			// Each group computes its derived fields; when several groups are marked default, the
			// last one in the list becomes the root node used below.
			for ( RvGroupStructureNode groupNode : allTheGsNodes )
			{
				RvDEItemGroup group = groupNode.getItemGroup();
				if ( group != null )
				{
					group.calculateInnerFields();
					if(group != null && group.isDefaultGroup())
					{
						rootNode_OBJECTS = groupNode;
					}
				}
				else
				{
					Rvlog.logger.error( "null group while looping through group nodes !" );
				}
			}
			Rvlog.logger.info( "[LOAD DE] looped on all {} GSNodes ", allTheGsNodes.size() );
		}

		if ( rootNode_OBJECTS == null )
		{
			Rvlog.logger.error(
				"Project {} : Can't retrieve the rootNode_OBJECTS for the groupStructure while loading current 'DE' !",
				m_relatedProject.getName() != null ? m_relatedProject.getDisplayName() : ""
			);
		}
		else
		{
			// An active group id of 0 means the root default group; any other id is looked up in
			// the loaded tree and may resolve to null.
			RvDEItemGroup activeGroup = activeGroupId == 0 ? rootNode_OBJECTS.getItemGroup() : m_groupStructure.getItemGroupById( activeGroupId );
			setItemGroupActive( activeGroup, false );
		}

		Rvlog.logger.info( "[LOAD DE] load DE done." );
	}
	
	/**
	 * Shortcut that keeps the item's own status flag and always stores the item in the database,
	 * with no attached files to copy.
	 */
	public void processAddItem( RvDEItem item, RvGroupStructureNode gsNode )
	{
		processAddItem( item, gsNode, item.getStatusFlag(), true, -1, null );	
	}

	public void processAddItem( RvDEItem item, RvGroupStructureNode gsNode, @Nullable RvElementStatusFlag statusFlag, boolean bStoreInDB )
	{
		processAddItem( item, gsNode, statusFlag, bStoreInDB, -1, null, null);
	}

	public void processAddItem( RvDEItem item, RvGroupStructureNode gsNode, @Nullable RvElementStatusFlag statusFlag, boolean bStoreInDB, int idAsSpecifiedInFile, File srcAttachedFilesDirectory )
	{
		processAddItem( item, gsNode, statusFlag, bStoreInDB, idAsSpecifiedInFile, srcAttachedFilesDirectory, null );
	}

	/**
	 * Items with no node, or whose node has no group, are ignored without a message.
	 */
	public void processAddItem( RvDEItem item, RvGroupStructureNode gsNode, @Nullable RvElementStatusFlag statusFlag, boolean bStoreInDB, int idAsSpecifiedInFile, File srcAttachedFilesDirectory,  @Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap )
	{
		if ( item == null || gsNode == null )
		{
			return;
		}
		RvDEItemGroup group = gsNode.getItemGroup();
		if ( group == null )
		{
			return;
		}
		RvAppState appState = RvAppState.getCurrent();
		item.setProject( appState, getRelatedProject());

		if ( item.dateCreation() == null )
		{
			item.setDateCreation( new Date() );
		}

        if ( appState != null && RvUtil.isNullOrEmpty( item.userName() ) )
        {
            item.setCreatorName( appState.userName() );
        }

        // Runs before the new id is set, so an attached file name that is still empty is filled
        // from the id the item had on arrival.
        item.setAttachedFileNameWithCurrentIdIfNotSet();
        setIdToItem( item, bStoreInDB );
        item.setStatusFlag_DUM( statusFlag );
        // The item joins the in-memory tree before any database work, so a database failure below
        // is only logged and the item stays in the model.
        m_groupStructure.processAddItemAsIs_inDEItemGroup_DUM( item, group );
        if ( bStoreInDB )
        {
        	// Attached data is copied only for stored items, and only when a source folder was
        	// given.
        	copyAttachedDataToDE( srcAttachedFilesDirectory, attachedDataMap, idAsSpecifiedInFile, item, bStoreInDB );
        	item.prepareHeavySpecificDataModifiedEvent();
        	if ( databaseManager() != null )
        	{
        		try
        		{
        			// Each database step has its own try block, so a failed insert still lets the
        			// max-id update run.
        			databaseManager().addDEItemInDataBase( item, false );
        		}
        		catch ( Exception e )
        		{
        			Rvlog.logger.error( String.format( "[DE] Error while adding item \"%s\" to DE.", item.getName() ) );
        			Rvlog.logger.error( Rvlog.toString( e ) );
        		}

        		try
        		{
	        		databaseManager().setMaxIdDEItem( (int)item.id() );
        		}
        		catch ( Exception e)
        		{
        			Rvlog.logger.error( String.format( "[DE] Error while adding item (setMaxID) \"%s\" to DE.", item.getName() ) );
        			Rvlog.logger.error( Rvlog.toString( e ) );
        		}
        	}
        }
	}

	/**
	 * Copies the files that belong to one item from a source folder or zip into the element-set
	 * folder, renaming them after the item's current id.
	 */
	protected void copyAttachedDataToDE( @Nullable File srcAttachedFilesRootDirectory, @Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMapIfProvided, int idAsSpecifiedInFile, @NotNull RvDEItem item, boolean bStoreInDB )
	{
		if ( srcAttachedFilesRootDirectory == null)
		{
			return;
		}

		// The item's files are found under its attached file name, or under the id it had in the
		// file when that name is empty.
		String attachedFolderNameInZip = !RvUtil.isNullOrEmpty( item.attachedFileName() ) ? item.attachedFileName() : String.valueOf( idAsSpecifiedInFile );
		ZipFile zipFile = RvUtilFile.openZipFile( srcAttachedFilesRootDirectory );
		// When the source is not a zip, openZipFile returns null and the source is treated as a
		// plain folder.
		if ( zipFile == null )
		{
			// Matches entries whose base name, trimmed, equals the folder name; for name 42 both
			// 42.jpg and a folder named 42 match.
			File[] filesForItem = srcAttachedFilesRootDirectory.listFiles(new FilenameFilter() {

	            @Override
	            public boolean accept( File dir, String name )
	            {
	            	String prefixDerivedFromName = RvUtilFile.getBaseName( name ).trim();
	                return prefixDerivedFromName.equals( attachedFolderNameInZip );
	            }
	        });

		    if (filesForItem == null)
		    {
		    	return;
		    }

		    for ( File file :filesForItem )
		    {
		    	// Every occurrence of the old name in the file name is replaced by the new id, so
		    	// 42.jpg becomes 10005.jpg for item 10005.
		    	String newAttachedFilename = file.getName().replace( attachedFolderNameInZip, String.valueOf( (int)item.id() ) );
		    	// Set once per matching file, so with several matches the item keeps the name of
		    	// the last one copied.
		    	item.setAttachedFileName( newAttachedFilename, bStoreInDB );

				File dest = new File( DEDirectory(), item.attachedFileName() );
				if ( file.isDirectory() )
				{
					RvUtilFile.copyFolder( file, dest );
				}
				else
				{
					managedFile( item, bStoreInDB, file, dest );
				}
		    }
		    return;
		}

    	// Zip content goes into a folder named after the item id, for example 10005 under the
    	// element-set folder.
    	String newAttachedFilename = String.valueOf( (int)item.id() );
		Path destDir = Paths.get( DEDirectory(),  newAttachedFilename );
		Path destDirNormalized = destDir.toAbsolutePath().normalize();

		// A caller may pass a map it already built from the same zip, which avoids reading the zip
		// entries again for each item.
		Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap = attachedDataMapIfProvided != null ? attachedDataMapIfProvided : RvLoaderBinaryRV3D.getAttachedDataMap( srcAttachedFilesRootDirectory );
		if ( attachedDataMap != null )
		{
			boolean bSomeAttachedDataCopied = false;
			List<RvLoaderBinaryRV3D.ZipEntryData> attachedDataThisItem =  attachedDataMap.get( attachedFolderNameInZip );
    	    if ( !RvUtil.isNullOrEmpty( attachedDataThisItem ) )
    	    {
    	        for ( RvLoaderBinaryRV3D.ZipEntryData entryData : attachedDataThisItem )
    	        {
    	            ZipEntry entry = entryData.entry();
    	            Path entrySubPathInZip = entryData.entrySubPathInZip();
    	            Path entryDest = destDir.resolve( entrySubPathInZip ).normalize();
    	            // Entries that would resolve outside the destination folder once normalized,
    	            // for instance through ".." parts, are logged and not written.
    	            if ( !entryDest.toAbsolutePath().normalize().startsWith( destDirNormalized ) )
    	            {
    	            	Rvlog.logger.error( "Attached data entry {} is outside of {}, skipped", entrySubPathInZip, destDir );
    	            	continue;
    	            }

					try
					{
						if ( !Files.exists( destDir ) )
						{
						    Files.createDirectories( destDir );
						}

						if ( entry.isDirectory() )
						{
						    Files.createDirectories( entryDest );
						}
						else
						{
						    if ( entryDest.getParent() != null )
						    {
						        if ( !Files.exists( entryDest.getParent() ) )
						        {
						        	Files.createDirectories( entryDest.getParent() );
						        }
						    }
						    // Existing files at the destination are overwritten.
						    Files.copy( zipFile.getInputStream( entry ), entryDest, StandardCopyOption.REPLACE_EXISTING );
						}
	    	            bSomeAttachedDataCopied = true;
					}
					catch (IOException e)
					{
						Rvlog.logger.error("error in copyAttachedDataToDE");
						Rvlog.logger.error(Rvlog.toString( e ));
					}
    	        }
            }

    	    // The attached file name is switched to the id folder only if at least one entry was
    	    // written, so a failed copy keeps the old name.
    	    if ( bSomeAttachedDataCopied )
    	    {
            	item.setAttachedFileName( newAttachedFilename, bStoreInDB );
    	    }
		}

		// Reached only on the zip path, since the folder path returns early.
		try
		{
			zipFile.close();
		}
		catch (IOException e)
		{
			Rvlog.logger.error("error in copyAttachedDataToDE");
			Rvlog.logger.error(Rvlog.toString( e ));
		}
	}


	/**
	 * A null flag leaves that column untouched; TRUE writes 1 and FALSE writes 0.
	 */
	public void updateItemsInDatabaseNow( Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, @NotNull List<RvDEItem> vItemsToUpdate )
	{
		if ( m_DBManager == null )
		{
			return;
		}
		List<RvDEItem> vItemsToUpdateReally = new ArrayList<>();
		// Transient items have no database row, so they are left out; if none remain, no task is
		// started.
		for ( RvDEItem item : vItemsToUpdate )
		{
			if ( isTransient( item ) == false )
			{
				vItemsToUpdateReally.add( item );
			}
		}
		if ( RvUtil.isNullOrEmpty( vItemsToUpdateReally ) )
		{
			return;
		}
		// The partial update runs in a background task, so this method returns before the database
		// is written.
		RvTask task = new RvTask( null )
		{
			@Override
			public Integer doInBackground()
			{
				super.doInBackground();
				RvConfigurationManager mgr = new RvConfigurationManager();
				if ( drawnin360 != null )
				{
					mgr.setConfigurationItem( "DISPLAYEDINPOVVIEW", Boolean.TRUE.equals( drawnin360 ) ? 1 : 0 );
				}
				if ( drawn2D != null )
				{
					mgr.setConfigurationItem( "DISPLAYEDINTOPVIEW", Boolean.TRUE.equals( drawn2D ) ? 1 : 0  );
				}
				if ( drawn3D != null )
				{
					mgr.setConfigurationItem( "DISPLAYEDIN3D", Boolean.TRUE.equals( drawn3D ) ? 1 : 0  );
				}

				m_DBManager.updatePartialDEItems( vItemsToUpdateReally, mgr );

				Rvlog.logger.debug( "Done updating in DB => nb items updated = " + vItemsToUpdateReally.size() );
				return null;
			}
		};
		task.execute();
	}

	/**
	 * On a successful copy the item's hyperlink is set to the destination; on failure only an
	 * error is logged.
	 */
	private void managedFile( RvDEItem item, boolean bStoreInDB, File file, File destDirectory )
	{
		Path from = Paths.get( file.getAbsolutePath() );
		Path to = destDirectory.toPath();
		// RvUtilFile.copyFile takes the destination first and the source second.
		if (RvUtilFile.copyFile( to, from ))
		{
			item.setHyperlink( RvUtilFrom.toHyperPath( to ), bStoreInDB );
		}
		else
		{
			Rvlog.logger.error( "Unable to copy file {} to {}", from, to );
		}
	}

	/**
	 * Walks a slash-separated path from the given node, reusing the first child with a matching
	 * name at each level and creating missing ones; "a/b" under root yields node b inside a.
	 */
	public RvGroupStructureNode ensurePathExists( RvGroupStructureNode rootNode, String path )
	{
		if ( RvUtil.isNullOrEmpty( path ) )
		{
			return null;
		}
		String pathSeparator = "/";
		String[] pathLevels = null;
		if ( !path.contains( pathSeparator ) )
		{
			pathLevels = new String[1];
			pathLevels[0] = path;
		}
		else
		{
			pathLevels = path.split( pathSeparator );
		}

		RvGroupStructureNode currNode = rootNode;
		for ( int i = 0; i < pathLevels.length; i++ )
		{
			String childName = pathLevels[i];
			RvGroupStructureNode child = currNode.getFirstChildByName( childName, null );
			if ( child == null )
			{
				// Groups created here go through processAddGroup and are always stored in the
				// database.
				child = createGroup( childName, currNode );
			}
			currNode = child;
		}
		return currNode;
	}

	/**
	 * The group gets a new id before it is added to the tree; a group marked default also becomes
	 * this element set's default group.
	 */
	public RvGroupStructureNode processAddGroup( RvDEItemGroup thisGroup, RvGroupStructureNode fatherGroupNode, boolean bStoreInDB )
	{
		if (thisGroup == null)
		{
			return null;
		}
		setIdToGroup( thisGroup, bStoreInDB );
		if ( thisGroup.isDefaultGroup() )
		{
			set_itemGroupDefault( thisGroup );
		}

		RvGroupStructureNode gsNode = m_groupStructure.processAddGroup( thisGroup, fatherGroupNode );
	 	// As for items, each database step is wrapped on its own, so a failed insert is logged and
	 	// the group stays in the tree.
	 	if ( bStoreInDB && this.databaseManager() != null )
        {
    		try
    		{
    			this.databaseManager().addGroupInDataBase( thisGroup, false );
    		}
    		catch ( Exception e )
    		{
    			Rvlog.logger.error( String.format( "[DE] Error while adding group \"%s\" to DE.", thisGroup.name() ) );
    			Rvlog.logger.error( Rvlog.toString( e ) );
    		}
    		try
    		{
    			this.databaseManager().setMaxIdDEItemGroup( (int)thisGroup.id() );
    		}
    		catch ( Exception e )
    		{
    			Rvlog.logger.error( String.format( "[DE] Error while adding group (setMaxID) \"%s\" to DE.", thisGroup.name() ) );
    			Rvlog.logger.error( Rvlog.toString( e ) );
    		}
        }
	 	return gsNode;
	}



	public void updateGroupInDatabase( RvDEItemGroup thisGroup )
	{
		if ( thisGroup == null)
		{
			return;
		}
		try
		{
			// Unlike the add paths, this call does not first check that a database manager exists.
			this.databaseManager().updateGroup( thisGroup );
		}
		catch ( Exception e )
		{
			Rvlog.logger.error( String.format( "[DE] Error while updating group \"%s\".", thisGroup.name() ) );
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
	}

	/**
	 * Finds a system group by name when its id is 0, otherwise by system id; it is never created
	 * here.
	 */
	public RvDEItemGroup getExistingItemGroup( @NotNull RvSystemDef.SystemGroup systemGroup )
	{
		RvGroupStructureNode gsnode = getGroupStructure( systemGroup.groupName(), systemGroup.id() );
		return gsnode == null ? null : gsnode.getItemGroup();
	}

	public RvDEItemGroup getSystemGroup_createIfNeeded( @NotNull RvSystemDef.SystemGroup systemGroup )
	{
		return getGroup_createIfNeeded( systemGroup.groupName(), systemGroup.id(), 0, systemGroup.capabilities() );
	}

	/**
	 * Capabilities are applied both to a new group and to an existing one found by name or system
	 * id.
	 */
	public RvDEItemGroup getGroup_createIfNeeded( String groupName,
			int systemGroupId,
			long fatherId,
			RvConfigurationManager capabilities )
	{
		RvGroupStructureNode gsnode = getGroupStructure( groupName, systemGroupId );
		if ( gsnode == null )
		{
			gsnode = createSystemGroup( groupName, systemGroupId, fatherId );
			if ( gsnode == null )
			{
				return null;
			}
		}
		RvDEItemGroup group = gsnode.getItemGroup();
		group.setMyCapability( capabilities, true );
		return group;
	}

	/**
	 * Returns null, with an error logged, when the structure gives back no node or a node without
	 * a group.
	 */
	@Nullable
	protected RvGroupStructureNode createSystemGroup( String groupName, int systemGroupId, long fatherId )
	{
		RvGroupStructureNode gsnode =  m_groupStructure.createGroupStructureNode( groupName, systemGroupId, fatherId, null );
		if ( gsnode == null || gsnode.getItemGroup() == null )
		{
			Rvlog.logger.error( "createAndAdjustGroupIfNeeded : failed creating group" );
			return null;
		}
		return gsnode;
	}

	/**
	 * A system id of 0 means an ordinary group, found by name; any other value is looked up by
	 * system id.
	 */
	private RvGroupStructureNode getGroupStructure( String groupName, int systemGroupId )
	{
		if ( systemGroupId == 0 )
		{
			return m_groupStructure.getFirstGroupNodeByName( groupName, false );
		}
		return m_groupStructure.getFirstGroupNodeBySystemId( systemGroupId );
	}

	/**
	 * Wraps the single item in a list so it follows the same path as a bulk delete.
	 */
	public List<RvDEItem> deleteItem( RvDEItem item, boolean bForceDeletion )
	{
        List<RvDEItem> list = new ArrayList<>(1);
        list.add( item );
        return deleteItems( list, bForceDeletion );
	}

	/**
	 * Returns null for null or empty input, otherwise the items actually deleted, which may be
	 * fewer than those passed in.
	 */
	public List<RvDEItem> deleteItems( List<RvDEItem> allItems, boolean bForceDeletion )
	{
		if ( RvUtil.isNullOrEmpty( allItems) )
		{
			return null;
		}

		RvGroupStructure concernedGroupStructure = getGroupStructure();

		List<RvDEItem> itemsToDelete = new ArrayList<>();
		List<RvGroupStructureNode> relatedGroupNodes = new ArrayList<>();

		if ( allItems != null )
		{
			for ( RvDEItem item : allItems )
			{
				// Without force, an item is deleted only if it allows operation 4; others are
				// skipped silently.
				if (bForceDeletion || item.allowsOperation( (byte)4 ) )
				{
					itemsToDelete.add( item );
					// Each group touched is kept once, so its modified date is set once here and a
					// single group event can cover all of them at the end.
					RvGroupStructureNode gsnode = concernedGroupStructure.getGroupNodeById( item.getItemGroupId() );
					if ( gsnode != null && !relatedGroupNodes.contains( gsnode ) )
					{
						relatedGroupNodes.add( gsnode );
					}
				}
			}
		}

		for ( RvGroupStructureNode gsnode : relatedGroupNodes )
		{
			RvDEItemGroup g = gsnode.getItemGroup();
			if ( g != null )
			{
				g.setDateModified( new Date(), true );
			}
		}

		// Items are taken out of their groups before any events fire, so listeners already see the
		// groups without them.
		for ( RvDEItem item : itemsToDelete )
		{
			RvDEItemGroup grp = item.getGroup();
			if (grp != null)
			{
				item.getItemGroupId();
				grp.removeItem_DUM( item );
				grp.setDateModified( new Date(), true );
			}
		}
		recalculateInnerFields();


		boolean bResetHardModelOctree = itemsToDelete.size() > nbMaxItemsAllowedForChirurgicalUpdate;

		for ( RvDEItem item : itemsToDelete )
		{
			try
			{
				item.fireEvent( RvDEItemEvent.Type.ITEM_DELETED, false );
			}
			catch (Exception e)
			{
				Rvlog.logger.error("error in deleteItems");
				Rvlog.logger.error(Rvlog.toString( e ));
			}

			// The flag passed is false when the octree will be reset in bulk below, so each item
			// does not update it on its own.
			item.clear( !bResetHardModelOctree );

			RvPhotoPanel photoPanel = RvAppState.getCurrent().getPhotoPanel();
			if ( photoPanel != null )
			{
				photoPanel.itemDeleted_PORKASS( item );
			}

			// Removes the first clipping container that refers to this exact item object.
			RvClippingManager manClippingDefault = RvOctreeContext.getDefaultClippingMan();
			if ( manClippingDefault != null )
			{
				List<RegionContainer> contList = manClippingDefault.getContList();
				if ( contList != null )
				{
					RegionContainer contToRemove = null;
					for ( RegionContainer cont : contList )
					{
						if ( cont.getItem() == item )
						{
							contToRemove = cont;
							break;
						}
					}
					if ( contToRemove != null )
					{
						manClippingDefault.remove( contToRemove );
					}
				}
			}
		}

		if ( bResetHardModelOctree )
		{
			concernedGroupStructure.resetHardModelOctree();
		}
		// One GROUP_MODIFIED event is fired on the closest common ancestor of all touched groups
		// instead of one per group.
		if ( !RvUtil.isNullOrEmpty( relatedGroupNodes ) )
		{
			RvGroupStructureNode commonAncestor = concernedGroupStructure.getCommonAncestor( relatedGroupNodes );
			m_groupStructure.fireEvent( RvDEItemEvent.Type.GROUP_MODIFIED, commonAncestor, false );
		}
		return itemsToDelete;
	}




	/**
	 * Synchronized on this instance, so two callers cannot recompute the derived fields at the
	 * same time.
	 */
	public synchronized void recalculateInnerFields()
	{
		m_groupStructure.recalculateInnerFields();
	}

	public List<RvDEItem> getItemsOfType( int classId )
	{
		return m_groupStructure.getItemsOfType( classId );
	}

	public RvDEItem getItem( int id )
	{
		return m_groupStructure.getItem( id );
	}

	/**
	 * Returns null before a default group exists; otherwise a header followed by the default
	 * group's own text dump from depth 0.
	 */
	public String parseStructure()
	{
		if ( getDefaultGroup() == null )
		{
			return null;
		}
		String str = "STRUCTURE DU DE : \n";
		str += getDefaultGroup().parseStructure( null, 0 );
		return str;
	}

	/**
	 * Each group is deleted with force and no event; one combined GROUPS_REMOVED event is fired at
	 * the end for all of them.
	 */
	public List<RvDEItemGroup> forceDeleteGroups( @NotNull List<RvDEItemGroup> groups )
	{
		List<RvDEItemGroup> groupsActuallyDeleted = new ArrayList<>();
		for ( RvDEItemGroup group : groups )
		{
			List<RvDEItemGroup> groupsDeleted = deleteGroup( group.getGroupStructureNode(), true, true, NullNotification.NULL , false );
			if (groupsDeleted != null)
			{
				groupsActuallyDeleted.addAll( groupsDeleted );
			}
		}
	    fireEventGroupModified( new ArrayList<RvDEItem>(), groupsActuallyDeleted );
		return groupsActuallyDeleted;
	}

	/**
	 * Same as the longer overload with the event fired.
	 */
	public List<RvDEItemGroup> deleteGroup( @NotNull RvGroupStructureNode groupNode, boolean bForceDeletion, boolean bDeleteMeIfPossible, @NotNull IRvNotifProgress notif )
	{
		return deleteGroup( groupNode, bForceDeletion, bDeleteMeIfPossible, notif, true );
	}

	public List<RvDEItemGroup> deleteGroup( @NotNull RvGroupStructureNode groupNode,
			boolean bForceDeletion,
			boolean bDeleteMeIfPossible,
			@NotNull IRvNotifProgress notif,
			boolean bFireEvent )
	{
		// Steps run in a fixed order: lists of what to delete are built before anything is
		// removed, the selection is cleared, the model is changed, then the database, the octree
		// and listeners follow.
		long timeStamp = System.currentTimeMillis();

		RvDEItemGroup thisGroup = groupNode.getItemGroup();
		if ( thisGroup == null )
		{
			return new ArrayList<>();
		}

		boolean bAlsoForceSystemGroupDeletion = bForceDeletion;
		// Rights on the content are reset first, and forcing grants capability 7 to the group, so
		// the collection steps below see the final rights.
		setOperationDeleteChild( thisGroup, bForceDeletion );

		boolean bDeleteMe = shouldDeleteThisGroup( thisGroup, bForceDeletion, bDeleteMeIfPossible );
		// The father is read now because deleteParentGroup may detach this group from it.
		RvDEItemGroup fatherGrp = thisGroup.getParent();
		switchActiveGroupIfNeeded( thisGroup, bDeleteMe );
		// Both lists come from the intact tree; once the children are removed they could no longer
		// be walked.
		List<RvDEItem> itemsToDelete = getItemsToDelete( thisGroup, bForceDeletion );
		List<RvDEItemGroup> groupsToDelete = getGroupsToDelete( thisGroup, bForceDeletion );

		// Elements to be deleted are taken out of the current selection before they disappear from
		// the model.
		RvSelectionManager.getCurrent().ensureElementsUnselected( itemsToDelete, groupsToDelete, false );

		notif.setPercent( 0f );
		Rvlog.logger.debug( "preparation: {} ms", System.currentTimeMillis() - timeStamp );
		timeStamp = System.currentTimeMillis();

		// The father's modified date records the change when there is one; a top-level group marks
		// itself.
		if ( fatherGrp != null )
		{
			fatherGrp.setDateModified( new Date(), true );
		}
		else
		{
			thisGroup.setDateModified( new Date(), true );
		}
		Rvlog.logger.debug( "setDateLastModified: {} ms", System.currentTimeMillis() - timeStamp );
		timeStamp = System.currentTimeMillis();

		// Children are removed from the group model and from the tree node alike, so the two stay
		// consistent.
		thisGroup.removeAllChildren( bForceDeletion, bAlsoForceSystemGroupDeletion );
		groupNode.removeAll( bForceDeletion, bAlsoForceSystemGroupDeletion );
		deleteParentGroup( thisGroup, bForceDeletion, bDeleteMeIfPossible, groupsToDelete );

		Rvlog.logger.debug( "suppression des items dans le DE: {} ms", System.currentTimeMillis() - timeStamp );
		timeStamp = System.currentTimeMillis();

		// Database deletion runs in a background task and may finish after this method returns.
		deleteInDataBase( itemsToDelete, groupsToDelete );

		boolean bResetModelOctree = ( itemsToDelete.size() ) > nbMaxItemsAllowedForChirurgicalUpdate;

		for ( RvDEItem item : itemsToDelete )
		{
			item.clear( !bResetModelOctree );
			RvPhotoPanel photoPanel = RvAppState.getCurrent().getPhotoPanel();
			if ( photoPanel != null )
			{
				photoPanel.itemDeleted_PORKASS( item );
			}
		}
		if ( bResetModelOctree )
		{
			m_groupStructure.resetHardModelOctree();
		}
		Rvlog.logger.debug( "Vidage des items et update du modelOctree: {} ms", System.currentTimeMillis() - timeStamp );

		// Transient data for the deleted groups is dropped from the project; this needs a related
		// project.
		if ( !RvUtil.isNullOrEmpty( groupsToDelete ) )
		{
			m_relatedProject.removeAllTransientData( groupsToDelete );
		}

		if ( bFireEvent )
		{
		    fireEventGroupModified( itemsToDelete, groupsToDelete );
		}

        // The two messages report the counts of deleted items and groups to the progress receiver.
        notif.addInfo( RvTranslation.getString( "MySurveyAppState.ttc.deletedItems", itemsToDelete.size() ) );
        notif.addInfo( RvTranslation.getString( "MySurveyAppState.ttc.deletedGroups", groupsToDelete.size() ) );

        return groupsToDelete;

	}

    /**
     * GROUPS_REMOVED is fired with database updates turned off, since deleteInDataBase already
     * handles the database; with both lists empty no event is sent.
     */
    protected void fireEventGroupModified( List<RvDEItem> itemsToDelete, List<RvDEItemGroup> groupsToDelete )
    {
        boolean bHasGroups = !RvUtil.isNullOrEmpty( groupsToDelete );
        boolean bHasItems = !RvUtil.isNullOrEmpty( itemsToDelete );
        if ( bHasGroups || bHasItems )
        {
            RvGroupStructureEvent e = new RvGroupStructureEvent( RvDEItemEvent.Type.GROUPS_REMOVED, false )
                .setConcernedGroups( groupsToDelete )
                .setConcernedItems( itemsToDelete )
                .setUpdateDB( false );
            m_groupStructure.fireEvent( e );
        }
    }

    protected void deleteInDataBase( List<RvDEItem> itemsToDelete, List<RvDEItemGroup> groupsToDelete )
    {
		if ( databaseManager() != null )
		{
			// Groups are deleted before items, and items also get the element-set folder so their
			// attached files can be removed.
			RvTask t = new RvTask()
			{
				@Override
				public Integer doInBackground()
				{
					databaseManager().deleteGroups_DUM( groupsToDelete );
					databaseManager().deleteDEItems_DUM( itemsToDelete, DEDirectory() );
					return super.doInBackground();
				}
			};
			t.execute();
		}
    }

    /**
     * The group itself is removed only when asked to; a forced delete never removes the default
     * group, and otherwise the group needs operation 3, no sub-groups, no items and a parent.
     */
    protected void deleteParentGroup( RvDEItemGroup thisGroup, boolean bForceDeletion, boolean bDeleteMeIfPossible, List<RvDEItemGroup> groupsToDelete )
    {
        RvGroupStructureNode groupNode = thisGroup.getGroupStructureNode();
		RvDEItemGroup fatherGrp = thisGroup.getParent();

		boolean bRemoveThisGroup = false;
		if ( bDeleteMeIfPossible )
		{
			if ( bForceDeletion )
			{
				if ( !thisGroup.isDefaultGroup() )
				{
					bRemoveThisGroup = true;
				}
			}
			else if ( thisGroup.allowsOperation( 3 ) && !thisGroup.hasChildren() && !thisGroup.hasRelatedItems() && (fatherGrp != null)  )
			{
				bRemoveThisGroup = true;
			}
		}
		// The contains check stops a group already listed from being removed or added twice.
		if ( bRemoveThisGroup && !groupsToDelete.contains( thisGroup ) )
		{
			if ( fatherGrp != null )
			{
				fatherGrp.removeChild( thisGroup );
	        }
			// The node is detached from its parent node as well as from the father group, so the
			// tree and the group model stay consistent.
			RvGroupStructureNode parent = groupNode.parent();
	        parent.removeChild( groupNode );
	        groupsToDelete.add( thisGroup );
		}

		recalculateInnerFields();
    }

	/**
	 * Walks the children recursively and keeps each group that allows operation 3, or all of them
	 * when forced.
	 */
	protected List<RvDEItemGroup> getGroupsToDelete( RvDEItemGroup thisGroup, boolean bForceDeletion )
	{
        List<RvDEItemGroup> groupsToDelete = new ArrayList<>();
        thisGroup.forAllChildrenRecursive( grp -> {
            if ( bForceDeletion || grp.allowsOperation( 3 ) )
            {
                groupsToDelete.add( grp );
            }
        });
		return groupsToDelete;
	}

	/**
	 * Same walk over items; an item needs operation 4 unless forced.
	 */
	protected List<RvDEItem> getItemsToDelete( RvDEItemGroup thisGroup, boolean bForceDeletion )
	{
        List<RvDEItem> itemsToDelete = new ArrayList<>();
        thisGroup.forAllItemsRecursive( item -> {
            if ( bForceDeletion || item.allowsOperation( (byte)4 ) )
            {
                itemsToDelete.add( item );
            }
        });
		return itemsToDelete;
	}

	/**
	 * The default group becomes active, with no event, when the group being deleted is itself
	 * active and marked for deletion, or when its node reports an active child node.
	 */
	protected void switchActiveGroupIfNeeded( RvDEItemGroup thisGroup, boolean bDeleteMe )
	{
		RvGroupStructureNode groupNode = thisGroup.getGroupStructureNode();
		RvDEItemGroup activeGroup = getActiveGroup( false );
		RvDEItemGroup defaultGroupGrp = getDefaultGroup();
		RvGroupStructureNode defaultGroupNode = defaultGroupGrp.getGroupStructureNode();
		boolean bMustChangeActiveGroup = false;
		if ( thisGroup == activeGroup && bDeleteMe )
		{
			bMustChangeActiveGroup = true;
		}
		else
		{
			RvGroupStructureNode activeGrpNodeChild = groupNode.getActiveGroupChildNode();
			if ( activeGrpNodeChild != null )
			{
				bMustChangeActiveGroup = true;
			}
		}
		if ( bMustChangeActiveGroup )
		{
			setItemGroupActive( defaultGroupNode.getItemGroup(), false );
		}
	}

	/**
	 * Used only to decide the active-group switch; without force the group must allow operation 3.
	 * deleteParentGroup makes its own decision.
	 */
	protected boolean shouldDeleteThisGroup( RvDEItemGroup thisGroup, boolean bForceDeletion, boolean bDeleteMeIfPossible )
	{
		boolean bDeleteMe = false;
		if ( bDeleteMeIfPossible )
		{
			if ( bForceDeletion )
			{
				bDeleteMe = true;
			}
			else
			{
				bDeleteMe = thisGroup.allowsOperation( 3 );
			}
		}
		return bDeleteMe;
	}

	/**
	 * Rights on all children and content are set to false, and with force the group itself gets
	 * capability 7.
	 */
	protected void setOperationDeleteChild( RvDEItemGroup thisGroup,
	        boolean bForceDeletion )
	{
	    thisGroup.allowsAllOperationsForAllChildrenAndContent( false );
		if ( bForceDeletion )
		{
			thisGroup.setMyCapability( 7, true, false );
		}
	}


	/**
	 * Copies a group by writing it to an in-memory rv3d buffer and reading that buffer back under
	 * the destination group, keeping the source's view flags and color.
	 */
	public static RvDEItemGroup copyGroup( @Nullable RvGroupStructureNode srcNode, @Nullable RvGroupStructureNode dest, boolean bWithItems, String copyGroupName, boolean bReadOnly, @Nullable IRvNotifProgress notif )
	{
		if ( srcNode == null || dest == null )
		{
			return null;
		}
		RvDEItemGroup srcGroup = srcNode.getItemGroup();
		RvDEItemGroup destGroup = dest.getItemGroup();
		if ( srcGroup == null || destGroup == null )
		{
			return null;
		}
		byte[] bytes = RvIoBinaryRV3D.getBufferBinaryRV3D( srcGroup, bWithItems, true, true );
		boolean bAllowTexture = true;
		Path srcAttachedFilePath = srcGroup.getAttachedDataFolder();
		File srcAttachedFileDir = srcAttachedFilePath != null ? srcAttachedFilePath.toFile() : null;

		RvIoBinaryRV3D.DrawParams drawParams = new RvIoBinaryRV3D.DrawParams();
		drawParams.inPOV = srcGroup.isDrawnOnPovView();
		drawParams.inTOP = srcGroup.isDrawnOnTopView();
		drawParams.in3D = srcGroup.isDrawnOn3DView();
		drawParams.fireEvents = false;
		// Attached data is read from the source folder only for transient source groups; stored
		// groups pass no map.
		Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap = isTransient( srcGroup ) ? RvLoaderBinaryRV3D.getAttachedDataMap( srcAttachedFileDir ) : null;
		return RvIoBinaryRV3D.addToDEBufferBinaryRV3D( bytes, destGroup, srcGroup.color(), bAllowTexture, srcAttachedFileDir, attachedDataMap, bReadOnly, drawParams, copyGroupName, notif );
	}



	/**
	 * Copies an item by writing it to bytes in the complete format of the current file version and
	 * reading them back as a new instance; attached data is not copied.
	 */
	public static RvDEItem copyItem( RvDEItem itemToCopy, String name )
	{
		if ( itemToCopy == null )
		{
			return null;
		}
		ByteArrayOutputStream baos = null;
		DataOutputStream dos	= null;
		baos = new ByteArrayOutputStream();
		dos	= new DataOutputStream( baos );
		String versionId = RvSystemDef.get_Version_File_MSB();
		String format = "complete";
		boolean copyAttachedData = false;
		Path attachedFilesDirectory = null;
		RvSiteStructure siteStructure = itemToCopy.getRelatedSiteStructure();
		
		WriteBinaryParameters params = new WriteBinaryParameters()
				.setDataOut( dos )
				.setVersionId( versionId )
				.setFormat( format )
				.setCopyAttachedData( copyAttachedData )
				.setOutputDirectory( attachedFilesDirectory )
				.setMapGroupIds( null );
		
		itemToCopy.writeBinary( params );

		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( baos.toByteArray() ) );
		try
		{
			RvProject project = RvProjectManager.getRelatedProject( siteStructure, RvProject.class);
			RvDEItem item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d( dis, project, versionId, format, itemToCopy.getTextureRootPath() );
			// A null name keeps the name that was read back; the copy also takes the source's
			// status flag.
			if ( name != null )
			{
				item.name( name, false );
			}
			item.setStatusFlag_DUM( itemToCopy.getStatusFlag() );
			item.setFullyCreated( true );
			// The copy is not yet in any group and keeps whatever id was read back; the overload
			// below adds it to a node.
			return item;
		}
		catch ( Exception e )
		{
			Rvlog.logger.error( "Error thrown during Copy Group : " + itemToCopy.getName() );
			Rvlog.logger.error( Rvlog.toString( e ) );
			return null;
		}
	}

	public static RvDEItem copyItem( @NotNull RvDEItem itemToCopy, @NotNull RvGroupStructureNode destGsNode, String name )
	{
		return copyItem( itemToCopy, destGsNode, name, true );
	}

	/**
	 * The copy goes through processAddItem of the destination project, so it gets a new stored id
	 * and is written to the database.
	 */
	public static RvDEItem copyItem( @NotNull RvDEItem itemToCopy, @NotNull RvGroupStructureNode destGsNode, String name, boolean bFireEvent )
	{
		RvDEItem item = copyItem( itemToCopy, name );
		try
		{
			RvProject project = destGsNode.getRelatedProject();
			project.getDE().processAddItem( item, destGsNode );
			if ( bFireEvent )
			{
				destGsNode.structure().fireEvent( RvDEItemEvent.Type.ITEM_ADDED, destGsNode, false, item );
			}
		}
		catch ( Exception e )
		{
			Rvlog.logger.error( "Error thrown during Copy Group : " + itemToCopy.getName() );
			Rvlog.logger.error( Rvlog.toString( e ) );
			return null;
		}
		return item;
	}


	/**
	 * Between projects the item is copied and the original stays where it is; within one project
	 * only the item's GROUP value is changed.
	 */
	public static void moveItem( @NotNull RvDEItem item, @NotNull RvGroupStructureNode destGsNode )
	{
		RvDEItemGroup destGroup = destGsNode.getItemGroup();
		if ( destGroup == null )
		{
			return;
		}
		if ( item.getRelatedProject() != destGsNode.getRelatedProject() )
		{
			copyItem( item, destGsNode, null, true );
		}
		else
		{
			item.setDateModified( new Date(), true );
			item.setValue( RvDEItem.ItemProperty.GROUP, destGroup.id(), true );
		}
		// The destination group's modified date is updated on either path.
		destGroup.setDateModified( new Date(), true );
	}

	/**
	 * The new group is placed directly under the structure root and stored only when bStoreInDB is
	 * true.
	 */
	public RvGroupStructureNode addNewTopGroup( String name, boolean bStoreInDB )
	{
		RvGroupStructureNode root = getGroupStructure().root();
		RvDEItemGroup groupDemo = createGroup( name );
		return processAddGroup( groupDemo, root, bStoreInDB );
	}

	public RvGroupStructureNode createGroup( String name, RvGroupStructureNode fatherGroupNode )
	{
		RvDEItemGroup group = createGroup( name );
		// With no father given, the new group goes under the active group, or the default group
		// when none is active.
		RvGroupStructureNode parentNode = fatherGroupNode != null ? fatherGroupNode : getActiveGroup( true ).getGroupStructureNode();
		return processAddGroup( group, parentNode, true );
	}

	/**
	 * Creation and modified dates share one timestamp; the group has no id yet and is in no tree
	 * until processAddGroup runs.
	 */
	public static RvDEItemGroup createGroup( String name )
	{
		Date dateCreation = new Date();
		RvDEItemGroup group = new RvDEItemGroup( RvAppState.getCurrent() );
		group.setName( name, false );
		group.setDateCreation( dateCreation );
		group.setDateModified( dateCreation, false );
		return group;
	}



}
