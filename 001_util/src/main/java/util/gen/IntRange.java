package util.gen;

import java.util.Objects;

/**
 * Range between two int values.
 */
public class IntRange {

  /**
   * Defaults to the full int span. The constructors below set the bounds again.
   */
  int m_iMin = Integer.MIN_VALUE;
  int m_iMax = Integer.MAX_VALUE;

  /** Pristine filter with mimimum and maximum range */
  public IntRange() {
    m_iMin = Integer.MIN_VALUE;
    m_iMax = Integer.MAX_VALUE;
  }

  /** Arbitrary setting of the IntRange minimum and maximum range */
  public IntRange( int x, int y ) {
    set( x, y );
  }

  /** Copies the IntRange from the given IntRange reference */
  public IntRange( IntRange range ) {
    m_iMin = range.m_iMin;
    m_iMax = range.m_iMax;
  }
  /**
   * The casts keep only the low 32 bits of each long. set() then reorders the two results.
   */
  public IntRange( LongRange range ) { this((int)range.min(),(int)range.max()); }

  public void set( int x, int y ) {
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

  public void set( IntRange src ) {
    m_iMin = src.min();
    m_iMax = src.max();
  }

  @Override
  public String toString() {
    if ( m_iMin == Integer.MIN_VALUE && m_iMax == Integer.MAX_VALUE )
      return "[Full Range]";
    
    return "[" + m_iMin + "," + m_iMax + "] (" + size() + ")";
  }

  public static boolean contained( int value, int min, int max ) {
    // Inclusive at both ends. If min > max, no value is contained.
    if ( value >= min && value <= max )
      return true;
    else
      return false;
  }

  /**
   * Returns whether the query's value is within the IntRange, inclusive.  NOTE :
   * Int based Ranges specify a maximum 'supported' number of elements that
   * can exist between min() and max().
   */
  public boolean contains( int value ) { return contained( value, m_iMin, m_iMax ); }

  /** Returns whether the query IntRange is fully within this IntRange */
  public boolean contains( IntRange other ) {
    // Inclusive, so a range contains itself.
    if ( m_iMin <= other.m_iMin && m_iMax >= other.m_iMax )
      return true;
    else
      return false;
  }

  public int min() { return m_iMin; }
  public int max() { return m_iMax; }

  /** Returns whether the queried range has any part that is within the instance's IntRange */
  public boolean overlaps( IntRange other ) {

   /* 'This' IntRange and given IntRange overlap if
   1) 'This' left range overlaps given range, or
   2) 'This' right range overlaps given range */
    if ( m_iMin <= other.m_iMax && other.m_iMin <= m_iMax )
      return true;
    else
      return false;
  }

  /** Full Range */
  public final static IntRange FULL = new IntRange();

  /**
   * Keeps the current max unless newMin passes it, e.g. [1,5].min(7) gives [7,7].
   */
  public void min( int newMin ) { set( newMin, Math.max( newMin, m_iMax) ); }
  /**
   * Mirror of min(int): [1,5].max(-2) gives [-2,-2].
   */
  public void max( int newMax ) { set( Math.min( m_iMin, newMax ), newMax ); }

  /**
   * This is the difference of the bounds, not an element count: [2,6] gives 4, while it holds 5
   * values.
   */
  public int size() { return max() - min(); }

  /**
   * Returns 0 if the IntRanges overlap or either range is contained within the other,
   * a ref reference <0 if this range is to the left of given range, or a ref >0 if this range is
   * right of given range.
   */
  public int compare( IntRange other ) {
    // Ranges that only touch compare as 0. A nonzero result means a gap lies between them.
    if ( overlaps( other )) return 0;
    if ( max() < other.min() ) return -1;
    else return 1;
  }

  @Override
  public boolean equals( Object obj ) {
    IntRange r;
    if ( !(obj instanceof IntRange) )
      return false;
    r = (IntRange)obj;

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
