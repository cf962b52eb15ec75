/*
 * Public fields with no behaviour hold the hooking state of a scenario element: the timed hook
 * list, the current and saved parent elements, and matrices saved before and after hooking.
 */
package planning.my4DElement.scenario;

import java.util.List;

import planning.helper.KinematicHookObjectTimed;

import tuples.Matrices;

public class My4DynHookParam {
	//hooking state
	public List< KinematicHookObjectTimed > m_hookTemporalList;
    public My4DynScenarioElement m_parentKinematicHook;
    public My4DynScenarioElement m_parentKinematicHookSave;
    public KinematicHookObjectTimed m_currentParentHook;
    public Matrices.Mat4d m_saveParentMatrixBeforeHooking;
    public Matrices.Mat4d m_saveChildMatrixAfterHooking;
    public Matrices.Mat4d m_saveChildMatrixBeforeHooking;
    public Object m_currentReference;
}
