package unnamed;

import tuples.Vectors.Vector3f;

import org.jogamp.vecmath.Tuple3f;

public class CameraTargetHelper {

    public ModelView view;

    public CameraTargetHelper(EmbeddedPanel panel) {

        final view.gen.RvPanel p = panel.panel();

        if (p instanceof ModelView) {
            view = (ModelView) p;
        }
    }

    /**
     * Return true if the panel's view is a model view
     */
    public boolean hasView() {
        if (view != null) {
            return true;
        }
        return false;
    }

    private static AxisFrame buildCameraTarget(BaseCompliance c) {
        if (c == null) {
            return null;
        }
        final AxisFrame input = c.getSettings();
        final PageLayout2 p = Context.getLayout();

        // Return input object if no layout is available
        if (p == null) {
            return input;
        }
        // Take the layout's frame, placed at the input's origin
        final AxisFrame result = new AxisFrame(p.getSettings());
        result.setOrigin(input.getOrigin());
        if (Context.modeOf(p) == 0) {
            // Negate the frame's forward and up axes
            final Vector3f eye = new Vector3f(result.getForward());
            eye.negate();
            final Vector3f up = new Vector3f(result.getUp());
            up.negate();
            result.setCameraPose(eye, GeometryUtil.cross(up, eye), false, false);
        }

        return result;
    }

    /**
     * Return the camera target for the content of the current node
     */
    public static AxisFrame getCameraTarget() {
        final TrackNode tree = Context.getCurrentNode();
        return buildCameraTarget(tree != null && tree.getContent() instanceof BaseCompliance ? (BaseCompliance) tree.getContent() : null);
    }

}
