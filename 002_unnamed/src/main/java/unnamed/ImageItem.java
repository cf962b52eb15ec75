/*
 * ImageItem wraps a parent BaseItem and keeps the two in step: constructors and load copy the
 * parent's state into the item, registerWithParent copies it back, and setDirty measures dirtiness
 * as any difference from the parent. Property reads go through getValue, which tries editable
 * locator fields, then survey metadata, then the base class, then an empty string. CSV rows enter
 * through loadAttributes, which routes each cell through applyAttribute and then setValue.
 * relocateTo copies or moves the item's folder and republishes it, while export converts or
 * submits an UNCONVERTED item and then rewrites the project's locator CSV.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import demolition.RvVirtualStationBuilder;
import tuples.Tuple3;
import tuples.Matrices.Mat4d;
import resource.RvDepthBuffer.ImageSize;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jogamp.vecmath.Point2d;

import app.de.RvDEBase;
import app.site.RvEditableLocator.EditableLocatorProperty;
import app.site.RvEditableLocator.LocatorMetaProperty;
import app.site.RvEditableSiteStructurePov;
import app.site.RvTransformations;
import notifications.IRvNotifProgress;
import pov.RvLocator;
import pov.RvLocator.PublicationStatus;
import pov.StationType;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvProjector;
import pov.panoramic.RvUtilPano;
import properties.IProperty;
import tasks.RvTask;
import util.RvUtilFile;
import util.components.RvPointPanel;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.orga.RvMessageManager;

public class ImageItem extends BaseItem {

	/**
	 * Set once in the constructor and rejected if null; equals compares it by identity and
	 * setDirty compares against it.
	 */
	@NotNull
	final BaseItem parent;

	/** List of attributes this object ought to have */
	private List<IProperty> attributes;

	private boolean handpicked = false;

	/**
	 * Stays null unless a pixel column is read or setCenter receives a handpicked point;
	 * getPropertyValue reports "" for PIXEL_X and PIXEL_Y while it is null.
	 */
	private Point2d pixelPoint;

	/**
	 * Filled once by the static block; entries serve as format patterns, metadata keys, CSV column
	 * names and message fragments, looked up by index.
	 */
	private static final String[] strings;

	static {
		// Decodes the string table: XOR-masked segments, each after the first prefixed by its length
		int[] mask = { 43, 29, 125, 89, 95, 63, 27 };
		String[] table = new String[56];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = 8;
		int offset = -1;
		int key = 78;
		boolean lastBlock = false;
		while (true) {
			offset++;
			// Each segment is unmasked char by char with key XOR mask[pos % 7], so the mask
			// repeats every seven characters.
			char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
			int pos = 0;
			do {
				chars[pos] = (char) (chars[pos] ^ (key ^ mask[pos % 7]));
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < dataLength) {
				// Between segments, the character at the current offset gives the next segment's
				// length; only the first segment of each block uses a fixed length.
				segmentLength = data.charAt(offset);
				continue;
			}
			if (lastBlock)
				break;
			// After the first block runs out, the loop switches to the second block with its own
			// key and starting length; the lastBlock flag ends the loop after that one.
			data = "";
			dataLength = data.length();
			segmentLength = 10;
			offset = -1;
			key = 95;
			lastBlock = true;
		}
		strings = table;
	}

	/**
	 * Initializes with default parent.
	 */
	public ImageItem() {
		this(new BaseItem());
	}

	/** Constructor to inherit a parent item. */
	public ImageItem(@NotNull BaseItem parent) {
		this.parent = Objects.requireNonNull(parent);

		// The parent's state is copied in before the attribute list is built, so the new item
		// starts equivalent to its parent.
		overwriteFrom(parent);

		attributes = new ArrayList<>();

		attributes.add(RvLocator.LocatorProperty.LOC_ID);
		attributes.add(RvDEBase.BaseProperty.NAME);
		attributes.add(RvLocator.LocatorProperty.LOC_STATUS);

		attributes.addAll(Arrays.asList(EditableLocatorProperty.values()));

		attributes.add(RvDEBase.BaseProperty.COMMENT);

		attributes.addAll(Arrays.asList(LocatorMetaProperty.values()));

		checkStatus();
	}

	public ImageItem(@NotNull Path path) {
		this();

		// setPathLocFile succeeds only if both this item and the parent accept the path; on
		// failure the path is kept as the UHD source instead, and on success load refreshes from
		// the parent.
		if (!setPathLocFile(path, false))
			setSourceUHD(path);
		else
			load(null);

		checkStatus();
	}

	@Override
	public boolean load(RvMessageManager resources) {
		// When the parent fails to load, this item keeps its current state and the failure is
		// reported.
		if (!parent.load(resources)) {
			return false;
		}

		overwriteFrom(parent);

		return true;
	}

	@Override
	public boolean setPathLocFile(@Nullable Path path, boolean z) {
		// Short-circuits, so the parent is only updated after this item accepts the path; if the
		// parent then refuses, this item keeps the new path but false is returned.
		return super.setPathLocFile(path, z) && parent.setPathLocFile(path, z);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		if (obj instanceof ImageItem) {
			// Identical parent
			return parent == ((ImageItem) obj).parent;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), parent);
	}

	/**
	 * Pushes this item's state into the shared parent; it always reports true, and export depends
	 * on that step.
	 */
	public boolean registerWithParent() {
		parent.overwriteFrom(this);

		return true;
	}

	public boolean adoptParent() {
		overwriteFrom(parent);

		return true;
	}

	@Override
	public Object getValue(IProperty attribute) {

		Object value = null;

		// Each lookup runs only while value is still null; e.g. a meta key with no stored metadata
		// falls through to super.getValue and, failing that, to "".
		EditableLocatorProperty pKey = attribute.as(EditableLocatorProperty.class);
		if (pKey != null) {
			value = getPropertyValue(pKey);
		}

		if (value == null) {
			LocatorMetaProperty mdKey = attribute.as(LocatorMetaProperty.class);
			if (mdKey != null) {
				value = getSurveyValue(mdKey);
			}
		}

		// As general resort
		if (value == null) {
			value = super.getValue(attribute);
		}

		// Final resort
		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Dedicated method to handle property
	 */
	private Object getPropertyValue(EditableLocatorProperty key) {
		Object detail;
		// FIXME abstract strings
		switch (key) {

		case TYPE:
			return isUHD() ? strings[1] : isPOI() ? strings[13] : strings[49];
		case FILENAME:
		case PATH:
		case EXTENSION:
			// An UNCONVERTED item has only its source image, so that path is used; for
			// /a/b/img.jpg, PATH yields /a/b and FILENAME yields img without its extension.
			Path path = getStatus() == PublicationStatus.UNCONVERTED ? getSourceUHD() : getPathLocFile();
			if (path != null) {
				if (key == EditableLocatorProperty.PATH) {
					detail = path.getParent();
				} else if (key == EditableLocatorProperty.FILENAME) {
					detail = IRvFileExt.removeExt(path.getFileName()).toString();
				} else if (key == EditableLocatorProperty.EXTENSION) {
					detail = IRvFileExt.RvFileExt.getExtension(path).toString();
				} else
					detail = null;
			} else {
				detail = null;
			}
			return detail;

		case LEVEL:
			// Uses the inherited getParent() call, which is separate from the parent field.
			return getParent().name();

		case X:
		case Y:
		case Z:
			// X, Y and Z are the translation column (m03, m13, m23) of the depth-to-data matrix
			// after conversion to real coordinates.
			Mat4d m = RvTransformations.motorInOutToRealInOut(matDepthToData());
			Double d = key == EditableLocatorProperty.X ? m.m03
					: key == EditableLocatorProperty.Y ? m.m13 : key == EditableLocatorProperty.Z ? m.m23 : null;
			return d;

		case NORTH_ANGLE:
			// Only UHD items carry a north angle; every other type reports 0.
			return isUHD() ? RvUtilPano.radiansToPercent(imageDeltaRotation()).doubleValue() : 0d;

		case LINKED_LOCATOR:
			RvLocator item = getPartner();
			return item == null ? null : item.id();

		case COLOR:
			Color color = getFillcolor();
			return String.format(strings[53], color.getRed(), color.getGreen(), color.getBlue());

		case HANDPICKED:
			return String.format(strings[21], handpicked);

		case PRODUCER_NAME:
			return getProducerName();

		case PIXEL_X:
			// Rounded to the nearest whole pixel, e.g. 12.6 becomes 13.
			return pixelPoint != null ? Math.round(pixelPoint.x) : "";
		case PIXEL_Y:
			return pixelPoint != null ? Math.round(pixelPoint.y) : "";
		}

		// null here lets getValue fall through to the survey and base lookups.
		return null;
	}

	/**
	 * Dedicated method to read survey fields
	 */
	private Object getSurveyValue(LocatorMetaProperty key) {
		// Each case reads a metadata key that applyAttribute writes; e.g. the key stored under
		// strings[36] is filled when the CSV column strings[34] is read.
		switch (key) {
		case SURVEY_NAME:
			return getMetadata(strings[44]);

		case EDF_PALIER:
			return getMetadata(strings[35]);

		case EDF_CNPE:
			return getMetadata(strings[36]);

		case EDF_TRANCHE:
			return getMetadata(strings[16]);

		case EDF_BATIMENT:
			return getMetadata(strings[8]);

		case EDF_PLANCHER:
			return getMetadata(strings[33]);

		case EDF_LOCAL:
			return getMetadata(strings[20]);

		case EDF_INDEX:
			return getMetadata(strings[52]);

		case EDF_NIVEAU:
			return getMetadata(strings[4]);

		case EDF_DED:
			return getMetadata(strings[39]);

		case EDF_DATESCAN:
			return getMetadata(strings[25]);

		case SCANNER_MODEL:
			return getMetadata(strings[5]);
		}
		return null;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return attributes.stream();
	}

	/**
	 * Cell i belongs to attrList.get(i). Each value is decoded into fields, stored as a dynamic
	 * property or metadata, and then set through setValue; names that no property matches are
	 * logged together with the item name.
	 */
	public void loadAttributes(List<String> attrList, CsvFile assetNav, int line) {
		int i = 0;
		for (String attr : attrList) {

			// read it
			String val = assetNav.getCell(line, i++);

			// try to decode first
			applyAttribute(attr, val);

			// save it as dynamic attribute
			IProperty.setPropertyOrMeta(this, attr, val);

			IProperty key = IProperty.find(attr, this);
			if (key == null) {
				Log.LOGGER.error(strings[51] + attr + strings[47] + name());
			} else {
				setValue(key, val, false);
			}
		}
	}

	/**
	 * Sets input value to proper data field. Data field might not be defined as
	 * an assignable field.
	 */
	private void applyAttribute(String k, String s) {
		// Empty cells are skipped here, so they never overwrite decoded fields or metadata.
		if ("".equals(s))
			return;

		if (k.equals(strings[24])) {
			if (!isUHD())
				return;
			// Accepts comma decimals: "12,5" is parsed as 12.5 percent and converted to radians;
			// non-UHD items ignore the angle.
			setImageDeltaRotation(RvUtilPano.percentToRadians(Double.parseDouble(s.replace(',', '.'))).doubleValue(), true);
		} else if (k.equals(strings[17])) {
			setProducerName(s);
		} else if (k.equals(strings[31])) {
			addMetadata(strings[2], s, false);
		} else if (k.equals(strings[26])) {
			addMetadata(strings[25], s, false);
			// The date is stored both raw and reformatted under a second key.
			addMetadata(strings[38], DateTimeUtils.reformatDate(s, strings[0], strings[15]), false);
		} else if (k.equals(strings[18])) {
			addMetadata(strings[50], s, false);
		} else if (k.equals(strings[34])) {
			addMetadata(strings[36], s, false);
		} else if (k.equals(strings[28])) {
			addMetadata(strings[39], s, false);
		} else if (k.equals(strings[23])) {
			addMetadata(strings[8], s, false);
		} else if (k.equals(strings[3])) {
			addMetadata(strings[16], s, false);
		} else if (k.equals(strings[19])) {
			addMetadata(strings[20], s, false);
		} else if (k.equals(strings[6])) {
			addMetadata(strings[33], s, false);
		} else if (k.equals(strings[54])) {
			addMetadata(strings[35], s, false);
		} else if (k.equals(strings[30])) {
			addMetadata(strings[52], s, false);
		} else if (k.equals(strings[41])) {
			addMetadata(strings[4], s, false);
		} else if (k.equals(strings[43])) {
			setFillcolor(Color.decode(s));
		} else if (k.equals(strings[40])) {
			// setHandpicked clears pixelPoint, so a handpicked column read after the pixel columns
			// drops the pixel values.
			setHandpicked(Boolean.parseBoolean(s));
		} else if (k.equals(strings[7])) {
			// Each pixel column keeps the other coordinate, or 0 if none is set yet: x=5 gives
			// (5,0), then y=7 gives (5,7).
			setPixel(Double.parseDouble(s), pixelPoint != null ? pixelPoint.y : 0d);
		} else if (k.equals(strings[27])) {
			setPixel(pixelPoint != null ? pixelPoint.x : 0d, Double.parseDouble(s));
		}
	}

	/**
	 * Clearing the pixel here means callers must set the pixel after the flag, as setCenter does.
	 */
	public void setHandpicked(boolean b) {
		handpicked = b;

		pixelPoint = null;
	}

	private void setPixel(double x, double y) {
		pixelPoint = new Point2d(x, y);
	}

	public void setState(PublicationStatus state) {
		this.m_status = state;
	}

	/**
	 * Dedicated constructor
	 */
	public static ImageItem createDefault(String name) {
		return create(name, 0);
	}

	/**
	 * Dedicated constructor assigning mandatory state along the index.
	 */
	public static ImageItem create(String name, int index) {
		// The item is built as a UHD station with a pseudo path and the UNCONVERTED state, so
		// export takes the conversion branch.
		ImageItem item = new ImageItem(new BaseItem(name));
		item.setSourceType(io.LocSourceType.UHD);
		item.setStationType(StationType.UHD);
		item.setId(index);
		item.setIncompletePseudoPath();

		item.setState(PublicationStatus.UNCONVERTED);

		return item;

	}

	public boolean relocateTo(IRvNotifProgress repo, Path newTarget) {
		// PATCH items are reported as relocated without touching any files.
		if (statusIs(PublicationStatus.PATCH))
			return true;

		boolean conflict = ConflictChecker.isOpenInView(this);
		if (conflict) {
			String msg = String.format(strings[46], this);
			Log.LOGGER.warn(msg);
			repo.addWarning(msg);
		}

		Path currPath = getPathRootDir();

		// Filter redundancies
		if (RvUtil.isNullOrEmpty(currPath) || newTarget.equals(currPath)) {
			return false;
		}

		Log.LOGGER.info(strings[22] + currPath + strings[42] + newTarget);
		Path bkpPath = getPathLocFile();

		if (!setPathLocRoot(newTarget)) {
			return false;
		}

		boolean copied = false;

		// The folder is copied rather than moved when the item is open in a view or not LOC_RAW,
		// so the original files stay in place.
		if (conflict || !statusIs(PublicationStatus.LOC_RAW)) {
			if (RvUtilFile.copyFolder(currPath.toFile(), newTarget.toFile(), true)) {
				copied = true;
			}
		} else if (RvUtilFile.moveFolder(currPath.toFile(), newTarget.toFile(), true)) {
			copied = true;
		}

		// Image did not move: restore the previous location
		if (!copied) {
			// Passes the previous locator file path back so the item points at its old location.
			setPathLocRoot(bkpPath);
			return copied;
		}

		// The old locator file name resolved under the new root; it is deleted only if the
		// rewritten file ends up at a different path.
		Path currSource = newTarget.resolve(bkpPath.getFileName());

		RvUtilFile.ensureBackupExists(currSource.toFile(), true);

		if (writeFile(true)) {
			if (!currSource.equals(getPathLocFile())) {
				RvUtilFile.deleteFile(currSource);
			}
		}

		load(null, getRelatedProject(), null);

		setState(PublicationStatus.PUBLISHED);
		setDirty(false);

		return copied;
	}

	public boolean export(RvEditableSiteStructurePov helpInfo, RvTask parent) {
		// Items that are already published, DE or LOC_RAW, and external items, count as exported;
		// only UNCONVERTED ones go further.
		if (statusIs(PublicationStatus.PUBLISHED, PublicationStatus.DE, PublicationStatus.LOC_RAW) || isExternal())
			return true;

		if (!statusIs(PublicationStatus.UNCONVERTED)) {
			parent.getNotif().fail(strings[29] + this + strings[37]);
			return false;
		}

		if (helpInfo == null) {
			parent.getNotif().fail(strings[45] + this + strings[55]);
			return false;
		}

		// PANO and UHD sources are converted by Transfer, POI sources by submit; any other source
		// type fails.
		switch (getSourceType()) {
		case PANO:
		case UHD:
			if (!Transfer.convert(this, helpInfo, parent)) {
				return false;
			}
			break;

		case POI:
			if (!submit(parent)) {
				return false;
			}
			break;

		default:
			return false;

		}

		// Order matters: the item is marked dirty, pushed to the parent, and written to the CSV;
		// the pack resources are dropped before reloading so getOrCreatePack builds a fresh pack.
		setDirty(true);
		if (!registerWithParent()) {
			return false;
		}
		if (!getRelatedProject().writeLocsCSV(parent.getNotif())) {
			return false;
		}
		m_packResources = null;
		load(null);
		setDirty(false);
		getOrCreatePack();

		return true;
	}

	/**
	 * Exports the item as POI.
	 */
	private boolean submit(RvTask parent) {
		parent.getNotif().addMessage(strings[14], new PlainMessage(strings[9] + name() + strings[48]));

		// Builds a virtual POI station from the photo-to-data matrix at 8K resolution.
		RvVirtualStationBuilder shpTool = RvVirtualStationBuilder.create(getRelatedProject(), matPhotoToData(), io.LocSourceType.POI,
				ImageSize._8K, name(), false, true); //
		shpTool.setComment(comments()) //
				.setHyperlink(getHyperPath().toString()) //
				.setZenith(true);

		boolean outcome = shpTool.createVirtualLocator(new RvProjector.ProjectionResult(null, null, null, ErrorCodes.SUCCESS), null,
				parent.getNotif(), false);
		// The locator path is set even when creation fails; only a success moves the state to DE,
		// which later makes export a no-op.
		setPathLocFile(shpTool.getlocatorFilePath());
		if (outcome) {
			parent.getNotif().addMessage(strings[11], new PlainMessage(strings[10] + name() + strings[32])); //
			setState(PublicationStatus.DE);
		} else {
			parent.getNotif().addError(new PlainMessage(strings[12]));
		}

		return outcome;
	}

	public static ImageItem createDisabled() {
		ImageItem item = new ImageItem();
		item.getOrCreatePack(false);
		return item;
	}

	@Override
	public boolean isHandpicked() {
		return handpicked;
	}

	public Point2d getPixelPoint() {
		return pixelPoint;
	}

	@Override
	public boolean setCenter(@Nullable Tuple3 point) {
		return setCenter(point, false);
	}

	@Override
	public boolean setCenter(@Nullable Tuple3 point, boolean includingAll) {

		// With includingAll, a handpicked point stores its x and y as the pixel and returns true
		// without calling super.setCenter or marking the item dirty.
		if (includingAll) {
			setHandpicked(point instanceof RvPointPanel.Tuple3dHandpicked);

			if (isHandpicked()) {
				setPixel(point.xd(), point.yd());
				return true;
			}
			pixelPoint = null;
		}

		setDirty(true);

		return super.setCenter(point);
	}

	@Override
	public boolean setValue(IProperty key, Object val, boolean z) {
		// The base result is ignored; the return value is the dirtiness recomputed against the
		// parent.
		super.setValue(key, val, z);

		// Attributes might affect dirtiness
		return setDirty();
	}

	@Override
	public boolean setDirty() {
		// Dirty means not equivalent to the parent, so an edit that restores the parent's values
		// clears dirtiness.
		m_bDirty = parent == null ? true : !equivalentTo(parent);
		return m_bDirty;
	}

}
