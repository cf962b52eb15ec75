/*
 * Holds what the pointer is over in the planning view and the last mouse action, in public fields
 * that callers read and write directly. clear() restores the hover and mouse fields to their
 * initial values but leaves m_selectedTask, so a selected task survives a clear.
 */
package planning;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import planning.helper.IRvSelectionContext;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

public class RvMy4DPlanningSelectionContext implements IRvSelectionContext {

	public ArrayList<RvMy4DCoActivityElement> m_hoveredCoactivities = null;
	public RvMy4DBusinessNode m_hoveredBusinessNode = null;
	public RvMy4DActivityNode m_hoveredActivityNode = null;
	public My4DTask m_selectedTask = null;

	/**
	 * These defaults, a plain move with the first button and no clicks, are the same values
	 * clear() restores.
	 */
	public int m_mouseActionType = MouseEvent.MOUSE_MOVED;
	public int m_mouseButton = MouseEvent.BUTTON1;
	public int m_nbClick = 0;


	@Override
	public void clear() {
		m_hoveredCoactivities = null;
		m_hoveredBusinessNode = null;
		m_hoveredActivityNode = null;
		m_mouseActionType = MouseEvent.MOUSE_MOVED;
		m_mouseButton = MouseEvent.BUTTON1;
		m_nbClick = 0;
	}

}
