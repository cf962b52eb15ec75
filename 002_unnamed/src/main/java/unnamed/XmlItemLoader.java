package unnamed;

import io.xml.RvXmlHelper;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads a list of {@code XmlItem} objects from an XML file.
 * 
 * <p>Item elements are identified by a specific tag name, converted into
 * {@code XmlItem} objects and stored in an internal list for retrieval.</p>
 * 
 * @see XmlItem
 * @see XmlHelper
 */
public class XmlItemLoader
{

    /**
     * List of loaded items. Null if no items have been loaded.
     */
    private List<XmlItem> items;

    /**
     * The XML tag name used to identify item elements.
     */
    private static final String itemTag;

    static
    {
        // decodes the tag name
        char[] chars = "".toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            switch(i % 7)
            {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 113;
                    break;
                case 4:
                    mask = 42;
                    break;
                case 5:
                    mask = 125;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[i] = (char)(chars[i] ^ (79 ^ mask));
        }
        itemTag = new String(chars).intern();
    }

    /**
     * Returns an unmodifiable list of loaded items.
     * 
     * @return unmodifiable list of {@code XmlItem} items, or null if no items have been loaded
     */
    public List<XmlItem> getItems()
    {
        return items != null ? Collections.unmodifiableList(items) : null;
    }

    /**
     * Loads items from the specified XML file and populates the internal items list.
     * 
     * <p>The method parses the XML file, extracts all elements with the item tag name,
     * and converts them to {@code XmlItem} objects. If the file does not exist,
     * the method returns without modifying the items list.</p>
     * 
     * @param itemListFile XML file containing item definitions
     * @see XmlHelper#parseFile(File)
     */
    public void loadItems(File itemListFile)
    {
        if(!itemListFile.exists())
            return;

        Document doc = RvXmlHelper.parseXMLFile(itemListFile);

        NodeList nodeLst = doc.getDocumentElement().getElementsByTagName(itemTag);
        items = new LinkedList<XmlItem>();
        for(int i=0; i<nodeLst.getLength(); i++)
        {
            Node elemNode = nodeLst.item(i);
            XmlItem item = new XmlItem();
            item.readFrom((Element)elemNode);
            items.add(item);
        }
    }
}
