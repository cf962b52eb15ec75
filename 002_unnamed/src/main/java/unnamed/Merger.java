/*
 * Declares one step that builds scene node info for a new view type.
 */
package unnamed;

public interface Merger {
  SceneNodeInfo merge(SceneNodeInfo oldInfo, ApplicationState settings, ViewType newType);
}
