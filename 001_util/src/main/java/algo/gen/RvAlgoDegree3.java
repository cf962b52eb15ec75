/*
 * Finds the real roots of a x^3 + b x^2 + c x + d. It shifts to the depressed cubic t^3 + p t + q
 * and lets the sign of del choose the trigonometric form (three roots) or Cardano's form via uv
 * (one root). Every root is rounded by arrondi.
 */
package algo.gen;

import java.io.IOException;

public class RvAlgoDegree3
{
	public RvAlgoDegree3()
	{

	}

	public static double[] lsolve(double a, double b, double c, double d)
	{
	    double[] x = null;
	    
		// Traitement Preliminaire
		double vt = -b / 3 / a;
		// The roots are x = t + vt; 13.5 is 27/2 in q. Values below 1e-14 are snapped to zero so
		// that rounding noise does not pick the wrong branch.
		double p = (c / a) - (b * b / 3 / a / a);
		double q = (b * b * b / a / a / a / 13.5) + (d / a) - (b * c / 3 / a / a);
		if (Math.abs(p) < 1e-14)
			p = 0;
		if (Math.abs(q) < 1e-14)
			q = 0;

		// Traitement de l'equation
		double del = (q * q / 4) + (p * p * p / 27);
		if (Math.abs(del) < 1e-14)
			del = 0;
		// Example: x^3-6x^2+11x-6 gives vt=2, p=-1, q=0, del<0, kos=0 and alpha=pi/2, which yields
		// roots 3, 1, 2 for k=0,1,2.
		if (del <= 0)
		{ // 3 solutions
			x = new double[3];
			double kos, r;
			if (p != 0)
			{
				kos = (-q / 2) / Math.sqrt(-p * p * p / 27);
				r = Math.sqrt(-p / 3);
			}
			else
			{
				kos = 0;
				r = 0;
			}

			double alpha;
			if (Math.abs(Math.abs(kos) - 1) < 1e-14)
				alpha = -Math.PI * (kos - 1) / 2;
			else
				alpha = Math.acos(kos);

			for (int k = 0; k <= 2; k++)
			{
				double xk = (2 * r * Math.cos((alpha + 2 * k * Math.PI) / 3) + vt);
				x[k] = RvAlgoDegree3.arrondi(xk);
			}
		}
		else
		{ // 1 solution
			x = new double[1];
			double xuni = RvAlgoDegree3.arrondi(RvAlgoDegree3.uv(1, del, q) + RvAlgoDegree3.uv(-1, del, q) + vt);
			x[0] = xuni;
		}
		return x;
	}

	public static double uv(double sg, double del, double q)
	{
		double r = Math.sqrt(del);
		double z = -q / 2 + sg * r;
		// A signed real cube root is taken, since Math.pow returns NaN for a negative base with a
		// fractional exponent.
		return RvAlgoDegree3.sgn(z) * Math.pow(Math.abs(z), 1 / 3d);
	}

	public static int sgn(double x)
	{
		if (x > 0)
			return 1;
		else if (x < 0)
			return -1;
		else
			return 0;
	}

	/**
	 * Rounds to 10 decimals, half away from zero: 1.23456789016 becomes 1.2345678902.
	 */
	public static double arrondi(double x)
	{
		return sgn(x) * Math.floor(Math.abs(x) * 1e10 + 0.5d) / 1e10;
	}

	public static void main(String[] args) throws IOException
	{
		double a = 100e6;
		double b = 299.98e6;
		double c = -59999;
		double d = 1;

		double[] x = RvAlgoDegree3.lsolve(a, b, c, d);
		if (x != null)
		{
			System.out.println(x.length + " solution(s) : ");

			for (int i = 0; i < x.length; i++)
			{
				System.out.println("   x = " + x[i]);
			}
		}
		else
			System.out.println("Pas de solution");
	}
}
