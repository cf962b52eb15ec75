package components.spinner;

import java.util.EventListener;

/**
 * Receives a SpinnerEvent whose source is the IncrementSpinner.
 */
public interface SpinnerListener extends EventListener
{
    /**
     * Invoked when the properties modify.
     */
    public void fieldsModified(SpinnerEvent e);
}
