/*
 * Imports locators from a CSV file into the project's site structure. The property array binds the
 * editable settings (CSV path, source folder, plan image folder, header flag), a read-only log and
 * a template button to getters and setters. Each setter calls updateLog, which rebuilds a status
 * text and pushes it through setLog, so listeners on the LOG property see every change. validate
 * parses the CSV, rejects the whole batch if any locator already exists, adds the rest under their
 * level nodes, compiles the structure, then attaches plan images to nodes whose names match image
 * files.
 */
package app.project;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.util.RvUtilFormat;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.swing.JButton;

import notifications.NullNotification;

import pov.RvLocatorHelper;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.ImageFileExt;
import util.logging.RvLogger;
import util.logging.Rvlog;

public class LocatorImporterCSV extends ImporterCSV
{
    // ============================================================= FIELDS

    private static final Path TEMPLATE_PATH = Paths.get("PROGRAMDATA", "RESOURCES", "template", "locator_import.csv");

    /**
     * Null when built with the no-argument constructor; useDefaultTemplate and validate both read
     * the project's path or site structure.
     */
    @Nullable private final RvProject m_project;

    /**
     * Folder handed to the CSV parser; when null, missing or a plain file, resolveSrcFolder picks
     * a replacement folder.
     */
    private Path m_pathToSrc;
    /**
     * When null or empty, validate searches for plan images in the resolved source folder instead.
     */
    private Path m_pathToPlanImages;

    private boolean m_hasHeader = true;

    /**
     * Order matters: index 4 must stay the LOG entry because the constructor takes m_logger from
     * it. The TEMPLATE button's write action ignores the value and runs useDefaultTemplate.
     */
    private IProperty[] m_properties =
    {
            // > PATH to the CSV file
            IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH,         "CSV_PATH"      , ImporterCSV::getPathToCSV       , ImporterCSV::setPathToCSV        , p -> IProperty.EditableState.ENABLED),
            // > Path to the UHD files
            IRvPropertyProvider.createSimpleReadWrite(TypeField.FOLDER_PATH,  "SOURCE_PATH"   , LocatorImporterCSV::getPathToSrc      , LocatorImporterCSV::setPathToSrc       , p -> IProperty.EditableState.ENABLED),
            // > Path to the Plan images
            IRvPropertyProvider.createSimpleReadWrite(TypeField.FOLDER_PATH,  "PLAN_PATH"     , LocatorImporterCSV::getPathToPlanImages, LocatorImporterCSV::setPathToPlanImages, p -> IProperty.EditableState.ENABLED),
            // > HAS HEADER checkbox
            IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN,      "HAS_HEADER"    , LocatorImporterCSV::hasHeader       , LocatorImporterCSV::setHasHeader        , p -> IProperty.EditableState.ENABLED),
            // > LOG
            IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG,    "LOG", ImporterCSV::getLog                , LocatorImporterCSV::setLog                              , p -> IProperty.EditableState.READ_ONLY),
            // > BUTTON that will change the path and copy the template
            IRvPropertyProvider.createSimpleReadWrite(TypeField.BUTTON,       "TEMPLATE", item -> new ButtonFeatures(new RvTranslation("Project.CSVImporter.TEMPLATE"), new RvTranslation("Project.CSVImporter.TEMPLATE.tooltip"), (String)null, 32, IProperty.EditableState.ENABLED, true, JButton.class), (elem, value) -> useDefaultTemplate(), item -> IProperty.EditableState.ENABLED),
    };

    /**
     * The LOG property, passed to dispatchPropertyChange so listeners are told when the log text
     * is replaced.
     */
    @NotNull
    private IProperty m_logger;

    // ============================================================= CTOR

    LocatorImporterCSV(@Nullable RvProject rvProject)
    {
        m_project = rvProject;
        // Builds the initial status text from the default settings before the dialog shows
        // anything.
        updateLog();
        // Index 4 of m_properties is the LOG entry.
        m_logger = m_properties[4];
        m_template = TEMPLATE_PATH.toFile();
    }

    public LocatorImporterCSV()
    {
        this(null);
    }

    // ============================================================= GETTERS / SETTERS

    public Path getPathToSrc()
    {
        return m_pathToSrc;
    }

    /**
     * Like the other setters, always returns true and refreshes the log so the status reflects the
     * new value at once.
     */
    public boolean setPathToSrc(Path pathToSrc)
    {
        m_pathToSrc = pathToSrc;
        updateLog();
        return true;
    }

    public Path getPathToPlanImages()
    {
        return m_pathToPlanImages;
    }

    public boolean setPathToPlanImages(Path pathToPlanImages)
    {
        m_pathToPlanImages = pathToPlanImages;
        updateLog();
        return true;
    }

    public boolean hasHeader()
    {
        return m_hasHeader;
    }

    public boolean setHasHeader(boolean hasHeader)
    {
        m_hasHeader = hasHeader;
        updateLog();
        return true;
    }

    /**
     * The old text is read before super.setLog overwrites m_log, so the change event carries both
     * the previous and the new value.
     */
    @Override
    public boolean setLog(String sMessage)
    {
        String logOld = m_log;
        super.setLog(sMessage);
        dispatchPropertyChange(m_logger, logOld);
        return true;
    }

    /**
     * Opens a save dialog in the project path's parent folder with a default name of
     * "locators_import_" plus the current date formatted ddMMyy. The template is copied to the
     * chosen file, which then becomes the CSV path and is opened in the desktop application for
     * editing.
     */
    public boolean useDefaultTemplate()
    {
        File template = getTemplate();
        m_project.getPath().getParent();

        List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
        filters.add(new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));

        String date = RvUtilDate.getDateTimeString(new Date(), "ddMMyy");

        File outputFile = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE, m_project.getPath().getParent().toFile(), "locators_import_" + date, filters).getFile();

        // A cancelled dialog gives no file, so nothing is copied and false is returned.
        if (RvUtil.isNullOrEmpty(outputFile))
        {
            return false;
        }

        RvUtilFile.copyFile(outputFile, template);
        setPathToCSV(outputFile.toPath());

        // A failure to open the file only logs it; the copy and the new CSV path stay in place and
        // true is still returned.
        try
        {
            Desktop.getDesktop().open(outputFile);
        }
        catch (Exception e)
        {
            RvLogger.SIMPLE.printErr("File %s could not be opened", outputFile.toPath());
            setLog(e.getMessage());
        }

        return true;
    }

    @Override
    protected boolean validate()
    {
        try
        {
            Path pathToCSV = getPathToCSV();
            // Without a valid source folder, the replacement folder shown in the log is used.
            Path srcFolder = resolveSrcFolder(pathToCSV);

            List<RvLocatorHelper.LocatorCreationData> list = RvLocatorHelper.parseCSV(pathToCSV, hasHeader(), srcFolder);
            RvSiteStructure ss = m_project.getRelatedSiteStructure();

            // Runs before any locator is added, so a duplicate aborts the import with the
            // structure left unchanged.
            checkForDuplicates(list, ss);

            for (RvLocatorHelper.LocatorCreationData data : list)
            {
                // Level nodes are created on demand, so all rows with the same level share one
                // node.
                RvSiteStructureNode node = ss.getOrCreateLevelNode(data.level);
                ss.addLocatorNew(data.locator, node, false, NullNotification.NULL);
            }

            // Compiled once after all locators are added, before the node tree is walked for
            // images.
            ss.compile(true);

            // Try to find Plan images
            ss.getRoot().forAllChildrenRecursive(node ->
            {
                // Computed per node: the folder plus the node's name, e.g. folder "plans" and node
                // "L1" give "plans/L1". That path is checked for PNG or JPG files, and a null
                // result leaves the node without a map image.
                Path pathToPlanImages = RvUtil.isNullOrEmpty(m_pathToPlanImages) ? srcFolder : m_pathToPlanImages;
                pathToPlanImages = pathToPlanImages.resolve(node.name());

                File filePlanImage = RvUtilFile.getFirstExistingFile(pathToPlanImages.toFile(), false, ImageFileExt.PNG, ImageFileExt.JPG);

                if (filePlanImage != null)
                {
                    node.mainGeoRef().setPathMapImage(filePlanImage.toPath(), node);
                }
                
                // Returning true makes forAllChildrenRecursive continue into the remaining nodes.
                return true; // << keep recurring
            });

            return true;
        }
        catch (IOException e)
        {
            Rvlog.logger.error(e.getMessage());
            setLog(e.getMessage());
            return false;
        }
    }

    /**
     * Resolves the source folder the same way the log announces it.
     */
    private Path resolveSrcFolder(Path pathToCSV)
    {
        // Three cases, matching the messages in updateLog: null or nonexistent gives the CSV's
        // folder; an existing file gives that file's folder; an existing directory is used as is.
        Path src = getPathToSrc();
        if (src == null || !src.toFile().exists())
        {
            return pathToCSV.getParent();
        }
        if (!src.toFile().isDirectory())
        {
            return src.getParent();
        }
        return src;
    }

    private void checkForDuplicates(List<RvLocatorHelper.LocatorCreationData> list,
                                    RvSiteStructure ss) throws IOException
    {
        // Duplicates are detected by locator file path, not by name. All hits are collected first,
        // so one exception lists every duplicate on its own line.
        List<String> duplicates = list.stream()
                                      .filter(data -> ss.hasLocator(data.locator.getPathLocFile()))
                                      .map(data -> "locator " + data.locator.name() + " is already present")
                                      .collect(Collectors.toList());

        if (!RvUtil.isNullOrEmpty(duplicates))
        {
            throw new IOException(String.join("\n", duplicates));
        }
    }

    /**
     * With a valid CSV, lists the header mode and any source-folder problem with its replacement,
     * then "ready". Otherwise it names the CSV problem, then "notReady", which is always added
     * last in that branch.
     */
    @Override
    protected void updateLog()
    {
        Path pathToCSV = getPathToCSV();
        List<RvTranslation> list = new ArrayList<>();

        if (canValidate())
        {
            if (hasHeader())
            {
                list.add(new RvTranslation("Project.CSVImporter.logHasHeader"));
            }
            else
            {
                list.add(new RvTranslation("Project.CSVImporter.logHasNoHeader"));
            }

            // A valid source directory falls through all three checks and adds no line.
            if (m_pathToSrc == null)
            {
                list.add(new RvTranslation("Project.CSVImporter.noUHDPath", m_pathToSrc));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", pathToCSV.getParent()));
            }
            else if (!m_pathToSrc.toFile().exists())
            {
                list.add(new RvTranslation("Project.CSVImporter.badUHDPath", m_pathToSrc));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", pathToCSV.getParent()));
            }
            else if (!m_pathToSrc.toFile().isDirectory())
            {
                list.add(new RvTranslation("Project.CSVImporter.badUHDPath", m_pathToSrc));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", m_pathToSrc.getParent()));
            }

            list.add(new RvTranslation("Project.CSVImporter.ready"));
        }
        else
        {
            if (!hasCSV())
            {
                list.add(new RvTranslation("Project.CSVImporter.noCSVPath", pathToCSV));
            }
            else if (!RvUtilFormat.EXT_CSV.isFileExtension(pathToCSV))
            {
                list.add(new RvTranslation("Project.CSVImporter.badCSVPath", pathToCSV));
            }

            list.add(new RvTranslation("Project.CSVImporter.notReady"));
        }

        // Setting the joined text through setLog also fires the LOG property change.
        setLog(list.stream()
                   .map(RvTranslation::toString)
                   .collect(Collectors.joining("\n")));
    }

	// ============================================================= PROPERTY PROVIDER IMPLEMENTATION

    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.of(m_properties);
    }

    @Override
    public String contextDependentType()
    {
        return "Project.CSVImporter";
    }

	// ============================================================= ABSTRACT METHODS

    /**
     * @return The translation ID used for displaying the title of the CSV importer.
     */
    @Override
    protected String getTitleTranslateID()
    {
        return "Project.CSVImporter.windowTitle";
    }

    @Override
    protected String getPreferenceKey()
    {
        return "LocatorImporterCSV";
    }
}
