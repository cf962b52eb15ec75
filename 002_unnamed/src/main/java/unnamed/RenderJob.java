package unnamed;

import java.awt.Point;
import java.nio.file.Path;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public class RenderJob {
    public Path outputPath;
    protected boolean cancelled = false;
    public Vector3d transform;
    public AbstractStore config;
    /// One of MODE_ONE, MODE_TWO or MODE_THREE; selects how the task is rendered
    public int mode;
    public Point3d surface;
    public Project2 source;
    public EmbeddedPanel renderer;
    public BaseItem options;
    /// Also names the debug output folder
    public String name;
    public CellPanel handle;
    public Object payload;
    public Element3 extra;
    public double duration;
    public Point origin;
    public boolean ready;
    public int quality;
    public Cache context;

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    public void cancel() { this.cancelled = true; }

    final void finish(boolean error) {
        cancel();
        RenderScheduler.dequeue(this);
    }

    public boolean isCancelled() { return cancelled; }

    public void cleanup() {
        /// Removes the debug output folder, if one was created
        if (outputPath != null) { FileUtil.delete(outputPath, true); }
    }

    public RenderJob() {}

    public RenderJob(String name, CellPanel handle, String label, double progress, double duration,
                      Vector3d transform, Object value, int mode,
                      Point3d surface, Project2 source, Point origin,
                      EmbeddedPanel renderer, BaseItem options) {
        this.name = name;
        this.handle = handle; CellPanel.setup(handle, label, progress); this.duration = duration;
        if (this.handle != null && progress == 0 && duration == 100) { this.handle.setActive(true); }
        this.transform = transform;
        this.payload = value;
        this.mode = mode;
        this.surface = surface;
        this.source = source;
        this.origin = origin;
        this.renderer = renderer;
        this.options = options;
        Level2 level = source != null ? source.getLevel() : null;
        this.config = level != null ? level.getSource() : null;
    }
}
