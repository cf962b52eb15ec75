package unnamed;

public enum ProgressStatus {
	PATH_DONE;
}
