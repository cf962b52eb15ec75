/*
 * Wraps the vecmath float RGB color so it can be used through the Tuple3 accessors and converted
 * to and from java.awt.Color. Components live in the inherited x, y, z fields; double setters
 * narrow to float before storing, and double getters widen the stored floats.
 */
package tuples;

import java.awt.Color;

import org.jogamp.vecmath.Color3f;

/**
 * Color3f with a few extra methods.
 */
public class Col3f extends Color3f implements Tuple3
{
  public static Col3f from(Color c) {
    return new Col3f(c);
  }
  public Col3f(Color c)
  {
    // Takes the color's components in its own color space as floats, so an sRGB pure red gives (1,
    // 0, 0).
    super(c.getColorComponents(new float[3]));
  }
  public Col3f()
  {
    super(0.0f, 0.0f, 0.0f);
  }
  public Col3f(float x, float y, float z)
  {
    super(x, y, z);
  }
  public Col3f(Tuple3 toCopy)
  {
    super(toCopy.xf(), toCopy.yf(), toCopy.zf());
  }
  public Color get()
  {
    // The AWT float constructor rejects components outside 0 to 1, so values must stay in that
    // range before calling this.
    return new Color( x, y, z );
  }
  @Override
  public double xd() {
    return x;
  }
  @Override
  public double yd() {
    return y;
  }
  @Override
  public float xf() {
    return x;
  }
  @Override
  public float yf() {
    return y;
  }
  @Override
  public void x(double x) {
    x((float)x);
  }
  @Override
  public void y(double y) {
    y((float)y);
  }
  @Override
  public void x(float x) {
    this.x = x;
  }
  @Override
  public void y(float y) {
    this.y = y;
  }
  @Override
  public double zd() {
    return z;
  }
  @Override
  public float zf() {
    return z;
  }
  @Override
  public void z(double z) {
    z((float)z);
  }
  @Override
  public void z(float z) {
    this.z = z;
  }
  @Override
  public boolean epsilonEquals(Tuple3 t)
  {
    // Compares against a float copy of t using the shared float tolerance from Tuple.
    return epsilonEquals(t.toPoint3f(), Tuple.EPSILON_FLOAT);
  }
}
