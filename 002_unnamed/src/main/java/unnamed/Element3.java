/*
 * The base for elements that hold a start point copied on set, the project it belongs to, a store
 * channel and a link to a render job. The constructor registers the element as the job's extra
 * field, so the job and the element refer to each other. isBusy and isAnyBusy report whether the
 * state panel is active or the job has been cancelled.
 */
package unnamed;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.nio.file.Path;

public class Element3 {

    public static final float SMALL_STEP = 0.01f;
    public static final float MEDIUM_STEP = 0.05f;
    public static final float LARGE_STEP = 0.10f;
    public static final float TOLERANCE = 1.0E-4F;

    public static final float MIN_EPSILON = 1.0E-6F;

    protected Point3d start = null;
    protected Project2 target = null;
    public Vector3d style = null;
    public boolean active = false;
    public Path file = null;
    public CellPanel state = null;

    public float weight = 0.0F;
    private AbstractStore channel = null;
    public HelpInfo history = new HelpInfo();

    public boolean closed = false;

    public Point3d getStart() {
        return start;
    }

    public void setStart(Point3d point, Project2 source) {
        // Copies the point, so a later change to the caller's object does not move this element.
        this.start = new Point3d(point);
        this.target = source;
    }

    public Project2 getTarget() {
        return this.target;
    }

    public AbstractStore getChannel() {
        return this.channel;
    }

    public String label = "";
    public RenderJob host;

    /**
     * The element is busy if its state panel is active, and otherwise only if it has a host job
     * that has been cancelled.
     */
    public boolean isBusy() {
        if (CellPanel.isActive(this.state)) {
            return true;
        } else {
            return this.host != null && this.host.isCancelled();
        }
    }

    /**
     * A null element is never busy.
     */
    public static boolean isAnyBusy(Element3 element) {
        if (element != null && element.isBusy()) {
            return true;
        } else {
            return false;
        }
    }

    public Element3(RenderJob runner) {
        this.host = runner;
        if (runner != null) {
            runner.extra = this;
        }
    }

    public void setChannel(AbstractStore source) {
        this.channel = source;
    }
}
