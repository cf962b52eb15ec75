package ui.edition;

import app.appstate.RvAppState;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;

import ui.edition.RvEditionEvent.EditionEventType;

import util.orga.RvConfigurationManager;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;

/**
 * Base class for objects that can manipulate a transform in the 3d world.
 * <p>
 * Objects of this type and related can override the MouseListener methods to
 * respond to mouse actions.
 * <p>
 * RvEditionGizmos have two principal components: the BranchGroup that defines
 * how the object will be displayed 3d in the canvas. The BranchGroup is assigned to a
 * specific Canvas3D from which the gizmo can be edited. Each type of geometry that needs
 * to be drawn should be delegated to the {@link #createBranchGroupForPanel(RvPanel)} method.
 * <br>
 * The second element is the {@link #drawOverlay(Graphics2D, RvAppState.FrameType, RvPanel)} method, that overrides the
 * similarly named method from {@link IRvCanvasOverlayContributor}. The only reason
 * I had to put this info here is just to say that the final implementations of this virtual
 * method should manage the interaction that is not handled by the Java3D environment, such as
 * what happens when a mouse is hovering over a point in the screen, even if there is nothing there 
 * (with Java3D we could only handle onMouseMove events over actual geometry).
 * @see RvEditMode
 *
 */
public abstract class RvEditionGizmo implements MouseListener, IRvCanvasOverlayContributor, RvEditionEventListener {
	
	
	/* Fields */
	
	private boolean m_active;
	
	private boolean m_currentlyEditing;
	
	private final RvEditMode m_parentMode;
	
	protected final Map<Canvas3D, BranchGroup> m_branchGroups;
	
	/* Methods */
	
	public RvEditionGizmo(RvEditMode parent) {
		m_parentMode = parent;
		m_branchGroups = new HashMap<>();
	}
	
	/**
	 * Get a reference to the branchgroup object used by this
	 * gizmo. If null, returns null. If it hasn't been created yet,
	 * create one.
	 * <br>
	 * Returning null from here doesn't mean that the gizmo has no
	 * geometry to show: possibly if the editable is not in a certain
	 * state where the geometry should be displayed.
	 */
	public BranchGroup getBranchGroup(RvPanel panel) {
		Canvas3D canvas = panel.canvas();
		BranchGroup group = m_branchGroups.get(canvas);
		// A null result is not cached, so createBranchGroupForPanel is tried again on the next
		// call for that canvas.
		if (group == null) {
			group = createBranchGroupForPanel(panel);
			if (group != null)
				m_branchGroups.put(canvas, group);
		}
		return group;
	}
	
	/**
	 * Checks a condition to determine if the whole gizmo should be displayed
	 * or not.
	 * <br>
	 * Not mandatory to use, leaving it as is always returns false.
	 */
	protected boolean isDisplayedInPanel (RvPanel panel) { return false; }
	
	/**
	 * You can do this by looking up the parent panel if you need it.
	 * The method must initialize, setup and return the whole branchgroup
	 * of objects that will be used by this gizmo.
	 */
	protected abstract BranchGroup createBranchGroupForPanel (RvPanel panel);
	
	/**
	 * ATTENTION: this is only to be used for internal cleanup.
	 * From a gizmo implementation, at the end of your life time 
	 * you may want to get rid of your branch group.
	 * Call this with the correct parameters.
	 */
	protected final void forgetCanvasBranchgroup (BranchGroup group) {
		
		// Only the first canvas mapped to this group is forgotten, then the loop stops.
		for (Map.Entry<Canvas3D, BranchGroup> e : m_branchGroups.entrySet()) {
			if (e.getValue() == group) {
				forgetCanvasBranchgroup(e.getKey(), group);
				return;
			}
		}
		
	}
	
	/**
	 * ATTENTION: this is only to be used for internal cleanup.
	 * From a gizmo implementation, at the end of your life time 
	 * you may want to get rid of your branch group.
	 * Call this with the correct parameters.
	 */
	protected final void forgetCanvasBranchgroup (Canvas3D canvas, BranchGroup group) {
		// Removes the entry only if the canvas still maps to this exact group.
		m_branchGroups.remove(canvas, group);
	}
	
	protected final void applyEditionAction (RvEditMode.ActionType type, RvConfigurationManager params) {
		// While the flag is set, this gizmo ignores events caused by its own edit, because
		// editEventHappened skips updateWithEditionEvent. An exception from applyEditAction leaves
		// the flag set and mutes the gizmo.
		m_currentlyEditing = true;
		m_parentMode.applyEditAction(type, params);
		m_currentlyEditing = false;
	}
	
	@Override
	public abstract boolean drawOverlay (Graphics2D graphics, RvAppState.FrameType frameType, RvPanel panel);
	
	@Override
	public boolean isActive(RvPanel panel) {
		// The panel is ignored; activity is one flag for all panels.
		return m_active;
	};
	
	/* MouseListener methods */
	
	@Override
	public void mouseClicked(MouseEvent e) { }

	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mousePressed(MouseEvent e) { }

	@Override
	public void mouseReleased(MouseEvent e) { }
	
	
	/* Edition Listener methods */
	
	@Override
	public final void editEventHappened (RvEditionEvent event) {
		// The gizmo is active from the start of an edition to its end.
		if (event.getType() == EditionEventType.EDITION_START)
			m_active = true;
		else if (event.getType() == EditionEventType.EDITION_END)
			m_active = false;
		// Events raised during this gizmo's own applyEditionAction are dropped here; all others
		// reach updateWithEditionEvent.
		if (!isEditing())
			updateWithEditionEvent(event);
	}
	
	private boolean isEditing () {
		return m_currentlyEditing;
	}
	
	/**
	 * When an edition event happens, this will be called by {@link #editEventHappened(RvEditionEvent)} if
	 * {@link #isEditing()} returns false. It will save some processing resources because
	 * if this class hangs on event listeners for editing, there is high chance it is the
	 * object editing it that happened and the information will be already there.
	 */
	protected abstract void updateWithEditionEvent (RvEditionEvent event);

}
