/*
 * Abstract base for a report about one RenderJob: it holds a label, ratio, value, phase and
 * status, which subclasses turn into text through describe and identify through kind.
 */
package unnamed;

public abstract class RenderReport {
    /**
     * The job is fixed at construction; there is no setter for it.
     */
    public RenderReport(RenderJob task) { this.task = task; }

    public RenderJob getTask() { return task; }

    public String getLabel() { return label; }
    public void setLabel(String value) { label = value; }
    public double getRatio() { return ratio; }
    public void setRatio(double value) { ratio = value; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public Phase getMode() { return mode; }
    public void setMode(Phase mode) { this.mode = mode; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }

    public abstract int kind();
    public abstract String describe(boolean includePercentage);

    protected Status status;
    protected Phase mode;
    /**
     * Starts at -1, so an unset ratio stays outside the positive range a subclass tests for before
     * printing it.
     */
    protected double ratio = -1;
    protected Object value;
    protected RenderJob task;
    protected String label;
}
