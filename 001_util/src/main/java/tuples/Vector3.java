package tuples;

import rv3D.Nullable;

public interface Vector3 extends Tuple3
{
  /**
   * Each axis is read and then written back, so one axis at a time is updated.
   */
  default void negateD()
  {
    x(-xd());
    y(-yd());
    z(-zd());
  }
  default void negateF()
  {
    x(-xf());
    y(-yf());
    z(-zf());
  }
  /**
   * As in Vector2, override one method of each F/D pair, or a call recurses forever.
   */
  default double lengthD()
  {
    return lengthF();
  }
  default float lengthF()
  {
    return (float)lengthD();
  }
  default double lengthSquaredD()
  {
    return lengthSquaredF();
  }
  default float lengthSquaredF()
  {
    return (float)lengthSquaredD();
  }

  void normalize();

  default void normalizeD(Vector3 v)
  {
    normalizeF(v);
  }
  default void normalizeF(Vector3 v)
  {
    normalizeD(v);
  }

  /**
   * Parse a {@link Vectors.Vector3d} from a string.
   * 
   * @param dataStr string in the form {@code x y z}
   * @return the parsed vector, or {@code null} if {@code dataStr} is {@code null}
   */
  @Nullable
  static Vectors.Vector3d parse(@Nullable String dataStr)
  {
    if (dataStr == null) return null;
    // Splits on single spaces only, so two spaces in a row give an empty token and parseDouble
    // throws NumberFormatException.
    String[] dataSplit = dataStr.split(" ");
    Vectors.Vector3d vec = new Vectors.Vector3d();
    // Fewer than three tokens throw ArrayIndexOutOfBoundsException; tokens after the third are
    // ignored.
    vec.x = Double.parseDouble(dataSplit[0].trim());
    vec.y = Double.parseDouble(dataSplit[1].trim());
    vec.z = Double.parseDouble(dataSplit[2].trim());
    return vec;
  }

}
