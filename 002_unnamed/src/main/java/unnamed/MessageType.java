package unnamed;

import util.components.parsing.IMethodParse;
import util.components.parsing.RuleAction.RuleActionType;

/** Actions a rule may take (show an attribute, set a flag …); the types of {@link RuleActionType}. */
public enum MessageType implements IMethodParse {
	ATTRIBUTE(RuleActionType.ATTRIBUTE), VALUE_PROXY(RuleActionType.VALUE_PROXY), ASSEMBLY(RuleActionType.ASSEMBLY),
	REMARKABLE(RuleActionType.REMARKABLE), ADD_META_IMPORT(RuleActionType.ADD_META_IMPORT),
	SUBLIST_COLUMN(RuleActionType.SUBLIST_COLUMN), OUT_PM(RuleActionType.OUT_PM), OUT_BUBBLE(RuleActionType.OUT_BUBBLE),
	OUT_CSV(RuleActionType.OUT_CSV), SET_FLAG(RuleActionType.SET_FLAG);

	private final RuleActionType type;

	MessageType(RuleActionType type) {
		this.type = type;
	}

	/** The name of the action in a rule script. */
	public String getKey() {
		return type.getKey();
	}

	public int getMinParams() {
		return type.getMinParams();
	}

	/** The action of that script name (exact match), null if none. */
	public static MessageType fromName(String name) {
		RuleActionType found = RuleActionType.find(name);
		return found == null ? null : valueOf(found.name());
	}
}
