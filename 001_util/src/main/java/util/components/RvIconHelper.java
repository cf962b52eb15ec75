/*
 * Turns icon names into ImageIcons loaded from application resources. SVG is tried first, then
 * raster formats, with an optional colour suffix taken from the name, and a not-found SVG with a
 * logged warning is the fallback. The string and path overloads of setImageIcon normalise their
 * input and end in the five-argument version, which walks s_extensions through getImageIconFrom
 * and checkIfIconExists. Each raster attempt is recorded in the shared s_toDo list, which logToDo
 * writes out. Other methods overlay status badges on an image and load or scale app-packaged
 * images.
 */
package util.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.graphics.RvSVGImageHelper;
import util.graphics.RvUtilJava2D;
import util.graphics.SVGIcon;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

public class RvIconHelper {
	
	/**
	 * Paths of non SVG icons looked up, kept for future conversion
	 */
	public final static List<Path> s_toDo = new ArrayList<>();

	
	/**
	 * Order sets priority: index 0, the SVG entry, is skipped when SVG display is unavailable, and
	 * the raster formats follow in the order listed.
	 */
	private static String[] s_extensions = new String[] { 
		".svg",
		".png",
		".jpg",
		".jpeg",
		".gif"
	};
	
	/**
	 * Matched by substring in createCompositeImage, so one string can carry several of these
	 * markers.
	 */
	public static final String DEMOLISHED = "DEMOLISHED";
	public static final String CLASHED = "CLASHED";
	public static final String EXCLUDED = "EXCLUDED";
	public static final String ISOLATED = "ISOLATED";
	public static final String LOCKED = "LOCKED";	
	
	private RvIconHelper() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * A null URL gives false. A stream that opens counts as present; if opening throws
	 * IOException, the URL's file part is checked as a local file instead.
	 */
	@SneakyThrows
	public static boolean checkIfIconExists(final URL urlIcon) {
		if (urlIcon == null) return false;
		try (InputStream stream = urlIcon.openStream()) {
			if (stream != null) return true;
		} catch (final IOException e) {
			// noop
		}
		final File iconFile =  new File(urlIcon.getFile());
		return iconFile.exists();
	}

	/**
	 * Retourne une icone
	 * Tries each extension in turn until one gives an image
	 * Svg first (when SVG icon display is available) through SVGIcon, then the raster formats
	 * */
	@Nullable
	public static ImageIcon setImageIcon (final Path pathPrefix, String icon, int size, Color backgroundColor, String addColor) {
		ImageIcon myImage = null;
		int init = Feature.SVGIconDisplay.isAvailable() ? 0 : 1;
		for (int i = init; i < s_extensions.length; i++)    {
			String ext = s_extensions[i];
			URL iconURL;
			// Raster names take the suffix whenever addColor is non-null (the string overload
			// passes "" when there is none), but SVG names take it only for _OB. For save with _O
			// the lookups are save.svg, then save_O.png, save_O.jpg and so on.
			if (i > 0 && addColor != null) {
				iconURL = Rv_Resourceloader.getResource(pathPrefix.resolve(icon + addColor + ext));
			} else if ("_OB".equals(addColor)) {
				iconURL = Rv_Resourceloader.getResource(pathPrefix.resolve(icon + addColor + ext));
			} else {
				iconURL = Rv_Resourceloader.getResource(pathPrefix.resolve(icon + ext));
			}
			// The recorded path has no colour suffix and is added before loading, so each raster
			// extension tried is listed whether or not it loads.
			if (i != 0) //non SVG is stored for future conversion 
				s_toDo.add(pathPrefix.resolve(icon + ext));
			myImage = getImageIconFrom(iconURL, ext, size, backgroundColor);
			if (myImage != null) break;
		}
		return myImage != null ? myImage : getNotFoundIcon(pathPrefix, icon, size, backgroundColor, addColor);
	}

	@SuppressWarnings("nls")
	private static ImageIcon getNotFoundIcon (Path pathPrefix, String icon, int size, Color backgroundColor, String addColor) {
		URL iconURL = Rv_Resourceloader.getResource("not-found.svg");
		ImageIcon myImage = SVGIcon.createIconFromSVG(iconURL, size, backgroundColor);;
		Rvlog.warnf("ICON CREATION: Image not found | pathPrefix : {0}  | icon : {1}  | addColor : {2}. Using instead: not-found.svg", pathPrefix, icon, addColor); //$NON-NLS-1$
		return myImage;
	}

	/**
	 * Takes a URL, returns an ImageIcon built as SVG or raster image depending on the extension, or null if the icon doesn't exist
	 */
	@SuppressWarnings("nls")
	private static ImageIcon getImageIconFrom (final URL iconUrl, String extension, int size, Color backgroundColor) {
		ImageIcon myImage = null;
		if(checkIfIconExists(iconUrl)) {
			myImage = extension.equalsIgnoreCase(".svg") ? SVGIcon.createIconFromSVG(iconUrl, size, backgroundColor) : RvUtilJava2D.getIcon(iconUrl, size);
			myImage.setDescription(iconUrl.toString()); // to identify svg, becose ImageIcon of svg always return "null" instead of the pathLess
		}
		return myImage;
	}
	
	public static ImageIcon setImageIcon (String path, URL icon, int size) {
		return setImageIcon (path, icon.getFile(), size);
	}
	
	@Nullable
	public static ImageIcon setImageIcon (@Nullable final Path pathRelative, int size) {
		if (pathRelative == null) return null;
		// Splits the path into parent directory and file name for the string overload.
		String pathPrefix = pathRelative.getParent().toString();
		String fileIcon = pathRelative.getFileName().toString() ;
		return setImageIcon (pathPrefix, fileIcon, size);
	}
	
	/**
	 * Better to use Path API
	 */
	public static ImageIcon setImageIcon (@NotNull final String pathRelative, int size) {
		String pathPrefix = FilenameUtils.getPath(pathRelative);
		String fileIcon = FilenameUtils.getName(pathRelative);
		return setImageIcon (pathPrefix, fileIcon, size);
	}

	@Nullable
	@SuppressWarnings("nls")
	public static ImageIcon setImageIcon (@NotNull String path, @Nullable String icon, int size) {
		Color color = null;
		String addcolor = "";
		
		// With an empty path the directory comes from the icon name: "icons/tree/save_O.png" gives
		// path icons/tree and icon save_O.png. A bare name uses FilenameUtils.getPath, which
		// yields an empty prefix.
		if (path.isEmpty() && icon != null) { //icon path
			Path parent = Paths.get(icon).getParent();
			if (parent != null)
				path = parent.toString();
			else 
				path =  FilenameUtils.getPath(icon);// temporary hack, but sub optimal usage of nio path. We should avoid String path handling
			icon = FilenameUtils.getName(icon);
		}
		
		if (icon != null) {
			// After the extension is stripped, _OB must be tested before _B because a name ending
			// in _OB also ends in _B. _OB and _B get the same colour and _O another, and the
			// suffix found goes on as addColor, so save_O becomes save with _O.
			icon = FilenameUtils.getBaseName(icon); //remove ext
			if (icon.endsWith("_OB")) {
				icon = icon.replace("_OB", "");
				color = new Color(35,170,255);
				addcolor = "_OB";
			} else if (icon.endsWith("_O")) {
				icon = icon.replace("_O", "");
				color = new Color(255,162,33);
				addcolor = "_O";
			} else if (icon.endsWith("_B")) {
				icon = icon.replace("_B", "");
				color = new Color(35,170,255);
				addcolor = "_B";
			}
		}
		
		return setImageIcon (Paths.get(path), icon, size, color, addcolor);
	}

	/**
	 * Returns the shared list itself, not a copy; nothing here ever empties it, so repeated
	 * lookups add the same paths again.
	 */
	public static List<Path> getsTodo () {
		return s_toDo;
	}
	
	/**
	 * Writes the collected icon paths to the given file, one per line
	 */
	@SneakyThrows
	public static void logToDo (final Path path) {
		RvUtilFile.ensurePathToFileExists(path);
		try {
			path.toFile().createNewFile();
			try (PrintWriter pw = new PrintWriter(path.toFile())) {
				for (Path s : s_toDo)    {
					pw.println (s);
				}
			} catch (FileNotFoundException e) {
				Rvlog.logger.error(e);
			}
		} catch (IOException e) {
			Rvlog.logger.error(e);
		}
	}


	/**
	 * Method to display a pastille on an ImageIcon
	 * Used to signal the demolition, clash, isolation, exclusion or lock status
	 *
	 * @param icon
	 * @param typeOfPastille
	 */
	public static ImageIcon createCompositeIcon(ImageIcon icon, String typeOfPastille) {	
		// The icon's image must already be a BufferedImage, or this cast throws
		// ClassCastException.
		BufferedImage imageIcon = (BufferedImage) icon.getImage();
		BufferedImage combinedImage = createCompositeImage(typeOfPastille, imageIcon);
		return new ImageIcon(combinedImage);
	}
	
	@SuppressWarnings("nls")
	public static BufferedImage createCompositeImage(String typeOfPastille, BufferedImage imageIcon) {
		// Draws on a new ARGB image of the same size, so the input is left untouched and
		// transparency is kept.
		BufferedImage combinedImage = new BufferedImage(
				imageIcon.getWidth(), 
				imageIcon.getHeight(), 
				BufferedImage.TYPE_INT_ARGB); 
		Graphics2D g = combinedImage.createGraphics(); 
		g.drawImage(imageIcon, 0, 0, null);
		// Each status badge is a 16-pixel SVG drawn at the top-left corner, so several badges
		// overlap and later ones in this order cover earlier ones.
		if (typeOfPastille.contains(DEMOLISHED)) {
			BufferedImage pastilleDemolish = RvSVGImageHelper.createImageFromSVG( // Use BufferedImage version
					Rv_Resourceloader.getResource("icons/treetable/demolitionvert.svg"), 
					16); // Target size
			g.drawImage(pastilleDemolish, 0, 0, null);
		}
		if (typeOfPastille.contains(CLASHED)) {
			BufferedImage pastilleClash = RvSVGImageHelper.createImageFromSVG( // Use BufferedImage version
					Rv_Resourceloader.getResource("icons/treetable/clash.svg"), 
					16); // Target size
			g.drawImage(pastilleClash, 0, 0, null);
		}
		if (typeOfPastille.contains(ISOLATED)) {
			BufferedImage pastilleIsolation = RvSVGImageHelper.createImageFromSVG( // Use BufferedImage version
					Rv_Resourceloader.getResource("icons/treetable/isolate.svg"), 
					16); // Target size
			g.drawImage(pastilleIsolation, 0, 0, null);
		}
		if (typeOfPastille.contains(EXCLUDED)) {
			BufferedImage pastilleExclusion = RvSVGImageHelper.createImageFromSVG( // Use BufferedImage version
					Rv_Resourceloader.getResource("icons/treetable/exclude.svg"), 
					16); // Target size
			g.drawImage(pastilleExclusion, 0, 0, null);
		}
		if (typeOfPastille.contains(LOCKED)) {
			try {
				// The lock is scaled to 170 by 170, centred, then moved 5 right and 40 down: on a
				// 256 by 256 image it lands at (48, 83). On small images the position can go
				// negative and part of the lock falls outside.
				Points.Point2i sizePastille = new Points.Point2i(170, 170);
				ImageDescriptor descriptor = ImageDescriptor.create(StreamResource.Source.APP_PACKAGE,  Paths.get("inserts/lock-100x100.png"));
				BufferedImage pastilleCadenas = ResourceManager.DEFAULT.getImage(descriptor).addOwner(IOwner.permanent()).loadNow();
				pastilleCadenas = RvUtilImage.getResizedImage(pastilleCadenas, sizePastille.x, sizePastille.y);
				int positionX = (combinedImage.getWidth()-sizePastille.x)/2 + 5; //TODO: Use magic numbers to adapt to big pastille
				int positionY = (combinedImage.getHeight()-sizePastille.y)/2 + 40;
				g.drawImage(pastilleCadenas, positionX, positionY, null);
			} catch (IOException e) {
				Rvlog.logger.error("error in createCompositeIcon"); //$NON-NLS-1$
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		g.dispose();
		return combinedImage;
	}
	
	public static ImageIcon getScaledIconResourceInAPP(String relativPath, int size) {
		BufferedImage buf =  getBufIconResourceInAPP(relativPath);
		// getBufIconResourceInAPP gave null, so the failure is logged and null is returned.
		if (buf == null) {
			Rvlog.logger.error("The icon resource wasn't found :" + relativPath);
			return null;
		}
		// Both dimensions are set to size, so a non-square source is stretched to a square.
		Image newimg = (new ImageIcon(buf)).getImage().getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH); 
		return new ImageIcon(newimg);
	}
	
	@Deprecated
	public static BufferedImage getBufIconResourceInAPP(String relativPath) {
		return getBufIconResourceInAPP(Paths.get(relativPath));
	}

	public static BufferedImage getBufIconResourceInAPP(Path relativPath) {
		return ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.APP_PACKAGE,  relativPath)).addOwner(IOwner.permanent()).tryToLoadNow();
	}
	
}
