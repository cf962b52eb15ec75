package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import panels.LabeledTextField;

/** TextPanel: the focus job selects the whole text of its field. */
class TextPanelTest {

	@Test
	void selectsWholeText() {
		LabeledTextField field = new LabeledTextField("get", "Code", "ABCD-1234", "Code", 100, null, false, false,
				LabeledTextField.FieldType.TEXT);
		new SelectAllRunnable(new TextPanel(field)).run();
		assertEquals("ABCD-1234", field.getTextfield().getSelectedText());
	}
}
