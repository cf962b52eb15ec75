package octree;

// TODO use this instead of Point2L in algo.gen
public final class Point2l
{
    public long x, y;

    public Point2l(final long x, final long y)
    {
        super();
        this.x = x;
        this.y = y;
    }
}
