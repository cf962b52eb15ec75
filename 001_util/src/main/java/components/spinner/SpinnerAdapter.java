/*
 * Empty SpinnerListener implementation; subclasses override fieldsModified as needed.
 */
package components.spinner;

public abstract class SpinnerAdapter implements SpinnerListener
{
	@Override
	public void fieldsModified(SpinnerEvent e)
	{
	}
}
