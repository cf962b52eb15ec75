/*
 * Abstract base loader that turns a file, URL or Reader into loader state through hooks that
 * subclasses override; its own load methods return no Scene. The tokenized path (load) feeds each
 * word token to parseObjectLine(tokenizer, url) and reports progress through m_progressWatcher.
 * The line path (loadAscii) feeds whole lines to parseObjectLine(String). The binary path
 * (loadBinary) reads the whole file into memory and hands a CountingDataInputStream to
 * parseObjectStreamBinary. All three set completeFilename, shortFilenameNoExtension and rootPath
 * before parsing, call getPreparedForReading first, and set bLoaded so the instance loads only
 * once.
 */
package io;

import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;

import io.rv3d.ParamsLoader;
import io.rv3d.RvLoaderBinaryRV3D;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.BiConsumer;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.Loader;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvMutable;
import util.RvSystemDef;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;

/**
 * Results are read afterwards through getRootNode, getResultManager and the other getters, because
 * the load overloads here always return null.
 */
public abstract class RvLoader extends LoaderBase implements Loader {

    protected static final boolean ALLOW_SETPARENTCOLOR_FROMCHILD = true;

    /** Empty BiConsumer **/
    public static final BiConsumer<Long, Long> EMPTY_WATCHER = (a, b) -> {
    };


    public static final String PRIMITIVE_TYPE = "PRIMITIVE TYPE";

    protected String inputFileVersionId = "";

    /** allow to get the input file version **/
    public String getInputFileVersionId() {
        return inputFileVersionId;
    }

    protected String inputFileInternalFormat = "";

    /** allow to get the input file internal format **/
    public String getInputFileInternalFormat() {
        return inputFileInternalFormat;
    }

    /** @return the root node of the loaded file **/
    public abstract RvBaseOBS getRootNode();

    /** a matrix to be applied on loaded rvu file to be matched with proj motor **/
    protected Matrices.Mat4d m_mtxUserToProjMotor = null;

    /**
     * Never null: the constructor replaces a null argument with NullNotification.NULL, so getNotif
     * callers need no null check.
     */
    protected final @NotNull IRvNotifProgress m_notif;

    public void setMatUserToProjMotor(Matrices.Mat4d mtx) {
	m_mtxUserToProjMotor = mtx;
    }

    /** @return the matrix used to go from user real universe to projuniv motor universe **/
    public Matrices.Mat4d getMatUserToProjMotor() {
	return m_mtxUserToProjMotor;
    }

    public @NotNull IRvNotifProgress getNotif() {
	return m_notif;
    }


    /**
     * Once true, every load overload, loadAscii and loadBinary returns without reading; it is also
     * set after a logged read failure.
     */
    public boolean bLoaded = false;

    protected File rootPath;
    protected File completeFilename = null;
    protected String shortFilenameNoExtension = null;

    protected int nbPoints = 0, nbTriangles = 0;
    /**
     * Counts word-token lines in the tokenized path, where it sets the progress rhythm; the line
     * path resets it to 0 before reading.
     */
    protected int lineIndex = 0;

    // abort file loading
    protected boolean bAbortLoad = false;

    /** associated transient data, can be <code>null</code> **/
    protected @Nullable RvTransientData m_transientData;

    protected @NotNull ParamsLoader configManager = new ParamsLoader();

    public void setConfigurationManager(@NotNull ParamsLoader mgr) {
	// Keeps a new ParamsLoader built from the argument rather than the argument itself.
	configManager = new ParamsLoader(mgr);
    }

    public ParamsLoader getConfigurationManager() {
	return configManager;
    }

    // possible return values
    protected RvConfigurationManager resultManager = new RvConfigurationManager();

    public RvConfigurationManager getResultManager() {
	return resultManager;
    }


    /**
     * setProgressWatcher maps null to EMPTY_WATCHER, so accept can be called without a check.
     */
    protected BiConsumer<Long, Long> m_progressWatcher = EMPTY_WATCHER; // current progress watcher, can be <code>null</code>

    /**
     * Byte count used for the progress ratio and the update interval: the file length, the URL
     * stream's available() estimate, or 0 for a missing file; the Reader path leaves it unchanged.
     */
    private long totalSize; // total size of the file

    /**
     * handy static function to notify progress<br>
     * it avoids code duplication in different places where it could be used
     *
     */
    public static void acknowledgeProgress(@NotNull CountingDataInputStream ctdis, RvMutable.Int previousPercentRead, BiConsumer<Long, Long> progressWatcher,
					   IRvNotifProgress notif) {
	// available() gives the bytes still unread, and with getByteCount() the total; e.g. 250 read
	// and 750 left gives 1000 total and 25%. A failed available() leaves 0, which returns early
	// like an exhausted stream.
	int nbRemainingBytes = 0;
	try {
	    nbRemainingBytes = ctdis.available();
	} catch (IOException e) {
	    Rvlog.logger.error("error in acknowledgeProgress");
	    Rvlog.logger.error(Rvlog.toString(e));


	}

	if(nbRemainingBytes == 0)
	    return;


	long positionInBuffer = ctdis.getByteCount();
	long nbTotalBytes = nbRemainingBytes + positionInBuffer;

	float percentRead = 100.f * positionInBuffer / nbTotalBytes;


	// Fires only when the whole-number percent changes, so a stream reports at most about a
	// hundred updates; the previous value lives in the caller's RvMutable.Int across calls.
	if (Math.floor(percentRead) != previousPercentRead.get()) {

	    previousPercentRead.set((int) Math.floor(percentRead)); // so it won't shot the event a gazillon time


	    // uses the notification if not null
	    if (notif != null)
		notif.setPercent(percentRead);

	    // uses the callback if not null
	    if (progressWatcher != null)
		progressWatcher.accept(positionInBuffer, nbTotalBytes);

	}


    }


    protected void setTotalSize(long size) {
	totalSize = size;
    }


    public void estimateTotalSize(File file) {
	// A missing file gives 0, which only affects progress reporting.
	if (file.exists())
	    setTotalSize(file.length());
	else
	    setTotalSize(0);
    }


    public RvLoader() {
	this(NullNotification.NULL);
    }


    public RvLoader(@Nullable IRvNotifProgress notif) {
	// Normalizes null to the null-object notifier so m_notif can be final and non-null.
	m_notif = notif == null ? NullNotification.NULL : notif;
    }


    /**
     * No-op hook for subclasses.
     */
    public void cleanupInnerFields() {

    }


    /**
     * basePath, a LoaderBase field, when set supplies the short name and base URL in place of the
     * file; rootPath always comes from the file's parent.
     */
    private void loadInnerFields(File fileName)
	    throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	completeFilename = fileName;

	URL baseUrl = null;
	File theFile = (basePath != null) ? new File(basePath) : fileName;

	shortFilenameNoExtension = FilenameUtils.getBaseName(theFile.getName());
	rootPath = fileName.getParentFile();
	try {
	    baseUrl = theFile.toURI().toURL();
	} catch (MalformedURLException e1) {
	    Rvlog.logger.debug(Rvlog.toString(e1));
	}

	estimateTotalSize(fileName);

	// The InputStreamReader constructor throws UnsupportedEncodingException before any byte is
	// read, so the fallback retries with a fresh stream and the platform default charset.
	try (InputStream in = createInputStream(fileName)) {
	    try {
		loadInnerFields(new InputStreamReader(in, RvSystemDef.defaultFileEncoding), baseUrl);
	    } catch (UnsupportedEncodingException ex) {
		// try again, no encoding specified
		Rvlog.logger.error("error 'UnsupportedEncodingException' using " + RvSystemDef.defaultFileEncoding
		+ " encoding on file " + fileName);
		Rvlog.logger.error(ex.getMessage());
		Rvlog.logger.info("trying to load file without specifying encoding");
		// This overload parses with a null base URL.
		loadInnerFields(new InputStreamReader(createInputStream(fileName)));
	    }
	} catch (FileNotFoundException ex) {
	    Rvlog.logger.error("error 'FileNotFound' using ");
	    Rvlog.logger.error(Rvlog.toString(ex));
	} catch (IOException ex) {
	    Rvlog.logger.error("error 'IOException' using ");
	    Rvlog.logger.error(Rvlog.toString(ex));
	}

	bLoaded = true;
    }


    protected InputStream createInputStream(File file) throws FileNotFoundException, IOException {
	return new FileInputStream(file);
    }


    public Scene load(String file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	return load(new File(file));
    }


    /**
     * Loads only on the first call; the result stays in the loader's fields.
     */
    public Scene load(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	if (!bLoaded)
	    loadInnerFields(file);
	return null;
    }


    @Override
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	if (!bLoaded)
	    loadInnerFields(url);
	return null;
    }

    @Override
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	if (!bLoaded)
	    loadInnerFields(reader);
	return null;
    }


    private void loadInnerFields(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	// The LoaderBase base URL wins when set; otherwise the given URL serves as base.
	URL baseUrl = this.baseUrl;
	if (this.baseUrl == null)
	    baseUrl = url;

	try (InputStream in = url.openStream()) {
	    // available() only estimates the stream size, so progress for a remote URL may be
	    // approximate.
	    setTotalSize(in.available());
	    try {
		loadInnerFields(new InputStreamReader(in, RvSystemDef.defaultFileEncoding), baseUrl);
	    } catch (UnsupportedEncodingException ex) {
		// try again, no encoding specified
		Rvlog.logger.error("error 'UnsupportedEncodingException' using " + RvSystemDef.defaultFileEncoding
		+ " encoding on file " + in);
		Rvlog.logger.error(ex.getMessage());
		Rvlog.logger.info("trying to load file without specifying encoding");
		// Reuses the same stream, which is still unread because the failure came from the reader
		// constructor.
		loadInnerFields(new InputStreamReader(in));
	    }

	} catch (IOException ex) {
	    // Any I/O failure, including one from parsing, is reported as FileNotFoundException.
	    throw new FileNotFoundException("Can't read " + url);
	}

	bLoaded = true;
    }


    private void loadInnerFields(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	loadInnerFields(reader, null);
	bLoaded = true;
    }


    private void loadInnerFields(Reader reader, URL baseUrl) throws FileNotFoundException {
	// Wraps only when needed, so a reader that is already buffered is not buffered twice.
	if (!(reader instanceof BufferedReader)) {
	    reader = new BufferedReader(reader);
	}
	try {
	    parseObjectStream(reader, baseUrl);
	} catch (IOException ex) {
	    throw new ParsingErrorException(ex.getMessage());
	} catch (Throwable ex) {
	    throw new ParsingErrorException(ex.getMessage());
	} finally {
	    // Closes the reader on both success and failure; a failing close replaces the earlier
	    // exception.
	    try {
		reader.close();
	    } catch (IOException ex) {
		throw new ParsingErrorException(ex.getMessage());
	    }
	}

	bLoaded = true;
    }


    /**
     * hook called before reading starts
     */
    public void getPreparedForReading() {

    }


    private void parseObjectStream(Reader reader, URL baseUrl) throws IOException {
	getPreparedForReading();

	long charIndex = 0; // number of bytes read from the beggining

	int mod = 100;

	if (totalSize > 20000000) {
	    mod = 1000;
	}
	if (totalSize > 200000000) {
	    mod = 10000;
	}
	if (totalSize > 2000000000) {
	    mod = 100000;
	}

	// baseUrl is null when loading from a Reader
	String shortfileName = baseUrl != null ? FilenameUtils.getBaseName(baseUrl.toString()) : "";

	StreamTokenizer tokenizer = RvUtilParsing.createTokenizerASCII(reader);
	while (tokenizer.nextToken() != StreamTokenizer.TT_EOF && !bAbortLoad) {
	    switch (tokenizer.ttype) {
	    case StreamTokenizer.TT_WORD:
		try {
		    // charIndex sums what parseObjectLine returns, so progress depends on overrides
		    // returning the characters they consumed; the base version returns 0.
		    charIndex += parseObjectLine(tokenizer, baseUrl);

		    if (lineIndex % mod == 0) {
			setProgress(charIndex, totalSize);
		    }

		} catch (Exception e) {
		    Rvlog.logger.error("Error reading file '" + shortfileName + "' at line " + tokenizer.lineno());
		    Rvlog.logger.error(Rvlog.toString(e));
		}
		lineIndex++;
		break;
	    case StreamTokenizer.TT_EOL:
		break;
	    // Any token other than a word or end of line aborts the whole parse.
	    default:
		throw new IncorrectFormatException("Unexpected token " + tokenizer.sval + " at row "
		+ tokenizer.lineno());
	    }
	}

    }


    /**
     * just returns 0, must be overridden
     */
    public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
	Rvlog.logger.debug("parseObjectLine NOT overridden!");
	return 0;
    }


    /**
     * Numbers must arrive as word tokens; a TT_NUMBER token is rejected here, as in parseNumber
     * and parseNumberDouble.
     */
    public static int parseInteger(StreamTokenizer tokenizer) throws IOException {
	if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
	    throw new IncorrectFormatException("Expected an integer at line "
		    + tokenizer.lineno());

	try {
	    return Integer.parseInt(tokenizer.sval);
	} catch (NumberFormatException ex) {
	    throw new IncorrectFormatException("Found "
		    + tokenizer.sval + " instead of an integer at line "
		    + tokenizer.lineno());
	}
    }


    /**
     * Consumes exactly one token and fails unless it is a word.
     */
    public static String parseWord(StreamTokenizer tokenizer) throws IOException {
	if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
	    throw new IncorrectFormatException("Expected a word at line "
		    + tokenizer.lineno());
	return tokenizer.sval;
    }


    /**
     * Float.parseFloat accepts forms such as "1e3" or "-0.5"; anything else becomes
     * IncorrectFormatException naming the line.
     */
    public static float parseNumber(StreamTokenizer tokenizer) throws IOException {
	if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
	    throw new IncorrectFormatException("Expected a number at line "
		    + tokenizer.lineno());

	try {
	    return Float.parseFloat(tokenizer.sval);
	} catch (NumberFormatException ex) {
	    throw new IncorrectFormatException("Found "
		    + tokenizer.sval + " instead of a number at line "
		    + tokenizer.lineno());
	}
    }


    /**
     * Same contract as parseNumber, parsing as double.
     */
    public static double parseNumberDouble(StreamTokenizer tokenizer) throws IOException {
	if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
	    throw new IncorrectFormatException("Expected a number at line "
		    + tokenizer.lineno());

	try {
	    return Double.parseDouble(tokenizer.sval);
	} catch (NumberFormatException ex) {
	    throw new IncorrectFormatException("Found "
		    + tokenizer.sval + " instead of a number at line "
		    + tokenizer.lineno());
	}
    }


    /**
     * Does nothing if this instance already loaded something.
     */
    public void loadAscii(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	if (!bLoaded)
	    loadInnerFieldsAscii(file);
    }


    private void loadInnerFieldsAscii(File file) {
	completeFilename = file;

	URL baseUrl = null;

	File objFile = null;

	if (basePath != null) {
	    objFile = new File(basePath);
	} else {
	    objFile = file;
	}

	shortFilenameNoExtension = objFile.getName();

	// Cuts at the last dot only, e.g. "scene.v2.txt" gives "scene.v2"; a name without a dot is
	// kept whole.
	if (shortFilenameNoExtension.contains(".")) {
	    shortFilenameNoExtension = shortFilenameNoExtension.substring(0, shortFilenameNoExtension.lastIndexOf("."));
	}

	rootPath = file.getParentFile();
	try {
	    baseUrl = objFile.toURI().toURL();
	} catch (Exception e) {
	    Rvlog.logger.error("Unable to properly access to file " + file + " => " + e.getMessage());
	}

	try {
	    InputStream fis = createInputStream(file);
	    InputStreamReader reader = new InputStreamReader(fis, RvSystemDef.defaultFileEncoding);
	    parseObjectStream(reader);
	    reader.close();
	    fis.close();
	} catch (Exception e) {
	    Rvlog.logger.error("Unable to properly read file " + file + " => " + e.getMessage());
	}


	bLoaded = true;
    }


    /**
     * Every line, empty ones included, goes to parseObjectLine(String); there is no progress
     * report and no abort check, and exceptions reach the caller.
     */
    public void parseObjectStream(InputStreamReader reader) throws Exception {
	getPreparedForReading();

	BufferedReader br = new BufferedReader(reader);

	String line;
	lineIndex = 0;

	while ((line = br.readLine()) != null) {
	    parseObjectLine(line);
	    lineIndex++;
	}

	try {
	    br.close();
	} catch (Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
    }


    /**
     * No-op hook for subclasses using the line path.
     */
    public void parseObjectLine(String line) throws IOException {
    }


    /**
     * Returns the file's bytes, or null when already loaded or on failure.
     */
    public byte[] loadBinary(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
	if (!bLoaded) {
	    return loadInnerFieldsBinary(file);
	}
	return null;
    }


    private byte[] loadInnerFieldsBinary(File file) {
	completeFilename = file;

	File objFile = null;

	if (basePath != null) {
	    objFile = new File(basePath);
	} else {
	    objFile = file;
	}

	shortFilenameNoExtension = IRvFileExt.removeExt(objFile.getName());

	rootPath = file.getParentFile();
	try {
	    // Writes the inherited base URL field; on failure the error goes to the notifier and null
	    // is returned with the instance marked loaded.
	    baseUrl = objFile.toURI().toURL();
	} catch (Exception e) {

	    String errMsg = "Unable to properly access file " + file;
	    getNotif().addError(errMsg);

	    bLoaded = true;
	    return null;
	}

	try {
	    InputStream fis = createInputStream(file);
	    // The whole file is buffered in memory, so the input is read fully before parsing;
	    // available() only sizes the initial buffer.
	    ByteArrayOutputStream boss = new ByteArrayOutputStream(fis.available());
	    IOUtils.copy(fis, boss);
	    fis.close();

	    byte[] bytes = boss.toByteArray();

	    ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

	    // Wrapping the in-memory bytes lets parsers track position with getByteCount for
	    // acknowledgeProgress.
	    CountingDataInputStream ctdis = new CountingDataInputStream(bis);


	    getPreparedForReading();

	    RvDEItemGroup highestLevelGroup = parseObjectStreamBinary(ctdis);


	    if (m_transientData != null) {
		m_transientData.buffer = bytes;
		highestLevelGroup.setRelatedTransientData(m_transientData);
	    }


	    ctdis.close();

	    // A null group makes the call return null even after a read with no exception.
	    if (highestLevelGroup == null) {
		bytes = null;
	    }

	    bLoaded = true;
	    return bytes;
	} catch (Exception e) {

	    // For an RvLoaderBinaryRV3D the message names the primitive count reached, e.g. "(when
	    // reading primitive 12)"; other loaders use -1 to omit it.
	    int nbPrimSoFar = (this instanceof RvLoaderBinaryRV3D) ? ((RvLoaderBinaryRV3D) this).getNbPrim() : -1;

	    String errMsg =
		    "Unable to properly read file " + (nbPrimSoFar != -1 ? "(when reading primitive " + nbPrimSoFar + ") " : "") + file;
	    getNotif().addError(errMsg);
	    getNotif().addException(e);

	    bLoaded = true;
	    return null;
	}
    }


    /**
     * reads the binary stream, returns the highest level group (none by default)
     */
    public RvDEItemGroup parseObjectStreamBinary(CountingDataInputStream ctdis) throws Exception {
	return null;
    }


    /**
     * set the watcher designed to show progress
     *
     * @param watcher that receive up to date progress notifications, can be <code>null</code>
     */
    public void setProgressWatcher(BiConsumer<Long, Long> watcher) {

	// Null resets to EMPTY_WATCHER instead of being stored.
	if (watcher != null)
	    m_progressWatcher = watcher;
	else
	    m_progressWatcher = EMPTY_WATCHER;
    }


    /**
     * executes the watcher consumer, if any
     */
    public void setProgress(Long nbAchieved, Long nbTotal) {
	// The tokenized path passes its long counters here, autoboxed to Long.
	if (m_progressWatcher != null)
	    m_progressWatcher.accept(nbAchieved, nbTotal);
    }


    /**
     * No-op hook for subclasses that build geometry after loading.
     */
    public void createGeometryData(boolean bCenterOnRelativeBoundingBox) {

    }

}
