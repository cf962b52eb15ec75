/*
 * Pairs an octree node with normalized clash distances and the color config that interprets them.
 * A config is required whenever distances are present, and anySet records whether any distance is
 * positive.
 */
package clash;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;

import util.gen.RvUtil;

public record Clashes(
		RvOctreeNode node,
		float[] distances01,
		ClashConfig config,
		boolean anySet
) {
	public Clashes {
		Objects.requireNonNull(node);

		if (!RvUtil.isNullOrEmpty(distances01)) {
			Objects.requireNonNull(config);
		}
	}

	/**
	 * A point-cloud node with no distances and no config, so isEmpty is true and anySet is false.
	 */
	public Clashes(RvPointCloudOctreeNode node) {
		this(node, null, null, false);
	}

	public Clashes(RvOctreeNode node, float[] distances01, ClashConfig config) {
		this(node, distances01, config, anySet(distances01));
	}

	/*********************/
	/*  BOILERPLATE ¯\_(ツ)_/¯  */
	/*********************/

	@Override
	public int hashCode() {
		// anySet is left out of hashing and equality because it is derived from the distances.
		return Objects.hash(
				Arrays.hashCode(distances01),
				node,
				config
		);
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof Clashes c) {
			// Nodes are compared by identity.
			return c.node == this.node
					&& Arrays.equals(c.distances01, this.distances01)
					&& RvUtil.equalityCheck(c.config, this.config);
		}
		return false;
	}

	@Override
	public String toString() {
		return "clash for nodes " + this.node.toString();
	}

	/*********************/
	/*      Utils        */
	/*********************/

	public boolean isEmpty() {
		return RvUtil.isNullOrEmpty(this.distances01);
	}

	public static boolean anySet(float[] distances01) {
		if (!RvUtil.isNullOrEmpty(distances01)
				&& IntStream.range(0, distances01.length).anyMatch(i -> distances01[i] > 0F) ) {
			return true;
		}
		return false;
	}

	public int length() {
		if (this.isEmpty()) {
			return 0;
		} else {
			return this.distances01.length;
		}
	}
}
