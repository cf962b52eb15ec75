package unnamed;

public enum ExecResult {

	;
}
