/*
 * Stores point records (float coordinates, RGB color, integer id) in three parallel arrays of
 * fixed capacity, filled by addRecord and then trimmed, and optionally shuffled, by compile. Every
 * reordering swaps all three arrays at the same index, so each record's fields stay aligned.
 */
package util.pointcloud;

import io.project.IRvProject;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

import tuples.Col3f;
import tuples.Points.Point3f;

public class RvPointCloudRecordArray
{
	private Point3f m_coords[];
	private Col3f m_colors[];
	private int m_ids[];
	private int m_nbRecords;
	private int m_capacity;
	public IRvProject m_projReference;
    
    private Random m_random;
    
    public int size(){ return m_nbRecords; }
    
	public RvPointCloudRecordArray(int size)
	{
		super();

		m_coords = new Point3f[size];
		m_colors = new Col3f[size];
		m_ids = new int[size];
		m_nbRecords = 0;
		m_capacity = size;
		
		m_random = new Random();
	}

	/**
	 * The arrays do not grow, so more calls than the constructor's size overflow them.
	 * java.awt.Color reads the int as packed RGB, ignoring alpha, and each channel is scaled to
	 * 0..1; for example, 0xFF8000 gives (1, 0.502, 0).
	 */
	public void addRecord(double x, double y, double z, int col, int id)
	{
		m_coords[m_nbRecords] = new Point3f((float) x, (float) y, (float) z);
		Color c = new Color(col);
		m_colors[m_nbRecords] = new Col3f((float)c.getRed()	/ 255f, (float)c.getGreen() / 255f,	(float)c.getBlue() / 255f);
		m_ids[m_nbRecords] = id;

		m_nbRecords++;
	}
	
	/**
	 * Only the count drops; the next addRecord overwrites the slot.
	 */
	public void invalidateLastRecord() {
		m_nbRecords--;
	}

	public float x(int i) {return m_coords[i].x;}
	public float y(int i) {return m_coords[i].y;}
	public float z(int i) {return m_coords[i].z;}

	public float lastX() { return x(m_nbRecords-1); }
	public float lastY() { return y(m_nbRecords-1); }
	public float lastZ() { return z(m_nbRecords-1); }
	
	/**
	 * Trims the arrays to the record count so their length equals size(); with no records, all
	 * arrays become null.
	 */
	public void compile(boolean bShuffle)
	{
		if ( m_nbRecords == 0 ) {
			m_coords = null;
			m_colors = null;
			m_ids = null;
		}
		else if ( m_nbRecords < m_capacity ) {
			m_coords = Arrays.copyOfRange(m_coords, 0, m_nbRecords);
			m_colors = Arrays.copyOfRange(m_colors, 0, m_nbRecords);
			m_ids = Arrays.copyOfRange(m_ids, 0, m_nbRecords);
		}
		
		if ( bShuffle )
			shuffle();
	}

	private void shuffle()
	{
		// Fisher–Yates shuffle: position i-1 swaps with a random index in 0..i-1.
		for ( int i=m_nbRecords; i>1; i-- )
			swap(i-1, m_random.nextInt(i));
	}
	
	private void swap(int i, int j)
	{
		Point3f P = m_coords[i];
		m_coords[i] = m_coords[j];
		m_coords[j] = P;
		
		Col3f col = m_colors[i];
		m_colors[i] = m_colors[j];
		m_colors[j] = col;
		
		int id = m_ids[i];
		m_ids[i] = m_ids[j];
		m_ids[j] = id;
	}
	
	public Point3f[] getCoordinates() { return m_coords; }
	public Col3f[] getColors() { return m_colors; }

	public Point3f[] getCoordinates(int fromInclusive, int toExclusive)
	{
		Point3f[] res = null;
		// For the full range this returns the internal array itself, not a copy; before compile,
		// that array may be longer than size().
		if ( fromInclusive == 0 && toExclusive == m_nbRecords )
			res = m_coords;
		else
			res = Arrays.copyOfRange(m_coords, fromInclusive, toExclusive);
		
		return res;
	}

	public Col3f[] getColors(int fromInclusive, int toExclusive)
	{
		if ( fromInclusive == 0 && toExclusive == m_nbRecords )
			return m_colors;
		else
			return Arrays.copyOfRange(m_colors, fromInclusive, toExclusive);
	}
}
