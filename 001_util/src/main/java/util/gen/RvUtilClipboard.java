/*
 * Reads and writes the system clipboard through the AWT toolkit. Strings are placed with a
 * StringSelection, while a Tuple3 is wrapped in a custom Transferable offering both the tuple
 * object and its text form. All reads go through getClipboardContents, which returns null when the
 * clipboard is empty, lacks the flavor, or retrieval fails. Callers can test with
 * isFlavorAvailable before reading.
 */
package util.gen;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import rv3D.Nullable;

import tuples.Tuple3;

import util.components.RvContextMenuHelper;
import util.logging.Rvlog;

/**
 * OS clipboard management
 */
@SuppressWarnings("unused")
public class RvUtilClipboard 
{

    /***********************  data flavors  ********************************************************/
    public static final DataFlavor FLAVOR_ARRAY_LIST    = new DataFlavor(ArrayList.class,   "ArrayList");
    /**
     * Built from a class and a readable name, so the MIME type is a serialized Java object of that
     * class.
     */
    public static final DataFlavor FLAVOR_INT_ARRAY     = new DataFlavor(int[].class,       "Integer Array");
    /**
     * Lets a Tuple3 travel as an object, while other readers see only the string flavor offered
     * alongside it.
     */
    public static final DataFlavor FLAVOR_TUPLE3        = new DataFlavor(Tuple3.class,      "MySurvey Tuple3");


    /*****************************************************************************************/
    /***********************  constructor  ***************************************************/
    /*****************************************************************************************/
    private RvUtilClipboard() {}



    /*****************************************************************************************/
    /***********************  predicates  ****************************************************/
    /*****************************************************************************************/

    public static boolean isFlavorAvailable(DataFlavor flavor)
    {
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        // False for an empty clipboard as well as for content lacking the flavor.
        return t != null && t.isDataFlavorSupported(flavor);
    }



    /*****************************************************************************************/
    /***********************  external interface  ********************************************/
    /*****************************************************************************************/

    @Nullable
    public static String getClipboardContentsAsString()
    {
        // The string flavor delivers a String, so the cast holds whenever a value comes back;
        // otherwise the result is null.
        return (String) getClipboardContents(DataFlavor.stringFlavor);
    }

    @Nullable
    public static Tuple3 getClipboardContentsTuple3()
    {
        // Null when the clipboard holds only text, since text is not parsed back into a tuple.
        return (Tuple3) getClipboardContents(FLAVOR_TUPLE3);
    }

    public static void setClipboardContents(String s)
    {
        StringSelection sOutput = new StringSelection(s);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The owner is null, so no one is told when this content is later replaced.
        clipboard.setContents(sOutput, null);
    }

    public static void setClipboardContents(Tuple3 tuple)
    {
        Clipboard clipboard             = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Pasting elsewhere yields the coordinate text, while this program can retrieve the tuple
        // itself.
        Transferable t                  = toTransferable(tuple);
        clipboard.setContents(t, null);
    }



    /*****************************************************************************************/
    /***********************  internal  ******************************************************/
    /*****************************************************************************************/

    @Nullable
    public static Object getClipboardContents(DataFlavor flavor)
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The flavor is checked before getTransferData; the content can still change between the
        // two calls, which is why the exceptions are caught and turned into null.
        Transferable t = clipboard.getContents(null);
        try {
            if (t != null && t.isDataFlavorSupported(flavor))
            {
                return t.getTransferData(flavor);
            }
        }
        catch (UnsupportedFlavorException | IOException e)
        {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return null;
    }

    /**
     * The anonymous Transferable captures the tuple; its text form is built again on each string
     * request, so it reflects the tuple's state at paste time.
     */
    public static Transferable toTransferable(Tuple3 tuple)
    {
        return new Transferable()
        {
            @Override
            public DataFlavor[] getTransferDataFlavors()
            {
                // The tuple flavor is listed first, as the richer form.
                return new DataFlavor[]{ FLAVOR_TUPLE3, DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                // Supported means equal to one of the two advertised flavors.
                return Arrays.stream(getTransferDataFlavors()).anyMatch(flavor::equals);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
            {
                // Any flavor other than the two handled here yields null.
                if (DataFlavor.stringFlavor.equals(flavor)) {
                    return RvContextMenuHelper.getStringCoordinatesForClipboard(tuple);
                }
                else
                if (FLAVOR_TUPLE3.equals(flavor)) {
                    return tuple;
                }
                return null;
            }
        };
    }

}
