/*
 * A point-cloud node tied to a PageLayout2: it takes the layout's page index, turns off computing,
 * and sets its transform from a translation along the current view direction, negated when the
 * layout's index is 1. It accepts no items, no embedded panels and no focus, and a click only asks
 * for a repaint.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4f;

import rv3D.NotNull;

import java.awt.event.MouseEvent;

public class AxisHandle extends PointCloudNode
{
    private final PageLayout2 context;

    public AxisHandle(@NotNull PageLayout2 context)
    {
        super(ApplicationState.defaults(), context.getOwner());

        this.context = context;
        this.setCurrentIndex(this.context.getPageIndex(), false);
        this.setComputeEnabled(false);
        Vector3f o = Context.current().getView().getDirection();

        // With scale at 0, every component of the translation is zero whatever sign the index
        // picks.
        float scale = 0;

        int index = Context.indexOf(context);

        Mat4f t = MatUtil.identity();

        t.setTranslation(new Vector3f(scale * (index == 1 ? -1 : 1) * o.x, scale * (index == 1 ? -1 : 1) * o.y, scale * (index == 1 ? -1 : 1) * o.z));

        Mat4f m = MatUtil.combine(new Mat4f[] {t, getMatrix()});

        setTransform(m);
    }

    @Override
    public boolean acceptsItem(BaseItem item)
    {
        return false;
    }

    @Override
    public boolean canFocus()
    {
        return false;
    }

    @Override
    public boolean acceptsEmbedded(EmbeddedPanel panel)
    {
        return false;
    }

    @Override
    public void handleClick(MouseEvent e)
    {
        PlatformInfo.requestRepaint();
    }
}
