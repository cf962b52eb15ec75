package util.gen;

/**
 * Three values kept together.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 * @param <C> type of the third value
 */
public class RvTriplet<A, B, C> {

	private final A m_first;
	private final B m_second;
	private final C m_third;

	public RvTriplet(A first, B second, C third) {
		m_first = first;
		m_second = second;
		m_third = third;
	}

	public A getFirst() {
		return m_first;
	}

	public B getSecond() {
		return m_second;
	}

	public C getThird() {
		return m_third;
	}
}
