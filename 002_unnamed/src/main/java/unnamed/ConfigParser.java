package unnamed;

import java.util.ArrayList;

/**
 * Reads the column and node settings stored as text. A column is given as "name" or "name:width"; a
 * node list as nodes separated by ';', each of "key=value" pairs separated by ','; a node tree as
 * "a/b/c=value" entries separated by ';' or line ends, each '/' going one map deeper.
 */
public final class ConfigParser {

	private ConfigParser() {
	}

	/** Column name to its label (the name itself). */
	public static PropertyMap parseObjectMap(String[] columns) {
		PropertyMap map = new PropertyMap();
		if (columns != null) {
			for (String column : columns) {
				String name = nameOf(column);
				map.put(name, name);
			}
		}
		return map;
	}

	/** Column name to its width, for the columns that give one. */
	public static PropertyMap parseIntMap(String[] columns) {
		PropertyMap map = new PropertyMap();
		if (columns != null) {
			for (String column : columns) {
				int i = column.lastIndexOf(':');
				if (i > 0) {
					try {
						map.put(nameOf(column), Integer.valueOf(column.substring(i + 1).trim()));
					} catch (NumberFormatException e) {
						// no width given
					}
				}
			}
		}
		return map;
	}

	public static PropertyMap parseNames(String[] columns) {
		return parseObjectMap(columns);
	}

	public static PropertyMap parseWidths(String[] columns) {
		return parseIntMap(columns);
	}

	private static String nameOf(String column) {
		int i = column.lastIndexOf(':');
		return (i > 0 ? column.substring(0, i) : column).trim();
	}

	public static ArrayList<PropertyMap> parseNodeList(String text) {
		ArrayList<PropertyMap> nodes = new ArrayList<>();
		if (text == null) {
			return nodes;
		}
		for (String node : text.split(";")) {
			if (node.isBlank()) {
				continue;
			}
			PropertyMap map = new PropertyMap();
			for (String pair : node.split(",")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
				}
			}
			nodes.add(map);
		}
		return nodes;
	}

	public static PropertyMap parseNodeTree(String text) {
		PropertyMap root = new PropertyMap();
		if (text == null) {
			return root;
		}
		for (String entry : text.split("[;\\n]")) {
			int i = entry.indexOf('=');
			if (i <= 0) {
				continue;
			}
			String[] path = entry.substring(0, i).trim().split("/");
			PropertyMap map = root;
			for (int k = 0; k < path.length - 1; k++) {
				Object child = map.get(path[k]);
				if (!(child instanceof PropertyMap)) {
					child = new PropertyMap();
					map.put(path[k], child);
				}
				map = (PropertyMap) child;
			}
			map.put(path[path.length - 1], entry.substring(i + 1).trim());
		}
		return root;
	}
}
