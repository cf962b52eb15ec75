/*
 * A named list of Step items with a visibility flag. The copy constructor builds each item with
 * Step's copy constructor, and countPoints sums each item's firstIndices size minus two. Both
 * loops read the static defaultValue, which the static block sets to a non-null value when the
 * class loads.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeshGroup {

    public boolean visible;
    public List<Step> items;
    public String name;

    public void setName(final String name ) {
        this.name = name;
    }

    public void clearItems() {
        // The old list is emptied before it is replaced, so a caller still holding the list from
        // getItems sees it cleared.
        items.clear();
        items = new ArrayList<Step>();
    }

    public MeshGroup(final String name ) {
        this.name = name;
        this.items = new ArrayList<Step>();
    }

    public MeshGroup(final MeshGroup path ) {
        // A null source gives a group with no items.
        this( path != null ? path.name : "" );
        String defaultName = getDefaultValue();
        if (path != null) {
            Iterator<Step> iterator = path.items.iterator();
            // alternates between the hasNext check and copying the next element
            boolean goOn = defaultName != null;
            while (true){

                if (goOn){
                    if (!iterator.hasNext()) break;
                    goOn = false;
                } else {
                    Step item = iterator.next();
                    items.add( new Step( item ) );
                    goOn = true;
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setVisible(final boolean value ) {
        visible = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void addItem(final Step seg ) {
        items.add( seg );
    }

    public List<Step> getItems() {
        return items;
    }

    /**
     * Returns 0 when items is null. Items whose firstIndices have sizes 5 and 4 give 3 + 2 = 5,
     * and an item with fewer than two indices lowers the total.
     */
    public int countPoints() {
        String defaultName = getDefaultValue();
        if (items == null) {
            return 0;
        }
        int result = 0;
        Iterator<Step> iterator = items.iterator();
        boolean goOn = defaultName != null;
        while (true) {
            if (goOn) {
                if (!iterator.hasNext()) break;
                goOn = false;
            } else {
                Step seg = iterator.next();
                result += seg.firstIndices.size() - 2;
                goOn = true;
            }
        }
        return result;
    }
    private static String defaultValue;

    static {
        // Ensures the shared value is non-null at class load, so the loops above start with a
        // hasNext check.
        if (MeshGroup.getDefaultValue() == null) {
            MeshGroup.setDefaultValue("");
        }
    }

    public static void setDefaultValue(String defaultValue) {
        MeshGroup.defaultValue = defaultValue;
    }
    public static String getDefaultValue() {
        return defaultValue;
    }
}
