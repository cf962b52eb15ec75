/*
 * Holds the planning module's display configuration in static state: set() takes a configuration
 * manager and copies each browser's table settings (column structure, parameter string, title
 * renderer, renderer manager) into a separate manager per browser, creating each one only when at
 * least one of its keys is present. It also loads five icon images into a private image manager
 * keyed by the IMG_ constants. The getter families then read these managers back and fall back to
 * fixed defaults (null, row height 18, sortable true) when a browser was never configured. set()
 * must run before the getters can return configured values, and a later call merges into the
 * managers that already exist instead of starting over.
 */
package planning;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import util.components.treeTable.RvTreeTableHelper;
import util.images.RvUtilImage;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

public class RvMy4D {
	
	// **********************************************************************************************
	//
	//				CONSTANTES
	//
	// **********************************************************************************************	
	
	public static final int browserTableRowHeightDefault = 18;
	
	/**
	 * Key under which set() stores the icon loaded from the ICON_HAS_NO_VOLUME parameter;
	 * getBufferedImage expects one of these IMG_ keys.
	 */
	public static final String IMG_HAS_NO_VOLUME = "IMG_HAS_NO_VOLUME";

	/**
	 * Image key filled from the ICON_HAS_COACTIVITY parameter.
	 */
	public static final String IMG_HAS_COACTIVITY = "IMG_HAS_COACTIVITY";

	/**
	 * Image key filled from the ICON_HAS_NO_COACTIVITY parameter.
	 */
	public static final String IMG_HAS_NO_COACTIVITY = "IMG_HAS_NO_COACTIVITY";

	/**
	 * Image key filled from the ICON_ISNT_MY4D_DATA parameter.
	 */
	public static final String IMG_ISNT_MY4D_DATA = "IMG_ISNT_MY4D_DATA";

	/**
	 * Image key filled from the parameter named "ANIMATED OBJECT", which contains a space and has
	 * no ICON_ prefix.
	 */
	public static final String IMG_ANIMATED_OBJECT = "IMG_ANIMATED_OBJECT";

	// **********************************************************************************************
	//
	//				MEMBRES
	//
	// **********************************************************************************************

	public static RvConfigurationManager paramManager = new RvConfigurationManager();
	
	/**
	 * Stays null until set() finds at least one planningCoActivityBrowserTable* key; every
	 * coactivity getter treats null as "not configured" and returns its default. The same rule
	 * holds for each browser manager below.
	 */
	public static RvConfigurationManager coactivityBrowserTableManager = null;
	
	public static RvConfigurationManager moveConflictBrowserTableManager = null;
	
	public static RvConfigurationManager inconsistencyBrowserTableManager = null;

	public static RvConfigurationManager volumeBrowserTableManager = null;

	public static RvConfigurationManager scenarioBrowserTableManager = null;

	public static RvConfigurationManager taskBrowserTableManager = null;

	public static RvConfigurationManager kinematicBrowserTableManager = null;

	public static RvConfigurationManager animatedObjectBrowserTableManager = null;

	public static RvConfigurationManager remoteControlObjectBrowserTableManager = null;

	/**
	 * Private store for the decoded icons. It is created once and never replaced, so each call to
	 * set() overwrites the five entries in place.
	 */
	private static RvConfigurationManager imageManager = new RvConfigurationManager();

	
	/**
	 * Returns the image stored under key by set(), cast to BufferedImage; pass one of the IMG_
	 * constants, because set() stores only those five keys.
	 */
	public static BufferedImage getBufferedImage(String key){
		return (BufferedImage)imageManager.getConfigurationItem( key );
	}
	
	/**
	 * Each of the first three browser sections can store four items: STRUCTURE, the parameter
	 * items, TITLE RENDERER and RENDERER MANAGER. The other six store only the first three, and
	 * the image loading at the end runs on every call.
	 */
	public static void set(RvConfigurationManager paramMgr){
		
		// Only the source reference is replaced; the browser managers are not reset, so items from
		// an earlier call stay in place unless this call writes the same key.
		paramManager = paramMgr;
		
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser de coactivité 
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningCoActivityBrowserTableStructure") ){
			// The null check is repeated before every key so that any one key alone is enough to
			// create the manager; a configuration with only a TitleRenderer key still yields a
			// non-null coactivity manager.
			if ( coactivityBrowserTableManager == null)
				coactivityBrowserTableManager = new RvConfigurationManager();
			// The column list is stored as an array split on ";": "Name;Start;End" gives three
			// entries. String.split drops trailing empty entries, so "Name;Start;" gives two. The
			// value must be a String, or the cast throws ClassCastException.
			coactivityBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningCoActivityBrowserTableStructure" )).split(";") );

		}		
		if ( paramManager.containsConfigurationItem("planningCoActivityBrowserTableParam") ){
			if ( coactivityBrowserTableManager == null)
				coactivityBrowserTableManager = new RvConfigurationManager();
			// The whole parameter string goes to setConfigurationItems. The getters later read
			// "rowHeight", "sortable" and "typeFieldName" from this manager, and in set() this is
			// the only call that can add keys besides STRUCTURE, TITLE RENDERER and RENDERER
			// MANAGER.
			coactivityBrowserTableManager.setConfigurationItems ((String)paramManager.getConfigurationItem( "planningCoActivityBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningCoActivityBrowserTableTitleRenderer") ){
			if ( coactivityBrowserTableManager == null)
				coactivityBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningCoActivityBrowserTableTitleRenderer" );
			// The key can be present with a null value. In that case nothing is stored, and
			// coactivityBrowserTableTitleRenderer returns whatever the manager gives for the
			// missing key.
			if ( str != null ){
				// The helper turns the title-renderer string into a list of managers, one per
				// configured title entry, and the list is stored as a single item.
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				coactivityBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		if ( paramManager.containsConfigurationItem("planningCoActivityBrowserTableRenderers") ){
			if ( coactivityBrowserTableManager == null)
				coactivityBrowserTableManager = new RvConfigurationManager();
			// Unlike the title renderer, this value is not checked for null before being cast and
			// passed to the helper.
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String)paramManager.getConfigurationItem( "planningCoActivityBrowserTableRenderers" ));
			coactivityBrowserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
				
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des conflit de déplacement  
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningMoveConflictBrowserTableStructure") ){
			// Same lazy creation as the coactivity section, applied to the move-conflict browser.
			if ( moveConflictBrowserTableManager  == null)
				moveConflictBrowserTableManager = new RvConfigurationManager();
			// Column structure for the move-conflict browser, split on ";" just like the
			// coactivity structure.
			moveConflictBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningMoveConflictBrowserTableStructure" )).split(";") );
		}		
		if ( paramManager.containsConfigurationItem("planningMoveConflictBrowserTableParam") ){
			if ( moveConflictBrowserTableManager  == null)
				moveConflictBrowserTableManager = new RvConfigurationManager();
			// Supplies the rowHeight, sortable and typeFieldName values read by the moveConflict
			// getters.
			moveConflictBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningMoveConflictBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningMoveConflictBrowserTableTitleRenderer") ){
			if ( moveConflictBrowserTableManager  == null)
				moveConflictBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningMoveConflictBrowserTableTitleRenderer" );
			// A key that is present but null leaves TITLE RENDERER unset for this browser.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				moveConflictBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		if ( paramManager.containsConfigurationItem("planningMoveConflictBrowserTableRenderers") ){
			if ( moveConflictBrowserTableManager  == null)
				moveConflictBrowserTableManager = new RvConfigurationManager();
			// Only the coactivity, move-conflict and inconsistency sections of set() store a
			// RENDERER MANAGER item.
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String)paramManager.getConfigurationItem( "planningMoveConflictBrowserTableRenderers" ));
			moveConflictBrowserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
				
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des incohérences  
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningInconsistencyBrowserTableStructure") ){
			// Lazy creation for the inconsistency browser's manager.
			if ( inconsistencyBrowserTableManager  == null)
				inconsistencyBrowserTableManager = new RvConfigurationManager();
			// The inconsistency column list, split on ";".
			inconsistencyBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningInconsistencyBrowserTableStructure" )).split(";") );

		}		
		if ( paramManager.containsConfigurationItem("planningInconsistencyBrowserTableParam") ){
			if ( inconsistencyBrowserTableManager  == null)
				inconsistencyBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the inconsistency browser; malformed rowHeight text here only
			// fails later, when inconsistencyBrowserTableRowHeight parses it.
			inconsistencyBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningInconsistencyBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningInconsistencyBrowserTableTitleRenderer") ){
			if ( inconsistencyBrowserTableManager  == null)
				inconsistencyBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningInconsistencyBrowserTableTitleRenderer" );
			// Null values are skipped, as in the other title-renderer blocks.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				inconsistencyBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		if ( paramManager.containsConfigurationItem("planningInconsistencyBrowserTableRenderers") ){
			if ( inconsistencyBrowserTableManager  == null)
				inconsistencyBrowserTableManager = new RvConfigurationManager();
			// Stores the renderer manager that inconsistencyBrowserTableRendererManager returns.
			RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager((String)paramManager.getConfigurationItem( "planningInconsistencyBrowserTableRenderers" ));
			inconsistencyBrowserTableManager.setConfigurationItem("RENDERER MANAGER", rendererManager);
		}
						
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des volumes (clash)
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningVolumeBrowserTableStructure") ){
			// From this section on, set() reads no Renderers key, so these browsers get STRUCTURE,
			// parameter items and TITLE RENDERER only.
			if ( volumeBrowserTableManager  == null)
				volumeBrowserTableManager = new RvConfigurationManager();
			// The volume column list, split on ";".
			volumeBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningVolumeBrowserTableStructure" )).split(";") );
			String[] colsTitles = ((String)paramManager.getConfigurationItem( "planningVolumeBrowserTableStructure" )).split(";");	
		}		
		if ( paramManager.containsConfigurationItem("planningVolumeBrowserTableParam") ){
			if ( volumeBrowserTableManager  == null)
				volumeBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the volume browser.
			volumeBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningVolumeBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningVolumeBrowserTableTitleRenderer") ){
			if ( volumeBrowserTableManager  == null)
				volumeBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningVolumeBrowserTableTitleRenderer" );
			// The title renderer is stored only when the value is non-null.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				volumeBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des scénarios
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningScenarioBrowserTableStructure") ){
			// Lazy creation for the scenario browser's manager.
			if ( scenarioBrowserTableManager  == null)
				scenarioBrowserTableManager = new RvConfigurationManager();
			// The scenario column list, split on ";".
			scenarioBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningScenarioBrowserTableStructure" )).split(";") );
			String[] colsTitles = ((String)paramManager.getConfigurationItem( "planningScenarioBrowserTableStructure" )).split(";");	
		}		
		if ( paramManager.containsConfigurationItem("planningScenarioBrowserTableParam") ){
			if ( scenarioBrowserTableManager  == null)
				scenarioBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the scenario browser.
			scenarioBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningScenarioBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningScenarioBrowserTableTitleRenderer") ){
			if ( scenarioBrowserTableManager  == null)
				scenarioBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningScenarioBrowserTableTitleRenderer" );
			// Null title-renderer values are skipped.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				scenarioBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des taches
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningTaskBrowserTableStructure") ){
			// Lazy creation for the task browser's manager.
			if ( taskBrowserTableManager  == null)
				taskBrowserTableManager = new RvConfigurationManager();
			// The task column list, split on ";".
			taskBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningTaskBrowserTableStructure" )).split(";") );
			String[] colsTitles = ((String)paramManager.getConfigurationItem( "planningTaskBrowserTableStructure" )).split(";");	
		}		
		if ( paramManager.containsConfigurationItem("planningTaskBrowserTableParam") ){
			if ( taskBrowserTableManager  == null)
				taskBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the task browser.
			taskBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningTaskBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningTaskBrowserTableTitleRenderer") ){
			if ( taskBrowserTableManager  == null)
				taskBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningTaskBrowserTableTitleRenderer" );
			// Null title-renderer values are skipped.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				taskBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des mouvements de base
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningKinematicBrowserTableStructure") ){
			// Lazy creation for the kinematic browser's manager.
			if ( kinematicBrowserTableManager  == null)
				kinematicBrowserTableManager = new RvConfigurationManager();
			// The kinematic column list, split on ";".
			kinematicBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningKinematicBrowserTableStructure" )).split(";") );
			String[] colsTitles = ((String)paramManager.getConfigurationItem( "planningKinematicBrowserTableStructure" )).split(";");	
		}		
		if ( paramManager.containsConfigurationItem("planningKinematicBrowserTableParam") ){
			if ( kinematicBrowserTableManager  == null)
				kinematicBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the kinematic browser.
			kinematicBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningKinematicBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningKinematicBrowserTableTitleRenderer") ){
			if ( kinematicBrowserTableManager  == null)
				kinematicBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningKinematicBrowserTableTitleRenderer" );
			// Null title-renderer values are skipped.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				kinematicBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des objets animés
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningAnimatedObjectBrowserTableStructure") ){
			// Lazy creation for the animated-object browser's manager.
			if ( animatedObjectBrowserTableManager  == null)
				animatedObjectBrowserTableManager = new RvConfigurationManager();
			// The animated-object column list, split on ";".
			animatedObjectBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningAnimatedObjectBrowserTableStructure" )).split(";") );
			String[] colsTitles = ((String)paramManager.getConfigurationItem( "planningAnimatedObjectBrowserTableStructure" )).split(";");	
		}		
		if ( paramManager.containsConfigurationItem("planningAnimatedObjectBrowserTableParam") ){
			if ( animatedObjectBrowserTableManager  == null)
				animatedObjectBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the animated-object browser.
			animatedObjectBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningAnimatedObjectBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningAnimatedObjectBrowserTableTitleRenderer") ){
			if ( animatedObjectBrowserTableManager  == null)
				animatedObjectBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningAnimatedObjectBrowserTableTitleRenderer" );
			// Null title-renderer values are skipped.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				animatedObjectBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// ---------------------------------------------------------------------------------
		// Définition de la configuration du browser des objets de télécommande
		// ---------------------------------------------------------------------------------
		if ( paramManager.containsConfigurationItem("planningRemoteControlObjectBrowserTableStructure") ){
			// Lazy creation for the remote-control-object browser's manager.
			if ( remoteControlObjectBrowserTableManager  == null)
				remoteControlObjectBrowserTableManager = new RvConfigurationManager();
			// The remote-control-object column list, split on ";".
			remoteControlObjectBrowserTableManager.setConfigurationItem ( "STRUCTURE", ((String)paramManager.getConfigurationItem( "planningRemoteControlObjectBrowserTableStructure" )).split(";") );
			String[] colsTitles = ((String)paramManager.getConfigurationItem( "planningRemoteControlObjectBrowserTableStructure" )).split(";");	
		}		
		if ( paramManager.containsConfigurationItem("planningRemoteControlObjectBrowserTableParam") ){
			if ( remoteControlObjectBrowserTableManager  == null)
				remoteControlObjectBrowserTableManager = new RvConfigurationManager();
			// Parameter string for the remote-control-object browser.
			remoteControlObjectBrowserTableManager.setConfigurationItems((String)paramManager.getConfigurationItem( "planningRemoteControlObjectBrowserTableParam" ));
		}		
		if ( paramManager.containsConfigurationItem("planningRemoteControlObjectBrowserTableTitleRenderer") ){
			if ( remoteControlObjectBrowserTableManager  == null)
				remoteControlObjectBrowserTableManager = new RvConfigurationManager();
			String str = (String)paramManager.getConfigurationItem( "planningRemoteControlObjectBrowserTableTitleRenderer" );
			// Null title-renderer values are skipped.
			if ( str != null ){
				ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer ( str );
				remoteControlObjectBrowserTableManager.setConfigurationItem ("TITLE RENDERER", iconFieldMgrs);
			}
		}
		
		// ---------------------------------------------------------------------------------
		// Définition de la liste des images
		// ---------------------------------------------------------------------------------
		imageManager.setConfigurationItem (
				IMG_HAS_NO_VOLUME, RvUtilImage.load(
						Rv_Resourceloader.getResource( ((String)paramManager.getConfigurationItem( "ICON_HAS_NO_VOLUME" )) )
						)
					);
		// Unlike the browser sections, the image loads are not guarded by
		// containsConfigurationItem. Each parameter value is cast to String, resolved through
		// Rv_Resourceloader and decoded by RvUtilImage before it is stored under its IMG_ key.
		imageManager.setConfigurationItem (
				IMG_HAS_COACTIVITY, RvUtilImage.load(
						Rv_Resourceloader.getResource( ((String)paramManager.getConfigurationItem( "ICON_HAS_COACTIVITY" )) )
						)
					);
		imageManager.setConfigurationItem (
				IMG_HAS_NO_COACTIVITY, RvUtilImage.load(
						Rv_Resourceloader.getResource( ((String)paramManager.getConfigurationItem( "ICON_HAS_NO_COACTIVITY" )) )
						)
					);
		imageManager.setConfigurationItem (
				IMG_ISNT_MY4D_DATA, RvUtilImage.load(
						Rv_Resourceloader.getResource( ((String)paramManager.getConfigurationItem( "ICON_ISNT_MY4D_DATA" )) )
						)
					);
		// The parameter name here is "ANIMATED OBJECT", with a space and no ICON_ prefix, unlike
		// the four keys above.
		imageManager.setConfigurationItem (
				IMG_ANIMATED_OBJECT, RvUtilImage.load(
						Rv_Resourceloader.getResource( ((String)paramManager.getConfigurationItem( "ANIMATED OBJECT" )) )
						)
					);
	}
	
	/**
	 * Returns the column array built in set() by splitting on ";", or null when no coactivity key
	 * was ever configured.
	 */
	public static String[] coactivityBrowserTableStructure(){
		if ( coactivityBrowserTableManager == null ) return null;
		return (String[]) coactivityBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Falls back to 18 when the manager is null or has no rowHeight item; otherwise it parses the
	 * stored text, so "22" gives 22, and text such as "22px" throws NumberFormatException.
	 */
	public static int coactivityBrowserTableRowHeight(){
		if ( coactivityBrowserTableManager == null ) return 18;
		if ( coactivityBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)coactivityBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless a sortable item equals "false" in any letter case: "FALSE" disables sorting,
	 * while "no" or "0" leave it enabled.
	 */
	public static boolean coactivityBrowserTableIsSortable(){
		if ( coactivityBrowserTableManager == null ) return true;
		if ( coactivityBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)coactivityBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Returns the typeFieldName item from the parameter string, or null when the manager does not
	 * exist.
	 */
	public static String coactivityBrowserTableTypeFieldName(){
		if ( coactivityBrowserTableManager == null ) return null;
		return (String) coactivityBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the list stored under TITLE RENDERER by set().
	 */
	public static ArrayList<RvConfigurationManager> coactivityBrowserTableTitleRenderer(){
		if ( coactivityBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) coactivityBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}
	/**
	 * Returns the manager built by RvTreeTableHelper.getTableRendererManager in set(), or null
	 * when the coactivity browser is unconfigured.
	 */
	public static RvConfigurationManager coactivityBrowserTableRendererManager(){
		if ( coactivityBrowserTableManager == null ) return null;
		return (RvConfigurationManager) coactivityBrowserTableManager.getConfigurationItem("RENDERER MANAGER");
	}

	/**
	 * Move-conflict column array, or null when that browser is unconfigured.
	 */
	public static String[] moveConflictBrowserTableStructure(){
		if ( moveConflictBrowserTableManager == null ) return null;
		return (String[]) moveConflictBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present and defaults to 18; non-numeric text throws
	 * NumberFormatException.
	 */
	public static int moveConflictBrowserTableRowHeight(){
		if ( moveConflictBrowserTableManager == null ) return 18;
		if ( moveConflictBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)moveConflictBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Only a case-insensitive "false" value turns sorting off.
	 */
	public static boolean moveConflictBrowserTableIsSortable(){
		if ( moveConflictBrowserTableManager == null ) return true;
		if ( moveConflictBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)moveConflictBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the move-conflict manager does not exist.
	 */
	public static String moveConflictBrowserTableTypeFieldName(){
		if ( moveConflictBrowserTableManager == null ) return null;
		return (String) moveConflictBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the stored title-renderer list.
	 */
	public static ArrayList<RvConfigurationManager> moveConflictBrowserTableTitleRenderer(){
		if ( moveConflictBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) moveConflictBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}
	/**
	 * Returns the renderer manager stored by the move-conflict section of set().
	 */
	public static RvConfigurationManager moveConflictBrowserTableRendererManager(){
		if ( moveConflictBrowserTableManager == null ) return null;
		return (RvConfigurationManager) moveConflictBrowserTableManager.getConfigurationItem("RENDERER MANAGER");
	}
	
	/**
	 * Inconsistency column array, or null when that browser is unconfigured.
	 */
	public static String[] inconsistencyBrowserTableStructure(){
		if ( inconsistencyBrowserTableManager == null ) return null;
		return (String[]) inconsistencyBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Defaults to 18. The text is parsed on every call, so a bad value fails each time this method
	 * is called, not once in set().
	 */
	public static int inconsistencyBrowserTableRowHeight(){
		if ( inconsistencyBrowserTableManager == null ) return 18;
		if ( inconsistencyBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)inconsistencyBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sorting stays on unless sortable is "false", ignoring case.
	 */
	public static boolean inconsistencyBrowserTableIsSortable(){
		if ( inconsistencyBrowserTableManager == null ) return true;
		if ( inconsistencyBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)inconsistencyBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the inconsistency manager does not exist.
	 */
	public static String inconsistencyBrowserTableTypeFieldName(){
		if ( inconsistencyBrowserTableManager == null ) return null;
		return (String) inconsistencyBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the stored title-renderer list.
	 */
	public static ArrayList<RvConfigurationManager> inconsistencyBrowserTableTitleRenderer(){
		if ( inconsistencyBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) inconsistencyBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}
	/**
	 * Returns the renderer manager stored by the inconsistency section of set().
	 */
	public static RvConfigurationManager inconsistencyBrowserTableRendererManager(){
		if ( inconsistencyBrowserTableManager == null ) return null;
		return (RvConfigurationManager) inconsistencyBrowserTableManager.getConfigurationItem("RENDERER MANAGER");
	}

	/**
	 * Volume column array, or null when that browser is unconfigured.
	 */
	public static String[] volumeBrowserTableStructure(){
		if ( volumeBrowserTableManager == null ) return null;
		return (String[]) volumeBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present, otherwise 18.
	 */
	public static int volumeBrowserTableRowHeight(){
		if ( volumeBrowserTableManager == null ) return 18;
		if ( volumeBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)volumeBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless sortable is "false", ignoring case.
	 */
	public static boolean volumeBrowserTableIsSortable(){
		if ( volumeBrowserTableManager == null ) return true;
		if ( volumeBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)volumeBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the volume manager does not exist.
	 */
	public static String volumeBrowserTableTypeFieldName(){
		if ( volumeBrowserTableManager == null ) return null;
		return (String) volumeBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * This is the last volume getter; set() stores no renderer manager for this browser.
	 */
	public static ArrayList<RvConfigurationManager> volumeBrowserTableTitleRenderer(){
		if ( volumeBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) volumeBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}

	/**
	 * Scenario column array, or null when that browser is unconfigured.
	 */
	public static String[] scenarioBrowserTableStructure(){
		if ( scenarioBrowserTableManager == null ) return null;
		return (String[]) scenarioBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present, otherwise 18.
	 */
	public static int scenarioBrowserTableRowHeight(){
		if ( scenarioBrowserTableManager == null ) return 18;
		if ( scenarioBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)scenarioBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless sortable is "false", ignoring case.
	 */
	public static boolean scenarioBrowserTableIsSortable(){
		if ( scenarioBrowserTableManager == null ) return true;
		if ( scenarioBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)scenarioBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the scenario manager does not exist.
	 */
	public static String scenarioBrowserTableTypeFieldName(){
		if ( scenarioBrowserTableManager == null ) return null;
		return (String) scenarioBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the scenario title-renderer list.
	 */
	public static ArrayList<RvConfigurationManager> scenarioBrowserTableTitleRenderer(){
		if ( scenarioBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) scenarioBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}
	/**
	 * Reads RENDERER MANAGER from the scenario manager; the scenario section of set() never writes
	 * that item, so any value comes from code that writes to the public field directly.
	 */
	public static RvConfigurationManager scenarioObjectBrowserTableRendererManager(){
		if ( scenarioBrowserTableManager == null ) return null;
		return (RvConfigurationManager) scenarioBrowserTableManager.getConfigurationItem("RENDERER MANAGER");
	}

	/**
	 * Task column array, or null when that browser is unconfigured.
	 */
	public static String[] taskBrowserTableStructure(){
		if ( taskBrowserTableManager == null ) return null;
		return (String[]) taskBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present, otherwise 18.
	 */
	public static int taskBrowserTableRowHeight(){
		if ( taskBrowserTableManager == null ) return 18;
		if ( taskBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)taskBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless sortable is "false", ignoring case.
	 */
	public static boolean taskBrowserTableIsSortable(){
		if ( taskBrowserTableManager == null ) return true;
		if ( taskBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)taskBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the task manager does not exist.
	 */
	public static String taskBrowserTableTypeFieldName(){
		if ( taskBrowserTableManager == null ) return null;
		return (String) taskBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * The task browser has no renderer-manager getter; this title-renderer list is its last item.
	 */
	public static ArrayList<RvConfigurationManager> taskBrowserTableTitleRenderer(){
		if ( taskBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) taskBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}

	/**
	 * Kinematic column array, or null when that browser is unconfigured.
	 */
	public static String[] kinematicBrowserTableStructure(){
		if ( kinematicBrowserTableManager == null ) return null;
		return (String[]) kinematicBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present, otherwise 18.
	 */
	public static int kinematicBrowserTableRowHeight(){
		if ( kinematicBrowserTableManager == null ) return 18;
		if ( kinematicBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)kinematicBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless sortable is "false", ignoring case.
	 */
	public static boolean kinematicBrowserTableIsSortable(){
		if ( kinematicBrowserTableManager == null ) return true;
		if ( kinematicBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)kinematicBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the kinematic manager does not exist.
	 */
	public static String kinematicBrowserTableTypeFieldName(){
		if ( kinematicBrowserTableManager == null ) return null;
		return (String) kinematicBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the kinematic title-renderer list.
	 */
	public static ArrayList<RvConfigurationManager> kinematicBrowserTableTitleRenderer(){
		if ( kinematicBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) kinematicBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}

	/**
	 * Animated-object column array, or null when that browser is unconfigured.
	 */
	public static String[] animatedObjectBrowserTableStructure(){
		if ( animatedObjectBrowserTableManager == null ) return null;
		return (String[]) animatedObjectBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present, otherwise 18.
	 */
	public static int animatedObjectBrowserTableRowHeight(){
		if ( animatedObjectBrowserTableManager == null ) return 18;
		if ( animatedObjectBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)animatedObjectBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless sortable is "false", ignoring case.
	 */
	public static boolean animatedObjectBrowserTableIsSortable(){
		if ( animatedObjectBrowserTableManager == null ) return true;
		if ( animatedObjectBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)animatedObjectBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the animated-object manager does not exist.
	 */
	public static String animatedObjectBrowserTableTypeFieldName(){
		if ( animatedObjectBrowserTableManager == null ) return null;
		return (String) animatedObjectBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the animated-object title-renderer list.
	 */
	public static ArrayList<RvConfigurationManager> animatedObjectBrowserTableTitleRenderer(){
		if ( animatedObjectBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) animatedObjectBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}
	/**
	 * set() stores no RENDERER MANAGER for this browser, so a value appears only if other code
	 * writes it to the public manager.
	 */
	public static RvConfigurationManager animatedObjectBrowserTableRendererManager(){
		if ( animatedObjectBrowserTableManager == null ) return null;
		return (RvConfigurationManager) animatedObjectBrowserTableManager.getConfigurationItem("RENDERER MANAGER");
	}

	/**
	 * Remote-control-object column array, or null when that browser is unconfigured.
	 */
	public static String[] remoteControlObjectBrowserTableStructure(){
		if ( remoteControlObjectBrowserTableManager == null ) return null;
		return (String[]) remoteControlObjectBrowserTableManager.getConfigurationItem("STRUCTURE");
	}
	/**
	 * Parses rowHeight when present, otherwise 18.
	 */
	public static int remoteControlObjectBrowserTableRowHeight(){
		if ( remoteControlObjectBrowserTableManager == null ) return 18;
		if ( remoteControlObjectBrowserTableManager.containsConfigurationItem("rowHeight") )
			return Integer.parseInt( (String)remoteControlObjectBrowserTableManager.getConfigurationItem("rowHeight") );
		return 18;
	}
	/**
	 * Sortable unless sortable is "false", ignoring case.
	 */
	public static boolean remoteControlObjectBrowserTableIsSortable(){
		if ( remoteControlObjectBrowserTableManager == null ) return true;
		if ( remoteControlObjectBrowserTableManager.containsConfigurationItem("sortable") )
		{
			String val = (String)remoteControlObjectBrowserTableManager.getConfigurationItem("sortable");
			if ( val.equalsIgnoreCase("false") )
				return false;
		}
		return true;
	}
	/**
	 * Null when the remote-control-object manager does not exist.
	 */
	public static String remoteControlObjectBrowserTableTypeFieldName(){
		if ( remoteControlObjectBrowserTableManager == null ) return null;
		return (String) remoteControlObjectBrowserTableManager.getConfigurationItem("typeFieldName");
	}
	/**
	 * Unchecked cast of the remote-control-object title-renderer list.
	 */
	public static ArrayList<RvConfigurationManager> remoteControlObjectBrowserTableTitleRenderer(){
		if ( remoteControlObjectBrowserTableManager == null ) return null;
		return (ArrayList<RvConfigurationManager>) remoteControlObjectBrowserTableManager.getConfigurationItem("TITLE RENDERER");
	}
	/**
	 * As with the animated-object browser, set() writes no RENDERER MANAGER here; the method only
	 * reads what the public manager holds.
	 */
	public static RvConfigurationManager remoteControlObjectBrowserTableRendererManager(){
		if ( remoteControlObjectBrowserTableManager == null ) return null;
		return (RvConfigurationManager) remoteControlObjectBrowserTableManager.getConfigurationItem("RENDERER MANAGER");
	}

}
