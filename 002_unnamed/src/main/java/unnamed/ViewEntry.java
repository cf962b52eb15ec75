package unnamed;

import org.jogamp.java3d.BranchGroup;

/**
 * Display of one tile in one view and layer, with the containment state and turn it was built
 * for, used to decide when it must be rebuilt.
 */
public class ViewEntry {
    public final TileNode node;
    public final RenderView view;
    public final ViewLayer layer;
    public PointCloud cloud;
    public final PointCloudGroup group;
    public final BranchGroup boxGroup;
    private Containment state;
    public short turn;

    public ViewEntry(TileNode node, RenderView view, ViewLayer layer, PointCloud cloud, PointCloudGroup group,
            BranchGroup boxGroup, Containment state, short turn) {
        this.node = node;
        this.view = view;
        this.layer = layer;
        this.cloud = cloud;
        this.group = group;
        this.boxGroup = boxGroup;
        this.state = state;
        this.turn = turn;
    }

    public void setState(Containment state) {
        this.state = state;
    }

    public void attachTo(TileGroup parent) {
        if (parent != null) parent.display(group, boxGroup);
    }

    public void detachFrom(TileGroup parent) {
        if (parent != null) parent.detach(group, boxGroup);
    }

    /** True when built for another turn and a state whose points differ: the entry is out of date. */
    public boolean matches(Containment stateNew, short turnNew) {
        return turn != turnNew && (state != stateNew || stateNew == Containment.PARTIALLY);
    }
}
