package unnamed;

import java.util.Set;

import rv3D.NotNull;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** A shape registered in the cells of an octree: the cells holding it, what it is, its extent and its hit by a ray. */
public interface OctreeMember {

	/** The cells the shape is registered in. */
	Set<CloudOctreeNode> getSubscribers();

	@NotNull
	ShapeKind getKind();

	/** The extent of space the shape acts on. */
	SceneBox getShapeBounds();

	@NotNull
	String getName();

	/** The hit of the ray (origin, direction) within the radius, null for none. */
	Cell castRay(Point3d origin, Vector3d direction, double radius);

	long getId();
}
