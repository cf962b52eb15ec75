/*
 * Builds and maintains a Java 3D subgraph that shows a textured rectangle for one item, seen from
 * its front or back side, and swaps its contents when the item or display options change. The
 * constructor wraps a two-slot Switch (slot 0 empty, slot 1 content) in a pickable group and
 * prepares a shader appearance and a plain Appearance whose texture is replaced at runtime. update
 * compares the incoming item, view kind and as-built flag with the stored ones. If all three
 * match, it only recomputes the textures whose inputs changed and rebinds the texture; otherwise
 * set rebuilds everything, including the rectangle shape placed in slot 1. Textures come either
 * from the item's rectangle image, optionally contrast-stretched, or from that image painted with
 * colors derived from the Z offset at each point-buffer pixel. getPickedPoint and nbPixelsPerUnit
 * read the stored item and view kind, so they reflect the last set call.
 */
package orys.view;

import algo.detection.RvAlgoTexture;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;

import orys.object.RvElementGCItem;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvDUS;

import resource.ImageResource;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.appearance.RvTexture;
import util.gen.RvHistogram;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;
import util.images.RvUtilImage;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

import view.gen.RvCanvas3D;

public class RvElementGCGenericPanelSupportBranchGroup extends BranchGroup
{
	/**
	 * Wraps the image in a texture whose S and T coordinates clamp at the edges instead of
	 * repeating, with the highest-quality magnification filter; a null image yields null, which
	 * callers treat as no texture.
	 */
	private static RvTexture makeClampingTexture(BufferedImage image)
	{
		if (image==null) return null;
		
		Texture texture = RvUtilImage.imageToTexture(image);
		texture.setBoundaryModeS(Texture.CLAMP);
		texture.setBoundaryModeT(Texture.CLAMP);
		texture.setMagFilter(Texture.NICEST);
		
		return new RvTexture(texture);
	}

	private static final boolean	SETTING_VERBOSE_IMAGE_LOADS	= true;


	public static final double[] 	gridUnits = new double[]{1., 	.5,	 .1, .05, .01, .005, .001};

	/**
	 * Passed to the shader as the u_fDoDepth uniform and to getOffsetTexture as its blend ratio.
	 */
	private static final float		blendRatio					= .5f;
	
	/**
	 * Minimum histogram range handed to RvHistogram.getRangeHistogram whenever contrast is
	 * adjusted, in both getTexture and getOffsetTexture.
	 */
	public static final int			rangeMinAllowed				= 50;


	/**
	 * Distance by which set pushes the rectangle corners away from the eye along the view Z axis;
	 * with an axis of (0,0,1), every corner moves by (0,0,-100).
	 */
	private static final double		depthOffsetBoundingRectangle = 100.;
	public static final double		depthOffsetNeighborPoints = 100.;


	/**
	 * Item, view kind and as-built flag last given to set; update compares against them, the item
	 * by reference and the view kind by equals, to choose between the cheap path and a full
	 * rebuild.
	 */
	private RvElementGCItem 	m_item 							= null;
	private String 				m_viewKind 						= "";
	private boolean				m_bPreferAsBuiltWhenRelevant	= false;

	// ressources
	private ImageResource		m_boundingRectangleImageRes;
	/**
	 * When non-null, these override the item's own resources in getBoundingRectangleResource and
	 * getBoundingPointResource; set resets both to null.
	 */
	private ImageResource		m_boundingPointBufferRes;
	
	// images
	private RvTexture			m_boundingTexture				= null;
	/**
	 * Plain image texture and Z-offset colored texture; update and set pick one according to
	 * m_bShowEcartsZ and bind it to the non-shader appearance.
	 */
	private RvTexture			m_boundingOffsetTexture			= null;

	// apparences
	private Switch				m_boundingRectangleSwitchNode	= null;
	/**
	 * Slot 1 of the switch receives the rectangle shape built by set; slot 0 stays an empty group.
	 */
	private ShaderAppearance 	m_boundingRectangleApp			= null;
	/**
	 * Appearance actually given to the rectangle shape; its texture is swapped later, which the
	 * texture write capability set below permits once the graph is live.
	 */
	private Appearance	 		m_boundingRectangleApp_noShader	= null;

	// config
	private boolean 			m_bAdjustContrast				= false;
	private boolean 			m_bShowImage					= true;
	private boolean 			m_bShowEcartsZ					= false;
	/**
	 * The constructor and every set call reset this to false; it becomes true only when set
	 * completes a FRONT/BACK rebuild or receives a slice-pane view kind.
	 */
	private boolean				m_isDisplayable					= true;


	public boolean isDisplayable() { return m_isDisplayable; }


	//---------------------------------------------------------------------------------------------
	public RvElementGCGenericPanelSupportBranchGroup()
	{
		// Switch
		{
			// The switch gets write capabilities so set can replace slot 1 and change the
			// selection after the group is live; setEmptySwitch fills slots 0 and 1 first, because
			// setChild needs an existing index.
			Switch sw = new Switch();
			m_boundingRectangleSwitchNode = sw;

			sw.setCapability(Switch.ALLOW_SWITCH_WRITE);
			sw.setCapability(Switch.ALLOW_CHILDREN_WRITE);

			// 0		EMPTY
			// 1		CONTENT
			setEmptySwitch(sw, 2);

			BranchGroup bg = new BranchGroup();
			bg.setPickable(true);

			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

			bg.setUserData("THEORIC BOUNDING RECTANGLE");

			bg.addChild(sw);

			addChild(bg);
		}

		// apparences
		{
			RvManagedAppearance managedAppearance = null;


			// Boundings recangle appearance
			// -----------------------------
			{
				// Managed appearance looked up by key; spawnShaded produces the ShaderAppearance
				// whose uniforms are set just below.
				managedAppearance = RvManagedAppearance.getFor("boundingRectangleDAC");
				m_boundingRectangleApp = managedAppearance.spawnShaded(null);


				// apparence glsl
				// ----------------
				{
					// toShader
					managedAppearance.setUniformValue(m_boundingRectangleApp, "u_fDoDepth", Float.valueOf(blendRatio));
					managedAppearance.setUniformValue(m_boundingRectangleApp, "maxRangeOffset_in_meters", Float.valueOf(.05f));
					managedAppearance.setUniformValue(m_boundingRectangleApp, "Z_MIN_in_meters", Float.valueOf(-60.f));
				}

			}
						
			// Boundings recangle appearance noShader
			// =====================
			{
				m_boundingRectangleApp_noShader = new Appearance();

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_MATERIAL_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_MATERIAL_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);

				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_READ);
				m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_WRITE);

				// PolygonAttributes
				{
					PolygonAttributes pa = new PolygonAttributes();
					pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);			// POLYGON_FILL, POLYGON_LINE ou POLYGON_POINT
					pa.setCullFace(PolygonAttributes.CULL_NONE);				// pour rendre les 2 cotes des polygones
					pa.setBackFaceNormalFlip(true);			// inversion du sens de la normale

					m_boundingRectangleApp_noShader.setPolygonAttributes(pa);
				}

				// TextureAttributes
				{
					// Perspective-correct texture interpolation keeps the image undistorted on the
					// rectangle when it is seen at an angle.
					TextureAttributes ta = new TextureAttributes();
					ta.setPerspectiveCorrectionMode(TextureAttributes.NICEST);
					m_boundingRectangleApp_noShader.setTextureAttributes(ta);
				}
			}
		}


		m_item							= null;
		m_viewKind						= "";
		m_bPreferAsBuiltWhenRelevant	= false;

		m_bAdjustContrast				= false;
		m_bShowImage					= true;
		m_bShowEcartsZ					= false;
		// Starts non-displayable; only set can make it displayable.
		m_isDisplayable					= false;

		m_boundingTexture				= null;
		m_boundingOffsetTexture			= null;

		// Selects slot 1, which at this point is still the empty group added by setEmptySwitch, so
		// nothing is drawn until set installs a shape.
		m_boundingRectangleSwitchNode.setWhichChild(1);
	}



	//---------------------------------------------------------------------------------------------
	public void update(RvElementGCItem item, String forWhichKindOfView,
			boolean bShowImage, boolean bAdjustContrast,
			boolean bShowEcartsZ,
			boolean bPreferAsBuiltWhenRelevant,
			boolean bForceRecalculateOffsetImage)
	{
		// Cheap path: the same item instance, view kind and as-built flag keep the existing
		// geometry, and only the texture inputs that changed are recomputed. Any other combination
		// goes through set, which rebuilds the shape; switching from FRONT to BACK on the same
		// item, for example, takes the rebuild path.
		if (   m_item == item
			&& this.m_viewKind.equals(forWhichKindOfView)
			&& m_bPreferAsBuiltWhenRelevant == bPreferAsBuiltWhenRelevant)
		{
			boolean bShowImageChanged		= m_bShowImage != bShowImage;
			boolean bAdjustContrastChanged	= m_bAdjustContrast != bAdjustContrast;
			boolean bShowEcartsZChanged		= m_bShowEcartsZ != bShowEcartsZ;

			// The new flags are stored before the textures are recomputed, because getTexture
			// receives m_bAdjustContrast and getOffsetTexture reads it itself; assigning them
			// afterwards would build the textures from the old settings.
			m_bShowImage			= bShowImage;
			m_bAdjustContrast		= bAdjustContrast;
			m_bShowEcartsZ			= bShowEcartsZ;
			boolean bSomeTextureChanged = false;{
			// Without an item, both textures are left as they are, though the rebind below may
			// still run when a flag changed.
			if (m_item != null)
			{
				// adjust contrast change
				if (bAdjustContrastChanged)
				{
					switch (m_viewKind)
					{
						case "BACK" :
						case "FRONT" :
							{
								// 1 = front side, 2 = back side
								int displaySide = forWhichKindOfView.equals("FRONT") ? 1 : 2;

								// Only the contrast flag affects the plain texture, so it alone
								// triggers a reload; the clone argument is true here because
								// bAdjustContrastChanged is true inside this branch.
								m_boundingTexture = getTexture(getBoundingRectangleResource(displaySide), m_bAdjustContrast, true, bAdjustContrastChanged);
								
								bSomeTextureChanged = true;
							}
							break;
					}
				}

				// offset images recalculate
				if (bShowEcartsZChanged || bForceRecalculateOffsetImage || bAdjustContrastChanged)
				{
					// The offset texture depends on the contrast flag, the Z-offset flag and the
					// caller's force flag, so a change in any of them rebuilds it; views other
					// than FRONT and BACK skip it.
					switch (m_viewKind)
					{
						case "BACK" :
						case "FRONT" :
							{
								int displaySide = forWhichKindOfView.equals("FRONT") ? 1 : 2;

								RvBoundingRectangleManager mgrBR = m_item.getBoundingRectangleManager(displaySide);
								// This break only leaves the switch, so a missing manager keeps
								// the old offset texture and leaves bSomeTextureChanged unchanged.
								if (mgrBR == null) break;
								RvCartesianSystem referenceCartesian = m_item.theoricBoundingCartesian(displaySide);

								// Passing 0 as the offset threshold makes every pixel with a
								// non-zero, finite Z offset get colored.
								m_boundingOffsetTexture = getOffsetTexture(referenceCartesian, mgrBR.boundingRectangleLengthU, displaySide, blendRatio, 0.f);

								bSomeTextureChanged = true;
							}
							break;
					}
				}
			}
			}

			boolean bSomeSettingChanged = bShowImageChanged || bAdjustContrastChanged || bShowEcartsZChanged;

			// The texture is rebound only when a setting or texture could have changed, so
			// repeated calls with identical settings skip setTexture.
			if (bSomeSettingChanged || bSomeTextureChanged)
			{
				// Z-offset mode selects the colored texture; a hidden image or a missing texture
				// leaves the appearance untextured, so bShowImage false gives null whatever
				// m_bShowEcartsZ is.
				RvTexture textureToApply = m_bShowEcartsZ ? m_boundingOffsetTexture : m_boundingTexture;
				Texture tex = (m_bShowImage && textureToApply != null) ? textureToApply.getWithoutContext() : null;		// null = no texture
				m_boundingRectangleApp_noShader.setTexture(tex);
			}
		}
		else
		{
			set(item, forWhichKindOfView, bShowImage, bAdjustContrast, bShowEcartsZ, bPreferAsBuiltWhenRelevant);
		}
	}


	//---------------------------------------------------------------------------------------------
	public void updateForced(RvElementGCItem item, String forWhichKindOfView,
			boolean bShowImage, boolean bAdjustContrast,
			boolean bShowEcartsZ,
			boolean bPreferAsBuiltWhenRelevant)
	{
		set(item, forWhichKindOfView, bShowImage, bAdjustContrast, bShowEcartsZ, bPreferAsBuiltWhenRelevant);
	}



	

	//---------------------------------------------------------------------------------------------
	private static  RvTexture getTexture(ImageResource imgRes, boolean bAdjustContrast, boolean bForceToRGB, boolean bClone)
	{
		// Returns null for a missing resource or for an image that fails to load, so callers must
		// handle a null texture.
		if (imgRes == null || !imgRes.exists()) return null;

		BufferedImage img = imgRes.tryToLoadNow();
		if (img == null) return null;
		BufferedImage boundingRectangleImage = null;

		// With bForceToRGB, the image is converted to 3-byte BGR, with bClone passed to the
		// converter; otherwise it is cloned or used as loaded. The contrast step below writes into
		// this image, so without cloning or conversion it modifies the very object that
		// tryToLoadNow returned.
		boundingRectangleImage = bForceToRGB ? RvUtilImage.convertTo(img, BufferedImage.TYPE_3BYTE_BGR, bClone)
                      				: bClone ?     RvUtilImage.clone(img)
                      				         :     img;

		// adjust contrast
		if (bAdjustContrast)
		{
			int[] histo = RvHistogram.getHistogramBW(boundingRectangleImage);
			// The first histogram bin is zeroed before the range search so that those pixels do
			// not count toward the 5% threshold.
			histo[0] = 0;
			double percentThreshold = .05;	
			// adjustIntensityBW then stretches the intensities of boundingRectangleImage in place,
			// using the range returned here.
			int[] histoRange = RvHistogram.getRangeHistogram(histo, percentThreshold, rangeMinAllowed);

			RvUtilImage.adjustIntensityBW(boundingRectangleImage, histoRange);
		}

		return makeClampingTexture(boundingRectangleImage);
	}



	//---------------------------------------------------------------------------------------------
	private RvTexture getOffsetTexture(RvCartesianSystem referenceCartesian, double lengthU, int iSide, float blendRatio, float maxRangeOffset_in_meters)
	{
		// get images
		ImageResource rectRes = getBoundingRectangleResource(iSide);
		// Takes the rectangle image as a fresh INT_RGB copy, optionally contrast-stretched, and
		// overwrites pixels with palette colors for the item's Z offset at the matching
		// point-buffer sample. Returns null when the rectangle resource is missing, or when its
		// image or the converted copy is null.
		if (rectRes == null || !rectRes.exists())
			return null;
		BufferedImage rectImg = rectRes.tryToLoadNow();

		// Without a point buffer and without contrast adjustment, the raw rectangle image is
		// wrapped directly and does not go through makeClampingTexture.
		ImageResource pointRes = getBoundingPointResource(iSide);
		// if no point buffer, no adjust contrast -> texture symbol
		if (!pointRes.exists() && ! m_bAdjustContrast)
			return new RvTexture(rectImg);

		// images
		RvTexture retTexture = null;
		final BufferedImage		pointImg	= pointRes.tryToLoadNow();
		// precisionBuffer below is rectangle length per buffer column, so a length of 2.0 over 400
		// columns gives 0.005; a missing point image gives width 0, but the coloring loop that
		// uses it is then skipped.
		final int				buffW		= pointImg != null ? pointImg.getWidth() : 0;

		// parameters
		final double			precisionBuffer = lengthU / buffW;
		// Alpha is packed into every written color, but buffCorr is TYPE_INT_RGB, which keeps only
		// the RGB bits.
		final int				alpha			= 255;
		final boolean			bForceToRGB		= true;


		// initialize the backbuffer
		if (rectImg == null) return retTexture;
		// The working copy is always a newly converted image with the clone flag set, so the pixel
		// writes below never touch the loaded rectangle image.
		BufferedImage buffCorr = bForceToRGB ? RvUtilImage.convertTo(rectImg, BufferedImage.TYPE_INT_RGB, true) : RvUtilImage.clone(rectImg);
		if(buffCorr == null) return retTexture;



		// adjust contrast
		if (m_bAdjustContrast)
		{
			// Unlike getTexture, this keeps the first histogram bin in the range computation.
			int[] histo = RvHistogram.getHistogramBW(buffCorr);
			double percentThreshold = .05;	
			int[] histoRange = RvHistogram.getRangeHistogram(histo, percentThreshold, rangeMinAllowed);

			RvUtilImage.adjustIntensityBW(buffCorr, histoRange);
		}


		// coloring with point buffer data	
		if (pointImg != null)
		{
			final int W = pointImg.getWidth();
			final int H = pointImg.getHeight();
			final int Wim = buffCorr.getWidth();
			final int Him = buffCorr.getHeight();

			for (int iCol=0; iCol<W; iCol++)
			{
				// The buffer column is scaled to an image column and clamped: with W=800 and
				// Wim=400, column 799 gives 399.5, rounds to 400 and is clamped to 399.
				int iCol_im = Math.min(Math.round((float)iCol * Wim / W), Wim - 1);
				for (int iRow=0; iRow<H; iRow++)
				{
					int iRow_im = Math.min(Math.round((float)iRow * Him / H), Him - 1);
					// Converts buffer pixel (iCol, iRow) to a 3D point in referenceCartesian; a
					// null means no point there, and the image pixel is left unchanged.
					Points.Point3d P = RvAlgoTexture.getRectanglePointBufferCoordinates(pointImg, referenceCartesian, precisionBuffer, iCol, iRow);
					if (P != null)
					{
						double ecartZ = m_item.getEcartZ(P, iSide);
						// getEcartZ signals a missing offset with POSITIVE_INFINITY, and such
						// pixels keep the underlying image.
						if  (ecartZ != Double.POSITIVE_INFINITY)
						{
							Color colRGB = RvDUS.defaultOffsetPalette.getColor((float) ecartZ);

							// Only offsets beyond plus or minus maxRangeOffset_in_meters are
							// painted, and both branches write the same palette color; with the 0
							// passed by callers, only an offset of exactly 0 keeps the image
							// pixel.
							if (ecartZ > maxRangeOffset_in_meters)
							{
								int col = (alpha << 24) | (colRGB.getRed() << 16) | (colRGB.getGreen() << 8) | (colRGB.getBlue());
								// When the buffer is larger than the image, several samples map to
								// one pixel, and the last one written in column-then-row order
								// wins.
								buffCorr.setRGB(iCol_im, iRow_im, col);
							}
							else if (ecartZ < -maxRangeOffset_in_meters)
							{
								int col = (alpha << 24) | (colRGB.getRed() << 16) | (colRGB.getGreen() << 8) | (colRGB.getBlue());
								buffCorr.setRGB(iCol_im, iRow_im, col);
							}
						}
					}
				}
			}
		}


		// set texture
		return makeClampingTexture(buffCorr);
	}



	//---------------------------------------------------------------------------------------------
	private void setEmptyChild(Switch sw, int childIndex)
	{
		// Replaces an existing slot with a new non-pickable empty group; an index past the end is
		// ignored rather than appended, so the switch keeps its slot count.
		if (sw == null) return;
		if (childIndex >= sw.numChildren()) return;

		BranchGroup bg = new BranchGroup();
		bg.setPickable(false);

		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
		bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

		sw.setChild(bg, childIndex);
	}



	//---------------------------------------------------------------------------------------------
	private void setEmptySwitch(Switch sw, int nbChildren)
	{
		// Appends nbChildren empty, non-pickable groups after whatever children already exist.
		if (sw == null) return;

		for(int i = 0; i < nbChildren; i++)
		{
			BranchGroup bg = new BranchGroup();
			bg.setPickable(false);

			bg.setCapability(BranchGroup.ALLOW_DETACH);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

			sw.addChild(bg);
		}
	}



	//---------------------------------------------------------------------------------------------
	private void set(RvElementGCItem item, String forWhichKindOfView,
			boolean bShowImage, boolean bAdjustContrast,
			boolean bShowEcartsZ,
			boolean bPreferAsBuiltWhenRelevant)
	{
		// Full rebuild: stores all settings, clears the cached resources and plain texture, then
		// for FRONT/BACK reloads both textures, binds one and replaces slot 1 with a new rectangle
		// shape. The early returns leave m_isDisplayable false; except for the null-item case,
		// they keep the previous content of slot 1.
		m_item = item;
		this.m_viewKind = forWhichKindOfView;
		m_bPreferAsBuiltWhenRelevant	= bPreferAsBuiltWhenRelevant;

		m_bAdjustContrast		= bAdjustContrast;
		m_bShowImage			= bShowImage;
		m_bShowEcartsZ			= bShowEcartsZ;
		m_isDisplayable			= false;

		m_boundingTexture			= null;
		// Clearing the cached resources before any lookup makes getBoundingRectangleResource and
		// getBoundingPointResource ask the current item.
		m_boundingPointBufferRes	= null;
		m_boundingRectangleImageRes	= null;

		if (m_item == null)
		{
			// With no item, slot 1 becomes an empty group, and the switch selection is left as it
			// is.
			setEmptyChild(m_boundingRectangleSwitchNode, 1);
			return;
		}
		
		switch (m_viewKind)
		{
			case "BACK" :
			case "FRONT" :
			{
				// 1 = front side, 2 = back side
				int displaySide = forWhichKindOfView.equals("FRONT") ? 1 : 2;
				
				// FRONT maps to side 1 and BACK to side 2; the side selects the manager, resources
				// and reference frame used below.
				RvBoundingRectangleManager mgrBR = m_item.getBoundingRectangleManager(displaySide);
				if (mgrBR == null) return;
				
				ImageResource boundingRectangleResource = getBoundingRectangleResource(displaySide);

				m_boundingTexture = getTexture(boundingRectangleResource, m_bAdjustContrast, true, true);
				
				RvCartesianSystem referenceCartesian = m_item.theoricBoundingCartesian(displaySide);
				// The offset texture is built in the item's theoretical frame for the side, while
				// the geometry below is placed using the view frame.
				m_boundingOffsetTexture = getOffsetTexture(referenceCartesian, mgrBR.boundingRectangleLengthU, displaySide, blendRatio, 0.f);

				if (m_bShowImage)
				{
					RvTexture textureToApply = m_bShowEcartsZ ? m_boundingOffsetTexture : m_boundingTexture;
					if (textureToApply != null)
					{
						m_boundingRectangleApp_noShader.setTexture(textureToApply.getWithoutContext());
					}
					else
					{
						m_boundingRectangleApp_noShader.setTexture(null);
					}
				}
				else
				{
					m_boundingRectangleApp_noShader.setTexture(null);
				}


				// --------------
				// boundings node
				// --------------

				RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
				// The view frame's Z axis serves as the direction toward the eye; without a view
				// frame, the method stops after binding the texture and leaves the old shape in
				// slot 1.
				Vectors.Vector3d dirTowardsEye	= (viewCartesian != null) ? viewCartesian.axisZ_double()			: null;

				if (dirTowardsEye == null)
				{
					return;
				}

				// rectangle geometry node
				Transform3D translation = new Transform3D();
				{
					List<Points.Point3f> boundingRectangleCorr = new ArrayList<Points.Point3f>();

					// we push the rectangle back, away from the eye
					translation.set(new Vectors.Vector3d(- depthOffsetBoundingRectangle * dirTowardsEye.x, - depthOffsetBoundingRectangle * dirTowardsEye.y, - depthOffsetBoundingRectangle * dirTowardsEye.z));

					// Each corner is copied before it is transformed so the manager's list stays
					// unchanged, then narrowed to float for the geometry.
					for (Points.Point3d P : mgrBR.boundingRectangle)
					{
						Points.Point3d Pcorr = new Points.Point3d(P);
						translation.transform(Pcorr);
						boundingRectangleCorr.add(new Points.Point3f(Pcorr));
					}
					// Texture coordinates are taken from the manager as they are, unaffected by
					// the depth shift.
					List<Points.Point2f> boundingRectTexCoord = mgrBR.boundingRectangleTextureCoords;

					// The shape references the non-shader appearance, so textures bound later by
					// update show up without rebuilding the shape.
					Appearance appToApply = m_boundingRectangleApp_noShader;

					Shape3D shp = RvUtilModel3D.getPolygonSurfaceShape(boundingRectangleCorr, boundingRectTexCoord, 
							appToApply, 
							false);

					// bounding rectangle node
					BranchGroup bgShp = new BranchGroup();
					bgShp.setPickable(true);
					bgShp.setCapability(BranchGroup.ALLOW_DETACH);
					bgShp.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
					bgShp.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
					bgShp.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
					bgShp.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
					bgShp.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

					bgShp.addChild(shp);

					// Replaces the previous shape group in slot 1, then selects it so the new
					// rectangle is drawn.
					m_boundingRectangleSwitchNode.setChild(bgShp, 1);
					m_boundingRectangleSwitchNode.setWhichChild(1);
				}
				
				m_isDisplayable = true;
			}
			break;
			
			case "SLICEPANE_UP_IS_U" :
			case "SLICEPANE_UP_IS_V" :
			{
				// Slice-pane views count as displayable but show slot 0, the empty group, so no
				// rectangle is drawn.
				m_isDisplayable = true;
				m_boundingRectangleSwitchNode.setWhichChild(0);
			}
			break;
		}
	}
	
	/**
	 * Returns the cached resource when it is set, otherwise the item's resource for the side;
	 * returns null when there is no item.
	 */
	private ImageResource getBoundingRectangleResource(int displaySide)
	{
		if (m_item == null) return null;
		
		if (m_boundingRectangleImageRes != null) return m_boundingRectangleImageRes;
		return m_item.getBoundingRectangleResource(displaySide);
	}


	//---------------------------------------------------------------------------------------------
	private ImageResource getBoundingPointResource(int displaySide)
	{
		// Same lookup as getBoundingRectangleResource, for the point-buffer image.
		if (m_item == null) return null;
		
		if (m_boundingPointBufferRes != null) return m_boundingPointBufferRes;
		return m_item.getBoundingPointResource(displaySide);
	}
	
	//---------------------------------------------------------------------------------------------
	public IRvProject getRelatedProject()
	{
		return m_item != null ? m_item.getRelatedProject() : null;
	}

	//---------------------------------------------------------------------------------------------
	public double nbPixelsPerUnit(@NotNull RvCanvas3D canvas, double unit)
	{		
		// Projects the view frame's origin and the point one unit along its X axis onto the canvas
		// and returns their pixel distance; if a unit of 0.1 lands 50 pixels apart, the result is
		// 50. Returns 0 without a view frame.
		RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
		if (viewCartesian == null) return 0.;
		
		Points.Point2d P1pix = canvas.get3DTo2DPoint(viewCartesian.localToGlobal(0.f, 0.f, 0.f));
		Points.Point2d P2pix = canvas.get3DTo2DPoint(viewCartesian.localToGlobal(unit, 0., 0.));

		return RvUtilGeom.distance(P1pix, P2pix);
	}
	

	//---------------------------------------------------------------------------------------------
	public RvConfigurationManager getPickedPoint(@NotNull RvCanvas3D canvas, int mousePosX, int mousePosY)
	{
		// The result travels in a configuration manager: FOUND POINT is always present and false
		// by default, and PICKED POINT is added only when the search reaches its end, so every
		// early return yields FOUND POINT false alone.
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("FOUND POINT", Boolean.valueOf(false));

		switch(m_viewKind)
		{
			case "SLICEPANE_UP_IS_U" :
			case "SLICEPANE_UP_IS_V" :
				
				return mgr;
		}
		
		if (m_item == null) return mgr;

		// Only FRONT and BACK have a side; any other view kind ends the search here.
		int displaySide = m_viewKind.equals("FRONT") ? 1
                       : m_viewKind.equals("BACK") ?  2
                     		   						:  -1;
		if (displaySide == -1) return mgr;

		RvBoundingRectangleManager mgrBR = m_item.getBoundingRectangleManager(displaySide);
		if (mgrBR == null) return mgr;

		// pointBufferRes
		ImageResource pointRes = getBoundingPointResource(displaySide);
		if (pointRes == null || ! pointRes.exists()) return mgr;
		BufferedImage pointImg = pointRes.tryToLoadNow();
		if (pointImg == null) return mgr;


		// viewCartesian
		RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
		if (viewCartesian == null) return mgr;


		// precisionBuffer
		double precisionBuffer = mgrBR.boundingRectangleLengthU / pointImg.getWidth();


		// distance of the picked point from the boundings rectangle top left
		Points.Point3d P = canvas.get2DTo3DPoint(mousePosX, mousePosY);
		// The unprojected mouse point is projected onto the plane through the view origin with
		// normal axisZ, then expressed in view coordinates.
		Points.Point3d Pproj = RvUtilGeom.projectionSurPlan(P, viewCartesian.origin(), viewCartesian.axisZ(), false);
		Points.Point3d PprojInBoundingRectangleCartesian = viewCartesian.globalToLocal(Pproj.x, Pproj.y, Pproj.z);

		// Adding half the lengths moves the origin from the rectangle center to its top-left
		// corner, with V growing downward because y is negated; a length of 2.0 and a local x of
		// 0.1 give 1.1, which at precisionBuffer 0.005 is column 220.
		double iH_double =       PprojInBoundingRectangleCartesian.x + .5 * mgrBR.boundingRectangleLengthU;
		double iV_double = - 1 * PprojInBoundingRectangleCartesian.y + .5 * mgrBR.boundingRectangleLengthV;


		// get the point buffer points in a 5x5 square around the pixel
		ArrayList<Points.Point3d> pointCloudPoints = new ArrayList<Points.Point3d>();
		// A search range of 2 gives a 5x5 window around the pixel, so up to 25 candidate points;
		// null samples are dropped.
		final int searchRange = 2;
		for (int i=-searchRange; i<=+searchRange; i++)
		{
			for (int j=-searchRange; j<=+searchRange; j++)
			{
				int iV = (int) Math.round(iV_double / precisionBuffer) + i;
				int iH = (int) Math.round(iH_double / precisionBuffer) + j;
				Points.Point3d PinBuffer = RvAlgoTexture.getRectanglePointBufferCoordinates(pointImg, viewCartesian, precisionBuffer, iH, iV);
				if (PinBuffer != null)
					pointCloudPoints.add(PinBuffer);
			}
		}


		// find the point around the pixel
		Vectors.Vector3d dir = new Vectors.Vector3d();
		Points.Point3d  oeil = new Points.Point3d();
		Vectors.Vector3d haut = new Vectors.Vector3d();
		// The eye position from the look-at parameters serves as the viewpoint for choosing among
		// the candidates.
		canvas.getLookAtParameters(dir, oeil, haut, null);

		Points.Point3d pickedPoint = null;
		boolean bFoundPoint = false;

		if (pointCloudPoints.size() == 0)
		{
			bFoundPoint = false;
		}
		else
		{
			// The helper picks one candidate using the project, the eye and the mouse point P; a
			// null result leaves FOUND POINT false, while PICKED POINT is still stored as null.
			pickedPoint = RvUtilPointCloud.getAngularClosestPoint(pointCloudPoints, m_item.getRelatedProject(), new Points.Point3d(oeil), P, null);
			bFoundPoint = pickedPoint != null;
		}

		// send back result
		mgr.setConfigurationItem("PICKED POINT", pickedPoint);
		mgr.setConfigurationItem("FOUND POINT", Boolean.valueOf(bFoundPoint));
		return mgr;
	}
}
