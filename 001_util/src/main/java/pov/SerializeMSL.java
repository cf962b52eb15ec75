/*
 * Converts between a plain locator file with separate image files and a packed MSL container. pack
 * builds a concatenating serializer from the legacy locator and writes the locator file, plain or
 * encrypted with the given key. unpack reads the MSL, extracts image payloads into an IMG folder
 * beside the destination, regenerates absent masks from colour images and depth buffers, then
 * rewrites the locator. Both first call prepareMslJob, which checks the source extension and
 * prepares an empty output directory, and both store their destination serializer in m_serDest.
 * Outcomes are reported as MslResult codes rather than exceptions.
 */
package pov;

import app.MslNode;
import app.MslPayload;
import app.RootMslPayload;

import io.files.RvCrypt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;

import pov.panoramic.RvPanoResourcePack;

import resource.ImageResource;
import resource.MSLDataSource;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.ImageResourcePayload;
import util.indexation.RvLocatorSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;

public class SerializeMSL
{

  /**
   * Name of the image folder that getPathLocOutImg resolves beside a destination path.
   */
  public static final String IMG_MSL = "IMG";
  /**
   * Destination serializer created by the latest pack or unpack call; each call replaces it.
   */
  private RvLocatorSerializer m_serDest;
  /**
   * Receives error notices during mask generation; starts as a no-op notification so it is not
   * null.
   */
  private @NotNull IRvNotifProgress m_notif;

  /**
   * Negative codes are failures, zero is success, and positive codes are warnings that leave the
   * job successful.
   */
  public enum MslResult
  {
    SUCCESS                       (0),
    ERROR_DATA_CREATION_FAILED    (-1),
    ERROR_WRITING_TO_FILE_FAILED  (-2),
    ERROR_INVALID_SOURCE          (-3),
    ERROR_CREATE_OUT_DIR          (-4),
    ERROR_PACK_UNAVAILABLE        (-5),
    ERROR_MISSING_IMAGES          (-6),
    ERROR_AT_LEAST_ONE_MASK       (1);

    public final int value;
    MslResult(int value)
    {
      this.value = value;
    }
    public String errorStr()
    {
      switch (this)
      {
        case SUCCESS:                     return "No error";
        case ERROR_DATA_CREATION_FAILED:  return "Could not create output files (ERROR_DATA_CREATION_FAILED)";
        case ERROR_WRITING_TO_FILE_FAILED:return "Could not write to the loc file (ERROR_WRITING_TO_FILE_FAILED)";
        case ERROR_INVALID_SOURCE:        return "The source file is not a supported format (ERROR_INVALID_SOURCE)";
        case ERROR_CREATE_OUT_DIR:        return "Could not create output directory (ERROR_CREATE_OUT_DIR)";
        case ERROR_PACK_UNAVAILABLE:      return "Couldn't find the source pack";
        case ERROR_MISSING_IMAGES:        return "Some images are missing in the locator";
        case ERROR_AT_LEAST_ONE_MASK:     return "At least one mask gen failed (this is not a failure condition)";
      }
      throw new IllegalArgumentException("Unexpected value: " + this);
    }
    public boolean isError()
    {
      // Only negative codes count, so SUCCESS (0) and ERROR_AT_LEAST_ONE_MASK (1) return false.
      if (this.value < 0) return true;
      return false;
    }
  }

  private boolean fileEncryption = false;

  public SerializeMSL()
  {
    m_notif = NullNotification.NULL;
  }
  
  /**
   * Packs the images listed by locSrc, limited by imagesFilter, into concatenated output at
   * fileDest and writes the locator next to it. Prework and write failures return at once. Missing
   * images are only recorded, so packing still runs and ERROR_MISSING_IMAGES is returned once
   * every write has succeeded.
   */
  public MslResult pack(RvLocator locSrc, File fileDest, String cryptoKey, List<LocImageType> imagesFilter)
  {
    // I - Prework : _.MSL output path/out dir creation
    MslResult preworkResult = prepareMslJob(locSrc, fileDest);
    if( preworkResult != MslResult.SUCCESS) return preworkResult;
    MslResult finalResult =  MslResult.SUCCESS;

    // II - Write File Work
    Path pathLocFile = locSrc.getPathLocFile();
    RvLocatorSerializer serSrc = new RvLocatorSerializer(fileDest.toPath(), pathLocFile, null, true, RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY, imagesFilter);
    if( !serSrc.hasAllImages())
      finalResult = MslResult.ERROR_MISSING_IMAGES;

    // The concatenating destination is derived from the legacy source serializer, and startConcat
    // must succeed before any locator is written.
    m_serDest = RvLocatorSerializer.createConcatSerializerFromLegacy(serSrc, fileDest.toPath());
    if( !m_serDest.startConcat(null)){
      return MslResult.ERROR_DATA_CREATION_FAILED;
    }

    // With no key the locator is written in plain form into the parent of fileDest; otherwise it
    // is encrypted under a name that RvCrypt derives from the source locator file name.
    if(RvUtil.isNullOrEmpty(cryptoKey))
    {
      if(!RvLocatorSerializer.writeLocFile(locSrc, fileDest.toPath().getParent(), false)) return MslResult.ERROR_WRITING_TO_FILE_FAILED;
    }
    else
    {

      String destLoc = RvCrypt.getCryptedFile(FilenameUtils.getName(pathLocFile.toString()));
      File targetLocatorFile =  fileDest.toPath().getParent().resolve(destLoc).toFile();
      fileDest.mkdirs();
      try
      {
        // A target that is absent and cannot be created becomes an IOException, so every failure
        // in this branch yields ERROR_WRITING_TO_FILE_FAILED.
        if(targetLocatorFile == null || (!targetLocatorFile.exists() && !targetLocatorFile.createNewFile()))
          throw new IOException();
      String locFileContent = locSrc.writeLines(true);
      RvCrypt.encryptFile(cryptoKey, locFileContent, targetLocatorFile);
      }
      catch (IOException e)
      {
        return MslResult.ERROR_WRITING_TO_FILE_FAILED;
      }
    }
    return finalResult;
  }

  /**
   * Reverses pack: the source locator must own a pack that reports itself packed, and that pack's
   * MSL file is read through MSLDataSource. Images go to the IMG folder in the parent of fileDest,
   * e.g. /out/x.loc gives /out/IMG.
   */
  public MslResult unpack(RvLocator locSrc, File fileDest)
  {
    // I - Prework : _.MSL output path/out dir creation
    MslResult preworkResult = prepareMslJob(locSrc, fileDest);
    if( preworkResult != MslResult.SUCCESS) return preworkResult;
      
    // II - Decompose MSL file into single resources file
    RvPanoResourcePack pack = locSrc.getOrCreatePack(true);
    if (pack == null) return MslResult.ERROR_PACK_UNAVAILABLE;
    if( !pack.isPacked() ) return MslResult.ERROR_INVALID_SOURCE;
   
    // Slice prefix from the pack parameters, used later to name regenerated mask files.
    String orgFilename = pack.getParams().getImageSlicePrefix();
    Path pathMSL = pack.createMSLFileName(false);
    
    // III. Load Concat Serializer 
    MSLDataSource msl = MSLDataSource.createAndRead(pathMSL,null);
    Path pathTopDest = getPathLocOutImg(false, fileDest);
    RvLocatorSerializer serSrc = msl.getSerSrc();
    // The serializer read from the MSL must be ready and carry its own pack, because generateFiles
    // and generateMasks read images and depth buffers from that pack.
    if( !serSrc.isReady() )
      return MslResult.ERROR_DATA_CREATION_FAILED;
    if( serSrc.getPack()==null )
      return MslResult.ERROR_PACK_UNAVAILABLE;
    
    // III. Detach individual resources
    MslNode nodeRoot = serSrc.getRoot();
    Rvlog.logger.debug("{}", nodeRoot::toStringRecursive);// Spam to debug

    // IV. Write Individual Files (from Concat Serializer) 
    m_serDest = RvLocatorSerializer.createLegacySerializerFromConcat(serSrc, fileDest.toPath());
    // Any error result maps to ERROR_DATA_CREATION_FAILED. The non-fatal ERROR_AT_LEAST_ONE_MASK
    // is not an error, so one failed mask does not fail the unpack.
    if( generateFiles( pathTopDest, serSrc, nodeRoot, orgFilename, m_notif).isError() )
      return MslResult.ERROR_DATA_CREATION_FAILED;
    
    // V. Generate final Locator (from Concat Serializer) 
    if( !RvLocatorSerializer.writeLocFile(locSrc, fileDest.toPath().getParent(), true)  ) 
      return MslResult.ERROR_WRITING_TO_FILE_FAILED;
    
    return MslResult.SUCCESS;
  }

  // I. Prework : _.MSL output path/out dir creation
  public static MslResult prepareMslJob (RvLocator locSrc, File fileDest)
  {
    // Only a source with the plain locator extension is accepted; any other file or a folder gives
    // ERROR_INVALID_SOURCE before the destination is touched.
    File fileSource = locSrc.getPathLocFile().toFile();
    
    boolean bLocInput = RvLocator.EXT_LOCATORPLAIN.isFileExtension(fileSource);
    if( !bLocInput ){
      Rvlog.logger.error("An invalid source path was given must be an existing MSL/MSS file or a folder containing legacy .loc file(s) (searches recursively): {}\n",fileSource);
      return MslResult.ERROR_INVALID_SOURCE;
    }

    // bLocInput is always true here, so only the locator branches of determineDestPath apply; a
    // null or empty path, or a directory ensureEmptyDirectory rejects, gives ERROR_CREATE_OUT_DIR.
    Path pathOut = determineDestPath(bLocInput, fileSource, fileDest);
    if(RvUtil.isNullOrEmpty(pathOut) || !RvUtilFile.ensureEmptyDirectory(pathOut, false))
      return MslResult.ERROR_CREATE_OUT_DIR;
    
    Rvlog.logger.debug("\n    Input: {} \n    Output: {}",fileSource, fileDest);
    return MslResult.SUCCESS;
  }

  /**
   * When fileDest sits in the same directory as the source locator (paths compared ignoring case),
   * a one-time backup of the source is made and fileDest itself is returned. A destination with an
   * extension maps to its sibling IMG folder. An extensionless destination is used as the
   * directory.
   */
  protected static Path determineDestPath ( boolean bLocInput, File fileSource, File fileDest)
  {
    Path pathMslOut = null; 
    // With an empty destination and a locator source, only the local fileDest changes and null is
    // returned.
    if( RvUtil.isNullOrEmpty(fileDest)){ 
      if (!bLocInput)
        pathMslOut = getMslFileDest(pathMslOut, fileSource, fileDest);
      else
        fileDest = fileSource.toPath().getParent().toFile(); // Overwriting source loc directory
    }
    else  //(fileDest is Supplied)
    {
      if (bLocInput && fileSource.getParent().equalsIgnoreCase(fileDest.getParent()))
      { // Overwrite loc directory
        RvUtilFile.ensureBackupExistsOnce(fileSource, true);
        pathMslOut = fileDest.toPath();
      }
      else if( !IRvFileExt.RvFileExt.EMPTY.isFileExtension(fileDest) ) // fileDest is a file path
        pathMslOut = getPathLocOutImg(false, fileDest);
      else  //(fileDest is a directory)
        pathMslOut = fileDest.toPath();
    }
    return pathMslOut;
  }

  /**
   * For a source folder only the local fileDest changes and pathMslOut is returned as given; for a
   * source file the IMG folder in its grandparent is returned, e.g. /a/b/x.loc gives /a/IMG.
   */
  protected static Path getMslFileDest(Path pathMslOut, File fileSource, File fileDest)
  {
    if( fileSource.isDirectory() )
    { // Input is a Folder containing Loc(s) Info
      fileDest = fileSource.toPath().resolve(fileSource.getName()+RvLocator.EXT_LOCATORPLAIN.getDotExt()).toFile();
    }
    else
    { // Loc Info given only.
      fileDest = fileSource; // we are requesting .msl only (keep same base name)
      pathMslOut = getPathLocOutImg(true, fileDest);
      fileDest = pathMslOut.toFile();
    }
    return pathMslOut;
  }

  public static Path getPathLocOutImg(boolean bGrandparent, File fileDest)
  {
    // fileDest needs enough parent levels: e.g. /a/b/out.msl gives /a/b/IMG, or /a/IMG with
    // bGrandparent; a missing parent makes getParent return null and the next call throw.
    Path path = fileDest.toPath().getParent();
    if(bGrandparent) path = path.getParent();
    return path.resolve(IMG_MSL);
  }

  // III. Detach Individuals & Generate masks if needed
  private static MslResult generateFiles (@NotNull Path pathTopDest, @NotNull RvLocatorSerializer serSrc, @NotNull MslNode nodeRoot, 
          String orgFilename, @NotNull IRvNotification notif)
  {
    RvPanoResourcePack packPano =serSrc.getPack();
    if( packPano == null ) return MslResult.ERROR_PACK_UNAVAILABLE;
    RootMslPayload rootPayload = (RootMslPayload)nodeRoot.getPayload();
    // UHD packs regenerate no masks; otherwise all four mask kinds start as candidates and each
    // one found among the payloads is removed below, so only absent masks get generated.
    boolean bUHD = rootPayload.isUHD();
    List<LocImageType> masksToGen = bUHD? RvUtil.listOf() 
            : RvUtil.listOf(LocImageType.Z_RES_BW_MASK, LocImageType.HIGH_RES_BW_MASK, LocImageType.HIGH_RES_COLOR_MASK, LocImageType.Z_RES_COLOR_MASK);
        
    nodeRoot.forAllChildrenRecursive( n -> 
    {
      MslPayload mslPayload;
      if( (mslPayload=n.getPayload()) instanceof ImageResourcePayload )
      {
        ImageResourcePayload imagePayload = (ImageResourcePayload)mslPayload;
        // Light payloads are neither extracted nor removed from the mask list.
        if( imagePayload.isLight() ) return;
        LocImageType key = imagePayload.getKeyLoc();
        masksToGen.remove(key);
        String sFileName = imagePayload.getFile().getName();
        // Each resource keeps its payload file name inside pathTopDest, so two payloads sharing a
        // name write to the same file.
        File fileDest = pathTopDest.resolve(sFileName).toFile();
        imagePayload.extractToFile(fileDest);
      }
    });
    // The mask step's result is the result of the whole step; extraction itself reports nothing
    // here.
    return generateMasks(serSrc, masksToGen, pathTopDest, orgFilename, notif);
  }

  private static MslResult generateMasks ( @NotNull RvLocatorSerializer serSrc, @NotNull List<LocImageType> masksToGen, Path pathTopDest, 
          String orgFilename, @NotNull IRvNotification notif)
  {
    RvPanoResourcePack packPano =serSrc.getPack();
    if( packPano == null ) return MslResult.ERROR_PACK_UNAVAILABLE;
    
    // An empty list, as for UHD packs or when every mask was present, succeeds without loading any
    // resource.
    if( masksToGen.isEmpty() ) return MslResult.SUCCESS;
    
    // IV. Generate Required Masks
    MslResult res=MslResult.SUCCESS;
    for (LocImageType keyMask : masksToGen)
    {
      // Each mask is built from its non-mask counterpart and the depth buffer for that key in
      // DEPTH mode.
      LocImageType keyNonMask = keyMask.setMask(false);
      ImageResource resImg = packPano.getResource(keyNonMask);
      RvDepthBufferPano db = packPano.getDepthBufferNow(keyNonMask.setMode(RvLocator.ImageMode.DEPTH));
      // When the image or depth buffer is missing, only a notification error is raised and the
      // result is left unchanged.
      if ( resImg.exists() && db != null)
      {
        BufferedImage imMask = RvPanoResourcePack.createImageMask(keyMask, resImg.tryToLoadNow(), db, ImageFileExt.JPG);
        // A failed mask is logged and sets the warning code, but the loop goes on with the
        // remaining masks.
        if (imMask == null)
        {
          Rvlog.logger.error("Could not generate: "+keyMask);
          res=MslResult.ERROR_AT_LEAST_ONE_MASK;
        }
        else {
          // Saved as JPG under the original-name scheme of the pack parameters, using the slice
          // prefix read in unpack.
          String fileName = packPano.getParams().generateImageFileOriginalName(keyMask, orgFilename, ImageFileExt.JPG);
          RvUtilImage.saveImage(imMask, pathTopDest.resolve(fileName));
        }
      }
      else 
        notif.addError("Missing source data to generate missing masks.");
    }
    return res;
  }
}
