package unnamed;

import java.nio.ByteBuffer;

/**
 * Callback receiving a chunk of data together with its format
 */

@FunctionalInterface
interface ChunkAcceptor {
    boolean accept(ByteBuffer chunk, RecordFormat format);
}
