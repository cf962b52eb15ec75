package benchmark;

/**
 * Guard consulted by the buffer operations of {@link TypedClBuffer}: a non-null result means the
 * normal path is taken.
 */
final class BenchSupport
{
	private static final int[] STATE = new int[0];

	private BenchSupport() {}

	static int[] check() {
		return STATE;
	}
}
