/*
 * Lets the user pick a save location, then writes a header line and one line per item from the
 * model's controller into a file with the table's extension, and finally offers to open the folder
 * that holds it. The action stops early when the model has no controller, when the dialog returns
 * no path, or when the chosen path's parent is not a writable directory. Dialog titles, column
 * headers, number formats and log messages all come from the class's string table, which the
 * static initializer fills once when the class loads.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/*
 * Export summary
 */
class ExportSummaryAction extends AbstractAction {
    /**
     * Supplies the controller whose items are exported, and serves as the parent component of the
     * closing confirmation dialog.
     */
    final FlagUtils model;

    ExportSummaryAction(final FlagUtils model, final String title) {
        super(title);
        this.model = model;
    }

    // Export summary
    @Override
    public void actionPerformed(final ActionEvent e) {
        final var controller = model.controller;
        // With no controller there are no items to write, so the action ends before any dialog
        // appears.
        if (controller == null) {
            return;
        }

        /* Display a save-file dialog */
        final Path file = FileChooser.showSaveDialog(LocalizedMessage.format(ExportSummaryAction.strings[19]),
                null, ExportSummaryAction.strings[14], ApplicationState.getInstance().getLastDirectory(), 0, null, true); {
            // A null path means no file was chosen. A path whose parent is not writable is also
            // dropped at this point, and no message is shown.
            if (file != null && !FileUtil.isWritableDirectory(file.getParent())) {
                return;
            }
            if (file == null) {
                return;
            }
        }

        // Strip the extension if present, so it is not appended twice
        String filePath = file.toFile().getAbsolutePath();
        // Trims the extension entry so that adding it back below leaves exactly one copy, whether
        // or not the user typed it.
        if (filePath.endsWith(ExportSummaryAction.strings[12])) {
            filePath = filePath.substring(0, filePath.length() - ExportSummaryAction.strings[12].length());
        }

        // A LinkedHashMap keeps insertion order, so the header values are written in the order
        // they are put here, matching the five values of each item row.
        final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(ExportSummaryAction.strings[8], ExportSummaryAction.strings[1]);
        headers.put(ExportSummaryAction.strings[0], ExportSummaryAction.strings[3]);
        headers.put(ExportSummaryAction.strings[17], ExportSummaryAction.strings[15]);
        headers.put(ExportSummaryAction.strings[2], ExportSummaryAction.strings[11]);
        headers.put(ExportSummaryAction.strings[18], ExportSummaryAction.strings[10]);

        final File csvOutputFile = new File(filePath + ExportSummaryAction.strings[12]);
        /* Write the header line and one line per item */
        try (final BufferedWriter
                     writer = new BufferedWriter(new FileWriter(csvOutputFile))) {
            // String.join puts nothing between the values, so each line holds no separator beyond
            // what the entries themselves contain.
            writer.write(String.join("", headers.values()) + "\n");
            final List<? extends ProjectItem> units = controller.getItems();
            // When Globals.isEmpty reports the list as empty, the file holds only the header line.
            if (!Globals.isEmpty(units)) for (final ProjectItem unit : units) {
                final List<String> values = new ArrayList<>();
                // A null name or description becomes empty text, so every row still has five
                // values.
                values.add(Objects.requireNonNullElse(unit.getName(), ""));
                // Fractions are scaled by 100 before formatting, so 0.25 becomes 25.0. The minimum
                // and maximum share one format entry, and the main fraction uses another.
                values.add(String.format(ExportSummaryAction.strings[7], 100 * unit.getFraction()));
                values.add(String.format(ExportSummaryAction.strings[9], 100 * unit.getMinFraction()));
                values.add(String.format(ExportSummaryAction.strings[9], 100 * unit.getMaxFraction()));
                values.add(Objects.requireNonNullElse(unit.getDescription(false), ""));
                writer.write(String.join("", values) + "\n");
            }
        } catch (final IOException ex) {
            // On a write failure the error is logged and the method returns before the success log
            // and the dialog. The writer has already been closed by try-with-resources.
            Log.Logger2.error(ExportSummaryAction.strings[16] + Log.describe(ex));
            return;
        }
        Log.Logger2.info(ExportSummaryAction.strings[4] + csvOutputFile);
        final Path folder = csvOutputFile.toPath().getParent();

        final String message = LocalizedMessage.format(ExportSummaryAction.strings[5])
                + folder + "\n" + LocalizedMessage.format(ExportSummaryAction.strings[6]);
        // Yes opens the folder in the system file browser. Any other answer, including closing the
        // dialog, ends the action.
        final int status = JOptionPane.showConfirmDialog(model, message, ExportSummaryAction.strings[13], JOptionPane.YES_NO_OPTION);
        if (status == JOptionPane.YES_OPTION) {
            Explorer.open(folder);
        }
    }

    /**
     * Filled by the static initializer and read by fixed index throughout the class.
     */
    private static final String[] strings;

    static {
        // Decode the string table, stored as length-prefixed parts in two blocks
        final String[] decoded = new String[20];
        int count = 0;
        String data = "";
        // The seed and partLength give the first block's XOR seed and the length of its first
        // part. Later lengths are read from the char that follows each part.
        int seed = 3;
        int partLength = 39;
        int offset = -1;
        boolean secondBlock = false;
        while (true) {
            // offset starts at -1 and is advanced before each substring, so every part after the
            // first begins just past its length char.
            offset++;
            decoded[count++] = decode(data.substring(offset, offset + partLength), seed);
            offset += partLength;
            // When a block runs out, the first time the loop switches to the second block with its
            // own seed and first length, and the second time it stops. The table has 20 slots, so
            // the two blocks together can hold at most 20 parts.
            if (offset < data.length()) {
                partLength = data.charAt(offset);
            } else if (secondBlock) {
                break;
            } else {
                data = "";
                seed = 109;
                partLength = 4;
                offset = -1;
                secondBlock = true;
            }
        }
        strings = decoded;
    }

    /**
     * XORs each char with the seed combined with a key that repeats every 7 positions. For
     * example, position 9 gives 9 % 7 = 2, so key 85 is used. The do-while runs its body before
     * the length check, so a part must hold at least one char.
     */
    private static String decode(final String part, final int seed) {
        final char[] chars = part.toCharArray();
        int pos = 0;
        do {
            final int key = switch (pos % 7) {
                case 0 -> 20;
                case 1 -> 23;
                case 2 -> 85;
                case 3 -> 121;
                case 4 -> 2;
                case 5 -> 81;
                default -> 59;
            };
            chars[pos] = (char) (chars[pos] ^ (seed ^ key));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
