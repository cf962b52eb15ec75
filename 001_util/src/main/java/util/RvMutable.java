/*
 * Mutable holders for primitive values, each keeping one field that set writes and get reads, so
 * that one value can be passed around and updated in place. Only Int extends the outer
 * Number-based class and can be passed wherever a Number is expected. Float, Long, Double and
 * Boolean are plain nested classes with no Number conversions.
 */
package util;

public abstract class RvMutable extends Number {	// Mutable holders for primitive values
	
	public static class Int extends RvMutable {
		public Int() {
			this(0);
		}
		/**
		 * Takes the Number's intValue, so a Double of 2.9 becomes 2, and a long outside the int
		 * range is narrowed.
		 */
		public Int(Number initialValue) {
			this(initialValue.intValue());
		}
		public Int(int initialValue) {
			set(initialValue);
		}
		private int m_value = 0;
		public int  get() {
			return m_value;
		}
		public void set(int value) {
			m_value = value;
		}
		public void increment() {
			m_value += 1;
		}
		public void add(int value) {
			// Like increment, this wraps on overflow: Integer.MAX_VALUE plus 1 gives
			// Integer.MIN_VALUE.
			m_value += value;
		}
		
		// Number
		
		@Override
		public int intValue() {
			return m_value;
		}
		
		@Override
		public long longValue() {
			return m_value;
		}
		
		@Override
		public float floatValue() {
			// Widening to float can round large values, for example 16777217 becomes 16777216.
			return m_value;
		}
		
		@Override
		public double doubleValue() {
			return m_value;
		}
	}
	public static class Float {
		public Float() {
			this(0.f);
		}
		public Float(Number initialValue) {
			this(initialValue.floatValue());
		}
		public Float(float initialValue) {
			set(initialValue);
		}
		private float m_value = 0.f;
		public float  get() {
			return m_value;
		}
		public void set(float value) {
			m_value = value;
		}
	}
	public static class Long {
		public Long() {
			this(0L);
		}
		public Long(Number initialValue) {
			this(initialValue.longValue());
		}
		public Long(long initialValue) {
			set(initialValue);
		}
		private long m_value = 0L;
		public long get() {
			return m_value;
		}
		public void set(long value) {
			m_value = value;
		}
		public void increment() {
			m_value += 1L;
		}
	}
	public static class Double {
		public Double() {
			this(0.0);
		}
		public Double(Number initialValue) {
			this(initialValue.doubleValue());
		}
		public Double(double initialValue) {
			set(initialValue);
		}
		private double m_value = 0.0;
		public double  get() {
			return m_value;
		}
		public void set(double value) {
			m_value = value;
		}
	}
	public static class Boolean {
		public Boolean() {
			this(false);
		}
		public Boolean(boolean initialValue) {
			set(initialValue);
		}
		private boolean m_value = false;
		public boolean  get() {
			return m_value;
		}
		public void set(boolean value) {
			m_value = value;
		}
	}
}
