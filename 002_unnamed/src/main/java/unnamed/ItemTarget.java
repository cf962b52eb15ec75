package unnamed;

import java.util.List;

/**
 * A node of a parsed rule script as an action sees it: the type of the action (null for a node that
 * is no action, such as a condition) and the values written after it.
 */
public class ItemTarget {
	private final MessageType type;
	private final ParameterList payload;

	public ItemTarget() {
		this(null, new ParameterList());
	}

	protected ItemTarget(MessageType type, ParameterList payload) {
		this.type = type;
		this.payload = payload;
	}

	public MessageType getType() {
		return type;
	}

	public ParameterList getPayload() {
		return payload;
	}

	public List<MetaValue> getArguments() {
		return payload.getList();
	}
}
