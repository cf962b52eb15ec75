/*
 * Writes one named report section: the AppPaths renderer frames the body that LocaleManager
 * writes. The name is built once at class setup.
 */
package unnamed;

import java.io.PrintWriter;

class ReportSection implements Section {
	final AppPaths renderer;

	ReportSection(AppPaths renderer) {
		this.renderer = renderer;
	}

	@Override // Section
	public String getName() {
		return NAME;
	}

	/**
	 * Header, body and footer must go in this order for the renderer's framing to enclose
	 * LocaleManager's output.
	 */
	@Override // Section
	public void write(PrintWriter writer) {
		renderer.writeHeader(this, writer);
		LocaleManager.writeSection(this, writer);
		renderer.writeFooter(this, writer);
	}

	private static final String NAME;

	static {
		// Decode the section name
		char c[] = "".toCharArray();
		int l7 = 0;
		do {
			c[l7] = (char) (c[l7] ^ (82 ^ (switch (l7 % 7) {
				case 0 -> 67;
				case 1 -> 2;
				case 2 -> 18;
				case 3 -> 22;
				case 4 -> 112;
				case 5 -> 91;
				default -> 65;
			})));
			l7++;
		} while (l7 < c.length);
		NAME = new String(c).intern();
	}
}
