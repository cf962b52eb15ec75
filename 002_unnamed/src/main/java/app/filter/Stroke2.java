package app.filter;

import java.awt.Color;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import unnamed.Log;
import demolition.RvDemoManager.OctreeProjectionType;

public class Stroke2
{
    public static final float UNSET = -1f;

    protected byte type, cap, join;
    protected float width, spacing, offsetX, offsetY, opacity;
    protected Color fillColor, strokeColor;

    protected OctreeProjectionType mode;

    private static final String[] STRINGS;

    // Decodes the class's string table when the class is loaded.
    static
    {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\'';
        int pos = -1;
        outer:
        while (true)
        {
            int key = 69;
            pos++;
            String part = data.substring(pos, pos + partLength);
            int stage = -1;
            while (true)
            {
                char[] chars = part.toCharArray();
                int index = 0;
                do
                {
                    int mask;
                    switch (index % 7)
                    {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 8;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 90;
                        break;
                    case 5:
                        mask = 66;
                        break;
                    default:
                        mask = 91;
                        break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                    index++;
                }
                while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if (stage == 0)
                {
                    if ((pos += partLength) >= dataLength)
                    {
                        STRINGS = decoded;
                        break outer;
                    }
                    partLength = data.charAt(pos);
                }
                else
                {
                    if ((pos += partLength) < dataLength)
                    {
                        partLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = data.length();
                    partLength = '\u000b';
                    pos = -1;
                }
                key = 45;
                pos++;
                part = data.substring(pos, pos + partLength);
                stage = 0;
            }
        }
    }

    public Stroke2 setType (byte type)
    {
        this.type = type;
        return this;
    }

    public byte getType ()
    {
        return type;
    }

    public Stroke2 setWidth (float width)
    {
        this.width = width;
        return this;
    }

    public float getWidth ()
    {
        return width;
    }

    public Stroke2 setSpacing (float spacing)
    {
        this.spacing = spacing;
        return this;
    }

    public float getSpacing ()
    {
        return spacing;
    }

    public Stroke2 setFillColor (Color fillColor)
    {
        this.fillColor = fillColor;
        return this;
    }

    public Color getFillColor ()
    {
        return fillColor;
    }

    public Stroke2 setStrokeColor (Color strokeColor)
    {
        this.strokeColor = strokeColor;
        return this;
    }

    public Color getStrokeColor ()
    {
        return strokeColor;
    }

    public Stroke2 setOffsetX (float offsetX)
    {
        this.offsetX = offsetX;
        return this;
    }

    public float getOffsetX ()
    {
        return offsetX;
    }

    public Stroke2 setOffsetY (float offsetY)
    {
        this.offsetY = offsetY;
        return this;
    }

    public float getOffsetY ()
    {
        return offsetY;
    }

    public Stroke2 setOpacity (float opacity)
    {
        this.opacity = opacity;
        return this;
    }

    public float getOpacity ()
    {
        return opacity;
    }

    public Stroke2 setCap (byte cap)
    {
        this.cap = cap;
        return this;
    }

    public byte getCap ()
    {
        return cap;
    }

    public Stroke2 setJoin (byte join)
    {
        this.join = join;
        return this;
    }

    public byte getJoin ()
    {
        return join;
    }

    public Stroke2 setMode (OctreeProjectionType mode)
    {
        this.mode = mode;
        return this;
    }

    public OctreeProjectionType getMode ()
    {
        return mode;
    }

    public Stroke2 ()
    {
        this(OctreeProjectionType.VIRTUAL);
    }

    public Stroke2 (OctreeProjectionType mode)
    {
        this.mode = mode;
        type = 0;
        switch (mode)
        {
        case DISABLED:
            Log.Logger2.error(STRINGS[1]);
            applyPreset(0, UNSET);
            setGeometry(1.2f, 1.4f, (byte)2, (byte)10);
            return;
        case DEMO_PATCH:
            applyPreset(2, UNSET);
            setGeometry(1.2f, 1.0f, (byte)2, (byte)10);
            return;
        case DEMO_HQ_FLATTEN:
            applyPreset(0, UNSET);
            setGeometry(1.3f, 1.0f, (byte)2, (byte)10);
            return;
        default:
            applyPreset(0, UNSET);
            setGeometry(1.2f, 1.4f, (byte)2, (byte)10);
            return;
        }
    }

    public Stroke2 (OctreeProjectionType mode, byte type, float width, float spacing, Color fillColor,
            Color strokeColor)
    {
        this.mode = mode;
        this.type = type;
        this.width = width;
        this.spacing = spacing;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public Stroke2 (OctreeProjectionType mode, String configString)
    {
        this.mode = mode;
        type = 0;

        int s = configString.indexOf("") + 1, e = configString.lastIndexOf("");

        configString = configString.substring(s, e);

        String[] parts = configString.split("");
        int i = 0;
        offsetX = Float.parseFloat(parts[i++]);
        width = Float.parseFloat(parts[i++]);
        spacing = Float.parseFloat(parts[i++]);
        offsetY = Float.parseFloat(parts[i++]);
        cap = Byte.parseByte(parts[i++]);
        join = Byte.parseByte(parts[i++]);
        type = Byte.parseByte(parts[i++]);
        fillColor = new Color(Integer.parseInt(parts[i++]), true);
        strokeColor = new Color(Integer.parseInt(parts[i++]), true);

        opacity = i < parts.length ? Float.parseFloat(parts[i++]) : 1f;
    }

    public Stroke2 (Stroke2 other)
    {
        this(other.mode, other.type, other.width, other.spacing, other.fillColor,
            other.strokeColor);

        setOffsetX(other.offsetX).setOffsetY(other.offsetY).setOpacity(other.getOpacity()).setCap(
            other.cap).setJoin(other.join);
    }

    public void applyPreset (int preset, float offsetX0)
    {
        switch (preset)
        {
        case 0:
            fillColor = new Color(64, 64, 64, 64);
            strokeColor = new Color(64, 64, 64, 64);
            break;
        case 1:
            fillColor = new Color(16, 160, 16, 50);
            strokeColor = new Color(16, 16, 16, 16);
            break;
        case 2:
            fillColor = new Color(64, 64, 64, 64);
            strokeColor = new Color(160, 160, 160, 160);
            break;
        case 3:
            fillColor = new Color(64, 64, 64, 64);
            strokeColor = new Color(153, 153, 0, 100);
            break;
        default:
            Log.Logger2.error(STRINGS[0] + preset);

            fillColor = new Color(255, 0, 0, 100);
            strokeColor = new Color(255, 0, 0, 100);
            preset = 0;
            break;
        }
        width = .2f;
        spacing = .05f;
        type = (byte)preset;
        offsetX = offsetX0;
    }

    public void setGeometry (float offsetY, float opacity, byte cap, byte join)
    {
        this.offsetY = offsetY;
        this.opacity = opacity;
        this.cap = cap;
        this.join = join;
    }

    public void write (PrintWriter w)
    {
        String m = mode.name();
        w.print(STRINGS[2] + m + STRINGS[3]);

        w.print(offsetX + "" + width + "" + spacing + "" + offsetY
                + "" + cap + "" + join + "" + type + ""
                + fillColor.getRGB() + "" + strokeColor.getRGB() + "" + opacity);

        w.println("");
    }

    public void writeBinary (ByteBuffer b)
    {
        b.put(type).put(cap).put((byte)0).put((byte)0).putFloat(width).putFloat(spacing).putInt(
            fillColor.getRGB()).putInt(strokeColor.getRGB()).putFloat(offsetX).putFloat(opacity);
    }
}
