package unnamed;

public class EmptyRuleNode {
}
