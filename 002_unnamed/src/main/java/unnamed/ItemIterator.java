package unnamed;

import java.util.Iterator;

class ItemIterator implements Iterator<Matrix2> {
    final Table owner;

    ItemIterator(Table owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Matrix2 next() {
        return null;
    }
}
