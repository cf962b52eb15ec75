/*
 * Progress consumer that ignores every value it receives.
 */
package unnamed;

import java.util.function.Consumer;

class SilentProgress implements Consumer<Float> {
    @Override
    public void accept(Float aFloat) {
    }
}
