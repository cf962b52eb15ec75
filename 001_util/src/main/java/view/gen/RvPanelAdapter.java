package view.gen;

/**
 * <b>implementation of RvPanelListener</b> 
 * <p> 
 * Put this in your class if you only want to watch certain events from 
 * an RvPanel. 
 * 
 * 
 *
 */
public abstract class RvPanelAdapter implements RvPanelListener 
{
   
   /**
    * A Structure point has been picked 
    * @param e 
    *
    */
   public void pickedStructurePoint(RvPanelEvent e) {}
   
}
