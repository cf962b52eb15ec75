package unnamed;

public interface Invoker
{
	Object invoke(final String method, final String... params);
}
