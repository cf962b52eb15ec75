/*
 * Cuts a large source image into a grid of square JPEG tiles, writes a downscaled copy of the
 * whole image, and records the grid geometry on a document or in a locator file. The source is
 * either a file, read whole or as two halves when it is at least wideThreshold pixels wide, or a
 * BufferedImage handed in by one constructor. Both tile and readDimensionAndTile derive the grid
 * from the static tileSize and overlap, rescale the image to fit whole tiles, call saveTile per
 * cell, and then fill the document's PanoLocParams and/or write the locator sidecar. tile also
 * pushes percentages through updateProgress and an optional ProgressMonitor. The static context
 * array, shared by all instances, changes how progress is counted, whether the first tile is
 * forced and whether the sidecar is written.
 */
package unnamed;

import io.LocSourceType;
import pov.LocImageType;
import pov.RvLocatorHelper;
import pov.StationType;
import pov.panoramic.PanoLocParams;
import util.HyperPath;
import util.RvMemoryUtil;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.RvDepthBuffer.DepthBufferVersion;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

public class TileExporter {
  public Point3d getOrigin() {
    return origin;
  }

  public void setOrigin(Point3d origin) {
    this.origin = origin;
  }

  private double getAngle() {
    return angle;
  }

  /**
   * Output directory.
   * 
   * @return the output directory resolved with the name
   */
  public Path getOutputDir() {
    return outputDir.resolve(getName());
  }

  public Path getOutputFile() {
    // Resolves the locator file inside the per-name directory; this passes true to ensureAppend,
    // while tile and readDimensionAndTile build their sidecar path with false.
    return getOutputDir().resolve(BaseItem.EXT_LOCATORPLAIN.ensureAppend(getName(), true));
  }

  /**
   * Leaves name, sourceFile and outputDir unset, so getOutputDir and the tiling methods depend on
   * them being assigned elsewhere before use.
   */
  protected TileExporter() {}

  /** Overlap in pixels. */
  private static int overlap;
  /**
   * Passed to resizeWithQuality for the downscaled full image; static, set to 0 by the static
   * block.
   */
  private static int quality;
  /** Tile image size. */
  private static int tileSize;
  /**
   * Width given to each tile column in the downscaled full image: size = baseTileWidth * tileCount
   * before the minWidth clamp.
   */
  private static int baseTileWidth;

  /** Number of tiles. */
  public int tileCount = -1;
  /** Blend edges. */
  public boolean blendEdges = true;
  /** Save preview. */
  public boolean savePreview = false;
  /** Preview size. */
  public int previewSize = 4096;
  /** Suffix string. */
  private String suffix = strings[41];
  /** Platform progress and message. */
  @Nullable
  private FileTableRow progress;
  /** Just increments on each run. */
  private int stepCount = 0;
  /**
   * Progress value captured at the start of readRegion and again before the tile loop; it is the
   * base that isToNext updates add to.
   */
  float percent;
  /**
   * When non-null it receives the source dimensions right after they are read and all grid
   * parameters at the end of tiling.
   */
  BaseItem document;
  /**
   * Set only by the BufferedImage constructor; readDimensionAndTile tiles it instead of reading
   * sourceFile.
   */
  private BufferedImage image;
  @NotNull
  private Path outputDir;
  @NotNull
  private File sourceFile;
  private int pageNumber;
  @NotNull
  private String name;
  /**
   * Scan format, forwarded unchanged to the locator file; the BufferedImage constructor leaves it
   * null.
   */
  public LocSourceType settings;
  /**
   * Passed to saveTile as the middle part of each tile path; only the FileTableRow constructor
   * sets it (to an empty string).
   */
  private String subfolder;
  public String title = "";
  public String keywords = "";
  public int orientation = 0;
  public String info = "";
  public Date date = new Date();

  /**
   * offset, scale and limit are stored as the black-and-white intensity minimum, medium and
   * maximum on the document and in the locator file.
   */
  private int offset = 0;
  private int scale = 1;
  private int limit = 255;

  /** Wide threshold. */
  public int wideThreshold = 35000;
  /** Angle. */
  private double angle = -1.25;
  /** Origin. */
  private Point3d origin = new Point3d(0, 0, 0);
  /**
   * The three axes and origin build the transform written with the grid; the defaults form an
   * identity orientation.
   */
  private Vector3d axisX = new Vector3d(1, 0, 0);
  private Vector3d axisY = new Vector3d(0, 1, 0);
  private Vector3d axisZ = new Vector3d(0, 0, 1);
  /** Minimum width. */
  public int minWidth = 5_000;

  @NotNull
  private Reporter reporter = SettingsKind.defaultReporter;



  public TileExporter(int pageNumber, @NotNull String name, @NotNull LocSourceType scanFormat,
      @NotNull File sourceFile, @NotNull Path outputDir) {
    // Overrides the field initializer for suffix; subfolder, progress and document stay unset
    // here.
    suffix = strings[8];
    this.pageNumber = pageNumber;
    this.name = Objects.requireNonNull(name);
    this.sourceFile = Objects.requireNonNull(sourceFile);
    this.outputDir = Objects.requireNonNull(outputDir);
    this.settings = Objects.requireNonNull(scanFormat);
  }

  /**
   * Instantiates a new tile exporter.
   *
   * @param sDoc {@link BaseItem}
   * @param r a {@link Reporter}
   */
  public TileExporter(@NotNull BaseItem sDoc, @Nullable Reporter r) {
    // Page number comes from the item id, the source from its UHD path, and the output base is the
    // parent of its root directory.
    this(sDoc.id(), sDoc.getName(), sDoc.getSourceType(),
        sDoc.getSourceUHD().toFile(), sDoc.getPathRootDir().getParent());
    this.document = sDoc;
    this.info = BaseItem.getCreatorName(sDoc);
    blendEdges = true;
    savePreview = false;
    previewSize = 4096;
    // Only this constructor lowers minWidth from its 5000 default.
    minWidth = 4_096;
    if (r != null) {
      reporter = r;
    }
    // Only the origin is taken from the item; the axes keep their unit defaults, unlike the
    // BufferedImage constructor.
    setOrigin(sDoc.getCenter());
  }

  /**
   * Instantiates a new tile exporter.
   *
   * @param sDoc {@link BaseItem}
   * @param image BufferedImage
   * @param outputDir base output directory
   * @param lastName file name inside the output directory
   */
  public TileExporter(@NotNull BaseItem sDoc, @NotNull BufferedImage image, Path outputDir,
      String lastName) {
    // Pixels come from image, so sourceFile here names no file to read; it only feeds
    // getFileBaseName and the NameFilter for the downscaled output name. pageNumber stays 0 and
    // settings null.
    Log3[] snapshot = getContext();
    this.document = sDoc;
    this.image = image;
    this.outputDir = outputDir;
    name = sDoc.name();
    sourceFile = outputDir.resolve(lastName).toFile();
    axisX = sDoc.axisX();
    axisY = sDoc.axisY();
    axisZ = sDoc.axisZ();
    origin = sDoc.getLocation();
    // Marks the log when no context is installed at construction time.
    if (snapshot == null) {
      Log3.mark("");
    }
  }

  /**
   * Instantiates a new tile exporter.
   *
   * @param project {@link FileTableRow} of <code>File</code> and progress
   * @param outputDir base output directory
   */
  public TileExporter(@NotNull FileTableRow project, @NotNull Path outputDir) {
    // Requires both arguments; name, page number, scan format and source file all come from the
    // row, which also stays as the progress sink.
    this.progress = Objects.requireNonNull(project);
    pageNumber = project.getPageNumber();
    name = project.getName();
    this.outputDir = Objects.requireNonNull(outputDir);
    settings = project.getScanFormat();
    subfolder = "";
    sourceFile = progress.getFile();
    // Installs a fresh four-slot context only when the current Log3 is null; since context is
    // static this affects every instance.
    if (Log3.current() == null)
      setContext(new Log3[4]);
  }

  /**
   * File name without extension, like "file".
   *
   * @return String
   */
  public String getFileBaseName() {
    return FilenameUtils.getBaseName(sourceFile.getName());
  }

  /**
   * Name of this export.
   *
   * @return String
   */
  public String getName() {
    return name;
  }

  /**
   * Get image file dimension only.
   *
   * @return Dimension or null on error
   */
  @Nullable
  protected Dimension readDimension() {
    return ImageBytesReader.readDimension(sourceFile);
  }

  /**
   * Report progress.
   *
   * @param callback {@link Task}
   * @param isToNext counts from prev instead of the current progress
   * @param prev perCentCompleted from prior step
   * @param more percentage for this step
   * @param msg String status message
   */
  final void updateProgress(Task callback, boolean isToNext, float prev, float more, String msg) {
    // Computes the new value either from prev (isToNext) or from the callback's current value, and
    // pushes it only when its integer part differs. Example: current 20, isToNext false, more 5
    // gives 25; isToNext true with prev 20 and more 10 gives 30, or 40 when no context is set,
    // because more is then added twice. A null callback makes this a no-op.
    Log3[] snapshot = getContext();
    if (callback == null)
      return;
    int current = callback.getProgress();
    float p = current;
    if (isToNext) {
      p = prev + more;
      if (snapshot == null) {
        p += more;
      }
    } else {
      p += more;
    }
    if (current != (int) p) {
      int v = (int) p;
      // The task panel is always updated; the row gets the value and, if non-null, the message
      // only when a progress row exists.
      callback.getPanel().setProgress(v);
      if (progress != null) {
        progress.setProgress(v);
        if (msg != null) {
          progress.setMessage(msg);
        }
      }
    }
  }

  /**
   * Reads a region of the source image, or the whole image.
   *
   * @param callback {@link Task}
   * @param prevPercent float
   * @param region <code>Rectangle</code> or null
   * @param doublePass for counting twice
   * @return BufferedImage or null on error
   */
  @SuppressWarnings({"resource", "cast"})
  public BufferedImage readRegion(Task callback, float prevPercent, Rectangle region,
      boolean doublePass) {
    BufferedImage img = null;
    // Records the starting progress so the read listener, which receives this exporter, has a base
    // value.
    int prog8 = callback == null ? 0 : callback.getProgress();
    percent = prog8;

    try (FileInputStream localFile = new FileInputStream(sourceFile);) {
      String suffix = FilenameUtils.getExtension(sourceFile.toString());
      // The reader is picked by the upper-cased file extension; when no reader matches, next()
      // throws and the outer catch returns null.
      ImageReader reader = ImageIO.getImageReadersBySuffix(suffix.toUpperCase()).next();
      reader.setInput(ImageIO.createImageInputStream(localFile), false);
      // The listener gets prevPercent, the callback and doublePass so it can turn read progress
      // into task progress.
      IIOReadProgressListener listener =
          new TileReadProgressListener(this, prevPercent, callback, doublePass, reader);
      reader.addIIOReadProgressListener(listener);
      if (region == null) {
        img = reader.read(0);
      } else {
        ImageReadParam param = reader.getDefaultReadParam();
        param.setSourceRegion(region);
        // A failed region read is logged only at debug and leaves img null, but the reader is
        // still cleaned up below; a failed whole-image read goes to the outer catch and is logged
        // as an error.
        try {
          img = reader.read(0, param);
        } catch (@NotNull Exception e) {
          Log.logger.debug(Log.describe(e));
        }
      }
      // Listeners are removed and the stream closed before dispose, so the reader holds no
      // reference to the file stream afterwards.
      reader.removeAllIIOReadProgressListeners();
      if (reader.getInput() != null) {
        if (reader.getInput() instanceof ImageInputStream)
          ((ImageInputStream) reader.getInput()).close();
      }
      reader.dispose();
      return img;
    } catch (@NotNull Exception re) {
      Log.logger.error(Log.describe(re));
      img = null;
    }
    return img;
  }

  /**
   * @return the progress stops of {@link #tile(Task)}
   */
  public static ProgressStop[] createStops() {
    // Seven consecutive stops from 0 to 100 percent for the phases of tile; the fifth, 30 to 70,
    // carries an extra argument of 50 and covers the tile loop whose tracker total tile sets.
    return new ProgressStop[] {
        new ProgressStop(0.0f, 1.0f),
        new ProgressStop(1.0f, 14.0f),
        new ProgressStop(14.0f, 20.0f),
        new ProgressStop(20.0f, 30.0f),
        new ProgressStop(30.0f, 70.0f, 50),
        new ProgressStop(70.0f, 85.0f),
        new ProgressStop(85.0f, 100.0f)
    };
  }

  /**
   * Tiling the image.
   *
   * @param callback {@link Task}
   * @return success
   */
  public boolean tile(@NotNull Task callback) {
    Log3[] snapshot = getContext();
    ProgressMonitor parent = callback.getProgressMonitor();
    // A child monitor is created only when the task has a parent monitor with a current stop; it
    // uses the stop's inner tracker stop if one exists, else the stop itself.
    ProgressMonitor m = null;
    if (parent != null) {
      ProgressStop p0 = parent.getStop();
      if (p0 != null) {
        ProgressStop inner = p0.getTracker().getStop();
        if (inner == null) {
          inner = p0;
        }
        m = new ProgressMonitor(inner, TileExporter.createStops());
      }
    }

    Dimension d = null;
    BufferedImage p = null;

    // Fractions of the remaining range given to each phase; TASK_RANGE_03 is used twice, before
    // and after the tile loop.
    final float TASK_RANGE_00 = 0.01F;
    final float TASK_RANGE_01 = 0.14F;
    final float TASK_RANGE_02 = 0.05F;
    final float TASK_RANGE_03 = 0.1F;
    final float TASK_RANGE_04 = 0.69F;

    int prog8 = callback == null ? 0 : callback.getProgress();
    // max is the percentage still left; with the callback at 20, max is 80 and the first step adds
    // 0.8.
    float cumu = prog8, max = 100.00F - cumu;

    updateProgress(callback, false, 0.0F, max * TASK_RANGE_00, strings[48]);
    if (m != null) {
      m.setMessage(new PlainMessage(strings[0]));
    }

    // Only the header dimensions are read here; the document gets them even when null, before the
    // null check.
    d = readDimension();
    if (document != null) {
      document.getParams().setDims(d);
    }
    if (d == null) {
      reporter.error(strings[36] + sourceFile);
      // The error path moves progress by -1 and stops before any output directory is created.
      updateProgress(callback, false, 0.0F, -1, strings[36] + sourceFile);
      return false;
    }
    float prevPercent = TASK_RANGE_01;
    if (d.width >= wideThreshold) {
      // The p argument is only overwritten by both readers; it carries no input.
      p = readInHalves(callback, prevPercent, d, p);
    } else {
      p = readWithFallback(callback, prevPercent, p);
    }
    if (p == null) {
      return false;
    }

    if (m != null) {
      m.setMessage(new PlainMessage(strings[15]));
    }
    Path outDir = getOutputDir();
    FileUtil.ensureDirectory(outDir);

    // Preview, tiles and the downscaled image all go into this subdirectory of the per-name output
    // directory.
    Path tmpDir = outDir.resolve(strings[1]);
    FileUtil.ensureDirectory(tmpDir);

    int width = d.width;
    int height = d.height;
    Dimension d2 = new Dimension(d);
    BufferedImage small;

    // Preview
    if (savePreview) {
      Log.logger.debug(strings[22]);
      // Preview is previewSize by previewSize / 2, matching the 2:1 shape the grid forces on the
      // image.
      small = ImageBytesReader.resize(p, previewSize, previewSize / 2);
      Log.logger.debug(strings[7]);

      boolean ok4 = ImageBytesReader.write(small, tmpDir.resolve(getName() + suffix
          + progress.getFormat()
              .getExtension()),
          ImageFormat.JPG);

      Log.logger.debug(strings[2] + ok4);
      small = null;
    }
    updateProgress(callback, false, 0.0F, max * TASK_RANGE_02, strings[46]);
    if (m != null) {
      m.setMessage(new PlainMessage(strings[52]));
    }

    // Two tiles per row of tile height; the image is scaled to fit whole tiles.
    int size, zx;
    // With tileSize 1024 and overlap 0, the step is 1024; a 10000-pixel-high image gives rows 9,
    // tileCount 18, zx 18432 and size 9216. Heights below the step give zero rows.
    int tileSizeX = TileExporter.tileSize - 2 * TileExporter.overlap;
    int rows = height / tileSizeX;
    this.tileCount = rows * 2;
    zx = tileSizeX * tileCount;
    size = zx / 2;

    // Rescaling happens whenever the width differs from columns times step, and the new height is
    // always half the width, whatever the source aspect ratio.
    if (zx != width) {
      reporter.info(strings[45]);
      p = ImageBytesReader.resize(p, zx, size);
      Log.logger.debug(strings[18]);
      // Memory is logged before and after asking for collection so the freed amount shows in the
      // log.
      RvMemoryUtil.printJVMMemoryInformations(true);
      Runtime runtime = Runtime.getRuntime();
      runtime.freeMemory();
      runtime.gc();
      Log.logger.debug(strings[13]);
      RvMemoryUtil.printJVMMemoryInformations(true);
      width = zx;
      height = size;
      d2.setSize(width, height);
    }

    updateProgress(callback, false, 0.0F, max * TASK_RANGE_03, strings[39]);
    if (m != null) {
      m.setMessage(new PlainMessage(strings[32]));
    }
    ProgressTracker pt = null;
    if (blendEdges) {
      BufferedImage topRow, bottomRow, topRowR, bottomRowR;
      // Strips of overlap columns from the left edge and from width - 1 - overlap; they later fill
      // tile borders in saveTile.
      topRow =
          TileExporter.overlap == 0 ? null : ImageBytesReader.crop(p, 0, 0, TileExporter.overlap, height);
      bottomRow = TileExporter.overlap == 0 ? null
            : ImageBytesReader.crop(p, width - 1 - TileExporter.overlap, 0, TileExporter.overlap, height);
      topRowR = topRow == null ? null : ImageBytesReader.convert(topRow);
      bottomRowR = bottomRow == null ? null : ImageBytesReader.convert(bottomRow);
      Log.logger.debug(strings[42]);
      // Progress base and remaining range are re-read so loop steps are measured from the current
      // task value.
      prog8 = callback == null ? 0 : callback.getProgress();
      percent = prog8;
      max = 100 - prog8;
      // One cell per column per row, e.g. 18 columns by 9 rows gives 162 tiles.
      int len = tileCount * rows;
      if (m != null) {
        ProgressStop p1 = m.getStop();
        pt = p1.getTracker();
        p1.getTracker().setTotal(len);
      }

      // without a context the first tile is written before the bound is checked
      for (int cell = 0; (snapshot == null && cell == 0) || cell < len; cell++) {
        saveTile(p, TileExporter.overlap, tileCount, rows, cell, tmpDir,
            this.subfolder, strings[1], getName(), topRowR, bottomRowR);

        // cell * 100 / len is integer division before scaling by 0.69; cell 81 of 162 gives 50,
        // then 34.5.
        float step = cell * 100 / len * TASK_RANGE_04;
        updateProgress(callback, true, percent, step, strings[53] + cell + "");
        if (pt != null)
          pt.setMessage(
              new PlainMessage(String.format(strings[30], cell + 1, len)));
      }
    }

    updateProgress(callback, false, 0.0F, max * TASK_RANGE_03, strings[19]);
    if (m != null) {
      m.setMessage(new PlainMessage(strings[44]));
    }

    // With 18 columns this starts at 2304; a source no wider than minWidth uses its own width, and
    // the final clamp makes the result at least minWidth, e.g. 2304 becomes 4096.
    size = baseTileWidth * tileCount;
    if (d.width <= minWidth)
      size = d.width;
    if (size < minWidth)
      size = minWidth;

    BufferedImage t4, t3, t2;
    RvMemoryUtil.printJVMMemoryInformations(true);
    reporter.info(strings[20]);
    t4 = ImageBytesReader.resize(p, size, size / 2);
    reporter.info(strings[26]);
    // Dropping the tiling image before collection lets its memory go once the smaller copy exists.
    p = null;
    RvMemoryUtil.printJVMMemoryInformations(true);
    Runtime runtime = Runtime.getRuntime();
    runtime.freeMemory();
    runtime.gc();
    Log.logger.debug(strings[13]);
    RvMemoryUtil.printJVMMemoryInformations(true);

    t3 = t4;
    // t3 is the same image as t4; this second pass keeps the size and applies the quality setting.
    t2 = ImageBytesReader.resizeWithQuality(t3, size, size / 2, quality);
    // The downscaled file is named from the default color base name for this export, shaped by the
    // NameFilter for the source file; its format follows that file name.
    File outFile = tmpDir
        .resolve(
            NameFilter
                .forFile(sourceFile)
                .toFileName(PanoLocParams.generateDefaultImageBaseName(LocImageType.Z_RES_COLOR, name, true),
                    true))
        .toFile();
    boolean ok3 = ImageBytesReader.writeFile(t2, outFile, ImageFormat.forFile(outFile));

    reporter.info(strings[2] + ok3);

    // Built from the axes and origin; the document stores it as is, while the locator file gets
    // its offset form.
    Mat4d m4 = MatUtil.fromAxes(axisX, axisY, axisZ, origin);
    if (document != null) {
      document.setTransformationMatrices(m4);
      PanoLocParams bounds = document.getParams();
      // Both the source dimensions and the rescaled tiling dimensions are stored, so readers can
      // map between them.
      bounds.setDimsOrig(d);
      bounds.setDims(d2);
      bounds.setImageSlicePrefix(name);
      bounds.setNbSubdivLong(tileCount);
      bounds.setImageMargin(overlap);
      bounds.setLimitLattitude(angle);
      bounds.setPixelType(0);
      document.setIsCalibrated(true);
      bounds.setImageBlockMode(strings[17]);
      document.set_BWINTENSITY_MIN(offset);
      document.set_BWINTENSITY_MED(scale);
      document.set_BWINTENSITY_MAX(limit);
      document.setComments(keywords);

      HyperPath first = new HyperPath(title, Path.class);
      document.setHyperlink(first);
      document.setDateCreation(date);
      document.setInFileName(getFileBaseName());

      document.getMetadataSet().addMetadata(strings[16], (Object) strings[33]);
      // Cleared last, after every setter above has run.
      document.setDirty(false);
    }
    // with a document the sidecar is only written when no context is set
    if (document == null || snapshot == null) {
      Mat4d offsetTransform = CoordinateFactory.toOffset(m4);

      String fn = getName();
      Path outName = outDir.resolve(BaseItem.EXT_LOCATORPLAIN.ensureAppend(fn, false));
      RvLocatorHelper.createStationLocatorFile(this.pageNumber, StationType.UHD,
          outName,
          fn, offsetTransform, d, d2, tileCount, TileExporter.overlap, angle,
          0, true, "", strings[17], offset,
          scale, limit, keywords, title,
          orientation,
          info, date,
          null,
          settings, getFileBaseName(), DepthBufferVersion.UNDEFINED, null);
    }
    // Pushes percent + 100 through the isToNext path as the closing step.
    updateProgress(callback, true, percent, 100.0F, strings[10]);
    if (m != null) {
      m.setMessage(new PlainMessage(strings[50]));
    }

    return true;
  }

  @SuppressWarnings("null")
  public boolean readDimensionAndTile() {
    Log3[] snapshot = getContext();
    // The dimensions come straight from the in-memory image, so this method reports no progress
    // and reads no file.
    Dimension d = new Dimension(image.getWidth(), image.getHeight());
    if (document != null) {
      document.getParams().setDims(d);
    }
    BufferedImage p = image;
    if (p == null) {
      return false;
    }
    Path outDir = getOutputDir();
    FileUtil.ensureDirectory(outDir);

    // Tiles go under a different subdirectory name than in tile, yet cellPrefix passed to saveTile
    // is the same entry as there.
    Path tmpDir = outDir.resolve(strings[11]);
    FileUtil.ensureDirectory(tmpDir);

    int width = d.width;
    int height = d.height;
    Dimension d2 = new Dimension(d);
    BufferedImage small;

    // Preview
    if (savePreview) {
      Log.logger.debug(strings[31]);
      small = ImageBytesReader.resize(p, previewSize, previewSize / 2);
      Log.logger.debug(strings[29]);

      boolean ok4 = ImageBytesReader.write(small, tmpDir.resolve(getName() + suffix
          + progress.getFormat()
              .getExtension()),
          ImageFormat.JPG);

      Log.logger.debug(strings[9] + ok4);
      small = null;
    }

    // Two tiles per row of tile height; the image is scaled to fit whole tiles.
    int size, zx;
    // Same grid rule as in tile: step = tileSize - 2 * overlap, columns = 2 * rows, image forced
    // to columns * step by half that.
    int tileSizeX = TileExporter.tileSize - 2 * TileExporter.overlap;
    int rows = height / tileSizeX;
    this.tileCount = rows * 2;
    zx = tileSizeX * tileCount;
    size = zx / 2;

    if (zx != width) {
      p = ImageBytesReader.resize(p, zx, size);
      Log.logger.debug(strings[24]);
      RvMemoryUtil.printJVMMemoryInformations(true);
      Runtime runtime = Runtime.getRuntime();
      runtime.freeMemory();
      runtime.gc();
      Log.logger.debug(strings[3]);
      RvMemoryUtil.printJVMMemoryInformations(true);
      width = zx;
      height = size;
      d2.setSize(width, height);
    }

    if (blendEdges) {
      BufferedImage topRow, bottomRow, topRowR, bottomRowR;
      topRow = TileExporter.overlap == 0 ? null : ImageBytesReader.crop(p, 0, 0, TileExporter.overlap, height);
      bottomRow = TileExporter.overlap == 0 ? null : ImageBytesReader.crop(p, width - 1 - TileExporter.overlap, 0,
          TileExporter.overlap, height);
      topRowR = topRow == null ? null : ImageBytesReader.convert(topRow);
      bottomRowR = bottomRow == null ? null : ImageBytesReader.convert(bottomRow);
      Log.logger.debug(strings[27]);

      // No progress is reported per tile here, unlike tile.
      int len = tileCount * rows;
      // without a context the first tile is written before the bound is checked
      for (int cell = 0; (snapshot == null && cell == 0) || cell < len; cell++) {
        saveTile(p, TileExporter.overlap, tileCount, rows, cell, tmpDir,
            this.subfolder, strings[1], getName(), topRowR, bottomRowR);
      }
    }

    // Same clamp as in tile, so the downscaled width is never below minWidth.
    size = baseTileWidth * tileCount;
    if (d.width <= minWidth)
      size = d.width;
    if (size < minWidth)
      size = minWidth;

    BufferedImage t4, t3, t2;
    RvMemoryUtil.printJVMMemoryInformations(true);
    t4 = ImageBytesReader.resize(p, size, size / 2);
    p = null;
    RvMemoryUtil.printJVMMemoryInformations(true);
    Runtime runtime = Runtime.getRuntime();
    runtime.freeMemory();
    runtime.gc();
    Log.logger.debug(strings[13]);
    RvMemoryUtil.printJVMMemoryInformations(true);

    t3 = t4;
    t2 = ImageBytesReader.resizeWithQuality(t3, size, size / 2, quality);
    File outFile = tmpDir
        .resolve(
            NameFilter
                .forFile(sourceFile)
                .toFileName(PanoLocParams.generateDefaultImageBaseName(LocImageType.Z_RES_COLOR, name, true),
                    true))
        .toFile();
    boolean ok3 = ImageBytesReader.writeFile(t2, outFile, ImageFormat.forFile(outFile));

    reporter.info(strings[2] + ok3);

    Mat4d m4 = MatUtil.fromAxes(axisX, axisY, axisZ, origin);
    if (document != null) {
      document.setTransformationMatrices(m4);
      PanoLocParams bounds = document.getParams();
      bounds.setDimsOrig(d);
      bounds.setDims(d2);
      bounds.setImageSlicePrefix(name);
      bounds.setNbSubdivLong(tileCount);
      bounds.setImageMargin(overlap);
      bounds.setLimitLattitude(angle);
      bounds.setPixelType(0);
      document.setIsCalibrated(true);
      bounds.setImageBlockMode(strings[23]);
      document.set_BWINTENSITY_MIN(offset);
      document.set_BWINTENSITY_MED(scale);
      document.set_BWINTENSITY_MAX(limit);
      document.setComments(this.keywords);

      HyperPath first = new HyperPath(title, Path.class);
      document.setHyperlink(first);
      document.setDateCreation(date);
      document.setInFileName(getFileBaseName());

      document.getMetadataSet().addMetadata(strings[54], (Object) strings[43]);
      document.setDirty(false);
      // With a document and a context the method ends here, skipping the locator file, matching
      // the condition in tile.
      if (snapshot != null) {
        return true;
      }
    }
    Mat4d offsetTransform = CoordinateFactory.toOffset(m4);

    String fn = getName();
    Path outName = outDir.resolve(BaseItem.EXT_LOCATORPLAIN.ensureAppend(fn, false));
    RvLocatorHelper.createStationLocatorFile(this.pageNumber, StationType.UHD,
        outName,
        fn, offsetTransform, d, d2, tileCount, TileExporter.overlap, angle, 0,
        true, "", strings[17], offset, scale, limit, this.keywords, title,
        orientation,
        info, date,
        null,
        settings, getFileBaseName(), DepthBufferVersion.UNDEFINED, null);
    return true;
  }

  /**
   * The incoming p is discarded; the result is the whole-image read, or null after both a thrown
   * exception and a null read are reported as an error.
   */
  public BufferedImage readWithFallback(Task callback, float prevPercent, BufferedImage p) {
    try {
      p = readRegion(callback, prevPercent, null, false);
      if (p != null) {
        reporter.info(strings[5] + getFileBaseName());
      }
    } catch (@NotNull Exception e) {
      Log.logger.error(Log.describe(e));
      p = null;
    }
    if (p == null) {
      reporter.error(strings[6] + getFileBaseName());
      p = null;
    }
    return p;
  }

  /**
   * Crops one tile out of the image, fills its outer border from the given strips where
   * needed and writes it as JPEG.
   *
   * @param p <code>BufferedImage</code>
   * @param overlap in pixels
   * @param columns number of tile columns
   * @param rows number of tile rows
   * @param cell tile index
   * @param tmpDir <code>Path</code>
   * @param middlePartPrefix String
   * @param cellPrefix String
   * @param lastName String
   * @param topRowR <code>BufferedImage</code>
   * @param bottomRowR <code>BufferedImage</code>
   */
  @SuppressWarnings("cast")
  public void saveTile(BufferedImage p, int overlap, int columns,
      final int rows, int cell,
      final Path tmpDir, final String middlePartPrefix, final String cellPrefix,
      final String lastName, final BufferedImage topRowR, final BufferedImage bottomRowR) {

    // type is kept so bordered tiles are rebuilt in the source's pixel layout.
    int w, h;
    int type = p.getType();

    // cellWidth, must be integer multiple.
    w = p.getWidth() / columns;
    // Cells run column by column within a row; x0 counts columns from the right and y0 rows from
    // the bottom. With 18 columns, 9 rows and step 1024, cell 20 is row 1, col 2, x0 15360, y0
    // 7168.
    int row = cell / columns;
    int col = cell - columns * row;
    int x0 = (columns - 1 - col) * w;
    int y0 = (rows - 1 - row) * w;

    // h is the full tile side with overlap on both sides.
    h = w + 2 * overlap;
    Rectangle src;
    int includeOverlap = 0;
    boolean inPaintedBorder = false;
    String meta = "";
    // The first and last columns take one overlap less width, the top image row (row == rows - 1,
    // y0 0) takes no overlap above, and row 0 takes one overlap less height and is flagged with
    // includeOverlap.
    if (overlap != 0) {
      if (col == columns - 1) {
        inPaintedBorder = true;
        meta = strings[40];
        if (row == rows - 1)
          src = new Rectangle(x0, y0, h - overlap, h);
        else if (row != 0)
          src = new Rectangle(x0, y0 - overlap, h - overlap, h);
        else {
          src = new Rectangle(x0, y0 - overlap, h - overlap, h - overlap);
          includeOverlap = 1;
        }
      } else if (col == 0) {
        inPaintedBorder = true;
        meta = strings[34];
        if (row == rows - 1)
          src = new Rectangle(x0 - overlap, y0, h - overlap, h);
        else if (row != 0)
          src = new Rectangle(x0 - overlap, y0 - overlap, h - overlap, h);
        else {
          src = new Rectangle(x0 - overlap, y0 - overlap, h - overlap, h - overlap);
          includeOverlap = 1;
        }
      } else {
        if (row == rows - 1)
          src = new Rectangle(x0 - overlap, y0, h, h);
        else if (row != 0)
          src = new Rectangle(x0 - overlap, y0 - overlap, h, h);
        else {
          src = new Rectangle(x0 - overlap, y0 - overlap, h, h - overlap);
          includeOverlap = 1;
        }
      }
    } else {
      inPaintedBorder = false;
      src = new Rectangle(x0, y0, h, h);
    }

    // The crop is converted before its data elements are copied into the bordered tile.
    BufferedImage tile =
        ImageBytesReader.convert(ImageBytesReader.crop(p, src.x, src.y, src.width, src.height));

    BufferedImage image3;
    if (inPaintedBorder || includeOverlap == 1) {
      Object dataElements = ImageBytesReader.getDataElements(tile);
      // The cropped area is placed at x overlap or 0 depending on which table entry meta matches;
      // the rest of the h by h tile is then filled from a strip.
      image3 = new BufferedImage(h, h, type);
      image3.getRaster().setDataElements(meta.equals(strings[47]) ? overlap : 0, 0,
          tile.getWidth(), tile.getHeight(), dataElements);

      // The strip rows follow the crop: from y0 - overlap, from y0 on the top image row, and one
      // overlap shorter on row 0.
      int srcX = 0, srcY = y0 - overlap, srcWidth = 0, srcHeight = h;
      if (row == rows - 1)
        srcY = y0;
      if (row == 0)
        srcHeight = h - overlap;

      BufferedImage border = null;
      if (meta.equals(strings[47])) {
        // The assignment inside the call also sets srcWidth to overlap for the copy below.
        border =
            ImageBytesReader.crop(bottomRowR, srcX, srcY, srcWidth = overlap, srcHeight);
        srcX = 0;
      } else if (meta.equals(strings[25])) {
        border =
            ImageBytesReader.crop(topRowR, srcX, srcY, srcWidth = overlap, srcHeight);
        // This strip is placed at the tile's right edge, h - overlap.
        srcX = h - srcWidth;
      }
      if (border != null) {
        Object dataElements2 = ImageBytesReader.getDataElements(border);
        // srcY is reset to 0 so the strip lands at the tile's top rather than at its image
        // coordinates.
        image3.getRaster().setDataElements(srcX, srcY = 0, srcWidth, srcHeight, dataElements2);
      }

      tile = image3;
      image3 = null;
    }

    // The path is built from row and column, so a cell written twice overwrites the same file.
    ImageBytesReader.writeFile(tile,
        ImagePack
            .tilePath(row, col, tmpDir, middlePartPrefix, cellPrefix, lastName,
                ImageRequest.TILE)
            .toFile(),
        ImageFormat.JPG);

  }

  /**
   * Both halves are read with the same base percent and no double counting.
   */
  @Deprecated
  public BufferedImage readInHalves(Task callback, float prevPercent, Dimension d,
      BufferedImage p) {
    try {
      final int width = d.width;
      final int height = d.height;

      // The first half is floor(0.5 * width) wide and the second takes the rest, e.g. 35001 splits
      // into 17500 and 17501.
      Rectangle first = new Rectangle(0, 0, (int) (0.5 * width), height);
      Log.logger.info(strings[51]);

      p = readRegion(callback, prevPercent, first, false);
      float prevPercent2 = prevPercent;
      if (p == null) {
        reporter.error(strings[4]);
        first = null;
        return null;
      }
      RvMemoryUtil.printJVMMemoryInformations(true);
      BufferedImage p0 = p;
      Rectangle second =
          new Rectangle((int) (0.5 * width), 0, width - (int) (0.5 * width), height);
      Log.logger.debug(strings[49]);

      p = readRegion(callback, prevPercent2, second, false);
      if (p == null) {
        reporter.error(strings[38]);
        second = null;
        return null;
      }
      RvMemoryUtil.printJVMMemoryInformations(true);
      Log.logger.debug(strings[12]);
      // The joined image is TYPE_INT_RGB, so any alpha in the source is dropped; SRC composition
      // copies pixels without blending.
      BufferedImage joinedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      RvMemoryUtil.printJVMMemoryInformations(true);
      Graphics2D graphics = joinedImage.createGraphics();
      graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0F));
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      Log.logger.debug(strings[35]);
      graphics.drawImage(p0, 0, 0, (int) (0.5 * width), height, null);
      RvMemoryUtil.printJVMMemoryInformations(true);
      Log.logger.debug(strings[37]);
      graphics.drawImage(p, (int) (0.5 * width), 0, width - (int) (0.5 * width), height, null);
      RvMemoryUtil.printJVMMemoryInformations(true);
      graphics.dispose();
      Log.logger.debug(strings[28]);

      RvMemoryUtil.printJVMMemoryInformations(true);
      // The two halves are dropped before collection, leaving only the joined image referenced.
      p0 = p = null;
      Runtime runtime = Runtime.getRuntime();
      runtime.freeMemory();
      runtime.gc();
      Log.logger.debug(strings[13]);
      RvMemoryUtil.printJVMMemoryInformations(true);
      p = joinedImage;
    } catch (@NotNull Exception e) {
      reporter.error(strings[14] + getFileBaseName());
      p = null;
    }
    return p;
  }

  /** Counts one more step and logs the count. */
  public void nextStep() {
    stepCount++;
    Log.logger.info(strings[21] + stepCount);
  }

  /**
   * Shared by every instance; whether it is null changes progress doubling in updateProgress,
   * forces the first tile in both tile loops and decides whether the locator file is written when
   * a document exists.
   */
  private static Log3[] context;

  public static void setContext(Log3 cx[]) {
    context = cx;
  }

  public static Log3[] getContext() {
    return context;
  }

  /**
   * Every message, file-name part and metadata key used above is an index into this 55-entry table
   * filled by the static block.
   */
  private static final String[] strings;

  static {
    String[] decoded = new String[55];
    int count = 0;
    // The context is installed before anything else, so it is non-null from class load until
    // setContext replaces it.
    setContext(new Log3[4]);
    String encoded = "";
    int encodedLength = "".length();
    char chunkLength = '\u0014';
    int position = -1;
    int key = 89;
    boolean secondPart = false;
    // Each pass turns one chunk into one table entry; after the first chunk, each chunk's length
    // is the character that follows the previous one, and the loop moves to the second source with
    // a new key, then ends when that one is used up.
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 9;
            break;
          case 1:
            mask = 65;
            break;
          case 2:
            mask = 1;
            break;
          case 3:
            mask = 23;
            break;
          case 4:
            mask = 110;
            break;
          case 5:
            mask = 102;
            break;
          default:
            mask = 2;
            break;
        }
        // Each character is XORed with the key combined with a mask that repeats every seven
        // positions.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      encoded = "";
      encodedLength = "".length();
      chunkLength = '\u0014';
      position = -1;
      key = 76;
      secondPart = true;
    }
    strings = decoded;
    // Grid defaults for all instances: no overlap, 1024-pixel tiles and 128 pixels per column in
    // the downscaled image.
    overlap = 0;
    quality = 0;
    tileSize = 1024;
    baseTileWidth = 128;
  }

}
