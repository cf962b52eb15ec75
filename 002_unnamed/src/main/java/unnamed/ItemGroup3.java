package unnamed;

/** A solid made of items, valid once its parts describe a closed shape. */
public abstract class ItemGroup3 {

	public abstract boolean isValid();
}
