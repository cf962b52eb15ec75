package ui.edition;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

import ui.edition.RvEditionEvent.EditionEventType;

import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

/**
 * Edition mode base class.
 * <br>
 * Manipulation modes changes the way interaction is handled in the application.
 * <br>
 * Each mode is related to a value type and will allow manipulating it accordingly
 * to its type (matrices we can use special gizmos to select and manipulate in 3d).
 * @see RvEditionGizmo
 *
 */
public abstract class RvEditMode {
	
	
	/* Enum */
	
	public static enum ActionType {
		TRANSLATE,
		ROTATE,
		DEFAULT
	};
	
	public static final ActionType[]
		MANIPULATOR_ALL_ACTION_TYPES = new ActionType[] {
				ActionType.TRANSLATE,
				ActionType.ROTATE
		}, 
		MANIPULATOR_ROTATION_ACTIONS = new ActionType[] {
				ActionType.ROTATE
		},
		MANIPULATOR_TRANSLATE_ACTIONS = new ActionType[] {
				ActionType.TRANSLATE
		},
		NONE = new ActionType[0];
	
	/**
	 * Only TRANSLATE and ROTATE count as matrix transforms; DEFAULT and null return false.
	 */
	public static boolean isActionOfTypeMatrixTransform (ActionType actionType) {
		if (actionType == ActionType.TRANSLATE || actionType == ActionType.ROTATE)
			return true;
		return false;
	}
	
	
	/* Fields */
	
	private ActionType m_type;
	private IRvEditable m_target;
	
	/**
	 * List of gizmos to be used if this edit mode is selected for an
	 * {@link IRvEditable} object.
	 */
	private final ArrayList<RvEditionGizmo> m_gizmos = new ArrayList<>();
	
	/**
	 * Context object that can be used to store and deliver temporary values between the different
	 * elements that need to use an edit mode at an instant.
	 */
	private RvConfigurationManager m_context;
	
	protected Component m_propertyComponent;
	
	
	/* Properties */
	
	public ActionType getType () { return m_type; }
	
	/**
	 * Add a new gizmo to this mode's list. If the gizmo was already 
	 * added it won't be added again.
	 */
	protected void addGizmo (RvEditionGizmo gizmo) {
		// Gizmos are kept unique, so the target never gets the same gizmo listener twice from this
		// method.
		if (!m_gizmos.contains(gizmo)) {
			m_gizmos.add(gizmo);
			if (m_target != null)
				m_target.addEditionEventListener(gizmo);
		}
	}
	
	/**
	 * Finds the given gizmo and removes it from the list of active gizmos.
	 */
	protected void removeGizmo (RvEditionGizmo gizmo) {
		m_gizmos.remove(gizmo);
		if (m_target != null)
			m_target.removeEditionEventListener(gizmo);
	}
	
	/**
	 * Gets the IRvEditable target that is currently linked to this mode.
	 * <br>
	 * To change, use {@link #setTarget(IRvEditable)}.
	 */
	public IRvEditable getCurrentTarget () { return m_target; }
	
	
	/**
	 * Load the given IRvEditable as this mode's target.
	 */
	public void setTarget (IRvEditable target, boolean clearContext) {

		IRvEditable previousTarget = m_target;
		m_target = target;
		
		// When clearContext is true, the context is replaced before any event is dispatched, so
		// listeners of EDITION_START see an empty context.
		if (clearContext)
			clearContext();
		
		// EDITION_END goes to the old target before EDITION_START goes to the new one; if both are
		// the same object, its listeners get an end and then a start.
		if (previousTarget != null) {
			previousTarget.dispatchEventWith(EditionEventType.EDITION_END);
		}
		
		// add/remove gizmos from the new objects
		for (RvEditionGizmo g : m_gizmos) {
			
			// Gizmos are moved after EDITION_END is sent, so they get the previous target's end
			// event and the new target's start event.
			if (previousTarget != null)
				previousTarget.removeEditionEventListener(g);
			
			if (m_target != null)
				m_target.addEditionEventListener(g);
		}
		
		RvConfigurationManager params = new RvConfigurationManager();
		// Listeners of EDITION_START can read this mode under the "EDITMODE" key.
		params.setConfigurationItem("EDITMODE", this);
		
		if (m_target != null) {
			m_target.dispatchEventWith(EditionEventType.EDITION_START, params);
		}
	}
	
	/**
	 * Calls {@link #setTarget(IRvEditable, boolean)} with <b>true</b> for the
	 * clear context parameter.
	 */
	public void setTarget (IRvEditable target) {
		setTarget(target, true);
	}
	
	
	/**
	 * To be used by external classes or objects.
	 * Get a reference to the context object of the edit mode.
	 */
	public RvConfigurationManager getContext () { return m_context; }
	
	/**
	 * Reset the values and clear the context object to the
	 * default.
	 */
	public void clearContext () {
		m_context = new RvConfigurationManager ();
	}
	
	
	/* Methods */
	
	/**
	 * Option constructor only assigning the action type 
	 * and target object for this mode.
	 * <p>
	 * Creates an empty context as well.
	 * 
	 * @param type
	 * @param target
	 */
	public RvEditMode (ActionType type, IRvEditable target) {
		m_type = type;
		m_target = target;
		m_context = new RvConfigurationManager();
	}
	
	protected abstract Component createPropertyComponent ();
	
	/**
	 * Get the edition component of this edit mode. The component is used to display 
	 * a GUI panel to manipulate parameters of this edit mode. The component is
	 * cached and will be returned always the same one for a given edit mode.
	 */
	public Component getEditionComponent () {
		// Built once on first request and cached; later calls return the same component.
		if (m_propertyComponent == null) {
			m_propertyComponent = createPropertyComponent();
		}
		return m_propertyComponent;
	}
	
	/**
	 * Applies the given action to the target, using the dedicated method
	 * for it ({@link IRvEditable#applyEditAction(ActionType, RvConfigurationManager)}).
	 * Does nothing if there is no target.
	 */
	public void applyEditAction (ActionType type, RvConfigurationManager params) {
		if (m_target != null)
			m_target.applyEditAction(type, params);
	}
	
	
	/* Static edit modes to be used by the application, by action type */
	private static final Map<ActionType, RvEditMode> s_modes = new HashMap<>();
	static {
		// Only TRANSLATE has a shared mode; getMode returns null for ROTATE and DEFAULT.
		s_modes.put(ActionType.TRANSLATE, new RvTranslateEditMode(null));
	} 
	
	public static RvEditMode getMode (ActionType type) {
		return s_modes.get(type);
	}
	
	/**
	 * Show all the gizmos for this edit mode on the given panel.
	 */
	public void showInPanel(RvPanel panel) {
		for (RvEditionGizmo gizmo : m_gizmos) {
			BranchGroup bg = gizmo.getBranchGroup(panel);
			
			if (bg != null) {
				// A child is only added if it is not already under the misc group, so repeated
				// calls do not attach the same branch group twice.
				TransformGroup tg = panel.canvas().miscGroupTG();
				
				//TODO potential problem here
				if (tg.indexOfChild(bg) == -1)
					panel.canvas().miscGroupTG().addChild(bg);
			}
		}
	}
	
	/**
	 * Remove all the gizmos from the view for this edit mode.
	 */
	public void hideInPanel(RvPanel panel) {
		for (RvEditionGizmo gizmo : m_gizmos) {
			// This may create a branch group that was never shown, since getBranchGroup builds it
			// on first request; it is unlike showInPanel, where a null group is skipped.
			BranchGroup bg = gizmo.getBranchGroup(panel);
			
			TransformGroup tg = panel.canvas().miscGroupTG();
			
			//TODO again potential problem here
			if (tg.indexOfChild(bg) != -1)
				panel.canvas().miscGroupTG().removeChild(bg);
		}
	}
	
}
