/*
 * Adapts FitModel to MultivariateMatrixFunction: value returns the model's design matrix, whose
 * entries do not depend on the point.
 */
package unnamed;

import org.apache.commons.math3.analysis.MultivariateMatrixFunction;

class JacobianFunction implements MultivariateMatrixFunction {
	private static final long serialVersionUID = -8673650298627399464L;

	final FitModel model;

	JacobianFunction(FitModel model) {
		this.model = model;
	}

	@Override
	public double[][] value(double[] point) {
		return model.designMatrix(point);
	}
}
