package unnamed;

import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/** Walks a folder tree and collects the paths of the files whose name matches a pattern. */
class PathCollector extends SimpleFileVisitor<Path> {
	final List<String> paths = new ArrayList<>();
	private final PathMatcher matcher;

	PathCollector(String pattern) {
		this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		Path name = file.getFileName();
		if (name != null && matcher.matches(name)) paths.add(file.toString());
		return FileVisitResult.CONTINUE;
	}
}
