package unnamed;

import java.util.function.Predicate;

/**
 * A layer of tiles shown in a view; filters the points of a tile it only partly contains.
 */
public interface ViewLayer {
    Predicate<CloudPoint> filterFor(TileNode node);
}
