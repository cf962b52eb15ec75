package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import demolition.RvVirtualStationBuilder;
import tuples.Point3;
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

public class ImageItem extends BaseItem {

	@NotNull
	final BaseItem parent;

	/** List of attributes this object ought to have */
	private List<Setting> attributes;

	private boolean handpicked = false;

	private Point2d pixelPoint;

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
			char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
			int pos = 0;
			do {
				chars[pos] = (char) (chars[pos] ^ (key ^ mask[pos % 7]));
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < dataLength) {
				segmentLength = data.charAt(offset);
				continue;
			}
			if (lastBlock)
				break;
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

		setParent(parent);

		attributes = new ArrayList<>();

		attributes.add(GeneralKey.LOC_ID);
		attributes.add(CoreKey.NAME);
		attributes.add(GeneralKey.LOC_STATUS);

		attributes.addAll(Arrays.asList(PropertyKey.values()));

		attributes.add(CoreKey.COMMENT);

		attributes.addAll(Arrays.asList(SurveyKey.values()));

		completeSetup();
	}

	public ImageItem(@NotNull Path path) {
		this();

		if (!checkPath(path, false))
			setPath(path);
		else
			attach(null);

		completeSetup();
	}

	@Override
	public boolean attach(HelpInfo resources) {
		if (!parent.attach(resources)) {
			return false;
		}

		setParent(parent);

		return true;
	}

	@Override
	public boolean checkPath(@Nullable Path path, boolean z) {
		return super.checkPath(path, z) && parent.checkPath(path, z);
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

	public boolean registerWithParent() {
		parent.setParent(this);

		return true;
	}

	public boolean adoptParent() {
		setParent(parent);

		return true;
	}

	@Override
	public Object getValue(Setting attribute) {

		Object value = null;

		PropertyKey pKey = attribute.getType(PropertyKey.class);
		if (pKey != null) {
			value = getPropertyValue(pKey);
		}

		if (value == null) {
			SurveyKey mdKey = attribute.getType(SurveyKey.class);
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
	private Object getPropertyValue(PropertyKey key) {
		Object detail;
		// FIXME abstract strings
		switch (key) {

		case TYPE:
			return hasGeo() ? strings[1] : isAnnotated() ? strings[13] : strings[49];
		case FILENAME:
		case PATH:
		case EXTENSION:
			Path path = getState() == ItemState.UNCONVERTED ? getPath() : getPathFromView();
			if (path != null) {
				if (key == PropertyKey.PATH) {
					detail = path.getParent();
				} else if (key == PropertyKey.FILENAME) {
					detail = FileFilter2.baseName(path.getFileName()).toString();
				} else if (key == PropertyKey.EXTENSION) {
					detail = NameFilter.extension(path).toString();
				} else
					detail = null;
			} else {
				detail = null;
			}
			return detail;

		case LEVEL:
			return getOwner().getLevelName();

		case X:
		case Y:
		case Z:
			Mat4d m = Filters.toMatrix(getPositionAsMatrix());
			Double d = key == PropertyKey.X ? m.m03
					: key == PropertyKey.Y ? m.m13 : key == PropertyKey.Z ? m.m23 : null;
			return d;

		case NORTH_ANGLE:
			return hasGeo() ? NumberUtils.toDisplayAngle(getAngle()).doubleValue() : 0d;

		case LINKED_LOCATOR:
			BaseItem item = getLinked();
			return item == null ? null : item.getId();

		case COLOR:
			Color color = getColor();
			return String.format(strings[53], color.getRed(), color.getGreen(), color.getBlue());

		case HANDPICKED:
			return String.format(strings[21], handpicked);

		case PRODUCER_NAME:
			return getProducerName();

		case PIXEL_X:
			return pixelPoint != null ? Math.round(pixelPoint.x) : "";
		case PIXEL_Y:
			return pixelPoint != null ? Math.round(pixelPoint.y) : "";
		}

		return null;
	}

	/**
	 * Dedicated method to read survey fields
	 */
	private Object getSurveyValue(SurveyKey key) {
		switch (key) {
		case SURVEY_NAME:
			return getSurveyField(strings[44]);

		case EDF_PALIER:
			return getSurveyField(strings[35]);

		case EDF_CNPE:
			return getSurveyField(strings[36]);

		case EDF_TRANCHE:
			return getSurveyField(strings[16]);

		case EDF_BATIMENT:
			return getSurveyField(strings[8]);

		case EDF_PLANCHER:
			return getSurveyField(strings[33]);

		case EDF_LOCAL:
			return getSurveyField(strings[20]);

		case EDF_INDEX:
			return getSurveyField(strings[52]);

		case EDF_NIVEAU:
			return getSurveyField(strings[4]);

		case EDF_DED:
			return getSurveyField(strings[39]);

		case EDF_DATESCAN:
			return getSurveyField(strings[25]);

		case SCANNER_MODEL:
			return getSurveyField(strings[5]);
		}
		return null;
	}

	@Override
	public Stream<Setting> attributeStream() {
		return attributes.stream();
	}

	public void loadAttributes(List<String> attrList, CsvFile assetNav, int line) {
		int i = 0;
		for (String attr : attrList) {

			// read it
			String val = assetNav.getCell(line, i++);

			// try to decode first
			applyAttribute(attr, val);

			// save it as dynamic attribute
			Setting.storeDynamic(this, attr, val);

			Setting key = Setting.lookup(attr, this);
			if (key == null) {
				Logging.LOGGER.error(strings[51] + attr + strings[47] + getOwnerName());
			} else {
				setAttribute(key, val, false);
			}
		}
	}

	/**
	 * Sets input value to proper data field. Data field might not be defined as
	 * an assignable field.
	 */
	private void applyAttribute(String k, String s) {
		if (s == "")
			return;

		if (k.equals(strings[24])) {
			if (!hasGeo())
				return;
			setAngle(NumberUtils.fromDisplayAngle(Double.parseDouble(s.replace(',', '.'))).doubleValue(), true);
		} else if (k.equals(strings[17])) {
			applyField(s);
		} else if (k.equals(strings[31])) {
			setNamedAttribute(strings[2], s, false);
		} else if (k.equals(strings[26])) {
			setNamedAttribute(strings[25], s, false);
			setNamedAttribute(strings[38], DateTimeUtils.reformatDate(s, strings[0], strings[15]), false);
		} else if (k.equals(strings[18])) {
			setNamedAttribute(strings[50], s, false);
		} else if (k.equals(strings[34])) {
			setNamedAttribute(strings[36], s, false);
		} else if (k.equals(strings[28])) {
			setNamedAttribute(strings[39], s, false);
		} else if (k.equals(strings[23])) {
			setNamedAttribute(strings[8], s, false);
		} else if (k.equals(strings[3])) {
			setNamedAttribute(strings[16], s, false);
		} else if (k.equals(strings[19])) {
			setNamedAttribute(strings[20], s, false);
		} else if (k.equals(strings[6])) {
			setNamedAttribute(strings[33], s, false);
		} else if (k.equals(strings[54])) {
			setNamedAttribute(strings[35], s, false);
		} else if (k.equals(strings[30])) {
			setNamedAttribute(strings[52], s, false);
		} else if (k.equals(strings[41])) {
			setNamedAttribute(strings[4], s, false);
		} else if (k.equals(strings[43])) {
			setColor(Color.decode(s));
		} else if (k.equals(strings[40])) {
			setHandpicked(Boolean.parseBoolean(s));
		} else if (k.equals(strings[7])) {
			setPixel(Double.parseDouble(s), pixelPoint != null ? pixelPoint.y : 0d);
		} else if (k.equals(strings[27])) {
			setPixel(pixelPoint != null ? pixelPoint.x : 0d, Double.parseDouble(s));
		}
	}

	public void setHandpicked(boolean b) {
		handpicked = b;

		pixelPoint = null;
	}

	private void setPixel(double x, double y) {
		pixelPoint = new Point2d(x, y);
	}

	public void setState(ItemState state) {
		this.state = state;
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
		ImageItem item = new ImageItem(new BaseItem(name));
		item.setFormat(io.LocSourceType.UHD);
		item.setQuality(Quality.UHD);
		item.setIndex(index);
		item.applyDefaults();

		item.setState(ItemState.UNCONVERTED);

		return item;

	}

	public boolean relocateTo(Reporter repo, Path newTarget) {
		if (isPatch(new ItemState[] { ItemState.PATCH }))
			return true;

		boolean conflict = ConflictChecker.hasConflict(this);
		if (conflict) {
			String msg = String.format(strings[46], this);
			Logging.LOGGER.warn(msg);
			repo.warning(msg);
		}

		Path currPath = getSourcePath();

		// Filter redundancies
		if (CollectionUtil.isPresent(currPath) || newTarget.equals(currPath)) {
			return false;
		}

		Logging.LOGGER.info(strings[22] + currPath + strings[42] + newTarget);
		Path bkpPath = getPathFromView();

		if (!setLocation(newTarget)) {
			return false;
		}

		boolean copied = false;

		if (conflict || !isPatch(new ItemState[] { ItemState.LOC_RAW })) {
			if (FileUtil.copyInto(currPath.toFile(), newTarget.toFile(), true)) {
				copied = true;
			}
		} else if (FileUtil.moveInto(currPath.toFile(), newTarget.toFile(), true)) {
			copied = true;
		}

		// Image did not move: restore the previous location
		if (!copied) {
			setLocation(bkpPath);
			return copied;
		}

		Path currSource = newTarget.resolve(bkpPath.getFileName());

		FileUtil.delete(currSource.toFile(), true);

		if (updateLinked(true)) {
			if (!currSource.equals(getPathFromView())) {
				FileUtil.createLink(currSource);
			}
		}

		applyDescription(null, getDescription(), null);

		setState(ItemState.PUBLISHED);
		setDirty(false);

		return copied;
	}

	public boolean export(Callback helpInfo, Task parent) {
		if (isPatch(new ItemState[] { ItemState.PUBLISHED, ItemState.DE, ItemState.LOC_RAW }) || isFinished())
			return true;

		if (!isPatch(new ItemState[] { ItemState.UNCONVERTED })) {
			parent.getReporter().error(strings[29] + this + strings[37]);
			return false;
		}

		if (helpInfo == null) {
			parent.getReporter().error(strings[45] + this + strings[55]);
			return false;
		}

		switch (getFormat()) {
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

		setDirty(true);
		if (!registerWithParent()) {
			return false;
		}
		if (!getDescription().commit(parent.getReporter())) {
			return false;
		}
		preview = null;
		attach(null);
		setDirty(false);
		clearCache();

		return true;
	}

	/**
	 * Exports the item as POI.
	 */
	private boolean submit(Task parent) {
		parent.getReporter().status(strings[14], new PlainMessage(strings[9] + getOwnerName() + strings[48]));

		RvVirtualStationBuilder shpTool = RvVirtualStationBuilder.create(getDescription(), getPosition(), io.LocSourceType.POI,
				ImageSize._8K, getOwnerName(), false, true); //
		shpTool.withKey(this.getKey()) //
				.withView(getOwnerView().toString()) //
				.withEnabled(true);

		boolean outcome = shpTool.export(new DecodeResult(null, null, null, ResultStatus.SUCCESS), null,
				parent.getReporter(), false);
		applyExportResult(shpTool.getResult());
		if (outcome) {
			parent.getReporter().status(strings[11], new PlainMessage(strings[10] + getOwnerName() + strings[32])); //
			setState(ItemState.DE);
		} else {
			parent.getReporter().message(new PlainMessage(strings[12]));
		}

		return outcome;
	}

	public static ImageItem createDisabled() {
		ImageItem item = new ImageItem();
		item.setEnabled(false);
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
	public boolean setPosition(@Nullable Point3 point) {
		return setPosition(point, false);
	}

	@Override
	public boolean setPosition(@Nullable Point3 point, boolean includingAll) {

		if (includingAll) {
			setHandpicked(point instanceof PickedPoint);

			if (isHandpicked()) {
				setPixel(point.getPixelX(), point.getPixelY());
				return true;
			}
			pixelPoint = null;
		}

		setDirty(true);

		return super.setPosition(point);
	}

	@Override
	public boolean setAttribute(Setting key, Object val, boolean z) {
		super.setAttribute(key, val, z);

		// Attributes might affect dirtiness
		return refreshDirty();
	}

	@Override
	public boolean refreshDirty() {
		dirty = parent == null ? true : !isChildOf(parent);
		return dirty;
	}

}
