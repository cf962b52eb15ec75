package unnamed;

import java.io.File;
import java.util.Locale;

/** An image file format, named as ImageIO names it, with its file extension. */
public enum ImageFormat {
	PNG("png"), JPG("jpg");

	private final NameFilter type;

	ImageFormat(String extension) {
		this.type = new NameFilter(extension);
	}

	/** The extension with its dot. */
	public String extension() {
		return this.type.getExtension();
	}

	public String getExtension() {
		return this.type.getExtension();
	}

	public String toFileName(String name, boolean replace) {
		return this.type.toFileName(name, replace);
	}

	public String withExtension(String name, boolean replace) {
		return this.type.toFileName(name, replace);
	}

	public GroupFileFilter filter() {
		return new GroupFileFilter(toString(), this.type);
	}

	/** The format of a file by its extension; "jpeg" counts as JPG, anything else unknown is PNG. */
	public static ImageFormat forFile(File file) {
		String ext = NameFilter.from(file.getName()).getName();
		return "jpg".equals(ext) || "jpeg".equals(ext) ? JPG : PNG;
	}

	public static ImageFormat fromFile(File file) {
		return forFile(file);
	}

	/** The format named by the text (as its name or extension), null when none. */
	public static ImageFormat parse(String text) {
		if (text != null) {
			String t = text.trim().toLowerCase(Locale.ROOT);
			for (ImageFormat f : values()) {
				if (f.type.getName().equals(t) || f.name().equalsIgnoreCase(t)) {
					return f;
				}
			}
		}
		return null;
	}
}
