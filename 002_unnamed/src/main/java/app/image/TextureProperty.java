package app.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import unnamed.ImageBytesReader;
import unnamed.Log;

/**
 * A cached texture loaded from an image property, keeping one texture copy
 * per Canvas3D.
 */
public class TextureProperty
        extends CacheEvent<Texture>
        implements TextureCache<BufferedImage> {
    private final static String[] messages;

    static {
        String[] strings = new String[4];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\b';
        int position = -1;
        int seed = 127;
        boolean second = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 100;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 61;
                        break;
                    case 4:
                        key = 83;
                        break;
                    case 5:
                        key = 82;
                        break;
                    default:
                        key = 77;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (second) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0006';
            position = -1;
            seed = 52;
            second = true;
        }
        messages = strings;
    }

    @NotNull
    private final AbstractImage property;
    /**
     * A Map of Textures keyed by the Canvas3D they are used by.
     *
     * Replacing the value clears this Map, so that later calls to
     * getTexture() clone a new copy.
     */
    private final Map<Canvas3D, Texture>
            texturesByCanvas = Collections.synchronizedMap(new HashMap<>());

    @Override
    public TextureProperty withListener(TextureCache<? super Texture> listener) {
        return (TextureProperty) super.withListener(listener);
    }

    /**
     * Returns a new Texture Property for the specified image locator.
     */
    protected static TextureProperty create(ImageCache cache,
            @NotNull Locator locator) {
        Objects.requireNonNull(locator, messages[3]);
        return new TextureProperty(locator, cache);
    }

    private TextureProperty(Locator locator, ImageCache cache) {
        super(Texture.class, cache);
        property = Objects.requireNonNull(cache.fetch(locator.key));
        //noinspection unchecked
        getProperty().addListener((TextureCache) this);
    }

    /**
     * Returns the texture copy for the given canvas, cloning it on first use.
     *
     * @return the texture copy, or null while the property is not available.
     */
    public Texture getTexture(Canvas3D key) {
        if (!isAvailable()) {
            return null;
        }
        return texturesByCanvas.computeIfAbsent(key, k -> copyTexture());
    }

    @Override
    protected void setValue(Texture value) {
        Texture old = getValue();
        super.setValue(value);
        if (old != value) {
            texturesByCanvas.clear();
        }
    }

    /**
     * Clones the current texture and copies its boundary modes and filters.
     * 
     * @return a copy of the TextureProperty's texture, or null if there is none
     */
    private Texture copyTexture() {
        Texture texture = getValue();
        if (texture == null) {
            Log.logger.debug(messages[1]);
            return null;
        }
        Texture copy = (Texture) texture.cloneNodeComponent(false);

        copy.setBoundaryModeS(texture.getBoundaryModeS());
        copy.setBoundaryModeT(texture.getBoundaryModeT());
        copy.setMagFilter(texture.getMagFilter());
        copy.setMinFilter(texture.getMinFilter());
        return copy;
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        if (getProperty() != null) {
            getProperty().setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    @Override
    @SuppressWarnings ("unchecked")
    protected <T> boolean sameValue(CacheEvent<T> c1) {
        if (c1 instanceof TextureProperty) {
            TextureProperty t1 = (TextureProperty) c1;
            if (getProperty() == null) {
                return this == t1;
            }
            return getProperty().sameValue(t1.getProperty());
        }
        return false;
    }

    @Override
    public long byteLength(boolean approx) {
        return approx ? 0 : getProperty().getSizeInBytes(false);
    }

    @NotNull
    public AbstractImage getProperty() {
        return property;
    }

    @Override
    public boolean isEditable(boolean approx) {
        return getProperty().isPersistent(approx);
    }

    @Override
    protected Texture readValue() throws IOException {
        @SuppressWarnings ("unchecked")
        BufferedImage buffer = getProperty().addListener((TextureCache) this)
                .getBytes();
        return ImageBytesReader.toTexture(buffer);
    }

    @SuppressWarnings ("unchecked")
    @Override
    protected void detach() {
        getProperty().removeListener((TextureCache) this);
    }

    @Override
    public String toString() {
        String me = super.toString();
        String src = String.valueOf(getProperty());
        return messages[0] + me + messages[2] + src;
    }

    /**
     * Returns the default property.
     */
    @NotNull
    public static TextureProperty getDefault() {
        return InstanceHolder.instance;
    }

    /**
     * Returns the default texture property's result.
     */
    @NotNull
    public static Texture getDefaultTexture() {
        return getDefault().getResult();
    }

    /**
     * Returns the shared property for the default image.
     */
    public static TextureProperty getShared() {
        return Config.cache.lookup(AbstractImage.createDefault());
    }

    /**
     * Returns the default shared result.
     */
    public static Texture getSharedTexture() {
        return getShared().getResult();
    }

    public long getTimestamp() {
        return getProperty().getTimeValue();
    }

    @Override
    public boolean hasChanged(CacheEvent<? extends BufferedImage> from) {
        return isComplete();
    }

    @Override
    public Locator getSource() {
        return Locator.of(getProperty().getSource());
    }

    @Override
    public Kind getStorage() {
        return getProperty().getStorage();
    }

    public static BufferedImage image;
    /**
     * Returns the shared property for an image at the given path, located
     * through path2 when that is given.
     */
    public static TextureProperty
            load(@NotNull Path url, Path path2) {
        Locator locator = null;
        if (path2 != null)
            locator = Locator.of(new ZipArchive(url), path2);
        else
            locator = Locator.of(SourceKind.GENERIC, url);

        return Config.cache.lookup(locator);
    }
}
