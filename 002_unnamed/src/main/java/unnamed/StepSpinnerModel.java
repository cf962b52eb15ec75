/*
 * Spinner model whose values are BoundedValue<Unit> objects stepped by the owner NumberSpinner's
 * step size. It stores the displayed value in currentValue and, unless the owner commits on focus,
 * copies each set value into committedValue.
 */
package unnamed;

import javax.swing.SpinnerNumberModel;

class StepSpinnerModel extends SpinnerNumberModel {
    @Override
    public BoundedValue<Unit> getNextValue() {
        return stepBy(1);
    }

    @Override
    public BoundedValue<Unit> getPreviousValue() {
        return stepBy(-1);
    }
    /**
     * Keeps the current unit and adds step times dir, so 2.5 with step 0.5 gives 3.0 up and 2.0
     * down; no bounds are checked here.
     */
    final BoundedValue<Unit> stepBy(double dir) {
        final BoundedValue<Unit> cur = getValue();
        return new BoundedValue<Unit>(cur.getUnit(), cur.doubleValue() + owner.getStep() * dir);
    }

    private BoundedValue<Unit> committedValue;

    BoundedValue<Unit> currentValue;

    final NumberSpinner owner;

    StepSpinnerModel(final NumberSpinner owner) {
        this.owner = owner;
    }

    /**
     * @see javax.swing.SpinnerModel#getValue()
     */
    @SuppressWarnings("unchecked")
    @Override
    public BoundedValue<Unit> getValue() {
        if (this.currentValue != null) {
            return this.currentValue;
        }
        // With no value set yet, a zero in the owner's format unit is returned.
        return new BoundedValue<Unit>(owner.valueFormat.getUnit(), 0.0);
    }

    /**
     * @see javax.swing.SpinnerModel#setValue(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void setValue(final Object value) {
        BoundedValue<Unit> val = null;
        if (value instanceof BoundedValue) {
            val = (BoundedValue<Unit>)value;
        }
        // When commitOnFocus is true, committedValue keeps its earlier value; any non-BoundedValue
        // input is stored as null.
        if (!this.owner.commitOnFocus) {
            this.committedValue = val;
        }
        this.currentValue = val;
        this.fireStateChanged();
    }

    public BoundedValue<Unit> getCommittedValue() {
        return this.committedValue;
    }


}
