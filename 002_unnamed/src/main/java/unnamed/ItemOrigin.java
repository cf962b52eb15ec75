package unnamed;

/** Where an item comes from. */
public enum ItemOrigin {
	USER_DEFINED;
}
