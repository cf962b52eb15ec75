package unnamed;

/**
 * An element that belongs to an execution context (a document or session).
 */
public interface BaseElement {

	ExecutionContext getContext();
}
