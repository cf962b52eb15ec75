package unnamed;

import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

/**
 * A document of the scene: a named node with its placement, material and options, which the tree,
 * the transform dialogs and the point table show and move, with the menu entries it offers.
 */
public interface SceneDocument extends Attributed {

	/** The view a document is shown in. */
	interface View {
		Point3d getCursorPosition();
	}

	String getName();

	/** The file the document was read from, or null. */
	String getFileName();

	/** The local transform. */
	Mat4f getTransform();

	/** The transform to world coordinates. */
	Mat4f getWorldTransform();

	default Mat4f getMatrix() {
		return getTransform();
	}

	PropertyMap getMaterial();

	PropertyMap getProperties();

	/** The key of the document's values in its controller. */
	String getPropertiesKey();

	List<ModuleOption> getOptions();

	Object getClip();

	Object getOwner();

	View getView();

	/** The document's values as they are now, to be given back to applyTransform. */
	PropertyMap takeSnapshot();

	/** Applies the transform on top of the given values (a snapshot or stored values). */
	void applyTransform(Mat4d transform, PropertyMap values, boolean local, boolean notify, boolean apply);

	/** Places the document at the given matrix, replacing its transform. */
	void applyPlacement(Mat4d placement, PropertyMap values, boolean local, boolean notify);

	/** Frees the geometry buffers once the document is built. */
	void releaseBuffers();
}
