/*
 * A view payload node that answers mipmap questions from its locator and key location, reports
 * itself as a VIEW block, and spawns a linked child node under a heavy payload's node. Its locator
 * is used both as the property provider and as the source of the resource pack.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.io.FileNotFoundException;

import app.HeavyMslPayload;
import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;
import properties.IRvPropertyProvider;
import util.indexation.BlockType;
import util.indexation.ViewMslPayload;

public class SurveyView extends ViewMslPayload {
    public SurveyView(@Nullable LocImageType req, @Nullable ViewMslPayload container) {
        // Delegates with both local positions set to zero.
        this(req, container, 0, 0);
    }

    public SurveyView(@Nullable LocImageType req, @Nullable ViewMslPayload container, long localPosStart, long localPosEnd) {
        super(req, container, localPosStart, localPosEnd);
    }

    public SurveyView(@NotNull SurveyView other) {
        super(other);
    }

    @Override
    public SurveyView cloneSelf() {
        return new SurveyView(this);
    }

    @Override
    public boolean isMipMapMulti() {
        RvLocator src = getLocator();
        LocImageType request = getKeyLoc();

        // Without a locator or a key location there is nothing to combine, so the result is false
        // instead of a null dereference.
        if (src == null || request == null) {
            return false;
        }

        boolean srcValid = src.isUHD();
        boolean selValid = request.isMipMapMulti();
        boolean valid = srcValid && selValid;
        return valid;
    }

    @Override
    public @NotNull BlockType getBlockType() {
        return BlockType.VIEW;
    }

    @Override
    public ViewMslPayload spawnHeavyNode(HeavyMslPayload resource) throws FileNotFoundException {
        // The new node shares this key location and takes this node as its container; it is set as
        // partner, added under the resource's node, then initialized from this node, in that
        // order.
        SurveyView pathField = new SurveyView(getKeyLoc(), this);
        setPartner(pathField);
        resource.getNodeMsl().addChild(pathField);
        pathField.init(this);
        return pathField;
    }

    @Override
    public IRvPropertyProvider getProvider() {
        return getLocator();
    }

    @Override
    public RvPanoResourcePack getPack() {
        RvLocator item = getLocator();

        // A missing locator gives null instead of failing.
        if (item == null) {
            return null;
        }

        return item.getPack();
    }
}
