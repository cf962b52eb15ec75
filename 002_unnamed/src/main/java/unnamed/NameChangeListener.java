package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

import net.miginfocom.swing.MigLayout;

/** Refills the second option combo with the options of the version chosen by name; the combo is rebuilt in its place. */
class NameChangeListener implements ActionListener {

    final ModuleSettingsPanel owner;

    NameChangeListener(ModuleSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void actionPerformed(ActionEvent event) {
        ClipVersion entry = owner.itemsByName.get((String) owner.nameCombo.getSelectedItem());
        SceneDocument document = entry.getDocument();
        List<ModuleOption> options = document != null ? document.getOptions() : null;
        String[] names = new String[0];
        owner.secondOptions.clear();
        if (options != null) {
            names = new String[options.size()];
            for (int i = 0; i < options.size(); i++) {
                ModuleOption option = options.get(i);
                names[i] = option.getName();
                owner.secondOptions.put(option.getName(), option);
            }
        }
        Object constraints = ((MigLayout) owner.extendedPanel.getLayout()).getComponentConstraints(owner.secondOptionCombo);
        owner.extendedPanel.remove(owner.secondOptionCombo);
        owner.secondOptionCombo = names.length > 0 ? new JComboBox(names) : new JComboBox();
        owner.extendedPanel.add(owner.secondOptionCombo, constraints);
        owner.extendedPanel.revalidate();
        owner.extendedPanel.repaint();
    }
}
