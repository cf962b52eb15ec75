package unnamed;

/** Receives the events of an open session: files, saving, time, table rows and columns; each one is ignored unless overridden. */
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
}
