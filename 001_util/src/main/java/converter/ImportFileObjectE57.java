package converter;

import io.LocSourceType;
import io.files.E57Reader;
import io.util.RvUtilFormat;

import java.io.File;

public class ImportFileObjectE57 extends ImportFileObject{

	private String m_protoName;
	private File m_file;
	private E57Reader m_reader;

	
	public ImportFileObjectE57(FileTableManager importFileTable,File file, String prototypeName, String stationName, int stationID, boolean SaveHeaderasXMLFile) {
		super(importFileTable, file, LocSourceType.E57RGBBW,  stationName,   stationID,   -1, "");
		m_protoName=prototypeName;
		m_file = file;
		m_reader = E57Reader.initReader(m_file, SaveHeaderasXMLFile);
		
	}
	
	public E57Reader.PointsPrototype getPointProto()
	{
		return m_reader.getPointsProto( m_protoName);
	}
	
	public String getcomputedLocatorName(
			int id, boolean includeFileName, boolean includeScanName, 
			boolean includeGuid, boolean includeMSID,
		    int excludeDirection, String exludePattern) 
	{
	 	String  loc1 = "", loc2 = "_", loc3 = "_", loc4="_";
	 	if (RvUtilFormat.EXT_E57.equals(getExtension()))
		{
			E57Reader.PointsPrototype pointProto =getPointProto();			
			if (includeScanName) 
				{loc2=loc2+pointProto.getScanName();}
			if (includeGuid) 
				{loc3=loc3+pointProto.getScanGuid();}
		}
		if (includeFileName) 
			{loc1=getFileName();}		
		if (includeMSID) 
			{loc4=loc4+getCalculatedID(id);}
		
		
		if (loc1.equals("_")) loc1="";
		if (loc2.equals("_")) loc2="";
		if (loc3.equals("_")) loc3="";
		if (loc4.equals("_")) loc4="";
		
		String locname=loc1+loc2+loc3+loc4;
		if (locname.startsWith("_"))
			locname=locname.substring(1);
		
		if (excludeDirection != 0) 
		{
			int idx = locname.indexOf(exludePattern);
			if (idx>-1) {
				if (excludeDirection < 0) 
					locname=locname.substring(idx+exludePattern.length());
				else 
					locname=locname.substring(0,Math.max(0, idx-1));
			}
		}
		
		return locname;
	}
	
	public String  getCalculatedID (int id) 
	{
		String istr = String.valueOf(id);
		// zero-pad to at least 3 digits
		String tstr = new String(new char[Math.max(0, 3-istr.length())]);
		String padded = tstr.replace('\u0000', '0') + istr;
		padded = "ID"+padded;
		return padded;
		}
	
}
