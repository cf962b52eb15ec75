package resource;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple4i;

import tuples.Points;

/** Like a {@link Rectangle} but with Integer values, can be hashed and used as a Map-key.*/
public final class HashableRectangle extends Points.Point4i {

	/**
	 * Only the origin is checked; width and height may be negative.
	 */
	public HashableRectangle(int x, int y, int w, int h) {
		super(x, y, w, h);
		if(x < 0 || y < 0)
			throw new IllegalArgumentException("Resource subRectangles can't start at negative coordinates !");
	}
	public HashableRectangle(int x, int y) {
		this(x, y, 0, 0);
	}
	public HashableRectangle(Tuple2i xy) {
		this(xy.x, xy.y);
	}
	public HashableRectangle(Tuple4i from) {
		this(from.x, from.y, from.z, from.w);
	}
	public HashableRectangle(Tuple2i xy, int w, int h) {
		this(xy.x, xy.y, w, h);
	}
	public HashableRectangle(Tuple2i xy, Tuple2i wh) {
		this(xy, wh.x, wh.y);
	}


	/**variable argument length list
	 * <ul>
	 * <li> p : x,y,w,h
	 * <li> p : x,y
	 * <li> p : {@link Tuple4i}
	 * <li> p : {@link Tuple2i}
	 * <li> p : {@link Tuple2i}, int (=w), int (=h)
	 * <li> p : {@link Tuple2i}, {@link Tuple2i} (= width, height)
	 * <li> p : {@link Rectangle2D}
	 * <li> p : {@link java.awt.Rectangle Rectangle}
	 * <li> o : null
	 * </ul>
	 * @param from the array of processables.
	 * @return the new rectangle, or null if no argument is given
	 * @throws IllegalArgumentException on negative coordinates
	 * @throws ExceptionInInitializerError if a single argument is of an unsupported type
	 * */
	static HashableRectangle factory(Object ... from) {
		final HashableRectangle ret;
		switch(from.length) {
		case 0:
			return null;
		case 1:
			// Tuple4i is tested before Tuple2i, so an object that is both is read as four values.
			if(from[0] instanceof Tuple4i)
				ret = new HashableRectangle((Tuple4i) from[0]);
			else if(from[0] instanceof Tuple2i)
				ret = new HashableRectangle((Tuple2i) from[0]);
			else if(from[0] instanceof Rectangle2D) {
				Rectangle2D rect = (Rectangle2D) from[0];
				// Doubles are truncated toward zero, e.g. minX 2.7 and width 5.9 give x=2 and w=5.
				ret = new HashableRectangle((int)rect.getMinX(), (int)rect.getMinY(), (int)rect.getWidth(), (int)rect.getHeight());
			} else if(from[0] instanceof Rectangle) {
				Rectangle rect = (Rectangle) from[0];
				// Never reached for a Rectangle, which is also a Rectangle2D and matched above.
				ret = new HashableRectangle(rect.x, rect.y, rect.width, rect.height);
			} else throw new ExceptionInInitializerError("can't create subImage from "+Arrays.toString(from));
			break;
		case 2:
			if(from[0] instanceof Tuple2i && from[1] instanceof Tuple2i)
				ret = new HashableRectangle((Tuple2i) from[0], (Tuple2i) from[1]);
			else
				ret = new HashableRectangle((int)from[0], (int)from[1]);
			break;
		case 3:
			ret = new HashableRectangle((Tuple2i) from[0], (Integer) from[1], (Integer) from[2]);
			break;
		case 4:
		// More than four arguments: only the first four are used.
		default:
			ret = new HashableRectangle((Integer) from[0], (Integer) from[1], (Integer) from[2], (Integer)from[3]);
		}
		return ret;
	}

	/**@return z */
	public int getWidth() {
		return z;
	}
	/**@return w */
	public int getHeight() {
		return w;
	}

	@Override public String toString() {
		return String.format("[x=%d, y=%d, w=%d, h=%d] ", x, y, z, w);
	}


}
