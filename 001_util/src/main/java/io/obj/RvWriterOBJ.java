/*
 * Output flows from writeNode, which turns the optional matrix into the starting Transform3D,
 * through writeRecursive, which walks Shape3D and Group nodes and composes each TransformGroup's
 * own transform under its parent's, to writeGeometry, which triangulates each geometry array with
 * GeometryInfo and writes its lines. The writer and the two running counters are shared by every
 * call, so several nodes can go into one file. close must be called last for the buffered text to
 * reach the file.
 */
package io.obj;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

import tuples.Matrices;

import util.logging.Rvlog;

/**
 * Writes Java3D scene graphs to a Wavefront OBJ file: each surface shape becomes triangles
 * ("v", "vn", "f"), in the node's own transforms followed by the given data to CS matrix. Indices
 * run on over all the nodes written to the file.
 */
public class RvWriterOBJ implements Closeable
{
    private final BufferedWriter m_out;
    /** number of vertices and normals written so far (OBJ indices start at 1) */
    private int m_nbVertices = 0;
    /**
     * Kept apart from m_nbVertices because a geometry without normals adds vertices but no
     * normals.
     */
    private int m_nbNormals = 0;

    public RvWriterOBJ(File file) throws IOException
    {
        m_out = new BufferedWriter(new FileWriter(file));
    }

    /** writes the node without a group line */
    public void writeNode(Node node, Matrices.Mat4d mtxDataToCS) throws IOException
    {
        writeNode(node, null, mtxDataToCS);
    }

    /** writes the node under group groupName (no group line when null or empty) */
    public void writeNode(Node node, String groupName, Matrices.Mat4d mtxDataToCS) throws IOException
    {
        if (node == null) return;
        if (groupName != null && !groupName.isEmpty())
            m_out.write("g " + groupName.replace(' ', '_') + "\n");
        final Transform3D t = new Transform3D();
        // A null matrix leaves the identity transform.
        if (mtxDataToCS != null) t.set(mtxDataToCS);
        writeRecursive(node, t);
    }

    private void writeRecursive(Node node, Transform3D tParent) throws IOException
    {
        if (node instanceof Shape3D)
        {
            final Shape3D shape = (Shape3D) node;
            for (int i = 0; i < shape.numGeometries(); i++)
                writeGeometry(shape.getGeometry(i), tParent);
        }
        else if (node instanceof Group)
        {
            Transform3D t = tParent;
            if (node instanceof TransformGroup)
            {
                final Transform3D tLocal = new Transform3D();
                ((TransformGroup) node).getTransform(tLocal);
                // A copy, so the parent transform shared with sibling nodes stays unchanged; the
                // product applies the local transform first, then the parent chain.
                t = new Transform3D(tParent);
                t.mul(tLocal);
            }
            final Iterator<Node> children = ((Group) node).getAllChildren();
            while (children.hasNext())
                writeRecursive(children.next(), t);
        }
    }

    /** surface geometries only; lines and points have no faces and are skipped */
    private void writeGeometry(Geometry geom, Transform3D t) throws IOException
    {
        if (!(geom instanceof GeometryArray)) return;
        final GeometryInfo gi;
        try
        {
            gi = new GeometryInfo((GeometryArray) geom);
            gi.convertToIndexedTriangles();
        }
        catch (IllegalArgumentException e)
        {
            // Nothing has been written for this geometry yet, so the counters and the file stay
            // consistent.
            Rvlog.logger.debug("OBJ export: geometry skipped, " + geom.getClass().getSimpleName());
            return;
        }
        final Point3f[] coords = gi.getCoordinates();
        final int[] indices = gi.getCoordinateIndices();
        if (coords == null || indices == null) return;
        final Vector3f[] normals = gi.getNormals();
        final int[] normalIndices = normals != null ? gi.getNormalIndices() : null;

        final Point3f p = new Point3f();
        for (Point3f c : coords)
        {
            t.transform(c, p);
            // Locale.ROOT keeps the dot as decimal separator whatever the default locale is.
            m_out.write(String.format(Locale.ROOT, "v %f %f %f\n", p.x, p.y, p.z));
        }
        if (normalIndices != null)
        {
            final Vector3f n = new Vector3f();
            for (Vector3f c : normals)
            {
                t.transform(c, n);
                // Transform3D.transform on a vector ignores translation; a zero-length normal is
                // written as is rather than normalized into NaN.
                if (n.lengthSquared() > 0) n.normalize();
                m_out.write(String.format(Locale.ROOT, "vn %f %f %f\n", n.x, n.y, n.z));
            }
        }
        // Indices are local to this geometry and OBJ counts from 1: with 8 vertices written
        // before, local indices 0, 1, 2 give "f 9 10 11". The loop test keeps only complete
        // triples.
        for (int i = 0; i + 2 < indices.length; i += 3)
        {
            final StringBuilder sb = new StringBuilder("f");
            for (int k = i; k < i + 3; k++)
            {
                sb.append(' ').append(m_nbVertices + indices[k] + 1);
                if (normalIndices != null) sb.append("//").append(m_nbNormals + normalIndices[k] + 1);
            }
            m_out.write(sb.append('\n').toString());
        }
        // Advanced only after the faces, so this geometry's faces used the old base.
        m_nbVertices += coords.length;
        if (normalIndices != null) m_nbNormals += normals.length;
    }

    @Override
    public void close() throws IOException
    {
        // Flushes the buffer into the file.
        m_out.close();
    }
}
