/*
 * Converts legacy pano locator image folders into MSL packs, or back when unpacking, as a
 * command-line batch. main parses arguments into a LegacyToMslParameter, then either runs one
 * batch per project file found under the source, each with a copied parameter set whose
 * destination mirrors the project's relative folder, or runs a single batch on the source itself.
 * panoToMslBatch validates, finds locators by filter and hands them to convertEachLocator, which
 * calls convertLoc per locator, counts failures and reports progress. convertLoc picks a RES or
 * IMG destination, packs or unpacks with SerializeMSL and, when packing, may write depth images
 * and thumbnails or delete the legacy folder.
 */
package admin;

import app.project.MySurveyProject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

import main.launch.MySurvey_ProjectLaunchFile;

import notifications.ConsoleNotification;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.SerializeMSL;
import pov.panoramic.RvPanoResourcePack;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.RvLogger;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * This class can convert a batch of RES IMG locator into MSL packs.
 */
public final class MslConversionJob 
{
	/**
	 * Shared by every static method here for argument errors and conversion failures, alongside
	 * the per-batch notifier.
	 */
	private static final RvLogger mslLog = RvLogger.createSimple();
	
	//////////////////////////////////////////////////////////////////////////////////
	//---------------------------------------------------------------------------------
	@NotNull
	private final RvPanoResourcePack m_pack;
	
	/** Holds the resource pack of one pano locator. */
	private MslConversionJob(@NotNull RvPanoResourcePack pack)
	{
		m_pack = Objects.requireNonNull(pack);
	}
	
	//---------------------------------------------------------------------------------
	//////////////////////////////////////////////////////////////////////////////////
	// PUBLIC API - Main entry for util program
	//////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Main ideally launched from command line with flags and paths.
	 * It converts the HIS pano IMG source files to new MSL packs in the same or output dir.
	 * @param args source path, optional destination path and flags.
	 */
    public static void main(String... args) 
    {
    	// A null result comes from bad arguments or a help flag; all work is then skipped and
    	// bSuccess stays true.
    	final LegacyToMslParameter params = parseParams( args );
    	boolean bSuccess = true;
    	if( params != null ) 
    	{
    		// The list of project files found recursively under the source decides between
    		// per-project mode and a single batch over the whole source.
    		List<String>  vProjects = MySurvey_ProjectLaunchFile.get_mypFilesInDirRecursive( params.getPathSrc().toString() );
    		// Set before the per-project copies are made, so every project shares this console
    		// notifier.
    		params.notif = new ConsoleNotification(false, "Batch conversion: Pano -> MSL");
    		
    		if( !RvUtil.isNullOrEmpty( vProjects) )
    		{
    			for (final String mypFile : vProjects)
    			{
    				// The project folder is taken as the parent of the project file.
    				final Path projectPath = Paths.get(mypFile).getParent();
    				final MySurveyProject project = MySurveyProject.readProjectAt(projectPath, true);
    				final LegacyToMslParameter projectParams = params.copy();
    				projectParams.setPathSrc(project.getPath());
    				// Example: source /data and project /data/siteA/p1 give suffix siteA/p1, so
    				// destination /out becomes /out/siteA/p1 and the source tree is mirrored.
    				final Path suffixPath = params.getPathSrc().relativize(projectParams.getPathSrc());
    				projectParams.setPathDest(projectParams.getPathDest().resolve(suffixPath));
    				// Each project gets its own log in its own destination folder.
    				Rvlog.initialize(projectParams.getPathDest(), "Pano2MSL_");
    				final boolean projectMslized = MslConversionJob.panoToMslBatch(projectParams, project);
    				bSuccess = bSuccess && projectMslized;
    			}
    		}
    		else
    		{
    			// Without project files the log goes to a logs folder under the working directory,
    			// and the batch runs with no project.
    			final Path logpath = Paths.get(System.getProperty("user.dir"),"logs");
    			Rvlog.initialize(logpath, "Pano2MSL_");
    			bSuccess = MslConversionJob.panoToMslBatch(params, null);
    		}
    	}
		// The exit status is 1 when every batch reported success and 0 otherwise.
		System.exit( bSuccess ? 1 : 0);
    }
    
    //////////////////////////////////////////////////////////////////////////////////
    // PRIVATE - methods for batch conversion to MSL
    //////////////////////////////////////////////////////////////////////////////////
    //---------------------------------------------------------------------------------
    
    /** 
     * Console parsing of the parameters, has fluid syntax, but clear structure. 
     * @return param bean if any, null on error.
     */
    @Nullable
    public static LegacyToMslParameter  parseParams(String ... args)
    {
    	try 
    	{
    		// With no arguments there is no source path, so the catch below prints help and
    		// returns null.
    		if( args.length==0 ) {
    			throw new IllegalArgumentException("Must specify at least 1 argument with source path.");
    		}
    		//
    		LegacyToMslParameter params = new LegacyToMslParameter();
    		
    		// Easier to handle loosely ordered params in QUEUE rather than array!
    		Deque<String>  qArgs = new ArrayDeque<>();
    		// A queue lets each handler consume its own following value, as -t does through
    		// getNextParam.
    		for( String arg : args ) {
    			qArgs.add(arg);
    		}
    		
    		// Fluid Parsing, intelligent words & structure:
    		while( qArgs.isEmpty()==false ) 
    		{
    			// Only the help flag returns false, which stops parsing and yields no parameters.
    			if( parseParams(qArgs, params) == false ) {
    				return null;
    			}
    		}
    		// With no second path given, conversion writes in place under the source.
    		if( RvUtil.isNullOrEmpty( params.getPathDest()) ) {
    			params.setPathDest( params.getPathSrc() );
    		}
    		return params;
    	}
    	catch(IllegalArgumentException e) 
    	{
    		// Every IllegalArgumentException from the per-word parser ends here, so any bad word
    		// prints the help text and returns null.
    		mslLog.printErr( "Bad arguments given : {0}", e.getMessage() );
    		mslLog.printLn( printHelp() );
    		return null;
    	}
    }
    
	private static boolean parseParams(Deque<String> qArgs, LegacyToMslParameter params) throws IllegalArgumentException
	{
		// The caller loops only while the queue is non-empty, so removeFirst always has a word.
		final String sWord = qArgs.removeFirst();
        if( sWord.startsWith( "-" ) == false ) 
        {	// Not a flag:
        	// Bare words fill the source first, then the destination; a third one throws, so "a b
        	// c" rejects c.
        	final Path path = RvUtilFile.getPath( sWord );
        	if( RvUtil.isNullOrEmpty( path ) ) {
        		throw new IllegalArgumentException("Illegal path: "+sWord);
        	}
        	if( RvUtil.isNullOrEmpty( params.getPathSrc() ) ) {
        		params.setPathSrc( path );
        	}
            else if( RvUtil.isNullOrEmpty( params.getPathDest() ) ) {
            	params.setPathDest( path );
            }
            else {
        		throw new IllegalArgumentException("Unrecognized param word: "+sWord);
        	}
        	return true;
        }

        // We have a flag:
        final String sFlag = sWord.substring(1);
        switch( sFlag ) 
        {
        	case "h" : 
        	case "help": 
        	case "?" : 
        	{	// Help text & return
        		// Help goes to the notifier already on params, not to the console logger.
        		params.notif.addInfo( printHelp() );
                return false;
        	}
        	case "d": 
        	case "delete" : {
        		params.bDeleteIMG = true;
        		return true;
        	}
        	case "u":
        	case "unpack" : {
        		params.bUnpack = true;
        		return true;
        	}
        	case "o":
        	case "obfuscated" : {
        		// The flag is set to the environment check, so outside a development environment
        		// -o leaves it false.
        		params.setObfuscated( RvDebug.isDevelopmentEnvironment() );
        		return true;
        	}
            case "t" : 
            case "type": 
            {
                // Example: "-t UHD_ONLY" sets that filter; a word that maps to NONE is rejected
                // below, which also rejects an explicit NONE.
                String sParam = MslConversionJob.getNextParam( qArgs );
                params.eFilter = RvUtil.valueOf(LocatorHelper.LocFilter.class, sParam, LocatorHelper.LocFilter.NONE);
                if( params.eFilter == LocatorHelper.LocFilter.NONE ) {
                	throw new IllegalArgumentException("Unrecognized -t flag param: "+sParam);
                }
                return true;
            }
            default:
            	// Any other flag aborts parsing through the catch in the public parseParams.
            	throw new IllegalArgumentException("Unrecognized flag param: "+sFlag);
        }
	}
	
	/** Help text & return*/
	public static String printHelp()
	{
		final StringBuilder  sb = new StringBuilder("HELP").append("\n");
		sb.append("Example command prompt:").append("\n");
		sb.append("  Pano2MSL.exe \"source\" \"destination\" -t BOTH -temp").append("\n");
		//
		sb.append("Specify:").append("\n");
		sb.append("  \"source path\" (mandatory a folder path to search recursively)").append("\n");
		sb.append("  \"destination\" (optional folder to write to rather than in-place)").append("\n");
		//
		sb.append("Optional Flags:").append("\n");
		sb.append("  -unpack / -u   Search for MSL to convert to legacy instead of the opposite.").append("\n");
		sb.append("  -delete / -d   Deletes the legacy IMG folders after conversion.").append("\n");
		sb.append("  -type / -t     Locator type filter when discovering recursively at source:").append("\n");
		sb.append("           BOTH (default)").append("\n");
		sb.append("           UHD_ONLY").append("\n");
		sb.append("           SCAN_ONLY").append("\n");
		sb.append("  -obfuscated / -o  Block thumbs generation for MSAdmin (Available only in developpement environement)").append("\n");
		return sb.toString();
	}
	
    @Nullable
    public static String getNextParam( Deque<String> qArgs)
    {
        // Returns null rather than throwing when a flag's value is missing.
        return qArgs.isEmpty() ? null : qArgs.removeFirst();
    }
    
    /**
	 * Routes to the pack or unpack method, according to params.
	 */
	public static SerializeMSL.MslResult convertLoc(@Nullable RvLocator locSrc, @NotNull LegacyToMslParameter paramsBatch ) 
	{
		// A null locator or one without an image fails before any file work.
		if( locSrc==null || locSrc.hasImage()==false )
		{
			return SerializeMSL.MslResult.ERROR_INVALID_SOURCE;
		}
		final RvPanoResourcePack pack = locSrc.getPack();
		if( pack == null ) {
			return SerializeMSL.MslResult.ERROR_PACK_UNAVAILABLE;
		}
		// The destination is computed once and shared by the pack or unpack call and the image
		// writes.
		final File pathLocDest = computeLocatorDestination(locSrc, paramsBatch).toFile();
		//
		final SerializeMSL jobMSL = new SerializeMSL();
		
		final SerializeMSL.MslResult jobResponse;
		// The unpack branch writes no thumbnails and deletes nothing.
		if(paramsBatch.bUnpack) 
		{	// unpack and NOT pack:
			jobResponse = jobMSL.unpack( locSrc, pathLocDest );
		}
		else 
		{	// PACK
			jobResponse = jobMSL.pack( locSrc, pathLocDest, paramsBatch.getCryptoKey(), paramsBatch.getImageFilter() );
			
			if(paramsBatch.isObfuscated() == false)
			{
				saveZandTB(paramsBatch.getExtImage(), pack, pathLocDest.toPath(), true);
				if (pack.isUHD() == false)
					saveZandTB(paramsBatch.getExtImage(), pack, pathLocDest.toPath(), false);
			}
			// Optional: delete the LEGACY IMG
			if( jobResponse == SerializeMSL.MslResult.SUCCESS && paramsBatch.bDeleteIMG ) {
				// Deletion happens only after a successful pack, so a failed conversion keeps the
				// legacy slices.
				RvUtilFile.deleteDirNotSymLinks( locSrc.pathImageSlices(), true );
			}
		}
		// Report errors in notification system
		if( jobResponse != SerializeMSL.MslResult.SUCCESS ) {
			// The result is still returned, and convertEachLocator counts it as a failure.
			mslLog.printErr("An error occurred in the MSL conversion : {0}",   jobResponse.errorStr());
		}
		return jobResponse;
	}

	private static Path computeLocatorDestination(final RvLocator locSrc, final LegacyToMslParameter paramsBatch)
	{
		// Example: source /data, destination /out and locator root /data/a/loc1 give
		// /out/a/loc1/RES when packing or /out/a/loc1/IMG when unpacking.
		Path pathLocDest = paramsBatch.getPathDest();
		
		final Path pathRel = paramsBatch.getPathSrc().relativize( locSrc.getPathRootDir() );
		if( RvUtil.isNullOrEmpty(pathLocDest) ) {
			pathLocDest = paramsBatch.getPathSrc();
		}
		pathLocDest = pathLocDest.resolve( pathRel );
		//
		if( paramsBatch.bUnpack ) {	// to LEGACY
			pathLocDest = pathLocDest.resolve( "IMG" );
		}
		else {	// MSL entry:
			pathLocDest = pathLocDest.resolve( "RES" );
		}
		return pathLocDest;
	}
	
	public static void saveZandTB(ImageFileExt imageFileExt, @NotNull RvPanoResourcePack pack, Path pathMSL, boolean color)
	{
		// The colour flag picks both types together: Z_RES_UHD with TB_RES_COLOR, or Z_RES_BW with
		// TB_RES_BW.
		final LocImageType zType = (color ? LocImageType.Z_RES_UHD : LocImageType.Z_RES_BW);
		final LocImageType tbType = (color ? LocImageType.TB_RES_COLOR : LocImageType.TB_RES_BW);
		
		final ImageResource resZ = pack.getResource(zType);

		try
		{
			// A failing load or save is caught below and only logged, so missing images for one
			// locator do not stop the batch.
			BufferedImage imgZ = resZ.loadNow();
			if(imgZ != null )
			{
				// The Z image is resized to the CanvasDimensions.Z size before saving, and the
				// thumbnail is also made from this resized image.
				imgZ = RvUtilImage.getResizedImage(imgZ,CanvasDimensions.Z.getWidthImage(),CanvasDimensions.Z.getHeightImage());
				
				final String fileNameZ = pack.baseFileName(zType);
				// The extension is appended to the Z file name here, while the thumbnail name is
				// used as is and the extension is passed to writeThumb.
				final Path pathZ = pathMSL.resolve(imageFileExt.ensureAppend(fileNameZ, true));
				RvUtilImage.saveImage(imgZ, pathZ.toFile(), imageFileExt);
				
				final String fileNameTB = pack.baseFileName(tbType);
				final Path pathTB = pathMSL.resolve(fileNameTB);
				RvLocatorResourcePack.writeThumb(pathTB, imgZ, imageFileExt);
			}
		} catch (OutOfMemoryError|IOException e) {
			mslLog.printErr("The locator does not contain {0} ressource", zType.toString());
		}
		
	}
	
	/**
	 * Conversion errors are reported to the notification system.
	 * @param paramsBatch batch parameters, these notif for update and progress.
	 * @return false on error.
	 * @throws IllegalArgumentException the params are not sound.
	 */
	public static boolean panoToMslBatch( @NotNull LegacyToMslParameter paramsBatch, MySurveyProject project )
	{
		mslLog.printLn("# ---------------------------------------------------------------");
		mslLog.printLn("# - Pano2MSL - Batch conversion: Legacy Pano -> MSL");
		mslLog.printLn("# ---------------------------------------------------------------\n");
		// The parameters are printed to the notifier before validation, so a rejected run still
		// shows what it was given.
		paramsBatch.print();
		// Test Params, throw exception here... conversion errors come later via logger
		if( paramsBatch.isReady()==false ) 
		{
			String message = "Cannot proceed with the provided params.";
			mslLog.printErr( message );
			throw new IllegalArgumentException( message );
		}
		// Search & start conversion:
		final List<RvLocator> vLocs = LocatorHelper.findLocators( paramsBatch.getPathSrc().toFile(), paramsBatch.eFilter );
		if (RvUtil.isNullOrEmpty(vLocs))
		{
			paramsBatch.notif.addWarning("Recursive search didn't find any locators (" + paramsBatch.eFilter + ") in:" + paramsBatch.getPathSrc());
			// Returning here skips the notifier's finish call and counts the batch as failed.
			return false;
		}
		if( paramsBatch.bDeleteIMG ) {
			paramsBatch.notif.addWarning( "The source legacy IMG folders will be deleted!" );
		}
		// Good to go! Stats.
		paramsBatch.notif.addInfo( printNumStations(vLocs) );
		
		//-- Convert each: -----------------
		int iNumLocs = vLocs.size();
		// vLocs is non-empty at this point, which convertEachLocator needs for its progress step.
		int iFailed = convertEachLocator(paramsBatch, vLocs);
		
		// Done!
		paramsBatch.notif.accept( 100f, "Batch Conversion Completed: " + (iNumLocs-iFailed)+"/"+iNumLocs+" successful locator(s)." );
		paramsBatch.notif.finish();
		
		// The batch succeeds only if no locator failed.
		if( iFailed==0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts each provided RES-IMG locator into an MSL pack according to batch params.
	 * Report progress and errors via notification system
	 * @return count of failed conversions. 
	 */
	protected static int convertEachLocator( LegacyToMslParameter paramsBatch, List<RvLocator> vLocs )
	{
		int iNumLocs = vLocs.size();
		int iFailed = 0;
		// Example: 4 locators give a step of 25, so progress reads 0, 25, 50 and 75 before each
		// one and the caller sends 100.
		float fStep = 100f / (float) iNumLocs;
		float fProgress = 0f;
		int iLoc = 0;
		
		for( final RvLocator loc : vLocs )
		{	// Update progress BEFORE:
			// Progress is sent before each conversion with a 1-based index, so a long conversion
			// shows which locator is running.
			paramsBatch.notif.accept( fProgress, "Converting Locator: \"" + loc.name() + "\" (" + (iLoc+1) + "/"+iNumLocs+")");
			
			// Create specific batch job:
			if( SerializeMSL.MslResult.SUCCESS.equals( MslConversionJob.convertLoc( loc, paramsBatch ))) {
    			paramsBatch.notif.addInfo( "Conversion completed for Locator: \"" + loc.name() + "\"" );
    		}
    		else {	// Failure for this locator:
    			// Any result other than SUCCESS counts as one failure.
    			paramsBatch.notif.addError( "Failed to convert locator to/from MSL: "+loc );
    			iFailed ++;
    		}
			// Elapsed time is reported after each locator, successful or not.
			paramsBatch.notif.printTimeElapsed();
			
			// Iterate
			fProgress += fStep;
    		iLoc++;
		}
		return iFailed;
	}
	
	/** Create a set of params for the individual locator using the batch params. */
	@SuppressWarnings("unused")
	protected static LegacyToMslParameter createParamsLoc( LegacyToMslParameter paramsBatch, Path pathLocDest )
	{
		// The source path, filter, crypto key and image filter are not copied here and keep their
		// constructor defaults.
		LegacyToMslParameter paramsLoc = new LegacyToMslParameter();
		//
		paramsLoc.bDeleteIMG = paramsBatch.bDeleteIMG;
		paramsLoc.notif = paramsBatch.notif;
		paramsLoc.bUnpack = paramsBatch.bUnpack;
		paramsLoc.setObfuscated( paramsBatch.isObfuscated() );
		// Going through the setter clamps the ratio again into [0, 1].
		paramsLoc.setConversionQualityRatio(paramsBatch.conversionQualityRatio);
		
		// Destination to use:
		paramsLoc.setPathDest( pathLocDest );
		
		return paramsLoc;
	}

	public static String printNumStations(List<RvLocator> vLocs)
	{
		final StringBuilder s = new StringBuilder();
		int numUHD = getNbUhd(vLocs);
		// SCAN is total minus UHD, so 7 locators with 3 UHD print SCAN: 4 and UHD: 3.
		s.append("\nNumber of locators:\n  SCAN: "+(vLocs.size()-numUHD));
		s.append("\n  UHD: "+ numUHD);
		return s.toString();
	}
	
	private static int getNbUhd(List<RvLocator> vLocs)
	{
		int numUHD = 0;
		for (RvLocator loc : vLocs) {
			if (loc.isUHD())
				numUHD++;
		}
		return numUHD;
	}
}
