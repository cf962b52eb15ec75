package unnamed;

import io.xml.RvXmlHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import util.config.RvConfiguration;
import resource.ResourceManager;
import resource.StringDescriptor;
import resource.StreamResource.Source;
import resource.StringResource;
import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SvgRenderer {
    private static final String[] strings;
    private static final NameFilter fileType;

    private SvgRenderer() {}

    /** Convenience overload: defaults to no background color. */
    public static BufferedImage renderUrl(URL svgUrl, int width, int height) {
        return renderUrl(svgUrl, width, height, null, null);
    }

    /**
     * Renders an SVG file from a URL into a BufferedImage of the requested size.
     *
     * <p>The SVG is parsed as a DOM document; if it contains a certain element, the text of
     * another element is rewritten by string replacements chosen from a setting. The document
     * is then rendered via Batik's GVT tree.
     *
     * @param svgUrl    remote or local SVG URL
     * @param width     output image width in pixels
     * @param height    output image height in pixels
     * @param background optional solid background color drawn before the SVG content
     * @param textValue not used
     * @return the rendered image, or {@code null} if the URL is null or loading fails
     */
    public static BufferedImage renderUrl(URL svgUrl, int width, int height, Color background, String textValue) {
        try {
            if (svgUrl == null) return null;

            Log.logger.info(strings[4], () -> System.getProperty(strings[7]));
            System.setProperty(strings[15], strings[18]);

            SAXSVGDocumentFactory factory = createDocumentFactory();
            if (factory == null) return null;

            Document document = factory.createDocument(svgUrl.toString());

            String text = "";
            Node nameTest = document.getElementsByTagName(strings[25]).item(0);
            if (nameTest != null) {
                text = document.getElementsByTagName(strings[8]).item(0).getTextContent();
            }

            String setting = RvConfiguration.getCurrentLookAndFeel();
            if (setting == null) setting = strings[19];

            String output;
            if (!setting.contains(strings[30]) && !setting.contains(strings[9])) {
                output = text.replace(strings[12], strings[13])
                             .replace(strings[16], strings[27]);
            } else {
                output = text.replace(strings[17], strings[22])
                             .replace(strings[23], strings[28]);
            }

            if (nameTest != null) {
                document.getElementsByTagName(strings[8]).item(0).setTextContent(output);
            }

            return renderDocument(width, height, background, document);
        } catch (IOException e) {
            Log.logger.error(strings[29] + svgUrl);
            Log.logger.error(e);
            return null;
        }
    }

    /** Creates an SVGDocumentFactory using the default XML parser from Batik's descriptor. */
    private static SAXSVGDocumentFactory createDocumentFactory() {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        return new SAXSVGDocumentFactory(parser);
    }

    /**
     * Builds a GVT (Graphics Virtual Tree) from the parsed SVG DOM and renders it
     * to a BufferedImage.
     *
     * <p>Steps:
     * <ol>
     *   <li>Create a Batik UserAgentAdapter and BridgeContext.</li>
     *   <li>Use GVTBuilder to build the graphics node tree.</li>
     *   <li>Create a 2D BufferedImage and obtain its Graphics2D.</li>
     *   <li>Enable high-quality rendering hints (antialiasing, interpolation).</li>
     *   <li>Scale the SVG content to fit the requested image size.</li>
     *   <li>Paint the graphics tree.</li>
     * </ol>
     */
    private static BufferedImage renderDocument(int width, int height, Color background, Document document) {
        UserAgentAdapter adapter = new UserAgentAdapter();
        BridgeContext context = new BridgeContext(adapter);
        GraphicsNode svgIcon = new GVTBuilder().build(context, document);
        double svgHeight = context.getDocumentSize().getHeight();
        double svgWidth = context.getDocumentSize().getWidth();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        if (background != null) {
            graphics.setColor(background);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        double widthRatio = width / svgWidth;
        double heightRatio = height / svgHeight;
        double scale = Math.min(widthRatio, heightRatio);
        graphics.scale(scale, scale);
        graphics.translate(0,0);
        svgIcon.paint(graphics);
        graphics.dispose();
        return image;
    }

    public static BufferedImage renderUrlSquare(URL url, int size) {
        return renderUrl(url, size, size, null, null);
    }

    /**
     * Renders an SVG from a URL string (not java.net.URL).
     * Wraps renderUrl by converting the string to a URL.
     */
    public static BufferedImage renderStringSquare(String url, int size) {
        URL svgUrl = null;
        try {
        	svgUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.logger.error(strings[24]);
            return null;
        }
        return renderUrl(svgUrl, size, size, null, null);
    }

    /** Renders a single logical element from the SVG with specified colors and optional text. */
    public static BufferedImage renderStringWithColor(String eleID, Color statColor, String value) {
        return renderStringSized(eleID, statColor, value, 200, 200);
    }

    /**
     * Renders the shared SVG resource after adjusting the element found for the given id.
     *
     * <p>The method:
     * <ol>
     *   <li>Loads the SVG resource from the app package and parses it.</li>
     *   <li>Looks up the element for the given id.</li>
     *   <li>Sets its attributes from the given color and value.</li>
     *   <li>Renders the modified document to a BufferedImage.</li>
     * </ol>
     *
     * @return the rendered image, or {@code null} if loading or rendering fails
     */
    public static BufferedImage renderStringSized(String eleID, Color statColor, String value, int width, int height) {
        boolean result = TextFormatter.isEnabled();
        try {
            Path path = Paths.get(fileType.resolve(strings[3], false));
            StringDescriptor ref = StringDescriptor.create(Source.APP_PACKAGE, path);
            StringResource property = ResourceManager.DEFAULT.getString(ref);
            Document document = parseDocument(property);

            if (document == null) {
                Log.logger.error(strings[1], property);
                return null;
            }

            Element mappedElement = RvXmlHelper.getChildById(document.getDocumentElement(), eleID);
            if (mappedElement != null) {
                mappedElement.setAttribute(strings[5], strings[6]);
                if (statColor != null) {
                    mappedElement.setAttribute(strings[10], CollectionUtil.toHexString(statColor));
                    if (result) mappedElement.setAttribute(strings[11], strings[26]);
                } else mappedElement.setAttribute(strings[11], strings[26]);
                if (value != null) {
                    mappedElement.setAttribute(strings[2], value);
                    if (result) {
                        mappedElement.setAttribute(strings[14], "");
                        Log.logger.error(strings[21], eleID);
                    }
                } else {
                    mappedElement.setAttribute(strings[14], "");
                    if (result) Log.logger.error(strings[21], eleID);
                }
            } else Log.logger.error(strings[21], eleID);

            return renderDocument(width, height, null, document);
        } catch (Exception e) {
            Log.logger.error(Log.format(e));
        }
        return null;
    }

    /**
     * Converts a StringResource's SVG content string into a Batik Document via SAXSVGDocumentFactory,
     * or returns {@code null} if the property isn't valid or parsing fails.
     */
    private static Document parseDocument(StringResource property) {
        try {
            SAXSVGDocumentFactory factory = createDocumentFactory();
            if (factory == null) return null;
            if (!property.exists()) return null;
            String stringContent = property.tryToLoadNow();
            Document document = factory.createDocument(null, new StringReader(stringContent));
            document.normalize();
            return document;
        } catch (Exception e) {
            Log.logger.error(strings[0]);
            Log.logger.error(Log.format(e));
            return null;
        }
    }

    // Decodes the class's string table from two length-prefixed sources.
    static {
        String[] decoder = new String[31];
        int decoderIndex = 0;
        String source = "";
        int length = source.length();
        char decodeChar = 34;
        int index = -1;
        outer:
        while (true) {
            int decrypt = 32;
            index++;
            String chunk = source.substring(index, index + decodeChar);
            int offset = -1;
            while (true) {
                char[] array = chunk.toCharArray();
                int pos = 0;
                do {
                    array[pos] = (char)(array[pos] ^ decrypt ^ decodeKey(pos));
                    pos ++;
                } while (pos < array.length);
                String string = new String(array).intern();
                switch(offset) {
                    case 0: {
                        decoder[decoderIndex++] = string;
                        if ((index += decodeChar) < length) {
                            decodeChar = source.charAt(index);
                            break;
                        }
                        strings = decoder;
                        fileType = new NameFilter(SvgRenderer.strings[20]);
                        break outer;
                    }

                    default: {
                        decoder[decoderIndex++] = string;
                        if ((index += decodeChar) < length) {
                            decodeChar = source.charAt(index);
                            continue outer;
                        }
                        source = "";
                        length = source.length();
                        decodeChar = 24;
                        index = -1;
                    }
                }
                decrypt = 72;
                index++;
                chunk = source.substring(index, index + decodeChar);
                offset = 0;
            }
        }
    }

    private static char decodeKey(int i) {
        switch (i % 7) {
            case 0:
                return '.';
            case 1:
                return '\'';
            case 2:
                return 4;
            case 3:
                return '0';
            case 4:
                return 'h';
            case 5:
                return 'L';
            default:
                return 's';
        }
    }
}
