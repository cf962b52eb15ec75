/*
 * Owns one root `ModelNode`, built by a factory function from a `SceneBox`, together with a scale
 * and a project context. The full constructor scales the bounds with `Tessellatable.scaleBounds`.
 * It then builds the node through `createNode`, which points the node back at this source,
 * attaches it with `attachModel`, and sets the root depth to 0.
 */
package unnamed;

import rv3D.NotNull;

import java.util.function.Function;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

public class ModelSource implements Tessellatable {
	public static final double defaultScale = 1;

	private ModelNode model;
	private double scale;
	@NotNull
	private final Function<SceneBox, ModelNode> factory;
	protected Project2 context;

	@Override
	public double getScale() {
		return scale;
	}

	@Override
	public ModelNode getRoot() {
		return model;
	}

	public ModelSource() {
		// Uses `ModelNode`'s default factory.
		this(ModelNode.defaultFactory());
	}

	protected ModelSource(Function<SceneBox, ModelNode> factory) {
		this.scale = defaultScale;
		this.factory = factory;
	}

	public ModelSource(SceneBox bounds, double scale, Project2 context) {
		// Chaining to `this()` installs the default factory and default scale, and the scale is
		// then overridden.
		this();
		this.scale = scale;
		this.context = context;

		try {
			// Bounds are scaled before the node is built. A null result skips attachment.
			bounds = Tessellatable.scaleBounds(bounds, this.scale);
			if (bounds != null)
				attachModel(createNode(bounds));
		} catch (InvalidOperationException e0) {
			throw e0;
		}

		this.model.setDepth(0);
	}

	@Override
	public ModelNode createNode(SceneBox bounds) {
		ModelNode node = factory.apply(bounds);
		// Links each created node back to this source.
		node.setSource(this);
		return node;
	}

	@Override
	public void setContext(Project2 context) {
		this.context = context;
	}

	@Override
	public Project2 getContext() {
		return context;
	}

	/**
	 * Message for the exception `attachModel` throws.
	 */
	private static final String errorMessage;

	static {
		char[] chars = "".toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 7) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 46;
					break;
				case 4:
					key = 93;
					break;
				case 5:
					key = 71;
					break;
				default:
					key = 72;
					break;
			}
			chars[i] = (char) (chars[i] ^ (119 ^ key));
			i++;
		} while (i < chars.length);
		errorMessage = new String(chars).intern();
	}

	public CloudOctreeNode attachModel(CloudOctreeNode node) {
		// Only one model may be attached, and it must be a `ModelNode`. A second call, or a node
		// of another type, throws `InvalidOperationException`.
		if (model != null || !(node instanceof ModelNode))
			throw new InvalidOperationException(errorMessage);
		this.model = (ModelNode) node;
		// Resets the attached node: no target, all flags cleared, then refreshed before it is
		// returned.
		this.model.setTarget((CloudOctreeNode) null);
		this.model.setFlags((byte) 0);
		this.model.refresh();
		return model;
	}
}
