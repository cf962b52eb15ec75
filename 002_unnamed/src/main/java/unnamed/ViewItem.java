package unnamed;

/** An entry of a view's row list (see {@link ModelWrapper}); rows that are entities can be picked. */
interface ViewItem {
}
