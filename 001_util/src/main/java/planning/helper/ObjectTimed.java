package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import util.logging.Rvlog;

public class ObjectTimed {

	private String id = "";
	public String getId() { return id; }
	public void setId(String id) { this.id = id;	}

	private String name = "";
	public String getName() { return name; }
	
	// Start time relative to scenario (in Application start orgin)
	private long relativeStartDate = 0;
	// Relative Start time of the object timed in relation with (00:00:00.0.)
	public long getRelativeStartDate() { return relativeStartDate; }
	
	/*
	 * If set to true, the object timed is considered inside at any time.
	 */
	private boolean bAlwaysUsed = true;
	public boolean isAlwaysUsed() { return bAlwaysUsed; }	
	public void setAlwaysUsedFlag(boolean bAlwaysUsed) { this.bAlwaysUsed = bAlwaysUsed;	}
	
	/* Start time of the object timed in relation with scenario origin (application origin time)
	 */
	private long startDate = 0;
	public long getStartDate() { return startDate; }
	public void setStartDate(long startDate) {
		this.startDate = startDate;
		// Duration is kept equal to endDate - startDate. Both setters recompute it, so setting
		// start 100 and end 250 in either order gives 150.
		duration = this.endDate - this.startDate;
	}
	
	/*
	 * End time of the object timed
	 */
	private long endDate = 0;
	public long getEndDate() { return endDate; }
	public void setEndDate(long endDate) {
		this.endDate = endDate;
		duration = this.endDate - startDate;
	}
	
	/*
	 * Duration between start and end time
	 */
	private long duration = 0;
	public long getDuration() { return duration; }

	public ObjectTimed() {
		
	}

	public ObjectTimed(String id, String name, long scenarioStartDate, boolean bAlwaysUsed,
			long startDate, long endDate) {

		this.id = ("" + id);
		this.name = name;
		// Offset from the scenario start. For example, scenario 1000 and start 1600 give a
		// relativeStartDate of 600.
		this.relativeStartDate = startDate - scenarioStartDate;

		this.bAlwaysUsed = bAlwaysUsed;
		this.startDate = startDate;
		this.endDate = endDate;
		this.duration = (endDate - startDate);
	}

	/**
	 * Tells whether the given time lies between start and end time; always true when the
	 * object timed is always used.
	 */
	public boolean isInside(long currentGameTime) {

		// Both bounds are inclusive. When the object is always used, the given time is ignored.
		return bAlwaysUsed ? true : (currentGameTime >= startDate && currentGameTime <= endDate);
	}

	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {

		if (versionId == null) {
			versionId = "V1.0";
		}
		versionId = versionId.trim().toLowerCase();
		
		try {
			// The layout is id and name as modified UTF-8, then start, end and duration as longs.
			// readBinary reads in this same order.
			data_out.writeUTF(id);
			data_out.writeUTF(name);
			
			data_out.writeLong(startDate);
			data_out.writeLong(endDate);
			data_out.writeLong(duration);

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	/**
	 * Write a binary vr flow by just saving what it needs
	 * @param data_out having just saved informations for the vr 
	 */
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {

		if (versionId == null) {
			versionId = "V1.0";
		}
		versionId = versionId.trim().toLowerCase();
		
		try {
			data_out.writeUTF(id);
			data_out.writeUTF(name);
			
			// The VR layout carries only the relative start and the duration, with no absolute
			// dates.
			data_out.writeLong(relativeStartDate);
			data_out.writeLong(duration);

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/**
	 * versionId is normalized but does not change the layout. On an exception it logs at debug
	 * level, and fields read before the failure stay assigned.
	 */
	public void readBinary(DataInputStream dis, String versionId) {

		if (dis == null) {
			return;
		}

		if (versionId == null) {
			versionId = "V1.0";
		}
		versionId = versionId.trim().toLowerCase();

		try {

			this.id = dis.readUTF();
			this.name = dis.readUTF();

			this.startDate = dis.readLong();
			this.endDate = dis.readLong();
			this.duration = dis.readLong();

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
}
