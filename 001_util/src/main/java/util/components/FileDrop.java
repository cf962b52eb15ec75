/*
 * Installs an AWT DropTarget on a component and, optionally, on each descendant it has at
 * construction. All of them show and clear the drag border on the top component only. A drag is
 * accepted only when it carries a Java file list. On drop, the list is read into a File array and
 * passed to the listener when it is not empty, then completion is reported. The border in place
 * before a drag is kept in a field between dragEnter and dragExit or drop.
 */
package util.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.File;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

import util.logging.Rvlog;

/**
 * Makes a component accept files dropped from the system (explorer, desktop ...).
 * While files are dragged over it, a JComponent shows the drag border.
 */
public class FileDrop
{
    /** Called with the dropped files */
    @FunctionalInterface
    public interface Listener
    {
        void filesDropped(File[] files);
    }

    /** Called with the path of the first dropped file */
    @FunctionalInterface
    public interface ListenerString
    {
        void fileDropped(String path);
    }

    /**
     * The border is 2 pixels wide, blue at 25% opacity.
     */
    private static final Border DEFAULT_BORDER = BorderFactory.createMatteBorder(2, 2, 2, 2, new Color(0f, 0f, 1f, 0.25f));

    private final Listener m_listener;
    private final Border m_dragBorder;
    /**
     * Written on each accepted dragEnter and read back by restoreBorder.
     */
    private Border m_normalBorder;

    public FileDrop(Component c, Listener listener)
    {
        this(c, DEFAULT_BORDER, true, listener);
    }

    public FileDrop(Component c, ListenerString listener)
    {
        // files[0] always exists here, because the listener is only called with a non-empty array.
        this(c, DEFAULT_BORDER, true, files -> listener.fileDropped(files[0].getPath()));
    }

    /**
     * @param c the component that accepts the files
     * @param dragBorder border shown while files are dragged over the component
     * @param recursive true to make the children of the component accept files too
     * @param listener called with the dropped files
     */
    public FileDrop(Component c, Border dragBorder, boolean recursive, Listener listener)
    {
        m_listener = listener;
        m_dragBorder = dragBorder;
        makeDropTarget(c, c, recursive);
    }

    private void makeDropTarget(Component target, Component c, boolean recursive)
    {
        new DropTarget(c, new DropTargetAdapter()
        {
            @Override
            public void dragEnter(DropTargetDragEvent e)
            {
                if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    e.rejectDrag();
                    return;
                }
                e.acceptDrag(DnDConstants.ACTION_COPY);
                if (target instanceof JComponent jc && m_dragBorder != null)
                {
                    // The current border is saved before the drag border replaces it, so
                    // restoreBorder can put it back.
                    m_normalBorder = jc.getBorder();
                    jc.setBorder(m_dragBorder);
                }
            }

            @Override
            public void dragExit(DropTargetEvent e)
            {
                restoreBorder(target);
            }

            @Override
            public void drop(DropTargetDropEvent e)
            {
                // The border is restored before the flavor check, so it is cleared even when the
                // drop is rejected.
                restoreBorder(target);
                if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    e.rejectDrop();
                    return;
                }
                // acceptDrop must come before getTransferData for the data to be retrieved.
                e.acceptDrop(DnDConstants.ACTION_COPY);
                try
                {
                    List<?> files = (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    // A list element that is not a File makes toArray throw, which the catch below
                    // reports as a failed drop.
                    File[] array = files.toArray(new File[0]);
                    if (array.length > 0)
                        m_listener.filesDropped(array);
                    // An exception thrown by the listener also lands in the catch, so the drop is
                    // then reported as failed.
                    e.dropComplete(true);
                }
                catch (Exception ex)
                {
                    Rvlog.logError("Cannot read the dropped files", ex);
                    e.dropComplete(false);
                }
            }
        });
        // Only children present now are covered; components added later do not accept drops.
        if (recursive && c instanceof Container container)
        {
            for (Component child : container.getComponents())
                makeDropTarget(target, child, true);
        }
    }

    private void restoreBorder(Component target)
    {
        // The border is restored only while the drag border is showing, so a second exit does not
        // overwrite a border set since.
        if (target instanceof JComponent jc && m_dragBorder != null && jc.getBorder() == m_dragBorder)
            jc.setBorder(m_normalBorder);
    }
}
