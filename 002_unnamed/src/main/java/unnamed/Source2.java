/*
 * Extends ProjectInfo2 with a reset call and lists of supplier entries and labels.
 */
package unnamed;

import java.util.List;

public interface Source2 extends ProjectInfo2 {

    void reset();

    List<SupplierEntry> getEntries();

    List<Label> getLabels();
}
