package unnamed;

import java.util.function.Function;

@Deprecated
public class LegacyRootNode extends Container2 {

    @Override
    public SceneBox getBounds(boolean localRoot) {
        return super.getBounds();
    }

    public LegacyRootNode(SceneBox bounds) {
        super(bounds);
    }

    public static Function<SceneBox, Container2> factory() {
        return LegacyRootNode::new
                ;
    }
}
