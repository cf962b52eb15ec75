package util;

import io.project.IRvProject;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.math3.exception.NullArgumentException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Represents a (file, url or whatever) path either on local filesystem,
 * network or a web-ressource (Links)
 */
public class HyperPath {

    /**
     * Raw text as given or derived; after any setter it holds the URI string form, so it is the
     * key for equals, hashCode and isEmpty.
     */
    private String m_strHyperPath;

    private Path m_path;
    private URL m_url;
    private URI m_uri;

    /**
     * Decides which view toString reports and which parser the string constructor uses; clear()
     * resets it to null.
     */
    private Class<?> m_clsHint;

    public Class<?> getHint() {
        return m_clsHint;
    }
    public void setHint(Class<?> clsHint) {
        this.m_clsHint = clsHint;
    }

    /**
     * A simple pattern to recognize Links in browser
     */
    public static final String URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";

    /**
     * Construct an empty {@link HyperPath} (equals {@code null} path)
     */
    public HyperPath() {
    }

    /**
     * @param strHyperPath any string, maybe a valid path or URL later or just
     *                     some fake string
     */
    @Deprecated
    public HyperPath(String strHyperPath) {
        // Treats the string as a file path; a string holding a scheme still goes through URI
        // parsing inside toPath.
        this(strHyperPath, Path.class);
    }
    /**
     * @param strHyperPath some path, for example built from a string part of a
     *                     JSON (maybe a broken, damaged or wrong path)
     */
    public HyperPath(String strHyperPath, Class<?> classHint) {
        this(strHyperPath, classHint, true);
    }

    /**
     * A null hint or a null or empty string leaves only the raw string stored, with every view
     * null until a getter derives it lazily.
     */
    public HyperPath(String strHyperPath, Class<?> classHint, boolean bWarn) {
        this.m_strHyperPath = strHyperPath;

        setHint(classHint);

        if (classHint != null && !RvUtil.isNullOrEmpty(strHyperPath)) {
            if(classHint == Path.class) {
                interpretAsPath(strHyperPath,bWarn);
            } else if(classHint == URL.class) {
                interpretAsURL(strHyperPath,bWarn);
            } else if(classHint == URI.class) {
                interpretAsURI(strHyperPath,bWarn);
            } else {
                Rvlog.logger.error("HyperPath unknown class hint: " + classHint);
                // Unknown hints fall back to trying URL, then URI, then plain path; text with
                // placeholders is left uninterpreted.
                interpret(bWarn);
            }
        }
    }

    /**
     * @param path a file path as java {@link Path}
     */
    public HyperPath(@NotNull Path path) {
        // Fails fast on null, unlike the URL and URI constructors, which accept null and yield an
        // empty instance.
        this.setPath(Objects.requireNonNull(path,"Hyperpath cannot represent a null path"));
    }

    public HyperPath(@NotNull File file) {
        if(file == null) {
            throw new NullArgumentException();
        }
        this.setPath(file.toPath());
    }

    /**
     * @param url a HTTP/HTTPS link Url
     */
    public HyperPath(URL url) {
        setURL(url);
    }

    /**
     * @param uri a file path, ftp link or whatever you like
     */
    public HyperPath(URI uri) {
        setURI(uri);
    }

    public HyperPath(HyperPath source){
        // Copies references only; URL, URI and Path are immutable, so sharing them is harmless.
        HyperPath.this.overwriteFrom(source);
    }

    public static HyperPath copyFrom(HyperPath source){
        HyperPath dest = new HyperPath();
        dest.overwriteFrom(source);
        return dest;
    }

    /**
     * Overwrites all five fields, including the hint, so the copy formats and compares like the
     * source.
     */
    public void overwriteFrom(HyperPath source) {
        m_strHyperPath = source.m_strHyperPath;
        m_path = source.m_path;
        m_url = source.m_url;
        m_uri = source.m_uri;
        m_clsHint = source.m_clsHint;
    }

    /**
     * @return the string as it was applied to the constructor (maybe a wrong
     *         path but called on {@link #open()} it might work again)
     */
    public String getString() {
        return this.m_strHyperPath;
    }

    /**
     * @return return the stored path as {@link URI}
     */
    public URI getURI() {
        return getURI(true);
    }

    /**
     * @return return the stored path as {@link URI}
     */
    public URI getURI(boolean bWarn) {
        // Lazily derived and cached; a failed parse leaves null, so the parse is retried on every
        // call.
        if(this.m_uri == null) {
            this.m_uri = toURI(this.m_strHyperPath, bWarn);
        }
        return this.m_uri;
    }

    /**
     * @return the stored value as {@link URL}
     */
    public URL getURL() {
        if(this.m_url == null) {
            this.m_url = toURL(this.m_strHyperPath, true);
        }
        return this.m_url;
    }

    /**
     * @return the stored value as {@link Path}
     */
    public Path getPath() {
        if(this.m_path == null) {
            this.m_path = toPath(this.m_strHyperPath, true);
        }
        return this.m_path;
    }

    /**
     * @return the stored value as {@link File}
     */
    public File getFile() {
        Path path = this.getPath();
        // Null when the string cannot be read as a path, for example an http link.
        return path == null ? null : path.toFile();
    }

    @Override
    public String toString() {

        // Formats from the view matching the hint, not from the raw string; a Path-hinted instance
        // whose path never resolved prints "", even when the raw string is not empty.
        if(this.getHint() == URI.class) {
            return this.m_uri == null ? "" : this.m_uri.toString();

        } else if(this.getHint() == Path.class) {
            return this.m_path == null ? "" : this.m_path.toString();

        } else if(this.getHint() == URL.class) {
            return this.m_url == null ? "" : this.m_url.toString();
        }

        return this.m_strHyperPath == null ? "" : this.m_strHyperPath;
    }

    /**
     * Returns this unchanged when there is nothing to resolve or when it was built from a URI;
     * otherwise returns a new Path-hinted instance.
     */
    public HyperPath getFlat(RvConfigurationManager cm, IRvProject project) {
        if(m_strHyperPath== null){
            Rvlog.logger.error("getFlat with NULL string.");
            return this;
        }
        if(m_uri != null) return this;

        String strResolved = RvConfiguration.solveStringValueWithProjectVariables(cm, true, project, m_strHyperPath);
        // Unchanged text means no variables were substituted, so no new object is needed.
        if((m_strHyperPath.equals(strResolved))) return this;

        return new HyperPath(strResolved, Path.class);
    }

    private void setPath(Path path) {
        this.clear();
        this.setHint(Path.class);
        // The hint stays Path even for an empty path, so toString then gives "".
        if (RvUtil.isNullOrEmpty(path)) return;
        this.m_path =path.toAbsolutePath();
        this.m_uri = toURI(path, true);

        this.m_strHyperPath = this.m_uri.toString();
    }

    public void setURL(URL url) {
        this.clear();
        this.setHint(URL.class);
        // Null leaves a cleared instance with only the URL hint set.
        if (url == null) return;
        this.m_url = url;
        this.m_uri = toURI(this.m_url, true);

        this.m_strHyperPath = this.m_uri == null ? url.toString() : this.m_uri.toString();
    }

    public void setURI(URI uri) {
        this.clear();
        this.setHint(URI.class);
        if (uri == null) return;
        this.m_uri = uri;
        this.m_strHyperPath = this.m_uri.toString();
        // Views that do not apply quietly stay null, for example the Path of an http URI, hence no
        // warning.
        this.m_url =toURL(this.m_uri, false);
        this.m_path =toPath(this.m_uri, false);
    }

    /**
     * Order matters: URL is tried before URI so web links keep the URL hint, and URI falls back to
     * a plain path.
     */
    private boolean interpret(boolean bWarn) {

        String strHyperPath = this.m_strHyperPath;
        boolean bInterpreted = false;
        if (RvUtil.isNullOrEmpty(strHyperPath)) {
            ;
        } else if (containsPlaceholders(strHyperPath)) {
            ;

        } else if (interpretAsURL(strHyperPath ,bWarn)) {
            bInterpreted = true;
        } else if (interpretAsURI(strHyperPath, bWarn)) {
            bInterpreted = true;
        }
        return bInterpreted;
    }

    public boolean containsPlaceholders(String strPath) {
        if (RvUtil.isNullOrEmpty(strPath)) {
            return false;
        } else if(strPath.contains("<") || strPath.contains(">") || strPath.contains("%")) {
            return true;
        }
        return false;
    }


    protected boolean interpretAsURL(String strURL, boolean bWarn) {
        // Check if potential URL:
        if (isURL(strURL)) {
            // Create URL file path ad file
            URL url = toURL(strURL, bWarn);
            if (url == null) {
                if (strURL.contains("www.")) {
                    url = toURL("http://" + strURL, bWarn);
                }
            }
            if (url != null) {
                this.setURL(url);
                return true;
            }
        }
        return false;
    }


    protected boolean interpretAsURI(String strURI, boolean bWarn) {
        // first try URI
        try {
            URI uri = new URI(strURI);
            // A schemeless string parses as a relative URI, so without this check "data/a.txt"
            // would be stored as a URI instead of a path.
            if (uri.getScheme() != null) {
                setURI(uri);
                return true;
            }
        } catch (Exception e) {
        }

        // try to interpret it as plain path if it is no URI
        if (interpretAsPath(strURI, bWarn)) {
            return true;
        }

        if (bWarn) {
            Rvlog.logger.error("Malformed String to URI: \"" + strURI + "\"");
        }

        return false;
    }


    protected boolean interpretAsPath(String strPath, boolean bWarn) {
        Path path = null;

        // Placeholder paths are expected to fail before flattening, so the error log is suppressed
        // for them.
        bWarn &= !containsPlaceholders(strPath);
        try {
            path = toPath(strPath, bWarn);
        } catch (Exception e) {
        }

        if (path == null) {
            return false;
        }
        if (canFlatten(strPath)) {
            // Placeholder text is kept as written, with no URI, so that getFlat can still solve it.
            this.setHint(Path.class);
            this.m_path = path;
        } else {
            setPath(path);
        }
        return true;

    }

    public void clear() {
        this.m_strHyperPath = null;
        this.m_path = null;
        this.m_url = null;
        this.m_uri = null;
        this.m_clsHint = null;
    }




    /**
     * @return true if we could open the path as some {@link Desktop} can open it
     */
    public boolean open() {
        if(RvUtil.isNullOrEmpty(m_strHyperPath)) {
            Rvlog.logger.error("Unable to open EMPTY HyperPath.");
            return false;
        }
        return HyperPath.open(this);
    }

    /**
     * @return true if there is no path or link or whatever stored in this link
     */
    public boolean isEmpty() {
        return RvUtil.isNullOrEmpty(this.m_strHyperPath);
    }

    /**
     * @return true if we can {@link #getFlat(RvConfigurationManager, IRvProject)} this
     */
    public boolean canFlatten() {
        return HyperPath.canFlatten(this.m_strHyperPath);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        // Compares the hinted string form, so two instances with different hints but the same text
        // can be equal while their hashCode, built from other fields, differs.
        return RvUtil.equalityCheck(this.toString(), obj.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.m_strHyperPath, this.m_uri);
    }

    public boolean isPath() {

        // May return true for a Path that was never checked on disk.
        if(!RvUtil.isNullOrEmpty(m_path)) return true;

        if(this.getURI(false) == null) return false;

        if(!"file".equals(this.getURI().getScheme())) return false;

        // Caches the derived path; a non-file URI returns false first, because Paths.get would
        // throw for it.
        m_path = Paths.get(this.getURI(false));
        if(m_path!= null) return true;

        return false;
    }

    public boolean fileExists() {
        // getPath also caches m_path, which toFile then reads directly.
        File f =toFile();
        if(RvUtil.isNullOrEmpty((f)) == false && f.exists()) return true;
        return false;
    }

    public File toFile() {
        if(this.getPath() != null)
        {
            return this.m_path.toFile();
        }
        return null;
    }

    /**
     * @param hyperPath a potential URL, to check for a http or some www string
     * @return true if the HyperPath Object looks like a Link and it is worth to
     *         open it in Browser.
     */
    public static boolean isURL(String hyperPath) {
        if (RvUtil.isNullOrEmpty(hyperPath)) {
            return false;
        }
        // Compiles the pattern on each call; find works like a full match because URL_REGEX is
        // anchored with ^ and $.
        Pattern pURL = Pattern.compile(URL_REGEX);
        Matcher mURL = pURL.matcher(hyperPath);
        return (mURL.find());
    }

    /**
     * @param strHyperPath some potential row path like "&lt;env#path&gt;/data"
     * @return true if this path contains env variables that will be flattened by
     *         {@link RvConfiguration#solveStringValueWithProjectVariables(RvConfigurationManager, boolean, IRvProject, String)}
     */
    public static boolean canFlatten(String strHyperPath) {
        // Only '<' counts here, whereas containsPlaceholders also treats '>' and '%' as
        // placeholders.
        if (RvUtil.isNullOrEmpty(strHyperPath)
                || !strHyperPath.contains("<")) {
            return false;
        }
        return true;
    }

    public static URI create(String strURI) {
        try {
            return new URI(strURI);
        }catch(URISyntaxException e){
            Rvlog.logger.error("error in create");
            return null;
        }
    }

    @Deprecated
    public static boolean open(String strPath) {
        return HyperPath.open(new HyperPath(strPath));
    }

    public static boolean open(File file) {
        if (file == null || !file.exists()) {
            Rvlog.logger.error("Cannot open non-existant file: " + file);
            return false;
        }
        return HyperPath.open(new HyperPath(file));
    }

    public static boolean open(Path pathFileOrFolder) {
        if (pathFileOrFolder == null || !pathFileOrFolder.toFile().exists()) {
            Rvlog.logger.error("Cannot open non-existant file: " + pathFileOrFolder);
            return false;
        }
        return HyperPath.open(new HyperPath(pathFileOrFolder));
    }

    public static boolean open(URL url) {
        return HyperPath.open(new HyperPath(url));
    }

    public static boolean open(URI uri) {
        return HyperPath.open(new HyperPath(uri));
    }

    /**
     * Try to open a {@link HyperPath} with Desktop. That either means to open a
     * browser with the given {@link #isURL(String)} link or to launch the
     * associated viewer/editor with some {@link File} or open the
     * {@link Path}/{@link File} in file-browser.
     *
     * @param toOpen the HyperPath, some url or path or whatewer you want to open
     * @return true if the opening process was started successfully
     */
    public static boolean open(HyperPath toOpen) {
        if (toOpen == null) {
            return false;
        }

        if (!Desktop.isDesktopSupported()) {
            Rvlog.logger.error("Desktop is NOT supported, cannot open link: " + toOpen);
            return false;
        }

        Desktop desktop = Desktop.getDesktop();

        // When BROWSE is unsupported, nothing is opened and true is still returned.
        if (desktop == null || !desktop.isSupported(Desktop.Action.BROWSE)) {
            return true;
        }
        /** from here we can open an HyperPath in an Desktop if - it is a link and
         * there is a system browser installed. - it is a file path in windows and
         * there is an viewer/editor installed. - it is a directory path in any OS
         * and there is an (file-)browser to open it.
         */

        File file = toOpen.getFile();

        // Both views are taken before the thread starts, because the lambda needs effectively
        // final locals.
        URI uri = toOpen.getURI();
        if (uri == null) {
            boolean bOK = toOpen.interpret(true);
            if (bOK == false) {
                Rvlog.logger.error("Unable to open hyper-path: \"" + toOpen.toString() + "\"");
                return false;
            }
            // interpret set the URI on success, so the recursive call reaches the thread branch.
            return HyperPath.open(toOpen);
        }
        // decide what to do
        new Thread(() -> {
            if (file != null) {
                browseWindows(file, desktop);
            } else if (RvUtil.OperatingSystem.isWindows() || !"file".equals(uri.getScheme())) {
                // open URL, File or some weird thing in Browser
                browseWindows(uri, desktop);
            } else {
                // open link in the Linux file manager
                browseLinux(uri);
            }
        }).start();
        // True only means a launch was scheduled on a background thread; errors there are only
        // logged.
        return true;
    }

    /**
     * Browses for a Linux Environment (for example the Docker Container) in the
     * OS Fileviewer
     *
     * @param uri a Web-URI, like a file path
     */
    private static void browseLinux(URI uri) {

        try {
            // getPath decodes percent escapes, so "%20" arrives as a space.
            String p = uri.getPath();
            // the path is passed as a single argument, so whitespaces in folder and
            // file names need no escaping
            String[] comms = new String[] {
                    "/usr/bin/nautilus",
                    p
            };

            ProcessBuilder processBuilder = new ProcessBuilder(comms);

            Rvlog.logger.debug("Opening URI: " + uri);
            processBuilder.start();

        } catch (IOException e) {
            Rvlog.logger.error("Error opening URI: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Browses for a Windows Environment in the OS Fileviewer
     *
     * @param uri
     * @param desktop
     */
    public static void browseWindows(URI uri, Desktop desktop) {
        try { // throws IOException
            Rvlog.debugs("Opening URI: %s ", uri);
            desktop.browse(uri);
        } catch (Exception ex) {
            Rvlog.errors("Error opening URI: " + ex.getMessage());
        }
    }

    /**
     * Browses for a Windows Environment in the file viewer
     *
     * @param file
     * @param desktop
     */
    public static void browseWindows(File file, Desktop desktop) {
        try { // throws IOException
            Rvlog.debugs("Opening file: %s", file);
            if (file == null) return;
            // Directories and files both use Desktop.open; anything else is logged, not thrown.
            if (file.isDirectory()) {
                desktop.open(file);
            } else if (file.isFile()) {
                desktop.open(file);
            } else {
                // trying to navigate to a non existing file or folder
                Rvlog.errors("tried to navigate to non-existing file : %s", file);
            }
        } catch (IOException ex) {
            Rvlog.warns(ex, "IO Error opening file: %s", file);
        } catch (Exception ex) {
            Rvlog.errors(ex, "Error opening file: %s", file);
        }
    }

    public static URL toURL(String strURL, boolean bWarn) {
        try {
            return new URL(strURL);
        } catch (MalformedURLException e) {
            if (bWarn) {
                Rvlog.logger.error("Malformed String to URL: \"" + strURL + "\" " + e.toString());
            }
            return null;
        }
    }

    public static URL toURL(URI uri, boolean bWarn) {
        try {
            return uri.toURL();
        } catch (Exception e) {
            if (bWarn) {
                Rvlog.logger.error("Malformed URI to URL: \"" + uri + "\"");
            }
            return null;
        }
    }

    public static URI toURI(String strURI, boolean bWarn) {
        URI uri = null;
        try {
            uri = new URI(strURI);
        } catch (Exception e) {}
        if (!RvUtil.isNullOrEmpty(uri)) {
            return uri;
        }

        Path path = null;
        path = toPath(strURI, bWarn);
        uri = toURI(path, bWarn);

        return RvUtil.isNullOrEmpty(uri) ? null : uri;
    }

    private static URI toURI(Path path, boolean bWarn) {
        try {
            if (RvUtil.isNullOrEmpty(path)) return null;
            return path.normalize().toUri();
        } catch (Exception e) {
            if (bWarn) {
                Rvlog.logger.error("Error intepreting Path to URI: \"" + path + "\"");
            }
            return null;
        }
    }

    public static URI toURI(URL url, boolean bWarn) {
        try {
            return url.toURI();
        } catch (Exception e) {
            if (bWarn) {
                Rvlog.logger.error("Error intepreting URL to URI: \"" + url + "\"");
            }
            return null;
        }
    }

    @Nullable
    public static Path toPath(@Nullable String strPath, boolean bWarn) {
        try {
            if (RvUtil.isNullOrEmpty(strPath)) return null;
            // "file:" strings must go through URI; Paths.get on the raw text would keep the scheme
            // as part of a name.
            if(checkIsURI(strPath) && !(RvUtil.OperatingSystem.isWindows() && strPath.matches("^[A-Za-z]:/.*"))){
                URI uri = new URI(strPath);
                return Paths.get(uri);
            } else {
                // Trimmed because paths read from configuration can carry stray whitespace; made
                // absolute against the working directory.
                Path path = Paths.get(strPath.trim());
                return path.toAbsolutePath();
            }
        } catch (Exception e) {
            if (bWarn) {
                Rvlog.logger.error("Malformed String to Path: \"" + strPath + "\"\n\t" + e.getMessage());
            }
            return null;
        }
    }

    public static boolean checkIsURI(String path){
        try{
            URI uri = new URI(path);

            String scheme = uri.getScheme();
            // Requires a scheme; on Windows "C:/x" parses with scheme "C", so drive paths also
            // count as URIs here.
            if(scheme == null) return false;
            return true;

        } catch(URISyntaxException ignored){
            return false;
        }
    }

    public boolean isNetworkFilePath(){
        Path path = this.getPath();

        if(path == null) return false;

        Path p = path.toAbsolutePath().normalize();

        Path root = p.getRoot();
        boolean networkViaNetUse = HyperPath.isNetworkViaNetUse(root);
        return networkViaNetUse;
    }

    public static boolean isUNC(Path path){
        return RvUtil.OperatingSystem.isWindows() ?
                path.toString().startsWith("\\\\") // On Window machine: unc \\Server_Name\Shared_Folder\file
                : path.toString().contains("/mnt/"); // On Unix/Linux machine it could be e.g. /mnt/network-storage
    }

    public static Path extractUNCRoot(Path p) {
        Path resolved = extractAsUNC(p);

        Path root = p.getRoot();
        Path relative = root.relativize(p);

        // Walks up one parent per name element, leaving only the share root of the resolved path.
        for (Path _part : relative) resolved = resolved.getParent();

        return resolved;
    }

    public static boolean isNetworkViaNetUse(Path p){
        // is p   \\Server_Name\Shared_Folder\file, for example
        // N:\Shared_Folder\file for example
        // on Unix/Linux machine /mnt/network-storage
        if(isUNC(p)){
            return true;

        } else if(RvUtil.OperatingSystem.isWindows()){
            // \windows\networkdisknumber or something else
            Path filePath = extractAsUNC(p);
            return isUNC(filePath);
        }
        return false;
    }

    /**
     * Windows only: asks "net use | findstr X:" and swaps the drive, for example "N:" to
     * "\\srv\share".
     */
    private static Path extractAsUNC(Path p) {
        String filePath = p.toAbsolutePath().toString();
        try{
            String diskLetter = filePath.substring(0,2);

            ProcessBuilder processBuilderA =
                    new ProcessBuilder("net", "use");
            ProcessBuilder processBuilderB =
                    new ProcessBuilder("findstr", diskLetter);

            // findstr is started first and fed net use output by hand, because ProcessBuilder does
            // not pipe between processes.
            Process processB = processBuilderB.start();
            BufferedReader result = processB.inputReader();

            Process processA = processBuilderA.start();
            OutputStream processBOutput = processB.getOutputStream();
            InputStream processAInput = processA.getInputStream();
            IOUtils.copy(processAInput, processBOutput);
            // Closing stdin ends findstr's input; reading the result before this would block.
            processBOutput.close();

            String[] lines = result.lines().toArray(i -> new String[i]);
            // Zero or several matching lines are ambiguous, so the path is returned unchanged.
            if(lines.length != 1) return p;
            String[] components = lines[0].split("\\s+");
            if(components.length <= 2) return p;
            String netUseLetter = components[1];
            String diskUNC = components[2];

            // The drive must be the second column, so "N:" appearing elsewhere on the line does
            // not match.
            if(!netUseLetter.equals(diskLetter)) return p;

            return Paths.get(filePath.replace(netUseLetter, diskUNC));
        } catch (IOException e){
            Rvlog.logger.error("couldn't determine if {} is a network share", filePath);
            Rvlog.logger.error("because : {}", Rvlog.toString(e));
        }
        return p;
    }

    public static Path toPath(URI uri, boolean bWarn) {
        try {
            if (RvUtil.isNullOrEmpty(uri)) return null;
            return Paths.get(uri);
        } catch (Exception e) {
            if (bWarn) {
                Rvlog.logger.error("Malformed URI to Path: \"" + uri + "\"");
            }
            return null;
        }
    }

    @NotNull
    public IRvFileExt getExt() {
        Path path = getPath();
        if(path == null) return IRvFileExt.NONE;

        return new IRvFileExt.RvFileExt(path.toFile());
    }

    @Nullable
    public static URI toValidUrl(@Nullable String input) {
        if(RvUtil.isNullOrEmpty(input)) {
            return null;
        }

        String value = input.trim();
        String valueLC = value.toLowerCase();
        if(value.matches("^\\\\\\\\[^\\\\]+\\\\.+")) {
            // Work-arround transform \\myserver\path\file to A(non-path) URI style URL
            // otherwise check value.contains(".") will be true and there will be no protocol prepanded
            return Paths.get(input).toUri();
        } else if(!valueLC.startsWith("http://") && !valueLC.startsWith("https://") && !valueLC.startsWith("file:/")) {

            // not all systems have valid Links like https://example.com and entering a link like example.com is permissible.
            // let's try to complete it by enforcing http as the server may redirect from http to https.
            if (!value.contains(".")) {
                return null;
            }
            if(value.toLowerCase().startsWith("www.")) {
                value = "http://" + value;
            } else {
                value = "http://www." + value;
            }
        }

        try {
            if(!checkIsURI(value)){
                // this is not a URI
                return null;
            }

            return new URI(value);
        } catch (URISyntaxException ignored){
            return null;
        }
    }
}
