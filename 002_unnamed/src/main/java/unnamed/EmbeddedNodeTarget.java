package unnamed;

import java.util.List;

import rv3D.NotNull;
import rv3D.Nullable;

/** An action of a rule script in the parsed tree: the action called and the values given to it. */
public class EmbeddedNodeTarget extends NodeItem {
	@NotNull
	private final Function function;

	protected EmbeddedNodeTarget(@NotNull NodeItem parent, @NotNull Function function) {
		super(parent);
		this.function = function;
	}

	/** Null, not an action, when either argument is null. */
	@Nullable
	public static EmbeddedNodeTarget create(@Nullable NodeItem parent, @Nullable Function function) {
		if (parent == null || function == null) {
			return null;
		}
		return new EmbeddedNodeTarget(parent, function);
	}

	@Override
	public MessageType getType() {
		return function.getKind() instanceof MessageType ? (MessageType) function.getKind() : null;
	}

	@Override
	public ParameterList getPayload() {
		return new ParameterList(function.getValues());
	}

	@Override
	public List<MetaValue> getArguments() {
		return function.getValues();
	}
}
