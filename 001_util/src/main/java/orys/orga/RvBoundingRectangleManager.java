/*
 * Stores a bounding rectangle, with its corner points, U and V lengths, frame and texture
 * coordinates, plus the paths to its texture and point buffer. Each resource is located by a root
 * path and a sub-path with name, and the getters ask ImageResource for the resource at that pair.
 */
package orys.orga;

import java.nio.file.Path;
import java.util.List;

import resource.ImageResource;

import tuples.Points;

import util.geom.RvCartesianSystem;

public class RvBoundingRectangleManager
{

	/// ********************************************************* BOUNDING RECTANGLE
	public List<Points.Point3d> boundingRectangle = null;
	public double boundingRectangleLengthU = 0.0;
	public double boundingRectangleLengthV = 0.0;
	public RvCartesianSystem boundingRectangleCartesian = null;
	public List<Points.Point2f> boundingRectangleTextureCoords = null;

	private Path m_boundingTextureRootPath = null;
	private Path m_boundingPointBufferRootPath = null;
	private Path m_boundingTextureSubPathAndName = null;
	private Path m_boundingPointBufferSubPathAndName = null;

	/**
	 * Both paths are replaced together; until this is called they are null and are passed to
	 * ImageResource as null.
	 */
	public void setBoundingTexturePaths(Path rootPath,Path subPathAndName)
	{
		m_boundingTextureRootPath= rootPath;
		m_boundingTextureSubPathAndName= subPathAndName;
	}
	
	public void setBoundingPointBufferPaths(Path rootPath,Path subPathAndName)
	{
		m_boundingPointBufferRootPath= rootPath;
		m_boundingPointBufferSubPathAndName= subPathAndName;
	}

	public ImageResource getBoundingRectangleResource()
	{
		return ImageResource.getImageResource(m_boundingTextureRootPath, m_boundingTextureSubPathAndName);
	}
	/**
	 * The point buffer is fetched through ImageResource too, using its own pair of paths.
	 */
	public ImageResource getBoundingPointResource()
	{
		return ImageResource.getImageResource(m_boundingPointBufferRootPath, m_boundingPointBufferSubPathAndName);
	}

}
