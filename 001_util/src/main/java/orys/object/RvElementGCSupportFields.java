/*
 * Computes, for one element, a theoretical and a measured frame converted into the project's real
 * coordinates, and the deviations between them. The constructor converts each frame's origin and
 * its X and Y axes, then rebuilds a Cartesian system from them to get the normal. It places two
 * end points along the U axis, one on each side of the center. When both frames are available, it
 * takes the vector from each theoretical point to its measured one and projects it on the
 * theoretical axes. The public fields hold the result, and isTheoValid and isMesValid tell which
 * of them were filled.
 */
package orys.object;

import app.appstate.RvSelectionManager;
import app.project.RvProject;

import io.project.IRvProject;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvUtilGeom;

public class RvElementGCSupportFields
{

	/**
	 * Decimal count passed to getVectorDescription for the L and F direction texts.
	 */
	private static final int nbAngleDegreeDecimals = 3;

	//--------------------------------------------------------------------------------------------------
	// data
	public Points.Point3d theoCenterReal = null;
	public Vectors.Vector3d theoUReal = null; // PUT A VECTOR 2d
	public Vectors.Vector3d theoVReal = null; // PUT A VECTOR 2d
	public Vectors.Vector3d theoNReal = null;
	public Points.Point3d theoTPreal = null; // pt sur l'axe principal
	public Points.Point3d theoTRPreal = null; // pt sur l'axe oppose principal
	public String theoLDir;
	public String theoFDir;
	public RvCartesianSystem theoCartesianReal;

	public Points.Point3d mesCenterReal = null;
	public Vectors.Vector3d mesUReal = null; // PUT A VECTOR 2d
	public Vectors.Vector3d mesVReal = null; // PUT A VECTOR 2d
	public Vectors.Vector3d mesNReal = null;
	public Points.Point3d mesTPreal = null; // pt sur l'axe principal
	public Points.Point3d mesTRPreal = null; // pt sur l'axe oppose principal
	public String mesLDir;
	public String mesFDir;
	public RvCartesianSystem mesCartesianReal;

	/**
	 * False when theoCartesian or refProject is null; the theo fields then stay null.
	 */
	public boolean isTheoValid;

	/**
	 * Vectors from the theoretical to the measured center, TP and TRP points; they are set only
	 * when isMesValid is true.
	 */
	public Vectors.Vector3d deltaCreal = null;
	public Vectors.Vector3d deltaTPreal = null;
	public Vectors.Vector3d deltaTRPreal = null;

	/**
	 * Center deviation split along the theoretical U, V and N axes; deltaUV is the in-plane
	 * length, so deltaU 3 and deltaV 4 give 5.
	 */
	public double deltaU;
	public double deltaV;
	public double deltaN;
	public double deltaUV;

	/**
	 * The same split for the TP point (_P), and below for the TRP point (_RP).
	 */
	public double deltaU_P;
	public double deltaV_P;
	public double deltaUV_P;
	public double deltaN_P;

	public double deltaU_RP;
	public double deltaV_RP;
	public double deltaUV_RP;
	public double deltaN_RP;

	/**
	 * True only when both frames and the project are given; otherwise every delta stays 0 or null.
	 */
	public boolean isMesValid;

	// * *****************************************************************************
	public RvElementGCSupportFields(RvCartesianSystem theoCartesian, RvCartesianSystem mesCartesian, double theoricLengthU, RvProject refProject)
	{
		this.theoCartesianReal = null;
		this.mesCartesianReal = null;
		this.isTheoValid = false;
		this.isMesValid = false;

		// * -----------------------------------------------------------------------------
		if (theoCartesian != null && refProject != null)
		{
			// * ----------
			Points.Point3d theoCenter = theoCartesian.getOrigin();
			this.theoCenterReal = refProject.getCopyDataToNatif(theoCenter, true);

			// The current coordinate system is read once and reused for the measured axes, so both
			// frames use the same target system.
			RvCoordinateSystem CurrentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
			this.theoUReal = IRvProject.fromProjectDataToDestReal(theoCartesian.axisX().toVector3d(), refProject, CurrentCS);
			this.theoVReal = IRvProject.fromProjectDataToDestReal(theoCartesian.axisY().toVector3d(), refProject, CurrentCS);

			this.theoCartesianReal = new RvCartesianSystem();
			this.theoCartesianReal.setOrigin(this.theoCenterReal);
			this.theoCartesianReal.setAxis(this.theoUReal, this.theoVReal, false, false);
			// N is the Z axis of the frame rebuilt from U and V, not a converted input axis.
			this.theoNReal = this.theoCartesianReal.axisZ_double();

			// TP and TRP are offset from the center along U by plus and minus half of
			// theoricLengthU.
			this.theoTPreal = RvUtilGeom.additionne(this.theoCenterReal, this.theoUReal, 0.5 * theoricLengthU);
			this.theoTRPreal = RvUtilGeom.additionne(this.theoCenterReal, this.theoUReal, -0.5 * theoricLengthU);

			this.theoLDir = "L is " + RvUtil.getVectorDescription(this.theoUReal, nbAngleDegreeDecimals);
			this.theoFDir = "F is " + RvUtil.getVectorDescription(this.theoNReal, nbAngleDegreeDecimals);
			this.isTheoValid = true;

			// * -----------------------------------------------------------------------------
			if (mesCartesian != null)
			{
				Points.Point3d mesCenter = mesCartesian.getOrigin();
				this.mesCenterReal = refProject.getCopyDataToNatif(mesCenter, true);
				
				this.mesUReal = IRvProject.fromProjectDataToDestReal(mesCartesian.axisX().toVector3d(), refProject, CurrentCS);
				this.mesVReal = IRvProject.fromProjectDataToDestReal(mesCartesian.axisY().toVector3d(), refProject, CurrentCS);

				this.mesCartesianReal = new RvCartesianSystem();
				this.mesCartesianReal.setOrigin(this.mesCenterReal);
				this.mesCartesianReal.setAxis(this.mesUReal, this.mesVReal, false, false);
				this.mesNReal = this.mesCartesianReal.axisZ_double();
				
				// The measured end points use the theoretical length too, so their deltas compare
				// points at the same nominal offset.
				this.mesTPreal = RvUtilGeom.additionne(this.mesCenterReal, this.mesUReal, 0.5 * theoricLengthU);
				this.mesTRPreal = RvUtilGeom.additionne(this.mesCenterReal, this.mesUReal, -0.5 * theoricLengthU);

				this.deltaCreal = RvUtilGeom.vecteur(this.theoCenterReal, this.mesCenterReal);
				this.deltaTPreal = RvUtilGeom.vecteur(this.theoTPreal, this.mesTPreal);
				this.deltaTRPreal = RvUtilGeom.vecteur(this.theoTRPreal, this.mesTRPreal);

				// Deviations are projected on the theoretical axes, not on the measured ones.
				this.deltaU = RvUtilGeom.produitScalaire(this.deltaCreal, this.theoUReal);
				this.deltaV = RvUtilGeom.produitScalaire(this.deltaCreal, this.theoVReal);
				this.deltaN = RvUtilGeom.produitScalaire(this.deltaCreal, this.theoNReal);

				this.deltaU_P = RvUtilGeom.produitScalaire(this.deltaTPreal, this.theoUReal);
				this.deltaV_P = RvUtilGeom.produitScalaire(this.deltaTPreal, this.theoVReal);
				this.deltaUV_P = Math.sqrt(this.deltaU_P * this.deltaU_P + this.deltaV_P * this.deltaV_P);
				this.deltaN_P = RvUtilGeom.produitScalaire(this.deltaTPreal, this.theoNReal);

				this.deltaU_RP = RvUtilGeom.produitScalaire(this.deltaTRPreal, this.theoUReal);
				this.deltaV_RP = RvUtilGeom.produitScalaire(this.deltaTRPreal, this.theoVReal);
				this.deltaUV_RP = Math.sqrt(this.deltaU_RP * this.deltaU_RP + this.deltaV_RP * this.deltaV_RP);
				this.deltaN_RP = RvUtilGeom.produitScalaire(this.deltaTRPreal, this.theoNReal);

				this.deltaUV = Math.sqrt(this.deltaU * this.deltaU + this.deltaV * this.deltaV);

				this.mesLDir = "L is " + RvUtil.getVectorDescription(this.mesUReal, nbAngleDegreeDecimals);
				this.mesFDir = "F is " + RvUtil.getVectorDescription(this.mesNReal, nbAngleDegreeDecimals);
				// Set last, after every measured and delta field has been filled.
				this.isMesValid = true;
			}
		}
	}
}
