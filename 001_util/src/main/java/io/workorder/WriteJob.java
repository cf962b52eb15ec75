/*
 * Describes one shared ByteBuffer as an ordered run of segments, each a length bound for an octree
 * node or skipped when the node is null, and later sends each segment to its node. add and skip
 * build the run; write then walks it from position 0, copying each bound segment through a scratch
 * array into that node's BytesForNodes accumulator in a shared map. unitWrite appends a raw
 * buffer, accumulated bytes, or both to a node's self-write file, which create opens for
 * appending. reset empties the job so it can be reused.
 */
package io.workorder;

import io.octree.RvIndexingOctreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class WriteJob
{
	public interface Enqueuer extends BiConsumer<RvIndexingOctreeNode, ByteBuffer>
	{
	}
	String sourceName;
	int id;
	ByteBuffer bytes;
	/**
	 * lengths and destinations are parallel lists: entry i of each describes the same segment, in
	 * buffer order.
	 */
	final List<Integer> lengths;
	final List<RvIndexingOctreeNode> destinations;
	private long m_totalLength;
	private long m_totalSkip;
	boolean isFirst;
	boolean isLast;
	double averageError;
	int iCapacity;
	/**
	 * iCapacity only presizes the two segment lists.
	 */
	WriteJob (String sourceName, ByteBuffer buffer, int iCapacity)
	{
		super();
		this.sourceName = sourceName;
		id = 0;
		bytes = buffer;
		int capacity = iCapacity;
		lengths = new ArrayList<>(capacity);
		destinations = new ArrayList<>(capacity);
		m_totalLength = 0;
		m_totalSkip=0;
		isFirst = false;
		isLast = false;
	}
	public void reset ()
	{
		sourceName = "";
		id = 0;
		bytes.clear();	
		lengths.clear();
		destinations.clear();
		m_totalLength = 0;
		m_totalSkip=0;
		isFirst = false;
		isLast = false;
	}
	/**
	 * A skipped segment still advances the read position in write, and its length also counts
	 * toward totalLength.
	 */
	public void skip(int length)
	{
		add(null, length);
		m_totalSkip += length;
	}
	public void add(RvIndexingOctreeNode destination, int length)
	{
		destinations.add(destination);
		lengths.add(length);
		m_totalLength += length;
	}
	/**
	 * Each segment is read from the buffer position summed from earlier lengths, so lengths [10
	 * (skipped), 5 (node A)] copy bytes 10..14 to A and return 5. limitingbuffer must be at least
	 * as long as the largest bound segment.
	 */
	public int write(Map<RvIndexingOctreeNode, BytesForNodes> buffer, byte[] limitingbuffer) throws IOException
	{
		int writeLimit = limitingbuffer.length;
		int written = 0 ;
		BytesForNodes baos;
		int pos = 0;	
		for (int i = 0; i < lengths.size(); i++)
		{
			bytes.position(pos);			
			final int localLength = lengths.get(i);
			final RvIndexingOctreeNode destination = destinations.get(i);
			if (localLength == 0 || destination==null)
			{
				pos+=localLength;
			}
			else
			{
			
				if (localLength < 0)
					throw new IOException("can't write a negative number of bytes !");
				// One accumulator per node is created on first use and then reused, so segments
				// for the same node are appended in order.
				baos = buffer.computeIfAbsent(destination, BytesForNodes::new);
				bytes.get(limitingbuffer, 0, localLength);
				baos.write(limitingbuffer, 0, localLength);
				pos += localLength;
				written += localLength;
			}
		}
		return written;
	}
	/**
	 * The buffer is written first, from its position to its limit, then the accumulated bytes,
	 * both appended to the end of the file.
	 */
	public static void unitWrite (RvIndexingOctreeNode destination, ByteBuffer buff, BytesForNodes previous) throws IOException
	{
		File selfWriteFile = destination.getSelfWriteFile();
		try (FileOutputStream fos = create(selfWriteFile);
				FileChannel channel = fos.getChannel();
			)
		{
			if (buff != null)
				channel.write(buff);
			if (previous != null)
			{
				previous.writeTo(fos);
			}			
		} 
	}
	public static void unitWrite (RvIndexingOctreeNode destination, BytesForNodes previous) throws IOException
	{
		File selfWriteFile = destination.getSelfWriteFile();
		try (FileOutputStream fos = create(selfWriteFile);
				FileChannel channel = fos.getChannel();
			)
		{
			previous.writeTo(fos);
		} 
	}
	public long totalLength()
	{
		return m_totalLength;
	}
	/**
	 * Missing parent directories are created first; both branches open in append mode, so existing
	 * content is kept.
	 */
	public static FileOutputStream create(File file) throws IOException
	{
		file.getParentFile().mkdirs();
		if (file.createNewFile())
			return new FileOutputStream(file, true); // new file
		else
		{
			// plop at end
			return new FileOutputStream(file, true);
		}
	}
	public long totalSkipped()
	{
		return m_totalSkip;
	}
}
