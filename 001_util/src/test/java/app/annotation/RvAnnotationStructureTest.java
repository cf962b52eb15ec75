/*
 * Builds a temporary folder tree of small PNG files plus one text side file, loads it with
 * load_fromFolder and checks the resulting catalogue. Folders become category nodes and pictures
 * become leaf nodes under them. A text file beside a picture supplies its anchor and mandatory
 * field, and a picture named after its folder does not appear as a child.
 */
package app.annotation;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.de.RvDEBase;

/** Annotations: the catalogue of annotation pictures read from a folder tree. */
class RvAnnotationStructureTest {

	/**
	 * Parent folders are created first because ImageIO.write does not create them; the image
	 * content does not matter.
	 */
	private static void png(Path file) throws Exception {
		Files.createDirectories(file.getParent());
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
	}

	@Test
	void foldersBecomeCategoriesAndPicturesAnnotations(@TempDir Path dir) throws Exception {
		png(dir.resolve("signs/stop.png"));
		png(dir.resolve("signs/yield.png"));
		// the anchor of the stop sign and its mandatory name
		Files.writeString(dir.resolve("signs/stop.txt"), "0.3 0.7\nMANDATORY_FIELDS::NAME\n");
		// a picture named after its folder stands for the folder
		png(dir.resolve("cars/cars.png"));
		png(dir.resolve("cars/red.png"));

		RvAnnotationStructure structure = new RvAnnotationStructure(null);
		structure.load_fromFolder(dir);
		RvAnnotationStructureNode root = structure.root();
		// Only the two folders sit under the root.
		assertEquals(2, root.children().size());

		RvAnnotationStructureNode signs = structure.getNodeById("signs");
		assertNotNull(signs);
		assertEquals("signs", signs.name());
		// Node ids are paths relative to the loaded folder joined with the platform separator;
		// picture ids keep the extension, while name() drops it.
		RvAnnotationStructureNode stop = structure.getNodeById("signs" + File.separator + "stop.png");
		assertNotNull(stop);
		assertEquals("stop", stop.name());
		assertSame(signs, stop.parent());
		// Anchor values come from the first line of stop.txt.
		assertEquals(0.3, stop.getAnchorPosition().x, 1e-9);
		assertEquals(0.7, stop.getAnchorPosition().y, 1e-9);
		assertEquals(RvDEBase.BaseProperty.NAME, stop.getMandatoryField());
		// stop.txt adds no node: only the two pictures count.
		assertEquals(2, signs.children().size());

		RvAnnotationStructureNode cars = structure.getNodeById("cars");
		assertNotNull(cars);
		assertSame(root, cars.parent());
		// cars.png is not a child; only red remains.
		assertEquals(1, cars.children().size());
		assertEquals("red", cars.children().get(0).name());
	}
}
