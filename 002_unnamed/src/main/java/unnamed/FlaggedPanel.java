/*
 * Lays out up to three stacked sub-panels in a MigLayout, building only those whose bit is set in
 * a flags byte. The constructor stores the flags and calls buildPanels, which runs the top, middle
 * and bottom builders in that order. Each builder sets its sub-panel's layout, adds it to this
 * panel and then calls an empty populate hook that subclasses override. A subclass whose hooks
 * need its own fields must pass zero flags here and call buildPanels itself, because hooks run
 * from this constructor execute before subclass fields are assigned.
 */
package unnamed;

import java.awt.Dimension;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FlaggedPanel extends JPanel {
				protected JPanel topPanel = new JPanel();
				protected JPanel middlePanel = new JPanel();
				protected JPanel bottomPanel = new JPanel();
				/**
				 * Bit values for flags, combined with OR: TOP_FLAG | BOTTOM_FLAG is 0x5 and builds
				 * the top and bottom sections only.
				 */
				public static final byte TOP_FLAG = 0x1;
				public static final byte MIDDLE_FLAG = 0x2;
				public static final byte BOTTOM_FLAG = 0x4;
				protected byte flags = 0;
				
				/**
				 * True when any bit of flag is set; with flags 0x5, hasFlag(MIDDLE_FLAG) computes
				 * 0x5 & 0x2 = 0 and so gives false.
				 */
				protected boolean hasFlag(byte flag) { return (flags & flag) != 0; }
				
				public FlaggedPanel(byte flags) {
								this.flags = flags;
								
								setBounds(100, 100, 450, 300);
								this.setPreferredSize(new Dimension(700, 700));
								setLayout(new MigLayout("", texts[0], texts[2]));
								buildPanels();
				}
				
				
				public void buildPanels() {
								if (hasFlag(TOP_FLAG)) buildTopPanel();
								if (hasFlag(MIDDLE_FLAG)) buildMiddlePanel();
								if (hasFlag(BOTTOM_FLAG)) buildBottomPanel();
				}
				
				protected void buildTopPanel() {
								topPanel.setLayout(new MigLayout("", texts[0], texts[6]));
								add(topPanel, texts[5]);
								populateTop();
				}
				
				protected void populateTop() {}
				
				
				protected void buildMiddlePanel() {
								middlePanel.setLayout(new MigLayout("", texts[0], texts[6]));
								add(middlePanel, texts[1]);
								populateMiddle();
				}
				
				protected void populateMiddle() {}
				
				
				protected void buildBottomPanel() {
								bottomPanel.setLayout(new MigLayout("", texts[7], texts[4]));
								add(bottomPanel, texts[3]);
								populateBottom();
				}
				
				protected void populateBottom() {}
				
				
				/**
				 * Layout constraint strings used by the builders, filled once by the static
				 * initializer below.
				 */
				private static final String[] texts;
				static {
								// Two encoded segments, each a run of length-prefixed pieces XORed with a per-segment key
								String[] decoded = new String[8];
								int count = 0;
								String encoded = "";
								int encodedLength = encoded.length();
								int pieceLength = 6;
								int key = 84;
								boolean lastSegment = false;
								int pos = -1;
								while (true) {
												pos++;
												char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
												int index = 0;
												do {
																int mask;
																switch (index % 7) {
																case 0: mask = 52; break;
																case 1: mask = 87; break;
																case 2: mask = 63; break;
																case 3: mask = 6; break;
																case 4: mask = 40; break;
																case 5: mask = 77; break;
																default: mask = 12; break;
																}
																// Each char is XORed with the segment key combined
																// with one of seven masks picked by its position
																// modulo 7.
																chars[index] = (char) (chars[index] ^ (key ^ mask));
																index++;
												} while (index < chars.length);
												decoded[count++] = new String(chars).intern();
												pos += pieceLength;
												if (pos < encodedLength) {
																pieceLength = encoded.charAt(pos);
																continue;
												}
												if (lastSegment)
																break;
												lastSegment = true;
												encoded = "";
												encodedLength = encoded.length();
												pieceLength = 15;
												key = 62;
												pos = -1;
								}
								texts = decoded;
				}
}
