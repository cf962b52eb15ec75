/*
 * Writes reports and exports for a project or item, either as text files or through the XML, OBJ
 * and external-tool writers. It also formats values, points, widths and angles for those files.
 * Nearly every literal (file suffixes, header lines, format patterns, log messages) comes from one
 * shared string table, which the static initializer fills before any other static field is set.
 * The report writers each collect lines in a list and let the ConfigEvent append its own lines.
 * Per-group exports split items by group name with groupListByName and then write one file per
 * group.
 */
package unnamed;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.logging.log4j.Logger;
import org.jogamp.vecmath.Tuple3f;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportWriter {
    /**
     * Locale used by putFormattedValue, so values stored through it always use French number
     * formatting rather than the JVM default locale.
     */
    private static final Locale frenchLocale;
    /**
     * Number of fraction digits putFormattedValue passes to formatValue for non-whole numbers and
     * bounded quantities.
     */
    private static final int decimalPlaces = 5;
    public static final LocalizedMessage ACCURACY_LENGTH;
    public static final LocalizedMessage ACCURACY_AREA;
    public static final LocalizedMessage ACCURACY_VOLUME;
    public static final LocalizedMessage ACCURACY_MASS;
    public static final LocalizedMessage ACCURACY_TIME;
    public static final LocalizedMessage ACCURACY_ANGLE;
    public static final LocalizedMessage ACCURACY_PERCENT;
    public static final LocalizedMessage ACCURACY_SPEED;
    public static final LocalizedMessage ACCURACY_FORCE;
    public static final LocalizedMessage ACCURACY_PRESSURE;
    public static final LocalizedMessage ACCURACY_ENERGY;
    public static final LocalizedMessage ACCURACY_POWER;
    public static final LocalizedMessage ACCURACY_TEMPERATURE;
    public static final LocalizedMessage ACCURACY_FLOW;
    public static final LocalizedMessage ACCURACY_DENSITY;
    public static final LocalizedMessage ACCURACY_WEIGHT;
    public static final LocalizedMessage ACCURACY_COUNT;
    public static final LocalizedMessage ACCURACY_RATIO;
    public static final LocalizedMessage ACCURACY_COEFFICIENT;
    /**
     * Like the other public strings below, this is assigned from the string table in the static
     * initializer, so it is only valid once the class has finished initializing.
     */
    public static final String headerKeyV;
    public static final String headerKeyW;
    public static final String headerKeyX;
    public static final String headerKeyY;
    public static final String headerKeyZ;
    public static final String emptyPrefix = "";
    public static final String emptySuffix = "";
    public static final String emptyLabel = "";
    public static final String newline = "\n";
    public static final String lineSeparatorText;
    public static final String systemLineSeparator;
    public static final String tab = "\t";
    public static final String tabText;
    /**
     * Each NameFilter below wraps one string-table entry. In this class groupLabelI names
     * text-export files, groupLabelJ resolves paths for newReader and newWriter, and groupLabelK
     * names data-export files.
     */
    public static final NameFilter groupLabelI;
    public static final NameFilter groupLabelJ;
    public static final NameFilter groupLabelK;
    public static final NameFilter groupLabelL;
    public static final NameFilter groupLabelM;
    public static final NameFilter groupLabelN;
    public static final NameFilter groupLabelO;
    public static final NameFilter groupLabelP;
    public static final NameFilter groupLabelQ;
    public static final NameFilter groupLabelR;
    public static final NameFilter groupLabelS;
    public static final NameFilter groupLabelT;
    public static final NameFilter groupLabelU;
    public static final NameFilter groupLabelV;
    public static final NameFilter groupLabelW;
    public static final NameFilter groupLabelX;
    public static final NameFilter groupLabelY;
    public static final NameFilter groupLabelZ;
    public static final NameFilter groupLabelAa;
    public static final NameFilter groupLabelAb;
    public static final NameFilter groupLabelAc;
    public static final NameFilter groupLabelAd;
    public static final NameFilter groupLabelAe;
    public static final NameFilter groupLabelAf;
    public static final NameFilter groupLabelAg;
    public static final NameFilter groupLabelAh;
    public static final NameFilter groupLabelAi;
    public static final NameFilter groupLabelAj;
    public static final NameFilter groupLabelAk;
    public static final NameFilter groupLabelAl;
    public static final NameFilter groupLabelAm;
    public static final NameFilter groupLabelAn;
    public static final NameFilter groupLabelAo;
    public static final NameFilter groupLabelAp;

    public static final NameFilter groupLabelAq;

    public static final NameFilter groupLabelAr;
    public static final NameFilter groupLabelAs;
    public static final NameFilter groupLabelAt;
    public static final NameFilter groupLabelAu;
    public static final NameFilter primaryUnitSet;
    public static final NameFilter fallbackUnitSet;
    /**
     * Set to primaryUnitSet when the operating system reports Windows and to fallbackUnitSet
     * otherwise.
     */
    public static final NameFilter activeUnitSet;
    public static final LicenseSource[] defaultSources;
    /**
     * Holds 0x86 decoded entries shared by every method here; indexes into it are fixed, so
     * changing the table's layout changes every literal that reads it.
     */
    private static final String[] stringTable;

    /**
     * Private constructor: the class only offers static helpers.
     */
    private ReportWriter() {
    }

    /**
     * Builds a DOM document with one root element, then adds a child for each nested document
     * (only when configEvent is a ProjectDocument) and one for each item, named after its group
     * name. It then creates a Transformer and sets two output properties. It returns true once
     * that is done and false, after a debug log, if the parser or transformer cannot be
     * configured. An element name that is not a valid XML name makes createElement throw a
     * DOMException, which this catch does not handle.
     */
    public static boolean writeXmlDocument(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4) {
        try {
            final Document documentElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            final Element createElement = documentElement.createElement(ReportWriter.stringTable[0xF]);

            documentElement.appendChild(createElement);
            if (configEvent instanceof ProjectDocument) {
                ((ProjectDocument) configEvent).forEachDocument((Consumer<ProjectDocument>) document3 -> {
                    final Element element = documentElement.createElement(document3.getName());
                    createElement.appendChild(element);
                });
            }
            for (ProjectItem item3 : ProjectDocument.itemsOf(configEvent)) {
                final Element createElement2 = documentElement.createElement(item3.getGroupName());
                createElement.appendChild(createElement2);
            }
            // Both output property keys and the first value come from the string table; the second
            // property is set to an empty value.
            final Transformer instance = TransformerFactory.newInstance().newTransformer();
            final String[] stringTable = ReportWriter.stringTable;
            instance.setOutputProperty(stringTable[0x4E], stringTable[0x11]);
            instance.setOutputProperty(stringTable[0x47], "");
            return true;
        } catch (ParserConfigurationException | TransformerException ex) {
            Log.logger.debug(Log.stackTrace(ex));
            return false;
        }
    }

    /**
     * Looks the charset up by name on every call; an unknown or unsupported name throws from
     * Charset.forName rather than falling back.
     */
    private static Charset defaultCharset() {
        return Charset.forName(ReportWriter.stringTable[0x7F]);
    }

    /**
     * Opens a buffered writer on the path after resolving it through groupLabelJ, using the table
     * charset instead of the platform default. The caller owns the writer and must close it;
     * FileWriter truncates an existing file.
     */
    public static BufferedWriter newWriter(final Path path) throws IOException {
        final File file = toFile2(path);
        final Charset charset = defaultCharset();
        return new BufferedWriter(new FileWriter(file, charset));
    }

    /**
     * Shared by newWriter and newReader, so both resolve a given path to the same file.
     */
    private static File toFile2(final Path path) {
        return ReportWriter.groupLabelJ.resolve(path, true).toFile();
    }

    /**
     * Read-side twin of newWriter: the same path resolution and charset, and the caller must close
     * the reader.
     */
    public static BufferedReader newReader(final Path path) throws IOException {
        final File file = toFile2(path);
        final Charset charset = defaultCharset();
        return new BufferedReader(new FileReader(file, charset));
    }

    /**
     * Unlike newReader, this reads the path as given without resolving it through groupLabelJ, and
     * loads the whole file into memory at once.
     */
    public static List<String> readAllLines(final Path path) throws IOException {
        return Files.readAllLines(path, defaultCharset());
    }


    /**
     * Writes each map entry as one group through GroupWriter, logging the group name first. It
     * stops at the first group that fails, so later groups stay unwritten and the result is false.
     * An empty map returns true. Entries are visited in the map's own iteration order, which is
     * unordered for the HashMap from groupListByName.
     */
    public static boolean writeGroupedFiles(final Path path, final Map<String, List<ProjectItem>> map) {
        for (final Map.Entry<String, List<ProjectItem>> entry : map.entrySet()) {
            final String s = entry.getKey();
            Logger logger = Log.logger;
            String s1 = ReportWriter.stringTable[0x27];
            logger.info(s1, s);
            if (!GroupWriter.writeGroup(path, s, entry.getValue(), notifications.NullNotification.NULL)) {
                Log.logger.error(ReportWriter.stringTable[0x1F], s);
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the formatted value under key with French locale and decimalPlaces digits. A null
     * value is stored as a null mapping rather than skipped.
     */
    public static void putFormattedValue(final Setting key, final Object o, final Map<Setting, String> map) {
        map.put(key, formatValue(o, ReportWriter.frenchLocale, ReportWriter.decimalPlaces));
    }

    /**
     * Turns a value into report text by checking its type in a fixed order: bounded quantities,
     * colours, numbers, Explorer, then strings, booleans, paths and enums. Whole numbers print
     * as-is, so Integer 42 gives "42", while other numbers go through Unit.formatNumber with n
     * digits. Strings, booleans, paths and enum constants are returned directly and skip
     * CollectionUtil.normalize. Every other branch is normalized. A null value returns null.
     */
    public static String formatValue(final Object o, final Locale locale, final int n) {
        if (o == null) {
            return null;
        }
        String s;
        if (o instanceof BoundedValue) {
            s = formatQuantity((BoundedValue<?>) o, locale, n);
        } else if (o instanceof Color) {
            s = IntStrings.colorText((Color) o);
        } else if (o instanceof Number) {
            if (IntStrings.isWholeNumber((Number) o)) {
                s = o.toString();
            } else {
                s = Unit.formatNumber((Number) o, n, 1, locale);
            }
        } else if (o instanceof Explorer) {
            s = o.toString();
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Boolean || o instanceof Path || o.getClass().isEnum()) {
            return o.toString();
        } else {
            Log.logger.error(ReportWriter.stringTable[0x6D], o);
            s = o.toString();
        }
        return CollectionUtil.normalize(s);
    }

    /**
     * Converts length, surface, volume, angle and time quantities to metre, square metre, cubic
     * metre, radian and second before formatting, so those kinds always print in those units. Any
     * other kind is formatted in whatever unit it already carries.
     */
    private static String formatQuantity(final BoundedValue<?> boundedValue, final Locale locale, final int n) {
        switch (boundedValue.getKind()) {
            case LENGTH:
                return boundedValue.convertTo(LengthUnit.METRE).format(n, locale);
            case SURFACE:
                return boundedValue.convertTo(AreaUnit.METRE2).format(n, locale);
            case VOLUME:
                return boundedValue.convertTo(VolumeUnit.METRE3).format(n, locale);
            case ANGLE:
                return boundedValue.convertTo(AngleUnit.RADIAN).format(n, locale);
            case TIME:
                return boundedValue.convertTo(DurationUnit.SECONDS).format(n, locale);
            default:
                return boundedValue.format(n, locale);
        }
    }

    /**
     * Groups the configEvent's items by group name; see groupListByName for how null and ordering
     * are handled.
     */
    public static Map<String, List<ProjectItem>> groupByName(final ConfigEvent configEvent) {
        return groupListByName(ProjectDocument.itemsOf(configEvent));
    }

    static {
        // Decodes the string table: two blocks of length-prefixed chunks, each character
        // XOR-ed with the block key and a mask that repeats every seven characters.
        final String[] stringTable2 = new String[0x86];
        int n = 0;
        String encoded = "";
        int length = encoded.length();
        // Length of the first chunk of the first block; after that, each chunk's length is read
        // from the character just before it.
        int chunkLength = '\u001d';
        int key = 52;
        // Starts at -1 so the pre-increment at the top of the loop lands on index 0 for the first
        // chunk. For later chunks the increment steps past the length character.
        int position = -1;
        boolean lastBlock = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 11;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 70;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 100;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                // The key is XOR-ed with the position mask first, then applied to the character.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            } while (++index < chars.length);
            // Interned so equal table entries share one instance; there is room for only 0x86
            // entries, and a further chunk would overflow the array.
            stringTable2[n++] = new String(chars).intern();
            // After a chunk, position points at the next length character; if the block has no
            // more characters, the loop either ends or switches to the second block.
            if ((position += chunkLength) < length) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            encoded = "";
            length = encoded.length();
            // The second block starts over with its own first-chunk length and key.
            chunkLength = '\u0018';
            key = 57;
            position = -1;
        }
        // Must be assigned before any field below, because each of them reads the table by index.
        stringTable = stringTable2;
        headerKeyZ = stringTable[0x1C];
        lineSeparatorText = stringTable[0x14];
        tabText = stringTable[0x5D];
        headerKeyV = stringTable[0x40];
        headerKeyW = stringTable[0x18];
        headerKeyY = stringTable[0x24];
        headerKeyX = stringTable[0x26];
        frenchLocale = Locale.FRENCH;
        ACCURACY_LENGTH = new LocalizedMessage(stringTable[0x59]);
        ACCURACY_AREA = new LocalizedMessage(stringTable[0x5B]);
        ACCURACY_VOLUME = new LocalizedMessage(stringTable[0x84]);
        ACCURACY_MASS = new LocalizedMessage(stringTable[0x4F]);
        ACCURACY_TIME = new LocalizedMessage(stringTable[0x50]);
        ACCURACY_ANGLE = new LocalizedMessage(stringTable[0x49]);
        ACCURACY_PERCENT = new LocalizedMessage(stringTable[0x64]);
        ACCURACY_SPEED = new LocalizedMessage(stringTable[0x3B]);
        ACCURACY_FORCE = new LocalizedMessage(stringTable[0x20]);
        ACCURACY_PRESSURE = new LocalizedMessage(stringTable[0x63]);
        ACCURACY_ENERGY = new LocalizedMessage(stringTable[0x23]);
        ACCURACY_POWER = new LocalizedMessage(stringTable[0x69]);
        ACCURACY_TEMPERATURE = new LocalizedMessage(stringTable[0x39]);
        ACCURACY_FLOW = new LocalizedMessage(stringTable[0xC]);
        ACCURACY_DENSITY = new LocalizedMessage(stringTable[0x2D]);
        ACCURACY_WEIGHT = new LocalizedMessage(stringTable[0x7A]);
        ACCURACY_COUNT = new LocalizedMessage(stringTable[0x28]);
        ACCURACY_RATIO = new LocalizedMessage(stringTable[0x77]);
        ACCURACY_COEFFICIENT = new LocalizedMessage(stringTable[0x71]);
        systemLineSeparator = System.lineSeparator();
        groupLabelI = new NameFilter(stringTable[0x2A]);
        groupLabelJ = new NameFilter(stringTable[0x58]);
        groupLabelK = new NameFilter(stringTable[0x8]);
        groupLabelL = new NameFilter(stringTable[0x3A]);
        groupLabelM = new NameFilter(stringTable[0x52]);
        groupLabelN = new NameFilter(stringTable[0x7D]);
        groupLabelO = new NameFilter(stringTable[0x80]);
        groupLabelP = new NameFilter(stringTable[0x1E]);
        groupLabelQ = new NameFilter(stringTable[0x4A]);
        groupLabelR = new NameFilter(stringTable[0x4D]);
        groupLabelS = new NameFilter(stringTable[0xA]);
        groupLabelT = new NameFilter(stringTable[0x78]);
        groupLabelU = new NameFilter(stringTable[0x2F]);
        groupLabelV = new NameFilter(stringTable[0x72]);
        groupLabelW = new NameFilter(stringTable[0x29]);
        groupLabelX = new NameFilter(stringTable[0x70]);
        groupLabelY = new NameFilter(stringTable[0x68]);
        groupLabelZ = new NameFilter(stringTable[0x3D]);
        groupLabelAa = new NameFilter(stringTable[0x54]);
        groupLabelAb = new NameFilter(stringTable[0x35]);
        groupLabelAc = new NameFilter(stringTable[0x37]);
        groupLabelAd = new NameFilter(stringTable[0x21]);
        groupLabelAe = new NameFilter(stringTable[0x43]);
        groupLabelAf = new NameFilter(stringTable[0x15]);
        groupLabelAg = new NameFilter(stringTable[0x1D]);
        groupLabelAh = new NameFilter(stringTable[0x3]);
        groupLabelAi = new NameFilter(stringTable[0x16]);
        groupLabelAj = new NameFilter(stringTable[0x79]);
        groupLabelAk = new NameFilter(stringTable[0x6A]);
        groupLabelAl = new NameFilter(stringTable[0x53]);
        groupLabelAm = new NameFilter(stringTable[0x45]);
        groupLabelAn = new NameFilter(stringTable[0x85]);
        groupLabelAo = new NameFilter(stringTable[0x42]);
        groupLabelAp = new NameFilter(stringTable[0x2B]);
        groupLabelAq = new NameFilter(stringTable[0x34]);
        groupLabelAr = new NameFilter(stringTable[0x6F]);
        groupLabelAs = new NameFilter(stringTable[0x36]);
        groupLabelAt = new NameFilter(stringTable[0x2]);
        groupLabelAu = new NameFilter(stringTable[0x9]);
        primaryUnitSet = new NameFilter(stringTable[0x6C]);
        fallbackUnitSet = new NameFilter(stringTable[0x44]);
        // Must come after primaryUnitSet and fallbackUnitSet are assigned; a qualified read of
        // either one earlier would yield null.
        activeUnitSet = util.gen.RvUtil.OperatingSystem.isWindows() ? ReportWriter.primaryUnitSet : ReportWriter.fallbackUnitSet;
        defaultSources = new LicenseSource[] { LicenseSource.DEFAULT };
    }

    /**
     * Builds a map from group name to that group's items, keeping the input order inside each
     * group; the map itself has no key order. A null list gives an empty map. A null group name
     * becomes a HashMap key like any other. For items in groups A, B, A the result is A holding
     * the first and third items and B holding the second.
     */
    public static Map<String, List<ProjectItem>> groupListByName(final List<ProjectItem> list) {
        final HashMap<String, List<ProjectItem>> hashMap = new HashMap<String, List<ProjectItem>>();
        if (list != null) {
            for (final ProjectItem item3 : list) {
                final String groupName = item3.getGroupName();
                List<ProjectItem> list2;
                if ((list2 = hashMap.get(groupName)) == null) {
                    list2 = new ArrayList<ProjectItem>();
                    hashMap.put(groupName, list2);
                }
                list2.add(item3);
            }
        }
        return hashMap;
    }

    /**
     * Writes a text report: a header line made from the product name and version, a blank line, a
     * timestamp, fixed table lines, the configEvent's name, then the configEvent's own lines with
     * the given colours and matrix, and fixed closing lines. The final empty element makes the
     * joined text end with a newline. Lines are joined with "\n" whatever the platform separator,
     * and FileWriter uses the platform default charset, not defaultCharset. An existing file is
     * overwritten. Returns false, after logging, on an IOException.
     */
    public static boolean writeColoredReport(final File file, final ConfigEvent configEvent, final ArrayList<Color> list, final tuples.Matrices.Mat4d matrix4) {
        final List<String> list3;
        final List<String> list2 = list3 = new ArrayList<String>();
        final ApplicationState instance = ApplicationState.getInstance();
        final String productName = instance.getProductName();
        final String s = "" + instance.getVersion();
        final String[] stringTable2 = ReportWriter.stringTable;
        list3.add(stringTable2[0x55] + productName + stringTable2[0x1A] + s);
        list2.add("");
        // The timestamp is taken at call time with a pattern from the string table.
        list2.add(new SimpleDateFormat(stringTable2[0x51]).format(new Date()));
        list2.add(stringTable2[0x61]);
        list2.add(stringTable2[0x7C]);
        list2.add(stringTable2[0x76]);
        list2.add(stringTable2[0x38]);
        list2.add(stringTable2[0x67]);
        list2.add("" + configEvent.getName());
        configEvent.appendLines(list2, 0, configEvent, list, matrix4);
        list2.add(stringTable2[0x74]);
        list2.add(stringTable2[0x6B]);
        list2.add("");
        final String join = String.join("\n", list2);
        try (final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            bufferedWriter.write(join);
        } catch (IOException ex3) {
            final Logger logger = Log.logger;
            final String stackTrace = Log.stackTrace(ex3);
            final String s2 = ReportWriter.stringTable[0x82];
            logger.error(s2 + stackTrace);
            return false;
        }
        return true;
    }

    /**
     * True only for the MSZ and VSZ formats, compared with equals.
     */
    public static boolean isSpecialType(final LicenseSource licenseSource) {
        return ExportFormat.MSZ.equals(licenseSource) || ExportFormat.VSZ.equals(licenseSource);
    }

    /**
     * Matches one extension against MSZ, MSZ2 and VSZ; MSZ2 counts here but has no counterpart in
     * isSpecialType.
     */
    public static boolean isSpecialValue(final FileExtension fileFilter2) {
        return ExportFormat.MSZ.matches(fileFilter2) || ExportFormat.MSZ2.matches(fileFilter2) || ExportFormat.VSZ.matches(fileFilter2);
    }

    /**
     * Calls writeColoredReport with a colour list holding one null element. The raw list and the
     * unchecked cast let that null in; the capacity of 64 does not change the size, which is 1.
     */
    public static boolean writeReport(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4) {
        final ArrayList list = new ArrayList(64);
        list.add(null);
        return writeColoredReport(file, configEvent, (ArrayList<Color>)list, matrix4);
    }

    /**
     * Runs writeFullReport and discards its result, so callers learn nothing of a failed write.
     */
    public static void writeReportAndFlag(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4, final boolean b) {
        writeFullReport(file, configEvent, matrix4, b);
    }

    /**
     * Writes the main report to file, then, when tube paths qualify, a second file next to it. The
     * second file's name is the absolute path without its extension plus a table suffix. The
     * second file is tried even if the main write failed. The result is true only when the main
     * file was written and the second file, if attempted, did not fail. If no tube qualifies, no
     * second file is written and only the main write counts.
     */
    public static boolean writeFullReport(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4, final boolean b) {
        // One formatter serves both files, but each file calls new Date() separately, so the two
        // timestamps can differ.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ReportWriter.stringTable[0x5C]);
        boolean b2 = true;
        final List<String> list = new ArrayList<String>();
        String rootPath = PlatformInfo.getHostName();
        final AppPaths current = AppPaths.getCurrent();
        if (current != null) {
            // Host name and user name are joined with no separator between them.
            rootPath = PlatformInfo.getHostName() + "" + current.getUserName();
        }
        final String[] stringTable = ReportWriter.stringTable;
        list.add(stringTable[0x66]);
        final String s = ApplicationState.getInstance().getProductName();
        list.add(stringTable[0x62] + s);
        list.add(stringTable[0]);
        list.add(stringTable[0x5F]);
        final String s2 = simpleDateFormat.format(new Date());
        list.add(stringTable[0x7B] + s2);
        list.add(stringTable[0x19] + rootPath);
        list.add(stringTable[0x10]);
        list.add(stringTable[0x6]);
        // Unlike writeColoredReport, this passes a fixed table label and the flag b to
        // appendLines, with no colour list.
        configEvent.appendLines(list, 0, configEvent, matrix4, stringTable[0x46], b);
        boolean written = false;
        final String join = String.join("\n", list);
        try (final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            bufferedWriter.write(join);
            written = true;
        } catch (IOException ex3) {
            final Logger logger = Log.logger;
            final String stackTrace = Log.stackTrace(ex3);
            final String s3 = ReportWriter.stringTable[0x5A];
            logger.error(s3 + stackTrace);
        }
        // A single TubeItem uses its own parent as the reference project. A ProjectDocument
        // collects every TubeItem it visits and is itself the reference. For any other configEvent
        // the list stays empty and the second file is skipped.
        ProjectDocument parent = null;
        final List<TubeItem> list3 = new ArrayList<>();
        if (configEvent instanceof TubeItem) {
            parent = ((TubeItem) configEvent).getParent();
            list3.add((TubeItem)configEvent);
        } else if (configEvent instanceof ProjectDocument) {
            ((ProjectDocument) configEvent).forEachItem(item -> {
                if (item instanceof TubeItem) {
                    list3.add((TubeItem)item);
                }
            });
            parent = (ProjectDocument)configEvent;
        }
        if (!CollectionUtil.isEmptyCollection((Collection)list3) && parent != null) {
            final String s5 = "\t";
            final String s4 = "";
            // Set only once some tube passes the filters below, so a project whose tubes are all
            // disabled or too short writes no second file.
            boolean b3 = false;
            final List<String> list4 = new ArrayList<String>();
            final String[] stringTable2 = ReportWriter.stringTable;
            list4.add(stringTable2[0x1B]);
            final String s7 = ApplicationState.getInstance().getProductName();
            list4.add(stringTable2[0x60] + s7);
            list4.add(stringTable2[0x7]);
            list4.add(stringTable2[0x41]);
            final String s8 = simpleDateFormat.format(new Date());
            list4.add(stringTable2[0x17] + s8);
            list4.add(stringTable2[0x48] + rootPath);
            list4.add(stringTable2[0x22]);
            for (final TubeItem obj : list3) {
                // Only enabled paths with at least two points are exported.
                if (!obj.isEnabled()) {
                    continue;
                }
                final List points = obj.getPoints(false);
                if (CollectionUtil.isEmptyCollection((Collection)points)) {
                    continue;
                }
                if (points.size() < 2) {
                    continue;
                }
                b3 = true;
                // Each tube's header line carries the text for converting its own project's unit
                // set to the reference project's unit set.
                final String converted = obj.getParent().getUnitSet().convert(parent.getUnitSet());
                // Spaces are removed from the tube name so it stays one token on the header line.
                final String replaceAll = obj.getName().replaceAll(" ", "");
                String string = stringTable2[0x3C] + replaceAll + s5 + stringTable2[0x33] + s4 + converted + s4;
                final String cleanText = cleanText(obj.getComment());
                // The comment part is appended only when the cleaned comment is not blank.
                if (!CollectionUtil.isBlankText(cleanText)) {
                    string = string + s5 + stringTable2[0x65] + s4 + cleanText.replace(s4, "") + s4;
                }
                list4.add(string);
                // A closed path gets one more segment back to its first point.
                final int n = points.size() + (obj.isClosed() ? 1 : 0);
                // One line per segment. With 3 points an open path gives n = 3 and segments 0-1
                // and 1-2. A closed path gives n = 4 and adds segment 2-0, because (2 + 1) % 3
                // wraps back to index 0.
                for (int j = 0; j < n - 1; ++j) {
                    final tuples.Points.Point3f point31 = new tuples.Points.Point3f((Tuple3f) points.get(j));
                    final tuples.Points.Point3f point32 = new tuples.Points.Point3f((Tuple3f) points.get((j + 1) % points.size()));
                    final String formatPoint = formatPoint(point31, obj.getInfo(), matrix4, null);
                    final String formatPoint2 = formatPoint(point32, obj.getInfo(), matrix4, null);
                    // Width is doubled before scaling; the same text is recomputed for every
                    // segment of the tube.
                    final String formatScaledDouble = formatScaledDouble(2.0F * obj.getWidth(false), matrix4);
                    final String[] stringTable3 = ReportWriter.stringTable;
                    list4.add(stringTable3[0x73] + s5 + stringTable3[0x13] + formatPoint + s5 + stringTable3[0x31] + formatPoint2 + s5 + stringTable3[0x6E] + s4 + formatScaledDouble + s4);
                }
            }
            if (b3) {
                final String baseName = FileUtil.stripExtension(file.getAbsolutePath());
                final File file2 = new File(baseName + ReportWriter.stringTable[0x3E]);
                final String join2 = String.join("\n", list4);
                try (final BufferedWriter bufferedWriter2 = new BufferedWriter(new FileWriter(file2))) {
                    bufferedWriter2.write(join2);
                } catch (IOException ex5) {
                    b2 = false;
                    final Logger logger2 = Log.logger;
                    final String stackTrace2 = Log.stackTrace(ex5);
                    final String s12 = ReportWriter.stringTable[0x57];
                    logger2.error(s12 + stackTrace2);
                }
            }
        }
        return written && b2;
    }

    /**
     * Uses the text when it is not blank, otherwise the default label for index n. When b is set
     * and configEvent is a ProjectDocument, the document's description is put in front. The final
     * replaceAll removes only plain spaces, not tabs or other whitespace.
     */
    public static String formatText(final String s, final int n, final ConfigEvent configEvent, final boolean b) {
        String orEmpty = "" + CollectionUtil.orEmpty(!CollectionUtil.isBlankText(s) ? s : ProjectItem.defaultLabel(n));
        if (b && configEvent instanceof ProjectDocument) {
            orEmpty = ((ProjectDocument) configEvent).describe(configEvent, b) + orEmpty;
        }
        return orEmpty.replaceAll(" ", "");
    }

    /**
     * A null input gives an empty string. Only "\n" characters are removed, so any "\r" from
     * Windows line endings stays.
     */
    public static String cleanText(final String s) {
        String orEmpty = "";
        if (s != null) {
            orEmpty = CollectionUtil.orEmpty(s.replace("\n", ""));
        }
        return orEmpty;
    }

    /**
     * Formats a point after transforming a copy of it with the matrix. Each coordinate is
     * multiplied by 1000, so 0.0125 becomes 12.5 before formatting. Each coordinate uses the same
     * table pattern in Locale.US, so the decimal mark is always a period whatever the default
     * locale. A non-blank s is appended after a table separator. Blank s adds nothing.
     */
    public static String formatPoint(final tuples.Points.Point3f t, final ProjectInfo2 projectInfo2, final tuples.Matrices.Mat4d matrix4, final String s) {
        final tuples.Points.Point3f t2 = new tuples.Points.Point3f(t);
        final tuples.Points.Point3f transformPoint = Filters.transformPoint(t2, matrix4);
        // The CsvFile state is read before formatting and, when Logger2 has no current log, raised
        // by one after it, so each such call also changes that shared state.
        int altState = CsvFile.currentState();
        final float x = transformPoint.x * 1000.0f;
        final float y = transformPoint.y * 1000.0f;
        final float z = transformPoint.z * 1000.0f;
        final Locale us = Locale.US;
        final String[] stringTable = ReportWriter.stringTable;
        final String format = String.format(us, stringTable[0x56], x);
        final String format2 = String.format(Locale.US, stringTable[0x56], y);
        final String format3 = String.format(Locale.US, stringTable[0x56], z);
        String s2 = "";
        if (!CollectionUtil.isBlankText(s)) {
            s2 = stringTable[0x4C] + s;
        }
        final String s3 = s2;
        final String s4 = format3;
        final String s5 = format2;
        final String s6 = format;
        final String[] stringTable2 = ReportWriter.stringTable;
        final String s7 = stringTable2[0x75] + s6 + stringTable2[0x32] + s5 + stringTable2[0x5] + s4 + stringTable2[0x1] + s3;
        if (Logger2.currentLog() == null) {
            ++altState;
            CsvFile.setState(altState);
        }
        return s7;
    }

    /**
     * Combines two transforms: matrix43 times matrix42 (widened to double), then the project's
     * matrix from asMatrix(false) times that product. The result is narrowed back to float and
     * described as text.
     */
    public static String formatVector(final tuples.Matrices.Mat4f matrix42, final tuples.Matrices.Mat4d matrix43, final ProjectInfo2 projectInfo2) {
        final tuples.Matrices.Mat4d combined = MatUtil.multiply(matrix43, new org.jogamp.vecmath.Matrix4d(matrix42));
        final tuples.Matrices.Mat4d result = MatUtil.multiply(new tuples.Matrices.Mat4d[]{projectInfo2.asMatrix(false), combined});
        return Filters.describeMatrix(new tuples.Matrices.Mat4f(result), true, false);
    }

    /**
     * Takes radians and prints degrees, so Math.PI / 2 prints as 90 in the table pattern, followed
     * by a table suffix.
     */
    public static String formatDouble(final double n) {
        final double round = Math.toDegrees(n);
        final Locale us = Locale.US;
        final String[] stringTable = ReportWriter.stringTable;
        return String.format(us, stringTable[0x56], round) + stringTable[0x2E];
    }

    /**
     * Multiplies by the matrix scale and then by 1000; a null matrix counts as scale 1. For
     * example, 0.005 with scale 2 gives 0.005 × 2 × 1000 = 10.0 before formatting in Locale.US.
     */
    public static String formatScaledDouble(final double n, final tuples.Matrices.Mat4d matrix4) {
        final double n2 = ((matrix4 != null) ? matrix4.getScale() : 1.0) * n * 1000.0;
        final Locale us = Locale.US;
        final String[] stringTable = ReportWriter.stringTable;
        return String.format(us, stringTable[0x25], n2) + stringTable[0x2C];
    }

    /**
     * Compares case-insensitively by upper-casing first, using the default locale's rules. A null
     * name throws NullPointerException.
     */
    public static String unitLabel(final String s) {
        final String upperCase = s.toUpperCase();
        // Two known names have their own label; every other name gets the default one.
        if (upperCase.equals(ReportWriter.stringTable[0x3F])) {
            return ReportWriter.stringTable[0x46];
        }
        if (upperCase.equals(ReportWriter.stringTable[0x4])) {
            return ReportWriter.stringTable[0x5E];
        }
        return ReportWriter.stringTable[0x30];
    }

    /**
     * Writes one text file per group and stops at the first failure, leaving later groups
     * unwritten. Groups that writeTextFile skips still count as success.
     */
    public static boolean saveAllGroups(final Path path, final Map<String, List<ProjectItem>> map) {
        for (final Map.Entry<String, List<ProjectItem>> entry : map.entrySet()) {
            if (!writeTextFile(path, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same loop as saveAllGroups, but writes data files through writeDataFile.
     */
    public static boolean saveAllGroupsChecked(final Path path, final Map<String, List<ProjectItem>> map) {
        for (final Map.Entry<String, List<ProjectItem>> entry : map.entrySet()) {
            if (!writeDataFile(path, entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Target is a child path of file named by a table entry. The external tool runs only when
     * isUsable reports false for newPath and newPath exists as a file, and only after the target
     * has been ensured to exist. Success means the tool, run with the tool path, the source file
     * and the target, exits with code 0. In every other case the path is logged as an error and
     * the result is false.
     */
    public static boolean copyWithTool(final File file, final Path newPath) {
        final Path target = file.toPath().resolve(ReportWriter.stringTable[0xD]);
        if (!CollectionUtil.isUsable(newPath) && newPath.toFile().exists()) {
            if (!FileUtil.ensureExists(target, true)) {
                return false;
            }
            return CommandRunner.execute(newPath.toString(), file.toString(), target.toString()) == 0;
        }
        final Logger logger = Log.logger;
        final String pathText = String.valueOf(newPath);
        logger.error(ReportWriter.stringTable[0x12] + pathText);
        return false;
    }

    /**
     * An empty group, or one whose first item is not text-exportable, returns true without
     * creating a file. The first item therefore decides for the whole group. The file name comes
     * from groupLabelI applied to the group name, under path. It is written in the platform
     * default charset and overwrites an existing file. Its layout is a comment-prefixed timestamp
     * line, then a comment-prefixed, tab-joined field list from the first item, then each item's
     * own text in list order.
     */
    public static boolean writeTextFile(final Path path, final String s, final List<ProjectItem> list) {
        if (list.isEmpty()) {
            return true;
        }
        final ProjectItem item3 = list.get(0);
        if (!item3.isTextExportable()) {
            return true;
        }
        final File file = path.resolve(ReportWriter.groupLabelI.resolve(s, true)).toFile();
        try (final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            final String header = util.gen.ILineParser.DEFAULT.getComment();
            final String currentFormatted = DateTimeUtils.currentFormatted();
            final String[] stringTable = ReportWriter.stringTable;
            bufferedWriter.write(header + stringTable[0x7E] + currentFormatted + "\n");
            bufferedWriter.write(util.gen.ILineParser.DEFAULT.getComment() + String.join("\t", item3.getFields()) + stringTable[0x4B]);
            for (final ProjectItem item : list) {
                item.writeText(bufferedWriter);
            }
        } catch (IOException ex3) {
            final Logger logger = Log.logger;
            final String stackTrace = Log.stackTrace(ex3);
            final String s2 = ReportWriter.stringTable[0xE];
            logger.error(s2 + stackTrace);
            return false;
        }
        return true;
    }

    /**
     * Data-file twin of writeTextFile: the same skip rules, with the first item's isDataExportable
     * deciding and groupLabelK naming the file. The first line is a Section header plus a
     * timestamp entry, followed by a blank line and then each item's data in list order. Returns
     * false, after logging, on an IOException.
     */
    public static boolean writeDataFile(final Path path, final String s, final List<ProjectItem> list) {
        if (list.isEmpty()) {
            return true;
        }
        final ProjectItem item3 = list.get(0);
        if (!item3.isDataExportable()) {
            return true;
        }
        final File file = path.resolve(ReportWriter.groupLabelK.resolve(s, true)).toFile();
        try (final BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            bufferedWriter.write(Section.instance.header() + Section.instance.line(ReportWriter.stringTable[0xB], DateTimeUtils.currentFormatted()) + "\n");
            bufferedWriter.write("\n");
            for (final ProjectItem item : list) {
                item.writeData(bufferedWriter);
            }
        } catch (IOException ex3) {
            final Logger logger = Log.logger;
            final String stackTrace = Log.stackTrace(ex3);
            final String s2 = ReportWriter.stringTable[0x81];
            logger.error(s2 + stackTrace);
            return false;
        }
        return true;
    }

    /**
     * Streams each item of configEvent into one RvWriterOBJ with the matrix; try-with-resources
     * closes the writer even if an item's export throws. A null item list exports nothing and
     * still returns true. An IOException is logged at debug level only and returns false.
     */
    public static boolean exportFile(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4) {
        try (final io.obj.RvWriterOBJ csvWriter = new io.obj.RvWriterOBJ(file)) {
            final List<ProjectItem> groupItems = ProjectDocument.itemsOf(configEvent);
            if (groupItems != null) {
                for (final ProjectItem item : groupItems) {
                    item.export(csvWriter, matrix4);
                }
            }
        } catch (IOException ex3) {
            Log.logger.debug(Log.stackTrace(ex3));
            return false;
        }
        return true;
    }


    /**
     * Same as writeFullReport, with its result returned.
     */
    public static boolean exportFileWithFlag(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4, final boolean b) {
        return writeFullReport(file, configEvent, matrix4, b);
    }

    /**
     * Ignores its arguments and always returns false.
     */
    public static boolean exportDisabled(final File file, final ConfigEvent configEvent, final tuples.Matrices.Mat4d matrix4) {
        return false;
    }
}
