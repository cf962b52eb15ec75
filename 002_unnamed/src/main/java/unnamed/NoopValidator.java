package unnamed;

import java.util.List;

/**
 * A Validator whose validate returns false for every argument list.
 */
class NoopValidator implements Validator {
	@Override // Validator
	public boolean validate(List<String> arguments) {
		return false;
	}
}
