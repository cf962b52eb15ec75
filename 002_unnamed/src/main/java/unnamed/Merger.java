package unnamed;

public interface Merger {
  SceneNodeInfo merge(SceneNodeInfo oldInfo, Settings3 settings, ViewType newType);
}
