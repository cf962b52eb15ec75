/*
 * Shows a titled group of input bindings, one ItemPanel per binding, and checks the mouse-gesture
 * options they hold for duplicates. Every item panel shares a callback that runs the caller's
 * onChange, if any, and then refresh, which clears all highlights and re-highlights each pair of
 * options that isSameAs reports equal. allValid and allCorrect stop at the first item that fails,
 * and setValue routes a text value to the first item whose binding type matches the key.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import input.InputBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import lombok.val;

import net.miginfocom.swing.MigLayout;

public class GroupPanel extends JPanel {
				private static final long serialVersionUID = -7592507716837883231L;
				@NotNull
				private final List<ItemPanel> items = new ArrayList<>();
				@NotNull
				private final List<InputBinding> data;
				@Nullable
				private final Runnable onChange;
				
				public GroupPanel(@NotNull List<InputBinding> items, @NotNull String groupLabel,@Nullable Runnable onChange) {
								super(new MigLayout(labels[3], labels[5], labels[1]));
								this.data = Objects.requireNonNull(items);
								// Wrapping the callback means any option change re-runs the
								// duplicate check; a null caller runnable is simply skipped.
								this.onChange = () -> {
												if (onChange != null)
																onChange.run();
												refresh();
								};
								setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), groupLabel));
								rebuild();
				}
				
				protected final void rebuild() {
								for (val item : data) {
												// The layout is replaced on every pass of the loop,
												// so with an empty list the constructor's layout
												// stays in place.
												setLayout(new MigLayout(labels[2], labels[4], labels[0]));
												add(addItem(item));
								}
				}
				
				private JPanel addItem(@NotNull InputBinding formItem) {
								val panel = new ItemPanel(formItem,onChange);
								items.add(panel);
								return panel;
				}
				
				public void refresh() {
								countMatches();
				}
				
				/**
				 * Compares every pair once, so the result counts matching pairs, not options:
				 * three equal options give pairs (0,1), (0,2) and (1,2), a count of 3, and all
				 * three are highlighted.
				 */
				public int countMatches() {
								int count = 0;
								List<OptionsPanel> options = new ArrayList<>();
								for (val item : items)
												options.addAll(item.getOptions());
								// Clearing first means an option that no longer matches loses a
								// highlight left from an earlier run.
								for (OptionsPanel opt : options)
												opt.setHighlighted(false);
								for (int i = 0; i < options.size(); i++) {
												for (int j = i + 1; j < options.size(); j++) {
																val a = options.get(i);
																val b = options.get(j);
																if (a.isSameAs(b)) {
																				a.setHighlighted(true);
																				b.setHighlighted(true);
																				count++;
																}
												}
								}
								return count;
				}
				
				/**
				 * Stops at the first item whose options fail to load, so later items are not
				 * asked.
				 */
				public boolean allValid() {
								for (val item : items)
												if (!item.areOptionsValid())
																return false;
								return true;
				}
				
				public boolean allCorrect() {
								for (val item : items)
												if (!item.isCorrect())
																return false;
								return true;
				}
				
				/**
				 * Only the first panel whose binding type equals key is updated; false when none
				 * matches, otherwise whatever applyValues reports.
				 */
				public boolean setValue(view.gen.CameraManipulator.CameraParameter key, String equivalent) {
								for (val panel : items)
												if (panel.getItem().getType() == key)
																return panel.applyValues(equivalent);
								return false;
				}
				
				
				private static final String[] labels;
				static {
								// Two encoded segments, each a run of length-prefixed pieces XORed with a per-segment key
								String[] decoded = new String[6];
								int count = 0;
								String encoded = "";
								int encodedLength = encoded.length();
								int pieceLength = 2;
								int key = 118;
								boolean lastSegment = false;
								int pos = -1;
								while (true) {
												pos++;
												char[] chars = encoded.substring(pos, pos + pieceLength).toCharArray();
												int index = 0;
												do {
																int mask;
																switch (index % 7) {
																case 0: mask = 63; break;
																case 1: mask = 67; break;
																case 2: mask = 93; break;
																case 3: mask = 42; break;
																case 4: mask = 20; break;
																case 5: mask = 79; break;
																default: mask = 112; break;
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
												pieceLength = 12;
												key = 53;
												pos = -1;
								}
								labels = decoded;
				}
}
