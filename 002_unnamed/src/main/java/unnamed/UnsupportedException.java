/*
 * UnsupportedOperationException subtype raised either without a message or with col.
 */
package unnamed;

public class UnsupportedException extends UnsupportedOperationException
{
  public UnsupportedException()
  {
  }

  public UnsupportedException(String col)
  {
    super(col);
  }
}
