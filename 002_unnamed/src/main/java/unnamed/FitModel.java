/*
 * Fits the quadratic y = theta[0]·x² + theta[1]·x + theta[2] to points gathered by add, as a
 * Commons Math model function: value predicts y for each stored x, jacobian supplies derivatives
 * through JacobianFunction, and getYs returns the observed targets in the same order.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.DifferentiableMultivariateVectorFunction;
import org.apache.commons.math3.analysis.MultivariateMatrixFunction;

public class FitModel implements DifferentiableMultivariateVectorFunction, Serializable {
	private static final long serialVersionUID = 7072187082052755854L;

    private List<Double> xs = new ArrayList<>();
    private List<Double> ys = new ArrayList<>();

    /**
     * Appends to both lists together, keeping xs and ys the same length and index-aligned.
     */
    public void add(double x, double y) {
    	xs.add(Double.valueOf(x));
    	ys.add(Double.valueOf(y));
    }
    
    public double[] getYs() {
    	double[] values = new double[ys.size()];
    	
    	for (int i =0; i < ys.size(); ++i) values[i] = ys.get(i);
    	
    	return values;
    }

    @Override
    public MultivariateMatrixFunction jacobian() {
        return new JacobianFunction(this);
    }

    /**
     * Row i holds the prediction's partial derivatives at x: x², x and 1; theta is unused because
     * the model is linear in its parameters.
     */
    final double[][] designMatrix(double[] theta) {
    	double[][] matrix = new double[xs.size()][3];

        for (int i = 0; i < matrix.length; ++i) {
            matrix[i][0] = xs.get(i) * xs.get(i);
            matrix[i][1] = xs.get(i);
            
            matrix[i][2] = 1.0d;
        }

        return matrix;
    }
    
    

    @Override
    public double[] value(double[] theta) {
        double[] values = new double[xs.size()];

        for (int i = 0; i < values.length; ++i) {
            // Horner form of the quadratic: theta {1, 2, 3} at x = 2 gives (1·2 + 2)·2 + 3 = 11.
            values[i] = (theta[0] * xs.get(i) + theta[1]) * xs.get(i) + theta[2];
        }

        return values;
    }
}
