package unnamed;

import geom.FloatVector3;
import geom.Matrix42;

import annotations.NonNull;

import java.awt.event.MouseEvent;

public class AxisHandle extends PointCloudNode
{
    private final ProjectContext2 context;

    public AxisHandle(@NonNull ProjectContext2 context)
    {
        super(Settings3.defaults(), context.getOwner());

        this.context = context;
        this.setLocked(this.context.getIndex(), false);
        this.setComputeEnabled(false);
        FloatVector3 o = Context.current().getView().getDirection();

        float scale = 0;

        int index = Context.indexOf(context);

        Matrix42 t = MatUtil.newMatrix();

        t.setTranslation(new FloatVector3(scale * (index == 1 ? -1 : 1) * o.x, scale * (index == 1 ? -1 : 1) * o.y, scale * (index == 1 ? -1 : 1) * o.z));

        Matrix42 m = MatUtil.combine(new Matrix42[] {t, getMatrix()});

        setAnchorTransform(AnchorMode.MATRIX, m, false);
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
        Platform2.requestRepaint();
    }
}
