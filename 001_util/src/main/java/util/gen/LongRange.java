package util.gen;

import java.util.Objects;

/**
 * Range between two long-based values.
 */
public class LongRange {

  /**
   * Defaults to the full long span. The constructors below set the bounds again.
   */
  private long m_iMin = Long.MIN_VALUE;
  private long m_iMax = Long.MAX_VALUE;

  /** Pristine filter with min : long min, max : long max */
  public LongRange() {
    m_iMin = Long.MIN_VALUE;
    m_iMax = Long.MAX_VALUE;
  }

  /** Arbitrary setting of the LongRange minimum and maximum range */
  public LongRange( long x, long y ) {
    set( x, y );
  }

  /** Copies the LongRange from the given LongRange reference */
  public LongRange( LongRange range ) {
    m_iMin = range.m_iMin;
    m_iMax = range.m_iMax;
  }

  public void set( long x, long y ) {
    // Arguments may come in either order. They are swapped so that min() <= max() always holds
    // after set.
    if ( x > y ) {
      m_iMin = y;
      m_iMax = x;
    }
    else {
      m_iMin = x;
      m_iMax = y;
    }
  }

  public void set( LongRange src ) {
    m_iMin = src.min();
    m_iMax = src.max();
  }

  @Override
  public String toString() {
    if ( m_iMin == Long.MIN_VALUE && m_iMax == Long.MAX_VALUE )
      return "[Full Range]";
    
    return "[" + m_iMin + "," + m_iMax + "|" + size() + "]" ; // size() may overflow for very wide ranges
  }

  /**
   * Returns whether the query's value is within the LongRange, inclusive.
   */
  public boolean contains( long value ) { return contained( value, m_iMin, m_iMax ); }


  /** Returns whether the query LongRange is fully within this LongRange */
  public boolean contains( LongRange other ) {
    if ( m_iMin <= other.m_iMin && m_iMax >= other.m_iMax )
      return true;
    else
      return false;
  }

  public static boolean contained( long value, long min, long max ) {
    // Inclusive at both ends. If min > max, no value is contained.
    if ( value >= min && value <= max )
      return true;
    else
      return false;
  }

  public long min() { return m_iMin; }
  public long max() { return m_iMax; }

  /** Returns whether the queried range has any part that is within the instance's LongRange */
  public boolean overlaps( LongRange other ) {

   /* 'This' LongRange and given LongRange overlap if
   1) 'This' left range overlaps given range, or
   2) 'This' right range overlaps given range */
    if ( m_iMin <= other.m_iMax && other.m_iMin <= m_iMax )
      return true;
    else
      return false;
  }

  /** Full Range */
  public final static LongRange FULL = new LongRange();

  /**
   * Keeps the current max unless newMin passes it, e.g. [1,5].min(7) gives [7,7].
   */
  public void min( long newMin ) { set( newMin, Math.max( newMin, m_iMax) ); }
  /**
   * Mirror of min(long): [1,5].max(-2) gives [-2,-2].
   */
  public void max( long newMax ) { set( Math.min( m_iMin, newMax ), newMax ); }

  /**
   * This is the difference of the bounds: [2,6] gives 4.
   */
  public long size() { return max() - min(); }

  /**
   * Returns 0 if the LongRanges overlap or either range is contained within the other,
   * a ref reference <0 if this range is to the left of given range, or a ref >0 if this range is
   * right of given range.
   */
  public int compare( LongRange other ) {
    // Ranges that only touch compare as 0.
    if ( overlaps( other )) return 0;
    if ( max() < other.min() ) return -1;
    else return 1;
  }

  @Override
  public boolean equals( Object obj ) {
    LongRange r;
    if ( !(obj instanceof LongRange) )
      return false;
    r = (LongRange)obj;

    if ( m_iMin == r.m_iMin && m_iMax == r.m_iMax )
      return true;
    else
      return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_iMin,m_iMax);
  }

  /** Resets the range to 0,0 */
  public void clear() { set(0,0); }

}
