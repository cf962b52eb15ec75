/*
 * Gathers the file-extension and format constants and the static routines that write a
 * data-element tree to disk as XML, per-type CSV, TXT and Circe text, RVM, OBJ, or the macro text
 * built by exportPDMS. Most exporters flatten an RvDEElement with RvDEItemGroup.getItemsFlatList
 * or walk groups recursively. They then either collect lines in memory and join them with newlines
 * for a single write, or pass an open writer to each item's own export method. The per-type
 * exports first bucket items with getMapItemsPerType, then exportGroupCSV, exportGroupTXT or
 * exportGroupCirce write one file per bucket and stop at the first failure. The constructor is
 * private and every field and method is static, so nothing here holds per-call state.
 */
package io.util;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.site.RvTransformations;

import io.files.GroupFileFormat;
import io.files.IFileFormat;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.NullNotification;

import object.obj3d.volumes.RvGenericTubeItem;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import properties.IProperty;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.ILineParser;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfTime;
import util.units.UnitOfVolume;

public class RvUtilFormat
{

    /**
     * Each s_type* and s_desc* constant wraps one fixed key string in an RvTranslation, built once
     * at class load and shared by all callers.
     */
    public static final RvTranslation s_typeMySurvey = new RvTranslation("FileFormat.ttc.Natif");

    public static final RvTranslation s_typeMySurveyNew = new RvTranslation("FileFormat.ttc.NatifFuture");

    public static final RvTranslation s_typeViSu = new RvTranslation("FileFormat.ttc.NatifViSu");

    public static final RvTranslation s_typeProperties = new RvTranslation("FileFormat.ttc.Proprietes");

    public static final RvTranslation s_typeEDF_DIPDE = new RvTranslation("FileFormat.ttc.edfDipde");

    public static final RvTranslation s_typeMesh = new RvTranslation("FileFormat.ttc.Maillage");

    public static final RvTranslation s_typeModel3D = new RvTranslation("FileFormat.ttc.Modele3D");

    /** the translations for the file formats. */

    public static final RvTranslation s_descMySurvey = new RvTranslation("FileFormat.ttc.FichierMySurvey");

    public static final RvTranslation s_descMySurvey2 = new RvTranslation("MSZ 2.0");

    public static final RvTranslation s_descViSu = new RvTranslation("FileFormat.ttc.ViSuFile");

    public static final RvTranslation s_descProperties = new RvTranslation("FileFormat.ttc.EnsembleProprieteObjets");

    public static final RvTranslation s_descEDFDIPDE = new RvTranslation("FileFormat.ttc.descEDFDIPDE");

    public static final RvTranslation s_descMeshOBJ = new RvTranslation("FileFormat.ttc.MaillageOBJ");

    public static final RvTranslation s_descRVM = new RvTranslation("FileFormat.ttc.RVMmodele3D");

    public static final RvTranslation s_descPDMS = new RvTranslation("FileFormat.ttc.Modele3DnonCatalogue");

    public static final RvTranslation s_descDXF = new RvTranslation("FileFormat.ttc.modele3DAutocad");

    public static final RvTranslation s_typeCloudFlat = new RvTranslation("Export_Dialog.ttc.NuagePlat");

    public static final RvTranslation s_typeCloudXYZ = new RvTranslation("Export_Dialog.ttc.NuageSousFormeXYZ");

    public static final RvTranslation s_typeCloudMSO = new RvTranslation("Export_Dialog.ttc.MSO");

    // editor names
    public static final String s_editorWavefront = "Wavefront";

    public static final String s_editorAveva = "Aveva";

    public static final String s_editorAutodesk = "Autodesk";

    public static final String s_editorLeica = "Leica";

    public static final String s_editorMySurvey = "MySurvey";

    // localization settings used only for CSV export
    private static final Locale LOCALE_EXPORT_CSV = Locale.FRENCH;

    /**
     * Used with LOCALE_EXPORT_CSV by addStringMapExport; because the French locale writes decimals
     * with a comma, CSV_DELIMITER being the semicolon keeps such a value inside one field.
     */
    private static final int NUM_DECIMAL_EXPORT_CSV = 5;

    public static final String COMMA_DELIM = ",";

    public static final String SEMICOLON_DELIM = ";";

    public static final String CSV_DELIMITER = SEMICOLON_DELIM;

    public static final String NEWLINE_DELIMITER = "\n";

    public static final String NEWLINE_SAN_DELIMITER = "||";

    /**
     * Platform line separator, unlike NEWLINE_DELIMITER, which is always a single "\n" and is the
     * one the TXT and Circe writers below use.
     */
    public static final String CR_DELIM = System.lineSeparator();

    public static final String TAB_DELIMITER = "\t";

    public static final String SKIPPED_ITEM = "SKIPPED_ITEM";

    public static final IRvFileExt.RvFileExt EXT_TEXT = new IRvFileExt.RvFileExt("txt");

    public static final IRvFileExt.RvFileExt EXT_CSV = new IRvFileExt.RvFileExt("csv");

    public static final IRvFileExt.RvFileExt EXT_CIRCE = new IRvFileExt.RvFileExt("circe");

    public static final IRvFileExt.RvFileExt EXT_XML = new IRvFileExt.RvFileExt("xml");

    public static final IRvFileExt.RvFileExt EXT_MYP = new IRvFileExt.RvFileExt("myp");

    public static final IRvFileExt.RvFileExt EXT_VYP = new IRvFileExt.RvFileExt("vyp");

    public static final IRvFileExt.RvFileExt EXT_BAK = new IRvFileExt.RvFileExt("bak");

    public static final IRvFileExt.RvFileExt EXT_BIN = new IRvFileExt.RvFileExt("bin");

    public static final IRvFileExt.RvFileExt EXT_CONF = new IRvFileExt.RvFileExt("conf");

    public static final IRvFileExt.RvFileExt EXT_RULES = new IRvFileExt.RvFileExt("rules");

    public static final IRvFileExt.RvFileExt EXT_ZIP = new IRvFileExt.RvFileExt("zip");

    // format point clouds
    public static final IRvFileExt.RvFileExt EXT_PTS = new IRvFileExt.RvFileExt("pts");

    public static final IRvFileExt.RvFileExt EXT_PTX = new IRvFileExt.RvFileExt("ptx");

    public static final IRvFileExt.RvFileExt EXT_XYZ = new IRvFileExt.RvFileExt("xyz");

    public static final IRvFileExt.RvFileExt EXT_E57 = new IRvFileExt.RvFileExt("e57");

    // format file MySurvey
    public static final IRvFileExt.RvFileExt EXT_MSZ = new IRvFileExt.RvFileExt("msz");

    public static final IRvFileExt.RvFileExt EXT_MSZ2 = new IRvFileExt.RvFileExt("msz2");

    public static final IRvFileExt.RvFileExt EXT_MSZNEXT = new IRvFileExt.RvFileExt("mySurveyDataFormat");

    public static final IRvFileExt.RvFileExt EXT_MSB = new IRvFileExt.RvFileExt("msb");

    public static final IRvFileExt.RvFileExt EXT_VSZ = new IRvFileExt.RvFileExt("vsz");

    public static final IRvFileExt.RvFileExt EXT_OBJ = new IRvFileExt.RvFileExt("obj");

    public static final IRvFileExt.RvFileExt EXT_RVM = new IRvFileExt.RvFileExt("rvm");

    public static final IRvFileExt.RvFileExt EXT_RVMA = new IRvFileExt.RvFileExt("rvma");

    public static final IRvFileExt.RvFileExt EXT_PDMS = new IRvFileExt.RvFileExt("PdmsMac");

    public static final IRvFileExt.RvFileExt EXT_STEP = new IRvFileExt.RvFileExt("step");

    public static final IRvFileExt.RvFileExt EXT_STP = new IRvFileExt.RvFileExt("stp");

    public static final IRvFileExt.RvFileExt EXT_IFC = new IRvFileExt.RvFileExt("ifc");

    public static final IRvFileExt.RvFileExt EXT_STL = new IRvFileExt.RvFileExt("stl");

    public static final IRvFileExt.RvFileExt EXT_VRML = new IRvFileExt.RvFileExt("vrml");

    public static final IRvFileExt.RvFileExt EXT_COLLADA = new IRvFileExt.RvFileExt("dae");

    public static final IRvFileExt.RvFileExt EXT_PARA_x_t = new IRvFileExt.RvFileExt("x_t");

    public static final IRvFileExt.RvFileExt EXT_PARA_x_b = new IRvFileExt.RvFileExt("x_b");

    public static final IRvFileExt.RvFileExt EXT_SOLIDWORKS_sldprt = new IRvFileExt.RvFileExt("sldprt");

    public static final IRvFileExt.RvFileExt EXT_SOLIDWORKS_sldasm = new IRvFileExt.RvFileExt("sldasm");

    public static final IRvFileExt.RvFileExt EXT_FBX = new IRvFileExt.RvFileExt("fbx");

    public static final IRvFileExt.RvFileExt EXT_DXF = new IRvFileExt.RvFileExt("dxf");

    public static final IRvFileExt.RvFileExt EXT_DATAL = new IRvFileExt.RvFileExt("datal");

    public static final IRvFileExt.RvFileExt EXT_ATT = new IRvFileExt.RvFileExt("att");

    public static final IRvFileExt.RvFileExt EXT_HTML = new IRvFileExt.RvFileExt("html");

    public static final IRvFileExt.RvFileExt EXT_DLL = new IRvFileExt.RvFileExt("dll");

    public static final IRvFileExt.RvFileExt EXT_SO = new IRvFileExt.RvFileExt("so");

    /**
     * Chosen once at class load from the running operating system: "dll" on Windows, "so"
     * everywhere else.
     */
    public static final IRvFileExt.RvFileExt EXT_NATIVE = RvUtil.OperatingSystem.isWindows() ? EXT_DLL : EXT_SO;

    /**
     * One-element array holding IFileFormat.NULL_FILE_FORMAT, shared by every caller that reads
     * it.
     */
    public static final IFileFormat[] LIST_NULL_FILE_FORMAT = { IFileFormat.NULL_FILE_FORMAT };

    // No instantiation
    private RvUtilFormat()
    {
    }

    /*---------------------------------------------------------------
    	XML Exports
    ---------------------------------------------------------------*/

    public static boolean exportGroup_XML(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS)
    {
        // The root element gets one empty child per group name, only when elem is a group and
        // including elem itself, followed by one empty child per item's type(). Repeated types
        // therefore give repeated elements, and no attributes or item values are written. The
        // method returns true once the transform has written the file; parser, transformer and DOM
        // errors are logged at debug level and give false.
        try
        {

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element xml_ApplicationContext = doc.createElement("MySurveyExport");
            doc.appendChild(xml_ApplicationContext);

            if (elem instanceof RvDEItemGroup)
            {
                RvDEItemGroup group = (RvDEItemGroup) elem;
                group.forAllGroupsRecursiveIncludingMe(g -> {
                    String name = g.name();
                    // createElement throws DOMException when the group name is not a legal XML
                    // name (for example one containing a space). The catch below takes it, so the
                    // whole export returns false and the file is not written.
                    Element xml_GroupName = doc.createElement(name);
                    xml_ApplicationContext.appendChild(xml_GroupName);
                });
            }

            List<RvDEItem> allItems = RvDEItemGroup.getItemsFlatList(elem);
            for (RvDEItem item : allItems)
            {
                String itype = item.type();
                // The same rule applies to item types: a type string that is not a legal XML
                // element name aborts the export through the DOMException catch.
                Element xml_ObjectType = doc.createElement(itype);
                xml_ApplicationContext.appendChild(xml_ObjectType);
            }

            // transformer with indented output
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT alone does not fix the width; this namespaced key asks the JDK's default
            // transformer for six spaces per level, and other transformer implementations may
            // ignore it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
            // StreamResult on a File creates or overwrites that file with the serialized document.
            transformer.transform(new DOMSource(doc), new StreamResult(file));

            return true;

        }
        catch (ParserConfigurationException |

                TransformerException | DOMException pce)
        {
            Rvlog.logger.debug(Rvlog.toString(pce));
        }

        return false;
    }

    /*---------------------------------------------------------------
    	CSV Exports
    ---------------------------------------------------------------*/

    private static Charset getWindowsCharset()
    {
        // All CSV readers and writers here share this single-byte charset. Characters it cannot
        // represent are replaced on write rather than raising an error.
        return Charset.forName("windows-1252");
    }

    public static BufferedWriter getWriterCSV(Path pathFile) throws IOException
    {
        // Both getWriterCSV and getReaderCSV pass the path through EXT_CSV.ensureAppend, so a
        // reader and a writer given the same path resolve the same file.
        File fileCSV = getCsvFileFromPath(pathFile);
        Charset windows1252 = getWindowsCharset();
        // FileWriter truncates an existing file; the caller owns the returned writer and must
        // close it.
        return new BufferedWriter(new FileWriter(fileCSV, windows1252));
    }

    private static File getCsvFileFromPath(Path pathFile)
    {
        return RvUtilFormat.EXT_CSV.ensureAppend(pathFile, true).toFile();
    }

    public static BufferedReader getReaderCSV(Path pathFile) throws IOException
    {
        File fileCSV = getCsvFileFromPath(pathFile);
        Charset windows1252 = getWindowsCharset();
        // A missing file makes FileReader throw FileNotFoundException, which reaches the caller as
        // an IOException.
        return new BufferedReader(new FileReader(fileCSV, windows1252));
    }

    public static java.util.List<String> readAllLinesCSV(Path file) throws IOException
    {
        Charset windows1252 = getWindowsCharset();
        // Unlike getReaderCSV, the path is used exactly as given, without EXT_CSV.ensureAppend, so
        // callers must pass the complete file name.
        return Files.readAllLines(file, windows1252);
    }

    public static boolean exportGroupCSV(Path pathParent, Map<String, List<RvDEItem>> mapItems)
    {
        // Types are visited in the map's own iteration order, which for the HashMap from
        // getMapItemsPerType is not fixed. A failed type ends the loop with false, and files
        // already written for earlier types stay on disk.
        Set<Entry<String, List<RvDEItem>>> entrySet = mapItems.entrySet();
        for (Map.Entry<String, List<RvDEItem>> pair : entrySet)
        {
            String sType = pair.getKey();
            List<? extends RvDEBase> vItems = pair.getValue();
            Rvlog.logger.info("going to export item type : {}", sType);
            // RvUtilExport.exportToCSV receives the parent directory and the type string for each
            // bucket, with NullNotification.NULL as its notification argument.
            boolean bResult = RvUtilExport.exportToCSV(pathParent, sType, vItems, NullNotification.NULL);
            if (!bResult)
            {
                Rvlog.logger.error("error on CSV export : {}", sType);
                return false;
            }
        }
        return true;
    }

    public static void addStringMapExport(IProperty prop, Object val, Map<IProperty, String> mMap)
    {
        // Whatever toStringExport returns is stored, including null for a null value, so the map
        // may hold null strings.
        mMap.put(prop, toStringExport(val, LOCALE_EXPORT_CSV, NUM_DECIMAL_EXPORT_CSV));
    }

    /**
     * Numbers that are not integer types are printed with nbDecimals in the given locale, and
     * measurements are first converted to SI base units. Colours and hyper paths go through their
     * own text forms. These values and unrecognised types end in RvUtil.safeStringForCSV. String,
     * Boolean, Path and enum values return early and skip that call.
     */
    public static String

            toStringExport(Object value, Locale locale, int nbDecimals)
    {
        // A null value returns null at once and never reaches RvUtil.safeStringForCSV.
        if (value == null)
        {
            return null;
        }

        String returnedVal;
        if (value instanceof RvMeasurement<?>)
        {
            RvMeasurement<?> measurement = (RvMeasurement<?>) value;
            returnedVal = toStringMeasurement(measurement, locale, nbDecimals);
        }
        else if (value instanceof Color)
        {
            returnedVal = RvUtilFrom.toString((Color) value);
        }
        else if (value instanceof Number)
        {
            Number number = (Number) value;
            // isIntegerType decides the branch: an Integer 42 prints as "42" whatever nbDecimals
            // is, while a Double 2.0 is formatted through prettyPrintNumberOnly with the locale.
            if (RvUtilFrom.isIntegerType(number))
            {
                returnedVal = number.toString();
            }
            else
            {
                returnedVal = IRvUnit.prettyPrintNumberOnly(number, nbDecimals, 1, locale);
            }
        }
        else if (value instanceof HyperPath)
        {
            HyperPath hp = (HyperPath) value;
            returnedVal = hp.toString();
        }
        else if (value instanceof String)
        {
            return (String) value;
        }
        else if (value instanceof Boolean)
        {
            return value.toString();
        }
        else if (value instanceof Path)
        {
            return value.toString();
        }
        else if (value.getClass().isEnum())
        {
            return value.toString();
        }
        else
        {
            // Unrecognised types are logged at error level but still exported through toString and
            // sanitised.
            Rvlog.logger.error("Unhandled sanitize for writing CSV: {}", value);
            returnedVal = value.toString();
        }

        return RvUtil.safeStringForCSV(returnedVal);
    }

    private static String toStringMeasurement(RvMeasurement<?> measurement, Locale locale, int nbDecimals)
    {
        DimensionUniverse type = measurement.getDimension();
        String returnedVal;
        // Each known dimension is converted to its SI base unit before printing. For example, 250
        // mm becomes 0.25 m, and 180 degrees becomes about 3.14159 rad at five decimals. Switching
        // on a null dimension would throw NullPointerException.
        switch (type)
        {
        case LENGTH :
            returnedVal = measurement.convertTo(UnitOfLength.METRE).prettyPrintNumberOnly(nbDecimals, locale);
            break;
        case SURFACE :
            returnedVal = measurement.convertTo(UnitOfSurface.METRE2).prettyPrintNumberOnly(nbDecimals, locale);
            break;
        case VOLUME :
            returnedVal = measurement.convertTo(UnitOfVolume.METRE3).prettyPrintNumberOnly(nbDecimals, locale);
            break;
        case ANGLE :
            returnedVal = measurement.convertTo(UnitOfAngle.RADIAN).prettyPrintNumberOnly(nbDecimals, locale);
            break;
        case TIME :
            returnedVal = measurement.convertTo(UnitOfTime.SECONDS).prettyPrintNumberOnly(nbDecimals, locale);
            break;
        // Any other dimension is printed in the measurement's own unit, without conversion.
        default :
            returnedVal = measurement.prettyPrintNumberOnly(nbDecimals, locale);
        }

        return returnedVal;
    }

    public static Map<String, List<RvDEItem>> getMapItemsPerType(RvDEElement elemToExport)
    {
        // Flattens the element first, so nested groups contribute their items to the same per-type
        // buckets.
        List<RvDEItem> vItemsFlat = RvDEItemGroup.getItemsFlatList(elemToExport);
        return getMapItemsPerType(vItemsFlat);
    }

    public static Map<String, List<RvDEItem>> getMapItemsPerType(List<RvDEItem> allItems)
    {
        // Null input yields an empty map. Within each type's list, items keep their order from the
        // input list.
        Map<String, List<RvDEItem>> map = new HashMap<>();

        if (allItems != null)
        {
            for (RvDEItem item : allItems)
            {
                String sType = item.type();
                // The first item of a type creates and registers its list, and later items of that
                // type append to it.
                List<RvDEItem> vSubItems = map.get(sType);

                if (vSubItems == null)
                {
                    vSubItems = new ArrayList<>();
                    map.put(sType, vSubItems);
                }
                else
                {
                    vSubItems = map.get(sType);
                }
                vSubItems.add(item);
            }

            return map;
        }

        return map;
    }

    /*---------------------------------------------------------------
    	RVM Exports
    ---------------------------------------------------------------*/
    public static boolean exportGroup_RVM(File file, final RvDEElement elem, ArrayList<Color> allColors,
            Matrices.Mat4d mtxDelta)
    {
        // All RVM output is gathered as strings and written once at the end, so a failure in
        // elem.exportRVM leaves no partial file.
        List<String> lines = new ArrayList<>();

        RvAppState as = RvAppState.getCurrent();

        // This entry contains embedded newlines, so the header occupies several physical lines in
        // the file.
        lines.add(
                "HEAD\n \t 1 \t 2 \nmySurvey [" + as.getMySurveyVersion() + "] (" + as.getMySurveyVersionDate()
                        + ")");
        lines.add("");
        // SimpleDateFormat built from a pattern alone uses the default locale, so day and month
        // names follow the machine's settings.
        DateFormat dateFormat_STAMP = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
        Date actualDate = new Date();
        String dateStamp = dateFormat_STAMP.format(actualDate);
        lines.add(dateStamp);
        lines.add("support@vendor.example");
        lines.add("Unicode UTF-8");
        lines.add("MODL");
        lines.add("\t 1\t 1");
        lines.add("QDC");

        // The element name, prefixed with a slash, comes just before the lines elem.exportRVM
        // appends. That call starts at level 0 and receives elem as its own root, together with
        // the shared colour list and matrix.
        lines.add("/" + elem.name());

        int level = 0;
        elem.exportRVM(lines, level, elem, allColors, mtxDelta);

        lines.add("END:");
        lines.add("\t 1\t 1");
        // The trailing empty entry makes the joined text end with a newline after the closing
        // block.
        lines.add("");

        String result = String.join("\n", lines);
        // FileWriter without a charset argument uses the platform default and overwrites any
        // existing file.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
        {
            writer.write(result);
            return true;
        }
        catch (IOException e)
        {
            Rvlog.logger.error("Error in export group RVM : " + Rvlog.toString(e));
        }
        return false;
    }

    public static boolean isNative(IFileFormat format)
    {
        // Only the MSZ and VSZ group formats count as native here.
        if (GroupFileFormat.MSZ.equals(format) || GroupFileFormat.VSZ.equals(format))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isNative(IRvFileExt ext)
    {
        // This extension overload also accepts extensions known to MSZ2, in addition to MSZ and
        // VSZ.
        if (GroupFileFormat.MSZ.knowsAbout(ext) || GroupFileFormat.MSZ2.knowsAbout(ext)
                || GroupFileFormat.VSZ.knowsAbout(ext))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // Without color
    public static boolean exportGroup_RVM(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS)
    {
        // The colour list handed to the full overload starts with one null entry rather than
        // empty, with room reserved for 64 entries.
        ArrayList<Color> allColors = new ArrayList<>(64);
        allColors.add(null);
        return RvUtilFormat.exportGroup_RVM(file, elem, allColors, mtxDataToCS);
    }

    public static void exportGroup_PDMS(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS, boolean exportFullPath)
    {
        exportPDMS(file, elem, mtxDataToCS, exportFullPath);
    }

    public static boolean exportPDMS(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS, boolean exportFullPath)
    {
        // The same day-month-year timestamp pattern is used for both the main file header and the
        // tube file header.
        SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        List<String> lines = new ArrayList<>();

        // The author falls back to the local computer name. When a configuration is present, it
        // becomes host computer and host user joined by a backslash.
        String author = RvConfiguration.getComputerName_Local();
        RvConfiguration config = RvConfiguration.getcurrent();
        if (config != null)
        {
            author = config.get_HOSTCOMPUTER_NAME() + "\\" + config.get_HOSTUSER_NAME();
        }

        lines.add("$(");
        lines.add("  source software : Northwind Software MySurvey " + RvAppState.getCurrent().getMySurveyVersion());
        lines.add("  destination software : PDMS");
        lines.add("  export version : 1.1");
        lines.add("  date : " + shortDateTimeFormat.format(new Date()));
        lines.add("  author : " + author);
        lines.add("$)");
        lines.add("ONERROR CONTINUE");

        int level = 0;
        // elem appends its own lines, starting at level 0 with "ZONE" as the top level type; it is
        // passed both as the receiver and as the root node.
        elem.exportPDMS(lines, level, elem, mtxDataToCS, "ZONE", exportFullPath);

        // The main write's outcome is kept in a flag rather than returned immediately, so the tube
        // file is still attempted when the main write fails.
        boolean bWriteSuccess = false;
        String result = String.join("\n", lines);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
        {
            writer.write(result);
            bWriteSuccess = true;
        }
        catch (IOException e)
        {
            Rvlog.logger.error("Error in export group DATAL : " + Rvlog.toString(e));
        }

        // tubes, creation de fichier complementaire XXX.AGR 
        boolean bWriteTubesSuccess = true;
        // rootGroup anchors the relative paths written for tubes. A single tube uses its own group
        // and a group uses itself; any other element type leaves both rootGroup and the tube list
        // empty, so no companion file is made.
        RvDEItemGroup rootGroup = null;
        List<RvGenericTubeItem> theTubes = new ArrayList<>();
        if (elem instanceof RvGenericTubeItem)
        {
            rootGroup = ((RvGenericTubeItem) elem).getGroup();
            theTubes.add((RvGenericTubeItem) elem);
        }
        else if (elem instanceof RvDEItemGroup)
        {
            RvDEItemGroup group = (RvDEItemGroup) elem;
            group.forAllItemsRecursive(item -> {
                if (item instanceof RvGenericTubeItem)
                {
                    theTubes.add((RvGenericTubeItem) item);
                }
            });
            rootGroup = group;
        }

        // Without tubes, or without a root group, this whole block is skipped and only the main
        // file's result counts.
        if (!RvUtil.isNullOrEmpty(theTubes) && rootGroup != null)
        {
            // init
            String fieldSep = "\t";
            String valSep = "|";

            boolean bHasValidTubes = false;

            List<String> linesTubes = new ArrayList<>();

            linesTubes.add("$(");
            linesTubes.add("  source software : Northwind Software MySurvey "
                    + RvAppState.getCurrent().getMySurveyVersion());
            linesTubes.add("  destination software : PDMS Macro");
            linesTubes.add("  export version : 1.1");
            linesTubes.add("  date : " + shortDateTimeFormat.format(new Date()));
            linesTubes.add("  author : " + author);
            linesTubes.add("$)");

            for (RvGenericTubeItem tube : theTubes)
            {

                // Invalid tubes, and tubes with fewer than two vertices below, are skipped.
                // bHasValidTubes is set only after both checks, so a companion file holding only
                // the header is never written.
                if (!tube.isValid())
                {
                    continue;
                }
                java.util.List<Points.Point3f> vertices = tube.getCopyCalculatedVertices(false);
                if (RvUtil.isNullOrEmpty(vertices) || vertices.size() < 2)
                {
                    continue;
                }

                bHasValidTubes = true;

                // The path is the tube's group node relative to the root group's node, so a tube
                // directly in the exported group gets the path of its own group relative to
                // itself.
                String relativePath = tube.getGroup().getGroupStructureNode().pathRelativeTo(rootGroup.getGroupStructureNode());
                // Spaces in the tube name become underscores so that the object name stays a
                // single token on the line.
                String objectName = tube.name().replaceAll(" ", "_");
                String line = "NEW AIDGRO /" + objectName + fieldSep + "FUNC " + valSep + relativePath + valSep;

                String comments = toStringPDMS(tube.comments());
                if (!RvUtil.isNullOrEmpty(comments))
                {
                    // The pipe is the value delimiter on these lines, so any pipe left in the
                    // comment text becomes a slash. toStringPDMS has already turned newlines into
                    // semicolons and removed accents.
                    comments = comments.replace(valSep, "/");
                    line += fieldSep + "DESC " + valSep + comments + valSep;
                }
                linesTubes.add(line);

                // For an open tube with 4 vertices, nbPts is 4 and the loop writes 3 segments. A
                // closed one gives nbPts 5 and 4 segments, the last running from vertex 3 back to
                // vertex 0 through the modulo.
                int nbPts = vertices.size() + (tube.isCloseLine() ? 1 : 0);
                for (int i = 0; i < nbPts - 1; i++)
                {
                    Points.Point3d p1 = new Points.Point3d(vertices.get(i)); // converted from float to double
                    Points.Point3d p2 = new Points.Point3d(vertices.get((i + 1) % vertices.size())); // converted from float to
                                                                                                     // double

                    line = "NEW AIDLINE" + fieldSep
                            + "POSSTART " + toStringPDMS(p1, tube.getRelatedProject(), mtxDataToCS, null) + fieldSep
                            + "POSEND " + toStringPDMS(p2, tube.getRelatedProject(), mtxDataToCS, null) + fieldSep
                            + "FUNC " + valSep + toStringDimensionPDMS(2 * tube.getRadiusTube(false), mtxDataToCS)
                            + valSep;

                    linesTubes.add(line);

                }
            }

            if (bHasValidTubes)
            {
                // The companion file sits beside the main file, with the same base name and the
                // .AGR extension; an existing file there is overwritten.
                String absPathNoExtension = RvUtilFile.removeExtension(file.getAbsolutePath());
                File fileTubes = new File(absPathNoExtension + ".AGR");

                result = String.join("\n", linesTubes);
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileTubes)))
                {
                    writer.write(result);
                }
                catch (IOException e)
                {
                    Rvlog.logger.error("Error in export tubes items : " + Rvlog.toString(e));
                    bWriteTubesSuccess = false;
                }
            }
        }

        // True only when the main file and, if it was attempted, the tube file were both written.
        if (bWriteSuccess && bWriteTubesSuccess)
        {
            return true;
        }

        return false;
    }

    public static String getPathPDMS(String name, int classId, RvDEElement rootNode, boolean exportFullPath)
    {
        // An empty or null name falls back to the translated class name for classId. Accents are
        // removed before the slash-prefixed path is built.
        String safeName = !RvUtil.isNullOrEmpty(name) ? name : RvDEItem.getTranslatedNameForID(classId);
        String path = "/" + RvUtil.withoutAccent(safeName);
        // With exportFullPath and a group as root node, the group's own path is prepended. Spaces
        // are replaced last, so "Pump A" ends as "/Pump_A" either way.
        if (exportFullPath && rootNode instanceof RvDEItemGroup)
        {
            path = ((RvDEItemGroup) rootNode).getPathPDMS(rootNode, exportFullPath) + path;
        }
        path = path.replaceAll(" ", "_");
        return path;
    }

    /**
     * Null gives the empty string. Newlines become semicolons before accents are removed, so
     * multi-line text fits on one output line.
     */
    public static String toStringPDMS(String str)
    {
        // on supprime les accents pour avoir des charactères ANSI//
        return str != null ? RvUtil.withoutAccent(str.replace("\n", ";")) : "";
    }

    public static String toStringPDMS(Points.Point3d coordInDataSys, IRvProject project, Matrices.Mat4d mtxDelta, String relativeTo)
    {
        // A copy of the point is transformed by mtxDelta, so the caller's point is not changed.
        // For example, a result of (1.2345, 0, -0.5) m prints as "E 1234.50mm N 0.00mm U
        // -500.00mm".
        Points.Point3d positionReal = RvTransformations.getTransformedPoint(new Points.Point3d(coordInDataSys), mtxDelta);

        // conversion m to mm
        final double xRealMilli = positionReal.x * 1000.0;
        final double yRealMilli = positionReal.y * 1000.0;
        final double zRealMilli = positionReal.z * 1000.0;

        // Locale.US keeps the decimal mark a dot whatever the machine locale is. A non-empty
        // relativeTo appends a " wrt " clause.
        return "E " + String.format(Locale.US, "%.2f", xRealMilli) + "mm" + " N " + String.format(Locale.US, "%.2f", yRealMilli)
                + "mm" + " U " + String.format(Locale.US, "%.2f", zRealMilli) + "mm"
                + (!RvUtil.isNullOrEmpty(relativeTo) ? " wrt " + relativeTo : "");
    }

    public static String toStringOrientationPDMS(Matrices.Mat4f matInDataSys, Matrices.Mat4d mtxDelta, IRvProject rvProject)
    {
        // Combines mtxDelta with the item matrix, then the project's data-to-common matrix with
        // that product, before converting the rotation part to text.
        Matrices.Mat4d mtx = RvMatrixTransformation.prod(mtxDelta, matInDataSys);
        Matrices.Mat4d mtxInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[] { rvProject.getMatDataToCommon(false), mtx });

        String ori = RvTransformations.getRotationAsString(new Matrices.Mat4f(mtxInCommon), true, false);

        return ori;
    }

    public static String toStringAnglePDMS(double valInRadian)
    {
        // For example, pi/2 radians gives "90.00degree", always with two decimals and a dot.
        final double valDegree = RvUtilGeom.rad2deg(valInRadian);
        return String.format(Locale.US, "%.2f", valDegree) + "degree";
    }

    public static String toStringDimensionPDMS(double val, Matrices.Mat4d mtxDelta)
    {
        // transform length into mm, scaled by the delta matrix
        double scale = (mtxDelta != null) ? mtxDelta.getScale() : 1.0;
        // A null matrix means a scale of 1, so 0.05 m gives "50.00mm". A matrix with scale 2 would
        // double it to "100.00mm".
        final double valMilli = scale * val * 1000.0;
        return String.format(Locale.US, "%.2f", valMilli) + "mm";
    }

    public static String getSubLevelTypePDMS(String levelType)
    {
        String subLevel;

        // Matching ignores case, so "site" and "SITE" both give ZONE. EQUI and any unknown level
        // give SUBEQUI, and a null levelType throws NullPointerException.
        switch (levelType.toUpperCase())
        {
        case "SITE" :
            subLevel = "ZONE";
            break;
        case "ZONE" :
            subLevel = "EQUI";
            break;
        case "EQUI" :
        default :
            subLevel = "SUBEQUI";
            break;
        }
        return subLevel;
    }

    // TXT Export
    public static boolean exportGroupTXT(Path pathParent, Map<String, List<RvDEItem>> mapItems)
    {
        // Writes one TXT file per type and stops at the first type that fails, leaving earlier
        // files in place.
        Set<Entry<String, List<RvDEItem>>> entrySet = mapItems.entrySet();
        for (Map.Entry<String, List<RvDEItem>> pair : entrySet)
        {
            String sType = pair.getKey();
            List<RvDEItem> vSubItems = pair.getValue();
            if (!exportItemsTXT(pathParent, sType, vSubItems))
            {
                return false;
            }
        }
        return true;
    }

    // CIRCE Export
    public static boolean exportGroupCirce(Path pathParent, Map<String, List<RvDEItem>> mapItems)
    {
        // Same loop as exportGroupTXT, with each bucket written through exportItemsCirce.
        Set<Entry<String, List<RvDEItem>>> entrySet = mapItems.entrySet();
        for (Map.Entry<String, List<RvDEItem>> pair : entrySet)
        {
            String sType = pair.getKey();
            List<RvDEItem> vSubItems = pair.getValue();
            if (!exportItemsCirce(pathParent, sType, vSubItems))
            {
                return false;
            }
        }
        return true;
    }

    // Macro Export
    public static boolean exportGroupMacro(File dirSource, Path fileExe)
    {
        // The output goes to a MACRO subfolder of the source directory.
        Path pathExport = dirSource.toPath().resolve("MACRO");

        if (!RvUtil.isNullOrEmpty(fileExe) && fileExe.toFile().exists())
        {
            // The output folder is prepared with ensureEmptyDirectory before the executable runs,
            // and a failure there ends the export with false.
            if (!RvUtilFile.ensureEmptyDirectory(pathExport, true))
            {
                return false;
            }

            // The executable receives the source directory and the output folder as its two
            // arguments; only exit code 0 counts as success.
            int iRes = RvUtilCommandLine.runCommand(fileExe.toString(), dirSource.toString(), pathExport.toString());
            if (iRes == 0) // ok
            {
                return true;
            }
        }
        else
        {
            Rvlog.logger.error("Macro exe doesn't exist: " + fileExe);
        }
        return false;
    }

    public static boolean exportItemsTXT(Path pathParent, String sFilename, List<RvDEItem> vItems)
    {
        // An empty list writes no file and still counts as success.
        if (vItems.isEmpty())
        {
            return true;
        }

        RvDEItem itemFirst = vItems.get(0);
        // Only the first item decides whether the whole list is written as TXT, which relies on
        // the list holding one type, as getMapItemsPerType produces. An unsupported type is
        // skipped as a success, not a failure.
        if (!itemFirst.canExportAsTXT())
        {
            return true;// no probleme
        }

        // The file is named after the type string, with the txt extension ensured, inside the
        // parent directory; an existing file is overwritten.
        File fileTXT = pathParent.resolve(EXT_TEXT.ensureAppend(sFilename, true)).toFile();
        try (BufferedWriter writerTXT = new BufferedWriter(new FileWriter(fileTXT)))
        {

            // The header is two comment-prefixed lines: the current date, then the first item's
            // column names joined by tabs, followed by a blank line before the item rows.
            writerTXT.write(ILineParser.DEFAULT.getComment() + "Date: " + RvUtilDate.getCurDateTimeString() + NEWLINE_DELIMITER);
            writerTXT.write(ILineParser.DEFAULT.getComment() + RvUtil.join("\t", itemFirst.getExportFileHeaderTXT()) + NEWLINE_DELIMITER + NEWLINE_DELIMITER);

            for (RvDEItem item : vItems)
            {
                item.exportItemTXT(writerTXT);
            }
            return true;
        }
        catch (IOException e)
        {
            Rvlog.logger.error("Error in export group TXT: " + Rvlog.toString(e));
        }
        return false;
    }

    public static boolean exportItemsCirce(Path pathParent, String sFilename, List<RvDEItem> vItems)
    {
        if (vItems.isEmpty())
        {
            return true;
        }

        RvDEItem itemFirst = vItems.get(0);
        if (!itemFirst.canExportAsCirce())
        {
            return true;// no probleme
        }

        // Same naming scheme as the TXT export, but with the circe extension ensured on the type
        // string.
        File fileCirce = pathParent.resolve(EXT_CIRCE.ensureAppend(sFilename, true)).toFile();
        try (BufferedWriter writerCirce = new BufferedWriter(new FileWriter(fileCirce)))
        {

            // The Circe header is only a comment-prefixed date line built by concatLine plus one
            // blank line; no column header is written.
            writerCirce.write(
                    ILineWriter.DEFAULT.getComment() + ILineWriter.DEFAULT.concatLine("Date", RvUtilDate.getCurDateTimeString()) + NEWLINE_DELIMITER);
            writerCirce.write(NEWLINE_DELIMITER);

            for (RvDEItem item : vItems)
            {
                item.exportItemCirce(writerCirce);
            }
            return true;
        }
        catch (IOException e)
        {
            Rvlog.logger.error("Error in export group TXT: " + Rvlog.toString(e));
        }
        return false;
    }

    /*---------------------------------------------------------------
    	OBJ Exports
    ---------------------------------------------------------------*/

    public static boolean exportOBJ(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS)
    {
        // The writer is closed by try-with-resources even when an item throws. Items are written
        // in flattened order with the same matrix, and a null list still yields a file and true.
        try (RvWriterOBJ writer = new RvWriterOBJ(file))
        {
            List<RvDEItem> allItems = RvDEItemGroup.getItemsFlatList(elem);
            if (allItems != null)
            {
                for (RvDEItem item : allItems)
                {
                    item.write3D(writer, mtxDataToCS);
                }
            }

            return true;
        }
        catch (IOException e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

    /*---------------------------------------------------------------
    	DATAL Exports
    ---------------------------------------------------------------*/

    public static boolean exportDATAL(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS, boolean exportFullPath)
    {
        // DATAL output is exactly the exportPDMS output, including the .AGR companion file when
        // tubes are present.
        return exportPDMS(file, elem, mtxDataToCS, exportFullPath);
    }

    /*---------------------------------------------------------------
    	ATT Exports
    ---------------------------------------------------------------*/

    // Not implemented: always fails
    public static boolean exportATT(File file, final RvDEElement elem, Matrices.Mat4d mtxDataToCS)
    {
        return false;
    }

}
