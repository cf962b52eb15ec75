package unnamed;

import java.nio.file.Path;
import java.util.Date;

import app.project.RvProject;
import pov.LocImageType;
import pov.RvLocator;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;

/**
 * A station of a project (its panoramic image, depth data and pose): the locator of pov.RvLocator.
 */
public class BaseItem extends RvLocator {

	public BaseItem() {
	}

	public BaseItem(@NotNull String name) {
		super(name);
	}

	public BaseItem(@Nullable Path file) {
		super(file);
	}

	public BaseItem(@Nullable Path file, @Nullable RvProject project, boolean load) {
		super(file, project, load);
	}

	public BaseItem(RvLocator source) {
		super(source);
	}

	public int getId() {
		return id();
	}

	public String getLabel() {
		return getName();
	}

	/** The station's position in its project's data system. */
	public Points.Point3d getPosition() {
		return position();
	}

	public Points.Point3d getLocation() {
		return position();
	}

	public String getComment() {
		return comments();
	}

	public String getDescription() {
		return comments();
	}

	public Date getDate() {
		return dateCreation();
	}

	/** The station's folder. */
	public Path getDirectory() {
		return getPathRootDir();
	}

	/** The standard-resolution station this high-resolution one was made from, or null. */
	public BaseItem getOriginal() {
		RvLocator standard = isUHD() ? getStandardVersion() : null;
		return standard instanceof BaseItem && standard != this ? (BaseItem) standard : null;
	}

	/** The station's file, which the browser menu opens. */
	public Path getTarget() {
		return getPathLocFile();
	}

	/** The names of the files of an image item. */
	public interface Paths {
		/** The name of the given kind; null for a kind that is no file name. */
		String getName(ItemPath kind);
	}

	/** The names of the station's files: its base name is that of its full resolution colour image. */
	public Paths getPaths() {
		return kind -> kind == ItemPath.BASE_NAME ? getParams().generateImageBaseName(LocImageType.HIGH_RES_COLOR) : null;
	}

	/** The high-resolution version of this station, or null. */
	public BaseItem toStream() {
		RvLocator stream = getHighResoVersion();
		return stream instanceof BaseItem ? (BaseItem) stream : null;
	}

	/** The version of the station to show: its high-resolution one when asked for, else its standard one. */
	public static BaseItem select(BaseItem item, boolean stream) {
		RvLocator version = getAppropriateVersion(item, stream);
		return version instanceof BaseItem ? (BaseItem) version : item;
	}

	/** The level of this station's points in the clouds: its id. */
	public int getLevel() {
		return id();
	}

	/** Whether a view of this station can be captured: it has its image. */
	public boolean supportsCapture() {
		return hasImage();
	}
}
