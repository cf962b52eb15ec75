package view.gen;

import rv3D.NotNull;

import util.gen.RvUtil;

/**
 * RvPanelEvent is the usage of the multiple events possible for a an RvPanel
 * <p>
 * References : RvPanel, RvPanelAdapter, RvPanelListener
 * @see RvPanel
 * @see RvPanelAdapter
 * @see RvPanelListener
 * 
 *
 */
public class RvPanelEvent
{

	/**
	 * RvPanel from which the event originates.
	 */
	private final RvPanel m_source;

	/**
	 * Type of the event
	 */
	private final EventType m_type;

	/**
	 * Used to keep data Before
	 */
	public final Object oldValue;

	/**
	 * Used to keep data after
	 */
	public final Object newValue;

	/**
	 * Event types that can be observed from an RvPanel.<br>
	 * In order to avoid any conflicts, event types are 
	 * { 0 ... 2^n } 
	 * <p> 
	 * 
	 */
	public enum EventType implements IRvMaskEnum 
	{
		/** A mouse button has been released */		
		EVT_TYPE_MOUSE_RELEASED,
		/** A mouse button has been pressed */
		EVT_TYPE_MOUSE_PRESSED,

		/**
		 * The enum order defines each type's bit position in the mask used by match, so reordering
		 * or inserting constants changes existing masks.
		 */
		EVT_TYPE_DEPTH_OK,
		/** off-line image has been taken */
		EVT_TYPE_IMAGE_OK,

		/** Panel has become active */
		EVT_TYPE_FADED_IN,

		/** BIM / Bldg calculation over  */
		EVT_TYPE_CALC_OK,

		/** The 3D rendering has been finished */
		EVT_TYPE_FINISHED,

		/** presence of +/- activation */
		EVT_TYPE_HISTORY_CHANGE,
		/** Field of View has changed */
		EVT_TYPE_FOV_CHANGE,
		
		/** to notice the direction change, -> TOP */
		EVT_TYPE_ORIENT_CHANGE,
		
		/** mouse position has changed */
		EVT_TYPE_MOUSEPOS_CHANGE,		
		/**
		 * Constant positions matter for mask matching; new types go before EVT_TYPE_NULL to keep
		 * existing bits stable.
		 */
		EVT_TYPE_MOUSE_ENTER,
		EVT_TYPE_MOUSE_LEAVE,

		/** a structure point is being picked */
		EVT_TYPE_PICK,

		/** closes the panel */
		EVT_TYPE_CLOSE,

		/** opens the panel */
		EVT_TYPE_OPEN,

		/** Dummy event type */
		EVT_TYPE_NULL,
	}	

	/**
	 * Constructor.<br>
	 *<br>
	 * @param source
	 *            originator of the event [RvPanel]<br>
	 * @param type
	 *            event type<br>
	 * @param oldV
	 * @param newV
	 */
	public RvPanelEvent(RvPanel source, EventType type, Object oldV, Object newV)
	{
		m_source = source;
		m_type = type;
		oldValue= oldV;
		newValue= newV;
	}

	/**
	 * simple constructor
	 * @param source
	 * @param type 
	 */
	public RvPanelEvent(RvPanel source, EventType type)
	{
		this(source, type, null, null);
	}

	/**
	 * quick check to see if match
	 * @param mask
	 * @return Boolean
	 *		    <=> m_type.match(mask)
	 */
	public boolean matchTypeMask(int mask)
	{
		// Mask matching is delegated to IRvMaskEnum, as the "{ 0 ... 2^n }" note suggests: one bit
		// per type so masks can be combined.
		return m_type.match(mask);
	}

	/**
	 * Type accessor
	 * @return EventType
	 * <=> m_type
	 */
	public EventType getType()
	{
		return m_type;
	}

	/**
	 * Attribute accessor<br>
	 * 
	 * 
	 * @return RvPanel
	 *=> m_source
	 */
	public RvPanel source()
	{
		return m_source;
	}

	// data stuff
	/**
	 * compare class of obj with oldValue & newValue 
	 * @param classBeforeAndAfter
	 * @return boolean
	 */
	public boolean isDataType(@NotNull final Class<?> classBeforeAndAfter)
	{
		// The same class is required for both the old and the new value.
		return isDataType(classBeforeAndAfter, classBeforeAndAfter);
	}

	/**
	 * Checks the class of the event old/new value.
	 * 
	 * @param classBefore
	 *            old value's data type
	 * @param classAfter
	 *            new value's data type
	 * @return boolean
	 */
	private boolean isDataType(@NotNull final Class<?> classBefore, @NotNull final Class<?> classAfter)
	{
		// isInstance is false for null, so an event with a null old or new value never matches any
		// data type.
		if (classBefore.isInstance(oldValue) && classAfter.isInstance(newValue))
			return true;
		return false;
	}

	/**
	 * Checks if the event has data type matching before and
	 * after event.
	 * 
	 * @param evtType
	 *            the event type
	 * @param classBeforeAndAfter
	 *            new and old value's data type
	 * @return boolean
	 */
	public boolean isOfType(final EventType evtType, final Class<?> classBeforeAndAfter)
	{
		// This needs both the event type and the data type to match. It is the usual way to filter
		// events carrying typed payloads.
		return m_type == evtType && isDataType(classBeforeAndAfter);
	}

	/**
	 * Checks if the event has data type matching before and after event.
	 * @param evtType
	 *            the event type
	 * @param classBefore
	 *            old value's data type
	 * @param classAfter
	 *            new value's data type
	 * @return boolean
	 */
	public boolean isOfType(final EventType evtType, final Class<?> classBefore, final Class<?> classAfter)
	{
		return m_type == evtType && isDataType(classBefore, classAfter);
	}

	/**
	 * Casts the event old value object to the given 
	 * type if it matches, returns null otherwise.
	 * @param <T> the desired data type
	 * @param dataType the desired data type
	 * @return T
	 */
	public <T> T castOldValue(final Class<T> dataType)
	{
		// The old value is returned only if it is a dataType instance, otherwise null, so callers
		// must check the result.
		return RvUtil.safeCastOrNull(oldValue, dataType, false);
	}

	/**
	 * Casts the event new value object to the given 
	 * type if it matches, returns null otherwise.
	 * @param <T> the desired data type
	 * @param dataType the desired data type
	 * @return T
	 */
	public <T> T castNewValue(final Class<T> dataType)
	{
		return RvUtil.safeCastOrNull(newValue, dataType, false);
	}

}
