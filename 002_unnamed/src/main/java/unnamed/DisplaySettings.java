/*
 * Holds one shared set of display options, reached through getInstance() or get(), and moves them
 * to and from an XML DOM tree. The setters in the first group store a value and clear the modified
 * flag. writeXml adds nothing while that flag is still set, so a new object writes nothing until a
 * setter or a completed readXml has run. readXml takes optional child texts, rescales out-of-range
 * sizes and clears the flag at the end. Element names come from the tagNames table, which the
 * static block builds before it creates the instance.
 */
package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DisplaySettings
{
    /**
     * Lower bound of the size range, compared in readXml against a value converted to centimetres;
     * it is also the default size, and getMaxSize never returns less than twice this value.
     */
    private static final int minSize = 20;
    /**
     * Upper size bound, changed through setSizeLimit; the static block sets it to maxSize, so it
     * starts at 250.
     */
    private static int sizeLimit;
    /**
     * Equal to minSize, so 20.
     */
    public static final int defaultSize = DisplaySettings.minSize;
    public static final int maxSize = 250;
    public static final int minStep = 10;
    public static final int maxDepth = 300;
    /**
     * Three steps of minStep, so 30.
     */
    public static final int maxRadius = 3 * DisplaySettings.minStep;

    /**
     * Created last in the static block, after tagNames is filled, because the label initializer
     * reads tagNames[20].
     */
    private static final DisplaySettings instance;

    public static DisplaySettings getInstance()
    {
        return DisplaySettings.instance;
    }

    /**
     * Starts true, and the constructor sets it true again; while it is true writeXml returns
     * without adding anything. Any setter in the first group, or a completed readXml, sets it to
     * false.
     */
    protected boolean modified = true;
    protected boolean showAxes = true;
    protected boolean wireframe = false;
    protected boolean lighting = true;
    protected float scale = 1.0f;

    protected float smoothing = 0.1f;
    protected float lineWidth = 10;
    protected float margin = 2;
    protected float fillPercent = 2.0f;

    protected float labelSize = 5;
    protected float fontSize = 18;

    /**
     * While null, writeXml writes no title element.
     */
    protected String title = null;
    protected int columns = -1;

    protected float thickness = 1.0f;
    protected float radius = 1.0f;
    protected float sampling = 8.0f;
    /**
     * Read from tagNames when each object is built, so the table must already exist before any
     * instance is constructed.
     */
    protected String label = DisplaySettings.tagNames[20];

    protected int selectedIndex = -1;

    protected float gain = 1.0f;

    protected int level = 0;

    /**
     * Static, so the size bounds are shared by all instances.
     */
    public static int getMinSize()
    {
        return DisplaySettings.minSize;
    }

    public static int getMaxSize()
    {
        // Example: with the default limit of 250 this returns 250; after setSizeLimit(10) it
        // returns 40, twice the minimum.
        return Math.max(2 * getMinSize(), sizeLimit);
    }

    public boolean isShowAxes()
    {
        return this.showAxes;
    }

    public boolean isWireframe()
    {
        return this.wireframe;
    }

    public boolean isLighting()
    {
        return this.lighting;
    }

    public float getScale()
    {
        return this.scale;
    }

    public float getSmoothing()
    {
        return this.smoothing;
    }

    public float getLineWidth()
    {
        return this.lineWidth;
    }

    public float getFillRatio()
    {
        // The field holds a percentage, so the default 2.0 gives 0.02.
        return 0.01f * this.fillPercent;
    }

    public float getMargin()
    {
        return this.margin;
    }

    public String getTitle()
    {
        return this.title;
    }

    public int getColumns()
    {
        return this.columns;
    }

    public float getLabelSize()
    {
        return this.labelSize;
    }

    public float getFontSize()
    {
        return this.fontSize;
    }

    public float getThickness()
    {
        return this.thickness;
    }

    public float getRadius()
    {
        return this.radius;
    }

    public float getSampling()
    {
        return this.sampling;
    }

    public String getLabel()
    {
        return this.label;
    }

    public int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    public float getGain()
    {
        return this.gain;
    }

    public int getLevel()
    {
        return this.level;
    }

    /**
     * No range check here; getMaxSize applies the floor of 40 when it reads the value.
     */
    public static void setSizeLimit(int value)
    {
        DisplaySettings.sizeLimit = value;
    }

    public void setShowAxes(boolean value)
    {
        this.showAxes = value;
        // Each setter in this group clears the modified flag, so the next writeXml call writes out
        // the settings.
        this.modified = false;
    }

    public void setWireframe(boolean value)
    {
        this.wireframe = value;
        this.modified = false;
    }

    public void setLighting(boolean value)
    {
        this.lighting = value;
        this.modified = false;
    }

    public void setScale(float value)
    {
        this.scale = value;
        this.modified = false;
    }

    public void setSmoothing(float value)
    {
        this.smoothing = value;
        this.modified = false;
    }

    public void setLineWidth(float value)
    {
        this.lineWidth = value;
        this.modified = false;
    }

    public void setFillPercent(float value)
    {
        this.fillPercent = value;
        this.modified = false;
    }

    public void setMargin(float value)
    {
        this.margin = value;
        this.modified = false;
    }

    public void setTitle(String value)
    {
        this.title = value;
        this.modified = false;
    }

    public void setColumns(int value)
    {
        this.columns = value;
        this.modified = false;
    }

    public void setLabelSize(float value)
    {
        this.labelSize = value;
        this.modified = false;
    }

    public void setFontSize(float value)
    {
        this.fontSize = value;
        this.modified = false;
    }

    public void setThickness(float value)
    {
        this.thickness = value;
        this.modified = false;
    }

    public void setRadius(float value)
    {
        this.radius = value;
        this.modified = false;
    }

    public void setSampling(float value)
    {
        this.sampling = value;
        this.modified = false;
    }

    public void setLabel(String value)
    {
        this.label = value;
        this.modified = false;
    }

    public void setSelectedIndex(int value)
    {
        this.selectedIndex = value;
        this.modified = false;
    }

    public void setGain(float value)
    {
        this.gain = value;
        this.modified = false;
    }

    public void setLevel(int value)
    {
        this.level = value;
        this.modified = false;
    }

    // marker display: which marks are shown, their type, font and style, and the sizes in metres

    private boolean primaryMode = true;
    private boolean secondaryMode;
    private boolean tertiaryMode;
    private int typeIndex;
    private float ratio = 1.0f;
    private String fontName;
    private int styleFlags;
    private float length;
    private float width;
    private float offset;
    private float depth;
    private float height;
    private float spacing;
    private float opacity = 1.0f;
    private float markerScale = -1.0f;

    /** The settings in use. */
    public static DisplaySettings get()
    {
        // Returns the same shared object as getInstance.
        return getInstance();
    }

    /**
     * The marker accessors set their fields directly: they do not clear modified, and writeXml and
     * readXml neither save nor load these fields.
     */
    public boolean isPrimaryMode() { return primaryMode; }
    public void setPrimaryMode(boolean value) { primaryMode = value; }
    public boolean isSecondaryMode() { return secondaryMode; }
    public void setSecondaryMode(boolean value) { secondaryMode = value; }
    public boolean isTertiaryMode() { return tertiaryMode; }
    public void setTertiaryMode(boolean value) { tertiaryMode = value; }

    /** Whether the marker is drawn (the primary mode). */
    public boolean showsMarker() { return primaryMode; }

    /** Whether the view cone is drawn (the secondary mode). */
    public boolean showsCone() { return secondaryMode; }

    public int getTypeIndex() { return typeIndex; }
    public void setTypeIndex(int value) { typeIndex = value; }
    public float getRatio() { return ratio; }
    public void setRatio(float value) { ratio = value; }
    public String getFontName() { return fontName; }
    public void setFontName(String value) { fontName = value; }
    public int getStyleFlags() { return styleFlags; }
    public void setStyleFlags(int value) { styleFlags = value; }
    public float getLength() { return length; }
    public void setLength(float value) { length = value; }
    public float getWidth() { return width; }
    public void setWidth(float value) { width = value; }
    public float getOffset() { return offset; }
    public void setOffset(float value) { offset = value; }
    public float getDepth() { return depth; }
    public void setDepth(float value) { depth = value; }
    public float getHeight() { return height; }
    public void setHeight(float value) { height = value; }
    public float getSpacing() { return spacing; }
    public void setSpacing(float value) { spacing = value; }
    public float getOpacity() { return opacity; }
    public void setOpacity(float value) { opacity = value; }

    /** The scale of the marker; -1 when it follows the view. */
    public float getMarkerScale() { return markerScale; }
    public void setMarkerScale(float value) { markerScale = value; }

    public DisplaySettings()
    {
        // Repeats the field initializer, so a new object writes nothing until a setter or readXml
        // has run.
        this.modified = true;
    }

    /**
     * Appends one element named tag under e, and under it one child element per setting holding
     * that setting's text. It returns before creating anything while modified is true. title and
     * label are left out when null, and floats are written with String.valueOf, so 1.0f becomes
     * "1.0".
     */
    public void writeXml(Element e, String tag)
    {
        // Nodes are made by the owner document of e, since DOM nodes must be created by the
        // document that will hold them.
        Document xml = e.getOwnerDocument();

        if (this.modified)
        {
            return;
        }

        Element child;

        child = xml.createElement(tag);
        e.appendChild(child);
        // From here on, children go under the new element rather than under the element the caller
        // passed in.
        e = child;

        child = xml.createElement(DisplaySettings.tagNames[35]);
        // showAxes
        int xmlValue = 0;
        if (this.showAxes == true)
        {
            xmlValue = 1;
        }

        child.appendChild(xml.createTextNode(String.valueOf(xmlValue)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[9]);
        // wireframe
        xmlValue = 0;
        if (this.wireframe == true)
        {
            xmlValue = 1;
        }

        child.appendChild(xml.createTextNode(String.valueOf(xmlValue)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[18]);
        // lighting
        xmlValue = 0;
        if (this.lighting == true)
        {
            xmlValue = 1;
        }

        child.appendChild(xml.createTextNode(String.valueOf(xmlValue)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[14]);
        child.appendChild(xml.createTextNode(String.valueOf(this.scale)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[34]);
        child.appendChild(xml.createTextNode(String.valueOf(this.smoothing)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[25]);
        child.appendChild(xml.createTextNode(String.valueOf(this.lineWidth)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[23]);
        child.appendChild(xml.createTextNode(String.valueOf(this.margin)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[2]);
        child.appendChild(xml.createTextNode(String.valueOf(this.fillPercent)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[15]);
        child.appendChild(xml.createTextNode(String.valueOf(this.labelSize)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[6]);
        child.appendChild(xml.createTextNode(String.valueOf(this.fontSize)));
        e.appendChild(child);

        // The child elements appear in the order of these statements, so level comes between
        // fontSize and title.
        child = xml.createElement(DisplaySettings.tagNames[27]);
        child.appendChild(xml.createTextNode(String.valueOf(this.level)));
        e.appendChild(child);

        // A null title leaves the element out entirely instead of writing an empty one.
        if (this.title != null)
        {
            child = xml.createElement(DisplaySettings.tagNames[37]);
            child.appendChild(xml.createTextNode(this.title));
            e.appendChild(child);
        }

        child = xml.createElement(DisplaySettings.tagNames[22]);
        child.appendChild(xml.createTextNode(String.valueOf(this.columns)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[17]);
        child.appendChild(xml.createTextNode(String.valueOf(this.thickness)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[28]);
        child.appendChild(xml.createTextNode(String.valueOf(this.radius)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[11]);
        child.appendChild(xml.createTextNode(String.valueOf(this.sampling)));
        e.appendChild(child);

        // Same rule as title: a null label writes no element.
        if (this.label != null)
        {
            child = xml.createElement(DisplaySettings.tagNames[12]);
            child.appendChild(xml.createTextNode(this.label));
            e.appendChild(child);
        }

        child = xml.createElement(DisplaySettings.tagNames[38]);
        child.appendChild(xml.createTextNode(String.valueOf(this.selectedIndex)));
        e.appendChild(child);

        child = xml.createElement(DisplaySettings.tagNames[16]);
        child.appendChild(xml.createTextNode(String.valueOf(this.gain)));
        e.appendChild(child);
    }

    /**
     * Looks up the first element named tag below e; if there is none, it returns with every field
     * and modified unchanged. A setting is applied only when its child text exists, so absent
     * children keep their current values. A malformed number makes parseFloat or parseInt throw,
     * which leaves the settings read so far applied and modified still set, unless setFontSize has
     * already run.
     */
    public void readXml(Element e, String tag)
    {
        // Read once at the start; when true, each boolean below is forced to false whenever its
        // child is present.
        boolean restricted = TextFormatter.isRestricted();

        e = XmlHelper.findFirstByTag(e, tag);
        if (e == null)
        {
            return;
        }

        String text;

        // Only an empty element gives true; any non-empty text, such as "1", gives false.
        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[21]);
        if (text != null)
        {
            // An empty tag means the flag is set
            if (text.equals(""))
            {
                this.showAxes = true;
            }
            else
            {
                this.showAxes = false;
            }

            // The restriction overrides the parsed flag only when the child exists; a missing
            // child keeps the old value even when restricted.
            if (restricted)
            {
                this.showAxes = false;
            }
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[10]);
        if (text != null)
        {
            // An empty tag means the flag is set
            if (text.equals(""))
            {
                this.wireframe = true;
            }
            else
            {
                this.wireframe = false;
            }

            if (restricted)
            {
                this.wireframe = false;
            }
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[4]);
        if (text != null)
        {
            // An empty tag means the flag is set
            if (text.equals(""))
            {
                this.lighting = true;
            }
            else
            {
                this.lighting = false;
            }

            if (restricted)
            {
                this.lighting = false;
            }
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[29]);
        if (text != null)
        {
            // The text is first taken as metres, then checked in centimetres against
            // getMinSize..getMaxSize.
            float scale = Float.parseFloat(text);
            BoundedValue<?> metre = new BoundedValue<>(LengthUnit.METRE, scale);

            float cm = metre.convertTo(LengthUnit.CENTIMETER).floatValue();

            // Values outside the size range are taken as a percentage of it
            if (cm < this.getMinSize() || cm > this.getMaxSize())
            {
                int x = getMaxSize() - getMinSize();
                cm = getMinSize() + x * (scale / 100);

                BoundedValue<?> bv = new BoundedValue<>(LengthUnit.CENTIMETER, cm);
                float m = bv.convertTo(LengthUnit.METRE).floatValue();

                scale = m;
            }

            this.scale = scale;
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[5]);
        if (text != null)
        {
            float v = Float.parseFloat(text);

            // < 0 and > 1 value make no sense, scale it down by 100
            if (v < 0 || v > 1)
            {
                v = v / 100;

                if (v < 0.01f)
                {
                    v = 0.01f;
                }
                if (v > 0.29999998f)
                {
                    v = 0.29999998f;
                }
            }

            this.smoothing = v;
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[30]);
        if (text != null)
        {
            this.lineWidth = Float.parseFloat(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[19]);
        if (text != null)
        {
            this.margin = Float.parseFloat(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[32]);
        if (text != null)
        {
            this.fillPercent = Float.parseFloat(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[33]);
        if (text != null)
        {
            // Unlike the other fields, this one goes through its setter, which also clears
            // modified at this point.
            this.setFontSize(Float.parseFloat(text));
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[36]);
        if (text != null)
        {
            float v = Float.parseFloat(text);

            // Values outside 1..30 are taken as a percentage of that range
            if (v > 30 || v < 1)
            {
                float range = 30 - 1;
                v = 1 + (range * (v / 100));
            }

            this.labelSize = v;
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[0]);
        if (text != null)
        {
            this.level = Integer.parseInt(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[26]);
        if (text != null)
        {
            // Any text that is present, even an empty one, replaces the title.
            this.title = text;
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[24]);
        if (text != null)
        {
            this.columns = Integer.parseInt(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[1]);
        if (text != null)
        {
            this.thickness = Float.parseFloat(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[13]);
        if (text != null)
        {
            float v = Float.parseFloat(text);

            // Values outside 0.2..2.5 are taken as a percentage of that range
            if (v > 2.5f || v < 0.19999999f)
            {
                float range = 2.5f - 0.19999999f;
                v = 0.19999999f + (range * (v / 100));
            }

            this.radius = v;
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[7]);
        if (text != null)
        {
            this.sampling = Float.parseFloat(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[31]);
        if (text != null)
        {
            this.label = text;
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[3]);
        if (text != null)
        {
            this.selectedIndex = Integer.parseInt(text);
        }

        text = XmlHelper.getChildText(e, DisplaySettings.tagNames[8]);
        if (text != null)
        {
            this.gain = Float.parseFloat(text);
        }

        // Cleared only after every child has been parsed, so a later writeXml writes out the
        // loaded values.
        this.modified = false;
    }

    /**
     * Element names used by writeXml and readXml at fixed positions; filled by the static block
     * below.
     */
    private static final String[] tagNames;

    /**
     * Each entry's characters are XORed with key ^ mask, where mask cycles through seven values by
     * position, and the result is interned into names. When the first packed string runs out, the
     * loop restarts on the second string with its own first length and key, and it stops when the
     * second ends. tagNames must be assigned before instance is created.
     */
    static
    {
        // Tag names are stored XOR-encoded in two packed strings,
        // each entry preceded by a character holding its length
        String[] names = new String[39];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = 16;
        int key = 108;
        boolean secondPart = false;
        // Starts at -1 so that the increment at the top of the loop gives 0 for the first entry,
        // whose length comes from partLength rather than from a prefix character. For later
        // entries the same increment steps over the length character.
        int offset = -1;

        while (true)
        {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();

            int index = 0;
            do
            {
                int mask;
                switch (index % 7)
                {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 26;
                    break;
                case 3:
                    mask = 69;
                    break;
                case 4:
                    mask = 22;
                    break;
                case 5:
                    mask = 72;
                    break;
                default:
                    mask = 29;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            }
            while (index < chars.length);

            names[count++] = new String(chars).intern();

            offset += partLength;
            // Another entry follows while offset is still inside the string, and the character at
            // offset holds that entry's length.
            if (offset < packedLength)
            {
                partLength = packed.charAt(offset);
                continue;
            }

            // After the second string ends, the table is complete.
            if (secondPart)
            {
                break;
            }

            secondPart = true;
            packed = "";
            packedLength = packed.length();
            partLength = 26;
            key = 99;
            offset = -1;
        }

        tagNames = names;
        sizeLimit = DisplaySettings.maxSize;
        // Must run after tagNames is assigned, since the field initializer for label reads
        // tagNames[20].
        instance = new DisplaySettings();
    }
}
