/*
 * Keeps one shared rule set parsed from a file and turns script targets into ResolvedItem results.
 * getInstance lazily creates the shared manager. load resets state, picks the given file or the
 * current document's file, parses it with ScriptParser and, when the document is valid, notifies
 * the registered ActionListeners. Errors and notices go to the ErrorSink created in the
 * constructor, which reset clears. The static resolve methods check a target's MessageType, look
 * up its first argument as a Setting through the shared instance and fill in the text from the
 * Accessor, while isVisible decides whether blank text may still be shown.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import org.apache.commons.lang3.StringUtils;

import util.components.parsing.RvRuleManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class RuleSetManager {
    public static final String TITLE;
    /** The name of the default rules file (as in the 001 rule manager). */
    public static final String RULES_FILE = RvRuleManager.SOURCE_FILE_CUSTOM_RULES;
    /**
     * Null until setRuleSet or load installs a parser; the getters below then return null or empty
     * results instead of failing.
     */
    @Nullable
    protected ScriptParser ruleSet;
    private ErrorSink messages;
    /**
     * Set to true by the constructor; while false, load refuses to do anything.
     */
    protected boolean enabled;

    /**
     * True only when a parser is set and it holds a document, so getRules and load can dereference
     * the context safely.
     */
    boolean hasRuleSet() {
        return ruleSet == null || ruleSet.getContext() == null ? false : true;
    }

    @NotNull
    public RuleTreeNode getRules() {
        // Falls back to an EmptyRuleNode rather than null, so visitRules and other callers can
        // traverse without a null check.
        return hasRuleSet() ? ruleSet.getContext().getRootNode() : new EmptyRuleNode();
    }

    public void setRuleSet(ScriptParser parser) {
        ruleSet = parser;
    }

    @Nullable
    public File getRuleFile() {
        // Chains through getDocument, so it is null both when no parser is set and when the parser
        // has no document.
        return getDocument() == null ? null : getDocument().getFile();
    }

    @Nullable
    public RuleDocument getDocument() {
        return getRuleSet() == null ? null : getRuleSet().getContext();
    }

    @Nullable
    public ScriptParser getRuleSet() {
        return ruleSet;
    }

    @NotNull
    public Stream<Property> getItems() {
        // Gives an empty stream when no parser is set, so callers can always stream the result.
        return getRuleSet() == null ? Stream.empty() : getRuleSet().getRules();
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public ErrorSink getMessages() {
        return messages;
    }

    /**
     * Notified in registration order, only by load and only after a valid parse; addListener does
     * not reject duplicates.
     */
    private List<ActionListener> listeners = new ArrayList<>();
    private static final String[] strings;

    static {
        // decodes the XOR-obfuscated string table, stored as two length-prefixed parts
        String[] decoded = new String[14];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u001e';
        int key = 99;
        boolean lastPart = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 78;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = ':';
            key = 85;
            pos = -1;
            lastPart = true;
        }
        strings = decoded;
        // Computed after the table is filled, because the lookup key is one of its entries.
        TITLE = SwingMessages.lookupOrDefault(strings[10]);
    }

    public void addListener(ActionListener listener) {
        // Null listeners are dropped, so load's loop can call actionPerformed without checking.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActionListener listener) {
        if (!listeners.isEmpty() && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Disabling clears messages and reinitialises the parser. Enabling reloads from the current
     * document's file, because load is passed null.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (!value) {
            reset();
            return;
        }
        load((File) null);
    }

    public RuleSetManager() {
        ruleSet = null;
        messages = new DefaultErrorSink(true);
        enabled = true;
    }

    /**
     * Returns false for a null consumer; otherwise the root node's visit decides the result, and
     * with no rule set that root is an EmptyRuleNode.
     */
    public boolean visitRules(@NotNull Consumer<RuleTreeNode> codeptr, @Nullable Accessor ax) {
        if (codeptr == null) {
            return false;
        }
        return getRules().visit(codeptr, ax);
    }

    private static RuleSetManager instance;

    @NotNull
    public static RuleSetManager getInstance() {
        // Created on first use with no synchronization; the static resolve methods all go through
        // this one instance.
        if (instance == null) {
            instance = new RuleSetManager();
        }

        return instance;
    }

    public Setting resolveItem(@Nullable String str, @NotNull Accessor ax) {
        // An unresolved string is only logged at debug level with the accessor's full name, and
        // the caller still receives null.
        Setting val = Setting.resolve(str, ax);
        if (val == null) {
            Log.logger.debug(strings[6], str, ax.getFullName());
        }
        return val;
    }

    public boolean load(@Nullable File file) {
        // Both the CUSTOM_RULES feature and the enabled flag must be on; otherwise it warns and
        // returns false without touching any state.
        if (!Feature2.CUSTOM_RULES.isEnabled() || !enabled) {
            messages.warn(strings[1]);
            return false;
        }

        // Runs before the file is chosen, so old messages are cleared and the current parser is
        // reinitialised even when this load then fails.
        reset();

        // A null file means reload the current document's file, which is how setEnabled(true)
        // triggers a reload.
        if (file == null && hasRuleSet()) {
            file = getDocument().getFile();
        }

        if (file == null) {
            messages.error(strings[9]);
            return false;
        }
        if (!file.exists()) {
            messages.warn(strings[8] + file);
            return false;
        }

        ScriptParser parser = ScriptParser.parseFile(file, getMessages());

        if (parser == null) {
            Log.logger.error(strings[13] + file);
            return false;
        }

        // Installed before the validity check, so an invalid document still replaces the previous
        // rule set.
        setRuleSet(parser);
        if (parser.isDone() && !parser.hasContextError()) {
            messages.warn(strings[12] + file);
        }

        RuleDocument ctx = parser.getContext();
        if (ctx == null) {
            return false;
        }
        final boolean parsed = ctx.isValid();
        if (!parsed) {
            // For an invalid document the level is set to null and the parser's rules are cleared;
            // listeners are not notified and false is returned.
            ctx.setLevel(null);
            parser.clearRules();
        } else {
            messages.info(strings[0]);
        }
        if (parsed) {
            // Every listener receives this same event, with the manager as its source.
            ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, strings[5]);
            for (ActionListener listener : listeners) {
                listener.actionPerformed(evt);
            }
        }
        return parsed;
    }

    public int getLevel() {
        if (ruleSet == null) {
            // Defaults to 1 when no parser is set; otherwise it is the parser's debugLevel field.
            return 1;
        }
        return ruleSet.debugLevel;
    }

    @Nullable
    public static ResolvedItem resolveOutPm(@NotNull ItemTarget target, @NotNull Accessor ax) {

        // Any other message type yields null, so this can be called on any target.
        if (target.getType() != MessageType.OUT_PM) {
            return null;
        }

        final List<MetaValue> attrs = target.getArguments();

        // the first word is the item id
        if (attrs.isEmpty()) {
            return null;
        }
        String abbrev = attrs.get(0).getValue();
        ResolvedItem res = new ResolvedItem();
        res.item = RuleSetManager.getInstance().resolveItem(abbrev, ax);
        if (res.item == null) {
            Log.logger.error(strings[11] + abbrev);
            return null;
        }

        // Only the first argument selects the item; a second one is just logged at debug level.
        if (attrs.size() > 1) {
            Log.logger.debug(strings[2] + attrs.get(1));
        }
        // text stays null when the accessor has no value for the item.
        Object val = ax.get(res.item);
        if (val != null) {
            res.text = val.toString();
        }
        return res;
    }

    @Nullable
    public static ResolvedItem resolveOutBubble(@NotNull ItemTarget rowobj, @NotNull Accessor ax, @NotNull ErrorSink messages) {
        if (rowobj.getType() != MessageType.OUT_BUBBLE) {
            return null;
        }

        ResolvedItem res = new ResolvedItem();
        ParameterList rlist = rowobj.getPayload();
        List<MetaValue> attrs = rlist.getList();
        if (attrs.isEmpty()) {
            return null;
        }
        String abbrev = attrs.get(0).getValue();
        res.item = RuleSetManager.getInstance().resolveItem(abbrev, ax);
        if (res.item == null) {
            return null;
        }
        // Setting.NONE yields a collapsed result with no text and skips the visibility and blank
        // checks.
        if (res.item == Setting.NONE) {
            res.collapsed = true;
            return res;
        }
        // A hidden property warns and yields null; a COLLAPSED one marks the result collapsed but
        // still gets its text.
        if (res.item instanceof Property) {
            Property property = (Property) res.item;
            if (property.getVisibility() == Visibility.HIDE) {
                messages.warn(strings[4] + property.name());
                return null;
            }
            res.collapsed = property.getVisibility() == Visibility.COLLAPSED;
        }

        // A second argument is resolved as a value against the accessor; otherwise the item's
        // current value is used, with null turned into an empty string so the blank check below
        // applies.
        if (attrs.size() > 1) {
            res.text = ScriptParser.resolveValue(attrs.get(1), ax).getValue();
        } else {
            Object val = ax.get(res.item);
            res.text = val == null ? "" : val.toString();
        }

        // suppress the bubble when its text is empty, unless configured otherwise
        if (!shouldShowBubble(res.text)) {
            return null;
        }
        return res;
    }

    public static boolean shouldShowBubble(@Nullable String str) {
        return isVisible(str, MetaKey.SHOW_EMPTY_BUBBLES);
    }

    public static boolean shouldShowPm(@Nullable String str) {
        return isVisible(str, MetaKey.SHOW_EMPTY_PM);
    }

    /**
     * Non-blank text is always visible. Blank text (null, empty or whitespace) is visible only
     * when the token named after the given MetaKey resolves to one fixed table entry; for bubbles
     * that is the SHOW_EMPTY_BUBBLES token.
     */
    public static boolean isVisible(@Nullable String str, @NotNull MetaKey field) {
        if (StringUtils.isBlank(str)) {
            String tmpl = ScriptParser.resolveToken(field.name());
            if (!strings[3].equals(tmpl)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public static ResolvedItem resolveSetFlag(@NotNull ItemTarget rowobj) {

        if (rowobj.getType() != MessageType.SET_FLAG) {
            return null;
        }

        ResolvedItem res = new ResolvedItem();

        ParameterList rlist = rowobj.getPayload();
        List<MetaValue> attrs = rlist.getList();
        // Needs both a key and a value; a blank key also yields null.
        if (attrs.size() < 2) {
            return null;
        }
        String key = attrs.get(0).getValue();
        if (StringUtils.isBlank(key)) {
            return null;
        }
        String val = attrs.get(1).getValue();
        // A missing value is stored and returned as an empty string.
        if (val == null) {
            val = "";
        }
        // Stores the variable in ScriptParser before returning. item is never set, so getLabel on
        // this result returns null.
        ScriptParser.putVariable(key, val);
        res.text = val;
        return res;
    }

    public void reset() {
        // Clears the messages first; when no parser is set, that is all it does.
        getMessages().clear();
        ScriptParser imp = getRuleSet();
        if (imp != null) {
            imp.initParse();
            messages.info(strings[7]);
        }
    }
}
