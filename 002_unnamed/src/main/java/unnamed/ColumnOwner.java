package unnamed;

/** What holds a table of named columns (see NamedColumnTableModel). */
public interface ColumnOwner {
}
