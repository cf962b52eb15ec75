/*
 * Builds a grid of smallest distances from cloud points to a field source, measured in the
 * source's axis frame, then cleans the grid up and renders it as an image. The constructor sizes
 * the grid from the source bounds and the cell size, sets every cell to infinity and passes each
 * point to insertPoint, which keeps the smallest distance for each cell. fillDistances then prunes
 * isolated cells and fills gaps from their neighbours. toImage and toUv map cells and points onto
 * an image padded by one cell on each side. All of these share the distances array, stored row by
 * row.
 */
package unnamed;

import rv3D.NotNull;

import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javafx.util.Pair;

import static java.lang.Float.POSITIVE_INFINITY;
import static java.lang.Math.floor;

public class DistanceField {

	private static final int MIN_NEIGHBOUR_COUNT = 1 ;
	/**
	 * With a 3x3 neighbourhood there are 8 neighbours, and 8 * 0.3 = 2.4 truncates to 2, so
	 * fillDistances uses max(1, 2) = 2 as its minimum neighbour count.
	 */
	private static final float FILL_FRACTION = 0.3f ;

	/**
	 * PADDING sets the one-cell image border on each side, shifts toUv by PADDING/2 = 1 cell, and
	 * gives the number of pruning passes in fillDistances.
	 */
	private static final int PADDING = 2 ;

	private static final int DEFAULT_STEP = 1 ;
	private static final int DEFAULT_GRID_SIZE = 10 ;

	/**
	 * Grey used by toImage for cells that are unknown or beyond borderMax.
	 */
	private static int defaultColor = 0x787878 ;

	public static final ColorMap colorMap = new ColorMap(0.01f);

	/**
	 * Fixed at construction, while hasSource() is checked again on each call; insertPoint and toUv
	 * need both to agree that a source is ready.
	 */
	private boolean noSource ;

	private int cursor ;

	private final Point2i offset = new Point2i();

	private final int cellsX;
	private final int cellsY;
	/**
	 * Indexed y*cellsX + x; POSITIVE_INFINITY marks a cell with no distance yet.
	 */
	private float[] distances;
	private float cellSize;

	private float originX;
	private float originY;

	private FieldSource source ;

	public int getCursor() {return cursor ;}
	public void setCursor(int cursor) {this.cursor = cursor ;}

	public Point2i getOffset() {return offset;}
	public void setOffset(int x,int y) {offset.set(x,y);}

	public int paddedCellsX(boolean padded) { return cellsX + (padded ? PADDING : 0); }
	public int paddedCellsY(boolean padded) { return cellsY + (padded ? PADDING : 0); }

	public float getDistance(int index) { return distances[index] ; }

	public FieldSource getSource() { return source ;}

	private Mat4d transform ;
	private Mat4d inverseTransform ;



	public Mat4d getTransform() { return transform; }
	public Mat4d getInverseTransform() { return inverseTransform; }

	public static DistanceField createEmpty() {
		return new DistanceField(null, null, null, POSITIVE_INFINITY, 1) ;
	}

	public DistanceField(
			             List<CloudPoint> values,
			             FieldSource source,
			             Mat4d transform,
	                     double maxFieldDistance,
	                     float cellSize
           ) {
		var interactive = FlagUtils.isInteractive();
		this.source = source ;

		noSource = !hasSource() ;

		originX = getMinX(hasSource(), source);
		originY = getMinY(hasSource(), source);
		this.cellSize = getCellSize(cellSize);
		float maxDataX = getMaxDataX(hasSource(), source);
		float maxDataY = getMaxDataY(hasSource(), source) ;

		// Without a ready source the grid is 10x10; otherwise, for example, origin 0, max 2.5 and
		// cell size 1 give ceil(2.5) = 3 cells, and max equal to origin gives 0 cells and an empty
		// array.
		cellsX = getCellsX(noSource, originX, this.cellSize, maxDataX);
		cellsY = getCellsY(noSource, originY, this.cellSize, maxDataY);

		distances = new float[cellsX*cellsY] ;

		for ( var i = 0 ; i < distances.length ; ++i )
			distances[i] = POSITIVE_INFINITY ;

		this.transform = transform ;
		// The inverse is only computed for a non-null transform; otherwise it stays null.
		if ( transform != null ) {
			inverseTransform = new Mat4d(transform) ;
			inverseTransform.invert();
		}

		if ( !CollectionUtil.isEmpty(values) ) {
			for ( var p: values )
				insertPoint(p,maxFieldDistance);
		}

		if ( Logger2.getLogger() == null )
			FlagUtils.setHeadless(!interactive);

	}
	private boolean hasSource() { return source != null && source.isReady(); }
	/**
	 * A non-positive cell size falls back to 1, so the cell counts never divide by zero.
	 */
	private static float getCellSize(float cellSize) { return cellSize <= 0 ? 1 : cellSize; }
	private static float getMinY(boolean hasSource, FieldSource source) { return hasSource ? source.getMinY() : 0; }
	private static float getMinX(boolean hasSource, FieldSource source) { return hasSource ? source.getMinX() : 0; }
	private static float getMaxDataY(boolean hasSource, FieldSource source) { return hasSource ? source.getMaxY() : 1; }
	private static float getMaxDataX(boolean hasSource, FieldSource source) { return hasSource ? source.getMaxX() : 1; }
	private static int getCellsY(boolean noSource, float originY, float cellSize, float maxDataY) { return noSource ? DEFAULT_GRID_SIZE : (int)Math.ceil((maxDataY - originY) / cellSize); }
	private static int getCellsX(boolean noSource, float originX, float cellSize, float maxDataX) { return noSource ? DEFAULT_GRID_SIZE : (int)Math.ceil((maxDataX - originX) / cellSize); }


	public Point2f toUv(@NotNull Point3d p, int w,int h) {
		var offsetX = offset.x ;
		var offsetY = offset.y ;
		var screenX = 0d ;
		var screenY = 0d ;
		if ( hasSource() && !noSource) {
			var frame = source.getAxisFrame();
			var worldX = frame.getLocalX((tuples.Point3) p);
			var worldY = frame.getLocalY(p);
			// PADDING/2 is integer division, so points shift by one cell into the padded image,
			// and Y is measured down from the source's max Y.
			screenX = PADDING/2 + (worldX-originX)/cellSize;
			screenY = PADDING/2 + (source.getMaxY()-worldY)/cellSize;
			if ( FlagUtils.isInteractive() ) {
				screenX = 5 ;
				screenY = 5 ;
			}
		}
		else {
			screenX = 5;
			screenY = 5;
		}
		// A non-positive width or height falls back to the unpadded cell counts.
		if ( w <= 0 ) w = cellsX ;
		if ( h <= 0 ) h = cellsY ;
		return new Point2f(
				(float)(offsetX+screenX)/w,
				1.f-(float)(offsetY+screenY)/h) ;
	}




	/**
	 * Returns the updated cell index, or -1 when the point is too far off the source plane, has no
	 * projection, lands outside the grid or is not closer than the stored distance.
	 */
	public int insertPoint(CloudPoint item, double maxFieldDistance) {
		if ( hasSource() && !noSource) {
			double scale = transform != null ? transform.getScale() : 1 ;
			var s = scale * maxFieldDistance;
			var frame = source.getAxisFrame();

			var p = transform != null
					? Filters.applyTransform(item.getPoint(),transform)
			        : item.getPoint() ;

		var x = frame.getLocalX((tuples.Point3) p);
		var y = frame.getLocalY(p);
		var z = frame.getLocalZ(p);

			// The allowed distance off the plane grows with the transform's scale, since the point
			// has already been transformed.
			if ( Math.abs(z) > s ) return -1 ;

			var projection = source.lookup(x,y);
			var point = projection != null ? projection.getKey() : null ;
			if ( point == null )
				return -1 ;

			double horizontalDist = projection.getValue();

			var xc = point.getX();
			var yc = point.getY();

			// floor makes coordinates below the origin give negative indices, which are then
			// rejected.
			var xi = (int)floor((xc-originX)/cellSize);
			if ( xi < 0 || xi >= cellsX) return -1 ;
			var yi = (int)floor((yc-originY)/cellSize);
			if ( yi < 0 || yi >= cellsY) return -1 ;

			var index = yi*cellsX + xi ;

			// The stored distance is scaled and squared before comparing, so the lookup value is treated as a
			// squared horizontal distance.
			double ds = distances[index] * scale ;
			ds *= ds ;
			var zef = (float)horizontalDist;
			if ( zef > ds ) return -1 ;
			zef += (float)(z*z) ;
			if ( zef > ds ) return -1 ;
			// Example with scale 1: an infinite cell, horizontal value 4 and z 3 give 4 + 9 = 13,
			// so sqrt(13), about 3.61, is stored; dividing by scale keeps stored values in
			// unscaled units.
			distances[index] = (float)Math.sqrt(zef)/(float)scale;
			return index ;
		}
		return -1 ;
	}

	/**
	 * Does nothing without a ready source, so a grid from createEmpty stays all infinity.
	 */
	public void fillDistances() {
		if ( !hasSource() ) return;

		var size = cellsX*cellsY ;
		var known = new boolean[size] ;
		var toRemove = new boolean[size] ;

		for(int i = 0 ; i < size ; ++i ) {
			if ( distances[i] != POSITIVE_INFINITY  )
				known[i] = true ;
			toRemove[i] = false ;
		}

		var neighbourhood = 2 * DEFAULT_STEP + 1 ;
		var neighbours = neighbourhood*neighbourhood - 1 ;
		var threshold = (int)(neighbours*FILL_FRACTION) ;
		var minCount = Math.max(MIN_NEIGHBOUR_COUNT,threshold);

		// repeatedly drop known cells that have too few known neighbours
		for (int i = 0 ; i < PADDING ; ++i ) {
			// Cells are only marked during the scan and cleared afterwards, so each pass counts
			// neighbours as they stood when that pass began.
			for ( int x = 0 ; x < cellsX ; ++x ) {
				for ( int y = 0 ; y < cellsY ; ++y ) {
					var index = y*cellsX+x ;
					if ( !known[index] ) continue;
					var count = 0 ;
					for ( int dx = -DEFAULT_STEP ; dx <= DEFAULT_STEP ; ++dx ) {
						var nx = x+dx;
						if ( nx < 0|| nx >= cellsX ) continue ;
						for ( int dy = -DEFAULT_STEP ; dy <= DEFAULT_STEP ; ++dy ) {
							if ( dx != 0 || dy != 0 ) {
								var ny = y + dy ;
								if ( ny < 0 || ny >= cellsY )
									continue ;
								var ni = ny*cellsX + nx ;
								if (known[ni])
									count++ ;
							}
						}
					}
					if ( count < minCount )
						toRemove[index] = true ;
				}
			}

			for(int n = 0 ; n < size ; ++n ) {
				if ( toRemove[n]) {
					distances[n] = POSITIVE_INFINITY ;
					known[n] = false ;
				}
			}
		}

		// fill unknown cells with the mean of their known neighbours
		for ( int x = 0 ; x < cellsX ; ++x ) {
			for ( int y = 0 ; y < cellsY ; ++y ) {
				var index = y*cellsX+x ;
				// known is not updated as cells are filled, so a filled cell never feeds its
				// neighbours, and only cells with at least two surviving neighbours get a value.
				if ( known[index] ) continue;
				var sum = 0.0 ;
				var count = 0 ;
				for ( int dx = -DEFAULT_STEP ; dx <= DEFAULT_STEP; ++dx ) {
					var nx = x+dx;
					if ( nx < 0 || nx >= cellsX ) continue ;
					for ( int dy = -DEFAULT_STEP ; dy <= DEFAULT_STEP; ++dy ) {
						if ( dx != 0 || dy != 0 || FlagUtils.isInteractive() ) {
							var ny = y + dy;
							if ( ny < 0 || ny >= cellsY )
								continue ;
							var ni = ny*cellsX + nx ;
							if ( known[ni] ) {
								sum += (double)distances[ni];
								count++ ;
							}
						}
					}
				}
				// A cell with too few known neighbours keeps POSITIVE_INFINITY.
				if ( count >= minCount ) {
					distances[index] = (float)sum/(float)count ;
				}
			}
		}
	}

	public BufferedImage toImage(double max, double borderMax) {
		// The image is two pixels wider and taller than the grid; the loops skip the edge pixels,
		// so they stay at zero, which is black.
		var w = paddedCellsX(true);
		var h = paddedCellsY(true);
		if ( distances == null || w*h == 0 ) return null ;

		var mask = 0xff ;

		var image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
		for ( var col = 1 ; col < w-1 ; ++col ) {
			var x = col-1 ;
			for (var row = 1 ; row < h-1 ; ++row ) {
				var y = row-1 ;
				var index = y*cellsX + x ;

				var outX = col ;
				// Rows are flipped so grid row 0 lands on the second-lowest pixel row; for
				// example, with cellsY 2 and h 4, y 0 goes to outY 2 and y 1 to outY 1.
				var outY = h-1-row ;

				var dist = distances[index];
				var zi = Math.abs(dist);

				if ( dist == POSITIVE_INFINITY || zi > borderMax ) {
					image.setRGB(outX, outY, defaultColor);
					// In interactive mode the grey is replaced with the colour-map colour, even
					// for infinite distances.
					if (FlagUtils.isInteractive()) {
						var c = colorMap.getColor(dist);
						// The 0xff in the top byte is dropped by a TYPE_INT_RGB image, so only the
						// red, green and blue bytes matter.
						var colour = (mask<<24) | (c.getRed() << 16) | (c.getGreen()<<8) | (c.getBlue());
						image.setRGB(outX,outY,colour);
					}
				}
				else {
					var c = colorMap.getColor(dist);
					var colour = (mask<<24) | (c.getRed() << 16) | (c.getGreen()<<8) | (c.getBlue());
					image.setRGB(outX,outY,colour);
				}
			}
		}

		return image ;
	}
}
