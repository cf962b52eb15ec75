/*
 * Plain holder for one selection result: a required ResultStatus, a primary and secondary item,
 * and lists and sets of selected items, pending items, leaf documents and pending leaf documents.
 * Every field except the status is nullable and starts null. No setter copies or checks its
 * argument, so callers share the collections they pass in and see later changes made through them.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SelectionModel {

    /**
     * The constructor always overwrites this initial UNDEFINED, and there is no setter, so the
     * status is fixed for the object's lifetime.
     */
    @NotNull
    private ResultStatus status = ResultStatus.UNDEFINED;

    @Nullable
    private List<ProjectItem> selectedItemsList;

    @Nullable
    private List<ProjectItem> pendingItemsList;

    @Nullable
    private ProjectItem primaryItem;

    @Nullable
    private ProjectItem secondaryItem;

    @Nullable
    private List<ProjectDocument> leafItemsList;

    @Nullable
    private List<ProjectDocument> pendingLeafItemsList;

    /**
     * The sets are stored independently of the lists; nothing here keeps selectedItemsSet or
     * selectedLeafSet in step with the lists.
     */
    @Nullable
    private Set<ProjectItem> selectedItemsSet;

    @Nullable
    private Set<ProjectDocument> selectedLeafSet;

    @Nullable
    public ProjectItem getPrimaryItem() {
        return primaryItem;
    }

    @Nullable
    public ProjectItem getSecondaryItem() {
        return secondaryItem;
    }

    public void setSelectedItems(@Nullable List<ProjectItem> selectedItems) {
        this.selectedItemsList = selectedItems;
    }

    public void setPendingItems(@Nullable List<ProjectItem> pendingItems) {
        this.pendingItemsList = pendingItems;
    }

    @Nullable
    public List<ProjectItem> getSelectedItems() {
        return selectedItemsList;
    }

    @Nullable
    public List<ProjectItem> getPendingItems() {
        return pendingItemsList;
    }

    public void setSelectedItemSet(@Nullable Set<ProjectItem> selectedItemSet) {
        this.selectedItemsSet = selectedItemSet;
    }

    public void setSelectedLeafSet(@Nullable Set<ProjectDocument> selectedLeafSet) {
        this.selectedLeafSet = selectedLeafSet;
    }

    @Nullable
    public Set<ProjectItem> getSelectedItemSet() {
        return this.selectedItemsSet;
    }

    public void setLeafItems(@Nullable List<ProjectDocument> leafItems) {
        this.leafItemsList = leafItems;
    }

    public void setPendingLeafItems(@Nullable List<ProjectDocument> pendingLeafItems) {
        this.pendingLeafItemsList = pendingLeafItems;
    }

    @Nullable
    public List<ProjectDocument> getLeafItems() {
        return leafItemsList;
    }

    @Nullable
    public List<ProjectDocument> getPendingLeafItems() {
        return pendingLeafItemsList;
    }

    @Nullable
    public Set<ProjectDocument> getSelectedLeafSet() {
        return selectedLeafSet;
    }

    @NotNull
    public ResultStatus getStatus() {
        return status;
    }

    public SelectionModel(@NotNull ResultStatus status) {
        // A null status throws NullPointerException here, which is what lets getStatus promise a
        // non-null result.
        this.status = Objects.requireNonNull(status);
    }

    public void setPrimaryItem(@NotNull ProjectItem result) {
        this.primaryItem = result;
    }

    public void setSecondaryItem(@NotNull ProjectItem item3) {
        this.secondaryItem = item3;
    }

}
