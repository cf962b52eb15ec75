/*
 * File chooser filter that matches a file by the text after the last dot in its name against a set
 * of extensions kept at construction. Directories always pass so the user can browse into them.
 * When no extension set is held, every file passes.
 */
package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

class ExtensionFileFilter extends FileFilter {

    private final String description;
    private Set<String> extensions;

    public ExtensionFileFilter(String description, String... extensions) {
        int[] flags = FileUtil.getFlags();
        this.description = description;
        if (extensions != null) {
            this.extensions = new HashSet<>(Arrays.asList(extensions));
            if (flags != null) {
                return;
            }
        }
        this.extensions = null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean accept(File file) {
        if (extensions == null) {
            return true;
        }
        // Once an extension set is held, a null file is rejected.
        if (file != null) {
            if (file.isDirectory()) {
                return true;
            }
            String name = file.getName();
            int dotIndex = name.lastIndexOf('.');
            // A dot that is neither first nor last is needed: ".bashrc" and "name." count as
            // having no extension and are rejected, while "a.tar.gz" yields "gz".
            if (dotIndex > 0 && dotIndex < name.length() - 1) {
                // Only the file's side is lowercased, so stored extensions must be lowercase to
                // match; "PHOTO.JPG" matches a stored "jpg" but never "JPG".
                String extension = name.substring(dotIndex + 1).toLowerCase();
                return extensions.contains(extension);
            }
        }
        return false;
    }
}
