package app.site;

import app.ProgressRange;

import java.util.function.BiConsumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvNonTranslation;
import util.RvTranslation;

/**
 * Generic progress indicator.
 */
public abstract class IRvProgress
{
    protected int m_iStep;

    @Nullable
    protected BiConsumer<Float, RvTranslation> m_cbStepped = null;

    /**
     * Sets current step to zero.
     */
    public void reset()
    {
        setStep(0, RvNonTranslation.EMPTY);
    }

    /**
     * Step once generically.
     *
     * @return Whether the step was applied.
     */
    public boolean step(@Nullable RvTranslation trDesc)
    {
        return setStep(getStep() + 1, trDesc);
    }

    /**
     * Get current progression step.
     *
     * @return Current number of steps completed (numer of progression).
     */
    public int getStep()
    {
        return m_iStep;
    }

    /**
     * Get percent
     * */
    public float getPercent()
    {
        // There is no guard for zero: zero steps gives NaN or infinity.
        return 100f * getStep() / (float)getNumSteps();
    }

    /**
     * @return Total number of steps needed to complete progress.
     */
    public abstract int getNumSteps();

    @Override
    public String toString()
    {
        return String.format("%d/%d (%.0f%%) ", getStep(), getNumSteps(), getPercent());
    }

    /**
     * Set callback for progress bar.
     *
     * @param cb Callback to set.
     */
    public void setCallback(@Nullable BiConsumer<Float, RvTranslation> cb)
    {
        m_cbStepped = cb;
    }

    /**
     * Get callback for progress bar.
     *
     * @return Callback for progress bar.
     */
    @Nullable
    public BiConsumer<Float, RvTranslation> getCallback()
    {
        return m_cbStepped;
    }

    /**
     * Create a progress starting at step zero.
     */
    public IRvProgress()
    {
        m_iStep = 0;
    }

    /**
     * Passes a null percent to the callback so only the caption changes; returns false when no
     * callback is set.
     */
    public boolean setCaption(@Nullable RvTranslation trDesc)
    {
        if (getCallback() == null)
        {
            return false;
        }

        getCallback().accept(null, trDesc);
        return true;
    }

    public boolean setStep(int iStep, @Nullable RvTranslation trDesc)
    {
        // Values above the total are refused, but negative values and moves backwards are
        // accepted.
        if (iStep > getNumSteps()) return false;

        m_iStep = iStep;
        // The callback runs on every accepted step, even when the step value is unchanged.
        if(getCallback() != null) getCallback().accept(getPercent(), trDesc);
        return true;
    }

    public abstract boolean setNumSteps(int numSteps);

    /**
     * Also true while the total is zero or below the current step.
     */
    public boolean isDone()
    {
        if (getStep() >= getNumSteps())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Get range for this progress.
     *
     * @return Range for current progress.
     */
    @Nullable
    public abstract ProgressRange getSubRange();

    /**
     * Get current sub-task.
     *
     * @return Subtask progress beneath this task.
     */
    @Nullable
    public IRvProgress getSubProg()
    {
        ProgressRange range = getSubRange();
        return range == null ? null : range.getProg();
    }

    /**
     * Finish the progression.
     *
     * @param trDesc Description of last task (null to keep current).
     */
    public void finish(@Nullable RvTranslation trDesc)
    {
        // Always accepted, because the step equals the total.
        setStep(getNumSteps(), trDesc);
    }

    /**
     * @return Current leaf (last deepest subtask currently running).
     */
    @NotNull
    public IRvProgress getProgLeaf()
    {
        // Has no sub-progress of its own, so this object is its own leaf.
        return this;
    }
}
