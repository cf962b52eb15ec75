package util.gen;

import java.util.function.Predicate;
import java.util.stream.Stream;

public class StreamUtil
{
	/**
	 * filter all that are not instances of the given class. Convert the stream to the given type.
	 *
	 * <p>
	 * <code>Stream<CustumBeanImplementationType> stream = streamSource.filter(e-> e instanceof CustumBeanImplementationType).map(e-> (CustumBeanImplementationType)e);</code>
	 *
	 * @param <RESULT>
	 * @param stream
	 * @param cls
	 * @return stream of the elements that are instances of the given class, cast to it
	 * @see #instanceFilter(Class)
	 */
	public static <RESULT extends INPUT, INPUT>
	Stream<RESULT> filterConvert(
		Stream<INPUT> stream,
		Class<RESULT> cls)
	{
		// Filtering before the cast guarantees cls::cast never throws. Null elements are dropped,
		// because isInstance(null) is false.
		return stream.filter(instanceFilter(cls)).map(cls::cast);
	}

	/**
	 * @param <RESULT>
	 * @param cls
	 * @return custom filter instance
	 * @see #filterConvert(Stream, Class)
	 * @see Class#isInstance(Object)
	 */
	public static <RESULT extends INPUT, INPUT>
	Predicate<INPUT> instanceFilter(Class<RESULT> cls)
	{
		return cls::isInstance;
	}
}
