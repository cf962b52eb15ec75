package unnamed;

/**
 * A single word or text value of the rule script.
 */
public class StringValue extends MetaValue {

	private String text;

	public StringValue(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public boolean isString() {
		return true;
	}
}
