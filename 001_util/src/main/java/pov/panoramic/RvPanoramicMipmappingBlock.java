/*
 * Builds one cell of a panoramic sphere with inward-facing normals. create sizes the cell's grid,
 * then reuses or builds a triangle-strip patch keyed by BlockRep in a static cache, and wraps it
 * in a Shape3D scaled to the sphere radius. The shared appearance carries shader uniforms and
 * texture units. attachUnitStates binds the shared color, depth, mask and patch textures, while
 * updateHighResState lazily resolves, loads and binds a per-cell high-resolution texture, which
 * setHighRes applies or clears. Once release has run, updateHighResState and setHighRes return
 * early.
 */
package pov.panoramic;

import cache.DataHandle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple2i;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.POVMipmapBlock;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.Resource;
import resource.ResourceManager;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.appearance.RvTexture;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Acts as owner of its high-resolution texture resource, so the resource manager can ask
 * stillNeedsData whether the block still wants it.
 */
public class RvPanoramicMipmappingBlock extends POVMipmapBlock implements IOwner<Texture>
{	// CONST STATIC
	private static final RvTexture NO_TEXTURE = RvTexture.NULL;
	private static final RvUtilImage.StaticImages TRANSP = RvUtilImage.StaticImages.TRANSP;
	private static final double TWO_PI = Math.PI * 2;
	/**
	 * Lower bound on grid rows over all latitude bands: with 8 bands each block gets ceil(50/8) =
	 * 7 subdivisions, so 8 × 7 = 56 rows cover the sphere's height.
	 */
	private static final int MINIMUM_TOTAL_QUADS = 50;
	/**
	 * Floor on subdivisions per block edge once many bands shrink the quota; with 20 bands
	 * ceil(50/20) = 3 already equals it.
	 */
	private static final int BLOCK_SUBDIV = 3;
	/**
	 * When true, createGeometry stores, and create reuses, one Geometry per distinct BlockRep.
	 */
	private static final boolean CACHE_GEOMETRY = true;
	private static final boolean DEBUG_APPEARANCE = false;

	// CONST APPEARANCE
	protected final RvManagedAppearance.AttributeSetter m_fAmplitudeSetter;
	protected final RvManagedAppearance.AttributeSetter m_fDoDepthSetter;
	protected final RvManagedAppearance.AttributeSetter m_fFOVSetter;
	protected final RvManagedAppearance.AttributeSetter m_iv2FrameSizeSetter;
	protected final RvManagedAppearance.AttributeSetter m_fNearClipSetter;
	protected final RvManagedAppearance.AttributeSetter m_fFarClipSetter;

	// Texture indexes
	static final int TEXT_INDEX_COLOR = 0;
	static final int TEXT_INDEX_DEPTH = 1;
	/**
	 * Unit 2 holds the per-block high-resolution color and is the only unit mapped to texture
	 * coordinate set 1, the block-local grid coordinates; units 0 and 1 read set 0, the position
	 * in the whole panorama.
	 */
	static final int TEXT_INDEX_HIRESCOLOR = 2;
	static final int TEXT_INDEX_MASK_Z = 3;	// Z only
	static final int TEXT_INDEX_PATCH_COLOR_Z = 4, TEXT_INDEX_PATCH_DEPTH_Z = 5;

	// VARIABLES
	private int m_latIndex;
	/**
	 * Holds the mirrored longitude from create (2·nbSubdivLat − 1 − iLong); together with
	 * m_latIndex it picks the high-res mipmap tile.
	 */
	private int m_longIndex;
	@NotNull private final RvPanoResourcePack m_pack;

	/**
	 * Shared by all blocks, so blocks with equal keys share one Geometry object.
	 */
	private static final HashMap<BlockRep, Geometry> s_geometryCache = new HashMap<>();

	/**
	 * Resolved lazily by getHighResResource and dropped as owner in release.
	 */
	private TextureResource m_highResResource;
	private final float m_radius;
	private final Shape3D m_shape;
	private LocImageType m_imgType;

	private RvPanoramicMipmappingBlock(PanoramicPovBranchGroup parent,
			int iLat, int iLong, Geometry geom,
			boolean isSecondHalf,
			float radius, LocImageType imgType,
			@NotNull RvPanoResourcePack pack)
	{
		super("MipmappedPov", parent);

		m_radius = radius;
		m_imgType = imgType;

		// Panoramic shader
		m_fAmplitudeSetter = m_manager.geUniformValueSetter(m_appearance, "u_fAmplitude", Float.class);
		m_fDoDepthSetter = m_manager.geUniformValueSetter(m_appearance, "u_fDoDepth", Float.class);
		m_fFOVSetter = m_manager.geUniformValueSetter(m_appearance, "u_fFOV", Float.class);
		m_iv2FrameSizeSetter = m_manager.geUniformValueSetter(m_appearance, "u_iv2FrameSize", Point2i.class);
		m_fNearClipSetter = m_manager.geUniformValueSetter(m_appearance, "u_fNearClip", Float.class);
		m_fFarClipSetter = m_manager.geUniformValueSetter(m_appearance, "u_fFarClip", Float.class);

		// Writes every uniform once unconditionally so the shader starts from zeros; later updates
		// go through setIfDifferent.
		m_fAmplitudeSetter.setAnyway(0f);
		m_fDoDepthSetter.setAnyway(0f);
		m_fFOVSetter.setAnyway(0f);
		m_iv2FrameSizeSetter.setAnyway(new Point2i(0, 0));
		m_fNearClipSetter.setAnyway(0f);
		m_fFarClipSetter.setAnyway(0f);

		// Build Block
		m_pack = Objects.requireNonNull(pack);
		m_shape = new Shape3D(geom);
		m_shape.setAppearance(m_appearance);
		root.addChild(m_shape);
		m_latIndex = iLat;
		m_longIndex = iLong;

		// Scale + rotation
		Transform3D t = new Transform3D();
		// rotY resets the whole matrix, so it must come before setScale, which keeps the rotation;
		// in the other order the radius scale would be lost.
		t.rotY(Math.PI / 2);
		t.setScale(radius);
		root.setTransform(t);
	}

	/**
	 * Resolves the tile once and caches it. When the pack parameters enable multi-level mipmaps
	 * the UHD type is used, otherwise the block's own image type, and the tile is picked by
	 * longitude then latitude index. Adding this block as owner ties the resource to
	 * stillNeedsData and release.
	 */
	public TextureResource getHighResResource() {
		if (m_highResResource != null) return m_highResResource;
		if (m_pack != null) {
			LocImageType type = (m_pack.getParams().isMipMapMulti()) ? LocImageType.UHD : m_imgType;
			LocatorSourceDescriptor desc = m_pack.describe(type.mipMap(m_longIndex, m_latIndex));
			m_highResResource = ResourceManager.DEFAULT.getTexture(ImageDescriptor.create(desc))
					.addOwner(this);
		}
		return m_highResResource;
	}

	@Override
	public void updateUniforms(Float doDepth, Float fov, Float backClip, Float frontClip, Tuple2i sizeT, Float fAmplitude, Float fMask) {
		super.updateUniforms(doDepth, fov, backClip, frontClip, sizeT, fAmplitude, fMask);
		m_fAmplitudeSetter.setIfDifferent(fAmplitude);
		m_fDoDepthSetter.setIfDifferent(doDepth);
		m_fFOVSetter.setIfDifferent(fov);
		m_iv2FrameSizeSetter.setIfDifferent(sizeT);
		m_fNearClipSetter.setIfDifferent(frontClip);
		m_fFarClipSetter.setIfDifferent(backClip);

		m_manager.setUniformValue(m_appearance, "u_fMask", fMask);
	}

	/**
	 * Color and depth arrive as TextureResources and are used only when ready; mask and patch
	 * textures arrive as data handles and are used only when already cached. Any missing or
	 * unready entry falls back to a transparent texture, so every unit stays bound.
	 */
	public void attachUnitStates(Map<PanoramicPovBranchGroup.PanoTextureType, DataHandle<RvTexture>> textures,
			Map<PanoramicPovBranchGroup.PanoTextureType, TextureResource> texturesOld) {
		final TextureResource depthTex = getTextureResource(texturesOld, PanoramicPovBranchGroup.PanoTextureType.TEXT_DEPTH);
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_COLOR,
				getTextureResource(texturesOld, PanoramicPovBranchGroup.PanoTextureType.TEXT_COLOR));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_DEPTH, depthTex);
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_MASK_Z,
				getTexture(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_MASK_Z));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_PATCH_COLOR_Z,
				getTexture(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_PATCH_COLOR_Z));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_PATCH_DEPTH_Z,
				getTexture(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_PATCH_DEPTH_Z));

		final TextureResource depthRes = texturesOld.get(PanoramicPovBranchGroup.PanoTextureType.TEXT_DEPTH);
		// The depth flag is 1 only when a real depth texture is ready, so the shader ignores the
		// transparent fallback bound at unit 1.
		m_fDoDepthSetter.setIfDifferent((depthRes != null && depthRes.isReady())? 1f : 0f);
	}

	/**
	 * Retrieve a texture resource from populated resources<br>
	 *     <b>Note:</b><i>Returns transparent resource if not loaded or unavailable.</i>
	 * @param textures the populated textures
	 * @param typeTexture the type to retrieve
	 * @return loaded and available resource, or default transparent
	 */
	private TextureResource getTextureResource(Map<PanoramicPovBranchGroup.PanoTextureType, TextureResource> textures,
			PanoramicPovBranchGroup.PanoTextureType typeTexture) {
		final TextureResource resource = textures.get(typeTexture);
		return (resource != null && resource.isReady())? resource : TextureResource.getTransparent();
	}

	private RvTexture getTexture(Map<PanoramicPovBranchGroup.PanoTextureType, DataHandle<RvTexture>> textures,
			PanoramicPovBranchGroup.PanoTextureType typeTexture) {
		final DataHandle<RvTexture> texture = textures.get(typeTexture);
		final Object dataIfCached;
		// getDataIfCached reports only data already in memory; a null handle, uncached data or
		// data of another type all yield the static transparent texture.
		if (texture != null && (dataIfCached = texture.getDataIfCached()) instanceof RvTexture) {
			final RvTexture t = (RvTexture)dataIfCached;
			return t;
		}
		return TRANSP.texture;
	}

	@Override
	public void updateHighResState(@NotNull State state) {
		Objects.requireNonNull(state);
		if (m_appearance == null || m_released) return;
		// Repeating the current state does nothing, so each switch into SHOWN starts at most one
		// load.
		if (state == m_state) return;
		m_state = state;
		switch (state) {
			case HIDDEN:
				setHighRes(null);
				return;
			case SHOWN:
				// Stays false until setHighRes binds the texture, either now or later from onLoad.
				m_isTextureOk = false;
				TextureResource resource = getHighResResource();
				// A ready resource is bound at once; otherwise it loads in the background and
				// onLoad binds it only if the block is still SHOWN by then.
				if (resource.isReady())
					setHighRes(resource);
				else
					resource.loadAsync().thenAccept(this::onLoad);
				return;
			case DEBUG:
				// DEBUG binds the shared placeholder texture instead of the tile.
				setHighRes(PanoramicPovBranchGroup.placeHolderTex);
		}
	}

	@Override
	public synchronized void release() {
		// Set first, so setHighRes and updateHighResState return early from here on; freeFrom then
		// drops this block as owner of its high-res resource.
		m_released = true;
		m_manager.free(m_appearance);
		if (m_highResResource != null) m_highResResource.freeFrom(this);
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_HIRESCOLOR, NO_TEXTURE);
	}

	/**
	 * Example: nbSubdivLat 8 and iLong 3 give subdiv max(3, ceil(50/8)) = 7 and a stored longitude
	 * of 2·8 − 1 − 3 = 12. The geometry key uses the unmirrored iLong, while the tile lookup uses
	 * the mirrored one. BlockRep asserts iLong < 2·nbSubdivLat and iLat < nbSubdivLat.
	 */
	public static RvPanoramicMipmappingBlock create(PanoramicPovBranchGroup parent,
		  int iLong, int iLat, int nbSubdivLat,
		  float sphereRadius, LocImageType imgType,
		  @NotNull RvPanoResourcePack pack)
	{
		final int subdiv = Math.max(BLOCK_SUBDIV, (int) Math.ceil((double) MINIMUM_TOTAL_QUADS / nbSubdivLat));
		final BlockRep r = new BlockRep(iLong, iLat, nbSubdivLat, subdiv);
		Geometry geom = null;
		if (CACHE_GEOMETRY && s_geometryCache.containsKey(r)){
			geom = s_geometryCache.get(r);
		}else {
			geom = createGeometry(r);
		}
		return new RvPanoramicMipmappingBlock(
			  parent, iLat, 2 * nbSubdivLat - 1 - iLong, geom, iLong >= nbSubdivLat,
			  sphereRadius, imgType, pack);
	}

	/**
	 * Builds a subdiv × subdiv patch of the unit sphere as subdiv triangle strips, one per row,
	 * each zigzagging between a row and the row below it.
	 */
	private static Geometry createGeometry(BlockRep r) {
		// Create geometry as a subgrid of the sphere
		final int subdiv = r.gridSubdivisions;
		// Each strip pairs the row's subdiv + 1 columns with the row below, giving 2·(subdiv + 1)
		// vertices; with subdiv 7 that is 16 per strip and 112 in all.
		final int verticesPerStrip = 2 + subdiv * 2;
		final int[] stripCounts = new int[subdiv];
		Arrays.fill(stripCounts, verticesPerStrip);
		final int vertexFormat =
				GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.COLOR_3 |
				GeometryArray.TEXTURE_COORDINATE_2;
		final int numVertices = verticesPerStrip * subdiv; // Total number of verts over all strips
		// Unit-to-set map {0, 0, 1}: units 0 and 1 read coordinate set 0, unit 2 reads set 1.
		int[] textCoordSetMap = new int[3]; textCoordSetMap[2] = 1;
		final int textCoordSetCount = 2;
		// Longitude start as a fraction of a full turn: column 3 of 16 starts at 3/16. The & 0xFF
		// reads the stored bytes as unsigned, so values up to 255 come back intact.
		final double startRotationX = (r.longitudeInt & 0xFF) / (2.0 * (r.numberVerticalSubdivisions & 0xFF));
		// Latitude runs the other way: row 0 starts at 1.0, which maps to angle −π/2, the bottom
		// of the sphere, and each later row starts 1/nb lower in this fraction, which is higher on
		// the sphere.
		final double startRotationY = 1.0 - (r.latitudeInt & 0xFF) / (double)(r.numberVerticalSubdivisions & 0xFF);
		// A block spans 1/nb of the height (π/nb radians) and, through the 0.5 factor below,
		// 1/(2·nb) of a full turn, also π/nb radians.
		final double rotationToCover = 1.0 / (r.numberVerticalSubdivisions & 0xFF);

		// Re-use the same object
		final Points.Point3d coordinate = new Points.Point3d();
		final Vectors.Vector3f normal = new Vectors.Vector3f();
		final TexCoord2f texCoord0 = new TexCoord2f();
		final TexCoord2f texCoord1 = new TexCoord2f();
		final TriangleStripArray ret = new TriangleStripArray(numVertices, vertexFormat, textCoordSetCount, textCoordSetMap, stripCounts);
		int currVertex = 0;
		double rotationY = startRotationY;
		double angleY = Math.PI/2 - (rotationY) * Math.PI;
		double sinLat = Math.sin(angleY);
		double cosLat = Math.cos(angleY);
		final Color3f[] colors = {new Color3f(1,0,0.5f), new Color3f(0,1,0.5f),
				new Color3f(0,0.5f,1), new Color3f(0.5f,1,0)};

		float[] dbgUp = new float[subdiv+1];
		float[] dbgDown = new float[subdiv+1];
		for (int j = 1; j <= subdiv; j++) {
			double prevRotationY = rotationY;
			double prevSinLat = sinLat;
			double prevCosLat = cosLat;

			// Steps one row up: rotationY drops by 1/(nb·subdiv) per row, and angleY = π/2 −
			// rotationY·π turns it into a latitude angle.
			rotationY = startRotationY - j * rotationToCover / (double) subdiv;
			angleY = Math.PI/2 - (rotationY) * Math.PI;
			sinLat = Math.sin(angleY);
			cosLat = Math.cos(angleY);

			for (int i = 0; i <= subdiv; i++) {
				double rotationX = startRotationX + 0.5 * i * rotationToCover/ (double) subdiv;
				double angleX = TWO_PI * (rotationX);

				double sinLong = Math.sin(angleX);
				double cosLong = Math.cos(angleX);

				// Point on the unit sphere: longitude 0 faces −Z and growing angles turn toward
				// +X; the abs keeps the horizontal radius non-negative.
				coordinate.set(
						+ sinLong * Math.abs(cosLat),
						+ sinLat,
						- cosLong * Math.abs(cosLat));
				// Normals point to the center, so the surface faces a viewer inside the sphere.
				normal.set((float)-coordinate.x, (float)-coordinate.y, (float)-coordinate.z);
				// Set 0 holds the position in the whole panorama, with v = 1 − rotationY going
				// from 0 at the bottom to 1 at the top; set 1 holds the position inside this
				// block, from 0 to 1.
				texCoord0.x = (float) rotationX;
				texCoord0.y = 1.0f - (float) rotationY;
				if (j == 1) dbgDown[i] = texCoord0.x;
				if (j == subdiv) dbgUp[i] = texCoord0.x;
				texCoord1.x = i / (float) subdiv;
				texCoord1.y = j / (float) subdiv;
				Color3f color = colors[currVertex%colors.length];
				// A failing setter is logged at debug level and the vertex index still advances,
				// so later vertices keep their slots.
				try {
					ret.setNormal(currVertex, normal);
					ret.setCoordinate(currVertex, coordinate);
					ret.setTextureCoordinate(0, currVertex, texCoord0);
					ret.setTextureCoordinate(1, currVertex, texCoord1);
					ret.setColor(currVertex, color);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				currVertex++;

				// Second vertex of the pair: same column on the previous row, reusing the saved
				// sine and cosine.
				coordinate.set(
				+ sinLong * Math.abs(prevCosLat),
				+ prevSinLat,
				- cosLong * Math.abs(prevCosLat));
				normal.set((float)-coordinate.x, (float)-coordinate.y, (float)-coordinate.z);
				texCoord0.y = 1.0f - (float) prevRotationY;
				texCoord1.y = (j - 1.0f) / (float) subdiv;
				color = colors[currVertex%colors.length];
				try {
					ret.setNormal(currVertex, normal);
					ret.setCoordinate(currVertex, coordinate);
					ret.setTextureCoordinate(0, currVertex, texCoord0);
					ret.setTextureCoordinate(1, currVertex, texCoord1);
					ret.setColor(currVertex, color);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				currVertex++;
			}
		}
		if (CACHE_GEOMETRY) s_geometryCache.put(r, ret);
		return ret;
	}

	@Override
	public void scaleColors(float min, float max, float brightness, float contrast, float saturation) {
		m_manager.setUniformValue(m_appearance, "u_fIntensityMin", min, false);
		m_manager.setUniformValue(m_appearance, "u_fIntensityMax", max, false);
		m_manager.setUniformValue(m_appearance, "u_fBrightness", brightness, false);
		m_manager.setUniformValue(m_appearance, "u_fContrast", contrast, false);
		m_manager.setUniformValue(m_appearance, "u_fSaturation", saturation, false);
	}

	/**
	 * A null or unavailable resource resets the high-res state: mix uniform 0, timestamp 0, and
	 * the transparent texture on unit 2. An available one has its attributes adjusted to the
	 * loaded texture, is bound to unit 2 and starts the tween.
	 */
	public void setHighRes(@Nullable TextureResource res) {
		if (m_appearance == null || m_released) return;
		if (!Resource.isAvailable(res)) {
			m_isTextureOk = false;
			m_gotMyTextureAt = 0;
			m_fHighTexMix.setAnyway(0f);
			m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_HIRESCOLOR, TextureResource.getTransparent());
		} else {
			m_isTextureOk = true;
			adjustTextureAttributes(res.tryToLoadNow());
			m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_HIRESCOLOR, res);
			startTween();
		}
	}

	@Override
	public boolean stillNeedsData(Resource<? extends Texture> res) {
		return (m_state != State.HIDDEN && root.isLive() && res != null && res.equals(m_highResResource));
	}

	/**
	 * Maps a texture type to its has-texture flag uniform, 1 when present; only the mask and the
	 * two patch types have flags, and any other type is logged as an error.
	 */
	void setPatchExists(@NotNull PanoramicPovBranchGroup.PanoTextureType eTxt, boolean bExists) {
		final float val = (bExists ? 1.0f : 0.0f);
		switch (eTxt) {
			case TEXT_MASK_Z:
				m_manager.setUniformValue(m_appearance, "u_fHasMaskZ", val, false);
				break;
			case TEXT_PATCH_COLOR_Z:
				m_manager.setUniformValue(m_appearance, "u_fHasPatchColor", val, false);
				break;
			case TEXT_PATCH_DEPTH_Z:
				m_manager.setUniformValue(m_appearance, "u_fHasPatchDepth", val, false);
				break;
			default:
				Rvlog.logger.error("setPatchExists failed.");
				break;
		}
	}

	/**
	 * Shader flag, 1 to show patch colors.
	 */
	public void setPatchModeRGB(boolean bColor) {
		m_manager.setUniformValue(m_appearance, "u_fShowPatchRGB",
	  (bColor ? 1.0f : 0.0f), false);
	}

	/**
	 * Runs when an async load completes; the state check drops results that arrive after the block
	 * was hidden or switched to debug.
	 */
	private void onLoad(Texture texture) {
		if (m_state == State.SHOWN)
			setHighRes(getHighResResource());
	}

	/**
	 * Identifies a block of the sphere grid by its longitude, latitude and subdivisions.
	 */
	private static class BlockRep {
		/**
		 * Stored as bytes to keep the key small; readers mask with 0xFF to get 0 to 255.
		 */
		public final byte longitudeInt, latitudeInt, gridSubdivisions;
		public final byte numberVerticalSubdivisions;
		public BlockRep(byte longitudeInt, byte latitudeInt, byte nbLatitudeSubdivisions, byte gridSubdivisions) {
			assert nbLatitudeSubdivisions <= 128;
			assert latitudeInt < nbLatitudeSubdivisions;
			assert longitudeInt < nbLatitudeSubdivisions * 2;
			this.latitudeInt = latitudeInt;
			this.longitudeInt = longitudeInt;
			this.numberVerticalSubdivisions = nbLatitudeSubdivisions;
			this.gridSubdivisions = gridSubdivisions;
		}

		/**
		 * Narrows each value to a byte after the asserts check its range.
		 */
		public BlockRep(int longitudeInt, int latitudeInt, int nbLatitudeSubdivisions, int gridSubdivisions) {
			assert nbLatitudeSubdivisions <= 128;
			assert latitudeInt < nbLatitudeSubdivisions;
			assert longitudeInt < nbLatitudeSubdivisions * 2;
			assert gridSubdivisions <= 256;
			this.latitudeInt = (byte) latitudeInt;
			this.longitudeInt = (byte) longitudeInt;
			this.numberVerticalSubdivisions = (byte) nbLatitudeSubdivisions;
			this.gridSubdivisions = (byte) gridSubdivisions;
		}

		/**
		 * Field-by-field match; equals(Object) delegates here after the type check, so HashMap
		 * lookups use it.
		 */
		public boolean equals(BlockRep other) {
			if (other.latitudeInt == this.latitudeInt && other.longitudeInt == this.longitudeInt &&
				other.gridSubdivisions == this.gridSubdivisions && other.numberVerticalSubdivisions==this.numberVerticalSubdivisions)
				return true;
			return false;
		}
		@Override public boolean equals(Object obj) {
			return obj instanceof BlockRep && equals((BlockRep) obj);
		}
		/**
		 * Combines all four fields that equals compares.
		 */
		@Override public int hashCode() {
			return gridSubdivisions << 24 | numberVerticalSubdivisions << 16 | longitudeInt << 8 | latitudeInt;
		}
	}
}
