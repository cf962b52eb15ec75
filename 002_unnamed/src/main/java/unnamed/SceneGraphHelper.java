package unnamed;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

import tuples.Matrices.Mat4f;
import view.gen.RvScenegraphHelper;

/** Builds the scene-graph groups of the 3D views: named or placed transform groups and branch groups. */
public final class SceneGraphHelper {

	private SceneGraphHelper() {
	}

	/** A transform group holding the given name as user data (001 RvScenegraphHelper.createTG). */
	public static TransformGroup createTransformGroup(String name, boolean pickable) {
		return RvScenegraphHelper.createTG(name, pickable);
	}

	/** A transform group placed by the given matrix; its transform may be set later. */
	public static TransformGroup createTransformGroup(Mat4f matrix, boolean pickable) {
		return RvScenegraphHelper.createTG(matrix, pickable);
	}

	public static TransformGroup createTransform(Mat4f matrix, boolean pickable) {
		return createTransformGroup(matrix, pickable);
	}

	/** A transform group placed by the given matrix (as 001 RvSphereItem places its satellite). */
	public static TransformGroup vectorTransform(Mat4f matrix, boolean pickable) {
		return createTransformGroup(matrix, pickable);
	}

	/** A detachable branch group holding the given name as user data (001 RvScenegraphHelper.createBG). */
	public static BranchGroup createBranchGroup(String name, boolean pickable) {
		return RvScenegraphHelper.createBG(name, pickable);
	}

	/**
	 * The scene graph of the items of the document for the panel (001 RvScenegraphHelper.createItemShapeManager
	 * per item): a group holding the branch group of each item that has geometry; null when none has.
	 */
	public static SceneNodeInfo resolve(ProjectDocument document, EmbeddedPanel panel) {
		if (document == null) {
			return null;
		}
		TaggedGroup group = new TaggedGroup(0L);
		group.setCapability(BranchGroup.ALLOW_DETACH);
		for (ProjectItem item : document.getItems()) {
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
