package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/** PathComboModel: a path picked in the model reaches the combo box that shows it. */
class PathComboModelTest {

	@Test
	void pickedPathNotifiesComboBox() {
		List<Path> paths = Arrays.asList(Paths.get("first"), Paths.get("second"));
		PathComboModel model = new PathComboModel(null, paths);
		JComboBox<Path> box = new JComboBox<>(model);
		int[] actions = {0};
		box.addActionListener(e -> actions[0]++);
		model.setSelectedItem(paths.get(1));
		assertEquals(1, actions[0]);
		assertEquals(paths.get(1), box.getSelectedItem());
	}
}
