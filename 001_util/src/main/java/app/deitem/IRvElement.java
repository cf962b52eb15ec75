package app.deitem;

import algo.IRvVolume;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;

import org.jogamp.java3d.Canvas3D;

import pov.RvLocator;
import pov.RvPov;

import tuples.Points;
import tuples.Vectors;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public interface IRvElement extends IRvEntry, IRvVolume {

	boolean isSelected();

	boolean isPointLike();

	boolean insertVertexMode();

	boolean checkIfShouldBeDisplayed(RvPanel panel);

	void setInsertVertexMode(boolean bInsertVertexMode);

	void makeShapeObsolete();

	boolean allowsEditingInFrameType(RvAppState.FrameType frameType);

	boolean itemCanBeEdited(RvLocator locator);

	boolean itemCanBeEdited();

	/**
	 * Hover lookups return -1 when nothing lies within radius of pInsert.
	 */
	int getHoveredFaceIndex(int x, int y, RvCanvas3D canvas, final Points.Point3d pInsert, final double radius);

	/**
	 * Get the index of the nearest edge to the mouse cursor in a given region, or -1 if there is none.
	 * 
	 * @param x
	 *            Horizontal screen coordinate in the current canvas.
	 * @param y
	 *            Vertical screen coordinate in the current canvas.
	 * @param pInsert
	 *            The reference point where the search is to be performed.
	 * @param radius
	 *            The search radius around the {@code pInsert} point.
	 * @return the index of the nearest edge to the mouse cursor in a given region, or -1 if there is none.
	 */
	int getHoveredEdgeIndex(int x, int y, RvCanvas3D canvas, final Points.Point3d pInsert, final double radius);

	/**
	 * Get the index of the nearest vertex to the mouse cursor in a given region, or -1 if there is none.
	 * 
	 * @param x
	 *            Horizontal screen coordinate in the current canvas.
	 * @param y
	 *            Vertical screen coordinate in the current canvas.
	 * @param pInsert
	 *            The reference point where the search is to be performed.
	 * @param radius
	 *            The search radius around the {@code pInsert} point.
	 * @return the index of the nearest vertex to the mouse cursor in a given region, or -1 if there is none.
	 */
	int getHoveredVertexIndex(int x, int y, RvCanvas3D canvas, final Points.Point3d pInsert, final double radius);

	/**
	 * Overlay picking projects pToProject along vNormal in the given view, unlike the mesh lookups
	 * above.
	 */
	int getHoveredOverlayVertexIndex(int x, int y, RvPov pov, RvCanvas3D canvas, Points.Point3d pToProject, final Vectors.Vector3d vNormal, double radius);

	int nbVerticesOverlay();

	Points.Point2i vertexOverlay(int i, RvCanvas3D canvas);

	/**
	 * Get the index of the selected overlay vertex for this item in the given canvas.
	 */
	int selectedVertexOverlayIndex(Canvas3D projectedCanvas);

	boolean selectOverlay(int x, int y, RvCanvas3D canvas);

	void resumeGhostMode();

	/**
	 * Must be paired with selectedVertexOverlayIndex on the same Canvas3D, because the index is
	 * stored per canvas.
	 */
	void setSelectedVertexOverlayIndex_DUM(int index, Canvas3D projectedCanvas);

	boolean setSelectedVertexIndex(int index);

	boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D canvas);

	void setFullyCreated(boolean bFullyCreated);

	boolean isFullyCreated();

	void fireEvent(RvDEItemEvent.Type type, boolean bLight, Object userData);

	/**
	 * Get a brand new point containing a copy of a vertex in the list of vertices of this item.
	 * 
	 * @param i
	 *            The index of the vertex, which should range from 0 to nbVertices() - 1. No validation is made here.
	 * @param bOverlay
	 *            Whether to pick stuff from the shape or from the overlay shape.
	 * @return A brand new point containing a copy of the i<sup>th</sup> vertex in the list.
	 */
	Points.Point3f getCopyVertex(int i, boolean bOverlay);

	int nbVertices();

	int selectedVertexIndex();
}
