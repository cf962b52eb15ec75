/*
 * Builds a table of named cursor holders when it is constructed, and offers lookup by name and
 * reverse lookup by Cursor instance. The static initializer fills keywords, cursorKeys and
 * defaultName before any instance exists. The constructor then walks cursorKeys, resolves each
 * entry's image through the ApplicationState, and stores a holder under its label. findCursor
 * falls back to the default holder, then to CursorHolder.instance, so it never returns null. If
 * the catalog is null, nothing is loaded and every lookup ends at CursorHolder.instance.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Point;

public class CursorRegistry {
	private PropertyMap cursors = new PropertyMap();
	private ApplicationState catalog = null;
	public CursorRegistry( ApplicationState catalog ) {
		this.catalog = catalog;
		loadCursors();
	}
	private void loadCursors(){
		Logger2[] prev = BaseViewPanel.getLoggers();
		if(catalog == null) return;
		String cursorNode = null;
		String hotspot = null;
		// Hotspot used for any entry that gives no hotspot text of its own.
		Point hotSpot = new Point(16,16);
		for(String entry : cursorKeys){
			String[] tokens = entry.split("");
			// Reset for each entry so a name or hotspot from the previous entry is not carried
			// over.
			cursorNode = null;
			hotspot = null;
			for(String token : tokens){
				String[] elements = token.replace("\t", "").trim().split("");
				String key = elements[0].replace("\t", "").trim();
				// A hash match is confirmed with equals, so a different key with the same hash is
				// skipped.
				switch(key.hashCode()){
				case 106079:
					if(!key.equals(keywords[1])) continue;
					cursorNode = elements[1].replace("\t", "").trim();
					if(prev == null) break;
					continue;
				case 1098650351:
					if(!key.equals(keywords[5])) continue;
					break;
				default:
					continue;
				}
				hotspot = elements[1].replace("\t", "").trim();
			}
			// Entries that yield no name are dropped without a holder.
			if(cursorNode != null){
				Point hotSpot0 = hotSpot;
				if(hotspot != null){
					// The hotspot text is two space-separated integers; "4 7" gives Point(4,7),
					// and non-numeric text throws NumberFormatException out of the constructor.
					String[] tokens1 = hotspot.split(" ");
					hotSpot0 = new Point(Integer.parseInt(tokens1[0]), Integer.parseInt(tokens1[1]));
				}
				CursorHolder holder = new CursorHolder(catalog.getImage(cursorNode), hotSpot0, cursorNode);
				// Keyed by label, so a later entry with a duplicate label replaces the earlier
				// holder.
				cursors.put(holder.getLabel(), holder);
			}
		}
		// Runs while defaultCursor is still null, so if defaultName was not loaded, findCursor
		// returns CursorHolder.instance and that becomes the default.
		defaultCursor = findCursor(defaultName);
	}
	/**
	 * Linear scan comparing holders' cursors by identity, not equals; returns keywords[9] when
	 * nothing matches.
	 */
	public String nameOf(Cursor cursor){
		Logger2[] prev = BaseViewPanel.getLoggers();
		String R = keywords[9];
		boolean checkBound = prev != null;
		for(int index0 = 0; !checkBound || index0 < cursors.size(); index0++){
			checkBound = true;
			String key = (String)cursors.getKey(index0); 
			CursorHolder holder = (CursorHolder)cursors.get(key);
			if(holder.getCursor() == cursor){
				R = holder.getLabel();
				break;
			}
		}
		return R;
	}
	/**
	 * For a missing name the default holder is used, and if that is null too the shared
	 * CursorHolder.instance is returned.
	 */
	public CursorHolder findCursor( String name ) {
		CursorHolder R = null;
		if( !cursors.containsKey(name) )
			R = defaultCursor;
		else
			R = (CursorHolder)cursors.get(name);
		return R != null ? R : CursorHolder.instance;
	}
	private static final String[] keywords;
	// decodes the packed string table
	static {
		String[] decoded = new String[13];
		int index = 0;
		String nonsense = "";
		int count = "".length();
		int stride = 5;
		int level = -1;
		int key = 74;
		boolean lastBlock = false;
		while(true){
			level++;
			char[] cs = nonsense.substring(level, level + stride).toCharArray();
			int ll = 0;
			do{
				int mask;
				switch(ll % 7){
				case 0:
					mask = 111;
					break;
				case 1:
					mask = 22;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 122;
					break;
				case 4:
					mask = 12;
					break;
				case 5:
					mask = 43;
					break;
				default:
					mask = 1;
					break;
				}
				cs[ll] = (char)(cs[ll] ^ (key ^ mask));
				ll++;
			}while(ll < cs.length);
			decoded[index++] = new String(cs).intern();
			if((level += stride) < count){
				stride = nonsense.charAt(level);
				continue;
			}
			if(lastBlock){
				break;
			}
			nonsense = "";
			count = "".length();
			stride = 28;
			level = -1;
			key = 85;
			lastBlock = true;
		}
		keywords = decoded;
		// cursorKeys holds nine of the decoded strings in a fixed order, which is the order
		// loadCursors processes them and so decides which duplicate label wins.
		String[] ids = new String[9];
		ids[0] = keywords[11];
		ids[1] = keywords[8];
		ids[2] = keywords[10];
		ids[3] = keywords[4];
		ids[4] = keywords[12];
		ids[5] = keywords[6];
		ids[6] = keywords[2];
		ids[7] = keywords[3];
		ids[8] = keywords[7];
		cursorKeys = ids;
		// Non-final and public, but it is read only in loadCursors, so changing it later does not
		// affect registries already built.
		defaultName = keywords[0];
	}
	protected static final String[] cursorKeys;
	public static String defaultName;
	private CursorHolder defaultCursor = null; 
}
