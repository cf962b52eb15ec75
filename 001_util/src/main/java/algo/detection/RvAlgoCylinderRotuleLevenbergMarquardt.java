package algo.detection;

import tuples.Vectors.Vector3d;

/** Ajustement d'un cylindre de rayon fixe dont l'axe passe par l'origine : seule l'orientation (theta, phi) est recherchée */

public class RvAlgoCylinderRotuleLevenbergMarquardt extends RvMeanSquareFitParameters
{
	public @Override int classId() 
	{
		return classId;
	}

	public static final int classId = 100005;
	public static final int searchDim = 2;
	
	// Définition de la tête à 2 dimensions
	public static final int index_theta=0, index_phi=1;
	
	private double m_radius;

	// u, axe du Cylindre
	// v, w : axes perpendiculaires à u, leur orientation exacte ne compte pas tant qu'ils sont orthogonaux à u
	// w1 : vecteur (cosPhi, sinPhi, 0), utilisé pour la dérivée selon phi

	// IMPORTANT : Dans tous les systèmes d'équations, il y a une différence entre le système de coordonnées cartésien 3D et le système cylindrique
	// Il faut faire attention à bien utiliser les supportParameters qui sont en 3D cartésien

	/** Constructeur
	 *
	 * @param radius : rayon du cylindre
	 */
	public RvAlgoCylinderRotuleLevenbergMarquardt(double radius)
	{
		initialize(searchDim);
		m_radius = radius;
	}

	public double[] calculateSupportParameters(double[] parameters)
	{
		return RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(parameters[index_theta], parameters[index_phi]);
	}


	/**
	 * Distance from the point to the axis through the origin; m_radius is passed on but not used
	 * by distanceToAxis.
	 */
	public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams)
	{
		double ux = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_ux];
		double uy = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_uy];
		double uz = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_uz];
		double vx = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_vx];
		double vy = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_vy];
		double vz = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_vz];
		double wx = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_wx];
		double wy = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_wy];
		double wz = supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_wz];

		return RvAlgoCylinderLevenbergMarquardt.distanceToAxis(x, y, z, 0, 0, m_radius, // a=0, b=0
				ux, uy, uz,
				vx, vy, vz,
				wx, wy, wz);
	}


	/**
	 * Signed distance to the surface: positive outside the fixed radius, negative inside. D must
	 * be the distanceToCenter value for the same support.
	 */
	public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D)
	{
		return D - m_radius;
	}

	/**
	 * There is no radius derivative because the radius is not searched; indices other than theta
	 * and phi give 0.
	 */
	public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D)
	{
		switch (i)
		{
			case index_theta:return deriveeThetaCylindreFast(x, y, z, parameters, supportParams, D);
			case index_phi:return deriveePhiCylindreFast(x, y, z, parameters, supportParams, D);

			default:return 0;
		}
	}


	// Fonction Fast avec a=b=0 à introduire dans le cadre d'un calcul rapide

	private static double deriveeThetaCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D)
	{
		return RvAlgoCylinderLevenbergMarquardt.deriveeThetaCylindreFast(x, y, z, 0, supportParams, D); 	// a=0
	}

	private static double deriveePhiCylindreFast(double x, double y, double z, double[] parameters, double[] supportParams, double D)
	{
		return RvAlgoCylinderLevenbergMarquardt.deriveePhiCylindreFast(x, y, z, 0, 0, supportParams, D); 	// a=b=0
	}

	public static Vector3d getAxis(double[] parametres)
	{
		double[] supportParams = RvAlgoCylinderLevenbergMarquardt.getCartesianSystemSupportParameters(parametres[index_theta], parametres[index_phi]);
		return new Vector3d(supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_ux], supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_uy], supportParams[RvAlgoCylinderLevenbergMarquardt.index_support_uz]);
	}

	/**
	 * Returns 5 even though only 2 parameters are searched, so more points are demanded than the
	 * dimension strictly needs.
	 */
	public int nbPointsMinRequired()
	{
		return 5;
	}

}
