/*
 * Base for vector structures tied to a file path: it stores the path as given, the file's name,
 * and, when the file exists, its parent directory. Subclasses provide the top-view 2D drawing.
 */
package io.vector;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.File;

import tuples.Points;
import tuples.Vectors;

public abstract class RvStructureVector
{
	private String m_filename;
	private String m_directory;
	private String m_shortname;

	public String filename()
	{
		return m_filename;
	}
	
	public String directory()
	{
		return m_directory;
	}
	
	public String shortname()
	{
		return m_shortname;
	}
	
	public RvStructureVector(String filename)
	{
		super();
		m_filename = filename;

		File file = new File(m_filename);
		m_shortname = file.getName();
	
		if(file != null)
		{
			if(file.exists())
			{
				File parentFile = file.getAbsoluteFile().getParentFile();
				m_directory = parentFile.getAbsolutePath();
				// Backslashes become forward slashes, e.g. C:\data\map turns into C:/data/map. If
				// the file does not exist, m_directory stays null.
				m_directory = m_directory.replace("\\", "/");
			}
		}
	}
	
	public abstract void drawTopView2D(Graphics2D g, Points.Point3f eyeIn, Points.Point2f drawcenter, Vectors.Vector2f up, float scale, float offset_factor, AffineTransform at , Points.Point3d origin);
}
