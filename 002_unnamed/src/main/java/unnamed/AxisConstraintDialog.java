package unnamed;

/**
 * The constraint window of a {@link ModuleSettingsPanel}: six option rows (three translations, three rotations),
 * switched on as asked, whose controls become the owner's slots.
 */
class AxisConstraintDialog extends ScheduleDialog {

    private final ModuleSettingsPanel owner;
    private final boolean[] enabled;

    AxisConstraintDialog(ModuleSettingsPanel owner, String title, MainFrame2 session, ClipVersion schedule, boolean first,
            boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
        super(title, session, schedule);
        this.owner = owner;
        this.enabled = new boolean[] { first, second, third, fourth, fifth, sixth };
    }

    @Override
    protected void buildOptionsPanel() {
        OptionRow[] rows = new OptionRow[6];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Dates.addCheckboxRow(optionsPanel, "", i + 1, "0", "0", "0", false, false);
            rows[i].enabledBox.setSelected(enabled[i]);
        }
        owner.firstSlot = rows[0];
        owner.secondSlot = rows[1];
        owner.thirdSlot = rows[2];
        owner.fourthSlot = rows[3];
        owner.fifthSlot = rows[4];
        owner.sixthSlot = rows[5];
    }
}
