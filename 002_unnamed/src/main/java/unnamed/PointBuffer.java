/*
 * Stores a fixed-capacity cloud of points in three parallel arrays (position, color, id) that
 * always share the same index for one point. Callers fill it with add, then may call compact,
 * which trims the arrays to the used length and optionally shuffles all three arrays together. The
 * range getters then hand back either the backing arrays themselves or copies.
 */
package unnamed;

import tuples.Col3f;
import tuples.Points.Point3f;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

public class PointBuffer {

	/**
	 * Points, colors and ids are parallel: entry i of each array describes the same point, so
	 * every reordering must touch all three.
	 */
	private Point3f[] points;
	private Col3f[] colors;
	private int[] ids;
	
	private int count;
	
	/**
	 * Size given to the constructor; the arrays are never grown, so add must not be called more
	 * than this many times.
	 */
	private int capacity;
	
	public ProjectInfo2 target;
	
	private Random random;

	public int getSize()
	{
		return this.count;
	}
	
	public PointBuffer(int initialCapacity)
	{
		this.points = new Point3f[initialCapacity];
		this.colors = new Col3f[initialCapacity];
		this.ids = new int[initialCapacity];
		this.count = 0;
		this.capacity = initialCapacity;
		this.random = new Random();
	}
	
	/**
	 * Coordinates are narrowed to float, and the packed RGB is split into channels scaled to 0..1;
	 * for example 0xFF8000 gives (1.0, about 0.502, 0.0).
	 */
	public void add(double x, double y, double z, int rgb, int id) {
		this.points[this.count] = new Point3f((float) x, (float) y, (float) z);
		Color c = new Color(rgb);
		this.colors[this.count] = new Col3f(c.getRed()/255.0f, c.getGreen()/255.0f, c.getBlue()/255.0f);
		this.ids[this.count] = id;
		this.count++;
	}
	
	public void removeLast()
	{
		count--;
	}
	
	public float getX(int index) {
		return this.points[index].x;
	}
	
	public float getY(int index) {
		return this.points[index].y;
	}
	
	public float getZ(int index) {
		return this.points[index].z;
	}
	
	public float lastX() {
		return this.getX(this.count - 1);
	}
	
	public float lastY() {
		return this.getY(this.count - 1);
	}
	
	public float lastZ() {
		return this.getZ(this.count - 1);
	}
	
	/**
	 * Trimming keeps exactly count entries, so after this the full-range getters return arrays
	 * whose length equals getSize().
	 */
	public void compact(boolean enableShuffle) {
		//Release storage when empty
		if(this.count == 0)
		{
			this.points = null;
			this.colors = null;
			this.ids = null;
		}
		//Copy to compact array if not filled
		else if(this.count < this.capacity)
		{
			this.points = Arrays.copyOfRange(this.points, 0, this.count);
			this.colors = Arrays.copyOfRange(this.colors, 0, this.count);
			this.ids = Arrays.copyOfRange(this.ids, 0, this.count);
		}
		
		if (enableShuffle)
		{
			this.shuffle();
		}
	}
	
	/**
	 * Fisher-Yates shuffle: with count 3, slot 2 is swapped with a random slot in 0..2, then slot
	 * 1 with one in 0..1, giving each order equal chance.
	 */
	private void shuffle()
	{
		for (int i = this.count; i > 1; i--)
		{
			this.swap(i - 1, random.nextInt(i));
		}
	}
	
	private void swap(int i, int change)
	{
		Point3f tmpPoint = this.points[i];
		this.points[i] = this.points[change];
		this.points[change] = tmpPoint;
		
		Col3f tmpColor = this.colors[i];
		this.colors[i] = this.colors[change];
		this.colors[change] = tmpColor;
		
		int tmpIdx = this.ids[i];
		this.ids[i] = this.ids[change];
		this.ids[change] = tmpIdx;
	}
	
	public Point3f[] getPoints()
	{
		return this.points;
	}
	
	public Col3f[] getColors()
	{
		return this.colors;
	}
	
	/**
	 * A request for exactly 0..count returns the backing array itself, so writes to it change the
	 * buffer; any other range is a fresh copy.
	 */
	public Point3f[] getPointRange(int startIdx, int endIdx)
	{
		Point3f[] cloud = null;
		if(startIdx == 0 && endIdx == this.count)
		{
			cloud = this.points;
		}
		else
		{
			cloud = Arrays.copyOfRange(this.points, startIdx, endIdx);
		}
		return cloud;
	}
	
	public Col3f[] getColorRange(int startIdx, int endIdx)
	{
		if(startIdx == 0 && endIdx == this.count)
		{
			return this.colors;
		}
		else
		{
			return Arrays.copyOfRange(this.colors, startIdx, endIdx);
		}
	}
}
