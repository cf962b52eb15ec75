/*
 * Wraps an image already in memory as a cache entry. The constructor converts the image to a
 * BufferedImage of the source's image type and stores it once, after which setImage and loadImage
 * refuse further work. Storage is RAM, the entry is never persistent and has no file path.
 * fromImage stores an image in the shared cache under a source built from the image itself, and
 * the three placeholder entries are made this way at class initialisation. writeTo saves the
 * pixels to a file and returns the file-backed entry the cache holds for that path.
 */
package app.image;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;
import unnamed.ImageBytesReader;
import unnamed.ImageFormat;
import unnamed.Log;
import unnamed.Placeholder;

class RamImage extends AbstractImage {

    // decoded before the static images below are built
    private static final String[] strings = decodeStrings();

    @NotNull
    final ImageSource source;

    /**
     * Uses the image held by the source's origin, cast to Image.
     */
    public RamImage(ImageSource src, ImageCache target) {this(src, (Image) src.origin.image, target);}

    public RamImage(ImageSource src, Image ldedImg, ImageCache target) {
        super(src.imageType, target);
        source = Objects.requireNonNull(src, strings[9]);
        // Only in-memory origins are accepted here.
        if(!source.origin.isInMemory())
            throw new IllegalArgumentException(strings[4]);
        BufferedImage bi;
        // A BufferedImage goes through the image type's convert; any other Image is painted onto a
        // new BufferedImage of the type's best pixel type, sized by getWidth(null) and
        // getHeight(null).
        if(ldedImg instanceof BufferedImage)
            bi = src.imageType.convert((BufferedImage) ldedImg);
        else {
            bi = new BufferedImage(ldedImg.getWidth(null), ldedImg.getHeight(null), src.imageType.getBestType());
            Graphics g = bi.getGraphics();
            g.drawImage(ldedImg, 0,0,null);
            g.dispose();
        }
        // Calls the superclass directly, because this class's own setImage override throws.
        super.setImage(bi);
    }

    @Override
    public boolean isLoaded() {
        return getImage() != null;
    }

    @Override
    protected void setImage(BufferedImage bi) {throw new UnsupportedOperationException(strings[1]);}
    /**
     * Relies on the image stored by the constructor, since setImage is blocked afterwards.
     */
    @Override public int getWidth() {return getImage().getWidth();}
    @Override public int getHeight() {return getImage().getHeight();}

    @Override public Path getFilePath() {return null;}
    @Override protected BufferedImage loadImage() throws IOException {throw new UnsupportedOperationException(strings[6]);}
    /**
     * Release does nothing: loadImage throws, so the pixels here could not be rebuilt if dropped.
     */
    @Override void onRelease() {}

    @Override public synchronized void setCached(boolean cached) {}
    @Override public Kind getStorage() {return Kind.RAM;}

    @Override
    protected <R> boolean isSameAs(CacheEvent<R> obj) {
        // Identity comparison: two entries match only when they wrap the very same BufferedImage
        // object.
        return obj instanceof RamImage && getImage() == ((RamImage) obj).getImage();
    }

    @Override
    public long getSizeInBytes(boolean uncompressed) {
        // Counts data buffer elements, not bytes; for a 10x10 image packed as one int per pixel
        // that is 100.
        return getImage() == null ? 0 : getImage().getRaster().getDataBuffer().getSize();
    }

    @Override
    public String toString() {
        final var str = super.toString();
        return strings[3] + str + strings[5] + (getImage() == null ? strings[0] : strings[2] + getImage().toString());
    }

    @Override
    public boolean isPersistent(boolean allowLazy) {return false;}

    private static final Filter<BufferedImage> loader = Filter.noop();

    /**
     * Builds a source from the image, stores it in the shared cache and attaches the no-op loader
     * filter to the returned entry.
     */
    public static AbstractImage fromImage(BufferedImage img) {
        var src = ImageSource.ofImage(img);
        var diag = Config.cache;
        return diag.put(src, img).addListener(loader);
    }


    @Override
    public AbstractImage writeTo(File file, ImageFormat format) {
        if(getImage() == null) {Log.Logger2.error(strings[8]); return null;}
        ImageBytesReader.write(getImage(), file, format);
        // Re-reads the written file through the cache under a generic file source, so the result
        // is a file-backed entry, not this RAM one; it is marked uncached, and if invalid an error
        // is logged but the entry is still returned.
        var cpy = Config.cache.get(ImageSource.ofFile(SourceKind.GENERIC, file.toPath()));
        cpy.setCached(false);
        if(!cpy.isValid()) Log.Logger2.error(strings[7] + file);
        return cpy;
    }

    @Override public @NotNull ImageSource getSource() {return source;}

    /**
     * Built during class initialisation through fromImage, after the string table above has been
     * filled.
     */
    static final AbstractImage transparent = fromImage(Placeholder.TRANSP.image);
    static final AbstractImage white = fromImage(Placeholder.WHITE.image);
    static final AbstractImage error = fromImage(Placeholder.ERROR.image);

    // <editor-fold defaultstate="collapsed" desc="<Obfuscation>">
    private static String[] decodeStrings() {
        String[] out = new String[10];
        // Fills ten slots from two runs, each with its own first length and key; the count
        // returned by the first run is where the second run starts writing.
        int count = decodeInto(out, 0, "", '\t', 36);
        decodeInto(out, count, "", ',', 12);
        return out;
    }

    // each chunk is preceded by its length; the first length is given
    private static int decodeInto(String[] out, int count, String data, int length, int key) {
        int[] mask = {97, 108, 37, 17, 115, 74, 82};
        int pos = 0;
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
                return count;
            length = data.charAt(pos++);
        }
    }
    // </editor-fold>
}
