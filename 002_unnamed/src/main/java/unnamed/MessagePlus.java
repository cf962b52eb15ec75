package unnamed;

/** A message shown to the user, translated or plain; its text is its toString(). */
public interface MessagePlus {
}
