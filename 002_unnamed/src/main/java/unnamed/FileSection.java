package unnamed;

import java.nio.ByteBuffer;

/**
 * The volume block of a link's info (what ShellLink.VolumeID of 001 reads): kept whole as its bytes,
 * the first int of which is the block's size; reading it leaves the buffer right after the block.
 */
class FileSection {

    final BufferReader source;

    private final byte[] data;

    FileSection(BufferReader source, ByteBuffer input) {
        this.source = source;
        this.data = new byte[input.getInt(input.position())];
        input.get(this.data);
    }
}
