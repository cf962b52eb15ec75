/*
 * Pairs an integer key code with a text label, both fixed at construction.
 */
package unnamed;

class TaggedKey
{
	final int code;
	final String label;
	public TaggedKey(int keyCode, String label)
	{
		this.code = keyCode;
		this.label = label;
	}
}
