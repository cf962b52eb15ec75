/*
 * Deprecated octree node that ignores the localRoot flag and always reports the inherited bounds;
 * factory() supplies its constructor as a node factory.
 */
package unnamed;

import java.util.function.Function;

@Deprecated
public class LegacyRootNode extends CloudOctreeNode {

    @Override
    public SceneBox getBounds(boolean localRoot) {
        return super.getBounds();
    }

    public LegacyRootNode(SceneBox bounds) {
        super(bounds);
    }

    public static Function<SceneBox, CloudOctreeNode> factory() {
        return LegacyRootNode::new
                ;
    }
}
