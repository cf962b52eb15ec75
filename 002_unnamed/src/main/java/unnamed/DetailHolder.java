package unnamed;

/** A row object of a tree that carries a detail, whose context menu the tree opens (see TreeView). */
public interface DetailHolder {

	Detail getDetail();
}
