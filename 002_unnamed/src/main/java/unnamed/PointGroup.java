package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of items and their indices on a work surface.
 */
public class PointGroup {
    public List<CloudPoint> items = new ArrayList<>();
    public List<Integer> indices = new ArrayList<>();
    public String name;
    public AxisFrame surface;

    public PointGroup() {

    }

    public PointGroup(String name, AxisFrame workSurface) {
        this();
        this.name = name;
        this.surface = workSurface;
    }
}
