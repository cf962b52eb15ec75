package unnamed;

public enum PrimaryLevel {
	MEDIUM, POWERFUL, SMALL;
}
