package util.components.listeners;

import java.awt.Component;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base class for {@link ListSelectionListener} attached to {@link Component}s. 
 */
public class RvListSelectionListener
implements ListSelectionListener
{
    // MEMBERS
    /**
     * The wrapping object where the component appears as field. */
    protected Object                    m_parent = null;                    // Generic parent class where source components appear
    
    /**
     * The field in {@link #m_parent} where the associated field appears. */
    protected String                    m_fieldName;                        // Name of corresponding member field (for eventual caller notification)
    
    /**
     * The associated component. */
    protected Component                 m_source;


    /***********************************************************************************************
     * Default constructor.
     * @param parent    = {@link #m_parent} generic rvParent of source component
     * @param fieldname where the associated field appears
     * @param source    the associated component as a {@link Component}
     */
    public RvListSelectionListener(Object parent, String fieldname, Component source)
        { m_parent = parent; m_fieldName = fieldname; m_source = source; }

    /**
     * Empty by default; subclasses override it, usually checking e.getValueIsAdjusting() to skip
     * intermediate selection events.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) { }

} // RvListSelectionListener class
