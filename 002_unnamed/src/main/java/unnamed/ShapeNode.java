/*
 * Displays a ContourSurface as a line segment that cannot be picked, selected, linked or indexed.
 * attach clears the renderable flag and builds a Java 3D TransformGroup holding one Shape3D,
 * coloured from the source node and given the transparency that getOffset computes, then adds it
 * under the parent's group. getOffset and getRenderables consult the Context's current and
 * per-source trees, so the look depends on which surface is active when the appearance is built.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Matrices.Mat4f;

import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

public class ShapeNode extends LineSegment {

    private ContourSurface source;

    private static final String typeName;

    static {
        // XOR-decodes the string constant; a string of at most one character
        // has its first character decoded before the length is checked
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        boolean decodeNext = length <= 1;
        while (decodeNext || i < length) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 67;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 109;
                    break;
                case 4:
                    mask = 124;
                    break;
                case 5:
                    mask = 12;
                    break;
                default:
                    mask = 12;
                    break;
            }
            // The key at each index is the constant 24 XORed with a mask that repeats every seven
            // positions.
            chars[i] = (char) (chars[i] ^ (24 ^ mask));
            i++;
            decodeNext = false;
        }
        typeName = new String(chars).intern();
    }

    public ContourSurface getSource() {
        return source;
    }

    public ShapeNode(Project2 project, ContourSurface source) {
        // Settings are passed as null; only the project and the source are kept.
        super(null, project);
        this.source = source;
    }

    @Override
    public boolean isPickable(EmbeddedPanel panel) {
        return false;
    }

    @Override
    public List<MenuItem> getRenderables(PointerContext p) {
        // Outside an active context, or when source is null or has no tree, null is returned
        // rather than an empty list.
        if (!Context.isActive()) {
            return null;
        }
        TrackNode n = source != null ? Context.treeFor(source) : null;
        return n != null ? n.getItems(p) : null;
    }

    @Override
    public float getOffset() {
        TrackNode n = Context.currentTree();
        ExportableComponent b = n != null ? n.getContent() : null;
        // Falls back to the superclass when no tree is current or its content is not a
        // ContourSurface.
        if (!(b instanceof ContourSurface)) {
            return super.getOffset();
        }
        // Identity comparison: the active source gets 0 and any other contour 0.3, and both
        // appearance builders use this value as the transparency.
        return b == source ? 0.0f : 0.3f;
    }

    @Override
    public Appearance createAppearance(@NotNull EmbeddedPanel panel) {
        // source must be non-null here, since its node supplies the colour.
        return new AppearanceBuilder(getStyle(), true, panel).setLighting(false).setTransparent(false).setWireframe(false).setTextureName("").
                setTransparency(getOffset()).setColor(source.getNode().getDisplayColor()).build();
    }

    @Override
    public boolean supportsIndex(SceneNodeInfo info, int index) {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean canLink(SceneNodeInfo info) {
        return false;
    }

    @Override
    public void attach(@NotNull SceneNodeInfo parent) {
        // The renderable flag is cleared before the scene nodes are built.
        setRenderable(false);
        addToScene(parent);
    }

    private void addToScene(SceneNodeInfo info) {
        source.getHighlightCurve();
        Mat4f m = getPlacement();
        EmbeddedPanel panel = info.view;
        Appearance appr = new AppearanceBuilder(getStyle(), true, panel).
                setLighting(false).setTransparent(false).setWireframe(false).setTextureName("").
                setTransparency(getOffset()).setColor(source.getNode().getDisplayColor()).build();
        TransformGroup base = (SceneGraphHelper.createTransform(m, false));
        // The transform group is tagged with typeName, while the shape below carries the parent
        // group's user data.
        base.setUserData(typeName);
        Shape3D shape3 = new Shape3D();
        // Java 3D lets these capabilities be set only before a node is live, so they are set
        // before base joins info.data; later geometry or appearance writes would otherwise throw
        // CapabilityNotSetException.
        shape3.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        shape3.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        shape3.setUserData(info.data.getUserData());
        shape3.setPickable(isPickableNode());
        shape3.setAppearance(appr);
        ShapeFactory.applyTo(shape3, getPickMask());
        base.addChild(shape3);
        // base joins info.data only after the shape is fully configured.
        info.data.addChild(base);
        attachTo(info.data, info.view);
    }

    private void attachTo(Group group, EmbeddedPanel panel) {
    }
}
