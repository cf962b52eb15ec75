package util.indexation;

import app.HeavyMslPayload;
import app.ITreeNode;
import app.MetaDataMslPayload;
import app.MslNode;
import app.MslNodeHelper;
import app.MslPayload;
import app.PointerMslPayload;
import app.RootMslPayload;
import app.TocMslPayload;
import app.site.RvTransformations;

import io.CountingDataInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import octree.RvPointCloudPayload;

import pov.LocImageType;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.panoramic.RvPanoResourcePack;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Vectors;

import util.RvDebug;
import util.RvUtilFile;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * Wrapper class for reading and writing legacy LOC files and MSL files
 */
public class RvLocatorSerializer extends RvPointCloudSerializer<RvLocator> {
	public static final int HANDSHAKE_BYTES = 40;

	protected int m_iViewLoc = -1;
	@Nullable
	PackMslPayload m_nodeTarget = null;
	protected int m_iNumLocs = 0;

	protected List<Path> m_vPathImages;
	protected RAFBackedOutputStream m_streamOutRAF;
	protected DataOutputStream m_dataStreamOut;
	@NotNull
	protected IRvNotifProgress m_notif = NullNotification.NULL;

	/**
	 * Whether to consider only a particular set of image types, such that all images of that kind are not simply loaded
	 */
	@Nullable
	private List<LocImageType> imagesFilter = null;

	public List<LocImageType> getImagesFilter() {
		return imagesFilter;
	}

	public void setImagesFilter(List<LocImageType> imagesFilter) {
		this.imagesFilter = imagesFilter;
	}

	@NotNull
	private IRvNotifProgress getNotif() {
		return m_notif;
	}

	@Override
	public RvLocator getTarget() {
		// The target locator comes from the targeted pack node; it is null until addLocator runs
		// with bSetTarget set.
		return m_nodeTarget == null ? null : m_nodeTarget.getLocator();
	}

	@Override
	public void setTarget(RvLocator loc) {
		addLocator(loc.getPack(), true);
	}

	public static final IRvFileExt.RvFileExt EXT_MSL = new IRvFileExt.RvFileExt("msl");
	public static final IRvFileExt.RvFileExt EXT_MSS = new IRvFileExt.RvFileExt("mss");

	/**
	 * Main entry point for this class. Read an MSL file and print its contents to stdout.
	 *
	 * @param args the first argument is the path of the source MSL file
	 * @return the exitcode/status of main method
	 */
	public static int main(String... args) {
		// Handle input parameters
		if (args.length < 1) {
			System.err.print("\nMust provide a valid source parameter.");
			return -1;
		}
		String sParam = args[0];
		if (RvUtil.isNullOrEmpty(sParam)) {
			System.err.print("\nMust provide a valid source MSL file.");
			return -2;
		}

		// Validate source MSL file exists, print error and return -3 if not
		Path pathMSL = Paths.get(sParam);
		if (!Files.exists(pathMSL)) {
			System.err.print("\nThe source file does not exist.");
			return -3;
		}

		// Validate the source MSL is an MSL file, print error and return -4 if not
		if (!EXT_MSL.isFileExtension(pathMSL)) {
			System.err.print("\nThe source file is not a valid MSL.");
			return -4;
		}

		// Construct the serializer
		RvLocatorSerializer serSrc = new RvLocatorSerializer(pathMSL, null, null, false,
				RvSpatialIndexingPointGroupFormat.LOCATOR_V1);

		// Build from the file
		serSrc.buildFromFile();

		// At this point, the node in the serializer is read in from the file as the root.
		// To list the file so far, we call toString on the root node to print out the description of the file
		String sOut = serSrc.getRoot().toStringRecursive();

		// Print with preceding line spaces for clarity
		System.out.print("\n\n" + sOut);

		// Return zero since this was successful
		return 0;
	}

	public File getFileLoc() {
		return this.getRootPayload().getFileLoc();
	}

	@Override
	@Nullable
	public String getIndexFileName(int iFile) {
		if (getGroupFormat() == RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY) {
			return super.getIndexFileName(iFile);
		}
		return this.getMainHeaderFileName();
	}

	@Override
	@Nullable
	public String getMainHeaderFileName() {
		if (getGroupFormat() == RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY) {
			return super.getMainHeaderFileName();
		}
		PackMslPayload nodePack = (PackMslPayload) getTocOrCreate().getNodeMsl()
				.findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
		if (nodePack != null) {
			return nodePack.getPack().createMSLFileName(m_bWriting).toString();
		}
		return null;
	}

	/**
	 * @param pathMsl    path of the MSL file
	 * @param pathLoc    the preferred folder to save index files to, if writing. This
	 *                   is also where the datafiles live.
	 * @param pack       pano source data for this original content. Can be null.
	 * @param bWriting   whether this serializer is used for writing
	 * @param cloudClazz the group format
	 */
	public RvLocatorSerializer(Path pathMsl, Path pathLoc, @Nullable RvPanoResourcePack pack, boolean bWriting, RvSpatialIndexingPointGroupFormat cloudClazz) {
		super(RvLocator.class, bWriting, cloudClazz);
		File fileMsl = pathMsl.toFile();
		final boolean bHasLoc = pathLoc != null;
		File fileLoc = bHasLoc ? pathLoc.toFile() : null;

		final RootMslPayload root = this.getRootPayload();
		root.setFileMsl(fileMsl);
		root.setFileLoc(fileLoc);
		root.setPack(pack);

		// Set the index folder topDir.
		// When writing with a Loc path, use the Loc path as the Index PathTop;
		// otherwise use the MSL path.
		this.setPathTopDir((bWriting && bHasLoc) ? pathLoc : pathMsl, true);
	}

	public RvLocatorSerializer(Path pathMsl, Path pathLoc, @Nullable RvPanoResourcePack pack, boolean bWriting, RvSpatialIndexingPointGroupFormat cloudClazz, List<LocImageType> filter) {
		super(RvLocator.class, bWriting, cloudClazz);
		imagesFilter = filter;
		File fileMsl = pathMsl.toFile();
		final boolean bHasLoc = pathLoc != null;
		File fileLoc = bHasLoc ? pathLoc.toFile() : null;

		final RootMslPayload root = this.getRootPayload();
		root.setFileMsl(fileMsl);
		root.setFileLoc(fileLoc);
		root.setPack(pack);

		// Set the index folder topDir.
		// When writing with a Loc path, use the Loc path as the Index PathTop;
		// otherwise use the MSL path.
		this.setPathTopDir((bWriting && bHasLoc) ? pathLoc : pathMsl, true);
	}

	public void init(RvPointRecordMeta meta, RvSpatialIndexingPointGroupFormat groupFormat) {
		setGroupFormat(groupFormat);
		final String sMSL = this.getMainHeaderFileName();
		Path pathMSL = this.getPathTopDir().resolve(sMSL);
		this.setMainFile(pathMSL.toFile(), true);
	}

	/**
	 * Construct and return an MSL file serializer using the data that was read into the given source Loc file serializer.
	 * In other words, load the data in the legacy LOC style for writing a new flattened MSL File
	 *
	 * @param serSrcLegacy old school LOC file serializer
	 * @param pathDest     path to save the new MSL file to. If null, will save all files
	 *                     to a new directory named IMG.
	 * @return a newly constructed src point group serializer populated by data from the given LOC source
	 */
	public static RvLocatorSerializer createConcatSerializerFromLegacy(RvLocatorSerializer serSrcLegacy, Path pathDest) {
		final boolean bWrite = true;
		// A missing destination defaults to an IMG folder under the legacy source's top folder.
		if (RvUtil.isNullOrEmpty(pathDest)) {
			pathDest = serSrcLegacy.getPathTopDir().resolve("IMG");
		}
		// The legacy source is put in flat mode before its data is copied into the SIZE_LIMIT MSL
		// serializer.
		serSrcLegacy.setConcatType(RvPointCloudPayload.ConcatenationMethodType.FLAT);
		RvLocatorSerializer serMSL = new RvLocatorSerializer(pathDest, null, null, bWrite,
				RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
		// Copy all other important info to the serializer
		serMSL.copyBasic(serSrcLegacy);
		serMSL.setConcatType(RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT);
		serMSL.setSecondsElapsedFlat(serSrcLegacy.getSecondsElapsedFlat());
		return serMSL;
	}

	/**
	 * Construct and return a legacy LOC file serializer using the data that was read into the given source MSL file serializer.
	 * In other words, return an ready-to-write serializer for saving as a legacy LOC File.
	 *
	 * @param serMSL        file serializer for MSL File containing flattened point groups
	 * @param pathLegacyDir where to save new LOC File
	 * @return a newly constructed source point group serializer populated by data from the given MSL source
	 */
	public static RvLocatorSerializer createLegacySerializerFromConcat(RvPointCloudSerializer<RvLocator> serMSL, Path pathLegacyDir) {
		final boolean bWrite = true;
		if (RvUtil.isNullOrEmpty(pathLegacyDir)) {
			pathLegacyDir = serMSL.getPathTopDir();
		}
		serMSL.setConcatType(RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT);
		RvLocatorSerializer serSrcLegacy = new RvLocatorSerializer(pathLegacyDir, null, null, bWrite,
				RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY);
		// Copy all other important info to the serializer
		serSrcLegacy.copyBasic(serMSL);
		serSrcLegacy.setConcatType(RvPointCloudPayload.ConcatenationMethodType.FLAT);
		// Locators copied from the MSL source are removed so the legacy writer starts without
		// locator nodes.
		serSrcLegacy.removeLocators();
		return serSrcLegacy;
	}

	@Override
	protected void copyBasic(RvPointCloudSerializer<RvLocator> input) {
		if (input == null) {
			return;
		}
		super.copyBasic(input);
	}

	@Override
	public void setMainFile(@NotNull File fileMain, boolean bTopPathToo) {
		super.setMainFile(fileMain, bTopPathToo);
		// A LOC file is stored as the root's LOC file and loaded as the target locator; any other
		// file is stored as the MSL file.
		if (RvLocator.isLocatorFile(fileMain.toPath())) {
			this.getRootPayload().setFileLoc(this.getMainFile());
			addLocator(fileMain, true);
		} else {
			this.getRootPayload().setFileMsl(this.getMainFile());
		}
	}

	/**
	 * Set the source MSL file without loading the whole file.
	 *
	 * @param nodePack contains the path to the first MSL for this locator
	 * @return whether the operation was successful
	 */
	public boolean setMainFileMSL(PackMslPayload nodePack) {
		if (nodePack == null) {
			return false;
		}
		// The path of the first MSL is resolved against the top folder, so it is taken as relative
		// to that folder.
		Path pathMainAbs = this.getPathTopDir().resolve(nodePack.getLocator().getPathToFirstMSL(null));
		Rvlog.logger.debug("Setting source MSL file to: " + pathMainAbs);
		super.setMainFile(pathMainAbs.toFile(), true);
		return true;
	}

	public void addLocator(File fileLoc, boolean bSetTarget) {
		addLocator(new RvLocator(fileLoc.toPath(), null).getOrCreatePack(true), bSetTarget);
	}

	public boolean addLocator(RvPanoResourcePack loc) {
		return addLocator(loc, false);
	}

	public boolean setLocator(RvPanoResourcePack loc) {
		return addLocator(loc, true);
	}

	/**
	 * Add a locator from either MSL or LOC file and set as the targeted locator if specified
	 *
	 * @param pack
	 * @param bSetTarget
	 * @return whether new target created
	 */
	public boolean addLocator(@Nullable RvPanoResourcePack pack, boolean bSetTarget) {
		if (pack == null) {
			return false;
		}

		PackMslPayload pLocator = null;
		pLocator = findPayloadFromPack(pack);

		// If no payload matches the pack, the first LOCATOR directly under the TOC is reused, so a
		// serializer keeps at most one locator node once one exists.
		if (pLocator == null) { // try finding in direct children
			MslNode toc = getToc();
			if (toc != null) {
				pLocator = (PackMslPayload) toc.findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
			}
		}

		// The result only reports whether a new node was built, not whether the target changed.
		boolean bNew = pLocator == null;
		if (bNew) { // not existing target=source
			pLocator = locToNodes(pack, this.getRootPayload(), this);
		}

		if (pLocator == null) {
			Rvlog.logger.error("Could not load locator: " + pack);
			return false;
		}

		// Only the V1 format repoints the main file at the locator's first MSL; the legacy format
		// keeps the file it had.
		if (getGroupFormat() == RvSpatialIndexingPointGroupFormat.LOCATOR_V1) {
			setMainFileMSL(pLocator);
		}

		if (bSetTarget) {
			m_nodeTarget = pLocator;
		}

		return bNew;
	}

	public boolean hasAllImages() {
		// Requires a target; this throws NullPointerException if no locator has been targeted.
		return !m_nodeTarget.hasMissingImages();
	}

	/**
	 * @param pack
	 * @return a locator node from the currently loaded serializer
	 */
	@Nullable
	public PackMslPayload findPayloadFromPack(RvLocatorResourcePack pack) {
		return (PackMslPayload) this.getRoot().findFirstPayload(node ->
				{
					if (node.getPayload() instanceof PackMslPayload) {
						PackMslPayload nodeLoc = (PackMslPayload) node.getPayload();
						return nodeLoc.getPack().equals(pack);
					}
					return false;
				},
				ITreeNode.SearchStyle.CHILD_DIRECT);
	}

	@Override
	public boolean writeHumanReadable() {
		return false;
	}

	/**
	 * Load a legacy LOC file and build its nodes under the given root payload.
	 *
	 * @param pathLoc  the path of the LOC file
	 * @param nodeRoot the root payload to attach the nodes to
	 * @return the created {@link PackMslPayload}, or null on failure
	 */
	public static PackMslPayload loadLocLegacy(Path pathLoc, RootMslPayload nodeRoot) {
		return locToNodes(new RvLocator(pathLoc).getPack(), nodeRoot, null);
	}

	public static PackMslPayload locToNodes(@Nullable RvPanoResourcePack packSrc, @Nullable RootMslPayload pRoot,
			@Nullable RvLocatorSerializer serLoc) {
		// Without a pack that has an image, or without a root, nothing is built and null is
		// returned.
		if (packSrc == null || !packSrc.hasImage() || pRoot == null) {
			return null;
		}
		MslNode nodeRoot = pRoot.getNodeMsl();
		// Both pointer nodes are added before the TOC, heavy and metadata subtrees, so they come
		// first in the serialized root, inside the handshake that readTocOptim and
		// readMetaDataOptim expect.
		PointerMslPayload pPointHeavy = new PointerMslPayload(BlockType.ALLNODE_HEAVY_DATA);
		nodeRoot.addChild(pPointHeavy);
		PointerMslPayload pPointMeta = new PointerMslPayload(BlockType.META_DATA);
		nodeRoot.addChild(pPointMeta);

		// only store the name and path of the locator resource pack in TOC so it can be loaded
		TocMslPayload pToc = RootMslPayload.getTocOrCreate(pRoot.getNodeMsl());
		MslNode nodeToc = pToc.getNodeMsl();

		MslNode nodeHeavy = RootMslPayload.getHeavyOrCreate(pRoot.getNodeMsl());
		PackMslPayload pLoc = new PackMslPayload(packSrc);
		nodeToc.addChild(pLoc);

		IRvNotifProgress notif = NullNotification.NULL;
		if (serLoc != null) {
			notif = serLoc.getNotif();

			//Image filter handling
			List<LocImageType> imgFilter = serLoc.getImagesFilter();
			// The filter list is copied so later changes to the serializer's filter do not reach
			// this payload.
			if (imgFilter != null) pLoc.setImagesFilter(List.copyOf(imgFilter));
		}

		pLoc.createChildren(nodeHeavy, notif);

		MetaDataMslPayload pMeta = new MetaDataMslPayload();
		nodeRoot.addChild(pMeta);
		createChildrenMeta(pMeta, pLoc.getProvider());

		// The dry run serializes the whole tree into memory so sizes and addresses are known; the
		// pointers are aimed at their targets only after it succeeds, and a failure returns null
		// with the exception reported.
		if (serLoc != null) {
			try {
				serLoc.dryRun();
				pPointHeavy.pointTo(nodeHeavy);
				pPointMeta.pointTo(pMeta);
			} catch (IOException e) {
				notif.addException(e);
				return null;
			}
		}
		if (RvDebug.isDevelopmentEnvironment()) { // Printing out the msl tree for debugging purpose in dev mode
			notif.addDebug(nodeRoot.toStringRecursive());
		}
		return pLoc;
	}

	public static void createChildrenMeta(MetaDataMslPayload pMeta, IRvPropertyProvider prov) {
		MslNode nodeMeta = pMeta.getNodeMsl();
		nodeMeta.addChild(createNodeLocMeta(BlockType.NAME, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.VERSION, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.VERSION_SOFTWARE, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.DATE_CREATED, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.DATE_SURVEY, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.DATE_MODIFIED, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.LOC_TYPE, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.LOC_SOURCE, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.PRODUCER_NAME, prov));
	}

	/**
	 * VERSION and the date blocks have fixed payload types; other blocks map by their property
	 * field type, and an unmapped type yields null after an info log.
	 */
	public static ProviderMslPayload<?> createNodeLocMeta(BlockType eType, @NotNull IRvPropertyProvider prov) {
		if (eType != null) {
			switch (eType) {
				case VERSION:
					return new ProviderMslPayload.StringMslPayload(eType, prov, 0, 0);
				case DATE_CREATED:
				case DATE_SURVEY:
				case DATE_MODIFIED:
					return new ProviderMslPayload.DateMslPayload(eType, prov, 0, 0);
				default:
					final IProperty eProp = MslNodeHelper.blockToProp(eType, prov);
					if (eProp != null) {
						switch (eProp.getTypeField()) {

							case INTEGER:
								return new ProviderMslPayload.IntMslPayload(eType, prov, 0, 0);
							case SCALE:
								return new ProviderMslPayload.DoubleMslPayload(eType, prov, 0, 0);
							case STRING_MULTILINE:
							case STRING:
								return new ProviderMslPayload.StringMslPayload(eType, prov, 0, 0);
							default:
						}
					}
			}
		}
		Rvlog.logger.info("Unhandled BlockType " + eType);
		return null;
	}

	/**
	 * Serialize the tables into memory temporarily in order to populate table sizes and field values.
	 * TODO: Need a more efficient/economical means of retrieving these values in future
	 *
	 * @return the serialized object
	 */
	public DataOutputStream dryRun() throws IOException {
		// The stream is in memory only and has no progress handler, and getFileMsl may be null
		// here, which is logged as a dry run.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeFile(dos, null);
		return dos;
	}

	//-------------------------------FORMAT CUSTOMIZATIONS------------------------

	public static void addLayerClash(RvPointRecordMeta rangedMeta) {
		rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.FLAG_DIST, 4, AttributeStyle.FLOATING,
				IntRange.FULL, "Clash"));
	}

	public RvLocator getNewInstance() {
		try {
			setTarget(m_class.newInstance());
			return getTarget();
		} catch (InstantiationException | IllegalAccessException e) {
			Rvlog.logger
					.error("error building octree at path : " + getPathTopDir());
			Rvlog.logger.error(MessageFormat.format(">> was not able to instantiate {0} because :",
					m_class.getCanonicalName()));
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}

	@Override
	public boolean writeInfoString(PrintWriter out, int iVerbosity) {
		if (!super.writeInfoString(out, iVerbosity)) {
			return false;
		} else if (m_BB != null) {
			Vectors.Vector3f vMin = RvTransformations.getMotorToReal(m_BB.minv());
			Vectors.Vector3f vMax = RvTransformations.getMotorToReal(m_BB.maxv());
			out.println(String.format("Bounding Box: [%.2f, %.2f, %.2f]  [%.2f, %.2f, %.2f]",
					vMin.x, vMin.y, vMin.z, vMax.x, vMax.y, vMax.z));
		}
		if (m_metadataSet != null) {
			m_metadataSet.write(out);
		}
		if (iVerbosity < 1) {
			return true;
		}
		out.println("Format: " + getGroupFormat());
		return true;
	}

	@Override
	protected BlockType[] getHeaderBlocks() {
		return BlockType.W_CONCAT_LOCATOR_BLOCKS;
	}

	@Override
	public long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException {
		// Let the base class write the block first
		long byteSizeCustom;
		byteSizeCustom = super.writeBlock(dataOut, blockType);
		if (byteSizeCustom > 0) {
			return byteSizeCustom;
		}
		switch (blockType) {

			case CHECKSUM_BEGIN: // header checksum
				break;
			case MAX_STATIONS:
				// The station count and the handshake size are each written as 2-byte integers.
				byteSizeCustom = writeSizedBlockInt(dataOut, getNumLocs(), 2);
				break;
			case MAX_DISTANCE:
				byteSizeCustom = writeSizedBlockInt(dataOut, HANDSHAKE_BYTES, 2);
				break;
			case NAME_PREFIX:
				byteSizeCustom = RvAttribute.writeString(dataOut, getTarget().getName(), true);
				break;
			default:
				byteSizeCustom = 0;
				break;
		}
		return byteSizeCustom;
	}

	/**
	 * not sure if this should actually be a part of the regular readBlock method
	 *
	 * @param dataOut
	 * @param bChecksum
	 * @return
	 * @throws IOException
	 */
	protected boolean writeLocatorHeader(DataOutputStream dataOut, boolean bChecksum) throws IOException {
		TocMslPayload pToc = RootMslPayload.getTocOrCreate(getRoot());
		PackMslPayload pLoc = (PackMslPayload) (pToc.getNodeMsl()
				.findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT));

		if (pLoc == null) {
			return false;
		} else {
			MslNode nodeLoc = pLoc.getNodeMsl();
			// The TOC locator becomes the target when it is not already the target.
			boolean bFirst = getTarget() != pLoc.getLocator();
			if (bFirst) {
				setTarget((pLoc.getLocator()));
			}

			if (RvUtil.isNullOrEmpty(nodeLoc)) {
				Rvlog.logger.error("Locator has no views/nodes?");
				return false;
			}

			return nodeLoc.serialize(dataOut);
		}
	}

	@Override
	public String getName() {
		return getTarget() == null ? super.getName() : getTarget().getName();
	}

	@Override
	public void setName(String sName) {
		if (getTarget() == null) {
			super.setName(sName);
		} else {
			getTarget().setName(sName);
		}
	}

	@Override
	protected Matrices.Mat4d getTransformation() {
		return getTarget() == null ? RvMatrixTransformation.getIdentity4d() : getTarget().getMatImageToCommon();
	}

	@Override
	protected void setTransformation(Matrices.Mat4d mat) {
	}

	@Override
	public boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException {
		if (super.readBlock(buff, blockType)) {
			return true;
		}
		switch (blockType) {

			case CHECKSUM_BEGIN: // header checksum
				break;
			case MAX_STATIONS: // num visits
				// Reading the station count drops all current locators before storing the new
				// count.
				setLocSize((short) BlockType.readIntType(buff, m_iCurBlockSize));
				break;
			case MAX_DISTANCE:
				BlockType.readIntType(buff, m_iCurBlockSize);
				break;
			case LOCATOR:
				readLocatorHeader(buff, m_iCurBlockSize);
				break;
			case NAME_PREFIX:
				getTarget().setName(RvAttribute.readString(buff));
				break;
			default:
				return false;
		}
		return true;
	}

	protected void readLocatorHeader(CountingDataInputStream buff, int iSize) throws IOException {
		// The locator header begins with a one-byte count of the blocks it contains, each read in
		// turn.
		int numBLocks = (int) (BlockType.readIntType(buff, 1));
		// read each contained block
		for (int i = 0; i < numBLocks; i++) {
			this.readBlock(buff);
		}
	}

	@Override
	protected boolean loadNodeIndices(CountingDataInputStream buff, BlockType blockType, int iCurBlockSize)
			throws IOException {
		if (getTarget() == null) {
			Rvlog.logger.error(blockType + " Locator was not ready to be imported from MSL");
			return false;
		}
		this.m_bNodeChecksum = (blockType == BlockType.ALLNODE_INDEX_CHECKSUM);
		PackMslPayload nodeLoc = (PackMslPayload) (this.getRoot()
				.findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT));
		boolean bSuccess = readNodeIndexV1(buff, nodeLoc);
		// The current file is closed whether or not the index read succeeded.
		this.closeCurrentFile();
		return bSuccess;
	}

	/**
	 * LocFileSerializer version of this method
	 * TODO: Rename to indicate that this index accompanies a group of locators in one file, not just one
	 *
	 * @param buff
	 * @param nodeLoc
	 * @return
	 * @throws IOException
	 */
	private boolean readNodeIndexV1(CountingDataInputStream buff, PackMslPayload nodeLoc)
			throws IOException {
		this.m_nodeTarget = (PackMslPayload) (this.getTocOrCreate().getNodeMsl()
				.findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT));
		if (nodeLoc == null) {
			Rvlog.logger.error("Tree has no locator node to read views to");
			return false;
		}

		final int HEADER_NUMSIZE = 2; // TODO: Move me to block code dictionary

		int numNodesInFile = (int) BlockType.readIntType(buff, HEADER_NUMSIZE);
		// A count of zero or less is treated as a failed read.
		if (numNodesInFile <= 0) {
			Rvlog.logger.error("Reading number of nodes in MSL failed.");
			return false;
		}

		// Each TOC child reads its own children from the same stream in order, so node order must
		// match the writer; an IOException in one child is only logged and reading goes on.
		this.getTocOrCreate().getNodeMsl().forAllChildren(n ->
				{
					if (n instanceof MslNode) {
						try {
							n.deserializeChildrenRecursive(buff);
						} catch (IOException e) {
							Rvlog.logger.error(Rvlog.toString(e));
						}
					}
				}
		);
		return true;
	}

	protected void setLocSize(short iSize) {
		this.removeLocators();
		this.m_iNumLocs = iSize;
	}

	public int getNumLocs() {
		// The count is recomputed from the LOCATOR blocks in the tree on every call, replacing any
		// value set by setLocSize.
		this.m_iNumLocs = (int) getRoot().countBlocks(BlockType.LOCATOR, false);
		return m_iNumLocs;
	}

	//-------------------------------------INDEXING OF NODES----------------------------------------------
	@Override
	protected int getIndexOffset() {
		return 4;
	}

	@Override
	public long writeBlockAllNodeIndex(DataOutputStream out, boolean bChecksum) throws IOException {
		//Use a different method for this since the point groups are not octree nodes here, but views within locator
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		DataOutputStream dos = new DataOutputStream(bos);
		this.m_bNodeChecksum = bChecksum;
		IntRange range = getNodeIndexRange();

		dos.writeShort(range.size());
		// hasNextNode always returns false here, so the loop body never runs and only the count is
		// written.
		for (this.m_iCurNode = 0; this.hasNextNode(); ) {
			this.writeLocatorHeader(dos, bChecksum);
		}

		//------------------SIZE CALCULATION SPECIFIC TO ALLNODEINDEX BLOCK----------------------------------------
		final int numBytesNodeIndexList = dos.size();
		// The block is prefixed by its byte length, the count short plus the headers; that length
		// is also the return value.
		out.writeInt(numBytesNodeIndexList);
		//-------------------------------------------------------------------------
		bos.writeTo(out);
		return numBytesNodeIndexList;
	}

	@Override
	protected int getNodeIndexSize() {
		return 8;
	}


	@Override
	public long writeNodeHeavyData(DataOutputStream out) throws IOException {
		return 0;
	}

	/**
	 * Validate whether this locator has additional location nodes to be written
	 *
	 * @return
	 */
	@Override
	public boolean hasNextNode() {
		return false;
	}

	//-----------------------------CONVENIENCE FACTORY METHODS-----------------------------------------------

	public static final boolean isPacked(@Nullable File file) {
		return isMSL(file);
	}

	public static final boolean isMSL(@Nullable File file) {
		// Files with either the msl or mss extension count as MSL.
		if (!EXT_MSL.isFileExtension(file) && !EXT_MSS.isFileExtension(file))
			return false;
		return true;
	}

	// whether the root has any children
	public final boolean isReady() {
		return !RvUtil.isNullOrEmpty(m_nodeRoot.childrenAsList());
	}

	//-----------------------------UNUSED OVERRIDES-----------------------------------------------------

	@Override
	public boolean readGroupHeader(DataInputStream in) throws IOException {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass() {
		return (Class<C>) (Class) RvSpatialIndexingPointFormats.OCTREE_V1.class;
	}

	@Override
	protected void readFlatData(CountingDataInputStream inStream) throws IOException {
		//no-op
	}

	public boolean startConcat(@Nullable List<RvLocator> vLocs) {
		// Concatenation is only allowed in SIZE_LIMIT mode, which createConcatSerializerFromLegacy
		// sets.
		if (getConcatType() != RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT) {
			Rvlog.logger.error("Trying to concat with a serializer in mode: " + getConcatType().name());
			return false;
		}
		if (vLocs != null)
			this.setLocators(vLocs);
		setDateCreated(new Date());
		this.setStartTime();

		preWrite();

		// Exactly one output file is written; the progress reaches 100 once that file is done.
		m_iMaxFilesNeeded = 1;
		try (WriterLocFileToMSL cbNodeWriter = new WriterLocFileToMSL()) {
			m_iFileIndex = 0;
			while (m_iFileIndex < m_iMaxFilesNeeded) {
				cbNodeWriter.writeFileI(m_iFileIndex);
				this.setProgress((m_iFileIndex + 1f) / (float) m_iMaxFilesNeeded * 100);
				m_iFileIndex++;
			}

			this.calcElapsedConcat();

			writeHumanReadable();
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * Method that should be overridden to feed arbitrary points into the Locator before writing.
	 *
	 * @return
	 */
	protected boolean preWrite() {
		return true;
	}

	@Override
	public long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException {
		// Written offsets must start at zero with the signature, so a stream that already holds
		// bytes is refused and 0 is returned.
		if (dataOut.size() != 0) {
			Rvlog.logger.error("Needs to begin writing to an empty stream!");
			return 0L;
		}
		setProgressHandler(reportProgress);
		this.writeSig(dataOut);
		File fileOut = this.getRootPayload().getFileMsl();
		// A serialization failure is logged and 0 is returned.
		if (!this.getRoot().serializeSelfRecursive(dataOut)) {
			Rvlog.logger.error("Failed to write file!");
			return 0L;
		} else {
			Rvlog.logger.debug("Successfully wrote file: {}", fileOut == null ? "[dry-run]" : fileOut);
		}
		return dataOut.size();
	}

	@Override
	public Date getDateSurveyed() {
		if (getTarget() == null) {
			return new Date(0);
		}
		return getTarget().dateCreation();
	}

	@Override
	public boolean setDateSurveyed(Date dateSurveyed) {
		if (getTarget() == null) {
			return false;
		}
		getTarget().setDateCreation(dateSurveyed);
		return true;
	}

	@Override
	protected long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException {
		long iNodeFailed = -1;
		LongRange rngAllIndexBlock = getBlockDataLimits(BlockType.ALLNODE_INDEX_CHECKSUM);
		if (rngAllIndexBlock == null) {
			Rvlog.logger.warn("MSL doesn't have header checksum info.");
			return iNodeFailed;
		} else {
			long iHeaderPos = rngAllIndexBlock.min() + 1;
			getBlockDataStart(BlockType.ALLNODE_HEAVY_DATA);
			// Node checksums are not computed yet, so -1 is always returned.
		}
		return iNodeFailed;
	}

	/**
	 * Whether the main file is set and exists on disk
	 *
	 * @return
	 */
	public boolean mainFileExists() {
		if (m_fileMain != null && getMainFile().exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Read the main MSL file into this serializer.
	 *
	 * @return false if the main file doesn't exist or reading failed with an exception
	 */
	public boolean buildFromFile() {
		if (!mainFileExists()) {
			Rvlog.logger.error("No MSL at path: {}", getMainFile());
			return false;
		}
		try {
			m_iMaxFilesNeeded = 0;
			// A failed open is only logged, and true is still returned; false only comes from a
			// missing file or an IOException.
			if (!this.openFile((short) 0)) {
				Rvlog.logger.error("Error reading MSL: " + getMainFile().getAbsolutePath());
			}
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public void readData(File file) throws IOException {
		if (isDiagnosticMode()) {
			super.readData(file);
		} else {
			try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
				if (!readConcatDataOptim(raf)) {
					throw new IOException("Error reading MSL: " + file);
				}
			}
		}
	}

	/**
	 * Whether this instance should validate and read in the entirety of the file
	 *
	 * @return
	 */
	@Deprecated
	public static boolean isDiagnosticMode() {
		return false;
	}

	@Override
	public boolean openFile(short iFile) throws IOException {
		// The main file is always read, whatever file index is passed in.
		m_fileCur = getMainFile();
		if (!this.preRead())
			return false;
		this.readData(m_fileCur);
		return true;
	}

	@Override
	protected boolean preRead() {
		// Reading forces SIZE_LIMIT concatenation, whatever mode was set before.
		m_concatType = RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT;
		setProgress(0.0001f);
		return true;
	}

	@Override
	@Deprecated
	public void readConcatData(CountingDataInputStream dis) throws IOException {
		this.readSig(dis);
		// With no target, the whole tree is read from the stream; with a target, the stream only
		// skips to the node index block, preferring the checksummed variant when the root lists
		// it.
		if (getTarget() == null) {
			this.getRoot().deserializeSelfRecursive(dis);
			this.closeCurrentFile();
		} else {
			BlockType allNodeIndexBlock;
			if (this.getRoot().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM, ITreeNode.SearchStyle.CHILD_DIRECT)) {
				this.m_bNodeChecksum = true;
				allNodeIndexBlock = BlockType.ALLNODE_INDEX_CHECKSUM;
			} else {
				allNodeIndexBlock = BlockType.ALLNODE_INDEX;
			}
			if (this.skipToBlock(dis, allNodeIndexBlock) == null) {
				throw new IOException("Missing node index block: " + allNodeIndexBlock);
			}
		}
	}

	public boolean readConcatDataOptim(@NotNull RandomAccessFile raf) throws IOException {
		try {
			// TODO read LightMetaToc
			// TODO stitch nodes from Light to sparse literal
			List<MslNode> pointers = getHeaderPointers(raf);
			if (!readTocOptim(raf, pointers)) {
				return false;
			}
			if (!readMetaDataOptim(raf, pointers)) {
				return false;
			}
			return true;
		} catch (IOException e) {
			getNotif().addException(e);
			throw new IOException("Error reading MSL", e);
		}
	}

	/**
	 * Read toc and populate
	 *
	 * @param raf
	 * @param pointers
	 * @throws IOException
	 */
	public boolean readTocOptim(@NotNull RandomAccessFile raf, List<MslNode> pointers) throws IOException {
		// Pointer 0 must target ALLNODE_HEAVY_DATA; this order matches the one locToNodes adds the
		// pointers in (heavy first, then metadata).
		PointerMslPayload pointerHeavyData = getPointer(pointers, 0);
		if (pointerHeavyData.getBlockTypeTarget() != BlockType.ALLNODE_HEAVY_DATA) {
			return false;
		}
		// The TOC lies between the fixed handshake and the heavy-data address, so its length is
		// that address minus HANDSHAKE_BYTES; for example, a heavy pointer at byte 300 gives a
		// 260-byte TOC starting at byte 40.
		int iLenToc = pointerHeavyData.getByteAddress() - HANDSHAKE_BYTES;
		MslNode nodeToc = getRoot().addChildThenGet();
		if (!readSubTree(raf, HANDSHAKE_BYTES, iLenToc, nodeToc)) {
			return false;
		}
		return populateHeavyFromLight(nodeToc);
	}

	private boolean populateHeavyFromLight(MslNode nodeToc) {
		MslNode nodeheavy = getRoot().findFirst(BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);
		// An existing heavy node makes this return false, so the heavy tree is rebuilt only when
		// the root does not hold one yet.
		if (nodeheavy != null) {
			return false;
		}
		MslNode nodeHeavy = getRoot().addChildThenGet(new HeavyMslPayload());
		if (nodeHeavy.getPayload().isLight()) {
			return false;
		}
		clonePartnersRecursive(nodeToc, nodeHeavy);
		return true;
	}

	/**
	 * Each partnerable light payload gets its partner as a child under the matching heavy node; a
	 * payload that is not partnerable is flattened away, and its children attach to the current
	 * heavy parent instead.
	 */
	public void clonePartnersRecursive(MslNode nodeSrc, MslNode nodeDest) {
		nodeSrc.forAllChildren(nSrcChild ->
				{
					MslNode nodeHeavy;
					MslPayload pLight = nSrcChild.getPayload();
					if (pLight != null && pLight.isPartnerable()) {
						MslPayload payloadPartner = pLight.getOrCreatePartner();
						nodeHeavy = nodeDest.addChildThenGet(payloadPartner);
					} else {
						nodeHeavy = nodeDest;
					}
					clonePartnersRecursive(nSrcChild, nodeHeavy);
				}
		);
	}

	public boolean readMetaDataOptim(@NotNull RandomAccessFile raf, List<MslNode> pointers) throws IOException {
		// Pointer 1 must target META_DATA, and metadata always runs from its address to the end of
		// the file, so its length is the file length minus that address.
		PointerMslPayload pointerMetadata = getPointer(pointers, 1);
		if (pointerMetadata.getBlockTypeTarget() != BlockType.META_DATA) {
			return false;
		}
		int iStartMeta = pointerMetadata.getByteAddress();
		// The file length is narrowed to int, so this offset arithmetic only holds for files under
		// 2 GiB.
		int iLenMeta = (int) (raf.length()) - iStartMeta;
		MslNode nodeMetaData = getRoot().addChildThenGet();
		return readSubTree(raf, iStartMeta, iLenMeta, nodeMetaData);
	}

	/**
	 * @param raf          open file to read random access
	 * @param iStartBytes  the number of bytes relative to start of a file that this tree should start from
	 * @param iLengthBytes the number of bytes to range through in order to deserialize the whole tree
	 * @return whether read was successful
	 */
	@NotNull
	protected boolean readSubTree(@NotNull RandomAccessFile raf, int iStartBytes, int iLengthBytes, MslNode node)
			throws IOException {
		// The sum is widened to long so a large start plus length cannot wrap negative and slip
		// past the bounds check.
		if (iStartBytes < 0 || iLengthBytes < 0 || (long) iStartBytes + iLengthBytes > raf.length()) {
			this.getNotif().addError(String.format(
					"Read failed: Range of %d bytes at offset %d is outside the file of %d bytes",
					iLengthBytes, iStartBytes, raf.length()));
			return false;
		}
		byte[] bytes = new byte[iLengthBytes];
		raf.seek(iStartBytes);
		int iRead = raf.read(bytes);
		if (iRead != iLengthBytes) {
			this.getNotif().addError(String.format(
					"Read failed: Expected %d bytes but only read %d",
					iLengthBytes, iRead));
			return false;
		}
		// The stream is given the absolute start offset, so the positions it counts match file
		// offsets, not offsets within this buffer.
		CountingDataInputStream cdis = RvUtil.funnelToInputStream(bytes, iStartBytes);
		// Only a tree read from the very start of the file is preceded by the signature int; later
		// sub-trees begin directly with nodes.
		if (iStartBytes == 0) {
			this.readSig(cdis);
		}
		node.deserializeSelfRecursive(cdis); //TODO: Introduce timeout
		return true;
	}

	@NotNull
	public List<MslNode> getHeaderPointers(@NotNull RandomAccessFile raf) throws IOException {
		// The first HANDSHAKE_BYTES of the file hold the signature and exactly two POINTER nodes,
		// read straight into the root; any other shape aborts the read with an IOException.
		if (!readSubTree(raf, 0, HANDSHAKE_BYTES, getRoot())) {
			throw new IOException("Invalid header nodes");
		}
		List<MslNode> list = getRoot().findAll(n -> true, true);
		if (list.size() != 2) {
			throw new IOException("Invalid number of header nodes");
		}
		if (!list.stream().allMatch(n -> n.getBlockType() == BlockType.POINTER)) {
			throw new IOException("Invalid header nodes");
		}
		return list;
	}

	@Nullable
	public PointerMslPayload getPointer(List<MslNode> pointers, int i) throws IOException {
		MslNode n = getPointerNode(pointers, i);
		if (n == null) {
			return null;
		}
		MslPayload payload;
		if ((payload = n.getPayload()) instanceof PointerMslPayload) {
			return (PointerMslPayload) payload;
		} else {
			this.getNotif().addError(String.format(
					"Handshake incorrect for pointer #%d: %s", i, n.getPayload()));
			return null;
		}
	}

	@Nullable
	public MslNode getPointerNode(List<MslNode> pointers, int i) throws IOException {
		if (pointers.size() > i) {
			return pointers.get(i);
		} else {
			this.getNotif().addError(String.format(
					"MSL Handshake incomplete for pointer: Expected %d nodes but only read %d",
					i, pointers.size()));
			return null;
		}
	}

	private void writeSig(DataOutputStream dos) throws IOException {
		dos.writeInt(RootMslPayload.getSigMSL());
	}

	private boolean readSig(CountingDataInputStream dis) throws IOException {
		int sigMSL = dis.readInt();
		if (sigMSL != RootMslPayload.getSigMSL()) {
			throw new IOException(String.format("MSL file signature mismatch! %d, expected %d",
					sigMSL, RootMslPayload.getSigMSL()));
		}
		return true;
	}

	@Override
	@Deprecated
	protected BlockType[] getBlocksToRead() {
		return new BlockType[]{};
	}

	/**
	 * TODO: Replace with general "validate function
	 *
	 * @param bOverWrite
	 * @param bHeavy
	 * @return
	 */
	@Override
	public boolean calcCheckSumFile(boolean bOverWrite, boolean bHeavy) {
		return true;
	}

	public static boolean needCreateBackupLocFile(@Nullable RvLocator locator, @Nullable Path targetPath) {
		if (locator == null || locator.getPathLocFile() == null) {
			return false;
		} else if (targetPath == null) {
			return true;
		} else if (targetPath.toFile().isDirectory()) {
			// A backup is needed only when writing back into the locator's own folder or over its
			// own file; with no target path the locator file itself is rewritten.
			return targetPath.equals(locator.getPathLocFile().getParent()); // path is the locator's own dir
		} else if (targetPath.toFile().isFile()) {
			return targetPath.equals(locator.getPathLocFile());
		} else {
			return false;
		}
	}

	public static boolean writeLocFile(@Nullable RvLocator locator, @Nullable Path destinationPath, boolean unpack) {
		if (locator == null) {
			return false;
		}
		Path newLocFilePath;
		if (needCreateBackupLocFile(locator, destinationPath)) {
			File file = RvUtilFile.ensureBackupExists(locator.getPathLocFile().toFile(), true);
			if (file == null || !file.exists()) {
				return false;
			}
			// A null path makes the locator write back to its original location once the backup
			// exists.
			newLocFilePath = null;
		} else {
			newLocFilePath = destinationPath;
		}
		// A folder target is turned into a file named after the locator, with the plain locator
		// extension.
		if (newLocFilePath != null && newLocFilePath.toFile().isDirectory()) {
			newLocFilePath =
					RvUtilFile.buildFullFilePath(
							newLocFilePath, locator.getName(),
							RvLocator.EXT_LOCATORPLAIN);
		}
		// unpack is inverted because writeFile takes a packed flag.
		return locator.writeFile(newLocFilePath, true, !unpack);
	}

	@Nullable
	public RvPanoResourcePack getPack() {
		return this.getRootPayload().getPack();
	}

	//------------------------------------DYNAMIC INNER CLASSES----------------------------------------

	public class WriterLocFileToMSL implements Predicate<File>, AutoCloseable {
		//-------------------HELPER CLASS FOR WRITING TO MULTIPLE LOC GROUPS----------------------------------

		protected void createDataFile(File file) throws IOException {
			Rvlog.logger.info("Creating file " + file);
			// Any existing file at this path is deleted and then created again, so a write always
			// starts from an empty file.
			if (file.exists()) {
				java.nio.file.Files.delete(file.toPath());
			}
			if (!file.createNewFile()) {
				throw new IOException("couldn't create file for index");
			}

			RandomAccessFile dataStream = new RandomAccessFile(file, "rw");
			m_streamOutRAF = new RAFBackedOutputStream(dataStream);
			BufferedOutputStream streamOut = new BufferedOutputStream(m_streamOutRAF);
			m_dataStreamOut = new DataOutputStream(streamOut);
		}

		protected long writeFileI(int iFile) throws IOException {
			// The stream is closed before the checksum pass so all buffered bytes are on disk
			// first.
			m_fileCur = getDataFile(iFile);
			createDataFile(m_fileCur);
			long byteSize = writeFile(m_dataStreamOut, null);
			close();
			if (byteSize == 0L) {
				throw new IOException("Failed to write file: " + m_fileCur);
			}
			RvLocatorSerializer.this.calcCheckSumFile(true, true);
			return byteSize;
		}

		@Override
		public boolean test(File f) {
			return false;
		}


		/**
		 * Closes the output streams, writing any remaining buffered output to disk
		 *
		 * @throws IOException
		 */
		@Override
		public void close() throws IOException {
			// Closing the data stream first flushes its buffer into the RAF-backed stream before
			// that stream is closed; the fields are nulled so a second close does nothing.
			if (RvLocatorSerializer.this.m_dataStreamOut != null) {
				m_dataStreamOut.close();
				m_dataStreamOut = null;
			}
			if (RvLocatorSerializer.this.m_streamOutRAF != null) {
				m_streamOutRAF.close();
				m_streamOutRAF = null;
			}
		}
	}
}
