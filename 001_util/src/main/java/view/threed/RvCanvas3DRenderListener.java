package view.threed;

import view.gen.RvCanvas3D;

public interface RvCanvas3DRenderListener
{
    /**
     * PRE_RENDER listeners may cancel the frame by returning true from onRenderPhase.
     */
    public static enum Phases
    {
        PRE_RENDER,
        POST_RENDER

    };

    /**
     *
     * @param ph
     * @return wether the rendering needs to be cancelled
     */
    public boolean onRenderPhase(Phases ph);

    /**
     * Optional hook, empty by default, so listeners that keep no per-canvas state need not
     * implement it.
     */
    default void onRemoved(RvCanvas3D cnv)
    {
    };
};
