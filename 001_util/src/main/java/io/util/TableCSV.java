/*
 * Holds a CSV table as a list of header captions plus a grid of string cells, and writes lists of
 * property providers out as CSV. Reading happens once, in the path constructors: importCSV skips
 * the requested leading lines, splits the next line into captions, then splits each remaining line
 * into one grid row. A cell is looked up by row and either a column index or a property, whose
 * column is the first caption the property accepts as its scriptable name. The static exportToCSV
 * overloads take their columns from the first provider's CSV header map and write an optional
 * version line, the caption line, then one line per provider.
 */
package io.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import notifications.IRvNotification;
import notifications.NullNotification;

import properties.IProperty;
import properties.IRvPropertyGetter;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class TableCSV 
{
    protected @NotNull Path m_pathCSV;
    protected List<String> m_vHeader;
    protected String[][] m_values;
    protected String m_delimiter;

    public boolean hasRow(int r) 
    {
        if (numRows() > r) 
        {
            return true;
        }
        return false;
    }

    public boolean hasCol(int c) 
    {
        if (numCols() > c) 
        {
            return true;
        }
        return false;
    }

    public int numRows() 
    {
        // m_values stays null until resize succeeds, so a file with a header but no data lines
        // reports 0 rows.
        return getValues() == null ? 0 : getValues().length;
    }

    public int numCols() 
    {
        // Uses the length of the first row only; later rows can differ, because importCSV stores
        // each parsed line as it is.
        return hasRow(0) ? getValues()[0].length : 0;
    }

    public List<String> getHeaderCaptions() 
    {
        return Collections.unmodifiableList(m_vHeader);
    }

    public String[][] getValues() 
    {
        return m_values;
    }

    public Path getPathCSV() 
    {
        return m_pathCSV;
    }

    public TableCSV(@NotNull final Path pathReadCSV, int rowsToSkip) 
    {
        // A null delimiter makes getDefinedSeparator fall back to ";".
        this(pathReadCSV, null, rowsToSkip);
    }

    public TableCSV(@NotNull final Path pathReadCSV, final String delimiter, int rowsToSkip) 
    {
        m_pathCSV = Objects.requireNonNull(pathReadCSV);
        m_delimiter = delimiter;
        // The boolean from importCSV is dropped, so a caller sees an unreadable or empty file only
        // as numRows() returning 0.
        importCSV(rowsToSkip);
    }

    public TableCSV(@NotNull final Path pathWriteCSV, @NotNull final List<? extends IRvPropertyGetter> vRows) 
    {
        // A null or empty list throws; otherwise captions come from the first row's header map and
        // the grid is sized rows by columns before the file is written.
        if (RvUtil.isNullOrEmpty(vRows)) 
        {
            throw new IllegalArgumentException();
        }

        m_pathCSV = Objects.requireNonNull(pathWriteCSV);
        IRvPropertyGetter first = vRows.get(0);
        Map<IProperty, String> vHeader = first.getHeadersCSV();
        m_vHeader = new ArrayList<>(vHeader.values());
        resize(vRows.size(), vHeader.size());

        exportToCSV(m_pathCSV, vRows, vHeader, null, NullNotification.NULL);
    }

    public static boolean exportToCSV(Path pathFile, final List<? extends IRvPropertyGetter> vRows, final Map<IProperty, String> vHeader,
            final @Nullable String version, @NotNull final IRvNotification notif)
    {
        // Returns false without touching the file when the path, rows or header are null or empty.
        if (RvUtil.isNullOrEmpty(pathFile) || RvUtil.isNullOrEmpty(vRows) || RvUtil.isNullOrEmpty(vHeader)) 
        {
            return false;
        }
        try (BufferedWriter writerCSV = RvUtilFormat.getWriterCSV(pathFile)) 
        {
            if (version != null) 
            {
                writerCSV.write(RvUtilExport.exportLineCSV(version));
            }

            // The header map's iteration order fixes the column order: its values form the caption
            // line, and the same map goes with each row's value map to exportAsCSV.
            writerCSV.write(RvUtilExport.exportLineCSV(vHeader.values()));

            for (final IRvPropertyGetter prov : vRows) 
            {
                var mValues = prov.getValuesAsMapStrings();
                RvUtilExport.exportAsCSV(writerCSV, vHeader, mValues);
            }
        } 
        catch (final IOException e) 
        {
            // An IOException is logged and passed to notif, and the method returns false.
            Rvlog.logger.error(Rvlog.toString(e));
            notif.addError("Error exporting CSV: " + e.getMessage());
            return false;
        }

        return true;
    }

    public static boolean exportToCSV(@NotNull Path pathFile, final @Nullable List<? extends IRvPropertyGetter> vRows, final @Nullable String version,
            final @NotNull IRvNotification notif) 
    {
        if (RvUtil.isNullOrEmpty(vRows)) 
        {
            // With no rows, the file at the path is deleted through RvUtilFile.deleteFile, and
            // that call's result is returned.
            return RvUtilFile.deleteFile(pathFile);
        }
        IRvPropertyGetter first = vRows.get(0);
        return exportToCSV(pathFile, vRows, first.getHeadersCSV(), version, notif);
    }

    public static boolean exportToCSV(@NotNull Path pathFile, final @Nullable List<? extends IRvPropertyGetter> vRows, final @NotNull IRvNotification notif) 
    {
        return exportToCSV(pathFile, vRows, null, notif);
    }

    private boolean importCSV(int rowsToSkip)
    {
        try (BufferedReader br = RvUtilFormat.getReaderCSV(m_pathCSV)) 
        {
            for (int row = 0; row < rowsToSkip; row++)
            {
                // If the file has fewer lines than rowsToSkip, readLine returns null here and the
                // header read below ends the import.
                Rvlog.log("CSV Line skipped : " + br.readLine());
            }

            String strLineHeader = br.readLine();
            if (strLineHeader == null) 
            {
                return false;
            }
            m_vHeader = RvUtil.listOf(parseCSVLine(strLineHeader, getDefinedSeparator()));
            String sLine;
            List<String[]> vRows = new ArrayList<>();
            while ((sLine = br.readLine()) != null) 
            {
                vRows.add(parseCSVLine(sLine, getDefinedSeparator()));
            }
            // The grid is sized by header width, e.g. 3 data lines under 4 captions give a 3x4
            // grid; with no data lines resize refuses 0 rows.
            resize(vRows.size(), m_vHeader.size());
            for (int r = 0; r < numRows(); r++) 
            {
                // Each row array is replaced by the parsed line, so a 2-field line under 4
                // captions keeps length 2.
                m_values[r] = vRows.get(r);
            }

        } 
        catch (final Exception e) 
        {
            // Any exception, including a missing file, ends the import with false and no log
            // entry.
            return false;
        }

        return true;
    }

    private String getDefinedSeparator() 
    {
        if (RvUtil.isNullOrEmpty(m_delimiter)) 
        {
            return ";";
        }
        return m_delimiter;
    }

    private static @NotNull String[] parseCSVLine(String line, String separator) 
    {
        return RvUtilParsing.splitAndTrim(line, separator, false);
    }

    public final boolean resize(int rows, int cols) 
    {
        if (rows <= 0 || cols <= 0) 
        {
            // Non-positive sizes leave the current grid as it is.
            return false;
        }
        // A fresh grid of nulls replaces any earlier contents.
        m_values = new String[rows][cols];
        return true;
    }

    public static @NotNull TableCSV readItemsCSV(final Path fileCSV) 
    {
        return readItemsCSV(fileCSV, null, 0);
    }

    public static TableCSV readItemsCSV(final Path fileCSV, int rowsToSkip) 
    {
        return readItemsCSV(fileCSV, null, rowsToSkip);
    }

    public static TableCSV readItemsCSV(final Path fileCSV, final String separator, int rowsToSkip) 
    {
        return new TableCSV(fileCSV, separator, rowsToSkip);
    }

    public @Nullable String getValue(int iRow, @NotNull final IProperty prop) 
    {
        if (!hasRow(iRow)) 
        {
            return null;
        }
        // Gives -1 when no caption matches; -1 passes the length check below and getValue(int,
        // int) turns it into null. A row shorter than the matched column also yields null.
        int iCol = getColNum(prop);
        if (iCol >= m_values[iRow].length) 
        {
            return null;
        }
        return getValue(iRow, iCol);
    }

    public String getValue(int iRow, int iCol) 
    {
        // Precondition: iRow and any iCol other than -1 must be within the grid.
        return iCol == -1 ? null : m_values[iRow][iCol];
    }

    private int getColNum(final @Nullable IProperty prop) 
    {
        int iCol = 0;
        // Captions are scanned in header order, so with duplicate captions the first match wins;
        // e.g. header [id, name] and a property matching "name" give column 1.
        for (final String entry : m_vHeader) 
        {
            if (prop.hasScriptableName(entry)) 
            {
                return iCol;
            }
            iCol++;
        }
        return -1;
    }

    public List<String[]> itemOps()
    {
        // Returns one entry per row, holding the same row arrays as the grid.
        return m_values == null ? Collections.emptyList() : Stream.of(m_values).toList();
    }
}
