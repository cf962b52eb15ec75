package components.spinner;

import java.util.EventObject;

/**
 * Sent to the SpinnerListeners when the value of an IncrementSpinner changes; its source is the spinner.
 */
public class SpinnerEvent extends EventObject
{
	public SpinnerEvent(Object source)
	{
		super(source);
	}
}
