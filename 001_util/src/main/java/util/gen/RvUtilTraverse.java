package util.gen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.function.Predicate;

import rv3D.Nullable;

import util.logging.Rvlog;
import util.orga.IRvNode;

public class RvUtilTraverse
{
	private RvUtilTraverse()
	{
	}

	/**
	 * Compute a BFS search through the node and the node children.
	 *
	 * @param nodeRoot
	 * @param predicate
	 * @return
	 * @see #bfsGraph(IRvNode, Predicate)
	 */
	@Nullable
	public static IRvNode<?> bfsTree(IRvNode<?> nodeRoot, Predicate<IRvNode<?>> predicate)
	{
		// There is no visited set here, so a node reachable along two paths is tested twice. A
		// cycle loops forever, so use bfsGraph for non-trees.
		final Deque<IRvNode<?>> queue = new ArrayDeque<>();
		queue.add(nodeRoot);

		while (!queue.isEmpty())
		{
			final IRvNode<?> node = queue.pollFirst();
			if (predicate.test(node))
				return node;
			queue.addAll(node.getChildren());
		}
		return null;
	}

	/**
	 * Compute a BFS search through the node and the node children. Handle some of the double node (e: several parents...)
	 *
	 * @param nodeRoot
	 * @param predicate
	 * @return
	 * @see #bfsTree(IRvNode, Predicate)
	 */
	@Nullable
	public static IRvNode<?> bfsGraph(IRvNode<?> nodeRoot, Predicate<IRvNode<?>> predicate)
	{
		final HashSet<IRvNode<?>> visited = new HashSet<>();
		final Deque<IRvNode<?>> queue = new ArrayDeque<>();

		// The root is marked visited before it is queued, so a child that points back to the root
		// is not enqueued again.
		visited.add(nodeRoot);
		queue.add(nodeRoot);

		while (!queue.isEmpty())
		{
			IRvNode<?> node = queue.pollFirst();
			Rvlog.logger.debug("BFS: " + node.getName());

			if (predicate.test(node))
			{
				return node;
			}
			else
			{
				for (final IRvNode<?> child : node.getChildren())
				{
					if (!visited.contains(child))
					{
						// Nodes are marked when enqueued, not when dequeued, so each node enters
						// the queue at most once even with several parents.
						visited.add(child);
						queue.addLast(child);
					}
				}
			}
		}
		return null;
	}
}
