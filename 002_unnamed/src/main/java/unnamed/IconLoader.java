package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Loads the icons of the windows: an icon is found by its folder and name as a file, else in the resource folder
 * (Rv_Resourceloader, PROGRAMDATA/RESOURCES/),
 * scaled to a square of the given size and kept for the next call. A missing icon gives a blank one.
 */
public final class IconLoader {

	private static final Map<String, ImageIcon> icons = new ConcurrentHashMap<>();

	private IconLoader() {
	}

	/** The icon named in the folder, size pixels square; its description is the address of the image found, null without one. */
	public static ImageIcon load(String folder, String name, int size) {
		ImageIcon icon = loadIconFromPath(join(folder, name), size);
		java.net.URL url = util.resource.Rv_Resourceloader.getResource(join(folder, name));
		icon.setDescription(url == null ? null : url.toString());
		return icon;
	}

	public static ImageIcon loadIcon(String folder, String name, int size) {
		return load(folder, name, size);
	}

	public static ImageIcon getIcon(String folder, String name, int size) {
		return load(folder, name, size);
	}

	/** The icon at the resource path or file path, size pixels square. */
	public static ImageIcon loadIconFromPath(String path, int size) {
		return icons.computeIfAbsent(path + '@' + size, k -> {
			BufferedImage image = read(path);
			if (image == null) {
				return new ImageIcon(new BufferedImage(Math.max(size, 1), Math.max(size, 1), BufferedImage.TYPE_INT_ARGB));
			}
			return new ImageIcon(size > 0 ? image.getScaledInstance(size, size, Image.SCALE_SMOOTH) : image);
		});
	}

	/** The image at the resource path or file path, unscaled; a blank image when there is none. */
	public static BufferedImage load(String path) {
		BufferedImage image = read(path);
		return image != null ? image : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}

	public static BufferedImage loadImage(String path) {
		return load(path);
	}

	private static String join(String folder, String name) {
		if (folder == null || folder.isEmpty()) {
			return name;
		}
		return folder.endsWith("/") ? folder + name : folder + '/' + name;
	}

	private static BufferedImage read(String path) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		try {
			java.net.URL url = util.resource.Rv_Resourceloader.getResource(path);
			return url == null ? null : ImageIO.read(url);
		} catch (IOException e) {
			Logger2.log.error(e);
			return null;
		}
	}

	/**
	 * The icon drawn over with the image of the name (a modifier, as a resource or file path), kept under the name and the icon;
	 * the icon alone when there is no such image.
	 */
	public static ImageIcon composeIcon(ImageIcon base, String name) {
		return icons.computeIfAbsent(name + '@' + System.identityHashCode(base) + '@' + base.getIconWidth() + 'x' + base.getIconHeight(), k -> {
			int w = Math.max(base.getIconWidth(), 1);
			int h = Math.max(base.getIconHeight(), 1);
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics2D g = image.createGraphics();
			try {
				g.drawImage(base.getImage(), 0, 0, w, h, null);
				BufferedImage overlay = read(name);
				if (overlay != null) {
					g.drawImage(overlay, 0, 0, w, h, null);
				}
			} finally {
				g.dispose();
			}
			ImageIcon icon = new ImageIcon(image);
			icon.setDescription(name);
			return icon;
		});
	}
}
