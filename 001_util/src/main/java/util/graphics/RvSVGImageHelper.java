package util.graphics;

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

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.logging.log4j.util.Supplier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import resource.ResourceManager;
import resource.StreamResource;
import resource.StringDescriptor;
import resource.StringResource;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * This class is able to draw a shape. The returned object is a bufferedImage.
 * You could add the returned image to a JLabel by using "new ImageIcon(img)" or
 * maybe directly (not sure) out a JLabel.
 *
 *
 *
 */
public class RvSVGImageHelper {

    private static final IRvFileExt.RvFileExt SVG = new IRvFileExt.RvFileExt("svg");

    private RvSVGImageHelper() {
        // hidden
    }

    /**
     * Creates a buffered image from a svg schematic and a width and height. You
     * could add this image wherever you want (JLABEL, panel in a paintComponent
     * method)to visualize the shape.
     *
     * @param path the shape/path of the svg schematic.
     * @param width the width of the created image.
     * @param height the height of the created image.
     * @param background the background of the image. If you leave this null, the
     * background will be transparant.
     * @return the rendered image from the svg schematic.
     */
    @SuppressWarnings("null")
    public static BufferedImage createImageFromSVG(URL path, int width, int height, Color background, String layer) {
        if (path == null) {
            return null;
        }
        try {
            // we do not want warnings
            {
                Rvlog.logger.info(
                        "Property org.apache.batik.warn_destination was : {} before being set to false.",
                        new Supplier[]{() -> System.getProperty("org.apache.batik.warn_destination")}
                );
            }
            // Set for the whole JVM, not just this call, and the previous value is logged but
            // never put back.
            System.setProperty("org.apache.batik.warn_destination", "false");

            // Step-2: Define Factory.
            SAXSVGDocumentFactory f = createFactory();
            // The factory is always built, so this check never returns here in practice.
            if (f == null) {
                return null;
            }
            // Step-3: Create SVG Document.
            Document document = f.createDocument(path.toString());
            // patch color
            {
                String style = "";
                // Only the first style element is recoloured; any later style blocks keep their
                // colours.
                Node stylePath = document.getElementsByTagName("style").item(0);
                if (stylePath != null) {
                    style = document.getElementsByTagName("style").item(0).getTextContent();
                }
                String currentLookAndFeel = RvConfiguration.getCurrentLookAndFeel();
                String lanfFell;
                if (currentLookAndFeel == null) {
                    lanfFell = "ALUMINIUM";
                } else {
                    lanfFell = currentLookAndFeel;
                }
                // Dark themes swap pure black and white for near-white and near-black, which the
                // else branch turns back. Styles written outside a style element are not touched.
                if (lanfFell.contains("NOIRE") || lanfFell.contains("HIFI")) {
                    // replace by a color
                    style = style.replace("#000000", "#fefefe");
                    style = style.replace("#ffffff", "#020202");
                } else {
                    // replace by a color
                    style = style.replace("#fefefe", "#000000");
                    style = style.replace("#020202", "#ffffff");
                }
                if (stylePath != null) {
                    document.getElementsByTagName("style").item(0).setTextContent(style);
                }
            }
            // Only IOException is caught here; runtime failures from parsing or rendering reach
            // the caller. The layer argument is never used.
            return createImage(width, height, background, document);
        } catch (IOException e) {
            Rvlog.logger.error("Failed to load SVG file " + path);
            Rvlog.logger.error(e);
            return null;
        }
    }

    /**
     * Create a SVG Factory
     *
     * @return
     */
    private static SAXSVGDocumentFactory createFactory() {
        // Step-1: Get the XML Parser
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        return new SAXSVGDocumentFactory(parser);
    }

    /**
     * Graphic2D creation
     *
     * @param width
     * @param height
     * @param background
     * @param document
     * @return
     */
    private static BufferedImage createImage(int width, int height, Color background, Document document) {
        // Step-4: Obtain Dimension of SVG Image.
        // Create a GVT tree and specify that PNG's original width and height
        // is to be used.
        UserAgentAdapter userAgentAdapter = new UserAgentAdapter();
        BridgeContext bridgeContext = new BridgeContext(userAgentAdapter);
        GVTBuilder builder = new GVTBuilder();
        GraphicsNode graphicsNode = builder.build(bridgeContext, document);
        // The document size gives the SVG's natural extent, which is used below to scale it into
        // the requested width and height.
        double sizeY = bridgeContext.getDocumentSize().getHeight();
        double sizeX = bridgeContext.getDocumentSize().getWidth();
        // Step-5: Create an instance of Buffered Image and retrieve a
        // Graphics2D instance to pass to an instance of GVTTreeRenderer.
        // To generate a PNG, the buffered image has to be defined
        // as ARGB (with alpha).
        BufferedImage bufferedImage = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bufferedImage.getGraphics();
        //

        // put a background if any
        if (background != null) {
            g2d.setColor(background);
            // Filled before scaling, so the background covers the whole image in pixel units.
            g2d.fillRect(0, 0, width, height);
        }
        //put it on
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        int xOffset = 0;
        int yOffset = 0;
        // Picking the smaller factor keeps the drawing inside the image without stretching. For a
        // 100x50 document drawn into 200x200, scale is min(2, 4) = 2, which gives 200x100 with
        // empty space below.
        double scaleX = (double) (width) / sizeX;
        double scaleY = (double) (height) / sizeY;
        // keep aspect ratio
        double scale = Math.min(scaleX, scaleY);
        g2d.scale(scale, scale);
        // The offsets are always zero, so the drawing sits in the top-left corner and is not
        // centred.
        g2d.translate(xOffset, yOffset);
        // Step-6: Build an instance of the GVTTreeRenderer with the
        // Graphics2D instance.
        graphicsNode.paint(g2d);
        // Cleanup.
        g2d.dispose();
        return bufferedImage;
    }

    public static BufferedImage createImageFromSVG(URL path, int width, int height) {
        return createImageFromSVG(path, width, height, null, null);
    }

    public static BufferedImage createImageFromSVG(URL path, int size) {
        return createImageFromSVG(path, size, size, null, null);
    }

    /**
     * Returns null if the string is not a valid URL; a file path needs a scheme such as file: to
     * work.
     */
    public static BufferedImage createImageFromSVG(String path, int size) {
        URL myPath = null;
        //
        try {
            //
            myPath = new URL(path);
            return createImageFromSVG(myPath, size, size, null, null);
            //
        } catch (MalformedURLException e) {
            Rvlog.logger.error("URL not found");
            return null;
        }
    }

    /**
     *
     * @param shapeId
     * @param fillColor
     * @param optClassDefinition
     * @return
     */
    public static BufferedImage createEye(String shapeId, Color fillColor, String optClassDefinition) {
        return createEye(shapeId, fillColor, optClassDefinition, 200, 200);
    }

    public static BufferedImage createEye(String shapeId, Color fillColor, String optClassDefinition, int width, int height) {
        try {
            // Parse the document
            Path eye = Paths.get(SVG.ensureAppend("stations", false));
            StringDescriptor desc = StringDescriptor.create(
                    StreamResource.Source.APP_PACKAGE,
                    eye
            );
            StringResource res = ResourceManager.DEFAULT.getString(desc);
            Document document = parseXML(res);
            if (document == null) {
                Rvlog.logger.error("Unable to parse following resource from svg file {}", res);
                return null;
            }
            {
                // If the id is not found, an error is logged but the whole document is still
                // rendered unchanged.
                Element shapeElement = RvXmlHelper.getChildById(document.getDocumentElement(), shapeId);
                if (shapeElement != null) {
                    shapeElement.setAttribute("display", "block");
                    if (fillColor != null) {
                        shapeElement.setAttribute("fill", RvUtil.colorToHEX(fillColor));
                    } else {
                        // Used when no fill colour is given.
                        shapeElement.setAttribute("fill", "#4169E1");
                    }
                    if (optClassDefinition != null) {
                        shapeElement.setAttribute("class", optClassDefinition);
                    } else {
                        // A null class clears the attribute to an empty string instead of keeping
                        // the file's value.
                        shapeElement.setAttribute("class", "");
                    }
                } else {
                    Rvlog.logger.error("Element {} does not exist !", shapeId);
                }
            }
            return createImage(width, height, null, document);
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return null;
    }

    //
    private static Document parseXML(StringResource res) {
        org.w3c.dom.Document dom;
        try {
            // Step-1: Define factory
            SAXSVGDocumentFactory f = createFactory();
            if (f == null) {
                return null;
            }
            // Step-2 ensure the resource exists
            if (!res.exists()) {
                return null;
            }
            // No base URI is given, so relative references inside the SVG cannot be resolved.
            dom = f.createDocument(null, new StringReader(res.tryToLoadNow()));
            dom.normalize();

            //
        } catch (Exception e) {
            Rvlog.logger.error("parseXmlStream : exception reading");
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }
        return dom;
    }
}
