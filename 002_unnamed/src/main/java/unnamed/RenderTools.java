package unnamed;

/**
 * How the octree tiles to render are chosen against a view: the bounds mode used, and a copy set
 * for other depths and modes; holds the defaults of the choice.
 */
public interface RenderTools {

	BoundsMode getMode();

	static BoundsMode defaultBoundsMode() {
		return BoundsMode.INTERSECTS_FRUSTUM_ADAPTIVE;
	}

	/** How much a view's angles are widened when choosing tiles (0: not at all). */
	static double defaultGrowth() {
		return Defaults.growth;
	}

	/** The values set for all choices. */
	final class Defaults {
		static double growth = 0.0;
		static double inflate = 0.0;

		private Defaults() {
		}
	}
}
