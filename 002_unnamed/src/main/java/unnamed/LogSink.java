package unnamed;

import java.util.function.Consumer;

/** Where the file helpers write their trace lines; NOP drops them. */
public interface LogSink extends Consumer<String> {

	LogSink NOP = line -> {
	};
}
