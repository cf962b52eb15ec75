package unnamed;

public class EditorWindow {
}
