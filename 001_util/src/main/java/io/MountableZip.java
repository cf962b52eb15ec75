package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvUtil;

import view.gen.IRvMaskEnum;

/**
 * Wrapper class around a {@link FileSystem} representing a *.zip archive,
 * and offering some convenience methods.
 * It's a system to virtually represent and access the archive <b>as a filesystem</b>
 */
public class MountableZip implements AutoCloseable
{
	/** the options for the {@link MountableZip#write(WriteOptions, String...)} methods. */
	public static enum WriteOptions
	{
		/** if the file is newly created, also creates the folders.
		 * if it existed previously, the file is truncated (all its data is wiped). */
		CREATE_OR_TRUNCATE,

		/** only appends ; fails if the file didn't exist */
		APPEND,

		/** <b>default</b><br>
		 * if the file is new, will create folders too ; will append otherwise. */
		APPEND_OR_CREATE;


        /** converts this enum to standard {@link OpenOption}s */
        OpenOption[] toStandard()
        {
            return switch (this)
                {
                // CREATE plus TRUNCATE_EXISTING opens a new or existing file with its length reset
                // to zero; WRITE is implied by the absence of READ.
                case CREATE_OR_TRUNCATE -> new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING};
                case APPEND -> new StandardOpenOption[] {StandardOpenOption.APPEND};
                // CREATE plus APPEND keeps existing bytes and adds new ones after them, creating
                // the file when absent.
                case APPEND_OR_CREATE -> new StandardOpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.APPEND};
			};
		}


        /** @return true if a creation (if the file didn't previously exist) should be allowed. */
        boolean isCreate() { return this != APPEND; }
	}


	/** intermediate class to wrap a {@link IOException} to be thrown in the {@link MountableZip#walk(WalkOptions, String...)} method */
	private static class WrappedIO extends RuntimeException
	{
		WrappedIO(IOException cause) { super(cause); }

		/**
		 * The constructor accepts only an IOException, so the cast always succeeds.
		 */
		@Override public synchronized IOException getCause() { return (IOException) super.getCause(); }
	}


	/** the options for walking the zip file. */
	public static enum WalkOptions
	{
		/** only iterates over the entries that are folders (in any depth) */
        FOLDERS,

		/** only iterates over the entries that are files (in the root or in subfolders) */
        FILES,

		/** <b>default</b>
		 * iterates over all entries (both folders or files, including children) */
        BOTH,


		/** identical to {@link #FOLDERS}, but won't recurse into subfolders. */
        CHILD_FOLDERS,

		/** identical to {@link #FILES}, but won't recurse into subfolders. */
        CHILD_FILES,

		/** identical to {@link #BOTH}, but won't recurse into subfolders. */
        CHILD_BOTH;

        /** @return a filtered version of the given stream. Might be the same stream if {@link #BOTH} or {@link #CHILD_BOTH} */
        Stream<Path> filter(Stream<Path> paths)
        {
            return switch(this)
                {
                case BOTH, CHILD_BOTH -> paths;
                default -> paths.filter(this::accepts);
                };
        }

        /** @return true if this was {@link #CHILD_FOLDERS}, {@link #CHILD_FILES} or {@link #CHILD_BOTH}. */
        public boolean isChildrenOnly()
        {
            return switch(this)
                {
                case CHILD_FOLDERS, CHILD_FILES, CHILD_BOTH -> true;
                default -> false;
			};
        }

        /** @return false iff this was {@link #FILES} or {@link #CHILD_FILES} */
        public boolean hasFolders()
        {
            return switch(this)
                {
                case FILES, CHILD_FILES -> false;
                default -> true;
			};
        }

        /** @return true if the given {@link Path} matches this option (should be included in the stream). */
        public boolean accepts(Path path)
        {
            return switch (this)
                {
                case FOLDERS, CHILD_FOLDERS -> Files.isDirectory(path);
                case FILES, CHILD_FILES -> Files.isRegularFile(path);
                case BOTH, CHILD_BOTH -> true;
			};
		}
	}


	/** the options for mounting the zip file. */
	public static enum MountOptions implements IRvMaskEnum
	{
		/** If the zip archive isn't already mounted, mounting it will be done in the constructor. */
		AUTO_MOUNT,

		/** if the zip archive couldn't be found, an empty one will be created. */
		CREATE,

		/** only permit reading, so an exception will be thrown in {@link MountableZip#write(String...)} and like methods. */
		READONLY,

		NONE;
	}


	/**
	 * Creates a new {@link MountableZip} instance pointing to the given file path.<br>
	 * The zip archive originates from the given path, even if it is unmounted.
	 */
	public MountableZip(Path path)
	{
		m_zipPath = path;
        m_optionsMask = 0;
	}


	/**
 	 * Creates a new {@link MountableZip} instance pointing to the given file path.<br>
 	 * <u>However</u> the constructor might throw :<br>
 	 * - {@link MountedElseWhereException} if the constructor had {@link MountOptions#AUTO_MOUNT},
 	 * and the archive given was <u>already</u> mounted.
 	 * - {@link ArchiveNotFoundException} if the file didn't exist and its creation
 	 * wasn't asked (see {@link MountOptions#CREATE})
 	 * - {@link IOException} if any other I/O exception occurred
 	 */
 	public MountableZip(Path path, MountOptions... options) throws MountedElseWhereException, ArchiveNotFoundException, IOException
 	{
 		m_zipPath = path;
        // Several options are combined into one bit mask; each option is then tested with match.
        m_optionsMask = IRvMaskEnum.getMask(options);

		if (MountOptions.AUTO_MOUNT.match(m_optionsMask))
		{ mount(); }
 	}


	/** @return the path of the underlying ZIP archive. (Not mounted!) */
	public Path archivePath() { return m_zipPath; }


	/** convenience method around {@link FileSystem#getPath(String, String...)} of the mounted archive.
	 * @throws NotMountedException if the file isn't mounted.
	 * @return a {@link Path} inside the archive, such as "/inner/folder/etc" is {@code buildPath("inner", "folder", "etc")} */
	public Path buildPath(String... relativePath) throws NotMountedException { return checkMounted().getPath("/", relativePath); }


	/** mounts this {@link MountableZip} if it isn't already mounted, or do nothing if it is.
	 * @throws MountedElseWhereException if the archive is already mounted elsewhere.
	 * @throws ArchiveNotFoundException if the archive doesn't exist.
	 * @throws IOException if any other I/O exception occurred.
	 */
	public synchronized void mount() throws MountedElseWhereException, ArchiveNotFoundException, IOException
    {
        // Mounting is idempotent: a second call on a mounted instance keeps the current file
        // system and options.
        if (isMounted()) return;
        try
        {
            Map<String, String> env = new HashMap<>();
            if (MountOptions.CREATE.match(m_optionsMask))
            { env.put("create", "true"); }
            if (MountOptions.READONLY.match(m_optionsMask))
            { env.put("accessMode", "readOnly"); }
            // The zip provider reads "create" and "accessMode" from env; creating a second file
            // system through the archive's URI while one is already open throws
            // FileSystemAlreadyExistsException, reported as MountedElseWhereException.
            m_fs = FileSystems.newFileSystem(URI.create("jar:" + m_zipPath.toUri()), env);
		}
        catch(ArchiveNotFoundException | NoSuchFileException e)
        { throw new ArchiveNotFoundException(this); }
        catch(FileSystemAlreadyExistsException e)
        { throw new MountedElseWhereException(this); }
}


	/** @return a boolean telling if the library that mounts the ZIP is currently open or not.*/
	public boolean isMounted()
	{
		if (m_fs == null || ! m_fs.isOpen()) return false;
		return true;
	}


	/** unmounts and closes the underlying file system of this {@link MountableZip}, if it is mounted. */
	public synchronized void unmount() throws IOException
	{
		if (isMounted())
		{ m_fs.close(); }
		// The reference is cleared even when the file system was already closed, so isMounted and
		// checkMounted both see the unmounted state afterwards.
		m_fs = null;
	}


	/** unmounts this instance. Calls {@link #unmount()} */
	@Override public void close() throws IOException { unmount(); }


	/** checks if a file exists at the given path.
	 * @throws NotMountedException if the file isn't mounted. */
	public boolean hasFile(Path relativePath) throws NotMountedException { return hasFile(RvUtilFile.splitAsStrings(relativePath)); }


	/** checks if a file exists at the given path.
	 * @throws NotMountedException if the file isn't mounted. */
	public boolean hasFile(String... relativePath) throws NotMountedException
    {
        FileSystem fs = checkMounted();
        Path path = fs.getPath("/", relativePath);
        // NOFOLLOW_LINKS makes a link count as neither file nor folder.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
        { return true; }
        return false;
    }


	/** checks if a folder exists at the given path.
	 * @throws NotMountedException if the file isn't mounted. */
	public boolean hasFolder(Path relativePath) throws NotMountedException { return hasFolder(RvUtilFile.splitAsStrings(relativePath)); }


	/** checks if a folder exists at the given path.
	 * @throws NotMountedException if the file isn't mounted. */
	public boolean hasFolder(String... relativePath) throws NotMountedException
	{
		FileSystem fs = checkMounted();
		Path path = fs.getPath("/", relativePath);
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
		{ return true; }
		return false;
	}


	/** @return an input stream to read the given file.
	 * @throws StreamNotFoundException if the given path didn't exist
	 * @throws NotMountedException if the file isn't mounted. */
	public InputStream read(Path relativePath) throws NotMountedException, StreamNotFoundException, IOException
	{ return read(RvUtilFile.splitAsStrings(relativePath)); }


	/** @return an input stream to read the given file.
	 * @throws StreamNotFoundException if the given path didn't exist
	 * @throws NotMountedException if the file isn't mounted. */
	public InputStream read(String... relativePath) throws NotMountedException, StreamNotFoundException, IOException
	{
		FileSystem fs = checkMounted();
		Path path = fs.getPath("/", relativePath);
		try
		{ return Files.newInputStream(path, StandardOpenOption.READ); }
		catch(NoSuchFileException e)
		{ throw new StreamNotFoundException(this, path, e); }
		catch(IOException e)
		{ throw e; }
	}


	/** @return an output stream to write to the given path.
	 * The path is built the same way as {@link #buildPath(String...)} is.
	 * Parent folders are automatically created.
	 * @throws NotMountedException if the file isn't mounted.
	 * @throws IOException if something else occurred */
	public OutputStream write(Path relativePath) throws NotMountedException, StreamNotFoundException, IOException
	{ return write(DEFAULT_WRITE_OPTION, RvUtilFile.splitAsStrings(relativePath)); }


	/** @return an output stream to write to the given path.
	 * If {@code option} is {@link WriteOptions#CREATE_OR_TRUNCATE} or {@link WriteOptions#APPEND_OR_CREATE},
	 * the parent folders are also created so you are sure the file will be writeable.
	 * @throws NotMountedException if the file isn't mounted.
	 * @throws IOException if something else occurred */
	public OutputStream write(WriteOptions option, Path relativePath) throws NotMountedException, StreamNotFoundException, IOException
	{ return write(option, RvUtilFile.splitAsStrings(relativePath)); }


	/** @return an output stream to write to the given path.
	 * @throws NotMountedException if the file isn't mounted.
	 * @throws IOException if something else occurred */
	public OutputStream write(String... relativePath) throws NotMountedException, StreamNotFoundException, IOException
	{ return write(DEFAULT_WRITE_OPTION, relativePath); }


	/** @return an output stream to write to the given path.<br>
	 * Parent folders are created if the option allows creation.
	 * @throws StreamNotFoundException if the file didn't exist and the option doesn't allow creation
	 * @throws NotMountedException if the file isn't mounted.
	 * @throws IOException if something else occurred */
	public OutputStream write(WriteOptions option, String... relativePath) throws NotMountedException, StreamNotFoundException, IOException
	{
		FileSystem fs = checkMounted();
		Path path = fs.getPath("/", relativePath);
        try
        {
            OpenOption[] options = option.toStandard();
            // Parent folders are created only for the creating options; with APPEND a missing file
            // or parent raises NoSuchFileException, reported as StreamNotFoundException.
            if (option.isCreate())
            { Files.createDirectories(path.getParent()); }
            return Files.newOutputStream(path, options);
		}
        catch(NoSuchFileException e)
        { throw new StreamNotFoundException(this, path, e); }
        catch(IOException e)
        { throw e; }
	}


	/** flushes all the changes done by unmounting and remounting. */
	public void flush() throws IOException { unmount(); mount(); }


	/** atomically moves an entry of the archive to another location inside the archive.<br>
	 * Paths that don't belong to this archive's file system are translated to it first.
	 * @param from the source entry path.
	 * @param to the destination entry path.
	 * @throws NotMountedException if the file wasn't mounted
	 * @throws MoveFailedException if the move couldn't be done
	 * @return the destination {@link Path} */
	public Path move(Path from, Path to) throws NotMountedException, MoveFailedException
	{
		// Translation also checks mounting, so an unmounted archive throws NotMountedException
		// before any move is tried.
		from = translatePath(from);
		to = translatePath(to);
		try
		{ return Files.move(from, to, StandardCopyOption.ATOMIC_MOVE); }
		catch(IOException e)
		{ throw new MoveFailedException(this, from, to, e); }
	}


	/** @return all the paths of this archive in a flattened hierarchy, both folders or files in all depths
	 * @throws NotMountedException if the entry wasn't mounted. */
	@NotNull
	public Stream<Path> walk(Path relativePath) throws NotMountedException, IOException
    { return walk(WalkOptions.BOTH, RvUtilFile.splitAsStrings(relativePath)); }


	/** @return all the paths of this archive in a flattened hierarchy, both folders or files in all depths (same as {@link #walk(Path)})
	 * @throws NotMountedException if the entry wasn't mounted. */
	@NotNull
	public Stream<Path> walk(String... relativePath) throws NotMountedException, IOException
    { return walk(WalkOptions.BOTH, relativePath); }


	/** walk on a specified path. If it's a folder, iterates over all its contents. If it's a file, only returns that file. Only files matching the filter are returned.
	 * @param filter the filter of the results to accept
	 * @param relativePath the {@link Path} to walk on, inside the archive.
	 * @throws NotMountedException if the entry wasn't mounted. */
	@NotNull
	public Stream<Path> walk(@NotNull WalkOptions filter,  Path relativePath) throws NotMountedException, IOException
    { return walk(filter, RvUtilFile.splitAsStrings(relativePath)); }


	/** walk on a specified path. If it's a folder, iterates over all its contents. If it's a file, only returns that file. Only files matching the filter are returned.
	 * @param filter the filter of the results to accept. Must not be null ; use {@link #walk(String...)} for all entries.
	 * @throws NotMountedException if the entry wasn't mounted. */
	@NotNull
	public Stream<Path> walk(@NotNull WalkOptions filter, String... relativePath) throws NotMountedException, IOException
    {
        FileSystem fs = checkMounted();
        try
        {
            // Checked inside the try only for ordering; a null filter throws NullPointerException
            // with the long message, never a NotMountedException, because checkMounted ran first.
            WalkOptions option = Objects.requireNonNull(filter, WALKOPTION_MISSING_MESSAGE);

            // first origin and base data.
            Path startingPath = fs.getPath("/", relativePath);
            // A missing start path yields an empty stream rather than an exception.
            if (!Files.exists(startingPath))
            { return Stream.empty(); }

            // then we do the 'breadth first' search
            Stream<Path> baseStream;
            // A start path that is a regular file becomes a one-element stream, which the filter
            // can still drop, e.g. FOLDERS on a file returns nothing.
            if (Files.isRegularFile(startingPath))
            { baseStream = Stream.of(startingPath); }
            else
            { baseStream = breadthFirstWalk(startingPath, !option.isChildrenOnly()); }
            return option.filter(baseStream);
		}
        catch(WrappedIO w)
        {
            // required so that we throw the IOException here, since we can't throw from inside the lambda
            throw w.getCause();
		}
	}


	/** walks the given folder : the folder itself, then its files, then its subfolders (recursively if asked) */
	private static Stream<Path> breadthFirstWalk(Path startingPath, boolean recursive)
    {
        try
        {
            Stream<Path> me        = Stream.of(startingPath); // the starting entry comes first
            // Both listings run on the same folder; files are sorted before folders, so one folder
            // yields itself, then its files in path order, then each subfolder's own walk in
            // order.
            Stream<Path> files      = Files.list(startingPath).filter(path -> Files.isRegularFile(path)).sorted();
            // The recursion is spread lazily through flatMap, so deeper folders are only listed
            // when the consumer reaches them, and an unreadable subfolder fails at that point
            // rather than at the call.
            Stream<Path> downStream = Files.list(startingPath).filter(path -> Files.isDirectory(path)).sorted();
            if (recursive)
            { downStream = downStream.flatMap(p -> breadthFirstWalk(p, true)); }
            return Stream.of(me, files, downStream).flatMap(s -> s);
        }
        catch(IOException e)
        {
            // Stream lambdas cannot throw checked exceptions, so the IOException is wrapped here
            // and unwrapped by walk(WalkOptions, String...); callers of this method directly must
            // catch WrappedIO themselves.
            throw new WrappedIO(e);
        }
    }


	/** message for when the ZIP couldn't be mounted because it was already mounted somewhere. */
	public static class MountedElseWhereException extends IOException
	{
		MountedElseWhereException(MountableZip z)
		{ super(RvUtil.fmt("file %s isnot mountable. Check if you have another app locking it", z.archivePath())); }
	}


	/** message for when the ZIP wasn't mounted. */
	public static class NotMountedException extends IOException
	{
		NotMountedException(MountableZip z)
		{ super(RvUtil.sprintf("file %s isn't mounted.", z.archivePath())); }
	}


	/** message for when a {@link Path} wasn't valid. */
	public static class StreamNotFoundException extends IOException
	{
		StreamNotFoundException(MountableZip z, Path p, Throwable cause)
		{ super(RvUtil.sprintf("file %s doesn't have a file at %s.", z.archivePath(), p)); }
	}


	/** message for when an archive didn't exist. */
	public static class ArchiveNotFoundException extends IOException
	{
		ArchiveNotFoundException(MountableZip z)
		{ super(RvUtil.sprintf("file %s doesn't exist. If you want to create it you can pass Options.CREATE to the MountableZip() constructor.", z.archivePath())); }
	}


	/** message for when a move couldn't be done. */
	public static class MoveFailedException extends IOException
	{
		MoveFailedException(MountableZip z, Path from, Path to, IOException cause)
		{ super(RvUtil.sprintf("couldn't move zip entries from %s to %s in %s because %s.", from, to, z.archivePath(), cause.getMessage()), cause); }
	}


	/// section privates

	/** the default write option for the write methods. */
	private static final WriteOptions DEFAULT_WRITE_OPTION = WriteOptions.APPEND_OR_CREATE;


	/** the message to put in the NPE when the filter is null */
	private static final String WALKOPTION_MISSING_MESSAGE = "walking filter cannot be null !\n" +
			"if you're not sure, use the walk() methods that don't require a WalkOptions\n" +
			"like walk(Path) and walk(String...), or try using WalkOptions.BOTH";


	/** the current {@link FileSystem} or null if this isn't mounted */
	private FileSystem m_fs;


	/** the concrete path to the archive. */
	private final Path m_zipPath;
    private final int m_optionsMask;


	/** throws if the zip archive isn't mounted. Else, returns its file system. */
	private synchronized FileSystem checkMounted() throws NotMountedException
    {
        // Same test as isMounted, but under the instance lock so it doesn't interleave with mount
        // or unmount.
        if (m_fs == null || ! m_fs.isOpen())
        { throw new NotMountedException(this); }
        return m_fs;
	}


	/** utility to convert the incoming paths so they target this {@link MountableZip}.
	 * @param p - the incoming path to translate such that it targets this zip FS, if it's not already the case.
	 * @return the "translated" path if needs be or the path if nothing was needed. Is guaranteed to return a non null. */
	@NotNull
	private Path translatePath(@NotNull Path p) throws NotMountedException
	{
		// paths from another file system are rebuilt from their name elements inside this archive
		if (p.getFileSystem() == checkMounted()) return p;
		// Rebuilding from name elements roots the path at "/" inside the archive, e.g. a path
		// "a/b.txt" from the default file system becomes "/a/b.txt" here.
		return buildPath(RvUtilFile.splitAsStrings(p));
	}
}
