/*
 * Presents a rectangular crop of another image as an image of its own. The uncropped image is
 * looked up in the ImageCache target on each call to getDelegate, and persistence, storage kind,
 * file path and compressed size are forwarded to it. Loading registers this crop as a listener on
 * the delegate, fetches its pixels and cuts out the region with crop. Two crops are the same when
 * both source and region are equal, and getSource reports a new ImageSource carrying the region,
 * so the crop has its own key.
 */
package app.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import rv3D.NotNull;
import unnamed.ImageBytesReader;
import unnamed.Log;

class CropImage extends AbstractImage implements Filter<BufferedImage> {

    /**
     * Key for finding the uncropped image in the cache; the delegate is never held directly, so
     * each forwarded call repeats the lookup.
     */
    private final ImageSource source;
    private final CropRegion region;

    public @NotNull AbstractImage getDelegate() {return getTarget().get(source);}
    /**
     * Narrows the target to ImageCache; the constructor only accepts an ImageCache, so the cast
     * holds for objects built here.
     */
    @Override public ImageCache getTarget() {return (ImageCache) super.getTarget();}

    CropImage(ImageSource source, CropRegion region, ImageCache target) {
        super(source.imageType, target);
        assert source != null;
        assert region != null;
        this.source = source; this.region = region;
    }

    @Override public boolean isLoaded() {return region != null || getDelegate().isLoaded();}
    @Override public boolean isPersistent(boolean allowLazy) {return getDelegate().isPersistent(allowLazy);}
    @Override public Kind getStorage() {return getDelegate().getStorage();}
    @Override public Path getFilePath() {return getDelegate().getFilePath();}

    @Override protected <G> boolean isSameAs(CacheEvent<G> obj) {
        if(obj instanceof CropImage) {
            CropImage that = (CropImage) obj;
            return source.equals(that.source) && region.equals(that.region);
        }
        return false;
    }
    @Override public long getSizeInBytes(boolean uncompressed) {
        // Uncompressed size is reported as zero, while the compressed size is the delegate's,
        // since the crop has no file of its own.
        return uncompressed ? 0 : getDelegate().getSizeInBytes(false);
    }
    @Override protected void registerListener() {getDelegate().removeListener(this);}

    @Override
    public String toString() {return String.format(strings[0], region.toString(), super.toString(), getDelegate().toString());}

    BufferedImage crop(BufferedImage img) {
        if(img == null)
            return null;
        int w = region.width,
            h = region.height,
            x = region.x,
            y = region.y;
        // A width of zero or one wider than the image means full width; a negative width is
        // measured back from the right edge, e.g. image width 100, x 10, width -5 gives 100 - 10 -
        // 5 = 85.
        if(w == 0 || w > img.getWidth()) w = img.getWidth();
        else if(w < 0) w = img.getWidth() - x + w;
        if(h == 0 || h > img.getHeight()) h = img.getHeight();
        else if(h < 0) h = img.getHeight() - y + h;
        // Clamp so the box ends at the image edge: x 90 and width 20 on a 100-wide image give
        // width 10.
        if(x + w > img.getWidth()) w = img.getWidth() - x;
        if(y + h > img.getHeight()) {Log.Logger2.debug(strings[1] + region.toString());  h = img.getHeight() - y;}
        // Keep at least one pixel so subimage always gets a positive size, even when x or y lies
        // at or past the edge.
        if(w <= 0) w = 1;
        if(h <= 0) h = 1;
        // Any exception from subimage, such as an origin outside the image, yields null instead of
        // propagating.
        try{
            return ImageBytesReader.subimage(img, x, y, w, h);
        } catch (Exception e) {return null;}
    }

    /**
     * Registers on the delegate before fetching so this crop is notified about it, then crops the
     * result; a null fetch gives null.
     */
    @Override protected BufferedImage loadImage() throws IOException {return crop(getDelegate().addListener(this).fetchImage());}

    @Override public CropImage addListener(@NotNull Filter<? super BufferedImage> listener) {
        super.addListener(listener);
        getDelegate().addListener(this);
        return this;
    }

    @Override public void removeListener(Filter<? super BufferedImage> listener) {
        super.removeListener(listener);
    }

    @Override public boolean isReady() {
        if(getDelegate() == null || super.isReady()) return true;
        getDelegate().removeListener(this);
        return getDelegate().isReady();
    }

    /**
     * Before pixels exist, the raw region size is reported, which may be zero or negative under
     * the rules in crop.
     */
    @Override public int getWidth() {return getImage() != null ? getImage().getWidth() : region.width;}
    @Override public int getHeight() {return getImage() != null ? getImage().getHeight() : region.height;}
    @Override public boolean matches(CacheEvent<? extends BufferedImage> obj) {
        return isActive() && getDelegate() != null && getDelegate().isSameAs(obj);}
    @Override public @NotNull ImageSource getSource() {return new ImageSource(source.origin, getImageType(), region, source.metadata());}

    // <editor-fold defaultstate="collapsed" desc="<Obfuscation>">
    private static final String[] strings = decodeStrings();

    // each chunk is preceded by its length; the first length is given
    private static String[] decodeStrings() {
        // Table read by toString as a format string and by crop for its clamp log message.
        String[] out = new String[2];
        int[] mask = {6, 87, 76, 4, 88, 64, 82};
        int key = 1;
        String data = "";
        int count = 0, pos = 0, length = 11;
        while(true) {
            char[] chars = data.substring(pos, pos + length).toCharArray();
            int i = 0;
            do {
                chars[i] = (char)(chars[i] ^ (key ^ mask[i % 7]));
                i++;
            } while(i < chars.length);
            out[count++] = new String(chars).intern();
            pos += length;
            if(pos >= data.length())
                return out;
            length = data.charAt(pos++);
        }
    }
    // </editor-fold>
}
