/*
 * Appends ready-made entries to a list supplied by the caller. Each group of draw, map, 3D or
 * visibility entries ends with an EmptyEntry. Object and layer entries become buttons whose
 * submenu comes from the item's own model, reordered with deferred entries at the end. Labels and
 * arguments are taken by index from a static string table built once when the class loads. Most
 * methods that need the ApplicationState singleton return without adding anything when it is null.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class MenuItems {

	public static final String SHARED_LABEL;

	private static final String strings[];
	static {
		// Decodes the string table: length-prefixed parts, each XOR-masked with a block key and a 7-step pattern
		String[] decoded = new String[27];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '"';
		int position = -1;
		int key = 97;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 109;
					break;
				case 2:
					mask = 12;
					break;
				case 3:
					mask = 110;
					break;
				case 4:
					mask = 125;
					break;
				case 5:
					mask = 13;
					break;
				default:
					mask = 1;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += partLength;
			if (position < encodedLength) {
				partLength = encoded.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			partLength = '&';
			position = -1;
			key = 25;
			lastBlock = true;
		}
		strings = decoded;
		// The same table entry is passed as the second argument of two visibility entries.
		SHARED_LABEL = strings[7];
	}

	public static void addDrawItems(List<MenuItem> items, ConfigEvent handler) {

		ApplicationState mm = ApplicationState.getInstance();
		// Without an application state nothing is added, not even the closing EmptyEntry.
		if (mm == null) {
			return;
		}

		// The first two entries set DRAWN to true and to false; each lambda captures the handler
		// and runs only when that entry is chosen.
		items.add(new ActionItem(new LocalizedMessage(strings[22]), false, strings[12],
				() -> handler.setProperty(ItemProperty.DRAWN, true, true)));
		items.add(new ActionItem(new LocalizedMessage(strings[14]), false, strings[9],
				() -> handler.setProperty(ItemProperty.DRAWN, false, true)));
		items.add(new ActionItem(new LocalizedMessage(strings[17]), true, strings[3], () -> {
			mm.openFor(handler, null, false, SettingsManager.enableLogging);
		}));
		items.add(new EmptyEntry());

	}

	public static void addDrawInMapItems(List<MenuItem> items, ConfigEvent handler) {

		items.add(new ActionItem(new LocalizedMessage(strings[25]), false, strings[19],
				() -> handler.setProperty(ItemProperty.DRAWN_IN_MAP, true, true)));
		items.add(new ActionItem(new LocalizedMessage(strings[11]), false, strings[2],
				() -> handler.setProperty(ItemProperty.DRAWN_IN_MAP, false, true)));
		boolean isDebug = Settings2.isDebug();
		// Any entries that addDumpAction appends fall between the two DRAWN_IN_MAP entries and the
		// closing EmptyEntry.
		ProjectionHelper.addDumpAction(handler, false, items);
		items.add(new EmptyEntry());
		if (!isDebug) {
			Logger2.verbose("");
		}

	}

	public static void add3DItems(List<MenuItem> items, ProjectDocument doc) {

		ApplicationState mm = ApplicationState.getInstance();
		// The whole 3D group, separator included, is left out when 3D is disabled.
		if (mm == null || !mm.is3dEnabled())
			return;

		Selection sel = mm.getSelection();
		// The selection is read when the menu is built, and the lambda applies that captured
		// selection, not the one current at click time.
		if (sel != null)
			items.add(new ActionItem(new LocalizedMessage(strings[4]), false, strings[21],
					() -> mm.applySelection(doc, sel, null)));

		items.add(new ActionItem(new LocalizedMessage(strings[1]), false, strings[20],
				() -> doc.setProperty(ItemProperty.DRAWN_IN_3D, true, true)));
		items.add(new ActionItem(new LocalizedMessage(strings[0]), false, strings[16],
				() -> doc.setProperty(ItemProperty.DRAWN_IN_3D, false, true)));
		items.add(new EmptyEntry());
	}

	public static void addVisibilityItems(List<MenuItem> items, ProjectDocument doc) {

		ApplicationState mm = ApplicationState.getInstance();
		if (mm == null || doc == null)
			return;

		// The flags are captured at build time, and each action restores these values, which
		// overwrites any change made between building the menu and clicking.
		Boolean onMap = doc.getOnMap();
		Boolean onMap3D = doc.getOnMap3D();
		Boolean onMap135Degrees = doc.getOnMap135Degrees();
		Boolean drawOnChild = doc.getDrawOnChild();
		Boolean showInTree = doc.getShowInTree();

		items.add(
				new ActionItem(new LocalizedMessage(strings[23]), strings[26], () -> {
					// Each action first hides the document on all three views, then retags every
					// item, then restores the captured flags; the three entries differ only in the
					// tag, and the last one sets an empty tag.
					doc.setVisibility(false, false, false, drawOnChild, showInTree, true);
					doc.forEachItem(item -> item.setTag(strings[6]));
					doc.setVisibility(onMap,
							onMap3D, onMap135Degrees,
							drawOnChild, showInTree, true);
				}));
		items.add(new ActionItem(new LocalizedMessage(strings[8]), strings[7], () -> {
			doc.setVisibility(false, false, false, drawOnChild, showInTree, true);
			doc.forEachItem(item -> item.setTag(strings[13]));
			doc.setVisibility(onMap, onMap3D, onMap135Degrees, drawOnChild,
							showInTree, true);
		}));
		items.add(new ActionItem(new LocalizedMessage(strings[5]), strings[7], () -> {
			doc.setVisibility(false, false, false, drawOnChild, showInTree, true);
			doc.forEachItem(item -> item.setTag(""));
			doc.setVisibility(onMap,
							onMap3D, onMap135Degrees,
							drawOnChild, showInTree, true);
		}));
		items.add(new EmptyEntry());

	}

	@NotNull
	private static String resolveName(@NotNull ProjectItem itm) {
		String name = itm.getTypeName();

		// One type name is replaced by another before the icon path lookup.
		if (name.equals(strings[10])) {
			name = strings[24];
		}

		ApplicationState mm = ApplicationState.getInstance();
		if (mm == null) {
			return "";
		}

		return (String) mm.getIconPaths().lookup(name);

	}

	@Nullable
	public static ImageIcon createIcon(@NotNull ProjectItem itm) {

		return IconLoader.loadIcon("", resolveName(itm), 16);
	}

	public static void addObjectItem(ProjectItem obj, List<MenuItem> items) {
		// The label is built by formatting a table entry with the object's name and detail.
		addEntry(obj, items, String.format(strings[18], obj.getName(), obj.getDetail()), createIcon(obj));

	}

	public static void addLayerItem(ProjectDocument layer, List<MenuItem> items) {
		addEntry(layer, items, layer.getName(), null);
	}

	private static void addEntry(ConfigEvent itm, List<MenuItem> items, String creationLabel, ImageIcon icon) {

		// The button is added to the list first, and its children are set afterwards from a model
		// that the item fills non-recursively.
		ButtonAction gc = EntryFactory.createButton(new PlainMessage(creationLabel), icon);
		items.add(gc);

		MenuModel model = new MenuModel();
		model.setRecursive(false);
		itm.fillModel(model, itm);

		gc.setChildren(reorderItems(model.getItems()));
	}

	private static List<MenuItem> reorderItems(@NotNull List<MenuItem> items) {

		boolean isDebug = Settings2.isDebug();
		List<MenuItem> shutdown = new ArrayList<>();
		List<MenuItem> startup = new ArrayList<>();

		Iterator<MenuItem> iterator = items.iterator();
		// Outside debug mode the first pass calls next without checking hasNext, so the list must
		// hold at least one item.
		boolean checkNext = isDebug;
		while (!checkNext || iterator.hasNext()) {
			checkNext = true;
			MenuItem item = iterator.next();
			// For A, deferred D, B: in debug mode the result is A, B, separator, toggle, D;
			// otherwise D stays in place and is added again at the end, giving A, D, B, separator,
			// toggle, D.
			if (item.isDeferred()) {
				shutdown.add(item);
				if (isDebug) {
					continue;
				}
			}

			startup.add(item);
		}

		// The separator appears only when the model produced items.
		if (!items.isEmpty()) {
			startup.add(new EmptyEntry());
		}
		addDefaultItem(startup);

		startup.addAll(shutdown);

		return startup;
	}

	private static void addDefaultItem(@NotNull List<MenuItem> list) {

		LocalizedMessage label = new LocalizedMessage(strings[15]);
		// The same label is used for both toggle states; choosing the entry flips MenuPopup's
		// debug flag, and its checked state is read from MenuPopup::isDebug.
		ToggleMenuItem menuModel = ToggleMenuItem
				.create(label,
						label,
						item -> MenuPopup.toggleDebug(),
						MenuPopup::isDebug)
				.withOrder(SortOrder.DEFAULT);
		menuModel.setSelectable(true);
		list.add(menuModel);
	}

}
