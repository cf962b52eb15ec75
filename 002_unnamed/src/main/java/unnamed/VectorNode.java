/*
 * Gives a tree node a 4x4 float matrix as its shape, so the node can be moved and asked for its
 * position. Translations create an identity matrix on first use, while a position query on a node
 * with no matrix returns a default point without creating one. The style description is extended
 * with the matrix description. Most other transform-interface members return null, zero or false,
 * or throw.
 */
package unnamed;

import rv3D.NotNull;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

public class VectorNode extends TreeNode3 implements Transformable
{
	protected Mat4f shape;
	protected ProjectDocument renderer;
	protected Cache context;
	protected String caption;

	@Override
	public String describeStyles()
	{
		// The result is the parent's style text, then the suffix separator, then the matrix
		// description, in that order.
		final String base = super.describeStyles();
		final String desc = MatUtil.describe(this.shape);
		return base + suffix + desc;
	}

	@Override
	public Mat4f getShape()
	{
		return this.shape;
	}

	@Override
	public void setShape(Mat4f shape)
	{
		this.shape = shape;
	}

	@Override
	public boolean translate(float x, float y, float z, boolean inWorldOrAsLocal)
	{
		// The matrix must exist before MatUtil.translate changes it. This overload does not read
		// inWorldOrAsLocal and always returns true.
		this.ensureShape();
		MatUtil.translate(this.shape, x, y, z);
		return true;
	}

	/**
	 * Creates the identity matrix only when none is set, so an existing transform is kept.
	 * notInitedShape rethrows the caught exception unchanged.
	 */
	private void ensureShape()
	{
		try
		{
			if (this.shape == null)
			{
				this.shape = MatUtil.identity();
			}
		}
		catch (UnsupportedOperationException e)
		{
			throw notInitedShape(e);
		}
	}

	@Override
	public boolean translate(double x, double y, double z, boolean inWorldOrAsLocal)
	{
		// The double overload also makes sure the matrix exists, then hands the work to the
		// interface's default translate.
		this.ensureShape();
		return Transformable.super.translate(x, y, z, inWorldOrAsLocal);
	}

	@Override
	public Point3f getPosition()
	{
		try
		{
			// Unlike translate, a node with no matrix returns a new default point here and keeps
			// its shape null.
			if (this.shape == null)
			{
				return new Point3f();
			}
		}
		catch (UnsupportedOperationException e)
		{
			throw notInitedShape(e);
		}
		return MatUtil.toPoint(this.shape);
	}

	public void setContext(Cache context)
	{
		this.context = context;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public void setRenderer(ProjectDocument renderer)
	{
		this.renderer = renderer;
	}

	public String getCaption()
	{
		return caption;
	}

	public ProjectDocument getRenderer()
	{
		// Reads the document through the context, so setContext must be called first.
		return getContext().document();
	}

	public Cache getContext()
	{
		return context;
	}

	@Override
	public ModuleOption getOption(int index)
	{
		return null;
	}

	@Override
	public ModuleOption findOption(int ordinal)
	{
		return null;
	}

	@Override
	public int getColumnCount()
	{
		return 0;
	}

	@Override
	public int getRowCount()
	{
		return 0;
	}

	@Override
	public boolean isClosed()
	{
		return false;
	}

	@Override
	public boolean isSet(int index)
	{
		return false;
	}

	@Override
	public int getLength()
	{
		return 0;
	}

	@Override
	public void setOption(int i, @NotNull ModuleOption opt)
	{
	}

	/**
	 * Neither build overload is supported on this node.
	 */
	@Override
	public Mat4f build(Mat4d matrix, PropertyMap objectList, boolean writePolygon, boolean writeTextures, boolean writeNormals)
	{
		throw new UnsupportedOperationException();
	}
	@Override
	public Mat4f build(Mat4d matrix, PropertyMap objectList, boolean closeLoop, boolean nullTilesAreKnots)
	{
		throw new UnsupportedOperationException();
	}

	private static UnsupportedOperationException notInitedShape(UnsupportedOperationException e)
	{
		return e;
	}

	private static final String suffix;

	// decodes the separator string
	static
	{
		// Each character is XORed with 57 and with a key picked by its position modulo seven.
		char[] chars = "".toCharArray();
		int i = 0;
		do
		{
			chars[i] ^= 57 ^ (i % 7 != 0 ? (i % 7 != 1 ? (i % 7 != 2 ? (i % 7 != 3 ? (i % 7 != 4 ? (i % 7 != 5 ? 88 : 91) : 75) : 27) : 59) : 63) : 112);
			++i;
		}
		while (i < chars.length);
		suffix = new String(chars).intern();
	}
}
