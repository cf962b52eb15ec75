package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Points.Point3d;

import rv3D.NotNull;
import rv3D.Nullable;

import resource.Resource;
import resource.ResourceManager;
import resource.IOwner;
import resource.ImageDescriptor;
import resource.TextureResource;

import pov.LocImageType;
import pov.panoramic.RvPanoResourcePack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple2i;

public class TextLabelShape extends AnimatedItem implements IOwner<Texture>
{
    private static final TextureCache emptyTexture = TextureCache.EMPTY;

    private static final BuiltinTexture transparent = BuiltinTexture.TRANSP;

    private static final double TWO_PI      = Math.PI * 2;
    private static final int    baseSegments = 50;
    private static final int    minSegments = 3;
    private static final boolean SHOW_OUTLINE = true;
    private static final boolean HIDE_OUTLINE = false;

    protected final Uniform  outlineWidth;
    protected final Uniform  glowX;
    protected final Uniform  glowY;
    protected final Uniform offset;
    protected final Uniform  lineSpacing;
    protected final Uniform    fadeRadius;

    static final int TEXTURE_UNIT_COLOR = 0;
    static final int TEXTURE_UNIT_DEPTH = 1;
    static final int TEXTURE_UNIT_ACTIVE = 2;
    static final int TEXTURE_UNIT_MASK = 3;
    static final int TEXTURE_UNIT_PATCH_COLOR = 4;
    static final int TEXTURE_UNIT_PATCH_DEPTH = 5;

    private int column;
    private int row;
    @NotNull
    private final RvPanoResourcePack owner;

    private static final HashMap<ByteQuad, Geometry> geometryCache = new HashMap<>();

    private TextureResource texture2;
    private final float radius;
    private final Shape3D shape;
    private LocImageType textMode;
    private final ShaderRegistry shaderRegistry = texture;
    private boolean disposed;

    private static final String[] STRINGS;

    static {
        // Two packed tables; every entry is preceded by its length.
        String[] strings = new String[18];
        int count = unpack(strings, 0, "", '\u000f', 59);
        unpack(strings, count, "", '\u000b', 121);
        STRINGS = strings;
    }

    private static int unpack(String[] out, int count, String packed, int length, int key)
    {
        int pos = -1;
        while (true) {
            pos++;
            out[count++] = decode(packed.substring(pos, pos + length), key);
            pos += length;
            if (pos >= packed.length()) {
                return count;
            }
            length = packed.charAt(pos);
        }
    }

    private static String decode(String text, int key)
    {
        char[] chars = text.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 32;
                    break;
                case 4:
                    mask = 33;
                    break;
                case 5:
                    mask = 40;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private TextLabelShape(StationScene prefs, int i, int j, Geometry geometry, boolean abscissaLtZero, float radius,
                           LocImageType textMode, @NotNull RvPanoResourcePack doc)
    {
        super(STRINGS[6], prefs);
        this.radius = radius;
        this.textMode = textMode;

        outlineWidth = shaderRegistry.createUniform(appearance,
                STRINGS[17], Float.class);
        glowX     = shaderRegistry.createUniform(appearance, STRINGS[8], Float.class);
        glowY    = shaderRegistry.createUniform(appearance, STRINGS[3], Float.class);
        offset = shaderRegistry.createUniform(appearance, STRINGS[14], Point2i.class);
        lineSpacing = shaderRegistry.createUniform(appearance, STRINGS[16],
                Float.class);
        fadeRadius = shaderRegistry.createUniform(appearance, STRINGS[7], Float.class);

        outlineWidth.setDefault(0.f);
        glowX.setDefault(0.f);
        glowY.setDefault(0.f);
        offset.setDefault(new Point2i(0,0));
        lineSpacing.setDefault(0.f);
        fadeRadius.setDefault(0.f);

        this.owner = Objects.requireNonNull(doc);
        shape = new Shape3D(geometry);
        shape.setAppearance(appearance);
        transform.addChild(shape);

        this.column = i;
        this.row = j;
        Transform3D t3d = new Transform3D();
        t3d.rotY(Math.PI / 2);
        t3d.setScale(radius);
        transform.setTransform(t3d);
    }

    public TextureResource getTexture() {
        if (null != texture2) {
            return texture2;
        }

        if (null != owner) {
            final LocImageType path = owner.getParams().isMipMapMulti() ? LocImageType.UHD : textMode;
            final var ref = owner.describe(path.mipMap(row, column));
            texture2 = ResourceManager.DEFAULT.getTexture(ImageDescriptor.create(ref)).addOwner(this);
        }
        return texture2;
    }

    public void applyTextureMaps(Map<TextureLayer, @NotNull Holder<TextureCache>> maskTextures,
                                 Map<TextureLayer, TextureResource> textures) {

        // Resolve the text texture and its paired depth map
        final TextureResource depthTex = resolveTexture(textures, TextureLayer.TEXT_DEPTH);
        final TextureResource textTex = resolveTexture(textures, TextureLayer.TEXT_COLOR);

        shaderRegistry.setTexture(appearance,  0, textTex);
        shaderRegistry.setTexture(appearance,  1, depthTex);
        shaderRegistry.setTexture(appearance,  3, resolveColorTexture(maskTextures, TextureLayer.TEXT_MASK_Z));
        shaderRegistry.setTexture(appearance,  4, resolveColorTexture(maskTextures, TextureLayer.TEXT_PATCH_COLOR_Z));
        shaderRegistry.setTexture(appearance,  5, resolveColorTexture(maskTextures, TextureLayer.TEXT_PATCH_DEPTH_Z));

        glowX.set(depthTex.isReady() ? 1.f : 0.f);
    }

    private TextureResource resolveTexture(Map<TextureLayer, TextureResource> textures,
                                    TextureLayer key) {
        TextureResource texture = textures.get(key);
        if (null != texture && texture.isReady())
        {
            return texture;
        }
        return TextureResource.getTransparent();
    }

    private TextureCache resolveColorTexture(Map<TextureLayer, Holder<TextureCache>> maskTextures,
                                       TextureLayer key)
    {
        Holder<TextureCache> maskData = maskTextures.get(key);
        Object value;
        if (null != maskData && (value = maskData.get())
                instanceof TextureCache)
        {
            return (TextureCache) value;
        }
        return transparent.texture;
    }

    @Override
	public void setParameters(Float farOutlineWidth, Float farLineSpacing, Float farFadeRadius,
						  Float nearOutlineWidth, Tuple2i offset, Float nearLineSpacing,
						  Float nearFadeRadius)
	{
		super.setParameters(farOutlineWidth, farLineSpacing, farFadeRadius, nearOutlineWidth, offset,
					  nearLineSpacing, nearFadeRadius);

		outlineWidth.set(nearLineSpacing);
		glowX.set(farOutlineWidth);
		glowY.set(farLineSpacing);
		this.offset.set(offset);
		lineSpacing.set(nearOutlineWidth);
		fadeRadius.set(farFadeRadius);

        shaderRegistry.setUniform(appearance, STRINGS[12], nearFadeRadius);
	}

    @Override
    public void applyState(@NotNull AnimationType state)
    {
		Objects.requireNonNull(state);

		if (null == appearance || disposed)
		    return;

        if (state == this.state) {
            return;
        }
        this.state = state;

        switch (state)
        {
            case HIDDEN:
                setTexture(null);
                break;
            case SHOWN:
                running = false;
                TextureResource texture = getTexture();
                if (texture.isReady()) {
                    setTexture(texture);
                } else {
                    texture.loadAsync().thenAccept(this::onTextureLoaded);
                }
                break;
            case DEBUG:
                setTexture(null); // no placeholder texture
                break;
        }
    }

    @Override
    public synchronized void refresh() {
        disposed = true;
        shaderRegistry.clear(appearance);
        if (null != texture2)
            texture2.freeFrom(this);
        shaderRegistry.setTexture(appearance, 2, emptyTexture);
    }

    /**
     * Creates a new label shape on the view sphere, reusing cached geometry where possible.
     * @param i horizontal cell index
     * @param j vertical cell index
     * @param subdivision view subdivision level
     * @param radius sphere radius, applied as the shape's scale
     * @param textMode path used to select the texture
     * @param doc document instance
     * @return a new label shape.
     */
    public static TextLabelShape create(StationScene prefs, int i, int j,
                                        int subdivision, float radius,
                                        LocImageType textMode, @NotNull RvPanoResourcePack doc) {

        int steps = Math.max(minSegments, (int)Math.ceil(
								baseSegments/subdivision));
        ByteQuad key = new ByteQuad(i, j, subdivision, steps);
        Geometry geom = null;

        if (geometryCache.containsKey(key))
        {
            geom = geometryCache.get(key);

        } else {
            geom = buildGeometry(key);
        }

        return new TextLabelShape(prefs, j, (2 * subdivision - 1) - i, geom,
                i >= subdivision, radius, textMode, doc);
    }

    private static Geometry buildGeometry(ByteQuad key)
    {
	    int vertexCount = 2 + 2 * key.inverse;

        int[] stripCount = new int[key.inverse];
        Arrays.fill(stripCount, vertexCount);
        int vertexNum = vertexCount * key.inverse; // number of verts.
        int vertexFormat = GeometryArray.COORDINATES |
                           GeometryArray.NORMALS | GeometryArray.COLOR_3 |
                           GeometryArray.TEXTURE_COORDINATE_2;
        int[] texCoordSets = new int[] {0, 0, 1};
        int texCoordSetCount = 2;
        double aStart = key.offset / (2.0 * key.range);
	    double bStart = 1.0 - key.size / (double)key.range;
        double deltaA = 1.0 / key.range;
        double deltaB = 1.0 / key.range;

        Point3d ptA = new Point3d();
        Vector3f normA = new Vector3f();
        TexCoord2f texCoordA = new TexCoord2f();
        TexCoord2f texCoordA2 = new TexCoord2f();
        TriangleStripArray tsa = new TriangleStripArray(vertexNum, vertexFormat,
                                                  texCoordSetCount,
                                                  texCoordSets, stripCount);
        Color3f[] colours = new Color3f[] {new Color3f(1, 0, 0.5f),
	                                        new Color3f(0, 1, 0.5f),
	                                        new Color3f(0, 0.5f, 1),
	                                        new Color3f(0.5f, 1, 0),
		                                        };

	    double d = bStart;
        double B = Math.PI / 2 - (d * Math.PI);
        double sinB = Math.sin(B);
        double cosB = Math.cos(B);
        double dR = d;
        double sinBR = sinB;
        double cosBR = cosB;
	    int ouFlag = 0;

	    float[] tex0row = new float[key.inverse + 1];
	    float[] tex1row = new float[key.inverse + 1];

        for (int V = 1; V <= key.inverse; V++)
        {
            // previous row becomes the lower edge of this strip
            dR = d;
            sinBR = sinB;
            cosBR = cosB;

            d = bStart - V * deltaB/key.inverse;
            B = Math.PI / 2 - (d * Math.PI);
            sinB = Math.sin(B);
            cosB = Math.cos(B);

            for (int U = 0; U <= key.inverse; U++)
            {
                double u = aStart + U * deltaA / 2 / key.inverse;
                double a = u * TWO_PI;
                double sinA = Math.sin(a);
                double cosA = Math.cos(a);

                ptA.set(sinA * Math.abs(cosB), sinB, -cosA * Math.abs(cosB));
                normA.set((float) -ptA.x, (float) -ptA.y, (float) -ptA.z);
                texCoordA.x = (float) u;
                texCoordA.y = 1.0f - (float) d;
				if (V == 1) tex0row[U] = texCoordA.x;
				if (V == key.inverse) tex1row[U] = texCoordA.x;
                texCoordA2.x = U / (float)key.inverse;
                texCoordA2.y = V / (float)key.inverse;
                Color3f color = colours[ouFlag++ % colours.length];

                try {
                    tsa.setNormal(ouFlag-1, normA);
                    tsa.setCoordinate(ouFlag-1, ptA);
                    tsa.setTextureCoordinate(0, ouFlag-1, texCoordA);
                    tsa.setTextureCoordinate(1, ouFlag-1, texCoordA2);
                    tsa.setColor(ouFlag-1, color);
                } catch (Exception e) {
                    Log.logger.debug(Log.format(e));
                }

                ptA.set(sinA * Math.abs(cosBR), sinBR, -cosA * Math.abs(cosBR));
                normA.set((float) -ptA.x, (float) -ptA.y, (float) -ptA.z);
                texCoordA.y = 1.0f - (float) dR;
                texCoordA2.y = (V - 1.f)/key.inverse;
				color = colours[ouFlag++ % colours.length];
                try {
                    tsa.setNormal(ouFlag-1, normA);
                    tsa.setCoordinate(ouFlag-1, ptA);
                    tsa.setTextureCoordinate(0, ouFlag-1, texCoordA);
                    tsa.setTextureCoordinate(1, ouFlag-1, texCoordA2);
                    tsa.setColor(ouFlag-1, color);
                } catch (Exception e) {
                    Log.logger.debug(Log.format(e));
                }
            }
        }

        geometryCache.put(key, tsa);

        return tsa;
    }

    @Override
    public void update(float outlineWidth, float glowX, float glowY, float lineSpacing, float fadeRadius)
    {
        shaderRegistry.setUniform(appearance, STRINGS[9], outlineWidth, false);
        shaderRegistry.setUniform(appearance, STRINGS[4], glowX, false);
        shaderRegistry.setUniform(appearance, STRINGS[2], glowY, false);
        shaderRegistry.setUniform(appearance, STRINGS[13], lineSpacing, false);
        shaderRegistry.setUniform(appearance, STRINGS[1], fadeRadius, false);

    }

    /**
     * Sets the text texture.
     * Depth map and mask set elsewhere.
     * @see #applyTextureMaps(Map, Map)
     */
    public void setTexture(@Nullable TextureResource texture2)
    {
		if (null == appearance || disposed)
		    return;

        if (!Resource.isAvailable(texture2))
        {
            running = false;
            startTime = 0;
            opacity.setDefault(0.f);
            shaderRegistry.setTexture(appearance, 2, TextureResource.getTransparent());
        } else {
            running = true;
            configureTexture(texture2.getIfReady());
            shaderRegistry.setTexture(appearance, 2, texture2);
            startFade();
        }
	}

    @Override
    public boolean stillNeedsData(Resource<? extends Texture> bufferedImage)
    {
        return this.state != AnimationType.HIDDEN && transform.isLive()
               && null != bufferedImage && bufferedImage.equals(texture2);
    }

    void setMaskFlag(@NotNull TextureLayer type, boolean val) {
        float flag = val ? 1.f : 0.f;
        switch (type) {

            case TEXT_PATCH_COLOR_Z:
                shaderRegistry.setUniform(appearance,
						STRINGS[11], flag, false);
			      break;
            case TEXT_PATCH_DEPTH_Z:
                shaderRegistry.setUniform(appearance,
						STRINGS[10], flag, false);
                break;
			      case TEXT_MASK_Z:
                shaderRegistry.setUniform(appearance,
						STRINGS[15], flag, false);
                break;
            default:
				      Log.logger.error(STRINGS[5]);
				      break;
        }
    }

    public void setDepthEnabled(boolean state)
    {
        float depth = state ? 1.0f : 0.f;
        shaderRegistry.setUniform(appearance, STRINGS[0], depth, false);
    }

    private void onTextureLoaded(Texture texture)
    {
        if (this.state == AnimationType.SHOWN) {
            setTexture(getTexture());
        }
    }
}
