package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.parsing.ElementCodeList;
import util.components.parsing.IMethodParse;
import util.components.parsing.ParsedBlock;
import util.gen.RvUtilParsing;

/** A function call of the rule script: the function called (a runtime function or an action) and the values given to it. */
public class Function extends MetaValue {
	@NotNull
	private final IMethodParse kind;
	private final List<MetaValue> arguments = new ArrayList<>();

	public Function(@NotNull IMethodParse kind) {
		this.kind = Objects.requireNonNull(kind);
	}

	/** The function of that script name: runtime functions are searched first, then actions; null if none. */
	@Nullable
	public static IMethodParse lookup(@Nullable String name) {
		final FunctionKind function = FunctionKind.fromName(name);
		if (function != null) {
			return function;
		}
		return MessageType.fromName(name);
	}

	@NotNull
	public IMethodParse getKind() {
		return kind;
	}

	public void setArguments(List<MetaValue> values) {
		arguments.clear();
		arguments.addAll(values);
	}

	/** The name of the function. */
	@Override
	public String getText() {
		return kind.getKey();
	}

	/** The arguments. */
	@Override
	public List<MetaValue> getValues() {
		return new ArrayList<>(arguments);
	}

	@Override
	public Function asFunction() {
		return this;
	}

	@Override
	public String toString() {
		return getText() + RvUtilParsing.printList(getStrings(), Character.toString(ElementCodeList.DELIM_DEF),
				ParsedBlock.PARENTHESIS.getOpen(), ParsedBlock.PARENTHESIS.getClose());
	}
}
