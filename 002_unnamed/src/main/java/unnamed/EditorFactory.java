/*
 * Builds Swing property editors and bordered settings panels, and carries out removal of selected
 * project documents and items. createComponent turns a field descriptor into an editor: it asks an
 * optional custom factory first, then chooses by the field's ColumnKind through a lazily built
 * case table. Removal runs in stages. removeItems uses collectItems, collectItem and
 * collectChildren to pick what may go, and may ask the user to confirm. deleteItems then uses
 * classifyItems to drop entries whose ancestor is also chosen, and removeSelected sorts the rest
 * into ApplicationState calls. Message texts, the label font name and the spec arguments come from
 * a string table filled once in the static initializer.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import properties.PM_FieldDescriptor;
import properties.PM_MeasurementDescriptor;
import properties.PM_TableFieldDescriptor;
import properties.RvAssemblyTablePropertyEditor;
import properties.RvAxesPropertyEditor;
import properties.RvBooleanPropertyEditor;
import properties.RvCampaignTablePropertyEditor;
import properties.RvEmptyPropertyEditor;
import properties.RvLabelAndStringPropertyEditor;
import properties.RvMeasurementPropertyEditor;
import properties.RvMultipleEditor;
import properties.RvPointPropertyEditor;
import properties.RvPropertyEditor;
import properties.RvVectorPropertyEditor;
import properties.RvVertexTablePropertyEditor;
import properties.ToolAxes;
import util.geom.RvCartesianSystem;

/**
 * All members are static. Shared state is the custom factory, the layout spec, the string table
 * and the cached case table.
 */
public class EditorFactory {

    /**
     * Optional hook consulted before the built-in mapping. When it is null (as the static
     * initializer sets it), the mapping alone decides, and a factory that returns null for a
     * descriptor also falls back to the mapping.
     */
    private static Function<PM_FieldDescriptor, RvPropertyEditor<?>> customFactory;

    /** Puts the items of the elements into items and the documents into groups. */
    public static void splitByType(List<ProjectItem> items, List<ProjectDocument> groups, List<ConfigEvent> elements) {
        for (ConfigEvent element : elements) {
            // The document test comes first, so an element that is both kinds goes only to groups.
            // Elements of neither kind are dropped, and neither output list is cleared first.
            if (element instanceof ProjectDocument) {
                groups.add((ProjectDocument) element);
            } else if (element instanceof ProjectItem) {
                items.add((ProjectItem) element);
            }
        }
    }

    /**
     * Replaces any earlier factory, and passing null turns the hook off. The field is neither
     * volatile nor synchronized, so other threads see the change reliably only after some other
     * synchronization.
     */
    public static void setCustomFactory(Function<PM_FieldDescriptor, RvPropertyEditor<?>> factory) {
        customFactory = factory;
    }

    /**
     * The panel is only tested for null, and any non-null panel yields the session's current
     * selection.
     */
    private static ProjectItem selectedItemFor(ChangeAwarePanel panel) {
        return panel != null ? SessionContext.getSelectedItem() : null;
    }

    /**
     * Returns false as soon as a public method of baseClass named in methodNames resolves on
     * subClass to a method declared in a different class. The subclass lookup passes the name
     * through MemberLookup.mapMethodName and uses that overload's own parameter types. A failed
     * lookup also gives false. Names that match no public method, or an empty name list, leave the
     * result true.
     */
    public static <T> boolean isUnoverridden(Class<T> baseClass, Class<? extends T> subClass, String... methodNames) {
        try {
            for (Method baseMethod : baseClass.getMethods()) {
                String baseMethodName = baseMethod.getName();
                Class<?>[] params = baseMethod.getParameterTypes();
                for (String name : methodNames) {
                    if (baseMethodName.equals(name)) {
                        Method subMethod = subClass.getMethod(MemberLookup.mapMethodName(baseMethodName, subClass, params), params);
                        if (subMethod.getDeclaringClass() != baseMethod.getDeclaringClass()) {
                            return false;
                        }
                    }
                }
            }
        } catch (NoSuchMethodException | SecurityException e) {
            return false;
        }
        return true;
    }

    static RvPropertyEditor<?> createComponent(PM_FieldDescriptor holder) {
        // The descriptor's type is matched to ColumnKind by constant name, and valueOf throws
        // IllegalArgumentException when no constant has that name.
        ColumnKind type = ColumnKind.valueOf(holder.getType().name());
        if (customFactory != null) {
            RvPropertyEditor<?> component = customFactory.apply(holder);
            if (component != null) return component;
        }

        // Case numbers come from getTypeOrdinalMap. For example, LENGTH maps to 1 and gets a
        // measurement editor, and DIRECTION3 maps to 16 and gets a vector editor. Kinds whose
        // number has no case here fall through to the error log and a null result; examples are
        // ENUMERATION (12), COLOR (35), and any slot left at 0.
        switch (getTypeOrdinalMap()[type.ordinal()]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
                // A descriptor that is already a PM_MeasurementDescriptor is used as it is; any
                // other is rebuilt from its caption, property, provider and constraints.
                return new RvMeasurementPropertyEditor(holder instanceof PM_MeasurementDescriptor fc ? fc : new PM_MeasurementDescriptor(holder.getCaption(), holder.getProperty(), holder.getProvider(), holder.getConstraints()));
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
                return new RvPointPropertyEditor(holder) {};
            case 16:
            case 20:
                // Both direction kinds get a vector editor bound to a ToolAxes on the W axis.
                return new RvVectorPropertyEditor(holder, new ToolAxes(RvCartesianSystem.AxisIndex.W), null);
            case 28:
                // The cast throws ClassCastException unless the descriptor is a
                // PM_TableFieldDescriptor, and the same holds for the next two table kinds.
                return new RvVertexTablePropertyEditor((PM_TableFieldDescriptor) holder) {};
            case 29:
                return new RvAssemblyTablePropertyEditor((PM_TableFieldDescriptor) holder) {};
            case 30:
                return new RvCampaignTablePropertyEditor((PM_TableFieldDescriptor) holder) {};
            case 31:
                return new RvMultipleEditor<>(holder) {};
            case 33:
            case 34:
                return new RvAxesPropertyEditor(holder) {};
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
                return new RvLabelAndStringPropertyEditor(holder);
            case 42:
                return new RvBooleanPropertyEditor(holder) {};
            case 45:
                return new RvEmptyPropertyEditor(holder);
        }
        // Callers must expect null here. The logged message names the property, the kind and the
        // provider's class.
        Log.Logger2.error(strings[7] + holder.getProperty() + " " + type + strings[5] + holder.getProvider().getClass().getSimpleName());
        return null;
    }

    /**
     * Both maps and the key list are reset first, so afterwards they hold only what this call
     * parsed.
     */
    public static void parseLines(String[] aString, PropertyMap elementMap, PropertyMap elementAttributes, List<String> keys) {
        elementMap.reset();
        elementAttributes.reset();
        keys.clear();
        for (int i = 0; i < aString.length; i++) {
            String key = null;
            String element = null;
            String attribute = null;
            boolean isTag = false;
            // Tabs are removed anywhere in the line, not only at its ends, before trimming.
            String aID = aString[i].replace("\t", "").trim();
            for (String el : aID.split("")) {
                el = el.trim();
                String[] parts = el.split("");
                // Fields with no value part are ignored. When the split yields more than two
                // parts, every part from index 1 onwards is joined back into one value.
                if (parts.length >= 2) {
                    String name = parts[0].trim();
                    StringBuilder builder = new StringBuilder(parts[1]);
                    if (parts.length > 2) {
                        for (int j = 2; j < parts.length; j++) {
                            builder.append("" + parts[j]);
                        }
                    }
                    String res = builder.toString().trim();
                    // The field name is compared with table entries to choose whether it sets the
                    // key, element, attribute or tag flag. Unknown names are ignored, and a later
                    // field of the same name within one line overwrites the earlier one.
                    if (name.equals(strings[10])) {
                        key = res;
                    } else if (name.equals(strings[8])) {
                        element = res;
                    } else if (name.equals(strings[11])) {
                        attribute = res;
                    } else if (name.equals(strings[16])) {
                        // The flag is true only when the value equals a table entry ignoring case;
                        // any other value sets it back to false.
                        isTag = strings[2].equalsIgnoreCase(res);
                    }
                }
            }
            // A line adds an entry only when key, element and attribute were all found, and a
            // missing tag field leaves isTag false. Keys are appended in line order, so a key
            // repeated on a later line appears in keys twice.
            if (key != null && element != null && attribute != null) {
                elementMap.putEntry(key, element, isTag);
                elementAttributes.putValue(key, attribute);
                keys.add(key);
            }
        }
    }

    public static JLabel createLabel(String label) {
        JLabel theLabel = new JLabel(label);
        Font f = theLabel.getFont();
        theLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The font family comes from the string table, the style is plain, and the size is one
        // less than the label's default, so 12 becomes 11.
        theLabel.setFont(new Font(strings[4], Font.PLAIN, f.getSize() - 1));
        return theLabel;
    }

    public static FieldModel createSpec() {
        return new FieldModel(null, null, null, NumberSpinner.class, 4, null);
    }

    public static JComponent buildComponent(MenuNode definition) {
        // When the node yields no component, a label naming its key is logged at debug level and
        // shown instead, so this method does not return null.
        JComponent actionItem = definition.createComponent();
        if (actionItem == null) {
            String message = strings[1] + definition.getKey();
            Log.Logger2.debug(message);
            actionItem = new JLabel(message);
        }
        return actionItem;
    }

    public static JComponent buildPanel(Iterable<Setting> settings, String name) {
        // The same SettingGroup is passed to every node built from these settings.
        SettingGroup panel = new SettingGroup(settings, name);

        JPanel p = createPanel();
        for (Setting item : settings) {
            // Null entries are skipped and add nothing to the panel.
            if (item == null) continue;
            p.add(buildComponent(ColumnKind.toMenuNode(item, panel)));
        }
        return p;
    }

    public static JComponent buildPanels(MenuNode[] items) {
        JPanel p = createPanel();
        for (MenuNode c : items) {
            if (c == null) continue;
            p.add(buildComponent(c));
        }
        return p;
    }

    /**
     * Each panel gets an etched outline outside a 5-pixel margin on every side, and a layout from
     * the shared spec. spec is assigned in the static initializer, which completes before any
     * static method runs.
     */
    private static JPanel createPanel() {
        JPanel p = new JPanel();
        final int pad = 5;
        EmptyBorder marginBorder = new EmptyBorder(pad, pad, pad, pad);
        Border lineBorder = new EtchedBorder();
        Border border = new CompoundBorder(lineBorder, marginBorder);
        p.setLayout(EditorFactory.spec.createLayout());
        p.setBorder(border);
        p.setOpaque(true);
        p.setVisible(true);
        return p;
    }

    /**
     * Built once in the static initializer from three string-table entries, after strings is
     * assigned.
     */
    public static final ComponentSpec spec;

    /**
     * Fills i with items carrying flag 4 and s with documents that may go, and returns true when
     * something in the selection was held back. Items without the flag are not collected here and
     * do not change the result. A document with a non-negative distance to AutoloadFiles is held
     * back. One at distance 0 or 1 from ImportedFiles or RecycleBin is collected whole without
     * looking inside. Any other document goes through collectItem.
     */
    private static boolean collectItems(@NotNull List<ProjectDocument> docs, List<ProjectItem> items, List<ProjectDocument> s, List<ProjectItem> i) {
        boolean recycled = false;
        for (ProjectItem item : items) {
            if (item.hasFlag((byte) 4)) {
                i.add(item);
            }
        }
        for (ProjectDocument doc : docs) {
            if (doc.distanceTo(ElementType.AutoloadFiles) >= 0) {
                recycled = true;
            } else if (doc.distanceTo(ElementType.ImportedFiles) >= 0 && doc.distanceTo(ElementType.ImportedFiles) < 2 ||
                    doc.distanceTo(ElementType.RecycleBin) >= 0 && doc.distanceTo(ElementType.RecycleBin) < 2) {
                s.add(doc);
            } else if (collectItem(s, i, doc)) {
                recycled = true;
            }
        }
        return recycled;
    }

    private static boolean collectItem(List<ProjectDocument> s, List<ProjectItem> i, ProjectDocument doc) {
        boolean recycled = false;
        // A protected document is held back together with everything under it, and nothing below
        // it is visited.
        if (doc.isProtected()) return true;
        if (doc.isFolder()) {
            // A folder is added only when nothing below it was held back. A folder with a
            // held-back descendant therefore stays, while its collectable parts are still
            // gathered.
            recycled = collectChildren(s, i, doc, false);
            if (!recycled && !s.contains(doc)) {
                s.add(doc);
            }
        } else if (!s.contains(doc)) {
            // A non-folder document is collected whole without examining its items. The contains
            // checks keep s free of repeats added here.
            s.add(doc);
        }
        return recycled;
    }

    private static boolean collectChildren(List<ProjectDocument> s, List<ProjectItem> i, ProjectDocument doc, boolean recycled) {
        for (ProjectItem c : doc.getItems()) {
            // Items carrying flag 4 that are not yet in i are collected; any item not newly added
            // here marks the folder as held back.
            if (c.hasFlag((byte) 4) && !i.contains(c)) {
                i.add(c);
            } else {
                recycled = true;
            }
        }

        // Child documents go through collectItem, so the protection and folder rules apply at
        // every depth. Every child is visited even after one returns true, and the results are
        // OR-ed.
        for (int j = 0; j < doc.getChildCount(); j++) {
            if (collectItem(s, i, doc.getChild(j))) {
                recycled = true;
            }
        }
        return recycled;
    }

    /**
     * With nothing held back, the collected entries are deleted at once. With something held back
     * but something collected, the user is asked, and only the collected part is deleted on Yes.
     * With something held back and nothing collected, only a warning is shown. The message is
     * chosen from the total count of selected documents plus items: one document and one item give
     * 2, which is more than 1 and picks the first text.
     */
    public static void removeItems(@NotNull List<ProjectDocument> docs, @NotNull List<ProjectItem> items) {
        List<ProjectDocument> removedDocs = new ArrayList<>();
        List<ProjectItem> removedItems = new ArrayList<>();
        boolean recycled = collectItems(docs, items, removedDocs, removedItems);

        if (!recycled || (!removedDocs.isEmpty() || !removedItems.isEmpty())) {
            if (recycled) {
                JFrame mp = ApplicationState.getInstance().getFrame();
                String msg = docs.size() + items.size() > 1 ? LocalizedMessage.format(strings[9]) : LocalizedMessage.format(strings[6]);
                int result = JOptionPane.showConfirmDialog(mp, msg, LocalizedMessage.format(strings[14]), JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.YES_OPTION) deleteItems(removedDocs, removedItems);
            } else {
                // Empty input also reaches this path, and removeSelected then returns false
                // without changes.
                deleteItems(removedDocs, removedItems);
            }
        } else {
            JFrame mp = ApplicationState.getInstance().getFrame();
            String msg = docs.size() + items.size() > 1 ? LocalizedMessage.format(strings[15]) : LocalizedMessage.format(strings[17]);
            JOptionPane.showMessageDialog(mp, msg, LocalizedMessage.format(strings[0]), JOptionPane.WARNING_MESSAGE);
        }
    }

    private static void deleteItems(List<ProjectDocument> removedDocs, List<ProjectItem> removedItems) {
        // possibleDocs holds ProjectItem entries and possibleItems holds ProjectDocument entries,
        // in the parameter order that classifyItems and removeSelected expect.
        List<ProjectItem> possibleDocs = new ArrayList<>();
        List<ProjectDocument> possibleItems = new ArrayList<>();
        // Documents and items are merged into one list so that ancestry is checked across both
        // kinds at once.
        classifyItems(possibleDocs, possibleItems, Stream.concat(removedDocs.stream().map(ConfigEvent.class::cast), removedItems.stream()).toList());
        removeSelected(possibleDocs, possibleItems);
    }

    public static void classifyItems(List<ProjectItem> listDocs, List<ProjectDocument> listItems, List<ConfigEvent> items) {
        // An entry is kept only when it is non-null and none of its ancestors is in the same list,
        // so when a folder and something inside it are both given, only the folder remains. Kept
        // entries are appended to the two outputs by type: listDocs receives ProjectItem entries
        // and listItems receives ProjectDocument entries.
        List<ConfigEvent> streamItems = items.stream().filter(item -> item != null && isReachable(item.getParent(), items)).toList();
        listItems.addAll(streamItems.stream().filter(ProjectDocument.class::isInstance).map(ProjectDocument.class::cast).collect(Collectors.toCollection(ArrayList::new)));
        listDocs.addAll(streamItems.stream().filter(ProjectItem.class::isInstance).map(ProjectItem.class::cast).collect(Collectors.toCollection(ArrayList::new)));
    }

    /**
     * Walks up through getParent and is true when the walk reaches null without meeting a list
     * member. A parent that is not a ConfigEvent is checked itself and then ends the walk.
     * Example: an item in folder F under root R, with F also listed, starts the walk at F, which
     * is in the list, so the result is false.
     */
    private static boolean isReachable(Object node, List<ConfigEvent> list) {
        return node == null ||
                (!list.contains(node) && isReachable(node instanceof ConfigEvent c ? c.getParent() : null, list));
    }

    /**
     * Returns false without any change when both lists are empty, and true otherwise. Entries end
     * up in three kinds of ApplicationState call: deleteAll with an item list and a document list,
     * removeItem for each item, and removeDocuments.
     */
    public static boolean removeSelected(@NotNull List<ProjectItem> listProviders, @NotNull List<ProjectDocument> listDocuments) {
        if (listProviders.size() + listDocuments.size() == 0) return false;

        List<ProjectItem> selectedDocuments = new ArrayList<>();
        List<ProjectDocument> rootedProviders = new ArrayList<>();
        List<ProjectItem> processedProviders = new ArrayList<>();
        List<ProjectDocument> orphanedDocuments = new ArrayList<>();
        ApplicationState settings = ApplicationState.getInstance();
        // Read-only items, locked items, owned references that are referenced and resolved, and
        // ClippingItem instances go to selectedDocuments. All other items go to
        // processedProviders.
        partitionItems(listProviders, selectedDocuments, processedProviders);
        ProjectDocument apt = splitDocuments(listDocuments, rootedProviders, processedProviders, orphanedDocuments);
        // When any items or documents are to be removed individually, the bin's descendants and
        // items are added to the deleteAll lists; otherwise the bin itself is.
        if (apt != null) {
            if (!processedProviders.isEmpty() || !orphanedDocuments.isEmpty()) {
                apt.forEachDescendant(rootedProviders::add);
                selectedDocuments.addAll(apt.getItems());
            } else {
                rootedProviders.add(apt);
            }
        }
        if (!selectedDocuments.isEmpty() || !rootedProviders.isEmpty()) {
            settings.deleteAll(selectedDocuments, rootedProviders);
        }

        for (ProjectItem item : processedProviders) {
            settings.removeItem(item);
        }

        settings.removeDocuments(orphanedDocuments);

        // The selection is cleared after the changes, so nothing removed stays selected. Element
        // documents from the original list are then removed themselves.
        SessionContext.getInstance().setSelection((ConfigEvent) null);
        refreshElementDocuments(listDocuments);
        return true;
    }

    /**
     * Only the last recycle-bin document in the list is returned, and it is added to no list.
     * Built-in, DacElements and TagElements documents contribute their descendants to
     * processedProviders, which is the caller's orphanedDocuments, and their items to
     * listProviders, which are appended without a duplicate check. Locked, read-only or shared
     * documents go to selectedDocuments. All others go to processedProviders.
     */
    private static ProjectDocument splitDocuments(List<ProjectDocument> listDocuments, List<ProjectDocument> selectedDocuments, List<ProjectItem> listProviders, List<ProjectDocument> processedProviders) {
        ProjectDocument apt = null;

        for (final ProjectDocument exp : listDocuments) {
            if (exp.getTypeId() == ElementType.RecycleBin.getId()) {
                apt = exp;
            } else if (exp.isBuiltIn() ||
                    exp.getTypeId() == ElementType.DacElements.getId() ||
                    exp.getTypeId() == ElementType.TagElements.getId()) {
                exp.forEachDescendant(doc -> {
                    if (!processedProviders.contains(doc)) {
                        processedProviders.add(doc);
                    }
                });
                listProviders.addAll(exp.getItems());
            } else if (DocumentCatalog.isLockedDocument(exp) ||
                    exp.isReadOnly() || exp.isShared()) {
                if (!selectedDocuments.contains(exp)) {
                    selectedDocuments.add(exp);
                }
            } else {
                if (!processedProviders.contains(exp)) {
                    processedProviders.add(exp);
                }
            }
        }
        return apt;
    }

    /**
     * Runs after the other removals and removes each DacElements or TagElements document itself,
     * one removeDocuments call each. splitDocuments only scheduled their descendants and items.
     */
    private static void refreshElementDocuments(List<ProjectDocument> listDocuments) {
        for (final ProjectDocument exp : listDocuments) {
            if (exp.getTypeId() == ElementType.DacElements.getId() ||
                    exp.getTypeId() == ElementType.TagElements.getId()) {
                ApplicationState.getInstance().removeDocuments(List.of(exp));
            }
        }
    }

    /**
     * Tests run in order: read-only first, then locked items, items with an owner id other than -1
     * that are referenced and resolved, and ClippingItem instances. Each item goes to only one
     * output list, and the contains checks prevent repeats.
     */
    private static void partitionItems(List<ProjectItem> listProviders, List<ProjectItem> listDocuments, List<ProjectItem> listItems) {
        for (final ProjectItem item : listProviders) {
            if (item.isReadOnly()) {
                if (!listDocuments.contains(item)) {
                    listDocuments.add(item);
                }
            } else if (DocumentCatalog.isLockedItem(item) ||
                    (item.getOwnerId() != -1 && item.isReferenced() && item.isResolved()) ||
                    item instanceof ClippingItem) {
                if (!listDocuments.contains(item)) {
                    listDocuments.add(item);
                }
            } else {
                if (!listItems.contains(item)) {
                    listItems.add(item);
                }
            }
        }
    }

    /**
     * Builds, once, a table indexed by ColumnKind ordinal that gives the fixed case number
     * createComponent switches on, so that switch does not depend on constant order. Each
     * assignment has its own try, so a missing constant leaves only its slot at 0, which
     * createComponent treats as unsupported. Threads racing here may each build a table, but the
     * tables are equal, so either copy works.
     */
    static int[] getTypeOrdinalMap() {
        int[] cached = EditorFactory.typeOrdinals;
        if (cached != null) {
            return cached;
        }
        final int[] kinds = new int[ColumnKind.values().length];
        try {
            kinds[ColumnKind.LENGTH.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.SURFACE.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.VOLUME.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.ANGLE.ordinal()] = 4;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.TIME.ordinal()] = 5;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.INTEGER.ordinal()] = 6;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.SCALE.ordinal()] = 7;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.PERCENTAGE.ordinal()] = 8;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.PERCENTAGE_SIMPLE.ordinal()] = 9;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.PIPE_DIAM.ordinal()] = 10;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.LENGTH_SMALL.ordinal()] = 11;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.ENUMERATION.ordinal()] = 12;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.POSITION.ordinal()] = 13;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.POSITION3.ordinal()] = 14;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.DISPLACEMENT3.ordinal()] = 15;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.DIRECTION3.ordinal()] = 16;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.ANGLE3.ordinal()] = 17;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.POSITION3_INVARIANT.ordinal()] = 18;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.DISPLACEMENT3_INVARIANT.ordinal()] = 19;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.DIRECTION3_INVARIANT.ordinal()] = 20;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.ANGLE3_INVARIANT.ordinal()] = 21;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.DISPLACEMENT3_LITERAL.ordinal()] = 22;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.TUPLE3_LITERAL.ordinal()] = 23;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.DISPLACEMENT2_LITERAL.ordinal()] = 24;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.TUPLE2_LITERAL.ordinal()] = 25;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.TUPLE2_INT.ordinal()] = 26;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.QUATERNION.ordinal()] = 27;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.VERTEX_LIST.ordinal()] = 28;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.PROVIDER_LIST.ordinal()] = 29;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.CAMPAIGN_LIST.ordinal()] = 30;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.GENERIC_LIST.ordinal()] = 31;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.SCALAR_LIST.ordinal()] = 32;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.MATRIX3.ordinal()] = 33;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.MATRIX4.ordinal()] = 34;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.COLOR.ordinal()] = 35;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.STRING.ordinal()] = 36;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.STRING_MULTILINE.ordinal()] = 37;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.STRING_LOG.ordinal()] = 38;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.HYPERPATH.ordinal()] = 39;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.PATH.ordinal()] = 40;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.FOLDER_PATH.ordinal()] = 41;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.BOOLEAN.ordinal()] = 42;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.BUTTON.ordinal()] = 43;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.MOUSE_BUTTON.ordinal()] = 44;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.EMPTY.ordinal()] = 45;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.NONE.ordinal()] = 46;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        try {
            kinds[ColumnKind.UNKNOWN.ordinal()] = 47;
        } catch (java.lang.NoSuchFieldError noSuchFieldError) {
        }
        return EditorFactory.typeOrdinals = kinds;
    }

    /**
     * Filled once by the static initializer. createComponent, parseLines, createLabel,
     * buildComponent, removeItems and the spec construction read entries from it by fixed index.
     */
    private static final String[] strings;
    /**
     * Lazily filled cache for getTypeOrdinalMap; it is volatile so other threads see a fully built
     * array.
     */
    private static volatile int[] typeOrdinals;

    static {
        // Decodes the packed string table: two packed parts, each a sequence of length-prefixed entries.
        String[] decoded = new String[18];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '/';
        int position = -1;
        // The second part is decoded with a different key.
        int key = 60;
        boolean secondPart = false;
        // Each pass decodes one entry. Later entries are preceded by a length character that the
        // increment skips, while the first entry's length is the initial partLength.
        while (true) {
            ++position;
            char[] chars = packed.substring(position, position + partLength).toCharArray();
            int length = chars.length;
            int j = 0;
            do {
                // The mask cycles with period seven over the character index and is XOR-ed with
                // key before being applied to each character.
                int mask = switch (j % 7) {
                    case 0 -> 45;
                    case 1 -> 69;
                    case 2 -> 45;
                    case 3 -> 101;
                    case 4 -> 88;
                    case 5 -> 94;
                    default -> 73;
                };
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < length);
            // Entries are stored in decoding order, which fixes the indexes used elsewhere.
            decoded[index++] = new String(chars).intern();
            if ((position += partLength) < packedLength) {
                partLength = packed.charAt(position);
                continue;
            }
            // When the first part runs out, the state is reset for the second part, and the loop
            // ends once the second part is used up.
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = '\b';
            position = -1;
            key = 118;
            secondPart = true;
        }
        strings = decoded;
        EditorFactory.customFactory = null;
        // spec is built only after strings is assigned, because it reads table entries.
        spec = new ComponentSpec(strings[12], strings[13], strings[3]);
    }
}
