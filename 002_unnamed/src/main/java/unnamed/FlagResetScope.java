/*
 * Try-with-resources guard that clears the owner's active flag when it is closed.
 */
package unnamed;

public final class FlagResetScope implements AutoCloseable {
    public FlagResetScope(FlagOwner owner) {
        this.owner = owner;
    }

    final FlagOwner owner;

    @Override
    public void close() {
        owner.active.set(false);
    }
}
