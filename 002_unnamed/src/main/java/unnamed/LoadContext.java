package unnamed;

/**
 * What an item read from a stream is given by the reading it is part of (see ObjectGroup.load); the reader
 * of the items tells which it needs.
 */
public interface LoadContext {
}
