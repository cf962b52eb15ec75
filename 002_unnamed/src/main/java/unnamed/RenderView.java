package unnamed;

import app.project.RvProject;

import tuples.Points.Point2i;

/**
 * A 3D view that shows tiles: its id, the camera values the point shaders need, and the group
 * each layer's tiles are shown in.
 */
public interface RenderView {
    int getId();

    Point2i getEye();

    double getFov();

    double getNear();

    TileGroup getGroup(ViewLayer layer, RvProject project);
}
