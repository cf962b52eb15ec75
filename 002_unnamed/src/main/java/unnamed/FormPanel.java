/*
 * Builds a fixed input form in Swing: a horizontal outer box holds one etched vertical column,
 * which stacks two padded groups of label-and-text-field rows, two rows in the first group and one
 * in the second. Label texts come from the strings table that the static initializer fills through
 * unpack and decode before any instance is built. Only the first two text fields are kept in
 * fields; the third lives only inside the layout.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class FormPanel extends JPanel {
	/**
	 * Shared by every instance as the padding of each empty border; a change affects only panels
	 * built after it.
	 */
	public static int margin=5;
	/**
	 * Preferred row width; rows may stretch to twice this, 600 pixels, and shrink to 200.
	 */
	int panelWidth=300;
	private JTextField txtKeyedinputfield;
	private JTextField txtScreeninputfield;
	
	private static final String[] strings;

	// Strings are stored encoded and decoded once at class load.
	static {
		String[] decoded = new String[2];
		unpack("", 9, 80, decoded, 0);
		strings = decoded;
	}

	/**
	 * Reads a first segment of firstLength characters, then repeatedly takes one character whose
	 * code is the next segment's length; each decoded segment fills target[count++], and the
	 * returned count is the next free slot, so a second call can append to the same array.
	 */
	private static int unpack(String packed, int firstLength, int key, String[] target, int count) {
		int length = packed.length();
		int segmentLength = firstLength;
		int index = 0;
		while (true) {
			target[count++] = decode(packed.substring(index, index + segmentLength), key);
			index += segmentLength;
			if (index >= length) {
				return count;
			}
			segmentLength = packed.charAt(index);
			index++;
		}
	}

	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 35;
				break;
			case 1:
				mask = 121;
				break;
			case 2:
				mask = 3;
				break;
			case 3:
				mask = 22;
				break;
			case 4:
				mask = 2;
				break;
			case 5:
				mask = 33;
				break;
			default:
				mask = 99;
				break;
			}
			// Each character is XORed with key ^ mask, the mask cycling every seven positions;
			// with key 80 the first position uses 80 ^ 35 = 115, and applying the same XOR again
			// restores the input.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	
	public FormPanel() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setBorder(BorderFactory.createEmptyBorder(margin,margin,margin,margin));
		
		JPanel p=new JPanel();
		JPanel q;
		JPanel r;
		JLabel l;
		
			add(p);
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.setPreferredSize(prefSize);
			p.setMaximumSize(maxSize);
			p.setMinimumSize(minSize);
			p.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			
			q=new JPanel();
				p.add(q);
				q.setLayout(new BoxLayout(q, BoxLayout.Y_AXIS));
					r=new JPanel();
						q.add(r);
				q.setBorder(BorderFactory.createEmptyBorder(margin,margin,margin,margin));
					r.setPreferredSize(new Dimension(panelWidth, 36));
					r.setMaximumSize(new Dimension(panelWidth*2, 36));
					r.setMinimumSize(new Dimension(200, 24));
					r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
						l=new JLabel(strings[1]);
				r.add(l);
				txtKeyedinputfield = new JTextField();
						txtKeyedinputfield.setColumns(10);
				r.add(txtKeyedinputfield);
					r=new JPanel();
							q.add(r);
					r.setPreferredSize(new Dimension(panelWidth, 24));
					r.setMaximumSize(new Dimension(panelWidth*2, 24));
					r.setMinimumSize(new Dimension(200, 24));
							l=new JLabel(strings[0]);
				txtScreeninputfield = new JTextField();
				txtScreeninputfield.setColumns(10);
				
					r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
						r.add(l);
						r.add(txtScreeninputfield);
			q=new JPanel();
			p.add(q);
			q.setLayout(new BoxLayout(q, BoxLayout.Y_AXIS));
				q.setBorder(BorderFactory.createEmptyBorder(margin,margin,margin,margin));
					r=new JPanel();
				q.add(r);
				r.setPreferredSize(new Dimension(panelWidth, 24));
				r.setMaximumSize(new Dimension(panelWidth*2, 24));
				r.setMinimumSize(new Dimension(200, 24));
					l=new JLabel(strings[0]);
				JTextField textField = new JTextField();
				textField.setColumns(10);
				
				r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
					r.add(l);
					r.add(textField);
			revalidate();

	}
	public static Dimension minSize=new Dimension(200,500);
	public static Dimension maxSize=new Dimension(500,1000);
	public static Dimension prefSize=new Dimension(300,445);
	
}
