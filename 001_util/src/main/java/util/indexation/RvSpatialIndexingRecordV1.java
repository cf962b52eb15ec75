package util.indexation;

import app.site.RvTransformations;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import lombok.SneakyThrows;

import resource.RvDepthBuffer;

import tuples.Points;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * An in-memory mutable record of the spatial indexation: coordinates, station id, quality,
 * color (with intensity as alpha channel), packed normal and flags of a single point.
 */
public class RvSpatialIndexingRecordV1 implements IRvMutableSpatialIndexingRecord
{
// Members :
	private Points.Point3f m_ptCoords = new Points.Point3f();
	private int m_iStationID = 0;
	private RvDepthBuffer.DepthBufferPointQuality m_quality = RvDepthBuffer.DepthBufferPointQuality.UNDEFINED;
	private int m_color = 0;	//< index is argb : a(24 -> 31) r(16 -> 23) g(8 -> 15) b(0 -> 7)
	private int m_normalPacked;
	private float m_fFlagDist;
	private long[] m_flags;
	
// Getters
	@Override public double getXD() { return m_ptCoords.x; }
	@Override public double getYD() { return m_ptCoords.y; }
	@Override public double getZD() { return m_ptCoords.z; }
	@Override public float getIntensity() { return getIntensityByte() / 255.0f; }
	@Override public int getIntensityByte() { return RvUtilImage.getChannel(m_color, RvUtilImage.CHANNEL.ALPHA); }
	@Override public int getColor() { return m_color; }
	@Override public int getId() { return m_iStationID; }
	@Override public RvDepthBuffer.DepthBufferPointQuality getQuality() { return m_quality; }

	@Override public void setNormalPacked(final int i_packed) { m_normalPacked = i_packed; }
	@Override public int getNormalPacked() { return m_normalPacked; }
	@Override
	public long getFlag( int flagId)
	{
		// Out-of-range ids and a null array read as 0. A negative flagId still throws.
		return m_flags != null && flagId < m_flags.length	? m_flags[flagId] : 0;
	}
	@Override public long[] getFlags() { return m_flags; }
	@Override public float getFlagDist() { return m_fFlagDist; }
	
// Setters
	@Override public void setCoord(float x, float y, float z) { m_ptCoords.set(x, y, z); }
	@Override public void setColor(int color) { m_color = color; }
	@Override public void setColor(int a, int r, int g, int b) { m_color = RvUtilImage.toARGBFast(a, r, g, b); }
	@Override public void setColor(byte a, byte r, byte g, byte b) { m_color = RvUtilImage.toARGBFast(a, r, g, b); }
	@Override public void setId(int u) { m_iStationID = u; }
	@Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) { m_quality = quality; }
	/**
	 * Intensity 1.0 maps to 255. The value is truncated, not rounded, so 0.999 gives 254.
	 */
	@Override public void setIntensity(float intensity) { setIntensityByte((int)(intensity * 255)); }
	@Override public void setIntensityByte(int intensity) { m_color = RvUtilImage.setChannel(m_color, RvUtilImage.CHANNEL.ALPHA, intensity); }

	@Override
	public void setFlag(long newFlag, int flagID)
	{
		// A missing or empty array is sized exactly to flagID + 1. A negative flagID throws here.
		if(m_flags == null || m_flags.length == 0)
			m_flags = new long[flagID + 1];
		else if( flagID >= m_flags.length )
		{
			// Grows to flagID + 1 and keeps the existing values, so the array size only ever
			// increases.
			long[] tmp = m_flags;
			m_flags = new long[flagID + 1];
			for (int i = 0; i < tmp.length; i++) {
				m_flags[i] = tmp[i];
			}
		}
		m_flags[flagID] = newFlag;
	}
	@Override
	public void setFlags(long[] newFlags)
	{
		if( newFlags == null )
		{
			m_flags = null;
			return;
		}
		// optim for reusing the current array.
		if( m_flags != null && m_flags.length == newFlags.length )
		{
			for (int i = 0; i < newFlags.length; i++) {
				m_flags[i] = newFlags[i];
			}
			return;
		}
		m_flags = newFlags.clone();
	}
	@Override
	public void setFlagDist(float val){m_fFlagDist = val; }

	/**
	 * Basic non necessary empty constructor. Just applying default init values.
	 */
	public RvSpatialIndexingRecordV1() {}

	/**
	 * Constructor copying the fields of another record (deep copying).
	 * @param in : the other record, must not be null.
	 */
	@SneakyThrows
	public RvSpatialIndexingRecordV1( IRvSpatialIndexingRecord in )
	{
		// The coordinates are cloned so that transforming the copy leaves the source record
		// untouched.
		m_ptCoords = (Points.Point3f)in.getCoords().clone();
		m_iStationID = in.getId();
		m_quality = in.getQuality();
		m_color = in.getColor();
		m_normalPacked = in.getNormalPacked();
		// m_fFlagDist is not copied, so the copy keeps the default 0.
		m_flags = in.getFlags() == null ? null : in.getFlags().clone(); 
	}
	
	/**
	 * Return a read only enumerator of a list of point tuples in the buffer.<br>
	 * WARNING: only use one iterator at a time (and thus possibly a single thread), otherwise will be messed up : the iterator actually
	 * just provide one-time records {@link RvSpatialIndexingRecordV1}, so all coordinates used of a processed
	 * point must have been copied before accessing the next point.
	 * @param stride : will do one point, skipping stride - 1 points. Must be positive.
	 * @param buff : the buffer from where to pick up the points. Must be positioned well and at limit.
	 * @param format : the format of a spatial indexation record, used to read each record.
	 * @return an enumerator which can be used to read the indexation points and process them. Will cache the point
	 * and override the usage of the previous point, so as fast as possible.
	 */
	public static Iterator<IRvSpatialIndexingRecord> createIterator(
			final int stride, final ByteBuffer buff, final IRvSpatialIndexingFormat format)
	{
		final int recordSize = format.recordByteSize();
		// A single instance is filled again by every next() call, so callers must copy what they
		// need before advancing.
		final RvSpatialIndexingRecordV1 theRecord = new RvSpatialIndexingRecordV1();
		int numFlags = format.getMeta().findNumFlags();
		if(numFlags>0 )
			theRecord.setFlags(new long[numFlags]);
		final int increment = stride * recordSize;
		final RvUtil.ThrowingRunnable<IOException> reader;
		if (format.isOptimizedForByteBuffer())
			reader = () -> format.readRecord(buff, theRecord);
		else
		{
			// On the stream path the reader consumes bytes through the funnel while hasNext() and
			// the skip still work on buff.position().
			final DataInputStream inStream = RvUtil.funnelToInputStream(buff);
			reader = () -> format.readRecord(inStream, theRecord);
		}
		return new Iterator<IRvSpatialIndexingRecord>()
			{
				@Override
				public RvSpatialIndexingRecordV1 next()
				{
					if (hasNext())
					{
						// Read failures are only logged, so the caller still gets the shared
						// record holding the previous point's values or a partly overwritten one.
						try { reader.run();	}
						catch (IOException e) { Rvlog.logger.error("readRecord failed: " + Rvlog.toString(e)); }
						if( stride > 1 )
							buff.position(buff.position() + (stride - 1) * recordSize);
						return theRecord;
					}
					else
						throw new NoSuchElementException("PointCloudeOctreeNode was queried outside its limit");
				}

				@Override
				public boolean hasNext()
				{
					// Requires the full stride span to fit, not just one record, so a trailing
					// record with fewer than stride - 1 records after it is never returned.
					if (buff.position() + increment <= buff.limit())
						return true;
					return false;
				}
			};
	}

	@Override
	public IRvSpatialIndexingRecord getRealToMotor()
	{
		RvSpatialIndexingRecordV1 rec = new RvSpatialIndexingRecordV1(this);
		// Only the coordinates of the copy are transformed in place. This record is left
		// unchanged.
		RvTransformations.realToMotor(rec.m_ptCoords);
		return rec;
	}

	@Override
	public IRvSpatialIndexingRecord getMotorToReal()
	{
		RvSpatialIndexingRecordV1 rec = new RvSpatialIndexingRecordV1(this);
		RvTransformations.motorToReal(rec.m_ptCoords);
		return rec;
	}
}
