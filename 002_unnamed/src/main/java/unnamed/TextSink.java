/*
 * Lets one object both supply and accept a string value.
 */
package unnamed;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface TextSink extends Supplier<String>, Consumer<String> {

}
