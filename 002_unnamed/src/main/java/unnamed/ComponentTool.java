/*
 * Builds a two-step tool that takes a sphere and then an item group and checks that the group is
 * valid. On compute it builds an ItemSet from the pair, adds it to the document catalog under the
 * sphere's label, and updates it. Its prompts and messages come from a string table that a static
 * initializer fills once.
 */
package unnamed;

import java.util.List;

import javax.swing.JToolBar;

public class ComponentTool extends AsyncToolAction {

	public ComponentTool(List<MenuItem> list, int index) {
		super(list, index);
	}

	public ComponentTool(JToolBar bar, int index1) {
		super(bar, index1);
	}

	public ComponentTool(int index, List<ButtonFactory> list) {
		super(index, list);
	}

	@Override
	public List<ClassListConfig> createItems() {
		// The order of these entries matters, because compute reads history entry 0 as a
		// SphereItem and entry 1 as an ItemGroup3.
		return CollectionUtil.listOf(new ClassListConfig(SphereItem.class,
				new LocalizedMessage(strings[4]), strings[6]),
				new ClassListConfig(ItemGroup3.class,
						new LocalizedMessage(strings[0]), strings[5]));
	}

	@Override
	public LocalizedMessage getTitle() {
		return new LocalizedMessage(strings[2]);
	}

	@Override
	public String getDescription() {
		return strings[3];
	}

	@Override
	public boolean isAcceptable(Object o) {
		if (!super.isAcceptable(o))
			return false;

		// Index 1 is the second step, which createItems declares as ItemGroup3, so this cast
		// matches once the superclass check passes.
		if (index == 1) {
			final ItemGroup3 set = (ItemGroup3) o;
			if (!set.isValid()) {
				Log.Logger2
						.error(strings[1]);
				return false;
			}
		}

		return true;
	}

	@Override
	public Object compute() {
		SphereItem circle = (SphereItem) history.get(0);
		final ItemSet list = ItemSet.create(circle, (ItemGroup3) history.get(1));

		// When create yields null, the method returns an empty ItemSet array rather than null, and
		// nothing is added to the catalog.
		if (list == null)
			return new ItemSet[0];

		list.addTo(DocumentCatalog.instance(), circle.getLabel());
		list.update();

		return list;
	}

	private static final String[] strings;
	static {
		// Decodes the seven strings from chunks of the data. The first chunk length is given, and
		// each later length is the char right after a chunk. Each char is XORed with key ^ key2,
		// where key2 cycles through seven values by position. A second part then brings its own
		// first length and key.
		String[] values = new String[7];
		int index = 0;
		String data = "";
		int length = data.length();
		int chunkLength = '\u001a';
		int key = 105;
		boolean secondPart = false;
		int i = -1;
		while (true) {
			i++;
			char[] dataChars = data.substring(i, i + chunkLength).toCharArray();
			int rem = 0;
			do {
				char ciphered = dataChars[rem];
				int key2;
				switch (rem % 7) {
				case 0: key2 = 97;
					break;
				case 1: key2 = 76;
					break;
				case 2: key2 = 8;
					break;
				case 3: key2 = 73;
					break;
				case 4: key2 = 116;
					break;
				case 5: key2 = 7;
					break;
				default: key2 = 21;
					break;
				}
				char value = (char) (ciphered ^ (key ^ key2));
				dataChars[rem] = value;
				rem++;
			} while (rem < dataChars.length);
			values[index++] = new String(dataChars).intern();
			i = i + chunkLength;
			if (i < length) {
				chunkLength = data.charAt(i);
				continue;
			}
			if (secondPart) {
				break;
			}
			// Continue with the second encoded part
			data = "";
			length = data.length();
			chunkLength = '\f';
			key = 54;
			secondPart = true;
			i = -1;
		}
		strings = values;
	}
}
