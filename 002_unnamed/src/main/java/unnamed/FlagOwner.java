package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holder of a flag that a {@link FlagResetScope} clears on closing.
 */
public class FlagOwner {

	final AtomicBoolean active = new AtomicBoolean();
}
