/*
 * Groups the integer nodes of an adjacency map into connected components, treating each edge as
 * undirected. makeSymmetric first adds every edge in both directions and gives every node a key,
 * including nodes that only appear as neighbours. findClusters then runs an iterative depth-first
 * search from each unvisited key, sharing one visited set, so each node lands in exactly one
 * cluster.
 */
package algo.gen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.gen.RvUtil;

public class RvAlgoCluster
{
	public static List<Set<Integer>> findClusters(Map<Integer, Set<Integer>> graph)
	{
		// A null or empty map yields an immutable empty list.
		if(RvUtil.isNullOrEmpty(graph))
			return Collections.emptyList();
		
		Map<Integer, Set<Integer>> symmetricGraph = makeSymmetric(graph);

		Set<Integer> visited = new HashSet<>();
		List<Set<Integer>> clusters = new ArrayList<>();

		for (Integer startNode : symmetricGraph.keySet())
		{
			if (!visited.contains(startNode))
			{
				Set<Integer> cluster = new HashSet<>();
				Deque<Integer> stack = new ArrayDeque<>();
				stack.push(startNode);

				while (!stack.isEmpty())
				{
					Integer node = stack.pop();
					// A node can be pushed several times before it is popped, so it joins a
					// cluster here, only when visited.add first succeeds.
					if (visited.add(node))
					{
						cluster.add(node);
						for (Integer neighbor : symmetricGraph.getOrDefault(node, Collections.emptySet()))
						{
							if (!visited.contains(neighbor))
							{
								stack.push(neighbor);
							}
						}
					}
				}
				// Cluster order follows HashMap key iteration, and each cluster is an unordered
				// set.
				clusters.add(cluster);
			}
		}

		return clusters;
	}

	private static Map<Integer, Set<Integer>> makeSymmetric(Map<Integer, Set<Integer>> graph)
	{
		Map<Integer, Set<Integer>> symmetric = new HashMap<>();

		for (Map.Entry<Integer, Set<Integer>> entry : graph.entrySet())
		{
			Integer a = entry.getKey();
			Set<Integer> neighbors = entry.getValue();

			symmetric.putIfAbsent(a, new HashSet<>());
			// A null neighbour set counts as no edges, so the node still becomes a cluster of its
			// own.
			if (neighbors != null)
			{
				for (Integer b : neighbors)
				{
					symmetric.putIfAbsent(b, new HashSet<>());
					symmetric.get(a).add(b);
					symmetric.get(b).add(a);
				}
			}
		}

		for (Integer node : graph.keySet())
		{
			symmetric.putIfAbsent(node, new HashSet<>());
		}

		return symmetric;
	}

	public static void main(String[] args)
	{
		Map<Integer, Set<Integer>> graph = new HashMap<>();
		graph.put(1, Set.of(2, 3));
		graph.put(2, Set.of(3));
		graph.put(4, Set.of(5));
		graph.put(5, Set.of());
		graph.put(6, Set.of());
		graph.put(7, null); // test avec null

		// The expected components here are {1,2,3}, {4,5}, {6} and {7}.
		List<Set<Integer>> clusters = findClusters(graph);
		System.out.println("Clusters trouvés :");
		for (Set<Integer> c : clusters)
		{
			System.out.println(c);
		}
	}
}
