/*
 * Compiles a rules text into a tree of RuleNode objects. A stack of StreamTokenizers reads the
 * main file and any imported files, and compile() loops over the top-level tokens. parseBlock
 * sends each token to a quoted literal, a known block (condition, loop, instantiate or a list), a
 * keyword, an alias or a method. Parsed values pass between these steps through the m_qParsed
 * queue, and each condition becomes a predicate that evaluates ConditionOperation operands against
 * an IRvPropertyProvider at run time. Errors are stored as an exception in ParserResults, and
 * publish() then applies setFlag rules into a static global flag map shared by all parsers.
 */
package util.components.parsing;

import app.de.RvDEBase;
import app.de.RvDENode;
import app.deitem.RvDEItem;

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
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import notifications.IRvNotification;
import notifications.NullNotification;

import org.apache.commons.io.IOUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvSystemDef;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvStringMap;

/**
 * Instances are used once: a static parse method builds one, runs compile, closes every tokenizer
 * and returns the parser, from which callers read the rule tree, aliases and attributes.
 */
public class ParserRules {
	
	  ////////////////
	 // STATIC Members
	/////////////////

	/**
	 * The closer for any kind of block, using for display purposes.
	 */
	public static final String BLOCK_END = "end";
	/**
	 * The special static flags, which are global across all parsers for any file.
	 */
	@NotNull
	private static final RvStringMap s_mGlobals = new RvStringMap();

	/**
	 * Words named by import statements, recorded as each import is read; parseList will not take a
	 * queued element whose word matches one of these as a list entry.
	 */
	private List<String> m_imprtedFiles = new ArrayList<String>();


	public static final String
			  TRUE  = "TRUE"
			, FALSE = "FALSE";

	  //////////
	 // MEMBERS
	//////////

	/**
	 * The current Java Tokenizer which is reading input, which might have
	 * import sub-rules files within them.
	 */
	@NotNull
	protected Deque<TokenizerCloseable> m_qTokenizers = new ArrayDeque<>();

	/**
	 * The current current parser results, compiled.
	 */
	@NotNull
	protected ParserResults m_results;

	/** The skipped keywords at the current file level. */
	private Deque<IElementCode> m_qSkipped = new ArrayDeque<IElementCode>();
	/** The parsed values waiting to be consumed at the current file level. */
	private Deque<IElementCode> m_qParsed = new ArrayDeque<IElementCode>();
	/**
	 * Set by isEnd when a middle word ends a block, so that the next parseCondition knows it
	 * continues an earlier condition and takes the ELSE type; consumeStepIn resets it to
	 * UNDEFINED.
	 */
	private ParsedBlock m_stepIn = ParsedBlock.UNDEFINED;
	
	

	/**
	 * Verbosity level of the log messages.
	 */
	protected int m_iVerbosity = 0;
	
	/**
	 * Filled by applyAlias; substituteAlias queues the stored element on m_qParsed whenever its
	 * key reaches parseOther as a word. A later definition with the same key replaces the earlier
	 * one.
	 */
	@NotNull
	protected Map<String, IElementCode> m_mAliases = new HashMap<>();

	/**
	 * Custom attribute definitions from instantiate blocks and addAttribute, kept in insertion
	 * order; a property already present by equals is not added again.
	 */
	@NotNull
	private Set<RvCustomProperty> m_vAttributes = new LinkedHashSet<>();
	
	@NotNull
	private String m_sVer = "0.9";

	/**
	 * The (alterable) message log.
	 */
	@NotNull protected final IRvNotification m_notif;

	/**
	 * Current insertion point in the rule tree; a condition steps into its own node so that
	 * actions parsed inside it become its children.
	 */
	public RuleNode getNode() {
		return getResults().getNode();
	}
	public boolean setNode(RuleNode node) {
		return m_results.setNode(node);
	}
	@NotNull
	public RuleNode getRoot() {
		return getResults().getRoot();
	}
	public boolean isEmpty() {
		return getResults().isEmpty();
	}
	
	protected boolean hasTokenizer() { return !m_qTokenizers.isEmpty(); }
	
	/**
	 * The last tokenizer in the deque belongs to the innermost imported file, so every read goes
	 * to it until its end of file pops it.
	 */
	@Nullable
	protected StreamTokenizer getTokenizer() {
		return hasTokenizer() ? m_qTokenizers.getLast() : null;
	}
	
	protected int getLineNum() {
		return hasTokenizer() ? getTokenizer().lineno() : -1;
	}
	
	/**
	 * Returns the pending step-in block and resets it, so one middle word affects only the next
	 * condition parsed.
	 */
	protected ParsedBlock consumeStepIn() {
		ParsedBlock temp = m_stepIn;
		m_stepIn = ParsedBlock.UNDEFINED;
		return temp;
	}
	
	@NotNull
	public Map<String, IElementCode> getAliases() { return m_mAliases; }
	
	public @NotNull Stream<RvCustomProperty> streamAttributes() { return m_vAttributes.stream(); }
	
	public void clearAttributes() {m_vAttributes.clear();}
	
	@NotNull
	public ParserResults getResults() { return this.m_results; }
	
	@NotNull
	protected Deque<ParsedBlockInfo> getStack() { return this.m_results.getStack(); }

	protected void setException(Exception e) {m_results.setException(e);}
	protected boolean hasException() {return this.m_results.hasException();}
	@Nullable
	protected Exception getException() {return this.m_results.getException();}
	
	@NotNull
	public IRvNotification getNotif() { return this.m_notif;}
	

	/**
	 * The front of the results' stack is always the innermost open block, and each entry records
	 * the line where its block opened.
	 */
	protected ParsedBlockInfo addStack(@NotNull ParsedBlock eBlock) {
		ParsedBlockInfo info = new ParsedBlockInfo(eBlock, getLineNum());
		getStack().addFirst(info);
		
		if (m_iVerbosity > 2 && !info.getBlock().isCharToken())
			m_notif.addDebug(String.format("[RULES] (%d : %d) Stepping into block \"%s\"", getLineNum(), getStack().size(), info.getBlock().getOpen()));		

		return info;
	}

	protected void removeStack() {
		// The logged depth adds one back because the entry has already been removed.
		ParsedBlockInfo info = getStack().removeFirst();			
		if (m_iVerbosity > 2 && !info.getBlock().isCharToken())
			m_notif.addDebug(String.format("[RULES] (%d : %d) Stepping out of block \"%s\"", getLineNum(), getStack().size() + 1, info.getBlock().getOpen()));		
		
	}
	
	

	/**
	 * Only sets up the results and the first tokenizer; parsing starts with compile, which the
	 * static parse methods call.
	 */
	protected ParserRules(@NotNull Reader reader, @Nullable File fileSource, @NotNull IRvNotification notif) {
		Objects.requireNonNull(reader);
		m_results = new ParserResults(fileSource);
		m_notif = Objects.requireNonNull(notif);
		pushReader(reader);
	}

	@NotNull
	public static ParserRules parse(@NotNull File fileRead, @NotNull IRvNotification notif) {
		notif.addInfo("[RULES] Parsing rules file: " + fileRead);
		try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileRead), RvSystemDef.defaultFileEncoding))) {
			return parse(reader, fileRead, notif);
		} catch (Exception e) {
			notif.addError(Rvlog.toString(e));
		}
		return null;
	}

	@Nullable
	public static ParserRules parseResource(File fileSource, @NotNull IRvNotification notif) {
		notif.addInfo("[RULES] Parsing internal rules file: " + fileSource);
		try (InputStream strFile = StreamResource.read(StreamResource.Source.GENERIC, fileSource.toPath())) {
			return parse(strFile, fileSource, notif);
		} catch (Exception e) {
			notif.addError(Rvlog.toString(e));
		}
		return null;

	}

	public static ParserRules parse(@NotNull InputStream strIn, @Nullable File fileSource, @NotNull IRvNotification notif) {
		try (Reader reader = new BufferedReader(new InputStreamReader(strIn, RvSystemDef.defaultFileEncoding))) {
			return parse(reader, fileSource, notif);
		} catch (Exception e) {
			notif.addError(Rvlog.toString(e));
		}
		return null;
	}

	public static ParserRules parse(String sText, @NotNull IRvNotification notif) {
		try (Reader reader = new InputStreamReader(IOUtils.toInputStream(sText))) {
			return parse(reader, null, notif);
		} catch (Exception e) {
			notif.addDebug(Rvlog.toString(e));
		}
		return null;
	}

	@NotNull
	protected static ParserRules parse(@NotNull Reader reader, @Nullable File fileSource, @NotNull IRvNotification notif) {
		ParserRules parser = new ParserRules(reader, fileSource, notif);
		// Verbosity is 2 in a development environment and 1 otherwise, so the checks for a level
		// above 2 log nothing for parsers made here.
		parser.m_iVerbosity = RvDebug.isDevelopmentEnvironment() ? 2 : 1;
		try {
			parser.compile();
		} catch (IOException e) {
			// An IOException is stored, not thrown, so callers must check the results for an
			// exception.
			parser.getResults().setException(e);
		}
		// Closes every tokenizer still on the deque, including those of imports cut short by a
		// failure.
		parser.close();
		return parser;
	}
	
	private TokenizerCloseable pushReader(Reader reader) {
		// Each file, including every import, gets its own C-style tokenizer with its own line
		// count.
		TokenizerCloseable tokenizer = RvUtilParsing.createCStyleTokenizer(reader);
		m_qTokenizers.addLast(tokenizer);
		return tokenizer;
	}
	
	private TokenizerCloseable popTokenzier() {
		TokenizerCloseable tokenizer = m_qTokenizers.pollLast();
		tokenizer.close();
		return tokenizer;
	}
	
	protected void close() {
		while (!m_qTokenizers.isEmpty())
			popTokenzier();
	}
	
	protected BlockResult compile() throws IOException {
		// Resets the results and also the static global flags shared with every other parser, then
		// reads the first token.
		clear();
		nextToken();
		while (true) {
			if (isEOF()) { // Close current file, pop-up to the parent file.
				// The end of an imported file returns to the file that imported it; the parent's
				// next token is the one after the import statement.
				popTokenzier();
				if (hasTokenizer()) {
					nextToken();
					continue;
				}
				else
					break;
			}
			BlockResult eRes = parseBlock(null);
			if (eRes == BlockResult.FAILED) {
				if (!hasException()) {
					// A failure on the first line with no recorded exception is reported as a
					// possibly missing source file.
					if (getLineNum() == 1)
						setException(new ParsingException(String.format("File is missing? %s", getResults().getFileSource()), getLineNum()));	
					else
						setException(new ParsingException(String.format("Unknown error occurred"), getLineNum()));	
				}
				break;
			}
			else if (eRes == BlockResult.UNHANDLED)				
				unhandledWord();
			nextToken();
		}
		if (m_iVerbosity > 2 && !m_qSkipped.isEmpty())
			m_notif.addError(String.format("[RULES] Unhandled skipped keywords %s", m_qSkipped));		

		// publish returns FAILED when any error was recorded, and then no setFlag rules are
		// applied.
		return publish();
	}
	
	/**
	 * Clearing the static map affects every ParserRules instance, not only this one.
	 */
	public void clear() {
		getResults().clear();
		s_mGlobals.clear();

	}
	
	/** Records the current token as a skipped word. */
	public void unhandledWord() {
		// End-of-line tokens are ignored. A token with no word value is an ordinary character, and
		// its ttype is that character.
		if (isEOL())
			return;
		String sUnknown;
		if (getTokenizer().sval == null) {
			char ch = (char)getTokenizer().ttype;
			sUnknown = Character.toString(ch);
			m_notif.addWarning(String.format("[RULES] (%d) Skipping unknown character token '%s'", getLineNum(), sUnknown));
		} else {
			sUnknown = getTokenizer().sval;
			m_notif.addWarning(String.format("[RULES] (%d) Skipping unknown word: \"%s\"", getLineNum(), sUnknown));
		}
		// The last skipped entry is quoted by getOperands when a condition operator has no left
		// operand.
		m_qSkipped.addLast(new ElementCodeWord(sUnknown));
	}
	
	protected int nextToken() throws IOException {
		return getTokenizer().nextToken();
	}
	
	protected boolean isEOL() {
		if (getTokenizer().ttype == StreamTokenizer.TT_EOL)
			return true;
		return false;
	}
	
	protected boolean isEOF() {
		if (getTokenizer().ttype == StreamTokenizer.TT_EOF)
			return true;
		return false;
	}
	
	protected boolean hasLine() {
		if (isEOL() || isEOF())
			return false;
		return true;
	}


	
	@Nullable
	private String getNextToken() throws IOException {
		nextToken();
		return getTokenizer().sval;
	}
	
	@SuppressWarnings("unused")
	protected BlockResult parseBlock(ParsedBlockInfo info) throws IOException {
		if (getTokenizer().ttype != StreamTokenizer.TT_EOF && getTokenizer().ttype != StreamTokenizer.TT_EOL) {
			
			BlockResult eRes;

			// Try to get it without reading, so we can support implied blocks.
			eRes = parseQuotedLiteral();
			if (eRes != BlockResult.UNHANDLED)
				return eRes;

			String sKey = getTokenizer().sval;
			
			do {
				eRes = stepIn(info, sKey);
				if (eRes != BlockResult.STEP_IN)
					return eRes;
				if (m_iVerbosity > 1)
					m_notif.addDebug(String.format("[RULES] (%d : %d) Opening a MIDDLE branch with implied open", getLineNum(), getStack().size()));
			} while (true);


		}
		return BlockResult.UNHANDLED;
	}
	
	
	
	/**
	 * A quoted string, or a token whose word is empty, is queued on m_qParsed as a word and needs
	 * no further reading; any other token leaves the queue unchanged.
	 */
	public BlockResult parseQuotedLiteral() {
		// Try to get it without reading, so we can support implied blocks.
		
		if (getTokenizer().ttype == '"' || "".equals(getTokenizer().sval)) {
			m_qParsed.addLast(new ElementCodeWord(getTokenizer().sval));
			return BlockResult.SUCCESS;
		}
		return BlockResult.UNHANDLED;
	}
	
	/**
	 * This says what to be done upon the reading of the opening parameter see: {@link ParsedBlock#getOpen()}
	 */
	private BlockResult parseKnownBlock(ParsedBlock eBlock) throws IOException {
		// The block stays on the stack while its contents are parsed; the entry comes off only
		// when the result is not FAILED.
		ParsedBlockInfo info = addStack(eBlock);
		BlockResult bSuccess;
		switch (eBlock) {
			case CONDITION:
				bSuccess = parseCondition(info);
				break;
			case LOOP:
				bSuccess = parseLoop(info);
				break;
			case INSTANTIATE:
				bSuccess = parseInstantiate(info);
				break;
			case PARENTHESIS:
				bSuccess = parseList(info, ParsedBlock.PARENTHESIS);
				break;
			case ARRAY:
				bSuccess = parseList(info, ParsedBlock.ARRAY);
				break;
			default:
				m_notif.addError("[RULES] Unhandled block type: " + eBlock);
				return BlockResult.FAILED;
		}
		if (bSuccess != BlockResult.FAILED) {
			removeStack();
			return bSuccess;
		}
		return BlockResult.FAILED;
	}

	/**
	 * Reads the stream until the end of the current block is reached.
	 * 
	 * A block ends in one of two ways:
	 * END BLOCK I: just a word defining end of block
	 * END BLOCK II: a middle word, which may step into a new block of the same kind
	 * */
	private BlockResult parseCommon(ParsedBlockInfo info, Supplier<BlockResult> r) throws IOException {
		
		while (true) {
			String sWord = getNextToken();
			
			if (isEOL())
				continue;
			if (isEOF()) {
				setException(new ParsingException(String.format("Unexpected end of file while looking for end of %s block.", info.getBlock().name()), getLineNum()));					
				return BlockResult.FAILED;
			}
				
			// The end check runs before nested parsing, so a close or middle word is never treated
			// as content.
			BlockResult eRes = isEnd(sWord, info.getBlock());
			if (eRes == BlockResult.SUCCESS || eRes == BlockResult.STEP_IN)
				return eRes;

			// parseBlock runs first and may queue a value on m_qParsed; the block's own supplier
			// then sees the same token and may consume that value.
			eRes = parseBlock(info);
			if (eRes == BlockResult.FAILED)
				return eRes;
			BlockResult eResCustom = r.get();
			if (eResCustom == BlockResult.FAILED)
				return eResCustom;
			// A token is recorded as skipped only if neither parseBlock nor the block's supplier
			// handled it.
			if (eResCustom == BlockResult.UNHANDLED && eRes == BlockResult.UNHANDLED)
				unhandledWord();
		}
	}
	
	/**
	 * A middle word ends the current block either way. If the next token is the block's own open
	 * word, the result is SUCCESS and that word is read again to open a fresh block. Otherwise
	 * STEP_IN makes stepIn reopen the same block type at once. In both cases m_stepIn records the
	 * block, so parseCondition gives the follower the ELSE type.
	 */
	private BlockResult isEnd(String sWord, ParsedBlock block) throws IOException {
		if (block.getClose().equals(sWord) || getTokenizer().ttype == block.getCloseChar())
			return BlockResult.SUCCESS;

		if (block.getMiddles().contains(sWord)) {
			nextToken();
			
			final BlockResult eRes;
			if (!block.getOpen().equals(getTokenizer().sval))
				eRes = BlockResult.STEP_IN;
			else
				eRes = BlockResult.SUCCESS;
			
			m_stepIn = block;
			// After the push back, the next read returns the token that followed the middle word.
			pushBack();
			return eRes;

			
		}
		return BlockResult.UNHANDLED;
	}

	private void pushBack() {
		getTokenizer().pushBack();
	}

	/**
	 * Known blocks come first; a word that opens no block goes to parseOther for keywords, aliases
	 * and methods. On STEP_IN the same block type is parsed once more, from the token after the
	 * middle word.
	 */
	private BlockResult stepIn(ParsedBlockInfo info, String sWord) throws IOException {
		
		ParsedBlock block = shouldStepIn(sWord);
		BlockResult eRes = BlockResult.UNHANDLED;
		if (block != ParsedBlock.UNDEFINED)
			eRes = parseKnownBlock(block);

		if (eRes == BlockResult.STEP_IN)
			return parseKnownBlock(block);
		if (eRes == BlockResult.UNHANDLED)
			return parseOther(info);

		return eRes;
	}
	
	/**
	 * Blocks with a one-character opener are matched on the current token type, as ordinary
	 * characters carry no word; longer openers are matched on the word. The first match in enum
	 * order wins.
	 */
	public ParsedBlock shouldStepIn(String sWord) {
		for (ParsedBlock block : ParsedBlock.values()) {
			if (block.getOpen().length() == 1) {
				if (getTokenizer().ttype == block.getOpenChar())
					return block;
			}
			else if (block.getOpen().equals(sWord)) {
				return block;
			}
		}
		return ParsedBlock.UNDEFINED;
	}
	
	/**
	 * Adds the node under the current node and makes it current; stepOutOfNode goes back to its
	 * parent.
	 */
	protected boolean stepIntoNewNode(@NotNull RuleNode node) {
		getNode().addChild(node);
		return setNode(node);
	}
	
	protected boolean stepOutOfNode() {
		return setNode(getNode().getParent());
	}

	@NotNull public static IElementCode eval(@Nullable IElementCode elem, @Nullable IRvPropertyProvider prov) {
		return eval(elem, prov, NullNotification.NULL);
	}

	@NotNull
	public static IElementCode eval(@Nullable IElementCode elem, @Nullable IRvPropertyProvider prov, @NotNull IRvNotification notif) {
		if (elem == null)
			return new ElementCodeWord("");
		if (prov != null && !elem.isArray()) {
			ElementCodeMethod method = elem.parseTokensAsMethod();
			if (method == null || method.isEmpty())
				return elem;

			String sKey = method.getWord();
			List<IElementCode> vParams = method.getList();
			RunTimeMethod eMethod = RunTimeMethod.find(sKey);
			if (eMethod == null) {
				if (RuleAction.RuleActionType.find(sKey) == null) {
					notif.addError(String.format("[RULES] Unrecognized method: %s", sKey));
				}
				return elem;
			}
			switch (eMethod) {
				case NAME:
					return getName(prov, vParams, notif);
				case PROP:
					return getProp(prov, vParams, notif);
				case PROP_ANCESTOR:
					return getPropAncestor(prov, false, vParams);
				case PROP_PARENT:
					return getPropParent(prov, vParams);
				case PROP_ANCESTOR_IF_UNSET:
					return getPropAncestor(prov, true, vParams);
				case PATH:
					return getPath(prov, vParams, notif);
				case GET_FLAG:
					return getFlag(vParams, notif);
				default:
					notif.addError(String.format("[RULES] Unhandled run-time method: %s", elem));
					return elem;
			}
		}
		else {
			return elem;
		}
	}

	private static IElementCode getName(IRvPropertyProvider prov, List<IElementCode> vParams, @NotNull IRvNotification notif) {
		if (vParams.isEmpty())
			return getProp(prov, RvDEBase.BaseProperty.NAME, notif);
		return null;
	}

	/**
	 * Looks up the property named by the first parameter.
	 *
	 * @return the property value as a word, or an empty word
	 */
	@NotNull protected static IElementCode getProp(IRvPropertyProvider prov, List<IElementCode> vParams, @NotNull IRvNotification notif) {
		if (prov == null) {
			notif.addError(String.format("[RULES] Cannot obtain property \"%s\" of NULL provider.", vParams));
			return new ElementCodeWord("");
		}
		if (vParams.size() < 1) {
			notif.addError(String.format("[RULES] Missing expected params: ", vParams));
			return new ElementCodeWord("");
		}
		String sProp = vParams.get(0).getWord();
		

		// The property is resolved through the current rule manager for this provider; an unknown
		// name gives an empty word without an error.
		IProperty prop = RvRuleManager.getCurrent().find(sProp, prov);
		if (prop == null) {
			return new ElementCodeWord("");
		}
		return getProp(prov, prop, notif);
	}

	private static IElementCode getProp(IRvPropertyProvider prov, IProperty prop, @NotNull IRvNotification notif) {
		if (prop == null) {
			notif.addError(String.format("[RULES] Could not find property \"%s\" of provider \"%s\"", prop, prov.getValue(RvDEBase.BaseProperty.NAME)));
			return null;
		}

		// A null value becomes an empty word and any other object its toString text.
		Object val = prov.getValue(prop);
		String sVal;
		if (val == null)
			sVal = "";
		else if (val instanceof String)
			sVal = (String)val;
		else
			sVal = val.toString();
		return new ElementCodeWord(sVal);
	}

	@NotNull
	private static IElementCode getPath(IRvPropertyProvider prov, List<IElementCode> vParams, @NotNull IRvNotification notif) {
		if (RvUtil.isNullOrEmpty(vParams))
			return new ElementCodeList('/');
		
		RvDENode.NodeProperty eProp;
		if (!vParams.isEmpty() && "NAME".equals(vParams.get(0).getWord()))
			eProp = RvDENode.NodeProperty.PATH_NAME;
		else if (!vParams.isEmpty() && "TYPE".equals(vParams.get(0).getWord()))
			eProp = RvDENode.NodeProperty.PATH_TYPE;
		else
			return new ElementCodeList('/');

		@SuppressWarnings({ "unchecked", "rawtypes" })
		Object oPath = prov.getValue(eProp);
		List<String> vPath = null;
		if (oPath instanceof Path) {
			vPath = new ArrayList<>();
			for (Path part : (Path)oPath) {
				vPath.add(part.toString());
			}	
		}
		else if (oPath instanceof List){
			try {
				vPath = (List)oPath;			
			}
			catch (Exception e) {
				notif.addError(Rvlog.toString(e));
			}
		}
		else {
			notif.addDebug("[RULES] Unrecognized path list: " + oPath);
		}

		return new ElementCodeList('/', vPath);
	}

	/**
	 * Parameters are the property to return, the property to test, then the accepted values. From
	 * the provider up through getParent, the first node whose tested property holds an accepted
	 * value supplies the returned property. For example, p, t, A, B on a node whose parent has t =
	 * B return the parent's p. When bIfUnset is true, a non-empty value of p on the node itself,
	 * other than unset, is returned first.
	 */
	private static IElementCode getPropAncestor(IRvPropertyProvider prov, boolean bIfUnset, List<IElementCode> vParams) {
		ElementCodeWord el = new ElementCodeWord("");
		if (!(prov instanceof RvDENode) || vParams.size() < 3)
			return el;

		int i = 0;
		IProperty propGet = RvRuleManager.getCurrent().find(vParams.get(i++).getWord(), prov);
		if (propGet == null)
			return el;

		if (bIfUnset) {
			String sValue = prov.getValueAsString(propGet);
			if (!RvUtil.isNullOrEmpty(sValue) && !"unset".equals(sValue)) {
				el.setWord(sValue);
				return el;
			}
		}

		String sPropUp = vParams.get(i++).getWord();
		IProperty propUp = RvRuleManager.getCurrent().find(sPropUp, prov);
		if (propUp == null)
			return el;

		List<String> vAncestors = new ArrayList<>(vParams.size() - 1);
		for (int j = i; j < vParams.size(); ++j) {

			vAncestors.add(vParams.get(j).getWord());
		}

		for (RvDENode node = (RvDENode)prov; node != null; node = node.getParent()) {
			String sVal = node.getValueAsString(propUp);
			if (vAncestors.contains(sVal)) {
				el.setWord(node.getValueAsString(propGet));
				break;
			}

		}
		return el;
	}
	
	/**
	 * @param vParams 0: property, 1: parent property
	 */
	private static IElementCode getPropParent(IRvPropertyProvider prov, List<IElementCode> vParams) {
		ElementCodeWord el = new ElementCodeWord("");
		// Only RvDEItem providers with at least two parameters are handled; anything else gives an
		// empty word, as does an unknown property name.
		if (!(prov instanceof RvDEItem) || vParams.size() < 2)
			return el;
		
		RvDEItem   itemProv = (RvDEItem)prov;
		IProperty propGet = RvRuleManager.getCurrent().find(vParams.get(0).getWord(), prov);
		if (propGet == null)
			return el;
		
		String value = itemProv.getValueAsString(propGet); 
		if (RvUtil.isNullOrEmpty(value)) { // Empty on the item, so grab the attribute from the parent group
			IProperty propUp = RvRuleManager.getCurrent().find(vParams.get(1).getWord(), prov);
			if (propUp == null)
				return el;
		
			 value = itemProv.getGroup().getValueAsString(propUp); 
		}
		el.setWord(value);
		return el;
	}

	@NotNull
	private static IElementCode getFlag(@NotNull List<IElementCode> vParams, @NotNull IRvNotification notif) {
		String sValue;
		if (!vParams.isEmpty()) {
			String sKey = vParams.get(0).getWord();
			sValue = s_mGlobals.getSafe(sKey);
		}
		else {
			notif.addError("[RULES] getFlag() missing 1st param.");
			sValue = "";
		}		
		return new ElementCodeWord(sValue);		
	}

	/**
	 * The main condition takes its type from the opening word, or ELSE when a middle word led
	 * here, and becomes the current node so actions inside the block are added beneath it. The
	 * supplier moves each queued value into qConditions as a pending left operand, builds a
	 * predicate on an operator word, and starts a new AND or OR condition on those words.
	 * joinConditions folds the chain together after the block closes.
	 */
	protected BlockResult parseCondition(ParsedBlockInfo info) throws IOException {
		Deque<RuleCondition> vNodeConds = new ArrayDeque<>();
		final RuleCondition.ConditionType eKey;
		if (m_stepIn == ParsedBlock.UNDEFINED)
			eKey = RuleCondition.ConditionType.find(getTokenizer().sval);
		else if (m_stepIn == ParsedBlock.CONDITION)
			eKey = RuleCondition.ConditionType.ELSE;
		else {
			m_notif.addError("[RULES] Unknown step-in: " + m_stepIn);
			return BlockResult.FAILED;
		}
		// Reset before the body is parsed, so a nested condition does not also take the ELSE type.
		consumeStepIn();
		
		RuleCondition nodeMainCond = new RuleCondition(getNode(), null, eKey);
		vNodeConds.addLast(nodeMainCond);
		stepIntoNewNode(nodeMainCond);
		
		Deque<IElementCode> qConditions = new ArrayDeque<IElementCode>();

		final Supplier<BlockResult> r = () -> {
			try {
				BlockResult bHandled = BlockResult.UNHANDLED;
				

				if (!m_qParsed.isEmpty()) {
					qConditions.addLast(m_qParsed.pollLast());
					bHandled = BlockResult.SUCCESS;
				}
				else {				
					final String sWord = getTokenizer().sval;
					final OperatorType eOperator = OperatorType.find(sWord);
					if (eOperator != OperatorType.UNDEFINED) {

						// An operator always applies to the most recent condition in the chain and
						// consumes the last queued left operand.
						bHandled = operatorPredicate(eOperator, vNodeConds.getLast(), qConditions, false, info);
					}
					else {
						final RuleCondition.ConditionType eCond = RuleCondition.ConditionType.find(sWord);
						if (eCond == RuleCondition.ConditionType.OR || eCond == RuleCondition.ConditionType.AND) {
							// joinConditions later folds this condition's predicate into the main
							// one and removes it from the tree.
							vNodeConds.addLast(new RuleCondition(getNode(), null, eCond));
							bHandled = BlockResult.SUCCESS;
						}
					}
				}

				if (bHandled == BlockResult.FAILED)
					return bHandled;
				return bHandled;
			} catch (IOException e) {
				m_notif.addError(Rvlog.toString(e));
				return BlockResult.FAILED;
			}
		};

		BlockResult bSuccess = parseCommon(info, r);

		if (bSuccess != BlockResult.FAILED) {
			// Stepping out before joining puts the current node back at the condition's parent.
			stepOutOfNode();

			BlockResult bSuccessJoin = joinConditions(vNodeConds);
			if (bSuccessJoin != BlockResult.SUCCESS)
				return bSuccessJoin;		
		}

		return bSuccess;
		
	}

	/**
	 * Folds from left to right with no precedence: X AND Y OR Z gives ((X && Y) || Z). Each
	 * predicate is captured when it is folded in. Only AND and OR may follow the main condition;
	 * any other type fails parsing.
	 */
	private BlockResult joinConditions(Deque<RuleCondition> vNodeConds) {
		if (m_iVerbosity > 1 && vNodeConds.size() > 1)
			m_notif.addDebug(String.format("[RULES] (%d) Joining %d conditions together.", getLineNum(), vNodeConds.size()));
		if (vNodeConds.isEmpty())
			return BlockResult.FAILED;		
		RuleCondition condMain = vNodeConds.pollFirst();
		RuleNode parent = condMain.getParent();
		while (!vNodeConds.isEmpty()) {
			RuleCondition condAppend = vNodeConds.pollFirst();
			final Predicate<IRvPropertyProvider> pred1 = condMain.getPredicate();
			final Predicate<IRvPropertyProvider> pred2 = condAppend.getPredicate();
			switch (condAppend.m_eType) {
				case AND:
					condMain.setPredicate(prov -> pred1.test(prov) && pred2.test(prov));
					break;
				case OR:
					condMain.setPredicate(prov -> pred1.test(prov) || pred2.test(prov));
					break;
				default:
					setException(new ParsingException("Invalid condition operator: " + condAppend.m_eType, getLineNum()));
					return BlockResult.FAILED;
			}
			// After removal only the main condition stays in the tree.
			parent.removeChild(condAppend);
		}
		return BlockResult.SUCCESS;
	}

	/**
	 * bNot is true only when reached through NOT, which reads the next operator word and recurses,
	 * so "not contains" inverts contains. UNDEFINED gives UNHANDLED.
	 */
	private BlockResult operatorPredicate(OperatorType eOperator, RuleCondition nodeCond, Deque<IElementCode> qConditions, boolean bNot, ParsedBlockInfo info) throws IOException {
		BlockResult bHandled = BlockResult.UNHANDLED;
		switch (eOperator) {
			case EQUALS:
				bHandled = equalityPredicate(nodeCond, bNot, qConditions, info);
				break;
			case UNDEFINED:
				break;
			case IN:
				bHandled = inPredicate(nodeCond, bNot, qConditions, info);
				break;
			case CONTAINS:
				bHandled = containedPredicate(nodeCond, bNot, qConditions, info);
				break;
			case ENDSWITH:
				bHandled = endwithPredicate(nodeCond, bNot, qConditions, info);
				break;
			case NOT:
				bHandled = notPredicate(nodeCond, qConditions, info);
				break;
			default:
				m_notif.addError("[RULES] Unhandled operator type: " + eOperator);
				break;
		}
		return bHandled;
	}

	/**
	 * At run time the operands are cloned and evaluated against each provider. Without wildcards
	 * they are compared with RvUtil.equalityCheck; otherwise the wildcard side is swapped into
	 * second place and matched with equalsWild over both sides as string lists. The line number is
	 * captured now for the inspection output.
	 */
	private BlockResult equalityPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {
		ConditionOperation condRunTime = new ConditionOperation(OperatorType.EQUALS, bNot);
		BlockResult eRes = getOperands(condRunTime, qConditions, info);
		if (eRes == BlockResult.FAILED)
			return eRes;
		if (!condRunTime.isValid()) {
			setException(new ParsingException(String.format("[RULES] Expected a complete binary operator: %s", condRunTime), getLineNum()));
			return BlockResult.FAILED;
		}

		final int iLine = getLineNum();
		nodeCond.setPredicate(prov -> {
			final ConditionOperation condEval = ConditionOperation.getEvalClone(condRunTime, prov);
			if (condEval == null)
				return false;
			Boolean bResult;
			if (!condEval.m_op1.isWild() && !condEval.m_op2.isWild()) {
				bResult = RvUtil.equalityCheck(condEval.m_op1, condEval.m_op2);
			}
			else {
				if (condEval.m_op1.isWild() && condEval.m_op2.isWild()) {
					m_notif.addError(String.format("Cannot equate two operands which BOTH have wildcards: %s == %s", condEval.m_op1, condEval.m_op2));
					return false;
				}
				if (condEval.m_op1.isWild())
					condEval.swap();
				bResult = equalsWild(condEval.m_op1.getListAsStrings(), condEval.m_op2.getListAsStrings());								
			}
			if (bNot)
				bResult = !bResult;
			if (m_iVerbosity > 2)
				condEval.inspectResult(bResult, iLine);

			return bResult;
		});
		return BlockResult.SUCCESS;
	}

	/**
	 * A missing word after NOT fails; an unknown word becomes UNDEFINED, which operatorPredicate
	 * returns as UNHANDLED.
	 */
	private BlockResult notPredicate(RuleCondition nodeCond, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {
		String sWord = getNextToken();
		if (sWord == null){
			setException(new ParsingException("Missing operator after NOT.", getLineNum()));
			return BlockResult.FAILED;
		}
		OperatorType eOperator = OperatorType.find(sWord);
		return operatorPredicate(eOperator, nodeCond, qConditions, true, info);
	}
	
	private BlockResult inPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {
		// In is just like containment, except reverse the operands.
		ConditionOperation cond = new ConditionOperation(OperatorType.IN, bNot);
		BlockResult eRes =  getOperands(cond, qConditions, info);
		if (eRes != BlockResult.SUCCESS)
			return eRes;
		// After the swap the right operand is the container, so "A in B" is checked as "B contains
		// A".
		cond.swap();
		cond.m_eOperator = OperatorType.CONTAINS;
		return createPredicateContains(nodeCond, bNot, cond);
		
	}
	
	private BlockResult containedPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {
		ConditionOperation cond = new ConditionOperation(OperatorType.CONTAINS, bNot);
		getOperands(cond, qConditions, info);
		return createPredicateContains(nodeCond, bNot, cond);
	}
	
	private BlockResult endwithPredicate(RuleCondition nodeCond, boolean bNot, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {
		final ConditionOperation cond = new ConditionOperation(OperatorType.ENDSWITH, bNot);
		getOperands(cond, qConditions, info);
		return createPredicateEndwith(nodeCond, bNot, cond);
	}
	

	
	/**
	 * Parsing fails unless both operands are set; at run time a thrown exception is reported and
	 * counts as false.
	 */
	public BlockResult createPredicateEndwith(@NotNull RuleCondition nodeCond, boolean bNot, @NotNull ConditionOperation oper) {
		if (!oper.isValid()) {
			setException(new ParsingException(String.format("[RULES] Expected a complete binary operator: %s", oper), getLineNum()));
			return BlockResult.FAILED;
		}
		final int iLine = getLineNum();
		nodeCond.setPredicate(prov -> {
			try {
				
				return doStringTask(prov, bNot, oper, iLine, (s, t) -> {
					return s.endsWith(t);});
			} catch (Exception e) {
				m_notif.addError(Rvlog.toString(e));
				return false;
			}
		});
		return BlockResult.SUCCESS;
	}
	
	public BlockResult createPredicateContains(@NotNull RuleCondition nodeCond, boolean bNot, @NotNull ConditionOperation oper) {
		if (!oper.isValid()) {
			setException(new ParsingException(String.format("[RULES] Expected a complete binary operator: %s", oper), getLineNum()));
			return BlockResult.FAILED;
		}
		final int iLine = getLineNum();
		nodeCond.setPredicate(prov -> {
			try {
				return doStringTask(prov, bNot, oper, iLine, (s, t) -> s.contains(t));
			} catch (Exception e) {
				m_notif.addError(Rvlog.toString(e));
				return false;
			}
		});
		return BlockResult.SUCCESS;
	}

	/**
	 * Both operands are resolved against the provider first, and a null clone counts as false. A
	 * list on the left goes to doContainsRunTime, whatever the task. A word on the left needs a
	 * word on the right and is tested with the task: endsWith on abc and bc gives true. Any other
	 * shape is reported and gives false. bNot inverts the final result.
	 */
	public boolean doStringTask(IRvPropertyProvider prov, boolean bNot, ConditionOperation cond, final int iLine, BiPredicate<String, String> task) {
		ConditionOperation condRunTime = ConditionOperation.getEvalClone(cond, prov);
		if (condRunTime == null)
			return false;
		boolean bResult;
		if (condRunTime.m_op1.isArray()) {
			bResult = doContainsRunTime(condRunTime, iLine);
		}
		else if (!condRunTime.m_op1.isElement()) {
			m_notif.addError(String.format("[RULES] Expected a list/string before and after operator %s on line %d", condRunTime, iLine));
			return false;
		}
		else {
			if (condRunTime.m_op2.isArray()) {						
				m_notif.addError(String.format("[RULES] Expected a string for 2nd operator: %s on line %d", condRunTime, iLine));
				return false;
			}
			IElementCode op1 = condRunTime.m_op1;
			IElementCode op2 = condRunTime.m_op2;					
			String w1 = op1.getWord();
			String w2 = op2.getWord();						
			bResult = task.test(w1, w2);
		}
		if (bNot)
			bResult = !bResult;
		if (m_iVerbosity > 2)
			condRunTime.inspectResult(bResult, iLine);
		return bResult;
	}

	/**
	 * The left list must hold no wildcards. A single right operand must equal one element. A right
	 * list must appear as a consecutive run, found by Collections.indexOfSubList: [a, b, c]
	 * contains [b, c] but not [a, c]. A right list with wildcards goes to containsWild.
	 */
	public boolean doContainsRunTime(ConditionOperation condRunTime, final int iLine) {
		final boolean bResult;
		if (condRunTime.m_op1.isWild()) {
			m_notif.addError(String.format("[RULES] 'contains' left operand cannot contain wildcards: %s", condRunTime.m_op1, iLine));
			return false;
		}
		if (condRunTime.m_op2.isElement()) {
			// It IS a list of single values, so no wildcards expected.
			bResult = condRunTime.m_op1.getList().contains(condRunTime.m_op2);
		}
		else if (condRunTime.m_op2.isArray()) {
			if (condRunTime.m_op2.isWild()) {
				bResult = containsWild(
						  condRunTime.m_op1.getListAsStrings()
						, condRunTime.m_op2.getListAsStrings());
			}
			else {
				bResult = Collections.indexOfSubList(condRunTime.m_op1.getList(), condRunTime.m_op2.getList()) != -1;
			}
		}
		else {
			m_notif.addError(String.format("[RULES] Unexpected operator %s on line %d", condRunTime, iLine));
			return false;
		}
		return bResult;
	}
	
	/**
	 * Starting in star mode with a final index of 0 lets the match begin anywhere and stop before
	 * the end: [x, a, b] contains [a, b], since x is passed over in star mode. Every pattern entry
	 * must still be used.
	 */
	public static boolean containsWild(List<String> vConcrete, List<String> vWild) {
		boolean bRes = iterateConsecutive(vConcrete, vWild, true, 0);
		return bRes;
	}
	
	/**
	 * Starting outside star mode, with the concrete size as final index, makes the pattern cover
	 * the whole list: [a, b] equals [a, ?] and [a, b, c] equals [a, *], but [a, b, c] does not
	 * equal [a, b].
	 */
	public static boolean equalsWild(List<String> vConcrete, List<String> vWild) {
		boolean bRes = iterateConsecutive(vConcrete, vWild, false, vConcrete.size());
		return bRes;
	}
	
	/**
	 * Walks both lists at once. '?' skips one concrete element. '*' sets star mode and is then
	 * compared like any entry, so it passes the current element. In star mode unmatched elements
	 * are passed and the next match ends star mode; outside it a mismatch fails. Trace [*, c] on
	 * [a, b, c]: '*' passes a, c does not match b and b is passed, c matches c, and both lists
	 * end, so true.
	 */
	public static boolean iterateConsecutive(List<String> vConcrete, List<String> vWild, boolean bStar, int iIndexFinal) {
		int iWild = 0, iConcrete = 0;
		while (iWild < vWild.size()) {
			String sWild = vWild.get(iWild);
			if ("*".equals(sWild)) {
				bStar = true;
				++iWild;
			}
			else if ("?".equals(sWild)) {
				++iWild;
				++iConcrete;					
				if (iConcrete > vConcrete.size())
					return false;
				continue;
			}
			// Concrete elements ran out; the final check fails if pattern entries were left
			// unused.
			if (iConcrete >= vConcrete.size())
				break;
			if (Objects.equals(sWild, vConcrete.get(iConcrete))) {					
				bStar = false;							
			}						
			else if (!bStar) {
				return false;
			}

			if (!bStar)
				++iWild;
			++iConcrete;
		}
		// Fails if pattern entries are left over, or if, outside star mode, fewer concrete
		// elements were consumed than iIndexFinal.
		if ((!bStar && iConcrete < iIndexFinal) || iWild != vWild.size())
			return false;
		return true;
	}
	
	/**
	 * Operands can be either operation, or NON-operations, like simple IElementCode string.
	 */
	public BlockResult getOperands(@NotNull ConditionOperation cond, Deque<IElementCode> qConditions, ParsedBlockInfo info) throws IOException {
		IElementCode op1 = qConditions.pollLast();
		if (op1 == null) {
			final IElementCode last = m_qSkipped.isEmpty() ? null : m_qSkipped.getLast();
			setException(new ParsingException("Unrecognized left-hand operator token: " + last, getLineNum()));						
			return BlockResult.FAILED;
		}
		cond.m_op1 = op1;
		if (!m_qParsed.isEmpty())
			m_notif.addDebug("[RULES] Queue is not empty! " + m_qParsed);
		nextToken();
		BlockResult eRes = parseBlock(info);					
		// A right side that parsed but queued nothing leaves m_op2 unset. The contains,
		// endswith and equality builders catch this through isValid.
		if (eRes != BlockResult.SUCCESS || m_qParsed.isEmpty())
			return eRes;
		else {
			cond.m_op2 = m_qParsed.pollLast();
			if (!m_qParsed.isEmpty())
				m_notif.addDebug("Queue is not empty! " + m_qParsed);					
		}
		m_notif.addDebug(String.format("[RULES] (%d) Found operation: %s %s %s", getLineNum(), cond.inspectOp1(), cond.m_eOperator.getKey(), cond.inspectOp2()));

		return BlockResult.SUCCESS;
	}

	/**
	 * The supplier handles nothing, so the body goes through parseBlock alone and any word it
	 * cannot handle is skipped; the loop itself creates no node.
	 */
	private BlockResult parseLoop(ParsedBlockInfo info) throws IOException {
		final Supplier<BlockResult> r = () -> {
			return BlockResult.UNHANDLED;
		};

		return parseCommon(info, r);
	}

	@SuppressWarnings("static-access")
	private BlockResult parseInstantiate(ParsedBlockInfo info) throws IOException{
		String sWord = getNextToken();
		if (sWord == null) {
			setException(new ParsingException("Missing " + ParsedBlock.INSTANTIATE.name() + " type after " + ParsedBlock.INSTANTIATE.getOpen(), getLineNum()));
			return BlockResult.FAILED;
		}

		final RvRuleManager.AttributeKey eKeyInstantiate = RvUtil.valueOf(RvRuleManager.AttributeKey.class, sWord.toUpperCase(), RvRuleManager.AttributeKey.UNDEFINED);
		BlockResult bSuccess;
		switch (eKeyInstantiate) {
			case ATTRIBUTE:
			case ATTRIBUT:
				bSuccess = parseListOfKeyDelimVals('=');
				break;
			default:
				setException(new ParsingException("Unrecognized type to instantiate: " + sWord, getLineNum()));
				return BlockResult.FAILED;
		}
		return bSuccess;
	}

	/**
	 * Reads the property name, then key, delimiter, value entries until the word end, which this
	 * method consumes itself. Each key is upper-cased into an AttributeKey that applies its values
	 * to the property, and the property is added only once end is reached.
	 */
	private BlockResult parseListOfKeyDelimVals(char cDelim) throws IOException{
		String sNameProp = getNextToken();
		RvCustomProperty propCustom = new RvCustomProperty(sNameProp);
		
		while (true) {	
			String sWord = getNextToken();
			if (isEOL())
				continue;			
			else if (isEOF()) {
				setException(new ParsingException("Unepected end of file while looking for end of object instantiation.", getLineNum()));
				return BlockResult.FAILED;
			}
			else if (BLOCK_END.equals(sWord)) {
				addAttribute(propCustom);
				return BlockResult.SUCCESS;
			}
			
	// ---  Handle the standard key/value assignment

			ElementCodeList elPair = parseKeyValuePair(cDelim);
			// A pair has fewer than two entries when parseKeyValuePair stopped early after
			// recording an exception.
			boolean bSuccess = elPair.size() <= 1 ? false : true;
			final RvRuleManager.AttributeKey eKey = bSuccess ? RvUtil.valueOf(RvRuleManager.AttributeKey.class, elPair.get(0).getWord().toUpperCase(), RvRuleManager.AttributeKey.UNDEFINED)
					: RvRuleManager.AttributeKey.UNDEFINED;

			if (!bSuccess || eKey == RvRuleManager.AttributeKey.UNDEFINED) {
				if (!hasException())
					setException(new ParsingException(String.format("Unknown key/value(s): %s", elPair), getLineNum()));
				return BlockResult.FAILED;
			}
			IElementCode el1 = elPair.get(1);
			List<String> vVals;
			// A single word is wrapped in a one-element list, so applyValue always receives a list
			// of strings.
			if (el1.isWord()) {
				vVals = new ArrayList<>(1);
				vVals.add(el1.getWord());
			}
			else
				vVals = el1.getListAsStrings();
			eKey.applyValue(propCustom, vVals);			
		}
	}
	/**
	 * Adds the specified custom attribute.
	 * 
	 * @param propCustom the custom attrubute
	 * @return whether it was added, skipped, or the property param was invalid.
	 */
	public RvUtil.Result addAttribute(@Nullable RvCustomProperty propCustom) {
		if (propCustom == null)
			return RvUtil.Result.FAIL;
		return m_vAttributes.add(propCustom) ? RvUtil.Result.SUCCESS : RvUtil.Result.SKIP;
	}
	
	/**
	 * Adds the specified key to the attributes, unless it is already defined.
	 * @param sKeyProp The user wishes to ensure there is at minimum a definition of what this attribute is.
	 * @return The found or created CustomProperty attribute definition.
	 */
	@Nullable
	public RvCustomProperty addAttribute(@Nullable String sKeyProp) {
		if (sKeyProp == null)
			return null;
		RvCustomProperty prop = getAttribute(sKeyProp);
		if (prop != null)
			return prop;
		// A new definition uses the key as caption and tooltip and starts collapsed.
		prop = new RvCustomProperty(sKeyProp);		
		prop.setCaption(sKeyProp);
		prop.setTooltip(sKeyProp);
		prop.setBubble(RvRuleManager.PropertyVisibility.COLLAPSED);
		addAttribute(prop);
		return prop;
	}
	
	/**
	 * Get attribute with specified key.
	 * 
	 * @param sKeyProp The key used to identify the attributes.
	 * @return The found custom property attribute, or {@code null} if not found.
	 */
	@Nullable
	public RvCustomProperty getAttribute(@Nullable String sKeyProp) {
		// Searches in insertion order; the first property whose key matches is returned.
		for (RvCustomProperty prop : m_vAttributes) {
			if (prop.equalsKey(sKeyProp))
				return prop;
		}
		return null;
	}
	
	@NotNull
	private ElementCodeList parseKeyValuePair(@NotNull char cDelim) throws IOException {
		ElementCodeList elPair = new ElementCodeList();
		
		final String sKey = getTokenizer().sval;
		if (sKey == null) {
			setException(new ParsingException("Assignment error, was expecting non-null key.", getLineNum()));
			return elPair;
		}
			
		elPair.add(new ElementCodeWord(sKey));

		nextToken();					

		if (getTokenizer().ttype != cDelim) {
			setException(new ParsingException("Assignment error, was expetcing '=': " + getTokenizer().sval, getLineNum()));
			return elPair;
		}	

		String sVal = getNextToken();
		if (getTokenizer().ttype == ParsedBlock.ARRAY.getOpenChar()) {
			// The list block queues its result on m_qParsed, from where it becomes the pair's
			// second entry.
			parseKnownBlock(ParsedBlock.ARRAY);

			elPair.add(m_qParsed.pollLast());
			if (!m_qParsed.isEmpty())
				m_notif.addDebug("Queue is not empty! " + m_qParsed);
		}
		else {
			if (sVal == null) {
				setException(new ParsingException("Assignment error, was expecting non-null value.", getLineNum()));
				return elPair;
			}
			elPair.add(new ElementCodeWord(sVal));
		}

		if (m_iVerbosity > 2)
			m_notif.addDebug(String.format("[RULES] (%d) Found delimited key/value(s): %s %c %s", getLineNum(), elPair.get(0), cDelim, elPair));

		return elPair;
	}

	/**
	 * Parses a delimited list of values up to the close of the given block.
	 *
	 * @param block The list block whose opening character was just read.
	 * @return The result of parsing the list.
	 * @throws IOException
	 */
	private BlockResult parseList(ParsedBlockInfo info, ParsedBlock block) throws IOException {

		if (getTokenizer().ttype != block.getOpenChar()) {
			setException(new ParsingException("[RULES] ERROR parse array", getLineNum()));
			return BlockResult.FAILED;
		}
		// The last slot is the one being filled. The list starts with one empty word, each word or
		// queued value fills the last slot, and each ',' or '/' adds a new empty slot and becomes
		// the list's delimiter.
		ElementCodeList el = new ElementCodeList();
		el.add(new ElementCodeWord(""));
		final Supplier<BlockResult> r = () -> {
			final String sWord = getTokenizer().sval;
			// A value queued by parseBlock, such as a nested list, alias or method, fills the slot
			// in place of the raw word, unless its word matches an imported file name.
			if (!m_qParsed.isEmpty() && !m_imprtedFiles.contains(m_qParsed.getLast().getWord())){
				el.set(el.size() - 1, m_qParsed.pollLast());
			}
			else if (sWord != null) {

				IElementCode elLast = el.last();
				// A word arriving while the last slot already holds something means two entries
				// have no delimiter between them.
				if (elLast != null && !elLast.isEmpty()) {
					setException(new ParsingException(
					        String.format("[RULES] Missing delimiter (%c) in array between: %s %s ",
					                el.getDelim(), elLast, sWord),
					        getLineNum()));

					return BlockResult.FAILED;
				}
				el.set(el.size() - 1, new ElementCodeWord(sWord));
			}
			else if (getTokenizer().ttype == ',' ||
					   getTokenizer().ttype == '/' ) {
				if (el.last() == null) // Preceeding delimiters equals empty parameters, BUT... you have to add an empty string there if that isn't the case.
					el.set(el.size() - 1, new ElementCodeWord(""));
				el.add(new ElementCodeWord(""));
				el.setDelim((char)getTokenizer().ttype);
			}
			// Every token in a list returns SUCCESS, so none is recorded as skipped.
			return BlockResult.SUCCESS;
		};

		BlockResult bSuccess = parseCommon(info, r);
		// With an empty first entry removed, an empty list comes out with no elements instead of
		// one empty word.
		if (el.get(0).isEmpty())			
			el.remove(0);
		if (bSuccess == BlockResult.SUCCESS) {
			ElementCodeList elNested = null;
			if (!m_qParsed.isEmpty()) {
				m_notif.addDebug("[RULES] Must insert new list into the existing queue! " + m_qParsed);
				elNested = ElementCodeList.createFrom(m_qParsed.pollLast());
				el.add(elNested);
			}
			// We made it to the close of the list.
			m_qParsed.addLast(el);
			if (m_iVerbosity > 2)
				m_notif.addDebug(String.format("[RULES] Found list on line %d: %s", getLineNum(), el.toString()));
		}
		return bSuccess;
	}

	/**
	 * Keywords are tried before aliases, and aliases before method names, so an alias can take the
	 * place of a method name but never of a keyword.
	 */
	private BlockResult parseOther(ParsedBlockInfo info) throws IOException {
		String sWord = getTokenizer().sval;
		if (sWord == null)
			return BlockResult.UNHANDLED;
		
		BlockResult eRes;
		eRes = parseKeyword(sWord, info);
		if (eRes != BlockResult.UNHANDLED)
			return eRes;

		eRes = substituteAlias(sWord, info);
		if (eRes != BlockResult.UNHANDLED)
			return eRes;
		
			eRes = parseMethod(sWord, info);
			if (eRes != BlockResult.UNHANDLED)
				return eRes;
		return eRes;
	}

	
	private BlockResult parseKeyword(String sWord, ParsedBlockInfo info) throws IOException {
		ParsedKeyword eKey = ParsedKeyword.find(sWord);
		if (eKey == ParsedKeyword.UNDEFINED)
			return BlockResult.UNHANDLED;
		return parseKeyword(eKey);
	}
	
	/**
	 * A method name may be followed by a parameter list; without one the token is pushed back. A
	 * method with a minimum parameter count needs a list with at least that many entries, so prop
	 * fails without one. Rule actions become child nodes; run-time methods are queued as values
	 * for conditions, lists or pairs.
	 */
	private BlockResult parseMethod(String sNameMethod, ParsedBlockInfo info) throws IOException {
		
		IMethodParse eMethod = ElementCodeMethod.findMethod(sNameMethod);
		if (eMethod == null) 
			return BlockResult.UNHANDLED;
		ElementCodeMethod elMethod = new ElementCodeMethod(eMethod);
		BlockResult eRes = getNextList();
		if (eRes == BlockResult.FAILED)
			return eRes;
		if (eMethod.getMinParams() > 0) {
			List<IElementCode> vList = null;
			
			if (eRes == BlockResult.SUCCESS && !m_qParsed.isEmpty()) {
				vList = m_qParsed.pollLast().getList();
				if (eMethod.getMinParams() > vList.size())
					eRes = BlockResult.FAILED;
				elMethod.setList(vList);					
			}
			else
				eRes = BlockResult.FAILED;
			
			if (eRes != BlockResult.SUCCESS) {
				setException(new ParsingException(String.format("[RULES] Expected %d param(s) for method %s", eMethod.getMinParams(), elMethod), getLineNum()));
				return BlockResult.FAILED;
			}
		}
		
		if (m_iVerbosity > 1)
			m_notif.addDebug(String.format("[RULES] Parsed method: %s", elMethod));
			
		if (eMethod instanceof RuleAction.RuleActionType)
			return parseAction(elMethod);
		if (eMethod instanceof RunTimeMethod)
			return parseMethod(elMethod);
		
		return BlockResult.UNHANDLED;
	}


	private BlockResult parseAction(ElementCodeMethod elMethod) throws IOException {

		// The action is attached under the current node, which is the condition's node while
		// inside a condition block.
		RuleNode nodeAction = RuleAction.create(getNode(), elMethod);		
		getNode().addChild(nodeAction);

		return BlockResult.SUCCESS;
	}
	
	/**
	 * Queued as a value; it is not evaluated here.
	 */
	private BlockResult parseMethod(ElementCodeMethod elMethod) {
		
		m_qParsed.addLast(elMethod);
		
		return BlockResult.SUCCESS;
	}
	
	/**
	 * Looks at the next token: a list opener is parsed into m_qParsed, and anything else is pushed
	 * back so the caller reads it again.
	 */
	public BlockResult getNextList() throws IOException {
		int ttype = nextToken();
		BlockResult eRes = parseListIfNeeded(ttype);
		if (eRes == BlockResult.UNHANDLED)
			getTokenizer().pushBack();
		return eRes;
	}

	public ParsedBlock isList(int ttype) {
		if (ttype == ParsedBlock.ARRAY.getOpenChar())
    		return ParsedBlock.ARRAY;
    	else if (ttype == ParsedBlock.PARENTHESIS.getOpenChar())
    		return ParsedBlock.PARENTHESIS;
		return ParsedBlock.UNDEFINED;
	}

	public BlockResult parseListIfNeeded(int ttype) throws IOException {
		ParsedBlock eList = isList(ttype);
    	if (eList == ParsedBlock.UNDEFINED)
    		return BlockResult.UNHANDLED;
    	return parseKnownBlock(eList);
	}


	/**
	 * Expansion happens only for words that reach parseOther; a block opener or keyword is never
	 * replaced.
	 */
	private BlockResult substituteAlias(String sWord, ParsedBlockInfo info) {
		IElementCode el = getAliases().get(sWord);
		if (el == null)
			return BlockResult.UNHANDLED;
		m_qParsed.addLast(el);
		
		if (m_iVerbosity > 2)
			m_notif.addDebug(String.format("[RULES] (%d) Replacing an alias: %s -> %s", getLineNum(), sWord, el));


		return BlockResult.SUCCESS;
	}

	private BlockResult parseKeyword(ParsedKeyword eKey) throws IOException{
		final BlockResult eRes;
		switch (eKey) {
			case ALIAS:
				eRes = applyAlias();
				break;
			case IMPORT:
				eRes = applyImport();
				break;
			case VERSION:
				eRes = applyVersion(); 
				break;
			default:
				setException(new ParsingException("Unhandled keyword: " + eKey.getKey(), getLineNum()));
				eRes = BlockResult.FAILED;
				break;
		}
		return eRes;	
	}
	
	/**
	 * The keyword is followed by an identifier that is not itself a keyword, then either a list or
	 * the rest of the line. Three words after the identifier are stored as a space-delimited list;
	 * a single word is stored as a word.
	 */
	private BlockResult applyAlias() throws IOException{
		String sKey = getNextToken();
		if (sKey == null) {
			setException(new ParsingException("Unexpected token after alias.", getLineNum()));
			return BlockResult.FAILED;
		}
		if (ParsedKeyword.find(sKey) != ParsedKeyword.UNDEFINED){
			setException(new ParsingException(String.format("Alias identifier cannot be a reserved keyword: \"%s\"", sKey), getLineNum()));
			return BlockResult.FAILED;
		}
		IElementCode elNew;
		BlockResult eRes = getNextList();
		if (eRes == BlockResult.FAILED) {
			return BlockResult.FAILED;
		}
		else if (eRes == BlockResult.UNHANDLED) {
			elNew = readElementLine();
			if (elNew.isEmpty()) {
				setException(new ParsingException(String.format("Unexpected token after alias identifier: %s", sKey), getLineNum()));
				return BlockResult.FAILED;
			}
		}
		else {
			elNew = m_qParsed.pollLast();
			if (!m_qParsed.isEmpty())
				m_notif.addDebug("[RULES] Queue is not empty! " + m_qParsed);
		}
			
		// With a null provider eval returns the element unchanged, so run-time methods in an alias
		// are kept for later evaluation.
		elNew = eval(elNew, null);
		IElementCode elOld = getAliases().put(sKey, elNew);
		if (elOld != null) {
			m_notif.addWarning(String.format("[RULES] (%d) Duplicate alias definition is overwriting previous one: \"%s\" -> %s (was %s)", getLineNum(), sKey, elNew, elOld));
		}
		else if (m_iVerbosity > 0)
			m_notif.addDebug(String.format("[RULES] (%d) Adding a new alias: \"%s\" -> %s", getLineNum(), sKey, elNew));

		return BlockResult.SUCCESS;
	}
	
	/**
	 * Consumes tokens up to the end of the line; one token gives a word, several give a list
	 * delimited by spaces.
	 */
	public IElementCode readElementLine() throws IOException {
		List<String> vTokens = RvUtilParsing.readToEOL(getTokenizer());
		final IElementCode elNew;
		if (vTokens.size() == 1)
			elNew = new ElementCodeWord(vTokens.get(0));
		else// Raw line, so we hope each "token" is just that... a single keyword
			elNew = new ElementCodeList(' ', vTokens);
		return elNew;
	}
	
	/**
	 * The name is tried as given, then next to the importing source file. Pushing its reader makes
	 * the new file the active input at once: compile's next read comes from it, and at its end of
	 * file the importing file resumes.
	 */
	private BlockResult applyImport() {
		try {
			String sWord = getNextToken();
			
			if (RvUtil.isNullOrEmpty(sWord)) {
				setException(new ParsingException("Expected filename after import.", getLineNum()));
				return BlockResult.FAILED;
			}
			m_imprtedFiles.add(sWord);
			Path path = Paths.get(sWord);
			if (!path.toFile().exists()) {
				File fileOrig = m_results.getFileSource();
				 path = fileOrig.toPath().resolveSibling(path);
				 if (!path.toFile().exists()) {
					setException(new ParsingException("Cannot find import file: " + path, getLineNum()));
					return BlockResult.FAILED;
				 }
			}
			m_notif.addInfo(String.format("[RULES] (%d) Parsing imported rules file: %s", getLineNum(), path));
			Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path.toFile()), RvSystemDef.defaultFileEncoding));
			pushReader(reader);

		} catch (IOException e) {
			m_notif.addError(Rvlog.toString(e));
			return BlockResult.FAILED;
		}

		return BlockResult.SUCCESS;
	}
	
	private BlockResult applyVersion() throws IOException {
		String sVer = getNextToken();
		if (sVer == null) {
			setException(new ParsingException("[RULES] Unexpected version.", getLineNum()));
			return BlockResult.FAILED;
		}

		m_sVer = sVer;
		return BlockResult.SUCCESS;
	}
	
	private BlockResult publish() {
		if (!m_results.ok()){
			m_notif.addError("[RULES] Custom rules compilation contained errors, so no rules will be enforced.");
			return BlockResult.FAILED;
		}
		
		parseFlags();

		return BlockResult.SUCCESS;
	}
	
	@NotNull
	public static String getGlobal(@Nullable String sKey) {
		return s_mGlobals.getSafe(sKey);
	}
	
	/**
	 * Null keys or values are refused with false; an existing key is overwritten.
	 */
	public static boolean putGlobal(@Nullable String sKey, @Nullable String sValue) {
		if (sKey == null || sValue == null)
			return false;
		Rvlog.logger.debug("[RULES] Adding static global flag pair: " + sKey + "::" + sValue);
		s_mGlobals.put(sKey, sValue);
		return true;
	}
	
	/**
	 * Runs only while the current rule manager is enabled. Each node the traversal of the root
	 * hands over is cast to RuleAction and passed to RvRuleManager.evalSetFlags.
	 */
	public boolean parseFlags() {
		RvRuleManager man = RvRuleManager.getCurrent();
		if (!man.isEnabled())
			return false;
		final Consumer<RuleNode> whatToApply = nodeRuleAction -> RvRuleManager.evalSetFlags((RuleAction)nodeRuleAction);
		if (man.verbosity() > 1)
			m_notif.addDebug("[RULES] Applying setFlag rules.");
		return getRoot().forAllChildrenRecursive(whatToApply, null);
	}
	
	  /////////
	 // Enums
	/////////

	enum RunTimeMethod implements IMethodParse {
		  /**
		   * Keys default to the lower-case constant name, so NAME, PROP and PATH are written name,
		   * prop and path, while the others use their given keys. The number is the minimum count
		   * of parameters that parseMethod requires.
		   */
		  NAME
		, PROP(1)
		, PROP_ANCESTOR("propAncestor", 3)
		, PROP_PARENT("propFromParentIfUnset", 2)
		, PROP_ANCESTOR_IF_UNSET("propAncestorIfUnset", 3)
		, PATH(1)
		, GET_FLAG("getFlag", 1)
		
		;
		private String m_sKey;
		private int m_iMinParams;

		public String getKey() {return m_sKey;}

		RunTimeMethod(String sKey, int iMinParams) {
			m_sKey = sKey;
			m_iMinParams = iMinParams;
		}
		RunTimeMethod(int iMinParams) {
			m_sKey = name().toLowerCase();
			m_iMinParams = iMinParams;
		}
        
        RunTimeMethod() {
        	this(0);
		}

		@Nullable
        public static RunTimeMethod find(@NotNull final String sKey) {
        	if (sKey == null)
        		return null;
        	 for (RunTimeMethod e : values()) if (e.getKey().equals(sKey)) return e;
        	 return null;
        }
		@Override
		public int getMinParams() {
			return m_iMinParams;}	
	}


	
	/**
	 * Condition operators.
	 */
	enum OperatorType {
		  /**
		   * UNDEFINED has an empty key; the others use their lower-case names, so conditions are
		   * written with equals, in, contains, endswith and not.
		   */
		  UNDEFINED ("")
		, EQUALS
		, IN
		, CONTAINS
		, ENDSWITH
		, NOT
		;
		
		private String m_sKey;

				
		public String getKey() { return m_sKey;}		

		OperatorType() {
			this(null);
		}

		OperatorType(String sKey) {
			m_sKey = sKey == null ? this.name().toLowerCase() : sKey;
		}
		
		@NotNull
        public static OperatorType find(@NotNull final String sKey) {
     	   if (sKey != null) {
     		   for (OperatorType e : values()) if (e.getKey().equals(sKey)) return e;
     	   }
     	   return UNDEFINED;
        }
		
	}

	public static enum FlagKeys {
		  SHOW_EMPTY_BUBBLES
		, SHOW_EMPTY_PM
		, PULL_UP_ONLY_CHILD            // [scope:string] Pull the name of the group.
		, GET_ATTRIBUTE_FROMPARENT_WHENEMPTY // [scope:string] For field: If empty, we grab field from parent instead.
		, METADATA_KEY_AS_PROP          // [scope:string] Instead of display the "key" value, we display the metadata "value" when "bVisualValue" is true
		, COMPACT_LEAFNODES	            // [scope:string] Do not wrap leaf nodes in "leaf" boxes in description engine
		, SEARCH_PARTIAL_ATTRIBUTE
	}

	/**
	 * Whether a block was created or skipped, or failed miserably during it's creation.
	 */
	enum BlockResult {
		  /**
		   * STEP_IN means a middle word ended a block and the same kind of block must open again
		   * at once; UNHANDLED lets the next handler try the token.
		   */
		  FAILED
		, SUCCESS
		, STEP_IN
		, UNHANDLED ;
	}
}
