/*
 * Holds up to three integer lists for one face, along with a label and an arbitrary value. The
 * first list holds the vertex indices, and it is the list DelegatingShape reads. Each list stays
 * null until it is assigned or its add method creates it.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.List;

public class IndexLists
{
	public List<Integer> firstIndices;

	public List<Integer> secondIndices;

	public List<Integer> thirdIndices;

	public String label;

	private Object value;

	public Object getValue()
	{
		return value;
	}
	public void setValue(Object value)
	{
		this.value = value;
	}


	public IndexLists()
	{
	}

	/**
	 * Copies each non-null list element by element, so changes to one object's lists don't reach
	 * the other. The label and value references are shared.
	 */
	public IndexLists(@NotNull IndexLists other)
	{
		if (other.firstIndices != null) {
			firstIndices = new ArrayList<>();
			for (int id : other.firstIndices) {
				firstIndices.add(id);
			}
		}

		if (other.secondIndices != null) {
			secondIndices = new ArrayList<>();
			for (int id : other.secondIndices) {
				secondIndices.add(id);
			}
		}

		if (other.thirdIndices != null) {
			thirdIndices = new ArrayList<>();
			for (int id : other.thirdIndices) {
				thirdIndices.add(id);
			}
		}

		label = other.label;

		value = other.getValue();
	}

	/**
	 * Stores the given lists themselves, not copies.
	 */
	public IndexLists(List<Integer> i1, List<Integer> i2, List<Integer> i3, String label)
	{
		firstIndices = i1;
		secondIndices = i2;
		thirdIndices = i3;

		this.label = label;
	}
	public void addFirstIndex(int index)
	{
		if (firstIndices == null) {
			firstIndices = new ArrayList<>();
		}
		firstIndices.add(index);
	}

	/** Adds a vertex index (the first list). */
	public void add(int index)
	{
		addFirstIndex(index);
	}

	public void addThirdIndex(int index)
	{
		if (thirdIndices == null) {
			thirdIndices = new ArrayList<>();
		}
		thirdIndices.add(index);
	}

	public void addSecondIndex(int index)
	{
		if (secondIndices == null) {
			secondIndices = new ArrayList<>();
		}
		secondIndices.add(index);
	}

	/**
	 * check that the list isn't empty, and check of a -1
	 */
	public boolean hasSecondIndices()
	{
		// Only the first element is checked for the -1 marker: [-1, 5] gives false, while [5, -1]
		// gives true.
		if (secondIndices == null || secondIndices.isEmpty() || secondIndices.get(0) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * check that the list isn't empty, and check of a -1
	 */
	public boolean hasThirdIndices()
	{
		if (thirdIndices == null || thirdIndices.isEmpty() || thirdIndices.get(0) == -1) {
			return false;
		}
		return true;
	}

	public String getLabel()
	{
		return label;
	}
}
