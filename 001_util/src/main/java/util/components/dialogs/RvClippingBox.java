/*
 * Provides an editable clipping box as a titled Swing panel with spinners for the box's center and
 * dimensions and a checkbox that turns clipping on or off. Editing either spinner builds a new
 * RvBoundingBox from the current one and stores it through setBB, which calls dispatch to send a
 * copy to every registered listener. Toggling the checkbox dispatches the unchanged box, so
 * listeners must call isClippingActive to read the flag. setVisible shows the panel in a popup
 * menu over its owner and registers it as a keyboard consumer with the current RvAppState, which
 * it unregisters when the popup closes or when it is hidden.
 */
package util.components.dialogs;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

import tuples.Points;
import tuples.Vectors;

import util.components.RvPointPanelSpinner;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

public class RvClippingBox extends JPanel implements IEventConsumer.KeyboardOnly
{
    /**
     * Used as the invoker for the popup, so the popup appears at an offset from this component's
     * corner.
     */
    private Component m_owner;
    private JPopupMenu m_popup;
    /**
     * Replaced by setBB with a new box on every edit rather than changed in place.
     */
    private RvBoundingBox m_bb = new RvBoundingBox();
    /**
     * A copy-on-write list lets listeners be added or removed while dispatch is iterating without
     * a ConcurrentModificationException, because each loop walks a snapshot.
     */
    private final List <Consumer <RvBoundingBox>> m_bbConsumers = new CopyOnWriteArrayList <> ();
    private JCheckBox m_chckbxActiveClipping;
    private JTextField txtTest;
    
    /**
     * Demo entry point: runs on the event thread and builds a box with no initial bounds, so the
     * default cube is used.
     */
    public static void main(String[] args)
    {
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JFrame mainframe = new JFrame();
                    mainframe.setVisible(true);

                    RvClippingBox frame = new RvClippingBox(mainframe, null, false);
                    frame.setVisible(true);
                }
                catch(Exception e)
                {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        });
    }
    public RvClippingBox(Component owner, RvBoundingBox box, boolean active)
    {
        this(owner, "Boite à nuage", box, active);
    }
    public RvClippingBox(Component owner, String title, RvBoundingBox box, boolean active)
    {
        m_owner = owner;
        // With no box given, the default box gets the corners (-1,-1,-1) and (1,1,1). Calling
        // setBB in the constructor notifies no one, because no listener can have been added yet.
        if (box == null)
        {
            m_bb.add(-1.0, -1.0, -1.0);
            m_bb.add(1.0, 1.0, 1.0);
        }
        else
            setBB(box);

        Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        border = BorderFactory.createTitledBorder(border, title);
        setBorder(border);
        setLayout(new MigLayout("", "[grow]", "[][][10px:n][][]"));
        
        RvPointPanelSpinner centerPointPanel = new RvPointPanelSpinner("centre de la boîte");
        centerPointPanel.setPointCoordinates(m_bb.center());
        centerPointPanel.addListener(this :: onCenterChange);
        add(centerPointPanel, "cell 0 0,grow");
        
        RvPointPanelSpinner extentPointPanel = new RvPointPanelSpinner("dimensions de la boîte", false);
        extentPointPanel.addListener(this :: onExtentChange);
        extentPointPanel.setPointCoordinates(m_bb.getExtent());
        add(extentPointPanel, "cell 0 1,grow");

        JCheckBox chckbxMontrerLaBote = new JCheckBox("Montrer la boîte");
        chckbxMontrerLaBote.setEnabled(false);
        add(chckbxMontrerLaBote, "flowx,cell 0 3,alignx right");

        // The initial checked state comes from the active argument.
        this.m_chckbxActiveClipping = new JCheckBox("activer le clip", active);
        add(m_chckbxActiveClipping, "cell 0 3,alignx right");
        
        txtTest = new JTextField();
        txtTest.setText("Test");
        add(txtTest, "cell 0 4,growx");
        txtTest.setColumns(10);
        
        m_chckbxActiveClipping.addActionListener(this :: onActiveChange);
    }
    /**
     * Listeners get a fresh getCopy() result each time instead of the m_bb reference.
     */
    private synchronized void setBB(RvBoundingBox newVal)
    {
        m_bb = newVal;
        dispatch();
    }
    private void onActiveChange(ActionEvent e)
    {
        dispatch();
    }
    private void dispatch()
    {
        for (Consumer <RvBoundingBox> c: m_bbConsumers)
            c.accept(m_bb.getCopy());
    }
    /**
     * List semantics apply: adding the same consumer twice means it is called twice per dispatch,
     * and each removal drops only one occurrence.
     */
    public boolean addListener(Consumer <RvBoundingBox> consumer)
    {
        return m_bbConsumers.add(consumer);
    }
    public boolean removeListener(Consumer <RvBoundingBox> consumer)
    {
        return m_bbConsumers.remove(consumer);
    }
    /**
     * Both corners are shifted by the same movement vector, so the box keeps its dimensions and
     * only its position changes.
     */
    private void onCenterChange(Points.Point3d newCenter)
    {
        RvBoundingBox newVal = new RvBoundingBox();
        Points.Point3d c = m_bb.center();
        Vectors.Vector3d movement = RvUtilGeom.vecteur(c, newCenter);
        Points.Point3d max = m_bb.max();
        Points.Point3d min = m_bb.min();
        newVal.add(RvUtilGeom.additionne(min, movement));
        newVal.add(RvUtilGeom.additionne(max, movement));
        setBB(newVal);
    }
    /**
     * The center stays fixed while the corners are placed half the new extent on either side. For
     * example, center (0,0,0) with extent (4,2,2) gives half (2,1,1), so the corners become
     * (-2,-1,-1) and (2,1,1).
     */
    private void onExtentChange(Points.Point3d newExtent)
    {
        RvBoundingBox newVal = new RvBoundingBox();
        Points.Point3d c = m_bb.center();
        Vectors.Vector3d half = new Vectors.Vector3d(newExtent);
        half.scale(0.5);
        Points.Point3d max = RvUtilGeom.additionne(c, half);
        Points.Point3d min = RvUtilGeom.soustrait(c, half);
        newVal.add(min);
        newVal.add(max);
        setBB(newVal);
    }
    public boolean isClippingActive()
    {
        return this.m_chckbxActiveClipping.isSelected();
    }
    @Override
    public void setVisible(boolean visible)
    {
        // agit conme une dialogue
        // se bloque lui -même dans la pile
        // se débloque lui -même
        
        RvAppState current = RvAppState.getCurrent();
        if (visible)
        {
            // Pushing this panel onto the app state's consumer stack routes key events to
            // consumeKeyEvent while it is shown.
            if (current != null)
                current.pushConsumer(this);
            // A popup is created only when an owner exists and is visible. Otherwise the panel is
            // only registered as a consumer.
            if (m_owner != null && m_owner.isVisible())
            {
                // show() takes coordinates relative to the invoker, so only a small offset from
                // the owner's corner is passed.
                m_popup = new JPopupMenu();
                m_popup.add(this);
                m_popup.show(m_owner, 5, 5);
                // retire le panneau de la pile quand le popup se ferme
                m_popup.addPopupMenuListener(new PopupMenuListener()
                {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                    {
                    }
                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                    {
                        if (current != null)
                            current.removeConsumer(RvClippingBox.this);
                    }
                    @Override
                    public void popupMenuCanceled(PopupMenuEvent e)
                    {
                    }
                });
            }
        }
        else
        {
            // Hiding removes the consumer directly and closes any popup still held from an earlier
            // show.
            if (current != null)
                current.removeConsumer(this);
            if (this.m_popup != null)
                this.m_popup.setVisible(false);
        }
    }
    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        // Escape is the only key code that returns false. Every other key code returns true.
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_ESCAPE:
                return false;
                
            default:
                return true;
        }
    }
}
