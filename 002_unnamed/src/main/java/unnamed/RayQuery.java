package unnamed;

/** A pick along a ray: the ray, the size of the pick window, how points are sought, and where. */
public class RayQuery {
	public final LocalRay ray;
	public final double width;
	public final double height;
	/** 2 picks along the ray, otherwise the nearest to it. */
	public final int mode;
	public final int scope;
	public final int flags;

	public RayQuery(LocalRay ray, double width, double height, int mode, int scope, int flags) {
		this.ray = ray;
		this.width = width;
		this.height = height;
		this.mode = mode;
		this.scope = scope;
		this.flags = flags;
	}
}
