/*
 * Callback that gets an RvClashStructureEvent when a clash structure changes.
 */
package clash;

public interface IRvClashStructureListener {
    void structureModified(RvClashStructureEvent e);
}
