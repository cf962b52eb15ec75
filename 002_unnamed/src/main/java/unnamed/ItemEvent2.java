package unnamed;

/** A rule entry of a style menu: the item target that the rules of a RuleSetManager visit. */
public class ItemEvent2 extends ItemTarget {}
