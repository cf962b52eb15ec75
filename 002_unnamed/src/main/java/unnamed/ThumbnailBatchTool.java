package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import pov.LocImageType;
import pov.SerializeMSL;
import pov.panoramic.RvPanoResourcePack;

import resource.ImageResource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import util.logging.Rvlog;
import util.picking.CanvasDimensions;

public final class ThumbnailBatchTool {

	@NotNull
	private final RvPanoResourcePack context;
	private static final Log logger;

	//prevent outside instantiation
	private ThumbnailBatchTool(@NotNull RvPanoResourcePack pack) {
		context = Objects.requireNonNull(pack);
	}

	// exits with status 1 when every job succeeded, 0 otherwise
	public static void main(String... args) {
		Options options = parseArguments(args);
		boolean success = true;
		if (options != null) {
			List files = ProjectLaunchFile.findFiles(options.getRoot().toString());
			options.reporter = new ConsoleReporter(false, strings[3]);
			if (CollectionUtil.isEmpty((Collection) files)) {
				Rvlog.initialize(Paths.get(System.getProperty(strings[14]), strings[34]), strings[28]);
				success = runJob(options, null);
				System.exit(success ? 1 : 0);
				return;
			}

			Iterator iterator = files.iterator();
			while (iterator.hasNext()) {
				String file = (String) iterator.next();
				InstallableApp app = InstallableApp.open(Paths.get(file).getParent(), true);
				Options appOptions = options.copy();
				appOptions.setRoot(app.getPath());
				Path relative = options.getRoot().relativize(appOptions.getRoot());
				appOptions.setOutput(appOptions.getOutput().resolve(relative));
				Rvlog.initialize(appOptions.getOutput(), strings[22]);
				boolean result = runJob(appOptions, app);
				success = success && result;
			}
		}

		System.exit(success ? 1 : 0);
	}

	@Nullable
	public static Options parseArguments(String... args) {
		try {
			if (args.length == 0) {
				throw new IllegalArgumentException(strings[25]);
			}

			Options options = new Options();
			Deque<String> queue = new ArrayDeque<>();
			for (String arg : args) {
				queue.add(arg);
			}

			while (!queue.isEmpty()) {
				if (!parseArgument(queue, options)) {
					return null;
				}
			}

			if (CollectionUtil.isEmpty(options.getOutput())) {
				options.setOutput(options.getRoot());
			}

			return options;
		} catch (IllegalArgumentException e) {
			logger.error(strings[24], e.getMessage());
			logger.info(usage());
			return null;
		}
	}

	private static boolean parseArgument(Deque<String> queue, Options opts) throws IllegalArgumentException {
		String arg = queue.removeFirst();
		if (arg.startsWith("")) {
			String option = arg.substring(1);
			int action = -1;
			switch (option.hashCode()) {
				case -1335458389:
					if (option.equals(strings[33])) {
						action = 3;
					}
					break;
				case -840336334:
					if (option.equals(strings[8])) {
						action = 2;
					}
					break;
				case 63:
					if (option.equals("")) {
						action = 0;
					}
					break;
				case 100:
					if (option.equals("")) {
						action = 3;
					}
					break;
				case 104:
					if (option.equals("")) {
						action = 0;
					}
					break;
				case 111:
					if (option.equals("")) {
						action = 1;
					}
					break;
				case 116:
					if (option.equals("")) {
						action = 4;
					}
					break;
				case 117:
					if (option.equals("")) {
						action = 2;
					}
					break;
				case 3198785:
					if (option.equals(strings[48])) {
						action = 0;
					}
					break;
				case 3575610:
					if (option.equals(strings[47])) {
						action = 4;
					}
					break;
				case 148487876:
					if (option.equals(strings[27])) {
						action = 1;
					}
					break;
			}

			switch (action) {
				case 0:
					opts.reporter.info(usage());
					return false;
				case 1:
					opts.setPreviewOnly(PlatformInfo.isMac());
					return true;
				case 2:
					opts.overwrite = true;
					return true;
				case 3:
					opts.deleteSource = true;
					return true;
				case 4:
					String name = nextArgument(queue);
					opts.scanMode = CollectionUtil.enumValue(ScanMode.class, name, ScanMode.NONE);
					if (opts.scanMode == ScanMode.NONE) {
						throw new IllegalArgumentException(strings[11] + name);
					}
					return true;
				default:
					throw new IllegalArgumentException(strings[36] + option);
			}
		} else {
			// plain arguments give the root first, then the output directory
			Path path = FileUtil.toPath(arg, new String[0]);
			if (CollectionUtil.isEmpty(path)) {
				throw new IllegalArgumentException(strings[26] + arg);
			} else if (CollectionUtil.isEmpty(opts.getRoot())) {
				opts.setRoot(path);
				return true;
			} else if (CollectionUtil.isEmpty(opts.getOutput())) {
				opts.setOutput(path);
				return true;
			} else {
				throw new IllegalArgumentException(strings[12] + arg);
			}
		}
	}

	public static String usage() {
		StringBuilder builder = (new StringBuilder(strings[40])).append("\n");
		builder.append(strings[23]).append("\n");
		builder.append(strings[43]).append("\n");
		builder.append(strings[2]).append("\n");
		builder.append(strings[7]).append("\n");
		builder.append(strings[20]).append("\n");
		builder.append(strings[15]).append("\n");
		builder.append(strings[1]).append("\n");
		builder.append(strings[45]).append("\n");
		builder.append(strings[39]).append("\n");
		builder.append(strings[13]).append("\n");
		builder.append(strings[38]).append("\n");
		builder.append(strings[30]).append("\n");
		builder.append(strings[31]).append("\n");
		return builder.toString();
	}

	@Nullable
	public static String nextArgument(Deque<String> queue) {
		if (queue.isEmpty()) {
			return null;
		} else {
			return queue.removeFirst();
		}
	}

	public static SerializeMSL.MslResult processItem(@Nullable BaseItem item, @NotNull Options options) {
		if (item != null && item.isValid()) {
			RvPanoResourcePack pack = item.getPack();
			if (pack == null) {
				return SerializeMSL.MslResult.ERROR_PACK_UNAVAILABLE;
			} else {
				File file = resolveOutputPath(item, options).toFile();
				SerializeMSL exporter = new SerializeMSL();
				SerializeMSL.MslResult result;
				if (options.overwrite) {
					result = exporter.unpack(item, file);
				} else {
					result = exporter.pack(item, file, options.getName(), options.getFilters());

					if (!options.isPreviewOnly()) {
						saveThumbnails(options.getImageType(), pack, file.toPath(), true);
						if (!pack.isUHD()) {
							saveThumbnails(options.getImageType(), pack, file.toPath(), false);
						}
					}

					if (result == SerializeMSL.MslResult.SUCCESS && options.deleteSource) {
						FileUtil.delete(item.pathImageSlices(), true);
					}
				}

				if (result != SerializeMSL.MslResult.SUCCESS) {
					logger.error(strings[46], result.errorStr());
				}

				return result;
			}
		} else {
			return SerializeMSL.MslResult.ERROR_INVALID_SOURCE;
		}
	}

	private static Path resolveOutputPath(BaseItem item, Options options) {
		Path path = options.getOutput();
		Path relative = options.getRoot().relativize(item.getDirectory());
		if (CollectionUtil.isEmpty(path)) {
			path = options.getRoot();
		}

		path = path.resolve(relative);
		if (options.overwrite) {
			return path.resolve(strings[44]);
		}

		return path.resolve(strings[19]);
	}

	public static void saveThumbnails(ImageFormat format, @NotNull RvPanoResourcePack pack, Path path, boolean front) {
		LocImageType imageRequest = front ? LocImageType.Z_RES_UHD : LocImageType.Z_RES_BW;
		LocImageType thumbnailRequest = front ? LocImageType.TB_RES_COLOR : LocImageType.TB_RES_BW;
		ImageResource source = pack.getResource(imageRequest);

		try {
			BufferedImage image = source.loadNow();
			if (image != null) {
				BufferedImage scaled = ImageBytesReader.resize(image, CanvasDimensions.Z.getWidthImage(), CanvasDimensions.Z.getHeightImage());
				ImageBytesReader.write(scaled, path.resolve(format.withExtension(pack.baseFileName(imageRequest), true)).toFile(), format);
				ImageSaver.save(path.resolve(pack.baseFileName(thumbnailRequest)), scaled, format);
			}
		} catch (OutOfMemoryError | IOException e) {
			logger.error(strings[10], imageRequest.toString());
		}
	}

	public static boolean runJob(@NotNull Options options, InstallableApp app) {
		List itemList;
		int failures;

		logger.info(strings[29]);
		logger.info(strings[37]);
		logger.info(strings[41]);
		options.validate();

		if (!options.isValid()) {
			String error = strings[9];
			logger.error(error);
			throw new IllegalArgumentException(error);
		}

		itemList = ImageFileUtils.scan(options.getRoot().toFile(), options.scanMode);

		if (CollectionUtil.isEmpty((Collection) itemList)) {
			options.reporter.warn(strings[4] + options.scanMode + strings[0] + options.getRoot());
			return false;
		}

		if (options.deleteSource) {
			options.reporter.warn(strings[17]);
		}

		options.reporter.info(summarize(itemList));
		int size = itemList.size();
		failures = processItems(options, itemList);
		options.reporter.accept(100.0F, strings[42] + (size - failures) + "" + size + strings[32]);
		options.reporter.finish();
		return failures == 0;
	}

	protected static int processItems(Options options, List<BaseItem> items) {
		int size = items.size();
		int failures = 0;
		float step = 100.0F / (float) size;
		float progress = 0.0F;
		int index = 0;

		for (BaseItem item : items) {
			options.reporter.accept(progress, strings[5] + item.getName() + strings[35] + (index + 1) + "" + size + "");
			if (SerializeMSL.MslResult.SUCCESS.equals(processItem(item, options))) {
				options.reporter.info(strings[18] + item.getName() + "");
			} else {
				options.reporter.error(strings[16] + String.valueOf(item));
				failures++;
			}

			options.reporter.advance();
			progress += step;
			index++;
		}

		return failures;
	}

	protected static Options withPath(Options source, Path output) {
		Options result = new Options();
		result.deleteSource = source.deleteSource;
		result.reporter = source.reporter;
		result.overwrite = source.overwrite;
		result.setPreviewOnly(source.isPreviewOnly());
		result.setMatchSettings(source.matchSettings);
		result.setOutput(output);
		return result;
	}

	public static String summarize(List<BaseItem> list) {
		StringBuilder builder = new StringBuilder();
		int flagged = countFlagged(list);
		int others = list.size() - flagged;
		builder.append(strings[21] + others);
		builder.append(strings[6] + flagged);
		return builder.toString();
	}

	private static int countFlagged(List<BaseItem> list) {
		int count = 0;
		for (BaseItem item : list) {
			if (item.isUHD()) {
				++count;
			}
		}
		return count;
	}

	private static final String[] strings;

	// decodes the string table
	static {
		String[] decryptedStrings = new String[49];
		int stringsCounter = 0;
		String encrypted = "";
		int encryptedLength = "".length();
		char chunkLength = '\u0005';
		int offset = -1;
		int key = 109;
		boolean secondBlock = false;

		while (true) {
			offset++;
			char[] chars = encrypted.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 99;
						break;
					case 1:
						mask = 6;
						break;
					case 2:
						mask = 105;
						break;
					case 3:
						mask = 65;
						break;
					case 4:
						mask = 39;
						break;
					case 5:
						mask = 54;
						break;
					default:
						mask = 74;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			decryptedStrings[stringsCounter++] = new String(chars).intern();
			if ((offset += chunkLength) < encryptedLength) {
				chunkLength = encrypted.charAt(offset);
				continue;
			}

			if (secondBlock) {
				break;
			}

			encrypted = "";
			encryptedLength = "".length();
			chunkLength = '\u0004';
			offset = -1;
			key = 54;
			secondBlock = true;
		}

		strings = decryptedStrings;
		logger = Log.create();
	}
}
