/*
 * Holds application-wide constants (format version strings and numbers, contact and help-desk
 * strings, configuration file names, default text encoding) behind static getters, and maps the
 * fixed system groups of the item trees to their capability sets. The nested SystemGroup enum ties
 * each group id to a translation key, and its capabilities() delegates to
 * getSystemGroupCapabilities, which builds a fresh configuration on every call. SystemGroup.get,
 * is and contains classify an RvDEItemGroup by the system group id it reports, and contains walks
 * the parent chain using get. The few mutable statics are shared process-wide with no
 * synchronisation.
 */
package util;

import app.deitem.RvDEItemGroup;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.VersionNumber;
import util.orga.RvConfigurationManager;

/**
 * Only static members; the protected constructor below blocks direct instantiation from outside
 * the package while still allowing subclasses.
 */
public class RvSystemDef {

	//-------------------------------------------------------------------
	@Deprecated
	protected static boolean s_bProcesskeyforApplication = true;
	
	//--------
	//---- version information

	//database
	private static final String m_Version_Database 									= "2.0";  
	//MSZ-Files
	private static final String m_Version_File_MSZ                  = "2.0";	
	//MSB-Files
	private static final int m_Version_File_MSB_major               = 1;
	private static final int m_Version_File_MSB_minor               = 3;
	/**
	 * Built once from the two int constants above and handed out as the same shared instance by
	 * getHighestAcceptedVersionNumber.
	 */
	private static final VersionNumber m_Version_File_MSB_versionNumber = new VersionNumber(m_Version_File_MSB_major, m_Version_File_MSB_minor);
	/**
	 * Kept as a separate literal rather than derived from the major and minor constants, so a
	 * change to those does not update this string.
	 */
	private static final String m_Version_File_MSB                  = "v1.3";
	//--------
	
	//--------
	//---- help desk informations
	public static final String s_URL_FreshdeskApi = "https://vendor.freshdesk.example";
	public static final String s_URL_Helpdesk = "https://helpdesk.vendor.example/";
	public static final String s_URL_HelpdeskTicket = "/support/tickets/new";
	public static final String s_URL_Licensing = "https://licenses.vendor.example/";
	
	public static final String s_MAIL_support = "support@vendor.example";
	public static final String s_MAIL_license = "licenses@vendor.example";
	public static final String s_MAIL_project = "MySurvey@vendor.example";
	
	public static final String s_PHONE_support = "+00(0) 000 000 000";

	
	/**
	 * Folder name constant, exposed directly as a public field instead of through a getter like
	 * the other names.
	 */
	public static final String m_AttachedFilesFolder = "ATTACHEDFILES";
	
	
	/**
	 * Public and non-final, so any code may flip it at runtime and every reader sees the same
	 * shared value.
	 */
	public static boolean usePDMS_STRUCT = false;

	@NotNull
	private static final String m_Version_File_TransientDataConfFile = "1.1";
	@NotNull
	private static final String TRANSIENT_DATA_CONF_FILE        = "transiantData.conf";
	@NotNull
	private static final String m_UserDefinedCoordinateSystem_ConfFileName = "userCoordinateSystems.xml";


	/**
	 * Public and non-final; reassigning it changes the encoding name seen by every later reader.
	 */
	public static String defaultFileEncoding = "UTF-8";

	//-------------------------------------------------------------------
	//-------------------------------------------------------------------
	
	@Deprecated
	public static void setProcessKeyForApplication( boolean val ) {
		// Writes the shared static flag; there is no synchronisation, so concurrent callers see
		// whichever write wins.
		s_bProcesskeyforApplication = val;
	}
	@Deprecated
	public static boolean getProcessKeyForApplication() {
		return s_bProcesskeyforApplication;
	}
	
	/**
	 * Returns the shared VersionNumber built from the major and minor constants, not a copy.
	 */
	public static VersionNumber getHighestAcceptedVersionNumber() {
		return m_Version_File_MSB_versionNumber;
	}
	/**
	 * Parses a format version string; a parse that yields major 0 and minor 0 is treated as "no
	 * version" and turns into null, so callers must handle a null result.
	 */
	public static VersionNumber getVersionNumber( String formatVersion ) {
		
		VersionNumber result = VersionNumber.parseVersionNumber(formatVersion);
		// Only the exact pair 0.0 is rejected; for example 0.1 or 1.0 are returned as parsed.
		if( result.major == 0 && result.minor == 0) {
			return null;
		}
		return result;
	}
	
	/**
	 * Protected so subclasses can still extend this holder of statics.
	 */
	protected RvSystemDef() {
	}
	
	@NotNull
	public static String get_Version_Database() {
		return m_Version_Database;
	}
	@NotNull
	public static String get_Version_File_MSZ() {
		return m_Version_File_MSZ;
	}
	@NotNull
	public static String get_Version_File_MSB() {
		return m_Version_File_MSB;
	}
	@NotNull
	public static String get_TransientData_ConfFileName() {
		return TRANSIENT_DATA_CONF_FILE;
	}
	/**
	 * Returns only the file name, with no directory part.
	 */
	@NotNull
	public static String get_UserDefinedCoordinateSystem_ConfFileName() {
		return m_UserDefinedCoordinateSystem_ConfFileName;
	}
	public static String get_Version_File_TransientDataConfFile() {
		return m_Version_File_TransientDataConfFile;
	}

// -------------------------------------------------------------------
// capabilities	

	/**
	 * builds the capabilities of a system group: every capability (ids 1 to 13) is allowed by default
	 * and then restricted depending on the group.
	 * 
	 * @param group group of system group element (subtrees) used in all three roots<br>
	 * @return new configuration with all capabilities of the group
	 * 
	 */
	public static RvConfigurationManager getSystemGroupCapabilities( SystemGroup group ) {
		// A new manager is created on every call, so callers may modify the result without
		// affecting other groups or later calls.
		RvConfigurationManager capabilities = new RvConfigurationManager();
		
		//defaults everything allowed
		capabilities.setConfigurationItem( 1  , true  );
		capabilities.setConfigurationItem( 2  , true  );
		capabilities.setConfigurationItem( 3  , true  );
		capabilities.setConfigurationItem( 4  , true  );
		capabilities.setConfigurationItem( 5  , true  );
		capabilities.setConfigurationItem( 6  , true  );
		capabilities.setConfigurationItem( 7  , true  );
		capabilities.setConfigurationItem( 8  , true  );
		capabilities.setConfigurationItem( 9  , true  );
		capabilities.setConfigurationItem( 10 , true  );
		capabilities.setConfigurationItem( 11 , true  );
		capabilities.setConfigurationItem( 12 , true  );
		capabilities.setConfigurationItem( 13 , true  );
		
		// Switching on a null group would throw a NullPointerException, so callers must pass a
		// value such as NULL instead.
		switch( group ) {
			// NULL returns the all-allowed defaults unchanged.
			case NULL: { // keeps the defaults
				return capabilities;
			}
			// Items 3, 5, 6, 7 and 11 stay allowed; the rest are switched off.
			case Subscriptions: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , false  );
				capabilities.setConfigurationItem( 3  , true  );
				capabilities.setConfigurationItem( 4  , false  );
				capabilities.setConfigurationItem( 5  , true  );
				capabilities.setConfigurationItem( 6  , true  );
				capabilities.setConfigurationItem( 7  , true  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , false  );
				capabilities.setConfigurationItem( 10 , false  );
				capabilities.setConfigurationItem( 11 , true  );
				capabilities.setConfigurationItem( 12 , false  );
				capabilities.setConfigurationItem( 13 , false  );
				break;
			}
			// Same as Subscriptions except item 13, which stays allowed here.
			case ImportedFiles: {
				capabilities.setConfigurationItem( 1  , false );
				capabilities.setConfigurationItem( 2  , false );
				capabilities.setConfigurationItem( 3  , true  );
				capabilities.setConfigurationItem( 4  , false );
				capabilities.setConfigurationItem( 5  , true  );
				capabilities.setConfigurationItem( 6  , true  );
				capabilities.setConfigurationItem( 7  , true  );
				capabilities.setConfigurationItem( 8  , false );
				capabilities.setConfigurationItem( 9  , false );
				capabilities.setConfigurationItem( 10 , false );
				capabilities.setConfigurationItem( 11 , true  );
				capabilities.setConfigurationItem( 12 , false );
				capabilities.setConfigurationItem( 13 , true  );
				break;
			}
			// Like Subscriptions but items 5 and 6 are also switched off, leaving only 3, 7 and 11
			// allowed.
			case RecycleBin: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , false  );
				capabilities.setConfigurationItem( 3  , true  );
				capabilities.setConfigurationItem( 4  , false  );
				capabilities.setConfigurationItem( 5  , false  );
				capabilities.setConfigurationItem( 6  , false  );
				capabilities.setConfigurationItem( 7  , true  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , false  );
				capabilities.setConfigurationItem( 10 , false  );
				capabilities.setConfigurationItem( 11 , true  );
				capabilities.setConfigurationItem( 12 , false  );
				capabilities.setConfigurationItem( 13 , false  );
				break;
			}
			// Every one of the thirteen items is switched off.
			case AutoloadFiles: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , false  );
				capabilities.setConfigurationItem( 3  , true  );
				capabilities.setConfigurationItem( 4  , false  );
				capabilities.setConfigurationItem( 5  , false  );
				capabilities.setConfigurationItem( 6  , false  );
				capabilities.setConfigurationItem( 7  , false  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , false  );
				capabilities.setConfigurationItem( 10 , false  );
				capabilities.setConfigurationItem( 11 , false  );
				capabilities.setConfigurationItem( 12 , false  );
				capabilities.setConfigurationItem( 13 , false  );
				break;
			}
			// Everything except items 1, 4 and 8 stays allowed.
			case DacElements: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , true   );
				capabilities.setConfigurationItem( 3  , true  );
				capabilities.setConfigurationItem( 4  , false  );
				capabilities.setConfigurationItem( 5  , true  );
				capabilities.setConfigurationItem( 6  , true  );
				capabilities.setConfigurationItem( 7  , true  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , true  );
				capabilities.setConfigurationItem( 10 , true  );
				capabilities.setConfigurationItem( 11 , true  );
				capabilities.setConfigurationItem( 12 , true  );
				capabilities.setConfigurationItem( 13 , true  );
				break;
			}
			// Only item 5 remains allowed.
			case ConnectedImports: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , false  );
				capabilities.setConfigurationItem( 3  , false  );
				capabilities.setConfigurationItem( 4  , false  );
				capabilities.setConfigurationItem( 5  , true  );
				capabilities.setConfigurationItem( 6  , false  );
				capabilities.setConfigurationItem( 7  , false  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , false  );
				capabilities.setConfigurationItem( 10 , false  );
				capabilities.setConfigurationItem( 11 , false  );
				capabilities.setConfigurationItem( 12 , false  );
				capabilities.setConfigurationItem( 13 , false  );
				break;
			}
			// Every item is switched off, the same result as AutoloadFiles.
			case ValidationProcess: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , false  );
				capabilities.setConfigurationItem( 3  , false  );
				capabilities.setConfigurationItem( 4  , false  );
				capabilities.setConfigurationItem( 5  , false  );
				capabilities.setConfigurationItem( 6  , false  );
				capabilities.setConfigurationItem( 7  , false  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , false  );
				capabilities.setConfigurationItem( 10 , false  );
				capabilities.setConfigurationItem( 11 , false  );
				capabilities.setConfigurationItem( 12 , false  );
				capabilities.setConfigurationItem( 13 , false  );
				break;
			}
			// Same as DacElements except item 4, which is allowed here; only items 1 and 8 are
			// off.
			case TagElements: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , true   );
				capabilities.setConfigurationItem( 3  , true  );
				capabilities.setConfigurationItem( 4  , true  );
				capabilities.setConfigurationItem( 5  , true  );
				capabilities.setConfigurationItem( 6  , true  );
				capabilities.setConfigurationItem( 7  , true  );
				capabilities.setConfigurationItem( 8  , false  );
				capabilities.setConfigurationItem( 9  , true  );
				capabilities.setConfigurationItem( 10 , true  );
				capabilities.setConfigurationItem( 11 , true  );
				capabilities.setConfigurationItem( 12 , true  );
				capabilities.setConfigurationItem( 13 , true  );
				break;
			}
			// Allows 4, 5, 7, 8, 9 and 11; this is the only group where item 8 is allowed, and
			// item 1 is off in every named case.
			case ViewportObjects: {
				capabilities.setConfigurationItem( 1  , false  );
				capabilities.setConfigurationItem( 2  , false  );
				capabilities.setConfigurationItem( 3  , false  );
				capabilities.setConfigurationItem( 4  , true  );
				capabilities.setConfigurationItem( 5  , true  );
				capabilities.setConfigurationItem( 6  , false  );
				capabilities.setConfigurationItem( 7  , true  );
				capabilities.setConfigurationItem( 8  , true  );
				capabilities.setConfigurationItem( 9  , true  );
				capabilities.setConfigurationItem( 10 , false  );
				capabilities.setConfigurationItem( 11 , true  );
				capabilities.setConfigurationItem( 12 , false  );
				capabilities.setConfigurationItem( 13 , false  );
				break;
			}
			// PlanningImports has no case of its own, so it lands here and keeps all thirteen
			// items allowed.
			default: {
				break;
			}
		}
		
		return capabilities;
	}
	
	/**\brief <niceName>SystemGroup</niceName> <br>
	 * 
	 *	tags system groups in the system trees: each <code>group</code> has an id and a translation key for its name,
	 * and a set of capabilities (see {@link RvSystemDef#getSystemGroupCapabilities(SystemGroup)}). <br>
	 * <p>
	 * <i>translation keys of the groups:</i>
	 * <ul>
	 * 	<li>RvSystem.groups.subscriptions</li>
	 * 	<li>RvSystem.groups.importedFiles</li>
	 * 	<li>RvSystem.groups.recycleBin</li>
	 * 	<li>RvSystem.groups.autoloadFiles</li>
	 * 	<li>RvSystem.groups.DacElements</li>
	 * 	<li>RvSystem.groups.connectedImports</li>
	 * 	<li>RvSystem.groups.validationProcess</li>
	 * 	<li>RvSystem.groups.planningImports</li>
	 * 	<li>RvSystem.groups.tagImportGroup</li>
	 * 	<li>RvSystem.groups.viewportObjects</li>
	 * </ul>
	 * 
	 * see also:
	 * - {@link RvSystemDef#getSystemGroupCapabilities(SystemGroup)}
	 * - {@link SystemGroup#contains(RvDEItemGroup, boolean)}
	 */
	public static enum SystemGroup {
		/**
		 * Returned by get when no id matches; a group that reports id 99 also maps here, so it
		 * cannot be told apart from "not a system group".
		 */
		NULL                  ( 99 , "ERROR"                                 ), //99 means error
			
		Subscriptions         ( 1  , "RvSystem.groups.subscriptions"         ),
		ImportedFiles         ( 2  , "RvSystem.groups.importedFiles"         ),
		RecycleBin            ( 3  , "RvSystem.groups.recycleBin"            ),
		AutoloadFiles         ( 4  , "RvSystem.groups.autoloadFiles"         ),
		DacElements           ( 5  , "RvSystem.groups.DacElements"           ),
		ConnectedImports      ( 6  , "RvSystem.groups.connectedImports"      ),
		ValidationProcess     ( 7  , "RvSystem.groups.validationProcess"     ),
		PlanningImports       ( 8  , "RvSystem.groups.planningImports"       ),
		TagElements           ( 9  , "RvSystem.groups.tagImportGroup"        ),
		ViewportObjects       ( 10 , "RvSystem.groups.viewportObjects"        );

		/**
		 * Holds the translation key, not display text; groupName resolves it on each call.
		 */
		private String m_name;
			public String groupName() {
				// Looked up at every call, so the returned name follows whatever RvTranslation
				// currently returns for the key.
				return RvTranslation.getString( m_name );
			}
		private int    m_id;
			public int id() { return m_id; }
		
		SystemGroup( int id, String _name ) {
			m_name = _name;
			m_id = id;
		}
		
			/**
			 * @return new created capability configuration
			 */
			public RvConfigurationManager capabilities() {
				// Delegates to the static builder, so each call yields a new, independent
				// configuration.
				return RvSystemDef.getSystemGroupCapabilities( this );
			}

			/**
			 * returns <code>true</code> if the given <code>group</code> has the id of this system group. <br>
			 * otherwise <code>false</code> 
		     * @param group
			 * @return
			 */
			public boolean is( @Nullable RvDEItemGroup group ) {
				// Unlike get, this does not check isSystemGroup first; it compares only the
				// reported system group id.
				if( group == null ) return false;
				if( group.getSystemGroupId() == this.id() ) {
					return true;
				}
				return false;
			}
			
			/**
			 * retrieve if the <code>group</code> is contained inside this SystemGroup: the nearest system group among its parents decides
			 * (only the direct parent on <code>directChild == true</code>) <br>
			 *  in case of <code>null</code> -> returns <code>false</code> <br> 
			 *  
			 * @param group item that should be checked
			 * @param directChild means only direct children should be checked (only from their parent)
			 * 
			 * @return
			 */
			public boolean contains( RvDEItemGroup group, boolean directChild ) {
				if( group == null ) return false;

	        	// The walk starts at the parent, so the group itself is never tested; a system
	        	// group passed in is not reported as containing itself.
	        	for( RvDEItemGroup currParent = group.getParent() ; currParent != null ; currParent = currParent.getParent()) {
	        		// The first ancestor that maps to a real system group decides the result and
	        		// the walk stops there, so an outer system group further up is never reached.
	        		if( SystemGroup.get(currParent) != NULL ) {
	        			// Example: with a plain folder whose parent is the RecycleBin group,
	        			// RecycleBin.contains returns true, and any other group returns false
	        			// because the nearest system group is RecycleBin.
	        			return SystemGroup.get(currParent).equals(this);
	        		} 
	        		else if( directChild == true ) {
	        			/* only direct children inside the group are checked, meaning only one generation above the checked item */
	        			return false;
	        		}
	        	}
	        	// Reached when the chain runs out without meeting any system group.
	        	return false;
			}
			
			/**
			 * returns the internal enum value for the system group id of <code>group</code>, {@link #NULL} if none fits <br>
			 * 
	         * @param group
			 * @return
			 */
			public static SystemGroup get( @Nullable RvDEItemGroup group ) {
				// Both a null group and a group whose isSystemGroup is false map to NULL without
				// reading the id.
				if( group != null && group.isSystemGroup()) {
					// The id arrives as a long and is compared against the int ids by widening, so
					// no truncation happens.
					long idSystem = group.getSystemGroupId();
					// Linear search over the eleven constants; the first one with an equal id
					// wins, which includes NULL for id 99.
					for( SystemGroup type : SystemGroup.values() ) {
						if( type.id() == idSystem ) {
							return type;
						}
					}
					// An id reported as a system group but not listed in the enum, for example 11,
					// also falls back to NULL.
					return SystemGroup.NULL;
				} else {
					return SystemGroup.NULL;
				}
			}
	}
}
