package pov;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class LocatorInfo {
	
	/**
	 * Shared static instances, created once when the class loads and shared by every LocatorInfo.
	 */
	public static Matrices.Mat4f mymatrix = new Matrices.Mat4f();
	public static Sphere mysph = new Sphere();
	private	String      m_name;
	private File		m_locfile;
	private RvConfigurationManager m_locMetadata;

	public RvConfigurationManager get_Metadata() {
		return m_locMetadata;
	}

	private Points.Point3d	positionRealWorld  = null;
	private Vectors.Vector3d	axisRealWorld = null;
	private Double angleRad = 0d;


	/**
	 * Construct the object LocatorInfo from a locator file;
	 * the tag lines of the file are loaded into the metadata.
	 * @param file
	 */
	public LocatorInfo(File file) {
		m_locfile=file;

		// The name is the file's base name in upper case, e.g. "scan_01.loc" becomes "SCAN_01".
		setName(FilenameUtils.removeExtension(m_locfile.getName()).toUpperCase());

		//new Locator info metadata
		m_locMetadata = new RvConfigurationManager();

		//default position, axis and angle
		setPositionRealWorld(new Points.Point3d(0d,0d,0d));
		setAxisRealWorld(new Vectors.Vector3d(0d,0d,0d));
		// Defaults are set before loading; nothing in loadLocatorInfo changes position, axis or
		// angle.
		setAngleRad(0d);// every locator start at angle=0
		//load info from locatorfile
		loadLocatorInfo();
	}


	

	/**
	 * @return the locfile
	 */
	public File getLocfile() {
		return m_locfile;
	}

	/**
	 * @param locfile the locfile to set
	 */
	public void setLocfile(File locfile) {
		this.m_locfile = locfile;
	}

	public String getName() {
		return m_name;
	}


	public void setName(String name) {
		this.m_name = name;
	}


	public Points.Point3d getPositionRealWorld() {
		return positionRealWorld;
	}


	public void setPositionRealWorld(Points.Point3d position) {
		this.positionRealWorld = position;
	}


	public Vectors.Vector3d getAxisRealWorld() {
		return axisRealWorld;
	}


	public void setAxisRealWorld(Vectors.Vector3d axis) {
		this.axisRealWorld = axis;
	}
	/**
	 * Changes the current vector in place, so any caller holding the object passed to
	 * setAxisRealWorld sees the change.
	 */
	public void setAxisRealWorld(double x,double y,double z) {
		this.axisRealWorld.x = x;
		this.axisRealWorld.y = y;
		this.axisRealWorld.z = z;
	}

	public Double getAngleRad() {
		return angleRad;
	}


	public void setAngleRad(Double angleRad) {
		this.angleRad = angleRad;
	}

	public Double getAngleDeg() {
		// Radians to degrees: PI/2 gives 90.0.
		Double angdeg = 180.0*(angleRad/Math.PI);
		return angdeg;
	}

	/**
	 * set the angle in degree; the value is stored in radians
	 * @param angledeg 
	 */
	public void setAngleDeg(Double angledeg) {
		angleRad = (angledeg*Math.PI)/180.0;
	}

	// Méthode pour charger le fichier de configuration des locators.
	private void loadLocatorInfo() 
	{	
		String line=null;
		String dataStr="";

		try {
			FileReader fileReader = new FileReader(m_locfile);
			BufferedReader bufferedReader = new BufferedReader(fileReader); 
			while((line = bufferedReader.readLine()) != null){
				if(line.contains("::"))
				{
					// Only the text between the first and second "::" is kept, so "A::B::C" stores
					// "B"; "TAG::" stores "" and a later duplicate tag wins unless the manager
					// rejects it.
					String[] tmpSplit= line.split("::");
					dataStr="";
					String tag=tmpSplit[0].trim();
					if(tmpSplit.length>1)
						dataStr = tmpSplit[1].trim();
					m_locMetadata.setConfigurationItem(tag, dataStr);
				}
			}    
			// Always close files.
			bufferedReader.close();
			bufferedReader=null;
			fileReader.close();
			fileReader=null;

		}
		catch(Exception ex) 
		{


			// If reading fails partway, the tags read so far stay in the metadata.
			Rvlog.logger.error("LocatorInfo::getLocatorInfo => failed loading locator "+ex);
			Rvlog.logger.error(Rvlog.toString(ex));
		}

	}
}
