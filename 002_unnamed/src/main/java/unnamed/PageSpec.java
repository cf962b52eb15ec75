/*
 * Reads a page's settings on top of a Table built from the root element. The constructor first
 * matches each inherited column name against entries of a static string table to find the named
 * columns' positions, and sets a flag when particular columns appear. It then reads optional
 * scale, position, matrix and translation child elements of the page, each with its own default
 * when absent. createRenderer and copyRgb pick either the highlight or the base colour columns,
 * and createRenderer passes every position and flag to a SampleIterator. buildMatrix combines the
 * stored rotation and translation through MatUtil.
 */
package unnamed;

import tuples.Point3;
import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Settings read from a page element, including the positions of the named columns.
 */
public class PageSpec extends Table {
    /**
     * Column positions used when the highlighted column set is present
     */
    public final int highlightR, highlightG, highlightB;
    /**
     * Column positions used otherwise
     */
    public final int baseR, baseG, baseB;
    /**
     * Column positions, 12 to 14 by default; finding the column that sets sizeA also sets flipped.
     */
    public final int sizeA, sizeB, sizeC;
    /**
     * Each flag is true only when its trigger column name is among the names: highlighted with
     * highlightR, hidden with baseR, flipped with sizeA, rotated with offsetX and clipped with
     * depth.
     */
    public final boolean highlighted, hidden, flipped, rotated, clipped;
    public final int depth;
    /**
     * Column positions, 4 to 8 by default.
     */
    public final int offsetX, offsetY, offsetZ, scaleX, scaleY;
    /**
     * Either the scaled values from the sample spec, the unscaled values read directly from the
     * scale element, or 255 and 0 when the page has no scale element.
     */
    public float alpha, alphaOffset;
    private final String pageName;
    private final String pageLabel;
    /**
     * Multiplier applied to alpha and alphaOffset
     */
    private float scale;
    /**
     * Zero-based column and row of the page, -1 when not given.
     */
    private int columnIndex, rowIndex;
    /**
     * Rotation and translation read from the page element
     */
    Mat3f transform;
    Vector3d translation;

    private Node node;

    private SampleSpec box;

    /**
     * Its file's base name is returned by getFileName.
     */
    final Util context;

    /**
     * Holds 34 entries filled once by the static block; the constructor looks up column names and
     * element tag names by index.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table: each entry is prefixed by its length and XORed with a key
        String[] strings = new String[34];
        int count = 0;
        String string = "";
        int limit = "".length();
        char sign = '\u0010';
        int spl = -1;
        int key = 116;
        boolean second = false;
        // Each pass turns one length-prefixed entry into a string; when the first source runs out,
        // the loop moves to a second source with its own key and stops once that one is also used
        // up.
        while (true) {
            String part = string.substring(++spl, spl + sign);
            char[] cs = part.toCharArray();
            int len = cs.length;
            int i = 0;
            do {
                int xor;
                // The per-character value repeats every seven characters and is combined with the
                // current source's key.
                switch (i % 7) {
                    case 0:
                        xor = 0x12;
                        break;
                    case 1:
                        xor = 0x4b;
                        break;
                    case 2:
                        xor = 0x3c;
                        break;
                    case 3:
                        xor = 0x53;
                        break;
                    case 4:
                        xor = 0x6e;
                        break;
                    case 5:
                        xor = 0x5c;
                        break;
                    default:
                        xor = 0x3c;
                }
                cs[i] = (char) (cs[i] ^ (key ^ xor));
                i++;
            } while (i < len);
            strings[count++] = new String(cs).intern();
            // Moves past the entry just read; the character found there gives the length of the
            // next entry.
            if ((spl += sign) < limit) {
                sign = string.charAt(spl);
                continue;
            }
            if (second) {
                break;
            }
            string = "";
            limit = "".length();
            sign = '\n';
            spl = -1;
            key = 68;
            second = true;
        }
        STRINGS = strings;
    }

    public PageSpec(final Util context, Element root, Element page, String pageName, String pageLabel) throws IOException {
        super(context, root);
        this.context = context;
        this.pageName = pageName;
        this.pageLabel = pageLabel;
        // Default column positions, replaced by the index of a matching column name
        int highlightR = 0, highlightG = 1, highlightB = 2;
        int depth = 3, offsetX = 4, offsetY = 5, offsetZ = 6, scaleX = 7, scaleY = 8;
        int baseR = 9, baseG = 10, baseB = 11;
        int sizeA = 12, sizeB = 13, sizeC = 14;
        boolean highlighted = false, hidden = false, flipped = false, rotated = false, clipped = false;
        // A name that matches no entry leaves the default position, and a repeated name overwrites
        // the earlier index. For example, names [x, y] where y equals STRINGS[10] gives highlightR
        // = 1 and highlighted = true.
        for (int i = 0; i < names.size(); i++) {
            String item = names.get(i);
            if (item.equals(STRINGS[10])) {
                highlighted = true;
                highlightR = i;
            } else if (item.equals(STRINGS[1])) {
                highlightG = i;
            } else if (item.equals(STRINGS[13])) {
                highlightB = i;
            } else if (item.equals(STRINGS[18])) {
                depth = i;
                clipped = true;
            } else if (item.equals(STRINGS[2])) {
                rotated = true;
                offsetX = i;
            } else if (item.equals(STRINGS[32])) {
                offsetY = i;
            } else if (item.equals(STRINGS[27])) {
                offsetZ = i;
            } else if (item.equals(STRINGS[26])) {
                scaleX = i;
            } else if (item.equals(STRINGS[21])) {
                scaleY = i;
            } else if (item.equals(STRINGS[12])) {
                hidden = true;
                baseR = i;
            } else if (item.equals(STRINGS[6])) {
                baseG = i;
            } else if (item.equals(STRINGS[19])) {
                baseB = i;
            } else if (item.equals(STRINGS[16])) {
                flipped = true;
                sizeA = i;
            } else if (item.equals(STRINGS[14])) {
                sizeB = i;
            } else if (item.equals(STRINGS[20])) {
                sizeC = i;
            }
        }
        // The loop works on locals because final fields can be assigned only once, so they are
        // copied after the scan.
        this.highlightR = highlightR;
        this.highlightG = highlightG;
        this.highlightB = highlightB;
        this.baseG = baseG;
        this.baseB = baseB;
        this.baseR = baseR;
        this.depth = depth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.sizeA = sizeA;
        this.sizeB = sizeB;
        this.sizeC = sizeC;
        this.highlighted = highlighted;
        this.hidden = hidden;
        this.flipped = flipped;
        this.rotated = rotated;
        this.clipped = clipped;

        // Only the first matching element is used.
        Element scaleElement = (Element) page.getElementsByTagName(STRINGS[23]).item(0);
        if (scaleElement != null) {
            try {
                box = new SampleSpec((Element) scaleElement.getElementsByTagName(STRINGS[11]).item(0));
                alpha = box.length;
                alphaOffset = box.offset;
                // Both values are multiplied by the spec's scale, e.g. length 2, offset 1 and
                // scale 10 give alpha 20 and alphaOffset 10.
                scale = (float) box.scale;
                alphaOffset *= scale;
                alpha *= scale;
                // A zero scaled length makes the code read alpha and its offset directly from two
                // child elements, without applying the scale.
                if (alpha == 0) {
                    float a = Util.parseFloat(scaleElement.getElementsByTagName(STRINGS[0]).item(0).getTextContent(), pageName + STRINGS[31], false);
                    alpha = a;
                    float b = Util.parseFloat(scaleElement.getElementsByTagName(STRINGS[30]).item(0).getTextContent(), pageName + STRINGS[8], false);
                    alphaOffset = b;
                }
            } catch (final java.io.UncheckedIOException e) {
                // Unwraps the cause so the failure surfaces as the IOException the constructor
                // declares.
                throw checkIo(e.getCause());
            }
        } else {
            alpha = 255;
            alphaOffset = 0;
        }
        Element posElement = (Element) page.getElementsByTagName(STRINGS[7]).item(0);
        if (posElement != null) {
            // Both values are stored as given and treated as zero-based by the getters;
            // non-integer text makes parseInt throw NumberFormatException.
            columnIndex = Integer.parseInt(posElement.getElementsByTagName(STRINGS[24]).item(0).getTextContent());
            rowIndex = Integer.parseInt(posElement.getElementsByTagName(STRINGS[4]).item(0).getTextContent());
        } else {
            // -1 makes hasIndex return false.
            rowIndex = columnIndex = -1;
        }

        Element matrixElement, translationElement;
        matrixElement = translationElement = null;
        Element matNode = (Element) page.getElementsByTagName(STRINGS[29]).item(0);
        if (matNode != null) {
            matrixElement = (Element) matNode.getElementsByTagName(STRINGS[28]).item(0);
            if (matrixElement != null) {
                transform = Util.toMatrix(
                        Util.parseFloat(matrixElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[25], false),
                        Util.parseFloat(matrixElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[9], false),
                        Util.parseFloat(matrixElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[33], false),
                        Util.parseFloat(matrixElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[15], false)
                );
            }
            translationElement = (Element) matNode.getElementsByTagName(STRINGS[17]).item(0);
            if (translationElement != null) {
                double x = Util.parseDouble(translationElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[5], false);
                double y = Util.parseDouble(translationElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[22], false);
                double z = Util.parseDouble(translationElement.getElementsByTagName("").item(0).getTextContent(), pageName + STRINGS[3], false);
                translation = new Vector3d(x, y, z);
            }
        }
        // Covers both a missing matrix element and a missing parent element, since matrixElement
        // stays null in either case.
        if (matrixElement == null) {
            transform = new Mat3f();
            transform.setIdentity();
        }
        if (translationElement == null)
            translation = new Vector3d(0.0, 0.0, 0.0);
    }

    /**
     * Writes the three colour column positions into buf[0..2], so buf needs length 3 or more.
     * Returns whether the highlight set was chosen.
     */
    public boolean copyRgb(int[] buf) {
        boolean highlighted = this.highlighted;
        if (highlighted) {
            buf[0] = highlightR;
            buf[1] = highlightG;
            buf[2] = highlightB;
            return highlighted;
        }

        buf[0] = baseR;
        buf[1] = baseG;
        buf[2] = baseB;

        return highlighted;
    }

    /**
     * Returns true if both the column and the row index were read from the page.
     */
    public boolean hasIndex() {
        return columnIndex >= 0 && rowIndex >= 0;
    }

    public int getColumn() {
        // Returns a one-based column, so an absent index of -1 comes back as 0.
        return columnIndex + 1;
    }

    public int getRow() {
        return rowIndex + 1;
    }

    public Mat3f getTransform() {
        return transform;
    }

    public Vector3d getTranslation() {
        return translation;
    }

    /**
     * Applies the rotation to the new matrix before the translation.
     */
    public Mat4d buildMatrix() {
        Mat4d mat = MatUtil.newMatrix();
        MatUtil.applyTransform(mat, getTransform());
        MatUtil.applyTranslation(mat, getTranslation());
        return mat;
    }

    public SampleIterator createRenderer(Consumer<Double> progress) {
        return createRenderer(progress, Util.SAMPLES_PER_CURVE);
    }

    public SampleIterator createRenderer(Consumer<Double> progress, int I) {
        // Replaces a null callback with one that does nothing and calls this method again with the
        // same I.
        if (progress == null) {
            return createRenderer((prog) -> {
            }, I);
        }
        // Uses the same highlight-or-base choice as copyRgb.
        int[] rgb = {highlighted ? highlightR : baseR,
                highlighted ? highlightG : baseG,
                highlighted ? highlightB : baseB};
        return new SampleIterator(this, rgb[0], rgb[1], rgb[2], offsetX, offsetY, offsetZ, depth, scaleX, scaleY, progress, I, highlighted, rotated, clipped);
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageLabel() {
        return pageLabel;
    }

    public String getFileName() {
        // Strips the directory and the extension from the context file's name.
        return FilenameUtils.getBaseName(context.file.getName());
    }

    /**
     * Returns its argument unchanged.
     */
    private static IOException checkIo(IOException e) {
        return e;
    }
}
