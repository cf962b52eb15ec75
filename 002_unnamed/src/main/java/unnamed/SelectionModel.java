package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SelectionModel {

    @NotNull
    private ResultStatus status = ResultStatus.UNDEFINED;

    @Nullable
    private List<Item3> selectedItemsList;

    @Nullable
    private List<Item3> pendingItemsList;

    @Nullable
    private Item3 primaryItem;

    @Nullable
    private Item3 secondaryItem;

    @Nullable
    private List<Document3> leafItemsList;

    @Nullable
    private List<Document3> pendingLeafItemsList;

    @Nullable
    private Set<Item3> selectedItemsSet;

    @Nullable
    private Set<Document3> selectedLeafSet;

    @Nullable
    public Item3 getPrimaryItem() {
        return primaryItem;
    }

    @Nullable
    public Item3 getSecondaryItem() {
        return secondaryItem;
    }

    public void setSelectedItems(@Nullable List<Item3> selectedItems) {
        this.selectedItemsList = selectedItems;
    }

    public void setPendingItems(@Nullable List<Item3> pendingItems) {
        this.pendingItemsList = pendingItems;
    }

    @Nullable
    public List<Item3> getSelectedItems() {
        return selectedItemsList;
    }

    @Nullable
    public List<Item3> getPendingItems() {
        return pendingItemsList;
    }

    public void setSelectedItemSet(@Nullable Set<Item3> selectedItemSet) {
        this.selectedItemsSet = selectedItemSet;
    }

    public void setSelectedLeafSet(@Nullable Set<Document3> selectedLeafSet) {
        this.selectedLeafSet = selectedLeafSet;
    }

    @Nullable
    public Set<Item3> getSelectedItemSet() {
        return this.selectedItemsSet;
    }

    public void setLeafItems(@Nullable List<Document3> leafItems) {
        this.leafItemsList = leafItems;
    }

    public void setPendingLeafItems(@Nullable List<Document3> pendingLeafItems) {
        this.pendingLeafItemsList = pendingLeafItems;
    }

    @Nullable
    public List<Document3> getLeafItems() {
        return leafItemsList;
    }

    @Nullable
    public List<Document3> getPendingLeafItems() {
        return pendingLeafItemsList;
    }

    @Nullable
    public Set<Document3> getSelectedLeafSet() {
        return selectedLeafSet;
    }

    @NotNull
    public ResultStatus getStatus() {
        return status;
    }

    public SelectionModel(@NotNull ResultStatus status) {
        this.status = Objects.requireNonNull(status);
    }

    public void setPrimaryItem(@NotNull Item3 result) {
        this.primaryItem = result;
    }

    public void setSecondaryItem(@NotNull Item3 item3) {
        this.secondaryItem = item3;
    }

}
