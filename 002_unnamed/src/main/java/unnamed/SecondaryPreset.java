package unnamed;

/**
 * A preset of the secondary render settings: its name, depth, iterations and size.
 */
public interface SecondaryPreset {

	String getName();

	void setName(String name);

	int getDepth();

	void setDepth(int depth);

	int getIterations();

	void setIterations(int iterations);

	int getSize();

	void setSize(int size);

	/** The standard preset with the same values, or this one when none has them. */
	SecondaryPreset matchPreset();
}
