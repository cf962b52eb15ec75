package util.components.listeners;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for {@link ActionListener} attached to {@link Component}s.
 */
public class RvActionListener
implements ActionListener, ChangeListener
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
            
    
    // CONSTRUCTORS
    /***********************************************************************************************
     * Default constructor.
     * @param parent    = {@link #m_parent} generic object as parent of source component
     * @param fieldname where the associated field appears
     * @param source    the associated component as a {@link Component}
     */
    public RvActionListener(Object parent, String fieldname, Component source)
        { m_parent = parent; m_fieldName = fieldname; m_source = source; }

    // METHODS
    @Override
    public void stateChanged(ChangeEvent e) { }

    /**
     * Empty by default; subclasses override this or stateChanged to react, so this class serves
     * both as an action and a change listener.
     */
    @Override
    public void actionPerformed(ActionEvent e) { }
} // RvActionListener class
