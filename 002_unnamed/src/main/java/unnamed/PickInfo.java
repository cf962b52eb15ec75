package unnamed;

/** What a pick hit on a shape: its kind (edge, face, vertex), its scope and the element index (-1 for none). */
public class PickInfo {

    public final PickKind kind;
    public final PickScope scope;
    public final int index;

    public PickInfo(PickKind kind, PickScope scope, int index) {
        this.kind = kind;
        this.scope = scope;
        this.index = index;
    }
}
