/*
 * Carries the node and item a structure change refers to, plus old and new values that are set
 * after construction; all are plain Objects that listeners cast themselves.
 */
package app.annotation;

public class RvAnnotationStructureEvent 
{
    private Object node = null ;
    private Object item = null ;
    private Object oldValue = null ;
    private Object newValue = null ;
    
    public RvAnnotationStructureEvent(Object node, Object item) {
        super();
        this.node = node;
        this.item = item;
    }
    
    
    public Object node() {return node;}
    public Object item() {return item;}
    public Object oldValue() {return oldValue;}
    public Object newValue() {return newValue;}
    
    public void setOldValue(Object oldValue) { this.oldValue = oldValue; }
    public void setNewValue(Object newValue) { this.newValue = newValue; }
}
