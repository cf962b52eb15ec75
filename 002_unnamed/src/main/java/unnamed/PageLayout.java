package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points.Point2i;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public class PageLayout {
	public final static int maxSize = 8192;
	public final static String groupPrefix;
	public final static String defaultName;
	private final Map<String,List<DistanceField>> groups;
	private final Map<DistanceField,String> groupByTile;
	private final Map<String,Appearance2> images;
	private int groupCounter = 0;
	private final DistanceField rootTile;
	private Path outputDir;
	private static final String[] strings;

	// XOR-decodes the packed string constants
	static {
		String[] decoded = new String[7];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0006';
		int key = 2;
		boolean secondPart = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 48;
						break;
					case 1:
						mask = 57;
						break;
					case 2:
						mask = 19;
						break;
					case 3:
						mask = 29;
						break;
					case 4:
						mask = 34;
						break;
					case 5:
						mask = 48;
						break;
					default:
						mask = 92;
						break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			data = "";
			dataLength = data.length();
			chunkLength = '/';
			pos = -1;
			key = 31;
		}
		strings = decoded;
		groupPrefix = strings[3];
		defaultName = strings[0];
	}

	public PageLayout(@NotNull Collection<DistanceField> toPlace, @NotNull Path outputDir) {
		groups = new HashMap<>();
		groupByTile = new HashMap<>();
		images = new HashMap<>();
		rootTile = DistanceField.createEmpty();
		layoutPages(toPlace, outputDir);
	}

	private void layoutPages(@NotNull Collection<DistanceField> toPlace, @NotNull Path outputDir) {
		this.outputDir = outputDir;
		List<Rect> rectangles = new ArrayList<>();
		for (DistanceField tile:toPlace) {
			final int width = tile.paddedCellsX(true), height = tile.paddedCellsY(true);
			if (width > maxSize || height > maxSize) {
				String name = strings[1] + groupCounter;
				groupCounter += 1;
				tile.setOffset(0, 0);
				groups.put(name, CollectionUtil.toList(new DistanceField[]{tile}));
				groupByTile.put(tile, name);
				Appearance2 img = Appearance2.create(name, false, this.outputDir.resolve(name + ImageFormat.PNG).toString());
				images.put(name, img);

			} else {
				rectangles.add(new Rect(width, height, tile));
			}
		}
		rectangles.add(new Rect(rootTile.paddedCellsX(true), rootTile.paddedCellsY(true), rootTile));
		while (true) {
			RectPacker packer = new RectPacker(maxSize, maxSize, rectangles);
			if (!CollectionUtil.isEmpty(packer.getPlaced())) {
				String name = groupPrefix + groupCounter;
				groupCounter += 1;
				List<DistanceField> grp = placeTiles(packer.getPlaced());
				groups.put(name, grp);
				if (!CollectionUtil.isEmpty(grp)) {
					for (DistanceField t:grp) {
						groupByTile.put(t, name);
					}
				}
				Appearance2 img = Appearance2.create(name, false, outputDir.resolve(name + ImageFormat.PNG).toString());
				images.put(name, img);
			}
			rectangles = packer.getUnplaced();
			if (CollectionUtil.isEmpty(rectangles)) {
				break;
			}
		}
	}

	private Appearance2 imageFor(@NotNull DistanceField tile) {
		String name = groupByTile.get(tile);
		return name != null? images.get(name) : null;
	}

	private Point2i sizeOfTile(@NotNull DistanceField tile) {
		return sizeOfGroup(groupByTile.get(tile));
	}

	private Point2i sizeOfGroup(@NotNull String name) {
		List<DistanceField> group = groups.get(name);
		if (group == null) {
			return null;
		}
		BoundingCircle b = new BoundingCircle();
		b.addPoint(0, 0);
		for (DistanceField t:group) {
			Point2i offset = t.getOffset();
			b.addPoint(t.paddedCellsX(true) + (offset != null? offset.x : 0), t.paddedCellsY(true) + (offset != null? offset.y : 0));
		}
		if (!BoundingCircle.isEmpty(b)) {
			return null;
		}
		return new Point2i((int)b.getWidth(), (int)b.getHeight());
	}

	public void saveImages(double cellWidthMeters, double cellHeightMeters) {
		for (Map.Entry<String,Appearance2> entry:images.entrySet()) {
			String name = entry.getKey();
			Path path = entry.getValue().getPath();
			List<DistanceField> group = groups.get(name);
			if (group == null) {
				continue;
			}
			Point2i size = sizeOfGroup(name);
			if (size == null) {
				continue;
			}
			BufferedImage img = renderGroup(group, size.x, size.y, cellWidthMeters, cellHeightMeters);
			if (img == null) {
				continue;
			}
			ImageBytesReader.write(img, path.toFile(), ImageFormat.PNG);
		}
	}

	private BufferedImage renderGroup(@NotNull List<DistanceField> group, int width, int height, double cellWidthMeters, double cellHeightMeters) {
		BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		boolean debugMode = FlagUtils.isInteractive();
		boolean drawEdges = false;
		int edgeColor = ColorUtil.rgb(255, 0, 0);
		for (DistanceField tile:group) {
			Point2i offset = tile.getOffset();
			BufferedImage src = tile.toImage(cellWidthMeters, cellHeightMeters);
			if (src == null) {
				continue;
			}
			for (int x = 0; x < src.getWidth(); ++x) {
				if (offset.x + x >= width) {
					Log.Logger2.error(strings[5] + (offset.x + x) + strings[2] + width);
					if (!debugMode) {
						continue;
					}
				}
				for (int y = 0; y < src.getHeight(); ++y) {
					if (offset.y + y >= height) {
						Log.Logger2.error(strings[6] + (offset.y + y) + strings[4] + height);
						if (debugMode) {
							dst.setRGB(offset.x + x, offset.y + y, src.getRGB(x, y));
						}
						continue;
					}
					dst.setRGB(offset.x + x, offset.y + y, src.getRGB(x, y));
				}
			}
			if (drawEdges) {
				int x;
				x = offset.x + 0;
				if (x < width) {
					for (int y = 0; y < src.getHeight(); ++y) {
						if (offset.y + y < height || debugMode) {
							dst.setRGB(x, offset.y + y, edgeColor);
						}
					}
				}
				x = offset.x + src.getWidth() - 1;
				if (x < width) {
					for (int y = 0; y < src.getHeight(); ++y) {
						if (offset.y + y < height || debugMode) {
							dst.setRGB(x, offset.y + y, edgeColor);
						}
					}
				}
				int y;
				y = offset.y + 0;
				if (y < height) {
					for (x = 0; x < src.getWidth(); ++x) {
						if (offset.x + x < width || debugMode) {
							dst.setRGB(offset.x + x, y, edgeColor);
						}
					}
				}
				y = offset.y + src.getHeight() - 1;
				if (y < height) {
					for (x = 0; x < src.getWidth(); ++x) {
						if (offset.x + x < width || debugMode) {
							dst.setRGB(offset.x + x, y, edgeColor);
						}
					}
				}
			}
		}
		return dst;
	}

	private static List<DistanceField> placeTiles(List<Rect> rectangles) {
		List<DistanceField> out = new ArrayList<>();
		for (Rect rectangle:rectangles) {
			DistanceField tile = (DistanceField)rectangle.payload;
			tile.setOffset(rectangle.x, rectangle.y);
			out.add(tile);
		}
		return out;
	}

	public Pair<Appearance2,Point2i> locate(@Nullable DistanceField tile) {
		if (tile == null) {
			tile = rootTile;
		}
		Appearance2 localImage = imageFor(tile);
		Point2i localSize = sizeOfTile(tile);
		return new Pair<>(localImage, localSize);
	}
}
