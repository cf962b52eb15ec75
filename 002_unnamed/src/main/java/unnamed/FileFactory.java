/*
 * Static factory that turns Path, URI, String and File inputs into the program's PathWrapper,
 * WrappedFile and SafeFile objects. Each overload passes its arguments unchanged to the matching
 * constructor, and callers get back the plain java.nio.file.Path or java.io.File type. A
 * package-level log sink, which starts as a no-op, receives the formatted messages.
 */
package unnamed;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

/** Factory methods for the program's wrapped path and file types.
 *  */
public class FileFactory {



	/**
	 * Shared by the whole package and not final, so other code can swap in a real sink; until then
	 * every message goes to LogSink.NOP.
	 */
	static LogSink logSink = LogSink.NOP;

	/**
	 * Formats with String.format before handing the text to the sink, so a format string that does
	 * not match its arguments throws here rather than in the sink.
	 */
	static void log(String fstr, Object... args){
		logSink.accept(String.format(fstr, args));
	}

	public static Path toPath(Path path){
        return new PathWrapper(path);
	}

	public static Path toPath(URI path){
		return new PathWrapper(path);
	}

	public static Path toPath(String path){
		return new PathWrapper(path);
	}

	public static File toFile(File file){
        return new WrappedFile(file);
	}

	public static File toFile(URI file){
		return new WrappedFile(file);
	}

	public static File toFile(File file, String path){
		return new WrappedFile(file, path);
	}

	public static File toFile(String file){
		return new WrappedFile(file);
	}

	public static File toFile(String file, String path){
		return new WrappedFile(file, path);
	}

	public static File toSafeFile(File file){
		return new SafeFile(file);
	}

	public static File toSafeFile(URI file){
		return new SafeFile(file);
	}

	public static File toSafeFile(File file, String path){
        return new SafeFile(file, path);
    }

	public static File toSafeFile(String file){
		return new SafeFile(file);
	}

	public static File toSafeFile(String file, String path){
		return new SafeFile(file, path);
	}

}
