package unnamed;

public enum ReportState {
	SCAN, UHD;
}
