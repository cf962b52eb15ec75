/*
 * A file-table row for an E57 source. The constructor registers the row with the panel as E57RGBBW
 * and opens an E57Reader on the file, which getSettings then queries with fileKey. buildName puts
 * together an output name from the base name, the scan name and GUID, and a padded index, and can
 * then cut it at a delimiter.
 */
package unnamed;

import java.io.File;
import io.LocSourceType;
import io.files.E57Reader;

public class NamedFileEntry extends FileTableRow {
	private String fileKey;
	private File file;
	private E57Reader loader;
	/**
	 * Prepended to every padded index; set once in the static block.
	 */
	private static final String PREFIX;

	static {
		// decode the prefix string
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 7) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 103;
				break;
			case 2:
				key = 24;
				break;
			case 3:
				key = 70;
				break;
			case 4:
				key = 103;
				break;
			case 5:
				key = 6;
				break;
			default:
				key = 92;
				break;
			}
			chars[index] = (char) (chars[index] ^ (109 ^ key));
			index++;
		} while (index < length);
		PREFIX = new String(chars).intern();
	}
	
	public NamedFileEntry(FileTablePanel panel, File file, 
			String fileKey, String kind, int count, boolean firstOnly) {
		super(panel, file, LocSourceType.E57RGBBW, kind, count, -1, ""); //$NON-NLS-1$
		this.fileKey = fileKey;
		this.file = file;
		// The reader is opened once here and reused by every getSettings call.
		this.loader = E57Reader.initReader(this.file, firstOnly);
	}

	public E57Reader.PointsPrototype getSettings() {
		return loader.getPointsProto(fileKey);
	}

	public String buildName(int index, boolean addName, boolean addPageName,
			boolean addLabel, boolean addIndex, int direction, String delimiter) {
		// Each optional part starts as "_" so that a used part carries its own separator and an
		// unused one, still exactly "_", is blanked below. For example, base name "scan" with
		// index 7 gives "scan_" + PREFIX + "007".
		String name = "", pageName = "_", label = "_", ix = "_";
		
		// Scan name and GUID are read only for rows whose kind equals ReportWriter.groupLabelW.
		if (ReportWriter.groupLabelW.equals(getKind())) {
			E57Reader.PointsPrototype page = getSettings();
			
			if (addPageName)
				pageName += page.getScanName();
			if (addLabel)
				label += page.getScanGuid();
		}
		
		if (addName)
			name = getBaseName();
		if (addIndex)
			ix += padNumber(index);

		name = name.equals("_") ? "" : name;
		pageName = pageName.equals("_") ? "" : pageName;
		label = label.equals("_") ? "" : label;
		ix = ix.equals("_") ? "" : ix;
		
		name = name + pageName + label + ix;
		
		// Drops the leading separator when the base name was left out.
		name = name.startsWith("_") ? name.substring(1) : name;

		int pos;

		// A direction of 0, or a delimiter that is not found, leaves the name unchanged; a
		// negative direction keeps what follows the first delimiter.
		if (direction != 0 && (pos = name.indexOf(delimiter)) > -1) {
			if (direction < 0) {
				name = name.substring(pos + delimiter.length());
			} else {
				name = name.substring(0, Math.max(0, pos - 1));
			}
		}
		
		return name;
	}

	public String padNumber(int number) {
        String nString = String.valueOf(number);
        // Left-pads with zeros to at least three digits: 7 becomes "007", 42 becomes "042", 1234
        // stays as it is.
        return PREFIX + (new String(new char[Math.max(0, 3 - nString.length())]).replace('\0', '0') + nString);
    }
}
