/*
 * Bins points or image pixels into a regular grid of RvCell2D cells, then labels connected groups
 * of occupied cells as forms stored in m_distinctForms by form id. Points can be plain 2D records,
 * or 3D records projected into a local frame through RvCartesianSystem; each cell keeps the list
 * positions of its points and their colours. Cells live in a row-major array (slot iy*nbCellsX+ix)
 * or, when the extent is not yet known, in a string-keyed map with a bounding box of cell indices;
 * compileCells turns the map into the array, and identifyDistinctForms calls it before labelling.
 * Later passes prune, remove, restrict, outline or render forms, build envelope polygons with
 * holes, compute grey-level statistics for colour filtering, and save or reload the grid as
 * key/value text lines.
 */
package algo.segmentation;

import algo.detection.RvAlgoLine2d;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.segmentation.poc.SegmentDetection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Point2;
import tuples.Point3;
import tuples.Points;

import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.geom.RvCartesianSystem;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvGrid2D
{
	public List<?> getSourceData() { return m_srcData; }
	public int nbCellsX() { return m_nbCellsX; }
	public int nbCellsY() { return m_nbCellsY; }
	public double cellSize() { return m_cellSize; }
	public double xmin() { return m_min[0]; }
	public double ymin() { return m_min[1]; }
	/**
	 * Returns the field itself rather than a copy, so callers iterate and may change the same map
	 * that later passes rebuild or filter.
	 */
	public Map<Integer,List<RvCell2D>> distinctForms() { return m_distinctForms; }
	
	/**
	 * Only XYZ and XYZ_C count as 3D; XY, XY_C and the -1 format set by the image constructor
	 * return false, and then callers ignore the cartesian frame.
	 */
	public static boolean pointFormatIs3D(int pointFormat)
	{
		if(pointFormat==POINT_FORMAT_XYZ)
			return true;
		if(pointFormat==POINT_FORMAT_XYZ_C) 
			return true;
		return false;
	}
	
	/**
	 * Default cell test for segmentation: cells created empty, such as the filler cells from
	 * fillUnitGapsAndReIdentifyDistinctForms, are rejected.
	 */
	private static final Predicate<RvCell2D> existingCellWithPoints = (RvCell2D cell) -> 
	{ 
		if(cell.getNbPoints()>0) 
			return true; 
		return false; 
	};
	/**
	 * Accepts every non-null cell, so cells with no points still join forms when this predicate
	 * drives identifyDistinctForms.
	 */
	private static final Predicate<RvCell2D> existingCell = (RvCell2D cell) -> { return true; };
	/**
	 * Map-mode constructor: with m_cells null, the public addPoint routes points to addPointInMap,
	 * and origin and cell counts are set later by compileCells from the map's index bounding box.
	 */
	public RvGrid2D(double cellSize)
	{
		m_cellSize = cellSize;
		m_srcData = null;
		m_pointFormat = POINT_FORMAT_XY;
		m_cartesian = null;
		//
		m_dirtyStateCellMap = new HashMap<>();
		m_dirtyStateCellMapBB = new RvBoundingBox2D();
		m_cells = null;//never mind
	}
	
	/**
	 * Array-mode constructor with a fixed extent starting at min; the map fields are null, so
	 * addPointInMap returns false and every point must go through the array.
	 */
	public RvGrid2D(Point2 min, int nbCellsX, int nbCellsY, double cellSize, boolean bLinkLastAndFirstColumn)
	{
		m_cellSize = cellSize;
		m_nbCellsX = nbCellsX;
		m_nbCellsY = nbCellsY;
		m_bLinkLastAndFirstColumn = bLinkLastAndFirstColumn;
		m_min[0] = min.xd();
		m_min[1] = min.yd();
		//
		m_cells = new RvCell2D[m_nbCellsX*m_nbCellsY];
		//
		m_dirtyStateCellMap = null;
		m_dirtyStateCellMapBB = null;
		//
		m_srcData = null;
		m_pointFormat = POINT_FORMAT_XY;
		m_cartesian = null;
	}

	/**
	 * One text row per grid row, iy from 0 upward, '-' for an unallocated slot and 'X' for any
	 * allocated cell whatever its point count; a 2x2 grid holding only (1,0) prints "width: 2
	 * height:2", then "-X", then "--".
	 */
	public String prettyPrint() {
		StringBuilder str = new StringBuilder();
		str.append("width: "+ nbCellsX()+" height:"+ nbCellsY());
		for (int h = 0;h<nbCellsY();h++) {
			str.append("\n");
			for (int w = 0; w<nbCellsX();w++) {
				str.append(cell(w,h)==null?"-":"X");
			}
		}
		return str.toString();
	}
	
	/**
	 * Row-major layout shared by every method that reads m_cells directly.
	 */
	public int mapIndexToFlatIndex(int ix, int iy)
	{
		return getIndex(ix, iy, m_nbCellsX);
	}
	
	/**
	 * For 0 <= x < width this and the next two methods are inverse: with width 5, (3,2) gives 13,
	 * getRow(13) gives 2 and getColumn(13) gives 13-10 = 3.
	 */
	public static int getIndex(int x, int y, int width){
		return y*width+x;
	}
	
	public static int getRow(int index, int width){
		return index/width;
	}
	
	public static int getColumn(int index, int width){
		return index-(index/width)*width;
	}
	
	/**
	 * Euclidean distance in cell units between two flat indices; with width 5, indices 0 and 13
	 * give sqrt(3*3+2*2), about 3.606.
	 */
	public static double distance(int index1, int index2, int width){
		return Math.sqrt(Math.pow(getColumn(index1, width)-getColumn(index2, width), 2)+Math.pow(getRow(index1, width)-getRow(index2, width), 2));
	}
	
	/**
	 * Stores the list and asks RvUtil for its record class and a parser that writes coordinates
	 * into a double array; either may come back null, and setSourceData then stops before binning.
	 */
	public void setSourceData_DUM(List<?> srcData)
	{
		m_srcData = srcData;
		m_srcDataType = RvUtil.getPointRecordClass(srcData);
		m_visitor = RvUtil.getPointParser(srcData);
	}
	
	/**
	 * Main binning pass: parse each record, optionally refit the grid to the data, project to
	 * local 2D, drop the point into its cell, then optionally label forms. The index stored in a
	 * cell is the record's position in the list, counted for rejected records too, so it stays
	 * valid for m_srcData.get.
	 */
	public void setSourceData(List<?> points, int pointFormat, Predicate<double[]> conditionOnCoords, 
			RvCartesianSystem cartesian, boolean bFitToSourceData, boolean bProcessSegmentation)
	{
		setSourceData_DUM(points);		
		m_cartesian = cartesian;
		m_pointFormat = pointFormat;
		// An unknown record type or missing parser leaves the cells as they were, although
		// m_srcData has already been replaced.
		if(m_srcDataType==null)
			return;
		if(m_visitor==null)
			return;
		
		//fit to source data ?
		if(bFitToSourceData && m_srcDataType!=null)
		{
			// Fit mode: the box is taken in the local frame for 3D formats, cell counts are
			// floor(extent/cellSize)+1 so the maximum point still falls in the last cell; extent
			// 10 with cellSize 3 gives 3.33, so 4 cells covering 12 units.
			RvBoundingBox2D BB = new RvBoundingBox2D();
			if(m_srcDataType!=Points.Point2d.class && m_srcDataType!=Points.Point2f.class)	BB.add(points, pointFormatIs3D(pointFormat)?m_cartesian:null);//== cartesian is automatically null if point format is'nt 3D 
			else BB.add(points);
			//
			Points.Point2d max = BB.max(), min = BB.min();
			// Extents pass through float before division, so cell counts and origin carry float
			// precision even though the fields are double.
			float deltaX = (float)(max.x - min.x);
			float deltaY = (float)(max.y - min.y);
			double nbCellsXFloat = deltaX/m_cellSize;
			double nbCellsYFloat = deltaY/m_cellSize;
			m_nbCellsX = (int)nbCellsXFloat + 1;
			m_nbCellsY = (int)nbCellsYFloat + 1;
			m_min[0] = (float)min.x;
			m_min[1] = (float)min.y;
			m_max[0] = (float)max.x;
			m_max[1] = (float)max.y;
			//
			m_cells = new RvCell2D[m_nbCellsX*m_nbCellsY];
			//
			m_dirtyStateCellMap = null;
			m_dirtyStateCellMapBB = null;
		}
		else if(m_cells==null)
		{
			// Without fitting, an array is only allocated when none exists, using whatever counts
			// are already set; clearing the map fields ends map mode.
			m_cells = new RvCell2D[m_nbCellsX*m_nbCellsY];
			//
			m_dirtyStateCellMap = null;
			m_dirtyStateCellMapBB = null;
		}
		//
		double[] coordWithPossibleColor = new double[4];
		int ctr = 0;
		for(Object P : points)
		{
			int color = 0;
			double x2d = 0, y2d = 0;
			//
			boolean bOk = false;
			// A record that fails to parse or fails conditionOnCoords is skipped, but ctr still
			// advances below.
			if(m_visitor.test(P, coordWithPossibleColor))
			{
				if(conditionOnCoords == null || conditionOnCoords.test(coordWithPossibleColor))
				{
					double x = coordWithPossibleColor[0];
					double y = coordWithPossibleColor[1];
					double z = coordWithPossibleColor[2];
					double w = coordWithPossibleColor[3];// 3D coordinates + color
					// 2D record classes are binned on their raw x and y, and their colour stays 0.
					if(m_srcDataType==Points.Point2d.class || m_srcDataType==Points.Point2f.class)
					{
						x2d = x;
						y2d = y;
					}
					else
					{
						// 3D formats with a frame are projected to the frame's local x and y;
						// other cases use raw x and y.
						if(pointFormatIs3D(pointFormat) && m_cartesian!=null)
						{
							x2d = m_cartesian.getLocalX(x, y, z);
							y2d = m_cartesian.getLocalY(x, y, z);
						}
						else 
						{
							x2d = x;
							y2d = y;
						}
						// Point3d and Point3f records use their third value as colour; other
						// non-2D records use the fourth value.
						color = (m_srcDataType==Points.Point3d.class || m_srcDataType==Points.Point3f.class) ? (int)z : (int)w;
					}
					bOk = true;
				}
			}
			if(bOk){
				// getConcernedCellIndex does not return null; points outside the grid are rejected
				// by the range check in the private addPoint.
				Points.Point2i concernedCellIndex = getConcernedCellIndex(x2d, y2d);
				if(concernedCellIndex != null){
					addPoint(concernedCellIndex, ctr,color);
				}
			}
			ctr++;
		}
		
		// Only cells that received at least one point take part in the labelling.
		if(bProcessSegmentation) identifyDistinctForms(existingCellWithPoints);
	}
	
	public void setSourceData(List<?> points, int pointFormat, RvCartesianSystem cartesian, boolean bFitToSourceData, boolean bProcessSegmentation)
	{
		setSourceData(points, pointFormat, null, cartesian, bFitToSourceData, bProcessSegmentation);
	}
	
	/**
	 * Array mode when m_cells exists, map mode otherwise; returns false when the point lands
	 * outside the array or when neither store exists.
	 */
	public boolean addPoint(double x, double y, int pointIndex, int color) 
	{
		if(m_cells!=null) {
			Points.Point2i concernedCellIndex = getConcernedCellIndex(x, y);
			if(concernedCellIndex!=null) return addPoint(concernedCellIndex, pointIndex,color);//sucessfull
			return false;
		} else return addPointInMap(x, y, pointIndex, color);
	}
	
	/**
	 * Creates a cell the first time a point lands in its slot, so unallocated slots mean no point
	 * ever arrived there.
	 */
	private boolean addPoint(Points.Point2i concernedCellIndex, int pointIndex, int color) 
	{
		if(concernedCellIndex==null)
			return false;//exception
		int ix = concernedCellIndex.x, iy = concernedCellIndex.y;
		//
		boolean bInsideGrid = (ix>=0 && ix<m_nbCellsX && iy>=0 && iy<m_nbCellsY);
		if(!bInsideGrid)
			return false;
        //
        RvCell2D concernedCell = getConcernedCell(concernedCellIndex);
        if(concernedCell==null)
        {
        	int index = iy*m_nbCellsX+ix;
        	concernedCell = new RvCell2D(ix, iy);
        	m_cells[index] = concernedCell;
        }
        concernedCell.addPoint(pointIndex, color);
        //
        return true;
	}
	/**
	 * Map-mode insertion keyed by "ix#iy"; with cellSize 1, x=2.3 and y=-0.4 give key "2#-1". The
	 * bounding box grows in cell-index units and later gives compileCells its origin and size.
	 */
	private boolean addPointInMap(double x, double y, int pointIndex, int color)
	{
		if(m_dirtyStateCellMap==null) return false;
		// Map mode has no origin, so the cell indices are taken from the raw coordinates. Flooring
		// toward negative infinity means -0.5 lands in cell -1 and 0.5 in cell 0.
		int ix = (int)Math.floor(((float)x) / ((float)m_cellSize) );
		int iy = (int)Math.floor(((float)y) / ((float)m_cellSize) );
		// The key format is parsed back by compileCells, which splits on '#'.
		String key = ix + "#" + iy;
		RvCell2D concernedCell = m_dirtyStateCellMap.get(key);
		if(concernedCell==null)
		{
			concernedCell = new RvCell2D(ix, iy);
			m_dirtyStateCellMap.put(key, concernedCell);
		}
		concernedCell.addPoint(pointIndex,color);
		//
		if(m_dirtyStateCellMapBB==null)
			m_dirtyStateCellMapBB = new RvBoundingBox2D();
		// Bounds are stored as cell indices, not coordinates.
		m_dirtyStateCellMapBB.add(ix, iy);
		//
		return true;
	}
	
	/**
	 * Array mode visits non-null slots in flat-index order (rows of increasing iy); map mode
	 * visits in HashMap order; with neither store the call does nothing.
	 */
	public void forAllCells(Consumer<RvCell2D> whatToDo)
	{
		if(whatToDo==null)
			return;
		//
		if(this.m_cells!=null)
		{
			for(RvCell2D cell : m_cells)
			{
				if(cell==null)
					continue;
				whatToDo.accept(cell);
			}
		}
		else if(m_dirtyStateCellMap!=null)
		{
			for(Map.Entry<String, RvCell2D> entry : m_dirtyStateCellMap.entrySet())
			{
				whatToDo.accept(entry.getValue());
			}
		}
		else
		{
			return;//exception
		}
	}
	/**
	 * Forms are visited in HashMap order of their ids; nothing happens when no forms exist.
	 */
	public void forAllForms(Consumer<List<RvCell2D>> whatToDo)
	{
		if(whatToDo==null)
			return;
		//
		if(RvUtil.isNullOrEmpty(m_distinctForms))
			return;//exception
		for(List<RvCell2D> formCells : m_distinctForms.values())
		{
			whatToDo.accept(formCells);
		}
	}

	/**
	 * Re-parses source record i to get its original coordinates, not the projected ones; returns
	 * null for an index at or past the list size or when parsing fails.
	 */
	@SuppressWarnings("unchecked")
	private Points.Point3f getPointCoordinates(int i)
	{
		if(m_srcData==null || m_visitor==null)
			return null;//exception
		if(i>=m_srcData.size())
			return null;//exception
		//
		double[] coord = new double[3];
		boolean bOk = m_visitor.test(m_srcData.get(i), coord);
		if(!bOk) return null;//exception
		return new Points.Point3f(coord);
	}

	/**
	 * deallocate memory as fast as possible 
	 */
	public void deallocate()
	{
		// After this, m_min and m_cells are null, so methods that map coordinates or index cells
		// cannot be used; cell counts are kept.
		m_min = null;
		m_cells = null;
		m_distinctForms = null;
		//colour
		m_meanColsBW = null;
		m_meanColsBWflags = null;
		m_ecartsTypesCouleursSquaredBW = null;
		//
		m_srcData = null;
	}
	
	/**
	 * Bin k counts cells holding exactly k points and the last bin takes the rest; with size 4, a
	 * 2-point cell goes to bin 2 and a 7-point cell to bin 3. Cells whose point list is null count
	 * in bin 0.
	 */
	public int[] getPointHistogram(int pointHistogramSize)
	{
		int[] nbPointsHistogram = new int[pointHistogramSize];
		for(int ix = 0; ix<m_nbCellsX; ix++)
		{
			for(int iy = 0; iy<m_nbCellsY; iy++)
			{
				RvCell2D cell = cell(ix, iy);
				if(cell==null)
					continue;
				//the last bin gathers all the bigger cells
				if(cell.getPoints()!=null)
					nbPointsHistogram[Math.min(cell.getPoints().size(), pointHistogramSize-1)]++;
				else
					nbPointsHistogram[0]++;
			}
		}
		return nbPointsHistogram;
	}
	
	/**
	 * Counts cells of formId inside a (2h+1) by (2h+1) window clipped to the grid, the centre
	 * included; h=1 gives at most 9. Unlabelled cells (-1) never match.
	 */
	public int getNbNeighborCellsThisForm(int formId, RvCell2D centeredHere, int stancilHalfSize)
	{
		if(centeredHere==null)
			return 0;
		int ix = centeredHere.ix(), iy = centeredHere.iy();
		int nb = 0;
		for(int dx = -stancilHalfSize; dx<=stancilHalfSize; dx++)
		{
			int X = ix + dx;
			// Columns outside the grid are skipped rather than wrapped, even when columns are
			// linked.
			if(X<0 || X>=m_nbCellsX) continue;
			for(int dy = -stancilHalfSize; dy<=stancilHalfSize; dy++)
			{
				int Y = iy + dy;
				if(Y<0 || Y>=m_nbCellsY) continue;
				//
				RvCell2D neighbor = m_cells[Y*m_nbCellsX + X];
				if(neighbor!=null && neighbor.getFormIndex()!=-1 && neighbor.getFormIndex()==formId)
					nb++;
			}
		}
		return nb;
	}
	
	/**
	 * For each occupied cell, builds a 3x3 occupancy window and flags the cell when both vertical
	 * neighbours are empty or both horizontal neighbours are empty, that is, when it is only one
	 * cell thick along an axis.
	 */
	public void deleteWeakLinks()
	{
		boolean[][] fillWindow = new boolean[3][3];
		boolean[] flags = new boolean[m_nbCellsX*m_nbCellsY];
		for(int ix = 0; ix<m_nbCellsX; ix++)
		{
			for(int iy = 0; iy<m_nbCellsY; iy++)
			{
				if(!containsPoints(ix, iy))
					continue;
				cell(ix, iy);
				//neighbour stance
				for(int dx=-1;dx<=1;dx++)
				{
					for(int dy=-1;dy<=1;dy++)
					{
						int indX = ix + dx, indY = iy + dy;
						// Neighbours outside the grid count as empty, so cells on the border are
						// more easily flagged.
						if(indX>=0 && indX<m_nbCellsX && indY>=0 && indY<m_nbCellsY)
						{
							RvCell2D cell2 = cell(indX, indY);
							fillWindow[1+dx][1+dy] = cell2!=null && cell2.getPoints()!=null && cell2.getPoints().size()>0;
						}
						else fillWindow[1+dx][1+dy] = false;
					}
				}
				//weak link : isolated along one of the two axes
				if( (!fillWindow[1][0] && !fillWindow[1][2]) || (!fillWindow[0][1] && !fillWindow[2][1]) )
					flags[iy*m_nbCellsX + ix] = true;
			}
		}
	}
		
	public static final int cellFullness = 9;
	/**
	 * Format codes for setSourceData; XY_C is treated as 2D by pointFormatIs3D.
	 */
	public static final int POINT_FORMAT_XY = 1;
	public static final int POINT_FORMAT_XY_C = 2;
	public static final int POINT_FORMAT_XYZ = 3;
	public static final int POINT_FORMAT_XYZ_C = 4;//3D coordinates + color

	//data
	private double[] m_min = new double[2];
	/**
	 * Set only when setSourceData fits the grid to the data.
	 */
	private double[] m_max = new double[2];
	//cells
	private double m_cellSize = 0.0;
	/**
	 * Both are 0 for the size-only constructor until compileCells or a fit sets them, so cell()
	 * returns null for every index before that.
	 */
	private int m_nbCellsX = 0, m_nbCellsY = 0;
	//linking option
	private boolean m_bLinkLastAndFirstColumn = false;
	//
	private Map<String, RvCell2D> m_dirtyStateCellMap = null;
	/**
	 * Box of map keys in cell-index units, not coordinates.
	 */
	private RvBoundingBox2D m_dirtyStateCellMapBB = null;
	//cells
	private RvCell2D[] m_cells = null;
	//colour
	private float[] m_meanColsBW = null;
	/**
	 * Marks cells with at least one point, whose mean grey in m_meanColsBW is meaningful.
	 */
	private boolean[] m_meanColsBWflags = null;
	/**
	 * Mean squared grey difference to neighbours per cell, kept squared; comparisons use a squared
	 * threshold instead of a square root.
	 */
	private float[] m_ecartsTypesCouleursSquaredBW = null;
	//source data
	private List<?> m_srcData = null;
	private Class<?> m_srcDataType;
	/**
	 * Fills the given array with coordinates and returns false when a record cannot be read.
	 */
	private BiPredicate<Object,double[]> m_visitor;
	private BufferedImage m_srcDataImage = null;
	/**
	 * -1 in image mode, which pointFormatIs3D reports as not 3D.
	 */
	private int m_pointFormat = POINT_FORMAT_XY;
	private RvCartesianSystem m_cartesian = null;
	//forms
	private Map<Integer,List<RvCell2D>> m_distinctForms = new HashMap<>();
	
	/**
	 * Image mode: one cell per pixel, size 1, origin (0,0). A first pass stores each pixel's
	 * neighbourhood grey variance; a second pass keeps pixels whose grey lies within
	 * allowedOffsetToReferenceIntensity of referenceIntensity and whose variance is below
	 * ecartTypeColAccepte squared.
	 */
	public RvGrid2D(BufferedImage image, int referenceIntensity, int allowedOffsetToReferenceIntensity, int ecartTypeColAccepte, int ecartTypeRange, boolean bLinkLastAndFirstColumn)
	{
		//grid
		m_cellSize = 1.0;
		m_nbCellsX = image.getWidth();
		m_nbCellsY = image.getHeight();
		m_min[0] = 0;
		m_min[1] = 0;
		//
		m_cells = new RvCell2D[m_nbCellsX*m_nbCellsY];
		// images
		m_srcData = null;
		m_pointFormat = POINT_FORMAT_XY;
		m_cartesian = null;
		m_srcDataImage = image;
		// Overrides the XY value set just above, marking the source as an image.
		m_pointFormat = -1;
		//
		m_bLinkLastAndFirstColumn = bLinkLastAndFirstColumn;
		//
		//processing ecarts types
		{			
			m_ecartsTypesCouleursSquaredBW = new float[m_nbCellsX*m_nbCellsY];			
			// Pixels closer than ecartTypeRange to the border are skipped so getRGB stays inside
			// the image; they keep variance 0 and are also skipped by the pixel pass.
			for(int cX = ecartTypeRange; cX< m_nbCellsX - ecartTypeRange; cX++)
			{
				for(int cY = ecartTypeRange; cY< m_nbCellsY - ecartTypeRange; cY++)
				{					
					// The low 24 bits of getRGB hold 8-bit red, green and blue, unpacked by the
					// shifts and masks below.
					int rgb = image.getRGB(cX, cY);
					int red = (rgb >> 16) & 0x000000FF;
				    int green = (rgb >>8 ) & 0x000000FF;
				    int blue = (rgb) & 0x000000FF;
				    int intensity = RvUtilImage.rgbToGrey(red, green, blue);
				    //
				    // now take the variability (within the neighborhood) into account !
				    float ecartTypeSquare = 0;
				    // Counts the centre too: with range 1, the 8 neighbour differences are summed
				    // and divided by 9.
				    int nbExceptMe = (2*ecartTypeRange+1)*(2*ecartTypeRange+1);
				    for(int stepX = -ecartTypeRange; stepX<=ecartTypeRange; stepX++)
				    {
				    	for(int stepY = -ecartTypeRange; stepY<=ecartTypeRange; stepY++)
				    	{
				    		if(stepX == 0 && stepY == 0)
				    			continue;
				    		int rgbNeigh = image.getRGB(cX+stepX, cY+stepY);
				    		int redNeigh = (rgbNeigh >> 16) & 0x000000FF;
						    int greenNeigh = (rgbNeigh >>8 ) & 0x000000FF;
						    int blueNeigh = (rgbNeigh) & 0x000000FF;
			    			int intensityNeigh = RvUtilImage.rgbToGrey(redNeigh, greenNeigh, blueNeigh);
			    			ecartTypeSquare+=(intensityNeigh-intensity)*(intensityNeigh-intensity);
				    	}
				    }
				    // Pixel (cX,cY) maps to the same row-major slot used for cells, since there is
				    // one cell per pixel.
				    m_ecartsTypesCouleursSquaredBW[cY*m_nbCellsX + cX] = ecartTypeSquare / nbExceptMe;
				}
			}
		}
		//processing pixels
	    for (int ic = ecartTypeRange; ic < image.getWidth() - ecartTypeRange; ic++) 
	    {
	        for (int ir = ecartTypeRange; ir < image.getHeight()- ecartTypeRange; ir++) 
	        {
	        	int index = ir*m_nbCellsX+ic;
	        	//
	        	int rgb = image.getRGB(ic, ir);

			    int red = (rgb >> 16) & 0x000000FF;
			    int green = (rgb >>8 ) & 0x000000FF;
			    int blue = (rgb) & 0x000000FF;
			    int intensity = RvUtilImage.rgbToGrey(red, green, blue);
			    //
			    if (Math.abs(intensity - referenceIntensity)<allowedOffsetToReferenceIntensity ) 
			    {
			      float ecartTypeSquared = m_ecartsTypesCouleursSquaredBW[ir*m_nbCellsX+ic];
			      // Squared comparison: with ecartTypeColAccepte 10, the variance must be below
			      // 100.
			      if (ecartTypeSquared<ecartTypeColAccepte*ecartTypeColAccepte)
			      { 
			    	  m_cells[index] = new RvCell2D(ic, ir) ;
			    	  // Equals the cell's flat index here because the grid width is the image
			    	  // width; the grey level is stored as the point's colour.
			    	  int pointIndexInImage = ir*image.getWidth()+ic;
			    	  //
				      m_cells[index].addPoint(pointIndexInImage, intensity);
			       }
			    } 
	        }
	    }
	}
	
	/**
	 * calculate the mean grey level of each grid cell and its variability within the neighbourhood
	 * @param colorIdentificationNeighborhoodRange
	 * @param ecartTypeRangeInGrid
	 */
	public void calculateColorMapBW(double colorIdentificationNeighborhoodRange, int ecartTypeRangeInGrid)
	{
		/**
		 * can be super accelerated using cumulated neighborhood images
		 */

		//simple reset
		m_meanColsBW = null;
		// Reset happens before the null check, so stale statistics are gone even when there are no
		// cells.
		m_ecartsTypesCouleursSquaredBW = null;
		
		if(m_cells==null) return;
		
		int colorIdentificationSearchRangeInGrid = (int)(colorIdentificationNeighborhoodRange/m_cellSize);
		if(colorIdentificationSearchRangeInGrid==0)	colorIdentificationSearchRangeInGrid = 1;
		//
		
		//first collect all colours
		m_meanColsBWflags = new boolean[m_nbCellsX*m_nbCellsY];
		// Both arrays are sized to the full grid; only cells with points get a flag and a mean.
		m_meanColsBW = new float[m_nbCellsX*m_nbCellsY];
		
		for(int cX = 0; cX< m_nbCellsX; cX++)
		{
			for(int cY = 0; cY< m_nbCellsY; cY++)
			{
				RvCell2D cell = cell(cX, cY);
				if(cell==null)
					continue;
				//
				if(RvUtil.isNullOrEmpty(cell.getPoints()))
					continue;
				//
				int index = cY*m_nbCellsX+cX;
				m_meanColsBWflags[index] = true;
				@SuppressWarnings("deprecation")
				Color meanCol = cell.getMeanColor();
				// The cell's mean colour is reduced to one grey value with the same conversion
				// used for image pixels.
				m_meanColsBW[index] = RvUtilImage.rgbToGrey(meanCol.getRed(),meanCol.getGreen(),meanCol.getBlue());
			}
		}
		
		//then detect the variability (within the neighborhood) !
		m_ecartsTypesCouleursSquaredBW = new float[m_nbCellsX*m_nbCellsY];
		// Only flagged cells at least ecartTypeRangeInGrid from the border get a value; the others
		// stay 0.
		for(int cX = ecartTypeRangeInGrid; cX< m_nbCellsX- ecartTypeRangeInGrid; cX++)
		{
			for(int cY = ecartTypeRangeInGrid; cY< m_nbCellsY- ecartTypeRangeInGrid; cY++) 
			{
				int index = cY*m_nbCellsX+cX;
				if(!m_meanColsBWflags[index])
					continue;
				//
				float meanCol = m_meanColsBW[index];
				float ecartTypeSquare = 0;
				int nb = 0;
				for(int stepX = -ecartTypeRangeInGrid; stepX<=ecartTypeRangeInGrid; stepX++)
				{
					for(int stepY = -ecartTypeRangeInGrid; stepY<=ecartTypeRangeInGrid; stepY++)
					{
						// The loop bounds keep every window slot inside the grid, so this index is
						// valid.
						int indexPlus = (cY+stepY)*m_nbCellsX+cX+stepX;
						if(stepX == 0 && stepY == 0)
							continue;
						// Only flagged neighbours count; with mean 100 and flagged neighbours at
						// 104 and 96 the result is (16+16)/2 = 16.
						if(!m_meanColsBWflags[indexPlus])
							continue;
						//
						float meanColNeigh = m_meanColsBW[indexPlus];
						ecartTypeSquare+=(meanColNeigh-meanCol)*(meanColNeigh-meanCol);
						nb++;
					}
				}
				// With no flagged neighbour, nb is 0 and the float division yields NaN, which
				// fails the less-than test in getFilteredPointIndices, so that cell is not kept.
				m_ecartsTypesCouleursSquaredBW[index] = ecartTypeSquare / nb;
			}
		}
	}
	/**
	 * Averages the mean greys of flagged cells in a square window of half-size range/cellSize (at
	 * least 1), clipped to the grid; returns 0 when calculateColorMapBW has not run or no cell is
	 * flagged.
	 */
	public float getMeanColorBW(int searchCenterX, int searchCenterY, double colorIdentificationNeighborhoodRange)
	{				
		if(m_meanColsBW==null || m_meanColsBWflags==null)
			return 0.0f;//exception
		
		int colorIdentificationSearchRangeInGrid = (int)(colorIdentificationNeighborhoodRange/m_cellSize);
		if(colorIdentificationSearchRangeInGrid==0)	colorIdentificationSearchRangeInGrid = 1;
		
		int ctr = 0;
		int meanCol = 0;
		for(int cX = searchCenterX-colorIdentificationSearchRangeInGrid; cX<=searchCenterX+colorIdentificationSearchRangeInGrid; cX++)
		{
			for(int cY = searchCenterY-colorIdentificationSearchRangeInGrid; cY<=searchCenterY+colorIdentificationSearchRangeInGrid; cY++)
			{
				if(cX<0 || cX>=m_nbCellsX || cY<0 || cY>=m_nbCellsY) continue;
				//
				int index = cY*m_nbCellsX+cX;
				if(m_meanColsBWflags[index]){
					// The int accumulator truncates on each add and the division is integral:
					// means 100.6 and 101.4 give 100, then 201, and 201/2 = 100.
					meanCol+=m_meanColsBW[index];
					ctr++;
				}
			}
		}
		if(ctr!=0) meanCol/=ctr;
		
		return meanCol;
	}
	/**
	 * Requires calculateColorMapBW to have run, otherwise the list is empty. Keeps cells at least
	 * ecartTypeRangeInGrid from the border whose mean grey lies within ecartColAccepte of
	 * referenceColor (bounds included) and whose variance is below ecartTypeColAccepte squared,
	 * and returns all their point indices, column by column.
	 */
	public List<Integer> getFilteredPointIndices(float referenceColor, float ecartColAccepte, float ecartTypeColAccepte, int ecartTypeRangeInGrid)
	{
		List<Integer> lesPointsProjCandidatsIndices = new ArrayList<>();
		if(m_cells==null || m_meanColsBW==null || m_meanColsBWflags==null || m_ecartsTypesCouleursSquaredBW==null)
			return lesPointsProjCandidatsIndices;//exception
		//
		for(int cX = ecartTypeRangeInGrid; cX< m_nbCellsX - ecartTypeRangeInGrid; cX++)
		{
			for(int cY = ecartTypeRangeInGrid; cY< m_nbCellsY - ecartTypeRangeInGrid; cY++)
			{
				int index = cY*m_nbCellsX+cX;
				if(!m_meanColsBWflags[index])
					continue;
				float c = m_meanColsBW[index];
				//
				if(c<referenceColor-ecartColAccepte || c> referenceColor+ecartColAccepte)
					continue;
				//
				boolean bKeep = false;
				float ecartTypeSquared = m_ecartsTypesCouleursSquaredBW[index];
				if(ecartTypeSquared<ecartTypeColAccepte*ecartTypeColAccepte)
					bKeep = true;
				//
				if(!bKeep)
					continue;
				//
				RvCell2D cell = cell(cX, cY);
				if(cell==null)
					continue;
				//
				if(RvUtil.isNullOrEmpty(cell.getPoints()))
					continue;
				//
				for(Integer ind : cell.getPoints()){
					lesPointsProjCandidatsIndices.add(ind);
				}
			}
		}
		return lesPointsProjCandidatsIndices;
	}
	public List<Integer> getRetainedFormIds(Points.Point2d pickedPoint, float formNeighborhoodHalfRange)
	{			
		int formSearchHalfRangeInGrid_minimumValue = 1;
	
		// Truncation toward zero: with origin 0 and cellSize 0.5, point (2.3,1.1) maps to cell
		// (4,2); offsets just below the origin also map to index 0.
		int searchCenterX = (int)((pickedPoint.x - m_min[0]) / (float)m_cellSize);
		int searchCenterY = (int)((pickedPoint.y - m_min[1]) / (float)m_cellSize);
		
		//definir le jeu de cellules candidates
		int formSearchHalfRangeInGrid = (int)(formNeighborhoodHalfRange/m_cellSize);
		// A half range shorter than one cell still searches one cell each way; a half range of 1.2
		// with cellSize 0.5 gives 2, a 5x5 window.
		if(formSearchHalfRangeInGrid==0)	formSearchHalfRangeInGrid = formSearchHalfRangeInGrid_minimumValue;
		RvCell2D[] theCandidateCells = m_cells;
		
		//lister les formes possedant une cellule parallelement en dessous du point de clic
		List<Integer> retainedFormIds = new ArrayList<>();
		for(int cX = searchCenterX-formSearchHalfRangeInGrid; cX<=searchCenterX+formSearchHalfRangeInGrid; cX++)
		{
			for(int cY = searchCenterY-formSearchHalfRangeInGrid; cY<=searchCenterY+formSearchHalfRangeInGrid; cY++)
			{
				if(cX<0 || cX>= m_nbCellsX || cY<0 || cY>= m_nbCellsY) continue;
				//
				RvCell2D cell = theCandidateCells[cY*m_nbCellsX + cX];
				if(cell ==null || cell.getFormIndex()==-1)
					continue;
				int formId = cell.getFormIndex();
				// Ids are returned once each, in first-seen scan order.
				if(retainedFormIds.contains(formId))
					continue;
				retainedFormIds.add(formId);
			}
		}	
		return retainedFormIds;
	}
	
	/**
	 * Same search with the window given directly in cell indices, half-sizes set independently per
	 * axis.
	 */
	public List<Integer> getRetainedFormIds(int centeredAtThisIndexX, int centeredAtThisIndexY,int plusOrMinusThisRangeX,int plusOrMinusThisRangeY)
	{					
		//definir le jeu de cellules candidates
		RvCell2D[] theCandidateCells = m_cells;
		
		//lister les formes possedant une cellule parallelement en dessous du point de clic
		List<Integer> retainedFormIds = new ArrayList<>();
		for(int cX = centeredAtThisIndexX-plusOrMinusThisRangeX; cX<=centeredAtThisIndexX+plusOrMinusThisRangeX; cX++)
		{
			for(int cY = centeredAtThisIndexY-plusOrMinusThisRangeY; cY<=centeredAtThisIndexY+plusOrMinusThisRangeY; cY++)
			{
				if(cX<0 || cX>= m_nbCellsX || cY<0 || cY>= m_nbCellsY) continue;
				//
				RvCell2D cell = theCandidateCells[cY*m_nbCellsX + cX];
				if(cell ==null || cell.getFormIndex()==-1)
					continue;
				int formId = cell.getFormIndex();
				if(retainedFormIds.contains(formId))
					continue;
				retainedFormIds.add(formId);
			}
		}	
		return retainedFormIds;
	}
	
	/**
	 * Returns the 8-neighbours of the same form not yet set in connectionMask and marks them
	 * there; returns null, not an empty list, when there are none or when fromHere has no form.
	 * The mask must cover nbCellsX*nbCellsY slots.
	 */
	private List<RvCell2D> getFormCloseConnections(RvCell2D fromHere, boolean[] connectionMask)
	{
		if(fromHere.getFormIndex()==-1)
			return null;//exception
		int formId = fromHere.getFormIndex();
		int ixCurr = fromHere.ix(), iyCurr = fromHere.iy();
		List<RvCell2D> concernedNeighbors = null;
		for(int dx=-1;dx<=1;dx++)
		{
			int ix = ixCurr + dx;
			if(ix<0 || ix>=m_nbCellsX) continue;
			for(int dy=-1;dy<=1;dy++)
			{
				int iy = iyCurr + dy;
				if(iy<0 || iy>=m_nbCellsY) continue;
				if(dx==0 && dy==0) continue;
				//
				RvCell2D cell = cell(ix, iy);
				int index = iy*m_nbCellsX + ix;
				if(cell==null || cell.getFormIndex()!=formId || connectionMask[index])
					continue;
				//
				if(concernedNeighbors==null)
					concernedNeighbors = new ArrayList<>();
				concernedNeighbors.add(cell);
				connectionMask[index] = true;
			}
		}
		return concernedNeighbors;
	}
	
	/**
	 * Returns null outside the grid; with counts at 0 every call returns before m_cells is read.
	 */
	public RvCell2D cell(int ix, int iy)
	{
		if(ix<0) return null;
		if(ix>=m_nbCellsX) return null;
		if(iy<0) return null;
		if(iy>=m_nbCellsY) return null;
		return m_cells[iy*m_nbCellsX + ix];
	}
	
	public boolean containsPoints(int ix, int iy)
	{
		if(ix<0 || ix>=m_nbCellsX || iy<0 || iy>=m_nbCellsY) return false;
		if(m_cells[iy*m_nbCellsX + ix]==null) return false;
		if(m_cells[iy*m_nbCellsX + ix].getNbPoints()>0)	return true;
		return false;
	}
	
	/**
	 * No range check and never null; the (int) cast truncates toward zero, so with cellSize 1 and
	 * origin 0, x=-0.5 gives index 0, while addPointInMap would floor it to -1.
	 */
	public Points.Point2i getConcernedCellIndex(double x, double y)
	{
		int ix = (int)( ((float)(x - m_min[0])) / ((float)m_cellSize) );
		int iy = (int)( ((float)(y - m_min[1])) / ((float)m_cellSize) );
		return new Points.Point2i(ix, iy);
	}
	
	/**
	 * Null outside the grid; otherwise the geometric centre in grid coordinates, not in the
	 * cartesian frame.
	 */
	public Points.Point2d getCellCenter(int ix, int iy)
	{
		if(ix<0 || ix>=m_nbCellsX || iy<0 || iy>=m_nbCellsY) return null;
		double x = m_min[0] + (ix+0.5)*m_cellSize;
		double y = m_min[1] + (iy+0.5)*m_cellSize;
		return new Points.Point2d(x,y);
	}
	
	public Points.Point2d getCellCenter(RvCell2D cell)
	{
		if(cell==null)
			return null;
		return getCellCenter(cell.ix(), cell.iy());
	}
	
	public RvCell2D getConcernedCell(double x, double y)
	{
		Points.Point2i index = getConcernedCellIndex(x, y);
		return getConcernedCell(index);
	}
	/**
	 * Null for a null index, an index outside the grid, or an unallocated slot.
	 */
	public RvCell2D getConcernedCell(Points.Point2i index)
	{
		if(index==null)
			return null;
		// mapping
		int ix = index.x, iy = index.y;
		//
		RvCell2D concernedCell = (ix>=0 && ix<m_nbCellsX && iy>=0 && iy<m_nbCellsY) ?
				m_cells[iy*m_nbCellsX + ix] : null;
        return concernedCell;
	}
	
	/**
	 * Turns map mode into array mode. Keys "-2#1" and "3#4" give a box from (-2,1) with lengths 5
	 * and 3, so a 6x4 array with origin (-2*cellSize, 1*cellSize), and key "3#4" lands in slot
	 * (5,3). The cells' own ix and iy are not rewritten, so they match array positions only when
	 * the box minimum is (0,0).
	 */
	private boolean compileCells()
	{
		// Nothing is done once an array exists, even if the map has been filled again.
		if(m_cells!=null) return true;
		if(m_dirtyStateCellMap==null || !RvBoundingBox2D.isValid(m_dirtyStateCellMapBB)) return false;
		//
		Points.Point2d min = m_dirtyStateCellMapBB.min();
		int ix0 = (int)(min.x);
		int iy0 = (int)(min.y);
		m_min[0] = ix0*m_cellSize;
		m_min[1] = iy0*m_cellSize;
		// Box lengths are in index units; the +1 counts both end cells.
		m_nbCellsX = (int)m_dirtyStateCellMapBB.lengthX() + 1;
		m_nbCellsY = (int)m_dirtyStateCellMapBB.lengthY() + 1;
		if(m_nbCellsX==0 || m_nbCellsY==0)
			return false;
		//
		m_cells = new RvCell2D[m_nbCellsX*m_nbCellsY];
		//
		for(Map.Entry<String, RvCell2D> entry : m_dirtyStateCellMap.entrySet())
		{
			String key = entry.getKey();
			// Recovers the raw indices from the "ix#iy" key written by addPointInMap, removeCells
			// or restrictTo.
			String[] splitStr = key.split("#");
			int ix = Integer.parseInt(splitStr[0]), iy = Integer.parseInt(splitStr[1]);
			int indx = ix-ix0, indy = iy-iy0;
			if(indx<0 || indx>=m_nbCellsX || indy<0 || indy>=m_nbCellsY)
				continue;
			m_cells[indy*m_nbCellsX + indx] = entry.getValue();
		}
		//
		m_dirtyStateCellMap = null;
		// After this the grid stays in array mode; later points go through the array branch of
		// addPoint.
		m_dirtyStateCellMapBB = null;
		//
		return true;
	}
	
	/**
	 * For each incoming direction d, the envelope trace restarts its neighbour search at (d+5)%8,
	 * filled by the static block below: after a step in direction 0 (+x) the search starts at 5
	 * (-1,-1).
	 */
	public static final int[] nextDirectionStartIndex = new int[8];
	/**
	 * Direction codes run counterclockwise in a y-up sense: 0 is +x, 2 is +y, 4 is -x, 6 is -y,
	 * odd codes are diagonals. Indices outside 0..7 leave ij unchanged.
	 */
	public static void directionIndexToStepIndices(int directionIndex, int[] ij)
	{
		if(directionIndex==0)
		{
			ij[0]=1;ij[1]=0;
			return;
		}
		if(directionIndex==1)
		{
			ij[0]=1;ij[1]=1;
			return;
		}
		if(directionIndex==2)
		{
			ij[0]=0;ij[1]=1;
			return;
		}
		if(directionIndex==3)
		{
			ij[0]=-1;ij[1]=1;
			return;
		}
		if(directionIndex==4)
		{
			ij[0]=-1;ij[1]=0;
			return;
		}
		if(directionIndex==5)
		{
			ij[0]=-1;ij[1]=-1;
			return;
		}
		if(directionIndex==6)
		{
			ij[0]=0;ij[1]=-1;
			return;
		}
		if(directionIndex==7)
		{
			ij[0]=1;ij[1]=-1;
			return;
		}
	}
	static
	{
		for(int i=0;i<8;i++)	nextDirectionStartIndex[i] = (i+5)%8;
	}
	
	/**
	 * With ix as the outer scan loop and iy as the inner one, these four offsets, (-1,-1), (-1,0),
	 * (-1,+1) and (0,-1), are the 8-neighbours already visited, which is enough for 8-connected
	 * labelling in one pass.
	 */
	public static final int[] previousCellOffsetX = new int[4];
	static{
		previousCellOffsetX[0]=-1;previousCellOffsetX[1]=-1;previousCellOffsetX[2]=-1;previousCellOffsetX[3]=0;
	}
	
	public static final int[] previousCellOffsetY = new int[4];
	static{
		previousCellOffsetY[0]=-1;previousCellOffsetY[1]=0;previousCellOffsetY[2]=1;previousCellOffsetY[3]=-1;
	}
	
	/**
	 * Returns the form ids of the accepted earlier neighbours, duplicates included. With wrapping,
	 * the column index is taken modulo the width: column 0 looks at column nbCellsX-1.
	 */
	private List<Integer> getPreviousConnectedFormIds(int ix, int iy,
			@NotNull Predicate<RvCell2D> conditionOnCell,boolean bLinkLastAndFirstColumns)
	{
	    List<Integer> foundFormIds = new ArrayList<>();
	    for(int i=0;i<previousCellOffsetX.length;i++)
	    {
	    	int prevX = ix + previousCellOffsetX[i];
	    	if(bLinkLastAndFirstColumns)
	    		prevX = (prevX+m_nbCellsX) % m_nbCellsX;
	    	int prevY = iy + previousCellOffsetY[i];
	        //
	        RvCell2D cell = cell(prevX,prevY);
	        if(cell!=null)
	        {
	        	if(conditionOnCell.test(cell))
	        		foundFormIds.add(cell.getFormIndex());
	        }
	    }
	    //
	    return foundFormIds;
	}
	
	/**
	 * @param searchCell
	 * @param connectedFormIds
	 * @param distinctFormsTmp
	 * @param bCreateNewFormIfNecessary
	 * @param bPropagateToSearchCellForm
	 * @param formCtr
	 * @return
	 */
	private int doFormGrowth(RvCell2D searchCell, List<Integer> connectedFormIds,
			Map<Integer,List<RvCell2D>> distinctFormsTmp,
			boolean bCreateNewFormIfNecessary, boolean bPropagateToSearchCellForm,
			int formCtr)
	{
		// Returns the next unused form id; it only grows when a new form is opened.
		if(searchCell==null)
			return formCtr;//exception
		if(distinctFormsTmp==null)
			return formCtr;//exception
		
		int formCtrToConsider = formCtr;
		
		//no one was found nearby so start a new form !
		if(RvUtil.isNullOrEmpty(connectedFormIds))
		{
			// No labelled neighbour: the cell opens form formCtr alone, and the counter moves on.
			if(bCreateNewFormIfNecessary)
			{
				List<RvCell2D> formCells = new ArrayList<>();
				formCells.add(searchCell);
				distinctFormsTmp.put(formCtrToConsider, formCells);
				//
				searchCell.setFormIndex(formCtrToConsider);//IMPORTANT
				//
				formCtrToConsider++;
			}
		}
		else
		{
			//some forms already exist so merge it all
			List<RvCell2D> formCells = null;
			// Otherwise the first connected id becomes the pivot and every other id is merged into
			// it; for [3,5,3], form 5's cells are relabelled 3 and appended, and the second 3 is
			// skipped because mergeForms ignores the pivot.
			int pivotId = Integer.MIN_VALUE;
			//
			int searchCellFormId = searchCell.getFormIndex();
			// A cell without a form gets an id no map key can have, so merging it finds nothing.
			searchCellFormId = (searchCellFormId!=-1) ? searchCellFormId : Integer.MIN_VALUE;
			//
			for(int idToMerge : connectedFormIds)
			{
				if(pivotId==Integer.MIN_VALUE)
				{
					pivotId = idToMerge;
					formCells = distinctFormsTmp.get(pivotId);
					continue;
				}
				//
				List<RvCell2D> formCellsToMerge = mergeForms(pivotId,idToMerge,distinctFormsTmp);
				if(formCellsToMerge!=null)
					formCells.addAll(formCellsToMerge);
			}
			//le truc special pour matcher previous final cells
			if(bPropagateToSearchCellForm)
			{
				// Column-wrap mode: the cell already has a form, and when that form is not among
				// the neighbours' ids the whole of it is merged into the pivot instead of adding
				// the cell again.
				if(!connectedFormIds.contains(searchCellFormId))
				{
					List<RvCell2D> formCellsToMerge = mergeForms(pivotId,searchCellFormId,distinctFormsTmp);
					if(formCellsToMerge!=null)
						formCells.addAll(formCellsToMerge);
				}
			}
			else
			{
				// Normal mode: the cell joins the pivot form.
				formCells.add(searchCell);
				searchCell.setFormIndex(pivotId);
			}
		}
		return formCtrToConsider;
	}
	
	/**
	 * @param pivotId
	 * @param idToMerge
	 * @param distinctFormsTmp
	 * @return
	 */
	private List<RvCell2D> mergeForms(int pivotId, int idToMerge, Map<Integer,List<RvCell2D>> distinctFormsTmp)
	{
		// Relabels every cell of idToMerge as pivotId and hands back its list for the caller to
		// append; returns null for the pivot itself or for a form already merged away.
		if(idToMerge != pivotId && distinctFormsTmp!=null)
		{
			List<RvCell2D> formCellsToMerge = distinctFormsTmp.get(idToMerge);
			if(RvUtil.isNullOrEmpty(formCellsToMerge))
				return null;
			for(RvCell2D cellToMerge : formCellsToMerge)	cellToMerge.setFormIndex(pivotId);
			// The entry is set to null rather than removed, so a later reference to this id finds
			// nothing to merge, and identifyDistinctForms drops the null at the end.
			distinctFormsTmp.put(idToMerge, null);//plus unique invalide maintenant
			return formCellsToMerge;
		}
		return null;
	}
	
	/**
	 * Single raster scan (ix outer, iy inner) that labels accepted cells and merges labels on
	 * contact. With cells (0,0), (0,2) and (1,1): (0,0) opens form 0, (0,2) opens form 1, and
	 * (1,1) sees both, so form 1 is merged into 0 and the result is one form of three cells.
	 * Surviving ids are not renumbered and can have gaps.
	 */
	public void identifyDistinctForms(@NotNull Predicate<RvCell2D> conditionOnCell)
	{
		// Labelling reads cells through cell(), so any map-mode data must first move into the
		// array.
		compileCells();
		//
		Map<Integer,List<RvCell2D>> distinctFormsTmp = new HashMap<>();
		int formCtr = 0;
		//
		for(int ix = 0; ix<m_nbCellsX; ix++)
		{
			for(int iy = 0; iy<m_nbCellsY; iy++)
			{
				//search cell
				RvCell2D searchCell = cell(ix, iy);
				if(searchCell==null) continue;
				if(!conditionOnCell.test(searchCell)) continue;
				//
				List<Integer> foundFormIds = getPreviousConnectedFormIds(ix,iy,conditionOnCell,false);
				formCtr = doFormGrowth(searchCell,foundFormIds,distinctFormsTmp,true,false,formCtr);
			}
		}
		//process last and first bound if applicable
		if(m_bLinkLastAndFirstColumn)
		{
			// Column-wrap pass: only column 0 is revisited, now also seeing the last column as its
			// left neighbour; no new forms are created here, only merges.
			int ix = 0;
			for(int iy = 0; iy<m_nbCellsY; iy++)
			{
				//search cell
				RvCell2D searchCell = cell(ix, iy);
				if(searchCell==null) continue;
				if(!conditionOnCell.test(searchCell)) continue;
				//
				List<Integer> foundFormIds = getPreviousConnectedFormIds(ix,iy,conditionOnCell,true);
				formCtr = doFormGrowth(searchCell,foundFormIds,distinctFormsTmp,false,true,formCtr);
			}
		}
		
		//finally drop the forms emptied by merging
		m_distinctForms = new HashMap<>();
		// Keeps only non-empty forms, which drops the ids emptied by merging.
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctFormsTmp.entrySet())
		{
			int formId = entry.getKey();
			List<RvCell2D> formCells = entry.getValue();
			if(RvUtil.isNullOrEmpty(formCells))
				continue;
			//
			m_distinctForms.put(formId, formCells);
		}
	}
	
	public void identifyDistinctForms()
	{
		identifyDistinctForms(existingCellWithPoints);
	}
	/**
	 * Forms with fewer cells than nbCellsMinPerForm have their cells' labels reset to -1 and leave
	 * the map; the cells stay in the grid. With a minimum of 5, a 4-cell form is dropped.
	 */
	public void pruneDistinctForms(int nbCellsMinPerForm)
	{
		Map<Integer,List<RvCell2D>> prunedDistinctForms = new HashMap<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : m_distinctForms.entrySet())
		{
			int formId = entry.getKey();
			List<RvCell2D> formCells = entry.getValue();
			if(RvUtil.isNullOrEmpty(formCells))
				continue;
			//
			if(formCells.size() < nbCellsMinPerForm)
			{
				for(RvCell2D cell : formCells) cell.setFormIndex(-1);//reset the form ID
			}
			else //ok to retain
			{
				prunedDistinctForms.put(formId, formCells);
			}
		}
		m_distinctForms = prunedDistinctForms;
	}
	/**
	 * Same as pruning, but the forms to drop are chosen by id; ids not present are ignored.
	 */
	public void removeForms(@NotNull List<Integer> formIds)
	{
		Map<Integer,List<RvCell2D>> prunedDistinctForms = new HashMap<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : m_distinctForms.entrySet())
		{
			int formId = entry.getKey();
			List<RvCell2D> formCells = entry.getValue();
			if(RvUtil.isNullOrEmpty(formCells))
				continue;
			//
			if(formIds.contains(formId))
			{
				for(RvCell2D cell : formCells) cell.setFormIndex(-1);//reset the form ID
			}
			else //ok to retain
			{
				prunedDistinctForms.put(formId, formCells);
			}
		}
		m_distinctForms = prunedDistinctForms;
	}
	
	/**
	 * Reads the "KEY:: value" lines produced by write. CELL_TABLE must come before any CELL line,
	 * because it allocates the array and sets the width used to split cell indices. Any Exception
	 * is logged and leaves the grid partly loaded.
	 */
	public void instantiateFromFile(@NotNull Path path)
	{
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(path.toFile()))){
			
			//initialize relevant data
			m_srcData = null;
			// Map mode is turned off as well, so the grid is array-only after loading.
			m_pointFormat = POINT_FORMAT_XY;
			m_cartesian = null;
			m_dirtyStateCellMap = null;
			m_dirtyStateCellMapBB = null;
			m_cells = null;
			//MAIN LOOP
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				line = line.trim();
				if(line.isEmpty())
					continue;
				
				// A line without "::" yields its whole text as key and an empty value; keys such
				// as VERSION_GRID match no case and are ignored.
				String[] keyVal = line.split("::");
				if(RvUtil.isNullOrEmpty(keyVal) || keyVal.length==0)
					continue;
					
				String key = keyVal[0].trim(), val = keyVal.length>1 ? keyVal[1].trim() : "";
				switch(key){
				case "POINT_FORMAT":
				{
					m_pointFormat = Integer.parseInt(val);
				}
				break;
				case "MIN":
				{
					// write emits "MIN:: x y"; the trim above removes the leading space so the
					// split yields exactly the two numbers.
					String[] splitStr = val.split(" ");
					m_min[0] = Double.parseDouble(splitStr[0].trim());
					m_min[1] = Double.parseDouble(splitStr[1].trim());
				}
				break;
				case "CARTESIAN":
				{
					if(m_cartesian==null)
						m_cartesian = new RvCartesianSystem();
					m_cartesian.setFromString(val);
				}
				break;
				case "LINK_LAST_AND_FIRST_COLUMN":
				{
					// Presence of the key alone sets the flag.
					m_bLinkLastAndFirstColumn = true;
				}
				break;
				case "CELL_TABLE":
				{
					String[] splitStr = val.split(",");
					
					for(String part : splitStr)
					{
						String[] subkeyval = part.split("=");
						switch(subkeyval[0].trim()){
						case "nbCellsX":
							m_nbCellsX = Integer.parseInt(subkeyval[1].trim());
							break;
						case "nbCellsY":
							m_nbCellsY = Integer.parseInt(subkeyval[1].trim());
							break;
						case "cellSize":
							m_cellSize = Double.parseDouble(subkeyval[1].trim());
							break;
						}
					}
					// Allocated after all three fields of the line are parsed; the array starts
					// empty.
					m_cells = new RvCell2D[m_nbCellsX*m_nbCellsY];
				}
				break;
				//process lines of the form : index=i, formIndex=f, pointIndices=p1 p2 p3
			case "CELL" :
				{
					int index = -1;
					int formIndex = -1;
					List<Integer> pointIndices = new ArrayList<>();
					//parse parts
					String[] splitStr = val.split(",");
					for(String part : splitStr)
					{
						String[] subkeyval = part.split("=");
						switch(subkeyval[0].trim()){
						case "index":
						{
							index = Integer.parseInt(subkeyval[1].trim());
						}
						break;
						case "formIndex":
						{
							formIndex = Integer.parseInt(subkeyval[1].trim());
						}
						break;
						case "pointIndices":
						{
							// Point indices are space-separated, as write emits them.
							String[] ptsIndicesAsString = subkeyval[1].trim().split(" ");
							for(String indexAsString : ptsIndicesAsString)
								pointIndices.add(Integer.parseInt(indexAsString));
						}
						break;
						}
					}
					//
					if(index!=-1)
					{
						// With nbCellsX 4, index 9 gives iy 2 and ix 1.
						int iy = index/m_nbCellsX;
						int ix = index - iy*m_nbCellsX;
						m_cells[index] = new RvCell2D(ix,iy);
						//
						if(formIndex != -1)
							m_cells[index].setFormIndex(formIndex);
						for(int pointIndex : pointIndices)
						{
							// The file stores no colours, so every point gets colour 0.
							m_cells[index].addPoint(pointIndex,0);//0 is for black colour by default when relevant
						}
					}
				}
				break;
				}//...switch
			}//...while
			//finalize
			identifyDistinctForms();
		}catch(Exception e){
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	//
	public boolean write(String filename)
	{
		// Writes a header, then one CELL line per cell holding points in ix-outer order, for
		// example "CELL:: index=9, formIndex=2, pointIndices=14 15"; empty cells and colours are
		// not saved. Returns false after logging on any Exception.
		try (PrintWriter out = new PrintWriter(new FileWriter(filename))){

			out.println("VERSION_GRID::1.0");
			out.println("POINT_FORMAT:: " + m_pointFormat);
			out.println("MIN:: " + RvUtil.getStringScalar(m_min[0]) + " " + RvUtil.getStringScalar(m_min[1]) );
			out.println("CELL_TABLE:: nbCellsX=" + m_nbCellsX + ", nbCellsY=" + m_nbCellsY + ", cellSize=" + RvUtil.getStringScalar(m_cellSize));
			if(m_cartesian != null)    		out.println("CARTESIAN:: " + m_cartesian.getAsString());
			if(m_bLinkLastAndFirstColumn)	out.println("LINK_LAST_AND_FIRST_COLUMN");

			for (int ix = 0; ix < m_nbCellsX; ix++) 
			{
				for (int iy = 0; iy < m_nbCellsY; iy++) 
				{
					int index = iy * m_nbCellsX + ix;
					RvCell2D cell = m_cells[index];
					if (cell != null) 
					{
						if (cell.getNbPoints() > 0) 
						{
							String cellInfo = "index=" + index + ", formIndex=" + cell.getFormIndex()+ ", pointIndices=";	
							for (int k = 0; k < cell.getNbPoints(); k++)
							{
								 cellInfo  = cellInfo + cell.getPoints().get(k);
								 if(k < cell.getNbPoints()-1)
									 cellInfo  = cellInfo + " ";
							}
							out.println("CELL:: " + cellInfo);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error in writing grid content : " + Rvlog.toString(e));
			return false;
		}

		return true;
	}
	
	public void saveTopologyFormImage(String filename, int formId)
	{
		saveTopologyFormImage(filename, formId, false);
	}
	/**
	 * Renders a single form; an id missing from m_distinctForms maps to null and leaves the image
	 * white.
	 */
	public void saveTopologyFormImage(String filename, int formId, boolean bInvertY)
	{	
		Map<Integer,List<RvCell2D>> mgr = new HashMap<>();
		mgr.put(formId, m_distinctForms.get(formId));
		//
		saveTopologyFormsImage(filename, mgr, m_nbCellsX, m_nbCellsY, 1, bInvertY,null,null);
	}
	public void saveTopologyFormImage(String filename, Collection<Integer> formIds, int nbFormPerChannel)
	{
		saveTopologyFormImage(filename, formIds, nbFormPerChannel, false, null);
	}
	/**
	 * Ids not present in m_distinctForms map to null and draw nothing.
	 */
	public void saveTopologyFormImage(String filename, Collection<Integer> formIds, int nbFormPerChannel, boolean bInvertY, List<Points.Point2d> polygon)
	{
		Map<Integer,List<RvCell2D>> mgr = new HashMap<>();
		if(!RvUtil.isNullOrEmpty(formIds))
		{
			for(Integer formId : formIds)	mgr.put(formId, m_distinctForms.get(formId));
		}
		//
		saveTopologyFormsImage(filename, mgr, m_nbCellsX, m_nbCellsY, nbFormPerChannel, bInvertY, polygon,null);
	}
	public void saveTopologyImage(Path path, int nbFormPerChannel)
	{
		saveTopologyImage(path.toString(), nbFormPerChannel);
	}
	public void saveTopologyImage(String filename, int nbFormPerChannel)
	{
		saveTopologyFormsImage(filename, m_distinctForms, m_nbCellsX, m_nbCellsY, nbFormPerChannel, false, null,null);
	}
	public void saveTopologyImage(Path path, int nbFormPerChannel, boolean bInvertY, @Nullable Consumer<BufferedImage> otherThingsToDrawAfterwards)
	{
		saveTopologyFormsImage(path.toString(), m_distinctForms, m_nbCellsX, m_nbCellsY, nbFormPerChannel, bInvertY, null,otherThingsToDrawAfterwards);
	}
	public void saveTopologyImage(String filename, int nbFormPerChannel, boolean bInvertY)
	{
		saveTopologyFormsImage(filename, m_distinctForms, m_nbCellsX, m_nbCellsY, nbFormPerChannel, bInvertY, null,null);
	}
	
	/**
	 * A name ending in "jpg" is saved as JPG unchanged; any other name is saved as PNG, with PNG's
	 * dot extension appended unless already present, so "a.bmp" becomes "a.bmp" plus that
	 * extension.
	 */
	public void saveTopologyFormsImage(String filename, Map<Integer,List<RvCell2D>> distinctForms, int width, int height, int nbFormPerChannel, 
			boolean bInvertY, @Nullable List<Points.Point2d> polygon, @Nullable Consumer<BufferedImage> otherThingsToDrawAfterwards)
	{
	    BufferedImage bimg = getTopologyFormsImage(distinctForms, width, height, nbFormPerChannel, bInvertY, polygon,otherThingsToDrawAfterwards);
	    //
	    String filenameToConsider = filename;
	    ImageFileExt extension = ImageFileExt.PNG;
	    if(filename.endsWith("jpg"))	extension = ImageFileExt.JPG;
	    else if(!filename.endsWith(ImageFileExt.PNG.getDotExt()))	filenameToConsider+=ImageFileExt.PNG.getDotExt();//default =.png
	    //
	    File outputfile = new File(filenameToConsider);
	    RvUtilImage.saveImage(bimg, outputfile, extension);
	}
	public BufferedImage getTopologyFormsImage(Map<Integer,List<RvCell2D>> distinctForms, int width, int height, int nbFormPerChannel)
	{
		return getTopologyFormsImage(distinctForms, width, height, nbFormPerChannel,false,null,null);
	}
	
	/**
	 * Draws each cell of each form as one pixel on a white width x height image. By default iy 0
	 * is the bottom row (row height-1-iy); bInvertY keeps iy as the row. Cells outside the image
	 * are skipped. nbFormPerChannel must be at least 1, since floorDiv by 0 throws.
	 */
	public BufferedImage getTopologyFormsImage(Map<Integer,List<RvCell2D>> distinctForms, int width, int height, 
			int nbFormPerChannel, boolean bInvertY, @Nullable List<Points.Point2d> polygon, @Nullable Consumer<BufferedImage> otherThingsToDrawAfterwards)
	{
		BufferedImage bimg = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
		//init (default is white/nothing)
		for(int iRow = 0; iRow < height; iRow++) 
		{ 
		    for(int iCol = 0; iCol < width; iCol++)
		    	bimg.setRGB(iCol,iRow,0xFFFFFF);
		}
		//
		if(distinctForms==null)
			return bimg;
		
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
		{
			int formId = entry.getKey();
			List<RvCell2D> formCells = entry.getValue();
			if(RvUtil.isNullOrEmpty(formCells)) continue;
			
			for(RvCell2D cell : formCells)
			{
				if(cell.ix()<0 || cell.ix()>=width || cell.iy()<0 || cell.iy()>=height)
					continue;
				//
				int compR = Math.floorDiv(formId+1,nbFormPerChannel*nbFormPerChannel);
				if(compR>nbFormPerChannel) compR = nbFormPerChannel;
				int compG = Math.floorDiv(formId+1-nbFormPerChannel*nbFormPerChannel*compR,nbFormPerChannel);
				int compB = formId+1-nbFormPerChannel*nbFormPerChannel*compR-nbFormPerChannel*compG;
				//
				int r = (int)(compR*255f/nbFormPerChannel); if(r>255) r = 255;
				int g = (int)(compG*255f/nbFormPerChannel); if(g>255) g = 255;
				int b = (int)(compB*255f/nbFormPerChannel); if(b>255) b = 255;
				//
				int col = (r<<16) | (g<<8) | b;
				//
		        bimg.setRGB(cell.ix(), bInvertY ? cell.iy() : height - 1 -cell.iy(), col);
			}
		}
		//polygon if not null
		if(!RvUtil.isNullOrEmpty(polygon))
		{
			// The polygon is drawn on a copy, and the copy replaces bimg, so the callback below
			// sees the lines.
			BufferedImage newImage = new BufferedImage(width, height, bimg.getType());
			Graphics2D g = newImage.createGraphics();
			// paint the original image
			g.drawImage(bimg, 0, 0, null);
			// paint the polygon
			g.setPaint(Color.RED);
			for(int i=0;i<polygon.size();i++)
			{
				// The modulo closes the outline by joining the last vertex to the first.
				Points.Point2d P1 = polygon.get(i), P2 = polygon.get( (i+1)%polygon.size() );
				// Vertices go through the grid's own coordinate-to-cell mapping, so polygon
				// coordinates must share the grid's frame and origin.
				Points.Point2i ind1 = getConcernedCellIndex(P1.x, P1.y);
				Points.Point2i ind2 = getConcernedCellIndex(P2.x, P2.y);
				g.drawLine(ind1.x, bInvertY ? ind1.y : height - 1 -ind1.y, ind2.x, bInvertY ? ind2.y : height - 1 -ind2.y);
			}
			// cleanup before we leave.
		    g.dispose();
		    //
		    bimg = newImage;
			
		}
		// other draw modes
		if(otherThingsToDrawAfterwards!=null) otherThingsToDrawAfterwards.accept(bimg);
		
		return bimg;
	}
	
	/**
	 * Creates an empty cell in each unallocated slot that has an occupied neighbour both above and
	 * below, or both left and right, any of the three cells on each side counting. Slots filled in
	 * this pass are flagged and ignored as neighbours, so one fill cannot trigger another in the
	 * same pass; cells at (2,1) and (2,3) fill slot (2,2).
	 */
	public void fillUnitGapsAndReIdentifyDistinctForms()
	{
		RvCell2D[][] cellMtx = new RvCell2D[3][3];
		boolean bSomethingWasDone = false;
		boolean[] flags = new boolean[m_nbCellsX*m_nbCellsY];
		for(int ix=0;ix<m_nbCellsX;ix++)
		{
			for(int iy=0;iy<m_nbCellsY;iy++)
			{
				RvCell2D cell = cell(ix,iy);
				if(cell!=null)
					continue;
				//neighbour stance
				for(int stepx=-1;stepx<=1;stepx++)
				{
					for(int stepy=-1;stepy<=1;stepy++)
					{
						if(stepx==0 && stepy==0)
							continue;
						cellMtx[stepx+1][stepy+1] = (ix+stepx>=0 && ix+stepx<m_nbCellsX && iy+stepy>=0 && iy+stepy<m_nbCellsY && !flags[(iy+stepy)*m_nbCellsX + ix+stepx]) ?
								cell(ix+stepx, iy+stepy) : null;
					}
				}
				//cross criteria on the four directions
				boolean somethingOnTop = cellMtx[0][2]!=null || cellMtx[1][2]!=null || cellMtx[2][2]!=null;
				boolean somethingOnBottom = cellMtx[0][0]!=null || cellMtx[1][0]!=null || cellMtx[2][0]!=null;
				boolean somethingOnLeft = cellMtx[0][0]!=null || cellMtx[0][1]!=null || cellMtx[0][2]!=null;
				boolean somethingOnRight = cellMtx[2][0]!=null || cellMtx[2][1]!=null || cellMtx[2][2]!=null;
				if( (somethingOnTop && somethingOnBottom) || (somethingOnLeft && somethingOnRight) )
				{
					//To be filled
					int index = iy*m_nbCellsX+ix;
					m_cells[index] = new RvCell2D(ix,iy);
					flags[index] = true;
					//
					bSomethingWasDone = true;
				}
			}
		}
		// Relabels with existingCell, so every non-null cell takes part, including the new empty
		// cells and cells whose label was reset by pruning.
		if(bSomethingWasDone)
			identifyDistinctForms(existingCell);
	}

	/**
	 * Mean share of each cell's 3x3 window occupied by the same form, itself included, so between
	 * 1/9 and 1: in a 2x2 block each cell sees 4, giving 16/36 = 0.444. Cells whose label differs
	 * from formId are skipped; no matching cell gives 0.
	 */
	public double getWeight(@NotNull List<RvCell2D> form, int formId)
	{
		int nbCells = 0;
		int totalWeight = 0;
		for(RvCell2D cell : form)
		{
			if(cell.getFormIndex() != formId)
				continue;
			//
			int nbConnectedCells = getNbConnectedCellsInclusive(cell);
			//
			totalWeight+=nbConnectedCells;
			//
			nbCells++;
		}
		return nbCells!=0 ? totalWeight / (double)(nbCells*9) : 0;
	}
	/**
	 * The centre is inside the loop range, so the cell counts itself; indices come from cell.ix()
	 * and cell.iy().
	 */
	public int getNbConnectedCellsInclusive(@NotNull RvCell2D cell)
	{
		int formId = cell.getFormIndex();
		int nbConnectedCells = 0;
		for(int ix=-1;ix<=1;ix++)
		{
			int iCol = cell.ix() + ix;
			if(iCol<0 || iCol>=m_nbCellsX)	continue;
			for(int iy=-1;iy<=1;iy++)
			{			
				int iRow = cell.iy() + iy;
				if(iRow<0 || iRow>=m_nbCellsY)	continue;
				//
				int index = iRow*m_nbCellsX + iCol;
				RvCell2D neighbor = m_cells[index];
				if(neighbor==null)	continue;
				//
				if(neighbor.getFormIndex() == formId)
					nbConnectedCells++;
			}
		}
		return nbConnectedCells;
	}
	/**
	 * Collects the flat indices of cells with points, passes them with the grid width to
	 * SegmentDetection.detectSegments, and converts each returned index list into cell centres in
	 * local grid coordinates to build an RvAlgoLine2d.
	 */
	public List<RvAlgoLine2d> detectSegmentsInLocalGrid_POC() 
	{
		List<RvAlgoLine2d> detectedSegments = new ArrayList<>();
		List<Integer> points = new ArrayList<>();
		if(this.m_cells!=null) 
		{
			for(RvCell2D cell : m_cells)
			{
				if(cell!=null && cell.getNbPoints() > 0)
					points.add(getIndex(cell.ix(), cell.iy(), m_nbCellsX));
			}		
		}
		
		List<List<Integer>> segmentsAsIndices = SegmentDetection.detectSegments(points, m_nbCellsX);
		for(List<Integer> segIndices : segmentsAsIndices) 
		{
			List<Point2> segmentPoints = new ArrayList<>();
			for(Integer ind : segIndices) 
			{
				Points.Point2d localPoint = getCellCenter(getColumn(ind, m_nbCellsX), getRow(ind, m_nbCellsX));
				segmentPoints.add(localPoint);
			}
			
			detectedSegments.add(new RvAlgoLine2d(segmentPoints));
		}
		
		return detectedSegments;
	}
	/**
	 * Returns null, not an empty list, when no segment was found; endpoints are taken from
	 * getMinP1 and getMinP2 and mapped back with toSourceCoordinateSystem.
	 */
	public List<Pair<Point3,Point3>> detectSegments_POC() 
	{
		List<Pair<Point3,Point3>> segments = new ArrayList<>();
		List<RvAlgoLine2d> detectedSegmentsInLocalGrid = this.detectSegmentsInLocalGrid_POC();
		if(RvUtil.isNullOrEmpty(detectedSegmentsInLocalGrid))
			return null;
		//
		for(RvAlgoLine2d algoLine : detectedSegmentsInLocalGrid) 
		{
			Points.Point2d P1local = algoLine.getMinP1();
			Points.Point2d P2local = algoLine.getMinP2();
			//
			Points.Point3d P1 = toSourceCoordinateSystem(P1local);
			Points.Point3d P2 = toSourceCoordinateSystem(P2local);
			segments.add(new Pair<>(P1, P2));
		}
		return segments;
	}
	/**
	 * Local points lie on the frame's z=0 plane; 2D formats, or no frame, return the same x and y
	 * with z 0.
	 */
	public Points.Point3d toSourceCoordinateSystem(@NotNull Points.Point2d localCoord)
	{
		double x2d = localCoord.xd();
		double y2d = localCoord.yd();
		//
		double x,y,z;
		if(pointFormatIs3D(m_pointFormat) && m_cartesian!=null)
		{
			x = m_cartesian.getGlobalX(x2d, y2d, 0.0);
			y = m_cartesian.getGlobalY(x2d, y2d, 0.0);
			z = m_cartesian.getGlobalZ(x2d, y2d, 0.0);
		}
		else
		{
			x = x2d;
			y = y2d;
			z = 0.0;
		}
		return new Points.Point3d(x,y,z);
	}
	/**
	 * Concatenates point lists in the order given; duplicates are kept.
	 */
	public List<Integer> getPointIndices(@NotNull List<RvCell2D> insideTheseCells)
	{
		List<Integer> pointIndices = new ArrayList<>();
		for(RvCell2D cell : insideTheseCells)
		{
			List<Integer> pts = cell.getPoints();
			if(!RvUtil.isNullOrEmpty(pts))
				pointIndices.addAll(pts);
		}
		return pointIndices;
	}
	
	/**
	 * Clears the given cells' slots and rebuilds the cell lists of every form that lost a cell
	 * from the cells still carrying that id; forms left with no cell are removed. Forms are not
	 * re-split, so remaining cells keep their id even if the removal disconnects them.
	 */
	public void removeCells(List<RvCell2D> cellsToRemove)
	{
		if(RvUtil.isNullOrEmpty(cellsToRemove))
			return;
		//
		m_dirtyStateCellMap = new HashMap<>();
		m_dirtyStateCellMapBB = new RvBoundingBox2D();
		List<Integer> formIdsToRecalculate = new ArrayList<>();
		for(RvCell2D cell : cellsToRemove)
		{
			// The slot comes from the cell's own indices, so they must match its array position.
			m_cells[cell.iy()*m_nbCellsX+cell.ix()] = null;
			//
			if(cell.getFormIndex()==-1)
				continue;
			int formId = cell.getFormIndex();
			if(formIdsToRecalculate.contains(formId))
				continue;
			formIdsToRecalculate.add(formId);
		}
		// Only the affected forms are rebuilt; other forms keep their existing lists.
		Map<Integer,List<RvCell2D>> recalculatedForms = new HashMap<>();
		for(RvCell2D cell : m_cells)
		{
			if(cell==null)
				continue;
			int ix = cell.ix(), iy = cell.iy();
			String key = ix + "#" + iy;
			m_dirtyStateCellMap.put(key, cell);
			m_dirtyStateCellMapBB.add(ix, iy);
			//
			if(cell.getFormIndex()==-1)
				continue;
			int formId = cell.getFormIndex();
			if(!formIdsToRecalculate.contains(formId))
				continue;
			//
			if(!recalculatedForms.containsKey(formId))
				recalculatedForms.put(formId, new ArrayList<>());
			List<RvCell2D> cellsThisForm = recalculatedForms.get(formId);
			cellsThisForm.add(cell);
		}
		for(Map.Entry<Integer,List<RvCell2D>> entry : recalculatedForms.entrySet())
		{
			int formId = entry.getKey();
			List<RvCell2D> formCells = entry.getValue();
			m_distinctForms.put(formId, formCells);
		}
		for(Integer formId : formIdsToRecalculate)
		{
			if(!recalculatedForms.containsKey(formId))
				m_distinctForms.remove(formId);
		}
		//
		compileCells();
	}
	
	/**
	 * Keeps only the listed forms: an empty or null list clears every slot, otherwise cells of
	 * unlisted forms are cleared. Unlabelled cells belong to no form list and stay.
	 */
	public void restrictTo(List<Integer> theseForms)
	{
		m_dirtyStateCellMap = new HashMap<>();
		m_dirtyStateCellMapBB = new RvBoundingBox2D();
		//
		Map<Integer,List<RvCell2D>> distinctFormsFiltered = new HashMap<>();
		if(RvUtil.isNullOrEmpty(theseForms))
		{
			for(int i=0;i<m_cells.length;i++)
				m_cells[i] = null;
		}
		else
		{
			for(Map.Entry<Integer, List<RvCell2D>> entry : m_distinctForms.entrySet())
			{
				int formId = entry.getKey();
				List<RvCell2D> formCells = entry.getValue();
				if(RvUtil.isNullOrEmpty(formCells))
					continue;
				//
				if(theseForms.contains(formId))
					distinctFormsFiltered.put(formId, formCells);
				else
				{
					for(RvCell2D cell : formCells)
						m_cells[cell.iy()*m_nbCellsX+cell.ix()] = null;
				}
			}
		}
		// Only listed ids survive in the form map; listed ids with no form are ignored.
		m_distinctForms = distinctFormsFiltered;
		for(RvCell2D cell : m_cells)
		{
			if(cell==null)
				continue;
			int ix = cell.ix(), iy = cell.iy();
			String key = ix + "#" + iy;
			m_dirtyStateCellMap.put(key, cell);
			m_dirtyStateCellMapBB.add(ix, iy);
		}
		compileCells();
	}
	
	/**
	 * Traces the form's outer boundary clockwise in the y-up sense. It starts from the lowest-iy,
	 * then lowest-ix cell and at each step takes the first same-form neighbour found by rotating
	 * counterclockwise, stopping on return to the start. Straight runs are shortened to their last
	 * cell. A 3x2 block at (0..2, 0..1) yields (0,0), (2,0), (2,1), (0,1). Needs at least two
	 * cells, and the first cell's id is taken as the form.
	 */
	public List<RvCell2D> getFormEnvelop(List<RvCell2D> formCells)
	{
		if(formCells==null)	return null;//exception
		if(formCells.size()<2) return null;//exception
		int formId = formCells.get(0).getFormIndex();
		//
		int jMin = Integer.MAX_VALUE;
		for(RvCell2D cell : formCells)
		{
			if(cell.iy() < jMin)
				jMin = cell.iy();
		}
		if(jMin==Integer.MAX_VALUE)
			return null;//exception
		//then on the j_min line pick the smallest i
		RvCell2D pivotCell = null;
		for(RvCell2D cell : formCells)
		{
			if(cell.iy()!=jMin)
				continue;
			if(pivotCell!=null && cell.ix()>=pivotCell.ix())
				continue;
			pivotCell = cell;
		}
		if(pivotCell==null)
			return null;//exception
		
		//now get the envelop
		List<RvCell2D> envelop = new ArrayList<>();
		List<Integer> directions = new ArrayList<>();
		envelop.add(pivotCell);
		//
		RvCell2D C0 = pivotCell, C_curr = C0, C_prev = null, C_candidat = null;
		//
		boolean bDone = false;
		int[] ij = new int[2];
		// Starting as if the last move were direction 7 makes the first search begin at (7+5)%8 =
		// 4, that is, -x.
		int directionIndex_curr = 7;
		while(!bDone)
		{
			int i,j;
			int directionIndex = nextDirectionStartIndex[directionIndex_curr];
			boolean bFoundDirection = false;
			while(!bFoundDirection)
			{
				//calculate the next cell position
				directionIndexToStepIndices(directionIndex, ij);
				i = C_curr.ix()+ij[0];
				j = C_curr.iy()+ij[1];
				//boundaries
				if(!(i<0 || i>=m_nbCellsX || j<0 || j>=m_nbCellsY))
				{
					C_candidat = cell(i,j);
					// Only cells of the same form count; unlabelled slots and other forms act as
					// outside.
					if(C_candidat!=null && C_candidat.getFormIndex()!=-1 && C_candidat.getFormIndex()==formId)
					{
						bFoundDirection = true;
						// Returning to the start cell ends the trace; the start is already the
						// first entry.
						if(C_candidat == C0) bDone = true;
						else
						{
							C_prev = C_curr;
							C_curr = C_candidat;
							directionIndex_curr = directionIndex;
							//evolve
							boolean bDirectionChanged = directions.size()==0 || directions.get(directions.size()-1)!=directionIndex;
							directions.add(directionIndex);
							if(bDirectionChanged) envelop.add(C_curr);
							else envelop.set(envelop.size()-1, C_curr);
						}
					}
				}
				//next
				directionIndex = (directionIndex+1)%8;
			}
		}
		return envelop;
	} 

	/**
	 * No range check; the frame is applied whenever one is set, whatever the point format.
	 */
	public Points.Point3d getCellCenterCoordinates(int ix, int iy)
	{
		double u_inGrid = m_min[0] + (ix+0.5)*m_cellSize;
		double v_inGrid = m_min[1] + (iy+0.5)*m_cellSize;
		double n_inGrid = 0;
		//
		Points.Point3d P = (m_cartesian!=null) ? m_cartesian.localToGlobal(u_inGrid, v_inGrid, n_inGrid) :
			new Points.Point3d(u_inGrid, v_inGrid, n_inGrid);
		return P;
	}
	
	/**
	 * Returns the exterior polygon first, then any holes, or null when the form is missing or
	 * smaller than two cells, the envelope has fewer than 3 vertices, or the area is below
	 * surfaceThreshold. The cartesian argument must be non-null, since it is used without a check.
	 */
	public List<RvArrayPoint3f> getFormPolygonalDescriptionWithHoles(int formId, RvCartesianSystem cartesian,int nbCellsMinPerHole,
			boolean bWithHoles, boolean bRectangular, double surfaceThreshold,
			Path algoResultPath,String topoImgName)
	{		
		//get the form cells
		List<RvCell2D> formCells = this.m_distinctForms.get(formId);
		if(formCells==null)
		{
			Rvlog.logger.debug("getPrimitivePolygon : form " + formId + " is empty (no cell found) ");
			return null;
		}
		if(formCells.size()<2)
			return null;
		//track form
		if(algoResultPath!=null && topoImgName!=null)
		{
			this.saveTopologyFormImage(algoResultPath.resolve(topoImgName).toString()+ImageFileExt.PNG.getDotExt(), formId);
		}
		//
		List<RvCell2D> envelop = this.getFormEnvelop(formCells);
		if(envelop==null || envelop.size()<3)
			return null;
		//
		List<RvArrayPoint3f> lEnveloppeEtLesTrousEventuels = new ArrayList<>();
		RvArrayPoint3f envelopPolygon = new RvArrayPoint3f();
		//
		int xmin = Integer.MAX_VALUE, xmax = Integer.MIN_VALUE, ymin = Integer.MAX_VALUE, ymax = Integer.MIN_VALUE;
		RvBoundingBox2D BBinCartesian = new RvBoundingBox2D();
		for(RvCell2D cell : envelop)
		{
			if(cell.ix()<xmin)	xmin = cell.ix();
			if(cell.ix()>xmax)	xmax = cell.ix();
			if(cell.iy()<ymin)	ymin = cell.iy();
			if(cell.iy()>ymax)	ymax = cell.iy();
			//image mapping point or real scale world points
			List<Integer> pointIndices = cell.getPoints();
			List<Points.Point3f> points = new ArrayList<>();
			if(pointIndices!=null)
			{
				for(Integer index : pointIndices)
				{					
					// Original source coordinates of each point, so the exterior vertices lie in
					// the source data's space rather than in grid coordinates.
					Points.Point3f P3f = this.getPointCoordinates(index);
					points.add(P3f);
				}
			}
			//mean value
			Points.Point3d meanP = RvUtilStatistics.getMeanValue(points);
			// Each vertex is the mean of its cell's points, not the cell centre.
			envelopPolygon.add(new Points.Point3f(meanP));
			//
			BBinCartesian.add(cartesian.globalToLocal(meanP));
		}
		if(xmin== Integer.MAX_VALUE || xmax == Integer.MIN_VALUE || ymin== Integer.MAX_VALUE || ymax == Integer.MIN_VALUE)
			return null;//exception
		//
		if(bRectangular)
		{
			//replace exterior polygon with rectangular BB
			envelopPolygon.clear();
			//
			double umin = BBinCartesian.min().x, umax = BBinCartesian.max().x;
			double vmin = BBinCartesian.min().y, vmax = BBinCartesian.max().y;
			// The rectangle is the box of the vertex means in the given frame, at local z 0,
			// listed counterclockwise from (umin,vmin).
			Points.Point3d Pcart = cartesian.localToGlobal(umin, vmin, 0);
			envelopPolygon.add(new Points.Point3f(Pcart));
			Pcart = cartesian.localToGlobal(umax, vmin, 0);
			envelopPolygon.add(new Points.Point3f(Pcart));
			Pcart = cartesian.localToGlobal(umax, vmax, 0);
			envelopPolygon.add(new Points.Point3f(Pcart));
			Pcart = cartesian.localToGlobal(umin, vmax, 0);
			envelopPolygon.add(new Points.Point3f(Pcart));
		}
		lEnveloppeEtLesTrousEventuels.add(envelopPolygon);
		                    
		//search empty holes contained in the envelop polygon
		double surface = RvAlgoPolygon.getArea(envelopPolygon.get());
		if(surface<surfaceThreshold)
			return null;
		Rvlog.logger.debug("Found polygon of " + envelopPolygon.size() + " vertices and of envelop area " + surface);
		//
		if(!bWithHoles)
		{
			// Without holes the list holds only the exterior polygon.
			return lEnveloppeEtLesTrousEventuels;
		}

		//----------------- BORDER AND HOLES -----------------//
		
		//slight perturbation to eliminate degenerated cases
		List<Points.Point2d> polygonVirtuel = new ArrayList<>();
		for(RvCell2D cell : envelop)
		{
			// Envelope cells are shifted so the form's box starts at index 0, then jittered by up
			// to one cell, so the containment tests below do not hit cell centres exactly on an
			// edge.
			Points.Point2d P = new Points.Point2d(cell.ix() - xmin + Math.random(), cell.iy() - ymin + Math.random());
			polygonVirtuel.add(P);
		}
		RvAlgoPolygonParameters param = new RvAlgoPolygonParameters(polygonVirtuel,false);
		if(param==null || !param.isValid())
			return null;
		//
		List<Points.Point2d> lesTrousTraduitsEnFauxPoints = new ArrayList<>();
		// Every slot in the form's index box that is not a cell of this form becomes a hole
		// candidate when its centre lies inside the jittered polygon.
		for(int ix=xmin;ix<=xmax;ix++)
		{
			for(int iy=ymin;iy<=ymax;iy++)
			{
				RvCell2D aCell = this.cell(ix, iy);
				if(aCell != null && aCell.getFormIndex() != -1 && aCell.getFormIndex() == formId)
					continue;//cell non vide !
				Points.Point2d Pvirtuel = new Points.Point2d(ix - xmin + 0.5f, iy - ymin + 0.5f);
				//
				if(param.contains(ix - xmin + 0.5f, iy - ymin + 0.5f, 0, 0))
					lesTrousTraduitsEnFauxPoints.add(Pvirtuel);
			}
		}
		if(RvUtil.isNullOrEmpty(lesTrousTraduitsEnFauxPoints))
			return lEnveloppeEtLesTrousEventuels;//no holes but successfull
		// The sub-grid covers exactly the form's box, one cell per index.
		int sizeX = xmax - xmin + 1, sizeY = ymax - ymin + 1;
		//instantiate a sub grid in corresponding indices range
		RvGrid2D grid = new RvGrid2D(new Points.Point2f(), sizeX, sizeY, 1, false);
		// Hole candidates are binned as XY points without frame, filter, fit or labelling; each
		// point's index is its position in the candidate list.
		grid.setSourceData(lesTrousTraduitsEnFauxPoints, RvGrid2D.POINT_FORMAT_XY, null, false, false);
		//THE CRITICAL STEP
		grid.deleteWeakLinks();
		//find form(holes)
		grid.identifyDistinctForms(existingCellWithPoints);
		
		// The debug image uses 50 shades per channel, so many hole forms get distinct colours.
		if(algoResultPath!=null && topoImgName!=null)
		{
			grid.saveTopologyImage(algoResultPath.resolve(topoImgName).toString()+"_holes"+ImageFileExt.PNG.getDotExt(), 50);
		}
		//check the candidate holes
		for(Map.Entry<Integer, List<RvCell2D>> entry : grid.distinctForms().entrySet())
		{
			List<RvCell2D> holeCells = entry.getValue();
			// Hole forms with fewer than nbCellsMinPerHole cells are dropped.
			if(holeCells==null || holeCells.size()<nbCellsMinPerHole)
				continue;
			//get the envelop of this hole
			List<RvCell2D> envelopHole = grid.getFormEnvelop(holeCells);
			if(envelopHole==null || envelopHole.size()<3)
				continue;
			RvArrayPoint3f polygonHole = new RvArrayPoint3f();
			lEnveloppeEtLesTrousEventuels.add(polygonHole);
			for(RvCell2D cellHole : envelopHole)
			{
				// Adds back the box offset to recover indices in this grid.
				int ix = cellHole.ix() + xmin, iy = cellHole.iy() + ymin;
				double cu = m_min[0] + (ix+0.5)*m_cellSize;
				double cv = m_min[1] + (iy+0.5)*m_cellSize;
				// Holes use this grid's own frame m_cartesian, not the cartesian argument used for
				// the rectangle.
				if(m_cartesian!=null)	polygonHole.add(new Points.Point3f(m_cartesian.localToGlobal(cu, cv, 0)));
				else polygonHole.add(new Points.Point3f((float)cu, (float)cv, 0));
			}
		}
		return lEnveloppeEtLesTrousEventuels;
	}
	/**
	 * Builds a finer grid over formBB, given in slab units, with cells of slabSize/16. It bins the
	 * slabs' points as XYZ through cartesian, labels forms from cells with points, prunes small
	 * forms, then keeps only forms denser than weightMinPerForm.
	 */
	public static RvGrid2D createAndProcessGrid_mosaiq(RvCartesianSystem cartesian, List<RvSlab2D_Boolean> formSlabs, 
			RvBoundingBox2D formBB, double slabSize, int nbMosaikMinPerForm, double weightMinPerForm)
	{
		RvGrid2D grid_mosaiq = null;
		//grid
		double size_mosaiq = slabSize/16.0;
		//
		double xmin_mosaiq = formBB.min().x*slabSize;
		double xmax_mosaiq = formBB.max().x*slabSize;
		double ymin_mosaiq = formBB.min().y*slabSize;
		double ymax_mosaiq = formBB.max().y*slabSize;
		// With slabSize 16, cells are 1 unit; a box from x=2 to 5 spans 32 to 80, so (80-32+1)/1 =
		// 49 cells.
		int nbCellsX_mosaiq = (int)((xmax_mosaiq-xmin_mosaiq+1.0)/size_mosaiq);
		int nbCellsY_mosaiq = (int)((ymax_mosaiq-ymin_mosaiq+1.0)/size_mosaiq);
		grid_mosaiq = new RvGrid2D(new Points.Point2f((float)xmin_mosaiq,(float)ymin_mosaiq), nbCellsX_mosaiq, nbCellsY_mosaiq, size_mosaiq, false);
		List<Points.Point3f> points = RvSlab2D_Boolean.getPoints(formSlabs, cartesian);
		// No fit, so points outside the precomputed extent are dropped.
		grid_mosaiq.setSourceData(points, RvGrid2D.POINT_FORMAT_XYZ, cartesian, false, false);
		grid_mosaiq.deleteWeakLinks();
		grid_mosaiq.identifyDistinctForms(existingCellWithPoints);
		
		//remove easy noise by pruning regions under a given threshold (number of unitary cells)
		if(nbMosaikMinPerForm>0)	
			grid_mosaiq.pruneDistinctForms(nbMosaikMinPerForm);
		
		//remove weakly structured forms
		if(weightMinPerForm>0)
		{
			List<Integer> retainedForms = new ArrayList<>();
			for(Map.Entry<Integer,List<RvCell2D>> entry : grid_mosaiq.distinctForms().entrySet())
			{
				int formId = entry.getKey();
				List<RvCell2D> form = entry.getValue();
				//
				double formWeight = grid_mosaiq.getWeight(form,formId);
				// Strict comparison: a form whose weight equals the threshold is dropped.
				if(formWeight>weightMinPerForm)
					retainedForms.add(formId);
			}
			// Called even when no form qualifies, which clears every cell.
			grid_mosaiq.restrictTo(retainedForms);
		}
		return grid_mosaiq;
	}
}
