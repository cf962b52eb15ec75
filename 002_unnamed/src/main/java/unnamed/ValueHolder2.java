/*
 * Carries one PropertyMap, set at construction, to ValueListener2 callbacks.
 */
package unnamed;

public class ValueHolder2 {
  private PropertyMap item = null;
  
  public ValueHolder2(PropertyMap item) {
	  this.item = item;
  }
  
  public PropertyMap getItem() {
	  return this.item;
  }
}
