package unnamed;

public enum ResultStatus {
	SUCCESS, UNDEFINED;
}
