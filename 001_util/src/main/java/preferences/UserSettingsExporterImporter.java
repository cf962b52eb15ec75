/*
 * Exports the user's settings to a zip archive and imports them back. Export writes app.xml,
 * frontend.xml, MySurvey.conf, graphical.conf and performance.conf at the archive root through
 * MountableZip, then puts non-default control profiles under a bindings folder. Import reads the
 * same root entries in the same order and hands each to the core, configuration, graphical or
 * performance loader. After the mounted zip is closed, it extracts the binding files with a plain
 * ZipFile into the application data folder. Each entry has its own try block, so a failing entry
 * is logged as a warning and the remaining entries are still handled.
 */
package preferences;

import app.appstate.RvAppState;

import io.MountableZip;
import io.util.RvUtilFormat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import main.MySurvey_Core;

import preferences.controller.InputControlProfile;
import preferences.controller.MySurveyControlProfile;

import settings.RvGraphicalSettings;

import system.MySurveyConfiguration;

import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.logging.Rvlog;

public class UserSettingsExporterImporter {

    public static void exportUserSettingsShowDialog(final MySurvey_Core msCore) {

        // Opens a save dialog limited to the zip extension, suggesting the name
        // "MySurveySettings".
        final IFileChooser.FileSelectionResult revalFileSelectionResult = JFXFileChooser.showFileChooser(
                IFileChooser.SelectMode.SAVE_ONE,
                null,
                "MySurveySettings",
                List.of(RvUtilFormat.EXT_ZIP.getFileExtFilter()),
                null,
                new RvTranslation("ExportUserSettings.ttc.title"));

        // A cancelled or invalid selection ends the export before anything is written.
        if (revalFileSelectionResult == null || !revalFileSelectionResult.isValid()) {
            return;
        }

        Path pathOut = revalFileSelectionResult.getFile().toPath();

        // The target folder has to exist or be creatable, otherwise the export is abandoned
        // silently.
        if (pathOut == null || !RvUtilFile.ensureFolderExists(pathOut.getParent())) {
            return;
        }

        // Runs after the folder check, so the dialog's file name is adjusted for the zip extension
        // before the archive is created.
        pathOut = RvUtilFormat.EXT_ZIP.ensureAppend(pathOut, false);

        exportUserSettings(msCore, pathOut);
    }

    @SneakyThrows
    public static void exportUserSettings(final MySurvey_Core msCore, final Path zipPath) {

        final File file_out = zipPath.toFile();
        // An existing file at the target is deleted first, so the archive opened with CREATE is
        // built from scratch.
        if (file_out.exists()) {
            RvUtilFile.deleteFile(zipPath);
        }

        try (final MountableZip zip = new MountableZip(zipPath, MountableZip.MountOptions.AUTO_MOUNT, MountableZip.MountOptions.CREATE)) {

            // Every entry is resolved against this root, and the names must match the ones the
            // import reads back.
            final Path root = zip.buildPath();

            //app
            try (final DataOutputStream out = new DataOutputStream(zip.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, root.resolve("app.xml")))) {
                msCore.writeXML_APP(out);
            } catch (Exception ex) {
                // A failed entry only logs a warning, leaving a partial archive that still holds
                // the other entries.
                Rvlog.warnf(ex.toString());
            }

            //frontend
            try (final DataOutputStream out = new DataOutputStream(zip.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, root.resolve("frontend.xml")))) {
                msCore.writeXML_Frontend(out);
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            //MySurvey.conf
            try (final DataOutputStream out = new DataOutputStream(zip.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, root.resolve("MySurvey.conf")))) {
                MySurveyConfiguration.getcurrent().writeUserConfig(out);
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            //graphical.conf
            try (final DataOutputStream out = new DataOutputStream(zip.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, root.resolve("graphical.conf")))) {
                RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.getCurrent(), out);
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            //performance.conf
            try (final DataOutputStream out = new DataOutputStream(zip.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, root.resolve("performance.conf")))) {
                // Performance settings are written as text, and closing the PrintWriter flushes
                // its buffer into the entry stream before that stream is closed.
                try (final PrintWriter writer = new PrintWriter(out)) {
                    PerformanceRepresentation.getUserClone().write(writer);
                }
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            //add binding
            zipBindingFiles(zip);
        } catch (Exception ex) {
            // A failure to open the archive is logged as an error, and the method returns normally
            // to the dialog caller.
            Rvlog.errorf(ex, "Error exporting user settings.");
        }

    }

    @SneakyThrows
    private static void zipBindingFiles(final MountableZip zip) {
        try {
            // The bindings folder is created in the archive before any profile file is placed
            // inside it.
            final Path root = zip.buildPath("bindings");
            zip.write(root);

            for (InputControlProfile profile : MySurveyConfiguration.getcurrent().getControlProfiles()) {

                if (profile instanceof MySurveyControlProfile) { //MySurveyDefaut profile does not need to be saved
                    continue;
                }

                try {
                    //save profil
                    try (final DataOutputStream out = new DataOutputStream(zip.write(MountableZip.WriteOptions.CREATE_OR_TRUNCATE, root.resolve(profile.getFile().getName())))) {
                        profile.writeFile(out);
                    }

                } catch (Exception ex) {
                    // A profile that fails to write is skipped with a warning, and the loop moves
                    // on to the next profile.
                    Rvlog.warnf("Something wrong append with following profile {} - {}", profile.toString(), ex.getMessage());
                }
            }

        } catch (IOException ex) {
            // Only an IOException from setting up the folder ends the binding export here, and the
            // settings entries already written stay in the archive.
            Rvlog.errorf("Following exception when we try zip binding files : {}", ex.getMessage());
        }

    }

    /**
     * ////////////////////////////////////////////////
     *
     * IMPORT
     *
     * /////////////////////////////////////////////////
     */
    public static void importUserSettingsShowDialog(final MySurvey_Core msCore) {

        final IFileChooser.FileSelectionResult revalFileSelectionResult = JFXFileChooser.showFileChooser(
                IFileChooser.SelectMode.OPEN_ONE,
                null,
                null,
                List.of(RvUtilFormat.EXT_ZIP.getFileExtFilter()),
                null,
                new RvTranslation("MySurvey_Core.ttc.importUserSettings"));

        if (revalFileSelectionResult == null || !revalFileSelectionResult.isValid()) {
            return;
        }

        // The chosen zip is only read, so the variable name does not mean output here.
        Path pathOut = revalFileSelectionResult.getFile().toPath();

        // Import requires the selected file to exist; otherwise nothing changes.
        if (pathOut == null || !pathOut.toFile().exists()) {
            return;
        }

        importUserSettings(msCore, pathOut);
    }

    @SneakyThrows
    private static void importUserSettings(final MySurvey_Core msCore, final Path zipfile) {
        if (!zipfile.toFile().exists()) {
            return;
        }

        // Mounted read-only, so importing never changes the archive.
        try (final MountableZip zip = new MountableZip(zipfile, MountableZip.MountOptions.READONLY, MountableZip.MountOptions.AUTO_MOUNT)) {

            final Path root = zip.buildPath();

            try (final InputStream in = zip.read(root.resolve("app.xml"))) {
                msCore.readXML(in, null);
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            try (final InputStream in = zip.read(root.resolve("frontend.xml"))) {
                // cleanPovWindowsLayout runs only when loadFrontEnd returned without throwing.
                msCore.loadFrontEnd(in, null, 0);
                msCore.cleanPovWindowsLayout();
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            try (final InputStream in = zip.read(root.resolve("MySurvey.conf"))) {
                msCore.get_MySurvey_Configuration().loadAppdataConfig(in, zipfile.toString());
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            try (final InputStream in = zip.read(root.resolve("graphical.conf"))) {

                // A fresh settings object is filled from the stream and passed to the app state
                // with LOAD_GRAPHICAL_SETTINGS. It is then saved as the user configuration, so the
                // imported values persist beyond this session.
                final RvGraphicalSettings graphSettings = new RvGraphicalSettings(msCore.appState());
                graphSettings.load_ConfigurationGraphical(msCore.appState(), in);
                msCore.appState().performAfterAction(RvAppState.OperationType.LOAD_GRAPHICAL_SETTINGS, graphSettings);
                RvGraphicalSettings.save_userProjectConfigurationGraphical(msCore.appState());

            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }

            try (final InputStream in = zip.read(root.resolve("performance.conf"))) {
                // The performance settings loaded here are then stored through the panel's save
                // method using the user values, which quick mode does not make live.
                PerformanceRepresentation.load(in, false);
                final PerformanceRepresentation perfRep = PerformanceRepresentation.getUserClone();
                PanelPerformance360.savePerf(msCore, perfRep);
            } catch (Exception ex) {
                Rvlog.warnf(ex.toString());
            }
        } catch (Exception ex) {
            Rvlog.errorf(ex, "Error importing user settings.");
        }

        // Runs after the mounted zip is closed, and even when an import step or opening the
        // archive failed.
        unzipBindingFiles(zipfile);

    }

    @SneakyThrows
    private static void unzipBindingFiles(final Path file) {
        // Plain ZipFile scan: any non-directory entry ending in the binding extension is
        // extracted, wherever it sits in the archive, keeping its folder path.
        try (final ZipFile zipFile = new ZipFile(file.toFile())) {
            zipFile.stream()
                    .filter(entry -> !entry.isDirectory() && entry.getName().endsWith(InputControlProfile.BINDING_EXT.getDotExt()))
                    .forEach(entry -> {

                        try {
                            // The data folder is made absolute and normalized so that the prefix
                            // check below compares normalized paths on both sides.
                            final Path basePath = MySurveyConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().toAbsolutePath().normalize();
                            // Normalizing collapses "..", so an entry named "bindings/p" lands at
                            // base/bindings/p, while "../p" resolves to base's parent and fails
                            // the check.
                            final Path outputPath = basePath.resolve(entry.getName()).normalize();

                            // entries must not escape the application data folder
                            if (!outputPath.startsWith(basePath)) {
                                Rvlog.warnf("Skipping binding entry outside of the settings folder : {}", entry.getName());
                                return;
                            }

                            // Nested entries such as "bindings/p" need their subfolder created
                            // under the data folder before the copy.
                            if (!outputPath.getParent().toFile().exists()) {
                                Files.createDirectories(outputPath.getParent());
                            }

                            try (InputStream is = zipFile.getInputStream(entry)) {
                                // An existing binding file with the same path is overwritten by
                                // the imported one.
                                Files.copy(is, outputPath, StandardCopyOption.REPLACE_EXISTING);
                            }

                        } catch (IOException ex) {
                            // A failure on one entry is logged, and the remaining entries are
                            // still extracted.
                            Rvlog.warnf(ex.toString());
                        }
                    });

        } catch (IOException ex) {
            // A failure to open or read the archive itself ends the binding import with an error
            // log.
            Rvlog.errorf(ex.toString());
        }
    }
}
