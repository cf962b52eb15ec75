package unnamed;

/**
 * A mutable int, for counting inside lambdas and passing a count by reference.
 */
public class Counter {

	private int value;

	public Counter() {
		this(0);
	}

	public Counter(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public int value() {
		return value;
	}

	public int getValue() {
		return value;
	}

	public int getCount() {
		return value;
	}

	public void set(int value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int add(int delta) {
		return value += delta;
	}

	public int increment() {
		return ++value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
