package util.components.listeners;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Base class for {@link ItemListener} attached to {@link Component}s.
 */
public class RvItemListener
implements ItemListener
{
    // MEMBERS
    protected Object                    m_parent = null;        // Generic rvParent class where source components appear
    /**
     * Stored as given and never resolved here; it names the field in m_parent that holds m_source,
     * for subclasses to use.
     */
    protected String                    m_fieldName;            // Name of corresponding member field (for eventual caller notification)
    /**
     * May be null; nothing in this class checks it.
     */
    protected Component                 m_source;               // Source component


    // CONSTRUCTORS
    public RvItemListener(Object parent, String fieldname, Component source)
        { m_parent = parent; m_fieldName = fieldname; m_source = source; }

    // METHODS
    @Override
    public void itemStateChanged(ItemEvent e) { }

    
}
