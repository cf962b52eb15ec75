package unnamed;

/** An item a reference in the references view stands for; it offers its menu at the pointer. */
public interface SourceItem extends Attributed {
}
