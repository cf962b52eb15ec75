/*
 * Builds and maintains the Java3D scene for a panoramic point of view. The scene is a grid of
 * mipmapping blocks on a sphere, held under a transform group that follows the locator's
 * image-to-common matrix, plus an optional boussole quad. loadLocator chooses a resource pack and
 * rebuilds the geometry through createGeometry. It then boots a LoadingQueue that supplies the
 * depth texture, the HQ photo and the picking depth, and returns a future that completes after the
 * queue's wrap-up. Textures live in two enum-keyed maps: TextureResource slots whose ownership is
 * taken with addOwner and released with freeFrom, and DataHandle slots mainly for patch data. Each
 * texture change ends in updateBlockTextures, which pushes both maps into every block on the
 * panel's optimizing executor.
 */
package pov.panoramic;

import app.appstate.RvAppState;
import app.project.RvProject;

import cache.DataHandle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.TexCoord2f;

import pov.LocImageType;
import pov.POVMipmapBlock;
import pov.PovRepresentation;
import pov.RvLocator;

import resource.HashableRectangle;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.ResourceManagerSystem;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.appearance.RvTexture;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPovHistoryPoint;

public class PanoramicPovBranchGroup extends PovRepresentation
{

    /**
     * Texture slots shared by the blocks; the three entries that isPatch accepts are checked by
     * hasTextureAtIndex through the DataHandle map, and the others through the TextureResource
     * map.
     */
    public static enum PanoTextureType{
        TEXT_COLOR,
        TEXT_DEPTH,
        TEXT_MASK_Z,
        TEXT_PATCH_COLOR_Z,
        TEXT_PATCH_DEPTH_Z;
        
        public boolean isPatch() {
            return this==TEXT_MASK_Z || this==TEXT_PATCH_COLOR_Z || this==TEXT_PATCH_DEPTH_Z;
        }
    }
    
    /**
     * Returned by m_textures.get for any key with no entry, so callers of get never receive null.
     */
    private static final DataHandle<RvTexture> NULL_HANDLE = DataHandle.Null();
    
    /**
     * Copied into m_sphereRadius by the constructor, so it replaces that field's initial value of
     * 500.
     */
    private static final double     sphereRadius = 135.f;
    
    static final ResourceManagerSystem        RESOURCES = ResourceManager.DEFAULT;
    
    public final static long            PAUSING_TIME   = 10;    
    
    public final static boolean         USE_OLD_OPTIM = false;
    public final static  TextureResource        placeHolderTex         = null;
    private static final int                MAX_LIVE_DESTRUCT = 4;
        
    /**
     * Each updateBlockTextures call increments this counter, and its queued task works only if no
     * later call has incremented it since; e.g. two calls yielding 5 and 6 before either task runs
     * leave only task 6 doing any work.
     */
    private AtomicLong m_texGeneration = new AtomicLong();
    
    /** 
     * Builds a small translucent red image.
     */
    private static BufferedImage makeRedImage()
    {
        // Temporary image for holding pixels
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

        // Create a graphics context
        Graphics2D gr = img.createGraphics();

        // Alpha is 0.1, so the fill is mostly transparent; filling 14x14 from (1,1) leaves a
        // one-pixel border of the new image's all-zero, fully transparent pixels around the 16x16
        // image.
        Color c = new Color(0.5f, 0.f, 0.1f, 0.1f);
        gr.setColor(c);
        gr.fillRect(1, 1, 14, 14);

        // Dispose of the graphics context
        gr.dispose();
        return img;
    }   

    /**
     * Radius of the sphere on which the blocks and the boussole are placed; createGeometry uses
     * this value minus one.
     */
    private double m_sphereRadius = 500;
    /**
     * Indexed [longitude column][latitude row]; only rows from nbSubdivLat - nbSubdivLatUtil
     * upward receive blocks, and lower rows stay null.
     */
    POVMipmapBlock[][]   m_blocks = null; 
    
    private BranchGroup         m_boussoleBranchGroup = null;
    private TransformGroup      m_mipmappingTransformGroup = null;
    private TransformGroup      m_boussoleTG = null;
    private Shape3D             m_boussoleShape = null;
     
    /** Textures. To be mapped to the quads*/
    @NotNull
    private final Map<PanoTextureType, TextureResource> m_texturesOld;
    /**
     * The anonymous subclass below makes get return NULL_HANDLE for a missing key, so
     * hasTextureAtIndex can call isDataCached on any patch slot without a null check.
     */
    @NotNull
    private final Map<PanoTextureType, @NotNull DataHandle<RvTexture>> m_textures;
    
    private BranchGroup         m_mipmappingBranchGroup;
    private boolean             m_isCurrentlyUHD;
    private Appearance          m_boussoleAppearance;
    /**
     * Flat list of the blocks currently attached under the mipmapping transform group;
     * createOrUpdateMipmappingStructure replaces it and clearTextures empties it.
     */
    private ArrayList<RvPanoramicMipmappingBlock> m_blocksFlat = new ArrayList<>();    
    /**
     * Set from the LoadingQueue in loadLocator; stillNeedsData matches BufferedImage resources
     * against this field and the next one by identity, and freeAllResources releases this object's
     * ownership of both.
     */
    private ImageResource                         m_depthForPicking;
    private ImageResource                         m_hqImageForMipmap;

    @Override
	protected List<RvPanoramicMipmappingBlock> blocksFlat() { return m_blocksFlat; }
    
    /**
     * Throws NullPointerException if the locator has no pack, before the maps or the appearance
     * exist. If no app state is current, the boussole texture is null.
     */
    public PanoramicPovBranchGroup( boolean withLiveEPC, RvPanel panel, RvLocator locator) {
    	super(locator, panel, new PanoramicMipmapTask(panel));
    	Objects.requireNonNull(getPack(), "locator has invalid pack");
        
        TextureResource boussole = RvAppState.ifCurrent(appState -> appState.getTextureResource("BOUSSOLE_IM_FILENAME"), null);
        
        synchronized ( this )
        {
            m_sphereRadius = PanoramicPovBranchGroup.sphereRadius;

            // The local variable shadows the field; the appearance gets its texture and the
            // REPLACE mode, in which the texture color replaces the shape color, before it is
            // stored in the field.
            Appearance m_boussoleAppearance = RvManagedAppearance.DEFAULT.spawn(panel.canvas());
            RvManagedAppearance.DEFAULT.setTextureAtIndex(m_boussoleAppearance, 0, boussole);
            TextureAttributes texAttr = new TextureAttributes();
            texAttr.setTextureMode(TextureAttributes.REPLACE);
            m_boussoleAppearance.setTextureAttributes(texAttr);
            this.m_boussoleAppearance = m_boussoleAppearance;
            
            setWithLiveEPC(withLiveEPC);
            
            m_texturesOld = Collections.synchronizedMap(new EnumMap<>(PanoTextureType.class));
            // Both maps are synchronized wrappers over EnumMaps, so single reads and writes from
            // executor tasks and from synchronized methods do not race.
            m_textures = Collections.synchronizedMap(new EnumMap<PanoTextureType, DataHandle<RvTexture>>(PanoTextureType.class) {
                @Override
                public DataHandle<RvTexture> get(Object key) {
                    DataHandle<RvTexture> g = super.get(key);
                    if (g != null) {
                        return g;
                    }
                    return NULL_HANDLE;
                }
            });
        }
    }

    /**
     * Reads the locator's pack on each call; this can differ from the pack loadLocator picks when
     * the demolition view uses the best pack.
     */
    public final RvPanoResourcePack getPack() { return m_locator.getPack(); }

    @Override
    public synchronized void clear() {
    	clearTextures();
    }
    
	/**
	 * Cancels the optimization task, releases every block and every texture ownership, empties
	 * both block lists and frees the boussole appearance. A NullPointerException at any step ends
	 * the method without a log, and any other exception is logged.
	 */
	private synchronized void clearTextures() {
        try {
            if(m_optimizationTask != null ) {
            	m_optimizationTask.cancel(true);
            }            
            for(POVMipmapBlock b : m_blocksFlat) {
            	b.release();
            }
            freeAllResources();
            m_blocksFlat.clear();
	        m_blocksLive.clear();
	        RvManagedAppearance.getFor(m_boussoleAppearance).free(m_boussoleAppearance);
        } catch (NullPointerException e) {
            // No clear to do
        } catch(Exception e) {
        	Rvlog.logger.error(Rvlog.toString(e));
        }
    }
    
    @Override 
    protected CompletableFuture<Boolean> loadLocator( RvPovHistoryPoint nextLookat, LocImageType imgType, boolean applyHighresColor, RvPanelFade optionalFadeOut, long reqId ) {
    	// Run on each exit path, so the optional fade is removed whether loading is skipped, the
    	// pack is missing or the queue finishes.
    	final Runnable removeFade = () -> { if(optionalFadeOut != null) optionalFadeOut.remove(); };

    	// Without an image type nothing is loaded, and the future completes with true after the
    	// fade has been removed on the common pool.
    	if(imgType == null) {
        	return CompletableFuture.runAsync(removeFade).thenApply(v -> true);
    	}
    	// The mask flag is cleared on the type that drives the geometry and the queue.
    	imgType = imgType.setMask(false);
    	
		RvLocator loc = m_locator;
		RvPanoResourcePack packPano = null;
		// With demolition view enabled, a locator with a demolisher (an active campaign) takes its
		// best pack; any other locator takes its own pack.
		if(Feature.DEMOL_VIEW.isAvailable() && loc.getOrCreateDemolisher() != null) {
			packPano = loc.getBestPack();
		} else {
			packPano = loc.getPack();
		}
    	
    	// No pack means nothing can be loaded: the fade is removed and the future completes with
    	// false at once.
    	if( packPano == null) {
    		removeFade.run();
    		Rvlog.logger.error("locator {} isn't a PANO locator", loc.name());
    		return CompletableFuture.completedFuture(false);
    	}
    	
        // Order matters: the loading flag and locator ownership are set first, the geometry is
        // built before bootUp, and the queue's depth, HQ photo and picking images are read only
        // after bootUp.
        LoadingQueue queue = new LoadingQueue(this, packPano, imgType, reqId);
        queue.doLogs = true;
        m_bIsLoading = true;
        loc.addOwner( this);
        
        createGeometry( imgType, packPano);
        StopWatch sw = new StopWatch();
        queue.bootUp( optionalFadeOut, nextLookat);
        sw.stop("queue.bootUp", 1000);

        // Goes through setTextureAtPlace with bFireEvent true, so the blocks are refreshed as soon
        // as the depth slot changes.
        setDepthBufferTex( queue.queueDBZ());
        m_hqImageForMipmap = queue.queuePhotoHQ();
        m_depthForPicking = queue.queueDBPicking();
        // The fade is removed only after wrapUp completes, and wrapUp's boolean is passed through
        // unchanged.
        return queue.wrapUp().thenApply(b -> { removeFade.run(); return b; });
    }
    
    
    private void createGeometry( LocImageType imgType, RvPanoResourcePack locPack)
    {
        // Blocks and boussole sit one unit inside the stored radius; with the constructor's 135
        // this is 134.
        final double sphereRadiusToConsider = (float)m_sphereRadius-1f;

        // Drops every texture held for the previous image before the new grid is built.
        freeAllResources();
        
        if( locPack != null)
        {
            double lattitudeMinAngleRadian = locPack.getLattitudeMinAngleRadian( imgType); 
            m_isCurrentlyUHD = locPack.isUHD();

        	// Without an image type no grid is built, and resynchronizeWithLocator returns early
        	// if no transform group has been created yet.
        	if( imgType != null)
	            createOrUpdateMipmappingStructure(true, (float)sphereRadiusToConsider, imgType, locPack);
            resynchronizeWithLocator();

            if( RvAppState.SETTING_WITH_COMPASS && imgType != null) {
                // Any earlier boussole is removed before the new one is added, so root holds at
                // most one.
                if( m_boussoleBranchGroup != null)
                	root.removeChild(m_boussoleBranchGroup);
                m_boussoleBranchGroup = createBoussole(sphereRadiusToConsider, lattitudeMinAngleRadian);
                root.addChild(m_boussoleBranchGroup);
            }
            
            setPatchModeRGB(imgType);
        }
    }

	/**
	 * Frees this object's ownership of each TextureResource slot, empties both maps, releases the
	 * HQ and picking images, and then refreshes the blocks so they receive the empty maps.
	 */
	private void freeAllResources() {
		for(PanoTextureType type : PanoTextureType.values()) {
        	TextureResource removed = m_texturesOld.remove(type);
            if(removed != null) {
            	removed.freeFrom(this);
            } 
        }
        m_textures.clear();
        m_texturesOld.clear();
        if(m_hqImageForMipmap != null) m_hqImageForMipmap.freeFrom(this);
        if(getDepthForPicking() != null) getDepthForPicking().freeFrom(this);
        updateBlockTextures();
	}
    
    /**
     * Reinitialise le transformgroup de ce point de vue afin que son contenu soit tel que demandé par son locator.
     */
    @Override
    public void resynchronizeWithLocator()
    {
    	// The transform group exists only after createOrUpdateMipmappingStructure has run, so
    	// before that there is nothing to update.
    	if(m_locator == null || m_mipmappingTransformGroup == null)
    		return;
        
        Matrices.Mat4d matrixToApply = m_locator.getMatImageToCommon();

        // On Applique la matrice
        if (matrixToApply == null) {
        	// With no matrix from the locator, the identity leaves the grid in image coordinates.
        	matrixToApply = RvMatrixTransformation.getIdentity4dByRef();
        }
        
        Transform3D transform = new Transform3D(matrixToApply);
        // Allowed while the scene is live because the group is created with ALLOW_TRANSFORM_WRITE.
        m_mipmappingTransformGroup.setTransform(transform);
    }

    /**
     * L'orientation de la boussole dépend de la matrice PC... Mais tout ne dépend que de 2 vecteurs : la direction du zénith et la position du nord
     * Les coordonnées du vecteur du nord sont encodées en ligne 2 de la matrice PC... On va donc la manipuler.
     * @return 
     */
    private Matrices.Mat4d boussoleTransformationMatrix()
    {
    	// On récupère les coefs de la matrice PC de l'image correspondante.
        Matrices.Mat4d PCmtx  = m_locator.matDepthToData();

        // On construit le vecteur vertical repère le long de la colonne 1 de la matrice PC
        Vectors.Vector3d verticalAxis = new Vectors.Vector3d(PCmtx.m01, PCmtx.m11, PCmtx.m21);

        // On construit un vecteur canonique Oz
        Vectors.Vector3d axisZcanonique = RvUtilGeom.axisZ();

        // On construit le vecteur horizontal perpendiculaire au plan (verticalRepere, axisZcanonique)
        Vectors.Vector3d axisXcorr = new Vectors.Vector3d();
        // The cross product is zero when the vertical column is parallel to Z or is itself zero.
        axisXcorr.cross( verticalAxis, axisZcanonique);

        // On vérifie si axisXcanonique et verticalRepere sont bien perpendiculaires
        if (axisXcorr.lengthSquared() == 0)
        {
            // Attention: il faudrait informer l'utilisateur ici que l'image est non standard.
            axisXcorr.set(1, 0, 0);
        }
        else
            axisXcorr.normalize();

        // On construit axisZ en prenant le produit vecto de axisXcorr et verticalRepere
        Vectors.Vector3d axisZcorr = new Vectors.Vector3d();
        // axisXcorr is a unit vector perpendicular to verticalAxis, so axisZcorr is perpendicular
        // to both, and its length equals that of verticalAxis, which is not normalized.
        axisZcorr.cross( axisXcorr, verticalAxis);

        // On construit maintenant la matrice de transfo definie par les vecteurs calcules plus haut.
        Matrices.Mat4d theFinalMatrix = new Matrices.Mat4d();

        // Columns are -axisZcorr, verticalAxis, axisXcorr, then the PC translation; e.g. vertical
        // (0,1,0) gives X = (1,0,0) and Z = (0,0,1), so the first column is (0,0,-1).
        theFinalMatrix.m00 = -axisZcorr.x;
        theFinalMatrix.m10 = -axisZcorr.y;
        theFinalMatrix.m20 = -axisZcorr.z;
        theFinalMatrix.m30 = 0.0;

        theFinalMatrix.m01 = verticalAxis.x;
        theFinalMatrix.m11 = verticalAxis.y;
        theFinalMatrix.m21 = verticalAxis.z;
        theFinalMatrix.m31 = 0.0;        

        theFinalMatrix.m02 = axisXcorr.x;
        theFinalMatrix.m12 = axisXcorr.y;
        theFinalMatrix.m22 = axisXcorr.z;
        theFinalMatrix.m32 = 0.0;

        theFinalMatrix.m03 = PCmtx.m03;
        theFinalMatrix.m13 = PCmtx.m13;
        theFinalMatrix.m23 = PCmtx.m23;
        theFinalMatrix.m33 = 1.0;

        // On applique la matriceDataToCommon aux données
        RvProject proj = m_locator.getRelatedProject();
        // Null when the locator has no related project; that null is passed to prod as is.
        Matrices.Mat4d matDataToCommon = (proj!=null) ? proj.getMatDataToCommon(false) : null;
        Matrices.Mat4d theFinalMatrixToCommon = RvMatrixTransformation.prod(matDataToCommon, theFinalMatrix);

        return theFinalMatrixToCommon;
    }
    
    /**
     * The group is unpickable and detachable so createGeometry can replace it; the transform group
     * allows writes to its transform and children.
     */
    private BranchGroup createBoussole(double sphereRadius, double lattitudeMinAngleRadian) {     
        BranchGroup theGroup = new BranchGroup();
        theGroup.setPickable(false);
        
        // transformGroup pour la boussole
        m_boussoleTG = new TransformGroup();
        m_boussoleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_boussoleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_boussoleTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        theGroup.addChild(m_boussoleTG);

        theGroup.setCapability(BranchGroup.ALLOW_DETACH);
        
        // Transformation de la boussole
        Transform3D transform = new Transform3D(boussoleTransformationMatrix());
        m_boussoleTG.setTransform(transform);
        
        // Shape de la boussole
        m_boussoleShape = new Shape3D();
        m_boussoleShape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        m_boussoleShape.setAppearance(m_boussoleAppearance);
    
        // Geometry de la boussole
        RvGeometryManager.assignGeometryToShape( m_boussoleShape, getBoussoleGeometry( sphereRadius, lattitudeMinAngleRadian));
        m_boussoleTG.addChild(m_boussoleShape);
        
        return theGroup;
    }


    /**
     * Genere la "geometry" de la boussole de navigation. Pour l'instant c'est une simple image carrée.
     * @return 
     */
    private static Geometry getBoussoleGeometry(double sphereRadius, double lattitudeMinAngleRadian)
    {
        // 1 - Geometry du quad
        // ====================
        // On definit le dessin de la boussole
        QuadArray boussoleQuad = new QuadArray( 4, QuadArray.COORDINATES |
                                                    QuadArray.NORMALS |
                                                    QuadArray.TEXTURE_COORDINATE_2);

        // The quad is a horizontal square at height y = R·sin(lat) with half-side x = R·cos(lat);
        // e.g. R = 134 and lat = 0 give y = 0 and corners at ±134 on X and Z.
        final double cos = Math.cos(lattitudeMinAngleRadian);
        final double sin = Math.sin(lattitudeMinAngleRadian);
        final double x =  cos*sphereRadius;
        final double y =  sin*sphereRadius;

        boussoleQuad.setCoordinate(0, new Points.Point3d( x,y,x));
        boussoleQuad.setCoordinate(1, new Points.Point3d( x,y,-x));
        boussoleQuad.setCoordinate(2, new Points.Point3d( -x,y,-x));
        boussoleQuad.setCoordinate(3, new Points.Point3d( -x,y,x));

        // Texture corners follow the vertex order, so the whole image is stretched once over the
        // square.
        boussoleQuad.setTextureCoordinate(0, 0, new TexCoord2f( 0, 0));
        boussoleQuad.setTextureCoordinate(0, 1, new TexCoord2f( 1, 0));
        boussoleQuad.setTextureCoordinate(0, 2, new TexCoord2f( 1, 1));
        boussoleQuad.setTextureCoordinate(0, 3, new TexCoord2f( 0, 1));

        return boussoleQuad;
    }
    
    private boolean createOrUpdateMipmappingStructure( boolean bPickable, float sphereRadius, @NotNull LocImageType imgType, @NotNull RvPanoResourcePack locPack)
    {
        // Rows are half the columns, truncated; e.g. 8 columns give 4 rows, while 0 or 1 column
        // gives 0 rows and the method returns false before touching any existing block.
        PanoLocParams params = locPack.getParams();
        int subdivLong = params.getNumCols();
        int nbSubdivLatUtil = params.getNbSubdivLatUtil();
        int nbSubdivLat = (int) (0.5*(double)subdivLong);
        if( nbSubdivLat <= 0)
        {
            Rvlog.logger.error("MipMap invalid divs");
            return false;
        }

        // Se libere des blocks existants
        List<RvPanoramicMipmappingBlock> blocksBefore = blocksFlat();
        for(POVMipmapBlock b : blocksBefore) 
        	b.release();
        
        if( m_mipmappingBranchGroup != null)
            m_mipmappingBranchGroup.detach();

        // On cree la nouvelle table des blocks de mip mapping
        ArrayList<RvPanoramicMipmappingBlock> newBlocks = new ArrayList<>(nbSubdivLat * subdivLong);

        m_blocks = new POVMipmapBlock[subdivLong][nbSubdivLat];
        
        m_mipmappingTransformGroup = new TransformGroup();
        m_mipmappingBranchGroup = new BranchGroup();
        m_mipmappingBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);  
        m_mipmappingTransformGroup.setCapability(BranchGroup.ALLOW_DETACH);
        m_mipmappingTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        m_mipmappingTransformGroup.setPickable(bPickable);
        // On cree un mip mapping block par cellule utile de la grille
        for ( int iLong=0; iLong < subdivLong; iLong++)
        {
            // Starts at the first useful row; e.g. 4 rows with 3 useful ones create blocks in rows
            // 1 to 3 and leave row 0 null.
            for ( int iLat=nbSubdivLat-nbSubdivLatUtil; iLat < nbSubdivLat; iLat++)
            {
                RvPanoramicMipmappingBlock mip = RvPanoramicMipmappingBlock.create(this, iLong, iLat, nbSubdivLat, sphereRadius, imgType, locPack);
                m_blocks[iLong][iLat] = mip;         
                newBlocks.add(mip);
                
                m_mipmappingTransformGroup.addChild(mip.root);
            }
        }

        m_mipmappingBranchGroup.addChild(m_mipmappingTransformGroup);
        this.root.addChild( m_mipmappingBranchGroup);
        
        // The new list replaces the field only after every block is attached under the transform
        // group.
        this.m_blocksFlat  = newBlocks;
        return true;
    }

    public CompletableFuture<Texture> setAndLoadLowResPanoramicTexture(ImageResource pano) {
    	TextureResource lowTex = ensureEquirectIfResourcesAreLocal(pano);
        // After the asynchronous load, the resource is stored as the color texture, which
        // refreshes the blocks, and then the texture's sampling is configured.
        return lowTex.loadAsync().thenApplyAsync(texture -> {
        	setTextureAtPlace(PanoTextureType.TEXT_COLOR, lowTex, true);
        	return acceptPanoramicTexture(lowTex, texture);
        });
    }

	private CompletableFuture<Texture> loadPanoTexture(TextureResource res) {
		return res.loadAsync().thenApply(tex -> acceptPanoramicTexture(res, tex));
	}

	/**
	 * If the image does not provide its size it is used whole; if wider than 2:1 a centered region
	 * is cropped, e.g. 5000x2000 gives m = 1000 and a rectangle at x = 500 of size 4000x2000.
	 */
	private TextureResource ensureEquirectIfResourcesAreLocal(ImageResource maybePano) {
		boolean skip = !maybePano.providesSize();
        if(skip)
        	return RESOURCES.getTexture(maybePano);
        
        // Crops images wider than 2:1 to a centered equirectangular region
        if(maybePano.getWidth() > 2 * maybePano.getHeight()) {
            int m = maybePano.getWidth() - 2 * maybePano.getHeight();
            HashableRectangle rect = new HashableRectangle(m/2, 0, 2 * maybePano.getHeight(), maybePano.getHeight());
            return RESOURCES.getTexture(maybePano, maybePano.getMode(), rect);
        }
        return RESOURCES.getTexture(maybePano);
	}

    private synchronized Texture acceptPanoramicTexture(TextureResource panoTexR, Texture panoTex) {
    	// A load that finishes after the color slot has changed yields null, so a stale texture is
    	// not configured or returned.
    	if(panoTexR != m_texturesOld.get(PanoTextureType.TEXT_COLOR)) {
    		return null;
    	}
        // Boundary and filter modes are set only while the texture is not live, since Java3D
        // restricts changes to live objects to granted capabilities.
        if(panoTex != null && !panoTex.isLive()) {  
            panoTex.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
            panoTex.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
            panoTex.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
            panoTex.setMinFilter(Texture.BASE_LEVEL_LINEAR);
        }
        return panoTex;
    }

    
    public void updateBlockTextures() {        
    	// Does nothing unless the point of view is live or loading; the work itself runs on the
    	// panel's optimizing executor.
    	if(!isLiveOrLoading()) {
    		return;
    	}
        long gen = m_texGeneration.incrementAndGet();
        getPanel().getOptimizingExecutor().submit(() -> {
        	if(gen != m_texGeneration.get()) return 0;
        	
        	if(m_isCurrentlyUHD) {
        		loadAllTextures();
        	}
        	
            boolean hasColorPatch = hasTextureAtIndex(PanoTextureType.TEXT_PATCH_COLOR_Z);
            boolean hasDepthPatch = hasTextureAtIndex(PanoTextureType.TEXT_PATCH_DEPTH_Z);
            // The mask flag is raised only when neither the patch color nor the patch depth is
            // cached.
            boolean hasMaskZ = !hasColorPatch && !hasDepthPatch && hasTextureAtIndex(PanoTextureType.TEXT_MASK_Z);

	        for (RvPanoramicMipmappingBlock mip : m_blocksFlat) {
	            // Each block is wrapped separately, so one failing block is logged and the
	            // remaining blocks are still updated.
	            try {
                    mip.attachUnitStates(m_textures, m_texturesOld);
	                mip.setPatchExists(PanoTextureType.TEXT_MASK_Z, hasMaskZ );
	                mip.setPatchExists(PanoTextureType.TEXT_PATCH_COLOR_Z, hasColorPatch);
	                mip.setPatchExists(PanoTextureType.TEXT_PATCH_DEPTH_Z, hasDepthPatch);
	            }catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
	            }
	        }
	        return 1;	        
        });
    }

	private void loadAllTextures() {
		for(TextureResource texture : m_texturesOld.values()) {
			// As for the handles below, only a texture not yet loaded is loaded; its completed load
			// calls updateBlockTextures again, which on a UHD pano calls this method again.
			if(texture != null && !texture.addOwner(this).isReady()) {
				texture.loadAsync().thenAccept(d -> updateBlockTextures());
			}
		}
		// Only uncached handles start a load, and each finished load schedules another refresh
		// through the generation counter.
		for(DataHandle<RvTexture> handle : m_textures.values()) {
			if(!handle.isDataCached())
				handle.getDataOrStartLoading().thenAccept(d -> updateBlockTextures());
		}
	}

    /**
     * Sets the depth texture object in the point of view.
     * We must take care of the point of if this point of view was used as a depthBuffer point of view (to avoid freeing attached resources !!!)
     * @param res 
     */
    private synchronized void setDepthBufferTex(TextureResource res)
    {
        // Fires the block refresh because bFireEvent is true.
        this.setTextureAtPlace(PanoTextureType.TEXT_DEPTH, res, true);
    }
    

	/**
	 * Empty handle used to clear the patch slots when the demolisher is not in patch mode.
	 */
	private @NotNull DataHandle<RvTexture> none = DataHandle.<RvTexture>Null();
	@Deprecated
	private DataHandle<RvTexture> m_mask = DataHandle.<RvTexture> Empty(RvTexture.class);
	@Override
    public void patchMaskIsUpdated(@Nullable RvDemolisher demo, BufferedImage mask, boolean bForceExist) {
        // A null demolisher leaves the slots untouched; a demolisher that belongs to another
        // locator is logged and ignored.
        if( demo == null) 
        	return;
        
        if( !m_locator.isMyDemolisher(demo) ) {
        	Rvlog.logger.error(RvUtil.sprintf("Wrong demolition info for locator %s",m_locator.name()));
			return;
		}
        if( demo.isPatchMode()) {
            
            // The color patch falls back to the black-and-white patch when the demolisher has no
            // color patch data.
            LocImageType typePhoto = LocImageType.Z_RES_COLOR_PATCH;
            if(!demo.hasData(typePhoto)) {
                typePhoto = LocImageType.Z_RES_BW_PATCH;
            }
        	DataHandle<RvTexture> txtColor = demo.texture(typePhoto);
        	if(mask != null) {
        		m_mask.cacheData(new RvTexture(mask));
			} else {
				m_mask.cacheData(null);
			}
        	DataHandle<RvTexture> txtDepth = demo.texture(LocImageType.Z_RES_DEPTH_PATCH);
                
            this.setTextureAtPlace(PanoTextureType.TEXT_PATCH_COLOR_Z, txtColor, false);
            this.setTextureAtPlace(PanoTextureType.TEXT_PATCH_DEPTH_Z, txtDepth, false);                    
            // The first two slots are set without a refresh; the refresh fires here only if the
            // mask handle exists, though the handle-based setter still refreshes when an uncached
            // patch finishes loading.
            this.setTextureAtPlace(PanoTextureType.TEXT_MASK_Z,   m_mask,  m_mask.exists());
        } else  { 
        	this.setTextureAtPlace(PanoTextureType.TEXT_PATCH_COLOR_Z, none, false);
            // Only this second call fires the refresh, so the blocks see both patch slots cleared
            // together; the mask slot keeps its previous handle.
            this.setTextureAtPlace(PanoTextureType.TEXT_PATCH_DEPTH_Z, none, true);
        }
    }   

    @Override
    public boolean hasPatch() { 
    	// A patch counts only when both the color and the depth patch handles have cached data.
    	if( hasTextureAtIndex(PanoTextureType.TEXT_PATCH_COLOR_Z) && hasTextureAtIndex(PanoTextureType.TEXT_PATCH_DEPTH_Z) ) 
    		return true;
    	
    	return false;
    }

    @Override
    public boolean updateUniformsPOST(RvCanvas3D canvas, boolean force) { return this.updateUniformsPOST(canvas, (float)m_sphereRadius, force); }
    
    public boolean isMipmappingEnabled() {
    	// The UHD flag is recorded by createGeometry from the pack's isUHD.
    	if(m_isCurrentlyUHD) {
    		return RvGraphicalSettings.SETTING_MIPMAPPING_UHD;
    	} else {
    		return RvGraphicalSettings.SETTING_MIPMAPPING;
    	}
    }   
    
    @Override
    public boolean stillNeedsData(Resource<? extends Object> resource) {
    	// BufferedImage resources are needed only if they are the picking depth or the HQ image;
    	// any other resource is needed if it sits in a TextureResource slot. Returns false when
    	// not live or loading.
    	if(resource != null && isLiveOrLoading()){
    		if(resource.isOfType(BufferedImage.class)) {
    			return resource == getDepthForPicking() || resource == m_hqImageForMipmap;
    		} else  {
    			return m_texturesOld.containsValue(resource);
    		}
    	}
    	return false;
	}
  
    @Override
    public boolean hasDepthLoaded()
    {
        // Depth counts as loaded only when the depth slot holds a non-empty resource that reports
        // isReady.
        TextureResource depthRes = m_texturesOld.get(PanoTextureType.TEXT_DEPTH);
        if( RvUtil.isNullOrEmpty(depthRes) || !depthRes.isReady())
            return false;

        return true;
    }

    /**
     * Inserts the given texture at location of type <i>key</i>
     * @param txt 
     */
    private synchronized void setTextureAtPlace(PanoTextureType key, @Nullable TextureResource txt, boolean bFireEvent)
    { 
        // An unavailable resource empties the slot; otherwise ownership is taken before the put.
        // The previous resource is freed only if it differs from the new one, so reinstalling the
        // same resource keeps it held.
        TextureResource prev;
		boolean isInvalid = !Resource.isAvailable(txt);
        if (isInvalid) {
            prev = m_texturesOld.remove(key);
        } else {
        	txt.addOwner( this);
            prev = m_texturesOld.put(key, txt);
        }
        if(prev != null && !prev.equals(txt)) {
        	prev.freeFrom( this);
        }

        // On prévient tout le monde
        if (bFireEvent && !RvUtil.isNullOrEmpty(m_blocks)) {
            updateBlockTextures();
            logExistingTextures();
        }
    }   
    
    private synchronized void setTextureAtPlace(PanoTextureType key, @NotNull DataHandle<RvTexture> txt, boolean bFireEvent) {
        boolean isInvalid = txt == null;
        if (isInvalid) {
            m_textures.remove(key);
        } else {
            // An uncached handle starts loading and refreshes the blocks once its data arrives,
            // even when bFireEvent is false.
            m_textures.put(key, txt);
            if(!txt.isDataCached()) {
                txt.getDataOrStartLoading().thenAccept(d -> updateBlockTextures());
            }
        }
        if (bFireEvent && !RvUtil.isNullOrEmpty(m_blocks)) {
            updateBlockTextures();
            logExistingTextures();
        }
    }

    /**
     * Returns the existence of texture of type <i>eTxt</i>
     * @param eTxt
     * @return 
     */
    public synchronized boolean hasTextureAtIndex(PanoTextureType eTxt)
    {
    	// Patch slots count only with cached handle data; other slots count as soon as a resource
    	// is stored, whether or not it is ready.
    	if(eTxt.isPatch()) {
    		return m_textures.get(eTxt).isDataCached();
    	}
        return m_texturesOld.containsKey(eTxt);
    }   
    
    private void setPatchModeRGB( LocImageType type)
    {
        for( RvPanoramicMipmappingBlock mip : m_blocksFlat)
        {
            // Each block is told whether the image mode is COLOR, and a refresh is requested.
            mip.setPatchModeRGB( type.getMode() == RvLocator.ImageMode.COLOR);
            updateBlockTextures();
        }    
    }

	/**
	 * Cells below the useful latitude rows hold null.
	 */
	public POVMipmapBlock[][] getBlockGrid() { return m_blocks; }

	
    public Canvas3D canvas() 
    {
        return m_canvas;
    }
    
    public ImageResource getDepthForPicking() {
    	return m_depthForPicking;
    }

	public Points.Point3d position() {
		Points.Point3d result = new Points.Point3d();
		// Only the second output of getLookAtParameters is requested, and it is returned as the
		// position.
		m_canvas.getLookAtParameters(null, result, null, null);
		return result;
	}
	
	public void depthBufferZAttached() {
	      // Quand le depthbuffer est charge ca provoque un evenements qui syncronise le transformgroup du centre avec la matrice du point de vue
        this.setDepthAvailable(true);
        getPanel().depthBufferZAttached(this);
	  }
}
