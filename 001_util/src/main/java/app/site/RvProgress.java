/*
 * Tracks progress as a plain step count with no nested sub-progress; the constructor requires at
 * least one step, and later resizing keeps the count above the step already reached.
 */
package app.site;

import app.ProgressRange;

public class RvProgress extends IRvProgress {
	
	/** Number of steps */
	protected int		m_iNumSteps;

	public RvProgress(int iNumSteps) {
		if (iNumSteps < 1)
			throw new IllegalArgumentException("A 'progress' must have at least 1 step!");
		m_iNumSteps = iNumSteps;
	}

	@Override public int getNumSteps() { return m_iNumSteps; }

	@Override
	public boolean setNumSteps(int iNumSteps) {
		// A new count must exceed the current step, so at step 3, setNumSteps(3) returns false.
		if (iNumSteps <= getStep())
			return false;
		m_iNumSteps = iNumSteps;
		return true;
	}

	/** @return null! This IRvProgress doesn't have a sub-progress. */
	@Override public ProgressRange getSubRange() { return null; }
}
