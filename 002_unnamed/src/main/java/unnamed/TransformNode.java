/*
 * A scene item that wraps at most one child item and places it under its own transform. setChild
 * and the two readers install the child, and rebuild prepares and rebuilds it, then gathers its
 * box into localBounds, maps that into outerBounds and derives boundRadius. The hit tests map each
 * query through localTransform before handing it to the child, and in this class that matrix is
 * set only by updateTransforms. Saving and loading come in two forms, tagged text lines and a
 * binary stream, and each nests the child's own record.
 */
package unnamed;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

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

public abstract class TransformNode extends ProjectItem
{
    /**
     * Null means no content; most methods return early or give an empty answer in that case.
     */
    @Nullable protected ProjectItem child;
    /**
     * This node's local matrix combined with the child's matrix; it maps hit-test queries into the
     * child's frame and is null while there is no child.
     */
    protected Mat4d localTransform;
    /**
     * The child's local matrix combined with this node's matrix; only getBoundsTransform reads it.
     */
    protected Mat4d outerTransform;
    /**
     * Set in rebuild only when localBounds is valid; otherwise the previous value stays.
     */
    protected float boundRadius;
    /** The box of the child in the frame of this node's parent. */
    protected SceneBox outerBounds = new SceneBox();

    /**
     * Subclasses can return false so that buildBranchGroup adds only the empty transform group,
     * without a child shape.
     */
    protected boolean hasShape()
    {
        return true;
    }

    /**
     * The matrices go to combine in this order: this node's local matrix, then the child's matrix.
     */
    private Mat4f composeLocalTransform()
    {
        if (child == null) return null;

        return MatUtil.combine(new Mat4f[] {getLocalMatrix(), child.getMatrix()});
    }

    private Mat4f composeOuterTransform()
    {
        if (child == null) return null;

        return MatUtil.combine(new Mat4f[] {child.getLocalMatrix(), getMatrix()});
    }

    /**
     * Both results are kept as double-precision copies, and both become null when there is no
     * child.
     */
    protected void updateTransforms()
    {
        Mat4f lt = composeLocalTransform();

        localTransform = lt != null ? new Mat4d(lt) : null;

        Mat4f ot = composeOuterTransform();

        outerTransform = ot != null ? new Mat4d(ot) : null;
    }

    protected TransformNode()
    {
    }

    /**
     * Duration is set to zero and scale to 0.2, both with the second argument false.
     */
    protected TransformNode(@Deprecated @Nullable ApplicationState settings, @Deprecated @Nullable Project2 project)
    {
        super(settings, project);

        setDuration(0L, false);
        setScale(0.2F, false);
    }

    @Override
    public void onUpdate()
    {
        super.onUpdate();

        // The child is updated after this node's own update.
        if (child != null)
        {
            child.onUpdate();
        }
    }

    /**
     * The child's scale is forced to 0.2, and this node's transform is replaced by a copy of the
     * child's matrix, or by null when the child is null; the composed transforms are not
     * recomputed here.
     */
    protected final void setChild(@Nullable ProjectItem child)
    {
        this.child = child;

        if (this.child != null)
        {
            this.child.setScale(0.2F, false);
        }

        setTransform(this.child == null ? null : new Mat4f(this.child.getMatrix()));
    }

    /** The item a constraint holds and its local transform (as {@link #childWithTransform}). */
    public static Pair<ProjectItem, Mat4f> resolveConstraint(@NotNull Constraint constraint)
    {
        return childWithTransform(constraint);
    }

    /**
     * Returns null when the constraint holds no item; the matrix is non-null only for a
     * TransformNode that has a child, so a plain item gives (item, null).
     */
    public static Pair<ProjectItem, Mat4f> childWithTransform(@NotNull Constraint constraint)
    {
        ProjectItem child = constraint.getItem();

        if (child == null)
            return null;

        Mat4f matrix = null;

        if (child instanceof TransformNode)
            matrix = ((TransformNode) child).composeLocalTransform();

        return new Pair<ProjectItem, Mat4f>(child, matrix);
    }

    @Override
    public boolean isLeaf()
    {
        return false;
    }

    @Override
    public Point3f getCenter()
    {
        // No center is reported without content, so callers must handle null.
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
        // Reapplies the current transform before it is read for the bounds.
        setTransform(getTransform());

        Mat4f t = getTransform();

        boolean hasContent = hasContent();

        // Without content, the bounds and boundRadius from the last rebuild are left untouched.
        if (!hasContent) return;

        localBounds = new SceneBox();
        outerBounds = new SceneBox();

        {
            if (child != null)
            {
                child.prepare();
                child.rebuild();

                localBounds.include(child.getBounds());

                // The child's box mapped through this node's transform; null is passed when there
                // is no transform.
                outerBounds = localBounds.transformedBy(t == null ? null : new Mat4d(t));
            }
            else
            {
                // dummy bounds

                Point3f org = new Point3f(0, 0, 0);

                localBounds.expandTo(org);

                t.transform(org);

                outerBounds.expandTo(org);
            }
        }

        if (SceneBox.isValid(localBounds))
        {
            // Uses the smaller of the X size and the larger of Y and Z; for example, sizes 2, 4
            // and 3 at scale 1 give 1.1 × min(2, 4) = 2.2.
            boundRadius = getScale() * 1.1F * (float) Math.min(localBounds.getSizeX(), Math.max(localBounds.getSizeY(), localBounds.getSizeZ()));
        }

        updateBounds();
    }

    @Override
    public void refresh()
    {
        rebuild();

        setDirty(true);
    }

    @Override
    public float getScale()
    {
        // Scale comes from the child, or is 1 without one, so the value stored by setScale in this
        // class is not what this returns.
        return (child != null) ? child.getScale() : 1;
    }

    @Override
    public BranchGroup buildBranchGroup(EmbeddedPanel panel)
    {
        // Returns null when there is no panel or no child.
        if (panel == null || child == null) return null;

        Mat4f childMatrix = child.getWorldTransform();
        Mat4f invWorldMatrix = MatUtil.invert(getWorldTransform());

        // The inverse of this node's world matrix combined with the child's world matrix, so it
        // places the child relative to this node.
        Mat4f nodeTransform = MatUtil.combine(new Mat4f[] {invWorldMatrix, childMatrix});

        BranchGroup branchGroup = new BranchGroup();

        TransformGroup transformGroup = SceneGraphHelper.createTransformGroup(nodeTransform, false);

        // Lets whatever walks the scene graph find this node from the group.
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
        // Selection for this view thickens the dashed axis lines from 0.5 to 1.5.
        boolean force = isSelectedFor(panel.getViewKey(), false, true);

        TransformController ctrl = TransformController.getInstance();

        boolean v = ctrl.interactive;

        // Handles are drawn only in the default controller mode and with a valid box.
        if (isShowingHandles() && ctrl.mode == Registry3.DEFAULT && SceneBox.isValid(localBounds))
        {
            Mat4d m = getRenderTransform();

            // Each axis segment runs half the box size either side of the local origin; an X size
            // of 4 gives a segment from -2 to 2, mapped by the render transform.
            Point3d xp = new Point3d(0.5 * localBounds.getSizeX(), 0, 0);
            Point3d xm = new Point3d(-0.5 * localBounds.getSizeX(), 0, 0);

            Point3d yp = new Point3d(0, 0.5 * localBounds.getSizeY(), 0);
            Point3d ym = new Point3d(0, -0.5 * localBounds.getSizeY(), 0);

            Point3d zp = new Point3d(0, 0, 0.5 * localBounds.getSizeZ());
            Point3d zm = new Point3d(0, 0, -0.5 * localBounds.getSizeZ());

            float[] dash = new float[] {5};

            BasicStroke stroke = new BasicStroke(force ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5, dash, 0);

            Composite c = null;

            // While the controller is interactive, all three segments are skipped, but super.paint
            // still runs.
            if (!v)
            {
                Point3d s = MatUtil.transformPoint(m, xm);
                Point3d e = MatUtil.transformPoint(m, xp);

                TextFormatter.drawSegment(s.x, s.y, s.z, e.x, e.y, e.z, false, false, 0, true, true, Color.RED, Color.RED, null, stroke, null, c, panel, g);
            }

            if (!v)
            {
                Point3d s = MatUtil.transformPoint(m, ym);
                Point3d e = MatUtil.transformPoint(m, yp);

                TextFormatter.drawSegment(s.x, s.y, s.z, e.x, e.y, e.z, false, false, 0, true, true, Color.GREEN, Color.GREEN, null, stroke, null, c, panel, g);
            }

            if (!v)
            {
                Point3d s = MatUtil.transformPoint(m, zm);
                Point3d e = MatUtil.transformPoint(m, zp);

                TextFormatter.drawSegment(s.x, s.y, s.z, e.x, e.y, e.z, false, false, 0, true, true, Color.BLUE, Color.BLUE, null, stroke, null, c, panel, g);
            }
        }

        super.paint(panel, g);
    }

    @Override
    public void parseLines(List<String> lines, ConflictChecker checker)
    {
        // Starting from identity means that rows missing from the input keep their identity
        // values.
        Mat4f matrix = MatUtil.identity();

        child = null;

        boolean build = false;

        List<String> childLines = new ArrayList<String>();

        for (String line : lines)
        {
            // Each line is split on a separator from the string table, and its first field is the
            // tag.
            String[] rec = line.split(strings[1]);

            String tag = rec[0];

            // This tag is CHILD_BEGIN; from here on, untagged lines are collected for the child.
            if (tag.equals(strings[13]))
            {
                build = true;
            }
            else if (tag.equals(strings[10]) || tag.equals(strings[12]) || tag.equals(strings[7]) || tag.equals(strings[2]))
            {
                // matrix rows are applied only outside a child block
                if (!build)
                {
                    MatUtil.parseRow(rec, matrix);
                }
            }
            else if (tag.equals(strings[4]))
            {
                // This tag is CHILD_END; the collected lines are turned into the child.
                build = false;

                child = StoredItemReader.fromLines(childLines, project);
            }
            else if (build)
            {
                childLines.add(line);
            }
        }

        // The parsed matrix is applied directly, not through setChild, so the child's scale is not
        // forced here.
        setTransform(matrix);

        rebuild();

        setDirty(true);
    }

    @Override
    public List<String> toLines()
    {
        // The matrix lines come first, and then, with a child, wrapper lines from the string
        // table, a line carrying the child's item count, and the child's own lines.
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
    public void writeData(@NotNull DataWriter writer)
    {
        try
        {
            DataOutputStream ds = writer.getStream();

            try
            {
                // Binary layout: the matrix as a double matrix, the scale as a float, a has-child
                // flag, then the child's record; readData reads them back in the same order.
                MatUtil.writeMatrix(new Mat4d(getTransform()), ds);

                ds.writeFloat(getScale());

                boolean hasChild = (child != null);

                ds.writeBoolean(hasChild);

                if (hasChild)
                {
                    child.write(writer);
                }
            }
            catch (Exception ex)
            {
                // Rethrows to the outer catch, which logs the error instead of letting it escape.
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
            Mat4f matrix = MatUtil.readMatrix(ds, false);

            try
            {
                // A null matrix leaves the current transform in place.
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
                setScale(ds.readFloat(), false);

                // The child is cleared first, so a missing child in the stream leaves none.
                child = null;

                boolean hasChild = ds.readBoolean();

                if (hasChild)
                {
                    // setChild forces the child's scale to 0.2 and replaces the transform read
                    // above with a copy of the child's matrix.
                    setChild(StoredItemReader.read(ds, project, loadMode, importVersion, null));

                    // The child takes this node's depth.
                    child.setDepth(getDepth(), false, false);
                }
            }
            catch (Exception ex)
            {
                throw passThrough(ex);
            }

            rebuild();

            setDirty(true);

            return true;
        }
        catch (Exception ex)
        {
            // On any failure, the error is logged and false is returned, and whatever was read up
            // to that point stays applied.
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

        // The point is mapped as a position (w = 1) into the child's frame; this expects
        // localTransform to be set whenever there is a child.
        double dx = MatUtil.transformX(x, y, z, 1, localTransform);
        double dy = MatUtil.transformY(x, y, z, 1, localTransform);
        double dz = MatUtil.transformZ(x, y, z, 1, localTransform);

        return child.containsPoint(dx, dy, dz);
    }

    @Override
    public double distanceTo(double x, double y, double z)
    {
        // Without a child, the distance is infinite, so this node never counts as the nearest.
        if (child == null) return Double.POSITIVE_INFINITY;

        double dx = MatUtil.transformX(x, y, z, 1, localTransform);
        double dy = MatUtil.transformY(x, y, z, 1, localTransform);
        double dz = MatUtil.transformZ(x, y, z, 1, localTransform);

        return child.distanceTo(dx, dy, dz);
    }

    @Override
    public boolean intersects(SceneBox bounds)
    {
        if (child == null || !SceneBox.isValid(bounds)) return false;

        SceneBox transformed = bounds.transformedBy(localTransform);

        return child.intersects(transformed);
    }

    @Override
    public Cell pick(Point3d a, Vector3d v)
    {
        if (child == null) return null;

        // Copies keep the caller's ray unchanged; when localTransform is null, the ray reaches the
        // child as given.
        Point3d first = new Point3d(a);
        Vector3d second = new Vector3d(v);

        if (localTransform != null)
        {
            localTransform.transform(first);
            localTransform.transform(second);
        }

        return child.pick(first, second);
    }

    @NoDiscard
    @Nullable
    public Mat4d getBoundsTransform()
    {
        if (child == null) return null;

        // Composes the child's transform, outerTransform and the child's pivot in that order; null
        // when there is no child.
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
        // The value cached by the last rebuild that had a valid box.
        return boundRadius;
    }

    static
    {
        // Fills a 14-entry string table from two packed blocks; each character is XORed with the
        // block's key combined with one of seven masks picked by its position modulo 7.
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
            // Offset starts at -1, so the first chunk starts at 0; after each chunk the offset
            // rests on the length character, and this increment steps past it.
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
                // The character after a chunk gives the length of the next chunk.
                chunkLength = packed.charAt(offset);
                continue;
            }

            if (secondBlock) break;

            // The second block uses a first chunk of length 6 and key 109; the loop stops once
            // that block has been read.
            packed = "";
            packedLength = "".length();
            chunkLength = 6;
            offset = -1;
            key = 109;
            secondBlock = true;
        }

        strings = decoded;

        // These expose the two table entries that parseLines matches as the start and end of a
        // child block.
        CHILD_BEGIN = decoded[13];
        CHILD_END = decoded[4];
    }

    public static final String CHILD_END;
    public static final String CHILD_BEGIN;

    private static final String[] strings;

    /**
     * Returns the exception unchanged, so each throw hands it on to the enclosing catch.
     */
    private static Exception passThrough(Exception e)
    {
        return e;
    }
}
