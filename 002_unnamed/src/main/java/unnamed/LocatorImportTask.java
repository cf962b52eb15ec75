/*
 * Imports locators listed in a CSV file into the document's conflict checker, then attaches a PNG
 * or JPG map image to each node in the resulting tree. Six settings drive the task: input path,
 * import folder, output folder, a flag, a read-only status log and a button that exports the log.
 * Each setter calls validate(), which rebuilds the status text and routes it through setSourceName
 * so the log row is refreshed. execute() parses and checks every row before adding any locator,
 * then compiles the checker and walks its tree for images.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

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

import javafx.stage.FileChooser.ExtensionFilter;

import app.site.RvSiteStructureNode;
import notifications.NullNotification;
import pov.RvLocatorHelper;
import pov.RvLocatorHelper.LocatorCreationData;
import util.georef.RvMapGeoRef;

import javax.swing.JButton;

public class LocatorImportTask extends BaseTask {
    private static final Path basePath;
    @Nullable
    private final Project2 document;
    private Path folder;
    private Path outputFolder;
    private boolean enabled = true;
    /**
     * Index 4 must stay the STRING_LOG entry, because the constructor stores items[4] as logItem
     * and setSourceName refreshes that row.
     */
    private Setting[] items = new Setting[]{
            Accessor.of(ColumnKind.PATH, strings[20], BaseTask::getInputPath, BaseTask::readValue, context -> EditMode.ENABLED),
            Accessor.of(ColumnKind.FOLDER_PATH, strings[25], LocatorImportTask::getFolder, LocatorImportTask::setFolder, context -> EditMode.ENABLED),
            Accessor.of(ColumnKind.FOLDER_PATH, strings[3], LocatorImportTask::getOutputFolder, LocatorImportTask::setOutputFolder, context -> EditMode.ENABLED),
            Accessor.of(ColumnKind.BOOLEAN, strings[12], LocatorImportTask::isEnabled, LocatorImportTask::setEnabled, context -> EditMode.ENABLED),
            Accessor.of(ColumnKind.STRING_LOG, strings[23], BaseTask::getFallback, LocatorImportTask::setSourceName, context -> EditMode.READ_ONLY),
            Accessor.of(ColumnKind.BUTTON, strings[13],
                    accessor -> new ButtonFactory(new LocalizedMessage(strings[21]), new LocalizedMessage(strings[32]), (String) null, 32, EditMode.ENABLED, true, JButton.class),
                    (accessor, button) -> exportLog(), context -> EditMode.ENABLED)
    };
    @NotNull
    private Setting logItem;
    private static final String[] strings;

    LocatorImportTask(@Nullable Project2 document) {
        this.document = document;
        validate();
        // Binds logItem to the read-only status row defined above.
        logItem = items[4];
        // basePath comes from four string-table entries joined in the static block.
        customButton = basePath.toFile();
    }

    public LocatorImportTask() {
        this(null);
    }

    public Path getFolder() {
        return folder;
    }

    /**
     * Every setter returns true and calls validate(), so the status text follows any edit.
     */
    public boolean setFolder(Path folder) {
        this.folder = folder;
        validate();
        return true;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }

    public boolean setOutputFolder(Path outputFolder) {
        this.outputFolder = outputFolder;
        validate();
        return true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        validate();
        return true;
    }

    @Override
    public boolean setSourceName(String status) {
        // projectButton is read before the superclass call, so refreshOption gets the value from
        // before this update.
        String projectButton = this.projectButton;
        super.setSourceName(status);
        refreshOption(logItem, projectButton);
        return true;
    }

    public boolean exportLog() {
        File file = getLogFile();
        Path parent = document.getPath().getParent();
        List<ExtensionFilter> extensionFilters = new ArrayList<>();
        extensionFilters.add(new ExtensionFilter(strings[17], strings[27]));
        // The default file name is a string-table prefix plus the current date formatted with a
        // string-table pattern.
        String name = DateTimeUtils.formatDateWith(new Date(), strings[5]);
        File result = FileDialogs.saveFile(ChooserMode.SAVE_ONE, document.getPath().getParent().toFile(), strings[26] + name, extensionFilters).show();
        // An empty dialog result, such as a cancelled save, returns false without copying.
        if (CollectionUtil.isEmptyFile(result)) {
            return false;
        }
        // FileUtil.copyFile receives the chosen file first and the log file second.
        FileUtil.copyFile(result, file);
        readValue(result.toPath());
        try {
            // A failure to open the file does not change the result; the warning is logged, its
            // message becomes the status and the method still returns true.
            Desktop.getDesktop().open(result);
        } catch (Exception e) {
            Log.ui.warn(strings[18], result.toPath());
            setSourceName(e.getMessage());
        }
        return true;
    }

    @Override
    protected boolean execute() {
        try {
            Path relativeBase = getInputPath();
            // The resolved folder is passed to the CSV parser and is reused below as the image
            // folder when no output folder is set.
            Path replacement = CollectionUtil.resolveAgainst(getFolder(), relativeBase.getParent());
            List<LocatorCreationData> items = RvLocatorHelper.parseCSV(relativeBase, isEnabled(), replacement);
            ConflictChecker checker = document.getChecker();
            // The check runs before the loop, so if any row conflicts the method throws and no
            // locator from this file is added.
            validateItems(items, checker);
            for (LocatorCreationData item : items) {
                RvSiteStructureNode dataItem = checker.getOrCreateLevelNode(item.level);
                // Each locator goes under the level node for its row, which the checker either
                // finds or creates.
                checker.addLocatorNew(item.locator, dataItem, false, NullNotification.NULL);
            }
            // Compiling after all additions lets the recursive walk below see the complete tree.
            checker.compile(true);
            checker.getRoot().forAllChildrenRecursive(data -> {
                // Without an output folder the images are looked up in the resolved import folder
                File image = FileUtil.findImage((CollectionUtil.isEmptyPath(outputFolder) ? replacement : outputFolder).resolve(data.name()).toFile(), false, ImageFormat.PNG, ImageFormat.JPG);
                // Nodes without a matching image are skipped; the lambda returns true for every
                // node.
                if (image != null) {
                    RvMapGeoRef exporter = data.mainGeoRef();
                    exporter.setPathMapImage(image.toPath(), data);
                }
                return true;
            });
            return true;
        } catch (IOException e) {
            Log.logger.error(e.getMessage());
            setSourceName(e.getMessage());
            return false;
        }
    }

    private void validateItems(List<LocatorCreationData> items, ConflictChecker checker) throws IOException {
        // Keeps only rows whose locator file the checker already holds; two such rows give two
        // messages joined by a newline into one exception.
        List<String> errors = items.stream()
                .filter(item -> checker.hasLocator(item.locator.getPathLocFile()))
                .map(item -> strings[24] + item.locator.name() + strings[29])
                .collect(Collectors.toList());
        if (!CollectionUtil.isEmpty(errors))
            throw new IOException(String.join("\n", errors));
    }

    @Override
    protected void validate() {
        Path base = getInputPath();
        List<LocalizedMessage> status = new ArrayList<>();
        // When active, the first line reports the flag state and the folder checks add at most one
        // pair of messages: unset, missing or not a directory.
        if (isActive()) {
            if (isEnabled())
                status.add(new LocalizedMessage(strings[11]));
            else
                status.add(new LocalizedMessage(strings[10]));
            if (folder == null) {
                status.add(new LocalizedMessage(strings[6], folder));
                status.add(new LocalizedMessage(strings[9], base.getParent()));
            } else if (!folder.toFile().exists()) {
                status.add(new LocalizedMessage(strings[16], folder));
                status.add(new LocalizedMessage(strings[31], base.getParent()));
            } else if (!folder.toFile().isDirectory()) {
                status.add(new LocalizedMessage(strings[19], folder));
                status.add(new LocalizedMessage(strings[31], folder.getParent()));
            }
            status.add(new LocalizedMessage(strings[1]));
        } else {
            // When inactive, only the input path is checked: missing, or not matching the
            // group-label pattern.
            if (!exists())
                status.add(new LocalizedMessage(strings[0], base));
            else if (!ReportWriter.groupLabelJ.matches(base))
                status.add(new LocalizedMessage(strings[28], base));
            status.add(new LocalizedMessage(strings[30]));
        }
        // All messages are joined by newlines into one status string.
        setSourceName(status.stream().map(LocalizedMessage::toString).collect(Collectors.joining("\n")));
    }

    @Override
    public Stream<Setting> streamOptions() {
        return Stream.of(items);
    }

    @Override
    public String getDisplayName() {
        return strings[14];
    }

    @Override
    protected String getDescription() {
        return strings[8];
    }

    @Override
    protected String getCategory() {
        return strings[22];
    }

    // Decodes the string table: two encoded blocks split into length-prefixed chunks
    static {
        String[] decoded = new String[33];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk of the first block is 29 characters long; the two blocks use different
        // starting lengths and keys.
        char chunkLength = '\u001d';
        int index = -1;
        int key = 22;
        boolean secondPart = false;
        while (true) {
            // The pre-increment moves past the length character before the end offset is computed,
            // so from index -1 the first chunk spans 0 to 29.
            String chunk = encoded.substring(++index, index + chunkLength);
            char[] chars = chunk.toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 44;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 46;
                        break;
                    case 4:
                        mask = 122;
                        break;
                    case 5:
                        mask = 87;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                // Each character is XORed with the key XORed with a mask that cycles every seven
                // positions; with key 22, position 0 uses 22 ^ 44 = 58 and position 9 uses mask
                // 25, giving 15.
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            // Entries fill the array in chunk order, and both blocks together must yield exactly
            // 33.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; if data remains, the character there gives the next chunk's
            // length.
            if ((index += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            // The loop ends only after the second block has been used up.
            if (secondPart) {
                break;
            }
            // Switches to the second block with start length 34 and key 26, starting again before
            // its first character.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '"';
            index = -1;
            key = 26;
            secondPart = true;
        }
        strings = decoded;
        basePath = Paths.get(strings[15], strings[2], strings[7], strings[4]);
    }
}
