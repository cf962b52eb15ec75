package unnamed;

public enum RefreshTrigger {
	CHANGE_SCREEN_SCALE;
}
