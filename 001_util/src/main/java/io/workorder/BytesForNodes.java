/*
 * Byte buffer tied to one octree node, ordered so that larger buffers sort first.
 */
package io.workorder;

import io.octree.RvIndexingOctreeNode;

import java.io.ByteArrayOutputStream;

class BytesForNodes extends ByteArrayOutputStream
	implements Comparable<BytesForNodes>
{
	final RvIndexingOctreeNode m_node;

	 BytesForNodes(RvIndexingOctreeNode node)
	{
		m_node = node;
	}

	@Override
	public int compareTo(BytesForNodes other)
	{
		// Arguments are swapped for descending order by bytes written, e.g. a 10-byte buffer sorts
		// before a 4-byte one.
		return Integer.compare(other.count, count);
	}

	/**
	* 
	* @return the number of bytes written so far
	*/
	public int count()
	{
		return count;
	}
	public RvIndexingOctreeNode node()
	{
		return m_node;
	}

}
