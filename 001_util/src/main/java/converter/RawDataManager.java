package converter;

import java.awt.image.BufferedImage;
import java.util.List;

import tuples.Points;

/* Stocke les données brutes lues dans les fichiers source (e57, RCP ou autre)
 * */
public class RawDataManager {

	public int  widthDestination;
	public int heightDestination;
	/**
	 * Maps each destination row back to its source row once empty rows have been removed.
	 */
	public int[] originalRowIds; //utile pour conserver le lien entre les pixels supprimés de l'image
	public int[] originalColIds;
	public int widthOriginal;
	public int heightOriginal; //for realtime depth, max original row Id
	
	public byte[] bufferGreyOriginal;	
	public byte[] bufferGreyDestination;
	
	public int[] bufferRgbOriginal;
	public int[] bufferRgbDestination;
	
	public int [] nbPointsPerColumn;
	public int [] nbRedondanciesPerColumn;
		
	/**
	 * Only the source comment ties utilHeight to heightOriginal through ratioUtilHeight; nothing
	 * in this class computes it.
	 */
	public int realUtilHeight;
	public int utilHeight;

	
	
	public BufferedImage depthBuffer; //depth image in BufferedImage format
	public boolean [] pointCloudMask ; //bitmap to indicates which pixels contain informations from the point Cloud
	public double ratioUtilHeight; //utilHeight /HeightOriginal
	
	
	
	public BufferedImage bufferedImageRgbOriginalExternal = null;
 
	public List<Points.Point4f> points ; //Liste des points traités par la division en vertical
}
