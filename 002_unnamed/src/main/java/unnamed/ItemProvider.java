package unnamed;

import java.util.List;

import javax.swing.JComponent;

/** Builds the editing menu of an object: its panel, entries, groups and rows. */
public interface ItemProvider {

	JComponent createPanel(Accessor accessor);

	MenuNode[] createItems(Accessor accessor);

	String describe(Accessor accessor);

	ChoiceGroup createRootGroup(Accessor accessor);

	List<MenuNode> createChildren(Accessor accessor);

	MenuNode createHistoryRow(Accessor accessor);
}
