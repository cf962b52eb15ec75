package unnamed;

import org.jogamp.java3d.BranchGroup;

/**
 * Scene group of one layer in one view: holds the point groups and the box groups of its tiles.
 */
public class TileGroup extends BranchGroup {
    private final BranchGroup points = new BranchGroup();
    private final BranchGroup boxes = new BranchGroup();

    public TileGroup() {
        for (BranchGroup g : new BranchGroup[] { points, boxes }) {
            g.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            g.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            addChild(g);
        }
        setCapability(BranchGroup.ALLOW_DETACH);
    }

    public void display(PointCloudGroup pointGroup, BranchGroup boxGroup) {
        if (pointGroup != null) points.addChild(pointGroup);
        if (boxGroup != null) boxes.addChild(boxGroup);
    }

    // Only detaches the groups; it does not check that they were added here.
    public void detach(PointCloudGroup pointGroup, BranchGroup boxGroup) {
        if (pointGroup != null) pointGroup.detach();
        if (boxGroup != null) boxGroup.detach();
    }
}
