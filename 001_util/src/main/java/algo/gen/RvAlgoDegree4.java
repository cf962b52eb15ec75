/*
 * Finds the real roots of the quartic a·x⁴ + b·x³ + c·x² + d·x + e with the Commons Math Laguerre
 * solver, and main prints them for a sample polynomial.
 */
package algo.gen;

import java.io.IOException;

import org.apache.commons.math3.analysis.solvers.LaguerreSolver;
import org.apache.commons.math3.complex.Complex;

import util.logging.Rvlog;

public class RvAlgoDegree4
{
	public RvAlgoDegree4()
	{
	}

	public static double[] lsolve(double a, double b, double c, double d, double e)
	{
		LaguerreSolver solver = new LaguerreSolver();
		
		// Commons Math expects coefficients from the constant term upward, so e goes first and a
		// last; 0 is the starting guess passed to solveAllComplex.
		double[] coefficients = new double[5];
		coefficients[0] = e;
		coefficients[1] = d;
		coefficients[2] = c;
		coefficients[3] = b;
		coefficients[4] = a;
		
		Complex[] resultComplex = null;
		try
		{
			resultComplex = solver.solveAllComplex(coefficients, 0);
		}
		catch (Exception e2)
		{
			Rvlog.logger.error(e2.getMessage());
			return null;
		}
		
		double[] result = new double[resultComplex.length];
		if (result == null)
			return null;
		
		int nbResults = 0;
		int ctr = 0;
		for (int i=0; i< resultComplex.length; i++)
		{
			// Roots whose imaginary part is within the solver's absolute accuracy are kept
			// as real roots.
			if (Math.abs(resultComplex[i].getImaginary()) <= solver.getAbsoluteAccuracy())
			{
				result[ctr] = resultComplex[i].getReal();
				nbResults++;
				ctr++;
			}
		}
		
		// Returns null both on solver failure and when no real root is found.
		if (nbResults == 0)
			return null;

		// Copies the kept roots into an array sized exactly to their count.
		double[] realResults = new double[nbResults];
		for (int i=0; i<nbResults; i++)
			realResults[i] = result[i];

		return realResults;
	}

	public static void main(String[] args) throws IOException
	{
		// Sample quartic 4x⁴ + x³ − 3x² + 10x; because e is 0, x = 0 is one of its roots.
		double a = 4;
		double b = 1;
		double c = -3;
		double d = 10;
		double e = 0;

		double[] results = RvAlgoDegree4.lsolve(a, b, c, d, e);
		
		if (results != null)
		{
			System.out.println(results.length + " solutions :");
			for (int i=0; i<results.length; i++)
				System.out.println(" x = " + results[i]);
		}
		else
			System.out.println("Aucune solution trouvée");
	}
}
