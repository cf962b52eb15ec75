/*
 * Fits y = 2x^2 - 3x + 1, sampled at x = -2 to 3, with the Levenberg-Marquardt optimizer of
 * commons-math. It first checks the model's stored targets, its value function and its jacobian.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.apache.commons.math3.optimization.PointVectorValuePair;
import org.apache.commons.math3.optimization.general.LevenbergMarquardtOptimizer;
import org.junit.jupiter.api.Test;

/** The quadratic model y = a x^2 + b x + c fitted by Levenberg-Marquardt. */
class FitModelTest {

    @Test
    @SuppressWarnings("deprecation")
    void fitsQuadraticThroughPoints() {
        FitModel model = new FitModel();
        // y = 2x^2 - 3x + 1
        for (double x = -2; x <= 3; x += 1) {
            // Whole steps of 1.0 add exactly in double, so all six samples are taken.
            model.add(x, 2 * x * x - 3 * x + 1);
        }
        // Targets are in insertion order: x = -2 gives 8 + 6 + 1 = 15, and x = 3 gives 18 - 9 + 1
        // = 10.
        assertArrayEquals(new double[]{15, 6, 1, 0, 3, 10}, model.getYs(), 1e-12);
        // value and jacobian at theta: rows x^2, x, 1
        assertArrayEquals(new double[]{4 + 2, 1 + 2, 0 + 2, 1 + 2, 4 + 2, 9 + 2},
                model.value(new double[]{1, 0, 2}), 1e-12);
        // The model is linear in a, b and c, so the row for x = 3 is (x^2, x, 1) = (9, 3, 1), even
        // at theta all zeros.
        assertArrayEquals(new double[]{9, 3, 1}, model.jacobian().value(new double[3])[5], 1e-12);

        double[] weights = {1, 1, 1, 1, 1, 1};
        // The data is exact and the weights are equal, so starting from zeros the fit reaches the
        // true coefficients within 1e-6.
        PointVectorValuePair fit = new LevenbergMarquardtOptimizer()
                .optimize(100, model, model.getYs(), weights, new double[]{0, 0, 0});
        assertArrayEquals(new double[]{2, -3, 1}, fit.getPoint(), 1e-6);
    }
}
