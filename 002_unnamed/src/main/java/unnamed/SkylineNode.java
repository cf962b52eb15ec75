package unnamed;

/** One flat piece of the skyline: it starts at x, lies at height y and spans width. */
class SkylineNode {
    int x;
    int y;
    int width;

    SkylineNode(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }
}
