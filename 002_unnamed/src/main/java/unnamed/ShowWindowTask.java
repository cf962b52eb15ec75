/*
 * Runnable that shows the owner's history window, sets its title from a static constant and marks
 * it active, but only if it is not already visible.
 */
package unnamed;

class ShowWindowTask implements Runnable {
	final FlagUtils owner;

	ShowWindowTask(FlagUtils owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Because of this guard, running the task while the window is showing does nothing.
		if (!owner.history.isVisible()) {
			owner.history.setVisible(true);
			owner.history.setTitle(title);
			owner.history.setActive(true);
		}
	}

	private static final String title;

	// XOR-decodes the packed string constant
	static {
		char[] chars = "".toCharArray();
		int key = 62;
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 47;
					break;
				case 4:
					mask = 65;
					break;
				case 5:
					mask = 20;
					break;
				default:
					mask = 56;
					break;
			}
			chars[k] = (char)(chars[k] ^ (key ^ mask));
		}
		title = new String(chars).intern();
	}
}
