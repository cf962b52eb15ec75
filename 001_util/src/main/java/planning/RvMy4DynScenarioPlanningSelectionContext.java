/*
 * Hover and mouse state for the scenario planning view, kept in public fields. clear() resets the
 * hovered scenario, the hovered scenario element and the mouse fields, while m_hoveredMoveConflict
 * and m_selectedMy4DynElt keep their values.
 */
package planning;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import planning.helper.IRvSelectionContext;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

public class RvMy4DynScenarioPlanningSelectionContext implements IRvSelectionContext {

	public ArrayList<RvMy4DMoveConflictElement> m_hoveredMoveConflict = null;
	public My4DynScenario m_hoveredScenarioNode = null;
	public My4DynScenarioElement m_hoveredScenarioElementNode = null;
	public My4DynElement m_selectedMy4DynElt = null;

	/**
	 * These start as a plain move with the first button and no clicks, the same values clear()
	 * restores.
	 */
	public int m_mouseActionType = MouseEvent.MOUSE_MOVED;
	public int m_mouseButton = MouseEvent.BUTTON1;
	public int m_nbClick = 0;


	@Override
	public void clear() {
		m_hoveredScenarioNode = null;
		m_hoveredScenarioElementNode = null;
		m_mouseActionType = MouseEvent.MOUSE_MOVED;
		m_mouseButton = MouseEvent.BUTTON1;
		m_nbClick = 0;
	}

}
