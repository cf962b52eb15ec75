/*
 * Shows one input binding as a titled panel with one entry per gesture of the binding. Mouse
 * gestures become OptionsPanel editors that are kept in options and share the onChange callback;
 * any other gesture is shown as a plain label. areOptionsValid loads each editor from settings and
 * isCorrect saves each back, both stopping at the first failure, while applyValues parses a text
 * list of mouse gestures and pushes it into the editors by position.
 */
package unnamed;

import input.MouseGesture;
import input.IGesture;
import input.InputBinding;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lombok.val;

import net.miginfocom.swing.MigLayout;

public class ItemPanel extends JPanel {
				private static final long serialVersionUID = -4990050625432588048L;
				@Nullable
				protected final Runnable onChange;
				@NotNull
				protected final InputBinding item;
				public InputBinding getItem() { return item; }
				/**
				 * Holds only the mouse-gesture editors, in gesture order, so its indices differ
				 * from gesture indices when other gesture types are mixed in.
				 */
				List<OptionsPanel> options = new ArrayList<>();
				public List<OptionsPanel> getOptions() { return options; }
				
				public ItemPanel(@NotNull InputBinding item, @Nullable Runnable onChange) {
								super(new MigLayout(labels[4], labels[1], labels[2]));
								this.item = Objects.requireNonNull(item);
								this.onChange = onChange;
								setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), ""));
								setToolTipText(item.getTooltip().toString());
								buildOptions();
								// Loads each editor's current value from settings during
								// construction; the returned result is ignored.
								this.areOptionsValid();
				}
				
				protected final void buildOptions() {
								// Emptied first so a rebuild does not keep editors from an earlier
								// run in the list.
								options.clear();
								val SIZE = item.getGestures().size();
								for (int i = 0; i<item.getGestures().size(); i++) {
												val field = item.getGestures().get(i);
												var choiceLabel = item.getName().toString();
												// Only bindings with more than one gesture get a
												// suffix counting from 1, so the second of three
												// gestures gets its name, the text in labels[3] and
												// 2.
												if (SIZE>1)
																choiceLabel += labels[3]+(i+1)+"";
												add(createComponent(field, choiceLabel));
								}
				}
				
				@NotNull
				protected final JPanel createComponent(@NotNull IGesture field,@NotNull String choiceLabel) {
								// Only MouseGesture fields get an OptionsPanel tracked for
								// validation and duplicate checks; any other gesture gets a label
								// panel that no check sees.
								if (field instanceof MouseGesture) {
												val panel = new OptionsPanel((MouseGesture)field,choiceLabel, onChange);
												options.add(panel);
												return panel;
								}
								JLabel label = new JLabel(choiceLabel+labels[0]);
								JPanel panel = new JPanel();
								panel.add(label);
								return panel;
				}
				
				public final boolean areOptionsValid() {
								for (val panel : options)
												if (!panel.loadFromSettings())
																return false;
								return true;
				}
				
				public final boolean isCorrect() {
								for (val panel : options)
												if (!panel.saveToSettings())
																return false;
								return true;
				}
				
				public boolean applyValues(String equivalent) {
								val form = InputBinding.parseMouseGestureList(equivalent);
								// On a null parse result nothing is changed and false is returned.
								if (form == null) return false;
								for (int i = 0; i<form.size(); i++) {
												// Values are matched to editors by position and
												// extras are dropped: three parsed gestures with two
												// editors set only the first two.
												if (i<options.size())
																options.get(i).setSettings(form.get(i));
								}
								return true;
				}
				
				
				private static final String[] labels;
				static {
								// Two encoded segments, each a run of length-prefixed pieces XORed with a per-segment key
								String[] decoded = new String[5];
								int count = 0;
								String encoded = "";
								int encodedLength = encoded.length();
								int pieceLength = 22;
								int key = 102;
								boolean lastSegment = false;
								int pos = -1;
								while (true) {
												pos++;
												char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
												int index = 0;
												do {
																int mask;
																switch (index % 7) {
																case 0: mask = 96; break;
																case 1: mask = 90; break;
																case 2: mask = 119; break;
																case 3: mask = 30; break;
																case 4: mask = 67; break;
																case 5: mask = 125; break;
																default: mask = 68; break;
																}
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
												pieceLength = 2;
												key = 50;
												pos = -1;
								}
								labels = decoded;
				}
}
