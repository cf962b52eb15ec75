package view;

import static java.util.Objects.nonNull;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;

/** <p>
 * An object that can be displayed as a 3D graphic {@link Node}.
 * </p>
 * <p>
 * It gives a recipe to create the shape, or to update an existing one so that it matches
 * the state of the object.
 * </p>
 */
public interface IRvDisplayable<T extends Node> {

	T createShape();
	/** this function is to update the state (shape) to match the internal state of the object
	 */
	void updateShape(T shape);
	Class<? extends Node> getShapeClass();

	/** update current shape or create a new one if current one is {@code null}
	 */
	default T updateOrCreate(T shape) {
		// A null shape means nothing exists yet, so a new one is built; otherwise the given
		// instance is updated in place and returned.
		if(nonNull( shape) ) {
			updateShape(shape);
			return shape;
		}
		else{
			return createShape();
		}
	}
	/**
	 * True when the declared shape class is BranchGroup or a supertype of it, so a BranchGroup can
	 * stand in for the shape.
	 */
	static boolean classCorrect(IRvDisplayable<?> dp, Class<BranchGroup> clss) {
		return dp.getShapeClass().isAssignableFrom(clss);
	}
}
