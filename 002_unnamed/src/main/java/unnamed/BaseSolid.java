package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

/**
 * Base of the LatheSolid items: an item of a project's data, shown in the views.
 */
public abstract class BaseSolid extends ProjectItem {

	protected BaseSolid() {
	}

	protected BaseSolid(ApplicationState appState, Project2 project) {
		super(appState, project);
	}

	// solid of revolution fields and hooks (as the dish items of 001 RvDishItem)

	/** Radius of the base disc, in local units. */
	protected float boundingRadius;
	/** Height along the local z axis, in local units. */
	protected float lengthU;
	/** Triangle and point counts of the last computed mesh. */
	protected int lengthV;
	protected int lengthW;
	/** Size of the manipulator drawn on the item. */
	protected float maxExtent;
	/** Group bits of the item inside its project. */
	protected long stateBits;

	public void setStateBits(long bits, boolean notify) {
		this.stateBits = bits;
		if (notify) {
			setDirty(true);
		}
	}

	/** Sets the item's own fields once settings and project are known; nothing by default. */
	public void initialize() {
	}

	/** Recomputes the local and world boxes; nothing by default. */
	public void buildGeometry() {
	}

	/** The geometries of the item (a list), rebuilt from its fields. */
	public Object collectMeshes() {
		buildGeometry();
		return new java.util.ArrayList<Object>();
	}

	/** Brings what depends on the geometry up to date after buildGeometry. */
	protected void refreshDerived() {
		update();
	}

	/** The scale of the transform: local lengths times it are world lengths. */
	public float unitScale() {
		Mat4f m = getTransform();
		return m == null ? 1f : m.getScale();
	}

	public Mat4f getInverseTransform() {
		Mat4f m = new Mat4f(getTransform());
		m.invert();
		return m;
	}

	/** True once the item has a placement to draw and measure it with. */
	public boolean hasGeometry() {
		return getTransform() != null;
	}

	/** Turns the item with the given rotation. */
	public void applyLength(Mat4d rotation) {
		setRotation(new Mat4f(rotation), false);
	}

	/** The distance of a world point to the item; subclasses measure their shape. */
	public double distance(double x, double y, double z) {
		return 1E10;
	}

	@Override
	public double distanceTo(double x, double y, double z) {
		return distance(x, y, z);
	}

	/** The item's base properties; subclasses add theirs. */
	public PropertyMap getBaseProperties() {
		return new PropertyMap();
	}

	/** Adds the centre to the properties. */
	protected void addDerivedProperties(PropertyMap properties) {
		properties.put("center", getCenter());
	}

	/** Kind code of the shape for the GPU side; 0 when none. */
	public int getSubtype() {
		return 0;
	}

	/** Number of floats writeTo puts. */
	public int getDimension() {
		return 0;
	}

	/** Writes the shape's local fields to the buffer; false when the item has none. */
	public boolean writeTo(java.nio.ByteBuffer bb) {
		return false;
	}

	/** No menu entries of its own. */
	public java.util.Collection<MenuItem> getItems(PointerContext context) {
		return new java.util.ArrayList<>();
	}
}
