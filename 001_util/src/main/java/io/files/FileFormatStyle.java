package io.files;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import util.IFileChooser;
import util.RvTranslation;
import util.images.IRvFileExt;

/**
 * The families of file formats: object groups and point clouds; NONE holds no format.
 */
public enum FileFormatStyle
{
    NONE,
    GROUP,
    CLOUD;

    /** the formats of this style, in declaration order */
    public IFileFormat[] getFormats()
    {
        switch ( this )
        {
            case GROUP: return GroupFileFormat.values();
            case CLOUD: return CloudFileFormat.values();
            default   : return new IFileFormat[0];
        }
    }

    /** first format of this style that claims the extension, or null */
    public IFileFormat getByExt(IRvFileExt ext)
    {
        for ( IFileFormat format : getFormats())
            if ( format.knowsAbout(ext)) return format;
        return null;
    }

    /**
     * Swing filters of the formats available for reading (bRead) or writing; with bAny, a filter
     * on all their extensions comes first when there are two or more.
     */
    public List<ExtensionFileFilter> getFilters(boolean bRead, boolean bAny)
    {
        final List<ExtensionFileFilter> list = new ArrayList<>();
        final List<IRvFileExt> vExts = new ArrayList<>();
        for ( IFileFormat format : getFormats())
            format.addFilterToList(bRead, list, vExts);
        if ( bAny && list.size() > 1 )
        {
            final ExtensionFileFilter filter = IFileFormat.createFilter(new RvTranslation("Export_Dialog.ttc.filterSupported"), vExts);
            if ( filter != null ) list.add(0, filter);
        }
        return list;
    }

    /**
     * JavaFX filters of the formats available for import, in a modifiable list; bAny puts the
     * "all supported" filter first, bAll appends the "all files" filter.
     */
    public List<FileChooser.ExtensionFilter> getImportFiltersFX(boolean bAny, boolean bAll)
    {
        final List<FileChooser.ExtensionFilter> list = new ArrayList<>();
        final List<String> vExts = new ArrayList<>();
        for ( IFileFormat format : getFormats())
            format.addImportFiltersToListFX(list, vExts);
        if ( bAny ) IFileChooser.createFilterAny(list, vExts);
        if ( bAll ) addFilterAll(list);
        return list;
    }

    /** appends a filter that lets every file through */
    public static void addFilterAll(List<FileChooser.ExtensionFilter> list)
    {
        final List<String> vExts = new ArrayList<>();
        vExts.add("*");
        list.add(IFileChooser.createFilterFX(new RvTranslation("Export_Dialog.ttc.filterAll"), vExts));
    }
}
