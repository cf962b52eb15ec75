package tuples;

import java.awt.Color;

/**
 * Same functionality as {@link Col3f}, but a 4 dimensional color tuple including transparency.
 */
public class Color4f extends org.jogamp.vecmath.Color4f
{
  public Color4f(Color c)
  {
    // Unlike Col3f, this keeps alpha: the RGBA components in 0..1 go to x, y, z and w.
    super(c.getRGBComponents(new float[4]));
  }
  public Color4f()
  {
    super(0.0f, 0.0f, 0.0f, 0.0f);
  }
  public Color4f(float x, float y, float z, float a)
  {
    super(x, y, z, a);
  }
  public Color4f(Color4f toCopy)
  {
    super(toCopy.x, toCopy.y, toCopy.z, toCopy.w);
  }
  public Color get()
  {
    // As in Col3f, every component including w must be in 0..1.
    return new Color( x, y, z, w );
  }
}
