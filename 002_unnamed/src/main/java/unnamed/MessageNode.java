/*
 * Leaf tree node that formats a message from three ints fixed at construction and never passes
 * display filtering. describe hands i, max and nItems to MessageFormat in that order, so
 * placeholders {0}, {1} and {2} take i, max and nItems respectively. accept always returns false
 * whatever the options, and getKind always returns 1.
 */
package unnamed;

import java.text.MessageFormat;

final class MessageNode extends AbstractCountingNode {

	private final int i, nItems, max;
	final TreeController source;
	private static final String pattern = decode("", 47);

	// the pattern is stored XOR-masked and decoded once on class load
	private static String decode(String masked, int key) {
		char[] chars = masked.toCharArray();
		int index = 0;
		do {
			// Position n is XORed with key ^ mask(n), where mask repeats every seven positions;
			// XOR undoes itself, so the same key masks and unmasks.
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}


	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 6;
			case 1:
				return 103;
			case 2:
				return 88;
			case 3:
				return 73;
			case 4:
				return 77;
			case 5:
				return 24;
			default:
				return 55;
		}
	}


	MessageNode(TreeController source, NodeModel model, int i, int nItems, int max) {
		super(model);
		this.source = source;
		this.i = i;
		this.nItems = nItems;
		this.max = max;
	}


	@Override
	public String describe() {
		return MessageFormat.format(pattern,i,max,nItems);
	}


	@Override
	public boolean accept(DisplayOptions options, boolean checkChildren) {
		return false;
	}


	@Override
	public int getKind() {
		return 1;
	}
}
