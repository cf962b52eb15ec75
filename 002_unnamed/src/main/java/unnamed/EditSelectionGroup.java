package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A selection group offering edit menu entries for the selected items.
 */
class EditSelectionGroup extends SelectionGroup implements Attributed {
    public EditSelectionGroup(List<ConfigEvent> items) {
        super(items);
    }

    private boolean isSingleRoot() {
        // false if a leaf's parent has an item factory, or the current document lies inside a selected group
        for (Item3 item : leaves) {
            if (((Document3) item.getParent()).getItemFactory() != null) {
                return false;
            }
        }
        for (Document3 group : groups) {
            Document3 n = AppContext2.currentDocument();

            while (true) {
                if (n == null) {
                    break;
                }
                if (n == group) {
                    return false;
                }
                n = n.getParent();
            }
        }

        return true;
    }

    private List<MenuItem> buildEditActions(boolean allTree) {
        List<MenuItem> ret = new ArrayList<>();
        Runnable applyAction = allTree ? this::applyCurrent : () -> SwingUtilities.invokeLater(() -> applyContextSelection());
        MenuItem applier = new ActionItem(
                new LocalizedMessage(labels[0]),
                true,
                labels[2],
                applyAction
        );

        Document3 currentGroup = AppContext2.currentDocument();

        ret.add(applier);

        // no separate entry when the current document is itself selected
        boolean containsCurrent = false;
        for (ConfigEvent n : items) {
            if (n instanceof Document3) {
                if ((Document3) n == currentGroup) {
                    containsCurrent = true;
                    break;
                }
            }
        }

        if (containsCurrent) {
            return ret;
        }

        Runnable arunnable = allTree ? () -> this.applyToItems(currentGroup) : () -> propagateToGroup(currentGroup);

        ActionItem a = new ActionItem(new LocalizedMessage(labels[7], currentGroup.getPath()),
                false,
                labels[6],
                arunnable
        );
        ret.add(a);
        return ret;
    }

    private void applyCurrent() {
        applyToItems(Lookup.find(Constants.PRIMARY, Constants.SECONDARY));
    }

    private void applyToItems(Document3 n) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (n == null) {
            return;
        }
        groups.forEach((g) -> {
            g.applyTo(n);
        });
        leaves.forEach((l) -> {
            l.applyTo(n);
        });
    }

    private void applyContextSelection() {
        Document3 n = Lookup.find(Constants.PRIMARY, Constants.SECONDARY);

        if (n == null) {
            return;
        }
        propagateToGroup(n);
    }

    private boolean propagateToGroup(@NotNull Document3 n) {
        if (n == null) {
            return false;
        }
        ProjectOperations po = n.getOperations();
        return po.apply(leaves, groups, n.getEvents(), true);
    }

    @Override
    public Collection<MenuItem> getItems(PointerContext ly) {
        List<MenuItem> res = new ArrayList<>();
        if (groups.stream().allMatch((d) -> {
            return d.getKind() != ElementType.RecycleBin.getKind();
        }) && items.stream().allMatch((e) -> !e.isDeleted())) {
            ContextMenuBuilder.buildEntries(res, items, ly, null);
        }
        if (canEditAll()) {
            MenuItem delete = new ActionItem(new LocalizedMessage(labels[3]),
                    false,
                    labels[1],
                    () -> {
                        EditorFactory.removeItems(groups, leaves);
                    });
            res.add(delete);

            // only offered when every selected item is a group
            if (items.stream().allMatch(Document3.class::isInstance)) {
                MenuItem deleteCtxs = new ActionItem(new LocalizedMessage(labels[8]),
                        false,
                        labels[4],
                        () -> {
                            ArrayList<Document3> n = new ArrayList<>();
                            List<Item3> k = new ArrayList<>();

                            for (Document3 doc : groups) {
                                doc.forEachChild((i) -> {
                                    n.add(i);
                                });
                                k.addAll(doc.getChildren());
                            }
                            EditorFactory.removeItems(n, k);
                        });
                res.add(deleteCtxs);
            }
            res.add(new EmptyEntry());
        }
        Document3 n = AppContext2.currentDocument();
        if ((!groups.stream().anyMatch((x) -> {
            return x.getParent() == null || x.getKind() == ElementType.RecycleBin.getKind();
        })) && (!n.isReadOnly()) && !n.isPinned() && !Catalog2.isSystem(n) && n.supports(4) &&
                !items.stream().anyMatch(ConfigEvent::isDeleted)) {

            ButtonAction edits = EntryFactory.createEntry(new LocalizedMessage(labels[9]), labels[6]);
            List children = buildEditActions(true);
            edits.setChildren(children);
            res.add(edits);
            if (isSingleRoot() && canEditAll()) {
                ButtonAction apply = EntryFactory.createEntry(new LocalizedMessage(labels[5]), labels[6]);
                apply.setChildren(buildEditActions(false));
                res.add(apply);
            }
        }
        return res;
    }

    private boolean canEditAll() {
        if (CollectionUtil.isEmpty(items)) {
            return false;
        }

        for (ConfigEvent n : items) {
            if (n instanceof Item3) {
                Item3 i = (Item3) n;
                if (!i.checkFlag((byte) 4)) {
                    return false;
                }
            }
            if (n instanceof Document3) {
                Document3 d = (Document3) n;
                if (!d.isValid()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final String[] labels;

    static {
        // string table in two parts: length-prefixed segments, each masked by XOR
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = '\u0016';
        int position = -1;
        int key = 40;
        boolean secondPart = false;
        String[] decoded = new String[10];
        int stored = 0;

        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 103;
                        break;
                    case 3:
                        mask = 11;
                        break;
                    case 4:
                        mask = 74;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 33;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[stored++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = ',';
            position = -1;
            key = 9;
        }

        labels = decoded;
    }
}
