package unnamed;

/**
 * Owner of a table of string triples.
 */
public interface ExtraOwner {
}
