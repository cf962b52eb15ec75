package util.gen;

import java.util.Objects;

/**
 * Range between two values.
 */
public class DoubleRange {

  private double m_fMin;
  private double m_fMax;

  /** Pristine filter with mimimum and maximum range */
  public DoubleRange() {
    // Both bounds must equal these exact values for toString() to print "[Full Range]".
    m_fMin = -Double.MAX_VALUE;
    m_fMax = Double.MAX_VALUE;
  }

  /** Arbitrary setting of the Range minimum and maximum range */
  public DoubleRange( double x, double y ) {
    set( x, y );
  }

  /** Copies the Range from the given Range reference */
  public DoubleRange( DoubleRange range ) {
    m_fMin = range.m_fMin;
    m_fMax = range.m_fMax;
  }
    
  public void set( double x, double y ) {
    // Arguments may come in either order. They are swapped so that min() <= max() always holds
    // after set, e.g. set(6, 2) gives [2,6].
    if ( x > y ) {
      m_fMin = y;
      m_fMax = x;
    }
    else {
      m_fMin = x;
      m_fMax = y;
    }
  }

  /**
   * Copies without reordering, since src already keeps min() <= max().
   */
  public void set( DoubleRange src ) {
    m_fMin = src.min();
    m_fMax = src.max();
  }

  @Override
  public String toString() {
    if ( m_fMin == -Double.MAX_VALUE && m_fMax == Double.MAX_VALUE )
      return "[Full Range]";
    
    return "[" + m_fMin + "," + m_fMax + "] (" + size() + ")";
  }

  public static boolean contained( double value, double min, double max ) {
    // Inclusive at both ends. If min > max, no value is contained.
    if ( value >= min && value <= max )
      return true;
    else
      return false;
  }

  /**
   * Returns whether the query's value is within the Range, inclusive.
   */
  public boolean contains( double value ) { return contained( value, m_fMin, m_fMax ); }

  /** Returns whether the query Range is fully within this Range */
  public boolean contains( DoubleRange other ) {
    // Inclusive, so a range contains itself and any range sharing its end points.
    if ( m_fMin <= other.m_fMin && m_fMax >= other.m_fMax )
      return true;
    else
      return false;
  }

  public double min() { return m_fMin; }
  public double max() { return m_fMax; }

  /** Returns whether the queried range has any part that is within the instance's Range */
  public boolean overlaps( DoubleRange other ) {

   /* 'This' Range and given Range overlap if
   1) 'This' left range overlaps given range, or
   2) 'This' right range overlaps given range */
    if ( m_fMin <= other.m_fMax && other.m_fMin <= m_fMax )
      return true;
    else
      return false;
  }

  /** Full Range */
  public final static DoubleRange FULL = new DoubleRange();

  /**
   * Keeps the current max unless newMin passes it. Then the range collapses to a point, e.g.
   * [1,5].min(7) gives [7,7].
   */
  public void min( double newMin ) { set( newMin, Math.max( newMin, m_fMax) ); }
  /**
   * Mirror of min(double): [1,5].max(-2) gives [-2,-2].
   */
  public void max( double newMax ) { set( Math.min( m_fMin, newMax ), newMax ); }

  /**
   * Example: [2,6] gives 4.0.
   */
  public double middle() { return (min() + max()) * 0.5; }

  public double size() { return max() - min(); }

  /**
   * Returns 0 if the Ranges overlap or either range is contained within the other,
   * a ref reference <0 if this range is to the left of given range, or a ref >0 if this range is
   * right of given range.
   */
  public int compare( DoubleRange other ) {
    // Because overlap is inclusive, ranges that only touch compare as 0. A nonzero result means a
    // gap lies between them.
    if ( overlaps( other )) return 0;
    if ( max() < other.min() ) return -1;
    else return 1;
  }

  @Override
  public boolean equals( Object obj ) {
    DoubleRange r;
    if ( !(obj instanceof DoubleRange) )
      return false;
    r = (DoubleRange)obj;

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
  public void clear() { set(0,0); }

}
