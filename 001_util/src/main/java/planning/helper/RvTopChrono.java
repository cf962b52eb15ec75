/*
 * Holds one timed item's start and end calendars, duration in milliseconds, name and id, and reads
 * and writes them as binary in a fixed order: start time in ms, duration, name, id. The end date
 * is not written; readBinary rebuilds it as start plus duration, so both methods must keep the
 * same field order.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Calendar;

import util.logging.Rvlog;

public class RvTopChrono implements IRvTopChrono
{
	protected Calendar m_startDate = Calendar.getInstance();
	/**
	 * Calendars passed here and to setEndDate are stored as is, so readBinary later changes those
	 * same objects in place.
	 */
	public void setStartDate( Calendar cal ) { m_startDate = cal; }
	@Override
	public Calendar getStartDate() { return m_startDate; }

	protected Calendar m_endDate = Calendar.getInstance();
	@Override
	public Calendar getEndDate() { return m_endDate; }
	public void setEndDate(Calendar cal) { m_endDate = cal; }

	protected long m_duration = 0; //en ms
	public void setDurationMillisecond( long duration ) { m_duration = duration; }
	@Override
	public long getDurationMillisecond() { return m_duration; }
	
	private String m_name = "";
	public void setName( String name ) { m_name = name; }
	@Override
	public String getName() { return m_name; }
	

	protected String m_id = "-1";
	@Override
	public String getId() { return m_id; }
	public void setId( String id ) { m_id = id; }
	
	public void writeBinary( DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory )
	{
		//gestion version
		String version = ( versionId!= null ? versionId : "V1.0" ).trim().toLowerCase();
		
		try
		{
			data_out.writeLong( m_startDate.getTimeInMillis() );
			data_out.writeLong( m_duration );
			data_out.writeUTF( m_name );
			data_out.writeUTF( m_id );
		}
		catch (Exception e)
		{
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
	}
	
	public void readBinary(DataInputStream dis, String versionId)
	{
		if( dis == null ) return;
		try
		{
			// A failure partway leaves earlier fields updated and later ones unchanged; only the
			// exception is logged.
			long startDate = dis.readLong();
			m_startDate.setTimeInMillis( startDate );
			
			m_duration = dis.readLong();
			
			//une fois la date de début lue, et la durée renseignée, fixer la date de fin
			m_endDate.setTimeInMillis( m_startDate.getTimeInMillis() + m_duration );
			
			m_name = dis.readUTF();
			m_id = dis.readUTF();
			
		} catch (Exception e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
	}
}
