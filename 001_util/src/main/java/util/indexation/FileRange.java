/*
 * Pairs a file with a LongRange of its byte offsets; every constructor funnels into the
 * four-argument one, which checks the file and range before storing them, so each instance holds a
 * non-negative range ending within the file's length at construction time.
 */
package util.indexation;

import java.io.File;
import java.nio.file.Path;

import rv3D.NotNull;

import util.gen.LongRange;
import util.gen.RvUtil;

public class FileRange
{
    @NotNull
    protected final File m_file;
    protected final LongRange m_range;

    public File getFile() {
        return m_file;
    }

    public final LongRange getRange() { return m_range; }

    public long size() { return m_range.size(); }

    public long start() { return m_range.min(); }

    public FileRange(@NotNull Path file, long iStart, long iEnd)
    {
        this(file.toFile(), new LongRange(iStart,iEnd));
    }

    public FileRange(@NotNull File file, long iStart, long iEnd)
    {
        this(file, new LongRange(iStart, iEnd));
    }

    public FileRange(@NotNull File file, @NotNull LongRange rgLong)
    {
        this(file, rgLong, true);
    }

    /** Creates a Range of the File. The range must be non-negative and end within the file length. bMustExist is currently not used. */
    public FileRange(@NotNull File file, @NotNull LongRange rgLong, boolean bMustExist)
    {
        if(RvUtil.isNullOrEmpty(file) || RvUtil.isNullOrEmpty(rgLong))
            throw new IllegalArgumentException("Cannot instantiate FileRange from: " + file+rgLong);

        // For a 100-byte file, a max of 100 passes and 101 throws; a missing file reports length
        // 0, so any positive max is rejected.
        if(rgLong.min() < 0 || rgLong.max() < 0 || rgLong.max() > file.length())
            throw new IllegalArgumentException("Invalid FileRange: " + rgLong);

        m_file  = file;
        m_range = rgLong;
    }
}
