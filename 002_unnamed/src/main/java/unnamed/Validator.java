package unnamed;

import java.util.List;

/** Checks a list of arguments: true when they are accepted. */
public interface Validator {

	boolean validate(List<String> arguments);
}
