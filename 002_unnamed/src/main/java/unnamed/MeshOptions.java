/*
 * An empty class with no fields, methods or settings of its own.
 */
package unnamed;

public class MeshOptions {}
