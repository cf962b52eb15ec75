/*
 * Finds the nearest forward hit of a sight ray on an angular sector of a torus. The eye and a
 * sight point are mapped into the torus's local frame with the inverse matrix, a quartic in the
 * ray parameter is built, its coefficients are scaled by the largest magnitude, and it is solved
 * with the degree-4 solver. Nonnegative roots are filtered by the sector from cosTeta and sinTeta,
 * the smallest is kept and mapped back with the forward matrix; any exception is logged and
 * returns null.
 */
package algo.primitives;

import algo.gen.RvAlgoDegree4;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;

public class RvAlgoTorus{ 

	public static Points.Point3d getIntersectionWithTorus(Matrices.Mat4d transformationMatrix,
			Matrices.Mat4d transformationMatrixInverse, 
			double R1,double R2,
			double cosTeta,double sinTeta,
			Points.Point3d eye, Points.Point3d intersection){
		try{
			Points.Point3d inter = new Points.Point3d();

			// rayon exprime dans le repere local du tore
			Points.Point3d C  = new Points.Point3d(eye);
			transformationMatrixInverse.transform(C);
			Points.Point3d Psight  = new Points.Point3d(intersection);
			transformationMatrixInverse.transform(Psight);
			

			Vectors.Vector3d u0  = new Vectors.Vector3d(Psight.x-C.x,Psight.y-C.y,Psight.z-C.z);
			// With u0 unit length the t^4 coefficient is exactly 1, and each root t is a distance
			// along the ray from C in local units.
			u0.normalize();
			// For example R1=5, R2=3 gives tube radius r=1 and centre-circle radius R=4.
			double r =  (R1 - R2)/2.0;
			double R =  (R1 + R2)/2.0;


			double C2 = C.x*C.x+C.y*C.y+C.z*C.z;
			double UC = u0.x*C.x  +u0.y*C.y  +u0.z*C.z;
			double H2 = R*R-r*r;
			double Cproj2 = C.x*C.x + C.y*C.y;
			double UCproj = u0.x*C.x  +u0.y*C.y   ;
			double Uproj2 = u0.x*u0.x+u0.y*u0.y  ;



			double maxa = 0.0;
			double minv = Double.MAX_VALUE;

			//t^4
			double a0 = 1.0;
			if (Math.abs(a0)>maxa) maxa= Math.abs(a0);
			if (Math.abs(a0)<minv) minv= Math.abs(a0);

			//t^3
			double a1 = 4.0*UC;
			if (Math.abs(a1)>maxa) maxa= Math.abs(a1);
			if (Math.abs(a1)<minv) minv= Math.abs(a1);
			//t^2
			double a2 = 4.0*UC*UC  + 2.0*(C2+H2)- 4.0*R*R*Uproj2  ;
			if (Math.abs(a2)>maxa) maxa= Math.abs(a2);
			if (Math.abs(a2)<minv) minv= Math.abs(a2);
			//t^1
			double a3 = 4.0*(C2+H2)*(UC) - 8.0*R*R*UCproj  ;
			if (Math.abs(a3)>maxa) maxa= Math.abs(a3);
			if (Math.abs(a3)<minv) minv= Math.abs(a3);
			//t^0
			double a4 = (C2+H2)*(C2+H2) - 4.0*R*R*Cproj2  ;
			if (Math.abs(a4)>maxa) maxa= Math.abs(a4);
			if (Math.abs(a4)<minv) minv= Math.abs(a4);

			// normalisation des coefficients par le plus grand en valeur absolue
			a0/=maxa;
			a1/=maxa;
			a2/=maxa;
			a3/=maxa;
			a4/=maxa;
			
			// A null result is treated as no hit.
			double[] DpAllSolu = RvAlgoDegree4.lsolve(a0,a1 ,a2 ,a3, a4);
			if(DpAllSolu == null) {
				return null;
			}


			double closestSol = Double.POSITIVE_INFINITY;
			for(int i=0;i<DpAllSolu.length;i++){
				double sol = DpAllSolu[i];
				// Negative roots lie behind the eye.
				if (sol < 0.0 ) continue ;

				// ne garde que les points situes dans le secteur angulaire du tore
				Vectors.Vector3d Vproj = new Vectors.Vector3d(C.x + sol*u0.x,C.y + sol*u0.y,0.0);
				Vproj.normalize();

				boolean bCandidate = false;
				// Keeps angles from 0 to teta: with teta=90° (cos 0, sin 1) only x>=0, y>=0
				// passes; for sinTeta<0 only the arc with x>=cosTeta and y<0 is rejected.
				if (sinTeta >= 0.0){
					if((Vproj.x >= cosTeta) && (Vproj.y >= 0.0)) 	bCandidate = true;
					else                    								 		bCandidate = false;  
				}else{
					if((Vproj.x >= cosTeta) && (Vproj.y < 0.0))  bCandidate = false;  
					else                    								 		bCandidate = true;
				}

				if(bCandidate == true && sol < closestSol){
					closestSol = sol;
				}

			}

			if(closestSol == Double.POSITIVE_INFINITY){
				return null;
			}

			inter = new Points.Point3d(C.x + closestSol*u0.x,C.y + closestSol*u0.y,C.z + closestSol*u0.z);
			transformationMatrix.transform(inter);
			return inter;
		}catch(Exception e)
		{
			Rvlog.logger.error(e.getMessage());
			return null;
		}
	}

}
