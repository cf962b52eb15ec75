package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of items and their indices on a work surface.
 */
public class ItemGroup2 {
    public List<CloudPoint> items = new ArrayList<>();
    public List<Integer> indices = new ArrayList<>();
    public String name;
    public AxisFrame surface;

    public ItemGroup2() {

    }

    public ItemGroup2(String name, AxisFrame workSurface) {
        this();
        this.name = name;
        this.surface = workSurface;
    }
}
