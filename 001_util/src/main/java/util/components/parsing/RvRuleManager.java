package util.components.parsing;

import io.util.RvUtilFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import notifications.ConsoleNotification;
import notifications.IRvNotification;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;

/**
 * Handles custom instructions/rules/conditions for:
 * <ul>
 *     <li>C1. Visibility</li>
 *     <li>C2. Attribute meaning and creation</li>
 *     <li>C3. Property combination</li>
 * </ul>
 *
 *
 *
 */
public class RvRuleManager
{
	public enum PropertyVisibility
	{
		SHOW,
		HIDE,
		COLLAPSED
	}
	public enum AttributeKey
	{
		// special cases
		UNDEFINED((prop, vValues) -> {}),

		// common
		ATTRIBUTE((prop, vValues) -> {}),
		ATTRIBUT(ATTRIBUTE),

		// normal text stored variables
		CAPTION((prop, vValues) -> { prop.setCaption(vValues.get(0)); } ),

		TOOLTIP((prop, vValues) -> { prop.setTooltip(vValues.get(0)); } ),

		TYPE_ATTRIBUTE((prop, vValues) -> { prop.setType(vValues.get(0)); } ),

		TYPE_ATTRIBUT(TYPE_ATTRIBUTE),

		// TODO: move to RvCustomProperty
		EDIT((prop, vValues) -> { prop.setEditable(vValues.get(0)); } ),

		AFFICHAGE_PM(EDIT),

		BUBBLE((prop, vValues) -> { prop.setBubble(vValues.get(0)); } ),
		TABLE((prop, vValues) -> { prop.setInTable(vValues.get(0)); } );

		private BiConsumer<RvCustomProperty, List<String>> m_applyStringToProvider;

		AttributeKey(BiConsumer<RvCustomProperty, List<String>> c)
		{
			m_applyStringToProvider = c;
		}

		AttributeKey(AttributeKey source)
		{
			m_applyStringToProvider = source::applyValue;
		}

		public boolean applyValue(RvCustomProperty prop, List<String> vValues)
		{
			m_applyStringToProvider.accept(prop, vValues);
			return true;
		}
	}


	/**
	 * Default rules file name, e.g. "main" with the rules extension added.
	 */
	public static final String SOURCE_FILE_CUSTOM_RULES = RvUtilFormat.EXT_RULES.ensureAppend("main", false);

	private static RvRuleManager s_current;


	@Nullable
	protected ParserRules m_parser;
	private IRvNotification m_notif;
	protected boolean m_bEnabled;


	boolean hasResults()
	{
		if (m_parser == null || m_parser.getResults() == null)
		{
			return false;
		}
		return true;
	}

	@NotNull
	public RuleNode getRoot()
	{
		// Without parsed results a fresh empty node is returned each time, so changes made to it
		// are lost.
		return hasResults() ? m_parser.getResults().getRoot() : new RuleCondition(); //empty dummy node
	}

	public void setParser(ParserRules parser)
	{
		m_parser = parser;
	}

	/**
	 * Returns the user-specified path to the file from which custom rules were loaded.
	 *
	 * @return usually a RvFile config file (rvproj or user_rv_prefs), but may be something else. This works too.
	 */
	@Nullable
	public File getCustomRulesFile()
	{
		// Null when nothing has been parsed or no file was recorded.
		return getResults() == null ? null : getResults().getFileSource();
	}


	@Nullable
	public ParserResults getResults()
	{
		return getParser() == null ? null : getParser().getResults();
	}

	@Nullable
	public ParserRules getParser()
	{
		return m_parser;
	}

	@NotNull
	public Stream<RvCustomProperty> streamAttributes()
	{
		return getParser() == null ? Stream.empty() : getParser().streamAttributes();
	}

	public boolean isEnabled()
	{
		return m_bEnabled;
	}



	@NotNull
	public IRvNotification getNotif()
	{
		return m_notif;
	}

	private List<ActionListener> m_actionListeners = new ArrayList<>();

	public void addEventListener(ActionListener actionListener)
	{
		if (actionListener != null)
		{
			m_actionListeners.add(actionListener);
		}
	}

	public void removeEventListener(ActionListener actionListener)
	{
		if (!m_actionListeners.isEmpty() && m_actionListeners.contains(actionListener))
		{
			m_actionListeners.remove(actionListener);
		}
	}

	/**
	 * Disabling clears the parsed rules; enabling re-reads from the last known file, since none is
	 * passed.
	 */
	public void setEnabled(final boolean bEnabled)
	{
		m_bEnabled = bEnabled;
		if (!bEnabled)
		{
			clear();
		}
		else
		{
			readCustomRules(null); // TODO: How to specify a file?
		}
	}
	
	public RvRuleManager()
	{
		m_parser = null;
		m_notif = new ConsoleNotification(true);
		m_bEnabled = true;
	}

	
	/**
	 * Apply a method to all rule tree nodes that __pass their test__.
	 * @param actionToApply
	 * @return true if handled all successfully, otherwise false.
	 */
	public boolean walkNodes(@NotNull final Consumer<RuleNode> actionToApply,
							 @Nullable final IRvPropertyProvider prov)
	{
		if (actionToApply == null)
		{
			return false;
		}
		
		RuleNode nodeChild = getRoot();
		return nodeChild.forAllChildrenRecursive(actionToApply, prov);
	}
	
	/**
	 * Returns the shared instance, created on first use.
	 */
	@NotNull
	public static RvRuleManager getCurrent()
	{
		if (s_current == null)
		{
			s_current = new RvRuleManager();
		}
		return s_current;
	}
	
	/**
	 * When the CustomProperty is referenced in the custom rules parsing file, it is 
	 * possible to interpret it.
	 * @param sProp
	 * @return 
	 */
	public IProperty find(@Nullable final String sProp,
						  @NotNull final IRvPropertyProvider provider)
	{
		final IProperty prop = IProperty.find(sProp, provider);
		if (prop == null)
		{
			Rvlog.logger.debug("[RULES] Unhandled property \"{}\" for provider '{}'",
							   sProp, provider.contextDependentType());
		}
		return prop;
	}


	/**
	 * Parses data from an (.rvrules) file as a data source for instructions, conditions and
	 * attributes.
	 *
	 * @param fileSource to a Rvrules file specified by the user in the preferences
	 * @return true if correctly parsed
	 */
	public boolean readCustomRules(@Nullable final File fileSource)
	{
		if (!Feature.CUSTOM_RULES.isAvailable() || !m_bEnabled)
		{
			m_notif.addWarning("[RULES] Parsing is disabled.");
			return false; // a message was already logged...
		}

		clear();

		// Resolved after clear(); this relies on clear keeping the file source in the results.
		File fileResolved = fileSource == null && hasResults()
				? getResults().getFileSource() : fileSource;
		if (fileResolved == null)
		{
			m_notif.addError("[RULES] File not specified to parse.");
			return false;
		}
		if (!fileResolved.exists())
		{
			m_notif.addWarning("[RULES] File does not exist: " + fileResolved);
			return false;
		}

		final ParserRules parser = ParserRules.parseResource(fileResolved, getNotif());
		if (parser == null)
		{
			Rvlog.logger.error("[RULES] Major failure compiling file: " + fileResolved);
			return false;
		}

		setParser(parser);

		// An empty but error-free parse only warns; it can still succeed below.
		if (parser.isEmpty() && !parser.hasException())
		{
			m_notif.addWarning("[RULES] Parsing succeeded but didn't produce any results: " + fileResolved);
		}

		final ParserResults results = parser.getResults();
		if (results == null)
		{
			return false;
		}

		final boolean bOk = results.ok();
		// On failure the parsed attributes are dropped, but the tree stays set on the parser.
		if (!bOk)
		{
			results.errorReport(null);
			parser.clearAttributes();
		}
		else
		{
			m_notif.addInfo("[RULES] Successfully compiled.");
		}

		// Listeners are told only on success, synchronously and in the order they were added.
		if (bOk)
		{
			final ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "CustomRulesUpdated");
			for (ActionListener actionListener : m_actionListeners)
			{
				actionListener.actionPerformed(event);
			}

		}

		return bOk;


	}

	public int verbosity()
	{
		// Verbosity is 1 when no parser has been set.
		return m_parser == null ? 1 : m_parser.m_iVerbosity;
	}

	/**
	 * A pair of properties and their evaluated values.
	 */
	public static class EvaluatedRule
	{
		/**
		 * Separator in serialize output, e.g. "Name|=value".
		 */
		public static final String SEP_PROP_VAL = "|=";

		/**
		 * The property in which the value should be stored.
		 */
		@Nullable
		public IProperty prop;

		/**
		 * The value of the property, stored as a String value.
		 */
		@Nullable
		public String sText;

		public boolean bCollapsed = false;

		@Nullable
		public String serialize()
		{
			if (prop == null)
			{
				return null;
			}
			// A null value is written as the text "null".
			return prop.getTranslation() + SEP_PROP_VAL + sText;
		}
	}

	/**
	 * @param nodeRuleAction potentially specifies a line of text to show in PM
	 * @param provider which might be overriding
	 */
	@Nullable
	public static EvaluatedRule evalOutPMRule(@NotNull final RuleAction nodeRuleAction,
											  @NotNull final IRvPropertyProvider provider)
	{
		if (nodeRuleAction.getType() != RuleAction.RuleActionType.OUT_PM)
		{
			return null;
		}

		final List<IElementCode> vParams = nodeRuleAction.getParams();
		// Throws if the action has no element, because getParams then returns null.
		if (vParams.isEmpty())
		{
			return null;
		}

		String sProp = vParams.get(0).getWord();
		EvaluatedRule values = new EvaluatedRule();
		values.prop = getCurrent().find(sProp, provider);

		if (values.prop == null)
		{
			Rvlog.logger.error("Cannot display undefined custom attribute in PM: " + sProp);
			return null;
		}
		if (vParams.size() > 1)
		{
			Rvlog.logger.debug("TODO: Handle optional PM action param: " + String.valueOf(vParams.get(1)));
		}

		// TODO: Uses hover action value if it's there (we are adding the soy to show if hover action is there) Not what it is?
		final Object val = provider.getValue(values.prop);
		if (val != null)
		{
			values.sText = val.toString();
		}
		
		return values;

	}

	/**
	 * @param rule
	 * @param prov
	 * @param notif
	 * @return a pair of values, key=value, to display in bubble, null if nothing to display.
	 */
	@Nullable
	public static EvaluatedRule evalBubbleRule(@NotNull final RuleAction rule,
											   @NotNull final IRvPropertyProvider prov,
											   @NotNull final IRvNotification notif)
	{
		if (rule.getType() != RuleAction.RuleActionType.OUT_BUBBLE)
		{
			return null;
		}

		final EvaluatedRule eval = new EvaluatedRule();
		final ElementCodeMethod elMethod = rule.getElement();

		final List<IElementCode> vParams = elMethod.getList();
		if (vParams.isEmpty())
		{
			return null;
		}
		
		String sKey = vParams.get(0).getWord();
		eval.prop = getCurrent().find(sKey, prov); // TODO: Uses hover action value if it's there (we are adding the soy to show if hover action is there)
		if (eval.prop == null)
		{
			// no point continuing
			return null;
		}
		else if (eval.prop == IProperty.PROP_ALL_CUSTOM)
		{
			eval.bCollapsed = true; // TODO: should be cleverly handled by the caller
			return eval;
		}

		if (eval.prop instanceof RvCustomProperty)
		{
			RvCustomProperty propCust = (RvCustomProperty) eval.prop;
			if (propCust.getBubble() == PropertyVisibility.HIDE)
			{
				notif.addWarning("showInPM of HIDDEN attribute " + propCust.name());
				return null;
			}
			// TODO: better handle the "Show property in TABLE"?

			eval.bCollapsed = propCust.getBubble() == PropertyVisibility.COLLAPSED;
			// TODO: should collapsed get skipped?
		}

		if (vParams.size() > 1)
		{
			// An explicit second parameter is evaluated against the provider and replaces the
			// stored value.
			final IElementCode elRunTime = ParserRules.eval(vParams.get(1), prov);

			eval.sText = elRunTime.getWord();
		}
		else
		{
			final Object value = prov.getValue(eval.prop); // might be comma-separated values
			eval.sText = value == null ? "" : value.toString();
		}

		// Empty text hides the bubble unless the SHOW_EMPTY_BUBBLES flag is "TRUE".
		return isBubbleVisible(eval.sText) ? eval : null;
	}

	public static boolean isBubbleVisible(@Nullable String sText)
	{
		return isValueVisible(sText, ParserRules.FlagKeys.SHOW_EMPTY_BUBBLES);
	}

	public static boolean isPMVisible(@Nullable String sText)
	{
		return isValueVisible(sText, ParserRules.FlagKeys.SHOW_EMPTY_PM);
	}

	/**
	 * Non-empty text is always visible; empty or null text is visible only when the global flag is
	 * exactly "TRUE".
	 */
	public static boolean isValueVisible(@Nullable String sText, @NotNull final ParserRules.FlagKeys flag)
	{
		// this is set in parser while reading rule
		// what we do with it depends on current area
		if (RvUtil.isNullOrEmpty(sText))
		{
			final String sShowEmptyBubbles = ParserRules.getGlobal(flag.name());
			if (!"TRUE".equals(sShowEmptyBubbles))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 *
	 * @param rule specifying key and value to store in the parser
	 * @return map entry with the key/value config
	 */
	@Nullable
	public static EvaluatedRule evalSetFlags(@NotNull RuleAction rule)
	{
		if (rule.getType() != RuleAction.RuleActionType.SET_FLAG)
		{
			return null;
		}

		final EvaluatedRule eval = new EvaluatedRule();
		final ElementCodeMethod elMethod = rule.getElement();

		List<IElementCode> vParams = elMethod.getList();
		if (vParams.size() < 2)
		{
			// no point continuing
			return null;
		}
		String sKey = vParams.get(0).getWord();
		if (RvUtil.isNullOrEmpty(sKey))
		{
			return null;
		}
		String sValue = vParams.get(1).getWord();
		if (sValue == null)
		{
			sValue = "";
		}

		ParserRules.putGlobal(sKey, sValue);

		eval.sText = sValue;

		return eval;
	}

	public void clear()
	{
		// Notifications are cleared even when no parser is set.
		getNotif().clear();
		ParserRules parser = getParser();
		if (parser != null)
		{
			parser.clear();
			getNotif().addInfo("Cleared parsed rules.");
		}
	}

}
