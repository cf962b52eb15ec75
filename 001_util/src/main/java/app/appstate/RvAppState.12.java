package app.appstate;
import algo.detection.RvDetectionListener;
import app.project.RvProjectListener;
import calibration.RvImagePanelListener;
import view.gen.RvPanelListener;

/**
 * One app state object receives panel, image panel, project and detection callbacks together;
 * subclasses supply the handlers.
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener,
		RvDetectionListener {

	public enum FrameType {
		POV, TOP_VIEW, VIEW3D, GROUP_BROWSER, ALL, EXPLORE, UNKNOWN
	}

	public enum Status {
		/**
		 * atLeast compares declaration order, so reordering these constants changes every check.
		 * ERROR sits after CREATED, so an errored state counts as at least CREATED but never as
		 * INITIALIZED or READY.
		 */
		CREATED, ERROR, INITIALIZED, READY;

		/**
		 * True when this status is cmp or later; for example, READY.atLeast(INITIALIZED) is true
		 * and ERROR.atLeast(INITIALIZED) is false.
		 */
		public boolean atLeast(Status cmp) {
			if (ordinal() >= cmp.ordinal()) {
				return true;
			}
			return false;
		}
	}

	public enum PanelContentMode {
		MANUAL, AUTOMATIC
	}

	public enum OperationType {
		BEFORE_DELETE_VERTEX,
		DELETE_VERTEX,
		BEFORE_DELETE_EDGE,
		DELETE_EDGE,
		AFTER_DELETE_EDGE,
		BEFORE_DELETE_FACE,
		DELETE_FACE,
		AFTER_DELETE_FACE,

		BEFORE_DELETE_ITEMS,
		BEFORE_DELETE_ITEM_GROUP,
		BEFORE_DELETE_LOCATOR,
		BEFORE_DELETE_NODE,

		BEFORE_EXIT,

		BEFORE_SET_POV_PANEL,
		BEFORE_CREATE_POV_WINDOW, 
		BEFORE_REMOVE_WINDOW, 

		FINISH_LOADING_DE,

		LOAD_TRANSIENT_DATA_START,
		LOAD_TRANSIENT_DATA_READY,
		SET_ITEM_CREATE_MODE_CLASS,

		DELETE_ITEMS,
		DELETE_ITEM_GROUP,

		SET_POV_PANEL,

		CREATE_POV_WINDOW,
		CREATE_POV_WINDOW_PANEL,

		CHANGE_LOCATOR_IN_CURRENT_WINDOW,

		MOVE_VIEWER_IN_CURRENT_WINDOW,

		BEFORE_CLOSE_POV_WINDOW,

		CLOSE_POV_WINDOW,

		AFTER_CLOSE_POV_WINDOW,

		SHOW_POV_WINDOW,

		GROUP_SHARED,

		LOCATOR_MATRIX_MODIFIED,

		BEFORE_UNLOAD_PROJECT,

		REMOVE_WINDOW,
		REMOVE_SITE_LEVEL_WINDOW,

		CREATE_ITEM,

		CREATE_ITEM_GROUP,

		DELETE_LOCATOR,

		DELETE_NODE,

		CREATE_SITE_LEVEL_VIEW_PANEL,

		CREATE_TOP_VIEW,

		CREATE_TOP_VIEW_PANEL,

		PROPAGATE_CURSOR3D_CHANGE,

		APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL,

		APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL,

		APPLY_NODE_IN_SITE_LEVEL_COMPONENT,

		AFTER_LOAD_DE,

		AFTER_DELETE_VERTEX,

		AFTER_DELETE_ITEMS,

		AFTER_DELETE_ITEM_GROUP,

		AFTER_DELETE_LOCATOR,

		AFTER_DELETE_NODE,

		AFTER_CREATE_POV_WINDOW,

		AFTER_SET_POV_PANEL,

		AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,

		AFTER_REMOVE_WINDOW,

		AFTER_REMOVE_SITE_LEVEL_WINDOW,

		AFTER_CREATE_ITEM,

		AFTER_CREATE_ITEM_GROUP,

		AFTER_CREATE_TOP_VIEW,

		AFTER_CREATE_SITE_LEVEL_VIEW,

		SHOW_IN_OPEN_VIEWS,

		FORCE_SHOW_3DVIEW,

		AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL,

		SHOW_DOCK_ORTHO,

		LOAD_PLUGIN,

		PROPAGATE_ITEM_SELECTION_CHANGE,

		SWITCH_LOCATOR_SCANUHDMODE,

		AFTER_SWITCH_LOCATOR_SCANUHDMODE,

		ON_DETECTION_PROGRESS,

		RELEASE_EDIT_CONSTRAINTS,
		EDIT_CONSTRAINTS_CHANGED,

		CHANGE_ALLOW_FOREIGN_STATION_DISPLAY,

		UPDATE_3DVIEW,
		LAUNCH_GUI,

		MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED,

		MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED,
		
		LOAD_SITE_STRUCTURE,

		COORDINATE_SYSTEM_LIST_UPDATED,

		LOAD_GRAPHICAL_SETTINGS,
		
		LOAD_ALGO_SETTINGS,

		SET_INDEX_DOC,

		SET_LICENCE_DOC,

		TOOL_ATTACHED,
		
		TOOL_DETACHED,
		
		ON_UPDATE_GRAPHICAl_SETTINGS,
		DOUBLE_CLICK_ON_ITEM,

		RELEASE_MANIPULATOR
	}

	public enum MessageTypes {
		/**
		 * The kind codes do not follow declaration order (WARNING is 2, INFORMATION is 1), so
		 * callers needing the code must use getKind(), not ordinal().
		 */
		ERROR(0), WARNING(2), INFORMATION(1), QUESTION(3), PLAIN(-1);

		/**
		 * The -1 initial value is always overwritten by the constructor.
		 */
		private int m_kind = -1;

		MessageTypes(int kind) {
			m_kind = kind;
		}

		public int getKind() {
			return m_kind;
		}
	}

}
