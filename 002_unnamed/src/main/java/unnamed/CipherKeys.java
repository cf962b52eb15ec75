package unnamed;

/** The loop switch array the stores share, as AbstractStore holds it; the tree listeners read it here. */
public final class CipherKeys {

	private CipherKeys() {
	}

	public static int[] getCipherKey() {
		return AbstractStore.getCipherKey();
	}
}
