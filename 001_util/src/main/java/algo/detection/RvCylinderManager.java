/*
 * Groups cylinders that lie along a common straight axis and proposes merges of touching or
 * overlapping pieces within each group. addCylinder puts each cylinder into the first group whose
 * mean radius and axis direction match and whose end centers still fit one line; otherwise it
 * opens a new group. Each group is a configuration manager holding "CYLINDERS", "MEAN_RADIUS" and
 * "MEAN_CARTESIAN". These are keyed in m_infiniteAxisIndexManager by the cartesian system of the
 * cylinder that created the group. doFusionAnalysis runs on the groups built so far, orders each
 * one along its axis and cuts it into contiguous chains.
 */
package algo.detection;

import algo.gen.RvAlgo;
import algo.gen.RvEigenStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;

public class RvCylinderManager
{
	/**
	 * Largest gap, measured along the group's local Z axis, between one cylinder's upper center
	 * and the next one's lower center for both to stay in the same fusion chain.
	 */
	private static final double ratioToleranceEcart = 0.1;
	/**
	 * Fraction of the group's mean radius that any end center may lie off the fitted axis; with a
	 * mean radius of 2 the limit is 0.2.
	 */
	private static final double toleranceEcartAxis = 0.1;	

	private RvConfigurationManager m_infiniteAxisIndexManager;
 
	public RvCylinderManager()
	{
		m_infiniteAxisIndexManager = new RvConfigurationManager();		
	}

	/**
	 * Cylinders are added one by one in list order, and grouping depends on that order; a null or
	 * empty list leaves no groups.
	 */
	public RvCylinderManager(List<RvGenericCylinderItem> cylinders)
	{
		this();
		
		if (RvUtil.isNullOrEmpty(cylinders))
			return;
		
		for (RvGenericCylinderItem cyl : cylinders)
		{
			addCylinder(cyl);
		}
	}

	/**
	 * Null cylinders, and cylinders lacking a center or an axis, are ignored. A group matches when
	 * the radius passes RvAlgoCircleDetection.withinTolerance against the group mean and the axis
	 * has an absolute dot product of at least 0.8 with the group's Z axis. Every end center, old
	 * and new, must also lie within toleranceEcartAxis times the mean radius of the principal axis
	 * fitted through them.
	 */
	public void addCylinder(RvGenericCylinderItem cyl)
	{
		if (cyl==null)
			return;
		
		Point3f C = cyl.getCenter(false);
		Point3f C1 = cyl.getCenter(0, false);
		Point3f C2 = cyl.getCenter(1, false);
		Vector3f axis = cyl.getAxis(false);
		double radius = cyl.getDiameter(false)/2;

		if ((C==null)||(C1==null)||(C2==null)||(axis==null))
		{
			return; // check items
		}
		RvCartesianSystem cartesianThisCyl = new RvCartesianSystem(cyl.getTransformationMatrix());
		
		boolean bFound = false;
		Set<Entry<Object, Object>> set = m_infiniteAxisIndexManager.getiterableSet();
		for (Entry<Object, Object> entry : set)
		{
			RvCartesianSystem cartesian = (RvCartesianSystem) entry.getKey();
			RvConfigurationManager mgrThisInfiniteAxis = (RvConfigurationManager) entry.getValue();
			
			@SuppressWarnings("unchecked")
			List<RvGenericCylinderItem> cylindersThisManager = (ArrayList<RvGenericCylinderItem>) mgrThisInfiniteAxis.getConfigurationItem("CYLINDERS"); 
			double meanRadiusThisManager = mgrThisInfiniteAxis.getDouble("MEAN_RADIUS", 0);

			RvCartesianSystem currMeanCart = (RvCartesianSystem) mgrThisInfiniteAxis.getConfigurationItem("MEAN_CARTESIAN");
			currMeanCart.origin();
			Vector3f currentAxis = currMeanCart.axisZ();
			
			// If both axes are unit vectors, a dot product below 0.8 means they differ by more
			// than about 37 degrees; the absolute value lets reversed axes match.
			if (!RvAlgoCircleDetection.withinTolerance(meanRadiusThisManager, radius)||(Math.abs(RvUtilGeom.produitScalaire(currentAxis, axis)) < 0.8))
			{	
				//NOT ALIKE
				continue;
			}
			
			List<Point3f> points = new ArrayList<>();
			points.add(C1);
			points.add(C2);
			for (RvGenericCylinderItem cylThisMgr : cylindersThisManager)
			{
				points.add(cylThisMgr.getCenter(0, false));
				points.add(cylThisMgr.getCenter(1, false));
			}
			
			// >> AXIS ADJUSTING
			RvEigenStructure eigenStructure = RvAlgo.calculateEigenStructure(points, null);			
			
			// Only eigenvector indices 0 to 2 are accepted; a result with the highest value at
			// any other index skips this group.
			if ((eigenStructure==null)||(eigenStructure.eigenVectors == null)||(eigenStructure.indHighestValue<0)||(eigenStructure.indHighestValue>=3))
				continue;

			// The eigenvector with the highest eigenvalue is the direction in which the end
			// centers spread most, taken as the common axis.
			Vector3d bestAlinedAxis = eigenStructure.eigenVectors[eigenStructure.indHighestValue];
			if (bestAlinedAxis==null)
				continue;
			
			Point3d barycenter = eigenStructure.barycenter;
			if (barycenter==null)
				continue;			

			boolean bOk = true;
			
			for (Point3f P : points)
			{
				double d = RvUtilGeom.distanceALaDroite(P, barycenter, bestAlinedAxis);				
				// The limit uses the group's mean radius from before this cylinder joins.
				if (d > toleranceEcartAxis * meanRadiusThisManager)
				{
					bOk=false;
					break;
				}
			}
			
			if (bOk)
			{
				cylindersThisManager.add(cyl);
				
				// Mean radius is recomputed over all members, the new one included: diameters 4
				// and 6 give radii 2 and 3, mean 2.5.
				meanRadiusThisManager = 0;
				
				for (RvGenericCylinderItem cylThisMgr : cylindersThisManager)
				{
					meanRadiusThisManager += 0.5 * cylThisMgr.getDiameter(false);
				}
				
				meanRadiusThisManager /= (double) (cylindersThisManager.size());
				mgrThisInfiniteAxis.setConfigurationItem("MEAN_RADIUS", Double.valueOf(meanRadiusThisManager));
 				
				// The group's frame is replaced by one centered on the barycenter with Z along the
				// fitted axis, so later matches and the fusion analysis use the refined axis.
				RvCartesianSystem newCart = new RvCartesianSystem();
				newCart.setOrigin(barycenter);
				newCart.setVerticalAxis(bestAlinedAxis, false);
				mgrThisInfiniteAxis.setConfigurationItem("MEAN_CARTESIAN", newCart);
				
				bFound = true;
				
				// A cylinder joins at most one group; the search stops at the first match.
				break;
			}
		}
		
		if (!bFound)
		{
			// create a new one
			RvConfigurationManager mgrThisInfiniteAxis = new RvConfigurationManager();
			List<RvGenericCylinderItem> cylindersThisManager = new ArrayList<RvGenericCylinderItem>();
			cylindersThisManager.add(cyl);
			mgrThisInfiniteAxis.setConfigurationItem("CYLINDERS", cylindersThisManager);
			mgrThisInfiniteAxis.setConfigurationItem("MEAN_RADIUS", Double.valueOf(radius));
			mgrThisInfiniteAxis.setConfigurationItem("MEAN_CARTESIAN", cartesianThisCyl);
			// A new group starts with the cylinder's own radius and cartesian system as its mean
			// values, and that system is also its key.
			m_infiniteAxisIndexManager.setConfigurationItem(cartesianThisCyl, mgrThisInfiniteAxis);
		}
	}
	
	/**
	 * 
	 * Une liste de concaténations est proposée ici.
	 * Chaque proposition est contenue dans un RvConfigurationManager.
	 * 
	 * @return la liste de toutes les propositions de fusion
	 */
	public List<RvConfigurationManager> doFusionAnalysis()
	{
		// Each group's proposition list is stored under "FUSIONS", replacing any list from an
		// earlier call, and every proposition is also collected in the returned list.
		List<RvConfigurationManager> allFusionPropositions = new ArrayList<RvConfigurationManager>();		
		
		Set<Entry<Object, Object>> set = m_infiniteAxisIndexManager.getiterableSet();
		for (Entry<Object, Object> entry : set)
		{
			RvCartesianSystem cartesian = (RvCartesianSystem) entry.getKey();
			RvConfigurationManager mgrThisInfiniteAxis = (RvConfigurationManager) entry.getValue();
			
			@SuppressWarnings("unchecked")
			List<RvGenericCylinderItem> cylindersThisManager = (ArrayList<RvGenericCylinderItem>) mgrThisInfiniteAxis.getConfigurationItem("CYLINDERS");

			mgrThisInfiniteAxis.getDouble("MEAN_RADIUS", 0);

			RvCartesianSystem currMeanCart = (RvCartesianSystem) mgrThisInfiniteAxis.getConfigurationItem("MEAN_CARTESIAN");
			currMeanCart.origin();
			currMeanCart.axisZ();

			List<RvGenericCylinderItem> listeOrdonnee = new ArrayList<RvGenericCylinderItem>();
			List<Double> dotProducts = new ArrayList<Double>();
			
			for (RvGenericCylinderItem cyl : cylindersThisManager)
			{
				Point3d C1 = cyl.getCenter_double(0, false);
				Point3d C2 = cyl.getCenter_double(1, false);
				Vector3d axis2 = cyl.getAxis_double(false);
				
				// A cylinder whose axis points against the group's Z axis is rebuilt with its two
				// centers swapped, so center 0 is the lower end along Z. The centers and axis are
				// then read again from the rebuilt item.
				if (currMeanCart.getLocalZ_Vector(axis2.x, axis2.y, axis2.z) < 0)
				{
					cyl.set_DUM(C2, C1, 0.5 * cyl.getDiameter(false));
					cyl.doneCreating_DUM();

					C1 = cyl.getCenter_double(0, false);
					C2 = cyl.getCenter_double(1, false);
					axis2 = cyl.getAxis_double(false);
				}
								
				double scal1 = currMeanCart.getLocalZ(C1.x, C1.y, C1.z);
				double scal2 = currMeanCart.getLocalZ(C2.x, C2.y, C2.z);
				double scal = Math.min(scal1,  scal2);
				
				// Insertion sort on the lower local Z of the two centers: a cylinder goes before
				// the first entry with a strictly larger key, so equal keys keep arrival order.
				// For example, keys 0 and 5 plus a new 3 give 0, 3, 5.
				int ind = -1;
				for (int i=0;i < listeOrdonnee.size() ; i++)
				{
					if (scal < dotProducts.get(i))
					{
						ind = i;
						break;
					}
				}
				
				if (ind == -1)
				{
					listeOrdonnee.add(cyl);
					dotProducts.add(scal);
				}
				else
				{
					listeOrdonnee.add(ind, cyl);
					dotProducts.add(ind, scal);					
				}									
			}
			
			int ctr = 1;
			RvConfigurationManager cylinderSetMgr = new RvConfigurationManager();			
			
			// Every group is created with one cylinder, so the ordered list is not empty here.
			RvGenericCylinderItem cyl1 = listeOrdonnee.get(0);
			List<RvGenericCylinderItem> cylindresFusionnables = new ArrayList<RvGenericCylinderItem>();
			cylindresFusionnables.add(cyl1);
			cylinderSetMgr.setConfigurationItem(ctr++, cylindresFusionnables);
			
			for (int i=1;i<listeOrdonnee.size();i++)
			{
				RvGenericCylinderItem cyl2 = listeOrdonnee.get(i);
				Point3d prevC = cyl1.getCenter_double(1, false);
				Point3d thisC = cyl2.getCenter_double(0, false);

				double scal1 = currMeanCart.getLocalZ(prevC.x, prevC.y, prevC.z);
				double scal2 = currMeanCart.getLocalZ(thisC.x, thisC.y, thisC.z);

				// The gap is this lower center's local Z minus the previous upper center's.
				// Overlapping pieces give a negative gap and always join. For example, a previous
				// end at 1.00 and a next start at 1.05 join, while a start at 1.20 opens a new
				// chain.
				if (scal2-scal1 < ratioToleranceEcart)
				{
					cylindresFusionnables.add(cyl2);
				}
				else
				{
					cylindresFusionnables = new ArrayList<RvGenericCylinderItem>();
					cylindresFusionnables.add(cyl2);
					cylinderSetMgr.setConfigurationItem(ctr++, cylindresFusionnables);					
				}

				cyl1 = cyl2;
			}
			
			List<RvConfigurationManager> fusionsThisManager = new ArrayList<RvConfigurationManager>();
			mgrThisInfiniteAxis.setConfigurationItem("FUSIONS", fusionsThisManager);
			
			Set<Entry<Object, Object>> set2 = cylinderSetMgr.getiterableSet();
			for (Entry<Object, Object> entry2 : set2)
			{			
				@SuppressWarnings("unchecked")
				List<RvGenericCylinderItem> lst = (ArrayList<RvGenericCylinderItem>) entry2.getValue();
				
				// A proposition spans from the lower center of the first chain member to the upper
				// center of the last, with the members' mean radius.
				Point3d C1 = lst.get(0).getCenter_double(0, false);
				Point3d C2 = lst.get(lst.size()-1).getCenter_double(1, false);
				
				double meanRadius = 0;
				for (RvGenericCylinderItem cyl : lst)
				{
					meanRadius += 0.5 * cyl.getDiameter(false);
				}
				meanRadius /= (double) lst.size();

				RvConfigurationManager fusionProposition = new RvConfigurationManager();
				fusionProposition.setConfigurationItem("meanRadius", Double.valueOf(meanRadius));
				fusionProposition.setConfigurationItem("C1", C1);
				fusionProposition.setConfigurationItem("C2", C2);
				fusionProposition.setConfigurationItem("originalCylinders", lst);
				fusionsThisManager.add(fusionProposition);
				allFusionPropositions.add(fusionProposition);
			}
		}

		return allFusionPropositions;	
	}		
}
