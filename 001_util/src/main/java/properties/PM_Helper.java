package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.Font;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import rv3D.NotNull;

import tag.object.RvClippingItem;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.TextFeatures;
import util.components.properties.RvPropertyComponent;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Static support functionality for the property manager.
 *
 */
public class PM_Helper {

    private static Function<PM_FieldDescriptor,RvPropertyEditor<?>> s_pluggedEditorCreator=null;

    public static void plugEditorCreator(Function<PM_FieldDescriptor,RvPropertyEditor<?>> editorCreator){
        s_pluggedEditorCreator = editorCreator;
    }

    public final static RvConstraints.Mig MIG_PM = new RvConstraints.Mig("fillx, wrap 1, ins 0, gapy 8", "[grow,fill]","top");

    /**
     * Returns null when no property component is given, else the global selected item.
     */
    private static RvDEItem getSafeSelectedItem(RvPropertyComponent m_parentPropertyComponent) {
        if (m_parentPropertyComponent == null) {
            return null;
        }
        return RvSelectionManager.getSelectedItem();
    }

    /**
     *
     * @param <T> The interface type
     * @param interfazz The parent interface
     * @param classProvider The class to test
     * @param methodsToCheck The method to override
     * @return true : all checked methods are overridden; false : at least one still needs to be overridden
     */
    public static <T> boolean ensureSubClassOverrides(Class<T> interfazz,Class<? extends T> classProvider, String... methodsToCheck) {
        try {
            Method[] interfaceMethods= interfazz.getMethods();
            for (Method m : interfaceMethods) {
                String name = m.getName();
                Class[] params = m.getParameterTypes();
                for (String nameToCheck : methodsToCheck) {
                    if (name.equals(nameToCheck)) {
                        Method childM = classProvider.getMethod(name, params);
                        // If the method found on the class is still declared by the interface's
                        // declaring class, the class did not override it.
                        if (childM.getDeclaringClass() == m.getDeclaringClass()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (NoSuchMethodException |SecurityException ex) {
        }
        return false;
    }

    static RvPropertyEditor<?> createSimpleEditor(PM_FieldDescriptor desc) {
        TypeField type = desc.getType();

        // A plugged creator takes precedence; a null from it falls back to the built-in types
        // below.
        if ( s_pluggedEditorCreator!=null ) {
            RvPropertyEditor<?> ed = s_pluggedEditorCreator.apply(desc);
            if ( ed!=null ) return ed;
        }

        RvPropertyEditor<?> editor = null;
        switch (type) {
            case LENGTH, SURFACE, VOLUME, ANGLE, TIME, INTEGER, SCALE, PERCENTAGE, PIPE_DIAM -> {
                PM_MeasurementDescriptor descMeasure;
                if (desc instanceof PM_MeasurementDescriptor) {
                    descMeasure = (PM_MeasurementDescriptor) desc;
                } else {
                    // A plain descriptor for a measurement type is wrapped so the measurement
                    // editor always gets a PM_MeasurementDescriptor.
                    descMeasure = new PM_MeasurementDescriptor(desc.m_caption, desc.getProperty(), desc.getProvider(), desc.m_constraints);
                }
                editor = new RvMeasurementPropertyEditor(descMeasure);
            }
            case POSITION3, DISPLACEMENT3, ANGLE3, POSITION3_INVARIANT, DISPLACEMENT3_INVARIANT, ANGLE3_INVARIANT, DISPLACEMENT3_LITERAL, DISPLACEMENT2_LITERAL, TUPLE2_LITERAL, TUPLE2_INT ->
                editor = new RvPointPropertyEditor(desc);
            case DIRECTION3, DIRECTION3_INVARIANT ->
                editor = new RvVectorPropertyEditor(desc, new ToolAxes(RvCartesianSystem.AxisIndex.W), null);
            // These list types cast without checking, so their descriptor must be a
            // PM_TableFieldDescriptor.
            case VERTEX_LIST ->
                editor = new RvVertexTablePropertyEditor((PM_TableFieldDescriptor) desc);
            case PROVIDER_LIST ->
                editor = new RvAssemblyTablePropertyEditor((PM_TableFieldDescriptor) desc);
            case CAMPAIGN_LIST ->
                editor = new RvCampaignTablePropertyEditor((PM_TableFieldDescriptor) desc);
            case GENERIC_LIST ->
                editor = new RvMultipleEditor<>(desc);
            case MATRIX3, MATRIX4 ->
                editor = new RvAxesPropertyEditor(desc);
            case STRING, STRING_MULTILINE, STRING_LOG, HYPERPATH, PATH, FOLDER_PATH ->
                editor = new RvLabelAndStringPropertyEditor(desc);
            case BOOLEAN ->
                editor = new RvBooleanPropertyEditor(desc);
            case EMPTY ->
                editor = new RvEmptyPropertyEditor(desc);
            // Unknown types are logged and give null, so callers must handle a missing editor.
            default -> {
                Rvlog.logger.error("Missing Generic editor for " + desc.getProperty() + " " + type + " for " + desc.getProvider().getClass().getSimpleName());
                editor = null;
            }
        }
        return editor;
    }

    public static void populateFieldManagers(String[] theFields,
                                             RvConfigurationManager fieldKeyManager,
                                             RvConfigurationManager fieldNameManager,
                                             List<String> fieldOrderList) {

        // All three outputs are cleared first, so lines with missing fields leave no stale
        // entries.
        fieldKeyManager.removeAllConfigurationItems();
        fieldNameManager.removeAllConfigurationItems();
        fieldOrderList.clear();

        for (int i = 0; i < theFields.length; i++) {
            String field = null;
            String compSuffix = null;
            String name = null;
            boolean bIsEditable = false;

            // Each line is comma-separated "tag:value" pairs, e.g. "field:x, suffix:y,
            // header:Name, editable:true".
            String[] tmpSplit = theFields[i].replace( "\t", "" ).trim().split(",");
            for( int j=0; j<tmpSplit.length; j++ ) {
                String[] tmpSplit2 = tmpSplit[j].trim().split(":");
                if (tmpSplit2.length < 2) {
                    continue;
                }
                String tag = tmpSplit2[0].trim();
                StringBuilder val = new StringBuilder(tmpSplit2[1]);
                // Colons in the value are rejoined, so "header:a:b" yields "a:b".
                if (tmpSplit2.length > 2) {
                    for (int k = 2; k < tmpSplit2.length; k++) {
                        val.append( ":" + tmpSplit2[k] );
                    }
                }
                String res = val.toString();
                res = res.trim();
                switch (tag) {
                    case "field" -> field = res;
                    case "suffix" -> compSuffix = res;
                    case "header" -> name = res;
                    case "editable" -> bIsEditable = ("true".equalsIgnoreCase(res));
                    default -> {
                    }
                }
            }
            // A line missing field, suffix or header is skipped; editable defaults to false.
            if (field != null && compSuffix != null && name != null) {
                fieldKeyManager.setConfigurationItem(field, compSuffix, bIsEditable);
                fieldNameManager.setConfigurationItem(field, name);
                fieldOrderList.add(field);
            }
        }

    }

    public static JLabel createDefaultLabel( String sCaption ) {
        JLabel label = new JLabel( sCaption );
        Font font = label.getFont(  );
        label.setHorizontalAlignment( SwingConstants.LEFT );
        // Font is one point smaller than the label default.
        label.setFont( new Font( "Tahoma", Font.PLAIN, font.getSize()-1  ) );
        return label;
    }

    public static TextFeatures getDefaultMeasureFeatures() {
        TextFeatures ftText = new TextFeatures(null, null, null, RvMeasureSpinner.class, 4, null);
        return ftText;
    }

    public static JComponent render(IFieldDescriptor desc) {
        JComponent rd = desc.render();
        // A descriptor without renderer gets a placeholder label naming the property.
        if (rd != null) {
            return rd;
        }
        String str = "missing renderer : " + desc.getProperty();
        Rvlog.logger.debug(str);
        return new JLabel(str);
    }

    public static JComponent createPropertyPanel( Iterable<IProperty> propertyIterable, String nameSpace) {

        // This provider only streams the given properties and reports the namespace as context
        // type.
        IRvPropertyProvider dummyProvider = new IRvPropertyProvider(){

            @Override
            @NotNull
            public Stream<IProperty> getAllPropertiesStream() {
                // The iterable is read again here, so it must allow more than one iteration.
                return StreamSupport.stream( propertyIterable.spliterator(), false );
            }
            @Override
            public String contextDependentType(){ return nameSpace;}

        };
        JPanel panel = makePanel();
        for ( IProperty prop: propertyIterable ) {
            // Null properties are skipped.
            if ( prop!=null ) {
                IFieldDescriptor desc = TypeField.defaultDescriptor( prop, dummyProvider );
                panel.add( PM_Helper.render(desc) );
            }
        }
        return panel;
    }


    public static JComponent createPropertyPanel(IFieldDescriptor[] fields) {
        JPanel panel = makePanel();
        for (IFieldDescriptor desc : fields) {
            if ( desc!=null ) {
                panel.add(PM_Helper.render(desc));
            }
        }
        return panel;
    }

    private static JPanel makePanel() {
        JPanel panel = new JPanel();
        int margin = 5;
        EmptyBorder emptyBorder = new EmptyBorder(margin, margin, margin, margin);
        EtchedBorder etchedBorder = new EtchedBorder();
        CompoundBorder outer = new CompoundBorder(etchedBorder, emptyBorder);
        panel.setLayout(MIG_PM.construct());

        panel.setBorder(outer);
        panel.setOpaque(true);

        panel.setVisible(true);
        return panel;
    }

    public static class PropertyList<T> extends ArrayList<T> {

        private int m_iSelectedIndex = -1;

        public int getSelectedIndex() {
            return m_iSelectedIndex;
        }

        public void setSelectedIndex(int iSel) {
            // Negative indices become -1 (no selection); indices past the end clamp to the last
            // element, so an empty list gives -1.
            if (iSel < 0) {
                iSel = -1;
            } else if (iSel >= size()) {
                iSel = size() - 1;
            }
            m_iSelectedIndex = iSel;
        }

        public PropertyList() {
        }

        public PropertyList(List<T> list, int index) {
            super(list);
            // This constructor stores the index unclamped, unlike setSelectedIndex.
            m_iSelectedIndex = index;
        }

        @Override
        public String toString() {
            return m_iSelectedIndex + ": " + super.toString();
        }
    }

    /**
     * Data used to change the value of the list.
     */
    public static class ListAction {

        final TYPE m_type;
        final Object m_value;
        final int m_iIndex;

        /**
         * Type of action done on the list.
         */
        public static enum TYPE {
            /**
             * Selection action, the value is ignored.
             */
            SELECT_INDEX,
            /**
             * Deletion of the entry that is valued with value.
             */
            DELETE_ENTRY,
            /**
             * Addition of the entry valued with value.
             */
            ADD_ENTRY,
            /**
             * Replace full list.
             */
            FULL_LIST,
            /**
             * Insertion of entry valued with value at index iIndex.
             */
            INSERT_ENTRY
        };

        /**
         * Constructor for an action on the list
         *
         * @param type    Type of action.
         * @param value   Value to be used in the action.
         * @param iIndex  Index of the action, -1 if invalid.
         */
        public ListAction(TYPE type, Object value, int iIndex) {
            m_type = type;
            m_value = value;
            m_iIndex = iIndex;
        }

        /**
         * Same as {@link #ListAction(TYPE, Object, int)} with an index of -1.
         */
        public ListAction(TYPE type, Object value) {
            this(type, value, -1);
        }

        /**
         * Action done on the list.
         *
         * @return Action done on the list.
         */
        public TYPE type() {
            return m_type;
        }

        /**
         * Value used in the action.
         *
         * @return Value used in the action.
         */
        public Object value() {
            return m_value;
        }

        /**
         * Index used in the action.
         *
         * @return Index of the action.
         */
        public int getIndex() {
            return m_iIndex;
        }
    }

    /**
     * Centralised GUI and logic for deleting DEItem and DEItemGroup
     *
     * @param groupsToDelete
     * @param itemsToDelete
     */
    public static void deleteLockedElements(@NotNull List<RvDEItemGroup> groupsToDelete, @NotNull List<RvDEItem> itemsToDelete) {
        List<RvDEItemGroup> deletableGroups = new ArrayList<>();
        List<RvDEItem> deletableItems = new ArrayList<>();
        boolean includeLockedElements = includeLockedElements(groupsToDelete, itemsToDelete, deletableGroups, deletableItems);
        // Everything selected was locked: only a warning is shown and nothing is deleted.
        if (includeLockedElements && deletableGroups.isEmpty() && deletableItems.isEmpty()) {
            JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(),
                    groupsToDelete.size() + itemsToDelete.size() > 1
                    ? RvTranslation.getString("MySurveyAppState.ttc.deleteElementsUnauthorized")
                    : RvTranslation.getString("MySurveyAppState.ttc.deleteElementUnauthorized"),
                    RvTranslation.getString("MySurveyAppState.ttc.deleteInfoMultiSelectTitle"),
                    JOptionPane.WARNING_MESSAGE);
        } else if (includeLockedElements) {
            // Some elements are locked: the user confirms deleting just the unlocked part; any
            // answer but YES leaves everything in place.
            int result = JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(),
                    groupsToDelete.size() + itemsToDelete.size() > 1
                    ? RvTranslation.getString("MySurveyAppState.ttc.deleteElementsConfirmation")
                    : RvTranslation.getString("MySurveyAppState.ttc.deleteElementConfirmation"),
                    RvTranslation.getString("MySurveyAppState.ttc.deleteConfirm"),
                    JOptionPane.YES_NO_OPTION);
            if (result == JOptionPane.YES_OPTION) {
                deleteElements(deletableGroups, deletableItems);
            }
        } else {
            // Nothing locked, so the deletion runs without any dialog, also when both lists are
            // empty.
            deleteElements(deletableGroups, deletableItems);
        }
    }

    private static boolean includeLockedElements(@NotNull List<RvDEItemGroup> groupsToDelete,
            List<RvDEItem> itemsToDelete,
            List<RvDEItemGroup> deletableGroups,
            List<RvDEItem> deletableItems) {
        boolean includeLockedElement = false;
        for (RvDEItem rvDEItem : itemsToDelete) {
            // 4: delete operation
            if (rvDEItem.allowsOperation( (byte) 4)) {
                deletableItems.add(rvDEItem);
            }
        }
        for (RvDEItemGroup grp : groupsToDelete) {
            // A non-negative depth means the group is, or lies under, the autoload system group;
            // it is reported as locked and never added to the deletable lists.
            if (grp.systemGroupDepth( RvSystemDef.SystemGroup.AutoloadFiles)>=0 ){
                // we don't want to delete the autoload !!
                includeLockedElement= true;
                continue;
            }
            // Because && binds tighter than ||, this reads as (ImportedFiles depth 0 or 1) or
            // (RecycleBin depth 0 or 1): the system group itself or its direct child is taken
            // whole, without checking what it contains.
            if (grp.systemGroupDepth( RvSystemDef.SystemGroup.ImportedFiles)>= 0 && grp.systemGroupDepth( RvSystemDef.SystemGroup.ImportedFiles)<2 || grp.systemGroupDepth( RvSystemDef.SystemGroup.RecycleBin)>= 0 && grp.systemGroupDepth( RvSystemDef.SystemGroup.RecycleBin)<2 ) {
                deletableGroups.add(grp);
                continue;
            }
            if (filter(deletableGroups, deletableItems, grp)) {
                includeLockedElement = true;
            }
        }
        return includeLockedElement;
    }

    /**
     * Identifying deletable groups and Items
     * <p>
     * A group that can't be moved to trash is reported as locked. A group with
     * children is added to the deletable groups only if none of its items or
     * sub-groups is locked; a group without children is always added.
     *
     * @param deletableGroups
     * @param deletableItems
     * @param grp
     *
     * @return true if a locked element was found
     */
    private static boolean filter(List<RvDEItemGroup> deletableGroups, List<RvDEItem> deletableItems, RvDEItemGroup grp) {
        boolean includeLockedElement = false;
        // Returns before touching the lists, so nothing under such a group becomes deletable
        // through this group.
        if (grp.canNotMoveToTrash()) {
            return true;
        }
        if (grp.hasChildren()) {
            includeLockedElement = toDeletableList(deletableGroups, deletableItems, grp, includeLockedElement);
            // The group itself is only added after all its items and sub-groups were accepted;
            // with any locked descendant only the unlocked descendants stay deletable.
            if (!includeLockedElement && !deletableGroups.contains(grp)) {
                deletableGroups.add(grp);
            }
        } else if (!deletableGroups.contains(grp)) {
            deletableGroups.add(grp);
        }
        return includeLockedElement;
    }

    private static boolean toDeletableList(List<RvDEItemGroup> deletableGroups, List<RvDEItem> deletableItems, RvDEItemGroup grp, boolean includeLockedElement) {
        for (RvDEItem item : grp.safeItemList()) {
            // An item already in the list is not added again, so an item reached twice through
            // nested groups is listed once.
            if (!item.allowsOperation( (byte) 4)) {
                includeLockedElement = true;
            } else if (!deletableItems.contains(item)) {
                deletableItems.add(item);
            }
        }
        for (int i = 0; i < grp.nbChildren(); i++) {
            RvDEItemGroup child = grp.getChild(i);
            if (filter(deletableGroups, deletableItems, child)) {
                includeLockedElement = true;
            }
        }
        return includeLockedElement;
    }

    private static void deleteElements(List<RvDEItemGroup> deletableGroups, List<RvDEItem> deletableItems) {
        List<RvDEItemGroup> orphanGroupsTobeDeleted = new ArrayList<>();
        List<RvDEItem> orphanItemsTobeDeleted = new ArrayList<>();
        // Groups and items are merged into one list so createOrphanLists can drop any element
        // whose ancestor is also selected.
        List<RvDEElement> filtedElements = Stream.concat(deletableGroups.stream().map(RvDEElement.class::cast), deletableItems.stream()).toList();
        createOrphanLists(orphanItemsTobeDeleted, orphanGroupsTobeDeleted, filtedElements);
        deleteOrphanElements(orphanItemsTobeDeleted, orphanGroupsTobeDeleted);
    }

    /**
     * This public method is intended to be used to identify orphan and leaf elements from the original
     * groups and items lists for performing element operations in an optimized way.
     *
     * @param outOrphanItems  output list of orphan items to be used in operations
     * @param outOrphanGroups output list of orphan groups to be used in operations
     * @param inElements      original list of selected elements to be used as the filter base
     */
    public static void createOrphanLists(List<RvDEItem> outOrphanItems,
            List<RvDEItemGroup> outOrphanGroups,
            List<RvDEElement> inElements) {

        // Filter input elements removing all children and grand-children of other selected elements
        List<RvDEElement> filteredElements = inElements.stream()
                .filter(el -> el == null ? false : contains(el.getParent(), inElements))
                .toList();

        // Add all groups to be deleted
        outOrphanGroups.addAll(filteredElements.stream().filter(RvDEItemGroup.class::isInstance)
                .map(RvDEItemGroup.class::cast)
                .collect(Collectors.toCollection(ArrayList::new)));

        // Add all items to be deleted
        outOrphanItems.addAll(filteredElements.stream().filter(RvDEItem.class::isInstance)
                .map(RvDEItem.class::cast)
                .collect(Collectors.toCollection(ArrayList::new)));
    }

    /**
     * @return false if the node or one of its ancestors is in the list, true otherwise
     */
    private static boolean contains(RvDENode el, List<RvDEElement> inElements) {
        // A null node means the walk passed the root without meeting a selected ancestor, so the
        // element counts as an orphan.
        if (el == null) {
            return true;
        } else if (inElements.contains(el)) {
            return false;
        } else if (el.getParent() != null) {
            return contains(el.getParent(), inElements);
        } else {
            // Reached when no ancestor is in the list, so the node is an orphan and kept; this
            // method returns true for "not contained".
            return true;
        }
    }

    public static boolean deleteOrphanElements( @NotNull List<RvDEItem> orphanItemsTobeDeleted , @NotNull List<RvDEItemGroup> orphanGroupsTobeDeleted ) {

        // Returns false only when both lists are empty; otherwise true, whatever was removed.
        if ( orphanItemsTobeDeleted.size() + orphanGroupsTobeDeleted.size() == 0 ) return false;

        List<RvDEItem> toDeleteItems = new ArrayList<>();
        List<RvDEItemGroup> toDeleteGroups = new ArrayList<>();

        List<RvDEItem> toTrashItems = new ArrayList<>();
        List<RvDEItemGroup> toTrashGroups = new ArrayList<>();

        RvAppState appState = RvAppState.getCurrent();

        getDeleteItemsFromOrphanItems( orphanItemsTobeDeleted, toDeleteItems, toTrashItems );

        RvDEItemGroup recycleBin = getDeletElementsFromOrphanGroups( orphanGroupsTobeDeleted, toDeleteGroups, toTrashItems, toTrashGroups );

        // The recycle bin itself is never moved to trash: it is either deleted whole or emptied.
        if ( recycleBin != null ) {
            if ( toTrashItems.isEmpty() && toTrashGroups.isEmpty() ) {
                // With nothing new to trash, the recycle bin group is deleted itself.
                toDeleteGroups.add( recycleBin ); // Nothing goes to the trash, delete the Recycle Bin itself.
            } else {
                // Otherwise only its content is deleted, so the bin remains to receive the newly
                // trashed elements.
                recycleBin.forAllChildren(toDeleteGroups::add);
                toDeleteItems.addAll(recycleBin.safeItemList());
            }
        }

        // Permanent deletion runs before moving to trash, so the bin is emptied before it gets new
        // content.
        if ( !toDeleteItems.isEmpty() || !toDeleteGroups.isEmpty() ) {
            appState.deleteElements( toDeleteItems, toDeleteGroups );
        }

        for ( RvDEItem rvDEItem : toTrashItems ) {
            appState.moveItemToTrash( rvDEItem );
        }
        appState.moveGroupsToTrash( toTrashGroups );
        // The selection is cleared since the selected element may just have been deleted or moved.
        RvSelectionManager.getCurrent().selectElement( null );

        // Runs after the moves, on the original group list, including DAC and tag groups whose
        // content was trashed above.
        deleteDacTagElements(orphanGroupsTobeDeleted);

        return true;
    }

    /**
     * Sorts the groups to delete: the recycle bin is returned, the content of
     * default, DAC and tag groups is moved to trash, transient, recycled and
     * system groups are deleted permanently, other groups are moved to trash.
     *
     * @param groupsTobeDeleted group List of elements to delete
     * @param deletableGroups existing list of permanently deletable group
     * @param movableItems existing list of items to move to trash
     * @param movableGroups existing list of groups to move to trash
     *
     * @return the recycle bin if it is among the groups, null otherwise
     */
    private static RvDEItemGroup getDeletElementsFromOrphanGroups(List<RvDEItemGroup> groupsTobeDeleted,
            List<RvDEItemGroup> deletableGroups,
                                                                  List<RvDEItem> movableItems,
            List<RvDEItemGroup> movableGroups) {
        RvDEItemGroup recycleBin = null;
        for (RvDEItemGroup grp : groupsTobeDeleted) {
            if (grp.getSystemGroupId() == RvSystemDef.SystemGroup.RecycleBin.id()) {
                recycleBin = grp;
            } else if (grp.isDefaultGroup() || grp.getSystemGroupId() == RvSystemDef.SystemGroup.DacElements.id() || grp.getSystemGroupId() == RvSystemDef.SystemGroup.TagElements.id()) {
                // The group is kept and only its child groups and items go to trash.
                grp.forAllChildren(child -> {
                    if (!movableGroups.contains(child)) {
                        movableGroups.add(child);
                    }
                });
                movableItems.addAll(grp.safeItemList());
            } else if (RvDE.isTransient(grp) || grp.isInRecycleBin() || grp.isSystemGroup()) {
                if (!deletableGroups.contains(grp)) {
                    deletableGroups.add(grp);
                }
            } else if (!movableGroups.contains(grp)) {
                movableGroups.add(grp);
            }
        }
        return recycleBin;
    }

    /**
     * Runs the group deletion for DAC and tag element groups.
     *
     * @param groupsTobeDeleted group List of elements to delete
     */
    private static void deleteDacTagElements(List<RvDEItemGroup> groupsTobeDeleted) {
        for (RvDEItemGroup grp : groupsTobeDeleted) {
            if (grp.getSystemGroupId() == RvSystemDef.SystemGroup.DacElements.id() || grp.getSystemGroupId() == RvSystemDef.SystemGroup.TagElements.id()) {
                RvAppState.getCurrent().callItemGroupDeletion(grp, false, true);
            }
        }
    }

    /**
     * Splits the items into items deleted permanently and items moved to trash.
     *
     * @param orphanItemsTobeDeleted
     * @param deletableItems
     * @param moveableItem
     */
    private static void getDeleteItemsFromOrphanItems(List<RvDEItem> orphanItemsTobeDeleted,
            List<RvDEItem> deletableItems,
                                                      List<RvDEItem> moveableItem) {
        for (RvDEItem item : orphanItemsTobeDeleted) {
            // && binds tighter than ||: an item is deleted permanently if it is in the recycle
            // bin, transient, a clipping item, or has a selected vertex that may be deleted.
            if (item.isInRecycleBin() || RvDE.isTransient(item) || item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion() && item.canDeleteVertex() || item instanceof RvClippingItem) {
                if (!deletableItems.contains(item)) {
                    deletableItems.add(item);
                }
            } else if (!moveableItem.contains(item)) {
                moveableItem.add(item);
            }
        }
    }

}
