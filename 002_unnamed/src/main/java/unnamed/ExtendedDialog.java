package unnamed;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * The special-mode settings window of a {@link ModuleSettingsPanel}, built once and kept hidden: two combos of the
 * options of the schedule's element (each with a button handing the element to the action), a value field and a
 * check box; its controls become the owner's.
 */
class ExtendedDialog extends ScheduleDialog {

    private final ModuleSettingsPanel owner;
    private final Consumer<ConfigEvent> action;

    ExtendedDialog(ModuleSettingsPanel owner, String title, MainFrame2 session, ClipVersion schedule,
            Consumer<ConfigEvent> action) {
        super(title, session, schedule);
        this.owner = owner;
        this.action = action;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected void buildOptionsPanel() {
        SceneDocument document = schedule != null ? schedule.getDocument() : null;
        List<ModuleOption> options = document != null ? document.getOptions() : null;
        String[] names = null;
        if (options != null) {
            names = new String[options.size()];
            for (int i = 0; i < options.size(); i++) {
                ModuleOption option = options.get(i);
                names[i] = option.getName();
                owner.firstOptions.put(option.getName(), option);
            }
        }
        owner.leftCombo = names != null && names.length > 0 ? new JComboBox(names) : new JComboBox();
        optionsPanel.add(owner.leftCombo);
        addElementButton(document);
        owner.rightCombo = names != null && names.length > 0 ? new JComboBox(names) : new JComboBox();
        optionsPanel.add(owner.rightCombo);
        addElementButton(document);
        owner.filterField = new JTextField();
        owner.filterField.setText("0");
        owner.filterField.setColumns(4);
        optionsPanel.add(owner.filterField);
        owner.enableCheck = new JCheckBox("");
        owner.enableCheck.setSelected(false);
        optionsPanel.add(owner.enableCheck);
    }

    private void addElementButton(SceneDocument document) {
        if (document instanceof ConfigEvent) {
            ConfigEvent element = (ConfigEvent) document;
            JButton button = new JButton("");
            button.addActionListener(e -> action.accept(element));
            optionsPanel.add(button);
        }
    }
}
