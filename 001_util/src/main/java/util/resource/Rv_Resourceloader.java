package util.resource;

import app.appstate.RvAppState;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import rv3D.Nullable;

import util.RvDebug;
import util.RvUtilFile;
import util.logging.Rvlog;

/**
 * <p>
 * Cette classe permet l'accès à un ensemble de ressources telles que des fichiers de localisation, des icônes.
 * </p>
 * <p>
 * Les fichiers de ressources sont recherchés par défaut dans le répertoire "PROGRAMDATA/RESOURCES/".
 * </p>
 */
public class Rv_Resourceloader
{
	// path to the package for local resources loading
	private final static String PROGRAMDATA_DIR = "PROGRAMDATA/";
	
	public static String getPathResDir() { return s_pathResDir; }
	private static String s_pathResDir = PROGRAMDATA_DIR + "RESOURCES/";

	/**
	 * Replaces the resource root used by every later lookup; the value is concatenated directly
	 * with relative paths, so it must end with "/" (the default is "PROGRAMDATA/RESOURCES/").
	 */
	public static void setresourceDir(String sPathUnixDelim) {
		s_pathResDir = sPathUnixDelim;
	}
	
	// path to the EMBEDDED IMAGE (icon) of application
	private static final String mySurveyIconPath =     "icons/logo32x32.png";
	private static final String mySurveyManagerIconPath =     "icons/logo_manager32.png";
	private static final String mySurveyUndefinedIconPath =     "icons/MySurveyTool.png";
	
	private static final String MYSURVEYLOGO = "icons/logo_mysurvey.png";
	private static final String MYSURVEYLOGOSMALL = "icons/logo_mysurvey_small.png";
	private static final String MYSURVEYMANAGERLOGO = "icons/logo_mysurvey-manager.png";
	private static final String MYSURVEYMANAGERLOGOSMALL = "icons/logo_mysurvey-manager_small.png";

	public static URL getmySurveyIconPath() {
		RvAppState appstate = RvAppState.getCurrent();
		// With no current application state the mode is unknown, so a neutral icon is used instead
		// of the editor or standard one.
		if(appstate==null)
			return getResource(mySurveyUndefinedIconPath);
		return appstate.getEditorMode() ? getResource(mySurveyManagerIconPath) : getResource(mySurveyIconPath);
	}
	public static Icon getmySurveyIcon(){ return new ImageIcon(getmySurveyIconPath()); }
	
	public static URL getmySurveyLogoPath(boolean issmall) {
		RvAppState appstate = RvAppState.getCurrent();
		// A missing application state is treated like non-editor mode, unlike the icon lookup
		// above, which has its own undefined icon.
		if(appstate==null || !appstate.getEditorMode())
			return  issmall ? getResource(MYSURVEYLOGOSMALL) : getResource(MYSURVEYLOGO);
		else
			return  issmall ? getResource(MYSURVEYMANAGERLOGOSMALL) : getResource(MYSURVEYMANAGERLOGO);
	}
	public static Icon getmySurveyLogoIcon(boolean issmall){ return new ImageIcon(getmySurveyLogoPath(issmall)); }
	
	public static URL getKeyIconPath() {
		return getResource("icons/key-icon_large.png");
	}
	public static Icon getKeyIcon(){ return new ImageIcon(getKeyIconPath()); }

	public static final String getUndefinedIcon() {return DEFAULT_IMAGE;};
	private static final String DEFAULT_IMAGE = "question.png";
	
	public static Class<Rv_Resourceloader> getClassStatic(){return Rv_Resourceloader.class;}
	
	/**
	 * Returns the URL for the specified resource path located in a programdata directory.
	 * @param dirUnixDelim Name of the directory where the resource should be found (using Unix/URL delimiters). (should NOT contain delimiters at both ends)
	 * @param pathUnixDelim Relative path of the resource from the root of resources directory (using Unix/URL delimiters).
	 * @return URL of the resource or null if an error occurred
	 */
	public static URL getResource(String dirUnixDelim, String pathUnixDelim) {
		// Plain concatenation: the directory must end with "/" and the path must not start with
		// one, e.g. "icons/" + "a.png".
		return getResource(dirUnixDelim+pathUnixDelim);
	}
	
	/**
	 * Returns the URL for the specified resource full path located in a programdata directory.
	 * @param pathUnixDelims Relative path of the resource from the classloader or the absolute path (using Unix/URL delimiters).
	 * @return URL of the resource or null if the path is null
	 * Example 1 : Rv_Resourceloader.getClassStatic().getClassLoader().getResource("calib-club/calibrationModelBig.obj"); is an input for this method
	 * Example 2 : "C:/Soft/doc.txt" is an input for this method
	 */
	@Nullable
	public static URL getResourceFull(String pathUnixDelims) {
		if(pathUnixDelims == null) return null;
		// Only checked in development; a double slash is taken here as a sign of a badly converted
		// path.
		if(RvDebug.isDevelopmentEnvironment() && pathUnixDelims.contains("//"))
			Rvlog.logger.error("Resource path contains Windows delimiters: "+pathUnixDelims);
		
		// Class loader resource names must not start with "/", so a leading slash is stripped,
		// e.g. "/icons/a.png" becomes "icons/a.png".
		if(pathUnixDelims.startsWith("/"))
			pathUnixDelims = pathUnixDelims.substring(1);
		return getClassStatic().getClassLoader().getResource(pathUnixDelims);
	}

	/**
	 * Returns the URL for the specified resource path located in a programdata directory.
	 * @param pathUnixDelims Relative path of the resource from the root of resources directory (using Unix/URL delimiters).
	 * @return URL of the resource or null if an error occurred
	 */
	@Nullable
	public static URL getResource(String pathUnixDelims) {
		if(pathUnixDelims == null) return null;
		Path p = Paths.get(pathUnixDelims);
		// A path that exists on disk, relative to the working directory or absolute, takes
		// priority over the resource directory.
		if(p.toFile().exists()) {
			try {
				return p.toUri().toURL();
			} catch (java.net.MalformedURLException e) {
				// On a conversion failure the lookup falls through to the resource directory
				// instead of returning null.
				Rvlog.errorf(e, "[getResource] ");
			}
		}
		// Result is null when the class loader does not find the resource.
		return getResourceFull(s_pathResDir + pathUnixDelims);
	}
	
	@Nullable
	public static URL getResource(Path pathData) {
		return getResource(RvUtilFile.convertDelimsUnix(pathData));
	}
	
	@Nullable
	public static URL getResourceFull(Path pathFull) {
		return getResourceFull(RvUtilFile.convertDelimsUnix(pathFull));
	}
	
	
	/**
	 * Returns the URL for the specified resource path.
	 * @param pathUnixDelims Relative path of the resource (contains { / }).
	 * @return Relative URL of the resource or null if an error occurred.
	 */
	@Deprecated
	public static URL getResourceLegacy(String pathUnixDelims) {
		return getResourceLegacy(pathUnixDelims,true);
	}
	
	/**
	 * Returns the URL for the specified resource path.
	 * @param pathUnixDelims Relative path of the resource (contains { / }).
	 * @param islogError true if, in case of error, an error log should be triggered
	 * @return Relative URL of the resource or null if an error occurred.
	 */
	@Deprecated
	public static URL getResourceLegacy(String pathUnixDelims, boolean islogError)
	{
		/* the resource comes from a local drive or a programdata directory (with a general purpose) */
		URL url = getResource(pathUnixDelims);
		
		// A found resource still goes through the exact-case check, which may swap it for the
		// default image.
		if (url != null) {
			url = getFileRes(s_pathResDir, pathUnixDelims, url, islogError);
		} else {
			try {
				if (pathUnixDelims != null) {
					// Fallback: turn the raw path into a file URL; this does not check that the
					// file exists.
					url = new File(pathUnixDelims).toURI().toURL();
				} 
			} catch (java.net.MalformedURLException e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
			}

			// Reached only for a null path, since the file URL conversion above yields a URL for
			// any non-null path.
			if (url == null) {
				url = getDefaultImageRes();
				if (islogError == true) {
					if (pathUnixDelims != null)
						Rvlog.logger.error("Resource not found (3) : " + s_pathResDir + pathUnixDelims);
					else
						Rvlog.logger.error("getRessource can't load null as a resource" + " from : " + s_pathResDir);
				}
				
				// Logs every frame of the current stack, keeping only the "(File.java:n)" part of
				// each, to find the caller that asked for the missing resource.
				StackTraceElement[] se = Thread.currentThread().getStackTrace();
                for (int i = 0; i < se.length; i++)
                {
                    String str = se[i].toString();

                    if (str.indexOf("(") > -1)
                        str = str.substring(str.indexOf("("), str.length());

                    if (Rvlog.logger != null)
                        Rvlog.logger.log(Rvlog.FLASH, " Resource load error from " + str);
                    else
                    	System.err.println(" Resource load error from " + str);
                }
			} else {
				// Only local file URLs can be checked for case; other protocols are returned as
				// they are.
				if("file".equals(url.getProtocol()))
					url = getFileRes(s_pathResDir, pathUnixDelims, url, true);
			}
		}

		return url;
	}

		/**
		 * Checks the exact case of a local file url and falls back to the default image on mismatch or error.
		 */
		@Deprecated
		private static URL getFileRes(String pathResDir, String pathUnixDelim, URL url, boolean islogError) {
			// A test to check for exact case for local file urls (under Windows, File returns
			// true if a file named "FIle" exists when the passed value is "file"
			File returnedFile;
			try {
				// The file built from the URL keeps the name as asked, while the canonical file
				// carries the name as it is stored on disk; a different name means only the case
				// matched.
				returnedFile = new File(url.getFile());
				// Get the canonical file and path for both files so we can compare the results.
				File canonicalFile = new File(url.getFile()).getCanonicalFile();
				if (!returnedFile.getName().equals(canonicalFile.getName())) {
					if(islogError)
						Rvlog.logger.error("Case-sensitive error on resource : searched: " + pathResDir+pathUnixDelim+ " / found:" + canonicalFile.getName());
					// On a case mismatch the default image from the resource directory replaces
					// the URL, and this may be null if that image is absent too.
					url = getClassStatic().getClassLoader().getResource(pathResDir + DEFAULT_IMAGE);
				}
			} catch (IOException e) {
				if(islogError)
					Rvlog.logger.error("Resource not found (1): " + pathResDir+pathUnixDelim + " : "
							+ e.getMessage());
				url = getClassStatic().getClassLoader().getResource(pathResDir + DEFAULT_IMAGE);
			}
			return url;
		}
	
	public static URL getDefaultImageRes()
	{ return getClassStatic().getClassLoader().getResource(s_pathResDir + DEFAULT_IMAGE); }

	/**
	 * @param resourceName The path of the resource file
	 * @return The URL of the resource file,
	 *         otherwise the URL of the default replacement resource 'question.png'
	 */
	@Deprecated // => now getResource supports this case
	public static URL getResourceFromFolder(String resourceName)
	{
		// Stays null only for a null name, since file URL conversion accepts any path.
		URL url = null;
		try
		{
			if (resourceName != null)
				url = new File(resourceName).toURI().toURL();
		} catch (java.net.MalformedURLException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}

		if (url != null)
		{
			if("file".equals(url.getProtocol())){
				try
				{
					// A test to check for exact case for local file urls (under Windows, File returns
					// true if a file named "FIle" exists when the passed value is "file"
					File returnedFile;
					returnedFile = new File(url.getFile());
					// Get the canonical file and path for both files so we can compare the results.
					File canonicalFile = new File(url.getFile()).getCanonicalFile();
					if (!returnedFile.getName().equals(canonicalFile.getName()))
					{
						Rvlog.logger.error("Case-sensitive error on resource : searched: " + resourceName + " / found:" + canonicalFile.getName());
						// Here the default image goes through getResource, so a "question.png" in
						// the working directory is found before the one in the resource directory.
						url = getResource(DEFAULT_IMAGE);
					}
				} catch (IOException e)
				{
					Rvlog.logger.error("Resource not found (4): " + resourceName + " / " + e.getMessage());
					url = getResource(DEFAULT_IMAGE);
				}
			}
		} else
		{
			url = getResource(DEFAULT_IMAGE);
			if (resourceName != null)
				Rvlog.logger.error("Resource not found (5): " + s_pathResDir + resourceName);
		}

		return url;
	}
}
