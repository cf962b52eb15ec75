/*
 * Iterator over RecordChunk values tied to an owning Table; hasNext always returns false and next
 * returns null.
 */
package unnamed;

import java.util.Iterator;

class ItemIterator implements Iterator<RecordChunk> {
    final Table owner;

    ItemIterator(Table owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public RecordChunk next() {
        return null;
    }
}
