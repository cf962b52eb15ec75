/*
 * Groups four lists for localization: scan locators, UHD locators, rays and picked points. Callers
 * append to them through the add methods and read them back through the getters. The getters
 * return the stored lists themselves, so changes made through them show up in this object.
 */
package tag.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pov.RvLocator;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

public class RvRFLocalizationInfo
{
	/**
	 * Construction throws NullPointerException when origin or direction is null.
	 */
	public record			Ray3f(@NotNull Points.Point3f		origin, @NotNull Vectors.Vector3f	direction){
		public Ray3f
		{
			Objects.requireNonNull(origin);
			Objects.requireNonNull(direction);
		}
	}
	
	private List<RvLocator> m_scanLocators;
	private List<RvLocator> m_uHDLocators;
	private List<Ray3f> 	m_rayFromCenterRf;
	private List<Points.Point3d>	 m_pointsForCenter;
	
	public RvRFLocalizationInfo()
	{
		m_scanLocators 		 = new ArrayList<>();
		m_uHDLocators	 	 = new ArrayList<>();
		m_rayFromCenterRf 	 = new ArrayList<>();
		m_pointsForCenter 	 = new ArrayList<>();
	}
	
	public RvRFLocalizationInfo( 	List<RvLocator> locators,
									List<RvLocator> locatorsUHD,
									List<Ray3f> demiDroitesDuCentre,
									List<Points.Point3d> lesPointsDuCloudDuCentre)
	{
		// Each null argument becomes an empty list, and non-null lists are stored as passed.
		m_scanLocators = (locators == null ? new ArrayList<>() : locators);
		m_uHDLocators   = (locatorsUHD == null ? new ArrayList<>() : locatorsUHD);
		m_rayFromCenterRf = (demiDroitesDuCentre == null ? new ArrayList<>() : demiDroitesDuCentre);
		m_pointsForCenter  = (lesPointsDuCloudDuCentre == null ? new ArrayList<>() : lesPointsDuCloudDuCentre);
	}
	
	public void addUhdLocator(RvLocator locUHD)
	{ m_uHDLocators.add(locUHD); }
	
	public void addStandardLocator(RvLocator stdLoc)
	{ m_scanLocators.add(stdLoc); }

	public void addRay(Ray3f ray)
	{ m_rayFromCenterRf.add(ray); }
	
	public void addPickedPointForCenter(Points.Point3d point3d)
	{ m_pointsForCenter.add(point3d); }
	
	public List<Ray3f> getRays()
	{
		return m_rayFromCenterRf; 
	}
	
	public List<Points.Point3d> getPoints() 
	{
		return m_pointsForCenter;
	}
	
	public List<RvLocator> getLocators()
	{
		return m_scanLocators; 
	}
	
	public List<RvLocator> getUhdLocators()
	{
		return m_uHDLocators; 
	}


}
