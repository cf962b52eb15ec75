package unnamed;

import java.util.function.Function;

@Deprecated
public class LegacyRootNode extends Container2 {

    @Override
    public Bounds2 getBounds(boolean localRoot) {
        return super.getBounds();
    }

    public LegacyRootNode(Bounds2 bounds) {
        super(bounds);
    }

    public static Function<Bounds2, Container2> factory() {
        return LegacyRootNode::new
                ;
    }
}
