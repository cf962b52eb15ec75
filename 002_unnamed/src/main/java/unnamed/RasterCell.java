package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A cell of a raster of points: its column and row, the points fallen into it with their indices, the
 * region (cluster) it belongs to (-1 for none) and a value a pass over the raster leaves on it.
 */
public class RasterCell {

	private final int x;
	private final int y;
	private int index;
	private int id = -1;
	private Object value;
	private final List<CloudPoint> items = new ArrayList<>();
	private final List<Integer> indices = new ArrayList<>();

	public RasterCell(int x, int y, int index) {
		this.x = x;
		this.y = y;
		this.index = index;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	/** The column and row as coordinates along the raster's two axes. */
	public double getU() {
		return this.x;
	}

	public double getV() {
		return this.y;
	}

	/** The position of the cell in its raster. */
	public int getIndex() {
		return this.index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** The region the cell belongs to, -1 for none. */
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** The region, as the key of the maps by region. */
	public Integer getKey() {
		return Integer.valueOf(this.id);
	}

	/** Adds a point and its index in the source list. */
	public void add(CloudPoint item, int sourceIndex) {
		this.items.add(item);
		this.indices.add(Integer.valueOf(sourceIndex));
	}

	public List<CloudPoint> getItems() {
		return this.items;
	}

	public List<Integer> getIndices() {
		return this.indices;
	}

	public int getCount() {
		return this.items.size();
	}

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The value left on the cell, as a tag. */
	public Object getTag() {
		return this.value;
	}
}
