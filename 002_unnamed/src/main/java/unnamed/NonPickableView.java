/*
 * A Selection that turns picking off for every view: isPickable always answers false and pickNode
 * always returns null, while the BrowserDialog it was built with is kept in a field.
 */
package unnamed;

import org.jogamp.java3d.BranchGroup;

class NonPickableView extends Selection {
    final BrowserDialog pickTarget;

    NonPickableView(BrowserDialog target, ApplicationState config, LoadMode mode, boolean flagged, String toolKey) {
        super(config, mode, flagged, toolKey);
        this.pickTarget = target;
    }

    @Override
    public BranchGroup pickNode(BaseViewPanel view, BranchGroup referencePoint) {
        return null;
    }

    @Override
    public boolean isPickable(BaseViewPanel view) {
        return false;
    }
}
