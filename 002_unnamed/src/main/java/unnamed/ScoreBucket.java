/*
 * Groups items into 32 score-ordered sets, remembering each item's score and summing their
 * weights; insert returns the added weight so a caller can keep its own total.
 */
package unnamed;

import rv3D.NotNull;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ScoreBucket
{
	private int totalWeight;
	private final Map<ProjectItem, Double> valuesByItem;
	private final Set<ProjectItem>[] buckets;

	public int getTotalWeight()
	{
		return totalWeight;
	}

	public Map<ProjectItem, Double> getValuesByItem()
	{
		return valuesByItem;
	}

	public Set<ProjectItem>[] getBuckets()
	{
		return buckets;
	}

	public ScoreBucket()
	{
		super();
		this.valuesByItem = new HashMap<>();

		buckets = new HashSet[32];
		for (int i = 0; i < buckets.length; i++)
			buckets[i] = new HashSet<>();
	}

	public int insert(@NotNull ProjectItem item, double score)
	{
		valuesByItem.put(item, score);
		// Each 3.125 of score is one set, clamped to 0 through 31: a score of 10.0 gives set 3,
		// and 100 or more gives set 31.
		int i = Math.max(0, Math.min((int) (score / 3.125), 31));
		buckets[i].add(item);
		int weight = item.getWeight();
		totalWeight += weight;
		return weight;
	}
}
