package util.indexation;

import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;
import app.MslPayload;

import io.CountingDataInputStream;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.panoramic.PanoLocParams;

import resource.ImageResource;
import resource.ResourceManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.logging.Rvlog;

/**
 * "View" corresponds to the image <i>data</i> and not the image metadata. This may comprise
 * a single image view or an entire Mip Map node. <br><br>
 * 
 * Notes:
 * <li>This payload contains information about the view of the locator image.</li>
 * <li>This type node is the root for such payload types.</li>
 */
public abstract class ViewMslPayload extends MslPayload {

	/**
	 *  the <code>LocImageType</code> of this view (never a MipMap tile)
	 */
	protected @Nullable LocImageType m_type;
	/**
	 *  image dimensions in pixels
	 */
	protected Dimension m_dimsPixel = new Dimension();
	/**
	 *  array columns and rows (for MipMap)
	 */
	protected Dimension m_dimsColRow = new Dimension();
	protected @Nullable ImageFileExt m_ext;
	private @Nullable Boolean m_bIsPacked;
	@Nullable ViewMslPayload m_payloadPartner;

	protected ViewMslPayload(@Nullable LocImageType keyLoc, @Nullable ViewMslPayload nodePartner ) {
		// The range defaults to 0..0.
		this(keyLoc, nodePartner, 0, 0);
	}

	protected ViewMslPayload(@Nullable LocImageType keyLoc, @Nullable ViewMslPayload nodePartner, long iMin, long iMax ) {
		super(iMin, iMax );
		// MipMap tile keys belong to child image payloads, never to the view itself.
		if (keyLoc != null && keyLoc.isMipMap())
			throw new IllegalArgumentException("View Node cannot be a MipMap tile component!");
			
		m_type = keyLoc;
		m_payloadPartner = nodePartner;
	}
	
	public ViewMslPayload(@NotNull ViewMslPayload pSrc) {
		super(pSrc);
		m_type = pSrc.m_type;
		// The source's Dimension objects are shared, not copied. This works only because the
		// setters always replace them.
		m_dimsPixel = pSrc.m_dimsPixel;
		m_dimsColRow = pSrc.m_dimsColRow;
		m_ext = pSrc.m_ext;
		m_bIsPacked = pSrc.m_bIsPacked;
		
		// A copy starts with no partner. setPartner or init must link it.
		m_payloadPartner = null;
	}

	protected void init(@Nullable ViewMslPayload pPartner ) throws FileNotFoundException {
		RvLocator loc = getLocator();
		Path pathLoc = loc == null ? RvUtilFile.PATH_EMPTY : loc.getPathLocFile();
		// Child image nodes are built only when the locator file has the plain locator extension.
		if (RvLocator.EXT_LOCATORPLAIN.isFileExtension(pathLoc)) 
			createChildNodes(m_payloadPartner);

		// Tells my two payload nodes about each other
		if (pPartner == null) 
			 findThenSetPartner();
		else setPartner(pPartner);
	}
	
	@NotNull
	public Dimension getDimsPixel() {
		return m_dimsPixel;
	}

	public void setDimsPixel(@NotNull Dimension dims ) {
		setDimsPixel(dims.width, dims.height);
	}
	
	@NotNull
	public Dimension getDimsColRow() {
		return m_dimsColRow;
	}

	public void setDimsColRow(@NotNull Dimension dims ) {
		setDimsColRow(dims.width, dims.height);
	}

	public void setDimsPixel( int w, int h ) {
		// A fresh Dimension is made rather than changing the old one, because the copy constructor
		// shares the same instances with its source.
		m_dimsPixel = new Dimension(w, h);
		// Mirror the settings of the light payload into its partner
		if (hasPartner() &&  isLight())
			getPayloadPartner().setDimsPixel( w, h);
	}
	
	public void setDimsColRow( int w, int h ) {
		m_dimsColRow = new Dimension(w, h);
		// Mirror the settings of the light payload into its partner
		if (hasPartner() &&  isLight())
			getPayloadPartner().setDimsColRow( w, h);
	}

	/**
	 *  The light {@link ViewMslPayload} is the one that contains true resources
	 */
	public @Nullable ViewMslPayload getPayloadLight() {
		// For a heavy payload, this returns its partner, which may be null.
		return isLight() ? this : m_payloadPartner; 
	}

	/**
	 *  Returns the partner payload.
	 */
	public @Nullable ViewMslPayload getPayloadPartner() {
		return m_payloadPartner;
	}

	/**
	 * Finds the direct child image payload of the given type and returns its resource.
	 */
	public ImageResource getResourceFromMSL( LocImageType eType ) {
		// Only direct children are searched, and the first ImageResourcePayload whose key equals
		// eType is used.
		ImageResourcePayload node = (ImageResourcePayload) getNodeMsl().findFirstPayload(
				n -> {	// predicate
					if (n.getPayload() instanceof ImageResourcePayload) {
						ImageResourcePayload nodeRawFile = (ImageResourcePayload) n.getPayload();
						if (eType.equals(nodeRawFile.getKeyLoc()))
							return true;
					}
					return false;
				},
			ITreeNode.SearchStyle.CHILD_DIRECT );
		if (node == null) 
			return null;
		return node.getResource();
	}
	
	/**
	 * 
	 * @return file name extension and if not set, will use the populated raw image if exists 
	 */
	@NotNull protected IRvFileExt getExt() {
		// An unset extension falls back to the first direct RAW_IMAGE child's file extension, or
		// to NONE.
		if (m_ext == null) {
			MslNode nodeMsl = getNodeMsl();
			if (nodeMsl != null) {
				ImageResourcePayload pImg = (ImageResourcePayload) nodeMsl.findFirstPayload(BlockType.RAW_IMAGE, ITreeNode.SearchStyle.CHILD_DIRECT);
				if (pImg != null) {
					return pImg.getExtFile();
				}
			}
			return IRvFileExt.NONE;
		}
		return m_ext;
	}
	
	/**
	 * Returns the resource for this view's key from the ancestor pack node.
	 */
	protected @Nullable ImageResource getResource() {
		return getResource(getKeyLoc());
	}
	
	public @Nullable ImageResource getResource( LocImageType key ) {
		PackMslPayload nodePack = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.ANCESTOR);
		return nodePack == null ? null : nodePack.getResource(key);
	}
	
	/**
	 *  Checks the units controlled by the locator to identify the child that is the descriptor
	 *  matching the specified locator key.
	 */
	public @Nullable LocatorSourceDescriptor getDescriptor( LocImageType key ) {
		PackMslPayload nodePack = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.ANCESTOR);
		return nodePack == null ? null : nodePack.describe(key);
	}

	
	protected LocImageType getLocImageType() {
		return m_type;
	}
	
	protected LocImageType getKeyLoc() {
		return getLocImageType();
	}

	@Override
	public boolean isPartnerable() {
		return true;
	}

	public void setPartner(ViewMslPayload nodePartner ) {
		m_payloadPartner = nodePartner;
	}
	
	@Override
	public ViewMslPayload getPartner() {
		return m_payloadPartner;
	}

	/**
	 *  This is a convenience method when the view should only have
	 *  a single resource.
	 */
	public @Nullable ImageResourcePayload getFirstResource() {
		return (ImageResourcePayload) getNodeMsl().findFirstPayload(BlockType.RAW_IMAGE, ITreeNode.SearchStyle.CHILD_DIRECT);
	}

	/**
	 * Returns the locator of the pack node found among the ancestors, or else among the direct children.
	 */
	public final @Nullable RvLocator getLocator() {
		// The search looks at ancestors first. The direct children are checked only when no
		// ancestor pack exists.
		PackMslPayload nodeLoc = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.ANCESTOR);
		if (nodeLoc == null) 
			nodeLoc = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.CHILD_DIRECT);
		return nodeLoc == null ? null : nodeLoc.getLocator();
	}
	
	public @Nullable RvLocatorResourcePack getPack() {
		RvLocator loc = getLocator();
		return loc == null ? null : loc.getPack();
	}
	
	/**
	 *  This is an abstraction for specialized classes to return an instantiation of their type that
	 *  is configured with dimensions, layout, etc. but does not contain the {@link ImageResourcePayload}
	 */
	public abstract ViewMslPayload spawnHeavyNode( HeavyMslPayload nodeHeavy ) throws FileNotFoundException;

	/**
	 * This adds up the byte sizes of every RawFilePayload among the children. It walks the same
	 * children that streamHeavyData writes.
	 */
	public long getFilesHeavySize() {
		AtomicLong iMipMapConcatSize = new AtomicLong();
		getNodeMsl().forAllChildren( node -> {
			if (!(node.getPayload() instanceof RawFilePayload))
				return;
			RawFilePayload nodeImage = (RawFilePayload) node.getPayload();
			iMipMapConcatSize.getAndAdd(nodeImage.getByteSizePayload());
		});
		return iMipMapConcatSize.get();
	}
	
	/**
	 *  Transfers the image binary to the output stream 
	 */
	public void streamHeavyData( DataOutputStream out ) {
		getNodeMsl().forAllChildren( node -> {
			if (!(node.getPayload() instanceof RawFilePayload))
				return;
			RawFilePayload nodeImage = (RawFilePayload) node.getPayload();
			// Each file is copied in the order of the children. A read failure is logged, and the
			// stream stops rather than continuing with missing bytes.
			try (InputStream streamSrc = new FileInputStream( nodeImage.getFile())) {
				IOUtils.copy(streamSrc, out);
			} catch (IOException ex) {
				Rvlog.logger.info(Rvlog.toString(ex));;
				throw new UncheckedIOException(ex);
			}});
	}
	
	/**
	 * If executed from the light node, this will collect the resources and construct model nodes that
	 * contain those resources.  If this is a MipMap type, multiple nodes are constructed hanging
	 * from this node
	 */
	public boolean createChildNodes( ViewMslPayload payloadPartner ) throws FileNotFoundException {

		// should not call in this method if multiple nodes already exist
		if (getNodeMsl().containsBlock(BlockType.RAW_IMAGE, ITreeNode.SearchStyle.CHILD_DIRECT))
			return true;
		
		boolean bPacked = isPacked();
		if (bPacked)
			// no raw file specified for this packed image
			return true;
			
		if (isMipMapMulti() == false) {

			// not a MipMap: just create the single resource
			ImageResource res = getResource(getKeyLoc());
			if (res == null) {
				Rvlog.logger.error("No resource in pack for key: " + getKeyLoc());
				return false;
			}
			ImageResourcePayload payloadImg = new ImageResourcePayload(getKeyLoc(), res, 0, 0);
			// The file dimensions are read from the resource of the pack entry for this key.
			setDimsPixel( res.getFileDimensions() );
			// A single image counts as a 1x1 grid, so hasMipMapMultiChildren stays false.
			setDimsColRow( 1, 1 );
			addLightAndHeavy( payloadImg );
			return true;
		}
		
		return createChildMipMapNodes(payloadPartner);

	}

	private boolean createChildMipMapNodes(ViewMslPayload payloadPartner) throws FileNotFoundException {
		RvLocatorResourcePack pack = getPack();
		if (pack == null) {
			RvLocator loc = getLocator();
			Rvlog.logger.error("Invalid resource pack for locator " + (loc == null ? null : loc.name()) + ": " + getKeyLoc());
			return false;
		}
		
		LocImageType key = getKeyLoc();
		PanoLocParams params = pack.getParams();
		byte iCols=(byte) params.getNumCols();
		byte iRows=(byte) params.getNumRows();
		
		// translate MipMap into the payload of this node
		setDimsColRow( iCols, iRows );

		// Tiles are added column by column, each column from row 0 downwards. For a 2x3 grid the
		// order is (0,0),(0,1),(0,2),(1,0),(1,1),(1,2).
		for (byte i=0; i<iCols; i++) 
			for (byte j=0; j<iRows; j++) {
				LocImageType keyMipMap = key.mipMap(i, j, true);
				LocatorSourceDescriptor desc = pack.describe(keyMipMap); 
				ImageResource resSub = ResourceManager.DEFAULT.getImage(desc);
				// A missing tile stops the whole build. Tiles added before it stay attached.
				if (resSub == null || resSub.getFilePath() == null)
					throw new FileNotFoundException(String.format("%s is missing on disk", pack.getParams().getImageSlicePrefix() + keyMipMap.suffix()));

				ImageResourcePayload payload = new ImageResourcePayload(keyMipMap, resSub, 0, 0);
				// assume all dimensions in pixels are the same
				if (i == 0 && j == 0)	{
					resSub.tryToLoadNow();
					setDimsPixel( resSub.getFileDimensions() );
				}
				addLightAndHeavy( payload);
			}

		return true;
	}

	/**
	 * Adds the image payload to this node and a copy of it to the partner's node.
	 */
	public void addLightAndHeavy( ImageResourcePayload payloadImg ) {
		getNodeMsl().addChild(payloadImg);
		// The partner gets a copy of the image payload, so both trees have the same structure but
		// separate payload objects.
		ImageResourcePayload pHeavy = new ImageResourcePayload(payloadImg);
		
		// add a structural mirror node to the heavy partner node
		MslNode nodeHeavyView = m_payloadPartner.getNodeMsl();
		nodeHeavyView.addChild(pHeavy);
	}

	public abstract boolean isMipMapMulti();
	public boolean hasMipMapMultiChildren() { 
		// A grid counts as multi only if it has more than one column or more than one row. A 1x1
		// grid or a 0x0 grid is false.
		return getDimsColRow().width > 1 || getDimsColRow().height > 1;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(String.format("%s, Key='%s' Pixels=[%dx%d] Ext=%s", 
			super.toString(), Objects.toString(getKeyLoc()), getDimsPixel().width, getDimsPixel().height, getExt().getExt()));
		if (m_payloadPartner != null) {
			s.append((isLight() ? " Heavy" : " Light") +  " partner=" + m_payloadPartner.getRangePayload());
		}
		if (hasMipMapMultiChildren()) {
			s.append(String.format(" MipMap=[%dx%d]", getDimsColRow().width, getDimsColRow().height));
		}
		
		return s.toString();
	}

	@Override
	public boolean serializePayload(DataOutputStream dos) throws IOException {
		if (!super.serializePayload(dos)) return false;

		// The key read back replaces m_type, so the stored key wins over the one given at
		// construction.
		getKeyLoc().write(dos);	// this might have been different than Msl construction routine
		dos.writeInt(m_dimsPixel.width);
		dos.writeInt(m_dimsPixel.height);
		dos.writeInt(m_dimsColRow.width);
		dos.writeInt(m_dimsColRow.height);
		// This writes getExt(), so an unset extension is stored as the raw image's extension or
		// NONE.
		dos.writeUTF(getExt().toString());

		return true;
	}

	@Override
	public boolean serializePayload(CountingDataInputStream dis ) throws IOException {
		if (!super.serializePayload(dis)) return false;
		// These reads must match the order in which serializePayload(DataOutputStream) writes:
		// key, pixel width and height, column and row counts, then the extension string.
		m_type = LocImageType.read(dis);	// this might have been different than Msl construction routine
		// Java evaluates the arguments left to right, so the first int read is the width. On a
		// light payload with a partner, the setter also copies the value into the partner.
		setDimsPixel(dis.readInt(), dis.readInt());
		setDimsColRow(dis.readInt(), dis.readInt());
		String sExt = dis.readUTF();
		m_ext = ImageFileExt.find(sExt); 
		return true;
	}

	/**
	 * Not just comparing boundaries, but also determines <code>MslPayload</code>-specific comparisons, which 
	 * allow control over partners
	 */
	@Override
	public boolean isPartner( MslPayload p ) {
		if (super.isPartner(p) == false)
			return false;
		if (p instanceof ViewMslPayload) {
			ViewMslPayload pView = (ViewMslPayload) p;
			// Partners must also have equal keys, on top of the base class check.
			return pView.getKeyLoc().equals(getKeyLoc());
		}
		return false;
	}

	/** Returns true for all view payloads */
	@Override
	protected boolean setPartner( MslPayload partner ) {
		if (partner instanceof ViewMslPayload) {
			// Any view payload is accepted. Other payload types are refused and leave the partner
			// unchanged.
			m_payloadPartner = (ViewMslPayload) partner;	// setting partners
			return true;
		}
		return false;
	}

	/**
	 *  If the parent locator stores this image view in a packed resource, the view will not have its own
	 *  file.
	 */
	protected boolean isPacked() {
		// The cached answer is computed once, from the light payload's ancestor pack, so both
		// partners get the same result.
		if (m_bIsPacked == null) {
			ViewMslPayload pLight = getPayloadLight();
			PackMslPayload pLoc = pLight == null ? null : pLight.getNodeMsl().findAncestorPayload(PackMslPayload.class);
			// Without a pack ancestor the view counts as packed, but nothing is cached, so the
			// lookup runs again on the next call.
			if (pLoc == null) return true;	// short-circuit with packed type
			m_bIsPacked = pLoc.isPacked();
		}
		return m_bIsPacked;
	}

}
