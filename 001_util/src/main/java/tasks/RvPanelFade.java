/*
 * Draws a timed colored veil over one 3D panel and is also a future that completes when the
 * animation time has elapsed. The constructor records the start time and registers the object as
 * an overlay contributor with the current app state and as a render listener on the panel's
 * canvas. It also schedules completion after the duration. On each overlay pass the elapsed
 * fraction is mapped by the fade mode to an alpha, and the panel area is filled in scaled pixels.
 * With removeWhenDone, normal completion unregisters both hooks; speedup shortens the duration but
 * keeps the fraction already done.
 */
package tasks;

import app.appstate.RvAppState;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.threed.RvCanvas3DRenderListener;

/** a fade in, fade out of the 3D panel */
public final class RvPanelFade extends CompletableFuture<Boolean> implements IRvCanvasOverlayContributor, RvCanvas3DRenderListener
{

    /** how to the canvas is rendered over its clean state */
    public enum FadeMode {
        FADE_IN {
            @Override
            float alpha(float ratioDone)
            {
                // The veil clears over time: at ratio 0.25 the alpha is 0.75, and after the end it
                // stays at 0.
                return RvUtil.clamp(1f - ratioDone, 0f, 1f);
            }
        },
        FADE_OUT {
            @Override
            float alpha(float ratioDone)
            {
                // The veil thickens over time, and the clamp holds it fully opaque once the ratio
                // passes 1.
                return RvUtil.clamp(ratioDone, 0f, 1f);
            }
        },
        /** hide the panel for a laps of time */
        HIDE {
            @Override
            float alpha(float ratioDone)
            {
                return 1;
            }
        },
        NOTHING {
            @Override
            float alpha(float ratioDone)
            {
                return 0;
            }
        };
        abstract float alpha(float ratioDone);
    }

    /** started at creation */
    private long m_startTime;
    private int m_duration;
    private Color m_fadeColor = new Color(0, 0, 0);
    private final RvPanel m_panel;
    private final FadeMode m_fadeMode;

    private boolean m_removeWhenDone;
    private double m_scale;


    /**
     * 
     * @param panel              panel under process
     * @param fadeMode           how the overlay evolves over time
     * @param timeInMilliseconds time of the animation
     * @param removeWhenDone     detach from the panel once completed
     */
    public RvPanelFade( //
        RvPanel panel, // 
        FadeMode fadeMode, int timeInMilliseconds, //
        boolean removeWhenDone)
    {
        m_panel = panel;
        m_fadeMode = fadeMode;
        m_startTime = System.currentTimeMillis();
        m_duration = timeInMilliseconds;
        // Registration only happens when there is a current app state.
        RvAppState.ifCurrent(as -> as.addOverlayContributor(this));
        // Schedules complete(true) once the duration, converted to nanoseconds, has passed.
        RvPanelActionHelper.callLater(() -> this.complete(true), TimeUnit.MILLISECONDS.toNanos(timeInMilliseconds), 0);

        panel.canvas().addRenderListener(this);

        m_removeWhenDone = removeWhenDone;
        if (removeWhenDone)
            thenRun(this::remove);

        // Converts panel size to device pixels: with a scale of 2.0, an 800x600 panel is filled as
        // 1600x1200.
        m_scale = panel.getGraphicsConfiguration().getDefaultTransform().getScaleX();
    }

    @Override
    public boolean isActive(RvPanel panel)
    {
        // Paints only for the panel this fade was built for.
        if (panel == m_panel)
            return true;
        else
            return false;
    }

    @Override
    public boolean onRenderPhase(Phases phase)
    {

        return true;
    }

    @Override
    public boolean complete(Boolean value)
    {
        return super.complete(value);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        return super.cancel(mayInterruptIfRunning);
    }

    public void remove()
    {
        m_panel.canvas().removeRenderListener(this);
        RvAppState.ifCurrent(as -> as.removeOverlayContributor(this));
    }

    @Override
    public boolean completeExceptionally(Throwable ex)
    {
        Rvlog.logger.error(RvUtil.sprintf("error during the %s : %s", m_fadeMode.name(), Rvlog.toString(ex)));
        // Logs the failure and ends with a false result instead of exceptional completion.
        return complete(false);
    }

    @Override
    public boolean drawOverlay( //
        Graphics2D gg, RvAppState.FrameType frameType, RvPanel panel)
    {
        // Stops painting as soon as the future is done, even if remove has not yet run.
        if (isDone() && m_removeWhenDone)
            return false;

        final float ratioDone = (float) currentRatio();
        final float alpha = m_fadeMode.alpha(ratioDone);

        final double w = m_scale * panel.getWidth(), //
          h = m_scale * panel.getHeight();

        Composite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, //
            Math.min(Math.max(alpha, 0), 1));

        // The previous composite and color are restored so that later painting is not tinted.
        Composite oldAC = gg.getComposite();
        Color oldColor = gg.getColor();
        gg.setComposite(ac);
        gg.setColor(m_fadeColor);

        gg.fillRect(0, 0, (int) w, (int) h);
        gg.setComposite(oldAC);
        gg.setColor(oldColor);
        return false;
    }

    private double currentRatio()
    {
        return (double) (System.currentTimeMillis() - m_startTime) / (double) m_duration;
    }

    /** make the process faster by this factor */
    public void speedup(float factor)
    {
        long now = System.currentTimeMillis();
        int speedupd_DurationInMs = (int) (m_duration / factor);
        double percentage_done = currentRatio();

        // If the duration is 1000 ms, 400 ms have elapsed and the factor is 2, the new duration is
        // 500 and the start moves to now minus 200. The ratio stays 0.4 and the fade ends 300 ms
        // from now.
        m_startTime = now - (long) (speedupd_DurationInMs * percentage_done);
        m_duration = speedupd_DurationInMs;
        long remainingMs = Math.max(0, expectedEndTime() - now);
        // The earlier scheduled completion still runs, and whichever comes first completes the
        // future; later calls return false.
        RvPanelActionHelper.callLater(() -> this.complete(true), TimeUnit.MILLISECONDS.toNanos(remainingMs), 0);
    }

    /** in ms (epoch since 1970) */
    private long expectedEndTime()
    {
        return m_startTime + m_duration;
    }
}
