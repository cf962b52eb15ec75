/*
 * Holds the image parameters of one panoramic locator: file-name suffixes, slice prefix, image
 * directory, longitude subdivision, margin, depth-buffer formats and latitude limit. The
 * initialize methods reset the suffix fields, then pass every tag/value pair to setLocatorTag.
 * setLocatorTag first tries the latitude tags in setLocatorTagBase and then the image tags. Last,
 * postParse fills in the default mask suffix and slice prefix and picks the block load mode from
 * whether the locator is UHD. Image base names join the slice prefix with mode, mask, patch,
 * canvas and type suffixes, and the path helpers resolve them against the locator pack's path.
 */
package pov.panoramic;

import java.awt.Dimension;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.stream.Stream;

import pov.LocFileLine;
import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;

import resource.HashableRectangle;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBuffer.DepthBufferVersion;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.logging.Rvlog;
import util.orga.RvStringMap;
import util.picking.CanvasDimensions;

public class PanoLocParams {
  //image parameters
  private static final int DEFAULT_REDUCTION_FACTOR = 4;
  /**
   * The two block load modes; the "image block load mode" tag matches them ignoring case, and
   * isMipMapMulti is true for any mode other than the RAM one.
   */
  public static final String imageBlockLoadModeFromRAM="FROM RAM";
  public static final String imageBlockLoadModeFromDISK="FROM DISK";
  /**
   * Bound used by setLimitLattitude to clamp the latitude limit to [-π/2, π/2].
   */
  private static final double PiOver2=Math.PI/2;

  @NotNull
  private RvLocator m_locator;
  /**
   * Set only by setUserDefinedLimitLatitude; once true, the plain "limit lattitude" tag is
   * ignored, so the override wins whichever tag comes first.
   */
  private boolean m_bIsLimitLattitudeUserDefined;
  /**
   * Radians, always clamped to [-π/2, π/2]; parsing the "limit lattitude" tag stores only negative
   * values.
   */
  private double m_limitLatitude;
  /**
   * For the gray, color and dezoom suffixes, null means "use the default", which the getters
   * compute: empty for a UHD locator, otherwise the format's own suffix.
   */
  protected String m_suffixImageGray;
  protected String m_suffixImageColor;
  protected String m_suffixImageMask= RvLocator.ImageFormat.MASK.getSuffix();
  protected String m_suffixImageDezoom;
  protected String m_imageSlicePrefix;

  private DepthBufferVersion m_depthBufferFormat =RvDepthBuffer.defaultDepthBufferFormat;
  private DepthBufferVersion m_depthBufferFormatPrevious;
  private String m_imageDirectory ="IMG";
  /**
   * Number of tile columns around the longitude; getNumRows is half of it.
   */
  private int m_subdivLong =1;
  private int m_imageMargin = 0;
  private int m_lowResoReductionFactor =DEFAULT_REDUCTION_FACTOR;
  private int m_pixelType = 0;

  private String m_imageBlockLoadMode= imageBlockLoadModeFromRAM;

  @NotNull
  private Dimension m_dimsOrig=new Dimension();
  @NotNull
  private Dimension m_dims=new Dimension();
  @Deprecated
  @NotNull
  protected String m_acquisitionKey ="";


  @NotNull
  public RvLocator getLocator() {
    return m_locator;
  }

  public PanoLocParams(@NotNull RvLocator loc){
    super();
    // Fails at once with a NullPointerException, so getLocator never returns null.
    m_locator=Objects.requireNonNull(loc);
    m_bIsLimitLattitudeUserDefined=false;
  }

  /**
   * Steps run in this order: clear suffixes, parse every entry, then postParse. postParse runs
   * last, so the load mode it derives from isUHD replaces any mode read from a tag, and it also
   * resets the mask suffix.
   */
  public void initialize(@NotNull RvStringMap map) {
    clearSuffix();
    map.forEach(this::setLocatorTag);
    postParse();
  }

  public void initialize(LocFileLine[] aLines) {
    clearSuffix();
    // Lines without a value are skipped by setLocatorTag(LocFileLine).
    Stream.of(aLines).forEach(this::setLocatorTag);
    postParse();
  }

  public void postParse() {
    setSuffix();
    setImageBlockMode(getLocator().isUHD()?imageBlockLoadModeFromDISK:imageBlockLoadModeFromRAM);
  }

  public Dimension getDimsOrig() {
    return m_dimsOrig;
  }

  public Dimension getDims() {
    return m_dims;
  }

  public void setDimsOrig(Dimension dimsOrig) {
    m_dimsOrig =dimsOrig;
  }

  public void setDims(Dimension dims) {
    m_dims=dims;
  }

  public int getNbSubdivLatUtil() {
    // Tile rows covering the useful latitude band, capped at getNumRows. Example: 8 columns and a
    // limit of -π/4 give 0.5*8*(0.5+0.25)=3 → ceil 3, below the 4 rows.
    int computed = (int) (Math.ceil(0.5*m_subdivLong*(0.5-getLimitLattitude()/Math.PI)));
    return Math.min(computed,getNumRows());
  }


  public int getNumRows() {
    // Truncates, so 5 columns give 2 rows.
    return (int) (0.5f*getNumCols());
  }

  public int getNumCols() {
    return m_subdivLong;
  }

  public void setNbSubdivLong(int subdivLong) {
    // A non-positive count is logged as an error but still stored.
    if (subdivLong<=0)
      Rvlog.logger.error("Invalid Subdivision count: {}",subdivLong);
    m_subdivLong = subdivLong;
  }

  public static int getUtilHeight(int height, double limitLattitude) {
    // Keeps the fraction 0.5 - limit/π of the height. Example: height 1000 and limit -π/4 → 750; a
    // limit of -π/2 keeps the whole height, and 0 keeps half.
    return (int) (height*(0.5-limitLattitude/Math.PI));
  }

  public int getUtilHeight(int height) {
    return getUtilHeight(height,getLimitLattitude());
  }

  public static double getLimitLattitude(int height, int utilHeight) {
    // Inverse of getUtilHeight: height 1000 and useful height 750 give rho 0.75 and angle
    // π*(0.5-0.75) = -π/4.
    double rho=utilHeight/(double)height;
    double angle=Math.PI*(0.5-rho);
    return angle;
  }

  public void setSliceImageDirs(String sName,String imageSlicesDirectory) {
    setImageSlicePrefix(sName);
    setImageDirectory(imageSlicesDirectory);
  }

  public boolean isLimitLattitudeUserDefined() {
    return m_bIsLimitLattitudeUserDefined;
  }

  public void setUserDefinedLimitLatitude(double limitLatitude) {
    // Raises the flag before storing, so later "limit lattitude" tags are skipped.
    m_bIsLimitLattitudeUserDefined=true;
    setLimitLattitude(limitLatitude);
  }

  public double getLimitLattitude() {
    return m_limitLatitude;
  }

  public void setLimitLattitude(double limitLatitude) {
    m_limitLatitude = RvUtil.clamp(limitLatitude,-PiOver2,PiOver2);
  }

  public DepthBufferVersion getDepthBufferFormat() {
    return m_depthBufferFormat;
  }

  public boolean setDepthBufferFormat(Object newValue) {
    // Accepts either the enum itself or its name as a String. Names are looked up with UNDEFINED
    // as the fallback. Any other type, null included, returns false and leaves the format
    // unchanged.
    if (newValue instanceof DepthBufferVersion) {
      m_depthBufferFormat =(DepthBufferVersion)newValue;
    }  else {
      if (!(newValue instanceof String))
        return false;
      m_depthBufferFormat =RvUtil.valueOf(DepthBufferVersion.class,(String)newValue, DepthBufferVersion.UNDEFINED);
    }
    return true;
  }

  public DepthBufferVersion getDepthBufferFormatPrevious() {
    return m_depthBufferFormatPrevious;
  }

  public void setDepthBufferFormatPrevious(DepthBufferVersion depthBufferFormatPrevious) {
    m_depthBufferFormatPrevious = depthBufferFormatPrevious;
  }


  public void setSuffixImageGray(String suffixImageGray) {
    m_suffixImageGray = suffixImageGray;
  }

  public String getSuffixImageGray() {
    // A suffix set by tag or setter wins; otherwise the default is computed from the locator's
    // current UHD flag on each call.
    if(m_suffixImageGray!=null)
      return m_suffixImageGray;
    return getLocator().isUHD()?"": RvLocator.ImageFormat.GRAY.getSuffix();
  }

  public void setSuffixImageColor(String suffixImageColor) {
    m_suffixImageColor = suffixImageColor;
  }

  public String getSuffixImageColor() {
    if(m_suffixImageColor!=null)
      return m_suffixImageColor;
    return getLocator().isUHD()?"": RvLocator.ImageFormat.COLOR.getSuffix();
  }

  public String getSuffixImageMask() {
    return m_suffixImageMask;
  }

  public void setSuffixImageMask(String suffixImageMask) {
    m_suffixImageMask = suffixImageMask;
  }

  public void setSuffixImageDezoom(String suffixImageDezoom) {
    m_suffixImageDezoom = suffixImageDezoom;
  }

  public String getSuffixImageDezoom() {
    if(m_suffixImageDezoom!=null)
      return m_suffixImageDezoom;
    // The default dezoom suffix comes from CanvasDimensions.Z rather than from an ImageFormat.
    return getLocator().isUHD()?"": CanvasDimensions.Z.getSuffix();
  }

  public String getImageSlicePrefix() {
    return m_imageSlicePrefix;
  }

  public final void setImageSlicePrefix(String imageSlicePrefix) {
    m_imageSlicePrefix = imageSlicePrefix;
  }

  public boolean isMipMapMulti() {
    // Exact string comparison, so any stored mode other than "FROM RAM" counts as multi.
    return !imageBlockLoadMode().equals(imageBlockLoadModeFromRAM);
  }

  public void setImageMargin(int imageMargin) {
    m_imageMargin = imageMargin;
  }

  public int getPixelType() {
    return m_pixelType;
  }

  public void setPixelType(int pixelType) {
    m_pixelType = pixelType;
  }

  public void setImageBlockMode(String imageBlockLoadMode) {
    m_imageBlockLoadMode = imageBlockLoadMode;
  }

  public String getImageDirectory() {
    return m_imageDirectory;
  }

  public void setImageDirectory(String imageDirectory) {
    m_imageDirectory = imageDirectory;
  }

  public int imageMargin() {
    return m_imageMargin;
  }

  public String imageBlockLoadMode() {
    return m_imageBlockLoadMode;
  }

  private int lowResoReductionFactor() {
    return m_lowResoReductionFactor;
  }



  protected final boolean setLocatorTag(String tag, String dataStr) {
    return setLocatorTag(tag,dataStr,-1);
  }

  protected final boolean setLocatorTag(LocFileLine line) {
    // Lines without a value are rejected before any parsing; the line number is passed along only
    // for error messages.
    if(!line.hasValue)
      return false;
    if (setLocatorTag(line.tag,line.value,line.num))
      return true;
    return false;
  }

  //square tile of the UHD image; columns and rows are counted from the last one
  HashableRectangle getSubRectUHD(@NotNull ImageResource res, byte col, byte row) {
    // Rows are half the columns, and each tile is a widthLong square. The margin is cut from both
    // sides of the width before dividing it by the column count.
    int nbSubdivLat=(int)(0.5*getNumCols());
    int imageMarginHR=imageMargin();
    int widthLong= (res.getWidth()-2*imageMarginHR)/getNumCols();
    // Example: width 8192, margin 0 and 8 columns give widthLong 1024, and col 0 gives x0 = 7*1024
    // = 7168. With 4 rows, row 0 gives y0 = 3*1024 = 3072.
    int x0=(getNumCols()-1-col)*widthLong;
    int y0=(nbSubdivLat-1-row)*widthLong;

    int subImgX0=x0+imageMarginHR;
    // Only x is shifted by the margin; y starts at the top of the image.
    int subImgY0=y0;
    int subImgW=widthLong;
    int subImgH=widthLong;
    // A col at or beyond the column count, or a row at or beyond the row count, makes an origin
    // negative and returns null.
    if( (subImgX0<0||subImgY0<0) )
      return null;
    return new HashableRectangle(subImgX0,subImgY0 ,subImgW,subImgH);
  }

  @Nullable
  private Path generateImagePath(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext, @Nullable Path pathImageDir, @Nullable String acquisitionKey) {
    // Without a directory there is no path. Without an extension the file name is the base name
    // alone.
    if (pathImageDir==null)
      return null;
    String fileName=(ext==null) ?
        generateImageBaseName(typeImage):
        generateImageFileName(typeImage,ext);
    return pathImageDir.resolve(fileName);
  }

  public Path getImagePathSansExt(LocImageType type){
    return getImagePathSansExt(type, m_acquisitionKey);
  }

  public Path getImagePathSansExt(LocImageType type,String acquisitionKey){
    return getImagePathSansExt(type,true,acquisitionKey);
  }

  public Path getImagePathSansExt(LocImageType type, boolean bAbsolute, String acquisitionKey){
    // A null extension makes the resulting path end at the base name.
    return generateImagePathLegacy(type,null,bAbsolute,acquisitionKey);
  }

  protected Path generateImagePathLegacy(@NotNull LocImageType typeImage, @NotNull ImageFileExt ext) {
    return generateImagePathLegacy(typeImage,ext,true,"");
  }

  private Path generateImagePath(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext, @Nullable Path pathPrefix) {
    if (pathPrefix==null)
      pathPrefix=getLocator().getPack().getLocImageDir(true,null);
    return generateImagePath(typeImage,ext,pathPrefix,null);
  }

  @Nullable
  protected Path generateImagePathLegacy(@NotNull LocImageType typeImage, @Nullable ImageFileExt ext, boolean bAbsolute, @Nullable String acquisitionKey) {
    final RvPanoResourcePack pack = getLocator().getPack();
    // Returns null when the locator has no pack; otherwise it resolves the name against the pack's
    // path.
    if (pack==null)
      return null;
    return generateImagePath(typeImage,ext,pack.getPath(),acquisitionKey);
  }

  public String generateImageFileName(LocImageType type, String suffix,ImageFileExt ext) {
    // The extra suffix goes between the base name and the dotted extension.
    return generateImageBaseName(type)+suffix+ext.getDotExt();
  }

  public String generateImageFileName(@NotNull LocImageType type, @NotNull ImageFileExt ext) {
    return generateImageBaseName(type)+ext.getDotExt();
  }

  public String generateImageFileOriginalName(@NotNull LocImageType type, String orgFilename, @NotNull ImageFileExt ext) {
    // The original file name takes the place of the slice prefix.
    return generateImageBaseName(type,orgFilename)+ext.getDotExt();
  }

  @NotNull
  public String generateImageBaseName(@NotNull LocImageType type) {
    // Gray and color go through their getters and so may fall back to defaults, while the mask
    // suffix is read straight from the field.
    return generateImageBaseName(type,getSuffixImageGray(),getSuffixImageColor(),m_suffixImageMask,getImageSlicePrefix());
   }

  @NotNull
  public String generateImageBaseName(@NotNull LocImageType type, String imageSlicePrefix) {
    return generateImageBaseName(type,getSuffixImageGray(),getSuffixImageColor(),m_suffixImageMask,imageSlicePrefix);
  }

  public static String generateDefaultImageFileName(LocImageType type, String imageSlicePrefix, ImageFileExt ext,
                                                           boolean bUHD) {
    return generateDefaultImageBaseName(type, imageSlicePrefix,bUHD)+ext.getDotExt();
  }

  public static String generateDefaultImageBaseName(LocImageType type, String imageSlicePrefix,boolean bUHD) {
    // A UHD name uses empty gray, color and mask suffixes; otherwise each takes its ImageFormat
    // suffix.
    String sGray= 	    		    bUHD? "":  RvLocator.ImageFormat.GRAY.getSuffix();
    String sColor= 				  bUHD? "":  RvLocator.ImageFormat.COLOR.getSuffix();
    String sMask= 		  		  bUHD? "":  RvLocator.ImageFormat.MASK.getSuffix();
    return generateImageBaseName(type,sGray,sColor,sMask,imageSlicePrefix);
  }

  @NotNull
  public static String generateImageBaseName(@NotNull LocImageType type, String suffixImageGray,String suffixImageColor,String suffixImageMask, @NotNull String imageSlicePrefix) {
    // A null prefix is only logged; the name is still built.
    if (imageSlicePrefix==null)
      Rvlog.logger.error("Undefined locator image prefix!");
    String suffix="";
    // The suffix is built in a fixed order: mode suffix (color, gray or the fixed depth suffix,
    // none for other modes), mask suffix, " PATCH", canvas-dimension suffix, then the type's own
    // suffix. The result is appended to the prefix.
    switch (type.getMode()) {
      case COLOR: suffix+=suffixImageColor;break;
      case GRAY:suffix+=suffixImageGray;break;
      case DEPTH:suffix+= RvLocator.ImageFormat.DEPTH.getSuffix();break;
      default:break;
    }
    if (type.isMask())
      suffix+=suffixImageMask;
    if (type.isPatch())
      suffix+=" PATCH";
    suffix+=type.getCanvasDim().getSuffix();
    suffix+=type.suffix();
    return imageSlicePrefix+suffix;
  }

  @Deprecated
  public LocatorSourceDescriptor describeMipMap(@NotNull LocatorSourceDescriptor base) {
    return base.withRectangle(new HashableRectangle(m_imageMargin, m_imageMargin, -m_imageMargin, -m_imageMargin));
  }




  public void setSuffix() {
    setSuffix(getLocator().isUHD());
  }

  protected void clearSuffix() {
    // Resetting to null makes the getters return to their computed defaults until a tag sets the
    // field again.
    m_suffixImageGray=null;
    m_suffixImageMask=null;
    m_suffixImageDezoom=null;
  }

  protected void setSuffix(boolean bUHD) {
    // The mask suffix is overwritten here on every call, so a "suffix mask" value read during
    // initialize is replaced by the default in postParse.
    m_suffixImageMask= bUHD? "": RvLocator.ImageFormat.MASK.getSuffix();

    //default prefix: the locator's input file name, else its name
    if (RvUtil.isNullOrEmpty(getImageSlicePrefix())) {
      if (RvUtil.isNullOrEmpty(getLocator().getInFileName())) {
        setImageSlicePrefix(getLocator().name());
      }
      else
        setImageSlicePrefix(getLocator().getInFileName());
    }

  }


  protected boolean setLocatorTagBase(String sTag, String sValue, int line) {
    try {
      // Tags are matched case-insensitively. false means "not a latitude tag" and lets
      // setLocatorTag try the image tags.
      switch (sTag.toLowerCase()) {
        case "limit lattitude": {
          if (!isLimitLattitudeUserDefined()) {
            double limitLatitude = Double.parseDouble(sValue);
            // Zero or positive limits are logged as errors and replaced by -1.225 before clamping.
            if (limitLatitude>=0) {
              Rvlog.logger.error("Locator "+getLocator().name()+" has an incorrect limitLattitude value : "+limitLatitude+" -> set to "+(-1.225));
              limitLatitude=-1.225;
            }
            setLimitLattitude(limitLatitude);
          }
          return true;
        }
        case "limit lattitude override": {
          setUserDefinedLimitLatitude(Double.parseDouble(sValue));

          return true;
        }
        default:
          return false;
      }
    } catch (NumberFormatException e) {
      if (line!=-1)
        Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}"  , getLocator().name(), line));
      else
        Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", getLocator().name()));
      Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number",sValue));
      Rvlog.logger.error(">>> continuing, but please solve.");
      return false;
    }
  }

  protected boolean setLocatorTag(String sTag, String sValue, int line) {
    if (setLocatorTagBase(sTag,sValue,line))
      return true;
    // The value is trimmed only for the image tags below.
    String value=sValue.trim();
    try {
      switch (sTag.toLowerCase()) {
        case "suffix grey": {
          // For a UHD locator the gray, color and mask suffixes are forced to empty, whatever the
          // tag holds; the dezoom suffix is not.
          setSuffixImageGray(getLocator().isUHD()?"": value); break;
        }
        case "suffix color": {
          setSuffixImageColor(getLocator().isUHD()?"": value); break;
        }
        case "suffix mask": {
          setSuffixImageMask(getLocator().isUHD()?"": value); break;
        }
        case "suffix dezoom": {
          setSuffixImageDezoom(value); break;
        }
        case "image prefix": {
          setImageSlicePrefix(value); break;
        }
        case "image margin": {
          setImageMargin(Integer.parseInt(value)); break;
        }
        case "nb slices": {
          //known tag, value ignored
          break;
        }
        case "image longitude subdivision": {
          setNbSubdivLong(Integer.parseInt(value)); break;
        }
        case "low reso reduction factor": {
          // Written straight to the field, since there is no setter; it is read only by the
          // private lowResoReductionFactor.
          m_lowResoReductionFactor=Integer.parseInt(value); break;
        }
        case "pixel type": {
          setPixelType(Integer.parseInt(value)); break;
        }
        case "image block load mode": {
          if (value != null) {
            // Unknown modes are logged and fall back to RAM.
            if (value.equalsIgnoreCase(imageBlockLoadModeFromDISK))
              setImageBlockMode(imageBlockLoadModeFromDISK);
            else {
              if (!value.equalsIgnoreCase(imageBlockLoadModeFromRAM))
                Rvlog.logger.error("Unknown image block load mode : "+value);
              setImageBlockMode(imageBlockLoadModeFromRAM);
            }
          }
          break;
        }
        case "image directory": {
          setImageDirectory(value); break;
        }
        case "depthbufferformat": {
          // Unrecognised format names become UNDEFINED instead of failing.
          setDepthBufferFormat(RvUtil.valueOf(DepthBufferVersion.class,value, DepthBufferVersion.UNDEFINED)); break;
        }
        case "previousdepthbufferformat": {
          setDepthBufferFormatPrevious(RvUtil.valueOf(DepthBufferVersion.class,value, DepthBufferVersion.UNDEFINED)); break;
        }
        default:
          return false;
      }
      // Every recognised tag returns true, including the ignored "nb slices".
      return true;
    } catch (NumberFormatException e) {
      if (line!=-1)
        Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}"  , getLocator().name(), line));
      else
        Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", getLocator().name()));
      Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number",value));
      Rvlog.logger.error(">>> continuing, but please solve.");
      return false;
    }
  }


  //copies the locator and all image parameters from source
  public void overwriteFrom(PanoLocParams source) {
    // The locator reference is shared, not copied, while both dimensions are copied into new
    // objects, so later changes to the source's Dimension instances do not leak in. The
    // user-defined latitude flag and the acquisition key are not copied.
    m_locator =source.m_locator;
    m_suffixImageGray =source.m_suffixImageGray;
    m_suffixImageColor =source.m_suffixImageColor;
    m_suffixImageMask =source.m_suffixImageMask;
    m_suffixImageDezoom =source.m_suffixImageDezoom;
    setImageSlicePrefix(source.getImageSlicePrefix());
    m_imageDirectory =source.m_imageDirectory;
    m_imageBlockLoadMode =source.m_imageBlockLoadMode;
    m_dimsOrig=new Dimension(source.m_dimsOrig);
    m_dims=new Dimension(source.m_dims);
    m_depthBufferFormat =source.m_depthBufferFormat;
    m_depthBufferFormatPrevious =source.m_depthBufferFormatPrevious;

    m_subdivLong =source.m_subdivLong;
    m_imageMargin = source.m_imageMargin;
    m_lowResoReductionFactor = source.m_lowResoReductionFactor;
    m_pixelType = source.m_pixelType;
    m_limitLatitude = source.m_limitLatitude;
  }

}
