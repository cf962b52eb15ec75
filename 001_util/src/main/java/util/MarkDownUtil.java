package util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import util.logging.Rvlog;

/**
 * Turns simple markdown (titles #, lists - or *, **bold**, *italic*, paragraphs) into html for
 * Swing text components.
 */
public class MarkDownUtil {

	private MarkDownUtil() {
	}

	/** @return the html of the markdown file, empty if it can't be read */
	public static String parseFile(Path file) {
		try {
			return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
		} catch (IOException e) {
			Rvlog.logError("Cannot read markdown file " + file, e);
			return "";
		}
	}

	/** @return the html of the markdown lines */
	public static String parse(List<String> lines) {
		StringBuilder html = new StringBuilder("<html><body>");
		boolean inList = false;
		boolean inParagraph = false;
		for (String raw : lines) {
			String line = raw.trim();
			boolean listItem = line.startsWith("- ") || line.startsWith("* ");
			if (inList && !listItem) {
				html.append("</ul>");
				inList = false;
			}
			if (inParagraph && (line.isEmpty() || listItem || line.startsWith("#"))) {
				html.append("</p>");
				inParagraph = false;
			}
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("#")) {
				int level = 0;
				while (level < line.length() && line.charAt(level) == '#') {
					level++;
				}
				level = Math.min(level, 6);
				html.append("<h").append(level).append('>').append(inline(line.substring(level).trim())).append("</h").append(level).append('>');
			} else if (listItem) {
				if (!inList) {
					html.append("<ul>");
					inList = true;
				}
				html.append("<li>").append(inline(line.substring(2).trim())).append("</li>");
			} else {
				html.append(inParagraph ? "<br>" : "<p>").append(inline(line));
				inParagraph = true;
			}
		}
		if (inList) {
			html.append("</ul>");
		}
		if (inParagraph) {
			html.append("</p>");
		}
		return html.append("</body></html>").toString();
	}

	/** Escapes html and converts **bold** and *italic* */
	private static String inline(String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return escaped.replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>").replaceAll("\\*(.+?)\\*", "<i>$1</i>");
	}
}
