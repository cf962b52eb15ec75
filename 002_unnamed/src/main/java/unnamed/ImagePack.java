package unnamed;

import java.nio.file.Path;

import resource.ImageResource;

/**
 * The image pack of a located item: its images (front, back, thumbnails, tiles) and the names of
 * their files.
 */
public interface ImagePack {

	ImageResource getImage(ImageRequest request);

	/** The file name of the image asked for. */
	String getFileName(ImageRequest request);

	/**
	 * The path of the tile at row and column in the folder: the middle part prefix and the row, the cell
	 * prefix and the column, then the last name (with its extension). The request names the kind of
	 * image, tiles here.
	 */
	static Path tilePath(int row, int col, Path dir, String middlePartPrefix, String cellPrefix, String lastName,
			ImageRequest request) {
		return dir.resolve(middlePartPrefix + row + cellPrefix + col + lastName);
	}
}
