package unnamed;

import rv3D.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Locates application resources on disk or on the class path.
 */
public class ResourceLoader {

    // region CONSTANTS

    private static final String tableEntry4;

    private static final String tableEntry29;

    private static final String tableEntry18;

    private static final String tableEntry26;

    private static final String tableEntry34;

    private static final String tableEntry19;

    private static final String tableEntry22;

    private static final String tableEntry15;

    private static final String tableEntry14;

    /**
     * the decoded string table
     */
    private static final String[] strings;

    /**
     * the base path to the application resources
     */
    private static String basePath;

    // endregion

    // region FIELDS

    private static String[] args;
    
    // endregion

    static {
        String[] decoded = new String[37];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '+';
        int pos = -1;
        setArgs(null);
        int key = 59;
        boolean secondPart = false;
        // chunks after the first are prefixed by their length; each is XOR-decoded with the key and a 7-entry mask
        while (true) {
            pos++;
            char[] work = encoded.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 58;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    case 4:
                        mask = 125;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                work[j] = (char) (work[j] ^ (key ^ mask));
                j++;
            } while (j < work.length);
            decoded[count++] = new String(work).intern();
            if ((pos += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0018';
            pos = -1;
            key = 24;
            secondPart = true;
        }

        strings = decoded;
        tableEntry34 = strings[34];
        tableEntry14 = strings[14];
        tableEntry26 = strings[26];
        tableEntry22 = strings[22];
        tableEntry19 = strings[19];
        tableEntry18 = strings[18];
        tableEntry4 = strings[4];
        tableEntry29 = strings[29];
        tableEntry15 = strings[15];
        basePath = strings[17];
    } // end static block
	
    /**
     * Returns the {@link #basePath path} to the application's resources.
     *
     * @return the basePath path
     */
	public static String getBasePath() {
		return basePath;
	}

    /**
     * Sets the {@link #basePath path} to the application's resources.
     *
     * @param basePath the basePath path
     */
	public static void setBasePath(String basePath) {
		ResourceLoader.basePath = basePath;
	}

    /**
     * Returns the URL of the default image for the application, chosen by the current settings.
     *
     * @return the default image URL
     */
	public static URL getDefaultUrl() {
		ApplicationState settings = ApplicationState.getInstance();
		
		if (settings == null)
			return toUrl(strings[33]);
		else {
			if (settings.useAlternateIcons())
				return toUrl(strings[12]);
	    	else
				return toUrl(strings[25]);
		}
	}
	
	/**
	 * Returns the default image for the application.
	 *
	 * @return the default image
	 */
	public static Icon getDefaultIcon() {
		return new ImageIcon(getDefaultUrl());
	}
	
    /**
     * Returns the URL of an image chosen by the flag and the settings from {@link ApplicationState#getInstance()}.
     *
     * @param accessible selects which of the two image variants is returned
     * @return the URL to the image
     */
	public static URL getUrl(boolean accessible) {
		ApplicationState settings = ApplicationState.getInstance();
		
		if (settings != null && settings.useAlternateIcons())
		    if (accessible)
		        return toUrl(strings[11]);
            else
				return toUrl(strings[28]);
		else
			if (accessible)
				return toUrl(strings[27]);
			else
				return toUrl(strings[23]);
	}
	
    /**
     * Returns the image chosen by the flag and the settings from {@link ApplicationState#getInstance()}.
     *
     * @param accessible selects which of the two image variants is returned
     * @return the icon
     */
	public static Icon getIcon(boolean accessible) {
		return new ImageIcon(getUrl(accessible));
	}
	
	/**
	 * Returns the URL of the fallback image for the application.
	 *
	 * @return the URL of the fallback image
	 */
	public static URL getFallbackUrl() {
		return toUrl(strings[32]);
	}

	/**
	 * Returns the fallback image for the application.
	 *
	 * @return the fallback image
	 */
	public static Icon getFallbackIcon() {
		return new ImageIcon(getFallbackUrl());
	}
	


    /**
     * Returns the suffix appended to the base path for the base resource.
     *
     * @return the suffix
     */
	public static final String getSuffix() {
	    return strings[14];
	}

    /**
     * Returns the class object whose class loader is used to find resources.
     *
     * @return the class object whose class loader is used to find resources
     */
	public static Class<ResourceLoader> getLoaderClass() {
	    return ResourceLoader.class;
	}

	public static URL getUrlForParts(String path, String file){
	    String resPath = path + file;
	    return toUrl(resPath);
	}

	@Nullable
	public static URL findResource(String path){
        if(path == null) return null;

        if(PlatformInfo.isDebug()){
	        if(path.contains(strings[3]))
	            Log.logger.error(strings[0] + path);
        }

        if(path.startsWith("")){
                path = path.substring(1);
        }

	    return getLoaderClass().getClassLoader().getResource(path);
    }

	/**
	 * Attempts to convert the given resource string to a URL.
	 * First, as a path to a resource on-disk; second, as a path to a resource in the loaded classes.
	 *
	 * @param resource the resource to load into a URL
	 * @return the URL loaded from the resource string, or {@code null} if no resource was found
	 */
	@Nullable
	public static URL toUrl(String resource) {
		if(resource == null) return null;

		Path resPath = Paths.get(resource);

		if(resPath.toFile().exists()){
			try {
				return resPath.toUri().toURL();
			} catch (MalformedURLException e) {
				Log.logError(e, strings[13]);
			}
		}

		return findResource(basePath + resource);
	}

	@Nullable
    public static URL toUrl(Path resourcePath){
        String resource = FileUtil.checkExists(resourcePath);
        return toUrl(resource);
    }

    @Nullable
	public static URL findResource(Path resourcePath){
	    return findResource(FileUtil.checkExists(resourcePath));
    }

    @Deprecated
	public static URL getUrlLegacy(String resource){
	    return resolveUrl(resource, true);
    }

    @Deprecated
    public static URL resolveUrl(String resource, boolean exists) {
        String[] args = getArgs();
        URL url = toUrl(resource);

        boolean lookup = url == null;
        if (!lookup) {
            url = checkCanonicalUrl(basePath, resource, url, exists);
            lookup = args != null;
        }

        if (lookup) {
            try {
                if (resource != null) {
                    File file = new File(resource);
                    URL fileUrl = file.toURI().toURL();
                    url = fileUrl;
                }
            } catch (MalformedURLException e1) {
                Log.logger.debug(Log.describe(e1));
            }

            boolean fallback = url == null;
            if (!fallback) {
                if (strings[30].equals(url.getProtocol())) {
                    url = checkCanonicalUrl(basePath, resource, url, true); // log as error even if set to not log errors
                    fallback = args != null;
                }
            }

            if (fallback) {
                url = getBaseResource();

                if (exists) {
                    if (resource != null) {
                        Log.logger.error(strings[5] + basePath + resource);
                        if (args != null) {
                            Log.logger.error(strings[7] + basePath);
                        }
                    } else {
                        Log.logger.error(strings[7] + basePath);
                    }
                }

                StackTraceElement[] traces = Thread.currentThread().getStackTrace();
                // the first element skips the bound check when args is set
                boolean checkBound = args == null;
                for (int i = 0; !checkBound || i < traces.length; i++) {
                    checkBound = true;
                    String debug = traces[i].toString();

                    if (debug.indexOf("") > -1) {
                        debug = debug.substring(debug.indexOf(""), debug.length());
                    }

                    if (Log.logger != null) {
                        Log.logger.log(Log.traceLevel, strings[36] + debug);
                        if (args != null) {
                            System.err.println(strings[6] + debug);
                        }
                    } else {
                        System.err.println(strings[6] + debug);
                    }
                }
            }
        }

        if (Logger2.getInstance() == null) {
            ResourceLoader.setArgs(new String[4]);
        }

        return url;
    }

    // falls back to the base resource when the file name differs from its canonical name
    @Deprecated
    private static URL checkCanonicalUrl(String basePath, String resource, URL url, boolean exists) {
        try {
            File srcFile = new File(url.getFile());
            File canonical = new File(url.getFile()).getCanonicalFile();

            if (srcFile.getName().equals(canonical.getName())) {
                return url;
            }
            if(exists)
                Log.logger.error(strings[31] + basePath + resource + strings[24] + canonical.getName());
            url = getLoaderClass().getClassLoader().getResource(basePath + strings[14]);
        } catch (IOException e2) {
            if(exists)
                Log.logger.error(strings[2] + basePath + resource + strings[8] + e2.getMessage());
            url = getLoaderClass().getClassLoader().getResource(basePath + strings[14]);
        }
        return url;
    }

    public static URL getBaseResource(){
        return getLoaderClass().getClassLoader().getResource(basePath + strings[14]);
    }

    @Deprecated
    public static URL resolveFileUrl(String path){
        String[] args = getArgs();
        URL url=null;
        try {
            if(path != null) {
                File file = new File(path);
                url = file.toURI().toURL();
            }
        } catch (MalformedURLException e1) {
            Log.logger.debug(Log.describe(e1));
        }

        if (url != null) {
            if (!strings[20].equals(url.getProtocol())) {
                return url;
            }

            try {
                File srcFile = new File(url.getFile());
                File canonical = new File(url.getFile()).getCanonicalFile();
                if (!srcFile.getName().equals(canonical.getName())) {
                    Log.logger.error(strings[9] + path + strings[21] + canonical.getName());
                    url = toUrl(basePath + strings[1]);
                }
                return url;
            } catch (IOException e2) {
                Log.logger.error(strings[35] + path + strings[10] + e2.getMessage());
                url = toUrl(basePath+strings[14]);
                if (args == null) return url;
                Logger2.checkExists("");
            }
        }

        url = toUrl(basePath+strings[14]);
        if(path != null )Log.logger.error(strings[16]+basePath+path);
        return url;
    }

    public static void setArgs(String[] args) {
        ResourceLoader.args = args;
    }

    public static String[] getArgs() {
        return args;
    }

}
