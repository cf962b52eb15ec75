package unnamed;

import tuples.Point3;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class BucketSelector
{
	private final ScoreBucket[] buckets;
	private final Set<ProjectItem> accepted = new HashSet<>(); /* All added items, primarily to keep duplicate reinsertion from being done. */
	private final Set<ProjectItem> selected = new HashSet<>(); /* Items picked by selectWithinCapacity(). */

	private final OctreeScene context;
	private int selectedSize;

	private int capacity;
	private int count;

	public BucketSelector(@NotNull OctreeScene context, int capacity)
	{
		super();
		this.context = context;
		this.capacity = capacity;
		totalWeight = 0;

		buckets = new ScoreBucket[SLOT_COUNT];

		for (int i = 0; i < buckets.length; i++)
			buckets[i] = new ScoreBucket();
	}

	public BucketSelector(@NotNull OctreeScene context, @NotNull BaseViewPanel viewPanel, List<ProjectItem> all, Predicate<SceneElement> filterFunc, boolean requireHit, int capacity, boolean flipped)
	{
		this(context, capacity);

		if (viewPanel.getCamera() == null) return;

		CloudOctreeNode container = context.getRoot();
		if (container instanceof LegacyDocumentNode documentNode)
		{
			ViewProjection vp = viewPanel.getCamera().projectionFor(context.getContext());
			if (flipped) vp.setFlipped(true);
			addEligible(vp, all, filterFunc, requireHit);
		}
	}

	public BucketSelector(@NotNull OctreeScene context, @NotNull ViewProjection viewProjection, List<ProjectItem> all, Predicate<SceneElement> filterFunc, boolean requireHit, int capacity)
	{
		this(context, capacity);
		addEligible(viewProjection, all, filterFunc, requireHit);
	}

	private void addEligible(@NotNull ViewProjection vp, List<ProjectItem> all, Predicate<SceneElement> filterFunc, boolean requireHit)
	{
		CloudOctreeNode container = context.getRoot();
		if (container instanceof LegacyDocumentNode documentNode)
		{
			Project2 activeGroupID = context.getContext();


			if (!CollectionUtil.isEmpty(all))

			{
				for (ProjectItem ee : all)
				{
					if (ee.getProject() == activeGroupID && !isAccepted(ee))
					{
						/* Items of the active project go straight into bucket zero
						   without being rated.
						 */
						placeInBucket(0, ee, 0.0);
					}
				}
			}

			/* And of course, all items need to be considered. */
			scanAll(vp, filterFunc, requireHit);
		}
	}

	public void scanAll(@NotNull ViewProjection viewProjection, Predicate<SceneElement> filterFunc, boolean requireHit)
	{
		if (!viewProjection.hasProjection()) return;
		CloudOctreeNode root = context.getRoot();
		if (root instanceof LegacyDocumentNode documentNode)
		{
			documentNode.visitNodes(cNode -> {
				/* The entire docs' bounds are not within projection, of course
				   there won't be any hits.
				 */
				boolean inView = !requireHit || viewProjection.canHit(cNode.getBounds(true), OctreeScene.maxDepth);
				if (inView)
				{
					if (cNode.getItemCount() > 1000)
					{
						Log.Logger2.debug(
								viewProjection.getDescription() + MESSAGES[2] + cNode.getItemCount() + MESSAGES[13] + cNode.getName() + MESSAGES[9] + cNode.getBounds(true));
					}
					Consumer<SceneElement> cb = (item) -> {
						if (filterFunc != null && !filterFunc.test(item)) return;
						if (item instanceof ProjectItem ee1)
						{
							considerItem(ee1, viewProjection, requireHit);
						}
					};
					cNode.forEachItem(cb);
					return true;
				}
				return false;
			});
			/* Any direct children that are within capacity can be included in the selectable set. */
			selectWithinCapacity();
		}
	}

	private void considerItem(@NotNull ProjectItem element, @NotNull ViewProjection vpnp, boolean requireHit)
	{
		if (!vpnp.hasProjection()) return;
		if (isAccepted(element)) return;

		double dist = Double.POSITIVE_INFINITY;
		int rating;
		SceneBox eeBounds = element.getBounds();

		if (!SceneBox.isValid(eeBounds)) return;

		if (element.isHighlighted() || element.isHovered())
		{
			dist = 0;
			rating = Integer.MAX_VALUE;
		}
		else
		{
			dist = GeometryUtil.distance((Point3) vpnp.getOrigin(), (Point3) eeBounds.getCenter()) - eeBounds.getRadius();
			rating = vpnp.rateHit(eeBounds);
			if (vpnp.usesSurface() && dist < OctreeScene.defaultScale)
				rating = Integer.MAX_VALUE;
		}

		if (!requireHit || rating > OctreeScene.maxDepth)
		{
			int bucket = bucketIndexFor(rating);

			if (bucket > -1)
				placeInBucket(bucket, element, dist);
		}
	}

	private void selectWithinCapacity()
	{
		selectedSize = 0;
		selected.clear();

		bucketLoop: for (int i = 0; i < buckets.length; i++)
		{
			/* If this bucket doesn't have anything, just move along. */
			Set<ProjectItem>[] paired = buckets[i].getBuckets();
			if (CollectionUtil.isEmptyArray(paired)) continue;

			for (Set<ProjectItem> list : paired)
			{
				if (CollectionUtil.isEmpty(list)) continue;

				for (ProjectItem element : list)
				{
					int elementSize = element.getWeight();
					selectedSize += elementSize;

					/* One way or the other, we're accepting this entry out of the group. */
					selected.add(element);

					/* If we're over what we can capture on the screen,
					 * 	we can stop after the first addition. */
					if (selectedSize + elementSize > capacity) break bucketLoop;
				}
			}
		}
	}

	public boolean isAccepted(@NotNull ProjectItem item)
	{
		return accepted.contains(item);
	}

	public boolean isSelected(@NotNull ProjectItem ee)
	{
		return selected.contains(ee);
	}

	public void forEachBucketItem(@NotNull Consumer<ProjectItem> scn)
	{
		for (int i = 0; i < buckets.length; i++)
		{
			/* If this bucket doesn't have anything, just move along. */
			Set<ProjectItem>[] paired = buckets[i].getBuckets();
			if (CollectionUtil.isEmptyArray(paired)) continue;

			for (Set<ProjectItem> list : paired)
			{
				if (CollectionUtil.isEmpty(list)) continue;

				for (ProjectItem element : list)
				{
					scn.accept(element);
				}
			}
		}
	}

	private void placeInBucket(int bucket, @NotNull ProjectItem element, double score)
	{
		if (bucket < 0 || bucket >= buckets.length) return;
		totalWeight += buckets[bucket].insert(element, score);
		count++;
		accepted.add(element);
	}

	public String describe()
	{
		List<String> lines = new ArrayList<>();
		lines.add(MESSAGES[3] + totalWeight + MESSAGES[12] + count + MESSAGES[8]);
		lines.add(MESSAGES[5] + selectedSize + MESSAGES[6] + selected.size() + MESSAGES[0]);
		lines.add(MESSAGES[1]);

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			String line = MESSAGES[14] + i + MESSAGES[4];
			Set<ProjectItem>[] paired = buckets[i].getBuckets();
			if (paired != null)
			{
				for (int j = 0; j < BUCKET_COUNT; j++)
				{
					Set<ProjectItem> list = paired[j];
					int weight = 0;
					if (list != null)
					{
						for (ProjectItem element : list)
						{
							weight += element.getWeight();
						}
					}
					/* Weights of a thousand and more are shown in thousands. */
					String amount = weight >= 1000 ? (int) (weight / 1000.0) + "" : weight > 0 ? MESSAGES[10] : " ";
					line = line + (weight > 0 ? "" + list.size() + MESSAGES[11] + amount : "") + MESSAGES[7];
				}
			}
			lines.add(line);
		}
		return String.join("\n", lines);
	}

	private int bucketIndexWithPenalty(int p, double d, int penaltyIndex)
	{
		return
				bucketIndexFor(p)
						+
						((penaltyIndex > capacity * 0.8)
								? 1 : 0);
	}

	private static int bucketIndexFor(int p)
	{
		if (p < PRIORITY_FLOOR)
			return SLOT_COUNT - 1;
		if (p >= PRIORITY_CAP)
			return 0;
		/* Linear between the floor (last bucket) and the cap (first bucket). */
		return (int) ((SLOT_COUNT - 1) * (PRIORITY_CAP - p) / (double) (PRIORITY_CAP - PRIORITY_FLOOR));
	}

	public static final int BUCKET_COUNT = 32;
	private static final int PRIORITY_CAP = 1000;
	private static final int PRIORITY_FLOOR = 5;
	private static final double PERCENT_SCALE = 100.0;
	private static final int SLOT_COUNT = 32;
	private static final double BUCKET_WIDTH = PERCENT_SCALE / BUCKET_COUNT;
	private int totalWeight;
	private static final int MAX_ITEMS = 10000;
	private static final int LIMIT_PERCENT = 100;
	private static final double[] bucketPrices = new double[SLOT_COUNT];

	static
	{
		/* Decodes the message table. */
		String[] messages = new String[15];
		int messageCount = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u0007';
		int pos = -1;
		int key = 63;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] chars = data.substring(pos, pos + partLength).toCharArray();
			int k = 0;
			do
			{
				int mask;
				switch (k % 7)
				{
					case 0:
						mask = 25;
						break;
					case 1:
						mask = 35;
						break;
					case 2:
						mask = 102;
						break;
					case 3:
						mask = 105;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 39;
						break;
					default:
						mask = 104;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			}
			while (k < chars.length);
			messages[messageCount++] = new String(chars).intern();

			pos += partLength;
			if (pos < dataLength)
			{
				partLength = data.charAt(pos);
				continue;
			}
			if (lastBlock) break;

			data = "";
			dataLength = "".length();
			partLength = '3';
			pos = -1;
			key = 91;
			lastBlock = true;
		}
		MESSAGES = messages;

		Map<Integer, Double> _anchors = new HashMap<>();
		_anchors.put(2, 0.10);
		_anchors.put(5, 0.50);
		_anchors.put(10, 1.00);
		_anchors.put(50, 2.00);
		_anchors.put(100, 3.00);

		for (int i = 0; i < SLOT_COUNT; i++)
		{
			bucketPrices[i] = Double.NEGATIVE_INFINITY;
		}

		for (Map.Entry<Integer, Double> e : _anchors.entrySet())
		{
			int percent = e.getKey();
			double price = e.getValue();
			int slot = (int) (percent / BUCKET_WIDTH);
			if (slot >= 0 && slot < bucketPrices.length)
			{
				bucketPrices[slot] = price;
			}
		}

		// Interpolate fallback
		int prev = -1;
		for (int i = 0; i < bucketPrices.length; i++)
		{
			if (bucketPrices[i] != Double.NEGATIVE_INFINITY)
			{
				prev = i;
				continue;
			}

			// Find next known bucket
			int next = -1;
			double nextVal = 0;
			for (int j = i + 1; j < bucketPrices.length; j++)
			{
				if (bucketPrices[j] != Double.NEGATIVE_INFINITY)
				{
					next = j;
					nextVal = bucketPrices[j];
					break;
				}
			}

			if (next == -1)
			{
				// fill from previous
				bucketPrices[i] = bucketPrices[i - 1];
			}
			else if (prev == -1)
			{
				// fill from next
				bucketPrices[i] = nextVal;
			}
			else
			{
				// linear interpolation
				double prevVal = bucketPrices[prev];
				bucketPrices[i] = prevVal + (nextVal - prevVal) * (i - prev) / (next - prev);
			}
		}
	}

	private static final int SAMPLE_STEP = 0xA;
	private static final String[] MESSAGES;
}
