/*
 * Walks a table's rows chunk by chunk and turns each row into a Point3Info sample. The chunks come
 * from PageSpec.chunkIterator with the given mask. chunk holds the current RecordChunk, offset is
 * the next row within it, and chunk.index is the number of filled rows. hasNext loads the next
 * chunk once offset reaches chunk.index, so it can change state and report progress. Every call to
 * next refills and returns the same sample object, so callers must copy it before calling next
 * again.
 */
package unnamed;

import java.awt.Color;
import java.util.Iterator;
import java.util.function.Consumer;

public final class SampleIterator implements Iterator<Point3Info> {

    private final Iterator<RecordChunk> rowIterator;

    private final int xColumn;
    private final int yColumn;
    private final int zColumn;

    private final int redColumn;
    private final int greenColumn;
    private final int blueColumn;

    private final int weightColumn;

    private final int rowColumn;
    private final int colColumn;

    final private boolean hasCoords;
    final private boolean hasColor;
    final private boolean hasWeight;

    RecordChunk chunk;
    Point3Info sample;
    /**
     * consumed counts the rows of chunks already left behind, as nextChunk adds offset to it.
     * Divided by total, the row count from PageSpec, it gives the fraction passed to progress.
     */
    int offset;
    long consumed;
    private long total;

    private Consumer<Double> progress;
    final PageSpec context;

    SampleIterator(
        PageSpec params,
        int xColumn,
        int yColumn,
        int zColumn,
        int redColumn,
        int greenColumn,
        int blueColumn,
        int weightColumn,
        int rowColumn,
        int colColumn,
        Consumer<Double> progress,
        int sampleMask,
        boolean hasCoords,
        boolean hasColor,
        boolean hasWeight) {

        this.context = params;

        this.chunk = null;
        this.sample = new Point3Info();
        this.offset = 0;
        this.consumed = 0;
        this.total = params.getRowCount();

        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.zColumn = zColumn;

        this.redColumn = redColumn;
        this.greenColumn = greenColumn;
        this.blueColumn = blueColumn;

        this.weightColumn = weightColumn;

        this.rowColumn = rowColumn;
        this.colColumn = colColumn;

        this.hasCoords = hasCoords;
        this.hasColor = hasColor;
        this.hasWeight = hasWeight;

        this.progress = progress;
        this.rowIterator = params.chunkIterator(sampleMask);
    }

    /**
     * Moves forward n rows across chunk boundaries by subtracting each chunk's remainder,
     * chunk.index - offset, from d before loading the next chunk. For example, with chunk.index
     * 10, offset 7 and n 5, three rows are used from this chunk, the next chunk loads, and offset
     * becomes 2. If offset + d lands exactly on chunk.index, the next chunk is loaded and offset
     * ends at 0. Returns false when no chunk remains.
     */
    public boolean skip(int n) {
        int d = n;
        if (chunk == null && !nextChunk()) {
            return false;
        }

        while (chunk == null || offset + d >= chunk.index) {
            d -= chunk.index - offset;
            if(!nextChunk()) return false;
        }
        offset += d;
        return true;
    }

    /**
     * Adds the rows passed in the current chunk to consumed, resets offset and loads the following
     * chunk. Any exception from the chunk iterator is logged and ends iteration with false, and a
     * null chunk also returns false. Progress receives consumed/total after each load and 1.0 once
     * the source is exhausted.
     */
    public boolean nextChunk() {
        consumed += offset;
        offset = 0;
        if (rowIterator.hasNext()) {
            try {
                chunk = rowIterator.next();
            } catch (ArrayIndexOutOfBoundsException exception) {
                String formatted = Log.format(exception);
                Log.Logger2.error(formatted);
                return false;
            } catch (Exception exception) {
                String formatted = Log.format(exception);
                Log.Logger2.error(formatted);
                return false;
            }
            progress.accept(((double) consumed)/total);
            return chunk != null;
        } else {
            progress.accept(1.0);
            return false;
        }
    }

    @Override
    public Point3Info next() {
        try {

            // Returns null rather than throwing when no rows remain.
            if(!hasNext()) {
                return null;
            }

            if(hasCoords) {
                double xPos = chunk.getValue(offset, xColumn).doubleValue();
                double yPos = chunk.getValue(offset, yColumn).doubleValue();
                double zPos = chunk.getValue(offset, zColumn).doubleValue();
                sample.setPosition(xPos, yPos, zPos);
            } else {
                double xPos = chunk.getValue(offset, xColumn).doubleValue();
                double yPos = chunk.getValue(offset, yColumn).doubleValue();
                double zPos = chunk.getValue(offset, zColumn).doubleValue();
                MatUtil.setPlanar(yPos, zPos, sample.getPosition());
                sample.getPosition().scale(xPos);
            }

            if(hasColor) {
                int red = chunk.getValue(offset, redColumn).intValue();
                int green = chunk.getValue(offset, greenColumn).intValue();
                int blue = chunk.getValue(offset, blueColumn).intValue();
                // Color rejects components outside 0 to 255 with IllegalArgumentException, so the
                // color columns must hold values in that range.
                Color clr = new Color(red, green, blue);
                sample.setColor(clr);
            }

            if (hasWeight) {
                Double weight = chunk.getValue(offset, weightColumn).doubleValue();
                sample.setWeight(weight);
            }

            // The row and column values are stored in flags and index. Without an index, both are
            // set to -1.
            if(context.hasIndex()) {
                int row = chunk.getValue(offset, rowColumn).intValue();
                int col = chunk.getValue(offset, colColumn).intValue();
                sample.flags = row;
                sample.index = col;
            } else {
                sample.flags = -1;
                sample.index = -1;
            }

            // offset moves past the row only after every column is read, so an exception partway
            // through leaves offset on the same row.
            offset += 1;
            return sample;
        } catch (ArrayIndexOutOfBoundsException exception) {
            throw exception;
        }
    }

    @Override
    public boolean hasNext() {
        try {
            // Loads a new chunk only when there is no current chunk or it is used up.
            return (chunk != null && offset < chunk.index) || nextChunk();
        } catch (ArrayIndexOutOfBoundsException exception) {
            throw exception;
        }
    }
}
