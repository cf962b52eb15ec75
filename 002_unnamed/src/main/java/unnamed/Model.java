package unnamed;

import java.util.List;

/**
 * A shape fitted to points by least squares (a circle, a line ...): its parameters, the distance of a
 * point to it with the partial derivatives, and the settings of the fit.
 */
public interface Model {

	int getType();

	int getParameterCount();

	double distanceTo(double x, double y, double z, double[] parameters, double[] partials);

	double radialError(double x, double y, double z, double[] parameters, double[] partials, double distance);

	double partialDerivative(int index, double x, double y, double z, double[] parameters, double[] targetPoint, double distance);

	/** Fits the parameters to the points, starting from the targets; the weights receive the weight of each point. */
	void fitItems(List<CloudPoint> items, short[] targets, double[] weights);

	/** The parameters found by the last fit. */
	default double[] getParameters() {
		return getTargets();
	}

	/** The remaining error of the last fit. */
	double getResidual();

	/** The index of the track the model was fitted to. */
	int getIndex();

	/** The length of the track the model was fitted to. */
	double getLength();

	void setTargets(double[] targets);

	double[] getTargets();

	void setRate(double rate);

	double getRate();

	void setOffset(double offset);

	void setStartValues(double[] startValues);

	void setDimension(int dimension);

	int getDimension();

	void setCount(int count);

	int getCount();

	void setInfo(Histogram info);

	Histogram getInfo();

	void setMatrix(double[][] matrix);

	void setMaxDistance(double maxDistance);

	double getMaxDistance();
}
