package util.gen;

import java.util.Objects;

/**
 * Range between two values
 */
public class FloatRange {

  private float m_fMin;
  private float m_fMax;

  /** Pristine filter with mimimum and maximum range */
  public FloatRange() {
    // Both bounds must equal these exact values for toString() to print "[Full Range]".
    m_fMin = -Float.MAX_VALUE;
    m_fMax = Float.MAX_VALUE;
  }

  /** Arbitrary setting of the Range minimum and maximum range */
  public FloatRange( float x, float y ) {
    set( x, y );
  }

  /** Copies the Range from the given Range reference */
  public FloatRange( FloatRange range ) {
    m_fMin = range.m_fMin;
    m_fMax = range.m_fMax;
  }
    
  public void set( float x, float y ) {
    // Arguments may come in either order. They are swapped so that min() <= max() always holds
    // after set.
    if ( x > y ) {
      m_fMin = y;
      m_fMax = x;
    }
    else {
      m_fMin = x;
      m_fMax = y;
    }
  }

  public void set( FloatRange src ) {
    m_fMin = src.min();
    m_fMax = src.max();
  }

  @Override
  public String toString() {
    if ( m_fMin == -Float.MAX_VALUE && m_fMax == Float.MAX_VALUE )
      return "[Full Range]";
    
    return "[" + m_fMin + "," + m_fMax + "] (" + size() + ")";
  }

  public static boolean contained( float value, float min, float max ) {
    // Inclusive at both ends. If min > max, no value is contained.
    if ( value >= min && value <= max )
      return true;
    else
      return false;
  }

  /**
   * Returns whether the query's value is within the Range, inclusive.
   */
  public boolean contains( float value ) { return contained( value, m_fMin, m_fMax ); }

  /** Returns whether the query Range is fully within this Range */
  public boolean contains( FloatRange other ) {
    if ( m_fMin <= other.m_fMin && m_fMax >= other.m_fMax )
      return true;
    else
      return false;
  }

  public float min() { return m_fMin; }
  public float max() { return m_fMax; }

  /** Returns whether the queried range has any part that is within the instance's Range */
  public boolean overlaps( FloatRange other ) {

   /* 'This' Range and given Range overlap if
   1) 'This' left range overlaps given range, or
   2) 'This' right range overlaps given range */
    if ( m_fMin <= other.m_fMax && other.m_fMin <= m_fMax )
      return true;
    else
      return false;
  }

  /** Full Range */
  public final static FloatRange FULL = new FloatRange();

  /**
   * Keeps the current max unless newMin passes it, e.g. [1,5].min(7) gives [7,7].
   */
  public void min( float newMin ) { set( newMin, Math.max( newMin, m_fMax) ); }
  public void max( float newMax ) { set( Math.min( m_fMin, newMax ), newMax ); }

  /**
   * Example: [2,6] gives 4.0f.
   */
  public float middle() { return (min() + max()) * 0.5f; }

  public float size() { return max() - min(); }

  /**
   * Returns 0 if the Ranges overlap or either range is contained within the other,
   * a ref reference <0 if this range is to the left of given range, or a ref >0 if this range is
   * right of given range.
   */
  public int compare( FloatRange other ) {
    // Ranges that only touch compare as 0.
    if ( overlaps( other )) return 0;
    if ( max() < other.min() ) return -1;
    else return 1;
  }

  /**
   * Returns a new copy of this range, clamped to the given values.
   */
  public FloatRange clamp( float fMin, float fMax ) {
    // Starts from the default bounds so that the two setters below narrow from there. This range
    // itself is left unchanged.
    FloatRange result = new FloatRange();

    // Example: [2,8] clamped to (0,5) is first raised to [2, MAX_VALUE], then lowered to [2,5]. If
    // the clamp bounds lie outside this range, the setters collapse the result to a single point.
    result.min( Math.max(fMin,min()));
    result.max( Math.min(fMax,max()));

    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    FloatRange r;
    if ( !(obj instanceof FloatRange) )
      return false;
    r = (FloatRange)obj;

    if ( m_fMin == r.m_fMin && m_fMax == r.m_fMax )
      return true;
    else
      return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_fMin,m_fMax);
  }

  /** Resets the range to 0,0 */
  public void clear() { set(0f,0f); }

}
