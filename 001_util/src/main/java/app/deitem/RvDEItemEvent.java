package app.deitem;

import app.group.RvGroupStructureEvent;

public class RvDEItemEvent {
	/***
	 * type des events possible 
	 *
	 */
	public enum Type {
		DRAWN_ON_TOP_VIEW_MODIFIED,
		DRAWN_ON_POV_MODIFIED,
		IS_PICKING_CONTRIBUTOR_MODIFIED,
		SRC_LOCATOR_NAME_MODIFIED,
		SITE_STRUCTURE_NODE_PATH_MODIFIED,
		SRC_LOCATOR_ACQUISITION_KEY_MODIFIED,
		CREATOR_ID_MODIFIED,
		DATE_LAST_MODIFIED,
		NAME_MODIFIED,
		ITEM_GROUP_MODIFIED,
		COMMENTS_MODIFIED,
		HYPERLINK_MODIFIED,
		SELECTED_VERTEX_INDEX_MODIFIED,
		CONSTITUANT_MODIFIED,
		STRUCTURE_MODIFIED,
		PICKING_CONTRIBUTOR_MODIFIED,
		APPEARANCE_MODIFIED,
		TRANSPARENCY_MODIFIED,
		ITEM_DELETED,
		VERTEX_INSERTED,
		VERTEX_REMOVED,
		CREATE_MODE_TERMINATED,
		ATTACHED_FILE_MODIFIED,
		DRAWN_ON_3D_MODIFIED,
		DISPLAY_DISTANCE_THRESHOLD_MODIFIED,
		DISPLAY_OVERLAY_NAME_MODIFIED,
		DISPLAY_OVERLAY_COMMENTS_MODIFIED,
		MATRIX_MODIFIED,

		/**
		 * Type says what changed. isLightOperation separately marks a lighter operation, and
		 * listeners may use it to skip heavy work.
		 */
		METADATA_SET_MODIFIED,  // Set of metadata associated to the item was modified.
		
		RECALCULATE_SHAPE,

		RECALCULATE_OVERLAY_SHAPE,
		SPECIFIC_DATA_MODIFIED,


		ITEM_ADDED,
		ITEM_REMOVED,
		ITEM_MOVED,
		ITEM_MODIFIED,

		GROUP_ADDED,
		GROUP_REMOVED, 
		GROUP_MODIFIED, 
		GROUPS_MODIFIED, 
		GROUP_SELECTION_MODIFIED,
		GROUP_ACTIVE_MODIFIED, 
		GROUP_COLOR_MODIFIED,
		GROUP_DRAWN_MODIFIED, 
		GROUP_MODIFIED_LIGHT,
		GROUPS_REMOVED, 
		STRUCTURE_RESET,
		
		ITEM_MOVED_TO_OR_FROM_TRASH,
		
		UNDEFINED
	}

	private RvGroupStructureEvent.EventStage m_stage;

	public RvGroupStructureEvent.EventStage getStage() {
		return m_stage;
	}

	/**
	 * Setters return this so calls can be chained on construction. The stage is null until it is
	 * set.
	 */
	public RvDEItemEvent setStage(RvGroupStructureEvent.EventStage stage) {
		m_stage = stage;
		return this;
	}

	/**
	 * The event type
	 */
	private Type m_type;

	/**
	 * The item where the event came/is dispatched from.
	 */
	private RvDEItem m_item;

	/**
	 * Whether the operation generating this event should be considered as part of a lighter or heavier operation.
	 */
	private boolean m_bLight;

	private Object m_userData = null;

	/**
	 * 
	 * @param item
	 * @param type
	 */
	public RvDEItemEvent(RvDEItem item, Type type) {
		// A light operation defaults to false unless the three-argument constructor or
		// setLightOperation is used.
		m_item = item;
		m_type = type;
	}

	/**
	 * 
	 * @param ite
	 * @param type
	 * @param bLightOperation
	 */
	public RvDEItemEvent(RvDEItem ite, Type type, boolean bLightOperation) {
		this(ite, type);
		m_bLight = bLightOperation;
	}

	public RvDEItem item() {
		return (m_item);
	}

	public RvDEItemEvent setLightOperation(boolean bLight) {
		m_bLight = bLight;
		return this;
	}

	public boolean isLightOperation() {
		return (m_bLight);
	}

	public Object userData() {
		return (m_userData);
	}

	public void setUserData(Object data) {
		m_userData = data;
	}

	public Type type() {
		return (m_type);
	}

}
