/*
 * Builds a Swing property menu for an Accessor as a tree of MenuNode groups, either as a panel
 * (createPanel) or as text lines (describe). Both go through createItems, which joins three
 * untitled ChoiceGroups in order: the root group of style, transparency/propagate and name
 * controls; a dynamic group filled from RuleSetManager rules; and a creator/remove/date history
 * row. The root controls take EditMode arguments, and a HIDDEN mode usually puts the shared
 * hiddenItem placeholder (or null) in the control's slot. EventGuard state decides whether the
 * real control is still added after that placeholder. Static fields are filled once in the static
 * initializer and shared by every instance: the string table, hiddenItem, layout specs, button
 * width and two AtomicBoolean flags.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.logging.log4j.Logger;

/**
 * Abstract menu provider whose public and protected builders can be overridden to change single
 * rows, choice lists or the empty default style items.
 */
public abstract class AbstractStyleMenu implements ItemProvider {

    /**
     * Alignment codes numbered 1, 2 and 3 from left to right.
     */
    public final static int ALIGN_LEFT = 1;

    public final static int ALIGN_CENTER = 2;

    public final static int ALIGN_RIGHT = 3;

    /**
     * Layout spec passed to the localize ChoiceItem in createLocalizeItem.
     */
    protected static ComponentSpec menuGroup;

    /**
     * Button width used by the drawn-mode toggle factories and the localize button factory; set to
     * 32 in the static block.
     */
    protected static int buttonWidth;

    /**
     * Shared placeholder node put in a list wherever a control's mode is HIDDEN, or a null mode in
     * the history row, or a property kind with no control. The same instance can appear many times
     * in one tree.
     */
    public static final BooleanOption hiddenItem;

    /**
     * Spec for the outermost group returned by createRootGroup.
     */
    static ComponentSpec header;

    /**
     * Starts false and is attached with withFlag to the titled style group of every root group;
     * being static, one flag is shared by all instances.
     */
    private static AtomicBoolean visibleFlag;

    /**
     * Starts true and is attached to the dynamic rule group built by createChildren, shared by all
     * instances.
     */
    private static AtomicBoolean enabledFlag;

    /**
     * Table of 55 interned strings built in the static block; every label, layout and choice text
     * in this class is read from it by index.
     */
    private static final String[] strings;

    static {
        // decode the string table, stored as two blocks of length-prefixed segments
        String[] decoded = new String[55];
        // count is the next free slot in decoded; position starts at -1 because each pass
        // increments it before reading, which skips the length character in front of each segment.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = 23;
        int position = -1;
        int key = 57;
        boolean lastBlock = false;
        while (true) {
            position++;
            // Takes the current segment, whose length is segmentLength characters, starting just
            // after its length character.
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven fixed values by character index, so the eighth
                // character reuses the first mask.
                switch (index % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 5;
                        break;
                    case 2:
                        mask = 65;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 110;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                // Each character is XORed with the block key combined with the cyclic mask.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // Moves past the segment; if data remains, the character there is the next segment's
            // length and the next pass skips over it.
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            // Two blocks are read: after the first is used up, the variables switch to the second
            // block with its own initial length and key, and lastBlock ends the loop once that one
            // is done too.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = 11;
            position = -1;
            key = 79;
            lastBlock = true;
        }
        strings = decoded;

        // Built after the table is filled because its label reads strings[44]; uses default access
        // and a NullHandler.
        hiddenItem = new BooleanOption(
                new LocalizedMessage(strings[44]), Accessor.DEFAULT_ACCESS, new NullHandler(null), null);
        menuGroup = new ComponentSpec().layout(strings[46]);
        buttonWidth = 32;
        header = new ComponentSpec().layout(strings[24]).columns(strings[53]).rows("").setText("");
        visibleFlag = new AtomicBoolean(false);
        enabledFlag = new AtomicBoolean(true);
    }

    /**
     * Builds a fresh node tree on every call and hands it to EditorFactory to turn into Swing
     * panels.
     */
    @Override
    public JComponent createPanel(Accessor accessor) {
        MenuNode[] nodes = createItems(accessor);
        return EditorFactory.buildPanels(nodes);
    }

    /**
     * Output order is fixed: root controls, then rule-driven children, then the history row, each
     * wrapped in an untitled ChoiceGroup. Because these are overridable calls, subclass changes
     * show in both panels and descriptions.
     */
    @Override
    public MenuNode[] createItems(Accessor accessor) {
        MenuNode root = createRootGroup(accessor);
        return new MenuNode[] {
                new ChoiceGroup(null, new MenuNode[] {root}),
                new ChoiceGroup(null, createChildren(accessor)),
                new ChoiceGroup(null, new MenuNode[] {createHistoryRow(accessor)}),
        };
    }

    /**
     * Output starts with five fixed lines and a line built from a table string and the accessor's
     * name. It then has each top-level node append its lines at depth 0, joined by newlines with
     * no trailing newline. The tree is rebuilt here, separate from any panel.
     */
    @Override
    public String describe(@NotNull Accessor accessor) {
        List<String> sb = new ArrayList<>();
        addDefaultLabels(sb);
        String name = accessor.getName();
        sb.add(strings[34] + name);
        MenuNode[] nodes = createItems(accessor);
        for (MenuNode node : nodes) {
            node.appendTo(sb, 0);
        }
        return String.join("\n", sb);
    }

    /**
     * Writes five fixed table entries in a set order; describe depends on them coming before the
     * name line.
     */
    private static void addDefaultLabels(List<String> sb) {
        sb.add(strings[52]);
        sb.add(strings[39]);
        sb.add(strings[9]);
        sb.add(strings[36]);
        sb.add(strings[47]);
    }

    /**
     * Leading alignment items come first, then a titled style group holding createDefaultItems and
     * tied to visibleFlag. By default that group is empty because createEmptyItems returns an
     * empty list. The outer group uses index 0 and the static header spec.
     */
    @Override
    public ChoiceGroup createRootGroup(Accessor accessor) {
        String propertyGroup = strings[22];
        List<MenuNode> gatherItems = new ArrayList<>(25);
        LocalizedMessage groupTitle = new LocalizedMessage(propertyGroup);
        List<MenuNode> leadingItems = createLeadingItems(accessor);
        gatherItems.addAll(leadingItems);
        List<MenuNode> defaultItems = createDefaultItems(accessor);
        ChoiceGroup styleGroup = new ChoiceGroup(groupTitle, defaultItems).withFlag(visibleFlag);
        gatherItems.add(styleGroup);
        MenuNode[] toArray = gatherItems.toArray(new MenuNode[gatherItems.size()]);
        return new ChoiceGroup(null, 0, header, toArray);
    }

    /**
     * Traced: n and n6 HIDDEN make the pair (left HIDDEN, right HIDDEN); n1 HIDDEN makes the
     * sextet's color slot hidden; drawn, map, 3D and localize (n2 to n5) are ENABLED; and n7
     * ENABLED shows the name row.
     */
    public List<MenuNode> createLeadingItems(Accessor accessor) {
        return createAlignItems(accessor, EditMode.HIDDEN, EditMode.HIDDEN,
                EditMode.ENABLED, EditMode.ENABLED,
                EditMode.ENABLED, EditMode.ENABLED,
                EditMode.HIDDEN, EditMode.ENABLED);
    }

    /**
     * n1 to n5 and n7 form the Sextet for the style rows, and n and n6 form the pair (left, right)
     * for propagate and transparency. n7 also sets the name row's mode. A SelectionGroup accessor
     * gets only the style group, with no primary group or name row.
     */
    public List<MenuNode> createAlignItems(Accessor accessor, EditMode n, EditMode n1, EditMode n2, EditMode n3, EditMode n4, EditMode n5, EditMode n6, EditMode n7) {
        Sextet triple = new Sextet(n1, n2, n3, n4, n5, n7);
        EditModePair pair = new EditModePair(n, n6);
        List<MenuNode> alignItems = new ArrayList<>();
        addStyleGroup(accessor, triple, alignItems);
        List<MenuNode> items = alignItems;
        if (accessor instanceof SelectionGroup) {
            return items;
        } else {
            addPrimaryGroup(accessor, pair, alignItems);
            addNameRow(accessor, n7, alignItems);
            return alignItems;
        }
    }

    /**
     * Wraps the transparency/propagate items in a group with index 1, using a fresh footer spec
     * whose text is cleared.
     */
    private void addPrimaryGroup(Accessor accessor, EditModePair pair, List<MenuNode> alignItems) {
        List<MenuNode> primaryItems = createPrimaryItems(accessor, pair);
        ComponentSpec footerSpec = SwingStyles.createFooterSpec();
        footerSpec.setText("");
        ChoiceGroup primaryGroup = new ChoiceGroup(null, 1, footerSpec, primaryItems.toArray(new MenuNode[primaryItems.size()]));
        alignItems.add(primaryGroup);
    }

    /**
     * Same as the primary group but with a header spec, so the style rows come first in
     * alignItems.
     */
    private void addStyleGroup(Accessor accessor, Sextet triple, List<MenuNode> alignItems) {
        List<MenuNode> styleItems = createStyleItems(accessor, triple);
        ComponentSpec headerSpec = SwingStyles.createHeaderSpec();
        headerSpec.setText("");
        ChoiceGroup styleGroup = new ChoiceGroup(null, 1, headerSpec, styleItems.toArray(new MenuNode[styleItems.size()]));
        alignItems.add(styleGroup);
    }

    /**
     * A HIDDEN mode adds a null slot. If EventGuard.isSet() is also true, the text item is still
     * added after it, with its field in HIDDEN mode, so the list grows by two.
     */
    private void addNameRow(Accessor accessor, EditMode n, List<MenuNode> alignItems) {
        boolean set = EventGuard.isSet();
        if(n == EditMode.HIDDEN) {
            alignItems.add(null);
            if(!set) return;
        }
        LocalizedMessage empty = LocalizedMessage.EMPTY;
        List buttons = ButtonFactory.toList(strings[43], strings[10], strings[25], strings[20]);
        // Four toggle buttons of width 16 sit next to the name field; the text field itself takes
        // its mode from n.
        ButtonFactory buttonFactory2 = new ButtonFactory( empty,  empty, null, buttons, 16, EditMode.ENABLED, false, JToggleButton.class, null, null, FieldModel.DEFAULT_MODEL);
        FieldModel fieldModel = new FieldModel(empty, empty, n, JTextField.class, 0, true);
        String nodeText = strings[16];
        ComponentSpec defaultSpec = SwingStyles.createDefaultSpec();
        TextItem nameItem = new TextItem(new LocalizedMessage(nodeText), CoreKey.NAME, ItemAction.SHOWNAME, accessor, defaultSpec, fieldModel, buttonFactory2);
        alignItems.add(nameItem);
    }

    /**
     * Rows in order: color, drawn, drawn-in-map, drawn-in-3D, localize. Example for a
     * non-SelectionGroup from createLeadingItems with isSet false: [hiddenItem for color, drawn,
     * map, 3D, localize], five entries.
     */
    protected List<MenuNode> createStyleItems(Accessor accessor, Sextet triple) {
        boolean set = EventGuard.isSet();
        List fmList = new ArrayList();
        MenuNode f1;
        // A SelectionGroup always gets a null color slot, followed by a real color item only when
        // EventGuard.isSet() is true.
        if(accessor instanceof SelectionGroup) {
            fmList.add(null);
            if (set) {
                f1 = createDefaultPropertyItem(accessor, ItemProperty.COLOR, triple.first);
                fmList.add(f1);
            }
        }
        else {
          f1 = createDefaultPropertyItem(accessor, ItemProperty.COLOR, triple.first);
          fmList.add(f1);
      }
        f1 = createDefaultPropertyItem(accessor, ItemProperty.DRAWN, triple.second);
        fmList.add(f1);
        f1 = createDefaultPropertyItem(accessor, ItemProperty.DRAWN_IN_MAP, triple.third);
        fmList.add(f1);
        f1 = createDefaultPropertyItem(accessor, ItemProperty.DRAWN_IN_3D, triple.fourth);
        fmList.add(f1);
        // A HIDDEN localize mode adds the placeholder; the localize button is built only if
        // isSet() is true, and then it follows the placeholder.
        if(triple.fifth == EditMode.HIDDEN) {
            fmList.add(hiddenItem);
            if (!set) {
                return fmList;
            }
        }
        f1 = this.createLocalizeItem(accessor, triple.fifth);
        fmList.add(f1);
        return fmList;
    }

    /**
     * pair.right controls the transparency row and pair.left the propagate row. With both HIDDEN
     * the result is [hidden, transparency, hidden, propagate] when EventGuard is inactive and
     * [hidden, hidden] when it is active.
     */
    private List<MenuNode> createPrimaryItems(Accessor accessor, EditModePair pair) {
        boolean active = EventGuard.isActive();
        List<MenuNode> primaryItems = new ArrayList<>();
        boolean reverse = active;
        if(pair.right == EditMode.HIDDEN) {
            primaryItems.add(hiddenItem);
            if (!reverse) {
                addTransparencyItem(accessor, pair.right, primaryItems);
            }
        } else {
            addTransparencyItem(accessor, pair.right, primaryItems);
        }
        if(pair.left == EditMode.HIDDEN) {
            primaryItems.add(hiddenItem);
            if (reverse) {
                return primaryItems;
            }
        }
        addPropagateItem(accessor, pair.left, primaryItems);
        return primaryItems;
    }

    /**
     * Builds a FieldController bound to TRANSPARENCY with its own layout, column and text spec
     * rather than a shared one.
     */
    private void addTransparencyItem(Accessor accessor, EditMode n, List<MenuNode> primaryItems) {
        LocalizedMessage transparencyText = new LocalizedMessage(strings[45]);
        ComponentSpec transparencySpec = new ComponentSpec().layout(strings[32]).columns(strings[21]).rows("").setText(strings[11]);
        FieldController fieldController = new FieldController(transparencyText, ItemProperty.TRANSPARENCY, accessor, transparencySpec);
        primaryItems.add(fieldController);
    }

    /**
     * Builds a single checkbox of width 0 whose edit mode is n, bound to the PROPAGATE action.
     */
    private void addPropagateItem(Accessor accessor, EditMode n, List<MenuNode> primaryItems) {
        LocalizedMessage checkboxLabel = new LocalizedMessage(strings[4]);
        LocalizedMessage empty = LocalizedMessage.EMPTY;
        ButtonFactory buttonFactory = new ButtonFactory(checkboxLabel, empty, (String)null, 0, n, false, JCheckBox.class);
        ChoiceItem choiceItem = new ChoiceItem(new LocalizedMessage(strings[28]), PropagateAction.PROPAGATE, accessor, buttonFactory, null);
        primaryItems.add(choiceItem);
    }

    /**
     * HIDDEN and any property other than the four cases give the shared placeholder. The local
     * variable hides the static field, so the static one is reached through the class name.
     */
    private BooleanOption createTypedPropertyItem(Accessor accessor, ItemProperty cellKey, EditMode n, LocalizedMessage ef, LocalizedMessage ef1) {
        BooleanOption hiddenItem;
        if(n == EditMode.HIDDEN) {
            hiddenItem = AbstractStyleMenu.hiddenItem;
        }
        else {
        List buttons;
        ButtonFactory buttonFactory;
        String label = null;
        switch (cellKey) {
            // A color row is a BooleanOption with no spec, labelled differently for a
            // ProjectDocument; ef and ef1 are used only by the three drawn cases.
            case COLOR: {
                ItemProperty cellKey2 = ItemProperty.COLOR;
                if (accessor instanceof ProjectDocument) {
                    label = strings[30];
                }
                else {
                    label = strings[5];
                }
                hiddenItem = new BooleanOption(new LocalizedMessage(label), cellKey2, accessor, null);
                break;
            }
            // The three drawn cases differ only in their choice list and label; each becomes a
            // toggle-button ChoiceItem with buttonWidth and mode n.
            case DRAWN_IN_MAP: {
                buttons = createDrawnInMapChoices();
                buttonFactory = new ButtonFactory(ef, ef1, buttons, buttonWidth, n, false, JToggleButton.class);
                hiddenItem = new ChoiceItem(new LocalizedMessage(strings[37]), cellKey, accessor, buttonFactory, null);
                break;
            }
            case DRAWN: {
                buttons = createDrawnChoices();
                buttonFactory = new ButtonFactory(ef, ef1, buttons, buttonWidth, n, false, JToggleButton.class);
                hiddenItem = new ChoiceItem(new LocalizedMessage(strings[8]), cellKey, accessor, buttonFactory, null);
                break;
            }
            case DRAWN_IN_3D: {
                buttons = createDrawnIn3dChoices();
                buttonFactory = new ButtonFactory(ef, ef1, buttons, buttonWidth, n, false, JToggleButton.class);
                hiddenItem = new ChoiceItem(new LocalizedMessage(strings[38]), cellKey, accessor, buttonFactory, null);
                break;
            }
            default: {
                hiddenItem = AbstractStyleMenu.hiddenItem;
                break;
            }
        }
    }
        return hiddenItem;
    }

    /**
     * Passes empty messages for both extra labels, so the toggle factories get no header or footer
     * text.
     */
    protected BooleanOption createDefaultPropertyItem(Accessor accessor, ItemProperty cellKey, EditMode n) {
        return this.createTypedPropertyItem(accessor, cellKey, n, LocalizedMessage.EMPTY, LocalizedMessage.EMPTY);
    }

    /**
     * Each of the three choice lists holds three table entries in a fixed order; subclasses can
     * override them to change the toggle buttons.
     */
    protected List<String> createDrawnChoices() {
        String[] choices = new String[] {strings[6], strings[51], strings[1]};
        return ButtonFactory.toList(choices);
    }

    protected List<String> createDrawnInMapChoices() {
        String[] choices = new String[] {strings[48], strings[18], strings[3]};
        return ButtonFactory.toList(choices);
    }

    protected List<String> createDrawnIn3dChoices() {
        String[] choices = new String[] {strings[2], strings[7], strings[29]};
        return ButtonFactory.toList(choices);
    }

    /**
     * Two push buttons both call a LocalizeCallback bound to this menu; the row's label switches
     * when the accessor is a LocalizableEntity.
     */
    public BooleanOption createLocalizeItem(Accessor accessor, EditMode n) {
        LocalizeCallback localizeAction = new LocalizeCallback(this, "");
        List buttons = ButtonFactory.toList(strings[14], strings[42]);
        LocalizedMessage empty = LocalizedMessage.EMPTY;
        LocalizedMessage ef = new LocalizedMessage(strings[23]);
        ButtonFactory buttonFactory = new ButtonFactory(empty, ef, null, buttons, buttonWidth, n, false, JButton.class, null, null, localizeAction);
        String labelText = strings[27];
        if (accessor instanceof LocalizableEntity) {
            labelText = strings[19];
        }
        return new ChoiceItem(new LocalizedMessage(labelText), ItemAction.LOCALIZE, accessor, buttonFactory, menuGroup);
    }

    /**
     * The titled dynamic group is built and returned even if fillItems added nothing or returned
     * false, because its result is not checked here.
     */
    @Override
    public List<MenuNode> createChildren(Accessor accessor) {
        List<MenuNode> dynamicItems = new ArrayList<>();
        fillItems(dynamicItems, accessor);
        List<MenuNode> items = new ArrayList<>();
        MenuNode dynamicGroup = new ChoiceGroup(new LocalizedMessage(strings[33]), 0, dynamicItems.toArray(new MenuNode[]{}))
                .withFlag(enabledFlag);
        items.add(dynamicGroup);
        return items;
    }

    /**
     * Returns false and leaves the list unchanged when the rule manager is disabled. Otherwise the
     * result comes from visitRules, which passes rule nodes to the consumer; the consumer drops
     * addTypedItem's boolean result.
     */
    public boolean fillItems(List<MenuNode> dynamicItems, Accessor accessor) {
        RuleSetManager ruleSetManager = RuleSetManager.getInstance();
        if(!ruleSetManager.isEnabled()) {
            return false;
        }
        else {
        List list = dynamicItems;
        Accessor accessor2 = accessor;
        Consumer<RuleTreeNode> consumer = target -> this.addTypedItem(target, accessor2, list);
        // The debug line naming the accessor is written only when the manager's level is above 1.
        if(ruleSetManager.getLevel() > 1) {
            Logger logger = Log.Logger2;
            String name = String.valueOf(accessor.get(CoreKey.NAME));
            logger.debug(strings[40] + name);
            }
            return ruleSetManager.visitRules(consumer, accessor);
        }
    }

    /**
     * Returns false only when the rule node does not resolve to a setting. Otherwise it returns
     * true and logs the setting's name, even when visibility checks add no node.
     */
    private boolean addTypedItem(RuleTreeNode itemEvent, Accessor accessor, List<MenuNode> dynamicItems) {
        boolean reverse = EventGuard.isActive();
        ResolvedItem item = RuleSetManager.resolveOutPm(itemEvent, accessor);
        if(item != null && item.item != null) {
            Setting cellKey = item.item;
            addItems: {
                // ALL_PROPERTIES adds one BooleanOption per property that is ENABLED or passes
                // shouldShowPm. If EventGuard is inactive, control then falls through and
                // ALL_PROPERTIES is also checked as a single setting.
                if(cellKey == Setting.ALL_PROPERTIES) {
                    Property.all().forEach(property -> {
                        if (property.resolveAccess(accessor) == EditMode.ENABLED
                                || RuleSetManager.shouldShowPm(accessor.resolve(property))) {
                            LocalizedMessage label = new LocalizedMessage(property.getLabel());
                            BooleanOption item2 = new BooleanOption(label, Setting.resolve(property.name(), accessor), accessor, SwingStyles.createDefaultSpec());
                            dynamicItems.add(item2);
                        }
                    });
                    if(reverse) {
                        // Breaking the labelled block skips the remaining item steps but still
                        // reaches the debug log below.
                        break addItems;
                    }
                }
                // A missing value gives null, which fails the identity test against ENABLED, so
                // only shouldShowPm can still make the row visible.
                Object access = accessor.getOrDefault(cellKey, (Object)null);
                if(access == EditMode.ENABLED || RuleSetManager.shouldShowPm(accessor.resolveSetting(cellKey))) {
                    // A HYPERPATH setting gets a follow-link item. When EventGuard is inactive, it
                    // also gets the plain BooleanOption below, making two nodes for one setting.
                    if(cellKey.getKind() == ColumnKind.HYPERPATH) {
                        HyperlinkCallback listener = new HyperlinkCallback(this, "", accessor, cellKey);
                        BooleanOption menuItem = ColumnKind.create(cellKey.getLabel(), cellKey, ItemAction.FOLLOW_LINK, accessor, listener);
                        dynamicItems.add(menuItem);
                        if(reverse) {
                            break addItems;
                        }
                    }
                    LocalizedMessage label2 = cellKey.getLabel();
                    BooleanOption item2 = new BooleanOption(label2, cellKey, accessor, SwingStyles.createDefaultSpec());
                    dynamicItems.add(item2);
                }
            }
            Logger logger = Log.Logger2;
            String cellKeyName = cellKey.name();
            logger.debug(strings[15] + cellKeyName);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Default history modes: creator read-only, remove button enabled, creation date read-only.
     */
    @Override
    public MenuNode createHistoryRow(Accessor accessor) {
        return createHistoryRowDetailed(accessor, EditMode.READ_ONLY, EditMode.ENABLED, EditMode.READ_ONLY);
    }

    /**
     * Each slot falls back to hiddenItem when its mode is null, so the group keeps three entries
     * in the order creator, remove, date. The group uses index 2, and the creator and date rows
     * share one default spec.
     */
    public MenuNode createHistoryRowDetailed(Accessor accessor, EditMode n, EditMode n1, EditMode n2) {
        ComponentSpec description = new ComponentSpec(strings[17], strings[12], strings[41]);
        String creatorText = strings[0];
        ComponentSpec description2 = SwingStyles.createDefaultSpec();
        ComponentSpec description3 = new ComponentSpec(strings[26], strings[13], "");
        description3.setText(strings[54]);

        List buttons2 = ButtonFactory.toList(strings[49], strings[31]);
        FieldModel field1 = new FieldModel(LocalizedMessage.EMPTY,LocalizedMessage.EMPTY, n, JTextField.class);
        ButtonFactory buttonFactory = new ButtonFactory(LocalizedMessage.EMPTY, LocalizedMessage.EMPTY, buttons2, 32, n1, false, JButton.class);

        FieldModel field2 = new FieldModel(LocalizedMessage.EMPTY, LocalizedMessage.EMPTY, n2, JTextField.class);

        ChoiceGroup choiceGroup = new ChoiceGroup(LocalizedMessage.EMPTY, 2,
                description,
                n != null ? new TextItem(new LocalizedMessage(creatorText), CoreKey.CREATOR, accessor, field1, description2) : hiddenItem,
                n1 != null ? new ChoiceItem(new LocalizedMessage(strings[50]), ItemAction.REMOVE, accessor, buttonFactory, description3) : hiddenItem,
                n2 != null ? new TextItem(new LocalizedMessage(strings[35]), CoreKey.DATE_CREATED, accessor, field2, description2)
                        : hiddenItem);
        return choiceGroup;
    }

    /**
     * Asks for the style group's contents with all four modes ENABLED.
     */
    public List<MenuNode> createDefaultItems(Accessor accessor) {
        return this.createEmptyItems(accessor, EditMode.ENABLED, EditMode.ENABLED, EditMode.ENABLED, EditMode.ENABLED);
    }

    /**
     * Returns a new empty, mutable list on each call regardless of modes, so the style group in
     * createRootGroup is empty unless this is overridden.
     */
    public List<MenuNode> createEmptyItems(Accessor accessor, EditMode n, EditMode n1, EditMode n2, EditMode n3) {
        return new ArrayList<>();
    }

}
