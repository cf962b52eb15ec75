/*
 * Mutable rectangle holding its size, packed position, placement flag and an opaque payload.
 */
package unnamed;

public class Rect
{
    public int x, y, width, height;
    public boolean placed;
    public Object payload;

    public Rect(int width, int height, Object payload)
    {
        this.width = width;
        this.height = height;
        this.payload = payload;
    }
}
