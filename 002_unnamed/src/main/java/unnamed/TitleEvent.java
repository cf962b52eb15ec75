/*
 * Holds either a PropertyMap source or a ListenableTitle, depending on which constructor was used.
 * The getter for the other value returns null.
 */
package unnamed;

public class TitleEvent {
    private PropertyMap source = null;
    private ListenableTitle title = null;

    public TitleEvent(PropertyMap _source) {
        source = _source;
    }

    public TitleEvent(ListenableTitle _title) {
        title = _title;
    }

    public PropertyMap getSource() {
        return source;
    }

    public ListenableTitle getTitle() {
        return title;
    }
}
