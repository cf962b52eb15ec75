package decision;

/**
 * Object that filters (RvBooleCondition) can query by method name without reflection.
 */
public interface IRvFilterable
{
	/**
	 * @return the value of the named method for these parameters
	 */
	Object invoke(String methodName, String... params);
}
