/*
 * Wrapper around a growable list of HitRecord entries.
 */
package unnamed;

import java.util.ArrayList;

public class HitList {

    public ArrayList<HitRecord>hits = new ArrayList<HitRecord>();

    public HitList(){
    }
}
