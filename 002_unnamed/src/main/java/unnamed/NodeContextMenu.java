/*
 * Context menu and task-event listener bound to one selectable node and the filtered view that
 * shows it. getItems first asks the view's platform, through two PropertyResolver lookups, for a
 * ready-made item list. If none comes back, it builds its own entries for open, dump,
 * apply-selection, the paired entry and delete, plus feature-gated items. Task events whose task
 * properties point at this exact node instance make the view select it. Labels and keys come from
 * a 32-slot string table filled by the static initializer, so every strings[i] index must stay
 * below 32.
 */
package unnamed;

import unnamed.Exported;

import java.util.ArrayList;
import java.util.List;

@Exported
public class NodeContextMenu implements TaskEventListener, Attributed, ActionProvider, Invoker, Exportable {
    private static final String EMPTY = "";
    /**
     * View that hosts the node; it supplies the platform and frame to getItems and receives select
     * calls from task events.
     */
    private FilteredView manager;
    /**
     * Node this menu acts on. It may be null: property lookups then give null or empty text, and
     * getItems returns an empty list unless the platform supplies items.
     */
    private SelectableObject node;

    public FilteredView getManager() {
        return manager;
    }

    public SelectableObject getNode() {
        return node;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Resolution is delegated to PropertyResolver.resolve with the node as target; a null node
     * short-circuits to null.
     */
    @Exported
    public Object lookupProperty(String prop) {
        if (this.node == null) return null;
        return PropertyResolver.resolve(prop, node);
    }

    /**
     * A null result becomes a fresh empty String; any other value becomes its toString().
     */
    public Object lookupPropertyText(String prop) {
        Object obj = lookupProperty(prop);
        if (obj == null) return new String("");
        return obj.toString();
    }

    /**
     * Returns null when either the node or its property map is missing, so callers can't tell an
     * absent key from an absent map.
     */
    public Object getAttribute(String key) {
        if (node == null) return null;
        if (node.getProperties() == null) return null;
        return node.getProperties().get(key);
    }

    /**
     * Same guards as getAttribute, but falls back to an empty string and reads the value through
     * getText.
     */
    public String getAttributeText(String key) {
        if (node == null) return "";
        if (node.getProperties() == null) return "";
        return node.getProperties().getText(key);
    }

    public NodeContextMenu(FilteredView manager, SelectableObject node) {
        this.manager = manager;
        this.node = node;
    }
    private static final String[] strings;
    // Decodes the packed string table, stored in two parts with different keys.
    static {
        // Decoding runs in two parts. The first uses key 35 and a first chunk length of '-', and
        // the second uses key 102 and '"'. Both parts write into the same 32-slot table in order.
        final String[] table = new String[32];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int chunkLength = '-';
        int pos = -1;
        int key = 35;
        boolean lastPart = false;
        while (true) {
            pos++;
            final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                // Each char is XORed with key ^ mask, and the mask repeats every seven positions
                // within a chunk.
                switch (j % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 22;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 51;
                        break;
                    case 4:
                        mask = 25;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 7;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            table[count++] = new String(chars).intern();
            // pos now sits on the length char of the next chunk. When it runs past the data, the
            // loop either ends (second part done) or loads the second part's data and key.
            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '"';
            pos = -1;
            key = 102;
            lastPart = true;
        }
        strings = table;
    }

    @Override
    public List<MenuItem> getItems(PointerContext ptrCon) {
        // Read once here; it later decides the pinned caption.
        boolean hasFlags = EditorToolBar.getFlags() != null;
        // Platform hook: the platform must resolve the property named by strings[15], and that
        // value must in turn resolve strings[20] for this pointer context. If both succeed, the
        // list produced by applying the context, with this menu as provider, replaces the whole
        // built-in menu.
        PropertyResolver resolver = new PropertyResolver(strings[15], manager.getPlatform());
        if (resolver.resolve(manager.getPlatform()) != null) {
            final Object pVal = resolver.getValue();
            if (pVal != null) {
                PropertyResolver resolver2 = new PropertyResolver(strings[20], pVal);
                if (resolver2.resolve(pVal, ptrCon) != null) {
                    List<MenuItem> items = (List<MenuItem>)resolver2.apply(ptrCon.withProvider(this));
                    return items;
                }
            }
        }
        // Built-in path; without a node the list stays empty.
        final List<MenuItem> menuItems = new ArrayList<>();
        if (this.node == null) {
            return menuItems;
        }
        // Paired entry, which may be null; when present it gets its own show, open, dump and apply
        // items.
        final SelectableObject otherEntry = Settings4.findOtherEntry(this.node);
        final ApplicationState fileManager = this.node.getWorkspace();
        final Selection selection = fileManager.getSelection();
        String str = strings[9];
        String str2 = strings[1];
        new PropertyMap().put(strings[23], node);
        // SettingsManager.enableLogging is read when the action runs, not when the menu is built.
        final Runnable ptrCon2 = () -> fileManager.openFor(node, null, false, SettingsManager.enableLogging);
        final LocalizedMessage descriptor = new LocalizedMessage(str);
        final ActionItem menuEntry = new ActionItem(descriptor, str2, ptrCon2);
        menuItems.add(menuEntry);
        String title;
        String icon;
        Runnable openFunction;
        LocalizedMessage caption;
        ActionItem menuEntry2;
        // ProjectionHelper appends the node's dump entries straight into the list, after the open
        // item.
        ProjectionHelper.addDumpAction(node, false, menuItems);
        // Apply is offered only for an editable workspace with a selection. The lambda applies the
        // selection captured here.
        if (fileManager.isEditable() && selection != null) {
            title = strings[31];
            icon = strings[13];
            Runnable applyTemplate = () -> fileManager.applySelection(node, selection, null);
            caption = new LocalizedMessage(title);
            menuEntry2 = new ActionItem(caption, icon, applyTemplate);
            menuItems.add(menuEntry2);
            menuItems.add(new EmptyEntry());
        }
        if (otherEntry != null) {
            title = strings[22];
            icon = "";
            // Show goes through the session singleton, while the next item opens through the
            // workspace, like the node's own open item.
            Runnable showOther = () -> SessionContext.getInstance().open(otherEntry);
            String displayName = otherEntry.getDisplayName();
            LocalizedMessage showCaption = new LocalizedMessage(title, displayName);
            menuEntry2 = new ActionItem(showCaption, icon, showOther);
            menuItems.add(menuEntry2);
            String title2 = strings[16];
            String iconimg = strings[10];
            new PropertyMap().put(strings[29], otherEntry);
            Runnable openOther = () -> fileManager.openFor(otherEntry, null, false, SettingsManager.enableLogging);
            LocalizedMessage openCaption = new LocalizedMessage(title2, otherEntry.getDisplayName());
            final ActionItem openOtherItem = new ActionItem(openCaption, iconimg, openOther);
            menuItems.add(openOtherItem);
            ProjectionHelper.addDumpAction(otherEntry, false, menuItems);
            if (fileManager.isEditable() && selection != null) {
                title = strings[7];
                icon = strings[21];
                openFunction = () -> fileManager.applySelection(otherEntry, selection, null);
                caption = new LocalizedMessage(title, otherEntry.getDisplayName());
                menuEntry2 = new ActionItem(caption, icon, openFunction);
                menuItems.add(menuEntry2);
            }
            // Separator that closes the paired-entry group.
            menuItems.add(new EmptyEntry());
        }
        // Delete is offered only when canDelete() is true, and the item calls node.delete()
        // directly.
        if (this.node.canDelete()) {
            str = strings[14];
            str2 = strings[28];
            Runnable deleteNode = () -> node.delete();
            caption = new LocalizedMessage(str);
            menuEntry2 = new ActionItem(caption, str2, deleteNode);
            menuItems.add(menuEntry2);
            menuItems.add(new EmptyEntry());
        }
        // With the feature on, detection, load, update, option and pin items follow. With it off,
        // only the current-key item is added.
        if (Feature2.PLATINE_DETECTION.isEnabled()) {
            str = strings[12];
            str2 = null;
            // Each click builds a new selector for the node, restarts it and starts it as a
            // sequence on the current selection manager.
            Runnable showDetails = () -> {
                final SeedPointSelector displayer = new SeedPointSelector(node);
                displayer.restart();
                app.appstate.RvSelectionManager.getCurrent().startSequence(displayer, null);
            };
            caption = new LocalizedMessage(str);
            menuEntry2 = new ActionItem(caption, str2, showDetails);
            menuItems.add(menuEntry2);
            // Single-element list passed to the frame's loadItems; manager.getFrame() must be a
            // MainFrame, or the cast fails when the item is clicked.
            final List highlights = new ArrayList();
            highlights.add(this.node);
            str = strings[17];
            str2 = strings[2];
            openFunction = () -> ((MainFrame) manager.getFrame()).loadItems(highlights);
            caption = new LocalizedMessage(str);
            final ActionItem menuData = new ActionItem(caption, str2, openFunction);
            // The check mark mirrors node.getState((byte) 2) at build time.
            menuData.setChecked(this.node.getState((byte) 2));
            menuItems.add(menuData);
            if (this.node.canDelete()) {
                str = strings[3];
                str2 = strings[4];
                openFunction = () -> ((MainFrame) manager.getFrame()).updateIfOutdated(node);
                caption = new LocalizedMessage(str);
                final ActionItem menuItem = new ActionItem(caption, str2, openFunction);
                menuItem.setChecked(this.node.getState((byte) 2));
                menuItems.add(menuItem);
            }
            menuItems.add(new EmptyEntry());
            this.addOptionItems(menuItems);
            menuItems.add(new EmptyEntry());
            // Caption choice: pinned with flags present gives strings[19]; pinned without flags,
            // or not pinned, gives strings[0]. The toggle captures pinned now, so a click sets the
            // opposite of the state seen when the menu was built.
            final boolean pinned = this.node.isPinned();
            if (pinned) {
                caption = new LocalizedMessage(strings[19]);
                if (!hasFlags) {
                    caption = new LocalizedMessage(strings[0]);
                }
            }
            else {
                caption = new LocalizedMessage(strings[0]);
            }
            openFunction = () -> node.setPinned(!pinned, true);
            menuEntry2 = new ActionItem(caption, null, openFunction);
            menuItems.add(menuEntry2);
        }
        else {
            this.addCurrentKeyItem(menuItems);
        }
        return menuItems;
    }

    /**
     * Adds one item labelled strings[8] plus the trimmed current key, with true and a null action,
     * but only when the key isn't blank.
     */
    private void addCurrentKeyItem(final List<MenuItem> menuItems) {
        if (this.node != null) {
            if (!CollectionUtil.isBlank(this.node.getCurrentKey())) {
                String keyText = this.node.getCurrentKey().trim();
                final String label = strings[8];
                final LocalizedMessage caption = new LocalizedMessage(label + keyText);
                final ActionItem checkboxItem = new ActionItem(caption, true, strings[27], null);
                menuItems.add(checkboxItem);
            }
        }
    }

    /**
     * Adds one item per entry of SelectableObject.entries, and skips empty entries only when flags
     * exist. Clicking an item stores its label text as the node's new current key.
     */
    private void addOptionItems(final List<MenuItem> menuItems) {
        final boolean hasFlags = EditorToolBar.getFlags() != null;
        final String[] array = SelectableObject.entries;
        if (array != null) {
            int i = 0;
            // Needed because the do-while would otherwise read array[0] of an empty array.
            if (i >= array.length) {
                return;
            }
            do {
                final String str = array[i];
                if (!str.equals("") || !hasFlags) {
                    final String nodeStr = str.trim();
                    final String label = strings[6];
                    final LocalizedMessage caption = new LocalizedMessage(label + nodeStr);
                    String icon = strings[18];
                    boolean checked = false;
                    // The item gets checked = true and icon strings[30] only when its label text
                    // equals the current key and the trimmed entry is non-empty.
                    if (caption.toString().equals(this.node.getCurrentKey())) {
                        Log.logger.debug(strings[24], this.node.getCurrentKey());
                        if (!nodeStr.equals("")) {
                            checked = true;
                            icon = strings[30];
                        }
                    }
                    final ActionItem checkboxItem = new ActionItem(caption, checked, icon, () -> node.setCurrentKey(caption.toString()));
                    // Calls setChecked with node.getState((byte) 2), as the other checkable items
                    // do.
                    checkboxItem.setChecked(this.node.getState((byte) 2));
                    menuItems.add(checkboxItem);
                }
                i++;
            } while (i < array.length);
        }
    }

    @Override
    public void onTaskUpdated(TaskEvent event) {
        final Task task = (Task) event.getContext().get(strings[26]);
        if (task == null) return;
        final PropertyMap props = task.getProperties();
        if (props == null) return;
        final SelectableObject node = (SelectableObject) props.getValue(strings[25]);
        if (!(node == this.node)) return;
        manager.select(this.node);
    }

    @Override
    public void onTaskRefreshed(TaskEvent event) {
        final Task task = (Task) event.getContext().get(strings[26]);
        if (task == null) return;
        final PropertyMap props = task.getProperties();
        if (props == null) return;
        final SelectableObject node = (SelectableObject) props.getValue(strings[25]);
        if (!(node == this.node)) return;
        manager.select(this.node);
    }

    @Override
    public void onTaskReset(TaskEvent event) {
        final Task task = (Task) event.getContext().get(strings[11]);
        if (task == null) return;
        final PropertyMap props = task.getProperties();
        if (props == null) return;
        final SelectableObject node = (SelectableObject) props.getValue(strings[5]);
        if (!(node == this.node)) return;
        manager.select(this.node);
    }

    /**
     * Finished, queued, retried and skipped task events and log entries are ignored.
     */
    @Override
    public void onTaskFinished(TaskEvent event) {
    }

    @Override
    public void onTaskQueued(TaskEvent event) {
    }

    @Override
    public void onTaskRetried(TaskEvent event) {
    }

    @Override
    public void onTaskSkipped(TaskEvent event) {
    }

    @Override
    public void logEvent(LogEntry event) {
    }

    @Override
    public Object invoke(String method, String... params) {
        if (node == null) return "";
        return node.invoke(method, params);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SelectableObject) {
            if (this.node == (SelectableObject) obj) {
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }
}
