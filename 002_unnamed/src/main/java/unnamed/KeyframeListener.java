package unnamed;

/** Receives the events of an open session: files, saving, time, table rows and columns, timeline items and track events; each one is ignored unless overridden. */
public interface KeyframeListener {

	default void onFileOpened(EventData event) {
	}

	default void onFileClosed(EventData event) {
	}

	default void onSessionStart(EventData event) {
	}

	default void onSessionEnd(EventData event) {
	}

	default void onReset(EventData event) {
	}

	default void onTimeUpdated(EventData event) {
	}

	default void onTimeRefreshed(EventData event) {
	}

	default void onSaveStarted(EventData event) {
	}

	default void onSaveFinished(EventData event) {
	}

	default void onLoaded(EventData event) {
	}

	default void onStateChanged(EventData event) {
	}

	default void onSelectionChanged(EventData event) {
	}

	default void onRowInserted(EventData event) {
	}

	default void onRowRemoved(EventData event) {
	}

	default void onRowUpdated(EventData event) {
	}

	default void onColumnChanged(EventData event) {
	}

	default void onFilterChanged(EventData event) {
	}

	default void onSorted(EventData event) {
	}

	default void onImported(EventData event) {
	}

	default void onExported(EventData event) {
	}

	default void onDirtyChanged(EventData event) {
	}

	default void onStatusChanged(EventData event) {
	}

	default void onTitleChanged(EventData event) {
	}

	default void onClosed(EventData event) {
	}

	default void onUpdated(EventData event) {
	}

	default void onReloaded(EventData event) {
	}

	default void onValueChanged(EventData event) {
	}

	default void onStyleChanged(EventData event) {
	}

	default void onAdded(EventData event) {
	}

	default void onRemoved(EventData event) {
	}

	default void onDeleted(EventData event) {
	}

	default void onCleared(EventData event) {
	}

	default void onShown(EventData event) {
	}

	default void onHidden(EventData event) {
	}

	default void onRefreshed(EventData event) {
	}

	default void onEnabled(EventData event) {
	}

	default void onDisabled(EventData event) {
	}

	default void onFocused(EventData event) {
	}

	default void onBlurred(EventData event) {
	}

	default void onStarted(EventData event) {
	}

	default void onStopped(EventData event) {
	}

	default void onPaused(EventData event) {
	}

	default void onMoved(EventData event) {
	}

	default void onResized(EventData event) {
	}

	default void onSelected(EventData event) {
	}

	default void onColumnInserted(EventData event) {
	}

	default void onColumnUpdated(EventData event) {
	}

	default void onColumnRemoved(EventData event) {
	}

	default void onCellInserted(EventData event) {
	}

	default void onCellUpdated(EventData event) {
	}

	default void onHeaderInserted(EventData event) {
	}

	default void onHeaderUpdated(EventData event) {
	}

	default void onFooterChanged(EventData event) {
	}

	default void onHeaderRemoved(EventData event) {
	}

	default void onGroupInserted(EventData event) {
	}

	default void onGroupUpdated(EventData event) {
	}

	default void onGroupRemoved(EventData event) {
	}

	default void onSelectionChangedInternal(EventData event) {
	}

	default void onCellMoved(EventData event) {
	}

	default void onRowMoved(EventData event) {
	}

	default void onColumnMoved(EventData event) {
	}

	default void onRowResized(EventData event) {
	}

	default void onColumnResized(EventData event) {
	}

	default void onScrollChanged(EventData event) {
	}

	default void onZoomChanged(EventData event) {
	}

	// the events of the timeline items (PageView) and the track events (MainFrame2)

	default void onItemAdded(TrackEvent event) {
	}

	default void onItemError(ContextualEvent event) {
	}

	default void onItemRemoved(TrackEvent event) {
	}

	default void onItemUpdated(TrackEvent event) {
	}

	default void onItemAdded(EventData event) {
	}

	default void onItemBlurred(EventData event) {
	}

	default void onItemCollapsed(EventData event) {
	}

	default void onItemDeleted(EventData event) {
	}

	default void onItemDragged(EventData event) {
	}

	default void onItemDropped(EventData event) {
	}

	default void onItemExpanded(EventData event) {
	}

	default void onItemFocused(EventData event) {
	}

	default void onItemHidden(EventData event) {
	}

	default void onItemHovered(EventData event) {
	}

	default void onItemLocked(EventData event) {
	}

	default void onItemMoved(EventData event) {
	}

	default void onItemPinned(EventData event) {
	}

	default void onItemRefreshed(EventData event) {
	}

	default void onItemRenamed(EventData event) {
	}

	default void onItemResized(EventData event) {
	}

	default void onItemSelected(EventData event) {
	}

	default void onItemStarted(EventData event) {
	}

	default void onItemStopped(EventData event) {
	}

	default void onItemUnlocked(EventData event) {
	}

	default void onItemUnpinned(EventData event) {
	}

	default void onItemUpdated(EventData event) {
	}

	default void onItemVisible(EventData event) {
	}
}
