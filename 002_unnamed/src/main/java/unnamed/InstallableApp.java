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
  private FileUtils2 manifest;
  
  private Date lastUpdated = null;
  private String title = "";
  private String category = "";
  private String author = "";
  private String channel = null;
  protected LicenseManager settings = null;
  protected Dialog3 profile = null;
  private File primaryFile = null;
  private File secondaryFile = null;
  protected boolean installed = false;
  protected boolean active = false;
  protected String language = null;
  protected String region = null;
  protected String edition = null;
  protected String brand = null;
  private Path tempPath = null;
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
  

  public InstallableApp(String value) {
    this((Path)null);
    
    int[] flags = Project2.loadFlags();
    try
    {
      manifest = null;
      setSource(value);
      
      value = readSource();
      if (!value.contains("")) {
        Logger2.log.error(strings[2] + value + "");
        return;
      }
      
      if (value.equals(""))
        return;
      setCode(value);
      
      String[] lines = value.split(Pattern.quote(""));
      parse: {
        if (lines.length <= 0) break parse;
        setPlatform(lines[0]);
        String p = getPlatform();
        if (!p.equals("")) {
          return;
        }
        setCode(lines[1]);
        setVersion(lines[2]);
        
        String h = lines[3];
        
        String code = h.length() > 3 ? h.substring(0, 4) : h;
        
        String location = h.length() > 9 ? h.substring(4, 10) : "";
        
        String channel = h.length() > 10 ? h.substring(10, h.length()) : "";
        
        setSubtitle(location);
        setOwner(channel);
        
        if (flags == null) {
          return;
        }
      }
      Logger2.log.error(strings[29] + value + "");
    }
    catch (Exception ex) {
      Logger2.log.error(strings[29] + readSource() + "");
    }
  }
  
  @Override
  public boolean checkInstalled() {
    if (installedCache == null) {
      installedCache = detectInstalled();
    }
    return installedCache.booleanValue();
  }
  
  @NotNull
  private Boolean detectInstalled() {
    File primary = ConflictChecker.primaryFile(this);
    File secondary = ConflictChecker.secondaryFile(this, false);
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
  

  @Override
  public InputStream wrapStream(InputStream inputStream)
    throws CryptoException
  {
    if (checkInstalled()) {
      return CipherUtil.decryptStream(buildName(), inputStream);
    }
    return inputStream;
  }
  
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
  
  @Override
  public int hashCode() {
    String className = getClass().getCanonicalName();
    String pathText = String.valueOf(getInstallPath());
    return (className + strings[27] + pathText).hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    if ((obj instanceof InstallableApp)) {
      String nameA = name;
      InstallableApp other = (InstallableApp)obj;
      if ((CollectionUtil.isBlank(nameA)) || (!nameA.equals(other.getName(false))) || (!getInstallPath().equals(other.getInstallPath()))) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public FileUtils2 getManifest()
  {
    return manifest;
  }
  
  public FileUtils2 ensureManifest()
  {
    if (manifest == null) {
      initFromPath(rootPath);
    }
    getLock().setFlag(false);
    
    return manifest;
  }
  
  @Override
  public void prepareLaunch(boolean secured, boolean debug, boolean firstRun, @Nullable Task task, int slot)
  {
    ensureManifest();
    super.prepareLaunch(secured, debug, firstRun, task, slot);
  }
  
  public boolean initFromPath(Path installPath)
  {
    int[] flags = Project2.loadFlags();
    if (CollectionUtil.isNull(installPath))
      return false;
    manifest = new FileUtils2(installPath.toFile(), true, isInstalledMode());
    
    if (hasManifestFile())
    {
      applyManifest();
      
      File mf = getManifestFile();
      if (!FileCheckers.fileChecker.check(mf)) {
        Logger2.log.info(strings[33] + String.valueOf(mf));
        if (isInstalledMode()) {
          saveTo(rootPath, PathMode.SITE_MYP);
          if (flags == null) {
            return true;
          }
        }
        
        saveTo(rootPath, PathMode.MYP);
      }
    }
    return true;
  }
  

  private boolean checkFile(File path)
  {
    if (CollectionUtil.isNullFile(path)) {
      return false;
    }
    if (FileCheckers.fileChecker.check(path)) {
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
  
  @Override
  public String replaceTokens(String value)
  {
    int[] flags = Project2.loadFlags();
    if (manifest == null) {
      return value;
    }
    // with flags set, the first element is taken without a hasNext() check
    Iterator localIterator = manifest.getValues().getEntries().iterator();
    boolean checkNext = flags == null;
    while (!checkNext || localIterator.hasNext())
    {
      checkNext = true;
      Map.Entry element = (Map.Entry)localIterator.next();
      Object keyObj = element.getKey();
      Object valObj = element.getValue();
      if (((keyObj instanceof String)) && ((valObj instanceof String))) {
        value = value.replace("" + (String)keyObj + "", (String)valObj);
      }
    }
    
    Iterator localIterator1 = manifest.getFields().getEntries().iterator();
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
    return super.replaceTokens(value);
  }
  
  @Override
  public String resolveKey(String key) {
    String str = key;
    switch (key.hashCode()) {
    case -461689289: 
      if (str.equals(strings[16])) {
        return DateTimeUtils.formatDateWith(getLastUpdated2(), strings[5]);
      }
      break;
    
    case -971477137: 
      if (str.equals(strings[30]))
      {
        return getProfile2();
      }
      break;
    }
    return super.resolveKey(key);
  }
  
  @Override
  public void setProperty(String key, String value)
  {
    String str = key;
    switch (key.hashCode()) {
    case -1201678255: 
      if (str.equals(strings[13])) {
        setDetail(value);
        return;
      }
      break;
    case -971477137: 
      if (str.equals(strings[23])) {
        setDetail(value);
        return;
      }
      break;
    case -461689289: 
      if (str.equals(strings[11])) {
        setDateValue(value);
        return;
      }
      break;
    case 1911252889: 
      if (str.equals(strings[28])) {
        setDateValue(value);
        return;
      }
      break;
    }
    
    super.setProperty(key, value);
  }
  
  public boolean needsUpdate()
  {
    boolean bool = DependencyChecker.check(this);
    if (bool) {
      return true;
    }
    return false;
  }
  
  public boolean isPresent()
  {
    Path p = getInstallPath();
    if (!CollectionUtil.isNull(p)) {
      return p.toFile().exists();
    }
    return false;
  }
  
  private void applyManifest()
  {
    if (manifest == null) {
      return;
    }
    if ((manifest.getFile() == null) || (!manifest.getFile().exists())) {
      return;
    }
    String arg = manifest.getName();
    
    setCode(manifest.getCode());
    setVersion(manifest.getVersion());
    setRevision(manifest.getRevision());
    setBuild(manifest.getBuild());
    setDescription(manifest.getDescription());
    setHash(manifest.getHash());
    setSize(manifest.getSize());
    setChannel(manifest.getChannel());
    setCategory(manifest.getCategory());
    setSubtitle(manifest.getSubtitle());
    if (!isInstalledMode())
    {
      setIcon(manifest.getIcon());
    }
    setPage(manifest.getPage());
    setOwner(manifest.getOwner());
    setBody(manifest.getBody());
    setEnabled(manifest.isEnabled());
    setVisible(manifest.isVisible());
    setCount(manifest.getCount());
    setLimit(manifest.getLimit());
    setOffset(manifest.getOffset());
    setMode(manifest.getMode());
    setMeta(manifest.getMeta());
    setKind(manifest.getKind());
    setPriority(manifest.getPriority());
    setStamp(DateTimeUtils.toDate(manifest.getStamp()));
    setDetail(manifest.getDetail());
    setNote(manifest.getNote());
    setPinned(manifest.getPinned());
    
    setName(arg);
  }
  

  @Override
  public EditMode getAccessMode()
  {
    boolean editing = ((Boolean)Settings3.getValue(Settings3::isEditingEnabled, Boolean.valueOf(false))).booleanValue();
    return editing ? EditMode.ENABLED : EditMode.READ_ONLY;
  }
  
  public boolean saveTo(Path installPath, PathMode forcedMode)
  {
    Path tp = getTempPath();
    String nm = getName(true);
    if ((!CollectionUtil.isNull(tp)) && (!CollectionUtil.isBlank(nm)))
    {
      if (!installPath.toString().equals(tp.toString()))
      {
        installPath = tp;
        setDetail(getWorkspace().getHistory());
        setStamp(new Date());
        if (JOptionPane.showConfirmDialog(null, new PlainMessage(strings[14]), strings[31], 
          0) == 1) {
          setName(askSurvey(SurveyKind.MY_SURVEY, true));
        }
      }
    }
    
    File file = installPath.resolve(forcedMode.getFileName()).toFile();
    
    FileUtils2 dummyFile = new FileUtils2(file, false, isInstalledMode());
    
    if (!isNamed()) {
      Logger2.log.info(strings[20] + nm);
      setName(nm);
    }
    
    if (!dummyFile.verify(this, file, forcedMode)) {
      return false;
    }
    postInstall(installPath);
    
    return true;
  }
  
  private void postInstall(Path parentDir) {
    int[] flags = Project2.loadFlags();
    if (isInstalledMode()) {
      AppDirectories.getConfigDirPath();
      if (flags == null) {
        return;
      }
    }
    
    Path dataDir = parentDir.resolve(AppDirectories.getDataDirPath());
    checkFile(dataDir.toFile());
  }
  
  @Override
  public boolean install(@NotNull Task parentTask, Path installPath) {
    try {
      setTempPath(installPath);
      if (!super.install(parentTask, installPath)) {
        return false;
      }
      String original = getStatus();
      setEnabledState(EditMode.READ_ONLY);
      
      validate();
      String afterSave = getStatus();
      
      parentTask.getReporter().info(strings[32] + afterSave);
      
      if (CollectionUtil.isBlank(original)) {
        setName(original);
      }
    }
    catch (Exception e)
    {
      parentTask.getReporter().error(strings[24] + e.getMessage());
      return false; } finally {
      setTempPath(null);
    }
    return true;
  }
  
  @Override
  public boolean validate() {
    return saveTo(rootPath, PathMode.MYP);
  }
  
  public String buildName()
  {
    if ((Platform2.isPortable()) && (getBrand() == null)) {
      return strings[12];
    }
    return getBrand() + (getLanguage() != null ? getLanguage() : "");
  }
  
  public Dialog3 getProfile() {
    return profile;
  }
  
  public void setProfile(Dialog3 value) {
    profile = value;
    int[] flags = Project2.loadFlags();
    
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
    setReady(true);
    setLoaded(true);
  }
  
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
  

  public void setSettings(LicenseManager value)
  {
    settings = value;
    if (value != null)
    {
      setInstalled(true);
      
      setPrimaryFile(value.getSourcePath());
      setActive(value.getActive());
      
      setLanguage(value.getSavedEdition());
      setRegion(value.getRegion());
      setEdition(value.getEdition());
      setBrand(value.getBrand());
    }
  }
  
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
    statusLabel = value;
  }
  
  public final boolean isNamed() {
    String nm = name;
    if (CollectionUtil.isBlank(nm)) {
      return false;
    }
    return !strings[6].equals(nm);
  }
  

  @Override
  protected void applyMetadata(@NotNull ExportSettings editable, @Nullable Document3 content)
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
      content.set(ChangeType.GROUP_MODIFIED_LIGHT, false, ChangeScope.globally);
      
      long newRevision = content.getTimestamp();
      if (content.getCount() == 1) {
        Document3 singleChild = content.getChild(0);
        newRevision = singleChild.getTimestamp();
      }
      item.setTimestamp(newRevision);
      
      item.setStatus(ItemStatus.UP_TO_DATE);
      
      registerEntry(item);
      
      Logger2.log.debug(strings[18]);
      Logger2.log.debug(strings[0]);
      
      ProgressRow progressRow = (ProgressRow)personalization.getObject(strings[25]);
      if (progressRow != null) {
        progressRow.setProgress(Float.valueOf(100.0F));
        ConfigLoader rootLoader = Settings3.getRoot().getLoader();
        ProgressUpdate finishedProgress = new ProgressUpdate(rootLoader);
        finishedProgress.setLabel(strings[19]);
        rootLoader.attach(progressRow, finishedProgress);
        rootLoader.start(finishedProgress);
      }
    }
  }
  
  private boolean registerEntry(@NotNull FileItem item)
  {
    ExportSettings entry = item.getExport();
    if (entry == null) {
      return false;
    }
    Path path = entry.getPath();
    Settings3.getRoot().getEntries()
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
    super.releaseAll();
    
    List<FileItem> entries = getWorkspace().getEntries().find(this, false, true);
    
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
  
  private void writeList() {
    int[] flags = Project2.loadFlags();
    String header = SettingsRegistry.getHeader();
    Path filePath = getBaseDir().resolve(strings[17]);
    File file = new File(filePath.toString());
    
    List<FileItem> entries = getWorkspace().getEntries().find(this, false, true);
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
    return verifyFile(PathMode.MYP, getInstallPath());
  }
  
  public boolean verifyFile(PathMode mode, Path path) {
    File file = path.resolve(mode.getFileName()).toFile();
    FileUtils2 mypFile = new FileUtils2(file, false, isInstalledMode());
    mypFile.setFlagValue(Flag.SECUREDLAUNCHFILE.getValue());
    return mypFile.verify(this, file, mode);
  }
  
  @NotNull
  public Map<String, String> getValues()
  {
    if (getManifest() != null) {
      return getManifest().getFields().getMap();
    }
    return new HashMap<>();
  }
  
  public Element createElement(Document document) {
    return null;
  }
  
  public static final String CONFIG_KEY;
  private static final String[] strings;
  static {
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
    for (;;) {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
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
      target[count++] = new String(chars).intern();
      offset += chunkLength;
      if (offset >= length) {
        return count;
      }
      chunkLength = packed.charAt(offset);
    }
  }
}
