package unnamed;

import java.util.List;

/**
 * An item drawn as a tube along a line of points, as the report writer exports it (one segment line per pair of
 * points, with the tube's diameter).
 */
public interface TubeItem {

	/** The group the tube lies in. */
	ProjectDocument getParent();

	/** Whether the tube is valid, so exported. */
	boolean isEnabled();

	/** The points of the tube's line (3D float points), as calculated. */
	List<?> getPoints(boolean realSystem);

	String getName();

	String getComment();

	/** Whether the line closes back to its first point. */
	boolean isClosed();

	/** The project the points are placed in. */
	ProjectInfo2 getInfo();

	/** The radius of the tube. */
	float getWidth(boolean realSystem);
}
