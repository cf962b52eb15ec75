/*
 * Builds a tree of site areas from the volume items of a group and works out which areas lie near
 * each other. The constructor makes an unnamed root without geometry, adds one named child per
 * volume item found anywhere in the group, and then calls compile. compile flattens everything
 * below the root and records whether any area has geometry. It then clears every neighbour list
 * and tests each unordered pair once, linking both sides when they are close.
 */
package app.localarea;

import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import java.util.ArrayList;

import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvSiteLocalAreaStructure {
    private boolean m_containsAtLeastOneGeometry= false;

    /**
     * Margin passed to isRoughlyNeighbour for every pair in compile.
     */
    private double m_interdistance=1.;
    private RvMetadataSet m_metadataSet=new RvMetadataSet();

    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    /**
     * Null until compile runs; it holds every node below the root, but not the root itself.
     */
    private ArrayList<RvSiteLocalArea> allLocalAreasFlatList = null;

    public ArrayList<RvSiteLocalArea> getAllLocalAreasFlatList() {
        return allLocalAreasFlatList;
    }

    public boolean isAtLeastOneLocaux() {
        return m_containsAtLeastOneGeometry;
    }

    private RvSiteLocalArea root;

    public RvSiteLocalArea root() {
        return root;
    }

    private RvProject m_project;

    public RvProject getRelatedProject(){return m_project;}

    public RvSiteLocalAreaStructure(RvProject project, RvDEItemGroup group) {

root = new RvSiteLocalArea(this, null); // ROOT
m_project=project;

        if (group != null) {
            // Items that are not volumes are skipped, and each volume becomes a direct child of
            // the root, so the tree is one level deep however deeply the group nests.
            group.forAllItemsRecursive((item) -> {
                if (!item.isVolume())
                    return;


                    RvSiteLocalArea area = new RvSiteLocalArea(null, item);
                    area.setName(item.getName());

                    // relation with main structure
                    area.setStructure_DUM(this);

                    // add area to structure
                    root().addChild(area);


            });
        }
        compile();
    }


    public boolean isEmpty() {
        return !m_containsAtLeastOneGeometry;
    }


    /*****
     * Compile geometry to build the neighbour topology
     */
    public void compile() {
        try {
            // Reset before the scan so that a rebuild reports false when no area has geometry any
            // more.
            m_containsAtLeastOneGeometry=false;
            allLocalAreasFlatList = root.allLocalAreasFlatList_HARD();

            if (allLocalAreasFlatList == null)
                return;

            for (RvSiteLocalArea area : allLocalAreasFlatList) {
               if (area.getGeometry()!=null)
                   m_containsAtLeastOneGeometry=true;
                area.clearNeighbors();
            }

            // Tests each pair with i < j exactly once and links both sides. For example, 4 areas
            // give 6 tests.
            int size = allLocalAreasFlatList.size();
            for (int i = 0; i < size-1; i++) {
                RvSiteLocalArea area1 = allLocalAreasFlatList.get(i);
                for (int j = i+1; j < size; j++) {
                    RvSiteLocalArea area2 = allLocalAreasFlatList.get(j);

                    if (area1.isRoughlyNeighbour(area2, m_interdistance)) {
                        area1.addNeighbor(area2);
                        area2.addNeighbor(area1);
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions are logged at debug level and not rethrown, so anything rebuilt before
            // the failure stays as it is.
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
}
