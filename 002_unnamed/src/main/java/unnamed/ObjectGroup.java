package unnamed;

import unnamed.Exported;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectGroup
implements Attributed, ActionProvider {
	protected ControllerBase owner;
	protected ApplicationState controller;
	private ProjectItem shape = null;
	private Color fillColor = Color.YELLOW;
	private boolean highlighted = false;
	private ArrayList<Page> items = new ArrayList<>();
	private ArrayList<String> texts = new ArrayList<>();
	public static final String TYPE_NAME;
	private static int[] stateMarks;
	private static final String[] strings;

	public ControllerBase getOwner() {
		return this.owner;
	}

	public void setOwner(ControllerBase owner) {
		this.owner = owner;
	}

	public Project2 getDocument() {
		Project2 project = null;
		if (this.owner != null) {
			project = this.owner.getDocument();
		}
		return project;
	}

	public ProjectItem getShape() {
		return this.shape;
	}

	/** The item the group stands for: its shape. */
	public ProjectItem getItem() {
		return getShape();
	}

	public Color getFillColor() {
		return this.fillColor;
	}

	private void updateShape(boolean highlight) {
		if (this.shape != null) {
			if (!highlight) {
				this.shape.setColor(this.getFillColor(), false, false);
			} else {
				this.shape.setColor(Color.RED, false, false);
			}
			this.shape.refresh();
			this.shape.notifyChanged(ChangeType.RECALCULATE_SHAPE, false);
		}
	}

	public boolean isHighlighted() {
		boolean current = this.highlighted;
		return current;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public void toggleHighlighted() {
		// a highlighted marker switches off unless an item is selected; an unhighlighted one switches on once an item is selected
		boolean toggle = this.highlighted;
		Iterator<Page> iterator = this.items.iterator();
		while (iterator.hasNext()) {
			Page item = iterator.next();
			if (this.highlighted) {
				if (!item.isSelected()) continue;
				toggle = false;
				break;
			}
			if (!item.isSelected()) continue;
			toggle = true;
			break;
		}
		if (toggle) {
			this.highlighted = !this.highlighted;
			this.updateShape(this.highlighted);
		}
	}

	public void setFillColor(Color color) {
		this.fillColor = color;
	}

	public ArrayList<Page> getItems() {
		ArrayList<Page> list = this.items;
		return list;
	}

	public void setTexts(ArrayList<String> list) {
		this.texts.clear();
		if (list != null) {
			this.texts.addAll(list);
		}
	}

	public ArrayList<String> getTexts() {
		ArrayList<String> list = this.texts;
		return list;
	}

	public ArrayList<String> listNames() {
		ArrayList<String> names = new ArrayList<String>();
		if (this.items == null || this.items.size() == 0) {
			names.addAll(this.texts);
		} else {
			Iterator<Page> iterator = this.items.iterator();
			while (iterator.hasNext()) {
				Page item = iterator.next();
				names.add(item.getName());
			}
		}
		return names;
	}

	@Exported
	public String getName() {
		String name = this.shape != null ? this.shape.getName() : "";
		return name;
	}

	@Exported
	public String getLabel() {
		String label = this.shape != null ? this.shape.getLabel() : "";
		return label;
	}

	public String getSummary() {
		String summary = this.shape != null ? this.shape.getLabel() : "";
		return summary;
	}

	@Exported
	public String getTooltip() {
		String tooltip = "";
		return tooltip;
	}

	@Exported
	public String getHint() {
		String hint = "";
		return hint;
	}

	@Exported
	public String getNote() {
		String note = "";
		return note;
	}

	public ObjectGroup() {
	}

	public ObjectGroup(ControllerBase owner) {
		this.shape = null;
		this.owner = owner;
	}

	public ObjectGroup(ControllerBase owner, ProjectItem shape) {
		this.shape = shape;
		this.owner = owner;
	}

	public boolean addItem(Page item, boolean notify) {
		boolean added = false;
		if (!this.items.contains(item)) {
			this.items.add(item);
			if (this.shape != null) {
				String value = (String)this.shape.getAttribute(strings[2]);
				if (value == null) {
					value = "";
				}
				value = value + (value.equals("") ? "" : "") + item.getName();
				this.shape.setAttribute(strings[8], value, notify);
			}
			added = true;
		}
		return added;
	}

	public boolean removeItem(Page item, boolean markModified) {
		boolean removed = false;
		if (this.items.contains(item)) {
			this.items.remove(item);
			String value = this.shape != null ? (String)this.shape.getAttribute(strings[8]) : null;
			if (value != null) {
				String rebuilt = "";
				for (String part : value.split("")) {
					String name = part.trim();
					if (!item.getName().equals(name)) {
						rebuilt = rebuilt + (rebuilt.equals("") ? "" : "") + name;
					}
				}
				this.shape.setAttribute(strings[8], rebuilt, false);
				if (markModified) {
					this.shape.notifyChanged(ChangeType.METADATA_SET_MODIFIED, false);
				}
			}
			removed = true;
		}
		return removed;
	}

	public void clearItems(boolean notify) {
		this.items.clear();
		this.texts.clear();
		if (this.shape != null) {
			this.shape.setAttribute(strings[8], (Object)"", notify);
		}
	}

	public void load(DataInputStream input, String name, String title, LoadContext context) {
		if (input == null) {
			return;
		}
		this.clearItems(false);
		String key = name == null ? strings[7] : name;
		key.trim().toLowerCase();
		try {
			this.shape = StoredItemReader.read(input, context, name, title, null);
			int index = 0;
			int count = input.readInt();
			while (index < count) {
				this.texts.add(input.readUTF());
				++index;
			}
			int red = input.readInt();
			int green = input.readInt();
			int blue = input.readInt();
			this.fillColor = new Color(red, green, blue);
			this.shape.setColor(this.fillColor, true, true);
			this.shape.setAlpha(0.5f, true);
			this.shape.notifyChanged(ChangeType.RECALCULATE_SHAPE, false);
		}
		catch (Exception exception) {
			Log.logger.debug(Log.describe(exception));
		}
	}

	public void save(DataOutputStream output, String name, String title, boolean flag, Path path) {
		try {
			DataWriter writer = new DataWriter().withStream(output).withName(name).withTitle(title).withFlag(flag).withPath(path).withProperties((Map)null);
			this.shape.write(writer);
			ArrayList<String> names = this.listNames();
			output.writeInt(names.size());
			Iterator<String> iterator = names.iterator();
			while (iterator.hasNext()) {
				output.writeUTF(iterator.next());
			}
			output.writeInt(this.fillColor.getRed());
			output.writeInt(this.fillColor.getGreen());
			output.writeInt(this.fillColor.getBlue());
		}
		catch (Exception exception) {
			Log.logger.debug(Log.describe(exception));
		}
	}

	@Override
	public List<MenuItem> getItems(PointerContext pointer) {
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		MainFrame2 mainFrame = (MainFrame2) this.getDocument().getMainFrame();
		ActionItem item = MenuItemFactory.createItemWithIconPath(strings[13], strings[9], true, false, () -> this.getDocument().openItem(this.getShape(), null, true, SettingsManager.enableLogging));
		menuItems.add(item);
		if (this.getDocument().getActiveView() != null) {
			item = MenuItemFactory.createItemWithIconPath(strings[6], strings[5], true, false, () -> this.getDocument().openItemIn(this.getShape(), this.getDocument().getActiveView(), null));
			menuItems.add(item);
		}
		item = MenuItemFactory.createItemWithIconPath(strings[4], "", true, false, () -> mainFrame.getFirstTable().selectNode(mainFrame, this));
		menuItems.add(item);
		if (Logger2.getInstance() == null) {
			ObjectGroup.setStateMarks(new int[5]);
		}
		return menuItems;
	}

	@Override
	public Object getProperty(String name, String ... path) {
		Object value = null;
		if (path.length == 0 && name.equals(strings[0])) {
			value = this.getName();
			return value;
		}
		if (path.length == 0) {
			return null;
		}
		if (path[0].equals(strings[10])) {
			value = this.getName();
			return value;
		}
		if (path[0].equals(strings[12])) {
			value = this.getLabel();
			return value;
		}
		if (path[0].equals(strings[1])) {
			value = this.getTooltip();
			return value;
		}
		if (path[0].equals(strings[11])) {
			value = this.getHint();
			return value;
		}
		if (path[0].equals(strings[3])) {
			value = this.getNote();
			return value;
		}
		return null;
	}

	public static void setStateMarks(int[] marks) {
		stateMarks = marks;
	}

	public static int[] getStateMarks() {
		return stateMarks;
	}

	static {
		// decodes the string table from two encoded blocks of length-prefixed segments
		String[] decoded = new String[14];
		int count = 0;
		String block = "";
		int blockLength = block.length();
		int[] marks = new int[3];
		int segmentLength = 4;
		int position = -1;
		ObjectGroup.setStateMarks(marks);
		int key = 102;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = block.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 86;
						break;
					case 1:
						mask = 29;
						break;
					case 2:
						mask = 34;
						break;
					case 3:
						mask = 90;
						break;
					case 4:
						mask = 90;
						break;
					case 5:
						mask = 24;
						break;
					default:
						mask = 79;
						break;
				}
				chars[index] = (char)(chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < blockLength) {
				segmentLength = block.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			block = "";
			blockLength = block.length();
			segmentLength = 7;
			position = -1;
			key = 105;
			lastBlock = true;
		}
		strings = decoded;
		TYPE_NAME = strings[8];
	}
}
