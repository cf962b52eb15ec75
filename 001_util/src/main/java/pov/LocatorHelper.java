package pov;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;

import debug.RvFileOpsWrapper;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import util.components.RvProgressBar;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

public class LocatorHelper {

	public final static FileFilter locFilter = new FileFilter() {
		public boolean accept(final File pathname) {
			if(pathname.isDirectory()
			   || pathname.getName().toLowerCase().endsWith(RvLocator.EXT_LOCATORPLAIN.getDotExt()))
					return true;
			return false;
		}};


	
	/**
	 * update the metadata of the locator : if the metadata already exists, it will be updated.
	 * Otherwise, it will be added just before the end section of the locator when forceInsideHeaderSection is set,
	 * or at the end of the file.
	 * 
	 * @param file
	 * @param TagName
	 * @param TagValue
	 * @param forceInsideHeaderSection
	 * @return
	 */
	public static boolean Update_Locator_Tag(File file, String TagName, String TagValue,
											 boolean forceInsideHeaderSection) {
		String line="";

		String FileExtension = FilenameUtils.getExtension(file.getName());

		String FileName = FilenameUtils.removeExtension(file.getAbsolutePath());
		// the usual structure is: TAG::VALUE


		// "OVERWRITE INTERWINED" KEYWORD THAT MAKE THIS TAGINFO INSERT ex 	"-- LOCATOR END --"
		boolean is_Tagged=false;//pas encore écrit;

		String locatorEndSection = "-- LOCATOR END --";

		try {
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			FileWriter outFile_locator=null;
			PrintWriter outLocator=null;

			try {
				outFile_locator = new FileWriter(FileName+".tmp");
				outLocator = new PrintWriter(outFile_locator);
			}
			catch(IOException ioe) {
				Rvlog.logger.debug(Rvlog.toString(ioe));
			}
			if(outLocator!=null) {
				// Copies every line to the .tmp file; once the tag has been written (is_Tagged),
				// the remaining lines pass through unchanged, so only the first matching tag line
				// is replaced.
				while((line = bufferedReader.readLine())!= null){
					if(is_Tagged){
						outLocator.println(line);
					}
					else{
						if(line.contains("::")) {
							// With "A::B::C" split gives ["A","B","C"], and only index 0 is
							// compared; the tag match ignores case but is not trimmed, so "ID ::x"
							// does not match "ID".
							String[] tmpSplit= line.split("::");
							String tag = tmpSplit[0].toUpperCase();
							if(tag.equals(TagName.toUpperCase())){
								is_Tagged  = true;
								// The tag is written exactly as passed in, so a replaced line may
								// change case, e.g. "id:: 5" becomes "ID:: 7".
								outLocator.println(TagName+":: "+TagValue);
								// Replace the old value by the new one
							}
							else{ // Tag different
								outLocator.println(line);
							}

						}
						else{ //Not a Tag
							// The match is case-insensitive but needs the whole line: a trailing
							// space or indentation around "-- LOCATOR END --" makes the new tag
							// fall through to the end of the file.
							if(forceInsideHeaderSection && line.toUpperCase().equals(locatorEndSection)) { // ON VERIFIE LES KEYWORD"FIN " OU AUTRE TAG INTERWINED
								//Insert just before the end of the locator
								outLocator.println(TagName+":: "+TagValue);
								is_Tagged  = true;
								// The end marker is rewritten in its canonical upper case form,
								// whatever case it had in the source.
								outLocator.println(locatorEndSection);
							}
							else
								outLocator.println(line);
						}
					}
				}
				// Reached when no line held the tag and either forceInsideHeaderSection is off or
				// no end marker exists; the tag is then appended after the last line.
				if(is_Tagged==false){
					// if we reach the end of the loop and no TAG was updated/put in place
					// => then add it (this is the case where there is no LOCATOR END section as overwriteinterwined option
					outLocator.println(TagName+":: "+TagValue);
					is_Tagged  = true;
				}
			}



			bufferedReader.close();
			bufferedReader=null;
			fileReader.close();
			// If the .tmp writer could not be opened, outLocator is null here and this throws,
			// which the outer catch turns into an error dialog and a false return.
			outLocator.close();
			fileReader=null;


			// Any .bak left by an earlier update is deleted first, because File.renameTo usually
			// fails when the target exists.
			File backupfile = RvFileOpsWrapper.GetFile(FileName+".bak");
			if(backupfile.exists()){
				backupfile.delete();
			}

			//rename existing file to .bak
			File inputfile = RvFileOpsWrapper.GetFile(FileName+"."+FileExtension);
			// The renameTo results are not checked, so true is returned even if either rename
			// fails, leaving the original, .bak and .tmp in any state.
			inputfile.renameTo(backupfile);

			//rename .tmp file to existing filename
			File outputfile = RvFileOpsWrapper.GetFile(FileName+".tmp");
			outputfile.renameTo(inputfile);

			return true;
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
			// Runs a modal dialog from whatever thread called this; every failure, including a
			// missing file, ends up here.
			JOptionPane.showMessageDialog(null,
										  ex.getMessage(),
										  "Erreur lors de la mise à jour du locator",
										  JOptionPane.ERROR_MESSAGE);
		}

		return false;
	}
	
	
	
	
	/**
	 * Check if locator as both Z and Z2
	 * @param loc
	 * @return
	 */
	public static boolean checkZZ2Exist(RvLocator loc) {
		if(loc.hasResource(LocImageType.Z_RES_DEPTH)&&loc.hasResource(LocImageType.Z2_RES_DEPTH))
			return true;
		return false;
	}
	
	/**
	 * create image to match the requested imagetype
	 * @param type
	 * @param imgOrig
	 * @param ext in order to handle eventually needed conversions, pass the requested File ext
	 * @return
	 */
	public static BufferedImage createImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext){
		BufferedImage imResized = null;
		
		CanvasDimensions imageSize = type.getCanvasDim();
		switch(type.getMode()) {
		case COLOR:
			if(ext==ImageFileExt.JPG)
				imgOrig = RvUtilImage.convertToRGB(imgOrig);// to avoid JPEG BUG when reading image.rasterData 
			//$FALL-THROUGH$
		case GRAY:
			if(imageSize==CanvasDimensions.ORIG){
				imResized  = imgOrig;
			}else{
				// size is reduced 
				imResized = RvUtilImage.getResizedImageSmooth(imgOrig, imageSize.getWidthImage(), imageSize.getHeightImage());
			}
			// Process => Image Gray/Color
			//**************************//
			if( type.getMode() == RvLocator.ImageMode.GRAY)
				imResized = RvUtilImage.convertARGBToGray(imResized, false);// LIGHT
			break;
		case DEPTH:
			// A depth image is left untouched when its width already equals the target depth
			// width, e.g. a 2048-wide buffer requested at 2048 skips resampling.
			if(imageSize==CanvasDimensions.ORIG || imageSize.getWidthDB()== imgOrig.getWidth())
				imResized  = imgOrig;
			else {
				RvDepthBufferPano db = RvDepthBufferPano.create(imgOrig,RvDepthBuffer.defaultDepthBufferFormat);
				// Returns null when the depth buffer cannot be built from the image, so callers
				// must handle a null image.
				imResized = db==null? null : db.getResizedDepthBuffer(imageSize.getWidthDB(), false).getData();
			}
			break;
		default:
			Rvlog.logger.error("Cannot handle "+type);
			return null;
		}
				
		return imResized;
	}




	public static String nanoelapsed(long start, long end) {
		long duration = end - start;
		// Nanoseconds to whole milliseconds, truncated: 2_999_999 ns gives "2ms".
		int millis = (int) (duration * 0.000001);

		return millis + "ms";
	}
		
	
	
	
	/**
	 * Parcourir le dossier et constituer la liste de tous les locators 
	 * si UHD => locator, xx2
	 * si noUHD => locator
	 * 
	 * @param folder folder is recursively scanned
	 * @param eFilter 
	 * @return
	 */
	public static List<RvLocator> findLocators(File folder, LocFilter eFilter){
		return findLocators(folder, null, eFilter);
	}

	public static List<RvLocator> findLocators(File folder){
		return findLocators(folder,LocFilter.SCAN_ONLY);
	}

	public static List<RvLocator> findLocators(File folder, List<RvLocator> locators){
		return findLocators(folder,  locators, LocFilter.SCAN_ONLY);
	}
	
	/**
	 * Appends into the given list (a new one when null) and recurses into sub-folders, so a
	 * caller's list collects locators from the whole tree.
	 */
	public static List<RvLocator> findLocators(File folder, @Nullable List<RvLocator> locators, LocFilter eFilter){
		if(locators==null)
			locators = new ArrayList<>();

		File[] files = null;
		if(folder != null && folder.isDirectory()){	files = folder.listFiles(locFilter);}
		else
			Rvlog.logger.error("findLocators path is null or not a directory.");
		if(files!=null) {
			for(File file : files){
				// Sub-dossiers .... on scan tout le dossier selectionné.
				if(file.isDirectory()){
					findLocators(file, locators,  eFilter);
				}
				else{	
					// Only files whose name ends with the plain locator extension reach this
					// point, because locFilter lets through only those and directories.
					RvLocator loc = new RvLocator(file.toPath(), null, true);
					
					if(canAddLoc(loc, eFilter))
						locators.add(loc);
				}
			}
		}
		else
			Rvlog.logger.error("findLocators IOError.");
		
		return locators;
	}
	
	/**
	 * null or BOTH accepts everything that has an image; UHD_ONLY keeps UHD locators, SCAN_ONLY
	 * keeps non-UHD ones, and NONE accepts both kinds, just like BOTH.
	 */
	public static boolean canAddLoc(@Nullable RvLocator loc, @Nullable LocFilter eFilter) {
		// do not handle locator without image 
		// but auto add also if eFilter == null
		if(loc != null && loc.hasImage() && (   eFilter == null || eFilter == LocFilter.BOTH
												|| ( (loc.isUHD() && eFilter != LocFilter.SCAN_ONLY)
													|| (!loc.isUHD() && eFilter != LocFilter.UHD_ONLY) )))
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * overwrite the existing ID key line(s) of a locator file
	 * @param locFile existing file
	 * @param ID
	 * @return true if the file was updated, false if not 
	 */
	public static boolean overwriteLocFileID(Path locFile, int ID) {
		
		String line="";

		String fileBaseName = FilenameUtils.removeExtension(locFile.getFileName().toString());

		Path locFilePath = locFile.getParent();
		File tempfile = locFilePath.resolve(fileBaseName+".tmp").toFile();
		File backupfile = locFilePath.resolve(fileBaseName+".bak").toFile();
		
		boolean bFound=false;

		try {
			try(	BufferedReader bufferedReader = new BufferedReader(new FileReader(locFile.toFile()));
					PrintWriter outLocator = new PrintWriter(new FileWriter(tempfile));) {

				// open the original file and the tmp file
				// read the original file, write all lines to tmp file, replacing the ID:: one(s).
				// then move the original file to .bak and the tmp file over the original file
				while((line = bufferedReader.readLine())!= null){
					// Only lines that start with exactly "ID::" count, with case and position
					// significant; every such line is rewritten, and duplicates are logged but
					// still replaced.
					if(line.startsWith("ID::")) {
						if(bFound) {
							if(Rvlog.logger!=null)
								Rvlog.logger.error("The file "+locFile+" has more than one ID key line!");
						}else
							bFound=true;
						// ID found by heading "ID::"
						// Replace the old value by the new one.
						outLocator.println("ID:: "+ID);
					}
					else{ //Not a Tag
						outLocator.println(line);
					}
				}
				if(!bFound) {
					if(Rvlog.logger!=null)
						Rvlog.logger.error("The file "+locFile+" does NOT have the ID key!");
					// The original stays untouched when no ID line exists, though the .tmp file
					// written so far is left on disk.
					return false;
				}
			}
		} catch (Exception ex) {
			if(Rvlog.logger!=null)
				Rvlog.logger.error("can't update locator "+locFile+" "+ex.getMessage());
			return false;	
		}

		try {
			// The original is moved to .bak first, so that a failure in the second move still
			// leaves a copy of the last good content.
			Files.move(locFile, backupfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(tempfile.toPath(), locFile, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			if(Rvlog.logger!=null)
				Rvlog.logger.error("can't update locator "+locFile+" "+e.getMessage());
			return false;
		}
		
		return true;
	}
	
	public enum LocFilter {NONE,UHD_ONLY,SCAN_ONLY,BOTH};
	

	public static class LocatorInfoList
	{
		private List<LocatorInfo>	locatorList = null;
		private RvConfigurationManager locatorListManager = null;
		public int					locatorsWithDATfile = 0;
		private JLabel 				labelInfo = null;
		private File 				baseFolder = null;
		private String 				excludeFolderName = null;
		private RvProgressBar       progressbar = null;
		private boolean 			m_WorkInProgress = false; 

		public RvConfigurationManager getLocatorListManager() {
			return locatorListManager;
		}

		// for a scan worker outside this class (002 FileLoadWorker)
		public void setLocatorListManager(RvConfigurationManager manager) { this.locatorListManager = manager; }
		public void setWorkInProgress(boolean workInProgress) { this.m_WorkInProgress = workInProgress; }
		public RvProgressBar getProgressbar() { return progressbar; }
		public JLabel getLabelInfo() { return labelInfo; }
		public List<LocatorInfo> findLocators(File folder, BiConsumer<Float, Integer> watcher) { return findLocators(folder, null, watcher); }

		public void setlocatorList(List<LocatorInfo> loclist)
		{
			this.locatorList = loclist;
		}
		
		public List<LocatorInfo> getlocatorList()
		{
			return(this.locatorList);
		}

		/**
		 * 
		 * @param baseFolder
		 * @param labelInfo
		 * @param excludedFolder the name of the sub-folder(s) to be skipped during the scan. The name must contain just the folder naming, without path.
		 */
		public LocatorInfoList(File baseFolder, JLabel labelInfo, String excludedFolder, RvProgressBar progressbar)
		{
			this.baseFolder = baseFolder;
			this.labelInfo = labelInfo;
			this.progressbar = progressbar;
			this.excludeFolderName = null;
			if(excludedFolder != null)
				this.excludeFolderName = excludedFolder.toLowerCase();

			this.locatorList = new ArrayList<>();


		}
		
		
		/**
		 * Recurses depth-first; ctr/total only reflect progress inside the current folder, so the
		 * reported fraction restarts in each sub-folder.
		 */
		private List<LocatorInfo>	findLocators(File folder, List<LocatorInfo> locList,BiConsumer<Float, Integer> watcher){
			if(watcher==null) watcher = (percent,count) -> {};
			if(locList==null)
				locList = new ArrayList<>();


			// listFiles returns null for an unreadable folder, which is then skipped.
			File[] files = folder.listFiles(locFilter);
			if(files == null)
				return locList;

			int ctr=0;
			int total = files.length;

			for(File file : files){
				ctr++;
				if(file.isDirectory()){
					//Note: Ici, on ne prend pas en compte le dossier   "img" , qui contient les miniatures pour windows

					if(!(excludeFolderName != null && file.getName().equalsIgnoreCase(excludeFolderName))
					   && !file.getName().equalsIgnoreCase("img"))//img est le nom du dossier contenant les thumbnails sans extension, générés par windows
					{
						findLocators(file, locList, watcher);
					}
				}else{	
					LocatorInfo loc = new LocatorInfo(file);
					locList.add(loc);
					// Called on the worker thread, so onProgress updates Swing components off the
					// event dispatch thread.
					watcher.accept((float) ctr / total, locList.size());
				}
			}

			return locList;
		}

		public class MyWorker extends SwingWorker<Object, String> {
			
			 private File folderPath;
			 private List<LocatorInfo> locatorListinWorker = null;
			 
			 
			 /**
			  * LocList is ignored; the result always replaces the list through setlocatorList in
			  * done().
			  */
			 public MyWorker(List<LocatorInfo> LocList,File folder) {
				 this.folderPath = folder;
			}

			 
			 
		    @Override
		    protected Object doInBackground() throws Exception {
		       
		        publish("Start");
		        // Set on the background thread and cleared in done() on the event dispatch thread;
		        // nothing shown here reads it.
		        m_WorkInProgress=true;
		        
		       locatorListinWorker = findLocators(folderPath, null,  this::onProgress);
			
		        
		        return locatorListinWorker;
		    }
		    
		    @Override
			 protected void process(List<String> chunks) {
				 System.out.println("set progressBar visible ");
				 progressbar.setVisible(true);
				 progressbar.setIndeterminate(true);
			 }
		    
		    private void onProgress(Float percent, Integer totalLOC){
		    	progressbar.setProgress(100.0f*percent);
		    	labelInfo.setText(totalLOC+ " locators à traiter");
			}
		    
		

		    @Override
		    protected void done() {
		        progressbar.setVisible(false);
		        
		         // If doInBackground threw, locatorListinWorker is still null and isEmpty below
		         // throws.
		         setlocatorList(locatorListinWorker);
		         
		         if(!locatorListinWorker.isEmpty())
		         {
		        	labelInfo.setText(  locatorListinWorker.size() + " locators à traiter" );
		        	labelInfo.setFont(new Font( "Tahoma", Font.BOLD, 12 ));
		        	labelInfo.setForeground( new Color(0, 120, 0 ));
		         }
		         else 
		         {
		        	labelInfo.setText("aucun locator à traiter");
		        	labelInfo.setFont(new Font( "Tahoma", Font.BOLD, 12 ));
		        	labelInfo.setForeground(Color.RED );
		         }
		         //enlever l'ancien anneau pour remplacer par ce nouveau établit à partir de la liste fichier LOCATEOR
		         if(locatorListManager!=null)
		        	locatorListManager = null;
		         
		         // A new manager is rebuilt from the fresh list on every scan, keyed by the
		         // upper-case base file name, so locators with the same name in different folders
		         // collide.
		         locatorListManager = new RvConfigurationManager();
		         for(LocatorInfo locinfo : locatorListinWorker)
		        	 locatorListManager.setConfigurationItem(locinfo.getName(), locinfo);
		         
		         m_WorkInProgress=false;
		    
		    }
		}
		
		
		
		public void updateLocatorListFromFolder(File folder)
		{
			labelInfo.setText(" ( Recherche des locators dans le dossier sélectionné... )");
			labelInfo.setFont(new Font( "Tahoma", Font.BOLD, 12 ));
        	labelInfo.setForeground(Color.ORANGE );
			
			
			
			if(folder == null || !folder.isDirectory()) 
			{
				labelInfo.setText("aucun locator à traiter");
				labelInfo.setFont(new Font( "Tahoma", Font.BOLD, 12 ));
	        	labelInfo.setForeground(Color.RED );
				return;
			}
			
			//WORKER
			
			MyWorker searchWorker = new MyWorker(this.locatorList, folder);
			searchWorker.execute();
			
		}
		
		
		

	}



}
