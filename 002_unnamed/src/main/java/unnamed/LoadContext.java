package unnamed;

/** What a shape read from a stream needs from the reading it is part of. */
public interface LoadContext {
}
