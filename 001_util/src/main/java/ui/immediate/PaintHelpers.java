/*
 * Static helpers for the Paint values an ImmediateModeComponent uses in its idle, hover and
 * pressed states. The setters write straight into the component's paint fields. condition wraps
 * two paints in a PaintCondition that asks a BooleanSupplier again each time it is queried, so the
 * fill follows live state without being set again. image loads a picture through the default
 * ResourceManager and swaps in the error image when loading fails. It can rescale the result, then
 * wraps it in an ImgPaint, which carries the bitmap and its size rather than working as a real
 * fill.
 */
package ui.immediate;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import resource.IOwner;
import resource.ISource;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Helper around common paint types.
 */
public class PaintHelpers {


    /**
     * Fully transparent colour, passed to PaintCondition as the default when the selected paint is
     * null.
     */
    private static final Paint NULL = new Color(0,0,0,0);

    private PaintHelpers(){};


    /**
     * Gives one paint to all three states, so the component looks the same whether idle, hovered
     * or pressed.
     */
    public static void setAllPaints(ImmediateModeComponent c, Paint p){
        setIdlePaint(c, p);
        setHoverPaint(c, p);
        setPressedPaint(c, p);
    }

    public static void setIdlePaint(ImmediateModeComponent c, Paint p){
        c.m_idle = p;
    }

    public static void setHoverPaint(ImmediateModeComponent c, Paint p){
        c.m_hover = p;
    }

    public static void setPressedPaint(ImmediateModeComponent c, Paint p){
        c.m_pressed = p;
    }


    public static Paint condition(Paint paintIfTrue, Paint paintIfFalse, BooleanSupplier condition){
        // The argument order flips here: the constructor takes the false paint before the true
        // one.
        return new PaintCondition(condition, paintIfFalse, paintIfTrue);
    }


    /**
     * Image-backed paint whose size comes from the wrapped image, so a button built from it takes
     * that image's dimensions.
     */
    public  static final class ImgPaint implements Paint
    {

        private final BufferedImage m_image;

        private ImgPaint(BufferedImage image)
        {
            m_image = image;
        }

        @Override
        public int getTransparency()
        {
            return m_image.getTransparency();
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
        {
            // Any attempt to use this as a Graphics2D fill ends here, so drawing code must
            // recognise ImgPaint and draw getImage() itself.
            throw new UnsupportedOperationException("immediate mode helper failed to detect image");
        }

        public int getWidth(){
            return m_image.getWidth();
        }

        public int getHeight(){
            return m_image.getHeight();
        }

        public BufferedImage getImage()
        {
            return m_image;
        }

    }

    static final class PaintCondition implements Paint {

        private final BooleanSupplier m_condition;
        private final Paint m_paintIfFalse;
        private final Paint m_paintIfTrue;

        private PaintCondition(BooleanSupplier condition, Paint paintIfFalse, Paint paintIfTrue){
            m_condition = condition;
            m_paintIfFalse = paintIfFalse;
            m_paintIfTrue = paintIfTrue;
        }

        @Override
        public int getTransparency() {
            Paint p = getCurrent();
            if (p != null){
                return p.getTransparency();
            }
            // Fallback when no paint was chosen: translucent makes no promise about opacity.
            return Transparency.TRANSLUCENT;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
            Paint p = getCurrent();
            return p.createContext(cm, deviceBounds, userBounds, xform, hints);
        }

        @NotNull
        public Paint getCurrent(){
            // Asks the supplier on every call, so getTransparency and createContext each evaluate
            // it again and can get different answers if the condition changes in between.
            return RvUtil.defaultIfNull(m_condition.getAsBoolean() ? m_paintIfTrue : m_paintIfFalse, NULL);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ImgPaint image(Path path, int fit, Object lifeLine)
    {
        // Shortcut that resolves the path against the application package source.
        return image(path, StreamResource.Source.APP_PACKAGE, fit, lifeLine);
    }

    /**
     * Tries to load the given res (using the default resource manager), logs an error message and falls back
     * to the error image if it fails.
     * If fit is nonzero will scale the image to fit the given dimension.
     * The image is owned by the given lifeLine : as long as lifeLine is alive image won't be garbage collected
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> ImgPaint image(T path, ISource<T> type, int fit, Object lifeLine)
    {
        ImageResource res = ResourceManager.DEFAULT.getImage(type, path);
        BufferedImage image = res
                        .addOwner(IOwner.garbageLinked(lifeLine))
                        .tryToLoadNow();
        // A failed load does not throw: it is logged and replaced by the shared error image, so
        // the caller still receives a paint.
        if (image == null)
        {
            Rvlog.logger.error("can't load icon at %s", path.toString());
            image = ImageResource.GetError().tryToLoadNow();
        }
        if (fit != 0)
        {
            image = RvUtilImage.getImageConstrainedSize(image, fit);
        }
        return new ImgPaint(image);
    }


}
