package unnamed;

/**
 * An object a panel can take as its target.
 */
public interface ExecutionContext {
}
