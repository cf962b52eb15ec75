/*
 * Parses an archive header from a ByteBuffer in a fixed order: version, revision and a flags word,
 * then four to six int parameters, an optional FileSection with its primary path, an optional
 * nested path block, and finally the path strings. Flag bit 0x01 enables the section and bit 0x02
 * enables the nested details block. Revision 0x24 and above adds extra ints and a second read of
 * each path string, made with readString's flag set to true, that replaces the first. resolvePath
 * then chooses between the primary path and a root joined with the secondary path.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ArchiveHeader {

    private int formatVersion;

    private int revision;

    private boolean hasSection;

    private boolean hasDetails;

    private FileSection header;

    private String primaryPath;

    private String secondaryPath;

    private String basePath;

    private String overridePath;

    final BufferReader source;

    /**
     * Message table filled by the static block; entries 0 to 2 are the texts of the
     * IllegalStateExceptions thrown while parsing.
     */
    private static final String[] strings;

    static {
        // the messages are stored as XOR-masked chunks, each preceded by its length
        String packed = "";
        String[] decoded = new String[3];
        int count = 0;
        // The first chunk length is taken from this char literal; each later length is the
        // character right after the previous chunk, which the position increment at the loop top
        // then skips.
        int chunkLength = '3';
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 105;
                        break;
                }
                // Each character is XORed with 81 combined with a key that cycles over the seven
                // case values by index, so index 7 uses the same key as index 0.
                chars[index] = (char) (chars[index] ^ (81 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packed.length()) {
                chunkLength = packed.charAt(position);
            } else {
                strings = decoded;
                break;
            }
        }
    }

    public ArchiveHeader(BufferReader source, ByteBuffer input) {
        this.source = source;
        // The reads below must stay in this order because each getInt advances the buffer
        // position.
        this.formatVersion = input.getInt();
        this.revision = input.getInt();

        int flags = input.getInt();
        this.hasSection = (flags & 0x01) == 0x01;
        this.hasDetails = (flags & 0x02) == 0x02;

        // Slot 4 is read only when the section flag is set and revision is at least 0x24, and slot
        // 5 only when revision is at least 0x24; otherwise they hold -1 without consuming bytes.
        // Example: revision 0x23 with the section flag reads exactly four ints here.
        int[] params = {
                input.getInt(),
                input.getInt(),
                input.getInt(),
                input.getInt(),
                (!hasSection || revision < 0x24) ? -1 : input.getInt(),
                (revision >= 0x24) ? input.getInt() : -1};

        // Section counts must be zero when the section is absent, and params[2] must be zero when
        // details are absent; both checks run before any section or path is read.
        if (!hasSection && (params[0] + params[1] + params[4]) > 0) {
            throw new IllegalStateException(ArchiveHeader.strings[2]);
        } else if (!hasDetails && params[2] > 0) {
            throw new IllegalStateException(strings[1]);
        }

        if (hasSection) {
            this.header = new FileSection(source, input);
            this.primaryPath = BufferReader.readString(input, false);
        }

        if (hasDetails) {
            readPaths(input);
        }

        // Every header carries the secondary path; for revision 0x24 and above it, and the primary
        // path when the section is present, are read again, and the later values overwrite the
        // earlier ones.
        this.secondaryPath = BufferReader.readString(input, false);
        if (hasSection && revision >= 0x24) {
            this.primaryPath = BufferReader.readString(input, true);
        }

        if (revision >= 0x24) {
            this.secondaryPath = BufferReader.readString(input, true);
        }
    }

    /**
     * Without the details block only the primary path is used; with it, overridePath wins over
     * basePath as the root, falling back to the primary path when the root or secondary path is
     * null. Example: override null, base "/a", secondary "b" gives the absolute, normalized
     * "/a/b".
     */
    public Path resolvePath() {
        if (!hasDetails) {
            return getPrimaryPath();
        }

        String root = overridePath != null ? this.overridePath : this.basePath;
        return (root != null && secondaryPath != null) ? Paths.get(root, secondaryPath).toAbsolutePath().normalize() : getPrimaryPath();
    }

    public Path getPrimaryPath() {
        // Returns null when no primary path was read, which happens when the section flag is
        // clear.
        return primaryPath != null ? Paths.get(primaryPath).toAbsolutePath().normalize() : null;
    }

    /**
     * Reads a nested block laid out like the outer header: an ignored int, a flags word, a
     * version, a section count, a value mode, and for version above 0x14 two more ints.
     */
    private void readPaths(ByteBuffer input) {
        input.position();

        input.getInt();
        int flags = input.getInt();

        // read "hasSection, hasDetails"
        boolean section = (flags & 0x01) == 0x01;
        boolean detailed = (flags & 0x02) == 0x02;

        int version = input.getInt();
        int sectionCount = input.getInt();
        if (!section && sectionCount > 0) {
            throw new IllegalStateException(strings[0]);
        }

        int valueMode = input.getInt();
        ValueMode decoded = detailed ? ValueMode.fromCode(valueMode) : ValueMode.IGNORE;

        // For version 0x14 or lower both stay -1, so the re-reads of basePath and overridePath
        // below are skipped; a stored value of -1 has the same effect.
        int remainder = version > 0x14 ? input.getInt() : -0x01;
        int variant = version > 0x14 ? input.getInt() : -0x01;

        input.position();
        this.basePath = BufferReader.readString(input, false);
        // overridePath is set only when the nested section bit is on; otherwise resolvePath falls
        // back to basePath.
        if (section) this.overridePath = BufferReader.readString(input, false);

        if (remainder != -0x01) {
            basePath = BufferReader.readString(input, true);
        }

        if (variant != -0x01) {
            overridePath = BufferReader.readString(input, true);
        }
    }
}
