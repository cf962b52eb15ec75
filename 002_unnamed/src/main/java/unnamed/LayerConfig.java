package unnamed;

import org.jogamp.java3d.Appearance;

/** How a point cloud layer is drawn: what is shown (MapFile flags), its appearance and its point size. */
public class LayerConfig {

	private final int flags;
	private final Appearance appearance;
	private final float pointSize;

	public LayerConfig(int flags, Appearance appearance, float pointSize) {
		this.flags = flags;
		this.appearance = appearance;
		this.pointSize = pointSize;
	}

	/** The parts shown, as MapFile.POINTS_FLAG and MapFile.BOX_FLAG bits. */
	public int getFlags() {
		return this.flags;
	}

	public Appearance getAppearance() {
		return this.appearance;
	}

	public float getPointSize() {
		return this.pointSize;
	}
}
