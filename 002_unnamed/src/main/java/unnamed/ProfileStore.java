/*
 * Keeps ProjectInfo profiles in memory, keyed by upper-cased full label, and moves them between
 * that map and XML files. Loading lists the files in a directory that pass fileFilter, parses each
 * with ProjectInfo.load and adds the entries it returns. Saving builds a DOM document with version
 * and build-time attributes and one element per profile, then writes it to a file named by
 * buildFileName. Each instance also carries its own descriptive fields and a random UUID. Element
 * names, attribute names and file extensions come from the strings table filled once at class
 * initialization, so any static use of strings must come after that block.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Store all profiles
 */
public final class ProfileStore implements Marker {

  /**
   * Sorts by ProjectInfo date in descending order, so the newest profile comes first.
   */
  private static final Comparator<ProjectInfo> sortOrder = Comparator.comparing(ProjectInfo::getDate).reversed();
  /**
   * Created empty by the constructor; addProfile writes every entry under its upper-cased full
   * label, so a later entry with the same label replaces the earlier one.
   */
  private Map<String, ProjectInfo> profiles;

  private static final String[] strings;

  // decodes the two encoded string tables, chunk by chunk
  static {
    // Holds at most 51 entries; count advances once per decoded chunk across both tables.
    String[] decoded = new String[51];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    int chunkLength = 6;
    int pos = -1;
    int key = 80;
    boolean lastPart = false;
    while (true) {
      pos++;
      // pos starts at -1 and is pre-incremented, so the first chunk begins at 0; after a chunk pos
      // sits on the char that gives the next chunk's length, and the next increment steps past it.
      // With length 6: chars 0 to 5 are read, pos becomes 6, charAt(6) is the new length, and the
      // next chunk starts at 7.
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        // The mask repeats every seven chars and restarts at index 0 for each chunk.
        switch (index % 7) {
          case 0:
            mask = 127;
            break;
          case 1:
            mask = 68;
            break;
          case 2:
            mask = 57;
            break;
          case 3:
            mask = 95;
            break;
          case 4:
            mask = 3;
            break;
          case 5:
            mask = 91;
            break;
          default:
            mask = 42;
            break;
        }
        // The key and mask are combined before the XOR; for example, key 80 with mask 127 gives 80
        // ^ 127 = 47.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      // Interning lets equal decoded strings share one instance.
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      // lastPart is set only after the first table ends, so the loop stops when the second table
      // runs out.
      if (lastPart) {
        break;
      }
      lastPart = true;
      data = "";
      dataLength = data.length();
      // The second table starts with a fixed first chunk length of 17 and uses key 97 instead of
      // 80.
      chunkLength = 17;
      pos = -1;
      key = 97;
    }
    strings = decoded;
  }

  /**
   * Builds 15 instances through the seven-argument constructor, each with empty notes and comment.
   */
  private static ProfileStore[] createDefaults() {

    ProfileStore[] list = new ProfileStore[15];
    list[0] = new ProfileStore(strings[21], strings[30], strings[1], "", "", false, Edition.EDFSTANDARD);
    list[1] = new ProfileStore(strings[25], strings[50], strings[39], "", "", false, Edition.EDFSTANDARD);
    list[2] = new ProfileStore(strings[0], strings[13], strings[22], "", "", true, Edition.EDFAVANCEE);
    list[3] = new ProfileStore(strings[3], strings[16], strings[35], "", "", false, Edition.EDFAVANCEE);
    list[4] = new ProfileStore(strings[28], strings[47], strings[18], "", "", false, Edition.EDFSTANDARD);
    list[5] = new ProfileStore(strings[48], strings[7], strings[32], "", "", false, Edition.EDFSTANDARD);
    list[6] = new ProfileStore(strings[33], strings[45], strings[23], "", "", false, Edition.EDFSTANDARD);
    list[7] = new ProfileStore(strings[27], strings[17], strings[37], "", "", true, Edition.EDFAVANCEE);
    list[8] = new ProfileStore(strings[31], strings[24], strings[26], "", "", false, Edition.EDFAVANCEE);
    list[9] = new ProfileStore(strings[4], strings[6], strings[46], "", "", false, Edition.EDFSTANDARD);
    list[10] = new ProfileStore(strings[48], strings[7], strings[32], "", "", false, Edition.EDFSTANDARD);
    list[11] = new ProfileStore(strings[33], strings[45], strings[23], "", "", false, Edition.EDFSTANDARD);
    list[12] = new ProfileStore(strings[27], strings[17], strings[37], "", "", true, Edition.EDFAVANCEE);
    list[13] = new ProfileStore(strings[31], strings[24], strings[26], "", "", false, Edition.EDFAVANCEE);
    list[14] = new ProfileStore(strings[4], strings[6], strings[46], "", "", false, Edition.EDFSTANDARD);
    return list;
  }

  /**
   * The label becomes both path and name, and the date becomes both title and subtitle; enabled
   * starts false and the type is UNDEFINED.
   */
  public ProfileStore(String label, String date) {
    this(label, date, date, "", "", "", false, Edition.UNDEFINED);
  }

  /**
   * Passes prefix twice, so the same value becomes both the path and the name.
   */
  private ProfileStore(String prefix, String label, String date, String notes, String comment, boolean readOnly, Edition type) {
    this(prefix, prefix, label, date, notes, comment, readOnly, type);
  }

  /**
   * Arguments go to fields by position, not by parameter name: the second sets path, the first
   * sets name, then title, subtitle and notes in order. The boolean argument sets enabled; the
   * readOnly field keeps its default of false.
   */
  private ProfileStore(String prefix, String label, String date, String path, String pfd, String comment, boolean readOnly, Edition type) {
    setPath(label);
    setName(prefix);
    setTitle(date);
    setSubtitle(path);
    setNotes(pfd);
    setComment(comment);
    setEnabled(readOnly);
    setType(type);
    // Every instance gets a fresh random UUID; setUuid can replace it afterwards.
    uuid = UUID.randomUUID();
    profiles = new HashMap<>();
  }

  private boolean readOnly;

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  private boolean locked;

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isLocked() {
    return locked;
  }

  private String name = "";

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  private String path = "";

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    // The value is stored after AppDirectories.normalize, so getPath returns the normalized form.
    this.path = AppDirectories.normalize(path);
  }

  private String title = "";

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  private String subtitle = "";

  public String getSubtitle() {
    return subtitle;
  }

  public void setSubtitle(String details) {
    this.subtitle = details;
  }

  private String notes = "";

  public String getNotes() {
    return notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  private String comment = "";

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  private boolean enabled = false;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  private Edition type;

  public Edition getType() {
    return type;
  }

  public void setType(Edition type) {
    this.type = type;
  }

  private boolean dirty = false;

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  private UUID uuid = null;

  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  /**
   * Static initializers run in source order, so this line depends on the strings block above it;
   * moved above that block, it would index a null array.
   */
  public static final FileExtension fileFilter = new NameFilter(strings[5]);

  public List<ProjectInfo> sortedProfiles() {
    // Sorting a copy leaves the map untouched, and the caller may change the returned list freely.
    List<ProjectInfo> list = new ArrayList<>(profiles.values());
    list.sort(sortOrder);
    return list;
  }

  public String getFileName(ProjectInfo2 suffix) {
    return buildFileName(this.name, suffix);
  }

  /**
   * With a suffix, the result is the normalized prefix, then suffix.getSuffix(true), then
   * strings[15]; with null, it is the normalized prefix followed by strings[20], with nothing in
   * between.
   */
  public static String buildFileName(String prefix, ProjectInfo2 suffix) {
    String s1 = AppDirectories.normalize(prefix);
    String mid = suffix != null ? suffix.getSuffix(true) : "";
    String ext = suffix != null ? strings[15] : strings[20];
    return s1 + mid + ext;
  }

  public static boolean fileExists(Path base, String word, ProjectInfo2 info) {
    String name = buildFileName(word, info);
    // A relative name is resolved against base, so the check only looks inside that directory.
    Path file = base.resolve(name);
    File replicaFile = file.toFile();
    return replicaFile.exists();
  }

  public ProjectInfo findProfile(String name, InstallableApp profile) {
    // A null profile searches with an empty suffix, which falls back to the upper-cased name
    // alone.
    return (profile != null ? findProfileByKey(name, profile.getSuffix(true)) : findProfileByKey(name, ""));
  }

  public ProjectInfo findProfileByKey(String name, String suffix) {
    ProjectInfo previous;
    // With a blank suffix the key is the upper-cased name; with a suffix it is name plus suffix
    // with case unchanged. addProfile stores keys in upper case, so a suffixed key matches only if
    // both parts are already upper case.
    String key = name.toUpperCase();
    if (!CollectionUtil.isBlank(suffix)) {
      key = name + suffix;
    }
    // If the computed key is absent, the entry stored under the name exactly as given is returned,
    // or null if there is none.
    previous = profiles.get(name);
    return profiles.getOrDefault(key, previous);
  }

  public ProjectInfo getOrCreate(AppDirectories gy, InstallableApp detail) {
    ProjectInfo entry = findProfile(gy.getDefaultName(), detail);
    if (entry == null) {
      String defaultName = gy.getDefaultName();
      entry = new ProjectInfo(defaultName, detail);
      entry.setNote(gy.describe(true));
      entry.setDate(gy.getDate(detail));
      entry.setPrefix(defaultName);
      // This second setPrefix call replaces the one before it, so the new entry's prefix ends up
      // as describe(false).
      entry.setPrefix(gy.describe(false));
      addProfile(entry);
    }
    return entry;
  }

  public ProjectInfo addProfile(ProjectInfo store) {
    // A previous entry under the same key is replaced; the argument is returned, not the replaced
    // entry.
    ProjectInfo previous = profiles.put(store.getFullLabel().toUpperCase(), store);
    return store;
  }

  public void loadFromSettings(AppDirectories gy) {
    loadDirectory(gy.getDefaultPath(), false);
  }

  public void loadDirectory(Path file, boolean recuperate) {
    boolean b = ValuePanel.isQuiet();
    // A null path loads nothing and returns without logging.
    if (CollectionUtil.isNull(file)) {
      return;
    }
    File folder = file.toFile();
    List<File> list = FileUtil.listFiles(folder, fileFilter, recuperate);
    if (CollectionUtil.isEmpty(list)) {
      Logger2.LOGGER.info(strings[42], fileFilter, file);
      return;
    }
    // Files load in the order listFiles returns them, so an entry from a later file replaces one
    // with the same key from an earlier file.
    for (File item : list) {
      loadFile(item);
    }
  }

  public void loadFile(File file) {
    loadFileWith(file, null);
  }

  public void loadFileWith(File file, InstallableApp profile) {
    boolean v = ValuePanel.isVerbose();
    List<ProjectInfo> removedEntries = null;
    try {
      // A parse or read failure is logged at debug level only; removedEntries then stays null and
      // the method returns without changing the store.
      removedEntries = ProjectInfo.load(file, null);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      Logger2.LOGGER.debug(Logger2.format(ex));


    }
    if (!CollectionUtil.isEmpty(removedEntries)) {
      // Every file that yields entries resets this store's path to its first entry's name, so
      // after loadDirectory the last such file wins.
      setPath(removedEntries.get(0).getName());
    }
    if (removedEntries == null) {
      return;
    }
    for (ProjectInfo item : removedEntries) {
      // Entries get the given folder before they are added; through loadFile that folder is null.
      item.setFolder(profile);
      addProfile(item);
    }
  }

  public void saveXml(InstallableApp detail, boolean complete, String name, Path file) {
    boolean v = ValuePanel.isQuiet();
    try {
      DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docbuilder = docfactory.newDocumentBuilder();
      Document doc = docbuilder.newDocument();
      Element root = doc.createElement(strings[11]);
      doc.appendChild(root);
      root.setAttribute(strings[36], BuildInfo.getVersionText());
      root.setAttribute(strings[44], BuildInfo.getBuildTime());
      // complete writes every profile, newest first; otherwise only the profile found for name and
      // detail is written.
      if (complete) {
        for (ProjectInfo profile : sortedProfiles()) {
          writeProfile(doc, root, profile, "");
        }
      } else {
        ProjectInfo profile = findProfile(name, detail);
        if (profile != null) {
          writeProfile(doc, root, profile, "");
        } else {
          // When nothing is found and detail is null, no warning is logged and the file holds only
          // the root element.
          if (detail != null) {
            Logger2.warning(strings[41], detail.getSuffix(true));
          }
        }
      }
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(strings[2], strings[29]);
      transformer.setOutputProperty(strings[34], "");
      DOMSource source = new DOMSource(doc);
      // The file name comes from this store's name and detail, not from the name argument.
      File target = PathUtil.resolve(file, getFileName(detail));
      StreamResult result = new StreamResult(target);
      transformer.transform(source, result);
    } catch (ParserConfigurationException pce) {
      Logger2.LOGGER.debug(Logger2.format(pce));
    } catch (TransformerException tfe) {
      Logger2.LOGGER.debug(Logger2.format(tfe));
    }
  }

  protected void writeProfile(Document doc, Element page, ProjectInfo item, String prefix) {
    Element root2 = doc.createElement(strings[12]);
    boolean silent = ValuePanel.isVerbose();
    page.appendChild(root2);
    String chunk = item.getPrefix();
    root2.setAttribute(strings[14], chunk);
    root2.setAttribute(strings[19], item.getLabel());
    // This writes the store's own path, not the item's, so every profile element in one document
    // carries the same value.
    XmlHelper.appendNamedText(doc, root2, strings[49], getPath());
    XmlHelper.appendNamedText(doc, root2, strings[10], item.getNote());
    XmlHelper.appendNamedText(doc, root2, strings[8], item.getFolderPath().toString());
    XmlHelper.appendNamedText(doc, root2, strings[43], String.valueOf(item.isEnabled()));
    XmlHelper.appendNamedText(doc, root2, strings[9], item.getPath().toString());
    XmlHelper.appendNamedText(doc, root2, strings[38], item.getFormattedDate());
    // A null or empty prefix is replaced by the current user name before it is written.
    if (prefix == null || prefix.equals("")) {
      prefix = AppDirectories.getInstance().getUserName();
    }
    XmlHelper.appendNamedText(doc, root2, strings[40], prefix);
    // The verbose flag is changed only when no AppContext is current, and it is set to the
    // opposite of the value read at the start of this method.
    if (AppContext.current() == null) {
      ValuePanel.setVerbose(!silent);
    }
  }

}
