package io.gen;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import util.logging.Rvlog;

/**
 * File visitor for Files.walkFileTree that collects the paths of the files whose name matches a
 * glob pattern ("*.msz", "*.{msz}", or a plain file name).
 */
public class FileFinder extends SimpleFileVisitor<Path>
{
    private final PathMatcher matcher;
    /** paths of the matching files, in walk order */
    public final List<String> filenamelist = new ArrayList<>();

    public FileFinder(String pattern)
    {
        matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
    {
        final Path name = file.getFileName();
        if (name != null && matcher.matches(name))
            filenamelist.add(file.toString());
        return FileVisitResult.CONTINUE;
    }

    /** an unreadable file or folder is skipped, the walk goes on */
    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc)
    {
        Rvlog.logger.debug("cannot visit " + file);
        return FileVisitResult.CONTINUE;
    }

    /** logs the number of files found */
    public void done()
    {
        Rvlog.logger.debug("Matched: " + filenamelist.size());
    }
}
