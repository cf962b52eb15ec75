/*
 * Holds the state of one object in a 3D scene, mostly as public fields: transform, extent,
 * position, flags, model and two channels. A static string table, decoded once when the class
 * loads, supplies the log messages, field names and labels used by toString, describeFields and
 * setEntity. The entity and the pick configuration are private, read through getters and changed
 * through setters that can log when BaseViewPanel.debug is set.
 */
package unnamed;

import rv3D.Nullable;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Transform3D;

@Deprecated
public class SceneObject {
	public static final String NAME;
	public int[] indices = null;
	public Object payload = null;
	public boolean enabled = false;
	@Nullable private ProjectItem entity = null;
	public Object owner = null;
	public LockedItem parent = null;
	public Transform3D transform = new Transform3D();
	public Point3d extent = new Point3d();
	@Nullable private PickResult config = null;
	public Point3d position = null;
	public String label = null;
	public Object tag = null;
	public Vector3d listener = null;
	public Feature model = new Feature(null);
	public double positionX = 0;
	public double positionY = 0;
	public double scale = 1;
	public boolean hidden = false;
	public boolean active = true;
	public boolean selected = false;
	public ProjectItem alternate;
	public ConfigEvent material = null;
	/**
	 * Each instance gets its own two channels, and the getters hand back these same objects.
	 */
	private Channel firstChannel = new Channel();
	private Channel secondChannel = new Channel();
	private static final String[] strings;

	// Builds the string table from two encoded blocks; every entry after the first
	// of a block is preceded by a character holding its length.
	static {
		String[] table = new String[27];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		int entryLength = 42;
		int key = 15;
		boolean lastBlock = false;
		int offset = -1;
		while (true) {
			offset++;
			table[count++] = decode(encoded.substring(offset, offset + entryLength), key);
			offset += entryLength;
			if (offset < encodedLength) {
				// The character right after an entry holds the next entry's length; the offset++
				// at the top of the loop then steps past it.
				entryLength = encoded.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// Switches to the second block with its own first length and key, and lastBlock ends
			// the loop once that block is used up.
			encoded = "";
			encodedLength = "".length();
			entryLength = 41;
			key = 54;
			lastBlock = true;
			offset = -1;
		}
		strings = table;
		// NAME is table entry 20, the same entry describeFields matches to report the entity's
		// display name.
		NAME = strings[20];
	}

	private static String decode(String part, int key) {
		char[] chars = part.toCharArray();
		int index = 0;
		do {
			int mask;
			// The mask cycles through seven values by position, e.g. index 8 gives 8 % 7 = 1, mask
			// 46, so with key 15 that character is XORed with 15 ^ 46 = 33.
			switch (index % 7) {
			case 0:
				mask = 103;
				break;
			case 1:
				mask = 46;
				break;
			case 2:
				mask = 86;
				break;
			case 3:
				mask = 108;
				break;
			case 4:
				mask = 13;
				break;
			case 5:
				mask = 21;
				break;
			default:
				mask = 31;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	public Channel getFirstChannel() {
		return firstChannel;
	}

	public Channel getSecondChannel() {
		return secondChannel;
	}

	@Nullable public ProjectItem getEntity() {
		return entity;
	}

	@Nullable public Point3d getEntityModel() {
		Point3d initialPoint = null;
		if (getConfig() != null) {
			initialPoint = getConfig().getPoint();
		}
		return initialPoint;
	}

	@Nullable public PickResult getConfig() {
		return config;
	}

	/**
	 * A null argument clears the configuration, and any other is stored as a new PickResult built
	 * from it.
	 */
	public SceneObject setConfig(PickResult obj) {
		if (BaseViewPanel.debug && obj != null) {
			Log.logger.debug(SceneObject.strings[23] + obj);
		}
		config = obj != null ? new PickResult(obj) : null;
		return this;
	}

	@Override
	public String toString() {
		String[] fields = new String[] {
		        SceneObject.strings[1],
		        SceneObject.strings[19],
		        SceneObject.strings[10],
		        SceneObject.strings[2],
		        SceneObject.strings[21],
		        SceneObject.strings[8],
		        SceneObject.strings[4],
		        SceneObject.strings[16],
		        SceneObject.strings[17] };

		StringBuilder sb = new StringBuilder();
		// Each described field is preceded by the separator entry 12, so nine names give nine
		// prefixed pieces.
		for (String reducedString : describeFields(fields)) {
			sb.append(strings[12]);
			sb.append(reducedString);
		}

		return sb.toString();
	}

	public List<String> describeFields(String[] fieldNames) {
		List<String> res2 = new ArrayList<>();
		for (String key : fieldNames) {
			// Entry 5 is the fallback value, kept for unknown names and for null references.
			String value = strings[5];
			if (key.equals(strings[15])) {
				if (model != null) {
					value = model.toString();
				}
			} else if (key.equals(strings[25])) {
				value = Boolean.toString(hidden);
			} else if (key.equals(strings[7])) {
				if (alternate != null) {
					value = alternate.getDisplayName();
				}
			} else if (key.equals(strings[24])) {
				if (parent != null) {
					value = parent.getItem().getName();
				}
			} else if (key.equals(strings[22])) {
				value = Boolean.toString(selected);
			} else if (key.equals(strings[20])) {
				ProjectItem item = getEntity();
				if (item != null) {
					value = item.getDisplayName();
				}
			} else if (key.equals(strings[18])) {
				if (getConfig() != null) {
					value = getConfig().toString();
				}
			} else if (key.equals(strings[11])) {
				value = extent.toString();
			} else if (key.equals(strings[13])) {
				if (material != null) {
					value = material.getTitle();
				}
			} else if (key.equals(strings[14])) {
				if (firstChannel != null) {
					value = firstChannel.toString();
				}
			} else if (key.equals(strings[0])) {
				if (secondChannel != null) {
					value = secondChannel.toString();
				}
			}
			// Joining key, an empty string and value with spaces gives "k  v" for key k and value
			// v, with two spaces between them.
			res2.add(String.join(" ", key, "", value));
		}
		return res2;
	}

	/**
	 * Reports false when there is no model; otherwise the model's own selectable flag decides.
	 */
	public boolean isModelReady() {
		boolean b= false;
		if ((model != null)) {
			return model.isSelectable();
		}
		return b;
	}

	public boolean hasEntity() {
		return (entity != null);
	}

	public void setEntity(@Nullable ProjectItem obj) {
		// The entity is always assigned; everything after this only logs, and only in debug mode.
		entity= obj;
		if (!BaseViewPanel.debug) {
			return;
		}
		if (entity == null) {
			Log.logger.error(SceneObject.strings[3]);
			return;
		}
		// A LockedItem entity is logged by the name of the item it wraps rather than its own name.
		if ((Object) entity instanceof LockedItem) {
			Log.logger.error(strings[9] + ((LockedItem) (Object) entity).getItem().getName());
			return;
		}
		String str;
		// Entry 6 stands in when the entity's name is empty.
		if (CollectionUtil.isEmpty(entity.getName())) {
			str = strings[6];
		} else {
			str = entity.getName();
		}
		Log.logger.error(SceneObject.strings[26] + str);
	}

	public boolean isTopView(ViewType top) {
		// Any null in the chain from model to frame type is caught and reported as not a top view.
		try {
			return model.layer.panel().frameType().equals(app.appstate.RvAppState.FrameType.TOP_VIEW);
		} catch (NullPointerException e) {
			return false;
		}
	}

}
