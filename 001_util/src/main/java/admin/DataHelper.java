/*
 * Reads and writes the line-based "KEY::value" text format used for configuration and admin
 * project files, and manages the per-project admin folders. importFromFile builds a tree of
 * Section and PropertyEntry objects from a file, using a stack of open sections.
 * writeConfigurationFile walks such a tree back out with "* " comment lines and
 * SECTIONSTART/SECTIONEND pairs, the form importFromFile reads. The admin project file is flat:
 * saveAdminProjectFile prints fixed keys, and loadAdminProjectFile maps each key back onto a
 * setter of the project it is given. All methods are static, and the private constructor prevents
 * instances.
 */
package admin;

import app.project.MySurveyProject;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import projectlist.MySurveyAdminProject;

import syvaNia.PropertyEntry;
import syvaNia.PropertyEntry.Section;

import util.RvUtilFile;
import util.logging.Rvlog;

public class DataHelper {

    private DataHelper () {
        // private
    }

    /**
     * Reads a configuration file into a tree of sections and properties.
     * Lines starting with '*' or '#' give the tooltip of the next entry.
     *
     * @param file
     * @return the root section, or a section named "ERROR" / "NO_FILE"
     */
    public static Section importFromFile (File file) {
        String line = null;
        Section list = null;
        // Stack of open sections with the root always pushed first, so a size of 1 means the
        // reader is at top level, and peek() is the section that receives new entries.
        Deque<Section> sections = new ArrayDeque<>();
        // Strips the leading run of '#'/'*' marks plus one optional whitespace character, so "##
        // Port used" becomes "Port used".
        Pattern cleanupTooltip = Pattern.compile("^[\\#\\*]+\\s?");
        int linenumber = 0;
        if (file.exists()) {
            try (FileReader fileReader = new FileReader(file); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                String tooltip;
                list = new Section(file.getName());
                sections.push(list);
                tooltip = "";
                while ((line = bufferedReader.readLine()) != null) {
                    linenumber++;
                    line = line.trim();
                    // A blank line ends the pending comment block. At top level, the first such
                    // block becomes the root's tooltip if the root has none yet. Otherwise the
                    // text is dropped rather than attached to the next entry.
                    if (line.equals("")) {
                        String listTooltip = list.getTooltip();
                        if (tooltip.length() > 0 && sections.size() == 1 && (listTooltip == null || listTooltip.length() == 0)) {
                            list.setTooltip(tooltip);
                        }
                        tooltip = "";
                        continue;
                    }
                    if (line.startsWith("*") || line.startsWith("#")) {
                        String tooltipLine = cleanupTooltip.matcher(line).replaceFirst("");
                        // Marker-only lines such as "***" add nothing; every other comment line
                        // adds one newline-terminated tooltip line.
                        if (!"".equals(tooltipLine)) {
                            tooltip += tooltipLine + "\n";
                        }
                        continue;
                    }
                    // Only the first two fields are used: "A::b::c" gives tag "A" and value "b",
                    // and a bare "A" gives an empty value.
                    String[] tmpSplit = line.split("::");
                    if (tmpSplit.length > 0) {
                        PropertyEntry property = null;
                        String tag = tmpSplit[0].trim();
                        String dataStr = tmpSplit.length == 1 ? "" : tmpSplit[1].trim();
                        switch (tag) {
                        case "SECTIONSTART":
                            property = new Section(dataStr);
                            break;
                        case "SECTIONEND":
                            // Closes the innermost open section and sets its initial value to its
                            // child count, for example "3" for three entries, before
                            // validateChanges. An unmatched SECTIONEND pops the root itself. A
                            // later entry then meets an empty stack, peek() returns null, and the
                            // resulting exception turns the result into the ERROR section.
                            PropertyEntry.Section section = sections.pop();
                            section.setInitialValue(String.valueOf(section.size())); // for changes
                            section.validateChanges();
                            tooltip = "";
                            continue; // goto next entry

                        default:
                            property = new PropertyEntry(tag, dataStr);
                            break;
                        }

                        if (property != null) {
                            // The collected comment lines belong to this entry and are cleared so
                            // they do not carry over onto the next one.
                            property.setTooltip(tooltip);
                            property.validateChanges();
                            tooltip = "";
                            sections.peek().add(property);
                            // A section is added to its parent first and then pushed, so following
                            // lines land inside it until the matching SECTIONEND.
                            if (property instanceof PropertyEntry.Section) {
                                sections.push((Section) property);
                            }
                        }
                    }
                } // while

            } catch (Exception ex) {
                // Any read or parse failure discards the partial tree.
                Rvlog.logger.error(Rvlog.toString(ex));
                return new Section("ERROR");

            }

            // More than one section left means SECTIONSTART lines without a SECTIONEND. Each
            // unclosed section is validated, logged by name and kept in the tree as parsed. An
            // empty stack, left by an unmatched SECTIONEND on the last entry, also reaches this
            // branch but pops nothing.
            if (sections.size() != 1) {
                Rvlog.logger.warn("[CONF] At least one SECTION was not closed in " + file + " :");
                while (sections.size() > 1) {
                    PropertyEntry.Section removed = sections.pop();
                    removed.validateChanges();
                    Rvlog.logger.warn(removed.getName());
                }
                return list;
            }

            return list;
        } else {
            Rvlog.logger.warn("[CONF] " + file + " doesn't exist.");
            return new Section("NO_FILE");
        }
    }

    /**
     * Save a MySurveyAdminConfiguration
     *
     * @param adminConfiguration
     */
    public static void save_UserConfigurationFile (Component parentWindow, MySurveyAdminConfiguration adminConfiguration) {

        try {
            Path filepath = adminConfiguration.get_OS_USER_APPLICATION_DATAPATH();

            // Creates the data folder when it is missing; if creation fails, a dialog is shown and
            // nothing is written.
            if (!filepath.toFile().exists() && !filepath.toFile().mkdirs()) {
                JOptionPane.showMessageDialog(parentWindow, "Impossible de sauvegarder la configuration dans :\n" + filepath,
                        "Erreur de sauvegarde", JOptionPane.WARNING_MESSAGE);
                return;
            }

            FileWriter outFile = new FileWriter(filepath.resolve(Definitions.userAdmin_configFileName).toFile());
            PrintWriter outFileprinter = new PrintWriter(outFile);
            String sep = "::";
            // One "KEY::value" line per setting, the same separator the parsers in this class
            // split on.
            outFileprinter.println("HOSTCOMPUTER_NAME" + sep + adminConfiguration.get_HOSTCOMPUTER_NAME());
            outFileprinter.println("USER_UUID" + sep + adminConfiguration.get_USER_UUID());
            outFileprinter.println("USER_DOCUMENTSPATH" + sep + adminConfiguration.get_USER_DOCUMENTSPATH_AsString());
            outFileprinter.println("USER_NAME" + sep + adminConfiguration.get_USER_NAME());
            outFileprinter.println("USER_BASEPATH" + sep + adminConfiguration.get_USER_BASEPATH(null));

            outFileprinter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the admin project settings in the project folder
     *
     * @param adminProject
     */
    public static void saveAdminProjectFile (Component parentWindow, MySurveyAdminProject adminProject) {
        Path parentFolder = adminProject.getPath();
        Path pathToSave = parentFolder.resolve(Definitions.adminProjectFileName);
        if (!RvUtilFile.ensureFolderExists(parentFolder)) {
            JOptionPane.showMessageDialog(parentWindow, "Impossible de sauvegarder la configuration dans :\n" + parentFolder,
                    "Erreur de sauvegarde", JOptionPane.WARNING_MESSAGE);
            return;
        }
        try (FileWriter outFile = new FileWriter(pathToSave.toFile())) {
            PrintWriter outFileprinter = new PrintWriter(outFile);
            String sep = "::";

            // A sub-project records only its parent's ID and a top-level project the path of its
            // real project; loadAdminProjectFile reads either key back.
            if (adminProject.isSubProject()) {
                outFileprinter.println("PROJECTPARENTID" + sep + adminProject.getParentProjectID());
            } else {
                outFileprinter.println("REALPROJECTPATH" + sep + adminProject.getRealProject().getPath());
            }
            outFileprinter.println("PROJECTID" + sep + adminProject.getProjectID(true));

            // Only file names are stored, and loadAdminProjectFile resolves them against the
            // project folder again. The request line comes before the licence line, which matters
            // on load, where each of them resets the secure flag.
            if (adminProject.isSecureWithLicence()) {
                String licFileName = "";
                if (adminProject.getLicenceRequest() != null && adminProject.getLicenceRequest().getLicRequestFile() != null) {
                    licFileName = adminProject.getLicenceRequest().getLicRequestFile().getName();
                    outFileprinter.println("SECURELICENCEREQUEST" + sep + licFileName);
                }
                if (adminProject.getLicenceInfo() != null && adminProject.getLicenceInfo().getlicenceFile() != null) {
                    licFileName = adminProject.getLicenceInfo().getlicenceFile().getName();
                    outFileprinter.println("SECURELICENCE" + sep + licFileName);
                }
            }
            outFileprinter.println("OBFUSCATE" + sep + adminProject.isObfuscated());
            outFileprinter.println("COMPACT" + sep + adminProject.isMSL());

            outFileprinter.println("NAME" + sep + adminProject.getName());

        } catch (IOException e) {
            Rvlog.logger.error("error in save_adminConfigurationFile");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Applies each recognised key of the admin project file in the project folder onto the given
     * project and returns that same object. A missing file leaves the project unchanged. Unknown
     * keys are logged and skipped, and a read error stops parsing but keeps the settings applied
     * so far.
     */
    public static MySurveyAdminProject loadAdminProjectFile (MySurveyAdminProject adminProject) {
        String line = null;
        int linenumber = 0;
        Path path = adminProject.getPath();
        Path configPath = path.resolve(Definitions.adminProjectFileName);
        File configFile = configPath.toFile();
        if (!configFile.exists()) {
            return adminProject;
        }
        try (FileReader fileReader = new FileReader(configFile); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            while ((line = bufferedReader.readLine()) != null) {
                linenumber++;
                line = line.trim();
                String[] tmpSplit = line.split("::");
                // The split happens before the comment check, so a line such as "::x", whose tag
                // is empty, is skipped as well.
                String tag = tmpSplit[0].trim();

                if (line.equals("") || line.startsWith("#") || line.startsWith("*") || "".equals(tag)) {
                    // comment or empty line
                    continue;
                } else {
                    String dataStr = tmpSplit.length == 1 ? "" : tmpSplit[1].trim();
                    switch (tag) {
                    case "PROJECTDESTPATH":
                        // ignored
                        break;
                    case "PROJECTPARENTID":
                        adminProject.setParentAdminProjectID(dataStr);
                        break;
                    case "PROJECTID":
                        adminProject.setProjectID(dataStr);
                        break;
                    case "SECURELICENCEREQUEST":
                        if (!dataStr.equals("")) {
                            // The secure flag follows whether the named file still exists in the
                            // project folder. When both licence keys are present, the later line
                            // decides the flag.
                            File licFile = path.resolve(dataStr).toFile();
                            adminProject.setSecureWithLicence(licFile.exists());
                            if (licFile.exists()) {
                                adminProject.setSecureLicenceRequestFile(licFile);
                            }
                        }
                        break;
                    case "SECURELICENCE":
                        if (!dataStr.equals("")) {
                            File licFile = path.resolve(dataStr).toFile();
                            adminProject.setSecureWithLicence(licFile.exists());
                            if (licFile.exists()) {
                                adminProject.setSecureLicenceFile(licFile);
                            }
                        }
                        break;
                    case "REALPROJECTPATH":
                        // The stored path is the one saveAdminProjectFile wrote from
                        // getRealProject().getPath().
                        adminProject.setRealProject(MySurveyProject.readProjectAt(Paths.get(dataStr), true), false);
                        break;
                    case "OBFUSCATE":
                        // Boolean.valueOf yields true only for "true", ignoring case; any other
                        // value, including an empty one, gives false.
                        adminProject.setObfuscated(Boolean.valueOf(dataStr));
                        break;
                    case "COMPACT":
                        adminProject.setMSL(Boolean.valueOf(dataStr));
                        break;
                    case "NAME":
                        adminProject.setName(dataStr);
                        adminProject.setDisplayName(dataStr);
                        break;
                    default:
                        Rvlog.logger.error("Configuration key not processed : " + tag + " = " + dataStr);
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // IGNORE - file doesn't exist
        } catch (IOException ex) {
            if (Rvlog.logger != null) {
                Rvlog.logger
                        .error("Error while reading the file : " + configFile + "on line #" + linenumber + " : \n > " + line);
            }
        }

        return adminProject;
    }

    /**
     * Creates the file and any missing parent folders, then writes through a 4194304-byte (4 MiB)
     * buffer.
     */
    public static void writeConfigurationFile (Section data, File newConfFile) throws FileNotFoundException, IOException {
        if (!newConfFile.exists()) {
            newConfFile.getParentFile().mkdirs();
            newConfFile.createNewFile();
        }
        try (OutputStream buff = new BufferedOutputStream(new FileOutputStream(newConfFile), 4194304)) {
            writeConfigurationFile(data, buff);
        }
    }

    /**
     * Closing the PrintWriter also closes the given stream, so the caller cannot write to it
     * afterwards. The null indentation marks data as the root.
     */
    public static void writeConfigurationFile (Section data, OutputStream stream) {
        try (PrintWriter w = new PrintWriter(stream)) {
            writeProperty(data, w, null, true);
        }
    }

    /**
     * Writes an entry with its tooltip; sections are written recursively.
     * The root section (null indentation) gets no SECTIONSTART/SECTIONEND lines.
     *
     * @param entry
     * @param w
     * @param indentation
     * @param isFirst
     */
    private static void writeProperty (PropertyEntry entry, PrintWriter w, String indentation, boolean isFirst) {
        // A null indentation marks the root. Its children are written at column zero without an
        // enclosing SECTIONSTART/SECTIONEND, because importFromFile creates the root section
        // itself from the file name.
        boolean writeSectionHeaders = true;
        if (indentation == null) {
            indentation = "";
            writeSectionHeaders = false;
        }
        // Each entry except the first of its section is preceded by a blank line, which also ends
        // the previous entry's comment block when the file is read back.
        if (!isFirst) {
            w.println();
        }

        // Each tooltip line becomes a "* " comment line, which importFromFile strips again; blank
        // tooltip lines are dropped.
        for (String line : entry.getTooltip().split("\n")) {
            if (line.trim().length() > 0) {
                w.println(indentation + "* " + line);
            }
        }
        if (entry instanceof Section) {
            Section section = (Section) entry;
            if (writeSectionHeaders) {
                w.println(indentation + "SECTIONSTART" + "::" + entry.getName());
            } else if (entry.getTooltip().trim().length() > 0) {
                // A blank line after the root tooltip keeps it apart from the first entry's tooltip.
                w.println();
            }

            for (int i = 0; i < section.size(); i++) {
                PropertyEntry prop = section.get(i);
                // Children of a named section are indented two more spaces, so an entry two
                // sections deep starts with four spaces, while root children keep the empty
                // indentation. importFromFile trims every line, so the indentation only affects
                // layout.
                writeProperty(prop, w, writeSectionHeaders ? indentation + "  " : indentation, i == 0);
            }
            if (writeSectionHeaders) {
                w.println(indentation + "SECTIONEND" + "::" + entry.getName());
            }
        } else {
            // Plain entries write their current value, not the initial one.
            w.println(indentation + entry.getName() + "::" + entry.getCurrentValue());
        }
    }

    /**
     * Returns the admin folder of the project, creating it if needed
     *
     * @param parentWindow
     * @param config
     * @param project
     */
    public static File getAdminFolderForProject (Component parentWindow, MySurveyAdminConfiguration config, MySurveyProject project) {
        // The folder is documents/projectID, or documents/parentID/projectID for a sub-project.
        // The path is returned even when creating it failed and the dialog was shown.
        Path basepath = config.get_USER_DOCUMENTSPATH();
        String projectID = project.getProjectID(true);

        if (project.isSubProject()) {
            basepath = basepath.resolve(project.getParentProjectID());
        }

        Path path = basepath.resolve(projectID);

        if (!RvUtilFile.ensureFolderExists(path)) {
            JOptionPane.showMessageDialog(parentWindow, "Impossible de sauvegarder la configuration dans :\n" + basepath,
                    "Erreur de sauvegarde", JOptionPane.WARNING_MESSAGE);
        }

        return path.toFile();
    }

    /**
     * Recursively deletes the folder returned by the project's getPath(). Returns false when that
     * folder does not exist or the deletion throws.
     */
    public static boolean deleteProjectConfigurationInAdminFolder (MySurveyAdminConfiguration config, MySurveyProject project) {
        boolean success = false;
        Path path = project.getPath();
        File fbasePath = path.toFile();

        if (fbasePath.exists()) {
            try {
                FileUtils.deleteDirectory(fbasePath);
                success = true;
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        }
        return success;
    }
}
