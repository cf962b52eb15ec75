package unnamed;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import tuples.Matrices.Mat4f;

/** Builds the scene-graph groups of the 3D views: named or placed transform groups and branch groups. */
public final class Resolver {

	private Resolver() {
	}

	/** A transform group holding the given name as user data; writable groups allow their transform to be set later. */
	public static TransformGroup createTransformGroup(String name, boolean writable) {
		TransformGroup group = new TransformGroup();
		group.setUserData(name);
		setCapabilities(group, writable);
		return group;
	}

	/** A transform group placed by the given matrix. */
	public static TransformGroup createTransformGroup(Mat4f matrix, boolean writable) {
		TransformGroup group = new TransformGroup(new Transform3D(matrix));
		setCapabilities(group, writable);
		return group;
	}

	public static TransformGroup createTransform(Mat4f matrix, boolean writable) {
		return createTransformGroup(matrix, writable);
	}

	/** A transform group moving its children by the translation of the given matrix only. */
	public static TransformGroup vectorTransform(Mat4f matrix, boolean writable) {
		Transform3D t = new Transform3D();
		t.setTranslation(new org.jogamp.vecmath.Vector3f(matrix.m03, matrix.m13, matrix.m23));
		TransformGroup group = new TransformGroup(t);
		setCapabilities(group, writable);
		return group;
	}

	/** A detachable branch group holding the given name as user data; open groups allow children to be changed. */
	public static BranchGroup createBranchGroup(String name, boolean open) {
		BranchGroup group = new BranchGroup();
		group.setUserData(name);
		group.setCapability(BranchGroup.ALLOW_DETACH);
		if (open) {
			group.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		}
		return group;
	}

	private static void setCapabilities(TransformGroup group, boolean writable) {
		group.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		if (writable) {
			group.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			group.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			group.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		}
	}

	/**
	 * The scene graph of the items of the document for the panel (001 RvScenegraphHelper.createItemShapeManager
	 * per item): a group holding the branch group of each item that has geometry; null when none has.
	 */
	public static SceneNodeInfo resolve(Document3 document, EmbeddedPanel panel) {
		if (document == null) {
			return null;
		}
		TaggedGroup group = new TaggedGroup(0L);
		group.setCapability(BranchGroup.ALLOW_DETACH);
		for (Item3 item : document.getItems()) {
			BranchGroup branch = item.buildBranchGroup(panel);
			if (branch != null) {
				group.addChild(branch);
			}
		}
		if (group.numChildren() == 0) {
			return null;
		}
		SceneNodeInfo info = new SceneNodeInfo();
		info.data = group;
		info.view = panel;
		return info;
	}
}
