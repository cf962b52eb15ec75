package app.site;

import app.ProgressRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.FloatRange;
import util.gen.RvUtil;

/** IRvProgress that relies on its sub-IRvProgress.
 * 	Note that the callback is propagated from its sub-IRvProgress list and is not valid within the context of this single IRvProgress.
 */
public class RvProgressMulti extends IRvProgress {

	/** List of sub-progress. This list's growth should be monitored and/or controlled. */
	@NotNull
	protected List<ProgressRange>		m_vSubProgs;

	/** @return the number of steps, which is the number of sub-progress */
	@Override public int getNumSteps() { return m_vSubProgs.size(); }

	public RvProgressMulti() { m_vSubProgs = new ArrayList<>(); }
	
	/** Construct from a list of sub-progress. */
	public RvProgressMulti(@NotNull ProgressRange[] aSubProgs,
							@Nullable BiConsumer<Float, RvTranslation> cb) {
		// The array is copied into a new list, so later changes to the array do not affect this
		// progress.
		this(RvUtil.listCloneOf(Objects.requireNonNull(aSubProgs, "Sub-progress list cannot be null!")), cb);
	}
	
	/** Construct from a list of sub-progress. This instance's list *is* the specified instance! */
	public RvProgressMulti(@NotNull List<ProgressRange> vProgress,
							@Nullable BiConsumer<Float, RvTranslation> cb) {
		setCallback(cb);
		setSubProgs(vProgress);
	}
	
	/** Construct from a list of sub-progress. This instance's list *is* the specified instance! */
	public RvProgressMulti(@Nullable ProgressRange progParent,
							@NotNull List<ProgressRange> vProgress) {
		if (progParent != null)
			setCallback(progParent.getProg().getCallback());
		setSubProgs(vProgress);
		if (progParent != null)
			progParent.setProg(this);
	}
	
	/** Construct from a list of sub-progress. */
	public RvProgressMulti(@Nullable ProgressRange progParent,
							@NotNull ProgressRange[] aSubProgs) {
		this(progParent,
				RvUtil.listCloneOf(Objects.requireNonNull(aSubProgs, "Sub-progress list cannot be null!")));
	}
	
	/** Construct from number of sub-progress (that will equally divide the work of the specified parent). */
	public RvProgressMulti(@NotNull ProgressRange progParent,
							int numSubs) {
		this(progParent, createSubProgs(numSubs));
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Public modifier(s)
	
	/** Sets the sub-progress. */
	public final void setSubProgs(@NotNull ProgressRange[] aSubProgs) {
		setSubProgs(RvUtil.listCloneOf(Objects.requireNonNull(aSubProgs, "Sub-progress list cannot be null!")));
	}
	
	/** Sets the sub-progress list. This represents a steady state of the parent's progress. */
	public final void setSubProgs(@NotNull List<ProgressRange> vSubProgs) {
		// The list is stored as given, not copied, so the caller still shares it.
		m_vSubProgs = Objects.requireNonNull(vSubProgs, "Sub-progress list cannot be null!");
		// Every sub-progress must report through this instance's callback, scaled to its own
		// range.
		refreshCallback();
	}
	
	/** Refreshes the sub-progress list to have progress on each 'slot' (each sub-progress still unassigned). */
	public void refreshSubProgs(int iNumSubProgs) { setSubProgs(createSubProgs(iNumSubProgs)); }
	
	/** Create a list of 'iNumSubProgs' IRvProgress which basically divide the overall progress equally between the sub-progress. */
	public static List<ProgressRange> createSubProgs(int iNumSubProgs) {
		if (iNumSubProgs < 1)
			throw new IllegalArgumentException();
		List<ProgressRange> vSubProgs = new ArrayList<>(iNumSubProgs);
		// Equal slices: 4 sub-progress cover 0–25, 25–50, 50–75 and 75–100.
		float dF = 100f / iNumSubProgs;
		for (int i = 0; i < iNumSubProgs; ++i)
			vSubProgs.add(new ProgressRange(i * dF, (i + 1) * dF, new RvProgress(1)));
		return vSubProgs;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides
	
	@Override
	public boolean setStep(int iStep, RvTranslation trDesc) {
		// Finish the current sub-progress
		IRvProgress progSub = getSubProg();
		// Leaving a step finishes its sub-progress first, so that slot reports its full range.
		if (progSub != null)
			progSub.finish(null);

		// Move to the new step
		return super.setStep(iStep, trDesc);
	}

	/**
	 * Every sub-progress from the current step to the last is finished, including any that were
	 * skipped.
	 */
	@Override public void finish(RvTranslation trDesc) {
		// Finish the current & all sub-progress
		for (int i = getStep(); i < getNumSteps(); ++i)
			getSubProg(i).finish(null);
		
		// Call super
		super.finish(trDesc);
	}

	@Override public boolean isDone()
	{
		IRvProgress progSub = getSubProg();
		// While a current sub-progress exists, completion needs it done and the current step to be the last.
		if (progSub != null)
			return progSub.isDone() && getStep() >= getNumSteps() - 1;
		return super.isDone();
	}

	/** Relies on the sub-progress. */
	@Override public float getPercent() {
		// Check if we have (any) sub-progress
		if (!hasSubProg())
			return 0;

		// Rely on our child, if he exists
		ProgressRange progRange = getSubRange();
		// No sub-progress at the current step means all steps are done, so the result is 100.
		if (progRange == null)
			return 100;
		IRvProgress prog = progRange.getProg();

		// Return the (scaled) percent of the child
		FloatRange range = progRange.getRange();
		// The child's percent is scaled into its slot, e.g. 50% of the 25–50 slot gives 37.5.
		return range.min() + (range.size() * prog.getPercent() / 100);
	}

	/** @return true if we have (any) sub-progress */
	public boolean hasSubProg() { return !m_vSubProgs.isEmpty(); }

	@Override public ProgressRange getSubRange() { return getSubRange(-1); }
	@Override @NotNull public IRvProgress getProgLeaf() {
		ProgressRange progSub = getSubRange(-1);
		if (progSub == null)
			return super.getProgLeaf();
		return progSub.getProg().getProgLeaf();
	}

	/** Returns the sub-progress at index {@code i} (if valid). */
	@Nullable public ProgressRange getSubRange(int i) {
		// A negative index means the current step.
		if (i < 0)
			i = getStep();
		if (i >= getNumSteps())
			return null;
		return m_vSubProgs.get(i);
	}

	/** Returns the sub-IRvProgress at index {@code i} (if valid). */
	@Nullable public IRvProgress getSubProg(int i) {
		ProgressRange range = getSubRange(i);
		if (range == null)
			return null;
		return range.getProg();
	}

	/** Overrides the callback. Dispatch all events registered in the m_vSubProgs (see {@link #refreshCallback()}). */
	@Override
	public final void setCallback(BiConsumer<Float, RvTranslation> cb) {
		super.setCallback(cb);
		refreshCallback();
	}
	
	/** Refreshes the callback of all events registered in the m_vSubProgs. */
	private void refreshCallback() {
		if (m_vSubProgs == null)
			return;
		for (ProgressRange progRange : m_vSubProgs)
			refreshCallback(progRange);
	}
	
	/** Refreshes the callback of a single IRvProgress registered in the m_vSubProgs. */
	private void refreshCallback(ProgressRange progRange) {
		progRange.getProg().setCallback((fProg, trDesc) -> {
			// Dispatch event
			FloatRange range = progRange.getRange();
			// Scales child progress into this slot, e.g. 40 within 50–100 gives 70; null is passed
			// on unchanged.
			Float fProgScaled = (fProg == null) ? null
					: range.min() + (fProg / 100 * range.size());
			// Reads getCallback() each time an event fires, so a callback set later still receives
			// the events.
			getCallback().accept(fProgScaled, trDesc);
		});
	}

	/** Sets the number of steps from the current sub-progress. */
	@Override
	public boolean setNumSteps(int iNumSteps) {
		// The step count applies to the current sub-progress, not to this progress, whose steps
		// are fixed by the list size.
		IRvProgress progSub = getSubProg();
		if (progSub == null)
			return false;
		return progSub.setNumSteps(iNumSteps);
	}

	/** Returns the description of us and our leaf sub-progress counterparts.
	 * 	Format: [Main description] -> [Sub-progress leaf percentage range: previous sub-progress leaf description]
	 */
	@Override public String toString() {
		String s = super.toString();

		ProgressRange range = getSubRange();
		if (range != null) {
			FloatRange rng = range.getRange();
			s += String.format(" -> [%.0f%%-%.0f%% %s]", rng.min(), rng.max(),
					range.getProg().toString());
		}

		return s;
	}

	public boolean setProg(IRvProgress rvProgress) {
		return setProg(rvProgress, -1);
	}
	
	/**
	 * Set Progress. All previous progresses should be set as "done" before executing this method.
	 * 
	 * @param rvProgress		Progress to set
	 * @param i					Index of the sub-progress (negative for the current step)
	 * @return true if progress was set, false if this progress is done or there is no sub-progress at {@code i}
	 */
	public boolean setProg(IRvProgress rvProgress, int i) {
		// A finished progress takes no new sub-progress.
		if(isDone())
			return false;
		ProgressRange progRange = getSubRange(i);
		if (progRange == null)
			return false;
		
		progRange.setProg(rvProgress);
		
		// The new progress first gets m_cbStepped, and refreshCallback then replaces it with the
		// scaling callback for this slot.
		rvProgress.setCallback(m_cbStepped);
		refreshCallback(progRange);
		return true;
	}
}
