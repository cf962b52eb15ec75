package io.files;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import util.images.IRvFileExt;

/**
 * Swing file chooser filter on a list of extensions; folders always pass so the user can browse.
 * A filter built by a format keeps that format, so the chosen filter can be mapped back to it.
 */
public class ExtensionFileFilter extends FileFilter
{
    private final String m_sDescription;
    private final IRvFileExt[] m_vExtensions;
    /** format that created this filter, or null */
    IFileFormat m_format;

    public ExtensionFileFilter(String description, IRvFileExt... extensions)
    {
        m_sDescription = description;
        m_vExtensions = extensions == null ? new IRvFileExt[0] : extensions;
    }

    public IRvFileExt[] getExtensions() { return m_vExtensions; }

    public IFileFormat getFormat() { return m_format; }

    @Override
    public String getDescription() { return m_sDescription; }

    @Override
    public boolean accept(File file)
    {
        if ( file == null ) return false;
        if ( file.isDirectory()) return true;
        for ( IRvFileExt ext : m_vExtensions )
            if ( "*".equals(ext.getExt()) || ext.isFileExtension(file)) return true;
        return false;
    }
}
