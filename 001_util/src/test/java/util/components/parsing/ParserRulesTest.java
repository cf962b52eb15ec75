package util.components.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import notifications.NullNotification;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

class ParserRulesTest
{
  /** A provider with one scriptable property "kind". */
  static class Item implements IRvPropertyProvider
  {
    final String kind;
    Item(String kind) { this.kind = kind; }
    @Override public Stream<IProperty> getAllPropertiesStream() { return Stream.of(Prop.KIND); }
    @Override public String contextDependentType() { return "item"; }
  }

  enum Prop implements IProperty.IGettable<Item, Object>
  {
    @IProperty.Scriptable(aliases = "kind", providerClass = Item.class)
    KIND;
    @Override public TypeField getTypeField() { return TypeField.STRING; }
    @Override public Object getValue(Item provider) { return provider.kind; }
  }

  private static List<String> applied(ParserRules parser, IRvPropertyProvider prov)
  {
    List<String> v = new ArrayList<>();
    assertTrue(parser.getRoot().forAllChildrenRecursive(
        node -> v.add(((RuleAction) node).getType().getKey() + ":" + ((RuleAction) node).getParams().get(0).getWord()), prov));
    return v;
  }

  @Test
  void ruleTextAppliesConditionsAndActionsToItems()
  {
    String text = "version 1.0\n"
        + "alias valves [\"valve\", \"gate\"]\n"
        + "setFlag(SHOW_EMPTY_BUBBLES, TRUE)\n"
        + "if prop(kind) equals \"pipe\"\n"
        + "  showInPM(A)\n"
        + "else if prop(kind) in valves\n"
        + "  showInPM(B)\n"
        + "else\n"
        + "  showInBubble(C)\n"
        + "end\n"
        + "if prop(kind) endswith \"pe\" or prop(kind) equals \"gate\"\n"
        + "  showInPM(D)\n"
        + "end\n";
    ParserRules parser = ParserRules.parse(text, NullNotification.NULL);
    assertNotNull(parser);
    assertTrue(parser.getResults().ok(), () -> parser.getResults().getException() + "");
    // setFlag at top level is applied once the rules compiled
    assertEquals("TRUE", ParserRules.getGlobal("SHOW_EMPTY_BUBBLES"));
    assertTrue(RvRuleManager.isBubbleVisible(""));

    assertEquals(List.of("setFlag:SHOW_EMPTY_BUBBLES", "showInPM:A", "showInPM:D"), applied(parser, new Item("pipe")));
    assertEquals(List.of("setFlag:SHOW_EMPTY_BUBBLES", "showInPM:B"), applied(parser, new Item("valve")));
    assertEquals(List.of("setFlag:SHOW_EMPTY_BUBBLES", "showInPM:B", "showInPM:D"), applied(parser, new Item("gate")));
    assertEquals(List.of("setFlag:SHOW_EMPTY_BUBBLES", "showInBubble:C"), applied(parser, new Item("tank")));
  }

  @Test
  void negationAndWildcardLists()
  {
    String text = "if prop(kind) not equals \"pipe\"\n showInPM(X)\nend\n"
        + "if [\"a\", \"b\", \"c\"] contains [\"b\", \"c\"]\n showInPM(Y)\nend\n"
        + "if [\"a\", \"b\", \"c\"] contains [\"a\", \"c\"]\n showInPM(Z)\nend\n"
        + "if [\"a\", \"b\", \"c\"] equals [\"a\", \"*\"]\n showInPM(W)\nend\n";
    ParserRules parser = ParserRules.parse(text, NullNotification.NULL);
    assertTrue(parser.getResults().ok(), () -> parser.getResults().getException() + "");
    assertEquals(List.of("showInPM:Y", "showInPM:W"), applied(parser, new Item("pipe")));
    assertEquals(List.of("showInPM:X", "showInPM:Y", "showInPM:W"), applied(parser, new Item("elbow")));

    // the pattern matcher itself: '*' spans any run, '?' exactly one token
    assertTrue(ParserRules.equalsWild(List.of("a", "b", "c"), List.of("*", "c")));
    assertFalse(ParserRules.equalsWild(List.of("a", "b"), List.of("a")));
    assertTrue(ParserRules.equalsWild(List.of("a", "b", "c"), List.of("a", "?", "c")));
    assertFalse(ParserRules.equalsWild(List.of("a", "b", "c"), List.of("a", "?")));
    assertTrue(ParserRules.containsWild(List.of("x", "a", "b", "y"), List.of("a", "?")));
    assertFalse(ParserRules.containsWild(List.of("x", "a"), List.of("a", "b")));
  }

  @Test
  void rulesAfterAnImportStillApply(@TempDir Path dir) throws Exception
  {
    Files.writeString(dir.resolve("sub.rules"), "alias valves [\"valve\", \"gate\"]\n");
    // the list right after the import must not take in the imported file name
    File main = Files.writeString(dir.resolve("main.rules"), "import \"sub.rules\"\n"
        + "if [\"a\", \"b\"] equals [\"a\", \"b\"]\n  showInPM(A)\nend\n"
        + "if prop(kind) in valves\n  showInPM(B)\nend\n").toFile();
    ParserRules parser = ParserRules.parse(main, NullNotification.NULL);
    assertTrue(parser.getResults().ok(), () -> parser.getResults().getException() + "");
    assertEquals(List.of("showInPM:A", "showInPM:B"), applied(parser, new Item("gate")));
    assertEquals(List.of("showInPM:A"), applied(parser, new Item("tank")));
  }

  @Test
  void malformedRulesAreRejected()
  {
    // a block without its end
    ParserRules unterminated = ParserRules.parse("if prop(kind) equals \"pipe\"\n showInPM(A)\n", NullNotification.NULL);
    assertFalse(unterminated.getResults().ok());
    assertTrue(unterminated.getResults().getException() instanceof ParsingException);
    // a method given fewer parameters than it needs
    ParserRules missingParam = ParserRules.parse("setFlag(ONLY_ONE)\n", NullNotification.NULL);
    assertFalse(missingParam.getResults().ok());
    // an alias may not be named after a keyword
    ParserRules badAlias = ParserRules.parse("alias import [\"x\"]\n", NullNotification.NULL);
    assertFalse(badAlias.getResults().ok());
    // an equality whose right side is not a value
    ParserRules noRightSide = ParserRules.parse("if prop(kind) equals pipe\n showInPM(A)\nend\n", NullNotification.NULL);
    assertFalse(noRightSide.getResults().ok());
  }
}
