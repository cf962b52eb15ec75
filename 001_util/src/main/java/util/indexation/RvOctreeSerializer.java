package util.indexation;

import app.appstate.RvAppState;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.files.CloudFileFormat;
import io.files.ExtensionFileFilter;
import io.octree.RvPointCloudIndexingOctree;
import io.workorder.RvOctreeConcatWorkOrder;
import io.workorder.SourceType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import octree.Point2l;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import org.apache.poi.ss.formula.eval.NotImplementedException;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvFileChooser;
import util.RvUtilFile;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import javax.swing.JFileChooser;

/**
 * Serializer that loads and writes point cloud octrees, both from the legacy
 * index formats and from the block based header format.
 * 
 * @param <T> The octree type being serialized
 */

public class RvOctreeSerializer<T extends RvPointCloudOctree> extends RvPointCloudSerializer<T>
{     
   protected final @NotNull T m_octree;
   
   /**
    * Convenience accessor...
    */
   protected void setOctree(T octree)
   {
      setTarget(octree);
   }   
    
   @Override
   public void setTarget(@NotNull T octree)
   {
      //It shouldn't be possible to get here...
      throw new NotImplementedException("Is this needed?");
   }
   
   @Override
   public @NotNull T getTarget()
   {
      return getOctree();
   }
   
   /**
    * Accessor for the octree that this serializer is pulling from.
    */
   public final @NotNull T getOctree()
   {
      return m_octree;
   }
   
   /**
    * @return  true if the octree has no root yet
    */
   @Override
   public boolean needsToLoad()
   {
      return !getOctree().hasRoot();
   }
   
   /*
    * Flat/Ranged meta info stored here
    */
   
   private RvPointRecordMeta m_rangedRecordMeta;
   
   private IRvSpatialIndexingFormat[] m_flatRecordFormats;
   
   /**
    * Accessor for the ranged meta (to support bitfields, etc).
    */
   public RvPointRecordMeta getRangedMeta()
   {
      return m_rangedRecordMeta;
   }
   
   /**
    * Set the ranged meta - ie, must be capable of using an RvAttribute and BitFields.
    * @param rvPointRecordMeta
    * @param maxLevels
    *       might be a more compact indicator...?
    * @param formatClass   Serialization class
    */
   public <C extends IRvSpatialIndexingFormat> void setRangedMeta(RvPointRecordMeta rvPointRecordMeta, int maxLevels, Class<C> formatClass)
   {
      m_rangedRecordMeta = rvPointRecordMeta;
      // A null format class keeps the previous flat formats, so they can drift from the new ranged
      // meta.
      if(formatClass != null)
         //Flatten the format into the packs according to the master ranged meta by final layer number.
         m_flatRecordFormats = RvPointCloudOctree.flattenRecordMeta(m_rangedRecordMeta, maxLevels, formatClass);
   }
   
   /**
    * Set the format classes (this is used externally for the clone).
    * @param vFormatsFlat
    */
   public void setFormatsFlat(IRvSpatialIndexingFormat[] vFormatsFlat)
   {
      m_flatRecordFormats = vFormatsFlat;
   }
   
   /**
    * Accessor for the flat format classes that writes data depending on the context
    */
   public IRvSpatialIndexingFormat[] getFormatsFlat()
   {  
      return m_flatRecordFormats;
   }
      
   /**
    * Obtain the format class that writes the data for a single node
    * @param depth   The depth of the node being written to disk.
    */
   public IRvSpatialIndexingFormat getFormat(int depth)
   {
      return m_flatRecordFormats[depth];
   }
   
   /**
    * Returns a RvPointRecordMeta that describes the point record data in the provided depth
    * @param depth   The depth
    * @return   The RvPointRecordMeta decribing the point records in the provided depth
    */
   public RvPointRecordMeta getMeta(int depth)
   {
      return m_flatRecordFormats[depth].getMeta();
   }
         
   /**
    * Max depth level
    */
   public int m_iLimitDepth;
   
   public void calcDepthMax(int depth)
   {
      m_iLimitDepth = Math.max(m_iLimitDepth, depth);
   }
   
   /**
    * Create a serializer defined by path, not a specific octree, to load from.
    * @param topFolder The folder to load from
    */
   public RvOctreeSerializer(Class<T> clsOctree, Path topFolder)
   {
      this(clsOctree, null, new SpatialIndexingParams());
      
      // The second argument to setPathTopDir is true here, which matches the setMainFile calls
      // elsewhere in this class.
      setPathTopDir(topFolder, true);
   }
   
   /**
    * Constructor that creates an object managing loading/saving/... a specific octree. 
    * @param theClass  The class of octree that this is symbiotically working on.
    * @param octreeSrc   The octree being managed or converted, or null if creating the octree from disk. 
    * @param params   The indexing parameters; updated from the octree when one is given.
    */
   public RvOctreeSerializer(@NotNull Class<T> theClass, 
                             @Nullable T octreeSrc, 
                             @Nullable SpatialIndexingParams params)
   {
      super(    theClass, 
                true, 
                params == null || params.m_rootRecordFormat == null ? 
                                          RvSpatialIndexingPointGroupFormat.OCTREE_V1 : 
                                          params.m_rootRecordFormat.getGroupFormat()
            );
      
      // params must be non-null here, even though the super call above allows null.
      m_params = Objects.requireNonNull(params);
      
      //Now file.. if we're reading, it's the destIndex file. If not, it is the first file to be created!
      File indexFile = m_params.indexationDir
                               .resolve(m_groupFormat.getMainHeaderFileName())
                               .toFile();
      setMainFile(indexFile, true);
      
      init(m_params.m_rangedMeta, 
           m_groupFormat, 
           params.indexationDir, 
           null, 
           m_params.m_dateCreated, 
           m_params.m_sourceType);

      if(octreeSrc == null)
      {
         m_octree = getNewInstance();
      }
      else
      {
         m_octree = octreeSrc;
         
         // For an existing octree, the bounding box and depth come from the tree and the global
         // counters start again from zero.
         m_BB = getOctree().getOctreeBoundingBox(false);

         m_iLimitDepth = getOctree().getDepthMax();
         
         m_iNumNodesGlobal = 0;
         m_iNumPointsGlobal = 0;
         
         params.m_dateCreated = new Date();
         // 2147483648 bytes is 2 GiB, which is the limit for each output file.
         params.m_iMaxFileSize = 2147483648L;
         
         params.m_sourceType = getOctree().getSourceType();
         params.gridSize = getOctree().getGridSize();
      }
   }
      
   /**
    * Constructor for use by the clone, which will set the external meta and dates
    * manually!!!
    */
   public RvOctreeSerializer(Class<T> theClass, RvPointRecordMeta meta, RvSpatialIndexingPointGroupFormat groupFormat,
                             Path parentDir, RvOctreeSerializer<T> visSource)
   {
      // The delegated constructor already runs init once. Calling init again overwrites the meta,
      // format and dates with those of the source serializer.
      this(theClass, parentDir);
      
      init(meta, groupFormat, parentDir, visSource, new Date(), visSource.m_sourceType);
   }
   
   public final void init(RvPointRecordMeta meta, 
                          RvSpatialIndexingPointGroupFormat groupFormat,
                          Path parentDir, 
                          RvOctreeSerializer<T> serSource, 
                          Date dateCreated,
                          SourceType.SourceTypeImport sourceType)
   {
      setMeta(meta);
      
      setGroupFormat(groupFormat);
      
      setMainFile(parentDir.resolve(groupFormat.getMainHeaderFileName()).toFile(), true);

      copyBasic(serSource);
      
      setDateCreated(dateCreated);
      
      m_sourceType = sourceType;
   }
   
   /**
    * Looks for a known index/header file in the top folder and builds the octree from it.
    * 
    * @return   The rooted octree built from folder
    * @throws IllegalArgumentException  If the folder does not contain an octree
    */
   public @NotNull T buildOctreeFromFolder() throws IllegalArgumentException
   {
      Path topPath = getPathTopDir();
      
      if(!RvUtilFile.isExistingDirectory(topPath))
         throw new IllegalArgumentException("Octree folder doesn't exist: "+topPath);
      
      //Look for index/header file based on RvSpatialIndexingPointGroupFormat values
      for(RvSpatialIndexingPointGroupFormat groupFormat : RvSpatialIndexingPointGroupFormat.values())
      {
         String mainHeaderFileName = groupFormat.getMainHeaderFileName();
         if(!RvUtil.isNullOrEmpty(mainHeaderFileName))
         {
            File index = topPath.resolve(mainHeaderFileName).toFile();
            if(index.exists())
            {
               Rvlog.logger.info("[CLOUD] " + "----- found file " + index.getName());
               // The depth limit is reset because readNodeIndexV1 rebuilds it from the node depths
               // through calcDepthMax.
               m_iLimitDepth = 0;
               setMainFile(index, true);
               setGroupFormat(groupFormat);
               return buildOctreeFromNodeIndex();
            }
         }
      }
      
      throw new IllegalArgumentException("Can't build octree from folder: " + 
                                         topPath + 
                                         ", doesn't contain a recognizeable header/index file format.");
   }
   
   
   public T buildOctreeFromNodeIndex()
   {
      RvBoundingBox bb = null;
      
      if(getMainFile().exists() == false)
      {
         Rvlog.logger.error("error : no index file in the octree at path : " + getMainFile().getAbsolutePath());
         return null;
      }

      m_fileCur = getMainFile();
      
      if(m_octree.hasRoot())
         Rvlog.logger.error("The octree root was already created?");
      
      String methodName;
      
      //If we've defaulted to the OCTREE_V1 format, do that. Otherwise, read the text index.
      if(getGroupFormat() == RvSpatialIndexingPointGroupFormat.OCTREE_V1)
      {
         try
         {
            m_iMaxFilesNeeded = 0;
            if(!openFile((short)0))
            {
               Rvlog.logger.error("Error reading octree: " + getMainFile().getAbsolutePath());
            }
         }
         catch(IOException e)
         { Rvlog.logger.error(Rvlog.toString(e));}
         
         return getOctree();
      }
      else
      {
         /*
          * The text index holds:
          *      BB
          *      Concat Method Name (optional)
          *      grid size
          *      metadataset
          */

         RvPointCloudPayload.ConcatenationMethodType concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
         methodName = "___";
         int gridSize = 200;
         RvMetadataSet metadataSet = new RvMetadataSet();
         
         //The text index has no layout, so use the legacy ranged meta.
         RvPointRecordMeta rangedMeta = RvSpatialIndexingPointFormats.createLegacyRangedMeta();
         // Depth 0 is used because the real depth is not known before the text index has been
         // read.
         setRangedMeta(rangedMeta, 0, getGroupFormat().getFormatClass());
         
         try(FileReader fileReader = new FileReader(m_fileCur))
         {
            try(BufferedReader reader = new BufferedReader(fileReader);)
            {
               bb = readBoundingBox(reader);
   
               //concat method - if there is none, reset the buffered reader line and that's fine.
               reader.mark(1000);
               methodName = reader.readLine();
               if(methodName != null)
               {
                  try
                  {
                     concatType = RvPointCloudPayload.ConcatenationMethodType.valueOf(methodName);
                  }
                  catch(IllegalArgumentException ex)
                  {
                     reader.reset();
                  }
               }
               else
                  reader.reset();
               
               //Now grid size
               gridSize = Integer.parseInt(reader.readLine());
               metadataSet.read(reader);
            }
         }
         catch(IllegalArgumentException | IOException e)
         { 
            //BB didn't work, we need that.
            if(bb == null)
            {
               Rvlog.logger.error("error reading bounding box for the octree at path : " + getMainFile().getAbsolutePath() + " :");
               Rvlog.logger.error(Rvlog.toString(e));
               return null;
            }
            //Ok, but not the methodName, so assume flat...
            else if(concatType == null)
            {
               Rvlog.logger.error( methodName +  " not an actual concat method! :");
               concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT;
            }
         }
      
         m_BB = bb;
         m_params.gridSize = gridSize;
         m_metadataSet = metadataSet;
         setConcatType(concatType);
         return concatType.loadOctree(this);
      }
   }
   
   @Override
   protected BlockType[] getBlocksToRead()
   {
      return BlockType.R_CONCAT_OCTREE_BLOCKS;
   }
   
   
   //Reads the bounding box (two lines of "x y z") from the text index.
   
   private static RvBoundingBox readBoundingBox(BufferedReader reader) throws IOException
   {
      Points.Point3f bbmin = readPoint(reader);
      Points.Point3f bbmax = readPoint(reader);

      RvBoundingBox bb = new RvBoundingBox();
      bb.add(bbmin);
      bb.add(bbmax);
      
      return bb;
   }
   
   private static Points.Point3f readPoint(BufferedReader reader) throws IOException
   {
      String line = reader.readLine();
      
      if (line == null)
         throw new EOFException("No line to read point from");
      
      String[]lineSplit = line.split(" ");
      if(lineSplit.length != 3)
         throw new IOException("reading points needs 3 groups, got "+lineSplit.length + " ( "+line+").");
      
      return new Points.Point3f(
            Float.parseFloat(lineSplit[0]), 
            Float.parseFloat(lineSplit[1]), 
            Float.parseFloat(lineSplit[2]));
   }
   
   /**
    * Sets the ranged meta; only ranged (not flat) metas are accepted.
    */
   public void setMeta(RvPointRecordMeta meta)
   {
      if(meta != null)
      {
         //! At this point, only the ranged formats are supported!
         if(meta.isFlat())
            Rvlog.logger.error("RvOctreeSerializer is expecting a ranged (not flat) RvPointRecordMeta!");
         else
         {
            // Formats are not flattened because no format class is given, so getFormat still uses
            // the previous flat formats.
            setRangedMeta(meta, m_iLimitDepth, null);
         }
      }
      else
      {
         m_rangedRecordMeta = null;
      }
   }
   
   /**
    * Almost part of a codec: setup the ranged meta with only the properties we want to be seen recorded in the octree.
    */
   public void setCompactRangedFormat(RvPointRecordMeta fastRangedMeta)
   {
      RvPointRecordMeta compactRangedMeta = new RvPointRecordMeta(-1, null);
      
      for(RvRangedPointRecordAttribute att : fastRangedMeta.getAttributes())
      {         
         switch(att.getType())
         {
            case SOURCE_ID :
               // Station IDs are sized from m_params.m_iMaxStationID instead of taking the
               // incoming attribute.
               setOptimizedRangeStationID(compactRangedMeta, m_params.m_iMaxStationID);
               break;
            case COORDS :
               setOptimizedRangeCoords(compactRangedMeta);
               break;
            case NORMAL :
            default :
               compactRangedMeta.addAttribute(att);
               break;
         }
      }
      
      // m_BB and m_iLimitDepth must already be set, because setOptimizedRangeCoords reads them.
      setRangedMeta(compactRangedMeta, m_iLimitDepth, RvSpatialIndexingPointFormats.defaultClass);
   }
   
   private void setOptimizedRangeCoords(RvPointRecordMeta rangedMeta)
   {
      final String sCoords = "XYZ";
      
      IntRange range = new IntRange(0,0);
      
      float fWorstPrecision = Float.MAX_VALUE;
      float width = (float)m_BB.lengthX();

      // 21 bits per axis gives 63 bits, which fits in 8 bytes for the coordinates.
      int     curBinBits  = 21;
      long    curBins     = 1 << curBinBits;
      
      int numBytes = 0;
      
      //cycle over granularity steps
      for(int i=0;i<=m_iLimitDepth;i++)
      {
         // The minimum number of bins needed to hold width at fPosPrecision. For example, a 100 m
         // width at 0.001 m needs 100000 bins.
         long binsMin = (long)Math.ceil(width / m_params.fPosPrecision);
         
         //Keep going down bits while the lower bit count still exceeds the desired number of bins.
         for(;;)
         {
            // The int shift wraps for curBinBits of 31 or more. Values start at 21 and only
            // decrease, so the shift stays in range.
            curBins = 1 << curBinBits;
            // Bits for three axes are rounded up to whole bytes, then reduced to the largest
            // bit count that fits in one byte less. For example, 21 bits give 63 bits and 8
            // bytes, so the next try is 7*8/3 = 18 bits.
            numBytes = (int)Math.ceil((curBinBits * 3)/ 8f);
            int nextBinBits = ((numBytes-1) * 8) / 3;
            if((1L << nextBinBits) > binsMin)
            {
               curBinBits = nextBinBits;
               Rvlog.logger.info(String.format("  Lowering to %d bits [%d,%d]", curBinBits, range.min(), range.max()));

               //Build down by recording the size that is being used
               if(range.max() != i)
               {
                  rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COORDS, 
                                                                           numBytes, 
                                                                           AttributeStyle.XYZ_CENTERED_MOTOR_FLEX, 
                                                                           new IntRange(range),
                                                                           sCoords));
                  
                  // A new depth range starts at level i once the bit count has been lowered.
                  range.set(i,i);
               }
               
               continue;
            }
            {
               range.max(i);
               break;
            }
         }
         
         //Die
         if(curBinBits == 0)
         {
            Rvlog.logger.error("Unable to determine bit depth");
            return;
         }
         
         Rvlog.logger.info(String.format(" settled on %d bits for level %d", curBinBits, i));
         
         fWorstPrecision = Math.min(width/curBins, fWorstPrecision);
         
         // Each deeper level halves the node width, so fewer bins are needed to keep the same
         // precision.
         width /= 2f;
      }
      
      numBytes = (int)Math.ceil((curBinBits * 3)/ 8f);
      rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.COORDS, 
                                                               numBytes, 
                                                               AttributeStyle.XYZ_CENTERED_MOTOR_FLEX, 
                                                               new IntRange(range),
                                                               sCoords));
      
      Rvlog.logger.info(String.format("  The worst precision is %.2e [mm]", fWorstPrecision*1000f)); 
   }
   
   /**
    * Clones the source octree using its existing Clash flags, and also writes it to disk.
    * @param octSrc  Octree to clone
    * @param pathOut [in] The output path, if null a folder choosing dialog is launched.
    * @return   The cloned octree, or null if there was no source or output path
    */
   public static RvPointCloudOctree createOctreeAttachment(RvPointCloudOctree octSrc, Path pathOut)
   {
      if(octSrc == null)
         return null;
      
      //Grab params and sub in the file.
      SpatialIndexingParams paramsDest = new SpatialIndexingParams();
   
      if(pathOut == null)
      {
         ExtensionFileFilter filter = CloudFileFormat.MSO.addExportFiltersToList(null, null);
         pathOut = RvFileChooser.browse("Save Octree Clone",
                  paramsDest.indexationDir, 
                  "Clone",
                  RvAppState.getCurrent().getApplicationFrame(), 
                  JFileChooser.DIRECTORIES_ONLY, 
                  Collections.singletonList(filter), 
                  true);
      }
   
      if(pathOut != null && RvUtilFile.ensureFolderExists(pathOut))
      {
         paramsDest.indexationDir = pathOut;
         
         //Build meta and add in the clash flag.
         paramsDest.m_rangedMeta = new RvPointRecordMeta(-1, null);
         addLayerClash(paramsDest.m_rangedMeta);
         
         IRvSpatialIndexingFormat[] vMetaFlat = RvPointCloudOctree.flattenRecordMeta(paramsDest.m_rangedMeta, octSrc.getDepthMax(), RvSpatialIndexingPointFormats.defaultClass);
   
         //Setup the node clone callback, which clones a node and slaps on a FLAG_DIST array
         UnaryOperator<RvOctreeNode> cbCloner = (nSource)->
         {
            RvPointCloudOctreeNode nodeSource = (RvPointCloudOctreeNode)nSource;
            RvPointCloudOctreeNode nodeDest = new RvPointCloudOctreeNode(nodeSource);
            
            // Each cloned node gets the flat format of its own depth, so vMetaFlat must cover
            // octSrc.getDepthMax().
            nodeDest.setFormat(vMetaFlat[nodeDest.getDepth()].compile(nodeDest));   
               
            if(nodeSource.hasClashes())
            {
               float[] vFlagDist = nodeSource.getFlagArray();
               nodeDest.setDataBytes(RvUtil.floatArrayToByteArray(vFlagDist));
               // The eigen point count is set to the number of flag floats, so each point becomes
               // one 4-byte FLAG_DIST record.
               nodeDest.setNbEigenPoints(vFlagDist.length);
            }
            else 
               nodeDest.setDataBytes(RvPointCloudOctreeNode.BYTES_EMPTY);
            
            return nodeDest;
         };
   
         //Clone the octree...
         RvPointCloudIndexingOctree octDest = RvPointCloudOctree.cloneOctree(octSrc, cbCloner);
         double nodeTest = octDest.getNodeGranularity(0); 
         if(nodeTest != octSrc.getNodeGranularity(0))
            Rvlog.logger.error("Mismatch!");
         
         //Now build the other outputs...
         RvOctreeSerializer<RvPointCloudIndexingOctree> serDest = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, octDest, paramsDest);
         // This overrides the formats that the constructor built from paramsDest, so that both
         // match the cloned nodes.
         serDest.setFormatsFlat(vMetaFlat);
         
         //..and write groups!
         try
         {
            RvOctreeConcatWorkOrder woConcat = new RvOctreeConcatWorkOrder(serDest, octSrc);
            woConcat.runConcat();
         }
         catch (IOException e){ Rvlog.logger.error(Rvlog.toString(e)); }
   
         
         return octDest;
      }
      
      return null;
   }
   
   /**
    * Add the RvRangedPointRecordAttribute that holds the clash distance flags.
    * @param rangedMeta
    */
   public static void addLayerClash(RvPointRecordMeta rangedMeta)
   {
      // 4 bytes hold one float clash distance for every depth, which is why IntRange.FULL is used.
      rangedMeta.addAttribute(new RvRangedPointRecordAttribute(  
                                       AttributePoint.FLAG_DIST, 
                                       4, 
                                       AttributeStyle.FLOATING, 
                                       IntRange.FULL, 
                                       "Clash"));
   }
   
   public final T getNewInstance()
   {
      try
      {
         return m_class.getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
         Rvlog.logger.error(Rvlog.toString(e));
         return null;
      }
   }
   
   /**
    * Copies the members of the input object into the current
    */
   protected void copyBasic(RvOctreeSerializer<T> input)
   {
      if(input == null)
         return;
      
      super.copyBasic(input);
      
      m_params       = input.m_params;
      m_iLimitDepth  = input.m_iLimitDepth;
      m_iDiscardedPoints = input.m_iDiscardedPoints;
   }

  /**
    * This method opens the old octree index format only.
    * @param oc   The octree to add into
    * @param node   The node to load
    * @return   False if there was an error reading
    * @throws IOException   If the data doesn't match 
    */
   public boolean readNodeIndexV1(T oc, RvPointCloudOctreeNode node) throws IOException
   {      
      // A new file is opened once the current block has been consumed. If opening fails, the whole
      // read is reported as failed.
      if(m_iBlockPos >= m_iCurBlockSize)
         if(!openNextFile())//read the block first
            return false;
      
      //make sure we have the parent...
      if(node != null && node.getOctreeStructure() instanceof RvPointCloudOctree)
      {
         RvPointCloudOctree octree = (RvPointCloudOctree)node.getOctreeStructure();
         
         //read 8-bit node map
         byte childByte = (byte)m_input.read();
                  
         //Prepare the bytes..
         node.computeNodeID();
                 
         //m_iNodeBytePosition accumulates the lengths of the nodes read so far.
         if(!node.setDataIndex(m_iNodeBytePosition))
            throw new IOException("readNodeIndexV1 failed.");
         
         //read Size of the node
         int lengthBytes = m_input.readInt();
         if(lengthBytes < 0)
            throw new IOException("readNodeIndexV1 read negative length.");
         
         //advance reader from the 1 byte + 4 bytes so-far read.
         m_iBlockPos += 5;
         m_iFilePosition += 5;
                  
         if(m_bNodeChecksum)
         {
            node.setCheckSum(m_input.readInt());
            m_iBlockPos += 4;
            m_iFilePosition += 4;
         }
                  
         node.setIsSmallNode(false);
         calcDepthMax(node.getDepth());         
         
         RvPointRecordMeta meta = octree.getMeta(node.getDepth());
         RvSpatialIndexingPointFormats.OCTREE_V1 format = new RvSpatialIndexingPointFormats.OCTREE_V1(node, meta);
         node.setFormat(format);

         node.setDataByteLength(lengthBytes);
         
         node.setFile(m_fileCur.toPath());
         m_iNodeBytePosition += lengthBytes;
         
         // A truncated file is detected here, after this node's length has been added to the
         // running offset.
         if(m_iNodeBytePosition > m_fileCur.length())
         {
            Rvlog.logger.error("Node start index is beyond the end of the file! "
                    + "Node '"+ node.getNodeIntegerGlobalId() +
                    "' indexed starting at byte offset "+(m_iNodeBytePosition-lengthBytes)+" with "
                    + "node length "+lengthBytes+", but filesize of '"+
                    m_fileCur+"' is only "+m_fileCur.length()+"bytes! "
                    + "The file is corrupted/truncated.");
            return false;
         }
         
         //for each child symbol indicated in the childbyte, create the child and add the current node as parent, recursively.
         for(byte i=0;i<8;i++)
         {
            if(RvUtil.getBit(childByte, i))
            {
               RvPointCloudOctreeNode childNode = oc.createNode(node.getBoundingBoxOctreeOfChild(i));
               node.setChild(i, childNode);
               childNode.setParent(node);
               childNode.setNodeLocalId(i);
               
               if(!readNodeIndexV1(oc, childNode))
                  return false;
            }
         }
         
         return true;
      }

      return false;
   }

   @Override
   public long getMaxFileSize()
   {
      return m_params == null 
               ? super.getMaxFileSize() 
               : m_params.m_iMaxFileSize;
   }
   
   @Override
   public long getReservedHeaderSize()
   {
      return m_params == null 
            ? super.getReservedHeaderSize() 
                  : m_params.m_iReserveHeaderSize;
   }

   /**
    * Adds the passed node to a list of octree nodes, regardless of whichever
    * organizational hierarchy this octree had to deal with.
    * @param node The node to add
    * @param addOneNodeSize The number of bytes the node represents
    */
   public void addNodeToFlatList(RvPointCloudOctreeNode node, int addOneNodeSize)
   {  
      if(node != null)
      {
         m_vNodeList.add(node);
         m_iAllNodesHeavySize += addOneNodeSize;
         
         ++m_iCurNodeGlobal;
      }
      else
         Rvlog.logger.error(String.format("Node[%d] is null!", m_iCurNodeGlobal));
   }     
   
   public static void printParams(SpatialIndexingParams params)
   {
      System.out.printf(paramsToString(params));
   }
   
   public static String paramsToString(SpatialIndexingParams params)
   {
      return String.format(
               " gridSize :: %d%n" +
               " limit :: %.2fmm%n" +
               " cut distance :: %dm%n" +
               " decimate :: %b%n" +
               " simplified BB :: %b%n" +
               " format :: %s%n"
               ,
               params.gridSize, 
               params.limitGranularity*1000f, 
               params.getMaxDistance(""), 
               params.bDecimation,
               params.useSimplifiedLocatorBB,
               EXT_MSO.getDotExt()
            );
   }
   
   public static final IRvFileExt.RvFileExt EXT_MSO      = new IRvFileExt.RvFileExt("mso");
   public static final IRvFileExt.RvFileExt EXT_MSR      = new IRvFileExt.RvFileExt("msr");
   @Deprecated public PrintWriter   m_indexWriter;
   public IRvFileExt.RvFileExt  m_flatNodeExt;
   public LongSupplier          m_cbSmallData;
   public ByteArrayOutputStream m_outSmallIndexList;
   public Integer               m_numSmallNodes      = 0;
   public Map<String,Point2l>   m_smallNodesMap;
   public long                  m_iDiscardedPoints   = -1;
   
   @NotNull public SpatialIndexingParams m_params;
      
   @Override
   public boolean writeInfoString(PrintWriter out, int iVerbosity)
   {
      if(!super.writeInfoString(out, iVerbosity))
         return false;
      
      if(m_params != null)
      {      
         if(m_params.m_dateCreated != null)
            out.println("Date created: "+DateFormat.getInstance().format(m_params.m_dateCreated.getTime()));
         else
            out.println("Date created: unknown");
         
         out.println("Source Path: "+m_params.sourcePath);
         out.println("Source: "+m_params.m_sourceType.name());
         
         out.println("Max distance from locator: " + m_params.getMaxDistance("")+"m");     
         out.println("Concentric: "+m_params.treatLocatorsConcentrically);
         
         out.println("Node grid size: "+m_params.gridSize);         
         out.println(String.format("Granularity limit: %.4fm", m_params.limitGranularity));
         out.println(String.format("Highest Precision: %.4fm", m_params.fPosPrecision));
         out.println("Max Station ID: "+m_params.m_iMaxStationID);
      }
      else
         Rvlog.logger.error("writeInfoString missing m_params.");
      
      out.println("Max depth level: "+m_iLimitDepth);
      
      if(m_BB != null)
      {
         Vectors.Vector3f vMin = RvTransformations.getMotorToReal(m_BB.minv());
         Vectors.Vector3f vMax = RvTransformations.getMotorToReal(m_BB.maxv());
         // The corners are mixed across the two motor-to-real vectors, which points to that
         // transform flipping the sign of x and y.
         out.println(String.format("Bounding Box: [%.2f, %.2f, %.2f]  [%.2f, %.2f, %.2f]", vMax.x, vMin.y, vMin.z, vMin.x, vMax.y, vMax.z));
      }
      
      if(m_iDiscardedPoints >= 0)
         out.println("Global points discarded: "+m_iDiscardedPoints);
      
      // Higher verbosity adds the ranged meta, then the ToC and flat metas. m_rangedRecordMeta
      // must be non-null for verbosity 1 or higher.
      if(iVerbosity < 1) {return true;}//base
      
      out.write("Ranged meta, ");
      
      m_rangedRecordMeta.printSelf(out);
      
      if(iVerbosity < 2) {return true;}//heavy on screen space
      
      printToC(out);
      
      if(m_flatRecordFormats != null)
      {
         out.println("\nFlat meta: ");
         for(int i=0; i < m_flatRecordFormats.length;i++)
         {
            out.write("Depth["+i+"] ");
            m_flatRecordFormats[i].getMeta().printSelf(out);
         }
         return true;
      }
      
      return true;
   }

   public void printToC(PrintWriter out)
   {
      out.write("\nBlock Toc [start, end, length]:\n");
      
      getRoot().printRecursive(out);
   }
   
   @Override
   public long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException
   {
      if(m_flatNodeExt != null)
      {
         m_iFilePosition = 0;
         return writeFileFlat(dataOut);
      }
      else
         return super.writeFile(dataOut, reportProgress);
   }
   
   
   @Override
   protected BlockType[] getHeaderBlocks()
   {
      return BlockType.W_CONCAT_OCTREE_BLOCKS;
   }
   
   @Override
   public long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException
   {
      long byteSizeCustom = super.writeBlock(dataOut, blockType);
      if(byteSizeCustom > 0)
         return byteSizeCustom;
      
      /*
       * If the blocktype wasn't taken care of by the super call, try to do it here.
       */
      switch(blockType)
      {
         case GRID_SIZE          : byteSizeCustom = writeSizedBlockInt(dataOut, m_params.gridSize, 4);                     break;
         case MAX_GRANULARITY    : byteSizeCustom = writeSizedBlockFloat(dataOut, m_params.limitGranularity, 4);           break;
         case COORD_PRECISION    : byteSizeCustom = writeSizedBlockFloat(dataOut, m_params.fPosPrecision, 4);    break;
         case RANGED_META        : byteSizeCustom = writeBlockRangedMeta(dataOut);                 break;          
         case MAX_STATIONS       : byteSizeCustom = writeSizedBlockInt(dataOut, m_params.m_iMaxStationID, 2);         break;
         case MAX_DISTANCE       : byteSizeCustom = writeSizedBlockInt(dataOut, m_params.getMaxDistance(""), 2);           break;
         case SMALLNODE_DATA     : byteSizeCustom = writeSmallNodeData(dataOut);                                           break;
         case SMALLNODE_INDEX    : byteSizeCustom = writeBlockSmallNodeIndex(dataOut);                                     break;
         
         default                 : byteSizeCustom = 0;
      }
      
      return byteSizeCustom;
   }
   
   @Override
   public boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException
   {
      if(super.readBlock(buff, blockType))
         return true;
      
      switch(blockType)
      {
         case GRID_SIZE          : m_params.gridSize = (int)BlockType.readIntType(buff, m_iCurBlockSize);                       break;
         case MAX_GRANULARITY    : m_params.limitGranularity = (float)BlockType.readFloatType(buff, m_iCurBlockSize);           break;
         case COORD_PRECISION    : m_params.fPosPrecision = (float)BlockType.readFloatType(buff, m_iCurBlockSize);    break;
         case RANGED_META        :
            try
            {
               // The order must mirror writeBlockRangedMeta: a short with the depth limit, then
               // the meta.
               int maxLevels = buff.readShort();
               RvPointRecordMeta rangedMeta = new RvPointRecordMeta(buff);
               setRangedMeta(rangedMeta, maxLevels, RvSpatialIndexingPointFormats.OCTREE_V1.class);
            }
            catch(IOException e)
            {
               Rvlog.logger.error("readBlock RANGED_META failed: "+Rvlog.toString(e));
                        return false;
            }break;          
         case MAX_STATIONS    : m_params.m_iMaxStationID = (short)BlockType.readIntType(buff, m_iCurBlockSize);                         break;
         case MAX_DISTANCE    : m_params.setDefaultMaxDistance((short)BlockType.readIntType(buff, m_iCurBlockSize));                   break;
         default :
            return false;
      }
      return true;
   }
   
   @Override
   protected void setDateCreated(Date date)
   {
      super.setDateCreated(date);
      m_params.m_dateCreated = getDateCreated();
   }
   
   @Override
   protected void setSourceType(SourceType.SourceTypeImport sourceType)
   {
      super.setSourceType(sourceType);
      m_params.m_sourceType = m_sourceType;
   }
   
   @Override
   protected boolean loadNodeIndices(CountingDataInputStream  buff, BlockType blockType, int iCurBlockSize) throws IOException
   {
      // Node indices load only into an octree without a root, so a second file cannot rebuild the
      // tree.
      if(!needsToLoad())
      {
         Rvlog.logger.error(blockType + " should never be reached by any file other than the MASTER! (fileIndex=0)");
         return false;
      }
      
      // The checksum flag must be set before loading, because readNodeIndexV1 reads an extra int
      // per node when it is set.
      m_bNodeChecksum = (blockType == BlockType.ALLNODE_INDEX_CHECKSUM);
      
      m_concatType.loadOctree(this);

      return true;
   }
   
   /**
    * Writes the Ranged meta.
    */
   public int writeBlockRangedMeta(DataOutputStream out) throws IOException
   {
      int byteSizeCustom;
      //Serialize to a buffer first so the block size is known
      ByteArrayOutputStream temp = new ByteArrayOutputStream(100);
      
      RvPointRecordMeta rangedMeta = getRangedMeta();

      // The block size covers the 2-byte depth short plus the serialized meta. The meta goes into
      // a buffer first because the size is written ahead of it.
      byteSizeCustom = 2 + rangedMeta.write(new DataOutputStream(temp));
      BlockType.writeSize32(out, byteSizeCustom);
      // This short is read back as maxLevels in readBlock RANGED_META before the meta itself.
      out.writeShort(m_iLimitDepth);
      temp.writeTo(out);
      
      return byteSizeCustom;
   }
   
   @Override
   public long writeBlockAllNodeIndex(DataOutputStream out, boolean bChecksum) throws IOException
   {
      int fileIndex = m_iFileIndex;            
      // getParseNodeEndIndex holds per-file triples. Entry 2*f is the first node index, 2*f+1 is
      // the heavy byte count, and 2*f+2 is the end node index, which is also the start of file
      // f+1.
      int startNodeIndex   = getParseNodeEndIndex().get(2*fileIndex  ).intValue();// start scan index for node heavy data in this file
      int endNodeIndex     = getParseNodeEndIndex().get(2*fileIndex+2).intValue();// end scan index for node heavy data in this file
            
      int numNodes = (endNodeIndex - startNodeIndex);
      
      //Header size: child mask byte + length int (+ checksum int)
      int headerNodeChunk = 5 + (bChecksum ? 4 : 0);
      
      // Each index entry is 5 bytes, or 9 with a checksum. For example, 1000 nodes with checksums
      // give a 9000 byte block.
      long numBytesNodeIndexList = numNodes * headerNodeChunk;
      
      BlockType.writeSize32(out, numBytesNodeIndexList);
      
      m_bNodeChecksum = bChecksum;
      for(int n=startNodeIndex; n < endNodeIndex; n++)
      {
         RvPointCloudOctreeNode nodeFlat = m_vNodeList.get(n);         
         out.write(nodeFlat.getActiveNodes());
         // The stored length is the point count times the record size for that depth, so the
         // length read back by readNodeIndexV1 matches the heavy data writeOneNode produces.
         out.writeInt(nodeFlat.getNbEigenPoints() * getFormat(nodeFlat.getDepth()).recordByteSize());
         if(bChecksum)
            out.writeInt(0);//checksum placeholder
      }
      return numBytesNodeIndexList;
   }
   
   
   private int writeBlockSmallNodeIndex(DataOutputStream out) throws IOException
   {
      int listByteSize = m_outSmallIndexList.size();
      // The extension is written as UTF-16, 2 bytes per char, plus a single length byte. For
      // example, "mso" takes 7 bytes.
      int ext16size    = m_flatNodeExt.getExt().length() * 2 + 1; // +1 for size-byte
      // The block is the extension, a 4-byte count and the raw index list.
      int byteSizeCustom     = ext16size + 4 + listByteSize;
         
      BlockType.writeSize32(out, byteSizeCustom);
      
      RvRangedPointRecordAttribute.writeStringUTF16(out, m_flatNodeExt.getExt());

      //Number of small nodes
      out.writeInt(m_numSmallNodes);
      
      //Write the rest of the raw data
      out.write(m_outSmallIndexList.toByteArray());
      
      return byteSizeCustom;
   }
   
   private long writeSmallNodeData(DataOutputStream out) throws IOException
   {
      BlockType.writeSize32(out, m_iAllNodesHeavySize);
      //Write out the small node data!
      long bytesTotal = m_cbSmallData.getAsLong();
      // m_cbSmallData writes the bytes itself. The size written up front is m_iAllNodesHeavySize,
      // so any difference corrupts later offsets.
      if(bytesTotal != m_iAllNodesHeavySize)
         Rvlog.logger.error("Output bytes written mismatch: " + bytesTotal + " - " + m_iAllNodesHeavySize);

      return m_iAllNodesHeavySize;
   }
   
   /**
    * Size in bytes of one node index entry: child mask byte, length int and checksum int.
    */
   @Override
   protected int getNodeIndexSize()
   {
      // This size matches the checksummed index layout only. calcCheckSumNodes divides the
      // ALLNODE_INDEX_CHECKSUM block by it to get the node count.
      return 9;
   }
   
   @Override
   public long writeNodeHeavyData(DataOutputStream out) throws IOException
   {
      int fileIndex = m_iFileIndex;
      int startNodeIndex   = getParseNodeEndIndex().get(2*fileIndex  ).intValue();// start scan index for node heavy data in this file
      long byteSizeCustom =  getParseNodeEndIndex().get(2*fileIndex+1);
      int endNodeIndex     = getParseNodeEndIndex().get(2*fileIndex+2).intValue();// end scan index for node heavy data in this file
      
      BlockType.writeSize32(out, byteSizeCustom);
       
      // The ALLNODE_DATA block starts at the current file position plus 6 bytes, so the header
      // must still fit inside the reserved header size. If it does not, nothing is written and 0
      // is returned.
      long iEndHeaderByte = m_iFilePosition + 6;
      
      if(iEndHeaderByte > getReservedHeaderSize())
      {
         Rvlog.logger.error("ALLNODE_DATA block starts at byte "+iEndHeaderByte+", which exceeds the reserved "
            + "header size ("+getReservedHeaderSize()+") and risks file legnth overflow.");
         
         return 0;
      }
      
      for(int n=startNodeIndex; n < endNodeIndex; n++)
      {
         writeOneNode(out, m_vNodeList.get(n));
         
         setProgress(100f * (n-startNodeIndex) / (endNodeIndex-startNodeIndex));
      }
      
      return byteSizeCustom;
   }
   
   private void writeOneNode(DataOutputStream out, RvPointCloudOctreeNode node) throws IOException
   {   
      // Data is loaded only when needed and is always unloaded afterwards, so writing a large tree
      // does not keep every node in memory.
      if(!node.isLoaded())
      {
         node.loadData();
         if(node.getDataBytes() == null)
            throw new IOException("Error: node is empty!");
      }

      //check for the number of points written == the number of points in the node
      AtomicInteger numLocalPoints = new AtomicInteger();
      
      RvSpatialIndexingPointFormats.OCTREE_V1 format = new RvSpatialIndexingPointFormats.OCTREE_V1(node, getMeta(node.getDepth()));
      
      // Write the data of the node.
      Stream<IRvSpatialIndexingRecord> stream = StreamSupport.stream(node.spliterator(), false);
      stream.forEach(rec -> 
               {
                  try
                  {
                     format.writeRecord(out, rec);      
                  }
                  catch(Exception ex)
                  {
                     Rvlog.logger.info("Error\n" + Rvlog.toString(ex));
                     return;
                  }
                  
                  // Only written points are counted, so a failed record makes the count check
                  // throw.
                  numLocalPoints.incrementAndGet();
               });
      if(node.getFile() == null)
         node.setFile(m_fileCur.toPath());

      if(numLocalPoints.get() != node.getNbEigenPoints())
         throw new IOException("Didn't write all the point records indicated by the node length!");
      
      node.unloadNodeEigenPointCloud();
   }
   

   public long writeFileFlat(DataOutputStream dataOut) throws IOException
   {
      //Clear the table of contents before writing.
      clearToC();
      
      BlockType[] blocks = BlockType.FLAT_OCTREE_BLOCKS;
      
      // The block count includes SMALLNODE_DATA, which is written after the listed blocks so that
      // it ends the file.
      writeSigAndNumBlocks(dataOut, blocks.length+1);
      writeBlocks(dataOut, blocks);
      
      //The small node data block comes last
      writeBlockFull(dataOut, BlockType.SMALLNODE_DATA);
      
      return m_iFilePosition;
   }
   
   @Override
   protected long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException
   {
      long iNodeFailed = -1;
     
      //Get the block first from the ToC...
      LongRange rngAllIndexBlock = getBlockDataLimits(BlockType.ALLNODE_INDEX_CHECKSUM);
      if(rngAllIndexBlock == null) 
      {
         Rvlog.logger.warn("Octree doesn't have header checksum info.");
         return iNodeFailed;
      }
      
      long nodeChunkSize = getNodeIndexSize();
      long numNodes = rngAllIndexBlock.size() / nodeChunkSize;
      if(!RvUtil.fitsInto32(numNodes))
      {
         Rvlog.logger.error("Number of nodes invalid/exceeds signed 32bit capability: " + numNodes);
         // Returns 0, which callers cannot tell apart from a failure at node 0.
         return 0;
      }
      
      //Skip past the child mask byte
      long iHeaderPos = rngAllIndexBlock.min() + 1;
      
      //Get that of the data block
      long iHeavyPos = getBlockDataStart(BlockType.ALLNODE_HEAVY_DATA);
      
      //cycle over the node headers
      for(int n=0; n < (int)numNodes; n++)
      {
         //jump to the index chunk of the current node
         long iNodeHeavyBytes;
         
         try
         {
            raf.seek(iHeaderPos);
         
            iNodeHeavyBytes = raf.readInt();
            int iChecksumSaved = raf.readInt();
            
            //Calculate the checksum.
            int iCheckSumNode = calcCheckSum(raf, iHeavyPos, iNodeHeavyBytes);
            
            if(bOverWrite)
            {
               //Overwrite checksum value
               raf.seek(iHeaderPos+4);
               raf.writeInt(iCheckSumNode);
            }
            else
            {
               if(iChecksumSaved != iCheckSumNode)
               {
                  iNodeFailed = n;
                  Rvlog.logger.error("Octree node " + n + " checksum [FAIL]. "
                          + "Should be: " + iChecksumSaved + ", calcualted: " +
                     iCheckSumNode);
                  
                  return iNodeFailed;
               }
            }
         }
         catch (IOException e)
         { 
            Rvlog.logger.error("Octree node " + n+" checksum exception occurred.");
            iNodeFailed = n;
            Rvlog.logger.error(Rvlog.toString(e));
            return iNodeFailed;
         }
         
         // Heavy data is stored contiguously in index order, so each node's data starts where the
         // previous node's ends.
         iHeavyPos += iNodeHeavyBytes;
         iHeaderPos += nodeChunkSize;
      }
      
      return iNodeFailed;
   }
   
   @Override
   public void readFlatData(CountingDataInputStream inStream) throws IOException
   {
      int numBlocks = readSigAndNumBlocks(inStream);
      
      if(numBlocks <= 0)
         throw new IOException("Wrong number of blocks in file! "+numBlocks);
      
      skipToReadBlocks(inStream, BlockType.FLAT_OCTREE_BLOCKS);
      closeCurrentFile();
   }
   
   @Override
   public Date getDateSurveyed()
   {
      return new Date(0);
   }

   @Override
   public boolean setDateSurveyed(Date dateSurveyed)
   {
      return false;
   }

   @Override
   public IRvFileExt.RvFileExt getRawFlatExt()
   {
      return EXT_MSR;
   }

   @Override
   public boolean readGroupHeader(DataInputStream in) throws IOException
   {
      throw new UnsupportedOperationException();
   }
   
   
   @SuppressWarnings("unchecked")
   @Override
   public <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass()
   {
      Class<?> cls = RvSpatialIndexingPointFormats.OCTREE_V1.class;
      return (Class<C>)cls;
   }
   
   
   /*
    * Iterator-like access to the node list
    */
   public List<RvPointCloudOctreeNode> m_vNodeList = new ArrayList<>();
   @Override
   public boolean hasNextNode()
   {
      if(m_iCurNode < m_vNodeList.size())
         return true;
      else
         return false;
   }
   
   public RvPointCloudOctreeNode getNextNode()
   {
      // This advances m_iCurNode and returns null once the list is exhausted or the index is
      // negative.
      if(m_iCurNode >= 0 && m_iCurNode < m_vNodeList.size())
      {
         RvPointCloudOctreeNode node = m_vNodeList.get(m_iCurNode);
         m_iCurNode++;
         return node;
      }
      else
         return null;
   }
   
   @Override
   protected Matrices.Mat4d getTransformation()
   {
      return RvMatrixTransformation.getIdentity4d();
   }


   @Override
   protected void setTransformation(Matrices.Mat4d mat)
   {
   }
   
   /**
    * @return The name of the serialized target
    */
   @Override
   public String getName()
   {
      return getTarget() == null 
            ? super.getName() 
            : getTarget().getProject().getName();
   }
   
   /**
    * Clears the loaded octree.
    */
   public void unload()
   {
      m_octree.clear();
   }

}
