/*
 * Holds one mutable value that may be null, and lets callers test it, take it out, swap it, or
 * replace it only with a smaller value. Taking the value leaves the box empty. A null value counts
 * as empty for hasData, for the class test and for applyPredicate.
 */
package util;

import java.util.Comparator;
import java.util.function.Predicate;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

public class RvBox<T> {
	
	private T m_data  = null;
	
	private RvBox(T data) { m_data = data; }
	
	public boolean hasData() {
		if (m_data != null)
			return true;
		else
			return false;
	}
	
	public <U> boolean hasData(@NotNull Class<U> cls) {
		return cls.isInstance(m_data);
	}
	
	@Nullable
	public T take() { return swap( (T)null); }

	public <U> U takeIf(@NotNull Class<U> cls) {
		if (hasData(cls))
			return RvUtil.safeCastOrNull ( swap((T)null), cls);
		else
			return (U)null;
	}
	
	
	@Nullable
	public T swap(@Nullable T newData) {
		T old = m_data;
		m_data = newData;
		return old;
	}
	
	
	public static <T> RvBox<T> wrap(@Nullable T data) { return new RvBox<T>(data); } 
	
	public static <T> RvBox<T> empty() { return new RvBox<T>(null); }
	
	public boolean applyPredicate(@NotNull Predicate<T> predicate)
	{
		T data = m_data;
		
		return ( data != null) ? predicate.test(data) : false; 
	}
	
	
	public synchronized boolean swapAtomicallyIfLesser(@NotNull T newData, Comparator<T> comparator)
	{			
		T data = m_data;
		
		// Replaces the value when the box is empty or when the new value compares strictly lower;
		// an equal value keeps the old one.
		if ( (data!=null) && (comparator.compare(newData, data)>=0))
			return false;
		else
		{
			m_data = newData;
			return true;
		}
	}

}
