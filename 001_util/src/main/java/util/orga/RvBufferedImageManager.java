/*
 * Caches images under string keys with a use count, keeping each image as a configuration item and
 * its count as that item's arguments in one RvConfigurationManager. useBufferedImage loads or adds
 * an image on first use and increments the count afterwards, while unuseBufferedImage decrements
 * it and drops the entry at zero; setBufferedImage stores an image with a count of one. Each
 * public mutator checks the static settingSynchro flag and, when it equals SETTING_SYNCHRONIZED,
 * runs its _immediate counterpart inside synchronized(this).
 */
package util.orga;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.net.URL;

import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvBufferedImageManager {

	// --- Constantes de comportement de la classe ---
	//
	public static final int SETTING_SYNCHRONIZED = 1;
	public static final int SETTING_NOT_SYNCHRONIZED = 2;
	
	/**
	 * Static, so changing it switches locking for all instances at once; any value other than
	 * SETTING_SYNCHRONIZED means no locking.
	 */
	public static int settingSynchro = RvBufferedImageManager.SETTING_SYNCHRONIZED;
	
	/**
	 * Holds each image as the item and its Integer use count as that item's arguments, under the
	 * same key.
	 */
	private RvConfigurationManager m_bufferedImageManager;
	
	// ************************************************************************************************
	// INITIALISATION
	// ************************************************************************************************
	
	public RvBufferedImageManager() {
		
		// Buffer d'image a son initialisation !
		m_bufferedImageManager = new RvConfigurationManager();
		
	}
	
	// ************************************************************************************************
	// ACCESSEURS BUFFER
	// ************************************************************************************************
	
	public BufferedImage getBufferedImage(String key) {
		
		// Unknown keys give null instead of failing.
		if(m_bufferedImageManager.containsConfigurationItem(key))
			return (BufferedImage) m_bufferedImageManager.getConfigurationItem(key);
		else
			return null;
		
	}	
	
	public BufferedImage setBufferedImage(String key, String filename) {
		
		if(settingSynchro == RvBufferedImageManager.SETTING_SYNCHRONIZED) {
			synchronized(this)
			{
				return setBufferedImage_immediate(key, filename);
			}
		}
		else
			return setBufferedImage_immediate(key, filename);
			
	}
	
	private BufferedImage setBufferedImage_immediate(String key, String filename) {
		
		// Chargement de l'image
		BufferedImage buf = null;
		try {
			// Load failures are logged and leave buf null; a null image is not stored, so the key
			// stays absent.
			buf = RvUtilImage.load(filename);
		} 
		catch (Exception e) {
			Rvlog.logger.error("File " + filename + " not found or couldn't be loaded");
		}
		
		// Ajouter l'image au buffer
		if(buf != null) 
			setBufferedImage_immediate(key, buf);
		
		return buf;
	}
	
	
	public BufferedImage setBufferedImage(String key, BufferedImage buf) {
		
		if(settingSynchro == RvBufferedImageManager.SETTING_SYNCHRONIZED) {
			synchronized(this)
			{
				return setBufferedImage_immediate(key, buf);
			}
		}
		else
			return setBufferedImage_immediate(key, buf);
		
	}
	
	private BufferedImage setBufferedImage_immediate(String key, BufferedImage buf) {
		
		if(buf == null)
			return null;
		
		int nbUsed = 1;
		
		// Each store starts the use count at 1.
		m_bufferedImageManager.setConfigurationItem(key, buf, nbUsed);

		return buf;
		
	}
	
	public BufferedImage setBufferedImage(String key, URL filename) {
		
		if(filename == null)
			return null;
			
		
		if(settingSynchro == RvBufferedImageManager.SETTING_SYNCHRONIZED) {
			synchronized(this)
			{
				return setBufferedImage_immediate(key, filename);
			}
		}
		else
			return setBufferedImage_immediate(key, filename);
		
	}
	
	/**
	 * After loading, both branches below call the public setter, which may lock this again; Java
	 * monitors are reentrant, so a thread already holding the lock proceeds, and a null buf comes
	 * back without being stored.
	 */
	private BufferedImage setBufferedImage_immediate(String key, URL filename) {
		
		if(filename == null ) return null;
		
		// Chargement de l'image
		BufferedImage buf = null;
		try {
			buf = RvUtilImage.load(filename);
		} 
		catch (Exception e) {
			
			String fn = null;
			try {
				// The URI form only feeds the log message; if the URL cannot be converted, a
				// different error is logged instead.
				fn = filename.toURI().toString();
			}
			catch(Exception e2) { 
				Rvlog.logger.error("setBufferedImage : URL " + filename.toString() + " seems to be wrong"); 
			}
			if(fn != null)
				Rvlog.logger.error("setBufferedImage : File " + fn + " not found or couldn't be loaded");
			
		}
			
		
		// Ajouter l'image au buffer
		if(buf != null) 
			setBufferedImage(key, buf);
		else 
			setBufferedImage(key, buf);
		
		return buf;
		
	}
	
	// *** DECREMENTATION COMPTEUR D'UTILISATION ***
	public void unuseBufferedImage(String key) {
		
		if(settingSynchro == RvBufferedImageManager.SETTING_SYNCHRONIZED) {
			synchronized(this)
			{
				unuseBufferedImage_immediate(key);
			}
		}
		else
			unuseBufferedImage_immediate(key);
		
	}
	
	/**
	 * Unknown keys are ignored. The count is read from the item's arguments and decremented, and
	 * at zero or below the whole entry is removed: two use calls then two unuse calls take the
	 * count 2, 1, 0 and drop the image.
	 */
	private void unuseBufferedImage_immediate(String key) {
		
		// L'item n'est pas dans le gestionnaire !
		if(!m_bufferedImageManager.containsConfigurationItem(key))
			return;
		
		// L'item est dans le gestionnaire !
		int nbUsed = (Integer)m_bufferedImageManager.getConfigurationItemArguments(key);
		
		// Décrémenter le compteur
		nbUsed = nbUsed - 1;
		
		// Si le nombre d'utilisation de l'image est nulle, on la supprime de la liste
		if(nbUsed <= 0)
			m_bufferedImageManager.removeConfigurationItem(key);
		// Sinon, on actualise le comptage !
		else
			m_bufferedImageManager.setConfigurationItemArguments(key, nbUsed);
		
	}
	
	
	// *** INCREMENTATION COMPTEUR D'UTILISATION ***
	public BufferedImage useBufferedImage(String key, String filename) {
		
		if(settingSynchro == RvBufferedImageManager.SETTING_SYNCHRONIZED) {
			synchronized(this)
			{
				return useBufferedImage_immediate(key, filename);
			}
		}
		else
			return useBufferedImage_immediate(key, filename);
		
	}
	
	private BufferedImage useBufferedImage_immediate(String key, String filename)  {

		// Compteur d'utilisation de l'image
		int nbUsed = 0;
		
		// L'item est déjà dans le gestionnaire !
		if(m_bufferedImageManager.containsConfigurationItem(key)) {
			
			// 1) L'image est déjà chargée
			// 2) Incrémenter le compteur
			nbUsed = (Integer)m_bufferedImageManager.getConfigurationItemArguments(key);
			// Already cached: only the count grows and the file is not loaded again.
			nbUsed = nbUsed + 1;
			m_bufferedImageManager.setConfigurationItemArguments(key, nbUsed);
			
		}
		else {
		
			// 1) Charger l'image
			nbUsed = 1;
			// If loading fails nothing is stored, so the lookup below returns null and the next
			// use tries the load again.
			setBufferedImage_immediate(key, filename);
			
		}
		
		return getBufferedImage(key);
		
	}
	
	public BufferedImage useBufferedImage(String key, BufferedImage buf) {
		
		if(settingSynchro == RvBufferedImageManager.SETTING_SYNCHRONIZED) {
			synchronized(this)
			{
				return useBufferedImage_immediate(key, buf);
			}
		}
		else
			return useBufferedImage_immediate(key, buf);
		
	}
	
	
	private BufferedImage useBufferedImage_immediate(String key, BufferedImage buf)  {

		// Compteur d'utilisation de l'image
		int nbUsed = 0;
		
		// L'item est déjà dans le gestionnaire !
		if(m_bufferedImageManager.containsConfigurationItem(key)) {
			
			// 1) L'image est déjà chargée
			// 2) Incrémenter le compteur
			nbUsed = (Integer)m_bufferedImageManager.getConfigurationItemArguments(key);
			// When key is already cached only the count grows; the stored image stays as it is and
			// the argument buf is returned, which may be a different object.
			nbUsed = nbUsed + 1;
			m_bufferedImageManager.setConfigurationItemArguments(key, nbUsed);
			
		}
		else {
		
			// 1) Charger l'image
			nbUsed = 1;
			setBufferedImage_immediate(key, buf);
			
		}
		
		return buf;
		
	}	
	
	// ************************************************************************************************
	// TOSTRING
	// ************************************************************************************************
	
	public String toString(Dimension dimThreshold) {
		
		String description = "BUFFERED IMAGE MANAGER CONTENT :";
		
		for(int i = 0 ; i < m_bufferedImageManager.nbConfigurationItems() ; i++) {

			// Mettre à jour l'élément
			String key = (String)(m_bufferedImageManager.configurationItemKey(i));
			BufferedImage buff = (BufferedImage) m_bufferedImageManager.getConfigurationItem(key);			
			
			boolean bDisplay = true;
			// Hides an image only when it is smaller than the threshold in both width and height:
			// with 64x64, a 32x32 image is hidden but 32x128 is shown; null images, and every
			// image under a null threshold, are listed.
			if(buff != null && dimThreshold != null && buff.getWidth() < dimThreshold.getWidth() && buff.getHeight() < dimThreshold.getHeight())
				bDisplay = false;
			
			if(bDisplay) {
				int nbUsed = (Integer) m_bufferedImageManager.getConfigurationItemArguments(key);
				
				// Mettre à jour la ligne d'affichage
				String itemStr = key + " : nb times used = " + nbUsed + " (buffer : ";
				
				if(buff == null)
					itemStr += "null)";
				else
					itemStr += " [" + buff.getWidth() + ", " + buff.getHeight() + "])";
				
				// On met à jour la description courante !
				description = description + "\n" + itemStr;
			}
		}
		
		return description;
		
	}
	
	
	public String toString() {
		
		// A null threshold lists every entry.
		return toString(null);
		
	}
	
}
