package unnamed;

/** The thing whose value and edit access a {@link Handler} gives. */
public interface Subject {
}
