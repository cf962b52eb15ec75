package converter;

/* Options pour les importations.
 * 
*/

public class ImportOptions {
	
	/**
	 * Static, so it is shared by every ImportOptions instance, unlike the fields below.
	 */
	private static int s_iMaxPanoSize = 10000;  //Pour la taille maximale du panoramique.
	public  static int getMaxPanoSize() {
		return s_iMaxPanoSize;
	}
	public static void setMaxPanoSize(int iMaxPanoSize) {
		ImportOptions.s_iMaxPanoSize = iMaxPanoSize;
	}
	/**
	 * Correction XPoL E57 : bAjouter une ligne si les normes sont présentes
	 */
	public boolean bOffsetRowsinE57becauseOfNormals=false; 
	
	/**
	 * Travail sur un E57 difficile à lire
	 */
	public boolean bConsiderBadE57File = false;
	
	/**
	 * Ne générer que le locator
	 */
	public boolean bgenerateOnlyLocator = false;
	
	/**
	 * option pour sauvegarder une version xml du header de l'E57
	 */
	public boolean bSaveE57HeaderASXmlFile = false;
	
	/**
	 * Images dans le même dossier
	 */
	public boolean bimagesinSamefolder = false;
	
	/**
	 * if true, get color fields from the E57 file
	 */
	public boolean bgetColorFields=true;
	
	/**
	 * if true, the original images are useed else : Pano
	 */	
	public boolean bUseExternalImage=true;
	
	
	/**
	 * Rotation Angle Of external Images
	 */	
	public double externalImageRotationAngle=0.;
	
	/**
	 * Suffixe des images extérieurs
	 */	
	public String externalImageSuffix="_color";
	
	/**
	 * if true, get intensity fields from the E57 file
	 */
	public boolean bgetIntensityFields=true;
	
	
	/**
	 * Must Generate depth image option:
	 */
	public boolean bgenerateDepthImage=true;
	

	/**
	 * remplace Blank pixels of depth iunage by interpolating from sholes :
	 */
	public boolean bFillBlankPixels=true;	
	/**
	 * Has no comment of its own; its use cannot be worked out from this class.
	 */
	public boolean badjusthistogram = true;
	/**
	 * //Fill remaining blank pixels of depth image
	 */
	public boolean bFillPixelsFromNeighbors=true;	

	/**
	 * Must Generate a RAW image option;
	 */
	public boolean bgenerateRAWimage=false;	
	
	/**
	 * iolor image in Grayscale format
	 */
	public boolean bforceGrayscale=false;

	/**
	 * Flag permettant de supprimer le fichier après importation
	 */
	public boolean bdeleteFileAfterImport = false;

	/**
	 * Must Generate thumbnails
	 */
	public boolean bgenerateThumbnails=false;
	
	/**
	 * Thumbnail with;
	 */
	public int thumbnailWidth=1024;
	
	/**
	 * Pour les images avec trou de Cso, couleur de remplissage si 0 : on prend ce qu'il y a dans le fichier sinon Blanc ou autre
	 */
	public int colorWhenNoGreyInfo=255; 
	
	/**
	 * ne pas importer les images Z0 supérieures à X pixels
	 */
	public int maxImageWidthForZ=4096; 

	
	/**
	 * Option pour générer ou pas les blocks les résolutions, le tilemap
	 * */
	public boolean bgenerateBlocks=true; //Option pour générer ou pas les blocks, les résolutions, le tilemap

	/**
	 * Must Generate small panoramic
	 */
	public boolean bgenerateSmallPanoramic=false;

	
	
	/**
	 * Small panoramic Width;
	 */
	public int SmallPanoramicWidth=4096;
	
	/**
	 * Permet d'importer les grayscale des E57 avec des numérisations Farbs
	 */
	public boolean bUseRGBforIntensity =false;
	
	/**
	 * True for exclude overlapping areas
	 */
	public boolean bExcludeOverlappingArea =false;
	/**
	 * Pixel count that goes with bExcludeOverlappingArea; 0 by default.
	 */
	public int excludePixelsOverlappingArea =0;

	/**
	 * for images if not -1 ris the new width of the image
	 */
	public int outputImageWidth = -1;
	
	
	
}
