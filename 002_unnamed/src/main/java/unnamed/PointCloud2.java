package unnamed;

import geom.Color2;
import geom.Point32;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

public class PointCloud2 {

	private Point32[] points;
	private Color2[] colors;
	private int[] ids;
	
	private int count;
	
	private int capacity;
	
	public ProjectInfo2 target;
	
	private Random random;

	public int getSize()
	{
		return this.count;
	}
	
	public PointCloud2(int initialCapacity)
	{
		this.points = new Point32[initialCapacity];
		this.colors = new Color2[initialCapacity];
		this.ids = new int[initialCapacity];
		this.count = 0;
		this.capacity = initialCapacity;
		this.random = new Random();
	}
	
	public void add(double x, double y, double z, int rgb, int id) {
		this.points[this.count] = new Point32((float) x, (float) y, (float) z);
		Color c = new Color(rgb);
		this.colors[this.count] = new Color2(c.getRed()/255.0f, c.getGreen()/255.0f, c.getBlue()/255.0f);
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
	
	private void shuffle()
	{
		for (int i = this.count; i > 1; i--)
		{
			this.swap(i - 1, random.nextInt(i));
		}
	}
	
	private void swap(int i, int change)
	{
		Point32 tmpPoint = this.points[i];
		this.points[i] = this.points[change];
		this.points[change] = tmpPoint;
		
		Color2 tmpColor = this.colors[i];
		this.colors[i] = this.colors[change];
		this.colors[change] = tmpColor;
		
		int tmpIdx = this.ids[i];
		this.ids[i] = this.ids[change];
		this.ids[change] = tmpIdx;
	}
	
	public Point32[] getPoints()
	{
		return this.points;
	}
	
	public Color2[] getColors()
	{
		return this.colors;
	}
	
	public Point32[] getPointRange(int startIdx, int endIdx)
	{
		Point32[] cloud = null;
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
	
	public Color2[] getColorRange(int startIdx, int endIdx)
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
