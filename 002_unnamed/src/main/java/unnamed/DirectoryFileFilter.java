/*
 * File chooser filter that accepts only directories; its description is a fixed string built once
 * in the static initializer and interned.
 */
package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DirectoryFileFilter extends FileFilter {

	private static final String description;

	@Override
	public boolean accept(File fileUnderTest) {
		// Plain files of any name are rejected, and File.isDirectory also returns false for paths
		// that do not exist.
		return fileUnderTest.isDirectory();
	}

	@Override
	public String getDescription() {
		return description;
	}

	static {
		// XOR-decodes the text with a position-dependent mask
		char[] chars = "".toCharArray();

		int i = 0;
		do {
			int keyByte = 123;
			int shiftWidth;
			switch (i % 7) {
			case 0:
				shiftWidth = 57;
				break;
			case 1:
				shiftWidth = 43;
				break;
			case 2:
				shiftWidth = 30;
				break;
			case 3:
				shiftWidth = 91;
				break;
			case 4:
				shiftWidth = 4;
				break;
			case 5:
				shiftWidth = 34;
				break;
			default:
				shiftWidth = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ (keyByte ^ shiftWidth));
			i++;
		} while (i < chars.length);

		description = (new String(chars)).intern();
	}
}
