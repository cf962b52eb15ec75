package unnamed;

import rv3D.NotNull;

import rv3D.Nullable;

import resource.StreamResource;

import resource.StreamResource.Source;

import util.components.parsing.ParsedBlock;
import util.components.parsing.ParsedBlockInfo;
import util.components.parsing.TokenizerCloseable;
import util.gen.RvUtilParsing;
import util.components.parsing.RvRuleManager.AttributeKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class ScriptParser {
	private static final String[] messageTable;

	/* Decodes the string table from its encoded parts */
	static {
		final String[] encoded = { "", "" };
		final char[] firstLengths = { '\u0002', '$' };
		final int[] keys = { 33, 48 };
		final int[] mask = { 65, 84, 48, 91, 45, 80, 92 };
		final String[] table = new String[75];
		int count = 0;
		for (int blob = 0; blob < encoded.length; blob++) {
			final String data = encoded[blob];
			int partLength = firstLengths[blob];
			int pos = 0;
			while (true) {
				final char[] chars = data.substring(pos, pos + partLength).toCharArray();
				int i = 0;
				do {
					chars[i] ^= keys[blob] ^ mask[i % 7];
					i++;
				} while (i < chars.length);
				table[count++] = new String(chars).intern();
				pos += partLength;
				if (pos >= data.length()) {
					break;
				}
				partLength = data.charAt(pos);
				pos++;
			}
		}
		messageTable = table;
	}

	public static final String ENTRY_NAME = messageTable[31];
	public static final String ROOT_VALUE = messageTable[68];
	public static final String SECTION_NAME = messageTable[28];
	@NotNull
	private static final PropertySource TOKEN_TABLE = new PropertySource();
	private List<String> includedFiles = new ArrayList<>();
	@NotNull
	protected Deque<TokenizerCloseable> tokenizers = new ArrayDeque<>();
	@NotNull
	protected RuleDocument context;
	private Deque<MetaValue> valueStack = new ArrayDeque<>();
	private Deque<MetaValue> operandStack = new ArrayDeque<>();
	private ParsedBlock pendingState = ParsedBlock.UNDEFINED;
	protected int debugLevel = 0;
	@NotNull
	protected Map<String, MetaValue> variables = new HashMap<>();
	@NotNull
	private Set<Property> rules = new LinkedHashSet<>();
	@NotNull
	private String currentName = messageTable[45];
	@NotNull
	protected final ErrorSink messages;

	public NodeItem getCurrentNode() {
		return getContext().getCurrentNode();
	}

	public boolean accept(NodeItem x) {
		return context.accept(x);
	}

	@NotNull
	public NodeItem getRootNode() {
		return getContext().getRootNode();
	}

	public boolean isDone() {
		return getContext().isDone();
	}

	protected boolean hasTokenizer() {
		return !tokenizers.isEmpty();
	}

	@Nullable
	protected StreamTokenizer currentTokenizer() {
		return hasTokenizer() ? tokenizers.getLast() : null;
	}

	protected int currentLine() {
		return hasTokenizer() ? currentTokenizer().lineno() : -1;
	}

	protected ParsedBlock takePendingState() {
		ParsedBlock state = this.pendingState;
		this.pendingState = ParsedBlock.UNDEFINED;
		return state;
	}

	@NotNull
	public Map<String, MetaValue> getVariables() {
		return variables;
	}

	@NotNull
	public Stream<Property> getRules() {
		return rules.stream();
	}

	public void clearRules() {
		rules.clear();
	}

	@NotNull
	public RuleDocument getContext() {
		return context;
	}

	@NotNull
	protected Deque<ParsedBlockInfo> getScopeStack() {
		return context.getScopeStack();
	}

	protected void reportError(Exception e) {
		context.reportError(e);
	}

	protected boolean hasContextError() {
		return context.hasError();
	}

	@Nullable
	protected Exception contextError() {
		return context.getError();
	}

	@NotNull
	public ErrorSink getMessageSink() {
		return messages;
	}

	protected ParsedBlockInfo pushScope(@NotNull ParsedBlock h) {
		var fx = new ParsedBlockInfo(h, currentLine());
		getScopeStack().addFirst(fx);
		if (debugLevel > 2 && !fx.getBlock().isCharToken()) {
			messages.debug(String.format(messageTable[39], currentLine(), getScopeStack().size(), fx.getBlock().getOpen()));
		}
		return fx;
	}

	protected void popScope() {
		var fx = getScopeStack().removeFirst();
		if (debugLevel > 2 && !fx.getBlock().isCharToken()) {
			messages.debug(String.format(messageTable[71], currentLine(), getScopeStack().size() + 1, fx.getBlock().getOpen()));
		}
	}

	protected ScriptParser(@NotNull Reader reader, @Nullable File file, @NotNull ErrorSink errors) {
		Objects.requireNonNull(reader);
		context = new RuleDocument(file);
		this.messages = Objects.requireNonNull(errors);
		pushTokenizer(reader);
	}

	@NotNull
	public static ScriptParser parseFile(final @NotNull File file, @NotNull ErrorSink errors) {
		errors.info(messageTable[21] + file);
		try (final Reader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), SettingsRegistry.charset))) {
			return parseReader(reader, file, errors);
		} catch (Exception e) {
			errors.error(Log.describe(e));
		}
		return null;
	}

	@Nullable
	public static ScriptParser parseResource(File file, @NotNull ErrorSink errors) {
		errors.info(messageTable[11] + file);
		try (final InputStream stream = StreamResource.read(Source.GENERIC, file.toPath())) {
			return parseStream(stream, file, errors);
		} catch (Exception e) {
			errors.error(Log.describe(e));
		}
		return null;
	}

	public static ScriptParser parseStream(@NotNull InputStream stream, @Nullable File file,
			@NotNull ErrorSink errors) {
		try (final Reader reader = new BufferedReader(new InputStreamReader(stream, SettingsRegistry.charset))) {
			return parseReader(reader, file, errors);
		} catch (Exception e) {
			errors.error(Log.describe(e));
		}
		return null;
	}

	public static ScriptParser parseString(String reader, @NotNull ErrorSink errors) {
		try (final Reader stream = new InputStreamReader(IOUtils.toInputStream(reader))) {
			return parseReader(stream, null, errors);
		} catch (Exception e) {
			errors.debug(Log.describe(e));
		}
		return null;
	}

	@NotNull
	protected static ScriptParser parseReader(@NotNull Reader reader, @Nullable File file, @NotNull ErrorSink errors) {
		final var fz = new ScriptParser(reader, file, errors);
		fz.debugLevel = PlatformInfo.isDebug() ? 2 : 1;
		try {
			fz.parseAll();
		} catch (IOException e) {
			fz.getContext().reportError(e);
		}
		fz.closeAll();
		return fz;
	}

	private TokenizerCloseable pushTokenizer(Reader reader) {
		final var tokenizer = RvUtilParsing.createCStyleTokenizer(reader);
		tokenizers.addLast(tokenizer);
		return tokenizer;
	}

	private TokenizerCloseable popTokenizer() {
		final var tokenizer = tokenizers.pollLast();
		tokenizer.close();
		return tokenizer;
	}

	protected void closeAll() {
		while (hasTokenizer()) {
			popTokenizer();
		}
	}

	protected ParseResult parseAll() throws IOException {
		initParse();
		nextToken2();
		while (true) {
			if (isEof()) {
				popTokenizer();
				if (hasTokenizer()) {
					continue;
				}
				break;
			}
			final ParseResult h = parseValue(null);
			if (h == ParseResult.FAILED) {
				if (!hasContextError()) {
					if (currentLine() == 1) {
						reportError(new ParseError(String.format(messageTable[4], getContext().getFile()), currentLine()));
					} else {
						reportError(new ParseError(String.format(messageTable[25]), currentLine()));
					}
				}
				break;
			}
			if (h == ParseResult.UNHANDLED) {
				readToken();
			}
			nextToken2();
		}
		if (debugLevel > 2 && !valueStack.isEmpty()) {
			messages.error(String.format(messageTable[15], valueStack));
		}
		return finishParse();
	}

	public void initParse() {
		getContext().reset();
		TOKEN_TABLE.clear();
	}

	public void readToken() {
		if (isNewline()) {
			return;
		}
		final String text;
		if (currentTokenizer().sval == null) {
			text = Character.toString((char) currentTokenizer().ttype);
			messages.warn(String.format(messageTable[12], currentLine(), text));
		} else {
			text = currentTokenizer().sval;
			messages.warn(String.format(messageTable[49], currentLine(), text));
		}
		valueStack.addLast(new StringValue(text));
	}

	protected int nextToken2() throws IOException {
		return currentTokenizer().nextToken();
	}

	protected boolean isNewline() {
		return currentTokenizer().ttype == StreamTokenizer.TT_EOL;
	}

	protected boolean isEof() {
		return currentTokenizer().ttype == StreamTokenizer.TT_EOF;
	}

	protected boolean isSeparator() {
		return !isNewline() && !isEof();
	}

	private @Nullable String nextWord() throws IOException {
		nextToken2();
		return currentTokenizer().sval;
	}

	protected ParseResult parseValue(ParsedBlockInfo fx) throws IOException {
		if (isSeparator()) {
			final var h = parseValueKeyword();
			if (h != ParseResult.UNHANDLED) {
				return h;
			}

			String name = currentTokenizer().sval;
			do {
				final var h2 = parseWord(fx, name);
				if (h2 != ParseResult.STEP_IN)
					return h2;
				if (debugLevel > 1) {
					messages.debug(String.format(messageTable[61], currentLine(), getScopeStack().size()));
				}
			} while (true);
		}
		return ParseResult.UNHANDLED;
	}

	public ParseResult parseValueKeyword() {
		/* Parse Strings (highest priority) */
		if (currentTokenizer().ttype == '"' || "".equals(currentTokenizer().sval)) {
			operandStack.addLast(new StringValue(currentTokenizer().sval));
			return ParseResult.SUCCESS;
		}
		return ParseResult.UNHANDLED;
	}

	private ParseResult parseTokenType(ParsedBlock h) throws IOException {
		final var fx = pushScope(h);
		ParseResult h2;
		switch (h) {
		case CONDITION:
			h2 = parseConditionBlock(fx);
			break;
		case LOOP:
			h2 = parseLoopBlock(fx);
			break;
		case INSTANTIATE:
			h2 = parseInstantiateBlock(fx);
			break;
		case PARENTHESIS:
			h2 = parseTokenWithParen(fx, ParsedBlock.PARENTHESIS);
			break;
		case ARRAY:
			h2 = parseTokenWithParen(fx, ParsedBlock.ARRAY);
			break;
		default:
			messages.error(messageTable[70] + h);
			h2 = ParseResult.FAILED;
			break;
		}
		if (h2 != ParseResult.FAILED) {
			popScope();
			return h2;
		}
		return ParseResult.FAILED;
	}

	/** Reads tokens until the block of the given scope ends */
	private ParseResult parseWith(ParsedBlockInfo fx, Supplier<ParseResult> supplier) throws IOException {
		do {
			String name = nextWord();
			if (isNewline()) {
				continue;
			}
			if (isEof()) {
				reportError(new ParseError(String.format(messageTable[63], fx.getBlock().name()), currentLine()));
				return ParseResult.FAILED;
			}
			/* Check for the end of the block first */
			final var h = parseWord(name, fx.getBlock());
			if (ParseResult.STEP_IN == h || ParseResult.SUCCESS == h) {
				return h;
			}
			// Check for values or unhandled data
			final var h2 = parseValue(fx);
			if (h2 == ParseResult.FAILED) {
				return h2;
			}
			// Check for fallback
			final var h10 = supplier.get();
			if (h10 == ParseResult.FAILED) {
				return h2;
			}

			if (h10 == ParseResult.UNHANDLED && h2 == ParseResult.UNHANDLED) {
				readToken();
			}
		} while (true);
	}

	private ParseResult parseWord(String name, ParsedBlock h) throws IOException {
		if (h.getClose().equals(name) || currentTokenizer().ttype == h.getCloseChar()) {
			return ParseResult.SUCCESS;
		}
		// Check for continuation keywords
		else if (h.getMiddles().contains(name)) {
			nextToken2();
			var h2 = ParseResult.SUCCESS;
			if (!h.getOpen().equals(currentTokenizer().sval)) {
				h2 = ParseResult.STEP_IN;
			}
			pendingState = h;
			pushBackToken();
			return h2;
		}
		return ParseResult.UNHANDLED;
	}

	private void pushBackToken() {
		currentTokenizer().pushBack();
	}

	private ParseResult parseWord(ParsedBlockInfo fx, String name) throws IOException {
		final var h = lookupTokenType(name);
		var h2 = ParseResult.UNHANDLED;
		if (h != ParsedBlock.UNDEFINED) {
			h2 = parseTokenType(h);
		}
		if (h2 == ParseResult.STEP_IN) {
			return parseTokenType(h);
		}
		if (h2 == ParseResult.UNHANDLED) {
			return parseKeywordOrToken(fx);
		}
		return h2;
	}

	/** Lookup the given word and find the type of the given keyword */
	public ParsedBlock lookupTokenType(String name) {
		for (final var h : ParsedBlock.values()) {
			if (h.getOpen().length() == 1) {
				if (currentTokenizer().ttype == h.getOpenChar()) {
					return h;
				}
			} else if (h.getOpen().equals(name)) {
				return h;
			}
		}
		return ParsedBlock.UNDEFINED;
	}

	/** Adds the node to the current node and lets the context accept it */
	protected boolean addAndAccept(@NotNull NodeItem x) {
		getCurrentNode().addChild(x);
		return accept(x);
	}

	protected boolean acceptCurrentNode() {
		return accept(getCurrentNode().getParent());
	}

	/**
	 * Resolve the function of the given value with the given accessor, using the
	 * default message sink
	 *
	 * @return Returns the applied function result or the value itself
	 */
	@NotNull
	public static MetaValue resolveValue(@Nullable MetaValue fv, @Nullable Accessor ax) {
		return resolveValue(fv, ax, CoreSettings.defaultSink);
	}

	@NotNull
	public static MetaValue resolveValue(@Nullable final MetaValue fv, @Nullable final Accessor ax,
			@NotNull ErrorSink errors) {
		if (fv == null) {
			return new StringValue("");
		}
		// Resolution needs an accessor, lists are returned unchanged
		if (ax == null || fv.isList()) {
			return fv;
		}
		final var ft = fv.asFunction();
		if (ft == null || ft.isEmpty()) {
			return fv;
		}
		final String svar = ft.getText();
		final var list = ft.getValues();

		FunctionKind h = FunctionKind.fromName(svar);
		if (h == null) {
			if (MessageType.fromName(svar) == null) {
				errors.error(String.format(messageTable[57], svar));
			}
			return fv;
		}

		switch (h) {
		case NAME:
			return resolveDefault(ax, list, errors);

		case PROP:
			return resolveItemName(ax, list, errors);

		case PROP_ANCESTOR:
			return resolveParentProperty(ax, false, list);

		case PROP_PARENT:
			return resolveAttributeEquals(ax, list);

		case PROP_ANCESTOR_IF_UNSET:
			return resolveParentProperty(ax, true, list);

		case PATH:
			return resolvePath(ax, list, errors);

		case GET_FLAG:
			return resolveCatalogName(list, errors);

		default:
			errors.error(String.format(messageTable[33], fv));
			return fv;
		}
	}

	private static MetaValue resolveDefault(Accessor ax, List<MetaValue> list, @NotNull ErrorSink errors) {
		if (list.isEmpty()) {
			return resolveSettingValue(ax, CoreKey.NAME, errors);
		}
		return null;
	}

	@NotNull
	protected static MetaValue resolveItemName(Accessor ax, List<MetaValue> list, @NotNull ErrorSink errors) {
		if (ax == null) {
			errors.error(String.format(messageTable[22], list));
			return new StringValue("");
		}
		if (list.size() < 1) {
			errors.error(String.format(messageTable[8], list));
			return new StringValue("");
		}
		final var svar = list.get(0).getText();
		final var setting = RuleSetManager.getInstance().resolveItem(svar, ax);
		if (setting == null) {
			return new StringValue("");
		}
		return resolveSettingValue(ax, setting, errors);
	}

	private static MetaValue resolveSettingValue(Accessor ax, Setting an, @NotNull ErrorSink errors) {
		if (an == null) {
			errors.error(String.format(messageTable[18], an, ax.get(CoreKey.NAME)));
			return null;
		}
		final var sobj = ax.get(an);
		final String sval;
		if (sobj == null) {
			sval = "";
		} else {
			if (sobj instanceof String) {
				sval = (String) sobj;
			} else {
				sval = sobj.toString();
			}
		}
		return new StringValue(sval);
	}

	@NotNull
	private static MetaValue resolvePath(Accessor ax, final List<MetaValue> list, @NotNull ErrorSink errors) {
		if (CollectionUtil.isEmpty(list)) {
			return new ListValue('/', new String[0]);
		}
		final ItemAction skey;
		if (list.isEmpty() || messageTable[65].equals(list.get(0).getText())) {
			skey = ItemAction.PATH_NAME;
		} else if (messageTable[53].equals(list.get(0).getText())) {
			skey = ItemAction.PATH_TYPE;
		} else {
			return new ListValue('/', new String[0]);
		}
		List<String> path = null;
		final var converter = ax.get(skey);
		if (converter instanceof Path) {
			path = new ArrayList<>();
			for (final Path part : (Path) converter) {
				path.add(part.toString());
			}
		} else if (converter instanceof List<?>) {
			try {
				final var list2 = (List<String>) converter;
				path = list2;
			} catch (Exception e) {
				errors.error(Log.describe(e));
			}
		} else {
			errors.debug(messageTable[14] + converter);
		}
		return new ListValue('/', path);
	}

	private static MetaValue resolveParentProperty(Accessor ax, boolean parentIfEmpty, final List<MetaValue> list) {
		StringValue fu = new StringValue("");
		if (ax instanceof Entity && list.size() >= 3) {
			int offset = 0;
			/* Test if the specified attribute matches a setting, skip item on failure */
			final var setting = RuleSetManager.getInstance().resolveItem(list.get(offset++).getText(), ax);
			if (setting == null) {
				return fu;
			}
			if (parentIfEmpty) {
				final var sval = ax.getText(setting);
				if (!CollectionUtil.isEmpty(sval) && !messageTable[67].equals(sval)) {
					fu.setText(sval);
					return fu;
				}
			}
			/* Test if the specified matching attribute matches a setting, skip item on failure */
			final var setting2 = RuleSetManager.getInstance().resolveItem(list.get(offset++).getText(), ax);
			if (setting2 == null) {
				return fu;
			}
			final List<String> values = new ArrayList<>(list.size() - 1);
			for (; offset < list.size(); ++offset) {
				values.add(list.get(offset).getText());
			}
			Entity item = (Entity) ax;
			do {
				/* Only items that give their values can be read (null is none) */
				if (!(item instanceof Accessor)) {
					break;
				}
				if (values.contains(((Accessor) item).getText(setting2))) {
					fu.setText(((Accessor) item).getText(setting));
					break;
				}
				item = item.getParent();
			} while (true);
		}
		return fu;
	}

	/**
	 * Read the first setting from the item; when it is empty, read the second
	 * setting from the owner of the item.
	 */
	private static MetaValue resolveAttributeEquals(Accessor ax, final List<MetaValue> list) {
		StringValue fu = new StringValue("");
		if (ax instanceof ProjectItem && list.size() >= 2) {
			ProjectItem entry = (ProjectItem) ax;
			final var setting = RuleSetManager.getInstance().resolveItem(list.get(0).getText(), ax);
			if (setting == null) {
				return fu;
			}
			String svar = entry.getText(setting);
			if (CollectionUtil.isEmpty(svar)) {
				final var setting2 = RuleSetManager.getInstance().resolveItem(list.get(1).getText(), ax);
				if (setting2 == null) {
					return fu;
				}
				svar = entry.getParentItem().getText(setting2);
			}
			fu.setText(svar);
		}
		return fu;
	}

	@NotNull
	private static MetaValue resolveCatalogName(@NotNull List<MetaValue> list, @NotNull ErrorSink errors) {
		String catalog;
		if (!list.isEmpty()) {
			final String catName = list.get(0).getText();
			catalog = TOKEN_TABLE.resolve(catName);
		} else {
			errors.error(messageTable[73]);
			catalog = "";
		}
		return new StringValue(catalog);
	}

	/** Parse a condition block into rule nodes */
	protected ParseResult parseConditionBlock(final ParsedBlockInfo fx) throws IOException {
		final Deque<EmptyRuleNode> deque = new ArrayDeque<>();
		final LogicKind kind;
		if (pendingState == ParsedBlock.UNDEFINED) {
			kind = LogicKind.fromWord(currentTokenizer().sval);
		} else if (pendingState == ParsedBlock.CONDITION) {
			takePendingState();
			kind = LogicKind.ELSE;
		} else {
			messages.error(messageTable[64] + pendingState);
			return ParseResult.FAILED;
		}
		final var z = new EmptyRuleNode(getCurrentNode(), null, kind);
		deque.addLast(z);
		// Try add section item
		addAndAccept(z);
		/*
		 * Use the first branch to build the node until and-or-comparison is over
		 * combine new branches into new item if comparison is finished
		 */
		final Deque<MetaValue> deque1 = new ArrayDeque<>();
		final var h = parseWith(fx, () -> {
			/* Handle the stack after the token has be parsed */
			try {
				ParseResult h3 = ParseResult.UNHANDLED;
				if (!operandStack.isEmpty()) {
					final var stackValue = operandStack.pollLast();
					deque1.addLast(stackValue);
					h3 = ParseResult.SUCCESS;
				} else {
					final String sval = currentTokenizer().sval;
					final Operator e = Operator.fromWord(sval);
					if (e != Operator.UNDEFINED) {
						h3 = parseComparisonOperator(e, deque.getLast(), deque1, false, fx);
					} else {
						final LogicKind logic = LogicKind.fromWord(sval);
						if (logic == LogicKind.OR || logic == LogicKind.AND) {
							deque.addLast(new EmptyRuleNode(getCurrentNode(), null, logic));
							h3 = ParseResult.SUCCESS;
						}
					}
				}
				return h3;
			} catch (IOException e) {
				messages.error(Log.describe(e));
				return ParseResult.FAILED;
			}
		});

		if (h != ParseResult.FAILED) {
			acceptCurrentNode();
			final var h2 = parseLogicChain(deque);
			if (h2 != ParseResult.SUCCESS) {
				return h2;
			}
		}
		return h;
	}

	private ParseResult parseLogicChain(Deque<EmptyRuleNode> deque) {
		if (debugLevel > 1) {
			if (deque.size() > 1) {
				messages.debug(String.format(messageTable[56], currentLine(), deque.size()));
			}
		}
		if (deque.isEmpty()) {
			return ParseResult.FAILED;
		}
		/*
		 * The first rule takes the predicates of all following rules
		 */
		final var parentRule = deque.pollFirst();
		final var parentCondition = parentRule.getParent();
		// We want to chain the items
		do {
			if (deque.isEmpty()) {
				break;
			}
			/*
			 * Combine the rules into a single predicate for the first rule
			 */
			final var rule1 = deque.pollFirst();
			final var pred1 = parentRule.getPredicate();
			final var pred2 = rule1.getPredicate();
			switch (rule1.logic) {
			case AND:
				parentRule.setPredicate(ax -> pred1.test(ax) && pred2.test(ax));
				break;
			case OR:
				parentRule.setPredicate(ax -> pred1.test(ax) || pred2.test(ax));
				break;
			default:
				reportError(new ParseError(messageTable[47] + rule1.logic, currentLine()));
				return ParseResult.FAILED;
			}
			/*
			 * Add the condition item of the current parent node and from there add rules to
			 * it
			 */
			parentCondition.removeChild(rule1);
		} while (true);
		return ParseResult.SUCCESS;
	}

	/** Reads the comparison operator and appends the action to the given node */
	private ParseResult parseComparisonOperator(Operator h, EmptyRuleNode z, Deque<MetaValue> deque, boolean not,
			ParsedBlockInfo fx) throws IOException {
		var h2 = ParseResult.UNHANDLED;
		switch (h) {
		case UNDEFINED:
			return h2;
		case EQUALS:
			h2 = parseEquals(z, not, deque, fx);
			return h2;
		case IN:
			h2 = parseIn(z, not, deque, fx);
			return h2;
		case ENDSWITH:
			h2 = parseEndsWith(z, not, deque, fx);
			return h2;
		case CONTAINS:
			h2 = parseContains(z, not, deque, fx);
			return h2;
		case NOT:
			h2 = parseNot(z, deque, fx);
			return h2;
		default:
			messages.error(messageTable[48] + h);
			return h2;
		}
	}

	private ParseResult parseEquals(EmptyRuleNode z, final boolean not, Deque<MetaValue> deque, ParsedBlockInfo fx) throws IOException {
		final var fr = new Comparison(Operator.EQUALS, not);
		parseOperands(fr, deque, fx);
		final int f = currentLine();
		z.setPredicate(given0 -> {
			var ft = Comparison.resolve(fr, given0);
			if (ft == null) {
				return false;
			}
			boolean flag;
			if (!ft.left.isPattern() && !ft.right.isPattern()) {
				flag = CollectionUtil.areEqual(ft.left, ft.right);
			} else {
				if (ft.left.isPattern() && ft.right.isPattern()) {
					messages.error(String.format(messageTable[40], ft.left, ft.right));
					return false;
				}
				if (ft.left.isPattern()) {
					ft.swap();
				}
				flag = matchSuffix(ft.left.getStrings(), ft.right.getStrings());
			}
			if (not) {
				flag = !flag;
			}
			if (debugLevel > 2) {
				ft.logResult(flag, f);
			}
			return flag;
		});
		return ParseResult.SUCCESS;
	}

	private ParseResult parseNot(EmptyRuleNode z, Deque<MetaValue> deque, ParsedBlockInfo fx) throws IOException {
		final String sval = nextWord();
		if (sval == null) {
			reportError(new ParseError(messageTable[7], currentLine()));
			return ParseResult.FAILED;
		}
		return parseComparisonOperator(Operator.fromWord(sval), z, deque, true, fx);
	}

	private ParseResult parseIn(EmptyRuleNode z, final boolean not, Deque<MetaValue> deque, ParsedBlockInfo fx) throws IOException {
		final var fr = new Comparison(Operator.IN, not);
		final var h = parseOperands(fr, deque, fx);
		if (h != ParseResult.SUCCESS) {
			return h;
		}
		fr.swap();
		fr.operator = Operator.CONTAINS;
		return addContains(z, not, fr);
	}

	private ParseResult parseContains(EmptyRuleNode z, final boolean not, Deque<MetaValue> deque, ParsedBlockInfo fx) throws IOException {
		final var fr = new Comparison(Operator.CONTAINS, not);
		parseOperands(fr, deque, fx);
		return addContains(z, not, fr);
	}

	private ParseResult parseEndsWith(EmptyRuleNode z, final boolean not, Deque<MetaValue> deque, ParsedBlockInfo fx) throws IOException {
		final var fr = new Comparison(Operator.ENDSWITH, not);
		parseOperands(fr, deque, fx);
		return addEndsWith(z, not, fr);
	}

	/** Append the endsWith rule to the given node */
	public ParseResult addEndsWith(@NotNull EmptyRuleNode z, final boolean not, @NotNull final Comparison fr) {
		if (!fr.isValid()) {
			reportError(new ParseError(String.format(messageTable[42], fr), currentLine()));
			return ParseResult.FAILED;
		}
		final int f = currentLine();
		/* Add the rule to check if the resource ends with the given value */
		z.setPredicate(given0 -> {
			try {
				return evaluateComparison(given0, not, fr, f, String::endsWith);
			} catch (Exception e) {
				messages.error(Log.describe(e));
				return false;
			}
		});
		return ParseResult.SUCCESS;
	}

	/** Append the contain rule to the given node */
	public ParseResult addContains(@NotNull EmptyRuleNode z, final boolean not, @NotNull final Comparison fr) {
		if (!fr.isValid()) {
			reportError(new ParseError(String.format(messageTable[29], fr), currentLine()));
			return ParseResult.FAILED;
		}
		final int f = currentLine();
		/* Add the rule to check if the resource contains the given value */
		z.setPredicate(given0 -> {
			try {
				return evaluateComparison(given0, not, fr, f, String::contains);
			} catch (Exception e) {
				messages.error(Log.describe(e));
				return false;
			}
		});
		return ParseResult.SUCCESS;
	}

	public boolean evaluateComparison(Accessor runtime, final boolean not, final Comparison fr, final int f,
			BiPredicate<String, String> compare) {
		var ft = Comparison.resolve(fr, runtime);
		if (ft == null) {
			return false;
		}
		boolean match = false;
		if (ft.left.isList()) {
			match = checkComparison(ft, f);
		} else if (ft.left.isString()) {
			if (ft.right.isList()) {
				messages.error(String.format(messageTable[32], ft, f));
				return false;
			}
			/* Compare the resolved values as strings */
			match = compare.test(ft.left.getText(), ft.right.getText());
		} else {
			messages.error(String.format(messageTable[19], ft, f));
			return false;
		}
		if (not) {
			match = !match;
		}
		if (debugLevel > 2) {
			ft.logResult(match, f);
		}
		return match;
	}

	public boolean checkComparison(Comparison ft, final int f) {
		if (ft.left.isPattern()) {
			messages.error(String.format(messageTable[50], ft.left, f));
			return false;
		}
		if (ft.right.isString()) {
			final boolean match = ft.left.getValues().contains(ft.right);
			return match;
		} else if (ft.right.isList()) {
			if (ft.right.isPattern()) {
				final boolean match = matchLists(ft.left.getStrings(), ft.right.getStrings());
				return match;
			}
			final boolean match = Collections.indexOfSubList(ft.left.getValues(), ft.right.getValues()) != -1;
			return match;
		}
		messages.error(String.format(messageTable[62], ft, f));
		return false;
	}

	/** Try to match the given values with any wildcards */
	public static boolean matchLists(final List<String> left, final List<String> right) {
		return matchWithMarkers(left, right, true, 0);
	}

	/**
	 * Try to match the given wildcards and check if the item matches the resource
	 * exactly
	 */
	public static boolean matchSuffix(final List<String> left, final List<String> right) {
		return matchWithMarkers(left, right, false, left.size());
	}

	/** Matches the given values and check if the values are the same length */
	public static boolean matchWithMarkers(final List<String> left, final List<String> right, boolean flag, int index) {
		int i = 0;
		int j = 0;
		boolean ignore = flag;
		while (j < right.size()) {
			final String skey2 = right.get(j);
			if ("".equals(skey2)) {
				/* Ignore all values till next one matches */
				ignore = true;
				++j;
			} else if ("".equals(skey2)) {
				/* Skip exactly one value */
				++j;
				++i;
				if (i > left.size()) {
					return false;
				}
				continue;
			}
			/* Stop when no value is left */
			if (i >= left.size()) {
				break;
			}
			/* Check if the values match, otherwise try to skip the value */
			if (Objects.equals(skey2, left.get(i))) {
				ignore = false;
			} else if (!ignore) {
				return false;
			}
			if (!ignore) {
				++j;
			}
			++i;
		}
		if (ignore || i >= index) {
			if (j == right.size()) {
				return true;
			}
		}
		return false;
	}

	/** Read the left operand from the deque and the right one from the next value */
	public ParseResult parseOperands(@NotNull Comparison fr, Deque<MetaValue> deque, ParsedBlockInfo fx) throws IOException {
		final var fv = deque.pollLast();
		if (fv == null) {
			final MetaValue last = valueStack.isEmpty() ? null : valueStack.getLast();
			reportError(new ParseError(messageTable[54] + last, currentLine()));
			return ParseResult.FAILED;
		}
		fr.left = fv;
		if (!operandStack.isEmpty()) {
			messages.debug(messageTable[41] + operandStack);
		}
		nextToken2();
		final var h = parseValue(fx);
		if (h == ParseResult.SUCCESS && !operandStack.isEmpty()) {
			fr.right = operandStack.pollLast();
			if (!operandStack.isEmpty()) {
				messages.debug(messageTable[27] + operandStack);
			}
			messages.debug(String.format(messageTable[20], currentLine(), fr.leftText(), fr.operator.getWord(), fr.rightText()));
			return ParseResult.SUCCESS;
		}
		return h;
	}

	private ParseResult parseLoopBlock(ParsedBlockInfo fx) throws IOException {
		return parseWith(fx, () -> ParseResult.UNHANDLED);
	}

	private ParseResult parseInstantiateBlock(ParsedBlockInfo fx) throws IOException {
		final String filterKey2 = nextWord();
		if (filterKey2 == null) {
			final String filterKey = ParsedBlock.INSTANTIATE.name();
			final String endKey = ParsedBlock.INSTANTIATE.getOpen();
			reportError(
					new ParseError(messageTable[43] + filterKey + messageTable[26] + endKey, currentLine()));
			return ParseResult.FAILED;
		}
		ParseResult h = ParseResult.FAILED;
		final AttributeKey kind = CollectionUtil.toEnum(AttributeKey.class, filterKey2.toUpperCase(), AttributeKey.UNDEFINED);
		switch (kind) {
		case ATTRIBUT:
		case ATTRIBUTE:
			h = parseSymbol('=');
			return h;
		default:
			break;
		}
		reportError(new ParseError(messageTable[2] + filterKey2, currentLine()));
		return h;
	}

	/** Parse the next name = value rule into an attribute */
	private ParseResult parseSymbol(char c) throws IOException {
		final String attributeName = nextWord();
		final Property gd = new Property(attributeName);
		do {
			// Read until the symbol
			String sval = nextWord();
			if (isNewline()) {
				continue;
			}
			if (isEof()) {
				reportError(new ParseError(messageTable[69], currentLine()));
				return ParseResult.FAILED;
			}

			if (messageTable[30].equals(sval)) {
				break;
			}

			final ListValue descriptions = parseListValue(c);
			boolean pair = descriptions.size() > 1;
			/* Use the first item as type */
			final AttributeKey descriptionType = pair
					? CollectionUtil.toEnum(AttributeKey.class, descriptions.get(0).getText().toUpperCase(),
							AttributeKey.UNDEFINED)
					: AttributeKey.UNDEFINED;
			if (pair && descriptionType != AttributeKey.UNDEFINED) {
				List<String> tags = null;
				final MetaValue descriptionValue = descriptions.get(1);
				if (descriptionValue.isSingleValue()) {
					tags = new ArrayList<>(1);
					tags.add(descriptionValue.getText());
				} else {
					tags = descriptionValue.getStrings();
				}

				/* Add the read description and values to the attribute */
				applyAttribute(descriptionType, gd, tags);
			} else {
				/* Report the invalid attribute entry unless an error is already set */
				if (!hasContextError()) {
					reportError(new ParseError(String.format(messageTable[51], descriptions), currentLine()));
				}
				return ParseResult.FAILED;
			}
		} while (true);

		addProperty(gd);
		return ParseResult.SUCCESS;
	}

	/** Applies the values to the property as the key of the 001 rule manager does (aliases included) */
	private static void applyAttribute(AttributeKey key, Property gd, List<String> values) {
		switch (key) {
		case CAPTION:
			gd.setDefaultValue(values.get(0));
			break;
		case TOOLTIP:
			gd.setMinValue(values.get(0));
			break;
		case TYPE_ATTRIBUTE:
		case TYPE_ATTRIBUT:
			gd.setType(values.get(0));
			break;
		case EDIT:
		case AFFICHAGE_PM:
			gd.setAccess(values.get(0));
			break;
		case BUBBLE:
			gd.setVisibility(values.get(0));
			break;
		case TABLE:
			gd.setDisplayMode(values.get(0));
			break;
		default:
			break;
		}
	}

	/** Add the entry to the rules, returns SKIP if it is already there */
	public MigrationResult addProperty(@Nullable Property gd) {
		if (gd == null) {
			return MigrationResult.FAIL;
		}
		return rules.add(gd) ? MigrationResult.SUCCESS : MigrationResult.SKIP;
	}

	/**
	 * Returns the property with the given name, adding a collapsed one if none
	 * exists
	 */
	@Nullable
	public Property getOrCreateProperty(@Nullable String sval) {
		if (sval == null) {
			return null;
		}
		Property gd = findProperty(sval);
		if (gd != null) {
			return gd;
		}

		gd = new Property(sval);
		gd.setDefaultValue(sval);
		gd.setMinValue(sval);
		gd.applyVisibility(Visibility.COLLAPSED);
		addProperty(gd);
		return gd;
	}

	/** Find the property matching the given name */
	@Nullable
	public Property findProperty(@Nullable String sval) {
		for (final var gd : rules) {
			if (gd.matches(sval)) {
				return gd;
			}
		}
		return null;
	}

	/**
	 * Read the current word, the marker and the following value or array into a
	 * list
	 */
	@NotNull
	private ListValue parseListValue(@NotNull final char marker) throws IOException {
		final ListValue output = new ListValue();
		final String firstValue = currentTokenizer().sval;
		if (firstValue == null) {
			reportError(new ParseError(messageTable[66], currentLine()));
			return output;
		}
		output.add(new StringValue(firstValue));

		nextToken2();
		if (currentTokenizer().ttype != marker) {
			String found = currentTokenizer().sval;
			reportError(new ParseError(messageTable[1] + found, currentLine()));
			return output;
		}
		final String filterKey2 = nextWord();
		// Check for an array start and read it as list if needed
		if (currentTokenizer().ttype == ParsedBlock.ARRAY.getOpenChar()) {
			parseTokenType(ParsedBlock.ARRAY);
			output.add(operandStack.pollLast());
			if (!operandStack.isEmpty()) {
				messages.debug(messageTable[72] + operandStack);
			}
		} else if (filterKey2 != null) {
			output.add(new StringValue(filterKey2));
		} else {
			reportError(new ParseError(messageTable[34], currentLine()));
			return output;
		}
		if (debugLevel > 2) {
			messages.debug(String.format(messageTable[52], currentLine(), output.get(0), marker, output));
		}
		return output;
	}

	/** Read the bracketed values into a list and push it as operand */
	private ParseResult parseTokenWithParen(ParsedBlockInfo fx, ParsedBlock hx) throws IOException {
		if (currentTokenizer().ttype != hx.getOpenChar()) {
			reportError(new ParseError(messageTable[3], currentLine()));
			return ParseResult.FAILED;
		}
		final ListValue list = new ListValue();
		/* Add an empty string as first value, values replace the last entry */
		list.add(new StringValue(""));
		final var h = parseWith(fx, () -> {
			final String sval = currentTokenizer().sval;
			if (!operandStack.isEmpty() && !includedFiles.contains(operandStack.getLast().getText())) {
				list.set(list.size() - 1, operandStack.pollLast());
				return ParseResult.SUCCESS;
			}
			if (sval != null) {
				final MetaValue last = list.getLast();
				if (last != null && !last.isEmpty()) {
					reportError(new ParseError(String.format(messageTable[24], list.getSeparator(), last, sval),
							currentLine()));
					return ParseResult.FAILED;
				}
				list.set(list.size() - 1, new StringValue(sval));
				return ParseResult.SUCCESS;
			}
			/* A separator starts the next entry */
			if (currentTokenizer().ttype == ',' || currentTokenizer().ttype == '/') {
				if (list.getLast() == null) {
					list.set(list.size() - 1, new StringValue(""));
				}
				list.add(new StringValue(""));
				list.setSeparator((char) currentTokenizer().ttype);
			}
			return ParseResult.SUCCESS;
		});
		/* Remove the junk value if it stays there */
		if (list.get(0).isEmpty()) {
			list.remove(0);
		}
		if (h == ParseResult.SUCCESS) {
			if (!operandStack.isEmpty()) {
				messages.debug(messageTable[36] + operandStack);
				list.add(ListValue.of(operandStack.pollLast()));
			}
			/* Push the list as operand */
			operandStack.addLast(list);
			if (debugLevel > 2) {
				messages.debug(String.format(messageTable[46], currentLine(), list.toString()));
			}
		}
		return h;
	}

	private ParseResult parseKeywordOrToken(ParsedBlockInfo fx) throws IOException {
		final String name = currentTokenizer().sval;
		if (name == null) {
			return ParseResult.UNHANDLED;
		}
		ParseResult h = parseSpecialWord(name, fx);
		if (h != ParseResult.UNHANDLED) {
			return h;
		}
		h = parseVariableRef(name, fx);
		if (h != ParseResult.UNHANDLED) {
			return h;
		}
		h = parseFunctionCall(name, fx);
		return h;
	}

	private ParseResult parseSpecialWord(String name, ParsedBlockInfo fx) throws IOException {
		final var h = Keyword.fromWord(name);
		if (h == Keyword.UNDEFINED) {
			return ParseResult.UNHANDLED;
		}
		return parseKeyword(h);
	}

	private ParseResult parseFunctionCall(String name, ParsedBlockInfo fx) throws IOException {
		final var fw = Function.lookup(name);
		if (fw == null) {
			return ParseResult.UNHANDLED;
		}

		final var ft = new Function(fw);
		ParseResult h = parseScriptValue();
		if (h == ParseResult.FAILED) {
			return h;
		}
		/* Arguments are taken from the last operand */
		if (fw.getMinParams() > 0) {
			if (h != ParseResult.SUCCESS || operandStack.isEmpty()) {
				h = ParseResult.FAILED;
			} else {
				final var list = operandStack.pollLast().getValues();
				if (fw.getMinParams() > list.size()) {
					h = ParseResult.FAILED;
				}
				ft.setArguments(list);
			}
			if (h != ParseResult.SUCCESS) {
				reportError(new ParseError(String.format(messageTable[16], fw.getMinParams(), ft), currentLine()));
				return ParseResult.FAILED;
			}
		}
		if (debugLevel > 1) {
			messages.debug(String.format(messageTable[60], ft));
		}
		if (fw instanceof MessageType) {
			return addMessageFunction(ft);
		} else if (fw instanceof FunctionKind) {
			return addFunctionValue(ft);
		}
		return ParseResult.UNHANDLED;
	}

	private ParseResult addMessageFunction(final Function ft) throws IOException {
		NodeItem x = EmbeddedNodeTarget.create(getCurrentNode(), ft);
		getCurrentNode().addChild(x);
		return ParseResult.SUCCESS;
	}

	private ParseResult addFunctionValue(final Function ft) {
		operandStack.addLast(ft);
		return ParseResult.SUCCESS;
	}

	public ParseResult parseScriptValue() throws IOException {
		final ParseResult h = parseTokenCode(nextToken2());
		if (h == ParseResult.UNHANDLED) {
			// Give the token back
			currentTokenizer().pushBack();
		}
		return h;
	}

	public ParsedBlock parseTokenIndex(final int type) {
		if (type == ParsedBlock.ARRAY.getOpenChar()) {
			return ParsedBlock.ARRAY;
		} else if (type == ParsedBlock.PARENTHESIS.getOpenChar()) {
			return ParsedBlock.PARENTHESIS;
		}
		return ParsedBlock.UNDEFINED;
	}

	public ParseResult parseTokenCode(final int ttype) throws IOException {
		final ParsedBlock h = parseTokenIndex(ttype);
		if (h == ParsedBlock.UNDEFINED) {
			return ParseResult.UNHANDLED;
		}
		return parseTokenType(h);
	}

	private ParseResult parseVariableRef(final String name, ParsedBlockInfo fx) {
		final MetaValue value = getVariables().get(name);
		if (value == null) {
			return ParseResult.UNHANDLED;
		}
		operandStack.addLast(value);
		if (debugLevel > 2) {
			messages.debug(String.format(messageTable[58], currentLine(), name, value));
		}
		return ParseResult.SUCCESS;
	}

	private ParseResult parseKeyword(final Keyword h) throws IOException {
		ParseResult h2;
		switch (h) {
		case ALIAS:
			h2 = parseAliasDefinition();
			return h2;
		case IMPORT:
			h2 = openIncludeFile();
			return h2;
		case VERSION:
			h2 = readNameAssignment();
			return h2;
		default:
			break;
		}
		String keyword = h.getWord();
		reportError(new ParseError(messageTable[23] + keyword, currentLine()));
		h2 = ParseResult.FAILED;
		return h2;
	}

	private ParseResult parseAliasDefinition() throws IOException {
		final String name = nextWord();
		if (name == null) {
			reportError(new ParseError(messageTable[44], currentLine()));
			return ParseResult.FAILED;
		}
		if (Keyword.fromWord(name) != Keyword.UNDEFINED) {
			reportError(new ParseError(String.format(messageTable[6], name), currentLine()));
			return ParseResult.FAILED;
		}
		MetaValue fv = null;
		ParseResult h = parseScriptValue();
		if (h == ParseResult.FAILED) {
			return ParseResult.FAILED;
		}
		if (h == ParseResult.UNHANDLED) {
			fv = readValueList();
			if (fv.isEmpty()) {
				this.reportError(new ParseError(String.format(messageTable[13], name), this.currentLine()));
				return ParseResult.FAILED;
			}
		} else {
			/* Load the list or resolve the function */
			fv = operandStack.pollLast();
			if (!operandStack.isEmpty()) {
				messages.debug(messageTable[59] + operandStack);
			}
		}
		fv = resolveValue(fv, null);
		final var pvar = getVariables().put(name, fv);
		if (pvar != null) {
			messages.warn(String.format(messageTable[38], currentLine(), name, fv, pvar));
		} else if (debugLevel > 0) {
			messages.debug(String.format(messageTable[10], currentLine(), name, fv));
		}

		return ParseResult.SUCCESS;
	}

	/** Parse the list, array or item until end of line is reached */
	public MetaValue readValueList() throws IOException {
		final List<String> list = DataUtil.readLineValues(currentTokenizer());
		MetaValue fv;
		if (list.size() == 1) {
			fv = new StringValue(list.get(0));
		} else {
			fv = new ListValue(' ', list);
		}
		return fv;
	}

	/** Import a tokenizer out of the given string and add to the list */
	private ParseResult openIncludeFile() {
		try {
			final String filename = nextWord();
			if (CollectionUtil.isEmpty(filename)) {
				reportError(new ParseError(messageTable[55], currentLine()));
				return ParseResult.FAILED;
			}
			includedFiles.add(filename);
			Path path = Paths.get(filename);
			if (!path.toFile().exists()) {
				path = context.getFile().toPath().resolveSibling(path);
				if (!path.toFile().exists()) {
					reportError(new ParseError(messageTable[5] + path, currentLine()));
					return ParseResult.FAILED;
				}
			}
			messages.info(String.format(messageTable[17], currentLine(), path));
			pushTokenizer(new BufferedReader(new InputStreamReader(new FileInputStream(path.toFile()), SettingsRegistry.charset)));
		} catch (IOException e) {
			messages.error(Log.describe(e));
			return ParseResult.FAILED;
		}
		return ParseResult.SUCCESS;
	}

	/** Read the following word into the current name */
	private ParseResult readNameAssignment() throws IOException {
		String skey2 = nextWord();
		if (skey2 == null) {
			reportError(new ParseError(messageTable[37], currentLine()));
			return ParseResult.FAILED;
		}
		currentName = skey2;
		return ParseResult.SUCCESS;
	}

	/**
	 * Called when the parsing of the file or stream has ended, used to check if all
	 * elements were closed properly
	 */
	private ParseResult finishParse() {
		if (!context.isComplete()) {
			messages.error(messageTable[35]);
			return ParseResult.FAILED;
		}

		runRules();

		return ParseResult.SUCCESS;
	}

	/** Shortcut for the resolve functions of the table */
	@NotNull
	public static String resolveToken(@Nullable String svarKey) {
		final String svarValue = TOKEN_TABLE.resolve(svarKey);
		return svarValue;
	}

	/** Shortcut for adding a variable */
	public static boolean putVariable(@Nullable String svarKey, @Nullable String svarValue) {
		if (svarKey != null && svarValue != null) {
			Log.logger.debug(messageTable[9] + svarKey + messageTable[0] + svarValue);
			TOKEN_TABLE.put(svarKey, svarValue);
			return true;
		}
		return false;
	}

	public boolean runRules() {
		final RuleSetManager entry = RuleSetManager.getInstance();
		if (!entry.isEnabled()) {
			return false;
		}

		final Consumer<NodeItem> action = (x) -> RuleSetManager.resolveSetFlag((EmbeddedNodeTarget) x);
		if (entry.getLevel() > 1) {
			messages.debug(messageTable[74]);
		}
		return getRootNode().visit(action, null);
	}

}
