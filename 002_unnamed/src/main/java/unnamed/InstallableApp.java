/*
 * Models one installable project whose metadata lives in a launch manifest (ProjectLaunchFile) and
 * whose licence state (installed, active, region, edition, brand, language) comes from an
 * ExportProfile, a ReportBuilder or a LicenseManager. open() or a constructor creates the object.
 * ensureManifest and initFromPath then build the manifest, and applyManifest copies its fields
 * onto the project. install sets tempPath for the length of the call, so that validate and saveTo
 * write into the new location, and clears it afterwards. checkInstalled looks for the encrypted
 * site-structure file on disk once and caches the answer, and wrapStream uses that answer to
 * decide whether to decrypt a stream with the key from buildName.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallableApp extends Project2
{
  /**
   * Stays null until initFromPath builds it; the string constructor also sets it to null, and
   * getManifest hands back whatever is current, so callers needing a loaded manifest should use
   * ensureManifest.
   */
  private ProjectLaunchFile manifest;
  
  private Date lastUpdated = null;
  private String title = "";
  private String category = "";
  private String author = "";
  private String channel = null;
  /**
   * Cleared by setProfile and setReport, and filled by setSettings (and so by attachConfig);
   * detectInstalled logs a warning when the encrypted file exists while this is still null.
   */
  protected LicenseManager settings = null;
  protected ExportProfile profile = null;
  private File primaryFile = null;
  private File secondaryFile = null;
  /**
   * Set by setProfile, setReport, setSettings and applyManifest; isAvailable reads it before
   * falling back to the disk check.
   */
  protected boolean installed = false;
  protected boolean active = false;
  protected String language = null;
  protected String region = null;
  protected String edition = null;
  protected String brand = null;
  /**
   * Non-null only while install runs, because install clears it in a finally block; saveTo uses it
   * to redirect writes to the install target.
   */
  private Path tempPath = null;
  /**
   * Null means not yet computed; only checkInstalled assigns this private field, so the first disk
   * result is reused for the life of the object.
   */
  private Boolean installedCache = null;
  
  public void setInstalled(boolean flag)
  {
    installed = flag;
  }
  
  protected void setActive(boolean flag) {
    active = flag;
  }
  
  protected void setRegion(String value) {
    region = value;
  }
  
  protected void setEdition(String value) {
    edition = value;
  }
  
  public void setBrand(String value) {
    brand = value;
  }
  
  public void setLanguage(String value) {
    language = value;
  }
  
  /**
   * Short-circuits: when the installed flag is already true no file lookup happens; otherwise
   * checkInstalled may touch the disk on its first call.
   */
  public boolean isAvailable() {
    return (installed) || (checkInstalled());
  }
  
  public boolean getActive() {
    return active;
  }
  
  public String getRegion() {
    return region;
  }
  
  public String getEdition() {
    return edition;
  }
  
  public String getBrand() {
    return brand;
  }
  
  public String getLanguage() {
    return language;
  }
  
  public Date getLastUpdated() {
    return lastUpdated;
  }
  
  public void setLastUpdated(Date value) {
    lastUpdated = value;
  }
  
  public String getCategory() {
    return category;
  }
  
  public void setCategory(String category) {
    this.category = category;
  }
  
  public String getAuthor() {
    return author;
  }
  
  public void setAuthor(String author) {
    this.author = author;
  }
  
  public String getChannel() {
    return channel;
  }
  
  public void setChannel(String channel) {
    this.channel = channel;
  }
  
  public File getPrimaryFile() {
    return primaryFile;
  }
  
  public void setPrimaryFile(File value) {
    primaryFile = value;
  }
  
  public File getSecondaryFile() {
    return secondaryFile;
  }
  
  public void setSecondaryFile(File value) {
    secondaryFile = value;
  }
  
  /**
   * Assigned in the static initializer from the decoded string table.
   */
  public static final Path WORK_DIR;
  
  public InstallableApp(String name, Path installPath) {
    super(name, installPath, false);
  }
  
  public InstallableApp(String name, Path installPath, boolean lockInstallPath) {
    super(name, installPath, lockInstallPath);
  }
  
  public InstallableApp(Path directory) {
    this("", directory);
  }
  

  /**
   * Builds a project from a key string instead of a path: the path is null, the key's fields give
   * name, owner, production date and stations, and any failure is logged rather than thrown.
   */
  public InstallableApp(String value) {
    this((Path)null);
    
    int[] flags = Project2.loadFlags();
    try
    {
      manifest = null;
      setKey(value);
      
      // Reads the key back through getKey, so the parsing below works on the stored form rather
      // than the raw argument.
      value = getKey();
      if (!value.contains("")) {
        Logger2.log.error(strings[2] + value + "");
        return;
      }
      
      if (value.equals(""))
        return;
      setName(value);
      
      // Pattern.quote makes split treat the separator literally, so regex metacharacters in it are
      // not interpreted.
      String[] lines = value.split(Pattern.quote(""));
      // Leaving this labelled block by break, or by falling off its end, reaches the error log
      // below; only the return statements skip that log.
      parse: {
        if (lines.length <= 0) break parse;
        setInitialKeyVersion(lines[0]);
        String p = getInitialKeyVersion();
        if (!p.equals("")) {
          return;
        }
        // Fields 1 to 3 are read without a length check, so a key with fewer than four fields
        // throws ArrayIndexOutOfBoundsException, which the catch below logs together with the key.
        setName(lines[1]);
        setProjectOwner(lines[2]);
        
        String h = lines[3];
        
        // The header field is cut by position: for "ABCD123456XY" code is "ABCD", location
        // "123456" and channel "XY"; a header of nine characters or fewer gives empty location and
        // channel.
        String code = h.length() > 3 ? h.substring(0, 4) : h;
        
        String location = h.length() > 9 ? h.substring(4, 10) : "";
        
        String channel = h.length() > 10 ? h.substring(10, h.length()) : "";
        
        setProductionDate(location);
        setStations(channel);
        
        // When loadFlags returns null the parse counts as finished; otherwise control falls
        // through to the error log.
        if (flags == null) {
          return;
        }
      }
      Logger2.log.error(strings[29] + value + "");
    }
    catch (Exception ex) {
      Logger2.log.error(strings[29] + getKey() + "");
    }
  }
  
  /**
   * Memoizes detectInstalled, so files created or deleted after the first call do not change the
   * result.
   */
  @Override
  public boolean checkInstalled() {
    if (installedCache == null) {
      installedCache = detectInstalled();
    }
    return installedCache.booleanValue();
  }
  
  /**
   * The encrypted file takes precedence and means installed; a plain file alone means not
   * installed; when neither exists a warning names the plain file and the result is also false.
   */
  @NotNull
  private Boolean detectInstalled() {
    File primary = ConflictChecker.getSiteStructureCryptedFile(this);
    File secondary = ConflictChecker.getSiteStructurePlainFile(this, false);
    if (primary.exists()) {
      if (settings == null) {
        Logger2.log.warn(strings[8] + primary.toString() + strings[7]);
      }
      return Boolean.valueOf(true);
    }
    if (secondary.exists()) {
      return Boolean.valueOf(false);
    }
    Logger2.log.warn(strings[1] + secondary.toString() + strings[3]);
    return Boolean.valueOf(false);
  }
  

  /**
   * Only an installed project has its stream decrypted, with the name from buildName as the key;
   * otherwise the caller gets the same stream object back unchanged.
   */
  @Override
  public InputStream wrapStream(InputStream inputStream)
    throws CryptoException
  {
    if (checkInstalled()) {
      return CipherUtil.decryptStream(buildName(), inputStream);
    }
    return inputStream;
  }
  
  /**
   * Returns null outside a running install call.
   */
  @Override
  public Path getTempPath() {
    return tempPath;
  }
  
  /** The identifier of the project, which a project licence names. */
  public String tempPath() {
    return getProjectID();
  }

  private void setTempPath(Path value) {
    tempPath = value;
  }
  
  /**
   * Hashes the class name and the path joined by a separator string, so two objects of the same
   * class at the same path hash alike whatever their project IDs are.
   */
  @Override
  public int hashCode() {
    String className = getClass().getCanonicalName();
    String pathText = String.valueOf(getPath());
    return (className + strings[27] + pathText).hashCode();
  }
  
  /**
   * Requires a non-blank own project ID equal to the other's and equal paths; an object whose
   * m_projectId is blank compares unequal to everything, itself included.
   */
  @Override
  public boolean equals(Object obj) {
    if ((obj instanceof InstallableApp)) {
      String nameA = m_projectId;
      InstallableApp other = (InstallableApp)obj;
      if ((CollectionUtil.isBlank(nameA)) || (!nameA.equals(other.getProjectID(false))) || (!getPath().equals(other.getPath()))) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public ProjectLaunchFile getManifest()
  {
    return manifest;
  }
  
  /**
   * The manifest is built from m_path only when missing, but the access configuration is reloaded
   * on every call; with a null m_path initFromPath stops early and this still returns null.
   */
  public ProjectLaunchFile ensureManifest()
  {
    if (manifest == null) {
      initFromPath(m_path);
    }
    getAccessConfig().load(false);
    
    return manifest;
  }
  
  @Override
  public void prepareLaunch(boolean secured, boolean debug, boolean firstRun, @Nullable Task task, int slot)
  {
    // The manifest is loaded before the superclass launch logic runs, so token replacement and
    // manifest fields are available to it.
    ensureManifest();
    super.prepareLaunch(secured, debug, firstRun, task, slot);
  }
  
  /**
   * Returns false only for a null path; otherwise it builds the manifest and, when that has a
   * file, copies its fields and re-saves when the file lacks the MYP extension, which rewrites it
   * in the current format under m_path rather than under installPath.
   */
  public boolean initFromPath(Path installPath)
  {
    int[] flags = Project2.loadFlags();
    if (CollectionUtil.isNull(installPath))
      return false;
    manifest = new ProjectLaunchFile(installPath.toFile(), true, isSiteMode());
    
    if (hasManifestFile())
    {
      applyManifest();
      
      File mf = getManifestFile();
      if (!io.util.RvUtilFormat.EXT_MYP.isFileExtension(mf)) {
        Logger2.log.info(strings[33] + String.valueOf(mf));
        // In site mode the file is saved as SITE_MYP; when loadFlags returns null that is the only
        // save, otherwise an MYP save follows.
        if (isSiteMode()) {
          saveTo(m_path, PathMode.SITE_MYP);
          if (flags == null) {
            return true;
          }
        }
        
        saveTo(m_path, PathMode.MYP);
      }
    }
    return true;
  }
  

  /**
   * A null file is rejected, a file with the MYP extension is accepted at once, any other file is
   * logged and rejected only when it exists but is not writable, so a missing file passes.
   */
  private boolean checkFile(File path)
  {
    if (CollectionUtil.isNullFile(path)) {
      return false;
    }
    if (io.util.RvUtilFormat.EXT_MYP.isFileExtension(path)) {
      return true;
    }
    Logger2.log.info(strings[4] + String.valueOf(path));
    if ((path.exists()) && (!FileUtil.isWritable(path)))
    {
      Logger2.log.warn(strings[21] + String.valueOf(path));
      return false;
    }
    return true;
  }
  
  public File getManifestFile() {
    return manifest == null ? null : manifest.getFile();
  }
  
  public boolean hasManifestFile() {
    return getManifestFile() != null;
  }
  
  /**
   * Without a manifest the value comes back as given, and the superclass replacement is not
   * applied either.
   */
  @Override
  public String replaceTokens(String value)
  {
    int[] flags = Project2.loadFlags();
    if (manifest == null) {
      return value;
    }
    // with flags set, the first element is taken without a hasNext() check
    Iterator localIterator = manifest.get_LaunchVariables().getiterableSet().iterator();
    boolean checkNext = flags == null;
    while (!checkNext || localIterator.hasNext())
    {
      checkNext = true;
      Map.Entry element = (Map.Entry)localIterator.next();
      Object keyObj = element.getKey();
      Object valObj = element.getValue();
      // Entries whose key or value is not a String are skipped rather than converted.
      if (((keyObj instanceof String)) && ((valObj instanceof String))) {
        value = value.replace("" + (String)keyObj + "", (String)valObj);
      }
    }
    
    Iterator localIterator1 = manifest.get_addedLaunchVariables().getiterableSet().iterator();
    checkNext = flags == null;
    while (!checkNext || localIterator1.hasNext())
    {
      checkNext = true;
      Map.Entry element = (Map.Entry)localIterator1.next();
      Object keyObj = element.getKey();
      Object valObj = element.getValue();
      if (((keyObj instanceof String)) && ((valObj instanceof String))) {
        value = value.replace("" + (String)keyObj + "", (String)valObj);
      }
    }
    // The superclass pass runs last, on text already changed by both manifest maps.
    return super.replaceTokens(value);
  }
  
  /**
   * The switch on hashCode picks a candidate, and the equals check guards against another key
   * sharing that hash; unmatched keys go to the superclass.
   */
  @Override
  public String resolveKey(String key) {
    String str = key;
    switch (key.hashCode()) {
    case -461689289: 
      if (str.equals(strings[16])) {
        // The modification date is formatted with a pattern taken from the string table.
        return DateTimeUtils.formatDateWith(getDateModified(), strings[5]);
      }
      break;
    
    case -971477137: 
      if (str.equals(strings[30]))
      {
        return getModifiedOrigin();
      }
      break;
    }
    return super.resolveKey(key);
  }
  
  /**
   * Four key strings are handled here: two of them set the modified origin and two set the
   * modification date; every other key goes to the superclass.
   */
  @Override
  public void setProperty(String key, String value)
  {
    String str = key;
    switch (key.hashCode()) {
    case -1201678255: 
      if (str.equals(strings[13])) {
        setModifiedOrigin(value);
        return;
      }
      break;
    case -971477137: 
      if (str.equals(strings[23])) {
        setModifiedOrigin(value);
        return;
      }
      break;
    case -461689289: 
      if (str.equals(strings[11])) {
        setDateModified(value);
        return;
      }
      break;
    case 1911252889: 
      if (str.equals(strings[28])) {
        setDateModified(value);
        return;
      }
      break;
    }
    
    super.setProperty(key, value);
  }
  
  /**
   * The result is exactly what ProjectLaunchControl.is_ProjectPathValid reports for this project.
   */
  public boolean needsUpdate()
  {
    boolean bool = main.launch.ProjectLaunchControl.is_ProjectPathValid(this);
    if (bool) {
      return true;
    }
    return false;
  }
  
  /**
   * A null path counts as absent, so no file lookup happens.
   */
  public boolean isPresent()
  {
    Path p = getPath();
    if (!CollectionUtil.isNull(p)) {
      return p.toFile().exists();
    }
    return false;
  }
  
  /**
   * Runs only when the manifest and its file both exist, so a manifest without a file on disk
   * leaves every field untouched.
   */
  private void applyManifest()
  {
    if (manifest == null) {
      return;
    }
    if ((manifest.getFile() == null) || (!manifest.getFile().exists())) {
      return;
    }
    // The ID is read first and applied after all the other setters, so the manifest's ID is what
    // remains even if an earlier setter changes it.
    String arg = manifest.get_XML_PROJECT_ID();
    
    setName(manifest.get_XML_PROJECT_NAME());
    setProjectOwner(manifest.get_XML_PROJECT_OWNER());
    setCustomer(manifest.get_XML_PROJECT_CUSTOMER());
    setCustomerMail(manifest.get_XML_PROJECT_CUSTOMERMAIL());
    setTripodHeight(manifest.get_XML_PROJECT_TRIPODHEIGHT());
    setProducer(manifest.get_XML_PROJECT_PRODUCER());
    setProducerMail(manifest.get_XML_PROJECT_PRODUCERMAIL());
    setChannel(manifest.get_XML_GENERATOR_MYSURVEYVersion());
    setCategory(manifest.get_XML_GENERATOR_VERSION());
    setProductionDate(manifest.get_XML_GENERATOR_DATE());
    // The site path from the manifest replaces the project path only outside site mode.
    if (!isSiteMode())
    {
      setPath(manifest.get_XML_PROJECT_SITEPATH());
    }
    setDataFolder(manifest.get_XML_PROJECT_DATAFOLDER());
    setStations(manifest.get_XML_PROJECT_STATIONSQUANTITY());
    setSurveyDate(manifest.get_XML_PROJECT_SURVEYDATE());
    setSiteName(manifest.get_XML_PROJECT_SITE());
    setSiteOwner(manifest.get_XML_PROJECT_SITEOWNER());
    setSiteAreaName(manifest.get_XML_PROJECT_SITEAREA());
    setSitePalier(manifest.get_XML_PROJECT_SITEPALIER());
    setDescription(manifest.get_XML_PROJECT_DESCRIPTION());
    setSurveyorName(manifest.get_XML_PROJECT_SURVEYORNAME());
    setCountUHD(manifest.get_XML_PROJECT_UHD());
    setParentProjectID(manifest.get_XML_PROJECT_PARENT_ID());
    setVersion(manifest.get_XML_PROJECT_VERSION());
    setDateModified(DateTimeUtils.toDate(manifest.get_XML_PROJECT_MODIFIEDDATE()));
    setModifiedOrigin(manifest.get_XML_PROJECT_MODIFIEDBY());
    setInstalled(manifest.get_XML_PROJECT_ISLICENCED());
    setObfuscated(manifest.get_XML_PROJECT_ISOBFUSCATED());
    
    setProjectID(arg);
  }
  

  @Override
  public EditMode getAccessMode()
  {
    // Editing counts as disabled when the application state cannot supply the flag, because of the
    // Boolean.FALSE default.
    boolean editing = ApplicationState.getValue(ApplicationState::isEditingEnabled, Boolean.valueOf(false)).booleanValue();
    return editing ? EditMode.ENABLED : EditMode.READ_ONLY;
  }
  
  /**
   * Writes the manifest for forcedMode under installPath, and returns false when
   * ProjectLaunchFile.verify rejects it; otherwise it runs postInstall on the directory actually
   * used.
   */
  public boolean saveTo(Path installPath, PathMode forcedMode)
  {
    Path tp = getTempPath();
    String nm = getProjectID(true);
    if ((!CollectionUtil.isNull(tp)) && (!CollectionUtil.isBlank(nm)))
    {
      // During an install, with a named project and a differing target, the write is redirected to
      // tempPath and stamped with the current user and time.
      if (!installPath.toString().equals(tp.toString()))
      {
        installPath = tp;
        setModifiedOrigin(getAppState().userName());
        setDateModified(new Date());
        // Option type 0 is YES_NO_OPTION and a result of 1 is NO_OPTION, so answering No gives the
        // project a newly created ID.
        if (JOptionPane.showConfirmDialog(null, new PlainMessage(strings[14]), strings[31], 
          0) == 1) {
          setProjectID(createProjectID(io.project.IRvProject.ProjectType.MY_SURVEY, true));
        }
      }
    }
    
    File file = installPath.resolve(forcedMode.getFileName()).toFile();
    
    ProjectLaunchFile dummyFile = new ProjectLaunchFile(file, false, isSiteMode());
    
    // An unnamed project takes the ID read before the redirect, which may undo the ID created by
    // the dialog.
    if (!isNamed()) {
      Logger2.log.info(strings[20] + nm);
      setProjectID(nm);
    }
    
    if (!dummyFile.verify(this, file, forcedMode)) {
      return false;
    }
    postInstall(installPath);
    
    return true;
  }
  
  /**
   * In site mode the config directory path is looked up and, when loadFlags returns null, nothing
   * else is done; otherwise the data directory under parentDir goes through checkFile.
   */
  private void postInstall(Path parentDir) {
    int[] flags = Project2.loadFlags();
    if (isSiteMode()) {
      AppDirectories.getConfigDirPath();
      if (flags == null) {
        return;
      }
    }
    
    Path dataDir = parentDir.resolve(AppDirectories.getDataDirPath());
    checkFile(dataDir.toFile());
  }
  
  /**
   * tempPath is set before the superclass install so that the save done by validate lands in the
   * install target; it is cleared in finally on both success and failure.
   */
  @Override
  public boolean install(@NotNull Task parentTask, Path installPath) {
    try {
      setTempPath(installPath);
      if (!super.install(parentTask, installPath)) {
        return false;
      }
      String original = getProjectID();
      setEditable(properties.IProperty.EditableState.READ_ONLY);
      
      // validate saves to m_path, which saveTo swaps for the install target while tempPath is set.
      validate();
      String afterSave = getProjectID();
      
      parentTask.getReporter().info(strings[32] + afterSave);
      
      if (CollectionUtil.isBlank(original)) {
        setProjectID(original);
      }
    }
    catch (Exception e)
    {
      // Any exception is reported through the task's reporter with its message and turns into a
      // false result.
      parentTask.getReporter().error(strings[24] + e.getMessage());
      return false; } finally {
      setTempPath(null);
    }
    return true;
  }
  
  @Override
  public boolean validate() {
    return saveTo(m_path, PathMode.MYP);
  }
  
  /**
   * Gives the key wrapStream decrypts with: a fixed string for a portable run without a brand,
   * otherwise brand followed by language, so brand "X" with language "en" gives "Xen" and with no
   * language just "X".
   */
  public String buildName()
  {
    if ((PlatformInfo.isPortable()) && (getBrand() == null)) {
      return strings[12];
    }
    return getBrand() + (getLanguage() != null ? getLanguage() : "");
  }
  
  public ExportProfile getProfile() {
    return profile;
  }
  
  public void setProfile(ExportProfile value) {
    profile = value;
    int[] flags = Project2.loadFlags();
    
    // Dropping the licence manager keeps it from standing beside values taken from another source.
    settings = null;
    
    if (value == null)
    {
      setInstalled(false);
      setSecondaryFile(null);
      setActive(false);
      setRegion(null);
      setEdition(null);
      setBrand(null);
      if (flags == null) {
        return;
      }
    }
    setInstalled(true);
    
    setSecondaryFile(value.getFile());
    setActive(value.getActive());
    setRegion(value.getRegion());
    setEdition(value.getEdition());
    setBrand(value.getBrand());
    setObfuscated(true);
    setMSL(true);
  }
  
  /** Attaches a licence request to the project (see MySurveyProject#setLicenceRequest); null detaches it. */
  public void setReport(ReportBuilder request) {
    // Like setProfile, the licence manager is dropped first, so the request's values replace
    // whatever setSettings applied.
    settings = null;
    if (request == null)
    {
      setInstalled(false);
      setSecondaryFile(null);
      setActive(false);
      setRegion(null);
      setEdition(null);
      setBrand(null);
      return;
    }
    setInstalled(true);
    setSecondaryFile(request.getLicRequestFile());
    setActive(request.isLichasCode());
    setRegion(request.getLicHDSerial());
    setEdition(request.getLicDNS());
    setBrand(request.getSecureString());
    setObfuscated(true);
    setMSL(true);
  }
  
  /**
   * Accepts only an AppDirectories config and returns false for any other; an unactivated licence
   * throws LicenseException, and an activated one feeds its values into this project through
   * setSettings.
   */
  @Override
  public boolean attachConfig(AppPaths config)
    throws LicenseException
  {
    if ((config instanceof AppDirectories)) {
      LicenseChecker checker = new LicenseChecker(null, config, this);
      if (!checker.isActivated()) {
        throw new LicenseException(this);
      }
      setSettings(checker.getLicense());
      return true;
    }
    return false;
  }
  

  public LicenseManager getSettings()
  {
    return settings;
  }
  

  /**
   * A null value only clears the manager and leaves the copied fields as they were; a non-null one
   * also sets language from the activation code, which changes the key buildName produces.
   */
  public void setSettings(LicenseManager value)
  {
    settings = value;
    if (value != null)
    {
      setInstalled(true);
      
      setPrimaryFile(value.getLicenseFile());
      setActive(value.isForced());
      
      setLanguage(value.getActivationCode());
      setRegion(value.getUserCompany());
      setEdition(value.getUserEmail());
      setBrand(value.getUserFullName());
    }
  }
  
  /**
   * A path to an existing non-directory is replaced by its parent, so an existing file /a/b/f
   * opens /a/b, while a directory or a missing path is used as given; a matching directory yields
   * a DirectoryApp instead.
   */
  public static InstallableApp open(Path path, boolean ensureManifest)
  {
    File placeholder = path.toFile();boolean exists = placeholder.exists();
    Path installPath = (!placeholder.isDirectory()) && (exists) ? path.getParent() : path;
    if (DirectoryApp.matches(installPath)) {
      return new DirectoryApp(installPath);
    }
    
    InstallableApp appInfo = new InstallableApp(installPath);
    if (ensureManifest) {
      appInfo.ensureManifest();
    }
    return appInfo;
  }
  

  public void setFlag(boolean value)
  {
    isSubProject = value;
  }
  
  /**
   * False for a blank ID and for the reserved ID value held in the string table.
   */
  public final boolean isNamed() {
    String nm = m_projectId;
    if (CollectionUtil.isBlank(nm)) {
      return false;
    }
    return !strings[6].equals(nm);
  }
  

  /**
   * Does nothing without content; the file item comes from the document properties or, failing
   * that, from the export settings, and without one no metadata is written.
   */
  @Override
  protected void applyMetadata(@NotNull ExportSettings editable, @Nullable ProjectDocument content)
  {
    if (content == null) {
      return;
    }
    XmlProperties personalization = content.getProperties();
    Object modifiedObject = personalization.getObject(strings[10]);
    if (!(modifiedObject instanceof FileItem)) {
      modifiedObject = editable.getItem();
    }
    if ((modifiedObject instanceof FileItem)) {
      FileItem item = (FileItem)modifiedObject;
      personalization.set(strings[26], item);
      String pathStr = item.getPath().toString();
      personalization.set(strings[15], (Object)pathStr);
      
      content.setFile(item.getFile(false));
      content.set(DateField.CREATED, Long.valueOf(item.getDate(false).getTime()), false);
      content.set(DateField.MODIFIED, (Object)item.getLabel(), false);
      content.set(DateField.ACCESSED, Long.valueOf(item.getDate(false).getTime()), true);
      content.fireChange(ChangeType.GROUP_MODIFIED_LIGHT, false, ChangeScope.globally);
      
      // The revision is the document's own timestamp, unless it has exactly one child, whose
      // timestamp is used instead: one child stamped T gives the item revision T.
      long newRevision = content.getTimestamp().getTime();
      if (content.getCount() == 1) {
        ProjectDocument singleChild = content.getChild(0);
        newRevision = singleChild.getTimestamp().getTime();
      }
      item.setTimestamp(newRevision);
      
      item.setStatus(ItemStatus.UP_TO_DATE);
      
      registerEntry(item);
      
      Logger2.log.debug(strings[18]);
      Logger2.log.debug(strings[0]);
      
      // An attached progress row is completed at 100 and then swapped for a message panel in the
      // hover popup host.
      ProgressRow progressRow = (ProgressRow)personalization.getObject(strings[25]);
      if (progressRow != null) {
        progressRow.setProgress(Float.valueOf(100.0F));
        MessageHost rootLoader = HoverPopupHost.getInstance();
        MessagePanel finishedProgress = new MessagePanel(rootLoader);
        finishedProgress.setMessage(strings[19]);
        rootLoader.replace(progressRow, finishedProgress);
        rootLoader.show(finishedProgress);
      }
    }
  }
  
  /**
   * Links the item's export settings to the data of every visible managed item whose export path
   * equals its own; the result is false in every case, including when there are no export
   * settings.
   */
  private boolean registerEntry(@NotNull FileItem item)
  {
    ExportSettings entry = item.getExport();
    if (entry == null) {
      return false;
    }
    Path path = entry.getPath();
    ApplicationState.defaults().getItemManager()
      .forEachEntry(element -> {
        if (element.isHidden()) {
          return;
        }
        ExportSettings elementEntry = element.getExport();
        Path elementPath = elementEntry.getPath();
        if (path.equals(elementPath)) {
          entry.link(elementEntry.getData(), true);
        }
      });
    return false;
  }
  
  @Override
  public void releaseAll()
  {
    int[] flags = Project2.loadFlags();
    // The superclass releases first, then each managed item of this project that has export
    // settings releases them.
    super.releaseAll();
    
    List<FileItem> entries = ApplicationState.defaults().getItemManager().find(this, false, true);
    
    if (!CollectionUtil.isNullOrEmpty(entries)) {
      Iterator<FileItem> iterator = entries.iterator();
      boolean checkNext = flags == null;
      while (!checkNext || iterator.hasNext()) {
        checkNext = true;
        ExportSettings entry = iterator.next().getExport();
        if (entry != null) {
          entry.release();
        }
      }
    }
  }
  
  @Override
  public void onRefresh()
  {
    super.onRefresh();
    writeList();
  }
  
  /**
   * Writes the export settings of this project's items that have a source into an archive file
   * under the user root directory, headed by the registry header; items without export settings or
   * without a source are left out.
   */
  private void writeList() {
    int[] flags = Project2.loadFlags();
    String header = SettingsRegistry.getHeader();
    Path filePath = userRootDirectory().resolve(strings[17]);
    File file = new File(filePath.toString());
    
    List<FileItem> entries = ApplicationState.defaults().getItemManager().find(this, false, true);
    List<ExportSettings> entryList = new ArrayList<>();
    Iterator<FileItem> iterator = entries.iterator();
    boolean checkNext = flags == null;
    while (!checkNext || iterator.hasNext()) {
      checkNext = true;
      ExportSettings entry = iterator.next().getExport();
      if ((entry != null) && (entry.getSource() != null)) {
        entryList.add(entry);
      }
    }
    ArchiveWriter.writeArchive(entryList, file, header);
  }
  
  @Override
  public boolean checkMyp() {
    // Verifies the MYP launch file under the current project path.
    return verifyFile(PathMode.MYP, getPath());
  }
  
  public boolean verifyFile(PathMode mode, Path path) {
    File file = path.resolve(mode.getFileName()).toFile();
    ProjectLaunchFile mypFile = new ProjectLaunchFile(file, false, isSiteMode());
    // The secured-launch-file reason is recorded on the launch file before verify runs.
    mypFile.setUpgradefeatureDate(main.launch.ProjectLaunchControl.ProjectUpdateReasonEnum.SECUREDLAUNCHFILE.getName());
    return mypFile.verify(this, file, mode);
  }
  
  @NotNull
  public Map<String, String> getValues()
  {
    // A manifest gives its added launch variables as a map; without one a fresh, empty HashMap is
    // returned.
    if (getManifest() != null) {
      return getManifest().get_addedLaunchVariables().toMap();
    }
    return new HashMap<>();
  }
  
  public Element createElement(Document document) {
    return null;
  }
  
  /** The name of the project (see RvProject#getName); an empty name writes no access record. */
  public String getLocation() {
    return getName();
  }

  /** The project identifier that names the access record (see RvProject#getProjectID). */
  public String getRecordName() {
    return getProjectID();
  }

  public static final String CONFIG_KEY;
  private static final String[] strings;
  static {
    // Both calls fill one 34-slot table; the second starts at the index the first one returned, so
    // their entries follow on without a gap.
    String[] arrayOfString = new String[34];
    int count = unpackStrings("", 115, arrayOfString, 0);
    unpackStrings("", 92, arrayOfString, count);
    strings = arrayOfString;
    CONFIG_KEY = strings[22];
    WORK_DIR = Paths.get(strings[9]);
  }
  
  // Decodes a packed string table: the first chunk is 29 chars long, every later one is preceded by its length.
  private static int unpackStrings(String packed, int key, String[] target, int count)
  {
    int length = packed.length();
    int chunkLength = 29;
    int offset = -1;
    // offset starts at -1 so that the increment lands on 0 for the first chunk, and on later
    // rounds it steps past the length character just read.
    for (;;) {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        // The mask cycles with period seven and is combined with the key by XOR, so position 8
        // uses mask 20 just as position 1 does.
        switch (index % 7) {
        case 0:  mask = 100; break;
        case 1:  mask = 20; break;
        case 2:  mask = 119; break;
        case 3:  mask = 30; break;
        case 4:  mask = 1; break;
        case 5:  mask = 74; break;
        default:  mask = 107;
        }
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      // Each decoded chunk is interned and stored at the next slot, and the running count is
      // returned once the input is used up.
      target[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= length) {
        return count;
      }
      // After a chunk, offset points at a character whose numeric value is the length of the next
      // chunk.
      chunkLength = packed.charAt(offset);
    }
  }
}
