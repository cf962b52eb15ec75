/*
 * Change event that carries the previous and new Explorer values along with its source; both are
 * public final fields fixed at construction, and the constructor accepts null for either.
 */
package unnamed;

import javax.swing.event.ChangeEvent;

public class ValueChangeEvent extends ChangeEvent {

    private static final long serialVersionUID = 6335272121504158369L;
    public final Explorer newValue;
    public final Explorer oldValue;

    public ValueChangeEvent(Object source, Explorer oldValue, Explorer newValue) {
        super(source);
        this.newValue = newValue;
        this.oldValue = oldValue;
    }
}
