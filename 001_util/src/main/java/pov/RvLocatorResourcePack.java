package pov;

import algo.IRvRegion;

import app.project.RvProject;

import cache.CacheManager;
import cache.LocatorFileDataSource;
import cache.StreamSource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.CacheOperation;
import resource.ISource;
import resource.IWatcher;
import resource.ImageResource;
import resource.LegacyLocSource;
import resource.MSLDataSource;
import resource.MSLSource;
import resource.Resource;
import resource.ResourceManagerSystem;
import resource.RvDepthBuffer;
import resource.StreamDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Vectors;

import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvLocatorSerializer;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

import lorranix.RegionContainer;

/**
 * Base for a locator's resource pack. Two read paths coexist: the old ISource (m_source) and the
 * StreamSource (m_sourceData). Each query checks both, so a pack counts as packed, legacy or
 * sourced if either path qualifies.
 */
public abstract class RvLocatorResourcePack
implements ISource<LocImageType> , IWatcher<Object>, IRvPropertyProvider
{
    // -----------------------------------------------
    // PROPERTIES
    
	protected static final ISource<LocImageType> NULL_SOURCE = ISource.CreateNullSource();

	/**
	 * Order matters: getBestImageTypeBySize walks this array from index 0 when the largest size is
	 * wanted, and from the end otherwise.
	 */
	protected final static CanvasDimensions[] DESCENDING_DIMS = {
            CanvasDimensions.ORIG,
            CanvasDimensions.Z,
            CanvasDimensions.Z2
    };
	
	/**
	 * Fallback order for getBestImageType. A request starts at its own mode and only moves toward
	 * later entries, so a GRAY request never falls back to COLOR.
	 */
	protected final static RvLocator.ImageMode[] DESCENDING_MODES
    = { RvLocator.ImageMode.COLOR ,  RvLocator.ImageMode.GRAY };

    /** LOCATOR */
    protected @NotNull RvLocator m_locator;

    /** SOURCE OF RESOURCES */
    @Deprecated
    protected @Nullable ISource<LocImageType> m_source;

    /**
     * Created lazily by getOrCreateDataSource; the constructor never sets it.
     */
    protected @Nullable StreamSource<LocImageType> m_sourceData;

    /* SYSTEM LOADING OF RESOURCES */
    @Deprecated
    protected @NotNull ResourceManagerSystem m_manager = ResourceManagerSystem.DEFAULT;

    private final @NotNull CacheManager m_managerCache = CacheManager.DEFAULT;

    protected final boolean m_bReadOnly;

    // ------------------------------------------------------------------------
    // ACCESSEURS

    public boolean isReadOnly()
    {
        return m_bReadOnly;
    }

    // ------------------------------------------------------------------------
    // INTERFACE

    protected RvLocatorResourcePack( @NotNull RvLocator loc, @Nullable Path pathRes, boolean bReadOnly )
    {
        // Fails fast on a null locator. getLocator is declared non-null and almost every method
        // reads it.
        m_locator = Objects.requireNonNull( loc );
        m_bReadOnly = bReadOnly;
        // Must run after m_bReadOnly is assigned, because createSource in a subclass may read it.
        // It also calls an abstract method before subclass fields are initialised.
        setSource( pathRes );
    }

    // --------------------------------------------------
    // RÉCUP RESSOURCES

    /**
     * LECTURE
     * À partir du chemin donné, ouvre et initialise un ISource qui servira à lire les ressources.
     * @param pathRes chemin d'accès à un MSL, MSS, MSX ou LOC.
     * @return la source d'accès. NULL SI ÉCHEC
     */
    @Deprecated
    protected abstract @Nullable ISource<LocImageType> createSource(@Nullable Path pathRes );

    /**
     * LECTURE, version réécrite.
     * Passe par le projet du locator s'il en a un, sinon par le locator lui-même.
     * @return la source de données, ou null
     */
    protected @Nullable StreamSource<LocImageType> createSourceData() {

        // A project, when present, takes precedence over the locator's own source creation.
        final RvProject proj = getLocator().getProject();
        if ( proj != null )
            return proj.createSource( getLocator() );

        return m_locator.createSourceSansProject();
    }


    /**
     * LECTURE
     * Demande l'ouverture d'un récipiendaire d'images pour ce locator et l'enregistre.
     * @param pathRes chemin d'accès à un MSL, MSS, MSX ou LOC.
     * @return succès / échec.
     */
    public boolean setSource( @Nullable Path pathRes) {

        // ----------------------------------------------------------------------
        // CHANGEMENT DE SOURCE
        // ----------------------------------------------------------------------
        setSource( createSource( pathRes ) );
        // Reports whether either source is present, not only the one just set. A failed
        // createSource can still return true if m_sourceData already exists.
        return hasSource();

    }

    // ---------------------------------------------------------------------------
    // RÉCUP / ACCES DONNÉES

    public @NotNull RvLocator getLocator()
    {
        return m_locator;
    }




    /**
     * LECTURE
     * Retourne la source servant à lire les ressources. Créée si nécessaire.
     * @return source NON-NULLE.
     */

    @Deprecated
    public @NotNull ISource<LocImageType> getOrCreateSource()
    {
        // NULL_SOURCE counts as absent, so a placeholder source gets replaced on the next request.
        if ( hasValidSource() )
            return m_source;

        // Always recreated with a null path. The result is returned as is, even if createSource
        // yields null, despite the non-null annotation.
        m_source = createSource( null );
        return m_source;
    }

    private boolean hasValidSource() {

        return m_source != null
                && m_source != NULL_SOURCE;

    }

    public StreamSource<LocImageType> getOrCreateDataSource() {

        // A null result from createSourceData is not cached, so creation is attempted again on
        // each call until it succeeds.
        if ( m_sourceData != null )
            return m_sourceData;

        m_sourceData = createSourceData();
        return m_sourceData;
    }

    /**
     * LECTURE
     * Retourne la source servant à lire les ressources.
     * @return CAN BE NULL this can be null
     */
    @Deprecated
    protected @Nullable ISource<LocImageType> getSource() {
        return m_source;
    }

    protected @Nullable StreamSource<LocImageType> getDataSource() {
        return m_sourceData;
    }
    /**
     * LECTURE
     * Retourne la source, uniquement si c'est un MSLSource.
     * @return NULL SI pas un MSL mais LOC, et donc pas multiplexé.
     */
    @Deprecated
    public @Nullable MSLSource getOrCreateSourceMSL() {

        final ISource<LocImageType> s = getOrCreateSource();

        return s instanceof MSLSource ? (MSLSource) s : null;
    }

    /**
     * LECTURE/WRITE
     * Setter de source. NE VÉRIFIE PAS que la source soit compatible avec les assets, ni ne tente de changer ces assets, à partir de la source.
     * @param source this can be null
     */
    @Deprecated
    protected void setSource( @Nullable ISource<LocImageType> source ) {
        m_source = source;
    }

    /**
     * LECTURE
     */
    public boolean isPacked()
    {
        // True if either path is a multiplexed MSL source.
        return getSource() instanceof MSLSource
            || getDataSource() instanceof MSLDataSource;
    }

    /**
     * LECTURE
     */
    public boolean isLegacy()
    {
        return getSource() instanceof LegacyLocSource
            || getDataSource() instanceof LocatorFileDataSource;
    }

    /**
     * Liveness
     * @return vrai si une source ou une source de données est présente
     */
    public boolean hasSource() {

        // Either source alone is enough.
        return getSource() != null
            || getDataSource() != null;
    }

    protected abstract long getSizeOfTypeUncompressed( LocImageType type);

    // ------------------------------------------------------------
    // FREE

    /**
     * Applique l'opération de cache à toutes les ressources.
     * @param operation l'opération à appliquer
     */
    public abstract void applyAll(CacheOperation operation);
    
	/**
	 * Applique l'opération de cache aux types donnés.
	 */
	@Deprecated
    public abstract void applyOperation(CacheOperation operation, LocImageType... types);

    /**
     * Libère toutes les ressources.
     */
    public abstract void freeAll();

    /**
     * Parcours les resources non nulles et procède à l'opération.
     * @param operation
     * @return
     */
    protected abstract boolean walkResources( Predicate<LocImageType> operation );


    /**
     * Liveness
     * @param type
     * @return image se charge ou est là
     */
    public abstract boolean isTypeReady(LocImageType type);


	/**
	 * Returns the first type, in argument order, that typeIsAvailable accepts, or null if none
	 * does or no types are given.
	 */
	public final LocImageType getFirstType(LocImageType... types) {
		return Stream.of(types).filter(this::typeIsAvailable).findFirst().orElse(null);
	}


    public abstract boolean typeIsAvailable( LocImageType type );



    /**
     * CLASSE MÈRE
     * @return chemin complet dans l'arbre de projets, y compris nom du projet, sans extension
     */
    public java.nio.file.Path getPathLocFile() {
        return m_locator.getPathLocFile();
    }


    /**
     * CLASSE MÈRE
     * @return chemin complet dans l'arbre de projets, y compris nom du projet.
     */
    public java.nio.file.Path getPathRootDir() {
        return m_locator.getPathRootDir();
    }

    public final String getLocatorName() {
        return getLocator().name();
    }

    /**
     * MSL/MSS only
     * @return LE LOCATOR est en 8K ou pas ?
     */
    public boolean isUHD() {

        // Only the old MSL source knows its own UHD flag. In every other case the locator decides.
        final ISource<?> src = getSource();
        if ( src instanceof MSLSource ) {

            final MSLSource s = (MSLSource ) src;
            return s.isUHD();
        }

        return getLocator().isUHD();
    }

    /**
     * .LOC only
     */
    @Deprecated
    public abstract int getFullResoImageWidth();

    // ------------------------------------------------------------------------
    // IMAGE TYPE

    /**
	 * CLASSE MÈRE
     * @param typeRequested output nature souhaitée. *Cette fonction peut changer le mode voulu si le mode voulu n'a pas de données*
     * @return new mode
     */
    protected LocImageType getBestImageType( LocImageType typeRequested, boolean bLargestFirst ) {

        // CAS NON CONVERTI
        if ( getLocator().statusIs( RvLocator.PublicationStatus.UNCONVERTED ) )
            return null;

        // CAS UHD
        if ( getLocator().isUHD() )
            return LocImageType.HIGH_RES_COLOR;

        // CAS DEPTH
        if ( typeRequested.isMask() && hasDepthBuffer() )
            return typeRequested;

        // The early returns run in a fixed order: an unconverted locator gives null, a UHD locator
        // always gives HIGH_RES_COLOR, and a mask is accepted as is when a depth buffer exists.
        // Only then is availability checked.
        if ( typeIsAvailable( typeRequested ) )
            return typeRequested;

		LocImageType type, typeBestMode;
		// The null guard comes too late: typeRequested has already been dereferenced above, so a
		// null argument never reaches this point.
		typeBestMode = typeRequested == null ? LocImageType.HIGH_RES_COLOR : typeRequested;



		// Depth types skip the mode and mask/patch search and only vary in size.
		if ( typeBestMode.getMode() == RvLocator.ImageMode.DEPTH ) {

			return getBestImageTypeBySize( typeBestMode, bLargestFirst );
		}

		// déterminé l'indice de départ dans le tableau initial
		int i, j, k, iStart;
		iStart = -1;
		for ( i = 0; i < DESCENDING_MODES.length ; i++ ) {
			if ( DESCENDING_MODES[ i ] == typeBestMode.getMode() ) {
				iStart	= i;
				break;
			}
		}
		// Reached when the requested mode is not in DESCENDING_MODES.
		if ( iStart == -1 ) {
			Rvlog.logger.error("getBestImageTypeByMode didn't find the starting mode" + typeBestMode );
			return null;
		}


		// pour chaque mode, essaie les combinaisons masque / patch
		for ( i = iStart; i < DESCENDING_MODES.length ; i++ ) {

			type = typeBestMode.setMode( DESCENDING_MODES[ i ]);


			// Tries the four mask/patch combinations for each mode. Flipping the mask twice
			// restores it before the patch flips, so the order is as-is, mask, patch, then
			// mask+patch.
			for ( j = 0; j < 2 ; j++ )  {
				for ( k = 0; k < 2 ; k++ )  {

					if ( typeIsAvailable( type ) )
						return type;

					type = type.flipMask();
				}

				type = type.flipPatch();
			}
		}


		// Falls back to the original request, not typeBestMode, and varies only its size.
		return getBestImageTypeBySize( typeRequested, bLargestFirst );
    }

    /**
     * CLASSE MÈRE Retourne le meilleur mode selon la taille.
     *
     * @param askedImageType output nature souhaitée
     * @return type d'image de sortie à utiliser
     */
    public LocImageType getBestImageTypeBySize(LocImageType askedImageType, boolean bLargestFirst) {

		int i, iStart, iStep, numSizes;
		numSizes = DESCENDING_DIMS.length;


		// Example with 3 sizes: largest first visits indices 0,1,2; otherwise it visits 2,1,0. The
		// loop bounds stop at either end.
		iStart	= bLargestFirst ? 0 : numSizes - 1;
		iStep	= bLargestFirst ? 1 : -1;

		LocImageType type;
		for ( i = iStart; i >= 0 && i < numSizes ; i += iStep ) {
			type = askedImageType.setDim( DESCENDING_DIMS[ i ] );
			if ( typeIsAvailable( type ) )
				return type;
		}

		return null;
	}


    //--------------------------------------------------------
    // DEPTH MAPS

    /**
     * CLASSE MÈRE
     * @param position position TARGET VECTOR dans le espace/local
     * @param intersectMode en quoi on gère l'intersection de régions spatiales
     * @param filter en quoi on filtre les records selon leurs propriétés/statut
     * @return un record ou null. L'appelant doit vérifier le résultat.
     */
    public abstract IRvMutableSpatialIndexingRecord getRecord(
            Vectors.Vector3d position,
            List<RegionContainer> includes,
            IRvRegion.IntersectMode intersectMode,
            List<RegionContainer> excludes,
            Predicate<IRvSpatialIndexingRecord> filter
            );


    /**
     * Calcule l'angle limite de latitude, en radians, pour le type d'image donné.
     */
    public abstract double calculateLimitLattitudeAngleRadian(LocImageType typeImage);

    /**
     * Applique le dépth buffer.
     * La couleur, si nulle, n'est pas vérifiée
     */
    public abstract boolean filtrerPointsRasantsOuLimiteCouleur(
            final boolean bApplyMask,
            final float fMinValue,
            final float fMaxValue,
            final float fMinGrisLimit,
            final Consumer<String> sendout,
            final RvDepthBuffer.DepthBufferVersion version,
            final int taille,
            int numOc
            );


    /**
     * return if this v has a depth buffer
     * @return
     */
    public abstract boolean hasDepthBuffer();

    /**
     * Recopie le contenu d'un autre pack. Ne fait rien par défaut.
     * @param source pack existant
     */
    public void overwriteFrom( RvLocatorResourcePack source ) {

    }

    /**
     * Resource retention depends only on the locator, whatever the resource is.
     */
    @Override
    @Deprecated
    public boolean stillNeedsData( final Resource < ? extends Object> r ) {
        return getLocator().isStillNeeded();
    }

    ////////////////////////
    // VALUES FROM PROVIDER

    public LocatorSourceDescriptor describe( LocImageType dataType ) {

        // The descriptor is tied to this pack as its source, and the locator is attached.
        final StreamDescriptor<LocImageType> desc = new StreamDescriptor<>(this, dataType);
        return new LocatorSourceDescriptor( desc, m_locator );
    }

    protected abstract Stream<LocatorSourceDescriptor> descriptors( LocImageType dataType );

    public abstract boolean hasImage();

    @Override
    public Object getValue( IProperty prop ) {
        return m_locator.getValue( prop );
    }
    @Override
    public boolean setValue( IProperty prop,  Object newValue, boolean bInformWorld )  {
        return m_locator.setValue( prop, newValue, bInformWorld );
    }

    @Deprecated
    public ImageResource getResource( LocatorSourceDescriptor desc ) {

    	return m_manager.getImage(desc);
    }

    // --------------------------------------------------------------------
    // CRÉATION MSL

    /** Simple forwarding method */
    public IRvFileExt.RvFileExt getExtMSL()
    {
        // The extension follows isUHD: MSL for UHD, MSS otherwise.
        return getExtMSL( isUHD() );
    }
    protected static IRvFileExt.RvFileExt getExtMSL( boolean uhd ) { return uhd ? RvLocatorSerializer.EXT_MSL : RvLocatorSerializer.EXT_MSS; }

    /**
     * FACTORIE DE NOMS DE FICHIERS attention, ce nom peut varier selon si c'est 8K ou non.
     * Le nom est EXACT en sortie/écriture, ou sans aucun suffixe en entrée.
     *
     * @param bWriting créer un nom de fichier pour écriture. *ATTENTION* le nom peut être celui du fichier .MSS au lieu d'un .MSL
     * @return chemin complet dans l'arbre de projets, y compris nom du projet.
     */
    public Path createMSLFileName( boolean bWriting ) {

        // When writing, the name is built from the locator name and UHD flag. When reading, the
        // first existing MSL path is returned.
        return bWriting
                ? createMSLFileName( isUHD(), getLocatorName() )
                : getLocator().getPathToFirstMSL( null );
    }

    protected static Path createMSLFileName( boolean uhd, String locatorName ) {

        // A bare file name, with no directory part.
        return Paths.get( locatorName + getExtMSL(uhd).getDotExt() );
    }

    // --------------------------------------------------------------------
    // CRÉATION THUMBNAIL

    /**
     * Écrit une vignette à partir de l'image Z_RES_COLOR du locator.
     * @param pathImage chemin de sortie
     * @param locator doit être un panoramique avec une image Z_RES_COLOR
     * @param format format de sortie, peut être null
     * @return succès.
     * @throws java.io.IOException
     * @throws OutOfMemoryError
     */
    public static boolean makeThumb( @NotNull Path pathImage, @NotNull RvLocator locator, @Nullable ImageFileExt format )
            throws OutOfMemoryError, IOException
    {
        final RvPanoResourcePack packPano = locator.getPack();
        // Only panoramic locators return a pack here. Any other locator is rejected before
        // loading.
        if ( packPano == null )
            throw new IllegalArgumentException( "Locator isn't a panoramic " + locator.name() );

        if ( !locator.hasResource( LocImageType.Z_RES_COLOR ) )
            throw new IllegalArgumentException( "Locator " + locator.name() + " doesn't have an image for " + LocImageType.Z_RES_COLOR.toString() );

        // Loads the full image synchronously before resizing, which can raise OutOfMemoryError.
        final BufferedImage image = packPano.getResource( LocImageType.Z_RES_COLOR ).loadNow();

        return writeThumb( pathImage, image, format );
    }

    /**
     * Vrai constructeur d'image thumbnail.
     * Réduit l'image aux dimensions TB et la sauve.
     * @param pathImage chemin de sortie; l'extension du format y est ajoutée si un format est donné.
     * @return succès
     */
    public static boolean writeThumb( @NotNull Path pathImage, @NotNull BufferedImage image, @Nullable ImageFileExt format )
    {


        // CHEMIN DE SORTIE ------------------
        if ( format != null )
            pathImage = format.ensureAppend( pathImage, true );

        // RÉDUCTION ------------------
        final BufferedImage imgTB = RvUtilImage.getResizedImage( image, CanvasDimensions.TB.getWidthImage(), CanvasDimensions.TB.getHeightImage() );

        return RvUtilImage.saveImage( imgTB, pathImage, format );
    }

    // -------------------------------------------------------------
    // STRING RENDERING

    @Override
    public String toString() {

        // getSource is called twice. The result relies on it returning the same value both times.
        return getSource() != null ? getSource().toString() : "No Source";
    }

    // -------------------------------------------------------------
    // PANORAMIC

    public abstract PanoLocParams getParams();

    /**
     * Package-private. Replaces the loader used by getResource and rejects null.
     */
    void setManager( @NotNull ResourceManagerSystem manager) {
        m_manager = Objects.requireNonNull( manager );
    }
}
