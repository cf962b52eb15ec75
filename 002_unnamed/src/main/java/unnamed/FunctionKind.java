package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.parsing.IMethodParse;

/**
 * The functions a rule script evaluates for an item when a rule runs, with the least number of
 * arguments each takes (the runtime methods of the 001 rule parser, same keys).
 */
public enum FunctionKind implements IMethodParse {
	NAME(0), PROP(1), PROP_ANCESTOR("propAncestor", 3), PROP_PARENT("propFromParentIfUnset", 2),
	PROP_ANCESTOR_IF_UNSET("propAncestorIfUnset", 3), PATH(1), GET_FLAG("getFlag", 1);

	private final String key;
	private final int minParams;

	FunctionKind(String key, int minParams) {
		this.key = key;
		this.minParams = minParams;
	}

	/** The key is the lowercase name. */
	FunctionKind(int minParams) {
		this.key = name().toLowerCase();
		this.minParams = minParams;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getMinParams() {
		return minParams;
	}

	/** The function of that key (exact match), null if none. */
	@Nullable
	public static FunctionKind fromName(@Nullable final String name) {
		if (name == null) {
			return null;
		}
		for (FunctionKind kind : values()) {
			if (kind.key.equals(name)) {
				return kind;
			}
		}
		return null;
	}
}
