package unnamed;

/** Sizes of a drawn row list: the title line height, the height of each row and the width. */
public class RowLayout {

    public final int titleHeight;
    public final int rowHeight;
    public final int width;

    public RowLayout(int titleHeight, int rowHeight, int width) {
        this.titleHeight = titleHeight;
        this.rowHeight = rowHeight;
        this.width = width;
    }
}
