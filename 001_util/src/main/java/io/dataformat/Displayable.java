/*
 * Base for attachments shown for an element. It wraps a non-null Attachment and its path, derives
 * caption, name and title from it, and leaves the image to subclasses. Two instances are equal
 * when they have the same class and path.
 */
package io.dataformat;

import app.de.RvDEElement;

import io.files.Attachment;

import java.awt.image.BufferedImage;
import java.util.Objects;

import util.HyperPath;

public abstract class Displayable {
    
    private final Attachment m_att;

    private HyperPath m_hyperPath;
    
    protected RvDEElement m_element;
    
    /**
     * Throws NullPointerException when att or its path is null; element may be null.
     */
    Displayable(Attachment att, RvDEElement element) {
        m_att = Objects.requireNonNull(att);
        
        m_hyperPath = Objects.requireNonNull(att.getPath());
        m_element = element;
    }


    public HyperPath path() {
        return m_att.getPath();
    }

    
    public String caption() {
        return m_att.getCaption();
    }
    
        
    public String name() {
        return m_att.getPath().toString();
    }
    
    public String title() {
       return String.format("%s : %s", m_att.getType(), m_att.getPath());
    }    
    
    public abstract BufferedImage image();


    /**
     * Hash and equality use the path captured at construction.
     */
    @Override
    public int hashCode() {
        return m_hyperPath.hashCode();
    }    

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Displayable d) {
            if( getClass()!=obj.getClass() ||
                !m_hyperPath.equals(d.path())) {
                return false;
            }
        } else {
            return false;
        }
        
        return true;
    }    
    
    
}
