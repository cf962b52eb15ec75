/*
 * Builds a red unit sphere for point-of-view panels and moves every built sphere when an edition
 * starts. buildNode returns a detachable BranchGroup whose user data is the writable
 * TransformGroup holding the sphere, or null for any other view type. updateNode later reaches
 * those TransformGroups through nodeMap and applies the Mat4d found in the event parameters under
 * lookupKey, so it depends on every nodeMap value being a BranchGroup made by buildNode. No 2D
 * overlay is drawn.
 */
package unnamed;

import java.awt.Graphics2D;
import java.util.Map;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;

/** Implementation of 3D ball */
public class SphereViewNode extends ViewNode {
    /**
     * Parameter name under which updateNode reads the transform matrix; it is set once when the
     * class loads.
     */
    private static final String lookupKey;

    static {
        // decode the obfuscated lookup key
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int mask;
            switch(i % 7) {
                case 0:
                    mask = 47;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 36;
                    break;
                case 4:
                    mask = 34;
                    break;
                case 5:
                    mask = 43;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[i] = (char)(chars[i] ^ (103 ^ mask));
            i++;
        } while(i < chars.length);
        lookupKey = new String(chars).intern();
    }

    public SphereViewNode(NodeContext context) {
        super(context);
    }

    @Override
    protected BranchGroup buildNode(BaseViewPanel panel) {
        FlowGuard.current();
        switch(panel.getViewType()) {
            case POV:
                BranchGroup root = new BranchGroup();
                // ALLOW_DETACH lets this subtree be removed from a live scene graph later.
                root.setCapability(BranchGroup.ALLOW_DETACH);
                TransformGroup tg = new TransformGroup();
                // required to change transform with arrow keys
                tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
                tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
                // The TransformGroup is kept as user data so that updateNode can find it again
                // without searching the children.
                root.setUserData(tg);
                root.addChild(tg);

                Material mat = new Material();
                // Pure red diffuse colour (r=1, g=0, b=0); the sphere below has radius 1 in local
                // units.
                mat.setDiffuseColor(new Col3f(1.0F, 0.0F, 0.0F));
                Appearance app = new Appearance();
                app.setMaterial(mat);
                tg.addChild(new Sphere(1f, app));

                return root;
            default:
                // Other view types get no scene node.
                return null;
        }
    }

    @Override
    protected void updateNode(UpdateContext event) {
        FlowGuard.current();
        switch(event.getType()) {
            case EDITION_START:
                event.prepare();
                // apply the new transform to every node
                Mat4d transform = event.getParameters().get(lookupKey, Mat4d.class);
                for(Object entry : nodeMap.entrySet()) {
                    // The cast chain expects each nodeMap value to be a BranchGroup from buildNode
                    // with its TransformGroup as user data; any other value throws
                    // ClassCastException.
                    TransformGroup tg = (TransformGroup)((BranchGroup)((Map.Entry<?, ?>)entry).getValue()).getUserData();
                    // Each node gets its own Transform3D built from the same matrix, so all
                    // spheres move together.
                    tg.setTransform(new Transform3D(transform));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean drawOverlay(Graphics2D g2, ViewType p, BaseViewPanel displaySettings) {
        // Draws nothing on the 2D overlay for any view type.
        return false;
    }
}
