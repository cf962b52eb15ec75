package unnamed;

public interface Invoker
{
	Object invoke(final String method, final String... params);

	/** Invokes with the first element as the method name and the rest as its parameters. */
	default Object invokeArguments(String... params) {
		return invoke(params[0], java.util.Arrays.copyOfRange(params, 1, params.length));
	}
}
