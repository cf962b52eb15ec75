/*
 * Imports a CSV file through an RvInterface, using VALIDATE_CANCEL validation. The CSV path is
 * read from a saved preference whose key each subclass supplies. Setting the path rebuilds the log
 * through the subclass's updateLog and saves the preference again. Validation may only start once
 * canValidate sees an existing file with a CSV extension.
 */
package app.project;

import app.RvInterface;

import io.RvPathBrowser;
import io.util.RvUtilFormat;

import java.io.File;
import java.nio.file.Path;

import rv3D.NotNull;

import util.HyperPath;
import util.gen.RvUtil;

/**
 * m_pathToCSV is set while fields are first initialised, before any subclass constructor body
 * runs, so getPreferenceKey must return a value that does not depend on subclass fields.
 */
public abstract class ImporterCSV extends RvInterface
{
    // ============================================================= FIELDS

    @NotNull
    protected HyperPath m_pathToCSV = RvPathBrowser.getPathPreference(getPreferenceKey());

    protected String m_log;

    protected File m_template;

    // ============================================================= CTOR

    protected ImporterCSV()
    {
    }

    // ============================================================= GETTERS / SETTERS

    protected abstract String getPreferenceKey();

    public Path getPathToCSV()
    {
        return m_pathToCSV.getPath();
    }

    /**
     * The log is rebuilt after the field is replaced, so it describes the new path, and the path
     * is then saved under the same preference key. Always returns true.
     */
    public boolean setPathToCSV(Path pathToCSV)
    {
        HyperPath hyperPath = new HyperPath(pathToCSV);
        m_pathToCSV = hyperPath;
        updateLog();

        RvPathBrowser.savePathPreference(getPreferenceKey(), hyperPath.getPath());

        return true;
    }

    public String getLog()
    {
        return m_log;
    }

    public File getTemplate()
    {
        return m_template;
    }

    public boolean setLog(String sMessage)
    {
        m_log = sMessage;
        return true;
    }

    @Override
    protected RvInterface.ValidationType getValidationType()
    {
        return RvInterface.ValidationType.VALIDATE_CANCEL;
    }

    @Override
    protected void revalidate()
    {
        this.updateLog();
        super.revalidate();
    }

    @Override
    protected abstract boolean validate();

    @Override
    protected boolean canValidate()
    {
        // Returns false when the file is missing or when the path lacks a CSV extension.
        if (!hasCSV() || !RvUtilFormat.EXT_CSV.isFileExtension(m_pathToCSV.getPath()))
        {
            return false;
        }
        return true;
    }

    protected abstract void updateLog();

    protected boolean hasCSV()
    {
        // Requires a non-empty path that also exists on disk.
        if (!RvUtil.isNullOrEmpty(m_pathToCSV) && m_pathToCSV.toFile().exists())
        {
            return true;
        }
        return false;
    }

}
