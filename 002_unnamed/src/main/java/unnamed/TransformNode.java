package unnamed;

import annotations.Experimental;
import annotations.NonNull;
import annotations.Nullable;

import geom.Matrix4;
import geom.Matrix42;
import geom.Point3;
import geom.Point32;
import geom.Vector3;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

public abstract class TransformNode extends Item3
{
    @Nullable protected Item3 child;
    protected Matrix4 localTransform;
    protected Matrix4 outerTransform;
    protected float boundRadius;

    protected boolean hasShape()
    {
        return true;
    }

    private Matrix42 composeLocalTransform()
    {
        if (child == null) return null;

        return MatUtil.combine(new Matrix42[] {getLocalMatrix(), child.getMatrix()});
    }

    private Matrix42 composeOuterTransform()
    {
        if (child == null) return null;

        return MatUtil.combine(new Matrix42[] {child.getLocalMatrix(), getMatrix()});
    }

    protected void updateTransforms()
    {
        Matrix42 lt = composeLocalTransform();

        localTransform = lt != null ? new Matrix4(lt) : null;

        Matrix42 ot = composeOuterTransform();

        outerTransform = ot != null ? new Matrix4(ot) : null;
    }

    protected TransformNode()
    {
    }

    protected TransformNode(@Deprecated @Nullable Settings3 settings, @Deprecated @Nullable Project2 project)
    {
        super(settings, project);

        setDuration(0L, false);
        setScale(0.2F, false);
    }

    @Override
    public void onUpdate()
    {
        super.onUpdate();

        if (child != null)
        {
            child.onUpdate();
        }
    }

    protected final void setChild(@Nullable Item3 child)
    {
        this.child = child;

        if (this.child != null)
        {
            this.child.setScale(0.2F, false);
        }

        setTransform(this.child == null ? null : new Matrix42(this.child.getMatrix()));
    }

    public static Pair<Item3, Matrix42> childWithTransform(@NonNull Constraint constraint)
    {
        Item3 child = constraint.getItem();

        if (child == null)
            return null;

        Matrix42 matrix = null;

        if (child instanceof TransformNode)
            matrix = ((TransformNode) child).composeLocalTransform();

        return new Pair<Item3, Matrix42>(child, matrix);
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    @Override
    public Point32 getCenter()
    {
        if (!hasContent()) return null;

        return super.getCenter();
    }

    @Override
    public boolean hasContent()
    {
        return (child != null && child.hasContent());
    }

    @Override
    public void rebuild()
    {
        setTransform(getTransform());

        Matrix42 t = getTransform();

        boolean hasContent = hasContent();

        if (!hasContent) return;

        localBounds = new Bounds2();
        outerBounds = new Bounds2();

        {
            if (child != null)
            {
                child.prepare();
                child.rebuild();

                localBounds.include(child.getBounds());

                outerBounds = localBounds.transformedBy(t == null ? null : new Matrix4(t));
            }
            else
            {
                // dummy bounds

                Point32 org = new Point32(0, 0, 0);

                localBounds.expandTo(org);

                t.transform(org);

                outerBounds.expandTo(org);
            }
        }

        if (Bounds2.isValid(localBounds))
        {
            boundRadius = getSizeFactor() * 1.1F * (float) Math.min(localBounds.getSizeX(), Math.max(localBounds.getSizeY(), localBounds.getSizeZ()));
        }

        updateBounds();
    }

    @Override
    public void refresh()
    {
        rebuild();

        markDirty(true);
    }

    @Override
    public float getScale()
    {
        return (child != null) ? child.getScale() : 1;
    }

    @Override
    public BranchGroup buildBranchGroup(EmbeddedPanel panel)
    {
        if (panel == null || child == null) return null;

        Matrix42 childMatrix = child.getWorldTransform();
        Matrix42 invWorldMatrix = MatUtil.invert(getWorldTransform());

        Matrix42 nodeTransform = MatUtil.combine(new Matrix42[] {invWorldMatrix, childMatrix});

        BranchGroup branchGroup = new BranchGroup();

        TransformGroup transformGroup = Resolver.createTransformGroup(nodeTransform, false);

        transformGroup.setUserData(this);

        branchGroup.addChild(transformGroup);

        if (hasShape())
        {
            Shape3D child = buildChildShape(this.child, panel);

            if (child != null)
            {
                transformGroup.addChild(child);
            }
        }

        return branchGroup;
    }

    @Override
    public void paint(EmbeddedPanel panel, Graphics2D g)
    {
        boolean force = resolveFlag(panel.getSettings(), false, true);

        TransformController ctrl = TransformController.getInstance();

        boolean v = ctrl.interactive;

        if (isShowingHandles() && ctrl.mode == Registry3.DEFAULT && Bounds2.isValid(localBounds))
        {
            Matrix4 m = getRenderTransform();

            Point3 xp = new Point3(0.5 * localBounds.getSizeX(), 0, 0);
            Point3 xm = new Point3(-0.5 * localBounds.getSizeX(), 0, 0);

            Point3 yp = new Point3(0, 0.5 * localBounds.getSizeY(), 0);
            Point3 ym = new Point3(0, -0.5 * localBounds.getSizeY(), 0);

            Point3 zp = new Point3(0, 0, 0.5 * localBounds.getSizeZ());
            Point3 zm = new Point3(0, 0, -0.5 * localBounds.getSizeZ());

            float[] dash = new float[] {5};

            BasicStroke stroke = new BasicStroke(force ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, 0, 5, dash, 0);

            Composite c = null;

            if (!v)
            {
                Point3 s = MatUtil.transformPoint(m, xm);
                Point3 e = MatUtil.transformPoint(m, xp);

                TextFormatter.drawSegment(s.x, s.y, s.z, e.x, e.y, e.z, false, false, 0, true, true, Color.RED, Color.RED, null, stroke, null, c, panel, g);
            }

            if (!v)
            {
                Point3 s = MatUtil.transformPoint(m, ym);
                Point3 e = MatUtil.transformPoint(m, yp);

                TextFormatter.drawSegment(s.x, s.y, s.z, e.x, e.y, e.z, false, false, 0, true, true, Color.GREEN, Color.GREEN, null, stroke, null, c, panel, g);
            }

            if (!v)
            {
                Point3 s = MatUtil.transformPoint(m, zm);
                Point3 e = MatUtil.transformPoint(m, zp);

                TextFormatter.drawSegment(s.x, s.y, s.z, e.x, e.y, e.z, false, false, 0, true, true, Color.BLUE, Color.BLUE, null, stroke, null, c, panel, g);
            }
        }

        super.paint(panel, g);
    }

    @Override
    public void parseLines(List<String> lines, ConflictChecker checker)
    {
        Matrix42 matrix = MatUtil.identity();

        child = null;

        boolean build = false;

        List<String> childLines = new ArrayList<String>();

        for (String line : lines)
        {
            String[] rec = line.split(strings[1]);

            String tag = rec[0];

            if (tag.equals(strings[13]))
            {
                build = true;
            }
            else if (tag.equals(strings[10]) || tag.equals(strings[12]) || tag.equals(strings[7]) || tag.equals(strings[2]))
            {
                // matrix rows are applied only outside a child block
                if (!build)
                {
                    MatUtil.applyTokens(rec, matrix);
                }
            }
            else if (tag.equals(strings[4]))
            {
                build = false;

                child = Builder2.fromLines(childLines, project);
            }
            else if (build)
            {
                childLines.add(line);
            }
        }

        setTransform(matrix);

        rebuild();

        markDirty(true);
    }

    @Override
    public List<String> toLines()
    {
        List<String> list = MatUtil.toLines(getMatrix());

        if (child != null)
        {
            list.add(strings[11]);
            list.add(strings[6] + String.valueOf(child.getItemCount()));
            list.add(strings[0]);

            List childList = child.toLines();

            if (childList != null)
            {
                list.addAll(childList);
            }

            list.add(strings[3]);
            list.add(strings[8]);
        }

        return list;
    }

    @Override
    public void writeData(@NonNull DataWriter writer)
    {
        try
        {
            DataOutputStream ds = writer.getStream();

            try
            {
                MatUtil.writeMatrix(getTransform(), ds, writer.getContext(), writer.getVersion());

                ds.writeFloat(getScaleFactor());

                boolean hasChild = (child != null);

                ds.writeBoolean(hasChild);

                if (hasChild)
                {
                    child.writeItem(writer);
                }
            }
            catch (Exception ex)
            {
                throw passThrough(ex);
            }
        }
        catch (Exception ex)
        {
            Log.Logger2.error(strings[5] + Log.describe(ex));
        }
    }

    @Override
    public boolean readData(DataInputStream ds, String loadMode, String importVersion)
    {
        try
        {
            Matrix42 matrix = MatUtil.readMatrix(ds, false);

            try
            {
                if (matrix != null)
                {
                    setTransform(matrix);
                }
            }
            catch (Exception ex)
            {
                throw passThrough(ex);
            }

            try
            {
                setOpacity(ds.readFloat(), false);

                child = null;

                boolean hasChild = ds.readBoolean();

                if (hasChild)
                {
                    setChild(Builder2.fromStream(ds, project, loadMode, importVersion, null));

                    child.setDepth(getDepth(), false, false);
                }
            }
            catch (Exception ex)
            {
                throw passThrough(ex);
            }

            rebuild();

            markDirty(true);

            return true;
        }
        catch (Exception ex)
        {
            Log.Logger2.error(strings[9] + ex.toString());

            Log.Logger2.error(Log.describe(ex));

            return false;
        }
    }

    @Override
    public void onDeselect()
    {
    }

    @Override
    public void setHighlight(boolean on)
    {
    }

    @Override
    public boolean isSelectable()
    {
        return true;
    }

    @Override
    public boolean containsPoint(double x, double y, double z)
    {
        if (child == null) return false;

        double dx = MatUtil.transformX(x, y, z, 1, localTransform);
        double dy = MatUtil.transformY(x, y, z, 1, localTransform);
        double dz = MatUtil.transformZ(x, y, z, 1, localTransform);

        return child.containsPoint(dx, dy, dz);
    }

    @Override
    public double distanceTo(double x, double y, double z)
    {
        if (child == null) return Double.POSITIVE_INFINITY;

        double dx = MatUtil.transformX(x, y, z, 1, localTransform);
        double dy = MatUtil.transformY(x, y, z, 1, localTransform);
        double dz = MatUtil.transformZ(x, y, z, 1, localTransform);

        return child.distanceTo(dx, dy, dz);
    }

    @Override
    public boolean intersects(Bounds2 bounds)
    {
        if (child == null || !Bounds2.isValid(bounds)) return false;

        Bounds2 transformed = bounds.transformedBy(localTransform);

        return child.intersects(transformed);
    }

    @Override
    public Cell pick(Point3 a, Vector3 v)
    {
        if (child == null) return null;

        Point3 first = new Point3(a);
        Vector3 second = new Vector3(v);

        if (localTransform != null)
        {
            localTransform.transform(first);
            localTransform.transform(second);
        }

        return child.pick(first, second);
    }

    @Experimental
    @Nullable
    public Matrix4 getBoundsTransform()
    {
        if (child == null) return null;

        return MatUtil.compose(new Object[] {child.getTransform(), outerTransform, child.getPivot()});
    }

    @Override
    public boolean isActive()
    {
        return hasContent();
    }

    @Override
    public float getBoundRadius()
    {
        return boundRadius;
    }

    static
    {
        String[] decoded = new String[14];

        int stringIndex = 0;

        String packed = "";
        int packedLength = "".length();

        int chunkLength = 13;
        int offset = -1;
        int key = 71;
        boolean secondBlock = false;

        // two packed blocks; each chunk after the first is preceded by its length
        while (true)
        {
            offset++;

            char[] array = packed.substring(offset, offset + chunkLength).toCharArray();

            int i = 0;

            do
            {
                int mask;

                switch (i % 7)
                {
                    case 0:
                        mask = 95;
                        break;

                    case 1:
                        mask = 84;
                        break;

                    case 2:
                        mask = 29;
                        break;

                    case 3:
                        mask = 35;
                        break;

                    case 4:
                        mask = 38;
                        break;

                    case 5:
                        mask = 108;
                        break;

                    default:
                        mask = 23;
                }

                array[i] ^= (char) (key ^ mask);

                i++;
            }
            while (i < array.length);

            decoded[stringIndex++] = new String(array).intern();

            if ((offset += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(offset);
                continue;
            }

            if (secondBlock) break;

            packed = "";
            packedLength = "".length();
            chunkLength = 6;
            offset = -1;
            key = 109;
            secondBlock = true;
        }

        strings = decoded;

        CHILD_BEGIN = decoded[13];
        CHILD_END = decoded[4];
    }

    public static final String CHILD_END;
    public static final String CHILD_BEGIN;

    private static final String[] strings;

    private static Exception passThrough(Exception e)
    {
        return e;
    }
}
