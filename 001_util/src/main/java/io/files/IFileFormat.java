package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

import tuples.Matrices;

import util.IFileChooser;
import util.RvTranslation;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public interface IFileFormat extends IFileExporterEnumValue, IFileImporterEnumValue
{

    String getName();

    RvTranslation getType();

    boolean isCompactLeafNode();

    IRvFileExt.RvFileExt[] getExtensions();

    /**
     * The first extension is the main one; a null or empty array gives null.
     */
    default IRvFileExt.RvFileExt getExtensionMain() { return RvUtil.isNullOrEmpty(getExtensions()) ? null : getExtensions()[0]; }

    String getEditor();

    /**
     * Formats without their own description reuse the type text.
     */
    default RvTranslation getDescription() { return getType(); }

    default boolean needsSubfolder() { return false; }

    FileFormatStyle getStyle();

    /**
     * By default any listed extension is both readable and writable. Override knowsHowToRead or
     * knowsHowToWrite to narrow one direction.
     */
    @Override
    default boolean knowsHowToRead(IRvFileExt ext) { return knowsAbout(ext); }
    @Override
    default boolean knowsHowToWrite(IRvFileExt ext) { return knowsAbout(ext); }

    default boolean knowsAbout(File file) { return knowsAbout(file.getName()); }
    default boolean knowsAbout(RvImportOperation importer) { return knowsAbout(importer.getFile()); }
    default boolean knowsAbout(String fileName) { return knowsAbout(new IRvFileExt.RvFileExt(fileName)); }
    /**
     * Null never matches. Otherwise each listed extension is compared in order with
     * extCheck.equals, and the first match returns true.
     */
    default boolean knowsAbout(IRvFileExt extCheck)
    {
        if ( extCheck == null ) return false;
        for ( IRvFileExt.RvFileExt ext : getExtensions( ))
            if ( extCheck.equals(ext)) return true;
        return false;
    }

    /**
     * Returns null when the requested direction is disabled or no extension qualifies, and then
     * touches neither list. On success the filter records this format in m_format so a selection
     * can be mapped back. Either list may be null and is then skipped.
     */
    default ExtensionFileFilter addFilterToList(boolean bImport, List<ExtensionFileFilter> list, List<IRvFileExt> vExts)
    {
        if ( bImport  && !isImportAvailable() ) return null;
        if (!bImport  && !isExportAvailable() ) return null;
        final ExtensionFileFilter filter = createFilter(getDescription(), bImport);
        if ( filter != null )
        {
            filter.m_format = this;
            if ( list  != null ) list .add   (filter);
            // Appends a copy of the filter's extension array, so vExts does not hold the array
            // itself.
            if ( vExts != null ) vExts.addAll(new ArrayList<>(Arrays.asList(filter.getExtensions()))  );
        } // if ( filter != null )
        return filter;
    }

    /**
     * JavaFX counterpart of addFilterToList. Its filter carries no back-reference to the format,
     * and vExts receives plain extension strings.
     */
    default FileChooser.ExtensionFilter addFilterToListFX(boolean bImport, List<FileChooser.ExtensionFilter> list, List<String> vExts)
    {
        if ( bImport  && !isImportAvailable() ) return null;
        if (!bImport  && !isExportAvailable() ) return null;
        final FileChooser.ExtensionFilter filter = createFilterFX(getDescription(), bImport);
        if ( filter != null )
        {
            if ( list  != null ) list.add (filter);
            if ( vExts != null ) vExts.addAll(filter.getExtensions());
        } // if ( filter != null )
        return filter;
    }

    /**
     * For import, keeps the extensions that knowsHowToRead accepts; for export, those that
     * knowsHowToWrite accepts. The other test passes automatically. With the default checks every
     * listed extension passes, because each is a member of its own array.
     */
    default ExtensionFileFilter createFilter(RvTranslation trDesc, boolean bImport)
    {
        final List<IRvFileExt> vExts = new ArrayList<>(getExtensions().length);
        for ( IRvFileExt ext : getExtensions())
            if ( (!bImport || knowsHowToRead (ext))
              && ( bImport || knowsHowToWrite(ext)) )
                vExts.add(ext);
        // An empty result is logged at debug level and returns null, which makes addFilterToList
        // add nothing.
        if ( vExts.isEmpty())
        {
            Rvlog.logger.debug("No " + (bImport ? "im" : "ex") + "porters available for format " + getName());
            return null;
        }
        return createFilter(trDesc, vExts);
    }

    default FileChooser.ExtensionFilter createFilterFX(boolean bImport)
    {
        return createFilterFX(getDescription(), bImport);
    }

    default FileChooser.ExtensionFilter createFilterFX(RvTranslation trDesc, boolean bImport)
    {
        // Same selection as createFilter but collects getExt() strings for
        // IFileChooser.createFilterFX.
        final List<String> vExts = new ArrayList<>(getExtensions().length);
        for ( IRvFileExt ext : getExtensions())
            if ( (!bImport || knowsHowToRead (ext))
              && ( bImport || knowsHowToWrite(ext)) )
                vExts.add(ext.getExt());
        if ( vExts.isEmpty())
        {
            Rvlog.logger.debug("No " + (bImport ? "im" : "ex") + "porters available for format " + getName());
            return null;
        }
        return IFileChooser.createFilterFX(trDesc, vExts);
    }

    /**
     * Builds the label as the description followed by the wildcard patterns in parentheses. Each
     * pattern is "*" plus getDotExt(), so two extensions give "desc (*<dot1>, *<dot2>)". A null or
     * empty list returns null.
     */
    static ExtensionFileFilter createFilter(RvTranslation trDesc, List<IRvFileExt> vExts)
    {
        if ( RvUtil.isNullOrEmpty(vExts)) return null;
        final int iLen = vExts.size();
        final List<IRvFileExt> all = new ArrayList<>(iLen);
        final List<String> allDots = new ArrayList<>(iLen);
        for ( IRvFileExt ext : vExts )
        {
            allDots.add("*"+ext.getDotExt());
            all.add(ext);
        }
        // Presized to the list length so toArray fills this array instead of allocating a new one.
        final IRvFileExt[] allArray = new IRvFileExt[all.size()];
        return new ExtensionFileFilter(trDesc.toString() + " (" + String.join(", ", allDots) +")"
              , all.toArray(allArray));
    }

    @Override
    default void addImportFiltersToList(List<ExtensionFileFilter> list, List<IRvFileExt> vExts)
    {
        addFilterToList(true, list, vExts);
    }

    @Override
    default void addImportFiltersToListFX(List<FileChooser.ExtensionFilter> list, List<String> vExts)
    {
        addFilterToListFX(true, list, vExts);
    }

    @Override
    default ExtensionFileFilter addExportFiltersToList(List<ExtensionFileFilter> list, List<IRvFileExt> vExts)
    {
        return addFilterToList(false, list, vExts);
    }

    @Override
    default FileChooser.ExtensionFilter addExportFiltersToListFX(List<FileChooser.ExtensionFilter> list, List<String> vExts)
    {
        return addFilterToListFX(false, list, vExts);
    }

    RvTranslation s_typeNullImporter = new RvTranslation("FileFormat.ttc.unknown");
    String s_editorMySurvey = "MySurvey";

    /**
     * A single shared instance, so callers can test for the unknown format by identity.
     */
    public static final NullFileFormat NULL_FILE_FORMAT = new NullFileFormat();

    /**
     * Every query returns a neutral answer: null name, NONE style, no availability, and no reading
     * or writing of any extension. load returns null.
     */
    public static final class NullFileFormat implements IFileFormat
    {
        protected static final IRvFileExt.RvFileExt[] s_extsNull = new IRvFileExt.RvFileExt[] { new IRvFileExt.RvFileExt( "__error__" ) };
        @Override public String getName         (                ) { return null    ; }
        @Override public RvTranslation getType         (                ) { return s_typeNullImporter; }
        @Override public IRvFileExt.RvFileExt[] getExtensions   (                ) { return s_extsNull; }
        @Override public String getEditor       (                ) { return IFileFormat.s_editorMySurvey; }
        @Override public FileFormatStyle getStyle  (                ) { return FileFormatStyle.NONE   ; }
        @Override public boolean isExportAvailable(                ) { return false                  ; }
        @Override public boolean isImportAvailable(                ) { return false                 ; }
        @Override public String toString            (               ) { return "Unknown file format"; }
        @Override public boolean knowsHowToRead (IRvFileExt extCheck) { return false                 ; }
        @Override public boolean knowsHowToWrite(IRvFileExt extCheck) { return false                ; }
        @Override public RvDEItemGroup load     (RvImportOperation importer) { return null                 ; }
        /**
         * msgmgr is dereferenced at once, so it must be non-null. The call logs an error under
         * "ERRORS" and returns false.
         */
        @Override public boolean      write    (File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mtxDataToCS)
        { msgmgr.logMessage( "ERRORS", "Trying to export to unknown format. aborting" ); return false; }
		@Override public boolean isCompactLeafNode() { return false; }
    } // ! IFileFormat.NullFileFormat

    public static List<IFileFormat> getFormatsForFile(File file)  { return getFormatsForFile(file.toPath()); }

    /**
     * FilenameUtils.getExtension takes the text after the last dot and gives an empty string when
     * there is none. Every format of every style is checked, and all matches are returned in style
     * order, so one extension can yield several formats. An exception stops the scan, and the
     * formats found so far are returned.
     */
    public static List<IFileFormat> getFormatsForFile(Path path)
    {
        final List<IFileFormat> vFormats = new ArrayList<>();
        final IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt( FilenameUtils.getExtension(path.toString()));
        try
        {
            for ( FileFormatStyle style : FileFormatStyle.values())
                for ( IFileFormat format : style.getFormats())
                    if ( format.knowsAbout(ext)) vFormats.add( format);
            return vFormats;
        } catch (Exception e ) { }
        return vFormats;
	}

} // ! interface IFileFormat
