/*
 * Declares how license files are chosen: building and selecting filters, accepting filters,
 * enablement and file validation. The default methods turn a File or a name into a NameFilter and
 * pass it to acceptsFilter. Diagnostic reports are refused unless accepts is overridden.
 */
package unnamed;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

import tuples.Matrices.Mat4d;

public interface LicenseFileChooser {

FileChooser.ExtensionFilter buildExtensionFilter(List<FileChooser.ExtensionFilter> allowed_filters, List<String> toOpen);

GroupFileFilter selectLicense(List<GroupFileFilter> licenseGroup, List<FileExtension> proxy);

boolean acceptsFilter(FileExtension licenseFileFilter);

default boolean acceptsFile(File lf) {
return acceptsName(lf.getName());
}

default boolean acceptsName(String name) {
return acceptsFilter(new NameFilter(name));
}

boolean isEnabled();

boolean validateFile(File file, ConfigEvent configEvent, HelpInfo helpInfo, Mat4d mat4);

default boolean accepts(DiagnosticReport report) {
return false;
}
}
