/*
 * Computes a rotation angle from the horizontal offset between two overlays, each scaled by its
 * image width, and writes it into the line-based text file at outputPath. Callers fill the public
 * fields directly or through setSource and setTarget before calling save or applyTransform. save
 * hands the angle to BaseItem.overwriteDeltaRotationInFile. applyTransform checks its inputs,
 * rewrites position and axis lines from a BaseItem loaded from inputPath, then places a rotation
 * line and writes the whole file back. Log prefixes and line keys come from a static string table
 * filled once at class load.
 */
package unnamed;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import tuples.Points;

public class RotationExporter {

    public String name = null;
    public String version = null;
    public String author = null;
    public String inputPath = null;
    public String format = null;
    public String comment = null;
    public String outputPath = null;
    public String title = null;
    /**
     * The overlays whose positions give the angle; source is the start and target the end, and
     * both must be set before save or applyTransform.
     */
    public Overlay source = null;
    public Overlay target = null;
    /**
     * Image sizes paired with the overlays: save uses x and y as width and height, while
     * applyTransform reads only x as the width.
     */
    public Points.Point2i sourceSize = null;
    public Points.Point2i targetSize = null;
    /**
     * Only read by isEnabled and getModeLabel in this class.
     */
    public boolean enabled = false;

    /**
     * Filled once by the static block below and indexed by fixed positions; indices 0 through 25
     * are the slots the code uses.
     */
    private static final String[] strings;

    static {
        final String[] array = new String[26];
        // count is the next free slot and carries over from the first block into the second, so
        // the second block's entries follow the first's.
        int count = 0;
        // two encoded blocks of length-prefixed segments, each block XOR-encoded with its own key
        String text = "";
        int length = text.length();
        // The first segment's length is given here, and each later length is read from the single
        // char that follows the previous segment.
        int segmentLength = '\u001e';
        // Starts at -1 because the loop increments before each substring, so the first segment
        // begins at index 0 and later ones begin just past their length char.
        int position = -1;
        while (true) {
            position++;
            array[count++] = decode(text.substring(position, position + segmentLength), 72);
            // Moves position onto the length char of the next segment; once it reaches the end of
            // the text the block is done.
            if ((position += segmentLength) < length) {
                segmentLength = text.charAt(position);
                continue;
            }
            break;
        }
        text = "";
        length = text.length();
        segmentLength = '>';
        position = -1;
        while (true) {
            position++;
            array[count++] = decode(text.substring(position, position + segmentLength), 110);
            if ((position += segmentLength) < length) {
                segmentLength = text.charAt(position);
                continue;
            }
            break;
        }
        strings = array;
    }

    /**
     * Reverses a per-character XOR: each char is XORed with the block key combined with a mask
     * taken from a fixed cycle of seven values by index mod 7. Because it is a do-while, the first
     * char is touched before any length check. Results are interned.
     */
    private static String decode(final String segment, final int key) {
        final char[] chars = segment.toCharArray();
        int index = 0;
        do {
            final int mask;
            switch (index % 7) {
                case 0: {
                    mask = 42;
                    break;
                }
                case 1: {
                    mask = 13;
                    break;
                }
                case 2: {
                    mask = 54;
                    break;
                }
                case 3: {
                    mask = 117;
                    break;
                }
                case 4: {
                    mask = 105;
                    break;
                }
                case 5: {
                    mask = 84;
                    break;
                }
                default: {
                    mask = 68;
                    break;
                }
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public String getName() {
        return this.name;
    }

    public String getShortName() {
        // Gives an empty string rather than null when no name is set.
        if (this.name == null) {
            return "";
        }
        final String cleaned = this.name.replace("", "");
        final int lastIndex;
        if (cleaned.contains("")) {
            lastIndex = cleaned.lastIndexOf("");
            return cleaned.substring(lastIndex + 1);
        }
        return cleaned;
    }

    public String getVersion() {
        return this.version;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getInputPath() {
        return this.inputPath;
    }

    public String getFormat() {
        return this.format;
    }

    public String getComment() {
        return this.comment;
    }

    public String getOutputPath() {
        return this.outputPath;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Chooses one of two table labels depending on enabled.
     */
    public String getModeLabel() {
        String s;
        if (this.enabled) {
            s = RotationExporter.strings[18];
        }
        else {
            s = RotationExporter.strings[1];
        }
        return s;
    }

    public void setSource(final Overlay source) {
        this.source = source;
    }

    public void setTarget(final Overlay target) {
        this.target = target;
    }

    /**
     * Builds BaseItem on outputPath and lets it rewrite the stored rotation; flag passes straight
     * through. outputPath, source, target, sourceSize and targetSize must all be non-null, since
     * each is dereferenced here.
     */
    public void save(final boolean flag) {
        new BaseItem(Paths.get(this.outputPath), null, true).overwriteDeltaRotationInFile(computeRotation(this.source, this.target, new Dimension(this.sourceSize.x, this.sourceSize.y), new Dimension(this.targetSize.x, this.targetSize.y)), flag);
    }

    /**
     * Same angle, but each overlay's own getSize supplies its width.
     */
    public static double computeRotation(final Overlay overlay, final Overlay overlay2) {
        return computeRotation(overlay, overlay2, overlay.getSize(), overlay2.getSize());
    }

    /**
     * Only x positions and widths matter; heights are ignored. Example: source x 25 on width 100
     * gives 0.25, target x 50 on width 100 gives 0.5, and (0.5 - 0.25) * 2 * PI is about 1.5708, a
     * quarter turn.
     */
    public static double computeRotation(final Overlay overlay, final Overlay overlay2, final Dimension dimension, final Dimension dimension2) {
        final Points.Point2f position = overlay.getPosition();
        return (overlay2.getPosition().x / dimension2.width - position.x / dimension.width) * 2.0 * Math.PI;
    }

    /**
     * Every check below logs and returns before any file is opened, so a failed check leaves the
     * output file unchanged.
     */
    public void applyTransform() {
        ImageCanvas.getConfigs();
        Log.Logger2.info(RotationExporter.strings[9] + this.outputPath);
        if (!new File(this.inputPath).exists()) {
            Log.Logger2.error(RotationExporter.strings[0] + this.inputPath);
            return;
        }
        final BaseItem baseItem = new BaseItem(Paths.get(this.inputPath), null, true);
        // The companion path that BaseItem reports for the input must also exist on disk.
        final Path dataPath = baseItem.getPathLocFile();
        if (!dataPath.toFile().exists()) {
            Log.Logger2.error(RotationExporter.strings[4] + this.inputPath);
            return;
        }
        if (!new File(this.outputPath).exists()) {
            Log.Logger2.error(RotationExporter.strings[5] + this.outputPath);
            return;
        }
        final Points.Point2f sourcePosition = this.source.getPosition();
        if (sourcePosition == null) {
            Log.Logger2.error(RotationExporter.strings[6] + this.inputPath);
            return;
        }
        final Points.Point2f targetPosition = this.target.getPosition();
        if (targetPosition == null) {
            Log.Logger2.error(RotationExporter.strings[10] + this.outputPath);
            return;
        }
        if (this.sourceSize == null) {
            Log.Logger2.error(RotationExporter.strings[21] + this.inputPath);
            return;
        }
        if (this.targetSize == null) {
            Log.Logger2.error(RotationExporter.strings[17] + this.outputPath);
            return;
        }
        // The same formula as computeRotation, but with the stored sizes' x as widths; float
        // positions divided by int sizes stay floating point.
        final double rotation = (targetPosition.x / this.targetSize.x - sourcePosition.x / this.sourceSize.x) * 2.0 * Math.PI;
        // An exact zero angle counts as nothing to do: a warning is logged and the file is left
        // untouched.
        if (rotation == 0.0) {
            Log.Logger2.warn(RotationExporter.strings[24] + this.outputPath);
            return;
        }
        final ArrayList<String> list = new ArrayList<>();
        // Reads every line into memory first, since the file is rewritten in full afterwards.
        try (final FileReader fileReader = new FileReader(this.outputPath)) {
            final BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                list.add(line);
            }
            int lineIndex = 0;
            int replaceIndex = -1;
            int insertIndex = -1;
            // list.set inside this for-each replaces elements without changing the list's size, so
            // the iterator stays valid; the one insertion waits until after the loop.
            for (final String entry : list) {
                final String[] parts = entry.split(RotationExporter.strings[25]);
                // Lines without the separator, or with nothing after it, are kept as they are but
                // still counted, so lineIndex stays aligned with list.
                if (parts.length > 1) {
                    final String key = parts[0];
                    int keyType = -1;
                    matchKey: {
                        // Hash codes narrow the candidates and equals confirms, so a hash match on
                        // a different key still falls through to -1.
                        switch (key.hashCode()) {
                            case 1225072939: {
                                if (key.equals(RotationExporter.strings[8])) {
                                    keyType = 0;
                                    break matchKey;
                                }
                                break;
                            }
                            case -238526269: {
                                if (key.equals(RotationExporter.strings[16])) {
                                    keyType = 1;
                                    break matchKey;
                                }
                                break;
                            }
                            case 428289204: {
                                if (key.equals(RotationExporter.strings[12])) {
                                    keyType = 2;
                                    break matchKey;
                                }
                                break;
                            }
                            case -1264832485: {
                                if (key.equals(RotationExporter.strings[2])) {
                                    keyType = 3;
                                    break matchKey;
                                }
                                break;
                            }
                            case -1264832484: {
                                if (key.equals(RotationExporter.strings[7])) {
                                    keyType = 4;
                                    break matchKey;
                                }
                                break;
                            }
                            case -1264832483: {
                                if (key.equals(RotationExporter.strings[15])) {
                                    keyType = 5;
                                    break matchKey;
                                }
                                break;
                            }
                        }
                        keyType = -1;
                    }
                    // points are written with x negated and the y and z axes swapped
                    switch (keyType) {
                        default: {
                            break;
                        }
                        case 0: {
                            final double x = -baseItem.getPosition().x;
                            final double z = baseItem.getPosition().z;
                            final double y = baseItem.getPosition().y;
                            list.set(lineIndex, RotationExporter.strings[14] + x + " " + z + " " + y);
                            break;
                        }
                        case 1: {
                            // Records where the existing rotation line sits; if the key occurs
                            // more than once, the last occurrence wins.
                            replaceIndex = lineIndex;
                            break;
                        }
                        case 2: {
                            // Records the marker line; the rotation line inserted there pushes the
                            // marker and everything after it down by one.
                            insertIndex = lineIndex;
                            break;
                        }
                        case 3: {
                            final double x = -baseItem.axisX().x;
                            final double z = baseItem.axisX().z;
                            final double y = baseItem.axisX().y;
                            list.set(lineIndex, RotationExporter.strings[20] + x + " " + z + " " + y);
                            break;
                        }
                        case 4: {
                            final double x = -baseItem.axisZ().x;
                            final double z = baseItem.axisZ().z;
                            final double y = baseItem.axisZ().y;
                            list.set(lineIndex, RotationExporter.strings[13] + x + " " + z + " " + y);
                            break;
                        }
                        case 5: {
                            final double x = -baseItem.axisY().x;
                            final double z = baseItem.axisY().z;
                            final double y = baseItem.axisY().y;
                            list.set(lineIndex, RotationExporter.strings[22] + x + " " + z + " " + y);
                            break;
                        }
                    }
                }
                ++lineIndex;
            }
            // overwrite the existing rotation line, else insert it before the marker line, else append it
            if (replaceIndex == -1) {
                if (insertIndex == -1) {
                    list.add(RotationExporter.strings[23] + rotation);
                }
                else {
                    list.add(insertIndex, RotationExporter.strings[19] + rotation);
                }
            }
            else {
                list.set(replaceIndex, RotationExporter.strings[19] + rotation);
            }
            bufferedReader.close();
        }
        catch (Exception ex) {
            Log.Logger2.error(RotationExporter.strings[3] + Log.stackTrace(ex));
        }
        // Opening FileWriter truncates the file, and this step runs even after the read block
        // logged an exception, so the file then holds whatever lines the list contains at that
        // point.
        try (final FileWriter fileWriter = new FileWriter(this.outputPath)) {
            final PrintWriter printWriter = new PrintWriter(fileWriter);
            if (printWriter != null) {
                final Iterator<String> iterator = list.iterator();
                while (iterator.hasNext()) {
                    printWriter.println(iterator.next());
                }
                printWriter.close();
            }
        }
        catch (IOException ex) {
            Log.Logger2.error(RotationExporter.strings[11] + Log.stackTrace(ex));
        }
    }
}
